package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import base.BaseActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import compat.ColorHelper;
import drawable.CircularDrawable;
import drawable.CircularDrawableFactory;
import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import models.GradeCalculator;
import models.ObservableScrollView;
import models.TagGroup;

/**
 * An activity showing a class roster grid. attendanceMode2 decides whether the columns come from
 * attendanceList or from seatingList.
 */
public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {

    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    public final int columnCount2;
    public final HttpTransport httpTransport;
    public boolean isBusy = false;
    public boolean isReady;
    public int lastIndex;
    public float scale;
    public ObservableScrollView classData;
    public NestedScrollView scrollView;
    public boolean attendanceMode2;
    public boolean isLoaded;
    public LinearLayout assignmentLayout;
    public ImageView bannerImage;
    public BottomNavigationView bottomNav;
    public ImageView logoView;
    public int selectedIndex;
    public int textSize = 14;
    public int attendanceCounter;
    public int attendanceStart;
    public LinearLayout contentLayout2;
    public boolean actionsEnabled;
    public LinearLayout[] cardLayouts;

    public LinearLayout assignmentRow;
    public TypedValue typedValue;

    public int cellWidth;

    public GoogleAccountCredential credential;
    public GlobalVar globals;
    public int[] columnWidths;


    public Calendar calendar;
    public String market = "";
    public Query assignmentQuery2;
    public ValueEventListener assignmentListener2;
    public ValueEventListener assignmentListener;

    public final TextView[] headerViews;
    public String attendanceType;
    public LinearLayout gradeLayout;

    public int sortMode = 0;
    public boolean isSyncing = false;
    public FirebaseDatabase database;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int screenWidth;
    public FloatingActionButton fab;
    public LinearLayout contentLayout;
    public LinearLayout actionColumn;
    public Animation fadeAnimation;
    public View.OnClickListener onCellClick;
    public FrameLayout[] cellFrames;
    /**
     * Indexed as [student][column]. Columns follow the list for the current mode.
     */
    public TextView[][] cellLabels;
    public List assignments;


    public void resetRandomCalled() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder((TeacherAidePro.this));
        alertDialogBuilder.setTitle(getString(R.string.resetcalled));
        alertDialogBuilder.setMessage(getString(R.string.resetcallmessage))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Resetting replaces billing with a fresh TagGroup for the current class,
                        // then deletes that class's randomCalled node. Cancel changes nothing.
                        globals.billing = new TagGroup(globals.classList.get(globals.currentClass.selectedIndex).name);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.selectedIndex).name).removeValue();
                        // The day indicators are redrawn only after the local state is reset, not
                        // after the remote delete completes.
                        updateDayIndicators();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    public void displayStudents() {
        // Views are removed first because a card that still has a parent cannot be added again.
        // cardLayouts needs at least termList.size() entries.
        contentLayout2.removeAllViews();
        Log.e("TAP4","displayStudents");
        for (int i = 0; i < globals.termList.size(); i++) {

            contentLayout2.addView(cardLayouts[i]);
        }
        refreshStudentList();

    }

    public void disableActions() {
        actionsEnabled = false;
        actionColumn.setClickable(false);
        actionColumn.setBackgroundColor(Color.TRANSPARENT);
        assignmentLayout.setClickable(false);
        assignmentRow.setClickable(false);
        // The flags are cleared before the refresh so the buttons are redrawn in their disabled
        // state.
        refreshActionButtons();
    }



    public void editComment(int student, int index) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TeacherAidePro.this);
        alertDialogBuilder.setTitle(globals.termList.get(student).firstName + " " + globals.termList.get(student).lastName);

        if (attendanceMode2) {
            // The attendance date is in epoch milliseconds and is shown as weekday, month and day
            // in the default locale.
            alertDialogBuilder.setMessage(new SimpleDateFormat("E, MMM d", Locale.getDefault()).format(new Date(globals.attendanceList.get(index).date)));
        } else {
            alertDialogBuilder.setMessage(globals.seatingList.get(index).title);
        }

        LinearLayout layout3 = new LinearLayout(TeacherAidePro.this);
        layout3.setOrientation(LinearLayout.VERTICAL);
        layout3.setPadding(2 * selectedIndex, selectedIndex, 2 * selectedIndex, selectedIndex);
        final EditText input = new EditText(TeacherAidePro.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(getString(R.string.enterusername));
        input.setSingleLine(false);
        input.addTextChangedListener(new TextWatcher() {
            // comments are kept on one line, so typed line breaks are removed
            public void afterTextChanged(Editable s) {
                // The loop runs from the end so a removal never shifts characters that are still
                // to be checked.
                for (int i = s.length(); i > 0; i--) {

                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // The same placeholder check keeps the hint text from being loaded as a real comment.
        if (!cellLabels[student][index].getText().toString().equals(getString(R.string.enterusername))) {
            input.setText(cellLabels[student][index].getText().toString());
        }
        input.setSelection(input.length(), input.length());
        layout3.addView(input);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open before the dialog shows. Save and Cancel both hide it again,
        // so those calls must stay paired with this one.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        alertDialogBuilder.setView(layout3);


        alertDialogBuilder
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The watcher strips only "\n". Carriage returns, and any line breaks
                        // still present, are turned into spaces before saving.
                        String comments = input.getText().toString().replace("\n", " ").replace("\r", " ");

                        // Attendance comments go under attendanceList, assignment comments under
                        // assignmentList. index refers to the list that matches the current mode.
                        if (attendanceMode2) {
                            database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/attendanceList/" + globals.attendanceList.get(index).id + "/comments").child(globals.termList.get(student).id).setValue(comments);
                        } else {
                            database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(index).id + "/comments").child(globals.termList.get(student).id).setValue(comments);
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                })

                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
        input.requestFocus();
    }

    public void saveUiStatus() {
        prefsEditor.putBoolean("UIStatus", attendanceMode2);
        // commit() writes synchronously, so the saved mode is on disk before this method returns.
        prefsEditor.commit();
    }



    public void editScoreDialog(int student, int index, boolean editComment) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TeacherAidePro.this);
        // The dialog cannot be dismissed by tapping outside. Every exit goes through a button, and
        // each button hides the keyboard.
        alertDialogBuilder.setCancelable(false);

        LinearLayout layout = new LinearLayout(TeacherAidePro.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        LinearLayout layout7 = new LinearLayout(TeacherAidePro.this);
        layout7.setOrientation(LinearLayout.HORIZONTAL);
        layout7.setGravity(Gravity.START);
        layout7.setPadding(2 * selectedIndex, 4 * selectedIndex, 2 * selectedIndex, 3 * selectedIndex);
        LinearLayout layout2 = new LinearLayout(TeacherAidePro.this);

        layout2.setOrientation(LinearLayout.VERTICAL);
        layout2.setGravity(Gravity.CENTER);
        TextView headingText = new TextView(TeacherAidePro.this);
        headingText.setPadding(2 * selectedIndex, 0, 0, 0);
        headingText.setTextSize(18);
        headingText.setText(globals.termList.get(student).firstName + " " + globals.termList.get(student).lastName);
        TextView subText = new TextView(TeacherAidePro.this);
        subText.setPadding(2 * selectedIndex, 0, 0, 0);
        subText.setTextSize(15);
        subText.setText(globals.termList.get(student).details);

        layout2.addView(headingText);
        layout2.addView(subText);

        // Photos are looked up as Photos/<student id>.jpg in the app's external files directory.
        // With no file, the header has no image.
        String path = getExternalFilesDir(null) + "/Photos/" + globals.termList.get(student).id + ".jpg";
        File imageFile = new File(path);
        if (imageFile.exists()) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), path);
            Bitmap bitmap = drawable.getBitmap();
            // The thumbnail is a square 10 × selectedIndex on a side. selectedIndex is also the
            // unit for the paddings in these dialogs.
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, selectedIndex * 10, selectedIndex * 10);
            CircularDrawable roundedDrawable = CircularDrawableFactory.create(getResources(), bitmap);
            roundedDrawable.setCircular(true);
            ImageView image = new ImageView(this);
            image.setImageDrawable(roundedDrawable);
            layout7.addView(image);
        }
        layout7.addView(layout2);
        layout.addView(layout7);
        View horizontal = new LinearLayout(TeacherAidePro.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        horizontal.setLayoutParams(params);
        horizontal.setBackgroundColor(ColorHelper.getColor(this, R.color.gray));
        layout.addView(horizontal);
        LinearLayout layout6 = new LinearLayout(TeacherAidePro.this);
        layout6.setOrientation(LinearLayout.HORIZONTAL);
        layout6.setGravity(Gravity.CENTER);
        layout6.setPadding(2 * selectedIndex, 2 * selectedIndex, 2 * selectedIndex, selectedIndex);
        TextView thirdText = new TextView(TeacherAidePro.this);
        thirdText.setPadding(2 * selectedIndex, 0, 0, 0);
        thirdText.setTextSize(16);

        thirdText.setText(globals.seatingList.get(index).title);
        layout6.addView(thirdText);
        layout.addView(layout6);


        LinearLayout layout5 = new LinearLayout(TeacherAidePro.this);
        layout5.setOrientation(LinearLayout.HORIZONTAL);
        layout5.setGravity(Gravity.CENTER);
        // narrow screens get a smaller side margin around the score field
        int sidePadding;
        if (screenWidth < 350) {
            sidePadding = (int) (scale * 20);
        } else {
            sidePadding = (int) (scale * 50);
        }
        layout5.setPadding(sidePadding, 0, sidePadding, 2 * selectedIndex);

        final EditText input = new EditText(TeacherAidePro.this);
        int inputWidth = (int) (140 * scale);
        input.setWidth(inputWidth);
        input.setHint(getString(R.string.enterscore));
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String defaultKeyboard = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        final DecimalFormatSymbols format = DecimalFormatSymbols.getInstance(Locale.getDefault());
        if (!defaultKeyboard.contains("com.sec.android.inputmethod")) {
            // Only a minus sign, the digits and the locale's decimal separator can be typed. In a
            // locale using ',' the allowed set is "-0123456789,".
            input.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + format.getDecimalSeparator()));
        } else {

            // the Samsung keyboard only offers '.', so it is turned into the locale's ',' separator
            if (String.valueOf(format.getDecimalSeparator()).equals(",")) {
                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {

                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        String enter = input.getText().toString();
                        // When the text already holds ',' and a '.' is typed at the end, the '.'
                        // is dropped so only one separator remains: "3,5." becomes "3,5".
                        // Otherwise each '.' becomes ',', so "3.5" becomes "3,5".
                        if (enter.endsWith(".") && enter.contains(",")) {
                            enter = enter.replace(".", "");
                            // setText fires this listener again. The second pass finds no '.' and
                            // changes nothing, so the recursion stops after one round.
                            input.setText(enter.replace(".", ","));
                            input.setSelection(enter.length());
                        } else if (enter.contains(".")) {
                            input.setText(enter.replace(".", ","));
                            input.setSelection(enter.length());
                        }

                    }
                });
            }

        }

        TextView outOf = new TextView(TeacherAidePro.this);
        outOf.setPadding(0, 0, selectedIndex * 3, 0);
        // maxPoints is cast to int, so a fractional maximum is truncated: 10.5 shows as "/ 10".
        outOf.setText(" / " + (int) globals.seatingList.get(index).maxPoints);
        outOf.setTextSize(16);

        // These are the entries of this column that belong to this student. Only the first match
        // is used, and element 1 holds its stored score.
        List<List<String>> filter = globals.seatingList.get(index).entries
                .stream()
                .filter(p -> isStudentEntry(student, p))
                .collect(Collectors.toList());

        // The field starts empty when the student has no entry for this column.
        String startValue = "";
        if (filter.size() > 0) {
            startValue = filter.get(0).get(1);
        }
        GradeCalculator calculator = new GradeCalculator();

        input.setText(calculator.getDisplayValue(this, startValue));

        ImageView optionsImage = new ImageView(this);
        optionsImage.setImageResource(R.drawable.overflowicon);
        optionsImage.setBackgroundResource(typedValue.resourceId);
        optionsImage.setPadding(selectedIndex, selectedIndex, selectedIndex, selectedIndex);
        optionsImage.setColorFilter(ColorHelper.getColor(TeacherAidePro.this, R.color.primaryTextColor), PorterDuff.Mode.MULTIPLY);
        optionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScoreMenu(optionsImage, input);
            }
        });

        layout5.addView(input);
        layout5.addView(outOf);
        layout5.addView(optionsImage);
        layout.addView(layout5);

        LinearLayout layout4 = new LinearLayout(TeacherAidePro.this);
        layout4.setOrientation(LinearLayout.VERTICAL);
        layout4.setPadding(4 * selectedIndex, selectedIndex, 4 * selectedIndex, selectedIndex);

        layout4.setBackgroundResource(R.drawable.circlebg);

        final EditText input3 = new EditText(TeacherAidePro.this);
        input3.setHint(getString(R.string.enternotes));
        input3.setSingleLine(false);
        input3.setTextSize(16);
        input3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The notes are prefilled from the grid cell unless the cell shows the placeholder text.
        if (!cellLabels[student][index].getText().toString().equals(getString(R.string.enterusername))) {
            input3.setText(cellLabels[student][index].getText().toString());
        }
        layout4.addView(input3);
        layout.addView(layout4);


        // Selecting all on focus lets a typed score replace the old one. editComment decides which
        // field takes focus first.
        input.setSelectAllOnFocus(true);
        if (editComment) {
            input3.requestFocus();
        } else {
            input.requestFocus();
        }
        alertDialogBuilder.setView(layout);


        alertDialogBuilder
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        String enter = input.getText().toString();
                        String comment = input3.getText().toString();
                        GradeCalculator calculator = new GradeCalculator();
                        // The typed score is converted to the stored form before writing. It is
                        // the reverse of getDisplayValue used when the field was filled.
                        enter = calculator.toStoredValue(TeacherAidePro.this, enter);


                        DatabaseReference reference = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(index).id);
                        // The score goes under data/<student id> and the notes under
                        // comments/<student id> of the same assignment. Empty notes are written as
                        // an empty string rather than removed.
                        reference.child("data/" + globals.termList.get(student).id).setValue(enter);
                        reference.child("comments/" + globals.termList.get(student).id).setValue(comment);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        // The Next button exists only while a later student is in termList. The last student's
        // dialog offers just Save and Cancel.
        if (student < globals.termList.size() - 1) {
            alertDialogBuilder.setNeutralButton(getString(R.string.next), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    String enter = input.getText().toString();

                    String comment = input3.getText().toString();
                    GradeCalculator calculator = new GradeCalculator();
                    enter = calculator.toStoredValue(TeacherAidePro.this, enter);

                    DatabaseReference reference = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(index).id);
                    reference.child("data/" + globals.termList.get(student).id).setValue(enter);
                    reference.child("comments/" + globals.termList.get(student).id).setValue(comment);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    // The two writes above are started but not awaited before the next student's
                    // dialog opens. The same column and focus choice carry over.
                    editScoreDialog((student + 1), index, editComment);


                }
            });
        }


        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
        // On screens wider than 600 the dialog gets a fixed width of 500 × scale. It is set after
        // show() so the dialog's default window size does not replace it.
        if (screenWidth > 600) {
            alertDialog.getWindow().setLayout((int) (500 * scale), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void scrollToEnd() {
        // The scroll runs 250 ms later on the thread that called this method. The vertical layout
        // keeps its current vertical offset.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (attendanceMode2) {
                    if (globals.currentClass.vertical) {
                        getRosterStateA(TeacherAidePro.this).smoothScrollTo(0, getRosterStateA(TeacherAidePro.this).getScrollY());
                    } else {
                        // The horizontal target is the column count times attendanceCounter. For
                        // example, 12 columns at 80 px each gives x = 960.
                        getRosterStateA(TeacherAidePro.this).smoothScrollTo(globals.attendanceList.size() * attendanceCounter, 0);

                    }
                } else {
                    if (globals.currentClass.vertical) {
                        getRosterStateA(TeacherAidePro.this).smoothScrollTo(0, getRosterStateA(TeacherAidePro.this).getScrollY());
                    } else {
                        getRosterStateA(TeacherAidePro.this).smoothScrollTo(globals.seatingList.size() * attendanceCounter, 0);

                    }
                }
            }
        }, 250);
    }

    public void showOptionsMenu() {
        PopupMenu popup = new PopupMenu(this, fab);
        if (attendanceMode2) {
            popup.getMenu().add(0, 0, 0, getString(R.string.takeattendance));
            popup.getMenu().add(0, 1, 0, getString(R.string.addday));
        } else {
            // The id counts up only for entries actually added. An item's id therefore depends on
            // the roster size, the class count and the import conditions, never on a fixed slot.
            int options = 0;
            // Outside attendance mode, taking attendance is offered only for rosters of at most 5
            // students.
            if (globals.termList.size() <= 5) {
                popup.getMenu().add(0, options, 0, getString(R.string.takeattendance));
                options++;
            }

            if (globals.classList.size() > 1) {
                popup.getMenu().add(0, options, 0, getString(R.string.switchclass));
                options++;
            }

            // Import needs both a selected account and at least one email address stored for the
            // current class.
            if (credential.getSelectedAccount() != null && !globals.classList.get(globals.currentClass.selectedIndex).emails.isEmpty()) {
                popup.getMenu().add(0, options, 0, getString(R.string.importgrades));
                options++;
            }
            popup.getMenu().add(0, options, 0, getString(R.string.addassignment));
        }


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Items are matched by title, not by id, because ids are handed out in sequence
                // and shift with which entries were added. Both "add day" and "add assignment"
                // open the same add flow.
                if (item.getTitle().toString().equals(getString(R.string.addday))) {
                    onAddAssignmentClicked();
                }
                if (item.getTitle().toString().equals(getString(R.string.takeattendance))) {
                    openStudentList();
                }
                if (item.getTitle().toString().equals(getString(R.string.importgrades))) {
                    importAssignments();
                }
                if (item.getTitle().toString().equals(getString(R.string.addassignment))) {
                    onAddAssignmentClicked();
                }
                if (item.getTitle().toString().equals(getString(R.string.switchclass))) {
                    showAccountChooser();

                }

                return true;

            }
        });

        popup.show();

    }

    public void showAccountChooser() {

        // There is one slot for every class except the current one. pos maps a dialog row back to
        // its index in classList. With 3 classes and current index 1, classes holds entries 0 and
        // 2 and pos is {0, 2}.
        String[] classes = new String[(globals.classList.size() - 1)];
        final int[] pos = new int[(globals.classList.size() - 1)];
        int goodclasses = 0;
        for (int i = 0; i < globals.classList.size(); i++) {
            if (i != globals.currentClass.selectedIndex) {
                classes[goodclasses] = globals.classList.get(i).description;
                pos[goodclasses] = i;
                goodclasses++;
            }

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(TeacherAidePro.this);
        builder.setTitle(getString(R.string.switchclasstitle));
        builder.setItems(classes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the row in the shortened list, so it goes through pos to reach the real
                // class index.
                loadAssignments(pos[which]);

            }
        });

        AlertDialog alert = builder.create();
        alert.show();


    }


}
