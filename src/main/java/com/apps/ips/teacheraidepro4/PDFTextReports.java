/*
 * Builds three HTML reports for the selected class: a day-by-code attendance grid, an assignment
 * score grid and a list of student notes. Each report keeps only dates between startDateMillis and
 * endDateMillis, which it reads through inRange and header. The two date rows open a picker whose
 * callback stores and shows those bounds. Each create method joins header with its table rows and
 * names the file from classFileName. It then loads the HTML into a fresh view from newReportView
 * with an export listener attached, so export starts only after the page loads or draws.
 */
package com.apps.ips.teacheraidepro4;

import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import base.BaseActivity;
import models.Brand;
import models.Category;
import models.GradeCalculator;
import models.Order;
import models.OrderDetails;

/**
 * Text reports of the current class between two dates: detailed attendance, assignments and
 * student notes. Each is drawn in an off-screen WebView and exported to PDF/ by its part
 * (PdfWebViewClient, AssignmentsPictureListener, StudentNotesPictureListener), then opened.
 */
public class PDFTextReports extends BaseActivity {

    /**
     * Receives the picked date; showDatePicker passes year, month and day straight into
     * Calendar.set, so month must be Calendar's zero-based month.
     */
    public interface CellCallback {
        void onCell(int year, int month, int day);
    }

    public WebView webView;
    public boolean useDocsApp;
    /**
     * Report bounds in epoch milliseconds. The defaults 0 and Long.MAX_VALUE mean no bound, so
     * before any pick inRange accepts every non-negative date and header prints no date lines.
     */
    public long startDateMillis = 0, endDateMillis = Long.MAX_VALUE;
    public TextView startDateView, endDateView;
    /**
     * Pixel multiplier from the caller's extras; padding is 5 × scale, e.g. 10 px at scale 2.
     */
    public float scale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        int padding = (int) (5 * scale);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.basic_screen));

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.basic_screen));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
        // Gives the toolbar a top margin equal to the system bar inset so it is not drawn under
        // the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));
        mainLayout.addView(toolbar);

        // Both date rows start with a dash and are relabelled by the picker callback once a date
        // is chosen.
        startDateView = addRow(mainLayout, getString(R.string.g5_start_date) + ": -", padding);
        startDateView.setOnClickListener(v -> showDatePicker(true));
        endDateView = addRow(mainLayout, getString(R.string.g5_end_date) + ": -", padding);
        endDateView.setOnClickListener(v -> showDatePicker(false));
        // Each report row builds and exports from the bounds as they are at the moment of the tap;
        // nothing is cached between taps.
        addRow(mainLayout, getString(R.string.g5_attendance_detailed), padding).setOnClickListener(v -> createAttendanceReport());
        addRow(mainLayout, getString(R.string.assignments), padding).setOnClickListener(v -> createAssignmentsReport());
        addRow(mainLayout, getString(R.string.g5_student_notes), padding).setOnClickListener(v -> createStudentNotesReport());
        setContentView(mainLayout);
    }

    private TextView addRow(LinearLayout layout, String text, int padding) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(18);
        row.setTextColor(ContextCompat.getColor(this, R.color.basic_font));
        row.setPadding(padding * 3, padding * 3, padding * 3, padding * 3);
        layout.addView(row);
        return row;
    }

    /**
     * Copies the system bars' top inset into the view's top margin and returns CONSUMED so no
     * other view applies it again. The cast needs margin-capable layout params, which a
     * LinearLayout child has.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = systemBars.top;
        v.setLayoutParams(lp);
        return WindowInsetsCompat.CONSUMED;
    }

    /** useDocsApp becomes true only when the Docs package is installed. */
    public void checkDocsInstalled() {
        // Reset first so an absent package leaves it false; getApplicationInfo throws
        // NameNotFoundException when the package is not installed, skipping the assignment below.
        useDocsApp = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            useDocsApp = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Opens the picker on the bound being edited, or on today while that bound is unset, and
     * stores the pick into the start or end field as start says.
     */
    public void showDatePicker(boolean start) {
        Calendar calendar = Calendar.getInstance();
        long current = start ? startDateMillis : endDateMillis;
        // 0 and Long.MAX_VALUE are the unset markers, so neither is loaded into the calendar.
        if (current > 0 && current < Long.MAX_VALUE) {
            calendar.setTimeInMillis(current);
        }
        CellCallback listener = (year, month, day) -> {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            if (start) {
                // The start bound is the first second of the chosen day.
                cal.set(year, month, day, 0, 0, 0);
                startDateMillis = cal.getTimeInMillis();
                startDateView.setText(getString(R.string.g5_start_date) + ": " + sdf.format(new Date(startDateMillis)));
            } else {
                // The end bound is 23:59:59 of the chosen day, so anything stamped later that day
                // still passes inRange; e.g. picking the 10th keeps an item from 18:00 on the
                // 10th.
                cal.set(year, month, day, 23, 59, 59);
                endDateMillis = cal.getTimeInMillis();
                endDateView.setText(getString(R.string.g5_end_date) + ": " + sdf.format(new Date(endDateMillis)));
            }
        };
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ReportDatePickerFragment.newInstance(this, listener, calendar).show(ft, "ReportDate");
    }

    /**
     * Both bounds are inclusive.
     */
    public boolean inRange(long dateMs) {
        return dateMs >= startDateMillis && dateMs <= endDateMillis;
    }

    /**
     * Replaces each of \ / ? : " * > < | in the class description with a hyphen so it can be part
     * of a file name; e.g. Math 7/8 becomes Math 7-8.
     */
    public String classFileName() {
        return GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-");
    }

    /** A fresh off-screen WebView sized like the page the parts scale to (1400 high). */
    public WebView newReportView() {
        // Each call makes a new view and overwrites webView, so the field points at the latest
        // report's view. layout() gives it a 1000 × 1400 size without attaching it to the screen,
        // which it needs before it can draw.
        webView = new WebView(this);
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        return webView;
    }

    /**
     * Shared opening HTML: the encoded class description and title, a line for each bound only
     * once it is set, then an open table that the caller must fill and close with </TABLE></body>.
     */
    public String header(String title) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        String html = "<body style='margin:30;'><FONT SIZE=4>" + TextUtils.htmlEncode(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description) + " - " + title + "</FONT><BR>";
        if (startDateMillis > 0) html += getString(R.string.g5_start_date) + ": " + sdf.format(new Date(startDateMillis)) + "<BR>";
        if (endDateMillis < Long.MAX_VALUE) html += getString(R.string.g5_end_date) + ": " + sdf.format(new Date(endDateMillis)) + "<BR>";
        return html + "<BR><TABLE BORDER=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;\">";
    }

    /**
     * Returns the second cell of the first row whose first cell equals studentKey, or "" when no
     * row does; every row must hold at least two cells.
     */
    public static String valueFor(List<List<String>> rows, String studentKey) {
        for (List<String> row : rows) {
            if (row.get(0).equals(studentKey)) return row.get(1);
        }
        return "";
    }

    /** Students by rows, the days in range by columns, then a count per attendance code. */
    public void createAttendanceReport() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.getDefault());
        StringBuilder html = new StringBuilder(header(getString(R.string.g5_attendance_detailed)));
        // The header row has an empty corner cell, then one column per in-range day in
        // attendanceList order, then one column per code in noteList order.
        html.append("<TR BGCOLOR=\"#E6E6E6\"><TH></TH>");
        for (Category day : GlobalVar.attendanceList) {
            if (inRange(day.date)) html.append("<TH><FONT SIZE=2>").append(sdf.format(new Date(day.date))).append("</TH>");
        }
        for (int k = 0; k < GlobalVar.noteList.size(); k++) {
            html.append("<TH><FONT SIZE=2>").append(TextUtils.htmlEncode(GlobalVar.noteList.get(k).code)).append("</TH>");
        }
        html.append("</TR>");
        for (OrderDetails student : GlobalVar.termList) {
            // counts[k] tallies this student's days marked with noteList code k, so its indices
            // line up with the code columns added above.
            int[] counts = new int[GlobalVar.noteList.size()];
            html.append("<TR><TD><FONT SIZE=2>").append(TextUtils.htmlEncode(student.lastName + ", " + student.firstName)).append("</TD>");
            for (Category day : GlobalVar.attendanceList) {
                if (!inRange(day.date)) continue;
                // A student with no entry that day yields "", which shows as an empty cell.
                String code = valueFor(day.entries, student.id);
                // Each day's code is checked against every code; e.g. a student marked A on two
                // days and T on one ends with 2 under A, 1 under T and 0 under the rest.
                for (int k = 0; k < GlobalVar.noteList.size(); k++) {
                    if (GlobalVar.noteList.get(k).code.equals(code)) counts[k]++;
                }
                html.append("<TD align=\"center\"><FONT SIZE=2>").append(TextUtils.htmlEncode(code)).append("</TD>");
            }
            for (int count : counts) {
                html.append("<TD align=\"center\"><FONT SIZE=2>").append(count).append("</TD>");
            }
            html.append("</TR>");
        }
        html.append("</TABLE></body>");

        // The PDF goes to PDF/<class>_Attendance_Detailed.pdf under the app's external files
        // folder; the export client receives the path before loading starts.
        File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + classFileName() + "_Attendance_Detailed.pdf");
        WebView view = newReportView();
        view.setWebViewClient(new PdfWebViewClient(this, view, pdfFile));
        // With a null base URL the page resolves no relative links; finishing this load is what
        // lets the client export.
        view.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    /** Students by rows, the assignments in range by columns. */
    public void createAssignmentsReport() {
        // One calculator formats both the max points in each heading and each student's stored
        // score.
        GradeCalculator calculator = new GradeCalculator();
        StringBuilder html = new StringBuilder(header(getString(R.string.assignments)));
        html.append("<TR BGCOLOR=\"#E6E6E6\"><TH></TH>");
        // Columns follow seatingList order, and each student row repeats the same inRange check so
        // it has exactly as many cells as the heading.
        for (Order assignment : GlobalVar.seatingList) {
            if (inRange(assignment.date.longValue())) {
                html.append("<TH><FONT SIZE=2>").append(TextUtils.htmlEncode(assignment.title)).append("<BR>(")
                        .append(calculator.formatDecimal(assignment.maxPoints)).append(")</TH>");
            }
        }
        html.append("</TR>");
        for (OrderDetails student : GlobalVar.termList) {
            html.append("<TR><TD><FONT SIZE=2>").append(TextUtils.htmlEncode(student.lastName + ", " + student.firstName)).append("</TD>");
            for (Order assignment : GlobalVar.seatingList) {
                if (inRange(assignment.date.longValue())) {
                    // valueFor gives "" for a student with no stored score, and the calculator
                    // turns that into its display text.
                    html.append("<TD align=\"center\"><FONT SIZE=2>")
                            .append(TextUtils.htmlEncode(calculator.getDisplayValue(this, valueFor(assignment.data, student.id)))).append("</TD>");
                }
            }
            html.append("</TR>");
        }
        html.append("</TABLE></body>");

        File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + classFileName() + "_Assignments.pdf");
        WebView view = newReportView();
        // This report is exported from a picture listener rather than a WebViewClient, so the
        // export is triggered by the view drawing its page.
        view.setPictureListener(new AssignmentsPictureListener(this, view, pdfFile));
        view.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    /** Each student's notes in range, dated, positive notes green and negative ones red. */
    public void createStudentNotesReport() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        StringBuilder html = new StringBuilder(header(getString(R.string.g5_student_notes)));
        // Rows go student by student in termList order, and within a student in the stored order
        // of their notes; this table has no heading row.
        for (OrderDetails student : GlobalVar.termList) {
            for (Brand studentNotes : GlobalVar.syncList) {
                if (!studentNotes.studentId.equals(student.id)) continue;
                for (List<String> note : studentNotes.notes) {
                    // Note cell 1 holds a time in seconds, multiplied by 1000 to compare with the
                    // millisecond bounds, e.g. 1500 becomes 1500000; a non-numeric value makes
                    // parseLong throw.
                    long dateMs = Long.parseLong(note.get(1)) * 1000;
                    if (!inRange(dateMs)) continue;
                    html.append("<TR><TD><FONT SIZE=2>").append(TextUtils.htmlEncode(student.lastName + ", " + student.firstName))
                            .append("</TD><TD><FONT SIZE=2>").append(sdf.format(new Date(dateMs))).append("</TD><TD><FONT SIZE=2 COLOR=\"")
                            .append(note.get(3).equals("N") ? "#C62828" : "#2E7D32").append("\">")
                            .append(TextUtils.htmlEncode(note.get(2))).append("</TD></TR>");
                }
            }
        }
        html.append("</TABLE></body>");

        // The PDF goes to PDF/<class>_Student_Notes.pdf under the app's external files folder.
        File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + classFileName() + "_Student_Notes.pdf");
        WebView view = newReportView();
        view.setPictureListener(new StudentNotesPictureListener(this, view, pdfFile));
        view.loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
