package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import base.BaseActivity;
import compat.ColorHelper;
import drawable.RoundedPhoto;
import drawable.RoundedPhotoFactory;
import models.Category;
import models.ClassDataHelper;
import models.GradeCalculator;
import models.Order;
import models.ProductInfo;

public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {

    public boolean useCustomColors;
    public LinearLayout rootLayout;
    public MaterialButtonToggleGroup modeToggle;
    public BottomNavigationView bottomNav;
    public boolean showFront;
    public float density;
    public int seatWidth;
    public int seatHeight;
    public TextView dateLabel;
    public boolean chartLoaded;
    public long lastSavedTime;
    public SharedPreferences prefs;
    public int lastSeatIndex;
    public SharedPreferences.Editor prefsEditor;
    public float cellSpacing;
    public boolean inNoteMode;
    public boolean helpVisible;
    public int gridColumns;
    public TypedValue typedValue;
    public NestedScrollView scrollView;
    public int studentCount;
    public boolean callOneTime;
    public boolean hasDocsApp;
    public String mode;
    public boolean isTimerRunning;
    public boolean editing;
    public TextToSpeech tts;
    public int padding;
    public int screenWidthDp;
    public int dialogWidth;
    public LinearLayout seatLayout;
    public RelativeLayout chartLayout;
    public int seatLimit = 200;
    public final int maxSeats;
    public int assignmentIndex;
    public int attendanceIndex;
    public int[][] seatPositions;
    public LinearLayout[] seatLayouts;
    public TextView[] nameLabels;
    public TextView[] seatNumberViews;
    public TextView[] nameViews;
    public LinearLayout[] photoHolders;
    public FrameLayout[] seatFrames;
    public ImageView[] photoViews;
    public LinearLayout[] numberBadges;
    public boolean randomVoiceEnabled;
    public int chartNumber;
    public boolean useLargeIcons;
    public ActionMode actionMode;
    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;
    public View.OnClickListener badgeClickListener;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK is the only case that reads extras here, so data must be non-null then. A
        // missing extra falls back to 0, meaning all assignments.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {
                assignmentIndex = data.getIntExtra("visAssignmentInt", 0);
            }
        } else if (requestCode == 1200) {
            // For this manufacturer the engine is created without looking at the voice data check
            // result.
            boolean containsAmazon = Build.MANUFACTURER.equals("Amazon");
            if (containsAmazon) { //if amazon fire, text to speech engine is already installed
                // This activity is its own init listener, so onInit runs once the engine is ready.
                tts = new TextToSpeech(this, this);  //  Initialise TTS
            } else {
                // The engine is created only when the voice data check passes. Otherwise the user
                // is offered the store page for the speech engine, or may dismiss the dialog.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    // Success!
                    tts = new TextToSpeech(this, this);  //  Initialise TTS
                } else {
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

    public void buildSeatViews() {
        int outerPad = (int) (2 * density);

        int fontSize;
        if (useLargeIcons)
            fontSize = 16;
        else
            fontSize = 13;

        // Seat background
        GradientDrawable frameBackground = new GradientDrawable();
        frameBackground.setCornerRadius(10 * density);
        frameBackground.setColor(ColorHelper.getColor(this, 2131099748));
        frameBackground.setStroke(1, ColorHelper.getColor(this, 2131099766));

        // Badge
        String number;
        GradientDrawable badgeBG = new GradientDrawable();
        badgeBG.setCornerRadius(10 * density);
        badgeBG.setColor(ColorHelper.getColor(this, 2131099753));

        // Views are built for seatLimit slots whatever the class size, so each view array must
        // hold at least seatLimit entries.
        for (int i = 0; i < seatLimit; i++) {
            // Outer layout
            seatLayouts[i] = new LinearLayout(this);
            seatLayouts[i].setOrientation(LinearLayout.VERTICAL);
            seatLayouts[i].setGravity(Gravity.BOTTOM | Gravity.CENTER);
            seatLayouts[i].setBackground(frameBackground);
            seatLayouts[i].setElevation(5f);
            seatLayouts[i].setPadding(0, outerPad, 0, 0);
            // Seats are tagged with their index plus 100 and badges with their index plus 1000, so
            // the shared listeners can tell them apart and recover the index. Seat 7 carries 107,
            // and its badge 1007.
            seatLayouts[i].setTag(i + 100);
            seatLayouts[i].setClipToOutline(true);
            seatLayouts[i].setOnTouchListener(this);
            seatLayouts[i].setOnClickListener(clickListener);
            seatLayouts[i].setOnLongClickListener(longClickListener);

            seatFrames[i] = new FrameLayout(this);
            // To fill color of space between photo and frame
            seatFrames[i].setBackgroundColor(ColorHelper.getColor(this, 2131099748));

            photoViews[i] = new ImageView(this);
            photoHolders[i] = new LinearLayout(this);
            photoHolders[i].setGravity(Gravity.CENTER_HORIZONTAL);

            seatFrames[i].addView(photoViews[i]);
            photoHolders[i].addView(seatFrames[i]);
            photoHolders[i].setGravity(Gravity.CENTER);

            nameLabels[i] = new TextView(this);
            // Text is 4 dp below the base size: 12 with large icons, 9 otherwise.
            nameLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 4);
            nameLabels[i].setGravity(Gravity.CENTER);
            nameLabels[i].setSingleLine(true);
            nameLabels[i].setTextColor(ColorHelper.getColor(this, 2131099767));
            nameLabels[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, LinearLayout.LayoutParams.WRAP_CONTENT);

            seatNumberViews[i] = new TextView(this);
            seatNumberViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 4);
            seatNumberViews[i].setGravity(Gravity.CENTER);
            seatNumberViews[i].setSingleLine(true);
            seatNumberViews[i].setTextColor(ColorHelper.getColor(this, 2131099767));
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
            numberBadges[i].setBackground(badgeBG);
            numberBadges[i].setGravity(Gravity.CENTER);
            numberBadges[i].setTag(i + 1000);
            numberBadges[i].setOnClickListener(badgeClickListener);

            TextView numBadge = new TextView(this);
            numBadge.setTextColor(ColorHelper.getColor(this, 2131099768));
            // Badges show the one-based seat number, so index 0 shows "1".
            number = "" + (i + 1);
            numBadge.setText(number);
            numBadge.setTextSize(16f);
            numberBadges[i].addView(numBadge);
            // End badge creation
        }
    }

    public void vibrateBriefly() {
        // Vibrating requires the VIBRATE permission.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(50L); // Vibrate for 50 milliseconds
    }

    // Set grade text and colors of a seat
    public void updateSeatLabel(int i) {
        String grade = "";

        // An assignmentIndex of 0 stands for all assignments. Any other value selects seatingList
        // entry assignmentIndex-1, so 3 reads seatingList.get(2).
        if (assignmentIndex == 0) { // All assignments
            GradeCalculator gc = new GradeCalculator();
            double overall = gc.computeOverallPercent(i);
            // -1 marks a student with no computable overall grade, which leaves the label blank.
            // The color is still computed from the text "-1.0".
            if (overall == -1) {
                nameViews[i].setText("");
            } else {
                if (((ProductInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).showLetterGrade) {
                    nameViews[i].setText(formatNumber((float) overall) + "%  " + gc.getLetterGrade(overall) + " ");
                } else {
                    nameViews[i].setText(formatNumber((float) overall) + "% ");
                }
            }
            if (useCustomColors) {
                String dispPerc = "" + overall;
                int newColor = gc.getCellColor(this, dispPerc, 100);
                nameViews[i].setTextColor(Color.WHITE);
                nameViews[i].setBackgroundColor(newColor);
            } else {
                nameViews[i].setTextColor(ColorHelper.getColor(this, 2131099767));
                nameViews[i].setBackgroundColor(ColorHelper.getColor(this, 2131099750));
            }
        } else {
            // Column 0 of a score row holds the student id and column 1 the score. Only the first
            // match counts, and a student with no row keeps the empty grade.
            List<List<String>> filteredGradeList = ((Order) GlobalVar.seatingList.get(assignmentIndex - 1)).scores.stream().filter(x -> matchesStudentInGradeList(i, x)).collect(Collectors.toList()); // This student
            if (filteredGradeList.size() > 0) {
                grade = filteredGradeList.get(0).get(1);
            }

            GradeCalculator gc = new GradeCalculator();
            String newGrade = gc.getDisplayValue(this, grade);
            int newColor = gc.getCellColor(this, grade, (int) ((Order) GlobalVar.seatingList.get(assignmentIndex - 1)).maxPoints);

            // Only numeric display values get the point total appended, so "8" becomes "8 / 10"
            // and any other text is shown unchanged. maxPoints is truncated to an int, so 9.5
            // shows as 9.
            try {
                Double.parseDouble(newGrade);
                nameViews[i].setText(newGrade + " / " + (int) ((Order) GlobalVar.seatingList.get(assignmentIndex - 1)).maxPoints);
            } catch (NumberFormatException ex) {
                nameViews[i].setText(newGrade);
            }

            if (useCustomColors) {
                nameViews[i].setTextColor(Color.WHITE);
                nameViews[i].setBackgroundColor(newColor);
            } else {
                nameViews[i].setTextColor(ColorHelper.getColor(this, 2131099767));
                nameViews[i].setBackgroundColor(ColorHelper.getColor(this, 2131099750));
            }
        }
    }

    public void syncModeNavigation() {
        // Screens of 600 dp or wider get the toggle group, and narrower ones get the bottom
        // navigation.
        if (screenWidthDp >= 600) { // If tablet
            modeToggle.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.GONE);

            if (mode.equals("Call")) {
                // check() takes a button view id, so the toggle's buttons must carry ids 1 to 4 in
                // this order. Any unrecognized mode selects the seats entry.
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
            bottomNav.setVisibility(View.VISIBLE);

            if (mode.equals("Call")) {
                bottomNav.setSelectedItemId(R.id.navigation_call);
            } else if (mode.equals("Attendance")) {
                bottomNav.setSelectedItemId(R.id.navigation_attendance);
            } else if (mode.equals("Grades")) {
                bottomNav.setSelectedItemId(R.id.navigation_grades);
            } else {
                bottomNav.setSelectedItemId(R.id.navigation_seats);
            }
        }
    }

    public void layoutSeatPositions() {
        List<List<String>> temp;

        // The seat arrays are indexed by position in termList, so termList must never be longer
        // than those arrays.
        for (int i = 0; i < GlobalVar.termList.size(); i++)  // Seats
        {
            final int seat = i;
            if (chartNumber == 1) {
                temp = ((ProductInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).chartOneSeats.stream().filter(x -> matchesStudentInAttendanceList(seat, x)).collect(Collectors.toList());
            } else {
                temp = ((ProductInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).chartTwoSeats.stream().filter(x -> matchesStudentInCallList(seat, x)).collect(Collectors.toList());
            }

            // Only the first matching row is used; column 1 is x and column 2 is y, and
            // parseDouble throws on non-numeric text. A student with no stored position is parked
            // at (5,5).
            if (temp.size() > 0)  // If student data was found...
            {
                double x = Double.parseDouble(temp.get(0).get(1));
                double y = Double.parseDouble(temp.get(0).get(2));

                // Stored coordinates are in dp at large-icon scale. Small icons divide by 1.5, so
                // x=150 at density 2 becomes 300 px large or 200 px small.
                if (showFront) { // Front of class
                    if (useLargeIcons) {
                        seatPositions[i][0] = (int) (x * density);
                        seatPositions[i][1] = (int) (y * density);
                    } else {
                        seatPositions[i][0] = (int) (x * density / 1.5);
                        seatPositions[i][1] = (int) (y * density / 1.5);
                    }
                } else { // Back of class
                    // Viewed from the back, each seat is mirrored across the chart, and the seat
                    // size is subtracted so the seat keeps its footprint. For example, width 1000,
                    // x 300 px and seatWidth 120 give a left of 580. chartLayout must already be
                    // laid out, because getWidth() and getHeight() are 0 before then.
                    if (useLargeIcons) {
                        seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                        seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                    } else {
                        seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                        seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                    }
                }
            } else { // Nothing found
                seatPositions[i][0] = 5;
                seatPositions[i][1] = 5;
            }
        }
        // Positions are filled for every student before the layout and refresh calls that follow.
        layoutSeats();
        layoutActiveSeats();
        refreshHeaderAndCells(); // Update name views
        refreshSeatDisplay();
    }

    public void refreshSeatPhotos() {
        // The photo is 75% of the seat width and the padding 5%, so a 160 px seat gives a 120 px
        // photo and 8 px padding.
        int iSize = (int) (seatWidth * .75);
        int nSize = (int) (seatWidth * .05);

        if (editing) {
            // Add default picture
            Bitmap myBitmap = Bitmap.createBitmap(iSize, iSize, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(myBitmap);
            myCanvas.drawColor(Color.rgb(230, 230, 230));
            myCanvas.drawBitmap(myBitmap, 0, 0, null);
            RoundedPhotoFactory.create(this.getResources(), myBitmap).setCircular(true);

            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                if (useLargeIcons) {
                    nameViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 5));
                } else {
                    nameViews[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 4));
                }

                // Each photo is looked up by student id under the app's external files directory.
                // When one exists, it replaces the name and number labels.
                String pathName = this.getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(i).id + ".jpg";
                File file = new File(pathName);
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
                    RoundedPhoto dr = RoundedPhotoFactory.create(this.getResources(), myPhotoBitmap);
                    dr.setCircular(true);
                    photoViews[i].setImageDrawable(dr);
                } else { // No photo
                    photoHolders[i].setVisibility(View.GONE);
                    nameLabels[i].setVisibility(View.VISIBLE);
                    seatNumberViews[i].setVisibility(View.VISIBLE);
                    seatNumberViews[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, padding * 3);
                    nameLabels[i].setText(GlobalVar.termList.get(i).name);
                    seatNumberViews[i].setText(GlobalVar.termList.get(i).number);
                }
            }
        } else {
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                photoHolders[i].setVisibility(View.GONE);
                nameLabels[i].setVisibility(View.VISIBLE);
                seatNumberViews[i].setVisibility(View.VISIBLE);
                seatNumberViews[i].setPadding(padding, LinearLayout.LayoutParams.WRAP_CONTENT, padding, padding * 3);
                nameLabels[i].setText(GlobalVar.termList.get(i).name);
                seatNumberViews[i].setText(GlobalVar.termList.get(i).number);
            }
        }
    }

    public void saveSeatPositions() {
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            // Only active students are saved, and seats that have no layout params yet are
            // skipped. The cast requires seats placed in a RelativeLayout, whose margins hold
            // their position.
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

    public void refreshHeaderAndCells() {
        if (mode.equals("Call")) {
            dateLabel.setText("");
            dateLabel.setEnabled(false);

            // Refreshes hand image view icons
            for (int i = 0; i < studentCount; i++) {
                nameViews[i].setVisibility(View.VISIBLE);
                nameViews[i].setText("\u270B");
            }
            updateHandButtons();
        } else if (mode.equals("Notes")) {
            dateLabel.setText("");
            dateLabel.setEnabled(false);
            for (int i = 0; i < studentCount; i++) {
                nameViews[i].setVisibility(View.VISIBLE);
                nameViews[i].setText("+");
                nameViews[i].setTextColor(ColorHelper.getColor(this, 2131099760));
                nameViews[i].setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (mode.equals("Attendance")) {
            if (GlobalVar.attendanceList.size() > 0) // If at least one attendance date exists, proceed
            {
                dateLabel.setEnabled(true);
                SimpleDateFormat formatter = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                // The stored date is read as milliseconds since the epoch and shown as weekday,
                // month and day in the device locale. attendanceIndex must be a valid index into
                // attendanceList.
                Date date = new Date(((Category) GlobalVar.attendanceList.get(attendanceIndex)).date);
                dateLabel.setText(formatter.format(date));
                for (int i = 0; i < GlobalVar.termList.size(); i++) {
                    nameViews[i].setVisibility(View.VISIBLE);
                    updateAttendanceLabel(i);
                }
            } else {
                // With no attendance dates, the header stays enabled and shows a fixed message,
                // and every grade label is hidden.
                dateLabel.setEnabled(true);
                dateLabel.setText(getString(2131886896));
                for (int i = 0; i < studentCount; i++) {
                    nameViews[i].setText("");
                    nameViews[i].setVisibility(View.INVISIBLE);
                }
            }
        } else { // Grades
            if (assignmentIndex == 0) { // All
                dateLabel.setText("** " + getString(2131886371) + " **");
                dateLabel.setEnabled(true);
            } else {
                dateLabel.setText(((Order) GlobalVar.seatingList.get(assignmentIndex - 1)).title);
                dateLabel.setEnabled(true);
            }
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                nameViews[i].setVisibility(View.VISIBLE);
                updateSeatLabel(i);
            }
        }
    }

    public final boolean matchesStudentRowA(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public final boolean matchesStudentRowB(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

    public void showExportOptionsDialog() {
        // The order of these flags and of the items below must match the exportPdf arguments:
        // name, number, photo, notes. Only the first is on by default.
        final boolean[] checked = {true, false, false, false};

        String itemList[] = new String[] {
                getString(2131886736),
                getString(2131886728),
                getString(2131887159),
                getString(2131886735) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131887000));
        // The dialog writes each tick into the shared array, which the positive button reads when
        // pressed.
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

    public void exportPdf(boolean includeName, boolean includeNumber, boolean includePhoto, boolean includeNotes) {
        int w, h;

        // Characters matching the pattern are replaced with "-" in the class description, so "Math
        // 7/8" becomes "Math 7-8_SeatingChart.pdf". Any file already at that path is deleted
        // before the new export.
        String dirFile = this.getExternalFilesDir(null) + "/PDF/SeatingCharts/" + ((ProductInfo) GlobalVar.classList.get(GlobalVar.currentClass.classIndex)).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_SeatingChart.pdf";
        File fileHandle = new File(dirFile);
        if (fileHandle.exists())
            fileHandle.delete();

        // Both saves run before the bitmap is rendered. saveSeatPositions copies each active
        // seat's current margins back into seatPositions.
        saveSeatChart();
        saveSeatPositions();

        String html;
        boolean land; // To rotate image if need be
        Bitmap myBitmap = new ClassDataHelper().renderSeatingBitmap(this, GlobalVar.currentClass.classIndex, chartNumber, includeName, includeNumber, includePhoto, includeNotes);
        if (myBitmap.getWidth() > myBitmap.getHeight()) { // If seat chart is wider than tall
            land = true;
            // A bitmap wider than tall lands here. If its aspect ratio is above 1.35, the width is
            // pinned at 950 and the height follows by integer division. For example, 2000x1000
            // gives a ratio of 2.0, so w=950 and h=1000*950/2000=475.
            if ((double) myBitmap.getWidth() / (double) myBitmap.getHeight() > 1.35) { // If wider than 4:3
                w = 950;
                h = myBitmap.getHeight() * 950 / myBitmap.getWidth();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes1 = baos.toByteArray();
                String encodedImage1 = BaseEncoding.base64().encode(imageBytes1);

                html = "<img src=\"data:image/png;base64," + encodedImage1 + "\" height=\"" + h + "\" width=\"" + w + "\">";
            } else {
                // At ratios up to 1.35, the height is pinned at 650 instead, so the long side
                // stays under about 878. For example, 1200x1000 gives h=650 and
                // w=1200*650/1000=780.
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
            // Square bitmaps also take this portrait branch. The rule mirrors the landscape one:
            // 1000x2000 gives h=950 and w=475, while 1000x1200 gives w=650 and h=780.
            land = false;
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
        // The WebView is never attached to a window, so it is given a fixed 1000x1400 size here to
        // have something to lay the page out in.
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
        // The chart is saved before the activity closes, on every back press.
        saveSeatChart();
        finish();
    }

    public final boolean matchesStudentRowC(int i, List<String> x) {
        return x.get(0).equals(GlobalVar.termList.get(i).id);
    }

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
     * Each matcher compares column 0 of a row with the id of the student at index i. A row with no
     * elements throws.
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

}
