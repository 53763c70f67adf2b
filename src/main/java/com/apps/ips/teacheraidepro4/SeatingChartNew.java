package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.NestedScrollView;
import base.BaseActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import compat.ColorResolver;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import model.IdEntry;
import models.TagGroup;

// Seating chart screen: lays out student seats, handles taps and long presses, and saves seat positions.
public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {

    public LinearLayout bottomLayout;
    public FloatingActionButton fab;
    public boolean callOneTime;
    public LinearLayout actionPanel;
    public MaterialButtonToggleGroup modeToggle;
    public BottomNavigationView bottomNavigation;
    public MaterialButtonToggleGroup photoToggle;
    public int chartMode;
    public FirebaseDatabase database;
    public int layoutSize;
    public FirebaseAuth auth;
    public GlobalVar globals;
    public boolean editing;
    public boolean showFront;
    public float density;
    public TextView dateLabel;
    public float optionsScale;
    public int seatWidth;
    public int seatHeight;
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
    public long lastSavedTime;
    public SharedPreferences prefs;
    public int swapCount;
    public SharedPreferences.Editor prefsEditor;
    public float rowSpacing;
    public boolean chartLoaded;
    public float cellSpacing;
    public boolean inNoteMode;
    public int contentWidthDp;
    public int heightDp;
    public String market;
    public TypedValue typedValue;
    public NestedScrollView scrollView;
    public HorizontalScrollView horizontalScroll;
    public int studentCount;
    public boolean pendingChange;
    public boolean tileReady;
    public String mode;
    public boolean seatingTips;
    public int attendanceIndex;
    public boolean isDialogShowing;
    public TextToSpeech tts;
    public String decimalSeparator;
    public int padding;
    public int columnSpacing;
    public int dialogWidth;
    public int lowestSeat;
    public ActionMode.Callback actionModeCallback;
    public int highestSeat;
    public int lastSeatIndex;
    public int pendingIndex;
    public int selectedCount;
    public LinearLayout headerLayout;
    public RelativeLayout chartLayout;

    public int seatLimit = 200;
    public int selectedSeat = 0;
    public final int maxSeats = 10;
    public int assignmentIndex = 0;
    public int selectedIndex = -1;
    public final int baseMargin = 50;

    /**
     * Sized with a literal 200 rather than seatLimit; keep the two equal.
     */
    public int[][] seatPositions = new int[200][2];

    /**
     * These arrays are sized from seatLimit when the object is built. Changing seatLimit later
     * does not resize them.
     */
    public LinearLayout[] seatLayouts = new LinearLayout[seatLimit];
    public TextView[] nameLabels = new TextView[seatLimit];
    public TextView[] seatNumberViews = new TextView[seatLimit];
    public TextView[] nameViews = new TextView[seatLimit];
    public LinearLayout[] photoHolders = new LinearLayout[seatLimit];
    public FrameLayout[] seatFrames = new FrameLayout[seatLimit];
    public ImageView[] photoViews = new ImageView[seatLimit];
    public LinearLayout[] numberBadges = new LinearLayout[seatLimit];

    public int[][] activePositions = new int[seatLimit][2];

    public boolean seatsLocked = false;
    public boolean helpVisible = false;
    public String nameFormat = "western";
    public int chartNumber = 1;
    public boolean tipsVisible = true;
    public boolean useLargeIcons = true;

    public ActionMode actionMode = null;
    public boolean[] seatLocked = new boolean[seatLimit];
    public boolean hasMoved = false;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Seat views are tagged with index + 100, so tag 105 means seat 5. The tag must be an
            // Integer, and the result must be within 0..seatLimit-1.
            int index = (int) v.getTag() - 100;

            // While the contextual action bar is open, a tap toggles the seat's selection instead
            // of opening a menu.
            if (actionMode != null) {

                // toggle selection
                if (!seatLocked[index]) {
                    lastSeatIndex = index;
                    seatLocked[index] = true;
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(10 * density);
                    bg.setColor(ColorResolver.getColor(SeatingChartNew.this, R.color.darkgray));

                    seatFrames[index].setBackgroundColor(ColorResolver.getColor(SeatingChartNew.this, R.color.darkgray));
                    seatLayouts[index].setBackground(bg);

                } else {
                    seatLocked[index] = false;
                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(10 * density);
                    bg.setColor(ColorResolver.getColor(SeatingChartNew.this, R.color.gray));

                    seatFrames[index].setBackgroundColor(ColorResolver.getColor(SeatingChartNew.this, R.color.gray));
                    seatLayouts[index].setBackground(bg);

                }
                // selectedCount is read right after this call, so the recount must come first.
                countLockedSeats();

                if (selectedCount > 0) {
                    actionMode.setTitle(selectedCount + "");
                } else {
                    // Clearing the last selection closes the bar. Setting it to null lets the next
                    // tap take the normal path and the next long press start a new bar.
                    actionMode.finish();
                    actionMode = null;
                }
            } else {
                // Without a loaded chart, note mode or a selected class, every mode is blocked
                // behind the subscription dialog.
                if (!chartLoaded && !inNoteMode && GlobalVar.selectedClass < 0) {
                    showSubscriptionDialog(getString(R.string.no_subscription));
                    return;
                }

                if(mode.equals("Call"))
                {
                     showItemMenu(nameViews[index], index);
                }

                if (mode.equals("Attendance")) {
                    if(GlobalVar.attendanceList.size()>0) {
                        showAttendancePopup(nameViews[index], index);
                    }
                } else if (mode.equals("Grades")) {
                    // An assignmentIndex of 0 means no assignment is chosen, so the user is asked
                    // to pick one.
                    if(assignmentIndex>0) {
                        if(GlobalVar.seatingList.size()>0) {
                            // The quick popup is used unless the class has grade entry enabled, in
                            // which case the full edit dialog opens.
                            if (!GlobalVar.classList.get(GlobalVar.currentClass.index).gradeEntryEnabled) {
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

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int index = (int) view.getTag() - 100;

            // A long press only ever adds a seat to the selection; deselecting is done by tapping.
            if (!seatLocked[index]) {
                lastSeatIndex = index;
                seatLocked[index] = true;
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(10 * density);
                bg.setColor(ColorResolver.getColor(SeatingChartNew.this, R.color.darkgray));

                seatFrames[index].setBackgroundColor(ColorResolver.getColor(SeatingChartNew.this, R.color.darkgray));
                seatLayouts[index].setBackground(bg);

            }

            countLockedSeats();

            if (actionMode == null) {
                // Start contextual action bar
                actionMode = startActionMode(actionModeCallback);

            }
            if (selectedCount > 0) {
                actionMode.setTitle(selectedCount + "");
            } else {
                actionMode.finish();
                actionMode = null;
            }
            return true;
        }
    };

    public View.OnClickListener badgeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Badges are tagged with index + 1000, so tag 1003 opens the swap dialog for seat 3.
            int index = (int) v.getTag() - 1000;
            showSwapDialog(index);
        }
    };


    public static void showToastOn(SeatingChartNew page,String message){
        page.showToast(message);
    }
    private void showToast(String message) {
        int duration = Toast.LENGTH_LONG;
        final Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    /**
     * Straight-line distance; for example, (3, 4) to (0, 0) is 5.
     */
    private static float distance(float x, float y, float px, float py) {
        float dx = x - px, dy = y - py;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat windowInsets) {

        Insets systemBarInsets = windowInsets.f(WindowInsetsCompat.Type.e());

        Log.e("TAP4","" + systemBarInsets.b);
        Log.e("TAP4","" + windowInsets.f(WindowInsetsCompat.Type.d()).d);

        // Apply the top inset as a margin to the view.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                v.getLayoutParams();
        mlp.topMargin = systemBarInsets.b;
        v.setLayoutParams(mlp);

        // Return CONSUMED so the insets stop passing down the hierarchy.
        return WindowInsetsCompat.CONSUMED;
    }
    private WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat windowInsets) {

        Insets navigationBarInsets = windowInsets.f(WindowInsetsCompat.Type.d());

        // Apply the bottom inset plus 70dp as a margin to the view.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)
                v.getLayoutParams();
        // At density 2.0, the 70 dp adds 140 px on top of the inset.
        mlp.bottomMargin = navigationBarInsets.d + (int) (70*density) ;
        v.setLayoutParams(mlp);

        // Return CONSUMED so the insets stop passing down the hierarchy.
        return WindowInsetsCompat.CONSUMED;
    }

    public static boolean matchesId(String id, IdEntry entry) {
        // Case-sensitive comparison; entry and entry.id must be non-null.
        return entry.id.equals(id);
    }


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
                                // Local state is replaced at once, while the database removal
                                // completes asynchronously.
                                GlobalVar.billing = new TagGroup(GlobalVar.classList.get(GlobalVar.currentClass.index).name);
                                database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.index).name).removeValue();
                                if (mode.equals("Call")) {
                                    updateHandButtons();
                                }
                            }
                        });
        AlertDialog alert = resetDialog.create();
        alert.show();
    }
    public void resetSeatSelection() {
        for (int i = 0; i < studentCount; i++)
            seatLocked[i] = false;

        // One drawable is built and set on every seat. Only the first studentCount seats are
        // reset.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * density);
        bg.setColor(ColorResolver.getColor(SeatingChartNew.this, R.color.gray));

        for (int i = 0; i < studentCount; i++) {
            seatLayouts[i].setBackground(bg);
            seatFrames[i].setBackgroundColor(ColorResolver.getColor(SeatingChartNew.this, R.color.gray));

        }
    }




    /**
     * Saves seat positions only when something has moved and seating is enabled for the class. It
     * replaces the local list for the current chart, then writes each active student's x and y
     * under users/<uid>/classInfo/<class name>/seating/chart<chartNumber>. Entries already stored
     * for students skipped here stay in the database as they were.
     */
    public void writeSeatCoordinates() {

        if (hasMoved && GlobalVar.currentClass.seatingEnabled) {
            if (chartNumber == 1) {
                GlobalVar.classList.get(GlobalVar.currentClass.index).chartOneSeats = new ArrayList<>();
            } else {
                GlobalVar.classList.get(GlobalVar.currentClass.index).chartTwoSeats = new ArrayList<>();
            }


            for (int i = 0; i < GlobalVar.termList.size(); i++) {

                if (GlobalVar.termList.get(i).status.equals("active")) {
                    DatabaseReference databaseLoc = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.index).name + "/seating/chart" + chartNumber);
                    // The same index i is used for termList and seatLayouts, so the two must stay
                    // parallel. A seat whose layout params are null is left out of both the
                    // database and the local list.
                    RelativeLayout.LayoutParams paramsLoc = (RelativeLayout.LayoutParams) seatLayouts[i].getLayoutParams();

                    if (paramsLoc != null) {
                        if (showFront) {
                            if (useLargeIcons) {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/x").setValue("" + (int) (paramsLoc.leftMargin / density));
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/y").setValue("" + (int) (paramsLoc.topMargin / density));
                            } else {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/x").setValue("" + (int) (paramsLoc.leftMargin * 1.5 / density));
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/y").setValue("" + (int) (paramsLoc.topMargin * 1.5 / density));
                            }
                        } else {

                            if (useLargeIcons) {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/x").setValue("" + (int) ((chartLayout.getWidth() - paramsLoc.leftMargin - seatWidth) / density));
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/y").setValue("" + (int) ((chartLayout.getHeight() - paramsLoc.topMargin - seatHeight) / density));
                            } else {
                                //important writes to seating coordinates
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/x").setValue("" + (int) ((chartLayout.getWidth() - paramsLoc.leftMargin - seatWidth) * 1.5 / density));
                                databaseLoc.child(GlobalVar.termList.get(i).studentId + "/y").setValue("" + (int) ((chartLayout.getHeight() - paramsLoc.topMargin - seatHeight) * 1.5 / density));
                            }
                        }

                        List<String> seat = new ArrayList<>();
                        seat.add(GlobalVar.termList.get(i).studentId);


                        if (showFront) {
                            if (useLargeIcons) {
                                // The local list keeps the unrounded float text (for example
                                // "150.0"), while the database gets the int-truncated text
                                // ("150"). The two copies can differ by a fraction.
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
                            GlobalVar.classList.get(GlobalVar.currentClass.index).chartOneSeats.add(seat);
                        } else {
                            GlobalVar.classList.get(GlobalVar.currentClass.index).chartTwoSeats.add(seat);
                        }
                    }

                }
            }
            // Cleared only after the whole loop, so calling this again without a new move writes
            // nothing.
            hasMoved = false;
        }
    }

    public void scrollToSelectedSeat(){

        Handler delayHandler = new Handler();
        Runnable delay = new Runnable() {
            @Override
            public void run() {
                int maxWidth = 0;
                // minWidth starts at a fixed upper bound (910 dp with large icons, 1366 dp
                // otherwise). If every seat lies right of it, the scroll start stays at that
                // bound.
                int minWidth = (int) (1366 *density);
                if (useLargeIcons) {
                    minWidth = (int) (910 * density);
                }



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

                // Width spanned by the seats plus one collision box. For example, seats from 400
                // to 1000 with collisionX 200 give 800. In a 1200 px viewport, half the 400 px
                // slack is taken off, giving a scroll x of 200, which centres the seats.
                int newWidth = maxWidth + collisionX - minWidth;
                if (newWidth < horizontalScroll.getWidth()) {
                    minWidth = minWidth - ((horizontalScroll.getWidth() - newWidth) / 2);

                    // If centring would scroll past the furthest reachable x, it falls back to
                    // half of that maximum instead.
                    if (minWidth >  chartLayout.getWidth() - horizontalScroll.getWidth()) {
                        minWidth = (chartLayout.getWidth() - horizontalScroll.getWidth()) / 2;
                    }

                    if (minWidth < 0) {
                        minWidth = 0;
                    }
                } else {
                    // When the seats are wider than the viewport, a 10 px left margin is kept. The
                    // result is clamped between 0 and the maximum scroll x.
                    if (minWidth - 10 < 0) {
                        minWidth = 0;
                    } else {
                        minWidth = minWidth - 10;
                    }

                    if (minWidth >  chartLayout.getWidth() - horizontalScroll.getWidth()) {
                        minWidth = chartLayout.getWidth() - horizontalScroll.getWidth();
                    }
                }

                int maxHeight = 0;

                // Unlike the horizontal pass, this scans the first studentCount seats without
                // checking for active status.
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

                // Example: maxHeight 1500, window 1000, seatHeight 150 and padding 20 give 670.
                scrollView.P(0, maxHeight - windowHeight + seatHeight + padding);
                horizontalScroll.smoothScrollTo(minWidth, 0);

                tipsVisible = false;

            }
        };
        // The work runs 250 ms later, so the widths and heights read inside come from the views at
        // that time, not at call time.
        delayHandler.postDelayed(delay, 250);
    }

    public void sortAndLayoutSeats() {
        // 1) Save the current seat positions
        saveSeatPositions();

        // 2) Sort student indices by name
        int[] indices = new int[studentCount];
        String[] sortNames = new String[studentCount];
        for (int i = 0; i < studentCount; i++) {
            indices[i] = i;
            sortNames[i] = GlobalVar.termList.get(i).sortName;
        }

        // Bubble sort by locale-aware collation, keeping indices parallel to sortNames. Swapping
        // only on a strictly greater name keeps students with equal names in their original order.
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
        layoutSeats();

        // 4) Reattach active seats in the new order using activePositions[]
        int activeIndex = 0;

        for (int i = 0; i < studentCount; i++) {
            if (GlobalVar.termList.get(indices[i]).status.equals("active")) {
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(seatWidth, seatHeight);

                int[] pos = activePositions[activeIndex];

                // Margins sit 3 px up and left of the stored point. relayoutSeats uses the same
                // offset, so keep the two equal.
                lp.leftMargin = pos[0] - 3;
                lp.topMargin  = pos[1] - 3;

                chartLayout.addView(seatLayouts[indices[i]], lp);
                activeIndex = activeIndex + 1;
            }
        }

        // Positions are captured again from the new layout before writing. writeSeatCoordinates
        // still writes nothing unless hasMoved is set.
        saveSeatPositions();
        writeSeatCoordinates();

    }
    // Recompute positions only, keeping current order
    public void relayoutSeats() {
        // Capture the current positions first
        saveSeatPositions();

        // With chartMode 0, or with fewer preset slots than students, each seat returns to its own
        // saved position. Otherwise active seats fill the preset slots in roster order.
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

                    int[] pos = activePositions[idx];

                    lp.leftMargin = pos[0] - 3;
                    lp.topMargin  = pos[1] - 3;
                    chartLayout.addView(seatLayouts[i], lp);
                    idx++;
                }
            }
        }

        saveSeatPositions();
        writeSeatCoordinates();
    }


}
