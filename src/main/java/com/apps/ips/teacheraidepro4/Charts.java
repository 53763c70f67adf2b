/*
 * Displays one of three charts built from the shared lists in GlobalVar: a bar per assignment
 * showing its average, a stacked bar per attendance date showing how many students received each
 * attendance code, and a ten-column histogram of overall student percentages. onCreate reads the
 * intent extras and any saved state, measures the screen, and builds the layout. Two selectors, a
 * toggle group on wide screens and a bottom navigation bar on narrow ones, each set mode and call
 * refreshChart, which dispatches to one chart builder. Each builder first fills a grid from the
 * GlobalVar lists, then computes the counts or averages it plots into the shared arrays, then
 * replaces the contents of chartContainer. exportPdf draws the scroll view into a bitmap and
 * writes a PDF, either directly or through an offscreen WebView and ExportPictureListener, and
 * then opens the file with a viewer intent.
 */
package com.apps.ips.teacheraidepro4;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.navigation.NavigationBarView;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import models.ClassDataHelper;
import models.GradeCalculator;

public class Charts extends base.BaseActivity
{
    /**
     * Taken from app.isPurchased() in onCreate.
     */
    public boolean signedIn;

    /**
     * Taken from app.isSubscribed() in onCreate and read again in onStart, so it follows a
     * subscription change made while the activity was stopped.
     */
    public boolean premiumEnabled;

    /**
     * Base spacing of 5 dp converted to pixels in onCreate (5*scale, so 13 px at a scale of
     * 2.625). All paddings and the grade chart's bar width are multiples of it.
     */
    public int paddingUnit;

    /**
     * These capacities size arrays that are allocated once, when the object is created. Student,
     * assignment and attendance-date counts in GlobalVar must stay within them, or the grid loops
     * index past the array ends.
     */
    public int maxStudents = 200;
    public int maxClasses = 200;
    public int maxEntries = 200;
    public int barHeightDp = 20;
    public String market = "";

    /**
     * Holds "." or another separator read from the "dseparator" preference in onCreate.
     * formatPercent treats any value other than "." as a comma.
     */
    public String decimalSeparator;
    /**
     * Indexed [student row in termList][date column in attendanceList]. Each cell holds the code
     * string recorded for that student on that date, or "" when there is no entry.
     */
    public String[][] attendanceGrid = new String[maxStudents][maxClasses];
    /**
     * Indexed [date column][position in noteList], giving the number of students with that code on
     * that date. The second dimension allows at most 12 codes.
     */
    public int[][] attendanceCounts = new int[maxClasses][12];
    /**
     * Indexed [student row][assignment column in seatingList]. Each cell holds the grade string,
     * or "" when the student has no entry.
     */
    public String[][] assignmentGrid = new String[maxStudents][maxEntries];
    /**
     * One value per assignment column. -1 marks a column whose stats had a zero first element, and
     * buildAssignmentChart prints no value for it.
     */
    public float[] averages = new float[maxEntries];
    /**
     * Ten 10-point ranges. Index 0 counts percentages from 0 up to 10, and index 9 counts 90 and
     * above, including values over 100.
     */
    public int[] gradeBuckets = new int[10];

    /**
     * Set from GlobalVar.getInstance() in the constructor. showClassList reads the class list
     * through it.
     */
    public GlobalVar app;

    /**
     * Log tags. TAGG traces lifecycle and mode changes, and TAG traces window inset values.
     */
    final static String TAG = "TAP4";
    final static String TAGG = "TAPRO33";

    /**
     * Wraps chartContainer. exportPdf measures its single child to size the export bitmap.
     */
    public ScrollView chartScroll;

    /**
     * Only one selector is shown at a time. onStart shows modeToggle when screenWidthDp is 600 or
     * more and bottomNav otherwise.
     */
    public MaterialButtonToggleGroup modeToggle;
    public BottomNavigationView bottomNav;
    public LinearLayout toggleRow;
    /**
     * True on a fresh start and restored from saved state. When false, the attendance and grade
     * modes hide the class title and export under an "AllClasses" file name, and the attendance
     * export takes the direct PdfDocument route.
     */
    public boolean showSingleClass;

    /**
     * Private "UserDB" preferences. They are read here only for the decimal separator.
     */
    public SharedPreferences prefs;
    /**
     * Intent extra. Only "ltablet" and "mtablet" leave the orientation unlocked.
     */
    public String deviceType;
    /**
     * Pixels per dp, passed in by the launching intent. Every dp size in this class is multiplied
     * by it, and screenWidthDp is computed by dividing by it.
     */
    public float scale;

    public boolean classActive;
    public boolean classExcluded;

    public TextView classTitleView;
    public LinearLayout chartContainer;

    public int screenWidthPx;
    public int screenHeightPx;
    public int screenWidthDp;



    public int privateMode = Context.MODE_PRIVATE;

    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * "Attendance" and "Assignments" select those charts. Any other value, including the "Grades"
     * set by the selectors, selects the grade distribution.
     */
    public String mode;

    /**
     * Runs before onCreate. onCreate and onStart use their own local app taken from
     * getApplicationContext instead of this field.
     */
    public Charts()
    {
        app = GlobalVar.getInstance();
    }

    /**
     * Static accessors used by the selector listeners to read and write mode on the enclosing
     * activity.
     */
    public static String getMode(Charts ch)
    {
        return ch.mode;
    }

    public static void setMode(Charts ch, String mode)
    {
        ch.mode = mode;
    }



    /**
     * Inset listener for the toolbar. It pushes the toolbar down by the status bar height so the
     * toolbar is not drawn under the status bar.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e(TAG, statusInsets.top+ "");
        Log.e(TAG, insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom+ "");

        // The cast requires the toolbar's parent to supply margin layout params. The LinearLayout
        // it is added to in onCreate does.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = statusInsets.top;
        v.setLayoutParams(mlp);

        // Returning CONSUMED stops these insets from being dispatched to the toolbar's children.
        return WindowInsetsCompat.CONSUMED;
    }



    /**
     * Shows errors from exportPdf for the long toast duration.
     */
    private void showToast(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Requires loadAttendanceGrid to have filled attendanceGrid first. Only the used region (dates
     * × codes) is reset, because any cells outside it are never read by buildAttendanceChart.
     */
    public void computeAttendanceCounts()
    {
        // Initialize counts to zero.
        for (int col=0; col<GlobalVar.attendanceList.size(); col++)
        {
            for (int i=0; i<GlobalVar.noteList.size(); i++)
                attendanceCounts[col][i] = 0;
        }

        // Tally up the attendance codes.
        for (int col=0; col<GlobalVar.attendanceList.size(); col++)
        {
            // For every student on every date, each code in noteList is compared with the cell,
            // and the matching counter is incremented. Example: if three students in date column 2
            // hold the code of noteList entry 1, then attendanceCounts[2][1] ends at 3. A cell of
            // "" adds to no count unless some note has an empty code.
            for (int row=0; row<GlobalVar.termList.size(); row++)
            {
                for (int i=0; i<GlobalVar.noteList.size(); i++)
                {
                    if (attendanceGrid[row][col].equals(GlobalVar.noteList.get(i).code))
                        attendanceCounts[col][i]++;
                }
            }
        }
    }

    /**
     * Fills averages for every assignment column. A column whose stats report a zero first element
     * is marked -1; otherwise the fourth stats element becomes the plotted average.
     */
    public void computeAssignmentAverages()
    {
        GradeCalculator calc = new GradeCalculator();
        for (int col=0; col<GlobalVar.seatingList.size(); col++)
        {
            float[] stats = calc.computeColumnStats(col);
            averages[col] = stats[0] == 0 ? -1 : stats[3];
        }
    }

    /**
     * Counts students by overall percentage into the ten buckets. calc.computeOverallPercent
     * returning -1 means the student is skipped.
     */
    public void computeGradeBuckets()
    {
        // Initialize counts to zero.
        for (int i=0; i<10; i++)
            gradeBuckets[i] = 0;

        GradeCalculator calc = new GradeCalculator();
        for (int row=0; row<GlobalVar.termList.size(); row++)
        {
            float percent = calc.computeOverallPercent(row);
            // Only -1 is excluded here. Any other negative value falls through every threshold
            // below and is not counted.
            if (percent != -1)
            {
                boolean breakOut = false;
                for (int i=0; i<10; i++)
                {
                    // Thresholds are tested from highest to lowest (90, 80, … 0), and breakOut
                    // keeps only the first match. Example: 85 fails 90 at i=0, passes 80 at i=1,
                    // and goes to bucket 9-1=8. A value of 100 goes to bucket 9, and 5 goes to
                    // bucket 0.
                    if (percent >= 90-10*i && breakOut == false)
                    {
                        gradeBuckets[(9-i)]++;
                        breakOut = true;
                    }
                }
            }
        }
    }

    // Check if docs is available to open PDF
    public boolean docsChecked, docsAppInstalled;
    /**
     * Sets docsAppInstalled by asking the package manager for the Docs package. The lookup throws
     * NameNotFoundException when the package is absent, which leaves the flag false. Both PDF
     * export routes call this just before building the viewer intent.
     */
    public void checkDocsAppInstalled()
    {
        docsChecked = false;
        docsAppInstalled = false;

        // Get the package manager.
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo("com.google.android.apps.docs", 0);
            docsAppInstalled=true;
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }
    }




    /**
     * Formats a percentage with exactly one fractional digit, rounding half up. The grouping
     * separator is whichever of "." and "," is not the decimal separator. Example: 87.25 becomes
     * "87.3", or "87,3" with a comma separator, and 1234.5 becomes "1,234.5".
     */
    public String formatPercent(float f)
    {
        // Specify how the decimal numbers are to be formatted (e.g. "12.5" or "12,5").
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
        // decimalSeparator must already be set by onCreate; a null value here would throw.
        if (decimalSeparator.equals("."))
        {
            formatSymbols.setDecimalSeparator('.');
            formatSymbols.setGroupingSeparator(',');
        }
        else
        {
            formatSymbols.setDecimalSeparator(',');
            formatSymbols.setGroupingSeparator('.');
        }
        // The pattern groups digits in threes. The fraction limits set below override the three
        // optional decimals in the pattern.
        DecimalFormat df = new DecimalFormat("###,###.###", formatSymbols);
        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        return df.format(f);
    }

    /**
     * An entry's first element is a student id. It matches when it equals the id of student row in
     * termList. Entries must have at least one element.
     */
    public final boolean matchesStudentEntry(int row, List<String> entry) {
        return entry.get(0).equals(GlobalVar.termList.get(row).id);
    }

    /**
     * Same comparison as matchesStudentEntry, used for attendance entries.
     */
    public final boolean isSameStudentEntry(int row, List<String> entry) {
        return entry.get(0).equals(GlobalVar.termList.get(row).id);
    }

    /**
     * For each assignment column and each student, scans the column's entry list for entries with
     * that student's id. The second element of the first match becomes the grade, so later
     * duplicates for the same student are ignored. The cost grows with students × entries for each
     * column.
     */
    public void loadAssignmentGrid()
    {
        for (int col=0; col<GlobalVar.seatingList.size(); col++)
        {
            for (int row=0; row<GlobalVar.termList.size(); row++)
            {
                final int rowCopy = row;
                List<List<String>> matchingEntries = GlobalVar.seatingList.get(col).data.stream()
                        .filter(entry -> matchesStudentEntry(rowCopy, entry))
                        .collect(Collectors.toList());
                if (matchingEntries.size() > 0)
                {
                    // Matching entries need a second element holding the grade, or get(1) throws.
                    String grade = matchingEntries.get(0).get(1);
                    assignmentGrid[row][col] = grade;
                }
                else
                    assignmentGrid[row][col] = "";
            }
        }
    }

    /**
     * Same lookup as loadAssignmentGrid, run over the attendance dates. It stores the recorded
     * code, or "" when the student has no entry for that date.
     */
    public void loadAttendanceGrid()
    {
        for (int row=0; row<GlobalVar.termList.size(); row++)
        {
            for (int col=0; col<GlobalVar.attendanceList.size(); col++)
            {
                final int rowCopy = row;
                List<List<String>> matchingEntries = GlobalVar.attendanceList.get(col).entries.stream()
                        .filter(entry -> isSameStudentEntry(rowCopy, entry))
                        .collect(Collectors.toList());
                if (matchingEntries.size() > 0)
                {
                    String attended = matchingEntries.get(0).get(1);
                    attendanceGrid[row][col] = attended;
                }
                else
                    attendanceGrid[row][col] = "";
            }
        }
    }

    /**
     * Order matters here: the grid is filled, then averages are computed from it, and only then
     * are the old views removed and new ones added.
     */
    public void buildAssignmentChart()
    {
        GradeCalculator calc = new GradeCalculator();
        loadAssignmentGrid();
        computeAssignmentAverages();

        // Removes the previous chart, including its title, before the new title and bars are
        // added.
        chartContainer.removeAllViews();

        LinearLayout chart = new LinearLayout(this);
        chart.setOrientation(LinearLayout.VERTICAL);
        chart.setGravity(Gravity.CENTER_HORIZONTAL);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Title
        TextView column = new TextView(this);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setText(getString(R.string.text_title_assignment_average));
        column.setTextColor(ContextCompat.getColor(this, R.color.blue));
        column.setTextSize(18);
        column.setPadding(4*paddingUnit, paddingUnit, paddingUnit, paddingUnit);
        chartContainer.addView(column);


        // The name and bar width is a share of the screen minus a 60 dp value column. Example:
        // 1080 px at scale 2.625 gives 411 dp, so the phone branch yields 972 - 157 = 815 px.
        int valueWidth = (int) (60*scale);
        int nameWidth;
        if (screenWidthDp< 600)
            nameWidth = (int) (screenWidthPx * 0.9) - valueWidth;
        else if (screenWidthDp< 900)
            nameWidth = (int) (screenWidthPx * 0.75) - valueWidth;
        else
            nameWidth = (int) (screenWidthPx * 0.6) - valueWidth;
        // Each row is 30 dp high. Rows are laid out by maxClasses-sized arrays, so the assignment
        // count must fit in maxClasses.
        int barHeight = (int) (30*scale);

        // Create arrays of chart items based on the maximum number of items.
        FrameLayout[] row = new FrameLayout[maxClasses];
        LinearLayout[] rowBars = new LinearLayout[maxClasses];
        TextView[] rowFilled = new TextView[maxClasses];
        TextView[] rowEmpty = new TextView[maxClasses];
        TextView[] rowValue = new TextView[maxClasses];
        TextView[] rowLabel = new TextView[maxClasses];

        // Each row is a FrameLayout holding two children: the bar strip and a name layer of the
        // same width over it.
        int col;
        for (col=0; col<GlobalVar.seatingList.size(); col++)
        {
            // Create the row.
            row[col] = new FrameLayout(this);

            // Within the row, there is a bar group (filled bar, empty bar, value)
            // and a name label which overlies the bar group,
            // and both are superimposed with a frame layout.

            // Bars
            rowBars[col] = new LinearLayout(this);
            rowBars[col].setOrientation(LinearLayout.HORIZONTAL);
            rowBars[col].setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);
            rowBars[col].setClipToPadding(false);


            // Name
            // The name needs to be in a second layout to sit on top of the bar,
            // but as a frameLayout member, it stays in the correct left-top position.
            LinearLayout rowName = new LinearLayout(this);
            rowName.setOrientation(LinearLayout.VERTICAL);
            rowName.setGravity(Gravity.CENTER_VERTICAL);
            rowName.setLayoutParams(new LinearLayout.LayoutParams(nameWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            rowLabel[col] = new TextView(this);
            rowLabel[col].setTextColor(Color.WHITE);
            rowLabel[col].setHeight(barHeight);
            rowLabel[col].setWidth(nameWidth);
            rowLabel[col].setGravity(Gravity.CENTER_VERTICAL);
            rowLabel[col].setPadding(2*paddingUnit,0,0,0);
            if (screenWidthDp > 600)
                rowLabel[col].setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            else
                rowLabel[col].setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            rowLabel[col].setEllipsize(TextUtils.TruncateAt.END);
            rowLabel[col].setMaxLines(1);
            // The white label is ellipsized to one line so long assignment titles do not wrap
            // taller than the bar.
            rowLabel[col].setText(GlobalVar.seatingList.get(col).title);


            // Bar left (filled portion)
            rowFilled[col] = new TextView(this);
            rowFilled[col].setHeight(barHeight);
            rowFilled[col].setElevation(4);
            // Filled width is nameWidth × average / 100, capped at 105 %. Example: with nameWidth
            // 815, an average of 80 gives 652 px, and an average of 130 is capped at 815*105/100 =
            // 855 px.
            if (averages[col] > 105)
                rowFilled[col].setWidth(nameWidth* 105/100); //5-percent grace for > 100%
            else
                rowFilled[col].setWidth((int) (nameWidth*averages[col]/100));
            // The colour comes from the calculator using the average as text on a 100-point scale,
            // so the bar shares its colour with the matching grade cells.
            int averageColor = calc.getCellColor(this, averages[col]+"", 100);
            rowFilled[col].setBackgroundColor(averageColor);
            rowFilled[col].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            // Bar right (empty portion)
            rowEmpty[col] = new TextView(this);
            rowEmpty[col].setHeight(barHeight);
            // The gray remainder fills the rest of nameWidth. At 80 % it is 163 px, so filled plus
            // empty is 815 px for averages from 0 to 100.
            rowEmpty[col].setWidth((int) (nameWidth*(1-averages[col]/100)));
            rowEmpty[col].setBackgroundColor(ContextCompat.getColor(this, R.color.gray1));
            rowEmpty[col].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            // Value
            rowValue[col] = new TextView(this);
            rowValue[col].setHeight(barHeight);
            rowValue[col].setTextColor(ContextCompat.getColor(this, R.color.blue2));
            rowValue[col].setWidth(valueWidth);
            rowValue[col].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // A -1 average leaves the value column blank.
            if (averages[col] != -1)
                rowValue[col].setText(formatPercent(averages[col]) + "%");


            rowBars[col].addView(rowFilled[col]);
            rowBars[col].addView(rowEmpty[col]);
            rowBars[col].addView(rowValue[col]);

            // rowName is added after rowBars, so the assignment title is drawn over the coloured
            // bar.
            rowName.addView(rowLabel[col]);
            row[col].addView(rowBars[col]);
            row[col].addView(rowName);

            chart.addView(row[col]);
        }

        chartContainer.addView(chart);
    }



    /**
     * Builds one horizontal stacked bar per attendance date. Each segment's width is proportional
     * to the number of students with that code.
     */
    public void buildAttendanceChart()
    {
        final ClassDataHelper helper = new ClassDataHelper();
        loadAttendanceGrid();
        computeAttendanceCounts();

        chartContainer.removeAllViews();

        LinearLayout chart = new LinearLayout(this);
        chart.setOrientation(LinearLayout.VERTICAL);
        chart.setGravity(Gravity.CENTER_HORIZONTAL);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        chart.setClipToPadding(false);

        // Title
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(getString(R.string.text_attendance_chart));
        title.setTextColor(ContextCompat.getColor(this, R.color.blue));
        title.setTextSize(18);
        title.setPadding(4*paddingUnit, paddingUnit, paddingUnit, paddingUnit);
        chartContainer.addView(title);


        // The full bar width stands for the whole class, using the same screen-width breakpoints
        // as the assignment chart but with no value column subtracted.
        int maxBarWidth;
        if (screenWidthDp< 600)
            maxBarWidth = (int) (screenWidthPx * 0.9);
        else if (screenWidthDp< 900)
            maxBarWidth = (int) (screenWidthPx * 0.75);
        else
            maxBarWidth = (int) (screenWidthPx * 0.6);
        int barHeight = (int) (30*scale);

        // Create arrays of chart items based on the maximum number of items.
        FrameLayout[] row = new FrameLayout[maxClasses];
        LinearLayout[] rowBars = new LinearLayout[maxClasses];
        TextView[] rowLabel = new TextView[maxClasses];
        TextView[][] cell = new TextView[maxClasses][12];

        int col;
        for (col=0; col<GlobalVar.attendanceList.size(); col++)
        {
            // Create the row.
            row[col] = new FrameLayout(this);

            // Within the row, there is a bar group (one segment per attendance code)
            // and a date label which overlies the bar group,
            // and both are superimposed with a frame layout.

            // Bars
            rowBars[col] = new LinearLayout(this);
            rowBars[col].setOrientation(LinearLayout.HORIZONTAL);
            rowBars[col].setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);
            rowBars[col].setClipToPadding(false);


            // Date label
            rowLabel[col] = new TextView(this);
            rowLabel[col].setTextColor(Color.WHITE);
            rowLabel[col].setHeight(barHeight);
            rowLabel[col].setGravity(Gravity.CENTER_VERTICAL);
            rowLabel[col].setPadding(2*paddingUnit,0,0,0);
            // Labels each row with the date's weekday, month name and day of month, joined as
            // "weekday, month day".
            String labelText = helper.formatWeekdayName(this, GlobalVar.attendanceList.get(col).date)
                + ", " + helper.formatMonthName(this, GlobalVar.attendanceList.get(col).date)
                    + " " + helper.formatDayOfMonth(this, GlobalVar.attendanceList.get(col).date);
            rowLabel[col].setText(labelText);


            for (int i=0; i<GlobalVar.noteList.size(); i++)
            {
                // Bar segment
                cell[col][i] = new TextView(this);
                cell[col][i].setHeight(barHeight);
                cell[col][i].setElevation(4);
                // Codes with a zero count add no segment, so the remaining segments sit side by
                // side from the left.
                int count = attendanceCounts[col][i];
                if (count > 0)
                {
                    // Example: with a 972 px bar and 25 students, a count of 20 gives 20*972/25 =
                    // 777 px. With no students every count stays 0, so this division does not run.
                    cell[col][i].setWidth(count * maxBarWidth / GlobalVar.termList.size());
                    // Each note's color must be a hex string that Color.parseColor accepts after a
                    // "#" prefix, or it throws IllegalArgumentException.
                    cell[col][i].setBackgroundColor(Color.parseColor("#" + GlobalVar.noteList.get(i).color));

                    rowBars[col].addView(cell[col][i]);
                }
            }


            row[col].addView(rowBars[col]);
            row[col].addView(rowLabel[col]);

            chart.addView(row[col]);
        }

        chartContainer.addView(chart);
    }

    /**
     * Builds a ten-column histogram of overall percentages. Column i covers i×10 % up to the next
     * tenth, and each bar's height is scaled to the largest bucket.
     */
    public void buildGradeChart()
    {
        GradeCalculator calc = new GradeCalculator();

        chartContainer.removeAllViews();
        loadAssignmentGrid();
        // Buckets are computed after the grid is refilled, so the percentages reflect the current
        // assignment entries.
        computeGradeBuckets();


        // Title
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setText(getString(R.string.text_title_grade_distribution));
        title.setTextColor(ContextCompat.getColor(this, R.color.blue));
        title.setTextSize(18);
        title.setPadding(4*paddingUnit, paddingUnit, paddingUnit, paddingUnit);
        chartContainer.addView(title);



        int maxWidth = (int) (50*scale);
        int maxHeight = (int) (300*scale);


        // barMargin is the usable chart width; 22 padding units are reserved for spacing before
        // the rest is split into ten bars. Example: 972 px and a unit of 13 give (972-286)/10 = 68
        // px.
        int barMargin, barWidth;
        if (screenWidthDp< 600)
        {
            barMargin = (int) (screenWidthPx * 0.9);
            barWidth = (barMargin-22*paddingUnit)/10;
        }
        else if (screenWidthDp< 900)
        {
            barMargin = (int) (screenWidthPx * 0.75);
            barWidth = (barMargin-22*paddingUnit)/10;
        }
        else
        {
            barWidth = maxWidth;
        }

        // Caps the bar at 50 dp. This cap is the only width used on screens 900 dp or wider.
        barWidth = Math.min(barWidth, maxWidth);

        // Starting at 1 keeps the height division below from dividing by zero when every bucket is
        // empty.
        int largestGrade = 1;
        for (int i=0; i<10; i++)
        {
            if (gradeBuckets[i] > largestGrade)
                largestGrade = gradeBuckets[i];
        }

        LinearLayout chart = new LinearLayout(this);
        chart.setOrientation(LinearLayout.HORIZONTAL);
        chart.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        chart.setBackgroundResource(R.drawable.rounded_rectangle);
        chart.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.gray8), PorterDuff.Mode.MULTIPLY);
        chart.setElevation(5);
        if (screenWidthDp<450)
            chart.setPadding(0, paddingUnit, 0, paddingUnit);
        else
            chart.setPadding(paddingUnit, 3*paddingUnit, paddingUnit, paddingUnit);
        chart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout[] col = new LinearLayout[10];
        TextView[] cell = new TextView[10];
        TextView[] span = new TextView[10];
        for (int i=0; i<10; i++)
        {
            // Create the vertical set of segments to be stacked on each other.
            col[i] = new LinearLayout(this);
            col[i].setPadding(paddingUnit, 0, paddingUnit, paddingUnit);
            col[i].setOrientation(LinearLayout.VERTICAL);
            col[i].setGravity(Gravity.BOTTOM);
            col[i].setClipToPadding(false);

            // Bar
            cell[i] = new TextView(this);
            // A bucket's count is shown inside the top of its bar.
            cell[i].setWidth(barWidth);
            cell[i].setText(gradeBuckets[i]+"");
            cell[i].setTextColor(Color.WHITE);
            cell[i].setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Height is proportional to the largest bucket. Example: maxHeight 787 px with counts
            // 6 and 12 gives 393 px for the smaller bar and 787 px for the largest.
            cell[i].setHeight(maxHeight*gradeBuckets[i]/largestGrade);
            cell[i].setElevation(4);
            int grade = i*10;
            // Each bar is coloured as a grade at its lower bound, so the 80 % column uses the
            // colour for "80".
            int col0 = calc.getCellColor(this, grade+"", 100);
            cell[i].setBackgroundColor(col0);
            // An empty bucket has zero height and a transparent background, but its label still
            // shows so all ten ranges stay visible.
            if (gradeBuckets[i]==0)
                cell[i].setBackgroundColor(Color.TRANSPARENT);
            // Label (lower bound of the bar's grade range)
            span[i] = new TextView(this);
            span[i].setGravity(Gravity.CENTER);
            span[i].setSingleLine(true);
            if (screenWidthDp > 600)
                span[i].setTextSize(14);
            else
                span[i].setTextSize(11);
            span[i].setTextColor(ContextCompat.getColor(this, R.color.gray1));
            // The label shows the lower bound of the range, for example "80%" for column 8.
            span[i].setText(grade+"%");

            col[i].addView(cell[i]);
            col[i].addView(span[i]);

            chart.addView(col[i]);
        }

        chartContainer.addView(chart);
    }


    /**
     * Single dispatch point used by onCreate, both selectors, the class popup and both export
     * routes. Any mode other than the two named ones builds the grade chart.
     */
    public void refreshChart()
    {
        if (mode.equals("Attendance"))
            buildAttendanceChart();
        else if (mode.equals("Assignments"))
            buildAssignmentChart();
        else
            buildGradeChart();
    }

    /**
     * Kept as a field so ExportPictureListener can hand the rendered WebView to PdfExporter
     * through charts.pdf.
     */
    public WebView pdf;
    /**
     * Writes the currently displayed chart to a PDF under the app's external files directory and
     * opens it in a viewer.
     */
    public void exportPdf()
    {
        // Build the PDF file name.
        String pdfName;
        if (mode.equals("Attendance"))
        {
            // File names come from the selected class description, with characters not allowed in
            // file names replaced by "-". Example: "Math 7/8" becomes "Math
            // 7-8_AttendanceChart.pdf". The Assignments chart always uses the class name.
            if (showSingleClass == true)
                pdfName = "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_AttendanceChart.pdf";  //Remove illegal characters for filenames.
            else
                pdfName = "/PDF/AllClassesAttendanceChart.pdf";
        }
        else if (mode.equals("Assignments"))
            pdfName = "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_AssignmentChart.pdf";  //Remove illegal characters for filenames.
        else
        {
            if (showSingleClass == true)
                pdfName = "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-") + "_GradeDistributionChart.pdf";  //Remove illegal characters for filenames.
            else
                pdfName = "/PDF/AllClassesGradeChart.pdf";
        }
        // The file is placed in a PDF folder under getExternalFilesDir(null). An existing file of
        // the same name is deleted first so the new export replaces it.
        File file = new File(getExternalFilesDir(null) + pdfName);
        if (file.exists())
            file.delete();


        // Laying the scroll view out at the full size of its content lets draw() render the whole
        // chart rather than only the visible part. The later refreshChart rebuilds the views,
        // which triggers a new layout.
        chartScroll.setDrawingCacheEnabled(true);
        int h = chartScroll.getChildAt(0).getHeight();
        int w = chartScroll.getChildAt(0).getWidth();
        chartScroll.layout(0, 0, w, h);
        // The chart must already be laid out. A zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        chartScroll.draw(canvas);


        // Single-class attendance and assignment charts go through HTML rendered in a WebView.
        // All-classes attendance and the grade chart are drawn straight onto a PdfDocument page.
        if ((mode.equals("Attendance") && showSingleClass) || mode.equals("Assignments"))
        {
            // Embed the chart image in html and render it to a PDF file.

            // Convert bitmap to byte array.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // The PNG bytes are base64-encoded so the image can be embedded in the HTML as a data
            // URI.
            String base64Str = BaseEncoding.base64().encode(byteArray);


            // The display height is 100 px per row, capped at 1000. Example: 4 assignments give
            // 400, and 15 give 1000.
            int height;
            if (mode.equals("Attendance"))
                height = GlobalVar.attendanceList.size()*100;
            else
                height = GlobalVar.seatingList.size()*100;
            if (height > 1000)
                height = 1000;


            String html = "<TABLE BORDER=\"0\">" +
                    "<TR><TD>";

            html = html + "<img src=\"data:image/png;base64," + base64Str
                    + "\" height=\"" + height + "\"" + "></TD></TR>"
                    + "</TABLE>";

            pdf = new WebView(this);
            // Lays the WebView out at 1000 × 1400, the same page size the direct route uses for
            // its PDF page.
            pdf.layout(0,0,1000, 1400);
            pdf.getSettings().setLoadWithOverviewMode(true);
            pdf.getSettings().setUseWideViewPort(true);
            // Rendering is asynchronous. The picture listener set next waits for the page to
            // finish loading, then calls PdfExporter, and its result callback refreshes the chart
            // and opens the file.
            pdf.loadDataWithBaseURL("http://www.app.example", html, "text/html", "utf-8", null);

            // Wait while the html is being rendered.
            pdf.setPictureListener(new ExportPictureListener(this,pdfName, file));
        }
        else
        {
            // Scale the bitmap to fit the page.
            int width = 900;
            // The image is fitted to 900 px wide, keeping the aspect ratio, and height is capped
            // at 1300. Example: 1080 × 2400 gives height 2000, which is capped to 1300, and width
            // becomes 1300*1080/2400 = 585.
            int height = (width*bitmap.getHeight())/bitmap.getWidth();
            if (height > 1300)
            {
                height = 1300;
                width = (height*bitmap.getWidth())/bitmap.getHeight();
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            // Create PDF document.
            PdfDocument pdfDocument;
            PdfDocument.Page page;
            PdfDocument.PageInfo pageInfo;
            // The outer catch handles only a missing viewer from startActivity. Write failures are
            // caught by the inner catch, which closes the document and shows the exception text.
            try {
                pdfDocument = new PdfDocument();
                pageInfo = new PdfDocument.PageInfo.Builder(1000, 1400, 1).create();
                page = pdfDocument.startPage(pageInfo);
                // The bitmap is drawn with a 50 px left and 100 px top offset on the 1000 × 1400
                // page.
                page.getCanvas().drawBitmap(bitmap, 50, 100, null);
                pdfDocument.finishPage(page);

                // Save PDF.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    pdfDocument.writeTo(out);
                    // The document is closed only after writeTo has finished.
                    pdfDocument.close();
                    refreshChart();

                    // The file is shared through the app's FileProvider authority rather than as a
                    // raw file path.
                    Uri pdfUri = FileProvider.getUriForFile(this, "com.apps.ips.teacheraidepro4.provider", file);
                    checkDocsAppInstalled();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pdfUri, "application/pdf");
                    // When the Docs app is present the intent targets it directly. Otherwise the
                    // system resolves a PDF viewer, and ActivityNotFoundException is thrown if
                    // none exists.
                    if (docsAppInstalled)
                        intent.setPackage("com.google.android.apps.docs"); //To prevent the chooser from appearing.
                    // Grants the viewer read access to the content URI only.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (IOException e) {
                    pdfDocument.close();
                    showToast(e.toString());
                }
            } catch (ActivityNotFoundException ex) {
                showToast("No PDF reader available.");
            }
        }

    }

    /**
     * Order matters in this method: scale must be read before paddingUnit and the screen sizes,
     * and chartContainer must exist before the final refreshChart. The launching intent must carry
     * extras including deviceType and mode; a missing bundle or deviceType throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.e(TAGG, "onCreate");

        // Subscription and purchase flags are read from the application object, which is cast to
        // GlobalVar.
        GlobalVar app = (GlobalVar) getApplicationContext();
        premiumEnabled = app.isSubscribed();
        signedIn = app.isPurchased();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // Get the resource ID of the selectableItemBackground.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        prefs = getSharedPreferences("UserDB", privateMode);

        // The following initializations retrieve intent parameters.
        Bundle bundle = getIntent().getExtras();

        deviceType = bundle.getString("deviceType");
        scale = bundle.getFloat("scale");
        market = bundle.getString("market");
        // After a rotation or process restore, the saved mode and single-class choice take
        // priority over the intent's mode.
        if (savedInstanceState != null)
        {
            mode = savedInstanceState.getString("mode");
            showSingleClass = savedInstanceState.getBoolean("showSingleClass");
Log.e(TAGG, "mode restored: " + mode);
        }
        else
        {
            // A fresh start takes its mode from the intent and always begins in single-class view.
            mode = bundle.getString("mode");
            showSingleClass = true;
Log.e(TAGG, "mode original: " + mode);
        }

        // Example: a scale of 2.625 gives a 13 px padding unit.
        paddingUnit = (int) (5*scale);

        // For phones force portrait. Tablets can handle landscape.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The device locale's separator is used until the user stores a "dseparator" preference.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
        decimalSeparator = prefs.getString("dseparator", symbols.getDecimalSeparator()+"");

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidthPx = size.x;
        screenHeightPx = size.y;
        // Breakpoints throughout this class compare this dp width. Example: 1080 px / 2.625 = 411
        // dp, which is the phone layout.
        screenWidthDp = (int) (screenWidthPx/scale);



        // Top level layout.
        setContentView(R.layout.charts);

        LinearLayout topLayout = (LinearLayout) findViewById(R.id.topLayout);
        topLayout.setOrientation(LinearLayout.VERTICAL);
        topLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray7));

        // Bottom navigation bar for phone ui
        bottomNav = (BottomNavigationView) findViewById(R.id.bottomNav);
        bottomNav.setElevation(20);
        bottomNav.setBackgroundColor(ContextCompat.getColor(this, R.color.gray6));
        bottomNav.inflateMenu(R.menu.menu_bottom_chart_navigation);
        // Returning true marks the tapped item as selected. Assignments always shows the class
        // title, while attendance and grades hide it when not in single-class view.
        bottomNav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                int itemId = item.getItemId();
                if (itemId == R.id.mnuAssignmentChart)
                {
                    setMode(Charts.this, "Assignments");
Log.e(TAGG, "set Mode: " + getMode(Charts.this));
                    classTitleView.setVisibility(View.VISIBLE);
                    refreshChart();
                    return true;
                }
                else if (itemId == R.id.mnuAttendanceChart)
                {
                    setMode(Charts.this, "Attendance");
Log.e(TAGG, "set Mode: " + getMode(Charts.this));
                    if (showSingleClass == true)
                        classTitleView.setVisibility(View.VISIBLE);
                    else
                        classTitleView.setVisibility(View.INVISIBLE);
                    refreshChart();
                    return true;
                }
                else if (itemId == R.id.mnuGradeChart)
                {
                    setMode(Charts.this, "Grades");
Log.e(TAGG, "set Mode: " + getMode(Charts.this));
                    if (showSingleClass == true)
                        classTitleView.setVisibility(View.VISIBLE);
                    else
                        classTitleView.setVisibility(View.INVISIBLE);
                    refreshChart();
                    return true;
                }
                return false;
            }
        });


        // Toggle button group for wide screens. This is the same as the bottom chart navigation menu.
        toggleRow = new LinearLayout(this);
        toggleRow.setOrientation(LinearLayout.HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER);
        toggleRow.setPadding(paddingUnit, paddingUnit, paddingUnit, paddingUnit);
        modeToggle = new MaterialButtonToggleGroup(this, null, R.attr.materialButtonToggleGroupStyle);
        modeToggle.setGravity(Gravity.CENTER);
        modeToggle.setSingleSelection(true);
        // Single selection with selection required keeps exactly one button checked, so a mode is
        // always shown.
        modeToggle.setSelectionRequired(true);

        MaterialButton btnAttendance = new MaterialButton(this, null, R.attr.PrimaryToggleButtonStyle);
        btnAttendance.setText(getString(R.string.text_attendance));
        // These manual ids 1–3 are what the listener below and onStart use to map buttons to
        // modes.
        btnAttendance.setId(1);

        MaterialButton btnAssignments = new MaterialButton(this, null, R.attr.PrimaryToggleButtonStyle);
        btnAssignments.setText(getString(R.string.text_assignments));
        btnAssignments.setId(2);

        MaterialButton btnGrades = new MaterialButton(this, null, R.attr.PrimaryToggleButtonStyle);
        btnGrades.setText(getString(R.string.text_grades));
        btnGrades.setId(3);

        modeToggle.addView(btnAttendance);
        modeToggle.addView(btnAssignments);
        modeToggle.addView(btnGrades);
        modeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked)
            {
                // Unchecking events also reach this listener and are ignored. Only the newly
                // checked button changes the mode.
                if (isChecked)
                {
                    if (checkedId == 1)
                    {
                        setMode(Charts.this, "Attendance");
                        if (showSingleClass == true)
                            classTitleView.setVisibility(View.VISIBLE);
                        else
                            classTitleView.setVisibility(View.INVISIBLE);
                        refreshChart();
                    }
                    if (checkedId == 2)
                    {
                        setMode(Charts.this, "Assignments");
                        classTitleView.setVisibility(View.VISIBLE);
                        refreshChart();
                    }
                    if (checkedId == 3)
                    {
                        setMode(Charts.this, "Grades");
                        if (showSingleClass == true)
                            classTitleView.setVisibility(View.VISIBLE);
                        else
                            classTitleView.setVisibility(View.INVISIBLE);
                        refreshChart();
                    }
                }
            }
        });
        toggleRow.addView(modeToggle);

        // Created early so it exists before the chart container is added to it further down.
        chartScroll = new ScrollView(this);

        // Toolbar
        Toolbar toolbar = new Toolbar(this);
        // Let the toolbar serve as the app bar.
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.gray7));
        // Shows the up arrow. onOptionsItemSelected treats it as a close of this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setElevation(10);
        // Applies the status-bar inset as the toolbar's top margin each time insets are
        // dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));
        // Dark status bar icons in day mode.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
        {
            // Adds the light-status-bar flag in day mode so status icons are drawn dark on the
            // light gray7 bar.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.gray7));



// ************************************* Charts *************************************

        // Create layout for chart toggles and title bar.
        LinearLayout chartTitleBar = new LinearLayout(this);
        chartTitleBar.setOrientation(LinearLayout.VERTICAL);
        chartTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams lpChart = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpChart.gravity = Gravity.CENTER;
        lpChart.weight = 1;


        // Create title row
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER);
        // Side padding narrows the title row as the screen widens: a tenth, a fifth or a quarter
        // of the width on each side.
        if (screenWidthDp<450)
            titleRow.setPadding(screenWidthPx/10, 0, screenWidthPx/10, 10);
        else if (screenWidthDp<700)
            titleRow.setPadding(screenWidthPx/5, 0, screenWidthPx/5, 0);
        else
            titleRow.setPadding(screenWidthPx/4, 0, screenWidthPx/4, 0);


        int titleWidth = (int) (250*scale);
        classTitleView = new TextView(this);
        classTitleView.setTextSize(18);
        classTitleView.setGravity(Gravity.CENTER);
        classTitleView.setWidth(titleWidth);
        classTitleView.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
        classTitleView.setTextColor(ContextCompat.getColor(this, R.color.gray1));
        classTitleView.setPadding(2*paddingUnit, paddingUnit, paddingUnit, paddingUnit);
        classTitleView.setClickable(true);
        // Uses the theme's selectableItemBackground resolved earlier, giving the clickable title a
        // touch ripple.
        classTitleView.setBackgroundResource(outValue.resourceId);



        // Chart container
        chartContainer = new LinearLayout(this);
        chartContainer.setOrientation(LinearLayout.VERTICAL);
        chartContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        chartContainer.setPadding(0, paddingUnit, 0, paddingUnit);
        chartContainer.setClipToPadding(false);

        // Every chart builder clears and fills this container, and exportPdf measures it as the
        // scroll view's child.
        chartScroll.addView(chartContainer);


        // Compose the layout.
        topLayout.addView(toolbar);
        chartTitleBar.addView(toggleRow);
        titleRow.addView(classTitleView);
        chartTitleBar.addView(titleRow);

        topLayout.addView(chartTitleBar);
        topLayout.addView(chartScroll);

        // Draws the first chart. onStart then selects the matching toggle or navigation item,
        // which fires the listeners above and rebuilds the chart again.
        refreshChart();
    }



    /**
     * Inflates the toolbar actions, including the PDF export item hidden in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chart_toolbar, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle toolbar item clicks and related actions.
        int itemId = item.getItemId();
        // Up closes the activity, and the export item starts exportPdf. Both still pass the item
        // to super.
        if (itemId == android.R.id.home)
            this.finish();
        else if (itemId == R.id.mnuExportPdf)
            exportPdf();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Hide export pdf in dark mode.
        MenuItem item = menu.findItem(R.id.mnuExportPdf);
        // In night mode the export item is hidden.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            item.setVisible(false);


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Save the current chart mode.
        outState.putString("mode", mode);
        // Restored in onCreate so rotation keeps the current chart and class scope.
        outState.putBoolean("showSingleClass", showSingleClass);
Log.e(TAGG, "saveMode: " + mode);

    }


    @Override
    public void onStart()
    {
        super.onStart();
Log.e(TAGG, "onStart");
        // Wide screens use the toggle group and narrow ones the bottom bar. The hidden one is set
        // to GONE so it takes no space.
        if (screenWidthDp >= 600)
        {
            modeToggle.setVisibility(View.VISIBLE);
            bottomNav.setVisibility(View.GONE);
            // Checking the button for the current mode fires the toggle listener, which sets the
            // mode and rebuilds the chart.
            if (mode.equals("Attendance"))
            {
                modeToggle.check(1);
Log.e(TAGG, "on start toggle 1");
            }
            else if (mode.equals("Assignments"))
            {
                modeToggle.check(2);
Log.e(TAGG, "on start toggle 2");
            }
            else
            {
                modeToggle.check(3);
Log.e(TAGG, "on start toggle 3");
            }
        }
        else
        {
            // On narrow screens setSelectedItemId likewise runs the navigation listener for the
            // current mode.
            modeToggle.setVisibility(View.GONE);
            bottomNav.setVisibility(View.VISIBLE);
            if (mode.equals("Attendance"))
            {
                bottomNav.setSelectedItemId(R.id.mnuAttendanceChart);
            }
            else if (mode.equals("Assignments"))
            {
                bottomNav.setSelectedItemId(R.id.mnuAssignmentChart);
            }
            else
            {
                bottomNav.setSelectedItemId(R.id.mnuGradeChart);
            }
        }


        // Re-reads the subscription state each time the activity becomes visible.
        GlobalVar app = (GlobalVar) getApplicationContext();
        premiumEnabled = app.isSubscribed();


Log.e(TAGG, "on start end mode: " + mode);

    }

    // Class List Popup Menu.
    public void showClassList(View v)
    {
        // Lists every class by description, using its index in classList as the menu item id.
        PopupMenu popupMenu = new PopupMenu(this, v);
        int i;
        for (i=0; i<GlobalVar.classList.size(); i++)
            popupMenu.getMenu().add(0, i, 0, GlobalVar.classList.get(i).description);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // The chosen item's id is used as an index back into classList to show its
                // description, and then the chart is rebuilt from the GlobalVar lists.
                classTitleView.setText(app.classList.get(item.getItemId()).description);
                refreshChart();

                return true;
            }
        });

        popupMenu.show();
    }

}
