/*
 * Shows a class's students as draggable seat tiles and switches among Call, Attendance, Grades and
 * Notes modes, which change each seat's label and what a tap does; marks, attendance codes, notes
 * and seat coordinates go to Firebase Realtime Database and into the GlobalVar lists. onStart
 * calls loadSeatingFromFirebase, which converts stored coordinates into pixel margins in
 * seatPositions and then runs layoutSeats, layoutActiveSeats, refreshHeaderAndCells and
 * scrollToSelectedSeat. The seat view arrays, seatLocked and seatPositions are indexed by the
 * student's position in GlobalVar.termList. writeSeatCoordinates saves positions only while
 * hasMoved is set. Long presses fill seatLocked and open a contextual ActionMode that applies one
 * code, grade or note to the selected seats.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import base.BaseActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.RoundingMode;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import models.AbsenceRecord;
import models.Brand;
import models.Category;
import models.ClassDataHelper;
import models.GradeCalculator;
import models.Order;
import models.OrderDetails;
import models.ProductInfo;
import models.TagGroup;

// Seating chart screen: lays out student seats, handles taps and long presses, and saves seat positions.
public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {

    public LinearLayout bottomLayout;
    public FloatingActionButton fab;
    /**
     * Loaded from the "callOneTime" preference in onStart. When true, random picks skip ids
     * already in globals.billing.calledIds, each pick is recorded under randomCalled in Firebase,
     * and the Call view greys out students who have been called.
     */
    public boolean callOneTime;
    public LinearLayout actionPanel;
    public MaterialButtonToggleGroup modeToggle;
    public BottomNavigationView bottomNavigation;
    public MaterialButtonToggleGroup photoToggle;
    /**
     * Template selector for the current part. 0 means free placement with no template slots, 1
     * makes layoutSeats read templateCoordinates1, and any other non-zero value makes it read
     * templateCoordinates2. It is loaded from the class's chart1Template or chart2Template,
     * whichever matches chartNumber.
     */
    public int chartMode;
    public FirebaseDatabase database;
    /**
     * Number of template slots placed by the last layoutSeats call. It is only refreshed when
     * chartMode is non-zero. Shuffle, sort and relayout compare it with studentCount to decide
     * whether every student fits into a template slot.
     */
    public int layoutSize;
    public FirebaseAuth auth;
    public GlobalVar globals;
    /**
     * Photo toggle, persisted as "showPhotos". refreshSeatPhotos shows a circular photo when a
     * student's photo file exists and this is true; otherwise it shows the display name and
     * student number.
     */
    public boolean editing;
    /**
     * Orientation of the chart. When false, positions are mirrored across the chart, so a stored x
     * becomes chartWidth minus x in pixels minus seatWidth, and the same mirroring is undone when
     * coordinates are written back.
     */
    public boolean showFront;
    /**
     * Pixel scale rounded to the nearest 0.5 in onCreate; for example, a scale of 2.625 gives
     * Math.round(5.25) = 5, and 5 / 2 = 2.5. Every dp-to-pixel conversion in this activity
     * multiplies by this value rather than the raw scale.
     */
    public float density;
    public TextView dateLabel;
    /**
     * The unrounded "scale" extra, passed on unchanged to ProgressReport, EditAssignment and
     * SettingsRandomOptions.
     */
    public float optionsScale;
    /**
     * Seat tile size in pixels: 75 x 90 dp with large icons, 50 x 60 dp otherwise. It is set in
     * onCreate and again when the settings dialog changes the icon size.
     */
    public int seatWidth;
    public int seatHeight;
    /**
     * Seat size minus 6 px. It is the hit box that relocateSeat uses to decide whether a dropped
     * seat lands on a template slot or another seat, and it is also the size of each template
     * badge.
     */
    public int collisionX;
    public int collisionY;
    public int screenWidth;
    public int screenHeight;
    public TextView classLabel;
    public TextView partLabel;
    public TextView frontLabel;
    public String className;
    public LinearLayout rootLayout;
    public boolean useCustomColors;
    public boolean randomVoiceEnabled;
    public boolean speakFirstNameOnly;
    /**
     * Wall-clock time in milliseconds at ACTION_DOWN. ACTION_UP subtracts it from the current time
     * to tell a tap, a long press and a drag apart.
     */
    public long lastSavedTime;
    public SharedPreferences prefs;
    public int swapCount;
    public SharedPreferences.Editor prefsEditor;
    public float rowSpacing;
    /**
     * Result of globals.isPurchased(). Together with inNoteMode and GlobalVar.selectedClass it
     * decides whether taps, notes and the add button are allowed or the subscription dialog
     * appears.
     */
    public boolean chartLoaded;
    public float cellSpacing;
    /**
     * Result of globals.isSubscribed(); it is read in onCreate and again in onStart, so returning
     * from the subscription screen updates it.
     */
    public boolean inNoteMode;
    public int contentWidthDp;
    public int heightDp;
    public String market;
    public TypedValue typedValue;
    public NestedScrollView scrollView;
    public HorizontalScrollView horizontalScroll;
    /**
     * termList size captured in onCreate and again after loadSeatingChart. Most per-seat loops
     * stop here, so it must be refreshed whenever termList is replaced.
     */
    public int studentCount;
    /**
     * When true, dragging a seat while seats are locked shows a warning once per touch. It is
     * cleared for good by the warning dialog's neutral button.
     */
    public boolean seatsLockedWarning;
    public boolean tileReady;
    /**
     * Current mode as one of the strings "Call", "Attendance", "Grades" or "Notes". It comes from
     * the intent or the saved state, and the code compares it with equals, so any other value
     * falls into the Grades/else branches.
     */
    public String mode;
    public boolean seatingTips;
    /**
     * Index into GlobalVar.attendanceList of the date shown in Attendance mode. It is size - 1 on
     * a fresh start, which is -1 when no dates exist; the date label click is ignored in that
     * case.
     */
    public int attendanceIndex;
    public boolean isDialogShowing;
    public TextToSpeech tts;
    public String decimalSeparator;
    public int padding;
    public int columnSpacing;
    public int dialogWidth;
    public int lowestSeat;
    /**
     * Callback for the contextual action bar, created in onCreate and passed to startActionMode
     * from the long-press listener.
     */
    public ActionMode.Callback actionModeCallback;
    public int highestSeat;
    /**
     * Set to the last seat selected by tap or long press. During a touch, onTouch also uses it to
     * hold the seat's left margin from ACTION_DOWN so a click or long press can restore it.
     */
    public int lastSeatIndex;
    public int pendingIndex;
    /**
     * Number of true flags among the first studentCount entries of seatLocked, recomputed by
     * countLockedSeats and shown as the action bar title.
     */
    public int selectedCount;
    public LinearLayout headerLayout;
    public RelativeLayout chartLayout;

    /**
     * Capacity of the per-seat arrays below. A seat index must be below it, and buildSeatViews
     * creates this many seat views up front.
     */
    public int seatLimit = 200;
    public int selectedSeat = 0;
    public final int maxSeats = 10;
    /**
     * 0 means the Grades view shows each student's overall percent across assignments. A value n
     * greater than 0 selects GlobalVar.seatingList.get(n - 1), which is why every lookup subtracts
     * 1.
     */
    public int assignmentIndex = 0;
    public int selectedIndex = 0;
    public final int baseMargin = 50;

    /**
     * Pixel left/top margins for each student, indexed like termList. It is filled from stored
     * coordinates or from the attached views by saveSeatPositions, and read by layoutActiveSeats
     * and writeSeatCoordinates.
     */
    public int[][] seatPositions = new int[200][2];

    /**
     * Outer tile for each student. Its tag is index + 100, and it receives the touch, click and
     * long-click listeners.
     */
    public LinearLayout[] seatLayouts = new LinearLayout[seatLimit];
    public TextView[] nameLabels = new TextView[seatLimit];
    public TextView[] seatNumberViews = new TextView[seatLimit];
    /**
     * The bottom label of each seat. It shows the raised hand, an attendance code, a grade or "+",
     * depending on the mode.
     */
    public TextView[] nameViews = new TextView[seatLimit];
    public LinearLayout[] photoHolders = new LinearLayout[seatLimit];
    public FrameLayout[] seatFrames = new FrameLayout[seatLimit];
    public ImageView[] photoViews = new ImageView[seatLimit];
    /**
     * Numbered badges drawn at template slots. Unlike the seat arrays they are indexed by slot,
     * are tagged slot + 1000, and open the swap dialog when tapped.
     */
    public LinearLayout[] numberBadges = new LinearLayout[seatLimit];

    /**
     * Pixel positions of the template slots, filled by layoutSeats. Badges sit at these values +
     * 3, and seats snapped to a slot sit at these values - 3.
     */
    public int[][] activePositions = new int[seatLimit][2];

    /**
     * When true, ACTION_MOVE refuses to drag seats. It is persisted as "seatsLocked"; the settings
     * switch shows the inverse ("can be rearranged").
     */
    public boolean seatsLocked = false;
    public boolean helpVisible = false;
    public String nameFormat = "western";
    /**
     * Which stored arrangement is shown: 1 or 2. It picks chart1Seats or chart2Seats in memory,
     * the Firebase child "chart1" or "chart2", and the template field used for chartMode.
     */
    public int chartNumber = 1;
    public boolean tipsVisible = true;
    public boolean useLargeIcons = true;

    /**
     * Non-null while the contextual action bar is open. Code that ends the bar calls finish() and
     * then sets this back to null.
     */
    public ActionMode actionMode = null;
    /**
     * Per-seat selection flags for the contextual action bar. A long press sets them, a tap in
     * action mode toggles them, and clearSelection resets them. Bulk attendance, grade, status and
     * note dialogs act on the seats flagged here.
     */
    public boolean[] seatLocked = new boolean[seatLimit];
    /**
     * Set by dragging, seat actions and the swap dialog. writeSeatCoordinates does nothing unless
     * it is true and clears it after writing.
     */
    public boolean hasMoved = false;

    public String deviceType;
    public int screenWidthDp;
    public int permissionCode;
    public boolean isForeground;

    public LinearLayout seatLayout;
    public int columnCount;

    public LinearLayout container;
    public boolean optionFlag;
    public boolean useDocsApp;
    public int columnCountFinal;
    public int gridRows;
    public int gridColumns;
    public boolean isTimerRunning;
    public int gradeIndex;
    public int chartModeValue;
    public float radiusSize;
    public boolean showFrontFlag;
    /**
     * Distance from the finger's raw position to the seat's margins at ACTION_DOWN. While
     * dragging, the new margin is the raw position minus this offset, so the seat keeps its grab
     * point instead of jumping to the finger.
     */
    public int touchOffsetX;
    public int touchOffsetY;
    /**
     * 0 at ACTION_DOWN and set to 1 once the locked-seat warning has been shown, so one touch
     * shows the warning at most once.
     */
    public int touchMoveCount;
    public float touchDownX;
    public boolean optionsChanged;
    public float touchDownY;
    public String nameToDisplay;
    public int selectedSeatIndex;

    public View.OnClickListener seatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // buildSeatViews tags each seat with index + 100, so subtracting 100 gives the
            // termList index; tag 103 is student 3.
            int index = (int) v.getTag() - 100;

            // While the contextual bar is open, a tap toggles the seat's selection instead of
            // running the mode's action.
            if (actionMode != null) {

                // toggle selection
                if (!seatLocked[index]) {
                    // Selected seats turn dark gray. Both the outer tile and the frame behind the
                    // photo are painted so the gap around the photo matches the tile.
                    lastSeatIndex = index;
                    seatLocked[index] = true;
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(10 * density);
                    bg.setColor(ContextCompat.getColor(SeatingChartNew.this, R.color.darkgray));

                    seatFrames[index].setBackgroundColor(ContextCompat.getColor(SeatingChartNew.this, R.color.darkgray));
                    seatLayouts[index].setBackground(bg);

                } else {
                    seatLocked[index] = false;
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(10 * density);
                    bg.setColor(ContextCompat.getColor(SeatingChartNew.this, R.color.gray));

                    seatFrames[index].setBackgroundColor(ContextCompat.getColor(SeatingChartNew.this, R.color.gray));
                    seatLayouts[index].setBackground(bg);

                }
                // The count is recomputed from the flags rather than incremented. If the tap
                // deselected the last selected seat, the count is 0 and the bar closes.
                countLockedSeats();

                if (selectedCount > 0) {
                    actionMode.setTitle(selectedCount + "");
                } else {
                    actionMode.finish();
                    actionMode = null;
                }
            } else {
                // Free-tier gate: taps are refused unless the app is purchased, subscribed, or
                // GlobalVar.selectedClass is at least 0.
                if (!chartLoaded && !inNoteMode && GlobalVar.selectedClass < 0) {
                    showSubscriptionDialog(getString(R.string.no_subscription));
                    return;
                }

                // Call mode opens the flag menu. The mode checks below are a separate chain, and
                // none of them matches "Call", so only this menu appears.
                if(mode.equals("Call"))
                {
                     showItemMenu(nameViews[index], index);
                }

                // An attendance popup needs at least one attendance date to write into, so the tap
                // does nothing when none exist.
                if (mode.equals("Attendance")) {
                    if(GlobalVar.attendanceList.size()>0) {
                        showAttendancePopup(nameViews[index], index);
                    }
                } else if (mode.equals("Grades")) {
                    // A specific assignment must be selected (index above 0). Classes without
                    // points get the status popup (custom labels, Missing, Absent, Exempt, blank);
                    // classes with points get the full score and comment dialog.
                    if(assignmentIndex>0) {
                        if(GlobalVar.seatingList.size()>0) {
                            if (!GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).pointsEnabled) {
                                showAssignmentPopup(nameViews[index], index);
                            } else {
                                showEditDialog(index);
                            }
                        }
                    }
                    else{
                        showAlert(getString(R.string.assignment_required), getString(R.string.select_assignment));
                    }
                } else if (mode.equals("Notes")) {
                    showStudentMenu(index);
                }
            }
        }
    };

    /**
     * Long press selects a seat and starts the contextual bar. Unlike a tap in action mode, it
     * never deselects.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int index = (int) view.getTag() - 100;

            // A seat that is already selected stays selected; only the count and the bar are
            // updated.
            if (!seatLocked[index]) {
                lastSeatIndex = index;
                seatLocked[index] = true;
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(10 * density);
                bg.setColor(ContextCompat.getColor(SeatingChartNew.this, R.color.darkgray));

                seatFrames[index].setBackgroundColor(ContextCompat.getColor(SeatingChartNew.this, R.color.darkgray));
                seatLayouts[index].setBackground(bg);

            }

            countLockedSeats();

            // startActionMode invokes onCreateActionMode, which counts the selection and sets the
            // title, so the title is right as soon as the bar appears.
            if (actionMode == null) {
                // Start contextual action bar
                actionMode = startActionMode(actionModeCallback);

            }
            // If the count is 0 the bar that was just opened is finished and the field cleared.
            if (selectedCount > 0) {
                actionMode.setTitle(selectedCount + "");
            } else {
                actionMode.finish();
                actionMode = null;
            }
            return true;
        }
    };

    /**
     * Badge tags are slot + 1000, so subtracting 1000 gives the template slot index, and the swap
     * dialog moves a chosen student onto that slot.
     */
    public View.OnClickListener badgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = (int) v.getTag() - 1000;
            showSwapDialog(index);
        }
    };


    /**
     * Static entry point so anonymous listeners and other classes can show a long toast through an
     * instance of this activity.
     */
    public static void showToastOn(SeatingChartNew page,String message){
        page.showToast(message);
    }
    private void showToast(String message) {
        int duration = Toast.LENGTH_LONG;
        final Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    /**
     * Straight-line distance between two points in pixels; (0, 0) to (3, 4) gives 5. Callers
     * divide it by density to compare against dp thresholds.
     */
    private static float pointDistance(float x, float y, float px, float py) {
        float dx = x - px, dy = y - py;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Pushes the toolbar below the status bar by setting its top margin to the system-bar top
     * inset. Returning CONSUMED stops the insets from reaching its children.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat windowInsets) {

        Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

        Log.e("TAP4","" + systemBarInsets.top);
        Log.e("TAP4","" + windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);

        // Apply the top inset as a margin to the view.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                v.getLayoutParams();
        mlp.topMargin = systemBarInsets.top;
        v.setLayoutParams(mlp);

        // Return CONSUMED so the insets stop passing down the hierarchy.
        return WindowInsetsCompat.CONSUMED;
    }
    /**
     * Lifts the floating button above the navigation bar plus 70 dp; with density 2 and a 48 px
     * bar inset, the bottom margin becomes 48 + 140 = 188 px.
     */
    private WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat windowInsets) {

        Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

        // Apply the bottom inset plus 70dp as a margin to the view.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                v.getLayoutParams();
        mlp.bottomMargin = navigationBarInsets.bottom + (int) (70*density) ;
        v.setLayoutParams(mlp);

        // Return CONSUMED so the insets stop passing down the hierarchy.
        return WindowInsetsCompat.CONSUMED;
    }



    /**
     * Confirmation for starting a new calling round. The reset button replaces the called list
     * with an empty TagGroup named after the class and deletes the class's randomCalled branch in
     * Firebase; the other button closes without changes.
     */
    public void showResetDialog() {
        AlertDialog.Builder resetDialog = new AlertDialog.Builder(this);
        resetDialog.setTitle(getString(R.string.reset_drawings))
                .setMessage(getString(R.string.reset_anyway))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        })

                .setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                GlobalVar.billing = new TagGroup(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
                                database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name).removeValue();
                                // Only the Call view shows called/uncalled colors, so the hands
                                // are repainted only there.
                                if (mode.equals("Call")) {
                                    updateHandButtons();
                                }
                            }
                        });
        AlertDialog alert = resetDialog.create();
        alert.show();
    }
    /**
     * Clears every selection flag up to studentCount and repaints those seats gray. One
     * GradientDrawable instance is shared by all of them.
     */
    public void clearSelection() {
        for (int i = 0; i < studentCount; i++)
            seatLocked[i] = false;

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * density);
        bg.setColor(ContextCompat.getColor(SeatingChartNew.this, R.color.gray));

        for (int i = 0; i < studentCount; i++) {
            seatLayouts[i].setBackground(bg);
            seatFrames[i].setBackgroundColor(ContextCompat.getColor(SeatingChartNew.this, R.color.gray));

        }
    }




    /**
     * Persists the positions of the active students' seats for the current part, but only if
     * something moved and seating is enabled for the class. The in-memory chart list is rebuilt
     * from scratch, so students without attached layout params drop out of it.
     */
    public void writeSeatCoordinates() {

        if (hasMoved && GlobalVar.currentClass.seatingEnabled) {
            if (chartNumber == 1) {
                GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart1Seats = new ArrayList<>();
            } else {
                GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart2Seats = new ArrayList<>();
            }


            for (int i = 0; i < GlobalVar.termList.size(); i++) {

                if (GlobalVar.termList.get(i).status.equals("active")) {
                    // Firebase path users/<uid>/classInfo/<class
                    // name>/seating/chart<part>/<student id>/x and /y. chartNumber must still be
                    // the part being saved, which is why switchChartPart writes before toggling
                    // it.
                    DatabaseReference databaseLoc = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/seating/chart" + chartNumber);
                    RelativeLayout.LayoutParams paramsLoc = (RelativeLayout.LayoutParams) seatLayouts[i].getLayoutParams();

                    // Seats that were never attached to the chart have no RelativeLayout params
                    // and are skipped.
                    if (paramsLoc != null) {
                        // Pixel margins become stored units. Large icons divide by density; small
                        // icons multiply by 1.5 first, so both sizes share the large-icon dp
                        // scale. With density 2 and small icons, a left margin of 100 px is stored
                        // as 100 * 1.5 / 2 = 75.
                        if (showFront) {
                            if (useLargeIcons) {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/x").setValue("" + (int) (paramsLoc.leftMargin / density));
                                // Firebase receives the value truncated to an int and written as a
                                // string.
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/y").setValue("" + (int) (paramsLoc.topMargin / density));
                            } else {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/x").setValue("" + (int) (paramsLoc.leftMargin * 1.5 / density));
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/y").setValue("" + (int) (paramsLoc.topMargin * 1.5 / density));
                            }
                        } else {

                            // Back-of-room view stores the mirrored position. With large icons,
                            // density 2, a chart 2732 px wide, a 150 px seat and a left margin of
                            // 300 px, x = (2732 - 300 - 150) / 2 = 1141.
                            if (useLargeIcons) {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/x").setValue("" + (int) ((chartLayout.getWidth() - paramsLoc.leftMargin - seatWidth) / density));
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/y").setValue("" + (int) ((chartLayout.getHeight() - paramsLoc.topMargin - seatHeight) / density));
                            } else {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/x").setValue("" + (int) ((chartLayout.getWidth() - paramsLoc.leftMargin - seatWidth) * 1.5 / density));
                                databaseLoc.child(GlobalVar.termList.get(i).id + "/y").setValue("" + (int) ((chartLayout.getHeight() - paramsLoc.topMargin - seatHeight) * 1.5 / density));
                            }
                        }

                        // The in-memory entry is [studentId, x, y] as strings, the same shape the
                        // loaders build. Unlike the Firebase write, x and y here keep their
                        // fractional part.
                        List<String> seat = new ArrayList<>();
                        seat.add(GlobalVar.termList.get(i).id);


                        if (showFront) {
                            if (useLargeIcons) {
                                seat.add("" + (paramsLoc.leftMargin / density));
                                seat.add("" + (paramsLoc.topMargin / density));
                            } else {
                                seat.add("" + (paramsLoc.leftMargin *1.5 / density));
                                seat.add("" + (paramsLoc.topMargin *1.5 / density));
                            }
                        } else {
                            if (useLargeIcons) {
                                seat.add("" + ((chartLayout.getWidth() - paramsLoc.leftMargin - seatWidth) / density));
                                seat.add("" + ((chartLayout.getHeight() - paramsLoc.topMargin - seatHeight) / density));
                            } else {
                                seat.add("" + ((chartLayout.getWidth() - paramsLoc.leftMargin - seatWidth) * 1.5 / density));
                                seat.add("" + ((chartLayout.getHeight() - paramsLoc.topMargin - seatHeight) * 1.5 / density));
                            }
                        }
                        if (chartNumber == 1) {
                            GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart1Seats.add(seat);
                        } else {
                            GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart2Seats.add(seat);
                        }
                    }

                }
            }
            // Cleared so later calls, such as onBackPressed after onSaveInstanceState, do not
            // rewrite unchanged positions.
            hasMoved = false;
        }
    }

    /**
     * Scrolls the chart so the seated area is in view. It runs 250 ms later so the chart and
     * scroll views have measured widths and heights by then.
     */
    public void scrollToSelectedSeat(){

        Handler delayHandler = new Handler();
        Runnable delay = new Runnable() {
            @Override
            public void run() {
                int maxWidth = 0;
                // minWidth starts high (1366 dp, or 910 dp with large icons) so the first seat's x
                // replaces it; maxWidth starts at 0 for the same reason.
                int minWidth = (int) (1366 *density);
                if (useLargeIcons) {
                    minWidth = (int) (910 * density);
                }



                // Horizontal extent of the active students' seats.
                for (int i = 0; i < GlobalVar.termList.size(); i++) {
                    if (GlobalVar.termList.get(i).status.equals("active")) {
                        if (seatPositions[i][0] < minWidth) {
                            minWidth = seatPositions[i][0];
                        }
                        if (maxWidth < seatPositions[i][0]) {
                            maxWidth = seatPositions[i][0];
                        }
                    }
                }
                // Template slots count toward the extent only when a template is in use.
                if (chartMode != 0) {
                    for (int i = 0; i < layoutSize; i++) {
                        if (activePositions[i][0] < minWidth) {
                            minWidth = activePositions[i][0];
                        }
                        if (maxWidth < activePositions[i][0]) {
                            maxWidth = activePositions[i][0];
                        }
                    }
                }

                // Width of the occupied area, including one seat's hit box. Example: seats from x
                // 400 to 700 with collisionX 144 give 444 px.
                int newWidth = maxWidth + collisionX - minWidth;
                if (newWidth < horizontalScroll.getWidth()) {
                    // A narrow area is centred: with a 1000 px viewport, the scroll start becomes
                    // 400 - (1000 - 444) / 2 = 122.
                    minWidth = minWidth - ((horizontalScroll.getWidth() - newWidth) / 2);

                    // If centring would scroll past the furthest reachable x, it is clamped to
                    // that maximum instead.
                    if (minWidth >  chartLayout.getWidth() - horizontalScroll.getWidth()) {
                        minWidth = chartLayout.getWidth() - horizontalScroll.getWidth();
                    }

                    // A negative start would scroll before the chart's left edge, so it is held at
                    // 0.
                    if (minWidth < 0) {
                        minWidth = 0;
                    }
                } else {
                    // A wide area starts 10 px left of the leftmost seat, or at 0 if that would go
                    // negative, and is then clamped to the furthest scrollable x.
                    if (minWidth - 10 < 0) {
                        minWidth = 0;
                    } else {
                        minWidth = minWidth - 10;
                    }

                    if (minWidth >  chartLayout.getWidth() - horizontalScroll.getWidth()) {
                        minWidth = chartLayout.getWidth() - horizontalScroll.getWidth();
                    }
                }

                // Vertical target: the lowest seat top among all students, and among template
                // slots when a template is active.
                int maxHeight = 0;

                for (int i = 0; i < studentCount; i++) {
                    Log.e("TAP4", "" + seatPositions[i][1]);
                    if (maxHeight < seatPositions[i][1]) {
                        maxHeight = seatPositions[i][1];
                    }
                }

                if (chartMode != 0) {
                    for (int i = 0; i < layoutSize; i++) {
                        if (maxHeight < activePositions[i][1]) {
                            Log.e("TAP4", "" + activePositions[i][1]);

                            maxHeight = activePositions[i][1];
                        }
                    }
                }

                int windowHeight = scrollView.getHeight();

                // Scrolls so the lowest seat's bottom edge plus padding lines up with the bottom
                // of the viewport.
                scrollView.smoothScrollTo(0, maxHeight - windowHeight + seatHeight + padding);
                horizontalScroll.smoothScrollTo(minWidth, 0);

                // Cleared once the first scroll has run.
                tipsVisible = false;

            }
        };
        delayHandler.postDelayed(delay, 250);
    }

    /**
     * Rebuilds the template layout and puts the active students into template slots in last-name
     * order. The order uses Collator, so accents and case follow the device locale.
     */
    public void sortAndLayoutSeats() {
        // 1) Save the current seat positions
        saveSeatPositions();

        // 2) Sort student indices by name
        int[] indices = new int[studentCount];
        String[] sortNames = new String[studentCount];
        for (int i = 0; i < studentCount; i++) {
            indices[i] = i;
            sortNames[i] = GlobalVar.termList.get(i).lastName;
        }

        // A bubble sort over names, with the indices array swapped alongside, so indices[k] ends
        // up as the termList index of the k-th name. Names C, A, B give indices [1, 2, 0].
        Collator collator = Collator.getInstance();
        boolean swapped;
        do {
            swapped = false;
            for (int i = 0; i < studentCount - 1; i++) {
                if (collator.compare(sortNames[i], sortNames[i + 1]) > 0) {
                    int tempIdx = indices[i]; indices[i] = indices[i + 1]; indices[i + 1] = tempIdx;
                    String tempName = sortNames[i]; sortNames[i] = sortNames[i + 1]; sortNames[i + 1] = tempName;
                    swapped = true;
                }
            }
        } while (swapped);

        // 3) Clear chartLayout and re-run layout engine over the new order
        chartLayout.removeAllViews();
        // layoutSeats clears the chart and re-adds the template badges, refreshing activePositions
        // and layoutSize before seats are placed on them.
        layoutSeats();

        // 4) Reattach active seats in the new order using activePositions[]
        int activeIndex = 0;

        // The k-th active student in sorted order gets slot k. The showSeatActionsDialog menu
        // offers this only when layoutSize is at least studentCount.
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(indices[i]).status.equals("active")) {
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(seatWidth, seatHeight);

                int[] pos = activePositions[activeIndex];

                // Seats sit 3 px up and left of the slot while badges sit 3 px down and right with
                // width seatWidth - 6. A seat at p - 3 therefore spans p - 3 to p + seatWidth - 3
                // and covers its badge, which spans p + 3 to p + seatWidth - 3.
                lp.leftMargin = pos[0] - 3;
                lp.topMargin  = pos[1] - 3;

                chartLayout.addView(seatLayouts[indices[i]], lp);
                activeIndex = activeIndex + 1;
            }
        }

        // The new margins are read back into seatPositions and then persisted;
        // showSeatActionsDialog sets hasMoved first, so the write goes through.
        saveSeatPositions();
        writeSeatCoordinates();

    }
    // Recompute positions only, keeping current order
    public void relayoutSeats() {
        // Capture the current positions first
        saveSeatPositions();

        // Without a template, or with fewer slots than students, seats go back exactly where they
        // were. Otherwise the active students fill slots in termList order.
        if (chartMode == 0 || layoutSize < studentCount) {
            // Clear and re-run the layout engine
            chartLayout.removeAllViews();
            layoutSeats();

            // Re-attach using seatPositions[]
            for (int i = 0; i < studentCount; i++) {
                if (GlobalVar.termList.get(i).status.equals("active")) {
                    RelativeLayout.LayoutParams lp =
                            new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                    int[] pos = seatPositions[i];
                    lp.leftMargin = pos[0] - 3;
                    lp.topMargin  = pos[1] - 3;
                    chartLayout.addView(seatLayouts[i], lp);
                }
            }

        } else {
            // Clear and re-run the layout engine
            chartLayout.removeAllViews();
            layoutSeats();

            // Re-attach using activePositions[] in student order
            int idx = 0;
            for (int i = 0; i < studentCount; i++) {
                if (GlobalVar.termList.get(i).status.equals("active")) {
                    RelativeLayout.LayoutParams lp =
                            new RelativeLayout.LayoutParams(seatWidth, seatHeight);

                    // idx counts only active students, so inactive ones do not use up slots.
                    int[] pos = activePositions[idx];

                    lp.leftMargin = pos[0] - 3;
                    lp.topMargin  = pos[1] - 3;
                    chartLayout.addView(seatLayouts[i], lp);
                    idx++;
                }
            }
        }

        // Capture and persist; hasMoved was set by showSeatActionsDialog, which is the only caller
        // shown here.
        saveSeatPositions();
        writeSeatCoordinates();
    }




    /**
     * Randomly reassigns the active students either to template slots or to each other's current
     * positions.
     */
    public void shuffleSeats() {
        saveSeatPositions();

        // Two passes collect the termList indices of active students into a compact array for
        // shuffling.
        int activeCount = 0;
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                activeCount++;
            }
        }

        int[] shuffledIndices = new int[activeCount];
        int index = 0;
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                shuffledIndices[index++] = i;
            }
        }

        // Shuffle the indices of the active students
        Random random = new Random();
        // Each slot is swapped with a randomly chosen slot at or before it. The array stays a
        // permutation of the active student indices.
        for (int i = 0; i < activeCount; i++) {
            // nextInt(i + 1) returns a value from 0 to i, so slot i swaps with itself or an
            // earlier slot.
            int randomIndex = random.nextInt(i + 1);
            int temp = shuffledIndices[randomIndex];
            shuffledIndices[randomIndex] = shuffledIndices[i];
            shuffledIndices[i] = temp;
        }

        // Template path, used only when every student fits into a slot: the k-th shuffled student
        // gets slot k.
        if (chartMode != 0 && layoutSize >= studentCount) {
            chartLayout.removeAllViews();
            layoutSeats();
            int activeIndex = 0;
            for (int j = 0; j < studentCount; j++) {
                if (GlobalVar.termList.get(j).status.equals("active")) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                    int[] position = activePositions[activeIndex];
                    // This branch subtracts 3 from the stored coordinates before using them as
                    // margins.
                    params.leftMargin = position[0] - 3;
                    params.topMargin = position[1] - 3;
                    // The slot order stays fixed and the shuffled array decides which student
                    // fills each slot.
                    chartLayout.addView(seatLayouts[shuffledIndices[activeIndex]], params);

                    activeIndex++;
                }
            }
        } else {
            // Free-placement path: seats keep the set of positions but swap them among themselves.
            // The k-th active student takes the old position of student shuffledIndices[k]; no 3
            // px shift is needed because these are already seat margins.
            chartLayout.removeAllViews();
            layoutSeats();
            int activeIndex = 0;
            for (int j = 0; j < studentCount; j++) {
                if (GlobalVar.termList.get(j).status.equals("active")) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                    int[] position = seatPositions[shuffledIndices[activeIndex]];
                    params.leftMargin = position[0];
                    params.topMargin = position[1];
                    chartLayout.addView(seatLayouts[j], params);

                    activeIndex++;
                }
            }
        }
        // Persist the new arrangement; the caller set hasMoved beforehand.
        saveSeatPositions();
        writeSeatCoordinates();
    }
    /**
     * Per-seat menu used in Notes mode. Item 0 opens the student's grades and item 1 opens
     * ProgressReport in "Notes" mode for this seat.
     */
    public void showStudentMenu(int seat) {
        PopupMenu menu = new PopupMenu(this, seatLayouts[seat]);
        String[] options = {getString(R.string.grades),"* "+getString(R.string.notes)+" *"};
        for (int i = 0; i < options.length; i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, options[i]);
        }
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId()==0){
                // Grades are refused only when the app is neither purchased nor subscribed and no
                // class is selected; otherwise the seat's grades open.
                if(chartLoaded||inNoteMode){
                    showGrades(false,seat);
                } else {
                    if (GlobalVar.selectedClass<0){
                        showToast(getString(R.string.please_select_class));
                    } else showGrades(false,seat);
                }
            }
            if (item.getItemId()==1) {
                Intent intent = new Intent(SeatingChartNew.this, ProgressReport.class);
                intent.putExtra("currentStudent", seat);
                intent.putExtra("scale", optionsScale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                intent.putExtra("isClassView", true);
                intent.putExtra("mode", "Notes");
                startActivity(intent);
            }
            return true;
        });
        menu.show();
    }

    /**
     * Toggles between part 1 and part 2. The current part is written first because
     * writeSeatCoordinates builds its Firebase path from chartNumber; flipping it first would save
     * these positions under the other part.
     */
    public void switchChartPart()  {
        writeSeatCoordinates();
        if (chartNumber==1) {
            chartNumber =2;
            partLabel.setText(getString(R.string.part)+ " 2");
            chartMode = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart2Template;
        }
        else {
            chartNumber =1;
            partLabel.setText(getString(R.string.part)+ " 1");
            chartMode = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart1Template;
        }
        // layoutSeatPositions rebuilds positions from the in-memory chart list of the new part,
        // without a Firebase read.
        chartLayout.removeAllViews();
        layoutSeatPositions();
    }

    /**
     * Lets the teacher pick an active student to move onto template slot seatLocation. The list
     * and the index array are filled in the same order, so the dialog's "which" maps to a termList
     * index through activeIndices.
     */
    public void showSwapDialog(int seatLocation){
        int activeSeats = 0;
        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                activeSeats++;
            }
        }

        String[] activeNames = new String[activeSeats];
        final int[] activeIndices = new int[activeSeats];
        int index = 0;
        for (int j = 0; j < studentCount; j++) {
            if (GlobalVar.termList.get(j).status.equals("active")) {
                activeNames[index] = GlobalVar.termList.get(j).firstName + " " + GlobalVar.termList.get(j).lastName;
                activeIndices[index] = j;
                index++;
            }
        }

        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_student));
        builder.setItems(activeNames, (dialog, which) -> {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
            // The slot position is used without the 3 px shift applied elsewhere. Setting hasMoved
            // lets the next writeSeatCoordinates persist it.
            int[] position = activePositions[seatLocation];
            params.leftMargin = position[0];
            params.topMargin = position[1];
            seatLayouts[activeIndices[which]].setLayoutParams(params);
            hasMoved =true;
        });
        builder.show();
    }

    /**
     * Bulk attendance for the selected seats: the chosen code from GlobalVar.noteList goes to
     * Firebase, to the seat label and to the attendance record at attendanceIndex.
     */
    public void showAttendanceDialog(){
        String[] records = new String[GlobalVar.noteList.size()];
        for (int i = 0; i < GlobalVar.noteList.size(); i++) records[i] = GlobalVar.noteList.get(i).code;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_note));
        builder.setItems(records, (dialog, which) -> {
            for (int i = 0; i < studentCount; i++) {
                if (seatLocked[i]) {
                    final int studentIndex = i;
                    String note = GlobalVar.noteList.get(which).code;
                    // Path users/<uid>/classInfo/<class>/attendanceList/<record id>/data/<student
                    // id>, holding the code string.
                    database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name +
                            "/attendanceList/" + GlobalVar.attendanceList.get(attendanceIndex).id + "/data").child(GlobalVar.termList.get(i).id).setValue(note);
                    nameViews[i].setText(note);
                    if (useCustomColors) {
                        nameViews[i].setBackgroundColor(Color.parseColor("#" + GlobalVar.noteList.get(which).color));
                    } else {
                        // Masking with 0xFFFFFF drops the alpha byte before formatting, so the
                        // color is applied fully opaque; 0x80FF0000 becomes "#FF0000".
                        String backgroundColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, R.color.colorTransparentGray)));
                        nameViews[i].setBackgroundColor(Color.parseColor(backgroundColor));
                    }
                    // Existing rows are updated in place; a student with no row gets a new
                    // [studentId, code] row appended.
                    List<List<String>> data = GlobalVar.attendanceList.get(attendanceIndex).entries.stream().filter(row -> row.get(0).equals(GlobalVar.termList.get(studentIndex).id)).collect(Collectors.toList());
                    if (data.size() > 0) {
                        data.get(0).set(1, note);
                    } else {
                        List row = new ArrayList();
                        row.add(GlobalVar.termList.get(i).id);
                        row.add(note);
                        GlobalVar.attendanceList.get(attendanceIndex).entries.add(row);
                    }
                }
            }
            // The selection is cleared and the bar ended once the code has been applied.
            clearSelection();
            selectedCount = 0;
            actionMode.finish();
            actionMode = null;
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Bulk score and note dialog for the selected seats, used when the class has points enabled
     * and a specific assignment is chosen.
     */
    public void showGradeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.insert_grade));
        builder.setMessage(getString(R.string.grade_help));
        // Side padding is 20 dp on screens narrower than 350 dp and 50 dp otherwise.
        int paddingDialog = (int) (density * (screenWidthDp < 350 ? 20 : 50));
        LinearLayout myView = new LinearLayout(this);
        myView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout scoreLayout = new LinearLayout(this);
        scoreLayout.setOrientation(LinearLayout.HORIZONTAL);
        scoreLayout.setGravity(Gravity.CENTER);
        scoreLayout.setPadding(paddingDialog,0 ,paddingDialog ,2*padding );
        int width = (int) (140 * density);
        final EditText score =new EditText(this);
        score.setWidth(width);
        score.setHint(getString(R.string.score));
        score.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        score.setText("");

        final TextView maxScore = new TextView(this);
        // The maximum is cast to int, so 12.5 points displays as "/ 12".
        maxScore.setText(" / "+((int) GlobalVar.seatingList.get(assignmentIndex - 1).maxPoints));
        maxScore.setPadding(0, 0, 3*padding, 0); // Pad the right side
        maxScore.setTextSize(16);
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        // The key listener accepts only digits, a minus sign and the locale's decimal separator,
        // so a comma locale can type "8,5".
        score.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + symbols.getDecimalSeparator()));

        final ImageView help = new ImageView (this);
        help.setBackgroundResource(typedValue.resourceId);
        help.setImageResource(R.drawable.img_help);
        help.setPadding(padding, padding, padding, padding);
        help.setColorFilter(
                ContextCompat.getColor(this, R.color.colorTransparentRed), PorterDuff.Mode.MULTIPLY);
        // The help icon fills the score field with one of the custom grade labels or a status.
        help.setOnClickListener(v-> showSeatNamePopup(help,score));

        scoreLayout.addView(score);
        scoreLayout.addView(maxScore);
        scoreLayout.addView(help);
        myView.addView(scoreLayout);

        // Now let's create the bordered container for the note
        LinearLayout borderContainer = new LinearLayout(this);
        borderContainer.setOrientation(LinearLayout.VERTICAL);
        borderContainer.setPadding(4 * padding, padding, 4 * padding, padding);
        borderContainer.setBackgroundResource(R.drawable.shape_outline);

        // Add an EditText to the inner layout
        final EditText note = new EditText(this);
        note.setHint(getString(R.string.note));
        note.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        note.setSingleLine(true);
        note.setText("");
        note.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Walking backward keeps the remaining indexes valid after each replace, so pasted
                // line breaks are removed and the note stays on one line.
                for (int i= s.length(); i>0; i--) {
                    if(s.subSequence(i-1, i).toString().equals("\n"))
                        s.replace(i-1, i, "");
                }
            }
        });

// Add the EditText to the inner layout, then add the inner layout to the outer layout
        borderContainer.addView(note);
        myView.addView(borderContainer);

        score.setSelectAllOnFocus(true);
        score.requestFocus();

        builder.setView(myView);
        builder.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            String value = score.getText().toString();
            GradeCalculator gradeCalculator = new GradeCalculator();
            // GradeCalculator turns the typed text into the stored form before anything is
            // written; the same value goes to every selected seat.
            value = gradeCalculator.toStoredValue(this,value);
            String content = note.getText().toString();
            for (int i = 0; i < studentCount; i++) {
                if (seatLocked[i]) {
                    final int studentIndex = i;
                    DatabaseReference reference = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name +
                            "/assignmentList/" + GlobalVar.seatingList.get(assignmentIndex-1).id);
                    // The score goes under data/<student id> and the note under comments/<student
                    // id> of the assignment node.
                    reference.child("data/"+GlobalVar.termList.get(i).id).setValue(value);
                    reference.child("comments/"+GlobalVar.termList.get(i).id).setValue(content);

                    // The in-memory data and comment rows are updated in place or appended, as in
                    // the other write paths, so the labels refresh without reloading.
                    List<List<String>> data1 = GlobalVar.seatingList.get(assignmentIndex-1).data.stream().
                            filter(row -> row.get(0).equals(GlobalVar.termList.get(studentIndex).id))
                            .collect(Collectors.toList());
                    if (data1.size()>0) {
                        data1.get(0).set(1,value);
                    } else {
                        List row1 = new ArrayList();
                        row1.add(GlobalVar.termList.get(i).id);
                        row1.add(value);
                        GlobalVar.seatingList.get(assignmentIndex-1).data.add(row1);
                    }

                    List<List<String>> data2 = GlobalVar.seatingList.get(assignmentIndex-1).comments.stream().
                            filter(row -> row.get(0).equals(GlobalVar.termList.get(studentIndex).id))
                            .collect(Collectors.toList());
                    if (data2.size()>0) {
                        data2.get(0).set(1,content);
                    } else {
                        List row2 = new ArrayList();
                        row2.add(GlobalVar.termList.get(i).id);
                        row2.add(content);
                        GlobalVar.seatingList.get(assignmentIndex-1).comments.add(row2);
                    }
                    updateSeatLabel(i);
                }
            }
            // The selection is cleared, the bar ended and the keyboard hidden after saving.
            clearSelection();
            selectedCount = 0;
            actionMode.finish();
            actionMode = null;
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(score.getWindowToken(), 0);
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(score.getWindowToken(), 0);
        });
        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();

        // On screens at least 600 dp wide the dialog is fixed at 500 dp wide; the size is set
        // after show().
        if (screenWidthDp >= 600) {
            dialog.getWindow().setLayout((int) (500 * density), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Bulk status dialog for classes without points. It lists the custom grade labels followed by
     * four fixed entries.
     */
    public void showStatusDialog() {
        int statusChoices = globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() + 4;
        String[] items = new String[statusChoices];
        String[] itemValues = new String[statusChoices];
        for (int i = 0; i < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() ; i++) {
            items[i] = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).label;
            itemValues[i] = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).label;
        }
        // Display text and stored value differ for the last four entries. With 2 custom grades
        // there are 6 items: index 2 stores "MISSING", 3 "ABSENT", 4 "EXEMPT" and 5 an empty
        // string, which clears the mark.
        items[items.length - 4] = getString(R.string.missing);
        items[items.length - 3] = getString(R.string.absent);
        items[items.length - 2] = getString(R.string.exempt);
        items[items.length - 1] = getString(R.string.blank2);
        itemValues[itemValues.length - 4] = "MISSING";
        itemValues[itemValues.length - 3] = "ABSENT";
        itemValues[itemValues.length - 2] = "EXEMPT";
        itemValues[itemValues.length - 1] = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_status_for_selected_seats));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                for (int i = 0; i < studentCount; i++) {
                    if (seatLocked[i] == true) {

                        // The chosen value is written under data/<student id> of the assignment at
                        // assignmentIndex - 1, so a specific assignment must be selected.
                        DatabaseReference statusRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(assignmentIndex - 1).id);
                        statusRef.child("data/" +  globals.termList.get(i).id).setValue(itemValues[which]);

                        //check if db already got info for this seat, and if it does, modify instead of adding
                        int seat = i;
                        List<List<String>> list2 = globals.seatingList.get(assignmentIndex - 1).data
                                .stream().filter(a -> a.get(0).equals(globals.termList.get(seat).id))
                                .collect(Collectors.toList());

                        if (list2.size() > 0) {
                            list2.get(0).set(1, itemValues[which]);
                        } else {
                            List<String> newClassDataSeatingRow = new ArrayList<>();
                            newClassDataSeatingRow.add(globals.termList.get(i).id);
                            newClassDataSeatingRow.add(itemValues[which]);
                            globals.seatingList.get(assignmentIndex - 1).data.add(newClassDataSeatingRow);
                        }

                        updateSeatLabel(i);
                    }
                }

                // The selection is cleared and the bar ended after the status is applied.
                clearSelection();
                selectedCount = 0;
                actionMode.finish();
                actionMode = null;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Settings dialog for the template, front/back orientation, icon size (narrow screens only)
     * and seat locking. Changes that affect geometry rebuild the chart.
     */
    public void showSettingsDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6*padding, 2*padding, 2*padding, 2*padding);
        int halfWidthPixels = (int) (220 * density);

        //-----------------------------------choose between predefined charts-----------------------------------//
        TextView chartTitle = new TextView(this);
        chartTitle.setGravity(Gravity.CENTER);
        chartTitle.setText(getString(R.string.choose_a_chart));
        chartTitle.setPadding(0, padding, 0, padding);
        chartTitle.setTextSize(18);
        MaterialButtonToggleGroup chartGroup = new MaterialButtonToggleGroup(this, null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        chartGroup.setGravity(Gravity.CENTER);
        chartGroup.setSingleSelection(true);
        chartGroup.setSelectionRequired(true);
        MaterialButton button1 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button1.setText(getString(R.string.custom));
        // Button ids 10, 11 and 12 are chosen so that id - 10 equals the chartMode value; the "2"
        // button (id 12) gives chartMode 2.
        button1.setId(10);
        MaterialButton button2 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button2.setText("1");
        button2.setId(11);
        MaterialButton button3 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button3.setText("2");
        button3.setId(12);
        chartGroup.addView(button1);
        chartGroup.addView(button2);
        chartGroup.addView(button3);

        // Any chartMode other than 1 or 2 preselects Custom.
        if (chartMode == 1) { chartGroup.check(11); }
        else if (chartMode == 2) { chartGroup.check(12); }
        else { chartGroup.check(10); }

        //-----------------------------------choose to show or hide front label-----------------------------------//
        TextView frontTitle = new TextView(this);
        frontTitle.setText(getString(R.string.show_front));
        frontTitle.setGravity(Gravity.CENTER);
        frontTitle.setPadding(0, 3*padding, 0, padding);
        frontTitle.setTextSize(18);
        MaterialButtonToggleGroup frontGroup = new MaterialButtonToggleGroup(this, null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        frontGroup.setGravity(Gravity.CENTER);
        frontGroup.setSingleSelection(true);
        frontGroup.setSelectionRequired(true);
        MaterialButton button4 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button4.setText(getString(R.string.show));
        // Front/back ids 20 and 21 are compared against 20 when the dialog is confirmed.
        button4.setId(20);
        MaterialButton button5 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button5.setText(getString(R.string.hide));
        button5.setId(21);
        frontGroup.addView(button4);
        frontGroup.addView(button5);

        if (showFront) { frontGroup.check(20); } else { frontGroup.check(21); }

        // -----------------------------use large icons (small screens only)---------------------------------
        LinearLayout largeIconsLayout = new LinearLayout(this);
        largeIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        largeIconsLayout.setPadding(padding, 0, padding, 0);
        TextView largeIconsTextView = new TextView(this);
        largeIconsTextView.setText(getString(R.string.use_large_icons));
        largeIconsTextView.setPadding(0, padding, 0, padding);
        largeIconsTextView.setTextSize(18);
        largeIconsTextView.setWidth(halfWidthPixels);
        SwitchCompat largeIconsSwitch = new SwitchCompat(this);
        largeIconsSwitch.setChecked(useLargeIcons);
        largeIconsLayout.addView(largeIconsTextView);
        largeIconsLayout.addView(largeIconsSwitch);

        // -----------------------------seats can be rearranged---------------------------------
        LinearLayout lockedSeatsLayout = new LinearLayout(this);
        lockedSeatsLayout.setOrientation(LinearLayout.HORIZONTAL);
        lockedSeatsLayout.setPadding(padding, 0, padding, 0);
        TextView lockedSeatsTextView = new TextView(this);
        if (seatsLocked) { lockedSeatsTextView.setTextColor(ContextCompat.getColor(this, 2131099761)); }
        lockedSeatsTextView.setText(getString(R.string.seats_can_be_rearranged));
        lockedSeatsTextView.setPadding(0, padding, 0, padding);
        lockedSeatsTextView.setTextSize(18);
        lockedSeatsTextView.setWidth(halfWidthPixels);
        SwitchCompat lockedSeatsSwitch = new SwitchCompat(this);
        // The switch is the inverse of seatsLocked: checked means seats can be dragged.
        lockedSeatsSwitch.setChecked(!seatsLocked);
        lockedSeatsLayout.addView(lockedSeatsTextView);
        lockedSeatsLayout.addView(lockedSeatsSwitch);

        //-----------------------------------add views to layout and build dialog-----------------------------------//
        layout.addView(chartTitle);
        layout.addView(chartGroup);
        layout.addView(frontTitle);
        layout.addView(frontGroup);
        // The icon-size switch only exists on screens up to 550 dp wide; wider screens force large
        // icons in onCreate.
        if (screenWidthDp <= 550) { layout.addView(largeIconsLayout); }
        layout.addView(lockedSeatsLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {

                // Positions are captured and written with the old orientation and icon size before
                // any setting changes, so stored coordinates use the conversion that matches what
                // is on screen.
                saveSeatPositions();

                writeSeatCoordinates();

                //update chartMode from the selected button
                int oldChartMode = chartMode;
                // Single selection with selection required guarantees one checked id.
                chartMode = chartGroup.getCheckedButtonId() - 10;

                boolean oldShowFront = showFront;
                if (frontGroup.getCheckedButtonId() == 20) {
                    showFront = true;
                    frontLabel.setText(getString(R.string.front_label));
                } else {
                    showFront = false;
                    frontLabel.setText(getString(2131886609));
                }
                // The orientation goes into preferences now and is committed with the other
                // settings below.
                prefsEditor.putBoolean("showFront", showFront);

                // The template is written to the class record only when it changed, under
                // chart1Template or chart2Template depending on the part.
                if (oldChartMode != chartMode) {
                    //store the chart template if it's different from the last one
                    if (chartNumber == 1) {
                        globals.classList.get(globals.currentClass.selectedIndex).chart1Template = chartMode;
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.selectedIndex).name).child("chart1Template").setValue(chartMode);
                    } else {
                        globals.classList.get(globals.currentClass.selectedIndex).chart2Template = chartMode;
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.selectedIndex).name).child("chart2Template").setValue(chartMode);
                    }
                }

                boolean oldlargeIcons = useLargeIcons;
                if (screenWidthDp <= 550) {
                    useLargeIcons = largeIconsSwitch.isChecked();
                    prefsEditor.putBoolean("useLargeIcons", useLargeIcons);
                }

                // Seat locking is stored as the inverse of the switch.
                seatsLocked = !lockedSeatsSwitch.isChecked();
                prefsEditor.putBoolean("seatsLocked", seatsLocked);

                prefsEditor.commit();

                // Only orientation, template or icon size change the geometry; locking alone needs
                // no rebuild.
                if (oldChartMode != chartMode || oldShowFront != showFront || oldlargeIcons != useLargeIcons) {
                    int chartWidth;
                    int chartHeight;
                    int textSize;

                    // Tile size, text size and chart size change together: 75 x 90 dp tiles on a
                    // 1366 dp square chart, or 50 x 60 dp tiles on a 910 dp square chart.
                    if (useLargeIcons) {
                        seatWidth = (int) (75 * density);
                        seatHeight = (int) (90 * density);
                        textSize = 16;
                        chartWidth = (int) (1366 * density);
                        chartHeight = (int) (1366 * density);
                    } else {
                        seatWidth = (int) (50 * density);
                        seatHeight = (int) (60 * density);
                        textSize = 13;
                        chartWidth = (int) (910 * density);
                        chartHeight = (int) (910 * density);
                    }

                    collisionX = seatWidth - 6;
                    collisionY = seatHeight - 6;

                    //--------REMOVE PREVIOUS LAYER OF SUBVIEWS--------
                    scrollView.removeAllViews();
                    // The scroll hierarchy is detached and re-attached so the chart can take its
                    // new size.
                    horizontalScroll.removeAllViews();
                    chartLayout.removeAllViews();

                    chartLayout.setLayoutParams(new LinearLayout.LayoutParams(chartWidth, chartHeight));
                    horizontalScroll.addView(seatLayout);
                    scrollView.addView(horizontalScroll);

                    for (int i = 0; i < studentCount; i++) {
                        nameLabels[i].setTextSize(textSize - 4);
                        seatNumberViews[i].setTextSize(textSize - 4);
                        nameViews[i].setTextSize(textSize - 4);
                    }

                    // Template badges are rebuilt first, then the stored coordinates are reloaded
                    // and converted with the new settings, which is the reverse of the write made
                    // above.
                    layoutSeats();
                    loadSeatingFromFirebase();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
            }
        });

        builder.show();
    }

    /**
     * Simple message dialog whose only button closes it.
     */
    public void showAlert(String head, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(head);
        builder.setMessage(body);
        builder.setPositiveButton(getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
            }
        });
        builder.show();
    }

    /**
     * Attendance popup for one seat. Menu item ids equal positions in GlobalVar.noteList, so the
     * clicked id picks the note directly.
     */
    public void showAttendancePopup(View v, final int index) {

        PopupMenu popupMenu = new PopupMenu(this, v);
        // Now we update the popup menu
        for (int i = 0; i < globals.noteList.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.noteList.get(i).code + "  " + globals.noteList.get(i).description);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String finalS = globals.noteList.get(item.getItemId()).code;
                // Writes the code for this student under the attendance record at attendanceIndex.
                DatabaseReference abRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/attendanceList/" + globals.attendanceList.get(attendanceIndex).id + "/data");

                abRef.child(globals.termList.get(index).id).setValue(finalS);
                nameViews[index].setText(finalS);

                // Custom colors use the note's stored hex value, which is prefixed with '#' here.
                if (useCustomColors) {
                    nameViews[index].setBackgroundColor(android.graphics.Color.parseColor("#" + globals.noteList.get(item.getItemId()).color));
                } else {
                    String hexColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(SeatingChartNew.this, R.color.backgroundAlt2)));
                    nameViews[index].setBackgroundColor(android.graphics.Color.parseColor(hexColor));
                }

                //find if the entry already exists, if it does, modify, if not, add new
                List<List<String>> list1 = globals.attendanceList.get(attendanceIndex).entries
                        .stream().filter(a -> a.get(0).equals(globals.termList.get(index).id))
                        .collect(Collectors.toList());

                // Existing rows are updated and missing ones appended, so a second choice replaces
                // the first instead of adding a duplicate row.
                if (list1.size() > 0) {
                    list1.get(0).set(1, globals.noteList.get(item.getItemId()).code);
                } else {
                    List<String> newClassDataSeatingRow = new ArrayList<>();
                    newClassDataSeatingRow.add(globals.termList.get(index).id);
                    newClassDataSeatingRow.add(globals.noteList.get(item.getItemId()).code);
                    globals.attendanceList.get(attendanceIndex).entries.add(newClassDataSeatingRow);
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Fills an EditText with a custom grade label or one of three status strings. Item ids follow
     * the list: custom labels first, then Missing, Absent and Exempt.
     */
    public void showSeatNamePopup(View v, EditText name) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        // Now we update the popup menu
        for (int i = 0; i < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).label);
        }
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(), Menu.NONE, getString(R.string.order_missing));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() + 1, Menu.NONE, getString(R.string.order_absent));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() + 2, Menu.NONE, getString(R.string.order_exempt));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the menu title is copied into the field; conversion happens when the
                // surrounding dialog is confirmed.
                name.setText(item.getTitle());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Sets one seat's mark for the assignment at assignmentIndex - 1. Menu item ids run from 0 to n+3
     * and equal positions in itemValues, so an id picks its stored value directly.
     */
    public void showAssignmentPopup(View v, final int index) {

        int itemsToAdd = globals.classList.get(globals.currentClass.selectedIndex).customGrades.size();

        PopupMenu popupMenu = new PopupMenu(this, v);
        // Now we update the popup menu
        String[] itemValues = new String[itemsToAdd + 4];
        // Custom labels take ids 0 to n - 1. With 2 custom grades the menu ids run 0 to 5, and ids
        // 2 to 5 store "MISSING", "ABSENT", "EXEMPT" and "".
        for (int i = 0; i < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).label);
            itemValues[i] = globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).label;

        }
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(), Menu.NONE, getString(R.string.missing));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() + 1, Menu.NONE, getString(R.string.absent));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() + 2, Menu.NONE, getString(R.string.exempt));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.selectedIndex).customGrades.size() + 3, Menu.NONE, getString(R.string.blank2));

        itemValues[itemValues.length - 4] = "MISSING";
        itemValues[itemValues.length - 3] = "ABSENT";
        itemValues[itemValues.length - 2] = "EXEMPT";
        itemValues[itemValues.length - 1] = "";

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DatabaseReference statusRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/assignmentList/" + globals.seatingList.get(assignmentIndex - 1).id);
                // The menu id indexes itemValues, so the stored value is the key rather than the
                // translated menu title.
                statusRef.child("data/" + globals.termList.get(index).id).setValue(itemValues[item.getItemId()]);

                List<List<String>> list1 = globals.seatingList.get(assignmentIndex - 1).data
                        .stream().filter(a -> a.get(0).equals(globals.termList.get(index).id))
                        .collect(Collectors.toList());

                if (list1.size() > 0) {
                    list1.get(0).set(1, itemValues[item.getItemId()]);
                } else {
                    List<String> newClassDataSeatingRow = new ArrayList<>();
                    newClassDataSeatingRow.add(globals.termList.get(index).id);
                    newClassDataSeatingRow.add(itemValues[item.getItemId()]);
                    globals.seatingList.get(assignmentIndex - 1).data.add(newClassDataSeatingRow);
                }

                // The seat label is refreshed from the updated in-memory row.
                updateSeatLabel(index);
                return true;
            }
        });
        popupMenu.show();
    }


    /**
     * Call-mode menu for one seat. Item 0 shows the student's photo dialog. When callOneTime is
     * on, item 1 (student already called) or item 2 (not yet called) also appears to change that
     * status.
     */
    public void showItemMenu(View v, int index){
        PopupMenu popUp = new PopupMenu(this, v);

        popUp.getMenu().add(0, 0, 0, getString(R.string.flag));

        if(callOneTime){
            if(globals.billing.calledIds.contains(globals.termList.get(index).id)){
                popUp.getMenu().add(0, 1, 0, getString(R.string.normalizeflag));
            }
            else{
                popUp.getMenu().add(0, 2, 0, getString(R.string.doNotCall));
            }
        }
        popUp.setOnMenuItemClickListener
                (new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId()==0) {
                            showStudentPhoto(globals.termList.get(index).firstName, globals.termList.get(index).lastName, globals.termList.get(index).id);
                            // Flagging also counts as a call when callOneTime is on and the
                            // student was not yet in the called list; the hands are then
                            // repainted.
                            if(callOneTime && !globals.billing.calledIds.contains(globals.termList.get(index).id)) {
                                globals.billing.calledIds.add(globals.termList.get(index).id);
                                database.getReference("users/" + auth.getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/" + globals.termList.get(index).id).setValue("c");
                                updateHandButtons();
                            }
                        }
                        // Removing a student from the called list paints the label green and
                        // deletes the student's randomCalled entry.
                        if (item.getItemId()==1) {
                            globals.billing.calledIds.remove(globals.termList.get(index).id);
                            nameViews[index].setBackgroundColor(Color.rgb(24, 128, 17));
                            database.getReference("users/" + auth.getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/" + globals.termList.get(index).id).removeValue();

                        }
                        // Marking without calling adds the id to the called list and paints the
                        // label gold; the Firebase value "c" is the same marker used for picks.
                        if (item.getItemId()==2) {
                            globals.billing.calledIds.add(globals.termList.get(index).id);
                            nameViews[index].setBackgroundColor( ContextCompat.getColor(SeatingChartNew.this, R.color.gold));
                            database.getReference("users/" + auth.getUid() + "/randomCalled/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/" + globals.termList.get(index).id).setValue("c");

                        }
                        return true;
                    }
                });
        popUp.show();
    }

    /**
     * Builds the full-screen tips overlay, hidden at first. It is added with addContentView, so it
     * sits above the whole layout. Tapping it hides it, and both the tips menu item and the first
     * onResume rely on container existing.
     */
    public void showHelpOverlay() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(getResources().getColor(R.color.helpBlack));
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setVisibility(View.GONE);
                helpVisible = false;
            }
        });
        container.setVisibility(View.GONE);
        // In landscape the text is inset by a sixth of the screen width on each side.
        if(screenWidth>screenHeight) {
            container.setPadding(screenWidth/6, 0, screenWidth/6, 0);
        }
        int small = (int) (density * 10.0f);
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.seatingchartinstructions));
        tv.setTextColor(Color.WHITE);
        if(deviceType.equals("phone")|| deviceType.equals("stablet")) {
            tv.setTextSize(14.0f);
            tv.setPadding(small * 2, small * 6, small * 2, small);
        }
        else{
            tv.setTextSize(16.0f);
            tv.setPadding(small * 4, small * 10, small * 4, small * 4);
        }
        Button bt = new Button(this);
        bt.setText(getString(R.string.startseatmanual));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens an external video page with an ACTION_VIEW intent.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=WApA-ARtnzw")));
            }
        });
        container.addView(tv);
        container.addView(bt);
        this.addContentView(container, params);
    }

    /**
     * Bottom sheet that creates a new attendance date for the current class. The "this class"
     * button is checked and the toggle hidden, so the first branch of the OK handler is the one
     * taken.
     */
    public void showAttendanceDialog2(){
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_attendance, null);
        LinearLayout ll=dialogView.findViewById(R.id.rootLayout);
        ll.setBackgroundColor(ContextCompat.getColor(this, R.color.background));
        final BottomSheetDialog dialog = new BottomSheetDialog(SeatingChartNew.this);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.getBehavior().setPeekHeight((int) (600 * density));
        TextView tv=dialogView.findViewById(R.id.infoText);
        tv.setText(getString(R.string.attendanceSaveMessage));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(17.0f);
        MaterialButtonToggleGroup choice=dialogView.findViewById(R.id.toggleButton);
        choice.check(R.id.button_this_class);
        choice.setVisibility(View.GONE);
        // Defaults to the current time; the picker's change listener overwrites the year, month
        // and day.
        Calendar calendar = Calendar.getInstance();
        final DatePicker picker1 = dialogView.findViewById(R.id.datePickerFinal);
        DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                calendar.set(year,month,day);
            }
        };
        picker1.setOnDateChangedListener(dateChangedListener);
        MaterialButton ok=dialogView.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeatingChartNew.showToastOn(SeatingChartNew.this, "Hi");
                if(choice.getCheckedButtonId()==R.id.button_this_class) {
                    final DatabaseReference cRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/attendanceList");
                    // push() creates a new unique key for the attendance record.
                    String thisCategory = cRef.push().getKey();

                    // Firebase gets the date in seconds, while the in-memory Category keeps
                    // milliseconds, which refreshHeaderAndCells passes to new Date.
                    cRef.child(thisCategory + "/date").setValue(calendar.getTimeInMillis() / 1000);
                    Category currentCategory = new Category(thisCategory, (double) calendar.getTimeInMillis());

                    // Every student gets a default code: active students the class's default
                    // attendance and the rest the inactive default.
                    for (int i = 0; i < globals.termList.size(); i++) {
                        if (globals.termList.get(i).status.equals("active")) {
                            cRef.child(thisCategory + "/data/" + globals.termList.get(i).id).setValue(globals.currentClass.defaultAttendance);
                            List<String> temp = new ArrayList<>();
                            temp.add(globals.termList.get(i).id);
                            temp.add(globals.currentClass.defaultAttendance);
                            currentCategory.entries.add(temp);
                        } else {
                            cRef.child(thisCategory + "/data/" + globals.termList.get(i).id).setValue(globals.currentClass.defaultInactiveAttendance);
                            List<String> temp = new ArrayList<>();
                            temp.add(globals.termList.get(i).id);
                            temp.add(globals.currentClass.defaultInactiveAttendance);
                            currentCategory.entries.add(temp);
                        }
                    }

                    globals.attendanceList.add(currentCategory);
                    // The list is kept sorted by date, so the new record's index is looked up by
                    // key after sorting.
                    globals.attendanceList.sort(new Comparator<Category>() {
                        @Override
                        public int compare(Category r1, Category r2) {
                            return r1.date.compareTo(r2.date);
                        }
                    });

                    SeatingChartNew.this.attendanceIndex = IntStream.range(0, globals.attendanceList.size())
                            .filter(tIndex -> globals.attendanceList.get(tIndex).id.equals(thisCategory))
                            .findFirst().orElse(-1);
                    // If the key is somehow not found, the last (latest) record is shown.
                    if (SeatingChartNew.this.attendanceIndex == -1) {
                        SeatingChartNew.this.attendanceIndex = globals.attendanceList.size() - 1;
                    }
                    SeatingChartNew.this.refreshHeaderAndCells();
                    Locale local = Locale.getDefault();
                    DateFormat myDateFormat = new SimpleDateFormat("EEE, MMM d", local);
                    SeatingChartNew.this.dateLabel.setText(myDateFormat.format(new Date(globals.attendanceList.get(SeatingChartNew.this.attendanceIndex).date)));
                }
                else {
                    // Other-classes path: saveAttendance starts at class 0 and chains through the
                    // class list.
                    SeatingChartNew.showToastOn(SeatingChartNew.this, "All classes");
                    SeatingChartNew.this.saveAttendance(0, calendar.getTimeInMillis()/1000);
                }
                dialog.dismiss();
            }});
        MaterialButton cancel = dialogView.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The positive button only closes the dialog. The neutral button stops this warning for good
     * by clearing seatsLockedWarning and storing it as false.
     */
    public void showWarningDialog(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setNeutralButton(getString(R.string.doNotShowAgain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        seatsLockedWarning=false;
                        SeatingChartNew.this.prefsEditor.putBoolean("seatsLockedWarning", false);
                        SeatingChartNew.this.prefsEditor.commit();
                    }
                });
        builder.show();
    }

    /**
     * Picks a random present student, speaks the name if enabled, and shows the photo dialog. Each
     * candidate row is [id, firstName, preferredName, lastName, pronunciation].
     */
    public void pickRandomStudent() {
        List<List<String>> temp = new ArrayList<>();
        int pickSize=0;
        // With attendance recorded, the last record in attendanceList decides who is absent;
        // without records, every active student is present.
        if(globals.attendanceList.size() > 0) {
            int last = globals.attendanceList.size()-1;
            for(int j = 0; j < globals.termList.size(); j++) {
                if (globals.termList.get(j).status.equals("active")) {
                    int studentIndex = j;
                    List<List<String>> check = globals.attendanceList.get(last).entries.stream()
                            .filter(listA -> this.matchesStudentRowA(studentIndex, listA))
                            .collect(Collectors.toList());
                    // A student with no row in that record has an empty code, which matches no
                    // absent note and counts as present.
                    String studentKey = (check.size() > 0) ? check.get(0).get(1) : "";
                    boolean absentToday = false;
                    // Absence comes from notes whose absent flag is set; any code matching one of
                    // them excludes the student.
                    for( int i=0; i< globals.noteList.size(); i++){
                        if(globals.noteList.get(i).absent) {
                            if (studentKey.equals(globals.noteList.get(i).code)) {
                                absentToday = true;
                            }
                        }
                    }
                    if (!absentToday) {
                        // pickSize counts present students whether or not they were called; the
                        // reset branch below uses it.
                        pickSize++;
                        // Example: 5 active students, 1 absent and 3 already called gives pickSize
                        // 4 and one candidate, which is then picked.
                        if (!callOneTime || !globals.billing.calledIds.contains(globals.termList.get(j).id)) {
                            List<String> student = new ArrayList<>();
                            student.add(globals.termList.get(j).id);
                            student.add(globals.termList.get(j).firstName);
                            student.add(globals.termList.get(j).preferredName);
                            student.add(globals.termList.get(j).lastName);
                            student.add(""+globals.termList.get(j).pronunciation);
                            temp.add(student);
                        }
                    }
                }
            }
        }
        else{
            for(int j = 0; j < globals.termList.size(); j++) {
                if (globals.termList.get(j).status.equals("active")) {
                    pickSize++;
                    if (!callOneTime || !globals.billing.calledIds.contains(globals.termList.get(j).id)) {
                        List<String> student = new ArrayList<>();
                        student.add(globals.termList.get(j).id);
                        student.add(globals.termList.get(j).firstName);
                        student.add(globals.termList.get(j).preferredName);
                        student.add(globals.termList.get(j).lastName);
                        student.add(""+globals.termList.get(j).pronunciation);
                        temp.add(student);
                    }
                }
            }
        }
        if (temp.size() > 0) {
            Random rand= new Random();
            // The pick is uniform over the remaining candidates.
            int pick = rand.nextInt(temp.size());
            // The pick is recorded locally and in Firebase so later picks and the hand colors skip
            // this student.
            if(callOneTime){
                globals.billing.calledIds.add(temp.get(pick).get(0));
                database.getReference("users/"+auth.getUid() + "/randomCalled/"+ globals.classList.get(globals.currentClass.selectedIndex).name + "/" + temp.get(pick).get(0)).setValue("c");

            }
            if( randomVoiceEnabled && this.tts!= null) {
                // Pronunciation flag "1" switches the voice to Spanish (Mexico); anything else
                // uses the device locale.
                if(!temp.get(pick).get(4).equals("1")){
                    this.tts.setLanguage(Locale.getDefault());
                }
                else{
                    this.tts.setLanguage(new Locale("es", "MX"));
                }

                // Preferred names win over first names when present; the last name is added unless
                // only the first name should be spoken.
                if (speakFirstNameOnly) {
                    if(!temp.get(pick).get(2).equals("")) {
                        this.tts.speak(temp.get(pick).get(2), TextToSpeech.QUEUE_ADD, null);
                    }
                    else{
                        this.tts.speak(temp.get(pick).get(1), TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    if(!temp.get(pick).get(2).equals("")) {
                        this.tts.speak(temp.get(pick).get(2) + " " + temp.get(pick).get(3), TextToSpeech.QUEUE_ADD, null);
                    }
                    else{
                        this.tts.speak(temp.get(pick).get(1) + " " + temp.get(pick).get(3), TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }
            // The dialog's positive button calls this method again, so the teacher can keep
            // drawing names.
            showStudentPhoto(temp.get(pick).get(1), temp.get(pick).get(3), temp.get(pick).get(0));
            if(this.mode.equals("Call")){
                updateHandButtons();
            }
        }
        else if(pickSize>0 && callOneTime){
            // everyone has been called once: start a new round
            globals.billing= new TagGroup(globals.classList.get(globals.currentClass.selectedIndex).name);
            // Once everyone present has been called, the round is reset locally and in Firebase,
            // and the method runs again. After the reset the called list is empty, so the
            // candidates are non-empty and the recursion ends.
            database.getReference("users/"+auth.getUid() + "/randomCalled/"+ globals.classList.get(globals.currentClass.selectedIndex).name).removeValue();
            pickRandomStudent();
        }
        else{
            // Reached when nobody is present, or when callOneTime is off and no candidate exists.
            showAlert(getString(R.string.error), getString(R.string.everyoneisgone));
        }
    }

    /**
     * Makes unselected seats below pendingIndex transparent when the mode changes while the action
     * bar is open.
     */
    public void updateSeatBackgrounds(){
        for(int i=0; i<pendingIndex; i++) {
           if(!seatLocked[i]) {
               GradientDrawable shape = new GradientDrawable();
               shape.setCornerRadius(10 * density);
               shape.setColor(ContextCompat.getColor(this, R.color.transparent));
               this.seatFrames[i].setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
               this.seatLayouts[i].setBackground(shape);
           }
        }
    }

    /**
     * useDocsApp becomes true only when the package lookup succeeds. NameNotFoundException means
     * the app is not installed. isDialogShowing is reset on every call.
     */
    public void checkDocsInstalled() {
        isDialogShowing = false;
        useDocsApp = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            useDocsApp = true;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }

    /**
     * Error dialog with a button that opens SettingsSubscription, passing the rounded density as
     * "scale".
     */
    public void showSubscriptionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error)).setMessage(message).setCancelable(true).setPositiveButton(getString(R.string.gotoSubscriptions), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(SeatingChartNew.this, SettingsSubscription.class);
                intent.putExtra("scale", density);
                intent.putExtra("deviceType", SeatingChartNew.this.deviceType);
                intent.putExtra("market", SeatingChartNew.this.market);
                startActivity(intent);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Counts selected seats among the first studentCount entries and stores the result in
     * selectedCount.
     */
    public void countLockedSeats(){
        selectedCount=0;
        for(int i=0; i< studentCount; i++){
            if(seatLocked[i]){
                selectedCount++;
            }
        }
    }

    /**
     * Snaps a dropped seat onto a template slot when its top-left corner lands inside a slot's hit
     * box and not inside another active student's seat.
     */
    public void relocateSeat(int index){
        saveSeatPositions();
        boolean swapped = false;
        int finalSwap=-1;
        // The first slot whose box contains the corner wins: x from slotX to slotX + collisionX, y
        // from slotY to slotY + collisionY.
        for(int i = 0; i< layoutSize; i++) {
            if (!swapped) {
                if (seatPositions[index][0] >= activePositions[i][0] && seatPositions[index][0] <= activePositions[i][0]+collisionX) {
                    if (seatPositions[index][1] >= activePositions[i][1] && seatPositions[index][1] <= activePositions[i][1]+collisionY) {
                        finalSwap = i;
                        swapped = true;
                    }
                }
            }
        }
        boolean overlapped=false;
        // A drop onto another active seat blocks the snap, so two students never share a slot
        // through this path.
        for(int i = 0; i< studentCount; i++) {
            if (!overlapped && globals.termList.get(i).status.equals("active")) {
                if (index != i) {
                    if (seatPositions[index][0] >= seatPositions[i][0] && seatPositions[index][0] <= seatPositions[i][0] + collisionX) {
                        if (seatPositions[index][1] >= seatPositions[i][1] && seatPositions[index][1] <= seatPositions[i][1] + collisionY) {
                            finalSwap = i;
                            overlapped = true;
                        }
                    }
                }
            }
        }
        // snap onto the free seat slot only when no other student is already there
        if(swapped && !overlapped) {
                // Example: slot at (300, 200) with collisionX 144 and collisionY 174; a corner at
                // (350, 250) is inside, so the seat moves to (297, 197), the 3 px shift used for
                // all slotted seats.
                vibrateBriefly();
                seatPositions[index][0]=activePositions[finalSwap][0]-3;
                seatPositions[index][1]=activePositions[finalSwap][1]-3;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth,seatHeight);
                params.leftMargin = seatPositions[index][0];
                params.topMargin =  seatPositions[index][1];
                this.seatLayouts[index].setLayoutParams(params);
        }
    }


    /**
     * Formats a percent with the decimal separator saved in preferences, at most one fraction
     * digit and half-up rounding. 87.25 gives "87.3" with '.', or "87,3" with ','. 1234.5 gives
     * "1,234.5" or "1.234,5", and 90.0 gives "90".
     */
    public String formatNumber(float num) {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        if (decimalSeparator.equals(".")) {
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(',');
        } else {
            dfs.setDecimalSeparator(',');
            dfs.setGroupingSeparator('.');
        }
        DecimalFormat df = new DecimalFormat("###,###." + "###",dfs);
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(1);
        return df.format(num);
    }

    /**
     * Sorts termList in place by lastName using String.compareTo, which is case-sensitive and
     * ignores locale. It reorders the index that every seat array uses, so loadSeatingChart calls
     * it before positions are computed.
     */
    public void sortStudents() {
        GlobalVar.termList.sort(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStudents((OrderDetails) o1, (OrderDetails) o2);
            }
            public int compareStudents(OrderDetails first, OrderDetails second) {
                return first.lastName.compareTo(second.lastName);
            }
        });
    }

    /**
     * Dialog with the student's circular photo, if the file exists, and the full name. Its
     * positive button draws another random student.
     */
    public void showStudentPhoto(String firstName, String lastName, String studentId) {

        int txtSize;

        // Large tablets get 28 sp text, medium tablets 26 and other devices 20.
        if (deviceType.equals("ltablet")) {
            txtSize = 28;
        } else {
            if (deviceType.equals("mtablet")) {
                txtSize = 26;
            } else {
                txtSize = 20;
            }
        }

        int photoSize;

        // The photo is half the screen width in portrait and a fifth in landscape; on a 1080 px
        // wide portrait screen that is 540 px.
        if (screenWidth < screenHeight) {
            // Portrait
            photoSize = (screenWidth / 2);
        } else {
            // Landscape
            photoSize = (screenWidth / 5);
        }
        int padding = (int) (density * 5);

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER);
        main.setPadding(0,padding * 2,0,padding * 2);

        LinearLayout ll = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photoSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(params);

        LinearLayout llName = new LinearLayout(this);
        llName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        llName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        TextView studentName = new TextView(this);
        studentName.setTextSize(txtSize);
        studentName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        studentName.setTypeface(null, Typeface.BOLD);
        studentName.setSingleLine(true);
        String temp = firstName + " " + lastName;
        studentName.setText(temp);
        studentName.setEllipsize(TextUtils.TruncateAt.END);
        studentName.setPadding(padding * 2,0,padding * 2,0);

        llName.addView(studentName);

        ImageView studentPhoto = new ImageView(this);

        RoundedBitmapDrawable roundedDrawable = null;

        // Photos are read from Photos/<student id>.jpg under the app's external files directory,
        // the same path refreshSeatPhotos and showEditDialog use.
        String path = getExternalFilesDir(null) + "/Photos/" + studentId + ".jpg";

        File file = new File(path);
        if (file.exists()) {
            try {
                BitmapDrawable d = new BitmapDrawable(getResources(), path);
                Bitmap bitmap = d.getBitmap();
                // The bitmap is centre-cropped to a square before being made circular. Any
                // decoding failure is swallowed, and the dialog then shows the name only.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, photoSize, photoSize);
                roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                roundedDrawable.setCircular(true);
                studentPhoto.setImageDrawable(roundedDrawable);

                main.addView(studentPhoto);
            } catch (Exception e) {
            }
        }
        main.addView(llName);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(main);
        builder.setCancelable(true)
                .setPositiveButton(getString(R.string.menu_random), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pickRandomStudent();
                    }
                });
                builder.setNeutralButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Repaints the Call-mode label of each student. Present students get a raised-hand character;
     * absent (per the last attendance record) and inactive students get an empty, transparent
     * label.
     */
    public void updateHandButtons() {
        int index;
        int index3;
        boolean absent;

        int pos;
        String code = "";

        if (callOneTime) {

            // With callOneTime on, nothing is repainted until globals.billing has been loaded.
            if(GlobalVar.billing != null)  {
                for (int j = 0; j < GlobalVar.termList.size(); j++) {
                    index = (int)j;
                    if (GlobalVar.termList.get(j).status.equals("active")) {
                        absent = false;
                        code = "";
                        // Absence comes from the last attendance record, as in pickRandomStudent,
                        // so the hands and the picks agree.
                        if (GlobalVar.attendanceList.size() > 0) {
                            pos = GlobalVar.attendanceList.size() - 1;
                            final int index4 = index;
                            List<List<String>> matches = GlobalVar.attendanceList.get(pos).entries.stream().filter(element -> matchesStudentRowD(index4, element)).collect(Collectors.toList());
                            if (matches.size() > 0) {
                                code = matches.get(0).get(1);
                            }
                            for (index3 = 0; index3 < GlobalVar.noteList.size(); index3++) {
                                if (GlobalVar.noteList.get(index3).absent) {
                                    if (code.equals(GlobalVar.noteList.get(index3).code)) {
                                        absent = true;
                                    }
                                }
                            }
                        }
                        if (absent) {
                            nameViews[j].setText("");
                            nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            nameViews[j].setText("\u270b");
                            // Called students turn gray and uncalled students green, so the
                            // teacher sees who is left in the round.
                            if(GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(index).id)) {
                                nameViews[j].setBackgroundColor(ContextCompat.getColor(this,R.color.colorGray));
                            } else {
                                nameViews[j].setBackgroundColor(Color.rgb(24, 128, 17));
                            }
                        }
                    } else {
                        nameViews[j].setText("");
                        nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        } else {
            // Without callOneTime there is no called list, so present students are green.
            if (GlobalVar.attendanceList.size() > 0) {
                for (int j = 0; j < GlobalVar.termList.size(); j++) {
                    index = (int)j;
                    if (GlobalVar.termList.get(j).status.equals("active")) {
                        absent = false;
                        code = "";
                        if (GlobalVar.attendanceList.size() > 0) {
                            pos = GlobalVar.attendanceList.size() - 1;
                            final int index4 = index;
                            List<List<String>> matches = GlobalVar.attendanceList.get(pos).entries.stream().filter(element -> matchesStudentRowE(index4, element)).collect(Collectors.toList());
                            if (matches.size() > 0) {
                                code = matches.get(0).get(1);
                            }
                            for (index3 = 0; index3 < GlobalVar.noteList.size(); index3++) {
                                if (GlobalVar.noteList.get(index3).absent) {
                                    if (code.equals(GlobalVar.noteList.get(index3).code)) {
                                        absent = true;
                                    }
                                }
                            }
                        }
                        if (absent) {
                            nameViews[j].setText("");
                            nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            nameViews[j].setText("\u270b");
                            nameViews[j].setBackgroundColor(Color.rgb(24, 128, 17));
                        }
                    } else {
                        nameViews[j].setText("");
                        nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            } else {
                // With no attendance recorded, only the active status decides who gets a hand.
                for (int j = 0; j < GlobalVar.termList.size(); j++) {
                    if (GlobalVar.termList.get(j).status.equals("active")) {
                        nameViews[j].setText("\u270b");
                        nameViews[j].setBackgroundColor(Color.rgb(24, 128, 17));
                    } else {
                        nameViews[j].setText("");
                        nameViews[j].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }
    }

    /**
     * Score and comment dialog for one student and the assignment at assignmentIndex - 1,
     * prefilled with the stored values.
     */
    public void showEditDialog(final int index) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        int maxChars = 0;

        // maxChars is used as the side padding of the score row: 20 dp on narrow screens and 50 dp
        // otherwise.
        if (screenWidthDp < 350) {
            maxChars = (int) (density * 20);
        } else {
            maxChars = (int) (density * 50);
        }

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout llHelp = new LinearLayout(this);
        llHelp.setOrientation(LinearLayout.HORIZONTAL);
        llHelp.setGravity(Gravity.START);
        llHelp.setPadding(padding * 2, padding * 4, padding * 2, padding * 3);

        LinearLayout studentName = new LinearLayout(this);
        studentName.setOrientation(LinearLayout.VERTICAL);
        studentName.setGravity(Gravity.CENTER);
        TextView firstname = new TextView(this);
        firstname.setPadding(padding * 2,0,0,0);
        firstname.setTextSize(18);
        firstname.setTextColor(ContextCompat.getColor(this,R.color.colorBlueLight));
        firstname.setText(GlobalVar.termList.get(index).firstName + " " + GlobalVar.termList.get(index).lastName);
        TextView lastname = new TextView(this);
        lastname.setPadding(padding * 2,0,0,0);
        lastname.setTextSize(15);
        lastname.setTextColor(ContextCompat.getColor(this,R.color.colorBlue));
        lastname.setText(GlobalVar.termList.get(index).lastName);
        studentName.addView(firstname);
        studentName.addView(lastname);

        // A thumbnail 10 * padding pixels square, i.e. 50 dp, is shown when the student's photo
        // file exists.
        String path = getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(index).id + ".jpg";

        File file = new File(path);
        if (file.exists()) {
            BitmapDrawable d = new BitmapDrawable(getResources(), path);
            Bitmap bitmap = d.getBitmap();
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, padding * 10, padding * 10);
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            roundedDrawable.setCircular(true);
            ImageView studentPhoto = new ImageView(this);
            studentPhoto.setImageDrawable(roundedDrawable);
            llHelp.addView(studentPhoto);
        }

        llHelp.addView(studentName);

        linearLayout.addView(llHelp);

        LinearLayout divider = new LinearLayout(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlueDark));
        linearLayout.addView(divider);

        LinearLayout llTitle = new LinearLayout(this);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        llTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
        llTitle.setPadding(padding * 2,padding * 2,padding * 2,padding);

        TextView assignmentName = new TextView(this);
        assignmentName.setPadding(padding * 2,0,0,0);
        assignmentName.setTextSize(16);
        assignmentName.setTextColor(ContextCompat.getColor(this,R.color.colorBlueLight));
        assignmentName.setText(GlobalVar.seatingList.get(assignmentIndex - 1).title);

        llTitle.addView(assignmentName);

        linearLayout.addView(llTitle);

        LinearLayout llScores = new LinearLayout(this);
        llScores.setOrientation(LinearLayout.HORIZONTAL);
        llScores.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER);
        llScores.setPadding(maxChars,0,maxChars,padding * 2);

        int width = ((int) (density * 140));

        final EditText scoreText = new EditText(this);
        scoreText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        scoreText.setWidth(width);
        scoreText.setHint(getString(R.string.hint_6));
        // The numeric class with the decimal flag; the key listener or the watcher below adjusts
        // how separators are typed.
        scoreText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        TextView scoreFooter = new TextView(this);
        String footer = " / " + (int) (GlobalVar.seatingList.get(assignmentIndex - 1).maxPoints);
        scoreFooter.setText(footer);
        scoreFooter.setPadding(0,0,padding * 3,0);
        scoreFooter.setTextSize(16);

        String scoreValue = "";
        // The stored value is looked up by student id and converted by GradeCalculator for
        // display; a student with no row starts blank.
        List<List<String>> scoreMatches = GlobalVar.seatingList.get(assignmentIndex - 1).data.stream().filter(element -> matchesStudentRowC(index, element)).collect(Collectors.toList());
        if(scoreMatches.size() > 0) {
            scoreValue = scoreMatches.get(0).get(1);
        }

        GradeCalculator gc = new GradeCalculator();
        scoreText.setText(gc.getDisplayValue(this, scoreValue));

        final EditText commentText = new EditText(this);

        // The default input method id decides how separators are handled. Most keyboards get the
        // digits-only key listener; for the keyboards named below, '.' is rewritten instead.
        String translate = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        if (!translate.contains("com.sec.android.inputmethod")) {
            scoreText.setKeyListener(DigitsKeyListener.getInstance("-" + "0123456789" + symbols.getDecimalSeparator()));
        } else {
            Character separatorChar;

            separatorChar = symbols.getDecimalSeparator();
            String separator = String.valueOf(separatorChar);

            // Samsung keyboards only offer '.', so it is swapped for the locale's ','
            if(separator.equals(",")) {
                scoreText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Rewrites '.' as ',' for comma locales. "12." becomes "12,", and "12,5."
                        // (a second separator) drops the dot, giving "12,5". setText runs this
                        // watcher again, but the new text has no '.', so the second pass does
                        // nothing.
                        String stringInput = scoreText.getText().toString();
                        if (stringInput.endsWith(".") && stringInput.contains(",")) {
                            String temp = stringInput.replace(".", "");
                            scoreText.setText(temp.replace(".", ","));
                            int maxLength = temp.length();
                            scoreText.setSelection(maxLength);
                        } else if(stringInput.contains(".")) {
                            // The cursor goes back to the end, since setText would otherwise leave
                            // it at the start.
                            scoreText.setText(stringInput.replace(".",","));
                            int maxLength = stringInput.length();
                            scoreText.setSelection(maxLength);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }


        ImageView edit = new ImageView(this);

        edit.setBackgroundResource(typedValue.resourceId);
        edit.setImageResource(R.drawable.ic_mode_edit_white_24dp);
        edit.setPadding(padding,padding,padding,padding);
        edit.setColorFilter(ContextCompat.getColor(this,R.color.colorTextLight), PorterDuff.Mode.MULTIPLY);
        // The edit icon fills the score field with a custom grade or status label through the
        // shared popup.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSeatNamePopup(edit, scoreText);
            }
        });

        llScores.addView(scoreText);
        llScores.addView(scoreFooter);
        llScores.addView(edit);

        linearLayout.addView(llScores);

        LinearLayout llComment = new LinearLayout(this);
        llComment.setOrientation(LinearLayout.VERTICAL);
        llComment.setPadding(padding * 4,padding,padding * 4,padding);
        llComment.setBackgroundResource(R.drawable.border_box);

        commentText.setHint(getString(R.string.hint_8));
        commentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentText.setSingleLine(true);
        String commentValue = "";
        List<List<String>> commentMatches = GlobalVar.seatingList.get(assignmentIndex - 1).comments.stream().filter(element -> matchesStudentRowB(index, element)).collect(Collectors.toList());
        if(commentMatches.size() > 0) {
            commentValue = commentMatches.get(0).get(1);
        }
        commentText.setText(commentValue);

        commentText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strip line breaks so the comment stays on one line
                for (int i = s.length(); i > 0; i--) {
                    // Walking from the end keeps indexes valid while line breaks are removed.
                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }
                }
            }
        });

        llComment.addView(commentText);

        linearLayout.addView(llComment);

        scoreText.setSelectAllOnFocus(true);
        scoreText.requestFocus();
        // Forces the keyboard open so the score can be typed at once; every button hides it again.
        final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


        builder.setView(linearLayout);
        builder.setPositiveButton(getString(R.string.positive_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String c = scoreText.getText().toString();
                String d = commentText.getText().toString();
                GradeCalculator gc = new GradeCalculator();
                // The typed score is converted to stored form before it is written to Firebase and
                // to the in-memory rows.
                String score = gc.toStoredValue(SeatingChartNew.this, c);
                String comment = d;
                DatabaseReference reference;
                reference = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/assignmentList/" + GlobalVar.seatingList.get(assignmentIndex - 1).id);

                reference.child("data" + "/" + GlobalVar.termList.get(index).id).setValue(score);
                reference.child("comments" + "/" + GlobalVar.termList.get(index).id).setValue(comment);

                // As in the bulk dialog, existing rows are updated in place and missing ones
                // appended.
                List<List<String>> scoreRows = GlobalVar.seatingList.get(assignmentIndex - 1).data.stream().filter(element -> matchesScore(index, element)).collect(Collectors.toList());
                if (scoreRows.size() > 0) {
                    scoreRows.get(0).set(1,score);
                } else {
                    List<String> tempScores = new ArrayList<>();
                    tempScores.add(GlobalVar.termList.get(index).id);
                    tempScores.add(score);
                    GlobalVar.seatingList.get(assignmentIndex - 1).data.add(tempScores);
                }

                List<List<String>> commentRows = GlobalVar.seatingList.get(assignmentIndex - 1).comments.stream().filter(element -> matchesComment(index, element)).collect(Collectors.toList());
                if (commentRows.size() > 0) {
                    commentRows.get(0).set(1,comment);
                } else {
                    List<String> tempComments = new ArrayList<>();
                    tempComments.add(GlobalVar.termList.get(index).id);
                    tempComments.add(comment);
                    GlobalVar.seatingList.get(assignmentIndex - 1).comments.add(tempComments);
                }
                updateSeatLabel(index);
                imm.hideSoftInputFromWindow(scoreText.getWindowToken(), 0);
            }

            // Row matchers for this dialog: true when the row's first element is student index's
            // id.
            public final boolean matchesScore(int index, List<String> element) {
                return element.get(0).equals(GlobalVar.termList.get(index).id);
            }

            public final boolean matchesComment(int index, List<String> element) {
                return element.get(0).equals(GlobalVar.termList.get(index).id);
            }
        });
        builder.setNegativeButton(getString(R.string.negative_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                imm.hideSoftInputFromWindow(scoreText.getWindowToken(), 0);
            }
        });

        Dialog dialog = builder.create();

        // Resize mode keeps the fields visible above the keyboard.
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();

        if (screenWidthDp >= 600) {
            dialog.getWindow().setLayout((int) (500 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 50 comes from the add button's EditAssignment launch and returns the new
        // assignment index. Request 1200 is the TTS voice-data check started in onCreate.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                assignmentIndex = data.getIntExtra("visAssignmentInt", 0);
            }
        } else if (requestCode == 1200) {
            // On devices whose manufacturer matches this check the voice data result is ignored
            // and the engine is created directly; elsewhere it is created only when the check
            // passed.
            boolean containsAmazon = Build.MANUFACTURER.equals("Amazon");
            if (containsAmazon) { //if amazon fire, text to speech engine is already installed
                tts = new TextToSpeech(this, this);  //  Initialise TTS
            } else {
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // Success!
                    tts = new TextToSpeech(this, this);  //  Initialise TTS
                } else {
                    // Failure dialog; its positive button opens a TTS engine's store page through
                    // a market: URI, and the negative button only closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(2131887405))
                            .setMessage(getString(2131887404))
                            .setCancelable(false)
                            .setPositiveButton(getString(2131886618), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Uri marketUri = Uri.parse("market://details?id=com.google.android.tts");
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                                    startActivity(marketIntent);
                                }
                            })
                            .setNegativeButton(getString(2131886477), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Creates all seatLimit seat tiles and template badges once. Later layouts re-attach these
     * same views rather than creating new ones. Each tile stacks a photo holder, a name label, a
     * student number and the mode label.
     */
    public void buildSeatViews() {
        int outerPad = (int) (2 * density);

        int fontSize;
        if (useLargeIcons)
            fontSize = 16;
        else
            fontSize = 13;

        // Seat background
        GradientDrawable frameBackground = new GradientDrawable();
        // One background drawable is shared by every tile; selection code replaces it with new
        // drawables rather than changing it.
        frameBackground.setCornerRadius(10 * density);
        frameBackground.setColor(ContextCompat.getColor(this, 2131099748));
        frameBackground.setStroke(1, ContextCompat.getColor(this, 2131099766));

        // Badge
        String number;
        GradientDrawable badgeBG = new GradientDrawable();
        badgeBG.setCornerRadius(10 * density);
        badgeBG.setColor(ContextCompat.getColor(this, 2131099753));

        for (int i = 0; i < seatLimit; i++) {
            // Outer layout
            seatLayouts[i] = new LinearLayout(this);
            seatLayouts[i].setOrientation(LinearLayout.VERTICAL);
            seatLayouts[i].setGravity(Gravity.BOTTOM | Gravity.CENTER);
            seatLayouts[i].setBackground(frameBackground);
            seatLayouts[i].setElevation(5f);
            seatLayouts[i].setPadding(0, outerPad, 0, 0);
            // The tag offset of 100 lets click and touch handlers recover the index.
            seatLayouts[i].setTag(i + 100);
            seatLayouts[i].setClipToOutline(true);
            seatLayouts[i].setOnTouchListener(this);
            seatLayouts[i].setOnClickListener(seatClickListener);
            seatLayouts[i].setOnLongClickListener(longClickListener);

            seatFrames[i] = new FrameLayout(this);
            // To fill color of space between photo and frame
            seatFrames[i].setBackgroundColor(ContextCompat.getColor(this, 2131099748));

            photoViews[i] = new ImageView(this);
            photoHolders[i] = new LinearLayout(this);
            photoHolders[i].setGravity(Gravity.CENTER_HORIZONTAL);

            // The photo sits in a frame inside a holder, so the frame's color fills the space
            // around a circular photo.
            seatFrames[i].addView(photoViews[i]);
            photoHolders[i].addView(seatFrames[i]);
            photoHolders[i].setGravity(Gravity.CENTER);

            nameLabels[i] = new TextView(this);
            nameLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 4);
            nameLabels[i].setGravity(Gravity.CENTER);
            nameLabels[i].setSingleLine(true);
            nameLabels[i].setTextColor(ContextCompat.getColor(this, 2131099767));
            nameLabels[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, LinearLayout.LayoutParams.WRAP_CONTENT);

            seatNumberViews[i] = new TextView(this);
            seatNumberViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 4);
            seatNumberViews[i].setGravity(Gravity.CENTER);
            seatNumberViews[i].setSingleLine(true);
            seatNumberViews[i].setTextColor(ContextCompat.getColor(this, 2131099767));
            seatNumberViews[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, LinearLayout.LayoutParams.WRAP_CONTENT);

            nameViews[i] = new TextView(this);
            nameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 4);
            nameViews[i].setTextColor(0xFFFFFFFF);
            nameViews[i].setGravity(Gravity.CENTER);
            nameViews[i].setSingleLine(true);
            nameViews[i].setTypeface(null, Typeface.BOLD);

            seatLayouts[i].addView(photoHolders[i]);
            seatLayouts[i].addView(nameLabels[i]);
            seatLayouts[i].addView(seatNumberViews[i]);
            seatLayouts[i].addView(nameViews[i]);

            // Custom badge
            numberBadges[i] = new LinearLayout(this);
            // The badge drawable is also shared, and badges are numbered from 1, so slot 0 shows
            // "1".
            numberBadges[i].setBackground(badgeBG);
            numberBadges[i].setGravity(Gravity.CENTER);
            numberBadges[i].setTag(i + 1000);
            numberBadges[i].setOnClickListener(badgeClickListener);

            TextView numBadge = new TextView(this);
            numBadge.setTextColor(ContextCompat.getColor(this, 2131099768));
            // Slot numbers shown on badges are 1-based.
            number = "" + (i + 1);
            numBadge.setText(number);
            numBadge.setTextSize(16f);
            numberBadges[i].addView(numBadge);
            // End badge creation
        }
    }

    /**
     * Fixed 50 ms buzz, used when a dropped seat snaps onto a slot.
     */
    public void vibrateBriefly() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50L); // Vibrate for 50 milliseconds
    }



    /**
     * In Attendance mode, shows the attendance code of the record at attendanceIndex on one seat.
     * This is not necessarily the last record, which is what updateHandButtons reads. In the
     * other modes it shows the seat's grade.
     */
    public void updateSeatLabel(int i) {
        if (mode.equals("Attendance")) {
            int index = i;
            String code;
            final int index2 = index;
            List<List<String>> matches = GlobalVar.attendanceList.get(attendanceIndex).entries.stream().filter(element -> matchesStudentRowF(index2, element)).collect(Collectors.toList());
            if(matches.size() > 0) {
                code = matches.get(0).get(1);
            } else {
                code = "";
            }
            if(code.equals("")) {
                nameViews[index].setText("");
                nameViews[index].setBackgroundColor(ContextCompat.getColor(this,R.color.colorWhite));
            } else {
                nameViews[index].setText(code);
                nameViews[index].setBackgroundResource(R.drawable.seating_chart_item);
                nameViews[index].setTextColor(Color.WHITE);

                if (useCustomColors) {
                    String attendanceCode = code;
                    List<AbsenceRecord> records = GlobalVar.noteList.stream().filter(element -> matchesCode(attendanceCode, element)).collect(Collectors.toList());
                    if (records.size() > 0) {
                        nameViews[index].setBackgroundColor(Color.parseColor("#" + records.get(0).color));
                    }
                } else {
                    String hex = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this,R.color.colorWhite)));
                    nameViews[index].setBackgroundColor(Color.parseColor(hex));
                    nameViews[index].setTextColor(ContextCompat.getColor(this, 2131099767));
                }
            }
            return;
        }
        // Set grade text and colors of a seat
        String grade = "";

        // Overall view: computeOverallPercent returns -1 when there is nothing to average, which
        // leaves the label blank.
        if (assignmentIndex == 0) { // All assignments
            GradeCalculator gc = new GradeCalculator();
            double overall = gc.computeOverallPercent(i);
            if (overall == -1) {
                nameViews[i].setText("");
            } else {
                // With a grade scale the letter grade is appended; for example, a percent of 91.46
                // shows as "91.5%" followed by the letter.
                if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScaleEnabled) {
                    nameViews[i].setText(formatNumber((float) overall) + "%  " + gc.getLetterGrade(overall) + " ");
                } else {
                    nameViews[i].setText(formatNumber((float) overall) + "% ");
                }
            }
            if (useCustomColors) {
                String dispPerc = "" + overall;
                // Colors are computed on a 100-point scale from the raw percent string.
                int newColor = gc.getCellColor(this, dispPerc, 100);
                nameViews[i].setTextColor(Color.WHITE);
                nameViews[i].setBackgroundColor(newColor);
            } else {
                nameViews[i].setTextColor(ContextCompat.getColor(this, 2131099767));
                nameViews[i].setBackgroundColor(ContextCompat.getColor(this, 2131099750));
            }
        } else {
            // Specific assignment: the student's stored value is looked up by id; a student with
            // no row is treated as an empty value.
            List<List<String>> filteredGradeList = GlobalVar.seatingList.get(assignmentIndex - 1).data.stream().filter(x -> matchesStudentInGradeList(i, x)).collect(Collectors.toList()); // This student
            if (filteredGradeList.size() > 0) {
                grade = filteredGradeList.get(0).get(1);
            }

            GradeCalculator gc = new GradeCalculator();
            String newGrade = gc.getDisplayValue(this, grade);
            int newColor = gc.getCellColor(this, grade, (int) GlobalVar.seatingList.get(assignmentIndex - 1).maxPoints);

            // Numeric display values get the maximum appended, e.g. "8" with 10 points shows "8 /
            // 10". Non-numeric values such as status text are shown as they are.
            try {
                Double.parseDouble(newGrade);
                nameViews[i].setText(newGrade + " / " + (int) GlobalVar.seatingList.get(assignmentIndex - 1).maxPoints);
            } catch (NumberFormatException ex) {
                nameViews[i].setText(newGrade);
            }

            if (useCustomColors) {
                nameViews[i].setTextColor(Color.WHITE);
                nameViews[i].setBackgroundColor(newColor);
            } else {
                nameViews[i].setTextColor(ContextCompat.getColor(this, 2131099767));
                nameViews[i].setBackgroundColor(ContextCompat.getColor(this, 2131099750));
            }
        }
    }

    /**
     * Tablets (600 dp and wider) show the mode toggle group and phones show the bottom navigation;
     * the selected control is then matched to the current mode.
     */
    public void syncModeNavigation() {
        if (screenWidthDp >= 600) { // If tablet
            modeToggle.setVisibility(View.VISIBLE);
            bottomNavigation.setVisibility(View.GONE);

            // The toggle button ids 1 to 4 match the ids given to the mode buttons in onCreate.
            if (mode.equals("Call")) {
                modeToggle.check(1);
            } else if (mode.equals("Attendance")) {
                modeToggle.check(2);
            } else if (mode.equals("Grades")) {
                modeToggle.check(3);
            } else {
                modeToggle.check(4);
            }
        } else { // Phone
            modeToggle.setVisibility(View.GONE);
            bottomNavigation.setVisibility(View.VISIBLE);

            if (mode.equals("Call")) {
                bottomNavigation.setSelectedItemId(R.id.call);
            } else if (mode.equals("Attendance")) {
                bottomNavigation.setSelectedItemId(R.id.attendance);
            } else if (mode.equals("Grades")) {
                bottomNavigation.setSelectedItemId(R.id.gradebook);
            } else {
                bottomNavigation.setSelectedItemId(R.id.studentnotes);
            }
        }
    }

    /**
     * Rebuilds the seat positions of the current part from the in-memory chart list, without
     * reading Firebase, and then lays everything out again.
     */
    public void layoutSeatPositions() {
        List<List<String>> temp;

        for (int i = 0; i < GlobalVar.termList.size(); i++)  // Seats
        {
            final int seat = i;
            if (chartNumber == 1) {
                temp = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart1Seats.stream().filter(x -> matchesStudentInAttendanceList(seat, x)).collect(Collectors.toList());
            } else {
                temp = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).chart2Seats.stream().filter(x -> matchesStudentInCallList(seat, x)).collect(Collectors.toList());
            }

            if (temp.size() > 0)  // If student data was found...
            {
                // Stored units become pixels by reversing writeSeatCoordinates: large icons
                // multiply by density, small icons also divide by 1.5. A stored 75 with density 2
                // and small icons gives 100 px.
                double x = Double.parseDouble(temp.get(0).get(1));
                double y = Double.parseDouble(temp.get(0).get(2));

                if (showFront) { // Front of class
                    if (useLargeIcons) {
                        seatPositions[i][0] = (int) (x * density);
                        seatPositions[i][1] = (int) (y * density);
                    } else {
                        seatPositions[i][0] = (int) (x * density / 1.5);
                        seatPositions[i][1] = (int) (y * density / 1.5);
                    }
                } else { // Back of class
                    // Back-of-room view mirrors the stored position inside the chart, subtracting
                    // the seat size so the tile stays within the chart.
                    if (useLargeIcons) {
                        seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                        seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                    } else {
                        seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                        seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                    }
                }
            } else { // Nothing found
                // Students with no stored seat in this part are stacked at (5, 5) near the
                // top-left corner.
                seatPositions[i][0] = 5;
                seatPositions[i][1] = 5;
            }
        }
        // Order matters: badges and activePositions first, then seats on top, then labels, then
        // scrolling.
        layoutSeats();
        layoutActiveSeats();
        refreshHeaderAndCells(); // Update name views
        scrollToSelectedSeat();
    }

    /**
     * Sets each seat's picture or text. Photos are cropped to 75% of the seat width, and 5% of the
     * seat width is used as padding.
     */
    public void refreshSeatPhotos() {
        int iSize = (int) (seatWidth * .75);
        int nSize = (int) (seatWidth * .05);

        if (editing) {
            // Add default picture
            Bitmap myBitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(myBitmap);
            myCanvas.drawColor(Color.rgb(230, 230, 230));
            myCanvas.drawBitmap(myBitmap, 0, 0, null);
            RoundedBitmapDrawableFactory.create(this.getResources(), myBitmap).setCircular(true);

            // The mode label's height depends on icon size: 25 dp for large icons and 20 dp
            // otherwise.
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                if (useLargeIcons) {
                    nameViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 5));
                } else {
                    nameViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 4));
                }

                String pathName = this.getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(i).id + ".jpg";
                File file = new File(pathName);
                // A found photo hides the name and number; a missing file falls back to the
                // display name and student id.
                if (file.exists()) { // If file is found...
                    photoHolders[i].setVisibility(View.VISIBLE);
                    if (useLargeIcons) {
                        photoHolders[i].setPadding(0, nSize, 0, nSize);
                    } else {
                        photoHolders[i].setPadding(0, 0, 0, nSize / 2);
                    }
                    nameLabels[i].setVisibility(View.GONE);         // No names
                    seatNumberViews[i].setVisibility(View.GONE);    // No numbers

                    BitmapDrawable drawable = new BitmapDrawable(this.getResources(), pathName);
                    Bitmap myPhotoBitmap = ThumbnailUtils.extractThumbnail(drawable.getBitmap(), iSize, iSize);
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(this.getResources(), myPhotoBitmap);
                    dr.setCircular(true);
                    photoViews[i].setImageDrawable(dr);
                } else { // No photo
                    photoHolders[i].setVisibility(View.GONE);
                    nameLabels[i].setVisibility(View.VISIBLE);
                    seatNumberViews[i].setVisibility(View.VISIBLE);
                    seatNumberViews[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, padding * 3);
                    nameLabels[i].setText(GlobalVar.termList.get(i).displayName);
                    seatNumberViews[i].setText(GlobalVar.termList.get(i).studentId);
                }
            }
        } else {
            // With photos off, every student shows the display name and student id.
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                photoHolders[i].setVisibility(View.GONE);
                nameLabels[i].setVisibility(View.VISIBLE);
                seatNumberViews[i].setVisibility(View.VISIBLE);
                seatNumberViews[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, padding * 3);
                nameLabels[i].setText(GlobalVar.termList.get(i).displayName);
                seatNumberViews[i].setText(GlobalVar.termList.get(i).studentId);
            }
        }
    }

    /**
     * Copies the current margins of the attached seats of active students into seatPositions;
     * seats without layout params keep their old values.
     */
    public void saveSeatPositions() {
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                if (seatLayouts[i] != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seatLayouts[i].getLayoutParams();
                    if (layoutParams != null) {
                        seatPositions[i][0] = layoutParams.leftMargin;
                        seatPositions[i][1] = layoutParams.topMargin;
                    }
                }
            }
        }
    }

    /**
     * Sets the header label and the mode label of each seat for the current mode.
     */
    public void refreshHeaderAndCells() {
        if (mode.equals("Call")) {
            dateLabel.setText("");
            dateLabel.setEnabled(false);

            // Refreshes hand image view icons
            for (int i = 0; i < studentCount; i++) {
                // Call mode shows hands and then applies the called/absent colors.
                nameViews[i].setVisibility(View.VISIBLE);
                nameViews[i].setText("\u270B");
            }
            updateHandButtons();
        } else if (mode.equals("Notes")) {
            // Notes mode shows "+" on a transparent background; tapping a seat opens the student
            // menu.
            dateLabel.setText("");
            dateLabel.setEnabled(false);
            for (int i = 0; i < studentCount; i++) {
                nameViews[i].setVisibility(View.VISIBLE);
                nameViews[i].setText("+");
                nameViews[i].setTextColor(ContextCompat.getColor(this, 2131099760));
                nameViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (mode.equals("Attendance")) {
            // Attendance mode shows the selected date and each student's code; without any dates
            // the labels are hidden.
            if (GlobalVar.attendanceList.size() > 0) // If at least one attendance date exists, proceed
            {
                dateLabel.setEnabled(true);
                SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                Date date = new Date(GlobalVar.attendanceList.get(attendanceIndex).date);
                dateLabel.setText(formatter.format(date));
                for (int i = 0; i < GlobalVar.termList.size(); i++) {
                    nameViews[i].setVisibility(View.VISIBLE);
                    updateSeatLabel(i);
                }
            } else {
                dateLabel.setEnabled(true);
                dateLabel.setText(getString(2131886896));
                for (int i = 0; i < studentCount; i++) {
                    nameViews[i].setText("");
                    nameViews[i].setVisibility(View.INVISIBLE);
                }
            }
        } else { // Grades
            // Grades mode shows either the all-assignments heading (index 0) or the selected
            // assignment's title, then each student's grade.
            if (assignmentIndex == 0) { // All
                dateLabel.setText("** " + getString(2131886371) + " **");
                dateLabel.setEnabled(true);
            } else {
                dateLabel.setText(GlobalVar.seatingList.get(assignmentIndex - 1).title);
                dateLabel.setEnabled(true);
            }
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                nameViews[i].setVisibility(View.VISIBLE);
                updateSeatLabel(i);
            }
        }
    }

    /**
     * Row matcher: true when the row's first element equals student i's id. Rows throughout this
     * class are [studentId, value] lists.
     */
    public final boolean matchesStudentRowA(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public final boolean matchesStudentRowB(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    /**
     * Export options dialog with four check boxes, the first checked by default. The flags are
     * passed to exportPdf in order.
     */
    public void showExportOptionsDialog() {
        final boolean[] checked = {true, false, false, false};

        String itemList[] = new String[] {
                getString(2131886736),
                getString(2131886728),
                getString(2131887159),
                getString(2131886735) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131887000));
        // The listener keeps the local array in step with the check boxes so the confirm handler
        // can read it.
        builder.setMultiChoiceItems(itemList, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    checked[which] = true;
                } else {
                    checked[which] = false;
                }
            }
        });
        builder.setPositiveButton(getString(2131887482), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportPdf(checked[0], checked[1], checked[2], checked[3]);
            }
        });
        builder.setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Renders the current part as a bitmap, embeds it as a base64 PNG in HTML and loads it into an
     * offscreen WebView; the picture listener receives the land flag and the target file.
     */
    public void exportPdf(boolean includeName, boolean includeNumber, boolean includePhoto, boolean includeNotes) {
        int w, h;

        // Characters not allowed in file names are replaced with '-', so a description "Math 7/8"
        // becomes "Math 7-8_SeatingChart.pdf".
        String dirFile = this.getExternalFilesDir(null) + "/PDF/SeatingCharts/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_SeatingChart.pdf";
        File fileHandle = new File(dirFile);
        if (fileHandle.exists())
            fileHandle.delete();

        // Pending moves are persisted and positions captured before rendering.
        writeSeatCoordinates();
        saveSeatPositions();

        String html;
        boolean land; // To rotate image if need be
        Bitmap myBitmap = new ClassDataHelper().renderSeatingBitmap(this, GlobalVar.currentClass.selectedIndex, chartNumber, includeName, includeNumber, includePhoto, includeNotes);
        if (myBitmap.getWidth() > myBitmap.getHeight()) { // If seat chart is wider than tall
            land = true;
            // Wide charts beyond a 1.35 ratio are fitted to 950 px width; a 2000 x 1000 bitmap
            // becomes 950 x 475.
            if ((double) myBitmap.getWidth() / (double) myBitmap.getHeight() > 1.35) { // If wider than 4:3
                w = 950;
                h = myBitmap.getHeight() * 950 / myBitmap.getWidth();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes1 = baos.toByteArray();
                String encodedImage1 = BaseEncoding.base64().encode(imageBytes1);

                html = "<img src=\"data:image/png;base64," + encodedImage1 + "\" height=\"" + h + "\" width=\"" + w + "\">";
            } else {
                // Landscape charts closer to 4:3 are fitted to 650 px height; 1200 x 1000 becomes
                // 780 x 650.
                h = 650;
                w = myBitmap.getWidth() * h / myBitmap.getHeight();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes2 = baos.toByteArray();
                String encodedImage2 = BaseEncoding.base64().encode(imageBytes2);

                html = "<img src=\"data:image/png;base64," +
                        encodedImage2 + " \" height=\"" +
                        h + "\" width=\"" + w + "\">";
            }
        } else {
            land = false;
            // Portrait charts mirror the same rule: tall ones get 950 px height, others 650 px
            // width.
            if ((double) myBitmap.getHeight() / (double) myBitmap.getWidth() > 1.35) {
                h = 950;
                w = myBitmap.getWidth() * 950 / myBitmap.getHeight();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes3 = baos.toByteArray();
                String encodedImage3 = BaseEncoding.base64().encode(imageBytes3);

                html = "<img src=\"data:image/png;base64," + encodedImage3 + "\" height=\"" + h + "\" width=\"" + w + "\">";
            } else {
                w = 650;
                h = myBitmap.getHeight() * w / myBitmap.getWidth();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes4 = baos.toByteArray();
                String encodedImage4 = BaseEncoding.base64().encode(imageBytes4);

                html = "<img src=\"data:image/png;base64," + encodedImage4 + "\" height=\"" + h + "\" width=\"" + w + "\">";
            }
        }

        WebView webview = new WebView(this);
        // The WebView is given a fixed 1000 x 1400 layout since it is never attached to the
        // screen.
        webview.layout(0, 0, 1000, 1400);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        webview.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        @SuppressWarnings("deprecation")
        SeatingChartPictureListener myWebViewListener = new SeatingChartPictureListener(this, webview, land, fileHandle); // Prepare for callback
        webview.setPictureListener(myWebViewListener);
    }

    @Override
    public void onBackPressed() {
        // Pending seat moves are written before the activity closes.
        writeSeatCoordinates();
        finish();
    }

    /**
     * Same id matcher used when loading the stored score in showEditDialog.
     */
    public final boolean matchesStudentRowC(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    /**
     * Same id matcher used by updateHandButtons with callOneTime on.
     */
    public final boolean matchesStudentRowD(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public final boolean matchesStudentRowE(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public final boolean matchesStudentRowF(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    /**
     * Same id matcher used for the grade label lookup.
     */
    public final boolean matchesStudentInGradeList(int i, List<String> y) {
        return y.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public final boolean matchesStudentInAttendanceList(int i, List<String> y) {
        return y.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public final boolean matchesStudentInCallList(int i, List<String> y) {
        return y.get(0).equals(GlobalVar.termList.get(i).id);
    }

    /**
     * True when an attendance note's code equals the given code, used to find its color.
     */
    public final boolean matchesCode(String code, AbsenceRecord record) {
        return record.code.equals(code);
    }

    /**
     * Recounts the selection and sets the bar title; the caller must ensure actionMode is not
     * null.
     */
    public void updateActionModeTitle() {
        countLockedSeats();
        actionMode.setTitle("" + selectedCount);
    }

    // Opens the student's progress report, as the notes item does, on attendance or assignments
    public void showGrades(boolean attendance, int seat) {
        Intent intent = new Intent(SeatingChartNew.this, ProgressReport.class);
        intent.putExtra("currentStudent", seat);
        intent.putExtra("scale", optionsScale);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("isClassView", true);
        intent.putExtra("mode", attendance ? "Attendance" : "Assignments");
        startActivity(intent);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The application object is GlobalVar and holds the shared class data.
        globals = ((GlobalVar)getApplicationContext());
        inNoteMode = globals.isSubscribed();
        chartLoaded = globals.isPurchased();

        // studentCount is taken from termList as it stands now and updated after loadSeatingChart.
        studentCount = globals.termList.size();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        typedValue = new TypedValue();
        // Resolved once; its resource id is reused as the ripple background of several header
        // controls.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, typedValue, true);

        // selectedIndex is still 0 here, so the preferences open with mode 0.
        prefs = this.getSharedPreferences("UserDB",selectedIndex);
        prefsEditor = prefs.edit();

        Bundle extras = getIntent().getExtras();
        // The extras must contain "scale", "deviceType", "market" and, on a fresh start, "mode".
        optionsScale = extras.getFloat("scale");
        density = Math.round(extras.getFloat("scale") * 2) / 2f;  // Scales to nearest .5f
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");
        seatsLockedWarning = prefs.getBoolean("seatsLockedWarning",true);
        showFront = prefs.getBoolean("showFront",true);


        // Only a restored state keeps the previous chartNumber. On a fresh start the field stays
        // 1.
        if (savedInstanceState != null)
        {
            // Restored state wins over the intent so rotation keeps the mode, the date, the
            // assignment and the part.
            mode = savedInstanceState.getString("mode");
            attendanceIndex = savedInstanceState.getInt("visAttendanceInt");
            assignmentIndex = savedInstanceState.getInt("visAssignmentInt");
            chartNumber = savedInstanceState.getInt("seatingChartInt");
        }
        else
        {
            mode = extras.getString("mode");
        }
        // chartNumber 1 picks chart1Template. Any other value picks
        // chart2Template.
        if (chartNumber==1)
        {
            // chartMode follows the part that is being shown.
            chartMode = globals.classList.get(globals.currentClass.selectedIndex).chart1Template;
        }
        else
            {
                chartMode = globals.classList.get(globals.currentClass.selectedIndex).chart2Template;
        }

        className = prefs.getString("dateDisplayFormat","western");
        // Preferences set the initial lock, photo, tips and color behaviour.
        seatsLocked = prefs.getBoolean("seatsLocked",false);
        editing = prefs.getBoolean("showPhotos",false);
        seatingTips = prefs.getBoolean("seatingTips",true);
        useCustomColors = prefs.getBoolean("useColor",true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A fresh start shows the latest attendance date and the all-assignments grade view.
        if (savedInstanceState == null)
        {
            attendanceIndex = globals.attendanceList.size()-1;  // Set date to most recent date
            assignmentIndex = 0;
        }

        // For markets other than the one excluded here, a TTS voice-data check is started; the
        // result arrives in onActivityResult with request 1200. A missing handler is ignored.
        if (!market.equals("Amazon"))
        {
            Intent intent = new Intent();
            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            try
            {
                startActivityForResult(intent, 1200);
            }
            catch (ActivityNotFoundException e) { /* do nothing */ }

        }
        // Base spacing unit of 5 dp, used throughout the layout.
        padding = (int) (5*density);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Screen size in pixels and its dp equivalents decide the tablet/phone layouts; for
        // example, 2048 px at density 2 gives 1024 dp.
        screenWidth = size.x;
        screenHeight= size.y;
        screenWidthDp = (int)(screenWidth/density);
        contentWidthDp = (int)(screenWidth/density);
        heightDp = (int)(screenHeight/density);

        // Screens wider than 550 dp force large icons; narrower screens follow the "useLargeIcons"
        // preference.
        if (screenWidthDp>550)
           {
            useLargeIcons = true;
            }
        else
            {
            useLargeIcons = prefs.getBoolean("useLargeIcons",true);
            }
        if (useLargeIcons)
           {
            seatWidth = (int)(75*density);
            seatHeight = (int)(90*density);
            }
        else
            {
            seatWidth = (int)(50*density);
            seatHeight = (int)(60*density);
            }
        // Hit boxes are 6 px smaller than the tile.
        collisionX = seatWidth-6;
        collisionY = seatHeight-6;

        setContentView(R.layout.seatingchartlayout_new);

        rootLayout = findViewById(R.id.container);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.paper));

        bottomNavigation = (BottomNavigationView)findViewById(R.id.botNavView);
        bottomNavigation.setBackgroundColor(ContextCompat.getColor(this,R.color.primary));
        bottomNavigation.inflateMenu(R.menu.bottomnav_menu);
        // Phone mode switcher. Each item sets the mode, shows the add button only in Attendance,
        // refreshes the action bar if open, and redraws photos and labels.
        bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                switch (item.getItemId())
                    {
                        case (R.id.call):

                            fab.hide();
                            mode = "Call";
                            if (actionMode != null)
                            {

                                actionMode.invalidate();
                                updateSeatBackgrounds();
                            }
                            refreshSeatPhotos();
                            refreshHeaderAndCells();
                            break;
                        case (R.id.attendance):

                            fab.show();
                            mode = "Attendance";
                            if (actionMode != null)
                            {
                                    actionMode.invalidate();
                                    updateSeatBackgrounds();
                            }
                            refreshSeatPhotos();
                            refreshHeaderAndCells();
                            break;
                        case (R.id.gradebook):

                            fab.hide();
                            mode = "Grades";
                            if (actionMode != null)
                            {

                                actionMode.invalidate();
                                updateSeatBackgrounds();
                            }

                            refreshSeatPhotos();
                            refreshHeaderAndCells();
                            break;
                        case (R.id.studentnotes):

                            fab.hide();
                            mode = "Notes";
                            if (actionMode != null)
                            {
                                   actionMode.invalidate();
                                   updateSeatBackgrounds();

                            }
                            refreshSeatPhotos();
                            refreshHeaderAndCells();


                    }
                return true;
            }
        });



        // Vertical NestedScrollView around a HorizontalScrollView around seatLayout around
        // chartLayout, so the large chart scrolls both ways.
        scrollView = new NestedScrollView(this);
        horizontalScroll = new HorizontalScrollView(this);
        horizontalScroll.setScrollbarFadingEnabled(false);
        horizontalScroll.setFillViewport(true);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        horizontalScroll.setLayoutParams(scrollParams);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.paper));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setElevation(10);
        getSupportActionBar().setTitle("");
        // The toolbar margin comes from the status bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, insets) -> applyTopInset(view,insets));


        if ((getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
        {
            int flags = this.getWindow().getDecorView().getSystemUiVisibility();
            flags |= 0x00002000;
            this. getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.paper));

        // Contextual bar for selected seats. Its items apply attendance, a grade, a status or a
        // note to every selected seat, or select all active seats.
        actionModeCallback = new ActionMode.Callback()
        {
            // Called when the action mode is created; startActionMode() was called
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Inflate a menu resource providing context menu items

                countLockedSeats();
                // The title shows the number of selected seats.
                mode.setTitle("" + selectedCount);
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_menu, menu);
                return true;
            }
            // Called each time the action mode is shown. It is called right before the action mode appears
            // on-screen, so that you can modify parts of the UI while the action mode is shown.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // Item visibility follows the mode: attendance only in Attendance with at least
                // one date, grade only in Grades with a specific assignment. The note item stays
                // visible, and select-all is hidden.
                MenuItem writeItem = menu.findItem(R.id.write); // attendance
                MenuItem gradeItem = menu.findItem(R.id.grade); // Grade
                MenuItem noteItem = menu.findItem(R.id.addstudentnote); // Note
                SpannableString spanString;

                spanString = new SpannableString(getString(R.string.seatingchart_attendance_label));
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                writeItem.setTitle(spanString);

                spanString = new SpannableString(getString(R.string.seatingchart_gradeselected_label));
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                gradeItem.setTitle(spanString);

                spanString = new SpannableString(getString(R.string.seatingchart_addnote_label));
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                noteItem.setTitle(spanString);

                MenuItem selectAllItem = menu.findItem(R.id.selectall);
                selectAllItem.setVisible(false);
                spanString = new SpannableString(getString(R.string.seatingchart_movestudent_label));
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SeatingChartNew.this, R.color.menu_text)), 0, spanString.length(), 0); // set the title color
                selectAllItem.setTitle(spanString);

                if (SeatingChartNew.this.mode.equals("Attendance"))
                {
                    gradeItem.setVisible(false);

                    if (globals.attendanceList.size()>0)
                    {
                        writeItem.setVisible(true);
                    }
                    else
                    {
                        writeItem.setVisible(false);
                    }
                }
                else
                if (SeatingChartNew.this.mode.equals("Grades"))
                {
                    writeItem.setVisible(false);
                    if (globals.seatingList.size() > 0 && assignmentIndex >0)
                    {
                        gradeItem.setVisible(true);
                    }
                    else
                    {
                        gradeItem.setVisible(false);
                    }
                }
                else
                {
                    gradeItem.setVisible(false);
                    writeItem.setVisible(false);
                }

                return true;
            }
            // Called when the user selects a contextual menu item
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                // Each item opens its dialog and returns false. The dialogs themselves clear the
                // selection and end the bar after applying.
                switch (item.getItemId())
                {
                    case R.id.write:
                            showAttendanceDialog();
                        return false;
                    case R.id.grade:
                            // Classes with points get the score dialog; others get the status
                            // list.
                            if (globals.classList.get(globals.currentClass.selectedIndex).pointsEnabled)
                            {
                                showGradeDialog();
                            }
                            else
                            {
                                showStatusDialog();
                            }
                        return false;
                    case R.id.addstudentnote:

                            // Notes follow the same free-tier gate as seat taps.
                            if (!chartLoaded && !inNoteMode && globals.selectedClass<0)
                            {
                                showSubscriptionDialog(getString(R.string.subscribemsg_studentnotes_text));
                                return false;
                            }

                            // isBulk true with index -1 makes the note dialog write to every
                            // selected student.
                            showNoteDialog(true,-1);
                        return false;
                    case R.id.selectall:

                        for (int i=0;i<studentCount;i++)
                        {
                                // Select-all marks active students only, with the locked color and
                                // a red border.
                                if (globals.termList.get(i).status.equals("active"))
                                    {
                                    if (!seatLocked[i])
                                    {
                                        seatLocked[i] = true;
                                        GradientDrawable gradientDrawable = new GradientDrawable();
                                        gradientDrawable.setCornerRadius(density*10);
                                        gradientDrawable.setStroke(1, ContextCompat.getColor(SeatingChartNew.this, R.color.horizon_red));
                                        gradientDrawable.setColor(ContextCompat.getColor(SeatingChartNew.this, R.color.locked));
                                        seatFrames[i].setBackgroundColor(ContextCompat.getColor(SeatingChartNew.this, R.color.locked));
                                        seatLayouts[i].setBackground(gradientDrawable);
                                        }
                                    }
                            }
                            countLockedSeats();
                            actionMode.setTitle("" + selectedCount);

                        return false;
                    default:
                        return false;
                }
            }
            // Called when the user exits the action mode
            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Runs however the bar closes; selection flags, colors and the count are reset.
                clearSelection();
                selectedCount = 0;
                actionMode.finish();
                actionMode.invalidate();
                actionMode = null;
            }
        };

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 2;


        final LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams1.gravity = Gravity.CENTER;
        layoutParams1.weight = 1;

        LinearLayout headerRow = findViewById(R.id.headerRow);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setBackgroundColor(ContextCompat.getColor(this,R.color.primary_variant));
        headerRow.setElevation(10);

        LinearLayout classLabelSection = new LinearLayout(this);
        classLabelSection.setOrientation(LinearLayout.HORIZONTAL);
        classLabelSection.setPadding(padding,padding,padding,padding);

        int classWidth;
        // Narrow screens give the class label the screen width minus 240 dp; wide screens give it
        // a quarter of the width.
        if (screenWidthDp<600)
           {
            classWidth = (int)(screenWidth - 240*density);
            }
        else
            {
            classWidth = (int)(0.25 * screenWidth);
            }
        classLabel = new TextView(this);
        classLabel.setWidth(classWidth);
        classLabel.setMaxLines(2);
        classLabel.setTextColor(Color.WHITE);
        classLabel.setBackgroundResource(R.drawable.rect);
        classLabel.getBackground().setColorFilter(ContextCompat.getColor(this,R.color.secondary), PorterDuff.Mode.MULTIPLY);

        classLabel.setHeight(padding*10);
        classLabel.setEllipsize(TextUtils.TruncateAt.END);
        classLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        classLabel.setGravity(Gravity.CENTER);
        classLabel.setText(globals.classList.get(globals.currentClass.selectedIndex).description);
        classLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                      // The class list only opens when the current class allows selection.
                      if (globals.currentClass.selectable)
                      {
                        showClassList(classLabel);
                      }
            }
        });

        LinearLayout partLabelSection= findViewById(R.id.partLabelSection);
        partLabelSection.setOrientation(LinearLayout.HORIZONTAL);
        partLabelSection.setGravity(Gravity.CENTER);
        partLabelSection.setPadding(padding*2,0,padding*2,0);
        partLabelSection.setBackgroundColor(ContextCompat.getColor(this,R.color.primary_variant));
        partLabelSection.setElevation(10);

        partLabel = new TextView(this);
        partLabel.setTextColor(ContextCompat.getColor(this,R.color.secondary));
        partLabel.setPadding(padding*2,padding,padding*2,padding);
        partLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        partLabel.setText(getString(R.string.part_label) + " " + chartNumber);
        partLabel.setBackgroundResource(typedValue.resourceId);
        if (screenWidthDp<600)
           {
            partLabel.setWidth(screenWidth/3);
            }
        else
            {
            partLabel.setWidth((int)(0.25 * screenWidth));
            }
        partLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Switching parts is gated the same way as switching classes.
                if (globals.currentClass.selectable)
                {
                    switchChartPart();
                }
            }
        });

        int dateHeight = (int)(45*density);
        dateLabel = new TextView(this);
        dateLabel.setPadding(padding*2,0,padding*2,0);
        dateLabel.setTextColor(ContextCompat.getColor(this,R.color.secondary));
        if (screenWidthDp<600)
           {
            dateLabel.setWidth(screenWidth/3);
            }
        else
            {
            dateLabel.setWidth((int)(0.25 * screenWidth));
            }
        dateLabel.setHeight(dateHeight);
        dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        dateLabel.setGravity(Gravity.START|Gravity.CENTER);
        dateLabel.setBackgroundResource(typedValue.resourceId);
        dateLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In Attendance the label opens the date list when a date exists; in Grades it
                // opens the assignment list; other modes ignore the click.
                if (mode.equals("Attendance"))
                {
                    if (attendanceIndex > -1)
                    {
                        showAttendanceDayList(dateLabel);
                    }
                }
                else
                if (mode.equals("Grades"))
                {
                    showAssignmentList(dateLabel);
                }
            }
        });

        ImageView randomIcon = new ImageView(this);
        randomIcon.setImageDrawable(getDrawable(R.drawable.ic_people));
        randomIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        randomIcon.setPadding(padding,padding,padding,padding);
        randomIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Random pick needs a selected class. With callOneTime on, the called list must
                // belong to this class, so a missing or stale list is loaded from Firebase first
                // and the pick happens in its callback.
                if (globals.currentClass.selectedIndex != -1)
                    {
                    if (callOneTime)
                    {
                        if (globals.billing != null)
                            {
                            if (globals.billing.name.equals(globals.classList.get(globals.currentClass.selectedIndex).name))
                                {
                                pickRandomStudent();
                                }
                            else
                                {
                                loadRandomCalled(true);
                                }
                            }
                            else
                            {

                            loadRandomCalled(true);
                            }
                        }
                    else
                        {
                        pickRandomStudent();
                        }
                    }
                else
                    {
                    showAlert(getString(R.string.seatchart_random_label), getString(R.string.seating_field_too_many_msg));
                    }
            }   });

        LinearLayout randomLayout = new LinearLayout(this);
        randomLayout.setGravity(Gravity.CENTER);
        randomLayout.setBackgroundResource(R.drawable.rectline);
        randomLayout.getBackground().setColorFilter(ContextCompat.getColor(this,R.color.secondary), PorterDuff.Mode.MULTIPLY);
        randomLayout.setPadding(padding*2,padding,padding*2,padding);

        ImageView propertiesIcon = new ImageView(this);
        propertiesIcon.setPadding(padding,0,0,0);
        propertiesIcon.setImageResource(R.drawable.ic_settings);
        propertiesIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        // The small gear next to the random icon opens the reset/settings menu.
        propertiesIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                randomOptions(propertiesIcon);
            }   });



        randomLayout.addView(randomIcon);
        randomLayout.addView(propertiesIcon);

        LinearLayout loadLayout = new LinearLayout(this);
        loadLayout.setPadding(padding,padding,padding,padding);
        loadLayout.setGravity(Gravity.CENTER);
        loadLayout.setBackgroundResource(typedValue.resourceId);
        // The settings button is 70 dp wide on phones and 10% of the width on tablets.
        if (screenWidthDp<600)
           {
            loadLayout.setLayoutParams(new LinearLayout.LayoutParams(padding*14, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        else
            {
            loadLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(0.10 * screenWidth), ViewGroup.LayoutParams.MATCH_PARENT));
            }
        loadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                 showSettingsDialog();
            }
        });

        ImageView settingsIcon = new ImageView(this);
        settingsIcon.setImageDrawable(getDrawable(R.drawable.ic_gear_blank));
        settingsIcon.setColorFilter(ContextCompat.getColor(this,R.color.secondary), PorterDuff.Mode.MULTIPLY);
        loadLayout.addView(settingsIcon);

        // Wide screens show all header controls in one row
        if (screenWidthDp>= 600)
            {
            // Tablets put every header control in one row and hide the second row; phones split
            // them across headerRow and partLabelSection.
            headerRow.addView(classLabelSection);
            headerRow.addView(partLabel);
            headerRow.addView(dateLabel);
            headerRow.addView(randomLayout);
            headerRow.addView(loadLayout);
            }
        else
            {
            headerRow.addView(classLabelSection);
            partLabelSection.addView(partLabel);
            partLabelSection.addView(dateLabel);
            partLabelSection.addView(randomLayout);
            }

        LinearLayout photoLayout = new LinearLayout(this);
        photoLayout.setOrientation(LinearLayout.VERTICAL);
        photoLayout.setPadding(0,0,padding,0);
        photoToggle = new MaterialButtonToggleGroup(this,null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        photoToggle.setGravity(Gravity.CENTER);
        photoToggle.setSingleSelection(true);
        photoToggle.setSelectionRequired(true);
        photoLayout.addView(photoToggle);

        MaterialButton photoOnButton = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        photoOnButton.setIcon(getDrawable(R.drawable.ic_image));
        // Photo toggle ids 1 (show photos) and 2 (hide photos) map onto editing.
        photoOnButton.setId(1);
        photoOnButton.setIconPadding(0);
        photoOnButton.setLayoutParams(new LinearLayout.LayoutParams(padding*12,ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialButton photoOffButton = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        photoOffButton.setIcon(getDrawable(R.drawable.ic_no_image));
        photoOffButton.setId(2);
        photoOffButton.setIconPadding(0);
        photoOffButton.setLayoutParams(new LinearLayout.LayoutParams(padding*12,ViewGroup.LayoutParams.WRAP_CONTENT));

        photoToggle.addView(photoOnButton);
        photoToggle.addView(photoOffButton);
        if (editing)
            {
            photoToggle.check(1);
            }
        else
            {
            photoToggle.check(2);
            }
        photoToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked)
            {
                // Only the newly checked button acts, so the uncheck event of the other button is
                // ignored.
                if (isChecked)
                {
                    if (checkedId==1)
                       {
                        editing = true;
                       }
                    if (checkedId==2)
                       {
                        editing = false;
                       }
                    prefsEditor.putBoolean("showPhotos",editing);
                    prefsEditor.commit();
                    refreshSeatPhotos();
                }

            }
        });

        LinearLayout bottomLabels = (LinearLayout) findViewById(R.id.bottomLabelRow);
        bottomLabels.setBackgroundColor(ContextCompat.getColor(this,R.color.primary_variant));
        bottomLabels.setElevation(10);
        modeToggle = new MaterialButtonToggleGroup(this,null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        modeToggle.setGravity(Gravity.CENTER);
        modeToggle.setSingleSelection(true);
        modeToggle.setSelectionRequired(true);
        modeToggle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        // Mode button ids 1 to 4 match syncModeNavigation.
        MaterialButton button1 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button1.setText(getString(R.string.seatingchart_call_tab_label));
        button1.setId(1);
        MaterialButton button2 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button2.setText(getString(R.string.seatingchart_attendance_tab_label));
        button2.setId(2);
        MaterialButton button3 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button3.setText(getString(R.string.seatingchart_grades_tab_label));
        button3.setId(3);
        MaterialButton button4 = new MaterialButton(this, null,com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button4.setText(getString(R.string.seatingchart_notes_label));
        button4.setId(4);

        modeToggle.addView(button1);
        modeToggle.addView(button2);
        modeToggle.addView(button3);
        modeToggle.addView(button4);

        // The initial check happens before the listener is added, so it does not trigger a
        // refresh; modes other than Attendance start with Grades checked here and onResume
        // corrects it.
        if (mode.equals("Attendance"))
            {
            modeToggle.check(2);
            }
        else
            {
            modeToggle.check(3);
            }
        // Same behaviour as the bottom navigation listener: set the mode, show or hide the add
        // button, refresh the bar, and redraw.
        modeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked)
            {
                if (isChecked)
                {
                    if (checkedId==1)
                       {
                        fab.hide();
                        mode = "Call";
                       }
                    if (checkedId==2)
                       {
                        fab.show();
                        mode = "Attendance";
                       }
                    if (checkedId==3)
                       {
                        fab.hide();
                        mode = "Grades";
                       }
                    if (checkedId==4)
                       {
                        fab.hide();
                        mode = "Notes";
                       }
                    if (actionMode != null)
                       {
                        actionMode.invalidate();
                        updateSeatBackgrounds();
                       }
                    refreshSeatPhotos();
                    refreshHeaderAndCells();
                }

            }
        });
        // On tablets the photo toggle sits in the bottom row; on phones it sits beside the class
        // label together with the settings button.
        if (screenWidthDp>= 600)
            {
            bottomLabels.addView(photoLayout);
            classLabelSection.addView(classLabel);
            }
        else
            {
            classLabelSection.addView(photoLayout);
            classLabelSection.addView(classLabel);
            classLabelSection.addView(loadLayout);
            }
        bottomLabels.addView(modeToggle);

        // The chart is a fixed square: 1366 dp with large icons, 910 dp with small icons.
        chartLayout = new RelativeLayout(this);
          if (useLargeIcons)
          {
            chartLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(1366*density),(int)(1366*density)));
          }
          else
          {
            chartLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(910*density),(int)(910*density)));
          }

        chartLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.planner));
        // The separator must be loaded before any grade label is formatted.
        loadDecimalSeparator();
        // All seat views exist before the first layout; later layouts only re-attach them.
        buildSeatViews();

        if (screenWidthDp>= 600)
            {
            partLabelSection.setVisibility(View.GONE);
            }

        seatLayout = new LinearLayout(this);
        seatLayout.setOrientation(LinearLayout.HORIZONTAL);
        seatLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        seatLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        seatLayout.addView(chartLayout);

        horizontalScroll.addView(seatLayout);
        scrollView.addView(horizontalScroll);

        frontLabel = findViewById(R.id.frontLabel);
        frontLabel.setBackgroundColor(ContextCompat.getColor(this,R.color.planner));
           // The label tells the teacher which side of the room is at the top of the chart.
           if (showFront)
           {
            frontLabel.setText(getString(R.string.seatingchart_front_label));
            }
           else
            {
               frontLabel.setText(getString(R.string.seatingchart_back_label));
           }

        frontLabel.setTextSize(17);
        frontLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        rootLayout.addView(scrollView);

        bottomLayout = new LinearLayout(this);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
        bottomLayout.setGravity(Gravity.BOTTOM|Gravity.END);
        bottomLayout.setClipChildren(false);
        bottomLayout.setClipToPadding(false);
        if (screenWidthDp> 720)
            {
            bottomLayout.setPadding(padding,padding,padding*5,padding*6);
            }
        else
            {
            bottomLayout.setPadding(padding,padding,padding*3,padding*3);
            }



        fab = findViewById(R.id.fab3);
        Drawable badgeDrawable = getDrawable(R.drawable.ic_plus);
        badgeDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.error)));
        fab.setImageDrawable(badgeDrawable);
        // The add button creates a new attendance date in Attendance mode; elsewhere it opens
        // EditAssignment and expects result code 50. With no students a toast appears; without
        // access the subscription dialog opens.
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (chartLoaded || inNoteMode || globals.selectedClass>=0)
                   {
                    if (mode.equals("Attendance"))
                        {
                        showAttendanceDialog2();
                        }
                    else
                    if (studentCount > 0)
                        {
                        Intent fab = new Intent(SeatingChartNew.this, EditAssignment.class);
                        fab.putExtra("assignmentFirst", true);
                        fab.putExtra("scale", optionsScale);
                        fab.putExtra("deviceType", deviceType);
                        startActivityForResult(fab, 50);
                        }
                    else
                        {
                        showToastOn(SeatingChartNew.this,getString(R.string.seatingchart_nostudents_msg));
                        }
                    }
                else
                    {
                    showSubscriptionDialog(getString(R.string.subscribemsg_studentnotes_text));
                    }
                    }
            });
        ViewCompat.setOnApplyWindowInsetsListener(fab, (view, insets) -> applyBottomInset(view,insets));
        // The add button is visible only in Attendance.
        if (!mode.equals("Attendance"))
        {
            fab.hide();
        }
        // The overlay must exist before onResume and the tips menu item use container.
        showHelpOverlay();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_seating_chart, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // The TTS engine is stopped and released when the activity ends.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    // set selected languages for TTS
    @Override
    public void onInit(int status) {
        // Sets the voice language after the engine starts. The device locale is tried first;
        // missing or unsupported data falls back to US English, and any exception also falls back
        // to US English.
        if (status == TextToSpeech.SUCCESS) {
            try {
                int result = tts.setLanguage(Locale.getDefault());
                if ((result == TextToSpeech.LANG_MISSING_DATA)
                        || (result == TextToSpeech.LANG_NOT_SUPPORTED)) {
                    tts.setLanguage(Locale.US);
                } else {
                    tts.setLanguage(tts.getDefaultVoice().getLocale());
                }
            } catch (Exception e) {
                try {
                    tts.setLanguage(Locale.US);
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_seatActions:
                showSeatActionsDialog();
                break;
            // The template screen opens only when templates are enabled, after pending moves are
            // written.
            case R.id.action_seatTemp:
                if (globals.currentClass.templatesEnabled) {
                    writeSeatCoordinates();
                    Intent intent3 = new Intent(this, SeatingChartTemplate.class);
                    intent3.putExtra("scale", density);
                    intent3.putExtra("deviceType", deviceType);
                    startActivity(intent3);
                }
                break;
            case R.id.action_export:
                showExportOptionsDialog();
                break;
            case R.id.action_tips:
                // The tips item toggles the overlay built in showHelpOverlay.
                if (helpVisible) {
                    // hide it
                    helpVisible = false;
                    container.setVisibility(View.GONE);
                } else {
                    // show it
                    helpVisible = true;
                    container.setVisibility(View.VISIBLE);
                }
                break;
            // The up button behaves like back: write pending moves, then finish.
            case android.R.id.home:
                writeSeatCoordinates();
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // tint the menu icons
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Tints the three toolbar icons with one color before the menu is shown.
        MenuItem action_seatActions = menu.findItem(R.id.action_seatActions);
        MenuItem action_seatTemp = menu.findItem(R.id.action_seatTemp);
        MenuItem action_tips = menu.findItem(R.id.action_tips);

        action_seatActions.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.v_color), PorterDuff.Mode.MULTIPLY);
        action_seatTemp.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.v_color), PorterDuff.Mode.MULTIPLY);
        action_tips.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.v_color), PorterDuff.Mode.MULTIPLY);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode controls are matched to the current mode every time the screen resumes.
        syncModeNavigation();

        // show help on first run
        if (seatingTips) {
            // Tips show on the first visit only, because the flag is stored as false right away.
            seatingTips = false;
            prefsEditor.putBoolean("seatingTips", seatingTips);
            prefsEditor.commit();
            helpVisible = true;
            container.setVisibility(View.VISIBLE);
        }

    }

    // save states
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Pending moves are persisted before the state is saved; the keys match those read in
        // onCreate.
        writeSeatCoordinates();
        savedInstanceState.putString("mode", mode);
        savedInstanceState.putInt("visAttendanceInt", attendanceIndex);
        savedInstanceState.putInt("visAssignmentInt", assignmentIndex);
        savedInstanceState.putInt("seatingChartInt", chartNumber);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscription state and random-call preferences are reread because other screens may have
        // changed them.
        inNoteMode = ((GlobalVar) getApplicationContext()).isSubscribed();

        randomVoiceEnabled = prefs.getBoolean("randomVoiceEnabled", true);
        speakFirstNameOnly = prefs.getBoolean("speakFirstNameOnly", false);
        callOneTime = prefs.getBoolean("callOneTime", true);

        // Seating is reloaded from Firebase each time the screen becomes visible, so returning
        // from the template screen picks up changes.
        loadSeatingFromFirebase();
    }
    // touch move
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Handles drag, tap and long press for a seat tile itself; clicks reach the listeners
        // through performClick and performLongClick.
        RelativeLayout layout = chartLayout;
        int parentWidth = layout.getWidth();
        int parentHeight = layout.getHeight();
        // Raw screen coordinates are used so the moving tile does not shift the coordinate frame;
        // pointerIndex holds the raw X.
        int pointerIndex = (int) event.getRawX();
        int pointerY = (int) event.getRawY();
        RelativeLayout.LayoutParams targetLayoutParams =
                (RelativeLayout.LayoutParams) view.getLayoutParams();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // The grab offset and starting margins are recorded so a drag keeps the finger's
                // position on the tile and a tap can restore the start.
                RelativeLayout.LayoutParams targetRps =
                        (RelativeLayout.LayoutParams) view.getLayoutParams();

                // get drag x and y
                touchOffsetX = pointerIndex - targetRps.leftMargin;
                touchOffsetY = pointerY - targetRps.topMargin;

                // Bringing the tile to front draws it above badges and other seats while it moves.
                view.bringToFront();
                // lastSeatIndex and columnSpacing hold the left and top margins from ACTION_DOWN
                // for ACTION_UP.
                lastSeatIndex = targetRps.leftMargin;
                columnSpacing = targetRps.topMargin;

                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                lastSavedTime = System.currentTimeMillis();

                // stop scrollview while icon touched
                if (seatsLocked == false) {
                    // When dragging is allowed, the horizontal scroller is told not to intercept,
                    // so it does not take over the gesture.
                    horizontalScroll.requestDisallowInterceptTouchEvent(true);
                }
                touchMoveCount = 0;
                return true;

            case MotionEvent.ACTION_UP:
                // long press, click or drop
                long pressTime = System.currentTimeMillis() - lastSavedTime;
                // Over 800 ms and under 10 dp of travel is a long press; under 400 ms and under 6
                // dp is a tap. For both, the start margins are restored to undo small jitter
                // before the listener runs. With density 2, 15 px of travel is 7.5 dp: long press
                // if held long, but not a tap.
                if (pressTime > 800
                        && pointDistance(
                        touchDownX,
                        touchDownY,
                        event.getRawX(),
                        event.getRawY())
                        / density < 10) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.leftMargin = lastSeatIndex;
                    layoutParams.topMargin = columnSpacing;
                    view.setLayoutParams(layoutParams);
                    view.performLongClick();
                } else if (pressTime < 400
                        && pointDistance(
                        touchDownX,
                        touchDownY,
                        event.getRawX(),
                        event.getRawY())
                        / density < 6) {
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.leftMargin = lastSeatIndex;
                    layoutParams.topMargin = columnSpacing;
                    view.setLayoutParams(layoutParams);
                    // Anything else is a drop; with a template active, relocateSeat may snap the
                    // seat to a slot. Releases between 400 and 800 ms with little travel do
                    // nothing.
                    view.performClick();
                } else if (chartMode != 0) {
                    // get seat number
                    int s = ((Integer) view.getTag()) - 100;
                    relocateSeat(s);
                }

                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                // do nothing
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // do nothing
                return true;

            // Moves are ignored once a margin falls below -3, so the tile does not leave the
            // chart's top or left.
            case MotionEvent.ACTION_MOVE:
                // don't let seat off screen
                if ((targetLayoutParams.leftMargin < -3)
                        || (targetLayoutParams.rightMargin > parentWidth)
                        || (targetLayoutParams.topMargin < -3)
                        || (targetLayoutParams.bottomMargin > parentHeight)) {
                    return false;
                }
                // With seats locked the tile does not move, and the warning appears once per touch
                // after more than 5 dp of travel if still enabled.
                if (seatsLocked) {
                    // seats are locked, warn when dragged
                    if (seatsLockedWarning) {
                        // The warning only appears when there is a pending change and the finger
                        // has moved more than 5 dp, so small jitter on a tap doesn't trigger it.
                        // It fires at most once per touch.
                        if (touchMoveCount == 0 && pointDistance(
                                touchDownX,
                                touchDownY,
                                event.getRawX(),
                                event.getRawY())
                                / density > 5) {
                            touchMoveCount = 1;
                            showWarningDialog(getString(R.string.important),
                                    getString(R.string.unlocking));
                        }
                    }
                    return false;
                } else {
                    // move the seat
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) view.getLayoutParams();
                    hasMoved = true;
                    // Each axis only moves while the new margin stays between 0 and the chart size
                    // minus the tile. With a 2732 px chart and a 150 px tile, x is accepted from 1
                    // to 2581.
                    if (pointerIndex - touchOffsetX > 0
                            && pointerIndex - touchOffsetX < parentWidth - seatWidth) {
                        layoutParams.leftMargin = (pointerIndex - touchOffsetX);
                    }
                    if (pointerY - touchOffsetY > 0
                            && pointerY - touchOffsetY < parentHeight - seatHeight) {
                        layoutParams.topMargin = (pointerY - touchOffsetY);
                    }
                    view.setLayoutParams(layoutParams);
                    return true;
                }

            // Other actions fall through to an invalidate and return false.
            default:
                break;
        }
        layout.invalidate();
        return false;
    }

    // load random called info from firebase
    public void loadRandomCalled(boolean fromRandomButton) {
        // Reads the called ids of the current class once, replacing globals.billing. Child keys
        // under randomCalled/<class> are the student ids.
        DatabaseReference reference = database.getReference("users/"
                + auth.getUid()
                + "/randomCalled/"
                + globals.classList.get(globals.currentClass.selectedIndex).name
        );
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                globals.billing = new TagGroup(
                        globals.classList.get(globals.currentClass.selectedIndex).name);

                if (dataSnapshot.exists()) {

                    // collect the students already called
                    for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                        globals.billing.calledIds.add(childSnapshot.getKey());
                    }
                }

                // From the random button, the pick happens here after the load; otherwise only the
                // Call-mode hands are refreshed.
                if (fromRandomButton) {
                    pickRandomStudent();
                } else {
                    if (mode.equals("Call")) {
                        updateHandButtons();
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Adds a new attendance date to class classIndex and then chains to the next class. Each call
     * waits for that class's student list, so classes are handled one after another, and a failed
     * read stops the chain.
     */
    public void saveAttendance(int classIndex, long date) {

        // load info from class
        database.getReference("users/"
                + auth.getUid()
                + "/classInfo/"
                + globals.classList.get(classIndex).name
                + "/studentList")
                .get()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();

                            // create pointer to firebase in that branch
                            DatabaseReference reference = database.getReference("users/"
                                    + auth.getUid()
                                    + "/classInfo/" + globals.classList.get(classIndex).name
                                    + "/attendanceList");

                            // create subbranch so new date can be added
                            String thisKey = reference.push().getKey();

                            // add date and info
                            reference.child(thisKey + "/date").setValue(date);

                            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                String s = ds.getKey();
                                // Students stored with value "a" get the default code; any other
                                // value gets the inactive default.
                                if (ds.getValue().toString().equals("a")) {
                                    reference.child(thisKey + "/data/" + s)
                                            .setValue(globals.currentClass.defaultAttendance);
                                } else {
                                    reference.child(thisKey + "/data/" + s)
                                            .setValue(globals.currentClass.defaultInactiveAttendance);
                                }
                            }
                            // mark active students present, others absent, in the current class only
                            for (int i = 0; classIndex == globals.currentClass.selectedIndex && i < globals.termList.size(); i++) {
                                if (globals.termList.get(i).status.equals("active")) {
                                    reference.child(thisKey + "/data/"
                                            + globals.termList.get(i).id)
                                            .setValue(globals.currentClass.defaultAttendance);
                                } else {
                                    reference.child(thisKey + "/data/"
                                            + globals.termList.get(i).id)
                                            .setValue(globals.currentClass.defaultInactiveAttendance);
                                }
                            }

                            // Recursion moves to the next class until the last index.
                            if (classIndex < globals.classList.size() - 1) {
                                saveAttendance(classIndex + 1, date);
                            }
                        }
                    }
                }); // end task complete
    }// end saveAttendance

    // load seating arrangement from Firebase
    public void loadSeatingChart() {
        // load info from class
        database.getReference("users/"
                + auth.getUid()
                + "/classInfo/" + globals.classList
                .get(globals.currentClass.selectedIndex).name)
                .get()
                .addOnCompleteListener(new OnCompleteListener() {
                    // Loads the whole class node after a class switch, resets the indices, sorts
                    // students, rebuilds both chart lists and lays out the chart.
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {

                            DataSnapshot ds = (DataSnapshot) task.getResult();

                            // xfer data to objects
                            ClassDataHelper helper = new ClassDataHelper();
                            // ClassDataHelper fills the GlobalVar lists from the snapshot before
                            // anything else reads them.
                            helper.loadFirebaseData(ds);

                            // set student count and index for saving later
                            studentCount = globals.termList.size();
                            attendanceIndex = globals.attendanceList.size() - 1;
                            assignmentIndex = 0;

                            // Sorting happens before positions are computed, because positions are
                            // stored by termList index.
                            sortStudents();

                            // initialize arrays
                            globals.classList
                                    .get(globals.currentClass.selectedIndex).chart1Seats 
                                    = new ArrayList<>();
                            globals.classList
                                    .get(globals.currentClass.selectedIndex).chart2Seats 
                                    = new ArrayList<>();

                            // check if seating exists at all
                            if (ds.hasChild("seating")) {

                                // since exists, load from each chart in db
                                if (ds.hasChild("seating/chart1")) {
                                    for (DataSnapshot ds1 : ds.child("seating/chart1").getChildren()) {
                                        String a = ds1.getKey();
                                        Object x = ds1.child("x").getValue();
                                        Object y = ds1.child("y").getValue();
                                        List<String> b = new ArrayList<>();
                                        b.add(a);
                                        // Coordinates are kept as strings whether Firebase returns
                                        // a string or a number, so parseDouble later accepts
                                        // either.
                                        b.add(x.toString());
                                        b.add(y.toString());

                                        // load into globals object
                                        Log.e("TAP4",a + ": " + x.toString() + " " + y.toString());
                                        globals.classList.get(globals.currentClass.selectedIndex).chart1Seats.add(b);
                                    }
                                }
                                if (ds.hasChild("seating/chart2")) {
                                    for (DataSnapshot ds1 : ds.child("seating/chart2").getChildren()) {
                                        String a = ds1.getKey();
                                        Object x = ds1.child("x").getValue();
                                        Object y = ds1.child("y").getValue();
                                        List<String> b = new ArrayList<>();
                                        b.add(a);
                                        b.add(x.toString());
                                        b.add(y.toString());

                                        // load into globals object
                                        globals.classList.get(globals.currentClass.selectedIndex).chart2Seats.add(b);
                                    }
                                }

                                // check each student
                                List<List<String>> s;
                                // Same dp-to-pixel conversion as layoutSeatPositions, applied to
                                // the part being shown.
                                for (int i = 0; i < globals.termList.size(); i++) {
                                    int index = i;

                                    // search current chart for student
                                    if (chartNumber == 1) {
                                        s = globals.classList.get(globals.currentClass.selectedIndex).chart1Seats
                                                .stream()
                                                .filter(s1 -> s1.get(0).equals(globals.termList.get(index).id))
                                                .collect(Collectors.toList());
                                    } else {
                                        s = globals.classList.get(globals.currentClass.selectedIndex).chart2Seats
                                                .stream()
                                                .filter(s1 -> s1.get(0).equals(globals.termList.get(index).id))
                                                .collect(Collectors.toList());
                                    }

                                    // if a seat was found, place student
                                    if (s.size() > 0) {

                                        // translate positions from dp to px
                                        double x = Double.parseDouble(s.get(0).get(1));
                                        double y = Double.parseDouble(s.get(0).get(2));

                                        // if teacher view is front
                                        if (showFront) {
                                            // if view is large
                                            if (useLargeIcons) {
                                                seatPositions[i][0] = (int) (x * density);
                                                seatPositions[i][1] = (int) (y * density);
                                            } else {
                                                seatPositions[i][0] = (int) (x * density / 1.5);
                                                seatPositions[i][1] = (int) (y * density / 1.5);
                                            }
                                        } else {
                                            // if view is reversed, reverse position values
                                            if (useLargeIcons) {
                                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                                            } else {
                                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                                            }
                                        }
                                    } else {
                                        // if no seat assigned in this chart put them in temp position
                                        seatPositions[i][0] = 5;
                                        seatPositions[i][1] = 5;
                                    }
                                }
                            } else {
                                // no seating stored yet: put every student in the temp position
                                for (int i = 0; i < globals.termList.size(); i++) {
                                    // A class with no seating node puts every student at (5, 5).
                                    seatPositions[i][0] = 5;
                                    seatPositions[i][1] = 5;
                                }
                            } // end seating from db

                            // Layout runs only after the data is in, inside the callback.
                            layoutSeats();
                            layoutActiveSeats();
                            refreshHeaderAndCells();

                            // Loading called ids afterward repaints the hands if the Call view is
                            // showing.
                            loadRandomCalled(false);

                            scrollToSelectedSeat();
                        } else {
                            // reset class data when loading fails
                            globals.classList
                                    .get(globals.currentClass.selectedIndex).chart1Seats
                                    = new ArrayList<>();
                            // On failure the class data lists are emptied, so later loops over
                            // them do nothing.
                            globals.classList
                                    .get(globals.currentClass.selectedIndex).chart2Seats
                                    = new ArrayList<>();
                            globals.attendanceList = new ArrayList<>();
                            globals.seatingList = new ArrayList<>();
                            globals.termList = new ArrayList<>();
                            globals.noteList = new ArrayList<>();
                        }
                    }
                }); // end task complete
    }

    // random button menu options
    public void randomOptions(View view) {

        // set up popup menu
        PopupMenu popupMenu = new PopupMenu(this, view);

        // add the single call option if enabled
        if (callOneTime)
            popupMenu.getMenu()
                    .add(0, 0, 0, getString(R.string.random_call_once));

        // the settings item is always shown
        popupMenu.getMenu()
                .add(0, 1, 0, getString(R.string.settings));

        // Item 0 exists only when callOneTime is on and asks to reset the round; item 1 opens the
        // random options screen.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override

            public boolean onMenuItemClick(MenuItem item) {

                // random call
                if (item.getItemId() == 0) {
                    showResetDialog();
                }

                // settings
                if (item.getItemId() == 1) {
                    Intent intent = new Intent(SeatingChartNew.this, SettingsRandomOptions.class);
                    intent.putExtra("scale", optionsScale);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    startActivity(intent);
                }
                return true;
            }
        });

        // show the menu
        popupMenu.show();
    }

    /**
     * True when the stored seat entry sd, a [studentId, x, y] list, belongs to student i. i must
     * be a valid index into globals.termList.
     */
    private boolean matchesChart1Stored(int i, List sd) {
        // Compares the first element, cast to String, with student i's id.
        return ((String)sd.get(0)).equals(globals.termList.get(i).id) ;
    }
    private boolean matchesChart2Stored(int i, List sd) {
        return ((String)sd.get(0)).equals(globals.termList.get(i).id) ;
    }
    /**
     * Reads only the seating node of the current class and rebuilds both chart lists, then
     * computes pixel positions for the part shown and lays out the chart.
     */
    public void loadSeatingFromFirebase(){
        String key = globals.classList.get(globals.currentClass.selectedIndex).name;
        DatabaseReference seatingRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + key + "/seating");
        seatingRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                List sd = new ArrayList();
                // On a failed read the chart lists are emptied first, so every student ends up at
                // (5, 5) before the layout runs.
                if (!task.isSuccessful()) {
                    Log.e("firebase", "Error getting data", task.getException());
                    globals.classList.get(globals.currentClass.selectedIndex).chart1Seats=new ArrayList<>();
                    globals.classList.get(globals.currentClass.selectedIndex).chart2Seats=new ArrayList<>();
                    for (int i=0;i<globals.termList.size();i++) {
                        final int index = i;
                        if (chartNumber == 1) {
                            sd = globals.classList.get(globals.currentClass.selectedIndex).chart1Seats.stream().filter(lst -> matchesChart1Stored(index, lst)).collect(Collectors.toList());
                        } else {
                            sd = globals.classList.get(globals.currentClass.selectedIndex).chart2Seats.stream().filter(lst -> matchesChart2Stored(index, lst)).collect(Collectors.toList());
                        }
                        if (sd.size()>0) {
                            Double x, y;
                            x = Double.parseDouble((String) ((List) sd.get(0)).get(1));
                            y = Double.parseDouble((String) ((List) sd.get(0)).get(2));
                            if (showFront) {
                                if (useLargeIcons) {
                                    seatPositions[i][0] = (int) (x * density);
                                    seatPositions[i][1] = (int) (y * density);
                                } else {
                                    seatPositions[i][0] = (int) (x * density / 1.5);
                                    seatPositions[i][1] = (int) (y * density / 1.5);
                                }
                            } else {
                                if (useLargeIcons) {
                                    seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                                    seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                                } else {
                                    seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                                    seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                                }
                            }
                        } else {
                            seatPositions[i][0] = 5;
                            seatPositions[i][1] = 5;
                        }
                    }
                    layoutSeats();
                    layoutActiveSeats();
                    refreshHeaderAndCells();
                    scrollToSelectedSeat();
                    return;
                }
                DataSnapshot ds = task.getResult();
                // Both parts are reloaded so switching parts later needs no extra read.
                globals.classList.get(globals.currentClass.selectedIndex).chart1Seats=new ArrayList<>();
                globals.classList.get(globals.currentClass.selectedIndex).chart2Seats=new ArrayList<>();
                if (ds.hasChild("chart1")) {
                    for (DataSnapshot data : ds.child("chart1").getChildren()) {
                        String tmp = data.getKey();
                        Object tmpx = data.child("x").getValue();
                        Object tmpy = data.child("y").getValue();
                        sd = new ArrayList();
                        sd.add(tmp);
                        sd.add(tmpx.toString());
                        sd.add(tmpy.toString());
                        globals.classList.get(globals.currentClass.selectedIndex).chart1Seats.add(sd);
                    }
                }
                if (ds.hasChild("chart2")) {
                    for (DataSnapshot data : ds.child("chart2").getChildren()) {
                        String tmp = data.getKey();
                        Object tmpx = data.child("x").getValue();
                        Object tmpy = data.child("y").getValue();
                        sd = new ArrayList();
                        sd.add(tmp);
                        sd.add(tmpx.toString());
                        sd.add(tmpy.toString());
                        globals.classList.get(globals.currentClass.selectedIndex).chart2Seats.add(sd);
                    }
                }
                // Each student's stored seat in the current part is converted to pixels exactly as
                // layoutSeatPositions does; students without one go to (5, 5).
                for (int i=0;i<globals.termList.size();i++) {
                    final int index = i;
                    if (chartNumber == 1) {
                            sd = globals.classList.get(globals.currentClass.selectedIndex).chart1Seats.stream().filter(lst -> matchesChart1Stored(index, lst)).collect(Collectors.toList());
                    } else {
                            sd = globals.classList.get(globals.currentClass.selectedIndex).chart2Seats.stream().filter(lst -> matchesChart2Stored(index, lst)).collect(Collectors.toList());
                    }
                    if (sd.size()>0) {
                        Double x, y;
                        x = Double.parseDouble((String) ((List) sd.get(0)).get(1));
                        y = Double.parseDouble((String) ((List) sd.get(0)).get(2));
                        if (showFront) {
                            if (useLargeIcons) {
                                seatPositions[i][0] = (int) (x * density);
                                seatPositions[i][1] = (int) (y * density);
                            } else {
                                seatPositions[i][0] = (int) (x * density / 1.5);
                                seatPositions[i][1] = (int) (y * density / 1.5);
                            }
                        } else {
                            if (useLargeIcons) {
                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                            } else {
                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                            }
                        }
                    } else {
                        seatPositions[i][0] = 5;
                        seatPositions[i][1] = 5;
                    }
                }
                // Layout order: template badges, seats, labels, then the delayed scroll.
                layoutSeats();
                layoutActiveSeats();
                refreshHeaderAndCells();
                scrollToSelectedSeat();
            }  // end database onComplete method
        });  // end of listener for seating snapshot
    }

    // show assignment list popup
    public void showAssignmentList(View view) {
        // view = view to anchor menu to

        // set popup menu anchor
        PopupMenu popup=new PopupMenu(SeatingChartNew.this,view);

        // add None option first
        popup.getMenu().add(0,0,0,"** "+getString(R.string.none)+" **");

        // populate menu
        for (int i=0;i<globals.seatingList.size();i++) {
            // add assignment to popup menu, add offset to Android id to set id back to what we want it to be
            // (offset adjusted with 'none' option at top)
            popup.getMenu().add(0,i+1,0,globals.seatingList.get(i).title);
        }

        // change menu item title when option selected
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Menu id 0 is the all-assignments view and id i + 1 is seatingList i, so the clicked
            // id is stored directly as assignmentIndex. refreshHeaderAndCells then rewrites the
            // label.
            @Override
            public boolean onMenuItemClick (MenuItem item){
                // item = menu item clicked

                // set assignment index to itemId
                assignmentIndex=item.getItemId();

                // change assignment label
                if (assignmentIndex==0)
                    dateLabel.setText("** "+getString(R.string.none)+" **");
                else
                    dateLabel.setText(globals.seatingList.get(assignmentIndex-1).title);

                // redisplay seating chart
                refreshHeaderAndCells();

                // update action mode
                if (actionMode!=null) {
                    // The grade item's visibility depends on the assignment, so the open bar is
                    // re-prepared.
                    actionMode.invalidate();
                    updateActionModeTitle();
                }  // end if()

                return true;
            }  // end of onMenuItemClick()
        });  // end of listener

        // show menu
        popup.show();
    }  // end of showAssignmentList()

    // show attendance days popup
    public void showAttendanceDayList(View view) {
        // view = view to anchor menu to

        // set popup menu anchor
        PopupMenu popup=new PopupMenu(SeatingChartNew.this,view);

        // format of dates displayed
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

        // populate menu
        for(int i=globals.attendanceList.size()-1;i>=0;i--) {
            // Days are listed newest-index first, but each item id stays the real list index. A
            // click therefore maps straight back into attendanceList without reversing.
            popup.getMenu().add(0,i,0,dateFormat.format(new Date(globals.attendanceList.get(i).date)));
        }

        // change menu item title when option selected
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // The clicked id is a real attendanceList index, so the header and labels switch to
            // that date.
            @Override
            public boolean onMenuItemClick (MenuItem item){
            // item = menu item clicked

            // set attendance index to itemId
            attendanceIndex=item.getItemId();

            // redisplay seating chart
            refreshHeaderAndCells();

            // change attendance day label
            dateLabel.setText(dateFormat.format(new Date(globals.attendanceList.get(attendanceIndex).date)));

            return true;
            }  // end of onMenuItemClick()
        });  // end of listener

        // show menu
        popup.show();
    }  // end of showAttendanceDayList()

    // show active class list popup
    public void showClassList(View view) {
        // view = view to anchor menu to

        // set popup menu anchor
        PopupMenu popup=new PopupMenu(SeatingChartNew.this,view);

        // populate menu
        for (int i=0;i<globals.classList.size();i++) {
            // add class names to popup menu
            popup.getMenu().add(0,i,0,globals.classList.get(i).description);
        }

        // change menu item title when option selected
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Seat positions are saved before selectedIndex changes, so they go to the class
            // being left, not the one selected.
            @Override
            public boolean onMenuItemClick (MenuItem item){
            // item = menu item clicked

            saveSeatPositions();
            // Seat positions are captured and written before the index changes.
            writeSeatCoordinates();

            // set index to itemId, to load seating chart
            globals.currentClass.selectedIndex=item.getItemId();

            // change part number to 1
            chartNumber=1;
            partLabel.setText(getString(R.string.part)+" 1");

            // load the chart mode of the selected class for the active chart
            if (chartNumber==1)
                chartMode=globals.classList.get(globals.currentClass.selectedIndex).chart1Template;
            else
                chartMode=globals.classList.get(globals.currentClass.selectedIndex).chart2Template;

            // clear chart before loading
            chartLayout.removeAllViews();

            // load seating chart of the selected class
            loadSeatingChart();

            // change class label according to current active class id
            classLabel.setText(globals.classList.get(globals.currentClass.selectedIndex).description);

            // update action mode
            if (actionMode!=null) {
                actionMode.invalidate();
                updateActionModeTitle();
            }  // end if()

            return true;
            }  // end of onMenuItemClick()
        });  // end of listener

        // show menu
        popup.show();
    }  // end of showClassList()

    // load decimal separator from preferences
    public void loadDecimalSeparator() {
        // get default decimal separator of current system locale
        DecimalFormatSymbols decimalSymbols=DecimalFormatSymbols.getInstance(Locale.getDefault());
        // The saved "dseparator" preference wins; the locale's separator is only the fallback.
        char decimalSeparatorChar=decimalSymbols.getDecimalSeparator();

        // saved separator, or the system one if none is saved
        decimalSeparator=prefs.getString("dseparator","" + decimalSeparatorChar);
    }  // end of loadDecimalSeparator()

    // layout seats according to chart mode and front setting
    public void layoutSeats() {
        // first remove all seats from layout
        chartLayout.removeAllViews();

        // Chart mode 0 leaves the layout empty after clearing it. Mode 1 reads templateCoordinates1,
        // and any other non-zero mode reads templateCoordinates2.
        if (chartMode!=0) {
            // Template slot coordinates are converted like seat coordinates: a stored x of 150
            // with density 2 gives 300 px for large icons or 200 px for small ones. With back
            // view, large icons, a 2732 px chart and a 150 px tile, the slot x is 2732 - 300 - 150
            // = 2282.
            if (chartMode==1) {
                layoutSize=GlobalVar.currentClass.templateCoordinates1.size();
                for (int i=0;i<layoutSize;i++) {
                    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(collisionX,collisionY);

                    // adjust seating chart reading location based on showFront value
                    if (showFront) {
                        if (useLargeIcons) {
                            activePositions[i][0]=(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(0)) * density);
                            activePositions[i][1]=(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(1)) * density);
                        } else {
                            activePositions[i][0]=(int)((Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(0)) * density) / 1.5);
                            activePositions[i][1]=(int)((Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(1)) * density) / 1.5);
                        }
                    } else {
                        if (useLargeIcons) {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(0)) * density) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(1)) * density) - seatHeight;
                        } else {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(0)) * density / 1.5) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(1)) * density / 1.5) - seatHeight;
                        }
                    }

                    // add seat to layout
                    params.leftMargin = activePositions[i][0] + 3;
                    params.topMargin = activePositions[i][1] + 3;
                    // Each badge is collisionX by collisionY and inset 3 px, so it sits inside the
                    // tile that snaps to this slot.
                    chartLayout.addView(numberBadges[i],params);
                }  // end for() loop
            } else {
                // same as previous block, reading from the second position list
                layoutSize=GlobalVar.currentClass.templateCoordinates2.size();
                // Same steps as the chart-1 block, but with templateCoordinates2 as the source.
                for (int i=0;i<layoutSize;i++) {
                    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(collisionX,collisionY);

                    // adjust seating chart reading location based on showFront value
                    if (showFront) {
                        if (useLargeIcons) {
                            activePositions[i][0]=(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(0)) * density);
                            activePositions[i][1]=(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(1)) * density);
                        } else {
                            activePositions[i][0]=(int)((Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(0)) * density) / 1.5);
                            activePositions[i][1]=(int)((Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(1)) * density) / 1.5);
                        }
                    } else {
                        if (useLargeIcons) {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(0)) * density) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(1)) * density) - seatHeight;
                        } else {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(0)) * density / 1.5) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(1)) * density / 1.5) - seatHeight;
                        }
                    }

                    // add seat to layout
                    params.leftMargin = activePositions[i][0] + 3;
                    params.topMargin = activePositions[i][1] + 3;
                    chartLayout.addView(numberBadges[i],params);
                }  // end for() loop
            }  // end else()
        }  // end if()
    }  // end of layoutSeats()

    /**
     * Note dialog for one student (isBulk false, sIndex its termList index) or for every selected
     * student (isBulk true).
     */
    public void showNoteDialog(final boolean isBulk, final int sIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.note_dialog, null);

        dialogView.setPadding(padding * 2, padding, padding * 2, padding);

        if (!isBulk) {
            final TextView displayName = dialogView.findViewById(R.id.text);
            displayName.setPadding(padding, padding, padding, 0);
            displayName.setVisibility(View.VISIBLE);
            displayName.setGravity(Gravity.CENTER_HORIZONTAL);
            displayName.setTextSize(19);
            displayName.setText(GlobalVar.termList.get(sIndex).firstName + " " + GlobalVar.termList.get(sIndex).lastName);
        }

        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.setDialogDate);
        // The note date defaults to now; the picker's listener changes the day.
        Calendar calendar = Calendar.getInstance();
        datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        // The toggle chooses the note type, "P" or "N"; the two buttons looked up by id also check
        // their side of the toggle and fill the text from pdfList or pendingList.
        MaterialButtonToggleGroup toggle = (MaterialButtonToggleGroup) dialogView.findViewById(R.id.toggleGroup);
        toggle.setSelectionRequired(true);
        toggle.check(R.id.makePDF);

        final MaterialButton typeButton = (MaterialButton) dialogView.findViewById(2131296450);
        final MaterialButton codeButton = (MaterialButton) dialogView.findViewById(2131296449);
        final EditText noteField = (EditText) dialogView.findViewById(R.id.password);
        noteField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteField.setMaxLines(4);
        noteField.setSingleLine(false);
        noteField.requestFocus();

        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.check(R.id.makePDF);
                showTypeMenu(typeButton, noteField);
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.check(R.id.makePending);
                showCodeMenu(codeButton, noteField);
            }
        });

        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String noteText = noteField.getText().toString();
                String noteType = "";

                if (toggle.getCheckedButtonId() == R.id.makePDF)
                    noteType = "P";
                else if (toggle.getCheckedButtonId() == R.id.makePending)
                    noteType = "N";

                // Each selected student gets its own pushed note under studentNotes/<student id>,
                // holding date, note and type.
                if (isBulk) {
                    for (int j = 0; j < GlobalVar.termList.size(); j++) {
                        if (seatLocked[j]) {
                            final int studentIndex = j;
                            DatabaseReference firebaseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentNotes/" + GlobalVar.termList.get(j).id);
                            String noteKey = firebaseRef.push().getKey();
                            // The date is stored as seconds with a fractional part, written as a
                            // string.
                            firebaseRef.child(noteKey + "/date").setValue(calendar.getTimeInMillis() / 1000.0 + "");
                            firebaseRef.child(noteKey + "/note").setValue(noteText);
                            firebaseRef.child(noteKey + "/type").setValue(noteType);

                            // Build note entry: key, date, text, type
                            List<String> note = new ArrayList<>();
                            // Local note row: key, date, text, type.
                            note.add(noteKey);
                            note.add(calendar.getTimeInMillis() / 1000.0 + "");
                            note.add(noteText);
                            note.add(noteType);

                            // --- SyncList update for THIS student ---
                            int foundIndex = IntStream.range(0, GlobalVar.syncList.size())
                                    .filter(s -> GlobalVar.syncList.get(s).studentId.equals(GlobalVar.termList.get(studentIndex).id))
                                    .findFirst()
                                    .orElse(-1);

                            if (foundIndex >= 0) {
                                GlobalVar.syncList.get(foundIndex).notes.add(note);
                                // A student's notes are kept sorted by the date string, compared
                                // as text.
                                GlobalVar.syncList.get(foundIndex).notes.sort(Comparator.comparing(s -> s.get(1)));
                            } else {
                                // A student with no sync entry gets a new Brand holding this first
                                // note.
                                Brand student = new Brand(GlobalVar.termList.get(j).id);
                                student.notes.add(note);
                                GlobalVar.syncList.add(student);
                            }
                        }
                    }
                    // Bulk notes end the bar after saving.
                    refreshHeaderAndCells();
                    selectedCount = 0;
                    actionMode.finish();
                    actionMode = null;
                } else {
                    DatabaseReference firebaseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentNotes/" + GlobalVar.termList.get(sIndex).id);
                    String noteKey = firebaseRef.push().getKey();
                    firebaseRef.child(noteKey + "/date").setValue(calendar.getTimeInMillis() / 1000.0 + "");
                    firebaseRef.child(noteKey + "/note").setValue(noteText);
                    firebaseRef.child(noteKey + "/type").setValue(noteType);

                    // Build note entry: key, date, text, type
                    List<String> note = new ArrayList<>();
                    note.add(noteKey);
                    note.add(calendar.getTimeInMillis() / 1000.0 + "");
                    note.add(noteText);
                    note.add(noteType);

                    // --- SyncList update for THIS student ---
                    int foundIndex = IntStream.range(0, GlobalVar.syncList.size())
                            .filter(m -> GlobalVar.syncList.get(m).studentId.equals(GlobalVar.termList.get(sIndex).id))
                            .findFirst()
                            .orElse(-1);

                    if (foundIndex >= 0) {
                        GlobalVar.syncList.get(foundIndex).notes.add(note);
                        GlobalVar.syncList.get(foundIndex).notes.sort(Comparator.comparing(s -> s.get(1)));
                    } else {
                        Brand student = new Brand(GlobalVar.termList.get(sIndex).id);
                        student.notes.add(note);
                        GlobalVar.syncList.add(student);
                    }
                }

                // hide keyboard after save
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden on both buttons.
                imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // hide keyboard on cancel
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Attaches the tiles of active students at seatPositions after the photos and labels are
     * refreshed. The tiles are added after the badges, so they draw on top.
     */
    public void layoutActiveSeats() {

        refreshSeatPhotos();
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                params.leftMargin = (int) (seatPositions[i][0]);
                params.topMargin = (int) (seatPositions[i][1]);
                chartLayout.addView(seatLayouts[i], params);
            }
        }
    }

    /**
     * Item ids equal positions in GlobalVar.pendingList, so a click copies that entry's text into
     * the field.
     */
    public void showCodeMenu(View anchor, EditText target) {
        PopupMenu popup = new PopupMenu(this, anchor);
        String[] viewNames = new String[GlobalVar.pendingList.size()];
        for (int i = 0; i < viewNames.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.pendingList.get(i).content);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                target.setText(GlobalVar.pendingList.get(item.getItemId()).content);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Item ids equal positions in GlobalVar.pdfList.
     */
    public void showTypeMenu(View anchor, EditText target) {
        PopupMenu popup = new PopupMenu(this, anchor);
        String[] viewNames = new String[GlobalVar.pdfList.size()];
        for (int i = 0; i < viewNames.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.pdfList.get(i).content);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                target.setText(GlobalVar.pdfList.get(item.getItemId()).content);
                return true;
            }
        });
        popup.show();
    }

    /**
     * Seat actions menu. Sort by last name and sort by number appear only when a template has at
     * least as many slots as students; shuffle is always offered.
     */
    public void showSeatActionsDialog() {
        String[] seatingMenu;

        if (chartMode != 0 && layoutSize >= studentCount)
            seatingMenu = new String[]{getString(R.string.shuffle), getString(R.string.sort_by_last_name), getString(R.string.sort_by_number)};
        else
            seatingMenu = new String[]{getString(R.string.shuffle)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.seating_chart_actions));
        builder.setItems(seatingMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // hasMoved is set before the action so its closing writeSeatCoordinates persists
                // the result.
                hasMoved = true;
                if (item == 0) {
                    shuffleSeats();
                }
                // Item 1 sorts by last name into slots; item 2 refills slots in termList order.
                if (item == 1)
                    sortAndLayoutSeats();
                if (item == 2)
                    relayoutSeats();
            }
        });
        AlertDialog createNamesMenu = builder.create();
        createNamesMenu.show();
    }
}
