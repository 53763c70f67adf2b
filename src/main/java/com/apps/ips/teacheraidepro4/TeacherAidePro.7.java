package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import compat.ColorResolver;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.stream.IntStream;
import models.Brand;

public class TeacherAidePro extends base.BaseActivity implements TextToSpeech.OnInitListener {

    public GlobalVar globals;
    public BottomNavigationView bottomNav;
    public ImageView logoView;
    public TextView statusText;
    public TextView classNameView;
    public ImageView[] cardIcons;
    public ImageView[] checkIcons;
    public ImageView[] dayIndicators;
    public TextView[] countViews;

    public boolean actionsEnabled;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public boolean isLoaded;

    public Calendar calendar;

    public FirebaseDatabase database;
    public ValueEventListener classListener;
    public ValueEventListener attendanceListener;
    public ValueEventListener acceptedListener;
    public ValueEventListener classroomListener;
    public ValueEventListener settingsListener;

    public final int noTtsFound;

    public String accountName;
    public GoogleAccountCredential credential;

    public String deviceType;
    public int textSize = 14;
    public LinearLayout contentLayout;
    public LinearLayout classroomLayout;
    public boolean attendanceMode2;
    public String attendanceType;
    public int selectedIndex;
    public float scale;
    public TypedValue typedValue;
    public boolean pendingUpdate;

    public String market = "";

    public int sortMode = 0;

    public MaterialButtonToggleGroup.OnButtonCheckedListener toggleListener;
    public View.OnLongClickListener longClickListener;

    /**
     * Requests only the Gmail send scope for the Google account credential.
     */
    public static final String[] gmailScopes = new String[]{"https://www.googleapis.com/auth/gmail.send"};

    public final TextView[] headerViews;
    public LinearLayout actionColumn;

    public int selectedPos;

    public void addNoteDialog(int classIndex) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_notes, null);
        // selectedIndex is used as the padding unit here, double on the sides.
        promptsView.setPadding(2 * selectedIndex, selectedIndex, 2 * selectedIndex, selectedIndex);
        // Prep the heading of the dialog window
        TextView heading = promptsView.findViewById(R.id.heading);
        heading.setPadding(selectedIndex, selectedIndex, selectedIndex, 0);
        heading.setVisibility(View.VISIBLE);
        heading.setGravity(Gravity.CENTER_HORIZONTAL);
        heading.setTextSize(19);
        heading.setText(globals.students.get(classIndex).title + " " + globals.students.get(classIndex).subtitle);
        // Initialize the calendar controls
        DatePicker calendar = promptsView.findViewById(R.id.datePicker);
        final Calendar noteCalendar = Calendar.getInstance();
        calendar.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // noteCalendar starts at the current moment, and only year, month and day are
                // replaced here. The saved time of day is always the moment the dialog opened. If
                // the date is never changed, the note is dated now.
                noteCalendar.set(year, monthOfYear, dayOfMonth);
            }
        });
        final MaterialButtonToggleGroup toggleGroup = promptsView.findViewById(R.id.toggleButtonGroup);
        // Selection is required so one of the two buttons always stays checked. That means the
        // type written on OK is "P" or "N".
        toggleGroup.setSelectionRequired(true);
        toggleGroup.check(R.id.yesButton);
        final MaterialButton yesButton = promptsView.findViewById(R.id.yesOptionsButton);
        final MaterialButton noButton = promptsView.findViewById(R.id.noOptionsButton);
        final EditText noteBefore = promptsView.findViewById(R.id.note);
        noteBefore.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteBefore.setMaxLines(4);
        noteBefore.setSingleLine(false);
        noteBefore.requestFocus();
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleGroup.check(R.id.yesButton);
                showPeriodMenu(yesButton, noteBefore);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleGroup.check(R.id.noButton);
                showQuestionMenu(noButton, noteBefore);
            }
        });
        alertDialogBuilder.setView(promptsView);
        // The dialog cannot be dismissed by tapping outside. OK and Cancel both hide the keyboard,
        // so neither path leaves it open.
        alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String note = noteBefore.getText().toString();
                        String checked = "";
                        if (toggleGroup.getCheckedButtonId() == R.id.yesButton)
                            checked = "P";
                        else if (toggleGroup.getCheckedButtonId() == R.id.noButton)
                            checked = "N";
                        // Notes live under users/<uid>/classInfo/<class
                        // name>/studentNotes/<student key>, using the currently selected class.
                        DatabaseReference data = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid()
                                + "/classInfo/" + globals.classes.get(globals.settings.classIndex).name + "/studentNotes/" + globals.students.get(classIndex).key);
                        // push() makes a new unique child key on the client, with no round trip.
                        // The three writes below are separate setValue calls under that key.
                        String noteID = data.push().getKey();
                        // The date is stored as seconds with a fraction, as a string.
                        // Double.toString switches to exponent form at ten million and above, so
                        // 1700000000123 ms becomes "1.700000000123E9".
                        data.child(noteID + "/date").setValue(String.valueOf(noteCalendar.getTimeInMillis() / 1000.0));
                        data.child(noteID + "/note").setValue(note);
                        data.child(noteID + "/type").setValue(checked);
                        ArrayList<String> row = new ArrayList<>();
                        row.add(noteID);
                        // This repeats the expression used for the stored date, so the local row
                        // and the database entry carry the same string.
                        row.add(String.valueOf(noteCalendar.getTimeInMillis() / 1000.0));
                        row.add(note);
                        row.add(checked);
                        // Finds this student's entry in the notes list by student key. It gives -1
                        // when the student has no notes yet, and then a new Brand entry is
                        // created.
                        int index = IntStream.range(0, globals.studentNotes.size()).filter(i -> (globals.studentNotes.get(i).key.equals(globals.students.get(classIndex).key))).findFirst().orElse(-1);
                        if (index >= 0) {
                            globals.studentNotes.get(index).rows.add(row);
                            // Rows are ordered by comparing column 1, the date string, as text and
                            // not as a number. New rows must use the same string form as the one
                            // written to the database.
                            globals.studentNotes.get(index).rows.sort(Comparator.comparing(a -> a.get(1)));
                        } else {
                            Brand element = new Brand(globals.students.get(classIndex).key);
                            element.rows.add(row);
                            globals.studentNotes.add(element);
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(noteBefore.getWindowToken(), 0);
                    }
                }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(noteBefore.getWindowToken(), 0);
                    }
                });
        // Show the AlertDialog
        Dialog newDialog = alertDialogBuilder.create();
        // ADJUST_RESIZE lets the dialog shrink above the soft keyboard, so the multi-line note
        // field stays visible.
        newDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        newDialog.show();
    }

    public void showManageStudentsPrompt(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name)).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.manage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(TeacherAidePro.this, ManageStudentList.class);
                        intent.putExtra("scale", scale);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("market", market);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

    public void calendarOptionsPopup(View view) {
        boolean calendarFound = false;
        boolean plannerFound = false;
        try{
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // leaves the flag false.
            getPackageManager().getApplicationInfo( "com.apps.ips.classcalendar", 0 );
            calendarFound = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try{
            getPackageManager().getApplicationInfo( "com.apps.ips.classplanner2", 0 );
            plannerFound = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenu().add(Menu.NONE, 0, 0, getString(R.string.view_notes));
        if (!plannerFound && !calendarFound)
            popup.getMenu().add(Menu.NONE, 2, 0, getString(R.string.more_apps));
        else
            popup.getMenu().add(Menu.NONE, 2, 0, getString(R.string.class_planner));
        // The flag is copied to a final local so the anonymous listener can capture it.
        final boolean finalPlannerFound = plannerFound;
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                if (item.getItemId() == 0) {
                    intent = new Intent(TeacherAidePro.this, ClassNotes.class);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("scale", scale);
                    intent.putExtra("market", market);
                    startActivity(intent);
                }
                if (item.getItemId() == 1) {
                    long startMillis = System.currentTimeMillis();
                    try {
                        Uri uri = Uri.parse("content://com.android.calendar/time/" + startMillis);
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        intent = new Intent();
                        intent.setType("vnd.android.cursor.item/event");
                        startActivity(intent);
                    }
                }
                if (item.getItemId() == 2) {
                    Intent launchIntent;
                    // Only the planner flag decides the launch. If just the calendar app is
                    // installed, the item reads class_planner but opens the store page.
                    if (finalPlannerFound) {
                        launchIntent = getPackageManager().getLaunchIntentForPackage("com.apps.ips.classplanner2");
                        // getLaunchIntentForPackage returns null when the package has no launcher
                        // activity, and then the tap does nothing.
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            startActivity(launchIntent);
                        }
                    } else {
                        Uri uri;
                        // The store link scheme follows the market extra passed between screens.
                        switch (market) {
                            case "Google":
                                uri = Uri.parse("market://details?id=com.apps.ips.classplanner2");
                                break;
                            case "SS":
                                uri = Uri.parse("samsungapps://ProductDetail/com.apps.ips.classplanner2");
                                break;
                            case "Amazon":
                                uri = Uri.parse("amzn://apps/android?p=com.apps.ips.classplanner2");
                                break;
                            default:
                                uri = Uri.parse("");
                                break;
                        }
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    public void toggleAttendance() {
        vibrateIfEnabled();
        if (!actionsEnabled) {
            // The subscription prompt wins over every other branch, but only when autoSave is off,
            // nothing is busy and the status is negative.
            if (autoSave == false && !isBusy && globals.subscriptionStatus < 0) {
                // The message asks for a Pro subscription, and its button opens the subscription
                // settings screen.
                showSubscriptionPrompt(getString(R.string.subscription_pro_required));
            } else if (globals.students.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.please_import_classlist))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(TeacherAidePro.this, ManageStudentList.class);
                                intent.putExtra("deviceType", deviceType);
                                intent.putExtra("market", market);
                                startActivity(intent);
                            }
                        }).setNegativeButton(getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                builder.create().show();
            } else if ((globals.students.size() > 5) &&
                    (attendanceMode2 || (credential.getSelectedAccount() == null))) {
                onAddAssignmentClicked();
            } else {
                // Enabling actions makes the action column clickable and highlighted.
                // disableActions is the path that leaves this state.
                actionsEnabled = true;
                actionColumn.setClickable(true);
                actionColumn.setBackgroundColor(ColorResolver.getColor(this, R.color.color_emphasis));
                updateClassViews();
                if (attendanceMode2) {
                    statusText.setText(getString(R.string.take_attendance));
                } else
                    statusText.setText(getString(R.string.select_assignment_cancel));
            }
        } else {
            // Tapping while actions are on turns them off first and then opens the add-assignment
            // flow.
            disableActions();
            onAddAssignmentClicked();
        }
    }

    public void showStatusMenu (View view, int assignmentIndex, int classIndex) {
        int rowCount = globals.classes.get(globals.settings.classIndex).items.size();
        PopupMenu popup = new PopupMenu(this, view);
        // Menu item ids double as indexes into labels. Ids below rowCount map to the class's own
        // items, and the four fixed choices follow. With 3 items: ids 0 to 2 are custom, 3 is
        // MISSING, 4 ABSENT, 5 EXEMPT, 6 blank.
        String[] labels = new String[rowCount+4];
        for (int j=0;j<rowCount;j++) {
            popup.getMenu().add(Menu.NONE, j, 0, globals.classes.get(globals.settings.classIndex).items.get(j).label);
            labels[j] = globals.classes.get(globals.settings.classIndex).items.get(j).label;
        }
        popup.getMenu().add(Menu.NONE, rowCount, 0, getString(R.string.missing));
        popup.getMenu().add(Menu.NONE, rowCount + 1, 0, getString(R.string.absent));
        popup.getMenu().add(Menu.NONE, rowCount + 2, 0, getString(R.string.exempt));
        popup.getMenu().add(Menu.NONE, rowCount + 3, 0, getString(R.string.blank_option));
        labels[rowCount] = "MISSING";
        labels[rowCount + 1] = "ABSENT";
        labels[rowCount + 2] = "EXEMPT";
        // The blank choice writes an empty string rather than removing the entry.
        labels[rowCount + 3] = "";
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DatabaseReference dataSet = database.getReference("users/"+getFirebaseAuth(TeacherAidePro.this).getUid()+"/classInfo/"
                        +globals.classes.get(globals.settings.classIndex).name+"/assignmentList/"+globals.assignments.get(classIndex).assignmentId );
                // The assignment is picked with classIndex and the student with assignmentIndex.
                // The stored value is the label at the tapped item's id.
                dataSet.child("data/"+globals.students.get(assignmentIndex).key).setValue(labels[item.getItemId()]);
                return true;
            }
        });
        popup.show();
    }

    public void confirmDeleteAssignment(int assignmentIndex) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.confirm_delete_assignment));
        alertDialogBuilder.setPositiveButton (getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                DatabaseReference ref = database.getReference("users/"+getFirebaseAuth(TeacherAidePro.this).getUid()+"/classInfo/"
                        +globals.classes.get(globals.settings.classIndex).name+"/assignmentList/"+globals.assignments.get(assignmentIndex).assignmentId);
                // Writing null deletes the assignment node and everything under it, including all
                // student entries.
                ref.setValue(null);
            }
        });
        alertDialogBuilder.setNegativeButton (getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        alertDialogBuilder.show();
    }

    public void showSubscriptionPrompt(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name)).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.subscriptions), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(TeacherAidePro.this, SettingsSubscription.class);
                        intent.putExtra("scale", scale);
                        intent.putExtra("deviceType", deviceType);
                        intent.putExtra("market", market);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    public void editNoteDialog(int index) {
        DateFormat fmt = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        // The stored timestamp is read as a Long in milliseconds and shown as a weekday, month and
        // day title.
        Date date = new Date((Long) globals.attendance.get(index).timestamp);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(fmt.format(date)
        );
        final LinearLayout double_edit = new LinearLayout(this);
        double_edit.setOrientation(LinearLayout.VERTICAL);
        double_edit.setPadding(2 * selectedIndex, selectedIndex, 2 * selectedIndex, selectedIndex);
        final EditText noteBefore = new EditText(this);
        noteBefore.setHint(getString(R.string.enter_note));
        noteBefore.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteBefore.setText(globals.attendance.get(index).notes);
        // Places the cursor after the existing note so typing appends to it.
        noteBefore.setSelection(noteBefore.length(), noteBefore.length());
        noteBefore.setMaxLines(4);
        noteBefore.setSingleLine(false);
        double_edit.addView(noteBefore);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard before the dialog opens, since the field gets focus on show.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        alertDialogBuilder.setView(double_edit);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String note = noteBefore.getText().toString();
                        // The in-memory list is updated before the database write, so the note
                        // shows locally right away.
                        globals.attendance.get(index).notes = note;
                        DatabaseReference dataSet = database.getReference("users/"+getFirebaseAuth(TeacherAidePro.this).getUid()
                                +"/classInfo/"+globals.classes.get(globals.settings.classIndex).name+"/attendanceList/"+globals.attendance.get(index).id);
                        dataSet.child("notes").setValue(note);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(noteBefore.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(noteBefore.getWindowToken(), 0);
                            }
                        });

        // Show the AlertDialog
        noteBefore.requestFocus();
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.show();
    }

    public void showTtsInstallPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enable_text_to_speech)).setMessage(getString(R.string.enable_text_to_speech_description))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.install), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store page for the Google text-to-speech engine.
                        Uri uri = Uri.parse("market://details?id=com.google.android.tts");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.create().show();
    }

}
