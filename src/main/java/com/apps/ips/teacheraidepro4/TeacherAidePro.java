package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import base.BaseActivity;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import javax.mail.internet.MimeMessage;
import models.AttendanceColumn;
import models.ClassInfo;
import models.ClassSettings;
import models.ObservableScrollView;
import models.TermEntry;

// Main activity for Teacher Aide Pro
// Manages class roster, daily view, and navigation
public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {

    // API scopes for Gmail and Classroom access
    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    /**
     * These are the OAuth scopes requested for Classroom. A Classroom call that needs a scope not
     * listed here is refused, and changing the list makes the user consent again.
     */
    public static final String[] CLASSROOM_SCOPES = {
            "https://www.googleapis.com/auth/classroom.rosters.readonly",
            "https://www.googleapis.com/auth/classroom.courses.readonly",
            "https://www.googleapis.com/auth/classroom.profile.emails",
            "https://www.googleapis.com/auth/classroom.profile.photos",
            "https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
            "https://www.googleapis.com/auth/classroom.coursework.me",
            "https://www.googleapis.com/auth/classroom.coursework.students",
            "https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"
    };

    public int displayWidth;
    public LinearLayout contentLayout;
    public Animation slideOutAnimation;
    public int displayHeight;
    public LinearLayout contentLayout2;
    public Animation layoutAnimation;
    public String accountName;
    public LinearLayout contentLayout3;
    public LinearLayout footerLayout;
    public boolean docsInstalled;
    public LinearLayout gradeContainer;
    public LinearLayout buttonBar;
    public boolean isLoaded;
    public LinearLayout gradeLayout;
    public FloatingActionButton fab;
    public boolean emailEnabled;
    public LinearLayout contentRoot;
    public boolean emailStudents;
    public LinearLayout actionBarLayout;
    public TypedValue typedValue;
    public boolean includeExcused;
    public ImageView bannerImage;
    public boolean hasGrades;
    public LinearLayout contentRow;
    public NestedScrollView scrollView;
    public boolean isSeatLocked;
    public LinearLayout bottomLayout;
    public LinearLayout actionColumn;
    public boolean biometricAuthenticated;
    public LinearLayout assignmentRow;
    public BottomNavigationView bottomNav;
    public int columnCount;
    public LinearLayout assignmentLayout;
    public int cellHeight;
    public MaterialButtonToggleGroup modeToggleGroup;
    public int cellWidth;
    public FirebaseAuth auth;
    public int dayCount;
    public FirebaseDatabase database;
    public int attendanceCounter;
    public LinearLayout attendanceLayout;
    public DatabaseReference databaseReference;
    public int attendanceOffset;
    public LinearLayout headerLayout;
    public DatabaseReference courseRef;
    public boolean attendanceMode2;
    public Query assignmentQuery;
    public Query assignmentQuery2;
    public Button changeClassButton;
    public Query assignmentsQuery;
    public TextView statusText;
    public Query categoriesQuery;
    public TextView classNameView;
    public DatabaseReference classRootRef;
    public TextView classSubtitle;
    public ValueEventListener settingsListener;
    public LinearLayout headerContainer;
    public ValueEventListener classListener;
    public LinearLayout attendancePanel;
    public ValueEventListener attendanceListener;
    public LinearLayout assignmentPanel;
    public ValueEventListener assignmentListener;
    public LinearLayout classroomLayout;
    public ValueEventListener assignmentsListener;
    public ValueEventListener assignmentListener2;
    public MaterialButton semesterButton;
    public ValueEventListener assignmentListener3;
    public TextView gradesLabel;
    public String courseId;
    public TextView assignmentLabel;
    public String courseName;
    public String emailSubject;
    public ArrayList rows;
    public Calendar calendar;
    public Gmail gmailService;
    public DataHelper dataHelper;
    public GoogleAccountCredential gmailCredential;
    public boolean emailEnabled2;
    public int rowCount;
    public GoogleSignInAccount signInAccount;
    public LinearLayout gridContainer;
    public Toolbar toolbar;
    public LinearLayout toolbarLayout;
    public boolean syncEnabled;
    public boolean syncInProgress;
    public int cellCount;
    public Classroom classroomService;
    public LinearLayout sortButtonLayout;
    public GoogleAccountCredential classroomCredential;
    public float scale;
    public LinearLayout photosLayout;
    public String classId;
    public SharedPreferences prefs;
    public Vibrator vibrator;
    public String classId2;
    public SharedPreferences.Editor prefsEditor;
    public String accountEmail;
    public String lastMessage;
    public int columnIndex;
    public String pendingAction;
    public String studentsClassList;
    public int attendanceIndex;
    public String temp;
    public int firstRunDialogCount;
    public TextToSpeech tts;
    public ImageView logoView;
    public Animation fadeAnimation;
    public String deviceType;
    public ImageView randomIcon;
    public Animation slideInAnimation;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public int fontSize = 14;
    public String market = "";
    public int lastIndex = 0;
    public boolean dataChanged = false;
    public final int maxRows;
    public boolean showPhotos;
    public boolean showEmail;
    public boolean showComments;
    public String attendanceType;
    public int sortMode;
    public boolean sortByLastName;
    public String[] headerTitles;
    public int[] columnWidths;
    public int[] colPositions;
    public int[] rowHeights;
    public final TextView[] studentLabels;
    public final TextView[] studentNumberViews;
    public TextView[] studentInfoViews;
    public LinearLayout[] cardLayouts;
    public FrameLayout[] cardFrames;
    public ImageView[] cardIcons;
    public TextView[] cardLabels;
    public ImageView[] photoViews;
    public ImageView[] flagIcons;
    public LinearLayout[] studentRowLayouts;
    public LinearLayout[] studentNameLayouts;
    public LinearLayout[][] cellLayouts;
    public LinearLayout[][] cellInnerLayouts;
    public TextView[][] cellTextViews;
    public LinearLayout[][] detailCellLayouts;
    public TextView[][] detailCellTextViews;
    public LinearLayout[] columnHeaderLayouts;
    public TextView[] columnTitleViews;
    public TextView[] columnDateViews;
    public TextView[] columnInfoViews;
    public ObservableScrollView topScrollView;
    public ObservableScrollView bottomScrollView;
    public int scrollPositionX;
    public int scrollPositionY;
    public LinearLayout[] leftRowLayouts;
    public LinearLayout[] rightRowLayouts;
    public boolean gridBuilt;
    public final HttpTransport httpTransport;
    public final JsonFactory jsonFactory;
    public List courseList;
    public int headerHeight;
    public int headerWidth;
    public int footerHeight;
    public boolean menuOpen;
    public GlobalVar globals;
    public boolean isReady;
    public boolean checkRequested;
    public MaterialButtonToggleGroup.OnButtonCheckedListener toggleListener;
    public View.OnClickListener studentClickListener;
    public View.OnClickListener columnHeaderClickListener;
    public View.OnClickListener onCellClick;
    public View.OnClickListener rowClickListener;
    public View.OnClickListener detailCellClickListener;
    public View.OnLongClickListener onCellLongPress;
    public View.OnClickListener frameClickListener;

    /**
     * The per-row arrays hold 201 entries and the per-cell arrays 201 x 200. Any row index above
     * 200 or column index above 199 throws ArrayIndexOutOfBoundsException. Final fields are
     * assigned here because Java needs them set before the constructor ends.
     */
    public TeacherAidePro() {
        maxRows = 50;
        showPhotos = false;
        showEmail = false;
        showComments = false;
        attendanceType = "";
        sortMode = 0;
        sortByLastName = false;
        headerTitles = new String[20];
        columnWidths = new int[201];
        colPositions = new int[201];
        rowHeights = new int[201];
        studentLabels = new TextView[201];
        studentNumberViews = new TextView[201];
        studentInfoViews = new TextView[201];
        cardLayouts = new LinearLayout[201];
        cardFrames = new FrameLayout[201];
        cardIcons = new ImageView[201];
        cardLabels = new TextView[201];
        photoViews = new ImageView[201];
        flagIcons = new ImageView[201];
        studentRowLayouts = new LinearLayout[201];
        studentNameLayouts = new LinearLayout[201];
        cellLayouts = new LinearLayout[201][200];
        cellInnerLayouts = new LinearLayout[201][200];
        cellTextViews = new TextView[201][200];
        detailCellLayouts = new LinearLayout[201][200];
        detailCellTextViews = new TextView[201][200];
        columnHeaderLayouts = new LinearLayout[200];
        columnTitleViews = new TextView[200];
        columnDateViews = new TextView[200];
        columnInfoViews = new TextView[200];
        topScrollView = null;
        bottomScrollView = null;
        scrollPositionX = 0;
        scrollPositionY = 0;
        leftRowLayouts = new LinearLayout[201];
        rightRowLayouts = new LinearLayout[201];
        gridBuilt = false;
        // Created once per activity instance and final, so the same transport and JSON factory
        // last for the activity's lifetime.
        httpTransport = new NetHttpTransport();
        jsonFactory = new GsonFactory();
        courseList = new ArrayList<>();
        headerHeight = 0;
        headerWidth = 0;
        footerHeight = 0;
        menuOpen = false;
        globals = GlobalVar.getInstance();
        // isReady starts true; the toggle handler can set it true again when checkRequested is
        // set.
        isReady = true;
        checkRequested = false;

        toggleListener = new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The toggle group also reports unchecks and a cleared selection (-1). Only a
                // newly checked button acts.
                if (checkedId != -1 && isChecked) {
                    if (checkedId == 1) {
                        // A pending checkRequested marks isReady true whenever the user switches
                        // to the classroom or daily mode.
                        if (checkRequested) {
                            isReady = true;
                        }
                        enterClassroomMode();
                    }
                    if (checkedId == 2) {
                        if (checkRequested) {
                            isReady = true;
                        }
                        resetToDailyView();
                    }
                    if (checkedId == 3) {
                        // Seating chart needs a loaded class with entries
                        if (GlobalVar.currentClass.dataLoaded) {
                            if (GlobalVar.classList.size() > 0 && GlobalVar.termList.size() > 0) {
                                vibrateIfEnabled();
                                Intent intent = new Intent(TeacherAidePro.this, SeatingChartNew.class);
                                intent.putExtra("scale", scale);
                                intent.putExtra("deviceType", deviceType);
                                intent.putExtra("market", market);
                                // SeatingChartNew receives "Attendance" or "Grades" from the
                                // current mode flag, so the chart opens in the same mode as the
                                // grid.
                                if (attendanceMode2) {
                                    intent.putExtra("mode", "Attendance");
                                } else {
                                    intent.putExtra("mode", "Grades");
                                }
                                startActivity(intent);
                            } else {
                                // Checking button 1 or 2 fires this listener again, which
                                // re-enters classroom mode or the daily view. The toggle never
                                // stays on the seating chart when there is nothing to show.
                                if (attendanceMode2) {
                                    modeToggleGroup.check(1);
                                } else {
                                    modeToggleGroup.check(2);
                                }
                                // Show appropriate message
                                if (GlobalVar.classList.size() == 0) {
                                    showManageStudentsPrompt(getString(2131886586));
                                } else {
                                    showManageStudentsPrompt(getString(2131886588));
                                }
                            }
                        } else {
                            showAlert(getString(2131886126), getString(2131886948));
                        }
                    }
                    if (checkedId == 4) {
                        if (GlobalVar.currentClass.dataLoaded) {
                            if (GlobalVar.termList.size() > 0) {
                                // Groups are limited without a subscription
                                if (!autoSave && !isBusy) {
                                    if (GlobalVar.selectedClass < 0) {
                                        showSubscriptionPrompt(getString(2131886601));
                                        return;
                                    }
                                }
                                // Open Group UI
                                Intent intent = new Intent(TeacherAidePro.this, GroupUI.class);
                                intent.putExtra("scale", scale);
                                intent.putExtra("deviceType", deviceType);
                                intent.putExtra("market", market);
                                startActivity(intent);
                                // Returning here skips the toggle revert and the prompts below,
                                // which run only when termList is empty.
                                return;
                            }
                            // No entries yet, so the toggle goes back to the current mode and the
                            // user is sent toward managing students.
                            if (attendanceMode2) {
                                modeToggleGroup.check(1);
                            } else {
                                modeToggleGroup.check(2);
                            }
                            // Show appropriate message
                            if (GlobalVar.classList.size() == 0) {
                                showManageStudentsPrompt(getString(2131886586));
                            } else {
                                showManageStudentsPrompt(getString(2131886588));
                            }
                        } else {
                            showAlert(getString(2131886126), getString(2131886948));
                        }
                    }
                }
            }
        };

        studentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Student name views are tagged 2000 + index; a tag of 2007 opens student 7.
                int index = (Integer) v.getTag() - 2000;
                Intent intent = new Intent(TeacherAidePro.this, ViewStudentTablet.class);
                intent.putExtra("i", index);
                intent.putExtra("mode", "classView");
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        };

        columnHeaderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                // Column headers carry the plain column index, which must be below 200 to fit
                // columnHeaderLayouts.
                int index = (Integer) v.getTag();
                if (attendanceMode2) {
                    if (GlobalVar.attendanceList.size() > 0) {
                        showAttendanceColumnMenu(columnHeaderLayouts[index], index);
                    } else {
                        showAlert(getString(2131886126), getString(2131886895));
                    }
                } else {
                    if (GlobalVar.assignmentList.size() > 0) {
                        showGradesColumnMenu(columnHeaderLayouts[index], index);
                    } else {
                        showAlert(getString(2131886126), getString(2131886888));
                    }
                }
            }
        };

        onCellClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                // Unless autoSave or isBusy is set, editing is allowed only when the class
                // settings have periodIndex and classIndex both 0 and selectedClass is not
                // negative. Anything else shows the subscription prompt and stops.
                if (!autoSave && !isBusy) {
                    ClassSettings settings = GlobalVar.currentClass;
                    if (settings.periodIndex != 0 || settings.classIndex != 0 || GlobalVar.selectedClass < 0) {
                        showSubscriptionPrompt(getString(2131886601));
                        return;
                    }
                }
                // Tag encodes row * 1000 + column
                int rowIndex = (Integer) v.getTag() / 1000;
                // With a tag of 12034 this gives row 12 and column 34. Columns must stay below
                // 1000 or they spill into the row part, and the cell arrays cap rows at 201 and
                // columns at 200 anyway.
                int colIndex = (Integer) v.getTag() % 1000;
                // In attendance mode with an empty attendance list, this falls through to grade
                // handling if assignments exist.
                if (GlobalVar.attendanceList.size() > 0 & attendanceMode2) {
                    showAttendanceCellMenu(cellTextViews[rowIndex][colIndex], rowIndex, colIndex);
                } else if (GlobalVar.assignmentList.size() > 0) {
                    handleGradeCellTap(rowIndex, colIndex);
                }
            }
        };

        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                // Row views are tagged 3000 + index; a tag of 3005 gives row 5.
                int index = (Integer) v.getTag() - 3000;
                showStudentOptions(index);
            }
        };

        detailCellClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                // Same row * 1000 + column tag encoding as the grid cells. The indices are decoded
                // before the gate below, but they are used only after it passes.
                int rowIndex = (Integer) v.getTag() / 1000;
                int colIndex = (Integer) v.getTag() % 1000;
                // Same gate as the grid cell click. Detail cells follow the same periodIndex,
                // classIndex and selectedClass rule.
                if (!autoSave && !isBusy) {
                    ClassSettings settings = GlobalVar.currentClass;
                    if (settings.periodIndex != 0 || settings.classIndex != 0 || GlobalVar.selectedClass < 0) {
                        showSubscriptionPrompt(getString(2131886601));
                        return;
                    }
                }
                // The return keeps an attendance tap from also opening the score editor.
                if (attendanceMode2 && GlobalVar.attendanceList.size() > 0) {
                    showAttendanceDetailMenu(detailCellTextViews[rowIndex][colIndex], rowIndex, colIndex);
                    return;
                }
                if (GlobalVar.assignmentList.size() > 0) {
                    editScoreDialog(rowIndex, colIndex, true);
                }
            }
        };

        onCellLongPress = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                vibrateIfEnabled();
                // Long press stores the default attendance value for the cell
                if (!GlobalVar.currentClass.defaultAttendance.equals("") && GlobalVar.attendanceList.size() > 0) {
                    int rowIndex = (Integer) v.getTag() / 1000;
                    int colIndex = (Integer) v.getTag() % 1000;
                    if (attendanceMode2) {
                        // Writes to users/<uid>/classInfo/<class name>/attendanceList/<column
                        // key>/data/<term entry key>. The row index picks the termList entry and
                        // the column index picks the attendanceList entry, so both lists must line
                        // up with the grid.
                        DatabaseReference ref = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid()
                                + "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).name
                                + "/attendanceList/" + ((AttendanceColumn) GlobalVar.attendanceList.get(colIndex)).key + "/data");
                        ref.child(((TermEntry) GlobalVar.termList.get(rowIndex)).key).setValue(GlobalVar.currentClass.defaultAttendance);
                    }
                }

                // Returning true consumes the long press, so the cell's click listener does not
                // also fire.
                return true;
            }
        };

        frameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Card frames are tagged 1000 + index. The menu anchors on the matching card icon,
                // so cardIcons[index] must already exist.
                int index = (Integer) v.getTag() - 1000;
                showStudentMenu(cardIcons[index], index);
            }
        };
    }

    // Gmail Integration
    public static void sendMessage(Gmail service,
                                   String userId,
                                   MimeMessage emailContent)
            throws IOException {

        // execute() makes a blocking network call, so on Android this must run off the main
        // thread. An IOException from the request goes to the caller.
        Message message = toGmailMessage(emailContent);
        message = service.users().messages().send(userId, message).execute();

        // On success, prints the sent message id and the full response to standard output.
        PrintStream out = System.out;
        out.println("Message id: " + message.getId());
        out.println(message.toPrettyString());
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network. That case counts as
        // offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * The static accessors below give other code the activity's fields and private check through
     * an instance.
     */
    public static ObservableScrollView getBottomScrollView(TeacherAidePro activity) {
        return activity.bottomScrollView;
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than 0 (ConnectionResult.SUCCESS) makes this return false. No dialog is
        // shown to the user from here.
        if (errorCode != 0) {
            apiAvailability.isUserResolvableError(errorCode);
            return false;
        }
        return true;
    }

    public static ObservableScrollView getTopScrollView(TeacherAidePro activity) {
        return activity.topScrollView;
    }

    public static FirebaseAuth getFirebaseAuth(TeacherAidePro activity) {
        return activity.auth;
    }

    public static void checkTaskResult(Task task) {
        task.isSuccessful();
    }

    public static boolean checkDeviceOnline(TeacherAidePro activity) {
        return activity.isDeviceOnline();
    }
}
