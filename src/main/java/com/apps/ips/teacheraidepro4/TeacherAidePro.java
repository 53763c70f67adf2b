package com.apps.ips.teacheraidepro4;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCourseWorkResponse;
import com.google.api.services.classroom.model.ListStudentSubmissionsResponse;
import com.google.api.services.classroom.model.StudentSubmission;
import com.google.api.services.classroom.model.TimeOfDay;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;

import base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import models.AbsenceRecord;
import models.Brand;
import models.Category;
import models.ClassDataHelper;
import models.Contact;
import models.CustomerRecord;
import models.Discount;
import models.GradeCalculator;
import models.ItemPrice;
import models.ItemPriceOffer;
import models.ObservableScrollView;
import models.Order;
import models.OrderDetails;
import models.Price;
import models.ProductInfo;
import models.QuickNote;
import models.Rating;
import models.ScrollListener;
import models.TagGroup;
import models.UserSettings;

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
    public LinearLayout semesterList;
    public ValueEventListener assignmentListener3;
    public TextView gradesLabel;
    public String courseId;
    public TextView assignmentLabel;
    public String courseName;
    public String emailSubject;
    public ArrayList rows;
    public Calendar calendar;
    public Gmail gmailService;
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
    /**
     * Display density, in pixels per dp, for example 2.625.
     */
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
    /**
     * deviceType is "phone", "mtablet" or "ltablet", taken from the smallest screen side in dp.
     */
    public String deviceType;
    public ImageView randomIcon;
    public Animation slideInAnimation;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public int fontSize = 14;
    public String market = "";
    public int lastIndex = 0;
    public boolean dataChanged = false;
    public int maxRows;
    public boolean showPhotos;
    public boolean showEmail;
    public boolean showComments;
    public String attendanceType;
    /**
     * In onCreate this holds the scroll y at which the add button was last hidden or shown.
     */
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
    public int selectedRow;
    public Animation fadeInAnimation;
    public LinearLayout nameColumnLayout;
    public Animation fadeOutAnimation;
    public LinearLayout gridLayout;
    public LinearLayout bottomBarLayout;
    public LinearLayout headerRowLayout;
    public boolean editMode;
    public LinearLayout dataRowsLayout;
    public FloatingActionButton addButton;
    public LinearLayout scoreAreaLayout;
    public LinearLayout helpOverlay;
    public boolean canEmailStudents;
    public boolean canEmailParents;
    public int screenWidthDp;
    public ValueEventListener valueEventListener;
    public LinearLayout topMenuLayout;
    public LinearLayout sideMenuLayout;
    public LinearLayout mainLayout;
    public MaterialButton classButton;
    public TextView titleText;
    public String userEmail;
    public GoogleAccountCredential driveCredential;
    public boolean initialized;
    public int selectedIndex;
    public boolean autoSync;
    public LinearLayout rootLayout;
    public String userId;
    public int baseOffset;
    public ImageView logoImage;
    /**
     * checkFirstRun compares the stored firstRunDialog value with this. Raising it shows WhatsNew
     * once to users who stored an older value.
     */
    public int whatsNewVersion = 14;
    public int selectedTab = 0;
    public boolean helpShowing = false;
    public final int requestCode;
    public boolean sendCopy;
    public boolean dataLoaded;
    public View.OnClickListener cellClickListener;
    public View.OnClickListener headerClickListener;
    public View.OnClickListener nameClickListener;
    public View.OnClickListener noteClickListener;
    public final int columnCount2;
    public int textSize = 14;
    public int attendanceStart;
    public boolean actionsEnabled;
    public boolean isSyncing = false;
    public List assignments;
    public LinearLayout assignmentSortButton;
    public String courseWorkId;
    public String assignmentId;
    public int classCount;
    public boolean isInitialized;

    public int baseTextSize;
    public Animation animation;
    public LinearLayout photosContainer;
    public LinearLayout assignmentSortContainer;
    public int selectedPosition;
    public Button actionButton;
    public int defaultTextSize = 14;
    public ImageView[] checkIcons;
    public ImageView[] statusIcons;
    public LinearLayout[] columnLayouts2;
    public LinearLayout[][] cellContainers;
    public TextView headerText;
    public ValueEventListener tempListener;
    public DatePickerFragment helper;
    public LinearLayout actionBar;
    public ImageView iconView;
    public String filterText = "";
    public ValueEventListener acceptedListener;
    public ValueEventListener classroomListener;

    public final int noTtsFound;
    public boolean pendingUpdate;

    public int selectedPos;
    public LinearLayout mainLinearLayout;
    public TextView headerLabel;
    public ValueEventListener classInfoListener;
    public ValueEventListener dataListener;
    public TextView footerLabel;
    public ArrayList dataList;
    public LinearLayout slidingLayout;
    public ImageView imageView;
    public int tardyLimit = 0;
    public final int itemCount;
    public int selectedColumn;
    public boolean isLecture;
    public LinearLayout assignmentSidePanel;
    public boolean attendanceMode;
    public boolean autoComment;
    public int[] iCounts;
    public LinearLayout[] attendanceRows;
    public LinearLayout[][] highlightArray;
    public LinearLayout[][] cellLayouts2;
    public int indColumn;
    public boolean isSwiping;
    public boolean isListLoaded;
    public View.OnLongClickListener cellLongClickListener;

    public boolean hasAbsenceOption, autoSend;
    public String decimalSeparator;
    public int screenHeightDp, gradeFontSize;
    public LinearLayout bottomLayoutK;
    public boolean isSendingMail;
    public View.OnLongClickListener studentLongClickListener;
    public String semesterId;
    public boolean classroomReady;
    public boolean isConnecting = false;
    public boolean gmailEnabled;
    public int currentRow;
    public ArrayList rowList;
    public String currentTermId;
    public String currentClassId;
    public String currentMode;
    public String viewMode;
    public boolean isRefreshing = false;
    public final int maxColumns;
    public boolean assignmentMode;
    public int studentCount;
    public boolean listenersAttached;
    public ValueEventListener studentListener;
    public View.OnClickListener menuClickListener, itemClickListener;
    public boolean isLoading = false;
    public boolean isUpdating = false;
    public boolean isStarted;
    public float scaleFactor;
    public boolean checkPending;
    public View.OnClickListener cardClickListener;
    public View.OnClickListener optionClickListener;
    public View.OnLongClickListener cardLongClickListener;
    public boolean includeGradeWarning;
    public int sortType = 0;
    public final int buttonHeight;
    public boolean smsStudents;
    public boolean stateFlag;
    public boolean optionFlag;

    /**
     * The per-row arrays hold 201 entries and the per-cell arrays 201 x 200. Any row index above
     * 200 or column index above 199 throws ArrayIndexOutOfBoundsException. Final fields are
     * assigned here because Java needs them set before the constructor ends.
     */
    public TeacherAidePro() {
        maxRows = 0;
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
        cellContainers = new LinearLayout[201][200];
        columnLayouts2 = new LinearLayout[201];
        checkIcons = new ImageView[201];
        iCounts = new int[201];
        requestCode = 0;
        columnCount2 = 0;
        noTtsFound = 0;
        itemCount = 0;
        maxColumns = 0;
        buttonHeight = 0;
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
                        if (GlobalVar.currentClass.verified) {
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
                        if (GlobalVar.currentClass.verified) {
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
                intent.putExtra("className", GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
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
                        showDateMenu(columnHeaderLayouts[index], index);
                    } else {
                        showAlert(getString(2131886126), getString(2131886895));
                    }
                } else {
                    if (GlobalVar.seatingList.size() > 0) {
                        showItemMenu(columnHeaderLayouts[index], index);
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
                // settings have semesterIndex and selectedIndex both 0 and selectedClass is not
                // negative. Anything else shows the subscription prompt and stops.
                if (!autoSave && !isBusy) {
                    UserSettings settings = GlobalVar.currentClass;
                    if (settings.semesterIndex != 0 || settings.selectedIndex != 0 || GlobalVar.selectedClass < 0) {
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
                    showValueMenu(cellTextViews[rowIndex][colIndex], rowIndex, colIndex);
                } else if (GlobalVar.seatingList.size() > 0) {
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
                openProgressReport(index);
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
                // selectedIndex and selectedClass rule.
                if (!autoSave && !isBusy) {
                    UserSettings settings = GlobalVar.currentClass;
                    if (settings.semesterIndex != 0 || settings.selectedIndex != 0 || GlobalVar.selectedClass < 0) {
                        showSubscriptionPrompt(getString(2131886601));
                        return;
                    }
                }
                // The return keeps an attendance tap from also opening the score editor.
                if (attendanceMode2 && GlobalVar.attendanceList.size() > 0) {
                    showCellMenu(detailCellTextViews[rowIndex][colIndex], rowIndex, colIndex);
                    return;
                }
                if (GlobalVar.seatingList.size() > 0) {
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
                                + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name
                                + "/attendanceList/" + GlobalVar.attendanceList.get(colIndex).id + "/data");
                        ref.child(GlobalVar.termList.get(rowIndex).id).setValue(GlobalVar.currentClass.defaultAttendance);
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
            throws IOException, MessagingException {

        // execute() makes a blocking network call, so on Android this must run off the main
        // thread. An IOException from the request goes to the caller.
        Message message = createMessageWithEmail(emailContent);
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

    // Full-screen help overlay; a tap on it hides it again.
    private void showHelpOverlay() {
        deviceType.equals("phone");
        int color = ContextCompat.getColor(this, 2131099678);
        helpShowing = true;
        // -1 is MATCH_PARENT in both directions, so the overlay covers the whole content area.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        helpOverlay = new LinearLayout(this);
        helpOverlay.setPadding(0, selectedIndex * 12, 0, 0);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden (GONE), not removed, so it no longer takes touches or
                // space.
                helpOverlay.setVisibility(View.GONE);
                helpShowing = false;
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(color);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(params);
        TextView helpText = new TextView(this);
        helpText.setTextColor(Color.WHITE);
        helpText.setPadding(selectedIndex * 2, selectedIndex * 2, selectedIndex * 2, selectedIndex * 2);
        if (screenWidthDp > 600) {
            // Above 600dp the help text is held to a column about 580dp wide and centred. For
            // example, displayWidth 1600 px at scale 2.0 gives (1600 - 1160) / 2 = 220 px on each
            // side.
            int sidePadding = (int) ((displayWidth - scale * 580.0F) / 2.0F);
            helpText.setPadding(sidePadding, selectedIndex, sidePadding, 0);
        }
        helpText.setTextSize(18.0F);
        if (market.equals("Google")) {
            helpText.setText(getString(2131887493));
        } else {
            helpText.setText(getString(2131887494));
        }
        TextView videoLink = new TextView(this);
        videoLink.setText(getString(2131887523));
        videoLink.setTextSize(22.0F);
        videoLink.setTextColor(Color.WHITE);
        videoLink.setGravity(Gravity.CENTER_HORIZONTAL);
        videoLink.setTypeface(null, Typeface.BOLD);
        videoLink.setPadding(0, selectedIndex * 4, 0, 0);
        videoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.youtube.com/playlist?list=" + "PLSK1n2fJv6r7vuGg3oR8bsb4ig3FjgcxQ")));
            }
        });
        layout.addView(helpText);
        layout.addView(videoLink);
        helpOverlay.addView(layout);
        // addContentView places the overlay above the existing layout instead of replacing it.
        addContentView(helpOverlay, params);
    }

    // Keeps the view above the system bars by moving its bottom margin.
    private static WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat insets) {
        int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = bottom;
        view.setLayoutParams(layoutParams);
        // Returning CONSUMED stops the same insets from reaching child views, which would add the
        // inset a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Entries are lists of the form [studentId, value]. The first element must be a String, and
     * index must be a valid position in GlobalVar.termList.
     */
    private boolean isStudentEntry(int index, List entry) {
        return ((String) entry.get(0)).equals(GlobalVar.termList.get(index).id);
    }

    private boolean isStudentRecord(int index, List entry) {
        return ((String) entry.get(0)).equals(GlobalVar.termList.get(index).id);
    }

    /**
     * The name match is exact and case-sensitive.
     */
    public static boolean hasPeriodName(String name, AbsenceRecord period) {
        return period.code.equals(name);
    }

    private void showToast(String message) {
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Both addresses are parsed here, before the message exists, so a malformed sender or
     * recipient throws AddressException (a MessagingException) and no message is built.
     */
    public static MimeMessage createEmail(String to, String from, String subject, String bodyText)
            throws MessagingException {
        Session session = Session.getInstance(new Properties(), null);
        MimeMessage email = new MimeMessage(session);
        new InternetAddress(to);
        new InternetAddress(from);
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }

    /**
     * The Gmail API takes the whole MIME message, headers and body, in the raw field as URL-safe
     * base64. writeTo serializes it into the stream first.
     */
    public static Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        email.writeTo(stream);
        String encodedEmail = Base64.encodeBase64URLSafeString(stream.toByteArray());
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    public void showAttendanceEmailDialog(int dayIndex) {
        attendanceIndex = dayIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(selectedIndex, selectedIndex * 4, selectedIndex, selectedIndex);
        TextView sendToText = new TextView(this);
        sendToText.setText(getString(2131887359));
        sendToText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        LinearLayout checkLayout = new LinearLayout(this);
        checkLayout.setOrientation(LinearLayout.HORIZONTAL);
        checkLayout.setPadding(selectedIndex * 6, 0, selectedIndex, 0);
        CheckBox studentCheck = new CheckBox(this);
        studentCheck.setText(getString(2131887261));
        studentCheck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        CheckBox parentCheck = new CheckBox(this);
        parentCheck.setText(getString(2131887259));
        parentCheck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        // The student box appears only when canEmailStudents is set. The parent box always
        // appears, but it is disabled and a warning is shown when canEmailParents is false.
        if (canEmailStudents) {
            checkLayout.addView(studentCheck);
        }
        checkLayout.addView(parentCheck);
        layout.addView(sendToText);
        layout.addView(checkLayout);
        TextView parentWarning = new TextView(this);
        parentWarning.setTextSize(12.0F);
        parentWarning.setPadding(selectedIndex * 6, 0, selectedIndex * 4, selectedIndex * 3);
        CheckBox copyCheck = new CheckBox(this);
        copyCheck.setPadding(selectedIndex, selectedIndex * 3, selectedIndex, selectedIndex * 2);
        copyCheck.setText(getString(2131887018));
        copyCheck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
        TextView copyInfo = new TextView(this);
        copyInfo.setTextSize(12.0F);
        copyInfo.setText(getString(2131887016));
        copyInfo.setPadding(selectedIndex * 8, 0, selectedIndex * 4, selectedIndex * 3);
        layout.addView(parentWarning);
        layout.addView(copyCheck);
        layout.addView(copyInfo);
        String message = getString(2131886963) + " ";
        // The list is rebuilt on every call, so it always matches the periods selected at the
        // moment the dialog opens.
        rows = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            if (GlobalVar.noteList.get(i).selected) {
                rows.add(GlobalVar.noteList.get(i).code);
                // The count guard keeps a comma off the front of the list. Selected periods "P1"
                // and "P3" give "<prefix> P1, P3". With none selected, the message is the prefix
                // and a space.
                if (count > 0) {
                    message = message + ", ";
                }
                message = message + GlobalVar.noteList.get(i).code;
                count++;
            }
        }
        if (canEmailParents) {
            parentWarning.setVisibility(View.GONE);
        } else {
            parentWarning.setText(getString(2131886256));
            parentWarning.setTextColor(ContextCompat.getColor(this, 2131099682));
            parentCheck.setEnabled(false);
        }
        builder.setMessage(message);
        builder.setView(layout);
        // The dialog cannot be dismissed by back or an outside tap. One of the three buttons must
        // be chosen.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(2131887258), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three flags are cleared before the boxes are read, so choices from an
                // earlier dialog never carry over. If the student box was never added, it stays
                // unchecked and emailStudents stays false.
                emailStudents = false;
                includeExcused = false;
                sendCopy = false;
                attendanceType = "attendance";
                // The day index is copied to attendanceIndex only on send. Cancelling leaves the
                // previous value in place.
                attendanceIndex = dayIndex;
                if (studentCheck.isChecked()) {
                    emailStudents = true;
                }
                if (parentCheck.isChecked()) {
                    includeExcused = true;
                }
                if (copyCheck.isChecked()) {
                    sendCopy = true;
                }
                new AttendanceNotifyTask().execute(new String[]{"hi", null, null});
            }
        });
        builder.setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        // Opens the Google services settings, passing the same scale and deviceType extras as the
        // other screens.
        builder.setNeutralButton(getString(2131887289), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(TeacherAidePro.this, SettingsGoogleServices.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    public void displayAssignmentData() {
        Log.e("TAP4", "display assignment data");
        GradeCalculator scoreFormatter = new GradeCalculator();
        // Each cell gets half of this height for the score and half for the note. rowHeight 100 at
        // scale 2.0 gives 160, so 80 px each.
        int cellHeight = baseOffset + (int) (30.0F * scale);
        attendanceCounter = (int) (scale * 120.0F);
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            for (int j = 0; j < GlobalVar.seatingList.size(); j++) {
                if (GlobalVar.currentClass.showAssignmentComments) {
                    detailCellLayouts[i][j].setVisibility(View.VISIBLE);
                } else {
                    detailCellLayouts[i][j].setVisibility(View.GONE);
                }
                int halfHeight = cellHeight / 2;
                cellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(attendanceCounter, halfHeight));
                detailCellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(attendanceCounter, halfHeight));
                final int row = i;
                List scores = (List) GlobalVar.seatingList.get(j).data.stream()
                        .filter(entry -> isStudentEntry(row, entry))
                        .collect(Collectors.toList());
                String score;
                // Only the first entry whose id matches the student is used. A student with no
                // entry shows an empty score.
                if (scores.size() > 0) {
                    score = (String) ((List) scores.get(0)).get(1);
                } else {
                    score = "";
                }
                // Numeric scores also show the assignment's maximum points.
                try {
                    // This call only tests whether the score is numeric. A blank or non-numeric
                    // score throws and is shown without the maximum.
                    Double.parseDouble(score);
                    cellTextViews[i][j].setText(scoreFormatter.getDisplayValue(this, score) + " / "
                            + (int) GlobalVar.seatingList.get(j).maxPoints);
                } catch (NumberFormatException e) {
                    cellTextViews[i][j].setText(scoreFormatter.getDisplayValue(this, score));
                }
                applyCellStyle(i, j, score);
                List comments = (List) GlobalVar.seatingList.get(j).comments.stream()
                        .filter(entry -> isStudentRecord(row, entry))
                        .collect(Collectors.toList());
                String comment;
                if (comments.size() > 0) {
                    comment = (String) ((List) comments.get(0)).get(1);
                } else {
                    comment = "";
                }
                // Both branches set text, style and colour, so nothing from a previous value is
                // left on the view. Style 2 shows the placeholder in italics.
                if (comment.equals("")) {
                    detailCellTextViews[i][j].setText(getString(2131886099));
                    detailCellTextViews[i][j].setTypeface(null, Typeface.ITALIC);
                    detailCellTextViews[i][j].setTextColor(ContextCompat.getColor(this, 2131099738));
                } else {
                    detailCellTextViews[i][j].setText(comment);
                    detailCellTextViews[i][j].setTypeface(null, Typeface.NORMAL);
                    detailCellTextViews[i][j].setTextColor(ContextCompat.getColor(this, 2131099768));
                }
            }
        }
    }

    /**
     * A stored value of 0 or less counts as a fresh install and seeds default data. A positive
     * value below whatsNewVersion opens WhatsNew instead. Both branches store whatsNewVersion
     * before going on, so this runs once per version. commit() writes synchronously, so the value
     * is saved before the next activity starts.
     */
    public void checkFirstRun() {
        if (firstRunDialogCount < whatsNewVersion) {
            if (firstRunDialogCount > 0) {
                Intent intent = new Intent(this, WhatsNew.class);
                intent.putExtra("firstRunNumber", firstRunDialogCount);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("scale", scale);
                intent.putExtra("market", market);
                firstRunDialogCount = whatsNewVersion;
                prefsEditor.putInt("firstRunDialog", firstRunDialogCount);
                prefsEditor.commit();
                startActivity(intent);
            } else {
                firstRunDialogCount = whatsNewVersion;
                prefsEditor.putInt("firstRunDialog", whatsNewVersion);
                prefsEditor.commit();
                // Defaults are created only for lists that are still empty, so data the user
                // already has is never replaced.
                if (GlobalVar.noteList.isEmpty()) {
                    saveAttendanceCodes();
                }
                if (GlobalVar.reportList.isEmpty()) {
                    saveGradeSettingPoints();
                }
                // Default notes are created only when both comments and notes are empty. If either
                // one has entries, neither is seeded.
                if (GlobalVar.pendingList.isEmpty() && GlobalVar.pdfList.isEmpty()) {
                    saveQuickNotes();
                }
                if (GlobalVar.classList.size() == 0) {
                    createDefaultData();
                }
                loadSettings();
            }
        }
    }

    public void displayAssignmentHeaders() {
        ClassDataHelper dateFormatter = new ClassDataHelper();
        attendanceCounter = (int) (scale * 120.0F);
        for (int i = 0; i < GlobalVar.seatingList.size(); i++) {
            Order assignment = (Order) GlobalVar.seatingList.get(i);
            columnTitleViews[i].setWidth(attendanceCounter);
            columnInfoViews[i].setWidth(attendanceCounter);
            columnDateViews[i].setWidth(attendanceCounter);
            columnTitleViews[i].setText(assignment.title);
            // currentClass.selectedIndex must be a valid index into classList. An empty list or a
            // stale index throws here.
            if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled) {
                // An assignment with no category shows a placeholder in a different colour rather
                // than a blank subtitle.
                if (assignment.category.equals("")) {
                    columnInfoViews[i].setText(getString(2131886292));
                    columnInfoViews[i].setTextColor(ContextCompat.getColor(this, 2131099761));
                } else {
                    columnInfoViews[i].setText(assignment.category);
                    columnInfoViews[i].setTextColor(ContextCompat.getColor(this, 2131099768));
                }
            } else {
                columnInfoViews[i].setText((int) assignment.maxPoints + " " + getString(2131887048));
                columnInfoViews[i].setTextColor(ContextCompat.getColor(this, 2131099768));
            }
            columnDateViews[i].setText(dateFormatter.formatWeekdayName(this, assignment.date.longValue()) + " "
                    + dateFormatter.formatMonthName(this, assignment.date.longValue()) + " " + dateFormatter.formatDayOfMonth(this, assignment.date.longValue()));
        }
    }

    public void showNotesMenu(View view, EditText editText) {
        PopupMenu menu = new PopupMenu(this, view);
        int size = GlobalVar.pdfList.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            // Each item id is the item's index in GlobalVar.pdfList. The click handler maps back
            // through get(itemId), so the list must not change while the menu is open.
            menu.getMenu().add(0, i, 0, GlobalVar.pdfList.get(i).content);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TextView target = editText;
                target.setText(GlobalVar.pdfList.get(item.getItemId()).content);
                return true;
            }
        });
        menu.show();
    }

    public void displayAttendanceData() {
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            for (int j = 0; j < GlobalVar.attendanceList.size(); j++) {
                updateGradeCell(i, j);
                int cellHeight = baseOffset + (int) (30.0F * scale);
                if (GlobalVar.currentClass.showComments) {
                    // Columns are 120dp wide with notes and 60dp without: 240 px or 120 px at
                    // scale 2.0. columnWidth keeps the last value set.
                    attendanceCounter = (int) (scale * 120.0F);
                    cellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(attendanceCounter, cellHeight / 2));
                    detailCellLayouts[i][j].setVisibility(View.VISIBLE);
                } else {
                    detailCellLayouts[i][j].setVisibility(View.GONE);
                    attendanceCounter = (int) (scale * 60.0F);
                    cellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(attendanceCounter, cellHeight / 2));
                }
                final int row = i;
                List notes = (List) GlobalVar.attendanceList.get(j).comments.stream()
                        .filter(entry -> matchesStudentKey(row, entry))
                        .collect(Collectors.toList());
                String note;
                if (notes.size() > 0) {
                    note = (String) ((List) notes.get(0)).get(1);
                } else {
                    note = "";
                }
                if (note.equals("")) {
                    detailCellTextViews[i][j].setText(getString(2131886099));
                    detailCellTextViews[i][j].setTypeface(null, Typeface.ITALIC);
                    detailCellTextViews[i][j].setTextColor(ContextCompat.getColor(this, 2131099738));
                } else {
                    detailCellTextViews[i][j].setText(note);
                    detailCellTextViews[i][j].setTypeface(null, Typeface.NORMAL);
                    detailCellTextViews[i][j].setTextColor(ContextCompat.getColor(this, 2131099768));
                }
            }
        }
    }

    public void showCommentsMenu(View view, EditText editText) {
        PopupMenu menu = new PopupMenu(this, view);
        int size = GlobalVar.pendingList.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            // Each item id is the item's index in GlobalVar.pendingList. The click handler relies on
            // that, so the list must not change while the menu is open.
            menu.getMenu().add(0, i, 0, GlobalVar.pendingList.get(i).content);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TextView target = editText;
                target.setText(GlobalVar.pendingList.get(item.getItemId()).content);
                return true;
            }
        });
        menu.show();
    }

    public void displayAttendanceHeaders() {
        ClassDataHelper dateFormatter = new ClassDataHelper();
        // The same width rule as displayAttendanceData, so headers line up with their cells.
        if (GlobalVar.currentClass.showComments) {
            attendanceCounter = (int) (scale * 120.0F);
        } else {
            attendanceCounter = (int) (scale * 60.0F);
        }
        for (int i = 0; i < GlobalVar.attendanceList.size(); i++) {
            long date = GlobalVar.attendanceList.get(i).date.longValue();
            columnTitleViews[i].setWidth(attendanceCounter);
            columnInfoViews[i].setWidth(attendanceCounter);
            columnDateViews[i].setWidth(attendanceCounter);
            columnTitleViews[i].setText(dateFormatter.formatWeekdayName(this, date));
            columnInfoViews[i].setText(dateFormatter.formatMonthName(this, date) + " " + dateFormatter.formatDayOfMonth(this, date));
            columnDateViews[i].setText(new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date(date)));
            columnInfoViews[i].setTextColor(ContextCompat.getColor(this, 2131099768));
        }
    }

    public void checkExpireDate() {
        // A one-time read of the signed-in user's expireDate node. No listener stays attached.
        database.getReference("users/" + auth.getUid() + "/expireDate").get()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {}
                });
    }

    public void showStudentDialog(String firstName, String lastName, String studentId) {
        // Text size is 28 for "ltablet", 26 for "mtablet", and 20 for any other deviceType.
        int textSize = deviceType.equals("ltablet") ? 28 : deviceType.equals("mtablet") ? 26 : 20;
        int photoSize;
        // In portrait the photo is half the screen width. In landscape it is a fifth: 1080 px
        // gives 540, and 2400 px gives 480.
        if (displayWidth < displayHeight) {
            photoSize = displayWidth / 2;
        } else {
            photoSize = displayWidth / 5;
        }
        int margin = (int) (scale * 5.0F);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = margin * 2;
        layout.setPadding(0, padding, 0, padding);
        new LinearLayout(this).setLayoutParams(new LinearLayout.LayoutParams(photoSize, -2));
        LinearLayout nameLayout = new LinearLayout(this);
        nameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        nameLayout.setGravity(81);
        TextView nameText = new TextView(this);
        nameText.setTextSize(textSize);
        nameText.setGravity(81);
        nameText.setTypeface(null, Typeface.BOLD);
        nameText.setSingleLine(true);
        nameText.setText(firstName + " " + lastName);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setPadding(padding, 0, padding, 0);
        nameLayout.addView(nameText);
        ImageView photoView = new ImageView(this);
        // The photo is looked up by student id under Photos in the app's external files directory.
        // Without that file the dialog shows only the name.
        String photoPath = getExternalFilesDir(null) + "/Photos/" + studentId + ".jpg";
        if (new File(photoPath).exists()) {
            try {
                // extractThumbnail centre-crops the image to a photoSize square before the corners
                // are rounded.
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(new BitmapDrawable(getResources(), photoPath).getBitmap(),
                        photoSize, photoSize);
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.setCircular(true);
                photoView.setImageDrawable(drawable);
                // The photo is added before the name, so it appears above it. A failed load adds
                // nothing.
                layout.addView(photoView);
            } catch (Exception e) {
                // Photo could not be loaded; the dialog shows the name only.
            }
        }
        layout.addView(nameLayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true).setPositiveButton(getString(2131886881), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStudentList();
            }
        }).setNeutralButton(getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }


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
        // The placeholder of an empty cell is not loaded as a real comment.
        if (!detailCellTextViews[student][index].getText().toString().equals(getString(2131886099))) {
            input.setText(detailCellTextViews[student][index].getText().toString());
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
        subText.setText(globals.termList.get(student).studentId);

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
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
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
        horizontal.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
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
        if (screenWidthDp < 350) {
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
        List<List<String>> filter = globals.seatingList.get(index).data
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
        optionsImage.setColorFilter(ContextCompat.getColor(TeacherAidePro.this, R.color.primaryTextColor), PorterDuff.Mode.MULTIPLY);
        optionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsMenu(optionsImage, input);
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
        if (!detailCellTextViews[student][index].getText().toString().equals(getString(2131886099))) {
            input3.setText(detailCellTextViews[student][index].getText().toString());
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
        if (screenWidthDp > 600) {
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
                        getTopScrollView(TeacherAidePro.this).smoothScrollTo(0, getTopScrollView(TeacherAidePro.this).getScrollY());
                    } else {
                        // The horizontal target is the column count times attendanceCounter. For
                        // example, 12 columns at 80 px each gives x = 960.
                        getTopScrollView(TeacherAidePro.this).smoothScrollTo(globals.attendanceList.size() * attendanceCounter, 0);

                    }
                } else {
                    if (globals.currentClass.vertical) {
                        getTopScrollView(TeacherAidePro.this).smoothScrollTo(0, getTopScrollView(TeacherAidePro.this).getScrollY());
                    } else {
                        getTopScrollView(TeacherAidePro.this).smoothScrollTo(globals.seatingList.size() * attendanceCounter, 0);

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

            // Import needs both a selected account and a Classroom course id stored for the
            // current class.
            if (classroomCredential.getSelectedAccount() != null && !globals.classList.get(globals.currentClass.selectedIndex).classroomId.isEmpty()) {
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

    public String buildReportHtml(int row, int column) {
        StringBuilder htmlBuilder = new StringBuilder();

        boolean hasMiddleNames = false;
        // The middle-name column appears only if at least one student has a non-empty middle name.
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (!GlobalVar.termList.get(i).studentId.equals("")) {
                hasMiddleNames = true;
            }
        }
        // The note column appears only when some entry of this day's record has a non-empty second
        // element.
        boolean hasNotes = false;
        for (int i = 0; i < GlobalVar.attendanceList.get(column).entries.size(); i++) {
            if (!((String) ((List) GlobalVar.attendanceList.get(column).entries.get(i)).get(1)).equals("")) {
                hasNotes = true;
            }
        }

        // This holds one tally per attendance code for the chosen column. Codes with a zero count
        // are left out of the summary table.
        int[] noteCount = new int[GlobalVar.noteList.size()];

        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            noteCount[i] = 0;
        }
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            for (int j = 0; j < GlobalVar.noteList.size(); j++) {
                // Counts come from the text shown in the grid cell, not from the stored record. A
                // code is counted only on an exact text match.
                if (cellTextViews[i][column].getText().toString().equals(GlobalVar.noteList.get(j).code)) {
                    noteCount[j] = noteCount[j] + 1;
                }
            }
        }

        ClassDataHelper classHelper = new ClassDataHelper();
        String displayText = classHelper.formatMonthName(this, GlobalVar.attendanceList.get(column).date.longValue()) + " " + classHelper.formatDayOfMonth(this, GlobalVar.attendanceList.get(column).date.longValue());

        htmlBuilder.append("<html><head>" + buildReportStyles() + "</head>");

        // The watermark is added only when neither autoSave nor isBusy is set.
        if (!autoSave && !isBusy) {
            htmlBuilder.append("<div class = \"watermark\">" + getString(R.string.scoresNotSaved) + "</div>");
        }

        String filePath = getExternalFilesDir(null) + "/Logo.png";
        File logoFile = new File(filePath);
        String pdfHeaderText = prefs.getString("pdfHeaderText", "");

        if (logoFile.exists()) {
            Bitmap basebitmap = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png").getBitmap();
            // Logo is shown 50 pixels high, keeping its aspect ratio
            int imageWidth = basebitmap.getWidth() * 50 / basebitmap.getHeight();
            // Draw the bitmap at four times the size it is shown at (200 = 4 x 50) so it stays
            // sharp when the HTML scales it down. For example, a 300x150 logo gives imageWidth
            // 100, a 400x200 bitmap, and is shown at 100x50.
            Bitmap d = Bitmap.createScaledBitmap(basebitmap, imageWidth * 4, 200, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            d.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            String logoString = BaseEncoding.base64().encode(byteArray);
            htmlBuilder.append("<TABLE BORDER=\"0\">");
            htmlBuilder.append("<TR><TD>");
            htmlBuilder.append("<img src=\"data:image/png;base64," + logoString + "\" width=\"" + imageWidth + "\" height=\"50\"></TD>");
            htmlBuilder.append("<TD>" + "<I>" + "<FONT SIZE=3>");
            // The stored header uses "#!" between lines and "*!" where a comma goes. Each part
            // becomes its own line.
            String[] splitHeader = pdfHeaderText.split("#!");
            for (int i = 0; i < splitHeader.length; i++) {
                htmlBuilder.append(splitHeader[i].replace("*!", ",") + "<BR>");
            }
            htmlBuilder.append("</I></TD></TR>");
            htmlBuilder.append("</TABLE>");
            htmlBuilder.append("____________________________________________________________________________________________________________________________________________<BR><BR>");

        } else {
            // Without a logo, the header and rule are printed only for non-empty text. Splitting
            // "" would still yield one empty line.
            if (!pdfHeaderText.equals("")) {
                String[] splitHeader = pdfHeaderText.split("#!");
                for (int i = 0; i < splitHeader.length; i++) {
                    htmlBuilder.append(splitHeader[i].replace("*!", ",") + "<BR>");
                }
                htmlBuilder.append("____________________________________________________________________________________________________________________________________________<BR><BR>");
            }
        }
        // The class description uses the same "*!" for commas as the header.
        htmlBuilder.append("<body style='margin:20;'>" + GlobalVar.classList.get(row).description.replace("*!", ",") + " " + getString(R.string.section2) + ": " + displayText + "<BR><BR>");

        htmlBuilder.append("<TABLE BORDER=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\">");
        // In the summary table, the label row and the count row have one column for each code used
        // at least once. The empty end cells carry the rounded corners.
        htmlBuilder.append("<TR><th class=\"roundLeft\" BGCOLOR=\"#0F73C6\"></th>");
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            if (noteCount[i] > 0) {
                htmlBuilder.append("<td style=\"width:50px\" BGCOLOR=\"#0F73C6\">" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + GlobalVar.noteList.get(i).description + "</TD>");
            }
        }
        htmlBuilder.append("<th class=\"roundRight\" BGCOLOR=\"#0F73C6\"></th>");
        htmlBuilder.append("</TR>");

        htmlBuilder.append("<TR><td BGCOLOR=\"#EBEBEB\"></td>");
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            if (noteCount[i] > 0) {
                htmlBuilder.append("<TD BGCOLOR=\"#EBEBEB\" align=\"center\">" + "<FONT SIZE=3>" + noteCount[i] + "</TD>");
            }
        }
        htmlBuilder.append("<td BGCOLOR=\"#EBEBEB\"><td></TR>");
        htmlBuilder.append("</TABLE><BR>");

        htmlBuilder.append("<TABLE BORDER=\"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\">");
        htmlBuilder.append("<TR><th class=\"roundLeft\" BGCOLOR=\"#0F73C6\">" + "<B>" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + "&nbsp" + getString(R.string.oneLastName) + "&nbsp</B>" + "</Th>");
        htmlBuilder.append("<Th BGCOLOR=\"#0F73C6\">" + "<B>" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + "&nbsp" + getString(R.string.firstName) + "&nbsp</B>" + "</Th>");
        if (hasMiddleNames) {
            htmlBuilder.append("<Th BGCOLOR=\"#0F73C6\">" + "<B>" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + "&nbsp" + getString(R.string.middleName) + "&nbsp</B>" + "</Th>");
        }
        // The rightmost header gets the roundRight class, so which column is last depends on
        // hasNotes.
        if (hasNotes) {
            htmlBuilder.append("<Th BGCOLOR=\"#0F73C6\">" + "<B>" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + "&nbsp" + getString(R.string.note) + "&nbsp</B>" + "</Th>");
            htmlBuilder.append("<Th class=\"roundRight\" BGCOLOR=\"#0F73C6\">" + "<B>" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + "&nbsp" + getString(R.string.comment) + "&nbsp</B>" + "</Th>");
        } else {
            htmlBuilder.append("<Th class=\"roundRight\" BGCOLOR=\"#0F73C6\">" + "<B>" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + "&nbsp" + getString(R.string.note) + "&nbsp</B>" + "</Th>");
        }
        htmlBuilder.append("</TR>");
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            // Rows alternate between two shades by index.
            htmlBuilder.append("<TR " + (i % 2 == 0 ? "BGCOLOR=\"#EBEBEB\"" : "BGCOLOR=\"#F5F5F5\"") + ">" + "<TD>" + "<FONT SIZE=3>" + "&nbsp" + GlobalVar.termList.get(i).lastName + "&nbsp</TD>");
            htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp" + GlobalVar.termList.get(i).firstName + "&nbsp</TD>");
            if (hasMiddleNames) {
                htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp" + GlobalVar.termList.get(i).studentId + "&nbsp</TD>");
            }
            boolean hasAbsence = false;
            for (int j = 0; j < GlobalVar.noteList.size(); j++) {
                // The first code whose text matches the cell wins. hasAbsence stops any further
                // label, so each row gets exactly one status cell.
                if (!hasAbsence && cellTextViews[i][column].getText().toString().equals(GlobalVar.noteList.get(j).code)) {
                    htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp" + GlobalVar.noteList.get(j).description + "&nbsp</TD>");
                    hasAbsence = true;
                }
            }
            // When no code matches, an empty cell keeps the columns aligned.
            if (!hasAbsence) {
                htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp</TD>");
            }
            if (hasNotes) {
                String lastNote = detailCellTextViews[i][column].getText().toString().trim();
                // The empty-cell placeholder means there is no note, so it prints as a blank cell.
                // Newlines in a note become <BR>.
                if (!lastNote.equals(getString(2131886099))) {
                    htmlBuilder.append("<TD>" + "<I>" + "<FONT SIZE=3>" + "&nbsp" + lastNote.replace("\n", "<BR>") + "&nbsp</I></TD>");
                } else {
                    htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp&nbsp</TD>");
                }
            }

            htmlBuilder.append("</TR>");
        }
        htmlBuilder.append("</TABLE>");
        return htmlBuilder.toString();
    }

    /**
     * These style classes are used by the report tables. The watermark is absolutely positioned
     * with z-index 0 and low opacity, so it sits faintly behind the page.
     */
    public String buildReportStyles() {
        StringBuilder cssBuilder = new StringBuilder();

        cssBuilder.append("<style>\n");
        cssBuilder.append("th.straight {color: #FFFFFF;}\n");
        cssBuilder.append("th.roundRight {border-radius: 0 10px 0 0;\n    color: #FFFFFF}\n");
        cssBuilder.append("th.roundLR {border-radius: 10px 10px 0 0;\n    color: #FFFFFF}\n");
        cssBuilder.append("th.roundLeft {border-radius: 10px 0 0 0;\ncolor: #FFFFFF}\n");
        cssBuilder.append("td.roundBottomRight { height: 10; border-radius: 0 0 10px 0}\n");
        cssBuilder.append("td.roundBottomLeft { height: 10; border-radius: 0 0 0 10px}\n");
        cssBuilder.append(".watermark {\n    position: absolute;\n    color: #929292;\n    opacity: 0.25;\n    font-size: 130;\n    width: 100%;\n    top: 10%;    \n    text-align: center;\n    z-index: 0;\n}");
        cssBuilder.append("</style>\n\n");

        return cssBuilder.toString();
    }

    /**
     * Attendance days and assignments are each capped below 199 entries. At least one student is
     * needed before either can be added.
     */
    public void onAddAssignmentClicked() {
        if (attendanceMode2) {
            if (GlobalVar.attendanceList.size() < 199) {
                if (GlobalVar.termList.size() > 0) {
                    showAttendanceDialog();
                } else {
                    showAlert(getString(R.string.noStudentsTitle), getString(R.string.noStudentsAddAttendance));
                }
            } else {
                Toast.makeText(this, getString(R.string.tooManyAttendanceDays), Toast.LENGTH_LONG).show();
            }
        } else {
            if (GlobalVar.seatingList.size() < 199) {
                if (GlobalVar.termList.size() > 0) {
                    Intent intent = new Intent(this, EditAssignment.class);
                    intent.putExtra("assignmentFirst", true);
                    // The new assignment's index is the current list size, so it is appended at
                    // the end.
                    intent.putExtra("currentAssignment", GlobalVar.seatingList.size());
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    startActivityForResult(intent, 50);
                    isReady = true;
                } else {
                    showAlert(getString(R.string.noStudentsTitle), getString(R.string.noStudentsAddAssignment));
                }
            } else {
                showAlert(getString(R.string.noStudentsTitle), getString(R.string.tooManyAssignments));
            }
        }
    }

    /**
     * Menu items depend on the assignment. With no classroomId it offers create. If classroomByApp is
     * set it offers sync in both directions, otherwise only sync from Classroom.
     */
    public void showAssignmentMenu(final int assignIndex, final View itemView) {
        PopupMenu menu = new PopupMenu(this, itemView);
        String[] items;
        if (GlobalVar.seatingList.get(assignIndex).classroomId.equals("")) {
            items = new String[3];
            items[0] = getString(R.string.createAssignmentClassroom);
            items[1] = getString(R.string.googleClassroomDialogConnect);
            items[2] = getString(R.string.viewVideo);
        } else {
            if (GlobalVar.seatingList.get(assignIndex).classroomByApp) {
                items = new String[4];
                items[0] = getString(R.string.syncToClassroom);
                items[1] = getString(R.string.syncFromClassroom);
                items[2] = getString(R.string.googleClassroomDialogConnect);
                items[3] = getString(R.string.viewVideo);
            } else {
                items = new String[3];
                items[0] = getString(R.string.syncFromClassroom);
                items[1] = getString(R.string.googleClassroomDialogConnect);
                items[2] = getString(R.string.viewVideo);
            }
        }
        for (int i = 0; i < items.length; i++) {
            // The item id is its index in items. The click handler maps it back to the label, so
            // the labels must be distinct.
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }
        final String[] menuLabels = items;
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Matching on label text rather than id works because ids shift between the menu
                // variants.
                if (menuLabels[item.getItemId()].equals(getString(R.string.createAssignmentClassroom))) {
                    if (checkDeviceOnline(TeacherAidePro.this)) {
                        pendingAction = "addAssignmentToClassroom";
                        lastIndex = assignIndex;
                        // The Classroom id is taken from the current class at click time, not when
                        // the menu was built.
                        classId = GlobalVar.classList.get(globals.currentClass.selectedIndex).classroomId;
                        new CreateAssignmentTask().execute(new String[]{"hi", null, null});
                    } else {
                        showAlert(getString(R.string.noStudentsTitle), getString(R.string.googleClassroomDialogNoInternet));
                    }
                }
                if (menuLabels[item.getItemId()].equals(getString(R.string.syncToClassroom))) {
                    lastIndex = assignIndex;
                    if (checkDeviceOnline(TeacherAidePro.this)) {
                        pendingAction = "syncAssignmentToClassroom";
                        // classCount is reset to 0 before every sync.
                        classCount = 0;
                        classId = GlobalVar.classList.get(globals.currentClass.selectedIndex).classroomId;
                        courseWorkId = GlobalVar.seatingList.get(assignIndex).classroomId;
                        new UpdateGradesTask().execute(new String[]{"hi", null, null});
                    } else {
                        showAlert(getString(R.string.noStudentsTitle), getString(R.string.googleClassroomDialogNoInternet));
                    }
                }
                if (menuLabels[item.getItemId()].equals(getString(R.string.syncFromClassroom))) {
                    lastIndex = assignIndex;
                    if (checkDeviceOnline(TeacherAidePro.this)) {
                        pendingAction = "syncAssignmentFromClassroom";
                        classCount = 0;
                        // Sync from Classroom also needs the local assignmentId along with the
                        // course and coursework ids.
                        assignmentId = GlobalVar.seatingList.get(assignIndex).id;
                        classId = GlobalVar.classList.get(globals.currentClass.selectedIndex).classroomId;
                        courseWorkId = GlobalVar.seatingList.get(assignIndex).classroomId;
                        new GradeSyncTask().execute(new String[]{"hi", null, null});
                    } else {
                        showAlert(getString(R.string.noStudentsTitle), getString(R.string.googleClassroomDialogNoInternet));
                    }
                }
                if (menuLabels[item.getItemId()].equals(getString(R.string.googleClassroomDialogConnect))) {
                    Intent intent = new Intent(TeacherAidePro.this, ManageClassroom.class);
                    intent.putExtra("scale", scale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("mode", "assignments");
                    startActivity(intent);
                }
                if (menuLabels[item.getItemId()].equals(getString(R.string.viewVideo))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=0xL8si8ACLY")));
                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * The class's pointsEnabled setting chooses between the quick status menu and the score dialog.
     */
    public void handleGradeCellTap(int row, int column) {
        if (!GlobalVar.classList.get(globals.currentClass.selectedIndex).pointsEnabled) {
            showStatusMenu(cellTextViews[row][column], row, column);
        } else {
            editScoreDialog(row, column, false);
        }
    }

    public void refreshActionButtons() {
        Drawable d = getDrawable(R.drawable.ic_action_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primary)));
        d.setColorFilter(ContextCompat.getColor(this, R.color.onPrimary), PorterDuff.Mode.MULTIPLY);
        fab.hide();
        fab.show();
        fab.setImageDrawable(d);
        contentLayout.startAnimation(fadeAnimation);
        statusText.setVisibility(View.GONE);
        // The Classroom bar animates in only in assignment mode and only once a Classroom service
        // exists.
        if (!attendanceMode2 && classroomService != null) {
            classroomLayout.startAnimation(slideInAnimation);
        }
    }

    public void enterClassroomMode() {
        attendanceMode2 = true;
        // INVISIBLE keeps the sort button's layout space, so the header does not shift.
        assignmentSortButton.setVisibility(View.INVISIBLE);
        refreshView();
        // The mode is saved and the options menu rebuilt after the view refresh, so both match the
        // new mode.
        saveUiStatus();
        invalidateOptionsMenu();
    }

    public void showPasteDialog(final int assignment) {
        String[] items = new String[2];
        items[0] = getString(R.string.pasteTitle);
        items[1] = getString(R.string.watchVideoTutorial);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.pasteData));
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 pastes scores and item 1 opens the tutorial.
                if (which ==0) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard.hasPrimaryClip()) {
                        // Only the first item of the clip is read.
                        String pasteData = clipboard.getPrimaryClip().getItemAt(0).coerceToText(TeacherAidePro.this).toString();
                        // Split into lines, ignoring line breaks inside quoted fields
                        String studentLine[] = pasteData.split("\n(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                        int studentLines = studentLine.length;
                        // The field count comes from the first line only. Only four-column pastes
                        // are accepted: student ID, first name, last name and score, read as
                        // columns 0 to 3 below.
                        int studentFields = studentLine[0].split("\t").length;
                        if (studentFields == 4) {
                            // Every cell starts as "", so a line with fewer than four fields
                            // compares as empty instead of null.
                            String[][] studentData = new String[studentLines][studentFields];
                            for (int i = 0; i < studentLines; i++) {
                                for (int l = 0; l < studentFields; l++) {
                                    studentData[i][l] = "";
                                }
                            }
                            for (int i = 0; i < studentLines; i++) {
                                String lineData[] = studentLine[i].split("\t");
                                for (int l = 0; l < lineData.length; l++) {
                                    studentData[i][l] = lineData[l];
                                }
                            }
                            DatabaseReference databaseReference3;
                            // Path is users/<uid>/classInfo/<class
                            // name>/assignmentList/<assignmentId>/data. Class name and assignment
                            // id must be usable as database keys.
                            databaseReference3 = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + GlobalVar.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + GlobalVar.seatingList.get(assignment).id + "/data");
                            Map<String, Object> taskMap = new HashMap<String, Object>();
                            // The match flag means the first pasted row that matches a student
                            // supplies that student's score. Later matching rows are ignored.
                            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                                boolean match = false;
                                for (int a = 0; a < studentLines; a++) {
                                    if (!match) {
                                        if (!studentData[a][2].isEmpty() && !studentData[a][2].equals(GlobalVar.termList.get(i).lastName)) {
                                            // A different last name in the third column is another student.
                                        } else if (GlobalVar.termList.get(i).studentId.equals(studentData[a][0])) {
                                            if (GlobalVar.termList.get(i).firstName.equals(studentData[a][1])) {
                                                match = true;
                                                GradeCalculator converter = new GradeCalculator();
                                                // The pasted score is converted to its stored form
                                                // before it is written.
                                                String dataString = converter.toStoredValue(TeacherAidePro.this, studentData[a][3]);
                                                Log.e("TAP4", studentData[a][3]);
                                                taskMap.put(GlobalVar.termList.get(i).id, dataString);
                                            }
                                        }
                                    }
                                }
                            }
                            // This is one batched write under the assignment's data node, keyed by
                            // student key. updateChildren changes only the keys in the map, so
                            // students with no matching row keep their stored value.
                            databaseReference3.updateChildren(taskMap);
                        } else {
                            showAlert(getString(R.string.noStudentsTitle), getString(R.string.invalidPasteFormat));
                        }
                    } else {
                        showAlert(getString(R.string.noStudentsTitle), getString(R.string.noData));
                    }
                }
                if (which == 1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=ro55VxZhNOs")));
                }

            }
        });
        dialog.show();
    }

    public void resetToDailyView()
    {
        // The flag is cleared before refreshing so the view redraws in daily mode. The menu is
        // invalidated last so it is rebuilt for the new mode.
        attendanceMode2 = false;
        refreshView();
        saveUiStatus();
        invalidateOptionsMenu();
    }

    public void showConfirmationDialog()
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.title_confirm)).setMessage(getString(R.string.instructions_confirm)).setCancelable(true)
                .setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })

                .setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * mkdirs also creates missing parents, and its result is not checked. A directory that cannot
     * be created is simply left missing here.
     */
    public void ensureAppDirectories()
    {
        File backupDirectory = new File(getExternalFilesDir(null) + "/UserBackup");
        File autoBackupDirectory = new File(getExternalFilesDir(null) + "/AutoBackup");
        File settingsBackupDirectory = new File(getExternalFilesDir(null) + "/SettingsBackup");
        File pdfDirectory = new File(getExternalFilesDir(null) + "/PDF");
        File progressReportDirectory = new File(getExternalFilesDir(null) + "/PDF/ProgressReports");
        File seatingChartDirectory = new File(getExternalFilesDir(null) + "/PDF/SeatingCharts");
        File groupDirectory = new File(getExternalFilesDir(null) + "/PDF/Groups");
        File atRiskDirectory = new File(getExternalFilesDir(null) + "/PDF/AtRisk");
        File photoDirectory = new File(getExternalFilesDir(null) + "/Photos");
        File csvDirectory = new File(getExternalFilesDir(null) + "/CSVExport");
        File cloudDirectory = new File(getExternalFilesDir(null) + "/CloudBackup");


        if(!backupDirectory.exists()) backupDirectory.mkdirs();
        if(!autoBackupDirectory.exists()) autoBackupDirectory.mkdirs();
        if(!settingsBackupDirectory.exists()) settingsBackupDirectory.mkdirs();
        if(!pdfDirectory.exists()) pdfDirectory.mkdirs();
        if(!progressReportDirectory.exists()) progressReportDirectory.mkdirs();
        if(!seatingChartDirectory.exists()) seatingChartDirectory.mkdirs();
        if(!groupDirectory.exists()) groupDirectory.mkdirs();
        if(!atRiskDirectory.exists()) atRiskDirectory.mkdirs();
        if(!csvDirectory.exists()) csvDirectory.mkdirs();
        if(!photoDirectory.exists()) photoDirectory.mkdirs();
        if(!cloudDirectory.exists()) cloudDirectory.mkdirs();

        // The share graphic is written only once. Later calls keep the existing file even if the
        // drawable changes.
        File image = new File(getExternalFilesDir(null) + "/sharegraphic.jpg");
        if (!image.exists()) {
            // The cast requires R.drawable.toolbar to be a bitmap drawable. The image is scaled to
            // 1024 x 500 and saved as JPEG at quality 90.
            Bitmap mySharedImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.toolbar)).getBitmap();
            Bitmap bmpScaled = Bitmap.createScaledBitmap(mySharedImage, 1024, 500, true);
            OutputStream outStream;
            try {
                outStream = new FileOutputStream(image);
                bmpScaled.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void createStudentRows() {

        // Exactly 200 rows are built up front, so the arrays must hold at least 200 entries. The
        // tag carries the row index that columnHeaderClickListener receives.
        for (int i = 0; i < 200; i++) {
            columnHeaderLayouts[i] = new LinearLayout(this);
            columnHeaderLayouts[i].setOrientation(LinearLayout.VERTICAL);
            columnHeaderLayouts[i].setBackgroundResource(typedValue.resourceId);

            columnHeaderLayouts[i].setTag(i);
            columnHeaderLayouts[i].setOnClickListener(columnHeaderClickListener);

            columnTitleViews[i] = new TextView(this);
            columnTitleViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            columnTitleViews[i].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            columnTitleViews[i].setPadding(selectedIndex, 0, selectedIndex, 0);
            columnTitleViews[i].setTextSize(baseTextSize - 2);
            columnTitleViews[i].setSingleLine(true);
            columnTitleViews[i].setTypeface(null, Typeface.BOLD);
            columnTitleViews[i].setWidth(attendanceCounter);
            columnTitleViews[i].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.primary_text));
            columnTitleViews[i].setEllipsize(TextUtils.TruncateAt.END);
            columnTitleViews[i].setWidth(LayoutParams.MATCH_PARENT);

            columnInfoViews[i] = new TextView(this);
            columnInfoViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
            columnInfoViews[i].setWidth(attendanceCounter);
            columnInfoViews[i].setTextSize(baseTextSize - 3);
            columnInfoViews[i].setSingleLine(true);
            columnInfoViews[i].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.secondary_text));

            columnDateViews[i] = new TextView(this);
            columnDateViews[i].setGravity(Gravity.CENTER_HORIZONTAL);
            columnDateViews[i].setWidth(attendanceCounter);
            columnDateViews[i].setTextSize(baseTextSize - 3);
            columnDateViews[i].setSingleLine(true);
            columnDateViews[i].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.secondary_text));

            columnHeaderLayouts[i].addView(columnTitleViews[i]);
            columnHeaderLayouts[i].addView(columnInfoViews[i]);
            columnHeaderLayouts[i].addView(columnDateViews[i]);
        }
    }

    public final void shareApp() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = getString(R.string.share_app_body_google);
        File image = new File(getExternalFilesDir(null), "sharegraphic.jpg");

        // The authority, package name plus ".provider", must match the FileProvider declared for
        // the app, or getUriForFile throws. The file must lie under a path that provider exposes.
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", image);

        // An unknown market value keeps the default body set above.
        if (market.equals("Google")) {
            shareBody = getString(R.string.share_app_body_google);
        } else if (market.equals("Amazon")) {
            shareBody = getString(R.string.share_app_body_amazon);
        } else if (market.equals("SS")) {
            shareBody = getString(R.string.share_app_body_samsung) + "http://www.samsungapps.com/topApps/topAppsDetail.as?" +
                    "categoryId=G000010584&contentId=000000500994";
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        Uri.fromFile(image);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, (getString(R.string.share_picture))));

    }

    public void buildGridCells()
    {
    // The column count follows the active mode: attendance dates in attendance mode, otherwise the
    // seating list.
    int count;
    if(attendanceMode2)
    {
        count = GlobalVar.attendanceList.size();
    }
    else
    {
        count = GlobalVar.seatingList.size();
    }
    // This must match the row height in applyLayoutSizes. With scale 2 and baseOffset 74,
    // rowHeight is 74 + 60 = 134 and each half is 67.
    int rowHeight = baseOffset + (int) (30 * scale);
    int nameLabelHeight = baseOffset/2 + (int) (100 * scale);

        // Existing cells are resized first so they match the heights of any cells created below.
        // Each cell is split into two halves of rowHeight / 2, one for the value and one for the
        // label bar.
        for (int rowIndex = 0; rowIndex < maxRows; rowIndex++) {
            for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                cellTextViews[rowIndex][colIndex].setWidth(attendanceCounter);
                cellTextViews[rowIndex][colIndex].setHeight(rowHeight/2);
                cellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
                detailCellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
            }
        }

        if(GlobalVar.termList.size() > maxRows)
        {
            // New rows get only the current columnCount columns. Any extra columns are added to
            // every row by the next block.
            for (int rowIndex = maxRows; rowIndex < GlobalVar.termList.size(); rowIndex++) {
                rightRowLayouts[rowIndex] = new LinearLayout(this);
                rightRowLayouts[rowIndex].setOrientation(LinearLayout.HORIZONTAL);
                rightRowLayouts[rowIndex].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                rightRowLayouts[rowIndex].setBackgroundResource(R.drawable.cell_border);
                rightRowLayouts[rowIndex].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));

                for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                    cellContainers[rowIndex][colIndex] = new LinearLayout(this);
                    cellContainers[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellContainers[rowIndex][colIndex].setGravity(Gravity.CENTER_VERTICAL);

                    cellLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    cellLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellLayouts[rowIndex][colIndex].setPadding(0, selectedIndex / 2, 0, 0);
                    cellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));

                    cellTextViews[rowIndex][colIndex] = new TextView(this);
                    cellTextViews[rowIndex][colIndex].setSingleLine(true);
                    cellTextViews[rowIndex][colIndex].setWidth(attendanceCounter);
                    cellTextViews[rowIndex][colIndex].setHeight(rowHeight/2);
                    // The tag packs the cell position as rowIndex * 1000 + colIndex, so row 3,
                    // column 12 gives 3012 and is read back with / 1000 and % 1000. This only
                    // holds while a row has fewer than 1000 columns.
                    cellTextViews[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    cellTextViews[rowIndex][colIndex].setTextSize(baseTextSize);
                    cellTextViews[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    cellTextViews[rowIndex][colIndex].setOnClickListener(onCellClick);
                    cellTextViews[rowIndex][colIndex].setOnLongClickListener(onCellLongPress);


                    cellLayouts[rowIndex][colIndex].addView(cellTextViews[rowIndex][colIndex]);

                    detailCellLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    detailCellLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    detailCellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
                    detailCellLayouts[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    detailCellLayouts[rowIndex][colIndex].setClickable(true);
                    detailCellLayouts[rowIndex][colIndex].setBackgroundResource(typedValue.resourceId);
                    detailCellLayouts[rowIndex][colIndex].setOnClickListener(detailCellClickListener);

                    detailCellTextViews[rowIndex][colIndex] = new TextView(this);
                    detailCellTextViews[rowIndex][colIndex].setTextSize(baseTextSize - 3);
                    detailCellTextViews[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    detailCellTextViews[rowIndex][colIndex].setHeight(nameLabelHeight);
                    detailCellTextViews[rowIndex][colIndex].setMaxLines(2);

                    detailCellLayouts[rowIndex][colIndex].addView(detailCellTextViews[rowIndex][colIndex]);

                    cellContainers[rowIndex][colIndex].addView(cellLayouts[rowIndex][colIndex]);
                    cellContainers[rowIndex][colIndex].addView(detailCellLayouts[rowIndex][colIndex]);
                }
            }
            // maxRows is raised here, before the column pass below. That way the column loop also
            // visits the rows just created and gives them the new columns; raising it later would
            // leave those rows short of columns.
            maxRows = GlobalVar.termList.size();
        }
        // The grid only grows: rows and columns past the current counts are created, existing ones
        // are reused and nothing is removed when a list gets shorter. The arrays must already be
        // large enough for the new counts, because nothing here checks or reallocates them.
        if (count > columnCount) {
            for (int rowIndex = 0; rowIndex < maxRows; rowIndex++) {
                for (int colIndex = columnCount; colIndex < count; colIndex++) {
                    cellContainers[rowIndex][colIndex] = new LinearLayout(this);
                    cellContainers[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellContainers[rowIndex][colIndex].setGravity(Gravity.CENTER_VERTICAL);

                    cellLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    cellLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellLayouts[rowIndex][colIndex].setPadding(0, selectedIndex / 2, 0, 0);
                    cellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));

                    cellTextViews[rowIndex][colIndex] = new TextView(this);
                    cellTextViews[rowIndex][colIndex].setSingleLine(true);
                    cellTextViews[rowIndex][colIndex].setWidth(attendanceCounter);
                    cellTextViews[rowIndex][colIndex].setHeight(rowHeight/2);
                    cellTextViews[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    cellTextViews[rowIndex][colIndex].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
                    cellTextViews[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    cellTextViews[rowIndex][colIndex].setOnClickListener(onCellClick);
                    cellTextViews[rowIndex][colIndex].setOnLongClickListener(onCellLongPress);


                    cellLayouts[rowIndex][colIndex].addView(cellTextViews[rowIndex][colIndex]);

                    detailCellLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    detailCellLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    detailCellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
                    detailCellLayouts[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    detailCellLayouts[rowIndex][colIndex].setOnClickListener(detailCellClickListener);
                    detailCellLayouts[rowIndex][colIndex].setClickable(true);
                    detailCellLayouts[rowIndex][colIndex].setBackgroundResource(typedValue.resourceId);

                    detailCellTextViews[rowIndex][colIndex] = new TextView(this);
                    detailCellTextViews[rowIndex][colIndex].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 3);
                    detailCellTextViews[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    detailCellTextViews[rowIndex][colIndex].setHeight(nameLabelHeight);
                    detailCellTextViews[rowIndex][colIndex].setMaxLines(2);

                    detailCellLayouts[rowIndex][colIndex].addView(detailCellTextViews[rowIndex][colIndex]);

                    cellContainers[rowIndex][colIndex].addView(cellLayouts[rowIndex][colIndex]);
                    cellContainers[rowIndex][colIndex].addView(detailCellLayouts[rowIndex][colIndex]);
                }
            }
            columnCount = count;
        }
    }

    public void showAlert(String tittle, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so only the button closes the alert.
        alert.setTitle(tittle).setMessage(message).setCancelable(false)
                .setNegativeButton(getString(R.string.text_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        alert.create().show();

    }

    /**
     * Recomputes every size from scale and screenWidthDp and rebuilds the header and card rows. It
     * can be called again because each container is cleared before its views are added back.
     */
    public void applyLayoutSizes() {

        // The + 1.0f rounds the truncated value up by about one pixel. With scale 1.5 the height
        // is (int) 118.0 = 118 rather than 117.
        int headerHeight = (int)(78 * scale + 1.0f);
        int subLabelHeight = (int)(22 * scale);
        int assignmentSortWidth = (int)(44*scale + 1.0f);
        int cellHeight = (int)((15)*scale);

        // With scale 2, baseOffset is 44 + 30 = 74. It is also reused as the grade column width
        // through columnIndex.
        baseOffset = subLabelHeight + cellHeight;

        attendanceCounter = (int) (120 * scale);

        // Cell width is set by screen-width band: below 350 it is 90, below 500 it is 120,
        // otherwise 160, each times scale. For example, screenWidthDp 400 with scale 2 gives 240.
        if (screenWidthDp < 350)
        {
            cellWidth = (int) (90 * scale);
        }
        else if (screenWidthDp < 500)
        {
            cellWidth = (int) (120 * scale);
        }
        else
        {
            cellWidth = (int) (160 * scale);
        }

        scrollView.setPadding(0, 0, 0, 0);
        contentLayout3.setPadding(0, 0, 0, 0);
        int rowHeight = baseOffset + (int) (30 * scale);
        columnIndex = baseOffset;

        // A view can have only one parent, so the reused panels must be detached before they are
        // added again. Otherwise addView throws on a second call.
        contentRoot.removeAllViews();

        bannerImage.setVisibility(View.VISIBLE);

        assignmentPanel.setLayoutParams(new LayoutParams(cellWidth, headerHeight));
        assignmentSortContainer.setLayoutParams(new LayoutParams(assignmentSortWidth - (int)scale, headerHeight));
        gradeContainer.setLayoutParams(new LayoutParams(columnIndex, headerHeight));

        contentRoot.addView(photosContainer);
        contentRoot.addView(assignmentPanel);
        contentRoot.addView(assignmentSortContainer);

        View divider3 = new LinearLayout(TeacherAidePro.this);
        divider3.setLayoutParams(new LayoutParams(1, selectedIndex * 8));
        divider3.setBackgroundColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cell_border));

        LinearLayout container3 = new LinearLayout(TeacherAidePro.this);
        container3.setBackgroundColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cell_border));
        container3.setLayoutParams(new LayoutParams(1, LayoutParams.MATCH_PARENT));

        container3.setGravity(Gravity.CENTER);
        container3.setPadding(0, 0, 4, 0);
        container3.addView(divider3);

        contentRoot.addView(container3);

        // The loop bound is fixed at 200, so all the per-row arrays must hold at least 200
        // entries, each already created.
        for (int i = 0; i < 200; i++) {

            // Clearing first lets the same studentRowLayouts and columnLayouts2 be re-added on every
            // call.
            cardLayouts[i].removeAllViews();
            cardLayouts[i].setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight));

            studentLabels[i].setWidth(cellWidth + (int) (30 * scale));
            studentLabels[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            studentLabels[i].setHeight(selectedIndex + subLabelHeight);

            studentNumberViews[i].setHeight(cellHeight);
            studentInfoViews[i].setHeight(cellHeight);

            studentNumberViews[i].setWidth(cellWidth - (selectedIndex * 6));
            studentInfoViews[i].setWidth(cellWidth);

            cardLayouts[i].addView(studentRowLayouts[i]);
            cardLayouts[i].addView(columnLayouts2[i]);

            View divider4 = new LinearLayout(TeacherAidePro.this);

            divider4.setLayoutParams(new LayoutParams(2, selectedIndex*8));
            divider4.setBackgroundColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cell_border));

            LinearLayout container4 = new LinearLayout(TeacherAidePro.this);
            container4.setLayoutParams(new LayoutParams(2, LayoutParams.WRAP_CONTENT));

            container4.setPadding(0, 0, 4, 0);
            container4.addView(divider4);

            cardLayouts[i].addView(container4);
        }
    }

    public void showItemMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(this, v);

        final String[] temp = {getString(R.string.action_class), getString(R.string.menu_assignments),
                getString(R.string.text_Paste), getString(R.string.menu_incomplete), getString(R.string.text_discard)};

        final String[] temp4 = {getString(R.string.action_class), getString(R.string.menu_assignments),
                getString(R.string.text_Paste), getString(R.string.menu_upload), getString(R.string.menu_incomplete), getString(R.string.text_discard)};

        String[] temp2 = temp;

        // The upload entry appears only when a Google account is selected and the current class
        // has a non-empty classroomId.
        if ((classroomCredential.getSelectedAccount() != null) && !GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).classroomId.equals("")) {
            temp2 = temp4;
        }

        // Item ids are indices into the chosen array. The click handler below maps each id back to
        // its title through menuItems, so the two must stay the same array.
        for (int i = 0; i < temp2.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, temp2[i]);
        }

        final String[] menuItems = temp2;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Actions are chosen by title rather than by position, so the two menu variants
                // can order their entries differently.
                if (menuItems[item.getItemId()].equals(getString(R.string.action_class))) {

                    openAssignment(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.menu_assignments))) {

                    showAssignmentPicker(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.text_Paste))) {

                    showPasteDialog(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.menu_upload))) {

                    showAssignmentMenu(position, v);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.menu_incomplete))) {

                    buildPdfReport(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.text_discard))) {

                    confirmDeleteAssignment(position);
                }

                return true;
            }
        });


        popup.show();
    }

    public void showDateMenu(View v, final int position) {
        // The date is formatted in the device locale, e.g. "Mon, Sep 4" in English, and passed to
        // the delete confirmation.
        final SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d", Locale.getDefault());
        final String date = sdf.format(new Date(GlobalVar.attendanceList.get(position).date));
        PopupMenu popup = new PopupMenu(this, v);
        selectedPosition = position;

        final String[] temp2 = {getString(R.string.text_new_date), getString(R.string.title_notes),
                getString(R.string.text_create_incident), getString(R.string.text_queries), getString(R.string.text_delete)
        };
        final String[] temp = {getString(R.string.text_new_date), getString(R.string.text_queries), getString(R.string.text_delete)
        };

        // Without Play Services the notes and incident entries are left out. Each loop bound must
        // equal the length of its array.
        if (checkPlayServices()) {
            for (int i = 0; i < 5; i++) {
                popup.getMenu().add(Menu.NONE, i, Menu.NONE, temp2[i]);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                popup.getMenu().add(Menu.NONE, i, Menu.NONE, temp[i]);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Dispatch compares titles because item ids differ between the 5-entry and 3-entry
                // menus.
                if (item.getTitle().toString().equals(getString(R.string.text_new_date))) {
                    // A new date is allowed when autoSave or isBusy is set, or a class is
                    // selected; otherwise the subscription prompt is shown.
                    if (autoSave || isBusy || (GlobalVar.selectedClass >= 0)) {
                        // The picker starts from the date of the chosen entry.
                        isLoaded = false;
                        calendar.setTimeInMillis(GlobalVar.attendanceList.get(position).date);
                        showDatePicker();
                    } else
                        showSubscriptionPrompt(getString(R.string.title_notify));
                }
                if (item.getTitle().toString().equals(getString(R.string.title_notes))) {
                    if (autoSave || isBusy || (GlobalVar.selectedClass >= 0)) {
                        editNoteDialog(position);
                    }
                }
                if (item.getTitle().toString().equals(getString(R.string.text_queries))) {
                    exportAttendancePdf(position);
                }
                // Creating an incident requires isBusy or autoSave. Having a class selected alone
                // is not enough here.
                if (item.getTitle().toString().equals(getString(R.string.text_create_incident))) {
                    if (isBusy || autoSave) {
                        showAttendanceEmailDialog(position);
                    } else
                        showSubscriptionPrompt(getString(R.string.instruction_sms));
                }
                if (item.getTitle().toString().equals(getString(R.string.text_delete))) {
                    confirmDelete(position, date);
                }
                return true;
            }
        });
        popup.show();

    }

    public void validateEmail(String emails) {
        // Reset first so a failing call clears a result left by an earlier match.
        emailEnabled = false;
        String emailList = emails;
        Pattern trueEmailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher trueMatcher = trueEmailPattern.matcher(emailList);
        if (trueMatcher.matches()) emailEnabled = true;
    }

    public interface DateSelectListener {
        void onDateSelect(int year, int month, int day);
    }

    public void showValueMenu(View view, int theStudentRow, int columnCount) {
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            popup.getMenu().add(0, i, 0, GlobalVar.noteList.get(i).code + "  " +
                    GlobalVar.noteList.get(i).description);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Menu item ids are positions in GlobalVar.noteList, so the list must keep its
                // order while the menu is open. Only the code is stored, not the description shown
                // next to it.
                database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() +
                                "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name
                                + "/attendanceList/"
                                + GlobalVar.attendanceList.get(columnCount).id +
                                "/data").child(GlobalVar.termList.get(theStudentRow).id)
                        .setValue(GlobalVar.noteList.get(item.getItemId()).code);
                return true;
            }
        });

        popup.show();
    }

    public void showAssignmentChooser() {
        String title = getString(2131887196);
        String items[] = new String[assignments.size()];
        for (int i = 0; i < assignments.size(); i++) {
            items[i] = ((Order) assignments.get(i)).title;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // courseWorkId must be set before uploadAssignment runs, because that method
                // writes it into the new record's classroomId.
                courseWorkId = ((Order) assignments.get(which)).classroomId;
                uploadAssignment(which);
            }
        });
        alertDialog.show();
    }

    // Whether the first entry of the list is the key of the student at the given index.
    public final boolean matchesStudentKey(int index, List list) {
        // The list must be non-empty, and its first entry must be a String.
        return ((String) list.get(0)).equals(GlobalVar.termList.get(index).id);
    }

    public void showOptionsMenu(View view, final EditText editText) {
        int numMenuItems = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size();
        PopupMenu popup = new PopupMenu(this, view);
        for (int i = 0; i < numMenuItems; i++) {
            popup.getMenu().add(0, i, 0, ((ItemPrice) ((ProductInfo) GlobalVar.classList
                    .get(GlobalVar.currentClass.selectedIndex)).customGrades.get(i)).label);
        }
        // Custom options use ids 0 to n-1, and the three fixed entries take ids n, n+1 and n+2.
        // The listener ignores ids and copies the item's title, so a fixed entry inserts its own
        // label text.
        popup.getMenu().add(0, numMenuItems, 0, getString(2131886848));
        popup.getMenu().add(0, numMenuItems + 1, 0, getString(2131886085));
        popup.getMenu().add(0, numMenuItems + 2, 0, getString(2131886552));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                editText.setText(item.getTitle().toString());
                return true;
            }
        });

        popup.show();
    }

    public void showDatePicker() {
        FragmentTransaction datePicker =
                getFragmentManager().beginTransaction();
        helper = DatePickerFragment.newInstance(TeacherAidePro.this,
                new DateSelectListener() {
                    @Override
                    public void onDateSelect(int mYear, int mMonth, int mDay) {
                        // The date dialog can report a choice more than once, so this flag lets
                        // only the first one write to the database.
                        if (!selected) {
                            selected = true;
                            Calendar calendar = Calendar.getInstance();
                            // Calendar months are zero-based, and set() keeps the current time of
                            // day. The stored date is therefore that day at the present clock
                            // time, in seconds, for example 1,700,000,000,123 ms becomes
                            // 1,700,000,000.
                            calendar.set(mYear, mMonth, mDay);
                            // isLoaded picks the mode. When true, a new attendance record is
                            // created for every student. Otherwise only the date of the record at
                            // selectedPosition is changed.
                            if (isLoaded) {
                                DatabaseReference
                                        databaseReference = database.getReference("users/" +
                                        getFirebaseAuth(TeacherAidePro.this).getUid()
                                        + "/classInfo/"
                                        + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name
                                        + "/attendanceList");
                                String key = databaseReference.push().getKey();
                                databaseReference.child(key + "/date").setValue
                                        (calendar.getTimeInMillis() / 1000);
                                // Every student gets an entry. Status "active" gets defaultAttendance,
                                // and any other status gets defaultInactiveAttendance.
                                for (int i3 = 0; i3 < GlobalVar.termList.size(); i3++) {
                                    if (GlobalVar.termList.get(i3).status.equals("active")) {
                                        databaseReference.child(key + "/data/" +
                                                GlobalVar.termList.get(i3).id).setValue
                                                (GlobalVar.currentClass.defaultAttendance);
                                    } else {
                                        databaseReference.child(key + "/data/" +
                                                GlobalVar.termList.get(i3).id).setValue
                                                (GlobalVar.currentClass.defaultInactiveAttendance);
                                    }
                                }
                                return;
                            }
                            database.getReference("users/" +
                                    getFirebaseAuth(TeacherAidePro.this).getUid()
                                    + "/classInfo/"
                                    + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name
                                    + "/attendanceList/" +
                                    GlobalVar.attendanceList.get(selectedPosition).id).child
                                    ("date").setValue(calendar.getTimeInMillis() / 1000);
                        }
                    }

                    // Makes sure a selection is handled only once.
                    private boolean selected = false;
                }, calendar);
        helper.show(datePicker, "DateDialogFragment");
        helper.setCancelable(true);
    }

    public final void onReviewInfoReceived(ReviewManager manager, Task task) {
        if (task.isSuccessful()) {
            // The prompt time is saved before the review flow launches and only when review info
            // was obtained. commit() writes synchronously, so the time is stored even if the flow
            // is interrupted.
            prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis());
            prefsEditor.commit();
            manager.launchReviewFlow(this, (ReviewInfo) task.getResult())
                    .addOnCompleteListener(task2 -> checkTaskResult(task2));
        }
    }

    public void updateClassViews() {
        fab.hide();
        fab.show();
        assignmentRow.setClickable(true);
        contentLayout.startAnimation(layoutAnimation);
        statusText.setVisibility(View.VISIBLE);

        // With more than five students outside attendanceMode2, the assignment row is hidden. With
        // five or fewer it is shown. In attendanceMode2 neither branch runs, so the row keeps its
        // previous visibility.
        if (!attendanceMode2 && GlobalVar.termList.size() > 5) {

            assignmentRow.setVisibility(View.GONE);

            // The Classroom layout becomes active only when a Classroom service exists and the
            // current class has a non-empty classroomId.
            if (classroomService != null &&
                    !GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).classroomId.isEmpty()) {
                assignmentLayout.setClickable(true);
                classroomLayout.startAnimation(animation);
            }
        } else if (!attendanceMode2) {

            assignmentRow.setVisibility(View.VISIBLE);

            if (classroomService != null
                    && !GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).classroomId.isEmpty()) {
                assignmentLayout.setClickable(true);
                classroomLayout.startAnimation(animation);
            }
        }
    }

    public void uploadAssignment(int toUpload) {
        DatabaseReference courseWorkDatabase =
                database.getReference("users/" +
                        auth.getUid()
                        + "/classInfo/" +
                        GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name
                        + "/assignmentList");
        assignmentId = courseWorkDatabase.push().getKey();
        Order addedCourseWork = new Order(assignmentId, ((Order) assignments.get(toUpload)).title);
        addedCourseWork.details = ((Order) assignments.get(toUpload)).details;
        // Dividing by 1000. keeps the fraction, so a source date of 1,700,000,000,500 ms is stored
        // as 1,700,000,000.5 seconds, not truncated.
        addedCourseWork.date = ((Order) assignments.get(toUpload)).date / 1000.;
        addedCourseWork.classroomId = courseWorkId;
        // The category is written only when it is non-empty. classroomByApp below is written only
        // when true, so readers must treat an absent key as empty or false.
        if (!((Order) assignments.get(toUpload)).category.isEmpty()) {
            addedCourseWork.category = ((Order) assignments.get(toUpload)).category;
            courseWorkDatabase.child(assignmentId + "/category")
                    .setValue(((Order) assignments.get(toUpload)).category);
        }
        // Each field is a separate setValue, so listeners on assignmentList can see the new record
        // before all of its fields have arrived.
        courseWorkDatabase.child(assignmentId + "/title").setValue
                (((Order) assignments.get(toUpload)).title);
        courseWorkDatabase.child(assignmentId + "/details").setValue
                (((Order) assignments.get(toUpload)).details);
        courseWorkDatabase.child(assignmentId + "/date").setValue
                (((Order) assignments.get(toUpload)).date.doubleValue() / 1000.);

        courseWorkDatabase.child(assignmentId + "/maxPoints").setValue
                (((Order) assignments.get(toUpload)).maxPoints);

        courseWorkDatabase.child(assignmentId + "/classroomId").setValue
                (courseWorkId);

        if (((Order) assignments.get(toUpload)).classroomByApp) {
            courseWorkDatabase.child(assignmentId + "/classroomByApp")
                    .setValue(true);
        }
        addedCourseWork.maxPoints = ((Order) assignments.get(toUpload)).maxPoints;
        // The new Order is added to seatingList locally before the sync task starts, so the task
        // sees it without waiting for the database listener.
        GlobalVar.seatingList.add(addedCourseWork);
        new GradeSyncTask().execute(new String[]{"hi", null, null});
    }

    /**
     * Same check as matchesStudentKey, with the same requirement of a non-empty list.
     */
    public final boolean isStudentKey(int index, List list) {
        return ((String) list.get(0)).equals(GlobalVar.termList.get(index).id);
    }

    public void showAttendanceDialog() {
        // The calendar starts at the current moment and only changes when the date picker moves.
        // Confirming without touching the picker records today at the present time.
        final Calendar calendar = Calendar.getInstance();

        View view = getLayoutInflater().inflate(2131492896, null);

        LinearLayout attendanceLayout = view.findViewById(R.id.attendance_layout);
        attendanceLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099755));

        final BottomSheetDialog bottomSheetDialog =
                new BottomSheetDialog(TeacherAidePro.this);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCanceledOnTouchOutside(true);
        bottomSheetDialog.setCancelable(true);
        // Peek height is scale times 600 pixels, for example 1200 when scale is 2.0.
        bottomSheetDialog.getBehavior().setPeekHeight((int) (scale * 600));

        TextView title = view.findViewById(R.id.attendance_name_text_view);
        title.setText(getString(2131886871));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(17);

        final MaterialButtonToggleGroup toggleGroup =
                view.findViewById(R.id.toggle_group);

        // Sets the toggle group to the default student list.
        toggleGroup.check(R.id.student_list_button);

        DatePicker.OnDateChangedListener listener =
                new DatePicker.OnDateChangedListener() {
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(year, monthOfYear, dayOfMonth);
                    }
                };
        DatePicker datePicker = view.findViewById(R.id.attendance_date);
        datePicker.setOnDateChangedListener(listener);

        MaterialButton done = view.findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The student-list choice builds the same per-student record as showDatePicker.
                // The other choice hands the date, in seconds, to saveAttendanceForClasses.
                if (toggleGroup.getCheckedButtonId() == R.id.student_list_button) {
                    DatabaseReference attendanceRef =
                            database.getReference("users/"
                                    + getFirebaseAuth(TeacherAidePro.this).getUid() +
                                    "/classInfo/" +
                                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name +
                                    "/attendanceList");
                    String key = attendanceRef.push().getKey();
                    attendanceRef.child(key + "/date").setValue
                            (calendar.getTimeInMillis() / 1000);
                    for (int i3 = 0; i3 < GlobalVar.termList.size(); i3++) {
                        if (GlobalVar.termList.get(i3).status.equals("active")) {
                            attendanceRef.child(key + "/data/" +
                                    GlobalVar.termList.get(i3).id).setValue
                                    (GlobalVar.currentClass.defaultAttendance);
                        } else {
                            attendanceRef.child(key + "/data/" +
                                    GlobalVar.termList.get(i3).id).setValue
                                    (GlobalVar.currentClass.defaultInactiveAttendance);
                        }
                    }
                } else {
                    saveAttendanceForClasses(0,
                            calendar.getTimeInMillis() / 1000);
                }
                // isReady is set on either path. Cancel dismisses the sheet without setting it.
                isReady = true;
                bottomSheetDialog.dismiss();
            }
        });

        MaterialButton cancel = view.findViewById(R.id.cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Same check as matchesStudentKey, with the same requirement of a non-empty list.
     */
    public final boolean hasStudentKey(int index, List list) {
        return ((String) list.get(0)).equals(GlobalVar.termList.get(index).id);
    }

    public void showAssignmentPicker(final List items) {
        String assignItems[] = new String[items.size()];
        // The dialog starts with nothing checked, and the listener keeps this array in step with
        // the check marks for the positive button to read.
        final boolean chosenItems[] = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            assignItems[i] = ((Order) items.get(i)).title;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(2131887235));
        alertDialog.setMultiChoiceItems(assignItems, chosenItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    chosenItems[which] = true;
                } else {
                    chosenItems[which] = false;
                }
            }
        });
        alertDialog.setPositiveButton(getString(2131886687), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean saveLocally = false;
                int totalSize = GlobalVar.seatingList.size();
                DatabaseReference db = database.getReference("users/"
                        + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/"
                        + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name
                        + "/assignmentList");
                Map assMap = new HashMap();
                for (int i = 0; i < items.size(); i++) {
                    // The cap counts from the current seatingList size plus the items added in
                    // this loop, and seatingList itself is never changed here. With 197 existing
                    // assignments and three items checked, only the first two checked items are
                    // written and the third is skipped without notice.
                    if (chosenItems[i] && (totalSize < 199)) {
                        String key = db.push().getKey();
                        assMap.put(key + "/title",
                                ((Order) items.get(i)).title);
                        assMap.put(key + "/details",
                                ((Order) items.get(i)).details);
                        // The creation time is stored in seconds as the assignment date, and the
                        // source item's own date is ignored.
                        assMap.put(key + "/date", System.currentTimeMillis() / 1000);
                        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled) {
                            assMap.put(key + "/category",
                                    ((Order) items.get(i)).category);
                        }
                        assMap.put(key + "/maxPoints", ((Order) items.get(i)).maxPoints);
                        totalSize = totalSize + 1;
                        saveLocally = true;
                    }
                }
                if (saveLocally) {
                    // All chosen assignments go out in one updateChildren call, so they appear
                    // together. Nothing is written when no item was checked or the cap was already
                    // reached.
                    db.updateChildren(assMap);
                }
            }
        });
        alertDialog.setNegativeButton(getString(2131886286), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // null action
                    }
                });
        alertDialog.create().show();
    }

    public void importAssignments() {
        vibrateIfEnabled();
        disableActions();
        if (isDeviceOnline()) {
            // pendingAction is set before the fetch task starts so the task can tell this request
            // is an import.
            pendingAction = "importAssignment";
            new CourseWorkFetchTask().execute(new String[]{"hi", null, null});
        } else {
            showToast("No network connection available.");
        }
    }

    /**
     * Same check as matchesStudentKey, with the same requirement of a non-empty list.
     */
    public final boolean equalsStudentKey(int index, List list) {
        return ((String) list.get(0)).equals(GlobalVar.termList.get(index).id);
    }

    public void refreshStudentList() {
        int rowCount = 0;
        // studentLabels and studentInfoViews must hold at least as many entries as termList, because they
        // are indexed by student position.
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            OrderDetails student = (OrderDetails) GlobalVar.termList.get(i);
            String preText = "";
            if (GlobalVar.currentClass.showNumbers) {
                // Numbers below 10 get a leading space, so " 9. " lines up with "10. ".
                if (i + 1 < 10) {
                    preText = " " + (i + 1) + ". ";
                } else {
                    preText = (i + 1) + ". ";
                }
            }
            // Inactive students show their name with a fixed label, and they are not counted in
            // rowCount.
            if (student.status.equals("inactive")) {
                if (GlobalVar.currentClass.showFirstNameFirst) {
                    studentLabels[i].setText(preText + student.firstName + " " + student.lastName);
                } else {
                    studentLabels[i].setText(preText + student.lastName + ", " + student.firstName);
                }
                studentInfoViews[i].setText(getString(2131886727));
                studentInfoViews[i].setTextColor(ContextCompat.getColor(this, 2131099761));
            } else {
                studentInfoViews[i].setTextColor(ContextCompat.getColor(this, 2131099768));
                if (GlobalVar.currentClass.showFirstNameFirst) {
                    // If secondaryData matches none of these values, the row keeps whatever text
                    // it had before.
                    if (GlobalVar.currentClass.secondaryData.equals("id")) {
                        studentLabels[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        studentInfoViews[i].setText(student.studentId);
                    } else if (GlobalVar.currentClass.secondaryData.equals("name")) {
                        studentLabels[i].setText(preText + student.firstName);
                        studentInfoViews[i].setText(student.lastName);
                    } else if (GlobalVar.currentClass.secondaryData.equals("advisor")) {
                        studentLabels[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        studentInfoViews[i].setText(student.advisor);
                    } else if (GlobalVar.currentClass.secondaryData.equals("custom1")) {
                        studentLabels[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        studentInfoViews[i].setText(student.custom1);
                    } else if (GlobalVar.currentClass.secondaryData.equals("custom2")) {
                        studentLabels[i].setText(preText + student.firstName + " "
                                + student.lastName);
                        studentInfoViews[i].setText(student.custom2);
                    }
                } else {
                    if (GlobalVar.currentClass.secondaryData.equals("id")) {
                        studentLabels[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        studentInfoViews[i].setText(student.studentId);
                    } else if (GlobalVar.currentClass.secondaryData.equals("name")) {
                        studentLabels[i].setText(preText + student.lastName);
                        studentInfoViews[i].setText(student.firstName);
                    } else if (GlobalVar.currentClass.secondaryData.equals("advisor")) {
                        studentLabels[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        studentInfoViews[i].setText(student.advisor);
                    } else if (GlobalVar.currentClass.secondaryData.equals("custom1")) {
                        studentLabels[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        studentInfoViews[i].setText(student.custom1);
                    } else if (GlobalVar.currentClass.secondaryData.equals("custom2")) {
                        studentLabels[i].setText(preText + student.lastName + ", "
                                + student.firstName);
                        studentInfoViews[i].setText(student.custom2);
                    }
                }
                rowCount++;
            }
        }
        // The singular string is used only for exactly one counted student. Zero and larger counts
        // use the plural.
        if (rowCount == 1) {
            classSubtitle.setText("(" + rowCount + " " + getString(2131887351) + ")");
        } else {
            classSubtitle.setText("(" + rowCount + " " + getString(2131887363) + ")");
        }
    }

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
        heading.setText(globals.termList.get(classIndex).firstName + " " + globals.termList.get(classIndex).lastName);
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
                showNotesMenu(yesButton, noteBefore);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleGroup.check(R.id.noButton);
                showCommentsMenu(noButton, noteBefore);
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
                                + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/studentNotes/" + globals.termList.get(classIndex).id);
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
                        int index = IntStream.range(0, globals.syncList.size()).filter(i -> (globals.syncList.get(i).studentId.equals(globals.termList.get(classIndex).id))).findFirst().orElse(-1);
                        if (index >= 0) {
                            globals.syncList.get(index).notes.add(row);
                            // Rows are ordered by comparing column 1, the date string, as text and
                            // not as a number. New rows must use the same string form as the one
                            // written to the database.
                            globals.syncList.get(index).notes.sort(Comparator.comparing(a -> a.get(1)));
                        } else {
                            Brand element = new Brand(globals.termList.get(classIndex).id);
                            element.notes.add(row);
                            globals.syncList.add(element);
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
            if (autoSave == false && !isBusy && globals.selectedClass < 0) {
                // The message asks for a Pro subscription, and its button opens the subscription
                // settings screen.
                showSubscriptionPrompt(getString(R.string.subscription_pro_required));
            } else if (globals.termList.size() == 0) {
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
            } else if ((globals.termList.size() > 5) &&
                    (attendanceMode2 || (classroomCredential.getSelectedAccount() == null))) {
                onAddAssignmentClicked();
            } else {
                // Enabling actions makes the action column clickable and highlighted.
                // disableActions is the path that leaves this state.
                actionsEnabled = true;
                actionColumn.setClickable(true);
                actionColumn.setBackgroundColor(ContextCompat.getColor(this, R.color.color_emphasis));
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
        int rowCount = globals.classList.get(globals.currentClass.selectedIndex).customGrades.size();
        PopupMenu popup = new PopupMenu(this, view);
        // Menu item ids double as indexes into labels. Ids below rowCount map to the class's own
        // items, and the four fixed choices follow. With 3 items: ids 0 to 2 are custom, 3 is
        // MISSING, 4 ABSENT, 5 EXEMPT, 6 blank.
        String[] labels = new String[rowCount+4];
        for (int j=0;j<rowCount;j++) {
            popup.getMenu().add(Menu.NONE, j, 0, globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(j).label);
            labels[j] = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(j).label;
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
                        +globals.classList.get(globals.currentClass.selectedIndex).name+"/assignmentList/"+globals.seatingList.get(classIndex).id );
                // The assignment is picked with classIndex and the student with assignmentIndex.
                // The stored value is the label at the tapped item's id.
                dataSet.child("data/"+globals.termList.get(assignmentIndex).id).setValue(labels[item.getItemId()]);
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
                        +globals.classList.get(globals.currentClass.selectedIndex).name+"/assignmentList/"+globals.seatingList.get(assignmentIndex).id);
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
        Date date = new Date((Long) globals.attendanceList.get(index).date);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(fmt.format(date)
        );
        final LinearLayout double_edit = new LinearLayout(this);
        double_edit.setOrientation(LinearLayout.VERTICAL);
        double_edit.setPadding(2 * selectedIndex, selectedIndex, 2 * selectedIndex, selectedIndex);
        final EditText noteBefore = new EditText(this);
        noteBefore.setHint(getString(R.string.enter_note));
        noteBefore.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteBefore.setText(globals.attendanceList.get(index).notes);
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
                        globals.attendanceList.get(index).notes = note;
                        DatabaseReference dataSet = database.getReference("users/"+getFirebaseAuth(TeacherAidePro.this).getUid()
                                +"/classInfo/"+globals.classList.get(globals.currentClass.selectedIndex).name+"/attendanceList/"+globals.attendanceList.get(index).id);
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

    /**
     * rows indexes GlobalVar.termList and columns indexes GlobalVar.attendanceList. Both must
     * be in range when the OK button is pressed.
     */
    public void addComment(int rows, int columns) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TeacherAidePro.this);
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lila2 = new LinearLayout(this);
        lila2.setOrientation(LinearLayout.HORIZONTAL);
        lila2.setPadding(selectedIndex * 2, 0, selectedIndex * 2, 0);
        final EditText input = new EditText(this);
        input.setWidth((int)(40 * scale));
        input.setSingleLine(true);
        input.setHint("?");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView tv = new TextView(this);
        tv.setTextSize(16);
        tv.setText(getString(R.string.days_absent));
        tv.setPadding(selectedIndex, selectedIndex, selectedIndex, selectedIndex);
        lila2.addView(input);
        lila2.addView(tv);
        lila1.addView(lila2);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open here, so each button hides it again explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        alertDialog.setTitle(GlobalVar.termList.get(rows).displayName + " " + GlobalVar.termList.get(rows).lastName)
                .setView(lila1)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Line breaks become spaces so the stored comment stays on one line. An
                        // empty entry still stores the days_absent label.
                        String comment = input.getText().toString().replace("\n", " ").replace("\r", " ") + " " + getString(R.string.days_absent);
                        String className = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name;
                        // Stored under the student's key, so a new comment replaces any earlier
                        // one for that student on that day.
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + className + "/attendanceList/" +
                                GlobalVar.attendanceList.get(columns).id + "/comments").child(GlobalVar.termList.get(rows).id).setValue(comment);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });
        Dialog dialog = alertDialog.create();
        // Resizing keeps the dialog's input above the forced keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        input.requestFocus();
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the cancel button is the only way to
     * close it. The market value picks which message body is shown.
     */
    public void showStoreNotice() {
        String message = getString(R.string.body_commentsUpdate);
        if(market.equals("Amazon")) message = getString(R.string.body_commentsUpdate_A);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TeacherAidePro.this);
        alertDialog.setTitle(getString(R.string.header_commentsUpdate));
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * columns indexes both GlobalVar.seatingList and the second dimension of cellTextViews and
     * detailCellTextViews. Rows follow the order of GlobalVar.termList.
     */
    public void buildPdfReport(int columns) {
        boolean indicatorApplies = false;
        // The ID column appears only if at least one student has a non-empty ID.
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (!GlobalVar.termList.get(i).studentId.equals("")) indicatorApplies = true;
        }

        boolean commentApplies = false;
        // Each comment entry holds its text at index 1. The comments column appears only if at
        // least one entry is non-empty.
        for (int i = 0; i < GlobalVar.seatingList.get(columns).comments.size(); i++) {
            if (!GlobalVar.seatingList.get(columns).comments.get(i).get(1).equals("")) commentApplies = true;
        }

        File file;
        // Characters that are not allowed in file names are stripped from the class description
        // and title, and "*!" in the title is turned back into a comma.
        String filename = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "")
                + "_" + GlobalVar.seatingList.get(columns).title.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "") + ".pdf";
        file = new File(getExternalFilesDir(null) + "/PDF/" + filename);
        if (file.exists()) file.delete();

        StringBuilder masterPrintString = new StringBuilder();
        masterPrintString.append("<html><head>" + buildReportStyles() + "</head>");

        // The watermark is added only when neither autoSave nor isBusy is set.
        if (!autoSave && !isBusy) {
            masterPrintString.append("<div class = \"watermark\">" + getString(R.string.watermark) + "</div>");
        }

        File logoTest = new File(getExternalFilesDir(null) + "/Logo.png");
        String pdfHeader = prefs.getString("pdfHeaderText", "");
        if (logoTest.exists()) {
            Drawable d = new BitmapDrawable(getResources(), getExternalFilesDir(null) + "/Logo.png");
            int logoHeight = 50;
            Bitmap bm = ((BitmapDrawable) d).getBitmap();
            // Keeps the logo's aspect ratio at a display height of 50. For example, a 400x200
            // bitmap gives a width of 100.
            int logoWidth = bm.getWidth() * logoHeight / bm.getHeight();
            // A 400x200 px image shown at 100x50 in the HTML prints sharper than one drawn at
            // display size.
            Bitmap newbm = Bitmap.createScaledBitmap(bm, logoWidth * 4, logoHeight * 4, true);        // 4x the displayed size
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            newbm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            String encodedImage = BaseEncoding.base64().encode(byteArray);
            masterPrintString.append("<TABLE BORDER=\"0\">");
            masterPrintString.append("<TR><TD>");
            masterPrintString.append("<img src=\"data:image/png;base64," + encodedImage + "\" width=\"" + logoWidth + "\" height=\"" + logoHeight + "\"></TD>");
            masterPrintString.append("<TD><I>" + "<FONT SIZE=3>");
            // The saved header uses "#!" between lines and "*!" in place of commas, so each part
            // becomes one line with its commas restored.
            String[] headerLines = pdfHeader.split("#!");
            for (int j = 0; j < headerLines.length; j++) {
                masterPrintString.append(headerLines[j].replace("*!", ",") + "<BR>");
            }
            masterPrintString.append("</I></TD></TR>");
            masterPrintString.append("</TABLE>");
            masterPrintString.append("<BR><BR>");
        }
        else
        {
            if(!pdfHeader.equals("")) {
                String[] headerLines = pdfHeader.split("#!");
                for (int j = 0; j < headerLines.length; j++) {
                    masterPrintString.append(headerLines[j].replace("*!", ",") + "<BR>");
                }
                masterPrintString.append("<BR><BR>");
            }
        }

        masterPrintString.append("<body style='margin:20;'>");

        masterPrintString.append(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description + ": " +
                GlobalVar.seatingList.get(columns).title.replace("*!", ",") + "<BR><BR>");

        masterPrintString.append("<TABLE BORDER = \"0\" cellpadding=\"4\"" +
                " style=\"border-collapse:collapse;\" >");

        masterPrintString.append("<TABLE BORDER = \"0\" cellpadding=\"2\"" +
                " style=\"border-collapse:collapse;\" >");

        masterPrintString.append("<TR><Th class=\"roundLeft\" BGCOLOR=\"#0F73C6\"><B><FONT SIZE=3><FONT COLOR = \"FFFFFF\"><B>&nbsp" + getString(R.string.label_column_1) + "&nbsp</B></Th>");

        masterPrintString.append("<Th BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + getString(R.string.name) + "&nbsp</B></Th>");

        if (indicatorApplies)
            masterPrintString.append("<Th BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + getString(R.string.id) + "&nbsp</B></Th>");

        // Whichever header cell ends the row carries the roundRight class, so the last column
        // depends on whether comments are shown.
        if (commentApplies) {
            masterPrintString.append("<Th width=\"18%\" BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + getString(2131886648) + "&nbsp</B></Th>");
            masterPrintString.append("<Th BGCOLOR=\"#0F73C6\" class=\"roundRight\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + getString(R.string.comments) + "&nbsp</B></Th>");
        } else {
            masterPrintString.append("<Th width=\"18%\" BGCOLOR=\"#0F73C6\" class=\"roundRight\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + getString(2131886648) + "&nbsp</B></Th>");
        }
        masterPrintString.append("</TR>");

        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            String color = "";
            // Rows alternate between two grey shades by index parity.
            if (i % 2 == 0) color = "BGCOLOR=\"#F5F5F5\"";
            else color = "BGCOLOR=\"#EBEBEB\"";
            masterPrintString.append("<TR " + color + "><TD " + color + "><FONT SIZE=3>&nbsp" + GlobalVar.termList.get(i).displayName + "&nbsp</TD>");
            masterPrintString.append("<TD><FONT SIZE=3>&nbsp" + GlobalVar.termList.get(i).lastName + "&nbsp</TD>");

            if (indicatorApplies)
                masterPrintString.append("<TD><FONT SIZE=3>&nbsp" + GlobalVar.termList.get(i).studentId + "&nbsp</TD>");

            String hex;
            // The colour comes from the first score entry matching this student. When there is
            // none, an empty mark is passed to getCellColor.
            if (GlobalVar.currentClass.useColor) {
                int row = i;
                List<List<String>> cells = GlobalVar.seatingList.get(columns).data.stream().filter(list -> isStudentKey(row, list)).collect(Collectors.toList());
                String mark = "";
                if (cells.size() > 0) mark = cells.get(0).get(1);
                int color2 = new GradeCalculator().getCellColor(this, mark, (int) GlobalVar.seatingList.get(columns).maxPoints);
                // The mask drops the alpha byte so six hex digits remain, for example 0xFF3366CC
                // becomes #3366CC.
                hex = String.format("#%06X", (0xFFFFFF & color2));
            } else hex = String.format("#%06X", (0xFFFFFF & Color.rgb(0, 0, 0)));

            // The parse is only a numeric test. "8" with a maxPoints of 10 prints "8 / 10", while
            // any non-numeric text prints as it is.
            try {
                Double.parseDouble(cellTextViews[i][columns].getText().toString());
                masterPrintString.append("<TD align=\"center\"><FONT SIZE=3" + " FONT COLOR = \"" + hex + "\">&nbsp" + cellTextViews[i][columns].getText().toString() + " / " + (int) GlobalVar.seatingList.get(columns).maxPoints + "&nbsp</TD>");
            } catch (NumberFormatException nfe) {
                masterPrintString.append("<TD align=\"center\"><FONT SIZE=3" + " FONT COLOR = \"" + hex + "\">&nbsp" + cellTextViews[i][columns].getText().toString() + "&nbsp</TD>");
            }

            if (commentApplies) {
                String td = detailCellTextViews[i][columns].getText().toString().trim();
                // The empty-cell placeholder becomes an empty cell rather than being printed.
                if (!td.equals(getString(2131886099))) {
                    masterPrintString.append("<TD><FONT SIZE=3>&nbsp" + td.replace("\n", "<BR>") + "&nbsp</TD>");
                } else {
                    masterPrintString.append("<TD><I><FONT SIZE=3>&nbsp&nbsp</I></TD>");
                }
            }
            masterPrintString.append("</TR>");
        }
        masterPrintString.append("</TABLE>");

        WebView webView = new WebView(TeacherAidePro.this);
        // The fixed 1000x1400 layout sets the page size. The 1400 must match the height test in
        // the listener below.
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadDataWithBaseURL("http://www.reports.example", masterPrintString.toString(), "text/html", "utf-8", null);
        final String finalFilename = filename;
        webView.setPictureListener(new WebView.PictureListener()
            {
                // Ensures the zoom-out is applied only once. The picture redrawn after rescaling
                // reaches the else branch and is exported, not scaled again.
                boolean scaled = false;
                @Override
                public void onNewPicture(WebView pWebview, Picture pPicture)
                {
                    // The listener also fires for partial pictures, so work starts only once
                    // loading reports 100 and the content has a height.
                    if (pWebview.getProgress() == 100)
                    {
                        if (pWebview.getContentHeight() > 0)
                        {
                            // zoom out once when the content is taller than the page
                            if (pWebview.getContentHeight() > 1400 && !scaled)
                            {
                                // Percent zoom that fits the content into the 1400 px page height,
                                // minus one so it lands just under a full fit. Integer division
                                // applies, so a 2800 px page gives 140000 / 2800 - 1 = 49%, and a
                                // 1500 px page gives 93 - 1 = 92%.
                                int zoom = 140000 / pWebview.getContentHeight() - 1;
                                webView.setInitialScale(zoom);
                                webView.getSettings().setLoadWithOverviewMode(false);
                                webView.getSettings().setUseWideViewPort(false);
                                webView.invalidate();
                                scaled = true;
                            }
                            else
                            {
                                // The listener is detached before exporting so later redraws
                                // cannot start a second export of the same file.
                                pWebview.setPictureListener(null);
                                PdfExporter.export(TeacherAidePro.this, webView, getExternalFilesDir(null), "/PDF/" + finalFilename, false, new PdfExporter.PdfExportCallback() {
                                    @Override
                                    public void onPdfReady(String outputFile) {
                                        // The URI is built from the same path the export writes
                                        // to, under this app's FileProvider authority.
                                        Uri uri = FileProvider.getUriForFile(TeacherAidePro.this, getApplicationContext().getPackageName() + ".provider", file);
                                        checkDocsInstalled();
                                        Intent i = ShareCompat.IntentBuilder.from(TeacherAidePro.this).setStream(uri).getIntent();
                                        i.setAction(Intent.ACTION_VIEW);
                                        // When checkDocsInstalled has set docsInstalled, the view
                                        // intent is limited to that one package.
                                        if(docsInstalled) i.setPackage("com.google.android.apps.docs");
                                        i.setData(uri);
                                        // Without these grants, the receiving app cannot open the
                                        // FileProvider URI.
                                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        startActivity(i);
                                        return;
                                    }
                                    @Override
                                    public void onCancelled() {
                                    }
                                });
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Sorts GlobalVar.termList in place by currentClass.sortOrder. The field compared must be
     * non-null on every student, or compareTo throws. The sorts are stable, so ties keep their
     * previous order.
     */
    public void sortStudents() {
        if (GlobalVar.currentClass.sortOrder.equals("first")) {
            Collections.sort(GlobalVar.termList, new Comparator() {
                @Override
                public int compare(Object abc, Object xyz) {
                    OrderDetails x = (OrderDetails) abc;
                    OrderDetails y = (OrderDetails) xyz;
                    return x.firstName.compareTo(y.firstName);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("last")) {
            Collections.sort(GlobalVar.termList, new Comparator() {
                @Override
                public int compare(Object abc, Object xyz) {
                    OrderDetails x = (OrderDetails) abc;
                    OrderDetails y = (OrderDetails) xyz;
                    return x.lastName.compareTo(y.lastName);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("id")) {
            GlobalVar.termList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.studentId.compareTo(xyz.studentId);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("custom1")) {
            GlobalVar.termList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.custom1.compareTo(xyz.custom1);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("custom2")) {
            GlobalVar.termList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.custom2.compareTo(xyz.custom2);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("grade")) {
            GlobalVar.termList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    // The arguments are swapped so the highest grade comes first.
                    return Double.compare(xyz.average, abc.average);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("advisor")) {
            GlobalVar.termList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.advisor.compareTo(xyz.advisor);
                }
            });
        } else if (GlobalVar.attendanceList.size() > 0) {
            // sort by each student's entry on the latest attendance day
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                int row = i;
                // Only the last entry of attendanceList is used. A student with no record there
                // gets an empty key and sorts before the others.
                List<List<String>> cells = GlobalVar.attendanceList.get(GlobalVar.attendanceList.size() - 1).entries.stream().filter(list -> hasStudentKey(row, list)).collect(Collectors.toList());
                String mark = "";
                if (cells.size() > 0) mark = cells.get(0).get(1);
                GlobalVar.termList.get(i).sortKey = mark;
            }
            GlobalVar.termList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.sortKey.compareTo(xyz.sortKey);
                }
            });
        } else {
            Collections.sort(GlobalVar.termList, new Comparator() {
                @Override
                public int compare(Object abc, Object xyz) {
                    OrderDetails x = (OrderDetails) abc;
                    OrderDetails y = (OrderDetails) xyz;
                    return x.lastName.compareTo(y.lastName);
                }
            });
        }
    }

    public void handMenuPopup(View v) {
        // Tags of the random-call icons are offset by 3000
        int position = (int) v.getTag() - 3000;
        PopupMenu popupMenu = new PopupMenu(TeacherAidePro.this, v);
        popupMenu.getMenu().add(0, 0, 0, getString(2131886283));
        // Only one of ids 1 and 2 is ever added. Id 1 (un-mark) appears when the student is
        // already called, and id 2 (mark) when not. Id 0 is always present.
        if (attendanceMode) {
            if (GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(position).id)) {
                popupMenu.getMenu().add(0, 1, 0, getString(2131886115));
            } else {
                popupMenu.getMenu().add(0, 2, 0, getString(2131887085));
            }
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0: {
                        // In attendance mode, opening the student also marks them as called,
                        // unless they already are. The local set and the database entry are
                        // updated together.
                        if (attendanceMode) {
                            if (!GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(position).id)) {
                                GlobalVar.billing.calledIds.add(GlobalVar.termList.get(position).id);
                                // A student counts as called when a child keyed by their id exists
                                // under randomCalled/<classId>. loadRandomCalled reads only the
                                // keys, so the stored "c" value is never read back.
                                database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/" + GlobalVar.termList.get(position).id).setValue("c");
                                updateDayIndicators();
                            }
                        }
                        showStudentDialog(GlobalVar.termList.get(position).firstName, GlobalVar.termList.get(position).lastName, GlobalVar.termList.get(position).id);
                        break;
                    }
                    case 1: {
                        // The local set, the indicator colour and the database entry must change
                        // together, or the icon and the stored state disagree.
                        GlobalVar.billing.calledIds.remove(GlobalVar.termList.get(position).id);
                        flagIcons[position].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/" + GlobalVar.termList.get(position).id).removeValue();
                        break;
                    }
                    case 2: {
                        GlobalVar.billing.calledIds.add(GlobalVar.termList.get(position).id);
                        flagIcons[position].setColorFilter(ContextCompat.getColor(TeacherAidePro.this, 2131099761), PorterDuff.Mode.MULTIPLY);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/" + GlobalVar.termList.get(position).id).setValue("c");
                        break;
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public void showCellMenu(View v, int row, int column) {
        PopupMenu popupMenu = new PopupMenu(TeacherAidePro.this, v);

        String[] tmpStr = new String[2];
        tmpStr[0] = getString(2131886501);
        tmpStr[1] = getString(2131887513);

        // Each item id equals its array index, so id 0 runs editComment and id 1 runs addComment.
        // Reordering tmpStr changes which action runs.
        for (int i2 = 0; i2 < tmpStr.length; ++i2) {
            popupMenu.getMenu().add(0, i2, 0, tmpStr[i2]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 0: {
                        editComment(row, column);
                        break;
                    }
                    case 1: {
                        addComment(row, column);
                        break;
                    }

                }
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Compares the list's first element with the id of student c. An empty list throws
     * IndexOutOfBoundsException.
     */
    public final boolean matchesFirstKey(int c, List sampledAssignments) {
        return sampledAssignments.get(0).equals(GlobalVar.termList.get(c).id);
    }


    public void showStudentMenu(View v, int position) {
        PopupMenu popupMenu = new PopupMenu(TeacherAidePro.this, v);

        popupMenu.getMenu().add(0, 2, 0, getString(2131886102));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2: {

                        // The note dialog opens when autoSave or isBusy is set, or when
                        // selectedClass is 0 or more. Otherwise the subscription prompt is
                        // shown.
                        if (autoSave || isBusy || GlobalVar.selectedClass >= 0) {
                            addNoteDialog(position);
                            break;
                        } else {
                            showSubscriptionPrompt(getString(2131886601));
                            break;
                        }
                    }
                }
                return true;
            }
        });

        popupMenu.show();
    }

    public void exportAttendancePdf(final int dayPosition) {
        ClassDataHelper helper = new ClassDataHelper();
        String date = helper.formatMonthName(this, GlobalVar.attendanceList.get(dayPosition).date)
                + "_" + helper.formatDayOfMonth(this, GlobalVar.attendanceList.get(dayPosition).date);
        // Each "*!" in the class name becomes a comma, then \ / ? : " * > < | are stripped so the
        // name is usable as a file name. For example, "Bio/Lab*!A" becomes "BioLab,A".
        String fileName = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "") + "_" + date + "_" + "Attendance_Report.pdf";
        WebView webView = new WebView(TeacherAidePro.this);
        // The WebView is never attached to a window, so it is laid out by hand at 1000 x 1400.
        // That height is the one-page limit used below.
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        String customHtml = buildReportHtml(GlobalVar.currentClass.selectedIndex, dayPosition);
        webView.loadDataWithBaseURL(null, customHtml, "text/html", "utf-8", null);
        WebView.PictureListener listener = new WebView.PictureListener() {
            boolean isDone = false;

            @Override
            public void onNewPicture(WebView view, Picture picture) {
                // Pictures arrive repeatedly while loading. Act only once loading reports 100 and
                // the content has a nonzero height.
                if (view.getProgress() == 100) {
                    if (view.getContentHeight() > 0) {
                        if (view.getContentHeight() > 1400 && !isDone) {
                            // Shrinks the page so it fits 1400 pixels, with 1 subtracted as
                            // margin. For example, a content height of 2800 gives 1400*100/2800 -
                            // 1 = 49 percent.
                            int newScale = (int) (((1400 * 100) / (double) view.getContentHeight()) - 1);
                            webView.setInitialScale(newScale);
                            webView.getSettings().setLoadWithOverviewMode(false);
                            webView.getSettings().setUseWideViewPort(false);
                            webView.invalidate();

                            // The rescale is tried only once. The next picture goes to the export
                            // branch even if the content height still exceeds 1400.
                            isDone = true;
                        } else {
                            // The listener is removed before exporting, so later redraws cannot
                            // start a second export.
                            view.setPictureListener(null);

                            final File outputFile = new File(TeacherAidePro.this.getExternalFilesDir(null) + "/PDF/" + fileName);

                            // Any report already saved for the same class and day is deleted
                            // first, so the new export replaces it.
                            if (outputFile.exists()) {
                                outputFile.delete();
                            }

                            PdfExporter.export(

                                    TeacherAidePro.this,
                                    webView,

                                    TeacherAidePro.this.getExternalFilesDir(null),
                                    "/PDF/" + fileName,
                                    false,
                                    new PdfExporter.PdfExportCallback() {
                                        @Override
                                        public void onPdfReady(String path) {
                                            // The authority is the package name plus ".provider".
                                            // It must match a FileProvider declared with that
                                            // authority, or getUriForFile throws.
                                            Uri path2 = FileProvider.getUriForFile(TeacherAidePro.this, getApplicationContext().getPackageName() + ".provider", outputFile);
                                            checkDocsInstalled();
                                            Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
                                            pdfOpenIntent.setDataAndType(path2, "application/pdf");
                                            // When docsInstalled is set, the intent is pinned to
                                            // that package. Otherwise the system picks any PDF
                                            // viewer.
                                            if (docsInstalled) {
                                                pdfOpenIntent.setPackage("com.google.android.apps.docs");
                                            }
                                            // The viewer gets read access to the content URI only
                                            // through this flag.
                                            pdfOpenIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(pdfOpenIntent);
                                        }

                                        @Override
                                        public void onCancelled() {

                                        }
                                    });
                        }
                    }
                }
            }
        };
        webView.setPictureListener(listener);
    }

    public void openProgressReport(int position) {
        Intent intent = new Intent(TeacherAidePro.this, ProgressReport.class);

        intent.putExtra("currentStudent", position);
        intent.putExtra("scale", scale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("isClassView", true);
        if (attendanceMode2) {
            intent.putExtra("mode", "Attendance");
        } else {
            intent.putExtra("mode", "Assignments");
        }
        startActivity(intent);

    }

    public void showAssignmentPicker(final int assignPosition) {
        int size = (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size());
        // tmpStr (labels) and tmpStr2 (stored values) are parallel arrays of size + 6. Index 0
        // opens the grade dialog, 1 is max points, 2 is "0", 3 to size+2 are the custom grade labels,
        // and the last three are MISSING, ABSENT and EXEMPT. For example, with 2 custom grades,
        // MISSING is at index 5.
        final String[] tmpStr = new String[size + 6];
        final String[] tmpStr2 = new String[size + 6];
        tmpStr[0] = getString(2131886383);
        tmpStr[1] = getString(2131886810);
        tmpStr[2] = getString(2131887524);
        tmpStr2[0] = "";
        // The cast truncates the maximum points, so 9.5 is written as "9".
        tmpStr2[1] = "" + (int) GlobalVar.seatingList.get(assignPosition).maxPoints;
        tmpStr2[2] = "0";
        for (int i = 0; i < size; ++i) {
            tmpStr[i + 3] = (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(i)).label;
            tmpStr2[i + 3] = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(i).label;
        }

        tmpStr[size + 3] = getString(2131886848);
        tmpStr[size + 4] = getString(2131886085);
        tmpStr[size + 5] = getString(2131886552);
        tmpStr2[size + 3] = "MISSING";
        tmpStr2[size + 4] = "ABSENT";
        tmpStr2[size + 5] = "EXEMPT";

        AlertDialog.Builder builder = new AlertDialog.Builder(TeacherAidePro.this);


        builder.setTitle(getString(2131886224));
        builder.setItems(tmpStr, (dialog, item) -> {
            if (item == 0) {
                showGradeDialog(assignPosition);
            } else {

                DatabaseReference dr = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/assignmentList/" + GlobalVar.seatingList.get(assignPosition).id + "/data");

                Map<String, Object> myMap = new HashMap<>();

                // Only students without a score yet receive the chosen value
                for (int i = 0; i < GlobalVar.termList.size(); ++i) {
                    // cellTextViews is indexed [student][column]. An existing score in a cell is never
                    // overwritten.
                    if (cellTextViews[i][assignPosition].getText().toString().equals("")) {
                        myMap.put(GlobalVar.termList.get(i).id, tmpStr2[item]);
                    }

                }
                // updateChildren writes only the listed student keys, so the other entries under
                // data are left as they are.
                dr.updateChildren(myMap);


            }
        });

        builder.show();
    }

    public void loadAssignments(final int pos) {


        DatabaseReference dr = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(pos).name + "/assignmentList");

        dr.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                // A failed read and a list with no usable assignments show the same alert.
                if (!task.isSuccessful()) {
                    Log.e("firebase", "Error getting data", task.getException());

                    showAlert(getString(2131886126), getString(2131886893));

                } else {
                    List<Order> sampledAssignments = new ArrayList<>();
                    DataSnapshot snapshot = task.getResult();

                    if (snapshot.hasChildren()) {
                        for (DataSnapshot snapshot2 : snapshot.getChildren()) {


                            // Children without a title are skipped entirely.
                            if (snapshot2.hasChild("title")) {

                                String a = snapshot2.getKey();
                                String b = snapshot2.child("title").getValue().toString();


                                Order order = new Order(a, b);

                                if (snapshot2.hasChild("date")) {
                                    // The stored date is multiplied by 1000, so 1700000000 becomes
                                    // 1.7e12. Parsing through toString accepts both integer and
                                    // decimal values.
                                    double millis2 = ((Double.valueOf(snapshot2.child("date").getValue().toString())) * 1000);
                                    order.date = millis2;

                                }
                                if (snapshot2.hasChild("details")) {
                                    order.details = snapshot2.child("details").getValue().toString();
                                }
                                if (snapshot2.hasChild("category")) {
                                    order.category = snapshot2.child("category").getValue().toString();
                                }
                                if (snapshot2.hasChild("maxPoints")) {

                                    order.maxPoints = Double.valueOf(snapshot2.child("maxPoints").getValue().toString());
                                }

                                sampledAssignments.add(order);
                            }
                        }
                    }

                    if (sampledAssignments.size() > 0) {

                        showAssignmentPicker((sampledAssignments));
                    } else {
                        showAlert(getString(2131886126), getString(2131886893));
                    }
                }
            }
        });


    }

    public void updateScoreLabels() {

        GradeCalculator graderHelper = new GradeCalculator();


        if (GlobalVar.seatingList.size() > 0) {
            for (int i = 0; i < GlobalVar.termList.size(); ++i) {
                int graded = 0;
                for (int j = 0; j < GlobalVar.seatingList.size(); ++j) {

                    // Counts the cells whose text equals either of these two strings. The count is
                    // stored per student in columnWidths and shown first in the label.
                    if (cellTextViews[i][j].getText().toString().equals(getString(2131886848)) || cellTextViews[i][j].getText().toString().equals(getString(2131886085)))
                    {
                        graded += 1;
                    }

                }

                columnWidths[i] = graded;
                // An average of -1 means there is no average, so "N/A" is shown instead of a
                // percentage.
                if (GlobalVar.termList.get(i).average == -1) {
                    studentNumberViews[i].setText(columnWidths[i] + "  N/A ");
                } else {
                    if ((GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScaleEnabled)) {
                        studentNumberViews[i].setText(columnWidths[i] + "  " + formatNumber((float) GlobalVar.termList.get(i).average) + "%  " + graderHelper.getLetterGrade(GlobalVar.termList.get(i).average) + " ");
                    } else {
                        studentNumberViews[i].setText(columnWidths[i] + "  " + formatNumber((float) GlobalVar.termList.get(i).average) + "% ");
                    }

                }
            }
        } else {
            // With no assignments, every student's label reads "N/A".
            for (int i = 0; i < GlobalVar.termList.size(); ++i) {
                studentNumberViews[i].setText("    N/A ");
            }
        }

    }

    public void refreshView() {
        // Cells are built first, because the header and grid steps below attach the views it
        // creates.
        buildGridCells();
        if (attendanceMode2) {
            refreshHeader();
            refreshGrid();
            displayAttendanceHeaders();
            displayAttendanceData();
            updateCountLabels();

            // The scroll to the end happens only once per set of isReady. The flag is cleared
            // right after.
            if (isReady) {
                scrollToEnd();
                isReady = false;
            }
        } else {

            // A negative currentClass means no class is selected. It is checked before
            // classList.get to avoid using index -1.
            if (GlobalVar.currentClass.selectedIndex < 0) {
                assignmentSortButton.setVisibility(View.INVISIBLE);
            } else {
                if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled) {
                    assignmentSortButton.setVisibility(View.VISIBLE);
                } else {
                    assignmentSortButton.setVisibility(View.INVISIBLE);
                }
            }
            refreshHeader();
            refreshGrid();
            displayAssignmentHeaders();
            displayAssignmentData();
            updateScoreLabels();
            if (isReady) {
                scrollToEnd();
                isReady = false;
            }
        }
    }

    public void loadRandomCalled(final boolean setRandom) {


        DatabaseReference dr = database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
        dr.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {

            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The set is recreated on every load, so ids from an earlier class never carry
                // over.
                GlobalVar.billing = new TagGroup(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);

                if (snapshot.exists()) {
                    for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                        GlobalVar.billing.calledIds.add(snapshot2.getKey());
                    }
                }
                // The random pick runs only after the called set is loaded, so it sees the current
                // data.
                if (setRandom) {
                    pickRandomStudent();
                } else {

                    updateDayIndicators();
                }

            }
        });
    }

    public void updateCountLabels() {

        for (int i = 0; i < GlobalVar.termList.size(); ++i) {
            String s;
            int x = 0;
            int y = 0;

            for (int j = 0; j < GlobalVar.attendanceList.size(); ++j) {

                // Cell text is trimmed before comparing, so padded codes still match.
                s = cellTextViews[i][j].getText().toString().trim();

                // An empty code turns off both its count and its part of the label.
                if (!GlobalVar.currentClass.sumAttendance1.equals("")) {
                    if (s.equals(GlobalVar.currentClass.sumAttendance1)) {
                        x += 1;
                    }

                }
                if (!GlobalVar.currentClass.sumAttendance2.equals("")) {
                    if (s.equals(GlobalVar.currentClass.sumAttendance2)) {
                        y += 1;
                    }
                }
            }
            colPositions[i] = y;
            iCounts[i] = x;
            // iCounts holds the first code's count and colPositions the second's. For example,
            // codes "A" and "T" with counts 3 and 1 give "A 3  T 1 ".
            String row = "";
            if (!GlobalVar.currentClass.sumAttendance1.equals("")) {
                row += GlobalVar.currentClass.sumAttendance1 + " " + iCounts[i];
            }

            if (!GlobalVar.currentClass.sumAttendance2.equals("")) {
                row += "  " + GlobalVar.currentClass.sumAttendance2 + " " + colPositions[i] + " ";
            } else {
                row += " ";
            }

            studentNumberViews[i].setText(row);
        }

    }

    public void refreshGrid() {

        // A view can have only one parent. Clearing the container and each row first lets the same
        // views be added again without an IllegalStateException.
        gridContainer.removeAllViews();
        int size = 0;
        if (attendanceMode2) {
            size = GlobalVar.attendanceList.size();
        } else {
            size = GlobalVar.seatingList.size();
        }

        for (int i = 0; i < GlobalVar.termList.size(); ++i) {
            rightRowLayouts[i].removeAllViews();
            rightRowLayouts[i].setPadding(0, 0, 0, 0);
            // With reverseOrder, the last column comes first. The cellContainers must hold at
            // least termList.size() rows and size columns.
            if (GlobalVar.currentClass.reverseOrder) {
                for (int j = size - 1; j > -1; j--) {
                    rightRowLayouts[i].addView(cellContainers[i][j]);
                }
            } else {
                for (int j = 0; j < size; ++j) {
                    rightRowLayouts[i].addView(cellContainers[i][j]);
                }
            }
            gridContainer.addView(rightRowLayouts[i]);
        }
    }

    public void listenStudents() {

        // The previous persistent listener is removed before the reference is replaced. Otherwise
        // changes to an earlier class's students would keep triggering reloads.
        if (classRootRef != null && assignmentListener2 != null) {
            classRootRef.removeEventListener(assignmentListener2);
        }

        classRootRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList");
        assignmentListener2 = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {

            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {

                ClassDataHelper helper = new ClassDataHelper();
                // Each change reloads the whole student list from the snapshot before the view is
                // refreshed.
                helper.loadStudents(snapshot);

                loadAttendance();
            }
        };

        classRootRef.addValueEventListener(assignmentListener2);
    }

    public void refreshHeader() {

        // The header views are detached before being added again in the current order, for the
        // same single-parent rule as the grid.
        headerContainer.removeAllViews();
        int size = 0;
        if (attendanceMode2) {
            size = GlobalVar.attendanceList.size();
        } else {
            size = GlobalVar.seatingList.size();
        }

        if (GlobalVar.currentClass.reverseOrder) {

            for (int i = size - 1; i > -1; --i) {
                headerContainer.addView(columnHeaderLayouts[i]);

            }
        } else {
            for (int i = 0; i < size; ++i) {
                headerContainer.addView(columnHeaderLayouts[i]);

            }
        }
    }

    public void loadClassList() {
        // Detaches the previous listener so that only one query stays live. Otherwise each earlier
        // query would keep rebuilding classList and calling loadStudents.
        if (assignmentsQuery != null && assignmentsListener != null) {
            assignmentsQuery.removeEventListener(assignmentsListener);
        }

        // Only classes whose term field equals the id at semesterIndex in studentList are returned.
        assignmentsQuery = database.getReference("users/" + auth.getUid() + "/classList").orderByChild("term").equalTo(globals.studentList.get(globals.currentClass.semesterIndex).id);

        assignmentsListener = new ValueEventListener() {
            @Override
            public void onDataChange( DataSnapshot dataSnapshot) {
                // The list is rebuilt from scratch on every change, so removed classes disappear
                // instead of accumulating.
                globals.classList = new ArrayList();

                if(dataSnapshot.hasChildren()) {
                    for (DataSnapshot appleSnapshot : dataSnapshot.getChildren()) {
                        String sKey = appleSnapshot.getKey();
                        // className is read unconditionally, unlike the optional fields that
                        // follow.
                        String sName = appleSnapshot.child("className").getValue().toString();
                        ProductInfo sClass = new ProductInfo(sKey, sName);

                        if (appleSnapshot.hasChild("creationTime")) {
                            sClass.creationTime = Double.valueOf(appleSnapshot.child("creationTime").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("classroomId")) {
                            sClass.classroomId = appleSnapshot.child("classroomId").getValue().toString();
                        }
                        if (appleSnapshot.hasChild("categoryEnabled")) {
                            sClass.categoryEnabled = Boolean.parseBoolean(appleSnapshot.child("categoryEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("weightingEnabled")) {
                            sClass.weightingEnabled = Boolean.parseBoolean(appleSnapshot.child("weightingEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("pointsEnabled")) {
                            sClass.pointsEnabled = Boolean.parseBoolean(appleSnapshot.child("pointsEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("gradeScaleEnabled")) {
                            sClass.gradeScaleEnabled = Boolean.parseBoolean(appleSnapshot.child("gradeScaleEnabled").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("chart1Template")) {
                            sClass.chart1Template = Integer.parseInt(appleSnapshot.child("chart1Template").getValue().toString());
                        }
                        if (appleSnapshot.hasChild("chart2Template")) {
                            sClass.chart2Template = Integer.parseInt(appleSnapshot.child("chart2Template").getValue().toString());
                        }

                        // Categories without a title are skipped entirely, even if they have a
                        // weighting.
                        if (appleSnapshot.hasChild("categories")) {
                            for (DataSnapshot appleSnapshot2 : appleSnapshot.child("categories").getChildren()) {
                                String sKey2 = appleSnapshot2.getKey();
                                if (appleSnapshot2.hasChild("title")) {
                                    String sTitle2 = appleSnapshot2.child("title").getValue().toString();
                                    Price sCat = new Price(sKey2, sTitle2);
                                    if (appleSnapshot2.hasChild("weighting")) {
                                        sCat.weighting = Double.valueOf(appleSnapshot2.child("weighting").getValue().toString());
                                    }

                                    sClass.categories.add(sCat);
                                }
                            }
                        }

                        if (appleSnapshot.hasChild("customGrades")) {
                            for (DataSnapshot appleSnapshot2 : appleSnapshot.child("customGrades").getChildren()) {
                                String sKey2 = appleSnapshot2.getKey();
                                if (appleSnapshot2.hasChild("title")) {
                                    String sTitle2 = appleSnapshot2.child("title").getValue().toString();
                                    ItemPrice sCat = new ItemPrice(sKey2, sTitle2);
                                    if (appleSnapshot2.hasChild("percent")) {
                                        sCat.percent = Double.valueOf(appleSnapshot2.child("percent").getValue().toString());
                                    }

                                    sClass.customGrades.add(sCat);
                                }
                            }

                            // Sorts from highest to lowest percent, so percents of 70, 90 and 80
                            // end up as 90, 80, 70.
                            sClass.customGrades.sort(new Comparator<ItemPrice>() {
                                public int compare(ItemPrice t1, ItemPrice t2) {
                                    return Double.compare(t2.percent, t1.percent);
                                }
                            });
                        }

                        if (appleSnapshot.hasChild("gradeScale")) {
                            for (DataSnapshot appleSnapshot2 : appleSnapshot.child("gradeScale").getChildren()) {
                                String sKey2 = appleSnapshot2.getKey();
                                if (appleSnapshot2.hasChild("title")) {
                                    String sTitle2 = appleSnapshot2.child("title").getValue().toString();
                                    ItemPriceOffer sCat = new ItemPriceOffer(sKey2, sTitle2);
                                    if (appleSnapshot2.hasChild("percent")) {
                                        sCat.percent = Double.valueOf(appleSnapshot2.child("percent").getValue().toString());
                                    }

                                    sClass.gradeScale.add(sCat);
                                }
                            }

                            // Sorts from highest to lowest percent, in the same order as
                            // customGrades.
                            sClass.gradeScale.sort(new Comparator<ItemPriceOffer>() {
                                public int compare(ItemPriceOffer t1, ItemPriceOffer t2) {
                                    return Double.compare(t2.percent, t1.percent);
                                }
                            });
                        }

                        globals.classList.add(sClass);
                    }
                }

                if(globals.classList.size() > 0) {
                    assignmentPanel.setVisibility(View.VISIBLE);
                    gradeContainer.setVisibility(View.VISIBLE);
                    classNameView.setVisibility(View.VISIBLE);

                    // Sorts oldest first by creationTime, before the index lookup below, so
                    // selectedIndex refers to the sorted position.
                    globals.classList.sort(new Comparator<ProductInfo>() {
                        public int compare(ProductInfo a, ProductInfo b) {
                            return Double.compare(a.creationTime, b.creationTime);
                        }
                    });

                    // Every match overwrites selectedIndex, so the last matching class wins. If
                    // nothing matches, the previous index is kept and then range-checked.
                    for (int i = 0; i < globals.classList.size(); i++) {
                        if (globals.classList.get(i).name.equals(classId)) {
                            globals.currentClass.selectedIndex = i;
                        }
                    }

                    // Clamps a stale or missing index to the first class. With 5 classes, a stored
                    // index of 7 or -1 becomes 0.
                    if (globals.currentClass.selectedIndex < 0 || globals.currentClass.selectedIndex > (globals.classList.size() - 1)) {
                        globals.currentClass.selectedIndex = 0;
                    }
                    classNameView.setText(globals.classList.get(globals.currentClass.selectedIndex).description);
                }
                else{
                    assignmentPanel.setVisibility(View.INVISIBLE);
                    gradeContainer.setVisibility(View.INVISIBLE);
                    classNameView.setVisibility(View.INVISIBLE);
                    // -1 marks that no class is selected when the term has no classes.
                    globals.currentClass.selectedIndex = -1;
                }

                // Runs in both branches, so students reload even when the class list is empty.
                loadStudents();
            }

            @Override
            public void onCancelled( DatabaseError error) {

            }
        };

        // The listener fires once with the current data and again on every change under the query.
        assignmentsQuery.addValueEventListener(assignmentsListener);
    }

    /**
     * flagIcons is indexed in parallel with termList and must hold at least termList.size()
     * views. Only active rows can be shown; a row is hidden when the latest attendance day carries
     * an enabled note code for it.
     */
    public void updateDayIndicators(){
        if(isListLoaded){
            if(attendanceMode){

                // In attendance mode, nothing is updated while billing is null, so indicators keep
                // their previous state.
                if(globals.billing != null) {
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active")){
                            boolean hasNote = false;
                            int finalI = i;


                        // Only the last entry of attendanceList is consulted.
                        if(globals.attendanceList.size() > 0) {
                            List<List<String>> aDay = globals.attendanceList.get(globals.attendanceList.size() - 1).entries.stream().filter(s -> equalsStudentKey(finalI, s)).collect(Collectors.toList());
                            String aDay2 = "";
                            if (aDay.size() > 0) {
                                // The code is the second field of the first matching entry. With
                                // no match, it stays empty.
                                aDay2 = aDay.get(0).get(1);

                            }

                            for (int r = 0; r < globals.noteList.size(); r++) {
                                // Any enabled note with an equal code hides the indicator.
                                if (globals.noteList.get(r).absent && aDay2.equals(globals.noteList.get(r).code)) {
                                    hasNote = true;
                                }
                            }
                        }

                            if(hasNote){
                                flagIcons[i].setVisibility(View.INVISIBLE);
                            }else{
                                flagIcons[i].setVisibility(View.VISIBLE);
                                // Rows whose term id is in billing.calledIds are tinted with the
                                // hilite color. All others are tinted green.
                                if (globals.billing.calledIds.contains(globals.termList.get(i).id)) {
                                    flagIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.hilite), PorterDuff.Mode.MULTIPLY);
                                } else {
                                    flagIcons[i].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                                }
                            }
                        }else{
                            flagIcons[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }else{
                // Outside attendance mode, the same note check runs with isClassMatchAlt, and
                // active rows are always green.
                if(globals.attendanceList.size() > 0) {
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active")){
                            boolean hasNote = false;
                            int finalI = i;


                            if(globals.attendanceList.size() > 0) {
                                List<List<String>> aDay = globals.attendanceList.get(globals.attendanceList.size() - 1).entries.stream().filter(s -> matchesFirstKey(finalI, s)).collect(Collectors.toList());
                                String aDay2 = "";
                                if (aDay.size() > 0) {
                                    aDay2 = aDay.get(0).get(1);

                                }

                                for (int r = 0; r < globals.noteList.size(); r++) {
                                    if (globals.noteList.get(r).absent && aDay2.equals(globals.noteList.get(r).code)) {
                                        hasNote = true;
                                    }
                                }
                            }

                            if(hasNote){
                                flagIcons[i].setVisibility(View.INVISIBLE);
                            }else{
                                flagIcons[i].setVisibility(View.VISIBLE);
                                flagIcons[i].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                            }
                        }else{
                            flagIcons[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }else {
                    // Without any attendance days, every active row shows green and no note check
                    // happens.
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active"))
                        {
                            flagIcons[i].setVisibility(View.VISIBLE);
                            flagIcons[i].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                        }else {
                            flagIcons[i].setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
        else {
            // Until the list is loaded, every indicator is hidden.
            for (int i = 0; i < globals.termList.size(); i++) {
                flagIcons[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    public void requestReview() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // promptReview receives the task whether or not the request succeeded.
        request.addOnCompleteListener(task -> onReviewInfoReceived(manager, task));
    }

    // Adds a new attendance day to the class at index i, then continues with the next class
    public void saveAttendanceForClasses(int i, long dateRec){
        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(i).name + "/studentList").get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete( Task<DataSnapshot> task) {
                if (task.isSuccessful()) {
                    DataSnapshot studentDataList = task.getResult();

                    DatabaseReference attendanceRef = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(i).name + "/attendanceList");
                    // The push key is generated locally. The date and every data entry of this day
                    // go under it as separate writes, not one atomic update.
                    String key = attendanceRef.push().getKey();
                    DatabaseReference attendanceDay = attendanceRef.child(key + "/date");
                    attendanceDay.setValue(dateRec);
                    for (DataSnapshot appleSnapshot2 : studentDataList.getChildren()) {
                        String sKey2 = appleSnapshot2.getKey();
                        // A stored value of exactly "a" maps to defaultAttendance. Any other value,
                        // including an empty one, maps to defaultInactiveAttendance.
                        if(appleSnapshot2.getValue().toString().equals("a")){
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + sKey2);
                            dayDetail.setValue(globals.currentClass.defaultAttendance);
                        }else{
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + sKey2);
                            dayDetail.setValue(globals.currentClass.defaultInactiveAttendance);
                        }
                    }
                    // termList is the roster of the class on screen only, so its rows go to that
                    // class's day alone, after the student rows under the same key.
                    for (int s = 0; i == globals.currentClass.selectedIndex && s < globals.termList.size(); s++) {
                        if (globals.termList.get(s).status.equals("active"))
                        {
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + globals.termList.get(s).id);
                            dayDetail.setValue(globals.currentClass.defaultAttendance);
                        }else {
                            DatabaseReference dayDetail = attendanceRef.child(key + "/data/" + globals.termList.get(s).id);
                            dayDetail.setValue(globals.currentClass.defaultInactiveAttendance);
                        }
                    }

                    // Recursion makes the classes save one after another: each class's student
                    // list is read only after the previous read finishes. If a read fails, the
                    // chain stops and later classes get no day for dateRec.
                    if(i < globals.classList.size()-1){
                        saveAttendanceForClasses(i + 1, dateRec);
                    }
                }
            }
        });
    }

    public void applyCellStyle(int i, int j, String observedValue) {
        // The color depends on the observed value and on the integer scale type of seatingList
        // entry j.
        int theCol = new GradeCalculator().getCellColor(this, observedValue, (int) globals.seatingList.get(j).maxPoints);
        // The background is reset first, because the color filter below is applied to whatever
        // drawable is current.
        cellTextViews[i][j].setBackgroundResource(R.drawable.text_cell_background);
        if(globals.currentClass.useColor) {
            cellTextViews[i][j].setTextColor(Color.WHITE);
            cellTextViews[i][j].getBackground().setColorFilter(theCol, PorterDuff.Mode.MULTIPLY);
        }else{
            cellTextViews[i][j].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.button));
            cellTextViews[i][j].getBackground().setColorFilter(ContextCompat.getColor(TeacherAidePro.this, R.color.window), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 60 and request code 1200 are the two results handled here. Any other code
        // is only passed to super.
        if (requestCode == 60) {
            if (resultCode == RESULT_OK) {
                // The notify task runs only when the result is RESULT_OK.
                new AttendanceNotifyTask().execute(new String[]{"hi", null, null});
            }
        }else if (requestCode == 1200) {
            // On Amazon devices the engine is created regardless of the voice data check result.
            if (Build.MANUFACTURER.equals("Amazon")){
                tts = new TextToSpeech(this, this);
            }else if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
            } else {
                // Any result other than CHECK_VOICE_DATA_PASS leads to the install prompt instead
                // of an engine.
                showTtsInstallPrompt();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While actions are enabled, back only leaves action mode.
        if(actionsEnabled){
            actionsEnabled = false;
            disableActions();
        }else {
            // Otherwise a confirmation dialog is shown. Only "yes" finishes the activity; "no" or
            // cancelling leaves it open.
            String confirmString = getString(R.string.confirm_close);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(confirmString).setCancelable(true)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /*================================ Activity events ================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below. Settings and display sizes are read first, the toggle group is
        // built, the layout is set, and then the views found by id are filled.
        super.onCreate(savedInstanceState);

        globals.setPurchased(autoSave);
        market = globals.getStoreName();
        // This is a one-character string for the default locale, for example "." for English and
        // "," for German.
        decimalSeparator = DecimalFormatSymbols.getInstance(Locale.getDefault())
                .getDecimalSeparator() + "";
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activityManager.getLargeMemoryClass();


        /***--------------------- read settings and default data --------------------- ***/

        prefs = getSharedPreferences("UserDB", cellCount);
        prefsEditor = prefs.edit();

        // The bundle exists only when the activity is recreated. On a fresh start both flags keep
        // their default false.
        if (savedInstanceState != null) {
            biometricAuthenticated = savedInstanceState.getBoolean("biometricIsAuthenticated");
            attendanceMode2 = savedInstanceState.getBoolean("UImode");
        }

        // This defaults to 0 when the key has never been stored.
        firstRunDialogCount = prefs.getInt("firstRunDialog", 0);

        layoutAnimation = AnimationUtils.loadAnimation
                (getApplicationContext(), 2130772009);
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in); // 2130772010
        animation = AnimationUtils.loadAnimation( getApplicationContext(), 2130772013);
        slideInAnimation = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.slide_in); // 2130772014

        ensureAppDirectories();
        // The absence option is on only for devices with telephony hardware.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            hasAbsenceOption = true;
        else
            hasAbsenceOption = false;

        calendar = Calendar.getInstance();

        scale = getResources().getDisplayMetrics().density;
        // Five dp in pixels, truncated, used as the base spacing unit for padding throughout.
        // Density 2.0 gives 10 px and 2.625 gives 13.
        selectedIndex = (int)(5*scale);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Log.e ( "TAP4,", "scale: " + scale);

        typedValue = new TypedValue();
        // This resolves the theme's borderless ripple. Only resourceId is used later, as the
        // touch-feedback background of the clickable views.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        // This is truncating division. Example: 1080 px at density 2.625 gives 411 dp (411.4
        // rounded down). These values come from getMetrics, which may leave out system bars.
        screenWidthDp = (int)((float)displayWidth/scale);
        screenHeightDp = (int)((float)displayHeight/scale);

        // Unlike getMetrics, getRealMetrics includes the area used by system decorations such as
        // the navigation bar.
        DisplayMetrics realMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);

        int realScreenWidth = (int) (realMetrics.widthPixels / scale);
        int realScreenHeight = (int) (realMetrics.heightPixels / scale);
        // The smallest side of the real size does not depend on orientation or system bars, so a
        // device gets the same type in portrait and landscape. Example: 1600×2560 px at density
        // 2.0 is 800×1280 dp, smallest side 800, so "ltablet". 1080×2340 px at 2.75 is 392 dp
        // wide, so "phone".
        int smallestWidth = realScreenWidth > realScreenHeight ? realScreenHeight : realScreenWidth;

        // Below 480 dp is "phone", 480 to 719 dp is "mtablet", and 720 dp and up is "ltablet".
        if (smallestWidth < 480) {
            deviceType = "phone";
        } else if (smallestWidth < 720) {
            deviceType = "mtablet";
        } else {
            deviceType = "ltablet";
        }

        baseTextSize = 15;

        // With single selection and selection required, at most one mode button is checked, and
        // tapping the checked button cannot uncheck it.
        modeToggleGroup = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);

        modeToggleGroup.setGravity(Gravity.CENTER);
        modeToggleGroup.setSingleSelection(true);
        modeToggleGroup.setSelectionRequired(true);

// Attendance
        MaterialButton btnAttendance = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnAttendance.setText(getString(R.string.today));
        // The group reports these view ids (1 to 4) as checkedId. They must stay distinct within
        // the group and match the ids the checked listener compares against.
        btnAttendance.setId(1);

// Assignments
        MaterialButton btnAssignments = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnAssignments.setText(getString(R.string.grades));
        btnAssignments.setId(2);

// Scores
        MaterialButton btnScores = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnScores.setText(getString(R.string.scores));
        btnScores.setId(3);

        MaterialButton btnCustom = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        btnCustom.setText(getString(R.string.new_day));
        btnCustom.setId(4);

// Add to group
        modeToggleGroup.addView(btnAttendance);
        modeToggleGroup.addView(btnAssignments);
        modeToggleGroup.addView(btnScores);
        modeToggleGroup.addView(btnCustom);

        // The current value of toggleListener is registered here. Assigning the field later does
        // not change the listener the group already holds.
        modeToggleGroup.addOnButtonCheckedListener(toggleListener);

        // Views from the layout exist only after this call; findViewById before it returns null.
        // The toggle group built above is attached to a layout view further down.
        setContentView(R.layout.activity_teacher_aide_pro);

        attendanceLayout = findViewById(R.id.main_content);
        attendanceLayout.setOrientation(LinearLayout.VERTICAL);
        attendanceLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.alt));

        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setElevation(20);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar));
// Inflate the menu
        bottomNav.inflateMenu(R.menu.bottom_navigation_menu);

        // Returning true marks the tapped item as selected. The groups and seating items always
        // return false, so they open another screen or an alert while the bar keeps its current
        // selection.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_dynamic1:
                        vibrateIfEnabled();
                        isReady = true;
                        resetToDailyView();
                        break;

                    case R.id.navigation_dynamic2:
                        vibrateIfEnabled();
                        isReady = true;
                        enterClassroomMode();
                        break;

                    case R.id.navigation_groups:
                        vibrateIfEnabled();
                        // The checks run in order: the user is verified, at least one marking
                        // period exists, then the gate below.
                        if (GlobalVar.currentClass.verified) {
                            if (GlobalVar.termList.size() > 0) {
                                // The prompt blocks only when all three hold: autoSave off, not
                                // busy, and selectedClass below 0.
                                if(!autoSave && !isBusy && GlobalVar.selectedClass < 0 ) {
                                    showSubscriptionPrompt(getString(R.string.save_select));
                                    return false;
                                }
                                Intent myIntent = new Intent(TeacherAidePro.this, GroupUI.class);
                                myIntent.putExtra("scale", scale);
                                myIntent.putExtra("deviceType", deviceType);
                                myIntent.putExtra("market", market);
                                TeacherAidePro.this.startActivity(myIntent);
                            } else {
                                showAlert(getString(R.string.classes), getString(R.string.marking_periods));
                            }
                        } else {
                            showAlert(getString(R.string.classes), getString(R.string.sign_in));
                        }
                        return false;

                    case R.id.navigation_ss:
                        vibrateIfEnabled();
                        if (GlobalVar.currentClass.verified) {
                            if (GlobalVar.classList.size() > 0) {
                                    Intent myIntent = new Intent(TeacherAidePro.this, SeatingChartNew.class);
                                    myIntent.putExtra("scale", scale);
                                    myIntent.putExtra("deviceType", deviceType);
                                    myIntent.putExtra("market", market);
                                    if (attendanceMode2)
                                        myIntent.putExtra("mode", "Attendance");
                                    else
                                        myIntent.putExtra("mode", "Grades");
                                    TeacherAidePro.this.startActivity(myIntent);
                            } else if (GlobalVar.classList.size() == 0) {
                                showManageStudentsPrompt(getString(R.string.students));
                            } else {
                                showManageStudentsPrompt(getString(R.string.ele_select));
                            }
                        } else {
                            showAlert(getString(R.string.classes), getString(R.string.sign_in));
                        }
                        return false;
                }
                return true;
            }
        });

        LinearLayout bottomNavLayout = findViewById(R.id.bottom_nav_container);
        bottomNavLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.alt));
        bottomNavLayout.setElevation(10);
        bottomNavLayout.addView(modeToggleGroup);

        contentLayout3 = findViewById(R.id.content_layout);
        contentLayout3.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout3.setLayoutParams(layoutParams);
        contentLayout3.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        contentLayout3.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        contentLayout3.setElevation(10);

        // This is 15 % of the width in px. On screens wider than 900 dp it pads the scroll view on
        // the left. The button bar below is then narrowed to the width minus twice this margin, 70
        // % of the width. Example: 2560 px gives a 384 px margin and a 1792 px bar.
        int marginLeft = (int)(displayWidth * 0.15);

        scrollView = findViewById(R.id.scroll_view);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar));
        scrollView.setClipToPadding(false);
        if(screenWidthDp > 900)
          scrollView.setPadding(marginLeft,0,0,0);
        // hide the add button while scrolling down, show it again when scrolling up
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int x, int y, int oldx, int oldy) {
                if (y - sortMode > 40) {
                    fab.hide();
                    sortMode = y;
                } else if (y - sortMode < -40) {
                    fab.show();
                    sortMode = y;
                }

            }
        });

        contentRow = new LinearLayout(this);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setBackgroundColor(ContextCompat.getColor(this, 2131099758));

        contentLayout2 = new LinearLayout(this);
        contentLayout2.setOrientation(LinearLayout.VERTICAL);
        contentLayout2.setBackgroundColor(ContextCompat.getColor(this, 2131099758));

        topScrollView = new ObservableScrollView(this);
        // Android on ChromeOS reports this system feature, and there the horizontal scrollbar is
        // hidden.
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
            topScrollView.setHorizontalScrollBarEnabled(false);

        headerContainer = new LinearLayout(this);
        headerContainer.setOrientation(LinearLayout.HORIZONTAL);
        headerContainer.setPadding(0,(selectedIndex*2),0,(selectedIndex*2));

        topScrollView.addView(headerContainer);

        bottomScrollView = new ObservableScrollView(this);
        bottomScrollView.setFillViewport(true);
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
            bottomScrollView.setHorizontalScrollBarEnabled(false);

        gridContainer = new LinearLayout(this);
        gridContainer.setOrientation(LinearLayout.VERTICAL);
        gridContainer.setBackgroundColor(ContextCompat.getColor(this, 2131099758));

       bottomScrollView.addView(gridContainer);

       contentRow.addView(contentLayout2);
       contentRow.addView(bottomScrollView);
       scrollView.addView(contentRow);

        // keep the header and the grid scrolled together
        topScrollView.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                getBottomScrollView(TeacherAidePro.this).scrollTo(x, y);
            }
        });
        bottomScrollView.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                getTopScrollView(TeacherAidePro.this).scrollTo(x, y);
            }
        });

        buttonBar = new LinearLayout(this);
        buttonBar.setOrientation(LinearLayout.VERTICAL);
        buttonBar.setBackgroundColor(ContextCompat.getColor(this, R.color.info));
        buttonBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        // Above 900 dp the bar gets a fixed width and a small elevation instead of filling its
        // parent.
        if(screenWidthDp > 900) {
            buttonBar.setElevation(5);
            LinearLayout.LayoutParams lpw = new LinearLayout.LayoutParams(
                    displayWidth - (marginLeft * 2),
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            buttonBar.setLayoutParams(lpw);
        }

        Calendar.getInstance();

        int buttonWidth = (int)(70*scale);
        int buttonHeight = LinearLayout.LayoutParams.MATCH_PARENT;

        LinearLayout.LayoutParams optionsParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
        optionsParams.gravity = Gravity.CENTER;
        LinearLayout leftOptionsContainer = new LinearLayout(this);
        leftOptionsContainer.setGravity(Gravity.CENTER);
        leftOptionsContainer.setLayoutParams(optionsParams);
        leftOptionsContainer.setPadding(0,0,0,0);

        LinearLayout iconContainer = new LinearLayout(this);
        iconContainer.setGravity(Gravity.CENTER);
        iconContainer.setBackgroundResource(R.drawable.shape_style_gradient_3);
        iconContainer.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
        iconContainer.setPadding(selectedIndex*2,selectedIndex,selectedIndex*2,selectedIndex);

        logoView = new ImageView(this);
        logoView.setPadding(0,selectedIndex/2,0,selectedIndex/2);
        logoView.setImageResource(R.drawable.ic_tap_logo);
        logoView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An index of -1 means no class is selected, and then only an alert shows. With
                // attendanceMode on, pickRandomStudent runs directly only when the stored
                // billing record's name equals the selected class's name. A null record or a
                // different name calls loadRandomCalled(true) instead.
                if(GlobalVar.currentClass.selectedIndex != -1) {
                    if(attendanceMode) {
                        TagGroup billing = GlobalVar.billing;
                        if(billing != null) {
                            if(billing.name.equals(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name )) {
                                pickRandomStudent();
                            } else
                                loadRandomCalled(true);
                        } else
                            loadRandomCalled(true);
                    } else
                        pickRandomStudent();
                } else
                    showAlert(getString(R.string.classes),getString(R.string.students));
            }
        });

        randomIcon = new ImageView(this);
        randomIcon.setPadding(selectedIndex,selectedIndex/2,0,selectedIndex/2);
        randomIcon.setImageResource(R.drawable.ic_random);
        randomIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        randomIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                randomOptions(view);
            }
        });

        iconContainer.addView(logoView);
        iconContainer.addView(randomIcon);
        leftOptionsContainer.addView(iconContainer);

        ImageView settingsIcon = new ImageView(this);
        settingsIcon.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
        settingsIcon.setImageResource(R.drawable.ic_settings);
        settingsIcon.setColorFilter(ContextCompat.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(TeacherAidePro.this, SettingsDisplayOptions.class);
                myIntent.putExtra("scale", scale);
                myIntent.putExtra("deviceType", deviceType);
                myIntent.putExtra("market", market);
                TeacherAidePro.this.startActivity(myIntent);
            }
        });

        ImageView colorToggleIcon = new ImageView(this);
        colorToggleIcon.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
        colorToggleIcon.setImageResource(R.drawable.ic_to_colors);
        colorToggleIcon.setPadding(selectedIndex*3,0,selectedIndex,0);
        colorToggleIcon.setColorFilter(ContextCompat.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);

        colorToggleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flipped flag is written with commit, which stores it synchronously, before
                // the layouts are refreshed.
                GlobalVar.currentClass.useColor = !GlobalVar.currentClass.useColor;
                prefsEditor.putBoolean("useColor", GlobalVar.currentClass.useColor);
                prefsEditor.commit();
                refreshView();
            }
        });

        int buttonBackWidth;
        int buttonCount;
        if(screenWidthDp > 460) {
            buttonBackWidth = (int)(140*scale);
            buttonCount = 7;
        } else if (screenWidthDp > 400) {
            buttonBackWidth = (int)(120*scale);
            buttonCount = 6;
        } else if (screenWidthDp > 350) {
            buttonBackWidth = (int)(120*scale);
            buttonCount = 5;
        } else {
            buttonBackWidth = (int)(90*scale);
            buttonCount = 5;
        }

        TextView spaceLabel = new TextView(this);
        spaceLabel.setText(" ");
        spaceLabel.setWidth(displayWidth - (buttonWidth*buttonCount) - buttonBackWidth
                - (displayWidth > 450 ? selectedIndex*6 : 0) );

        semesterList = new LinearLayout(this);
        semesterList.setOrientation(LinearLayout.VERTICAL);
        semesterList.setClickable(true);
        semesterList.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        semesterList.setLayoutParams(new LinearLayout.LayoutParams( buttonBackWidth,
                LinearLayout.LayoutParams.MATCH_PARENT));
        semesterList.setPadding(selectedIndex, 0, 0, 0);
        semesterList.setBackgroundResource(typedValue.resourceId);

        // The semester button stays at least 140 dp wide on screens wider than 460 dp, and 120 dp
        // otherwise. Longer names wrap to two lines and are cut with an ellipsis.
        int buttonBackWidth2 = (screenWidthDp > 460 ? (int)(140*scale) : (int)(120*scale));

        semesterButton = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        semesterButton.setBackgroundColor(Color.TRANSPARENT);
        semesterButton.setTextColor(ContextCompat.getColor(this, R.color.primary_dark));
        semesterButton.setPadding(selectedIndex, 0, selectedIndex, 0);
        semesterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        semesterButton.setMaxLines(2);
        semesterButton.setEllipsize(TextUtils.TruncateAt.END);
        semesterButton.setMinWidth(buttonBackWidth2);

        semesterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                // The pickers open only for a verified user; otherwise an alert is shown.
                if (GlobalVar.currentClass.verified) {
                    selectSemesterPopup(semesterList);
                } else {
                    showAlert(getString(R.string.classes), getString(2131886978));
                }
            }
        });

        semesterList.addView(semesterButton);

        ImageView backButton = new ImageView(this);
        backButton.setImageDrawable(getDrawable(R.drawable.ic_list_popup));
        backButton.setColorFilter(ContextCompat.getColor(this, R.color.secondary_darkest), PorterDuff.Mode.MULTIPLY);

        assignmentPanel = new LinearLayout(this);
        assignmentPanel.setOrientation(LinearLayout.VERTICAL);
        attendancePanel = new LinearLayout(this);
        attendancePanel.setOrientation(LinearLayout.HORIZONTAL);
        attendancePanel.setGravity(Gravity.CENTER);
        attendancePanel.setClickable(true);
        attendancePanel.setBackgroundResource(typedValue.resourceId);
        attendancePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                showSortMenu(attendancePanel);
            }
        });
        photosContainer = new LinearLayout(this);
        photosContainer.setOrientation(LinearLayout.VERTICAL);
        photosContainer.setPadding(selectedIndex, 0, selectedIndex, 0);

        gradeContainer = new LinearLayout(this);
        gradeContainer.setOrientation(LinearLayout.HORIZONTAL);
        gradeContainer.setGravity(Gravity.CENTER);
        gradeContainer.setClickable(true);
        gradeContainer.setBackgroundResource(typedValue.resourceId);

        assignmentSortContainer = new LinearLayout(this);
        assignmentSortContainer.setOrientation(LinearLayout.VERTICAL);
        assignmentSortContainer.setGravity(Gravity.CENTER);

        assignmentSortButton = new LinearLayout(this);
        assignmentSortButton.setOrientation(LinearLayout.HORIZONTAL);
        assignmentSortButton.setGravity(Gravity.CENTER);
        assignmentSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                showSortAssignmentMenu(assignmentSortButton);
            }
        });

        ImageView assignmentMenu = new ImageView(this);
        assignmentMenu.setImageDrawable(getDrawable(R.drawable.ic_shuffle));
        assignmentMenu.setColorFilter(ContextCompat.getColor(this, R.color.secondary_darkest), PorterDuff.Mode.MULTIPLY);

        assignmentSortButton.addView(assignmentMenu);

        assignmentPanel.addView(attendancePanel);
        attendancePanel.addView(backButton);

        actionButton = new Button(this);
        actionButton.setText(getString(R.string.enter_notes).toUpperCase());
        actionButton.setTextSize(14);
        actionButton.setTypeface(null, Typeface.BOLD);
        actionButton.setTextColor(ContextCompat.getColor(this, R.color.secondary_lightest));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmationDialog();
            }
        });
        bannerImage = new ImageView(this);
        bannerImage.setImageResource(R.drawable.ic_picture_banner );
        bannerImage.setColorFilter(ContextCompat.getColor(this, R.color.secondary_darkest), PorterDuff.Mode.MULTIPLY);

        gradeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateIfEnabled();
                if (GlobalVar.classList.size() > 0) {
                    Intent myIntent = new Intent(TeacherAidePro.this, StudentPhotos.class);
                    myIntent.putExtra("scale", scale);
                    myIntent.putExtra("deviceType", deviceType);
                    TeacherAidePro.this.startActivity(myIntent);
                } else {
                    showManageStudentsPrompt(getString(R.string.students));
                }
            }
        });

        gradeContainer.addView(bannerImage);
        photosContainer.addView(gradeContainer);

        assignmentSortContainer.addView(assignmentSortButton);

        contentRoot = new LinearLayout(this);
        contentRoot.setGravity(Gravity.BOTTOM);

        bottomLayoutK = new LinearLayout(this);
        bottomLayoutK.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout3.addView(contentRoot);
        contentLayout3.addView(topScrollView);

        headerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setGravity(Gravity.START);
        headerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.normal));
        headerLayout.setElevation(10);

        // This overwrites any attendanceMode restored from the saved state above. The stored
        // "UIStatus" preference, true when absent, decides the starting mode.
        attendanceMode2 = prefs.getBoolean("UIStatus", true);

        int headerTextSize = baseTextSize - 1;

        // the view tags (1000/2000/3000 + row) let the shared listeners find the row
        for (int i = 0; i < 200; i++) {

            // Every row array is written for indices 0 to 199, so each one must hold at least 200
            // entries.
            cardLayouts[i] = new LinearLayout(this);
            cardLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            cardLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            cardLayouts[i].setBackgroundResource(R.drawable.shape_circle_small_yellow);

            studentLabels[i] = new TextView(this);
            studentLabels[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            studentLabels[i].setPadding(4,selectedIndex*2,selectedIndex,0);
            studentLabels[i].setSingleLine(true);
            studentLabels[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            studentLabels[i].setTextColor(ContextCompat.getColor(this, R.color.primary_darkest));
            studentLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerTextSize);
            studentLabels[i].setEllipsize(TextUtils.TruncateAt.END);

            studentInfoViews[i] = new TextView(this);
            studentInfoViews[i].setPadding(selectedIndex*2,0,0,0);
            studentInfoViews[i].setSingleLine(true);
            studentInfoViews[i].setGravity(Gravity.START);
            studentInfoViews[i].setTextColor(ContextCompat.getColor(this, R.color.secondary_lightest));
            studentInfoViews[i].setTextColor(Color.rgb(70, 70, 70));
            studentInfoViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 4);
            studentInfoViews[i].setEllipsize(TextUtils.TruncateAt.END);

            studentNumberViews[i] = new TextView(this);
            studentNumberViews[i].setPadding(selectedIndex,0,0,0);
            studentNumberViews[i].setSingleLine(true);
            studentNumberViews[i].setGravity(Gravity.END);
            studentNumberViews[i].setTextColor(ContextCompat.getColor(this, R.color.secondary_lightest));
            studentNumberViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 4);
            studentNumberViews[i].setEllipsize(TextUtils.TruncateAt.END);

            flagIcons[i] = new ImageView(this);
            flagIcons[i].setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
            // flagIcons and checkIcons share the base 3000 + row, cardFrames use 1000 + row
            // and studentNameLayouts use 2000 + row. Row 7 gives 1007, 2007 and 3007. The bases are
            // 1000 apart, so tags of different kinds cannot collide while there are fewer than
            // 1000 rows.
            flagIcons[i].setTag(3000+i);
            flagIcons[i].setClickable(true);
            flagIcons[i].setBackgroundResource(typedValue.resourceId);
            flagIcons[i].setImageDrawable(getDrawable(R.drawable.ic_list_more));
            flagIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
            // INVISIBLE keeps the icon's space, so showing it later does not shift the column
            // label.
            flagIcons[i].setVisibility(View.INVISIBLE);
            flagIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handMenuPopup(v);
                }
            });

            // This local headerContainer shadows the field of the same name for the rest of the
            // loop body. It holds only this row's menu icon and column label; the field is not
            // touched here.
            LinearLayout headerContainer = new LinearLayout( this );
            headerContainer.setOrientation(LinearLayout.HORIZONTAL);
            headerContainer.addView(flagIcons[i]);
            headerContainer.addView(studentNumberViews[i]);

            studentNameLayouts[i] = new LinearLayout(this);
            studentNameLayouts[i].setOrientation(LinearLayout.VERTICAL);
            studentNameLayouts[i].setTag(i+2000);
            studentNameLayouts[i].setOnClickListener( studentClickListener );
            studentNameLayouts[i].setClickable(true);
            studentNameLayouts[i].setBackgroundResource(typedValue.resourceId);
            studentNameLayouts[i].addView(studentLabels[i]);

            LinearLayout labelContainer = new LinearLayout(this);
            labelContainer.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout labelColumn = new LinearLayout(this);
            labelColumn.setOrientation(LinearLayout.VERTICAL);

            labelColumn.addView( studentInfoViews[i] );
            labelColumn.addView(headerContainer);

            studentRowLayouts[i] = new LinearLayout(this);
            studentRowLayouts[i].setOrientation(LinearLayout.VERTICAL);
            studentRowLayouts[i].setPadding(selectedIndex,0,selectedIndex,0);

            cardFrames[i] = new FrameLayout(this);
            cardFrames[i].setTag(1000+i);
            cardFrames[i].setOnClickListener(frameClickListener);

            cardIcons[i] = new ImageView(this);

            cardLabels[i] = new TextView(this);
            cardLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize+2);
            cardLabels[i].setTextColor(Color.WHITE);
            cardLabels[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
            cardLabels[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // FrameLayout draws children in the order they are added, so the icon must be added
            // before the count text.
            cardFrames[i].addView(cardIcons[i]); // icon background
            cardFrames[i].addView(cardLabels[i]); // text drawn over the icon

            studentRowLayouts[i].addView(cardFrames[i]);

            checkIcons[i] = new ImageView(this);
            checkIcons[i].setPadding(selectedIndex*2,selectedIndex*2,selectedIndex*2,selectedIndex*2);
            checkIcons[i].setTag(3000+i);
            checkIcons[i].setClickable(true);
            checkIcons[i].setBackgroundResource(typedValue.resourceId);
            checkIcons[i].setImageDrawable(getDrawable(R.drawable.ic_clear));
            checkIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.primary_dark), PorterDuff.Mode.MULTIPLY);
            checkIcons[i].setOnClickListener(rowClickListener);

            labelContainer.addView(labelColumn);
            labelContainer.addView(checkIcons[i]);
            studentNameLayouts[i].addView(labelContainer);

            columnLayouts2[i] = new LinearLayout( this );
            columnLayouts2[i].setGravity(Gravity.CENTER);
            // Above 500 dp the row's children lay out side by side; at 500 dp and below they are
            // stacked.
            if(screenWidthDp > 500)
                columnLayouts2[i].setOrientation(LinearLayout.HORIZONTAL);
            else
                columnLayouts2[i].setOrientation(LinearLayout.VERTICAL);
            columnLayouts2[i].addView(studentNameLayouts[i]);
        }

        // These run after the loop, so all 200 row slots exist by then.
        applyLayoutSizes();
        createStudentRows();

        classNameView = new MaterialButton(this);
        classNameView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 15);
        classNameView.setMaxLines(2);
        classNameView.setTextColor(Color.WHITE);
        classNameView.setBackgroundResource(R.drawable.ic_etch_semester);
        Drawable drawableGateway = classNameView.getBackground();
        drawableGateway.setColorFilter(ContextCompat.getColor(this, R.color.primary_dark),  PorterDuff.Mode.MULTIPLY);
        classNameView.setGravity(Gravity.CENTER);

        classSubtitle = new TextView(this);
        classSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        classSubtitle.setTextColor(ContextCompat.getColor(this, 2131099766));
        classSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout classContainer = new LinearLayout(this);
        classContainer.setOrientation(LinearLayout.VERTICAL);
        classContainer.setGravity(Gravity.CENTER);
        classContainer.setPadding(selectedIndex,0,selectedIndex,0);
        classContainer.setClickable(true);
        classContainer.setBackgroundResource(typedValue.resourceId);

        boolean isPhone = deviceType.equals("phone");
        classNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVar.currentClass.verified) {
                    selectClassPopup(classContainer);
                } else {
                    showAlert(getString(R.string.classes), getString(2131886978));
                }
            }
        });

        classContainer.addView(classNameView);
        classContainer.addView(classSubtitle);

        LinearLayout rightOptionsContainer = new LinearLayout(this);
        rightOptionsContainer.setOrientation(LinearLayout.HORIZONTAL);
        rightOptionsContainer.setGravity(Gravity.CENTER);
        rightOptionsContainer.addView(leftOptionsContainer);
        rightOptionsContainer.addView(settingsIcon);
        // The colour toggle is added only on screens wider than 700 dp.
        if(screenWidthDp > 700)
            rightOptionsContainer.addView(colorToggleIcon);

        int scaleCustom = (int)((float)2 * scale);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        params4.setMargins(scaleCustom, 0, scaleCustom, 0);

       // With MATCH_PARENT widths, LinearLayout takes the overflow back by weight, so a larger
       // weight gets a smaller share. Each child starts at the full width w and loses 2w·weight/8.
       // That leaves semesterList and rightOptionsContainer w/4 each and the class container w/2.
       LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f);

        footerLayout = findViewById(R.id.bottom_nav_bar);
        footerLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.alt));
        footerLayout.setOrientation(LinearLayout.HORIZONTAL);
        footerLayout.setGravity( Gravity.CENTER_VERTICAL);

        // This centres the footer content in a 900 dp band. The halving is integer division in dp,
        // done before scaling. Example: 1280 dp at density 2 gives 380/2 = 190 dp, which is 380 px
        // on each side. An odd excess such as 1281 dp loses the half dp.
        if(screenWidthDp > 900) {
            int paddingSpace = (int)(((screenWidthDp - 900)/2)*scale);
            footerLayout.setPadding(paddingSpace,0,paddingSpace,selectedIndex/2);
        } else
            footerLayout.setPadding(0,0,0,selectedIndex);

        footerLayout.addView(semesterList, params2);
        footerLayout.addView(classContainer, params1);
        footerLayout.addView(rightOptionsContainer, params2);

            toolbar = findViewById(R.id.main_toolbar);
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.alt));
            setSupportActionBar(toolbar);
            // After setSupportActionBar, getSupportActionBar returns the toolbar set just above.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // display back button
            getSupportActionBar().setTitle(""); // no title

        // dark status bar icons in day mode
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.alt));

        ((LinearLayout) findViewById(R.id.content_returned)).setBackgroundColor(ContextCompat.getColor(this, R.color.primary_light));

        // check for text to speech
        Intent intent = new Intent();
        intent.setAction(android.speech.tts.TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        try {
            startActivityForResult(intent, 1200);
        } catch (ActivityNotFoundException e) {
        }

        actionBar = new LinearLayout(this);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        if(screenWidthDp > 720)
            actionBar.setPadding(selectedIndex,selectedIndex,selectedIndex*5,selectedIndex*6);
        else
            actionBar.setPadding(selectedIndex,selectedIndex,selectedIndex*3,selectedIndex*3);

        actionBar.setClipToPadding(false);
        actionBar.setClipChildren(false);

        // Every insets change for the action bar is routed through applyBottomInset, and its
        // result is what the view receives.
        ViewCompat.setOnApplyWindowInsetsListener(actionBar, (v, insets) -> applyBottomInsets(v, insets));

        fab = new FloatingActionButton(this);
        Drawable icon = getDrawable(R.drawable.ic_add);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.secondary_dark)));
        icon.setColorFilter(ContextCompat.getColor(this, R.color.primary_lightest), PorterDuff.Mode.MULTIPLY);
        fab.setImageDrawable(icon);

        fab.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (GlobalVar.currentClass.verified) {
                    if(attendanceMode2) {
                        // In attendance mode the add button opens the options menu only while
                        // there are at most five terms. With six or more it goes straight to
                        // adding an assignment. In the other mode it always opens the menu.
                        if (GlobalVar.termList.size() <= 5) {
                            showOptionsMenu();
                        } else {
                            onAddAssignmentClicked();
                        }
                    } else {
                        showOptionsMenu();
                    }
                } else {
                    showAlert(getString(R.string.classes), getString(2131886978));
                }
            }
        });

        statusText = new TextView( this );
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusText.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        statusText.setTextColor(ContextCompat.getColor(this, R.color.primary_darkest));
        statusText.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);
        // Because the text is not clickable, a tap on it falls through to actionBar, whose
        // listener toggles attendance.
        statusText.setClickable(false);

        actionBar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toggleAttendance();
            }
        });

        TextView textLabel = new TextView(this);
        textLabel.setText("");
        textLabel.setPadding(0, 0, selectedIndex*5 , 0);

        actionBar.addView(statusText);
        actionBar.addView(textLabel);
        actionBar.addView(fab);

        LinearLayout actionButtonLayout = new LinearLayout(this);
        actionButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionButtonLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        actionButtonLayout.addView(actionBar);
        actionButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        actionColumn = findViewById(R.id.action_column);
        actionColumn.setOrientation(LinearLayout.VERTICAL);
        actionColumn.setGravity(Gravity.BOTTOM | Gravity.END);
        actionColumn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                if(actionsEnabled)
                    disableActions();
            }
        });
        // This must come after setOnClickListener, which marks the view clickable again. The
        // column starts out not consuming taps.
        actionColumn.setClickable(false);

        assignmentLayout = new LinearLayout(this);
        assignmentLayout.setOrientation(LinearLayout.HORIZONTAL);
        assignmentLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        if(screenWidthDp > 720)
            assignmentLayout.setPadding(selectedIndex,0,selectedIndex*6,selectedIndex*3);
        else
            assignmentLayout.setPadding(selectedIndex,0,selectedIndex*4,selectedIndex*3);
        assignmentLayout.setClipToPadding(false);
        assignmentLayout.setClipChildren(false);
        assignmentLayout.setClickable(false);

        assignmentLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                importAssignments();
            }
        });

        classroomLayout = new LinearLayout(this);
        classroomLayout.setOrientation(LinearLayout.HORIZONTAL);
        classroomLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        classroomLayout.addView(assignmentLayout);

        FloatingActionButton centeredFAB = new FloatingActionButton(this);
        centeredFAB.setSize(FloatingActionButton.SIZE_MINI);
        Drawable iconCA = getDrawable(R.drawable.ic_describe);

        iconCA.setColorFilter(ContextCompat.getColor(this, R.color.secondary_lightest), PorterDuff.Mode.MULTIPLY);
        centeredFAB.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.smaller_banner)));
        centeredFAB.setImageDrawable(iconCA);
        // The button is not clickable, so a tap on it is not consumed and reaches the row's
        // importAssignments listener.
        centeredFAB.setClickable(false);

        gradesLabel = new TextView( this );
        gradesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        gradesLabel.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        gradesLabel.setTextColor(ContextCompat.getColor(this, R.color.primary_darkest));
        gradesLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        gradesLabel.setText(getString(R.string.grade_in));
        gradesLabel.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);

        TextView spaceCA = new TextView(this);
        spaceCA.setText("");
        spaceCA.setPadding(0, 0, selectedIndex*6 , 0);

        assignmentLayout.addView(gradesLabel);
        assignmentLayout.addView(spaceCA);
        assignmentLayout.addView(centeredFAB);

        assignmentRow = new LinearLayout(this);
        assignmentRow.setOrientation(LinearLayout.HORIZONTAL);
        assignmentRow.setGravity(Gravity.CENTER_VERTICAL);
        if(screenWidthDp > 720)
            assignmentRow.setPadding(selectedIndex,0,selectedIndex*6,selectedIndex*3);
        else
            assignmentRow.setPadding(selectedIndex,0,selectedIndex*4,selectedIndex*3);
        assignmentRow.setClipToPadding(false);
        assignmentRow.setClipChildren(false);
        assignmentRow.setClickable(false);

        assignmentRow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                openStudentList();
            }
        });

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        contentLayout.addView(assignmentRow);

        FloatingActionButton centeredFAB2 = new FloatingActionButton(this);
        Drawable iconCA2 = getDrawable(R.drawable.ic_seating);

        iconCA2.setColorFilter(ContextCompat.getColor(this, R.color.secondary_lightest), PorterDuff.Mode.MULTIPLY);
        centeredFAB2.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.smaller_banner)));
        centeredFAB2.setImageDrawable(iconCA2);
        centeredFAB2.setSize(FloatingActionButton.SIZE_MINI);
        // The button is not clickable, so a tap on it is not consumed and reaches the row's
        // openStudentList listener.
        centeredFAB2.setClickable(false);

        assignmentLabel = new TextView( this );
        assignmentLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        assignmentLabel.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
        assignmentLabel.setTextColor(ContextCompat.getColor(this, R.color.primary_darkest));
        assignmentLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        assignmentLabel.setText(getString(R.string.reassign));
        assignmentLabel.setPadding(selectedIndex,selectedIndex,selectedIndex,selectedIndex);

        TextView spaceCA2 = new TextView(this);
        spaceCA2.setText("");
        spaceCA2.setPadding(0, 0, selectedIndex*6 , 0);

        assignmentRow.addView(assignmentLabel);
        assignmentRow.addView(spaceCA2);
        assignmentRow.addView(centeredFAB2);

        // Child order sets the stack from top to bottom: the importAssignments row, the
        // openStudentList row, then the add-button bar at the bottom edge.
        actionColumn.addView(classroomLayout);
        actionColumn.addView(contentLayout);
        actionColumn.addView(actionButtonLayout);

        // This sets the starting state. The status text takes no space (GONE). The two upper rows
        // are INVISIBLE and keep their space, so showing them later does not move the add-button
        // row.
        statusText.setVisibility(View.GONE);

        contentLayout.setVisibility(View.INVISIBLE);
        classroomLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Den Text-to-Speech Dienst sauber beenden, um den Speicher freizugeben
        if (tts != null) {
            // stop() ends speech in progress and shutdown() releases the engine. After this, tts
            // must not be used. It is null if it was never created.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves the engine's language unchanged.
        if (status == TextToSpeech.SUCCESS) {
            // The device locale is tried first. When it is missing or unsupported, US English is
            // used. Otherwise the default voice's own locale is applied, which can be narrower
            // than the device locale.
            try {
                // 1. Standard-Lokale (Gerätesprache) versuchen
                int result = tts.setLanguage(Locale.getDefault());

                // 2. Falls die Sprache nicht unterstützt wird (nur wenn explizit ein Fehler auftritt)
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Versuche Englisch als Notfall-Fallback
                    tts.setLanguage(Locale.US);
                } else {
                    // Präzisere Lokale der Standardstimme setzen
                    tts.setLanguage(tts.getDefaultVoice().getLocale());
                }
            } catch (Exception e) {
                // Letzter Ausweg bei kritischen Fehlern: Fallback auf US
                try {
                    // Reached when setLanguage or getDefaultVoice throws. Any further exception is
                    // swallowed so initialisation never crashes the activity.
                    tts.setLanguage(Locale.US);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Most entries open their screen only when at least one class is loaded. Otherwise the
            // user is prompted to import a class.
            case R.id.grade_analysis: {
                vibrateIfEnabled();
                if (GlobalVar.classList.size() > 0) {
                    Intent h = new Intent(TeacherAidePro.this, Charts.class);
                    h.putExtra("scale", scale);
                    h.putExtra("deviceType", deviceType);
                    h.putExtra("market", market);
                    // The mode extra follows attendanceMode2, which is also saved in instance
                    // state as "UImode".
                    if (attendanceMode2) {
                        h.putExtra("mode", "Attendance");
                        prefsEditor.putString("chartsMode", "Attendance");
                    } else {
                        h.putExtra("mode", "Assignments");
                        prefsEditor.putString("chartsMode", "Assignments");
                    }
                    startActivity(h);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }
            case R.id.show_at_risk_students: {
                Intent i = new Intent(TeacherAidePro.this, AtRiskStudents.class);
                i.putExtra("scale", scale);
                i.putExtra("deviceType", deviceType);
                if (attendanceMode2) {
                    i.putExtra("mode", "Attendance");
                } else {
                    i.putExtra("mode", "Grades");
                }
                startActivity(i);
            }
            break;

            case R.id.about: {
                Uri website = Uri.parse("http://www.app-site.example/teacheraide.html");
                startActivity(new Intent("android.intent.action.VIEW", website));
                break;
            }

            case R.id.share: {
                shareApp();
                break;
            }

            case R.id.rate: {
                Uri app;
                // Only the exact value "Google" opens the Play Store. Every other market value,
                // including the initial "", opens the Amazon store URI.
                if (market.equals("Google")) {
                    app = Uri.parse("market://details?id=com.apps.ips.teacheraidepro4");
                } else {
                    app = Uri.parse("amzn://apps/android?p=com.apps.ips.teacheraidepro4");
                }
                startActivity(new Intent("android.intent.action.VIEW", app));
                break;
            }
            case R.id.requestFeature: {
                Uri form = Uri.parse("https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform");
                startActivity(new Intent("android.intent.action.VIEW", form));
                break;
            }
            case R.id.print_units: {
                vibrateIfEnabled();
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, PDFTextReports.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }


            case R.id.bulk_messaging: {
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, BulkMessaging.class);
                    i.putExtra("periodNum", 20);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.combine_term_grades: {
                if (GlobalVar.classList.size() > 0) {
                    Intent j = new Intent(TeacherAidePro.this, CombineTermGrades.class);
                    j.putExtra("scale", scale);
                    j.putExtra("deviceType", deviceType);
                    startActivity(j);
                } else {
                    showAlert(getString(R.string.warning), getString(R.string.gradeMessage));
                }
                break;
            }
            case R.id.connect: {
                // A non-negative selectedClass picks the instant-session message. A negative one
                // picks the daily-subscription message.
                if (GlobalVar.selectedClass >= 0) {
                    showSubscriptionPrompt(getString(R.string.oneDay) + "\n" + getString(R.string.instantSession));
                } else {
                    showSubscriptionPrompt(getString(R.string.oneDay) + "\n" + getString(R.string.dailySubscription));
                }
                break;
            }
            case R.id.set_grade_scale: {
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, GradeScale.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.calendarOptions: {
                if (GlobalVar.classList.size() > 0) {
                    calendarOptionsPopup(findViewById(R.id.calendarOptions));
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.message: {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.teacherAide));
                email.setType("plain/text");
                startActivity(Intent.createChooser(email, getString(R.string.send)));
                break;
            }
            case R.id.manage_student_list: {
                Intent i = new Intent(TeacherAidePro.this, ManageStudentList.class);
                i.putExtra("deviceType", deviceType);
                i.putExtra("market", market);
                startActivity(i);
                break;
            }
            case R.id.otherApps: {
                Intent i = new Intent(TeacherAidePro.this, OtherApps.class);
                i.putExtra("market", market);
                i.putExtra("deviceType", deviceType);
                startActivity(i);
                break;
            }
            case R.id.set_student_weighting: {
                if (GlobalVar.classList.size() > 0) {
                    Intent a = new Intent(TeacherAidePro.this, CategoriesAndWeightingNew.class);
                    a.putExtra("scale", scale);
                    a.putExtra("deviceType", deviceType);
                    startActivity(a);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }
            case R.id.print_report_card: {
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, PDFSubstituteReports.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.settings: {
                Intent j = new Intent(TeacherAidePro.this, Settings2.class);
                j.putExtra("scale", scale);
                j.putExtra("deviceType", deviceType);
                j.putExtra("market", market);
                startActivity(j);
                break;
            }

            case R.id.video_help: {
                // Ignored while a sync is running.
                if (!isSyncing) showHelpOverlay();
                break;
            }

            case R.id.show_updates: {
                Intent i = new Intent(TeacherAidePro.this, WhatsNew.class);
                i.putExtra("firstRunNumber", textSize);
                i.putExtra("deviceType", deviceType);
                i.putExtra("scale", scale);
                i.putExtra("market", market);
                startActivity(i);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem log_in = menu.findItem(R.id.no_signal);
        MenuItem video_help = menu.findItem(R.id.video_help);
        MenuItem proceedButton = menu.findItem(R.id.connect);
        MenuItem calendar_options = menu.findItem(R.id.calendarOptions);
        MenuItem manage_students = menu.findItem(R.id.manage_student_list);
        MenuItem settings = menu.findItem(R.id.settings);

        // When connected, the connect item shows the remaining days or a purchase offer. When
        // offline, only the connection item is shown and most other items are hidden.
        if (GlobalVar.currentClass.connected) {

            log_in.setVisible(false);
            proceedButton.setVisible(false);


            // The day count or purchase offer is shown only when isBusy is false, i.e. without an
            // active Premium entitlement, and autoSave is off.
            if (!isBusy && !autoSave) {
                if (GlobalVar.selectedClass >= 0) {
                    // Values above 15 hide the item. Values 0..15 show as "<n> days", e.g. 3
                    // becomes "3 days". Negative values show the purchase offer.
                    if (GlobalVar.selectedClass > 15) {
                        proceedButton.setVisible(false);
                    } else {
                        proceedButton.setVisible(true);
                        String lengthOfSessionString;
                        lengthOfSessionString = GlobalVar.selectedClass + " days";
                        SpannableString spanString = new SpannableString(lengthOfSessionString);
                        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.time_remaining)), 0, spanString.length(), 0);
                        proceedButton.setTitle(spanString);
                    }
                } else {
                    proceedButton.setVisible(true);
                    String bought;
                    bought = getString(R.string.buy_daily);
                    SpannableString spanString = new SpannableString(bought);
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.session_not_started)), 0, spanString.length(), 0);
                    proceedButton.setTitle(spanString);
                }
            }

            // MULTIPLY tints the existing icon colours with the active colour rather than
            // replacing them.
            calendar_options.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorActiveDrawables), PorterDuff.Mode.MULTIPLY);
            manage_students.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorActiveDrawables), PorterDuff.Mode.MULTIPLY);
            video_help.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorActiveDrawables), PorterDuff.Mode.MULTIPLY);

        } else {

            log_in.setVisible(true);

            String connect;
            connect = getString(R.string.checkConnection);
            SpannableString spanString = new SpannableString(connect);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.connecting)), 0, spanString.length(), 0);
            log_in.setTitle(spanString);
            settings.setVisible(false);
            proceedButton.setVisible(false);
            video_help.setVisible(false);
            calendar_options.setVisible(false);
            manage_students.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The expire date is fetched here only while offline with a signed-in user.
        if (auth.getCurrentUser() != null) {
            if (!GlobalVar.currentClass.connected) {
                loadExpireDate();
            }
        }

        // Widths of 600dp and more use the mode toggle group in place of the bottom navigation.
        // onStart applies the same rule, so both must change together.
        if (screenWidthDp >= 600) {
            bottomNav.setVisibility(View.GONE);
            modeToggleGroup.setVisibility(View.VISIBLE);
        } else {
            bottomNav.setVisibility(View.VISIBLE);
            modeToggleGroup.setVisibility(View.GONE);
        }

        // The flag is set before BiometricAuthentication is started. When this activity resumes
        // again, onResume does not launch the prompt a second time.
        if (!biometricAuthenticated && prefs.getBoolean("useFingerPrint", false)) {
            BiometricManager bm = BiometricManager.from(this);
            // Only devices that report BIOMETRIC_SUCCESS are prompted. On other devices the
            // preference is silently ignored.
            if (bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                biometricAuthenticated = true;
                Intent i = new Intent(TeacherAidePro.this, BiometricAuthentication.class);
                i.putExtra("scale", scale);
                startActivity(i);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match whatever reads the saved state back.
        super.onSaveInstanceState(outState);
        outState.putBoolean("biometricIsAuthenticated", biometricAuthenticated);
        outState.putBoolean("UImode", attendanceMode2);
    }

    @Override
    public void onStart() {
        super.onStart();
        final GlobalVar globals = (GlobalVar) getApplicationContext();

        if (screenWidthDp >= 600) {
            bottomNav.setVisibility(View.GONE);
            modeToggleGroup.setVisibility(View.VISIBLE);
        } else {
            bottomNav.setVisibility(View.VISIBLE);
            modeToggleGroup.setVisibility(View.GONE);
        }

        auth = FirebaseAuth.getInstance();
        // Without a signed-in user, the screen hands off to SignIn and skips all database,
        // purchase and credential setup.
        if (auth.getCurrentUser() == null) {
            Intent i = new Intent(TeacherAidePro.this, SignIn.class);
            i.putExtra("market", market);
            startActivity(i);
        } else {
            // Ties the RevenueCat app user to the Firebase uid. Purchases then follow the
            // signed-in account, and the call is skipped when they already match. Any login result
            // or error is discarded.
            if (!Purchases.getSharedInstance().getAppUserID().equals(auth.getUid())) {
                String uid = auth.getUid();
                // getUid() can return null, and logIn needs a non-null id. This throws
                // NullPointerException rather than passing null on.
                Objects.requireNonNull(uid);
                Purchases.getSharedInstance().logIn(uid, new LogInCallback() {
                    @Override
                    public void onReceived(CustomerInfo customerInfo, boolean b) {
                    }

                    @Override
                    public void onError(PurchasesError purchasesError) {
                    }
                });
            }
            //connection
            database = FirebaseDatabase.getInstance();
            // ".info/connected" is the Realtime Database path that reports this client's own
            // connection state, not data stored on the server.
            DatabaseReference connectedRef = database.getReference(".info/connected");
            connectedRef.addValueEventListener(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // Boolean.TRUE.equals treats a missing or null value as disconnected.
                            boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                            if (connected) {
                                Log.d("TAP4", "connected");
                                GlobalVar.currentClass.connected = true;
                            } else {
                                Log.d("TAP4", "not connected");
                                GlobalVar.currentClass.connected = false;
                            }
                            // Rebuilds the menu so onPrepareOptionsMenu applies the new connected
                            // state.
                            TeacherAidePro.this.invalidateOptionsMenu();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            Log.w("TAP4", "Listener was cancelled");
                        }
                    });

            semesterId = prefs.getString("savedSemesterId", "");
            classId = prefs.getString("savedClassId", "");

            // The entitlement check runs in a callback. isBusy and the subscribed flag change only
            // when it answers, and an error leaves both unchanged.
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {

                    // A missing "Premium" entitlement counts the same as an inactive one: not
                    // subscribed.
                    if (customerInfo.getEntitlements().get("Premium") != null) {
                        if (customerInfo.getEntitlements().get("Premium").isActive()) {
                            globals.setSubscribed(Boolean.TRUE);
                            isBusy = true;
                        } else {
                            globals.setSubscribed(Boolean.FALSE);
                            isBusy = false;
                        }
                    } else {
                        globals.setSubscribed(Boolean.FALSE);
                        isBusy = false;
                    }
                }

                @Override
                public void onError(PurchasesError error) {
                }
            });

            if (isBusy) {

                // -100 is the "never stored" marker. The first time through, the current time is
                // stored and no review is requested.
                long lastReviewPromptTime = prefs.getLong("lastReviewPromptMS", -100);
                long today;
                long diff;

                today = System.currentTimeMillis();
                if (lastReviewPromptTime == -100) {
                    prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis()); // we test this as -100 next time
                    // commit() writes synchronously, so the stored time is on disk before the rest
                    // of onStart continues.
                    prefsEditor.commit();
                } else {
                    // The difference is in whole days, e.g. 61 days = 5,270,400,000 ms /
                    // 86,400,000 = 61. That is more than 60, so a review is requested. At 60 days
                    // or fewer, nothing happens.
                    diff = (today - lastReviewPromptTime) / (1000 * 60 * 60 * 24);

                    // Review requests are made only for the Google market.
                    if (diff > 60 && market.equals("Google")) {
                        requestReview();
                    }
                }
            }


            //PREP GMAIL SERVICE
            gmailCredential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(gmailScopes))
                    .setBackOff(new ExponentialBackOff());

            classroomCredential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(CLASSROOM_SCOPES))
                    .setBackOff(new ExponentialBackOff());

            setupAccountServices();

            invalidateOptionsMenu();
            loadExpireDate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (databaseReference != null) {
            if (classListener != null) {
                databaseReference.removeEventListener(classListener);
            }
        }
        if (assignmentsQuery != null) {
            if (assignmentsListener != null) {
                // Each listener is removed only from the query or reference it was registered on.
                // Both must be non-null, because either may not have been set up yet.
                assignmentsQuery.removeEventListener(assignmentsListener);
            }
        }
        if (categoriesQuery != null) {
            if (assignmentListener != null) {
                categoriesQuery.removeEventListener(assignmentListener);
            }
        }
        if (classRootRef != null) {
            if (assignmentListener2 != null) {
                classRootRef.removeEventListener(assignmentListener2);
            }
        }
        if (assignmentQuery != null) {
            if (attendanceListener != null) {
                assignmentQuery.removeEventListener(attendanceListener);
            }
        }
        if (assignmentQuery2 != null) {
            if (assignmentListener3 != null) {
                assignmentQuery2.removeEventListener(assignmentListener3);
            }
        }
        if (courseRef != null) {
            if (settingsListener != null) {
                courseRef.removeEventListener(settingsListener);
            }
        }
    }

    public void pickRandomStudent() {

        // Each candidate is a five-element list: [id, firstName, preferredName, lastName, language
        // as text]. Later code reads these by index 0..4, so the order must stay the same in all
        // four builders.
        List<List<String>> studentList = new ArrayList<>();
        List<List<String>> lo;
        boolean absent;
        String tempId;
        int cc = 0;

        // When attendance history exists, the last entry is treated as the latest day and used to
        // look up each student's id for the excused-note check. Without history, every active
        // student is a candidate.
        if (GlobalVar.attendanceList.size() > 0) {
            // The index of the latest attendance entry. This is safe only because of the size() >
            // 0 check above.
            int c21 = GlobalVar.attendanceList.size() - 1;
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                if (GlobalVar.termList.get(i).status.equals("active")) {
                    final int ii = i;

                    // Keeps the latest day's entries that matchesStudentKey matches for term student
                    // ii. Only the first match is used below.
                    lo = GlobalVar.attendanceList.get(c21).entries.stream().filter(lo2 -> matchesStudentKey(ii, lo2)).collect(Collectors.toList());

                    //if not empty, get student ID so we can test if they are absent at latest day
                    if (lo.size() > 0) {
                        tempId = lo.get(0).get(1);
                    } else {
                        tempId = "";
                    }
                    // A student counts as absent when any excused note carries the id found for
                    // them on the latest day. Absent students are left out of both the pick and
                    // cc.
                    absent = false;

                    for (int iii = 0; iii < GlobalVar.noteList.size(); iii++) {
                        if (GlobalVar.noteList.get(iii).absent) {
                            if (tempId.equals(GlobalVar.noteList.get(iii).code)) {
                                absent = true;
                            }
                        }
                    }

                    if (!absent) {

                        // cc is incremented before the called-id filter. That is what lets the
                        // empty-list branch tell "all called" apart from "no one eligible".
                        cc++;
                        // Only attendance mode avoids repeats. In the other mode the same student
                        // can be picked on every call.
                        if (attendanceMode) {
                            if (!GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(i).id)) {
                                List<String> student = new ArrayList<>();
                                student.add(GlobalVar.termList.get(i).id);
                                student.add(GlobalVar.termList.get(i).firstName);
                                student.add(GlobalVar.termList.get(i).preferredName);
                                student.add(GlobalVar.termList.get(i).lastName);
                                student.add(GlobalVar.termList.get(i).pronunciation + "");
                                studentList.add(student);
                            }
                        } else {
                            List<String> student = new ArrayList<>();
                            student.add(GlobalVar.termList.get(i).id);
                            student.add(GlobalVar.termList.get(i).firstName);
                            student.add(GlobalVar.termList.get(i).preferredName);
                            student.add(GlobalVar.termList.get(i).lastName);
                            student.add(GlobalVar.termList.get(i).pronunciation + "");
                            studentList.add(student);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                if (GlobalVar.termList.get(i).status.equals("active")) {
                    cc++;
                    if (attendanceMode) {
                        if (!GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(i).id)) {
                            List<String> student = new ArrayList<>();
                            student.add(GlobalVar.termList.get(i).id);
                            student.add(GlobalVar.termList.get(i).firstName);
                            student.add(GlobalVar.termList.get(i).preferredName);
                            student.add(GlobalVar.termList.get(i).lastName);
                            student.add(GlobalVar.termList.get(i).pronunciation + "");
                            studentList.add(student);
                        }
                    } else {
                        List<String> student = new ArrayList<>();
                        student.add(GlobalVar.termList.get(i).id);
                        student.add(GlobalVar.termList.get(i).firstName);
                        student.add(GlobalVar.termList.get(i).preferredName);
                        student.add(GlobalVar.termList.get(i).lastName);
                        student.add(GlobalVar.termList.get(i).pronunciation + "");
                        studentList.add(student);
                    }
                }
            }
        }

        if (studentList.size() > 0) {

            Random r = new Random();
            // nextInt(size) returns 0..size-1. size is at least 1 here, and nextInt(0) would
            // throw.
            int n = r.nextInt(studentList.size());

            if (attendanceMode) {

                // The id is added to the in-memory called set and written under
                // users/<uid>/randomCalled/<class name>/<student id>, so it is skipped on later
                // picks in attendance mode. A class name containing '/' would add extra path
                // levels.
                GlobalVar.billing.calledIds.add(studentList.get(n).get(0));  // remember this student as already called
                DatabaseReference db = database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/" + studentList.get(n).get(0));
                db.setValue("c");
            }

            if (autoSend && tts != null) {
                // A language value of "1" switches the voice to Spanish (Mexico). Any other value,
                // including "null" from a null language, uses the device locale.
                if (!studentList.get(n).get(4).equals("1")) {
                    tts.setLanguage(Locale.getDefault());
                } else {
                    tts.setLanguage(new Locale("es", "MX"));
                }

                // With isSendingMail set, only one name is spoken. Otherwise the last name is
                // appended, e.g. "Sam Lee".
                if (isSendingMail) {
                    // The preferred name wins whenever it is non-empty. The first name is the
                    // fallback.
                    if (!studentList.get(n).get(2).equals("")) {
                        // QUEUE_ADD appends to any speech already playing instead of cutting it
                        // off, so quick repeated picks are read out in order.
                        tts.speak(studentList.get(n).get(2), TextToSpeech.QUEUE_ADD, null);
                    } else {
                        tts.speak(studentList.get(n).get(1), TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    if (!studentList.get(n).get(2).equals("")) {
                        tts.speak(studentList.get(n).get(2) + " " + studentList.get(n).get(3), TextToSpeech.QUEUE_ADD, null);
                    } else {
                        tts.speak(studentList.get(n).get(1) + " " + studentList.get(n).get(3), TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }

            showStudentDialog(studentList.get(n).get(1), studentList.get(n).get(3), studentList.get(n).get(0));
            // Runs after the called set was updated, so the indicators include this pick.
            updateDayIndicators();

        } else {

            // cc counts every active, non-excused student whether or not they were already called.
            // So an empty list with cc > 0 in attendance mode means every candidate was called.
            // With cc == 0 there is nobody to pick and no reset is tried.
            if (cc > 0 && attendanceMode) {
                // everyone has been called: reset the called list and pick again
                GlobalVar.billing = new TagGroup(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
                DatabaseReference usersRef = database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
                usersRef.removeValue();
                // The retry works only if the new TagGroup holds none of the candidate ids. If it
                // still held all of them, this would recurse again.
                pickRandomStudent();
            } else {
                // Also reached outside attendance mode when no active, non-excused student exists,
                // because that path never filters by called ids.
                showAlert(getString(R.string.warning), getString(R.string.everyone_called));
            }
        }
    }

    // Vibrates for 40 ms, but only while isSeatLocked is true; otherwise this does nothing.
    public void vibrateIfEnabled() {
        if (isSeatLocked)
            vibrator.vibrate(40);
    }

    public void saveAttendanceCodes() {
        String codes = prefs.getString("defaultAttendanceSymbols", getString(R.string.codesDefault));
        String codeText = prefs.getString("defaultAttendanceText", getString(R.string.codeNamesDefault));
        String[] codesList = codes.split(",");
        String[] codeTextList = codeText.split(",");

        String[] colorList = new String[18];
        colorList[0] = Integer.toHexString(Color.rgb(177, 65, 67)); //  Dark red
        colorList[1] = Integer.toHexString(Color.rgb(255, 122, 122));  // Light red
        colorList[2] = "ffE91E63"; // Pink
        colorList[3] = "ffFF5722"; // Deep Orange
        colorList[4] = "ffFF9800"; // Orange
        colorList[5] = "ffFFC107"; // Amber
        colorList[6] = "ffCDDC39"; // Lime
        colorList[7] = "ff8BC34A"; // Light Green
        colorList[8] = Integer.toHexString(Color.rgb(61, 142, 37)); // Green
        colorList[9] = "ff009688"; // Teal
        colorList[10] = "ff00BCD4"; // Cyan
        colorList[11] = "ff03A9F4"; // Light Blue
        colorList[12] = "ff2196F3"; // Blue
        colorList[13] = Integer.toHexString(Color.rgb(58, 79, 146)); //Indigo
        colorList[14] = "ff9C27B0"; // Purple
        colorList[15] = "ff673AB7"; // Deep Purple
        colorList[16] = Integer.toHexString(Color.rgb(140, 140, 140)); // Grey
        colorList[17] = Integer.toHexString(Color.rgb(80, 80, 80)); // Dark Grey

        // Each entry picks a palette slot for the code at the same index, so every value used must
        // parse as an integer from 0 to 17. codeTextList must be at least as long as codesList.
        String[] colorListInt = (prefs.getString("attendanceColorInt", " ,8,0,3,1,5,13,16,17,17,17,17,17,")).split(",");

        DatabaseReference attReference = database.getReference("users/" + auth.getUid() + "/settings/attendanceSettings");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        // The stored lists start with a placeholder entry and end with one, so only indexes 1
        // through length-2 are written. Example: " ,8,0,3" splits to four entries and the loop
        // writes indexes 1 and 2.
        for (int j = 0; j < codesList.length - 2; j++) {

            String pushKey = attReference.push().getKey();
            colName = pushKey + "/symbol";
            childUpdates.put(colName, codesList[j + 1]);

            colName = pushKey + "/details";
            childUpdates.put(colName, codeTextList[j + 1]);

            colName = pushKey + "/creationTime";
            // Creation time is stored in seconds, as a double.
            childUpdates.put(colName, System.currentTimeMillis()/1000.);

            colName = pushKey + "/color";
            // Integer.toHexString of an opaque color gives eight digits with "ff" alpha first, and
            // substring(2, 8) keeps RRGGBB. Example: Color.rgb(177, 65, 67) gives "ffb14143",
            // stored as "b14143".
            childUpdates.put(colName, colorList[Integer.parseInt(colorListInt[j + 1])].substring(2, 8));

            // Only codes at odd loop positions get countAsAbsence; the even ones have no such key
            // at all.
            if (j % 2 == 1) {
                colName = pushKey + "/countAsAbsence";
                childUpdates.put(colName, true);
            }
            // childUpdates is not cleared between passes, so each call writes every code added so
            // far under its own push key.
            attReference.updateChildren(childUpdates);

            AbsenceRecord record = new AbsenceRecord(pushKey, codesList[j + 1], codeTextList[j + 1], colorList[Integer.parseInt(colorListInt[j + 1])].substring(2, 8));
                            // The local list gets the same key, symbol, text and color as the
                            // database entry, in the same order.
                            GlobalVar.noteList.add(record);
        }
    }

    public void updateGradeCell(int row, int column) {
        if (GlobalVar.currentClass.darkMode)
            cellTextViews[row][column].setTextColor(Color.WHITE);
        else
            cellTextViews[row][column].setTextColor(ContextCompat.getColor(this, R.color.black));
        // Only the first matching row is used; its second element is the text shown in the cell.
        List<List<String>> filtered = GlobalVar.attendanceList.get(column).entries.stream()
                .filter(item -> matchesFirstKey(row, item)).collect(Collectors.toList());
        String totalInColumn = "";
        if (filtered.size() > 0)
            totalInColumn = filtered.get(0).get(1);
        // No matching row and an empty value are both shown as a blank cell.
        if (totalInColumn.equals("")) { // There is no data in this cell.
            cellTextViews[row][column].setText("");
            // The drawable is set first so that the color filter below applies to this new
            // background.
            cellTextViews[row][column].setBackgroundResource(R.drawable.rounded_corner_underline);
            // Set color
            if (GlobalVar.currentClass.darkMode) {
                // The mask drops alpha and %06X pads to six hex digits. Example: Color.rgb(180,
                // 180, 180) becomes "#B4B4B4".
                String hexColor = String.format("#%06X", (Color.rgb(180, 180, 180) & 0x00FFFFFF));
                cellTextViews[row][column].getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            } else {
                String hexColor = String.format("#%06X", (ContextCompat.getColor(this, R.color.white) & 0x00FFFFFF));
                cellTextViews[row][column].getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            cellTextViews[row][column].setText(totalInColumn);
            cellTextViews[row][column].setBackgroundResource(R.drawable.rounded_corner_underline);
            // Set color
            if (GlobalVar.currentClass.darkMode) {
                String symbol = totalInColumn;
                // The symbol is matched against noteList. If nothing matches, the new background
                // keeps no color filter.
                List<AbsenceRecord> filteredList = GlobalVar.noteList.stream().filter(item -> hasPeriodName(symbol, item)).collect(Collectors.toList());
                if (filteredList.size() > 0){
                    cellTextViews[row][column].getBackground().setColorFilter(Color.parseColor("#" + filteredList.get(0).color), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                // Multiplying by white leaves the drawable's own colors as they are.
                String hexColor = String.format("#%06X", (ContextCompat.getColor(this, R.color.white) & 0x00FFFFFF));
                cellTextViews[row][column].getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void loadExpireDate() {

        final DatabaseReference expireDate;
        expireDate = database.getReference("users/" + auth.getUid() + "/" + "expireDate");
        expireDate.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // With no stored value, the expiry is set 30 days ahead in seconds (30 * 86400 =
                // 2,592,000 s), and the day count is 30.
                if (!snapshot.exists() ) {
                    GlobalVar.selectedClass = 30;
                    database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/" + "expireDate").setValue(System.currentTimeMillis() / 1000 + 30 * 86400);
                    GlobalVar.lastSync = System.currentTimeMillis() / 1000 + 30 * 86400;
                } else {
                    // Parsing via toString accepts the value whether the database returns it as a
                    // long or a double.
                    double expireDateFB = Double.parseDouble(snapshot.getValue().toString());
                    GlobalVar.lastSync = (long) expireDateFB;
                    // Convert milliseconds to Days
                    int daysToExpire = (int) ((expireDateFB * 1000 - System.currentTimeMillis()) / 86400000.0);
                    GlobalVar.selectedClass = daysToExpire;
                    // A past expiry above this threshold is rewritten to the threshold, and the
                    // day count becomes the negative number of days since it. lastSync still holds
                    // the value that was read.
                    if (daysToExpire < 0 && expireDateFB > 946713600) { // =  1/1/2000
                        GlobalVar.selectedClass = (int)((946713600000.0 - System.currentTimeMillis()) / 86400000.0);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/" + "expireDate").setValue(946713600.0);
                    }
                }
                // The menu refresh and loadSettings run only after a successful read; onCancelled
                // skips both.
                invalidateOptionsMenu();
                loadSettings();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void saveGradeSettingPoints() {
        String color1;
        double[] fromList = new double[4];
        String[] colorList = new String[4];

        // The thresholds run from high to low, each paired with the color at the same index.
        fromList[0] = 85;
        fromList[1] = 70;
        fromList[2] = 60;
        fromList[3] = 40;
        colorList[0] =  Integer.toHexString(Color.rgb(61, 142, 37));
        colorList[1] =  Integer.toHexString(Color.rgb(170, 180, 43));
        colorList[2] =  Integer.toHexString(Color.rgb(255, 193, 0));
        colorList[3] =  Integer.toHexString(Color.rgb(255, 152, 0));

        DatabaseReference attReference = database.getReference("users/" + auth.getUid() + "/settings/gradeSettingPoints");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        for (int j = 0; j < 4; j++) {
            String pushKey = attReference.push().getKey();

        colName = pushKey + "/points";
        childUpdates.put(colName, fromList[j]);
        colName = pushKey + "/color";
        childUpdates.put(colName, colorList[j].substring(2, 8));

            // The local entry gets the same six digits as the database, without "#".
            color1 = colorList[j].substring(2, 8);
            Discount discount = new Discount(pushKey, fromList[j], color1);
            GlobalVar.reportList.add(discount);
        }
        // All four entries go out in one write after the loop.
        attReference.updateChildren(childUpdates);
    }

    public void setupAccountServices() {
        signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // With no signed-in account, neither service nor either flag is changed.
        if (signInAccount != null) {
            if (GoogleSignIn.hasPermissions(signInAccount, new Scope("https://www.googleapis.com/auth/gmail.send"))) {
                accountEmail = signInAccount.getEmail();
                // gmailCredential must already exist here; it is not created in this method.
                gmailCredential.setSelectedAccountName(signInAccount.getEmail());
                gmailService = new Gmail.Builder(httpTransport, jsonFactory, gmailCredential).setApplicationName(getString(R.string.diagGoogleClass))
                        .setRootUrl(GlobalVar.googleRootUrl(this, Gmail.DEFAULT_ROOT_URL)).build();
                gmailEnabled = canEmailStudents = canEmailParents = true;
            } else { // Cannot send email yet. Need permission
                gmailEnabled = canEmailStudents = canEmailParents = false;
            }
            // The Classroom service is built only when every one of these scopes is granted.
            if (GoogleSignIn.hasPermissions(signInAccount, new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly")
                    , new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                    new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                    new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
                // Initialize credentials and service object.
                classroomCredential.setSelectedAccountName(signInAccount.getEmail());
                classroomService = new Classroom.Builder(
                        httpTransport, jsonFactory, classroomCredential)
                        .setApplicationName(getString(R.string.diagGoogleClass))
                        .setRootUrl(GlobalVar.googleRootUrl(this, Classroom.DEFAULT_ROOT_URL)).build();
            } else {
                // Without all the scopes, the service is cleared and the credential is rebuilt
                // from CLASSROOM_SCOPES with exponential backoff.
                classroomService = null;
                // Initialize credentials and service object.
                classroomCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(CLASSROOM_SCOPES))
                        .setBackOff(new ExponentialBackOff());
            }
        }
    }

    public void saveGradeScale(String key) {
        // This needs a locale string of at least two characters; only its language prefix is
        // compared.
        String locPart = (""+ getResources().getConfiguration().locale).substring(0, 2);
        String[] percentList;
        if (locPart.equals("es")) // Spanish version
            percentList = " ,Excelente,90,Muy Bien,80,Bien,70,Regular,60,Suficiente,50,Reprobado,0, ".split(",");
        else if (locPart.equals("pt")) // Portuguese version
            percentList = " ,Excelente,90,Bom,70,Aceptable,50,Suficiente,30,Deficiente,0, ".split(",");
        else if (locPart.equals("fr")) // French version
            percentList = " ,Très Bien,80,Bien,70,Assez Bien,60,Passable,50,Ajourné,0, ".split(",");
        else
            percentList = " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ".split(",");

        DatabaseReference attReference = database.getReference("users/" + auth.getUid()
                + "/classList/" + key + "/gradeScale");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        // (length - 2) / 2 is the pair count. Example: the default list has 28 entries, giving 13
        // grades.
        for (int j = 0; j < (percentList.length - 2) / 2; j++) {

            String pushKey = attReference.push().getKey();

            colName = pushKey + "/title" ;
            childUpdates.put(colName, percentList[2 * j + 1]);
            colName = pushKey + "/percent";
            // Every percent entry must parse as a number, or this throws NumberFormatException.
            childUpdates.put(colName, Double.parseDouble(percentList[2 * j + 2]));

        }
        attReference.updateChildren(childUpdates);
    }

    public void openAssignment(int j) {
        Intent intent = new Intent(this, ViewAssignment.class);
        intent.putExtra("currentAssignment", j);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("scale", scale);
        startActivity(intent);
    }

    public void randomOptions(View v) {
        PopupMenu pm = new PopupMenu(this, v);
        if (attendanceMode) // Clear "has been called"
            pm.getMenu().add(0, 0,0, getString(R.string.callCodeClearTitle));
        pm.getMenu().add(0, 1,0, getString(R.string.settings));
        pm.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) { resetRandomCalled(); }
            if (item.getItemId() == 1) {
                Intent intent = new Intent(TeacherAidePro.this, SettingsRandomOptions.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                startActivity(intent);
            }
            return true;
        });
        pm.show();
    }

    public void checkDocsInstalled() {
        // classroomReady is reset on every check, whatever the outcome.
        classroomReady = false;
        docsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public void saveQuickNotes() {

        String pushKey;
        String key5 = prefs.getString("positiveNotes", getString(R.string.quickNotesDefaultPositive));
        String key6 = prefs.getString("negativeNotes", getString(R.string.quickNotesDefaultNegative));
        String[] notes1 = key5.split(",");
        String[] notes2 = key6.split(",");

        DatabaseReference attReference = database.getReference("users/" + auth.getUid() + "/settings/quickNotes");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        // Same padding convention as the attendance codes: the first and last split entries are
        // skipped.
        for (int j = 0; j < notes1.length - 2; j++) {

            pushKey = attReference.push().getKey();

            colName = pushKey + "/note";
            childUpdates.put(colName, notes1[j + 1]);
            colName = pushKey + "/type";
            childUpdates.put(colName, "P");

            QuickNote note = new QuickNote(pushKey, notes1[j + 1], "P");
            // Positive notes go to pdfList and negative notes to pendingList, while the database
            // keeps both under one node, told apart by type.
            GlobalVar.pdfList.add(note);
        }

        for (int j = 0; j < notes2.length - 2; j++) {

            pushKey = attReference.push().getKey();

            colName = pushKey + "/note";
            childUpdates.put(colName, notes2[j + 1]);
            colName = pushKey + "/type";
            childUpdates.put(colName, "N");

            QuickNote note = new QuickNote(pushKey, notes2[j + 1], "N");
            GlobalVar.pendingList.add(note);
        }
        // Both lists are saved in a single write.
        attReference.updateChildren(childUpdates);
    }

    // Select class
    public void selectClassPopup(final View v) {
        PopupMenu pm = new PopupMenu(this, v);
        for (int j = 0; j < GlobalVar.classList.size(); j++) {
            // The item id is the index into classList, so the list must not change between showing
            // the menu and the click.
            pm.getMenu().add(0, j,0, GlobalVar.classList.get(j).description);
        }
        pm.setOnMenuItemClickListener(item -> {
            fab.show();
            GlobalVar.currentClass.selectedIndex = item.getItemId();
            classId = GlobalVar.classList.get(item.getItemId()).name;
            prefsEditor.putString("savedClassId", classId);
            // commit() writes synchronously, so the saved id is on disk before the students are
            // reloaded.
            prefsEditor.commit();
            invalidateOptionsMenu();
            classNameView.setText(GlobalVar.classList.get(item.getItemId()).description);
            isReady = true;
            listenStudents();
            return true;
        });
        pm.show();
    }

    // Select Semester
    public void selectSemesterPopup(final View v) {
        PopupMenu pm = new PopupMenu(this, v);
        for (int j = 0; j < GlobalVar.studentList.size(); j++) {
            // The item id is the index into studentList, which supplies the semester label and id.
            pm.getMenu().add(0, j,0, GlobalVar.studentList.get(j).title);
        }
        pm.setOnMenuItemClickListener(item -> {
            fab.show();
            GlobalVar.currentClass.semesterIndex = item.getItemId();
            semesterId = GlobalVar.studentList.get(item.getItemId()).id;
            prefsEditor.putString("savedSemesterId", semesterId);
            prefsEditor.commit();
            semesterButton.setText(GlobalVar.studentList.get(item.getItemId()).title);
            invalidateOptionsMenu();
            isReady = true;
            loadClassList();
            return true;
        });
        pm.show();
    }

    public void showSortAssignmentMenu(View v) {
        PopupMenu showAssignmentPopupMenu = new PopupMenu(this, v);
        String[] showAsTitles = {getString(R.string.showByDate), getString(R.string.showByCategory)};
        for (int j = 0; j < 2; j++)
            showAssignmentPopupMenu.getMenu().add(0, j,0,  showAsTitles[j]);
        // The items were added to group 0, so disabling group -1 leaves them enabled.
        showAssignmentPopupMenu.getMenu().setGroupEnabled(-1, false);
        showAssignmentPopupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0)
                GlobalVar.currentClass.assignmentSort = "date";
             else
                GlobalVar.currentClass.assignmentSort = "category";
            // The choice is saved before sorting, so it persists even if the sort throws.
            prefsEditor.putString("sortAssignmentOption", GlobalVar.currentClass.assignmentSort);
            prefsEditor.commit();
            if (GlobalVar.currentClass.assignmentSort.equals("date")) {
                Collections.sort(GlobalVar.seatingList, new Comparator<Order>() {
                    // Orders with a null date make compareTo throw.
                    int compareByDate(Order p1, Order p2) { return p1.date.compareTo(p2.date); }
                    @Override public int compare(Order p1, Order p2) { return compareByDate(p1, p2); } }
                );
            } else {
                // Collections.sort is stable, so orders in the same category keep their previous
                // relative order.
                Collections.sort(GlobalVar.seatingList, new Comparator<Order>() {
                    int compareByCategory(Order p1, Order p2) { return p1.category.compareTo(p2.category); }
                    @Override public int compare(Order p1, Order p2) { return compareByCategory(p1, p2); } }
                );
            }
            refreshView();
            return true;
        });
        showAssignmentPopupMenu.show();
    }

    /**
     * Items 0 to 6 are the fixed sort fields plus the class's two custom-field labels (custom1Title and custom2Title) at
     * positions 4 and 5.
     */
    public void showSortMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = {getString(R.string.firstName1), getString(R.string.lastName), getString(R.string.student_id), getString(R.string.advisor1), globals.currentClass.custom1Title, globals.currentClass.custom2Title, getString(R.string.grade)};
        for (int i = 0; i < menuItems.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    globals.currentClass.sortOrder = "first";

                } else if (item.getItemId() == 1) {
                    globals.currentClass.sortOrder = "last";
                } else if (item.getItemId() == 2) {
                    globals.currentClass.sortOrder = "id";
                } else if (item.getItemId() == 3) {
                    globals.currentClass.sortOrder = "advisor";
                } else if (item.getTitle().toString().equals(globals.currentClass.custom1Title)) {
                    globals.currentClass.sortOrder = "custom1";
                } else if (item.getTitle().toString().equals(globals.currentClass.custom2Title)) {
                    globals.currentClass.sortOrder = "custom2";
                } else if (item.getItemId() == 6) {
                    globals.currentClass.sortOrder = "grade";
                }
                // The choice is written with commit(), which saves it before the list is sorted
                // and redrawn.
                prefsEditor.putString("sortOptions", globals.currentClass.sortOrder);
                prefsEditor.commit();
                // Sorting must run before displayStudents, which draws rows in list order. The
                // layout and day indicators are refreshed last, against the new rows.
                sortStudents();
                displayStudents();
                refreshView();
                updateDayIndicators();
                return true;
            }
        });

        popup.show();
    }

    /**
     * Writes one semester, one class in that semester, one student enrolled in that class, and one
     * attendance record marking that student "P".
     */
    public void createDefaultData() {
        // Create semester
        DatabaseReference refs = database.getReference("users/"+auth.getUid()+"/settings/semesterList");
        // push() makes its key on the client, so the children can be written at once without
        // waiting for the server.
        String key = refs.push().getKey();
        refs.child(key+"/title").setValue(getString(R.string.semester)+" 1");
        // The creation time is stored in seconds. Here it is a whole number from long division,
        // while the class and attendance times below are doubles.
        refs.child(key+"/creationTime").setValue(System.currentTimeMillis()/1000);
        // The new semester becomes the saved selection. Its key also serves as the class's term.
        prefsEditor.putString("savedSemesterId", key);
        prefsEditor.commit();
        // Create class
        DatabaseReference refs2 = database.getReference("users/"+auth.getUid()+"/classList");
        String key2 = refs2.push().getKey();
        refs2.child(key2+"/className").setValue(getString(R.string.pefaultClassName)+" 1");
        refs2.child(key2+"/creationTime").setValue((double) System.currentTimeMillis()/1000);
        refs2.child(key2+"/term").setValue(key);
        // The grade scale is stored under the new class key, so it must come after key2 exists.
        saveGradeScale(key2);
        // Create student
        DatabaseReference refs3 = database.getReference("users/"+auth.getUid()+"/masterList");
        String key3 = refs3.push().getKey();
        refs3.child(key3+"/fName").setValue(getString(R.string.defaultStudentFirstName)
        );
        refs3.child(key3+"/lName").setValue(getString(R.string.DefaultStudentLastName)
        );
        refs3.child(key3+"/id").setValue(getString(R.string.defaultStudentId)
        );
        DatabaseReference refs4 = database.getReference("users/"+auth.getUid()+"/classInfo/"+key2+"/studentList");
        // Enrollment is a key under studentList. The stored value "a" is just a placeholder.
        refs4.child(key3).setValue("a");
        // Create attendance
        DatabaseReference refs5 = database.getReference("users/"+auth.getUid()+"/classInfo/"+key2+"/attendanceList");
        String key5 = refs5.push().getKey();
        refs5.child(key5+"/date").setValue((double) System.currentTimeMillis()/1000);
        // The attendance entry is keyed by the student key made above, so it refers to that
        // student.
        refs5.child(key5+"/data/"+key3).setValue("P");
    }

    public void loadStudents() {
        // Only one listener stays attached. The old one is removed before the query is rebuilt, or
        // each reload would stack another callback.
        if (categoriesQuery != null && assignmentListener != null) {
            categoriesQuery.removeEventListener(assignmentListener);
        }
        // The query is ordered by lName, but the list is sorted again in memory further down.
        categoriesQuery = database.getReference("users/"+auth.getUid()+"/masterList").orderByChild("lName");
        assignmentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                globals.gradeList = new ArrayList<CustomerRecord>();
                if (snapshot.hasChildren()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        String key = child.getKey();
                        // First name, last name and id default to "". The other fields stay unset
                        // when absent.
                        String fName = "";
                        if (child.hasChild("fName")) {
                            fName = child.child("fName").getValue().toString();
                        }
                        String lName = "";
                        if (child.hasChild("lName")) {
                            lName = child.child("lName").getValue().toString();
                        }
                        String id2 = "";
                        if (child.hasChild("id")) {
                            id2 = child.child("id").getValue().toString();
                        }
                        CustomerRecord customer = new CustomerRecord(key, fName, lName, id2);
                        if (child.hasChild("pFirst")) {
                            customer.preferredName = child.child("pFirst").getValue().toString();
                            // A non-empty pFirst replaces the first name for display. An empty or
                            // missing pFirst falls back to fName.
                            if (!customer.preferredName.equals("")) {
                                customer.displayName = customer.preferredName;
                            } else {
                                customer.displayName = fName;
                            }
                        } else {
                            customer.displayName = fName;
                        }
                        if (child.hasChild("classroomId")) {
                            customer.classroomId = child.child("classroomId").getValue().toString();
                        }
                        if (child.hasChild("phonetic")) {
                            customer.phonetic = child.child("phonetic").getValue().toString();
                        }
                        if (child.hasChild("pronunciation")) {
                            customer.pronunciation = child.child("pronunciation").getValue().toString();
                        }
                        if (child.hasChild("sPhone")) {
                            customer.phone = child.child("sPhone").getValue().toString();
                        }
                        if (child.hasChild("sEmail")) {
                            customer.email = child.child("sEmail").getValue().toString();
                        }
                        if (child.hasChild("sAddress")) {
                            customer.address = child.child("sAddress").getValue().toString();
                        }
                        if (child.hasChild("sDOB")) {
                            customer.sdob = child.child("sDOB").getValue().toString();
                        }
                        if (child.hasChild("sGender")) {
                            customer.gender = child.child("sGender").getValue().toString();
                        }
                        if (child.hasChild("sAdvisor")) {
                            customer.advisor = child.child("sAdvisor").getValue().toString();
                        }
                        if (child.hasChild("custom1")) {
                            customer.custom1 = child.child("custom1").getValue().toString();
                        }
                        if (child.hasChild("custom2")) {
                            customer.custom2 = child.child("custom2").getValue().toString();
                        }
                        if (child.hasChild("p1Name")) {
                            customer.parent1Name = child.child("p1Name").getValue().toString();
                        }
                        if (child.hasChild("p1Phone1")) {
                            customer.parent1Phone1 = child.child("p1Phone1").getValue().toString();
                        }
                        if (child.hasChild("p1Phone2")) {
                            customer.parent1Phone2 = child.child("p1Phone2").getValue().toString();
                        }
                        if (child.hasChild("p1Email")) {
                            customer.parent1Email = child.child("p1Email").getValue().toString();
                        }
                        if (child.hasChild("p1Messaging")) {
                            customer.parent1Contact = child.child("p1Messaging").getValue().toString();
                        }
                        if (child.hasChild("p2Name")) {
                            customer.parent2Name = child.child("p2Name").getValue().toString();
                        }
                        if (child.hasChild("p2Phone1")) {
                            customer.parent2Phone1 = child.child("p2Phone1").getValue().toString();
                        }
                        if (child.hasChild("p2Phone2")) {
                            customer.parent2Phone2 = child.child("p2Phone2").getValue().toString();
                        }
                        if (child.hasChild("p2Email")) {
                            customer.parent2Email = child.child("p2Email").getValue().toString();
                        }
                        if (child.hasChild("p2Messaging")) {
                            customer.parent2Contact = child.child("p2Messaging").getValue().toString();
                        }
                        globals.gradeList.add(customer);
                    }
                }

                if (globals.gradeList.size() > 0) {
                    globals.gradeList.sort(new Comparator<CustomerRecord>() {
                        @Override
                        public int compare(CustomerRecord first, CustomerRecord second) {
                            // String.compareTo is case-sensitive, so "Smith" sorts before "adams".
                            return first.lastName.compareTo(second.lastName);
                        }
                    });
                    // Attendance loads only when students and classes both exist. Otherwise the
                    // term, attendance and seating lists are reset to empty, and the first-run
                    // check runs.
                    if (globals.classList.size() > 0) {
                        // Load attendance
                        listenStudents();
                    } else {
                        globals.termList = new ArrayList<OrderDetails>();
                        globals.attendanceList = new ArrayList<>();
                        globals.seatingList = new ArrayList<Order>();
                        checkFirstRun();
                        refreshTabSelection();
                    }
                } else {
                    globals.termList = new ArrayList<OrderDetails>();
                    globals.attendanceList = new ArrayList<>();
                    globals.seatingList = new ArrayList<Order>();
                    checkFirstRun();
                    refreshTabSelection();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        categoriesQuery.addValueEventListener(assignmentListener);
    }

    public void showGradeDialog(int column) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_grade));
        LinearLayout mainWidget = new LinearLayout(this);
        mainWidget.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setFocusable(true);
        input.requestFocus();
        final String defaultInputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD );
        DecimalFormatSymbols unusualSymbols2 = DecimalFormatSymbols.getInstance( Locale.getDefault() );
        // Samsung keyboards skip the key filter. Every other keyboard may type only digits, a
        // minus sign and the locale's decimal separator.
        if (!defaultInputMethod.contains("com.sec.android.inputmethod")) {
            input.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + String.valueOf(unusualSymbols2.getDecimalSeparator())));
        } else {
            // Samsung keyboard with a comma decimal separator: turn typed dots into commas
            if (String.valueOf(unusualSymbols2.getDecimalSeparator()).equals(",")) {
                input.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        String minutesText = input.getText().toString();
                        // If a comma is already present, a new trailing dot is dropped, so "3,5."
                        // becomes "3,5" and the number keeps one separator.
                        if (minutesText.endsWith(".") && minutesText.contains(",")) {
                            String tempString = minutesText.replace(".", "");
                            // Calling setText fires this listener again. The text then has no dot
                            // left, so the second pass changes nothing and the loop ends.
                            input.setText(tempString.replace(".", ","));
                            input.setSelection(tempString.length());
                        } else if (minutesText.contains(".")) {
                            input.setText(minutesText.replace(".", ","));
                            // This puts the cursor back at the end after the text is replaced.
                            input.setSelection(minutesText.length());
                        }
                    }
                });
            }
        }
        mainWidget.addView(input);
        builder.setView(mainWidget);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String grade = input.getText().toString();
                // The path uses the class picked by currentClass.selectedIndex and the entry at the tapped
                // column of seatingList. Both lists must already be loaded.
                DatabaseReference refs = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/"+globals.classList.get(globals.currentClass.selectedIndex).name+"/assignmentList/"+globals.seatingList.get(column).id+"/data");
                Map<String, Object> updates = new HashMap<String, Object>();
                // Fill only the empty cells of this column
                for (int x=0; x < globals.termList.size(); x++) {
                    if (cellTextViews[x][column].getText().toString().equals("")) {
                            updates.put(globals.termList.get(x).id, grade);
                    }
                }
                // updateChildren merges into the existing data, so cells that already hold a grade
                // keep their stored value. If no cell is empty, the map is empty.
                refs.updateChildren(updates);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        AlertDialog dialog= builder.create();
        // The resize mode is set before show() so the open keyboard shrinks the dialog instead of
        // covering it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // Focus is requested again after show(), since the dialog window only exists from then on.
        input.requestFocus();
    }

    /**
     * Re-reads local preferences and (re)attaches a single value listener on users/<uid>/settings.
     * It may be called repeatedly.
     */
    public void loadSettings() {
        // The old listener has to be detached before databaseReference is reassigned below.
        // Otherwise each call would leave another listener rebuilding the shared lists.
        if (databaseReference != null && classListener != null) {
            databaseReference.removeEventListener(classListener);
        }
        GlobalVar.currentClass.useColor = prefs.getBoolean("useColor", true);
        GlobalVar.currentClass.sortOrder = prefs.getString("sortOptions", "last");
        GlobalVar.currentClass.assignmentSort = prefs.getString("sortAssignmentOption", "date");

        // These values come from local preferences and are read synchronously, before the database
        // listener below is attached.
        attendanceMode = prefs.getBoolean("callOneTime", true);
        isListLoaded = prefs.getBoolean("showHands", true);
        autoSend = prefs.getBoolean("randomVoiceEnabled", true);
        isSendingMail = prefs.getBoolean("speakFirstNameOnly", false);
        // The listener path depends on the signed-in uid, so it must be rebuilt after the account
        // changes.
        databaseReference = database.getReference("users/" + auth.getUid() + "/settings");
        classListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                GlobalVar.currentClass.verified = true;
                // Every list is replaced rather than appended to, because this callback fires
                // again on each change under settings.
                globals.studentList = new ArrayList<>();
                globals.noteList = new ArrayList<>();
                globals.reportList = new ArrayList<>();
                globals.pdfList = new ArrayList<>();
                globals.pendingList = new ArrayList<>();
                globals.eventList = new ArrayList<>();
                String s;
                if (snapshot.hasChild("showNumbers")) {
                    s = snapshot.child("showNumbers").getValue().toString();
                    // Boolean.valueOf yields true only for "true", ignoring case. Any other stored
                    // text becomes false.
                    GlobalVar.currentClass.showNumbers = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("showFirstNameFirst")) {
                    s = snapshot.child("showFirstNameFirst").getValue().toString();
                    GlobalVar.currentClass.showFirstNameFirst = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("secondaryData")) {
                    s = snapshot.child("secondaryData").getValue().toString();
                    GlobalVar.currentClass.secondaryData = s;
                }
                if (snapshot.hasChild("reverseOrder")) {
                    s = snapshot.child("reverseOrder").getValue().toString();
                    GlobalVar.currentClass.reverseOrder = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("showComments")) {
                    s = snapshot.child("showComments").getValue().toString();
                    GlobalVar.currentClass.showComments = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("showAssignmentComments")) {
                    s = snapshot.child("showAssignmentComments").getValue().toString();
                    GlobalVar.currentClass.showAssignmentComments = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("defaultAttendance")) {
                    s = snapshot.child("defaultAttendance").getValue().toString();
                    GlobalVar.currentClass.defaultAttendance = s;
                }
                if (snapshot.hasChild("defaultInactiveAttendance")) {
                    s = snapshot.child("defaultInactiveAttendance").getValue().toString();
                    GlobalVar.currentClass.defaultInactiveAttendance = s;
                }
                if (snapshot.hasChild("custom1Title")) {
                    s = snapshot.child("custom1Title").getValue().toString();
                    GlobalVar.currentClass.custom1Title = s;
                } else {
                    // A default title is applied only when the key is missing, unlike most
                    // settings here, which keep their previous value.
                    GlobalVar.currentClass.custom1Title = getString(2131886373);
                }
                if (snapshot.hasChild("custom2Title")) {
                    s = snapshot.child("custom2Title").getValue().toString();
                    GlobalVar.currentClass.custom2Title = s;
                } else {
                    GlobalVar.currentClass.custom2Title = getString(2131886374);
                }
                if (snapshot.hasChild("sumAttendance1")) {
                    s = snapshot.child("sumAttendance1").getValue().toString();
                    GlobalVar.currentClass.sumAttendance1 = s;
                }
                if (snapshot.hasChild("sumAttendance2")) {
                    s = snapshot.child("sumAttendance2").getValue().toString();
                    GlobalVar.currentClass.sumAttendance2 = s;
                }
                if (snapshot.hasChild("attendanceLongSymbol")) {
                    s = snapshot.child("attendanceLongSymbol").getValue().toString();
                    GlobalVar.currentClass.attendanceLongSymbol = s;
                }
                String language = getResources().getConfiguration().locale + "";
                // The first two characters of the locale string, e.g. "en_US" gives "en".
                language = language.substring(0, 2);
                if (snapshot.hasChild("atRiskAbsent1")) {
                    s = snapshot.child("atRiskAbsent1").getValue().toString();
                    GlobalVar.currentClass.absent1 = s;
                } else {
                    // Default symbols are chosen only when the key is absent. Any non-English
                    // locale gets the second set.
                    if (language.equals("en")) {
                        GlobalVar.currentClass.absent1 = "UA";
                    } else {
                        GlobalVar.currentClass.absent1 = "AI";
                    }
                }
                if (snapshot.hasChild("atRiskAbsent2")) {
                    s = snapshot.child("atRiskAbsent2").getValue().toString();
                    GlobalVar.currentClass.absent2 = s;
                }
                if (snapshot.hasChild("atRiskTardy1")) {
                    s = snapshot.child("atRiskTardy1").getValue().toString();
                    GlobalVar.currentClass.tardy1 = s;
                } else {
                    if (language.equals("en")) {
                        GlobalVar.currentClass.tardy1 = "TU";
                    } else {
                        GlobalVar.currentClass.tardy1 = "TI";
                    }
                }
                if (snapshot.hasChild("atRiskTardy2")) {
                    s = snapshot.child("atRiskTardy2").getValue().toString();
                    GlobalVar.currentClass.tardy2 = s;
                }
                if (snapshot.hasChild("atRiskTotalAbsence")) {
                    s = snapshot.child("atRiskTotalAbsence").getValue().toString();
                    // A stored value that is not a plain integer makes parseInt throw. A missing
                    // key leaves the previous setting in place.
                    GlobalVar.currentClass.attendanceMissingInt = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskTardyEqualityInt")) {
                    s = snapshot.child("atRiskTardyEqualityInt").getValue().toString();
                    GlobalVar.currentClass.attendanceTardyEquivalent = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskMissingAssignmentInt")) {
                    s = snapshot.child("atRiskMissingAssignmentInt").getValue().toString();
                    GlobalVar.currentClass.assignmentMissingInt = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskMissingSymbol1")) {
                    s = snapshot.child("atRiskMissingSymbol1").getValue().toString();
                    GlobalVar.currentClass.missingSymbol1 = s;
                }
                if (snapshot.hasChild("atRiskMissingSymbol2")) {
                    s = snapshot.child("atRiskMissingSymbol2").getValue().toString();
                    GlobalVar.currentClass.missingSymbol2 = s;
                }
                if (snapshot.hasChild("atRiskGradePercentInt")) {
                    s = snapshot.child("atRiskGradePercentInt").getValue().toString();
                    GlobalVar.currentClass.gradePercentInt = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskImprovementNoteInt")) {
                    s = snapshot.child("atRiskImprovementNoteInt").getValue().toString();
                    GlobalVar.currentClass.improvementNoteInt = Integer.parseInt(s);
                }

                // Templates are stored as a comma-separated list; pairs start at index 1
                GlobalVar.currentClass.templateCoordinates1 = new ArrayList<>();
                if (snapshot.hasChild("template1")) {
                    s = snapshot.child("template1").getValue().toString();
                    String[] names = s.split(",");
                    // Worked example: "x,a,b,c,d,y" splits into 6 parts, and (6 - 2) / 2 = 2 gives
                    // the pairs (a,b) and (c,d). The first and last parts are never read, and with
                    // fewer than 4 parts no pair is added.
                    for (int i = 0; i < (names.length - 2) / 2; i++) {
                        List<String> x = new ArrayList<>();
                        x.add(names[i * 2 + 1]);
                        x.add(names[i * 2 + 2]);
                        GlobalVar.currentClass.templateCoordinates1.add(x);
                    }
                }
                GlobalVar.currentClass.templateCoordinates2 = new ArrayList<>();
                if (snapshot.hasChild("template2")) {
                    s = snapshot.child("template2").getValue().toString();
                    String[] names = s.split(",");
                    // Same pairing rule as template1: n parts yield (n - 2) / 2 pairs, taken from
                    // index 1 onward.
                    for (int i = 0; i < (names.length - 2) / 2; i++) {
                        List<String> x = new ArrayList<>();
                        x.add(names[i * 2 + 1]);
                        x.add(names[i * 2 + 2]);
                        GlobalVar.currentClass.templateCoordinates2.add(x);
                    }
                }

                List<String> keys = new ArrayList<>();
                if (snapshot.hasChild("gradeSettingPoints")) {
                    for (DataSnapshot postSnapshot : snapshot.child("gradeSettingPoints").getChildren()) {
                        String key = postSnapshot.getKey();
                        String nameData = postSnapshot.child("points").getValue().toString();
                        String nameData2 = postSnapshot.child("color").getValue().toString();
                        Double dx = Double.parseDouble(nameData);
                        // Only four grade levels are kept; the rest are removed from the database below
                        if (globals.reportList.size() < 4) {
                            Discount d = new Discount(key, dx, nameData2);
                            globals.reportList.add(d);
                        } else {
                            keys.add(postSnapshot.getKey());
                        }
                    }
                    if (keys.size() > 0) {
                        for (int i = 0; i < keys.size(); i++) {
                            // Removing these children changes the settings node this listener
                            // watches, so onDataChange runs again and then finds at most four
                            // entries.
                            database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/settings/gradeSettingPoints/" + keys.get(i)).removeValue();
                        }
                    }
                    // Sorting happens after trimming and is by points, highest first, so which
                    // four survive does not depend on their points.
                    globals.reportList.sort(new Comparator<Discount>() {
                        @Override
                        public int compare(Discount o1, Discount o2) {
                            return Double.compare(o2.points, o1.points);
                        }
                    });
                }
                if (snapshot.hasChild("attendanceSettings")) {
                    for (DataSnapshot postSnapshot : snapshot.child("attendanceSettings").getChildren()) {
                        // Entries lacking either symbol or color are skipped silently. details is
                        // optional and defaults to "".
                        if (postSnapshot.hasChild("symbol") && postSnapshot.hasChild("color")) {
                            String key = postSnapshot.getKey();
                            String nameData = postSnapshot.child("symbol").getValue().toString();
                            String nameData3 = "";
                            if (postSnapshot.hasChild("details")) {
                                nameData3 = postSnapshot.child("details").getValue().toString();
                            }
                            String nameData2 = postSnapshot.child("color").getValue().toString();
                            // Every entry that has symbol and color must also have creationTime.
                            // The list is then ordered oldest first by that value.
                            Double d1 = Double.valueOf(postSnapshot.child("creationTime").getValue().toString());
                            AbsenceRecord sd = new AbsenceRecord(key, nameData, nameData3, nameData2);
                            sd.creationTime = d1;
                            if (postSnapshot.hasChild("countAsAbsence")) {
                                nameData = postSnapshot.child("countAsAbsence").getValue().toString();
                                sd.absent = Boolean.valueOf(nameData);
                            }
                            // Absence notices are for the codes that count as an absence.
                            sd.selected = sd.absent;
                            globals.noteList.add(sd);
                        }
                    }
                    globals.noteList.sort(new Comparator<AbsenceRecord>() {
                        @Override
                        public int compare(AbsenceRecord o1, AbsenceRecord o2) {
                            return Double.compare(o1.creationTime, o2.creationTime);
                        }
                    });
                }
                if (snapshot.hasChild("quickNotes")) {
                    for (DataSnapshot postSnapshot : snapshot.child("quickNotes").getChildren()) {
                        if (postSnapshot.hasChild("note") && postSnapshot.hasChild("type")) {
                            s = postSnapshot.child("note").getValue().toString();
                            String type = postSnapshot.child("type").getValue().toString();
                            QuickNote q = new QuickNote(postSnapshot.getKey(), s, type);
                            // Only type "P" goes to pdfList. Every other type, including unknown
                            // ones, goes to pendingList.
                            if (type.equals("P")) {
                                globals.pdfList.add(q);
                            } else {
                                globals.pendingList.add(q);
                            }
                        }
                    }
                }
                if (snapshot.hasChild("advisors")) {
                    for (DataSnapshot postSnapshot : snapshot.child("advisors").getChildren()) {
                        // Each advisor must have name, phone and email. There is no per-field
                        // check here as there is for quick notes.
                        String nameData = postSnapshot.child("name").getValue().toString();
                        String nameData2 = postSnapshot.child("phone").getValue().toString();
                        String nameData3 = postSnapshot.child("email").getValue().toString();
                        Contact sd = new Contact(postSnapshot.getKey(), nameData);
                        sd.phone = nameData2;
                        sd.email = nameData3;
                        globals.eventList.add(sd);
                    }
                }
                if (snapshot.hasChild("semesterList")) {
                    for (DataSnapshot postSnapshot : snapshot.child("semesterList").getChildren()) {
                        String nameData2 = postSnapshot.getKey();
                        String nameData = postSnapshot.child("title").getValue().toString();
                        Rating sd = new Rating(nameData2, nameData);
                        // creationTime is optional for semesters. Without it, the Rating keeps
                        // whatever default its constructor sets.
                        if (postSnapshot.hasChild("creationTime")) {
                            nameData = postSnapshot.child("creationTime").getValue().toString();
                            sd.creationTime = Double.valueOf(nameData);
                        }
                        globals.studentList.add(sd);
                    }
                }
                if (globals.studentList.size() > 0) {
                    // An out-of-range semester index falls back to the semester matching semesterId, else the first
                    if (GlobalVar.currentClass.semesterIndex < 0 || GlobalVar.currentClass.semesterIndex >= globals.studentList.size()) {
                        GlobalVar.currentClass.semesterIndex = 0;
                        for (int i = 0; i < globals.studentList.size(); i++) {
                            if (globals.studentList.get(i).id.equals(semesterId)) {
                                GlobalVar.currentClass.semesterIndex = i;
                            }
                        }
                    }
                    semesterButton.setText(globals.studentList.get(GlobalVar.currentClass.semesterIndex).title);
                    // This path needs a valid semesterIndex, which the check above guarantees
                    // while studentList is non-empty.
                    loadClassList();
                } else {
                    semesterButton.setVisibility(View.INVISIBLE);
                    classNameView.setVisibility(View.INVISIBLE);
                    globals.classList = new ArrayList<>();
                    // An index of -1 marks "no semester and no class", and students are then
                    // loaded without a class list.
                    GlobalVar.currentClass.semesterIndex = -1;
                    GlobalVar.currentClass.selectedIndex = -1;

                    loadStudents();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Formats a grade with at most one decimal and no trailing zero. With "." as the separator,
     * 1234.56 gives "1,234.6" and 85 gives "85"; with any other separator, the same values give
     * "1.234,6" and "85".
     */
    public String formatNumber(float grade) {
        String str;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // Any value other than "." selects comma decimals with dot grouping.
        if (decimalSeparator.equals(".")) {
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
        } else {
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
        }
        DecimalFormat formatter = new DecimalFormat("###,###.###", otherSymbols);
        // HALF_UP rounds 0.25 to 0.3, where the default HALF_EVEN would give 0.2.
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(1);
        str = formatter.format(grade);
        return str;
    }

    public void loadAssignments() {
        if (assignmentQuery2 != null && assignmentListener3 != null) {
            assignmentQuery2.removeEventListener(assignmentListener3);
        }

        // Any listener from an earlier call is detached before the query is rebuilt for the
        // currently selected class, so only one assignment listener is live at a time.
        assignmentQuery2 = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/assignmentList").orderByChild("date");
        assignmentListener3 = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                globals.seatingList = new ArrayList<Order>();
                if (dataSnapshot.hasChildren()) {
                    Iterator itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot ds = (DataSnapshot)itr.next();
                        // Children without a title are skipped entirely, even if they hold scores.
                        if (ds.hasChild("title")) {
                            String id = ds.getKey();
                            String title = ds.child("title").getValue().toString();
                            Order assignment = new Order(id,title);
                            if (ds.hasChild("date")) {
                                // The stored date is in seconds and is kept in milliseconds, so
                                // 1.5 becomes 1500.0.
                                double date = Double.valueOf(ds.child("date").getValue().toString()) * 1000;
                                assignment.date = date;
                            }
                            if (ds.hasChild("details")) {
                                String details = ds.child("details").getValue().toString();
                                assignment.details = details;
                            }
                            if (ds.hasChild("category")) {
                                String category = ds.child("category").getValue().toString();
                                assignment.category = category;
                            }
                            if (ds.hasChild("maxPoints")) {
                                double maxPoints = Double.valueOf(ds.child("maxPoints").getValue().toString());
                                assignment.maxPoints = maxPoints;
                            }
                            if (ds.hasChild("classroomId")) {
                                String classroomId = ds.child("classroomId").getValue().toString();
                                assignment.classroomId = classroomId;
                            }
                            if (ds.hasChild("classroomByApp")) {
                                boolean classroomByApp = Boolean.valueOf(ds.child("classroomByApp").getValue().toString());
                                assignment.classroomByApp = classroomByApp;
                            }
                            if (ds.hasChild("data")) {
                                // Each score becomes a two-item list of [student key, score as
                                // text].
                                Iterator itr2 = ds.child("data").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String score = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(score);
                                    assignment.data.add(entry);
                                }
                            }
                            if (ds.hasChild("comments")) {
                                // Comments use the same [student key, text] pair layout as scores.
                                Iterator itr2 = ds.child("comments").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String comment = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(comment);
                                    assignment.comments.add(entry);
                                }
                            }
                            globals.seatingList.add(assignment);
                        }
                    }
                }
                // Without category sorting, the list keeps the order returned by the date query.
                // Collections.sort is stable, so assignments in the same category stay in date
                // order.
                if (globals.currentClass.assignmentSort.equals(("category"))) {
                    Comparator<Order> compareById = new Comparator<Order>() {
                        @Override public int compare(Order a, Order b) {
                            return (a.category.compareTo(b.category));
                        }
                    };
                    Collections.sort(globals.seatingList, compareById);
                }
                // Recompute each student's overall grade
                GradeCalculator gradeCalc = new GradeCalculator();
                // Overall percentages are recomputed only after the assignment list has been fully
                // rebuilt.
                for (int index = 0; index < globals.termList.size(); index++) {
                    globals.termList.get(index).average = gradeCalc.computeOverallPercent(index);
                }
                // Reloading the student notes here chains the loads in a fixed order: attendance,
                // then assignments, then notes.
                sortStudents();
                loadStudentNotes();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        assignmentQuery2.removeEventListener(assignmentListener3);
        assignmentQuery2.addValueEventListener(assignmentListener3);
    }

    public void deleteAttendance(int pos) {
        // pos indexes globals.attendanceList as last loaded. Writing null removes the node, and
        // the attendance listener then rebuilds the list without it.
        DatabaseReference assignmentRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/attendanceList/" + globals.attendanceList.get(pos).id);
        assignmentRef.setValue(null);
    }

    public void loadAttendance() {
        if (assignmentQuery != null && attendanceListener != null) {
            assignmentQuery.removeEventListener(attendanceListener);
        }
        // The old attendance listener is detached first, then a new query is built for the current
        // class, ordered by date.
        assignmentQuery = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/attendanceList").orderByChild("date");
        attendanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                globals.attendanceList = new ArrayList<Category>();
                if (dataSnapshot.hasChildren()) {
                    Iterator itr = dataSnapshot.getChildren().iterator();
                    while (itr.hasNext()) {
                        DataSnapshot ds = (DataSnapshot)itr.next();
                        // Entries without a date are skipped. The date is converted from seconds
                        // to milliseconds, as for assignments.
                        if (ds.hasChild("date")) {
                            String id = ds.getKey();
                            double date = Double.valueOf(ds.child("date").getValue().toString()) * 1000;
                            Category attendance = new Category(id,date);
                            if (ds.hasChild("notes")) {
                                String notes = ds.child("notes").getValue().toString();
                                attendance.notes = notes;
                            }
                            if (ds.hasChild("data")) {
                                Iterator itr2 = ds.child("data").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String score = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(score);
                                    attendance.entries.add(entry);
                                }
                            }
                            if (ds.hasChild("comments")) {
                                Iterator itr2 = ds.child("comments").getChildren().iterator();
                                while (itr2.hasNext()) {
                                    DataSnapshot ds2 = (DataSnapshot)itr2.next();
                                    String uid = ds2.getKey();
                                    String comment = ds2.getValue().toString();
                                    List<String> entry = new ArrayList<String>();
                                    entry.add(uid);
                                    entry.add(comment);
                                    attendance.comments.add(entry);
                                }
                            }
                            globals.attendanceList.add(attendance);
                        }
                    }
                }
                TagGroup session = globals.billing;
                // In attendance mode, the day indicators are only refreshed when the stored
                // session belongs to the class now shown. Otherwise loadRandomCalled(false) runs
                // instead.
                if (attendanceMode && session != null && session.name.equals(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name)) {
                    updateDayIndicators();
                } else {
                    if (attendanceMode) {
                        loadRandomCalled(false);
                    } else {
                        updateDayIndicators();
                    }
                }
                // Every attendance change also re-registers the assignment listener, which in turn
                // reloads the notes.
                loadAssignments();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        assignmentQuery.removeEventListener(attendanceListener);
        assignmentQuery.addValueEventListener(attendanceListener);
    }

    public void confirmDelete(int pos, String date) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.menuDelete) + " " + date + "?").setCancelable(true)
                .setPositiveButton(getString(R.string.menuDelete),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // pos is captured when the dialog is built, so it refers to the
                                // list as it was at that moment.
                                deleteAttendance(pos);
                            }
                        })
                .setNegativeButton(getString(R.string.aboutOk),
                        new DialogInterface.OnClickListener() {
                            // The negative button only closes the dialog.
                            public void onClick(DialogInterface dialog,int id) {

                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void loadStudentNotes() {
        if (courseRef != null && settingsListener != null) {
            courseRef.removeEventListener(settingsListener);
        }
        // Notes are grouped under one child per key. Each child becomes one Brand holding that
        // key's notes.
        courseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentNotes");
        settingsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                globals.syncList = new ArrayList<Brand>();
                if (dataSnapshot.hasChildren()) {
                    Iterator seatingIt2 = dataSnapshot.getChildren().iterator();
                    while (seatingIt2.hasNext()) {
                        DataSnapshot snap = (DataSnapshot)seatingIt2.next();
                        Brand term = new Brand(snap.getKey());
                        Iterator seatingIt3 = snap.getChildren().iterator();
                        while (seatingIt3.hasNext()) {
                            DataSnapshot snap2 = (DataSnapshot)seatingIt3.next();
                            if (snap2.hasChild("note")) {
                                String uid = snap2.getKey();
                                // A note is kept only when date, note and type are all present. It
                                // is stored as [note key, date, note, type].
                                if (snap2.hasChild("date") && snap2.hasChild("note") && snap2.hasChild("type")) {
                                    Object objDate = snap2.child("date").getValue();
                                    Object objNote = snap2.child("note").getValue();
                                    Object objType = snap2.child("type").getValue();
                                    List<String> rec = new ArrayList<String>();
                                    rec.add(uid);
                                    rec.add(objDate.toString());
                                    rec.add(objNote.toString());
                                    if (objType != null) {
                                        rec.add(objType.toString());
                                    } else {
                                        rec.add("");
                                    }
                                    term.notes.add(rec);
                                }
                            }
                        }
                        // Order each student's notes by date
                        term.notes.sort(Comparator.comparing(o -> (String) ((List) o).get(1)));
                        globals.syncList.add(term);
                    }
                }
                refreshTabSelection();
                // checkFirstRun is reached only after attendance, assignments and notes have all
                // been loaded.
                checkFirstRun();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        courseRef.removeEventListener(settingsListener);
        courseRef.addValueEventListener(settingsListener);
    }

    public void refreshTabSelection() {
        // When the toggle group is visible, it decides between classroom and daily views.
        // Otherwise the bottom navigation does.
        if (modeToggleGroup.getVisibility() == View.VISIBLE) {
            // -1 means no button is checked. Ids above 2 are treated the same way, and button 1 or
            // 2 is checked to match attendanceMode2.
            if (modeToggleGroup.getCheckedButtonId() == -1) {
                new PhotoLoadTask().execute(new String[]{"hi", null, null});
                displayStudents();
                if (attendanceMode2) {
                    // checkRequested marks that this check was made here, not by the user.
                    modeToggleGroup.check(1);
                    checkRequested = true;
                } else {
                    modeToggleGroup.check(2);
                    checkRequested = true;
                }
            } else {
                if (modeToggleGroup.getCheckedButtonId() > 2) {
                    new PhotoLoadTask().execute(new String[]{"hi", null, null});
                    displayStudents();
                    if (attendanceMode2) {
                        modeToggleGroup.check(1);
                        checkRequested = true;
                    } else {
                        modeToggleGroup.check(2);
                        checkRequested = true;
                    }
                } else {
                    // A valid button is already checked, so the current view is only refreshed.
                    new PhotoLoadTask().execute(new String[]{"hi", null, null});
                    displayStudents();
                    refreshView();
                }
            }
        } else {
            new PhotoLoadTask().execute(new String[]{"hi", null, null});
            displayStudents();
            if (attendanceMode2) {
                bottomNav.getMenu().findItem(R.id.navigation_dynamic2).setChecked(true);
                enterClassroomMode();
            } else {
                bottomNav.getMenu().findItem(R.id.navigation_dynamic1).setChecked(true);
                resetToDailyView();
            }
        }
    }

    public void openStudentList() {
        // The activity starts 50 ms after the vibration and the disabling of actions. The Handler
        // posts to the thread that called this method.
        vibrateIfEnabled();
        disableActions();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent studentsIntent = new Intent(TeacherAidePro.this, ManageStudentList.class);
                studentsIntent.putExtra("deviceType", deviceType);
                studentsIntent.putExtra("market", market);
                startActivity(studentsIntent);
            }
        }, 50);
    }

    // Loads student photo thumbnails; students without a photo get a placeholder and their initials
    public class PhotoLoadTask extends AsyncTask<String, Void, String> {
        public RoundedBitmapDrawable[] thumbnails;
        public boolean [] hasPhoto;
        public int count;

        /**
         * The arrays are sized from termList at construction. onPostExecute reads termList,
         * cardIcons and cardLabels by the same indices, so each needs at least count entries.
         */
        public PhotoLoadTask() {
            count = globals.termList.size();
            thumbnails = new RoundedBitmapDrawable[count];
            hasPhoto = new boolean[count];
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread. Results are stored in the arrays and applied to views only in
         * onPostExecute.
         */
        public String doInBackground(String... params) {
            String path;
            // A single columnIndex-by-columnIndex placeholder filled with the card line colour is
            // shared by every student without a usable photo.
            Bitmap temp = Bitmap
                    .createBitmap(columnIndex, columnIndex,
                            Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(temp);
            tempCanvas.drawColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cardLine));
            tempCanvas.drawBitmap(temp, 0, 0, null);
            RoundedBitmapDrawable thumb2 = RoundedBitmapDrawableFactory.create(getResources(), temp);
            thumb2.setCircular(true);

            for (int x = 0; x < count; x++) {
                // Photos are looked up as <external files dir>/Photos/<student id>.jpg.
                path = getExternalFilesDir(null) + "/Photos/" + (globals.termList.get(x).id) + ".jpg";
                if (new File(path).exists()) {
                    try {
                        Bitmap source = new BitmapDrawable(getResources(),path).getBitmap();
                        temp = ThumbnailUtils.extractThumbnail(source,columnIndex, columnIndex);
                        thumbnails[x] = RoundedBitmapDrawableFactory.create(getResources(), temp);
                        thumbnails[x].setCircular(true);
                        hasPhoto[x] = true;
                    } catch (Exception ex) {
                        thumbnails[x] = thumb2;
                        hasPhoto[x] = false;
                    }
                } else {
                    thumbnails[x] = thumb2;
                    hasPhoto[x] = false;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            for (int x = 0; x < count; x++) {
                // A student with a photo shows it with no text.
                if (hasPhoto[x]) {
                    cardIcons[x].setImageDrawable(thumbnails[x]);
                    cardLabels[x].setText("");
                } else {
                    // Initials come from the first letters of the first and last names, so "Ana"
                    // and "Lee" give "AL". An empty name contributes nothing, and both empty leave
                    // the text blank.
                    String txt = "";
                    if (globals.termList.get(x).firstName.length() > 0) {
                        txt = globals.termList.get(x).firstName.substring(0, 1);
                    }
                    if (globals.termList.get(x).lastName.length() > 0) {
                        txt = txt + globals.termList.get(x).lastName.substring(0, 1);
                    }
                    cardIcons[x].setImageDrawable(thumbnails[x]);
                    cardLabels[x].setText(txt);
                }
            }
        }
    }


    public class AttendanceNotifyTask extends AsyncTask {

        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String dateText;
        public String weekday;
        public String progressPercent = "0";

        public AttendanceNotifyTask() {
        }

        public String sendAttendanceNotifications(String... params) {

            int i;
            // Counts students visited across both passes, whether or not a message is sent.
            int str = 0;
            int activeStudents = 0;

            // Each notified group (students, parents) adds one pass over the student list
            if (emailStudents) activeStudents = globals.termList.size();
            if (includeExcused) activeStudents += globals.termList.size();

            final int dateCol = attendanceIndex;

            DateFormat shortDate = new SimpleDateFormat("d-MMM", Locale.getDefault());
            DateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());

            long msecsdate = globals.attendanceList.get(dateCol).date;
            Date tmpdate = new Date(msecsdate);
            dateText = shortDate.format(tmpdate);
            weekday = dayFormat.format(tmpdate);
            String timeSlot = globals.classList.get(globals.currentClass.selectedIndex).description;


            for (i = 0; i < globals.termList.size(); i++) {

                str++;

                if (globals.termList.get(i).status.equals("active")) {

                    if (gmailEnabled && emailStudents) {

                        // publish progress
                        publishProgress(new String[]{progressPercent = "" + str * 100 / activeStudents});


                        // A student gets mail only when the cell's text for this date is one of
                        // the codes in rows.
                        if (rows.contains(cellTextViews[i][dateCol].getText().toString())) {


                            int noteIndex = -1;
                            final int p1 = i;
                            final int p2 = dateCol;

                            // Takes the first note whose code equals the cell text. If several
                            // notes share a code, the earlier one wins.
                            Optional<Integer> result2 = IntStream.range(0, globals.noteList.size()).filter(n3 -> matchesCell(p1, p2, n3)).boxed().findFirst();
                            if (result2.isPresent()) {
                                noteIndex = result2.get();
                            }
                            // A code that is in rows but has no matching note sends nothing.
                            if (noteIndex != -1) {

                                validateEmail(globals.termList.get(i).email);

                                if (emailEnabled) {

                                    /* ---------- Compose email ---------- */

                                    classId2 = getString(2131887079) + " " + globals.noteList.get(noteIndex).description + " " + getString(2131886596) +
                                            " " + timeSlot + " " + weekday + ", " + dateText;

                                    emailSubject = getString(2131886226) + globals.termList.get(i).firstName + " " + globals.termList.get(i).lastName;
                                    lastMessage = globals.termList.get(i).email;


                                    try {
                                        sendMessage(gmailService, accountEmail, createEmail(lastMessage, accountEmail, emailSubject, classId2));
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    } catch (UserRecoverableAuthIOException e) {
                                        // Starts the consent screen with request code 60. This
                                        // message is not resent here, and the loop moves on to the
                                        // next student.
                                        startActivityForResult(e.getIntent(), 60);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }
            }

            // Parent notifications
            if (includeExcused) {


                for (i = 0; i < globals.termList.size(); i++) {


                    str++;

                    if (globals.termList.get(i).status.equals("active") && gmailEnabled) {

                        // publish progress
                        publishProgress(new String[]{progressPercent = "" + str * 100 / activeStudents});


                        if (rows.contains(cellTextViews[i][dateCol].getText().toString())) {

                            // The code's position in noteList, found by its code.
                            final int p1 = i;
                            final int p2 = dateCol;
                            int noteIndex = IntStream.range(0, globals.noteList.size()).filter(n3 -> matchesCell(p1, p2, n3)).findFirst().getAsInt();

                            String message = globals.termList.get(i).firstName + " " + globals.termList.get(i).lastName + "\n"
                                    + getString(2131887029) + ": " + timeSlot + "\n"
                                    + globals.noteList.get(noteIndex).description + "  " + weekday + ", " + dateText;

                            emailSubject = getString(2131886226) + globals.termList.get(i).firstName + " " + globals.termList.get(i).lastName;

                            // First parent contact
                            if (globals.termList.get(i).parent1Contact.equals("Both") || globals.termList.get(i).parent1Contact.equals("Email")) {
                                validateEmail(globals.termList.get(i).parent1Email);
                                if (emailEnabled) {

                                    lastMessage = globals.termList.get(i).parent1Email;
                                    classId2 = "" + message;

                                    try {
                                        sendMessage(gmailService, accountEmail, createEmail(lastMessage, accountEmail, emailSubject, classId2));
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    } catch (UserRecoverableAuthIOException e) {
                                        startActivityForResult(e.getIntent(), 60);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // Second parent contact
                            if (globals.termList.get(i).parent2Contact.equals("Both") || globals.termList.get(i).parent2Contact.equals("Email")) {

                                validateEmail(globals.termList.get(i).parent2Email);
                                if (emailEnabled) {

                                    lastMessage = globals.termList.get(i).parent2Email;
                                    classId2 = "" + message;

                                    try {
                                        sendMessage(gmailService, accountEmail, createEmail(lastMessage, accountEmail, emailSubject, classId2));
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    } catch (UserRecoverableAuthIOException e) {
                                        startActivityForResult(e.getIntent(), 60);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Compares a note code with the text in the grid cell for row p1 and column p2.
         */
        public final boolean matchesCell(int p1, int p2, int n3) {
            return globals.noteList.get(n3).code.equals(cellTextViews[p1][p2].getText().toString());
        }

        // Opens the SMS screen once the emails have been sent
        public void launchSmsView(String result) {
            progressDialog.dismiss();
            // The dialog is dismissed on every path, but the SMS screen opens only if student or
            // parent SMS is wanted.
            if (emailStudents || includeExcused) {
                Intent smsIntent = new Intent(TeacherAidePro.this, SMSIntentView.class);
                smsIntent.putExtra("scale", scale);
                smsIntent.putExtra("deviceType", deviceType);
                smsIntent.putExtra("smsStudents", emailStudents);
                smsIntent.putExtra("smsParents", includeExcused);
                smsIntent.putExtra("type", attendanceType);
                smsIntent.putExtra("attendanceInt", attendanceIndex);
                smsIntent.putExtra("dateTitle", weekday + ", " + dateText);
                startActivity(smsIntent);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return this.sendAttendanceNotifications((String[]) params);
        }

        public void updateProgress(String... progress) {
            // Reads the field that publishProgress set, not the argument. Both carry the same
            // value.
            progressDialog.setProgress(Integer.parseInt(progressPercent));
        }

        @Override
        public void onPostExecute(Object result) {
            this.launchSmsView((String) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Pins the orientation to the current shape so rotation doesn't recreate the activity
            // while the task and its dialog are tied to this one.
            if (displayWidth < displayHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            this.progressDialog.setMessage(getString(2131887263));
            // Style 1 is the horizontal bar, so the 0–100 progress values are shown.
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setProgress(0);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Object[] progress) {
            this.updateProgress((String[]) progress);
        }
    }



    public class GradeSyncTask extends AsyncTask {
        /* ---------- Spinner ---------- */
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String errorLog = "";
        public String[] grades;
        public boolean[] hasGrade;

        public GradeSyncTask() {
            // Both arrays are sized from termList when the task is built. termList must not change
            // length before the task finishes.
            grades = new String[globals.termList.size()];
            hasGrade = new boolean[globals.termList.size()];
        }

        public String fetchGrades(String... params) {
            try {
                ListStudentSubmissionsResponse studentSubmissions = classroomService.courses().courseWork().studentSubmissions().list(
                        globals.classList.get(globals.currentClass.selectedIndex).classroomId, courseWorkId).execute();
                if (studentSubmissions != null) {
                    List<StudentSubmission> submissions = studentSubmissions.getStudentSubmissions();
                    if (submissions != null) {


                        for (int k = 0; k < globals.termList.size(); k++) {
                            // Students with no Classroom id are skipped, so their entries stay
                            // null and false.
                            if (!globals.termList.get(k).classroomId.equals("")) {

                                int index = -1;

                                final int p = k;
                                Optional<Integer> result = IntStream.range(0, submissions.size()).filter(xx -> subMissionCompare(submissions, p, xx))
                                        .boxed().findFirst();
                                if (result.isPresent()) {
                                    index = result.get();
                                }
                                if (index >= 0) {
                                    // The draft grade wins over the assigned grade. A matched
                                    // submission with neither grade leaves the student unwritten.
                                    if (submissions.get(index).getAssignedGrade() != null || submissions.get(index).getDraftGrade() != null) {
                                        if (submissions.get(index).getDraftGrade() != null) {
                                            grades[k] = submissions.get(index).getDraftGrade().toString();
                                        } else {
                                            grades[k] = submissions.get(index).getAssignedGrade().toString();
                                        }
                                        hasGrade[k] = true;
                                    }
                                } else {
                                    grades[k] = "";
                                    hasGrade[k] = false;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorLog = errorLog + e.toString() + "\n";
            }
            return null;
        }

        public final boolean subMissionCompare(List submissions, int p, int xx) {
            return ((StudentSubmission) submissions.get(xx)).getUserId().equals(globals.termList.get(p).classroomId);
        }

        public void saveGradesToFirebase(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Grades go under users/<uid>/classInfo/<classKey>/assignmentList/<assignmentId>/data,
            // one child per studentKey.
            DatabaseReference myFirebaseRef = database.getReference("users/" + TeacherAidePro.getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + assignmentId + "/data");

            Map<String, Object> gradeMap = new HashMap<>();

            for (int k = 0; k < globals.termList.size(); k++) {
                if (hasGrade[k]) {
                    Log.e("TAP4", grades[k]);
                    gradeMap.put(globals.termList.get(k).id, grades[k]);
                }
            }
            // updateChildren touches only the keys in gradeMap, so students without a grade keep
            // their stored value. An empty map changes nothing.
            myFirebaseRef.updateChildren(gradeMap);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetchGrades((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            saveGradesToFirebase((String) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(2131886720));
            progressDialog.setCancelable(false);// Disable Close
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }


    public class CourseWorkFetchTask extends AsyncTask {
        /* ---------- Spinner ---------- */
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);

        // Whether a local assignment is already linked to the given Classroom course work id
        public static boolean hasAssignmentId(String assignmentId, Order o) {
            return o.classroomId.equals(assignmentId);
        }

        public Long fetchCourseWork(String... params) {
            // A new list on each fetch, so choices from an earlier fetch never carry over.
            assignments = new ArrayList();
            ListCourseWorkResponse courseWorkResponse;
            try {
                courseWorkResponse = classroomService.courses().courseWork().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).setPageSize(0).execute();
            } catch (IOException e) {
                e.printStackTrace();
                courseWorkResponse = null;
            }
            if (courseWorkResponse != null) {
                List<CourseWork> courseWorksList = courseWorkResponse.getCourseWork();

                if (courseWorksList != null) {
                    for (CourseWork u : courseWorksList) {

                        boolean isEmpty = true;
                        String githubId = u.getId();
                        List<Order> checkComplete = globals.seatingList.stream().filter(e -> hasAssignmentId(githubId, e)).collect(Collectors.toList());

                        if (!checkComplete.isEmpty()) isEmpty = false;

                        // Only course work that is not yet in the local assignment list
                        if (isEmpty) {

                            // When syncing to Classroom, only course work created by this app is taken
                            if (u.containsKey("associatedWithDeveloper") || !pendingAction.equals("syncAssignmentToClassroom")) {

                                // Line breaks in the title become spaces so the title stays on one
                                // line.
                                Order assignment2 = new Order("", u.getTitle().replace("\n", " ").replace("\r", " "));

                                if (u.getDescription() != null) assignment2.details = u.getDescription();

                                if (u.containsKey("associatedWithDeveloper")) assignment2.classroomByApp = true;

                                // Fractional max points are truncated, so 12.5 becomes 12.
                                if (u.getMaxPoints() != null) assignment2.maxPoints = u.getMaxPoints().intValue();

                                // Category is taken only when the class uses categories
                                if (globals.classList.get(globals.currentClass.selectedIndex).categoryEnabled) {
                                    if (u.getGradeCategory() != null)
                                        assignment2.category = u.getGradeCategory().getName();
                                }

                                assignment2.classroomId = u.getId();

                                if (u.getDueDate() != null) {
                                    int year = u.getDueDate().getYear();
                                    int month = u.getDueDate().getMonth();
                                    int day = u.getDueDate().getDay();

                                    // The Calendar starts at the current time, so the due date
                                    // keeps today's time of day.
                                    Calendar calendar = Calendar.getInstance();

                                    calendar.set(Calendar.YEAR, year);
                                    // Classroom months run 1–12 and Calendar months 0–11, so month
                                    // 3 becomes Calendar.MARCH.
                                    calendar.set(Calendar.MONTH, month - 1);
                                    calendar.set(Calendar.DAY_OF_MONTH, day);

                                    assignment2.date = (double) calendar.getTimeInMillis();
                                } else {
                                    // Course work without a due date is given the current time.
                                    assignment2.date = (double) System.currentTimeMillis();
                                }

                                assignments.add(assignment2);
                            }
                        }
                    }
                }
            }
            return 0L;
        }

        public void onFetchComplete(Long result) {
            progressDialog.dismiss();

            // The chooser opens only when at least one new course work item was found.
            if (!assignments.isEmpty()) {
                showAssignmentChooser();

            } else {

                showAlert(getString(2131886126), getString(2131886903));
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetchCourseWork((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onFetchComplete((Long) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(2131886185));
            progressDialog.setCancelable(false);// Disable Close
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }


    /**
     * Creates a published assignment in course classId from the seating-list entry at lastIndex.
     * It stores the new coursework id locally and in Firebase, then pushes each matched student's
     * grade.
     */
    public class CreateAssignmentTask extends AsyncTask<String, String, String>
    {
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String errmsg = "", progress = "0";

        public CreateAssignmentTask() { }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.gettingresults));
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values)
        {
            updateProgress(values);
        }

        public String doInBackground(String... params)
        {
            CourseWork coursework = new CourseWork();
            coursework.setTitle(globals.seatingList.get(lastIndex).title);
            // Description is sent only when the entry has one.
            if (!globals.seatingList.get(lastIndex).details.equals("")) coursework.setDescription(globals.seatingList.get(lastIndex).details);
            coursework.setMaxPoints(globals.seatingList.get(lastIndex).maxPoints);

            // due date is at least one day from now
            Calendar calendar = Calendar.getInstance();
            // 86400000 ms is 24 hours. A stored due date only counts if it is more than a day
            // ahead; a past or too-close date becomes now plus 24 hours.
            if (globals.seatingList.get(lastIndex).date > (calendar.getTimeInMillis() + 86400000L))
                calendar.setTimeInMillis(globals.seatingList.get(lastIndex).date.longValue());
            else
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);

            // This is Classroom's own Date model, not java.util.Date, hence the full name.
            com.google.api.services.classroom.model.Date dueDateSB = new com.google.api.services.classroom.model.Date();
            dueDateSB.setYear(calendar.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0 and the Classroom Date month from 1, so March (2) is
            // sent as 3.
            dueDateSB.setMonth(calendar.get(Calendar.MONTH)+1);
            dueDateSB.setDay(calendar.get(Calendar.DATE));

            TimeOfDay timeSB = new TimeOfDay();
            // Only the hour is set, so the due time goes out as 10 with no minutes. The same time
            // is used for every assignment.
            timeSB.setHours(10);

            coursework.setDueDate(dueDateSB);
            coursework.setDueTime(timeSB);

            coursework.setWorkType("ASSIGNMENT"); //ASSIGNMENT COURSE_WORK_TYPE_UNSPECIFIED MULTIPLE_CHOICE_QUESTION SHORT_ANSWER_QUESTION

            coursework.setState("PUBLISHED");

            CourseWork result = null;
            try
            {
                result = classroomService.courses().courseWork().create(classId, coursework).execute();
                courseWorkId = result.getId();
                globals.seatingList.get(lastIndex).classroomId = courseWorkId;
                // Keeps the server's developer-association flag. UpdateGradesTask only patches
                // grades when this flag is true.
                globals.seatingList.get(lastIndex).classroomByApp = result.getAssociatedWithDeveloper();
                // Path is users/<uid>/classInfo/<class id>/assignmentList/<assignment id>. The two
                // writes below repeat the local fields so the link survives a reload.
                DatabaseReference ref = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(lastIndex).id);
                ref.child("classroomId").setValue(result.getId());
                ref.child("classroomByApp").setValue(result.getAssociatedWithDeveloper());

                ListStudentSubmissionsResponse studentsResponse = classroomService.courses().courseWork().studentSubmissions().list(classId, courseWorkId).execute();
                //get student submission data in a list
                List<StudentSubmission> studentSubmissions = studentsResponse.getStudentSubmissions();
                //iterate through the roster and get submission match index
                for (int o=0; o<globals.termList.size(); o++)
                {
                    final int index = o;
                    // This matches a roster student to a submission by Google user id, giving -1
                    // when there is none. Students without a submission are skipped.
                    int indexOfSubmittedAssignment = IntStream.range(0, studentSubmissions.size()).filter(i-> studentSubmissions.get(i).getUserId().equals(globals.termList.get(index).classroomId)).findFirst().orElse(-1);

                    if (indexOfSubmittedAssignment>=0)
                    {
                        //search for existing grade
                        List<List<String>> gradeInList = globals.seatingList.get(lastIndex).data.stream().filter(l -> l.get(0).equals(globals.termList.get(index).id)).collect(Collectors.toList());
                        String gradeOnSeatingList;
                        if (gradeInList.size()>0)
                            gradeOnSeatingList = gradeInList.get(0).get(1);
                        else
                            gradeOnSeatingList = "";
                        // Empty or non-numeric grade text clears both grades. For example, "8.5"
                        // sends 8.5 and "A" sends null.
                        if (!gradeOnSeatingList.equals(""))
                        {
                            try
                            {
                                double sGrade = Double.parseDouble(gradeOnSeatingList);
                                studentSubmissions.get(indexOfSubmittedAssignment).setDraftGrade(sGrade);
                                studentSubmissions.get(indexOfSubmittedAssignment).setAssignedGrade(sGrade);
                                Log.e("TAPRO4", "sGrade: " + sGrade);
                            }
                            catch (NumberFormatException nfe)
                            {
                                studentSubmissions.get(indexOfSubmittedAssignment).setDraftGrade(null);
                                studentSubmissions.get(indexOfSubmittedAssignment).setAssignedGrade(null);
                                Log.e("TAPRO4", "sGrade not decimal error: ");
                            }
                        }
                        else
                        {
                            studentSubmissions.get(indexOfSubmittedAssignment).setDraftGrade(null);
                            studentSubmissions.get(indexOfSubmittedAssignment).setAssignedGrade(null);
                            Log.e("TAPRO4", "sGrade null");
                        }
                        // The whole fetched submission is sent, but the mask limits the change to
                        // the two grade fields.
                        classroomService.courses().courseWork().studentSubmissions().patch(classId, courseWorkId, studentSubmissions.get(indexOfSubmittedAssignment).getId(), studentSubmissions.get(indexOfSubmittedAssignment)).setUpdateMask("draftGrade,assignedGrade").execute();
                    }
                }

            }
            catch (Exception ex)
            {
                // Any failure stops the loop, so students after it are not patched. The message
                // builds up in errmsg.
                errmsg += ex.toString();
                Log.e("TAPRO33", ex.toString());
            }

            return null;
        }
        @Override
        public void onPostExecute(String result)
        {
            showResult(result);
        }

        public void showResult(String result)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // This alert is shown whether or not the create or patch calls succeeded.
            showAlert(getString(R.string.finished),getString(R.string.assignmcreate));
        }

        public void updateProgress(String... progress)
        {
            progressDialog.setProgress(Integer.parseInt(this.progress));
        }

    }

    /**
     * Pushes the local grades of the entry at lastIndex to the existing coursework courseWorkId.
     */
    public class UpdateGradesTask extends AsyncTask<String, String, String>
    {
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String errmsg = "";
        public boolean developerAssociated = false;

        public UpdateGradesTask() { }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values)
        {
            updateProgress(values);
        }

        public String doInBackground(String... params)
        {
            CourseWork courseWork = null;
            try {
                // On IOException courseWork stays null. Nothing is patched, developerAssociated
                // stays false, and the "cannot update grades" alert follows.
                courseWork = classroomService.courses().courseWork().get(classId, courseWorkId).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (courseWork != null)
            {
                // The flag is a Boolean that may be null, so it is checked before unboxing on the
                // next line.
                if (courseWork.getAssociatedWithDeveloper() != null)
                {
                    if (courseWork.getAssociatedWithDeveloper())
                    {
                        try
                        {
                            developerAssociated = true;
                            //get all student submissions from the server
                            StudentSubmission studentSubmissionRequest;
                            ListStudentSubmissionsResponse studentsResponse = classroomService.courses().courseWork().studentSubmissions().list(classId, courseWorkId).execute();
                            //get student submission data in a list
                            List<StudentSubmission> studentSubmissions = studentsResponse.getStudentSubmissions();
                            //iterate through the roster and get submission match index
                            for (int o=0; o<globals.termList.size(); o++)
                            {
                                final int index = o;
                                // A submission with a null user id would throw here, and that ends
                                // the whole loop through the catch below.
                                int indexOfSubmittedAssignment = IntStream.range(0, studentSubmissions.size()).filter(i-> studentSubmissions.get(i).getUserId().equals(globals.termList.get(index).classroomId)).findFirst().orElse(-1);

                                if (indexOfSubmittedAssignment>=0)
                                {
                                    // A fresh request object holds only the grade fields. The mask
                                    // names both, so a null here clears that grade on the server.
                                    studentSubmissionRequest = new StudentSubmission();
                                    //search for existing grade
                                    List<List<String>> gradeInList = globals.seatingList.get(lastIndex).data.stream().filter(l -> l.get(0).equals(globals.termList.get(index).id)).collect(Collectors.toList());
                                    String gradeOnSeatingList;
                                    if (gradeInList.size()>0)
                                        gradeOnSeatingList = gradeInList.get(0).get(1);
                                    else
                                        gradeOnSeatingList = "";
                                    if (!gradeOnSeatingList.equals(""))
                                    {
                                        try
                                        {
                                            double sGrade = Double.parseDouble(gradeOnSeatingList);
                                            studentSubmissionRequest.setDraftGrade(sGrade);
                                            studentSubmissionRequest.setAssignedGrade(sGrade);
                                            Log.e("TAPRO4", "sGrade: " + sGrade);
                                        }
                                        catch (NumberFormatException nfe)
                                        {
                                            studentSubmissionRequest.setDraftGrade(null);
                                            studentSubmissionRequest.setAssignedGrade(null);
                                            Log.e("TAPRO4", "sGrade not decimal error: ");
                                        }
                                    }
                                    else
                                    {
                                        studentSubmissionRequest.setDraftGrade(null);
                                        studentSubmissionRequest.setAssignedGrade(null);
                                        Log.e("TAPRO4", "sGrade null");
                                    }
                                    classroomService.courses().courseWork().studentSubmissions().patch(classId, courseWorkId, studentSubmissions.get(indexOfSubmittedAssignment).getId(), studentSubmissionRequest).setUpdateMask("draftGrade,assignedGrade").execute();
                                }
                            }

                        }
                        catch (Exception ex)
                        {
                            errmsg += ex.toString();
                            Log.e("TAPRO33", ex.toString());
                        }
                    }
                    Log.e("TAPRO33", courseWork.getAssociatedWithDeveloper() + "");
                }
                else
                    Log.e("TAPRO33", "not with developer");
            }

            return null;
            }
        @Override
        public void onPostExecute(String result)
        {
            showResult(result);
        }

        public void showResult(String result)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // An alert appears only when grades could not be sent. A successful update closes the
            // dialog silently.
            if (!developerAssociated)
                showAlert(getString(R.string.finished), getString(R.string.cannotupgradegrades));
        }

        public void updateProgress(String... pr)
        {
            super.onProgressUpdate(pr);
            // Uses the first value as the dialog text, so at least one value must be published.
            progressDialog.setMessage(pr[0]);
        }

    }
}
