package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import base.BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import models.ClassInfo;
import models.ClassStudent;
import models.MasterStudent;
import models.Semester;

public class ManageStudentList extends BaseActivity {

    public final JsonFactory jsonFactory = new GsonFactory();
    public GoogleAccountCredential classroomCredential;
    public GoogleAccountCredential driveCredential;

    public GlobalVar globals = GlobalVar.getInstance();

    public LinearLayout masterListContainer;
    public LinearLayout classListContainer;

    public int counter = 0;

    /**
     * Master-list rows are indexed by position in globals.gradeList, so that list can show at most
     * 2500 students before these arrays run out.
     */
    public LinearLayout[] rowLayouts = new LinearLayout[2500];
    public LinearLayout[] cellLayouts = new LinearLayout[2500];
    public TextView [] nameViews = new TextView[2500];
    public TextView [] valueViews = new TextView[2500];
    public ImageView [] avatarViews = new ImageView[2500];
    public MaterialButton[] actionButtons = new MaterialButton[2500];

    public LinearLayout[] classTextLayouts = new LinearLayout[2500];
    /**
     * The class-row arrays hold 200 entries, the same figure as maxStudents2; onStudentButtonClick
     * stops enrolment at that size, so raising the cap means enlarging these arrays too.
     */
    public TextView [] classNameViews = new TextView[200];
    public TextView [] classDetailViews = new TextView[2500];
    public ImageView [] classRemoveIcons = new ImageView[200];
    public LinearLayout [] classRows = new LinearLayout[200];

    public List classList = new ArrayList<>();

    public String deviceType;

    public float density;
    public int screenWidthPx;
    public int screenWidthDp;
    public String market;

    public Animation slideInAnim;
    public Animation fadeInAnim;
    public Animation fadeOutAnim;
    public Animation fadeInAnim2;

    public int spacing;

    public int selectedPosition;

    public LinearLayout addRowLayout;
    public LinearLayout deleteRowLayout;
    public LinearLayout addRowContainer;
    public LinearLayout listContainer;

    public ExtendedFloatingActionButton extendedFab;
    public FloatingActionButton fab;
    public TextView hintText;

    public TextView emptyStudentsView;

    public TextView classNameView;
    public TextView semesterNameView;
    public TextView classCountLabel;
    public TextView masterCountLabel;

    public int badgeCount;

    public TypedValue backgroundValue;

    public int pendingCount;

    public int maxStudents2 = 200;

    public AlertDialog dialog;

    public FloatingActionButton moreOptionsFab;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    public List groupedStudents = new ArrayList<>();

    public int pendingCount2;

    public void classMorePopup(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        String [] items;
        // A non-empty description marks a class linked to Google Classroom; only such a class gets
        // the extra unlink entry at index 6.
        if (((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex)).description.equals("")) {
            String [] baseItems = {
                    getString(R.string.title_class_name),
                    getString(R.string.menu_reorder_classes),
                    getString(R.string.menu_move_class),
                    getString(R.string.menu_clear_class_data),
                    getString(R.string.menu_reset_class),
                    getString(R.string.menu_delete_class)
            };
            items = baseItems;
        } else {
            String [] linkedItems = {
                    getString(R.string.title_class_name),
                    getString(R.string.menu_reorder_classes),
                    getString(R.string.menu_move_class),
                    getString(R.string.menu_clear_class_data),
                    getString(R.string.menu_reset_class),
                    getString(R.string.menu_delete_class),
                    getString(R.string.menu_clear_linked_classroom)
            };
            items = linkedItems;
        }
        for (int i = 0; i < items.length; i++) {
            // Each item's id equals its index in items, and the click handler below relies on that
            // order.
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }

        // Entries from index 3 on are tinted to set them apart
        int highlightColor = ColorUtils.ColorResolver.getColor(this, R.color.teacheraide_dark);

        MenuItem clearItem = menu.getMenu().getItem(3);
        SpannableString clearTitle = new SpannableString(items[3]);
        clearTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, clearTitle.length(), 0);
        clearItem.setTitle(clearTitle);

        MenuItem resetItem = menu.getMenu().getItem(4);
        SpannableString resetTitle = new SpannableString(items[4]);
        resetTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, resetTitle.length(), 0);
        resetItem.setTitle(resetTitle);

        MenuItem deleteItem = menu.getMenu().getItem(5);
        SpannableString deleteTitle = new SpannableString(items[5]);
        deleteTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, deleteTitle.length(), 0);
        deleteItem.setTitle(deleteTitle);

        // Item 6 is only added when the description is not empty, so it may only be read and
        // tinted under that same condition.
        if(!((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex)).description.equals("")) {
            MenuItem unlinkItem = menu.getMenu().getItem(6);
            SpannableString unlinkTitle = new SpannableString(items[6]);
            unlinkTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, unlinkTitle.length(), 0);
            unlinkItem.setTitle(unlinkTitle);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    editClassName();
                }
                if (item.getItemId() == 1) {
                    if (globals.classList.size() > 1) {
                        Intent intent = new Intent(ManageStudentList.this, SettingsClassOrder.class);
                        startActivity(intent);
                    } else {
                        showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_no_classes_to_reorder));
                    }
                }
                if (item.getItemId() == 2) {
                    // globals.studentList holds Semester entries, so moving a class needs more
                    // than one semester to choose from.
                    if (globals.studentList.size() > 1) {
                        showClassPicker2();
                    } else {
                        showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_no_semesters_to_select));
                    }
                }
                if (item.getItemId() == 3) {
                    confirmClearClassData();
                }
                if (item.getItemId() == 4) {
                    confirmResetClass();
                }
                if (item.getItemId() == 5) {
                    confirmDeleteClass();
                }
                if (item.getItemId() == 6) {
                    // Unlink the class from its Google Classroom course
                    ((ClassInfo) globals.classList.get(globals.currentClass.selectedIndex)).description = "";
                    database.getReference("users/" + auth.getUid() + "/classList/" + ((ClassInfo) globals.classList.get(globals.currentClass.selectedIndex)).name + "/classroomId/").removeValue();
                    showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_classroom_link_removed));
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Reuses the row views made by buildListViews and adds them by index, so buildListViews must
     * have run for the current sizes of termList and gradeList first.
     */
    public void filterStudents(String text) {
        text = text.toLowerCase(Locale.getDefault());
        // Containers are emptied before rows are re-added, because a view that still has a parent
        // cannot be added again.
        classListContainer.removeAllViews();
        // Filter class list
        for (int i = 0; i < globals.termList.size(); i++) {
            ClassStudent student = (ClassStudent) globals.termList.get(i);
            if (student.lastName.equals("")) {
                classNameViews[i].setText(student.firstName);
            } else {
                classNameViews[i].setText(student.lastName + ", " + student.firstName);
            }

            if (student.detail.equals("")) {
                classDetailViews[i].setVisibility(View.GONE);
            } else {
                classDetailViews[i].setText(student.detail);
                classDetailViews[i].setVisibility(View.VISIBLE);
            }
            classListContainer.addView(classRows[i]);
        }
        classCountLabel.setText(globals.termList.size() + " " + getString(R.string.search_hint));

        // Filter master list
        masterListContainer.removeAllViews();
        pendingCount = 0;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);

        drawable.setColor(ColorUtils.ColorResolver.getColor(this, R.color.teacheraide_light));

        for (int i = 0; i < globals.gradeList.size(); i++) {
            MasterStudent student = (MasterStudent) globals.gradeList.get(i);

            // An empty search text matches every student; otherwise the lowercased text is looked
            // for in first name, last name and detail.
            if (text.equals("") || student.firstName.toLowerCase(Locale.getDefault()).contains(text) || student.lastName.toLowerCase(Locale.getDefault()).contains(text) || student.detail.toLowerCase(Locale.getDefault()).contains(text)) {
                boolean enrolled = false;
                // Enrolment is found by comparing ids with every class entry, so each visible
                // master row costs one pass over termList.
                for (int j = 0; j < globals.termList.size(); j++) {
                    if (student.id.equals(((ClassStudent) globals.termList.get(j)).id)) {
                        enrolled = true;
                    }
                }

                if (student.lastName.equals("")) {
                    nameViews[i].setText(student.firstName);
                } else {
                    nameViews[i].setText(student.lastName + ", " + student.firstName);
                }

                if (student.detail.equals("")) {
                    valueViews[i].setVisibility(View.GONE);
                } else {
                    valueViews[i].setText(student.detail);
                    valueViews[i].setVisibility(View.VISIBLE);
                }

                masterListContainer.addView(rowLayouts[i]);
                nameViews[i].setTextColor(ColorUtils.ColorResolver.getColor(this, R.color.teacheraide_primary));
                valueViews[i].setTextColor(ColorUtils.ColorResolver.getColor(this, R.color.teacheraide_primary));

                // Without a selected class nothing can be added; enrolled students are highlighted
                if (globals.currentClass.selectedIndex == -1) {
                    cellLayouts[i].setBackgroundColor(0);
                    actionButtons[i].setVisibility(View.INVISIBLE);
                } else if (enrolled) {
                    // One shared rounded background is set on every enrolled row, and their add
                    // buttons are hidden.
                    cellLayouts[i].setBackground(drawable);
                    actionButtons[i].setVisibility(View.INVISIBLE);
                } else {
                    cellLayouts[i].setBackgroundColor(0);
                    actionButtons[i].setVisibility(View.VISIBLE);
                }
                // pendingCount counts only the rows shown, so the empty-state view appears when
                // the search matches nobody, while the label below still gives the full list size.
                pendingCount++;
            }
        }
        masterCountLabel.setText(globals.gradeList.size() + " " + getString(R.string.search_hint));
        if (pendingCount == 0) {
            masterListContainer.addView(emptyStudentsView);
        }
    }

    public void editClassName() {
        Dialog dialog;
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        LinearLayout inputRow = new LinearLayout(this);
        // 300 dp converted to pixels; at density 2 the field is 600 px wide.
        final int inputWidth = (int) (300 * density);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(inputWidth);
        input.setText(((ClassInfo) globals.classList.get(globals.currentClass.selectedIndex)).className);
        // The hint numbers classes from 1, so selectedIndex 0 shows as class 1.
        input.setHint(getString(R.string.hint_class) + " " + (globals.currentClass.selectedIndex +1));
        input.setSelection(input.getText().length());
        input.requestFocus();
        inputRow.addView(input);

        container.addView(inputRow);

        alertDialogBuilder.setTitle(getString(R.string.title_class_name));

        alertDialogBuilder.setView(container);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Commas are stored escaped as "*!"
                        String name = input.getText().toString();
                        // A comma in the name is stored as "*!" and line breaks are dropped, so
                        // the saved name is always a single line with no raw commas.
                        name = name.replace(",", "*!");
                        name = name.replace("\n", "");
                        name = name.replace("\r", "");
                        ((ClassInfo) globals.classList.get(globals.currentClass.selectedIndex)).className = name;
                        classNameView.setText(name);
                        // The database node is keyed by the class's name field, not by className,
                        // so renaming never moves the node.
                        database.getReference("users/" + auth.getUid() + "/classList/" + ((ClassInfo) globals.classList.get(globals.currentClass.selectedIndex)).name).child("className").setValue(name);

                        // The keyboard is hidden explicitly after saving, because it was opened by
                        // the focus request.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialog = alertDialogBuilder.create();
        // Resizing keeps the dialog above the soft keyboard that requestFocus opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
    }

    public void editSemesterTitle() {

        Dialog dialog;
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        LinearLayout inputRow = new LinearLayout(this);
        final int inputWidth = (int) (300 * density);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(inputWidth);
        input.setText(((Semester) globals.studentList.get(globals.currentClass.selectedSemester)).title);
        input.setHint(getString(R.string.hint_semester_title));
        input.setSelection(input.getText().length());
        input.requestFocus();
        inputRow.addView(input);

        container.addView(inputRow);

        alertDialogBuilder.setTitle(getString(R.string.title_edit_semester));

        alertDialogBuilder.setView(container);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        String title = input.getText().toString();
                        // Unlike class names, line breaks in a semester title become spaces rather
                        // than being removed.
                        title = title.replace("\n", " ");
                        title = title.replace("\r", " ");
                        ((Semester) globals.studentList.get(globals.currentClass.selectedSemester)).title = title;
                        semesterNameView.setText(title);
                        // Semester titles are stored under the semester's id, so the title can
                        // change without moving the record.
                        database.getReference("users/" + auth.getUid() + "/settings/semesterList/" + ((Semester) globals.studentList.get(globals.currentClass.selectedSemester)).id).child("title").setValue(title);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialog = alertDialogBuilder.create();
        // Resizing keeps the dialog above the soft keyboard that requestFocus opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
    }

    public void showLoadingState() {
        Drawable checkIcon = getDrawable(R.drawable.ic_check_36dp);
        // MULTIPLY with white keeps the icon's own colours and only applies its alpha.
        checkIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        extendedFab.setBackgroundTintList(ColorStateList.valueOf(ColorUtils.ColorResolver.getColor(this, 2131099744)));
        extendedFab.setIcon(checkIcon);

        hintText.setVisibility(View.GONE);

        // The list fades in while the add row stays unclickable, so no row can be added mid-load.
        listContainer.startAnimation(fadeInAnim);
        addRowLayout.setClickable(false);

        // The delete row is disabled and the add row faded out only when Google Play services are
        // present; otherwise they keep their current state.
        if(isGooglePlayAvailable()) {
            deleteRowLayout.setClickable(false);
            addRowContainer.startAnimation(fadeOutAnim);
        }
    }

    public void buildListViews() {
        // selectedPosition starts just past the last class entry.
        selectedPosition = globals.termList.size();

        int classRowWidth;
        // On screens narrower than 650 dp each class row takes half the screen width less 70 dp;
        // for example 1080 px at density 2.625 gives 540 − 183.75, about 356 px.
        if (screenWidthDp < 650) {
            classRowWidth = (int) ((screenWidthPx / 2) - (density * 70));
        } else {
            // On wider screens the row is a fixed 250 dp, which is 500 px at density 2.
            classRowWidth = (int) (250 * density);
        }
        int classRowHeight = (int) (45 * density);

        for (int i = 0; i < globals.termList.size(); i++) {
            classTextLayouts[i] = new LinearLayout(this);
            classTextLayouts[i].setOrientation(LinearLayout.VERTICAL);
            classTextLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            classTextLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(classRowWidth, classRowHeight));

            classNameViews[i] = new TextView(this);
            classNameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            classNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
            classNameViews[i].setPadding(2 * spacing, 0, spacing, 0);
            classNameViews[i].setSingleLine(true);

            classDetailViews[i] = new TextView(this);
            // Detail text is drawn 4 sp smaller than the name above it.
            classDetailViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
            classDetailViews[i].setPadding(4 * spacing, 0, spacing, spacing);
            classDetailViews[i].setTextColor(Color.rgb(100, 100, 100));
            classDetailViews[i].setSingleLine(true);

            classTextLayouts[i].addView(classNameViews[i]);
            classTextLayouts[i].addView(classDetailViews[i]);

            classRemoveIcons[i] = new ImageView(this);
            classRemoveIcons[i].setImageResource(R.drawable.ic_more_white_24dp);
            classRemoveIcons[i].setPadding(spacing, spacing, spacing, spacing);
            classRemoveIcons[i].setBackgroundResource(backgroundValue.resourceId);

            classRemoveIcons[i].setColorFilter(ColorUtils.ColorResolver.getColor(this, R.color.md_grey_700), PorterDuff.Mode.MULTIPLY);

            // The loop index is copied into a final local so each listener keeps its own row
            // rather than the last value of i.
            final int position = i;
            classRemoveIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStudentPopup(classRemoveIcons[position], position);
                }
            });

            classRows[i] = new LinearLayout(this);
            classRows[i].setOrientation(LinearLayout.HORIZONTAL);
            classRows[i].setGravity(Gravity.CENTER_VERTICAL);
            classRows[i].setPadding(0, 0, 0, spacing);
            classRows[i].addView(classTextLayouts[i]);
            classRows[i].addView(classRemoveIcons[i]);

        }
        pendingCount2 = globals.gradeList.size();
        int masterRowWidth;

        // Master rows leave 90 dp instead of 70 to make room for the icon and the add button on
        // the same line; 1080 px at density 2.625 gives about 303 px.
        if (screenWidthDp < 650) {
            masterRowWidth = (int) ((screenWidthPx / 2) - (density * 90));
        } else {
            masterRowWidth = (int) (220 * density);
        }
        int masterRowHeight = (int) (45 * density);

        for (int i = 0; i < globals.gradeList.size(); i++) {
            cellLayouts[i] = new LinearLayout(this);
            cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
            cellLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            cellLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(masterRowWidth, masterRowHeight));

            nameViews[i] = new TextView(this);
            nameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            nameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
            nameViews[i].setPadding(2 * spacing, 0, spacing, 0);
            nameViews[i].setSingleLine(true);

            valueViews[i] = new TextView(this);
            valueViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
            valueViews[i].setPadding(4 * spacing, 0, spacing, spacing);
            valueViews[i].setSingleLine(true);

            cellLayouts[i].addView(nameViews[i]);
            cellLayouts[i].addView(valueViews[i]);

            avatarViews[i] = new ImageView(this);
            avatarViews[i].setImageResource(R.drawable.ic_game_icons_primary_24dp);
            avatarViews[i].setBackgroundResource(backgroundValue.resourceId);
            avatarViews[i].setPadding(spacing, spacing, spacing, spacing);

            avatarViews[i].setColorFilter(ColorUtils.ColorResolver.getColor(this, R.color.md_grey_700), PorterDuff.Mode.MULTIPLY);

            final int position = i;
            avatarViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClassOptions(position);
                }
            });

            // The borderless style is passed as the default style attribute, so the add button
            // draws only its icon.
            actionButtons[i] = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
            actionButtons[i].setIcon(getDrawable(R.drawable.ic_add_24dp));
            // The add button checks the class-size cap before enrolling the student at this row.
            actionButtons[i].setOnClickListener(v -> onStudentButtonClick(position, v));

            rowLayouts[i] = new LinearLayout(this);
            rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            rowLayouts[i].setPadding(0, 0, 0, spacing);
            rowLayouts[i].addView(avatarViews[i]);
            rowLayouts[i].addView(cellLayouts[i]);
            rowLayouts[i].addView(actionButtons[i]);
        }
    }

    /**
     * Returns false when there is no active network, as getActiveNetworkInfo then gives null.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Any status other than SUCCESS counts as unavailable, including errors the user could
     * resolve.
     */
    public final boolean isGooglePlayAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            apiAvailability.isUserResolvableError(status);
            return false;
        }
        return true;
    }

    public void masterListOptionsPopup(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        String[] items = {
                getString(R.string.menu_import_list)
        };
        for (int i = 0; i < items.length; i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    // canImport false means every student is already enrolled, so a notice is
                    // shown in place of the import sheet.
                    if (globals.currentClass.canImport) {
                        showImportSheet();
                    } else {
                        showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_classroom_all_students_enrolled));
                    }
                }
                return true;
            }
        });
        menu.show();
    }

    public final void onStudentButtonClick(int position, View view) {
        // The cap is checked against the class list size, so a class can hold at most maxStudents2
        // students, 200 as set.
        if (globals.termList.size() < maxStudents2) {
            enrollStudent(position);
        } else {
            showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_student_limit_reached));
        }
    }
}
