/*
 * Shows one student's report in an on-screen WebView and, on export, renders every student's
 * report in turn through a second WebView kept off-screen. buildHtml makes the page for a termList
 * index from the shared GlobalVar lists, filtered by startDateMillis. showReport loads that page
 * into the preview, and loadPage loads it into the export view with a listener that carries the
 * index. The menu item starts the export chain at index 0 behind a non-cancellable progress
 * dialog. ProgressSaveTask later collects the files, closes the dialog and opens a share chooser.
 */
package com.apps.ips.teacheraidepro4;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
 * A student's progress report for the current class: attendance, assignments or notes, as the
 * caller's "mode" extra says, from the chosen start date on. The export item writes every
 * student's report to PDF/ProgressReports one after another (ProgressPictureListener,
 * ProgressSaveCallback); ProgressSaveTask then offers the files for sending.
 */
public class ProgressReport extends BaseActivity {

    /**
     * Picker callback; the month goes straight into Calendar.set, so it must be Calendar's
     * zero-based month.
     */
    public interface ProgressDateListener {
        void onDateSet(int year, int month, int day);
    }

    /** Off-screen view the PDFs are drawn from; the screen shows previewView. */
    public WebView webView;
    public WebView previewView;
    public TextView dateView;
    /**
     * Stays up for the whole export chain until ProgressSaveTask dismisses it.
     */
    public ProgressDialog progressDialog;
    /**
     * termList index of the student shown in the preview.
     */
    public int currentStudent;
    public float scale;
    /**
     * Report kind. "Attendance" and "Notes" select those tables, and any other value gives the
     * assignments table, including the default used when the extra is missing.
     */
    public String mode;
    /**
     * 0 means no start date: nothing is filtered out and no date line is printed.
     */
    public long startDateMillis = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        currentStudent = extras.getInt("currentStudent");
        scale = extras.getFloat("scale");
        mode = extras.getString("mode", "Assignments");
        int padding = (int) (5 * scale);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.basic_screen));

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.basic_screen));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.g5_progress_report));
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));
        mainLayout.addView(toolbar);

        dateView = new TextView(this);
        dateView.setTextSize(18);
        dateView.setGravity(Gravity.CENTER);
        dateView.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
        dateView.setTextColor(ContextCompat.getColor(this, R.color.basic_font));
        dateView.setText(getString(R.string.g5_start_date) + ": -");
        dateView.setOnClickListener(v -> showDatePicker());
        mainLayout.addView(dateView);

        previewView = new WebView(this);
        // Height 0 with weight 1 lets the preview take all the space left below the toolbar and
        // date row.
        previewView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mainLayout.addView(previewView);
        setContentView(mainLayout);

        webView = new WebView(this);
        // The export view is never added to the layout; layout() gives it a fixed 1000 × 1400 size
        // so it can still draw.
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The preview is filled at once, with no start date yet.
        showReport();
    }

    /**
     * Copies the system bars' top inset into the toolbar's top margin and consumes the insets.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = systemBars.top;
        v.setLayoutParams(lp);
        return WindowInsetsCompat.CONSUMED;
    }

    public void showReport() {
        previewView.loadDataWithBaseURL(null, buildHtml(currentStudent), "text/html", "utf-8", null);
    }

    /** Loads student index's report into webView; its picture listener exports it. */
    public void loadPage(int index) {
        // A new listener per call carries the index being loaded; it is set before loading so the
        // new page's drawing reaches it.
        webView.setPictureListener(new ProgressPictureListener(this, index));
        webView.loadDataWithBaseURL(null, buildHtml(index), "text/html", "utf-8", null);
    }

    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // With no start date the picker opens on today.
        if (startDateMillis > 0) {
            calendar.setTimeInMillis(startDateMillis);
        }
        ProgressDateListener listener = (year, month, day) -> {
            Calendar cal = Calendar.getInstance();
            // The start is the first second of the picked day.
            cal.set(year, month, day, 0, 0, 0);
            startDateMillis = cal.getTimeInMillis();
            dateView.setText(getString(R.string.g5_start_date) + ": " + new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date(startDateMillis)));
            // Only the preview is rebuilt; an export reads the new start date when it builds each
            // page.
            showReport();
        };
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ProgressDatePickerFragment.newInstance(this, listener, calendar).show(ft, "ProgressDate");
    }

    public String buildHtml(int index) {
        // index must be a valid termList position.
        OrderDetails student = GlobalVar.termList.get(index);
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d yyyy", Locale.getDefault());
        StringBuilder html = new StringBuilder("<body style='margin:30;'><FONT SIZE=4>");
        html.append(TextUtils.htmlEncode(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description))
                .append(" - ").append(getString(R.string.g5_progress_report)).append("</FONT><BR><B>")
                .append(TextUtils.htmlEncode(student.firstName + " " + student.lastName)).append("</B> ")
                .append(TextUtils.htmlEncode(student.studentId)).append("<BR>");
        // The date line appears only after a start date has been picked.
        if (startDateMillis > 0) {
            html.append(getString(R.string.g5_start_date)).append(": ").append(sdf.format(new Date(startDateMillis))).append("<BR>");
        }
        html.append("<BR><TABLE BORDER=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;\">");
        if (mode.equals("Attendance")) {
            html.append("<TR BGCOLOR=\"#E6E6E6\"><TH>").append(getString(R.string.date)).append("</TH><TH>")
                    .append(getString(R.string.attendance)).append("</TH><TH>").append(getString(R.string.comment)).append("</TH></TR>");
            // counts[k] tallies days marked with noteList code k; e.g. with codes A and T, a
            // student marked A on two days gets A 2 and T 0 in the summary.
            int[] counts = new int[GlobalVar.noteList.size()];
            for (Category day : GlobalVar.attendanceList) {
                // Days before the start date are skipped, and every later day gets a row, with an
                // empty code cell when the student has no entry.
                if (day.date < startDateMillis) continue;
                String code = valueFor(day.entries, student.id);
                for (int k = 0; k < GlobalVar.noteList.size(); k++) {
                    if (GlobalVar.noteList.get(k).code.equals(code)) counts[k]++;
                }
                html.append("<TR><TD>").append(sdf.format(new Date(day.date))).append("</TD><TD>").append(TextUtils.htmlEncode(code))
                        .append("</TD><TD>").append(TextUtils.htmlEncode(valueFor(day.comments, student.id))).append("</TD></TR>");
            }
            html.append("</TABLE><BR>");
            // The summary below the table lists every code with its description and count, zeros
            // included.
            for (int k = 0; k < GlobalVar.noteList.size(); k++) {
                html.append(TextUtils.htmlEncode(GlobalVar.noteList.get(k).code + " (" + GlobalVar.noteList.get(k).description + "): ")).append(counts[k]).append("<BR>");
            }
        } else if (mode.equals("Notes")) {
            html.append("<TR BGCOLOR=\"#E6E6E6\"><TH>").append(getString(R.string.date)).append("</TH><TH>")
                    .append(getString(R.string.notes)).append("</TH></TR>");
            // Only note groups whose studentId matches the student's id are read. Note cell 1 is a
            // time in seconds, cell 2 the text and cell 3 the "N" flag that picks the colour.
            for (Brand studentNotes : GlobalVar.syncList) {
                if (!studentNotes.studentId.equals(student.id)) continue;
                for (List<String> note : studentNotes.notes) {
                    // Converts seconds to milliseconds before comparing with the start date, e.g.
                    // 1500 becomes 1500000.
                    long dateMs = Long.parseLong(note.get(1)) * 1000;
                    if (dateMs < startDateMillis) continue;
                    html.append("<TR><TD>").append(sdf.format(new Date(dateMs))).append("</TD><TD><FONT COLOR=\"")
                            .append(note.get(3).equals("N") ? "#C62828" : "#2E7D32").append("\">")
                            .append(TextUtils.htmlEncode(note.get(2))).append("</FONT></TD></TR>");
                }
            }
            html.append("</TABLE>");
        } else {
            GradeCalculator calculator = new GradeCalculator();
            html.append("<TR BGCOLOR=\"#E6E6E6\"><TH>").append(getString(R.string.date)).append("</TH><TH>")
                    .append(getString(R.string.assignments)).append("</TH><TH>").append(getString(R.string.score))
                    .append("</TH><TH>").append(getString(R.string.comment)).append("</TH></TR>");
            for (Order assignment : GlobalVar.seatingList) {
                // assignment.date is unboxed and compared in milliseconds, the same unit as
                // startDateMillis.
                if (assignment.date < startDateMillis) continue;
                html.append("<TR><TD>").append(sdf.format(new Date(assignment.date.longValue()))).append("</TD><TD>")
                        .append(TextUtils.htmlEncode(assignment.title)).append("</TD><TD>")
                        .append(TextUtils.htmlEncode(calculator.getDisplayValue(this, valueFor(assignment.data, student.id))))
                        .append(" / ").append(calculator.formatDecimal(assignment.maxPoints)).append("</TD><TD>")
                        .append(TextUtils.htmlEncode(valueFor(assignment.comments, student.id))).append("</TD></TR>");
            }
            html.append("</TABLE><BR>");
            // Takes the termList index; a negative result leaves the average line out.
            float percent = calculator.computeOverallPercent(index);
            if (percent >= 0) {
                // One decimal and a percent sign, e.g. 91.46 shows as 91.5%.
                html.append(getString(R.string.g5_average)).append(": ").append(String.format(Locale.getDefault(), "%.1f%%", percent));
            }
        }
        return html.append("</body>").toString();
    }

    /** The value stored for studentKey in rows of [studentKey, value], or "". */
    public static String valueFor(List<List<String>> rows, String studentKey) {
        // The first matching row wins, and every row must hold at least two cells.
        for (List<String> row : rows) {
            if (row.get(0).equals(studentKey)) return row.get(1);
        }
        return "";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the export action checked in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.g5_export_pdf)).setIcon(R.drawable.pdf5)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Export runs only when there is at least one student; it starts at index 0, and the
        // dialog blocks the screen until ProgressSaveTask dismisses it.
        if (item.getItemId() == 1 && GlobalVar.termList.size() > 0) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress));
            progressDialog.setCancelable(false);
            progressDialog.show();
            loadPage(0);
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /** After the last report is saved: offers every student's report PDF for sending. */
    public class ProgressSaveTask extends AsyncTask<String, Void, ArrayList<Uri>> {
        @Override
        protected ArrayList<Uri> doInBackground(String... params) {
            ArrayList<Uri> uris = new ArrayList<>();
            // Each path is rebuilt from last name, first name, student id and class description,
            // with each of \ / ? : " * > < | replaced by a hyphen, e.g. O/Neil becomes O-Neil; a
            // file is picked up only when the name matches the one written.
            String className = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "-");
            for (OrderDetails student : GlobalVar.termList) {
                File file = new File(getExternalFilesDir(null) + "/PDF/ProgressReports/" + student.lastName.replaceAll("[\\\\/?:\"*><|]", "-")
                        + "_" + student.firstName.replaceAll("[\\\\/?:\"*><|]", "-") + "_" + student.studentId.replaceAll("[\\\\/?:\"*><|]", "-")
                        + "_" + className + "_Progress_Report.pdf");
                // Students whose file is missing are left out rather than stopping the share.
                if (file.exists()) {
                    // FileProvider turns the file into a content URI under this authority, which
                    // must match a provider declared for the app.
                    uris.add(FileProvider.getUriForFile(ProgressReport.this, "com.apps.ips.teacheraidepro4.provider", file));
                }
            }
            return uris;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> uris) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // One send intent carries all the URIs, and the read grant lets the chosen app open
            // them; the chooser opens even when the list is empty.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/pdf");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.g5_progress_report)));
        }
    }
}
