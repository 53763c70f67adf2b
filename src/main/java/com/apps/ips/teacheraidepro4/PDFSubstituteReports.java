/*
 * Lets the user pick one or more classes, a set of printable sections (an attendance sheet,
 * seating chart 1, seating chart 2, a student photo grid) and a date, then builds one PDF from
 * them. The Generate tap checks the choices and calls createReport, which clears reportHtml and
 * starts fetchClassData at index 0. Each class is then read from the Firebase Realtime Database in
 * turn, and its sections are appended to reportHtml before the next read starts. After the last
 * class, generatePdf renders the collected HTML in an offscreen WebView, hands it to PdfExporter
 * and opens the saved file with a view intent. The screen's choices live in fields and are carried
 * across recreation through the instance-state bundle.
 */
package com.apps.ips.teacheraidepro4;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.io.BaseEncoding;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.ClassDataHelper;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;
import base.BaseActivity;

/**
 * All state is held in public fields shared by the UI callbacks, the Firebase completion chain and
 * the HTML builders; the builders read the switches directly, so their checked state at the moment
 * each class finishes loading decides what is printed.
 */
public class PDFSubstituteReports extends BaseActivity {

    public RelativeLayout backgroundLayout;
    public TextView classSelectionText;

    /**
     * Seed for the date picker; the date row's click handler sets it to the current time or to the
     * already chosen date just before the picker opens.
     */
    public Calendar calendar;
    /**
     * Zero means no date has been chosen; the Generate handler refuses to start while it is zero,
     * and a chosen value names the output file.
     */
    public long selectedDateMillis;
    public SwitchCompat seatingChart1Switch;
    public SwitchCompat seatingChart2Switch;
    public SwitchCompat attendanceSwitch;
    public SwitchCompat studentPhotosSwitch;

    public String deviceType;
    public int screenWidth, screenHeight;
    public float scale;
    public int textSizeSp = 16;
    public int baseWidth = 200;
    public int baseMargin = 20;

    /**
     * Base spacing in pixels, 5 times the density scale (e.g. scale 3.0 gives 15 px); most
     * paddings on the screen are multiples of it.
     */
    public int padding;
    public ReportDatePickerFragment datePickerDialog;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    public int prefsMode = 0;

    /**
     * googleDocsInstalled is refreshed by checkDocsAppInstalled just before the PDF is opened;
     * premiumAccess and demoMode decide whether the class picker responds and whether the
     * paid-only notice is shown.
     */
    public boolean docsChecked, googleDocsInstalled, premiumAccess, demoMode;

    /**
     * Checked state per class, indexed by position in GlobalVar.classList; it has 20 slots, and
     * the same array is handed to the multi-choice dialog and saved per index in the instance
     * state.
     */
    public boolean[] selectedClasses = new boolean[20];
    public GlobalVar globalVar;

    public TextView dateText;
    public FirebaseAuth auth;
    public FirebaseDatabase database;

    /**
     * Set to the same path in createReport and generatePdf; the FileProvider Uri for the viewer is
     * built from this field.
     */
    public File pdfFile;
    /**
     * HTML collected for all selected classes; an empty string marks that no section has been
     * added yet, which appendSelectedSections uses to decide whether to insert a page break.
     */
    public String reportHtml = "";
    /**
     * Raw list of boxed class positions in classList order; callers cast each element with (int)
     * to unbox it.
     */
    public List selectedIndices = new ArrayList();

    /**
     * Moves the toolbar below the status bar by setting its top margin to the system bars' top
     * inset, then returns CONSUMED so the insets are not passed on; the two Log calls only print
     * the top and navigation bar bottom values.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        Insets wi = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        Log.e("TAP4", wi.top + "");

        Log.e("TAP4", insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + "");

        // The cast needs margin-capable layout params; the toolbar sits in a vertical
        // LinearLayout, whose LayoutParams extend MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = wi.top;
        view.setLayoutParams(params);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the named package is absent, so the
     * flag stays false in that case and true only when the lookup returns.
     */
    public void checkDocsAppInstalled() {

        docsChecked = false;
        googleDocsInstalled = false;

        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            googleDocsInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {}

    }

    /**
     * Builds a blank attendance sheet for one class: a heading with the class description, the
     * word for attendance and the date in "EEE, MMM d yyyy" form, a legend line of the three code
     * strings, and a bordered table. The class index is used only for the heading; the rows come
     * from GlobalVar.termList as it stands when called, which is right after
     * ClassDataHelper.loadFirebaseData has run for that class in fetchClassData.
     */
    public String buildAttendanceHtml(int currentClass) {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d yyyy", Locale.getDefault());
        Date datex = new Date(selectedDateMillis);
        // The body margin style is written fresh per section; sections are concatenated into one
        // document, so later body tags follow earlier content rather than start a new page.
        String htmlCode = "<body style=\'margin:30;\'>";
        htmlCode += GlobalVar.classList.get(currentClass).description + " " + getString(R.string.attendance) + " - " + sdf.format(datex) + "<BR><BR>";
        htmlCode += "<FONT SIZE=4>" + getString(R.string.presentCode) + "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp" + getString(R.string.absentCode) + "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp" + getString(R.string.tardyCode) + "<BR><BR>";
        htmlCode += "<TABLE BORDER=\"1\" style=\"border-collapse:collapse;\">";
        // Grey header row for first name, last name, attendance and notes; the runs of
        // non-breaking spaces widen the attendance and notes columns so there is room to write by
        // hand.
        htmlCode += "<TR><TD BGCOLOR=\"#E6E6E6\"><FONT SIZE=4><B>&nbspFirst&nbsp<B></TD><TD BGCOLOR=\"#E6E6E6\"><FONT SIZE=4><B>&nbspLast&nbsp</B></TD><TD BGCOLOR=\"#E6E6E6\"><FONT SIZE=4><B>&nbsp" + getString(R.string.attendance) + "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp</B></TD><TD BGCOLOR=\"#E6E6E6\" BGCOLOR=\"#E6E6E6\"><FONT SIZE=4><B>&nbsp" + getString(R.string.notes) + "&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp</B></TD><TR>";

        // One row per student with the first and last name, the literal letters P, A and T spaced
        // apart for marking, and an empty notes cell; an empty termList yields only the header
        // row.
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            htmlCode += "<TR><TD><FONT SIZE=4>&nbsp";
            htmlCode += GlobalVar.termList.get(i).firstName + "&nbsp</TD>";
            htmlCode += "<TD><FONT SIZE=4>&nbsp" + GlobalVar.termList.get(i).lastName + "&nbsp</TD>";
            htmlCode += "<TD align=\"center\"><FONT SIZE=4>&nbspP&nbsp&nbsp&nbsp&nbsp&nbspA&nbsp&nbsp&nbsp&nbsp&nbspT&nbsp</TD>";
            htmlCode += "<TD><FONT SIZE=4>&nbsp</TD></TR>";
        }

        htmlCode += "</TABLE>";

        return htmlCode;

    }

    /**
     * Appends the switched-on sections for the class at position i in the fixed order attendance,
     * chart 1, chart 2, photos. Because the empty check looks at the whole reportHtml, every
     * section except the very first of the whole report is preceded by a page-break paragraph, so
     * classes also start on new pages; e.g. two classes with attendance and photos on give four
     * sections and three breaks.
     */
    public void appendSelectedSections(int i) {

        if (attendanceSwitch.isChecked()) {
            if (reportHtml.equals("")) {
                reportHtml += buildAttendanceHtml(i);
            } else {
                reportHtml += "<P style=\"page-break-before: always\">" + buildAttendanceHtml(i);
            }
        }

        if (seatingChart1Switch.isChecked()) {
            if (reportHtml.equals("")) {
                reportHtml += buildSeatingChartHtml(1, i);
            } else {
                reportHtml += "<P style=\"page-break-before: always\">" + buildSeatingChartHtml(1, i);
            }
        }

        if (seatingChart2Switch.isChecked()) {
            if (reportHtml.equals("")) {
                reportHtml += buildSeatingChartHtml(2, i);
            } else {
                reportHtml += "<P style=\"page-break-before: always\">" + buildSeatingChartHtml(2, i);
            }
        }

        if (studentPhotosSwitch.isChecked()) {
            if (reportHtml.equals("")) {
                reportHtml += buildStudentPhotosHtml(i);
            } else {
                reportHtml += "<P style=\"page-break-before: always\">" + buildStudentPhotosHtml(i);
            }
        }

    }

    /**
     * Renders seating chart 1 or 2 of the class at selectedIndex to a bitmap through
     * ClassDataHelper and embeds it as an inline PNG data URI, so the WebView needs no file
     * access. The display size starts at a height of 900 and a width scaled to keep the aspect
     * ratio, then the width is capped at 600.
     */
    public String buildSeatingChartHtml(int type, int selectedIndex) {
        // Only height is initialised here; width is always assigned from the bitmap's proportions
        // below.
        int width, height = 900;
        String base64Image;

        ClassDataHelper cdh = new ClassDataHelper();
        Bitmap seatingBitmap = cdh.renderSeatingBitmap(this, selectedIndex, type, true, true, false, false);

        // Integer math truncates; e.g. a 1200x800 bitmap gives 900*1200/800 = 1350, which the cap
        // turns into width 600 and height 600*800/1200 = 400, while an 800x1200 bitmap gives width
        // 600, not over the cap, so height stays 900.
        width = 900 * seatingBitmap.getWidth() / seatingBitmap.getHeight();

        if (width > 600) {  // caps the width at 600 and keeps the aspect ratio
            width = 600;
            height = 600 * seatingBitmap.getHeight() / seatingBitmap.getWidth();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        seatingBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        base64Image = BaseEncoding.base64().encode(byteArrayImage);

        // The height and width attributes scale the image in the page; the encoded PNG keeps the
        // bitmap's own pixel size.
        return "<img src=\"data:image/png;base64," + base64Image + "\" height=\"" + height + "\" width=\"" + width + "\">";

    }

    /**
     * Builds a grid of student cells, eight per row, for the class at currentClass, which again
     * only supplies the heading text. Full rows are written first, then one partial row for the
     * remainder; e.g. 19 students give rows for indices 0–7 and 8–15, then a last row for 16–18.
     * Each cell holds an optional round photo and the first and last name.
     */
    public String buildStudentPhotosHtml(int currentClass) {

        String htmlCode = "<body style=\'margin:30;\'>";
        htmlCode += GlobalVar.classList.get(currentClass).description;
        htmlCode += " " + getString(R.string.studentPhotosPrint) + " <BR><BR>";
        htmlCode += "<style>";
        htmlCode += ".imageContainer {\n" +
                "height: 100px;\n" +
                "width: 100px;\n" +
                "background-position: center center;\n" +
                "background-repeat: no-repeat;\n" +
                "overflow: hidden;" +
                "background-size: cover;\n" +
                "border-radius: 50px;\n" +
                "}\n" +
                "</style>";
        htmlCode += "<TABLE BORDER=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;\">";

        // Integer division counts only complete rows of eight, so students past the last multiple
        // of eight are handled by the remainder block below.
        for (int y = 0; y < GlobalVar.termList.size() / 8; y++) {
            htmlCode += "<TR>";
            for (int x = 0; x < 8; x++) {

                htmlCode += "<TD align=\"center\"><FONT SIZE=2>";

                // Row-major position: row 1, column 3 is student 1*8+3 = 11.
                int seatNumber = y * 8 + x;

                // The photo is looked up as "<id>.jpg" under the app's Photos folder. A
                // student without that file gets a cell with the name only.
                File file = new File(getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(seatNumber).id + ".jpg");
                if (file.exists()) {

                    String imageUrl = getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(seatNumber).id + ".jpg";

                    FrameLayout frameLayout = new FrameLayout(this);
                    frameLayout.setBackgroundColor(Color.WHITE);
                    ImageView imageView = new ImageView(this);

                    // The photo is decoded from the file path, then extractThumbnail scales and
                    // center-crops it to exactly 70x70 pixels.
                    final BitmapDrawable myDrawable = new BitmapDrawable(getResources(), imageUrl);
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(myDrawable.getBitmap(), 70, 70);

                    RoundedBitmapDrawable rBitmap = RoundedBitmapDrawableFactory.create(getResources(), bitmap);

                    // Circular drawable clips the square thumbnail to a circle; the white
                    // FrameLayout behind it fills the corners so the captured PNG has white
                    // instead of transparent corners.
                    rBitmap.setCircular(true);
                    imageView.setImageDrawable(rBitmap);

                    frameLayout.addView(imageView);
                    frameLayout.measure(70, 70);
                    frameLayout.layout(0, 0, frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight());
                    // The frame is never attached to a window, so it is laid out by hand above and
                    // its pixels are taken from the drawing cache instead of an on-screen draw.
                    frameLayout.setDrawingCacheEnabled(true);

                    Bitmap b = frameLayout.getDrawingCache();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArrayImage = baos.toByteArray();
                    String base64Image = BaseEncoding.base64().encode(byteArrayImage);
                    // The captured frame is embedded as a data URI and shown at 70x70 above the
                    // name.
                    htmlCode += "<img src=\"data:image/png;base64," + base64Image + "\" width=\"70\" height=\"70\"><br>";

                }
                htmlCode += GlobalVar.termList.get(seatNumber).firstName + "<BR>" + GlobalVar.termList.get(seatNumber).lastName;
                htmlCode += "</TD>";

            }

            htmlCode += "</TR>";

        }

        // Only runs when the count is not a multiple of eight; e.g. 16 students skip it, 17 give
        // one extra row with a single cell.
        if (GlobalVar.termList.size() % 8 > 0) {
            htmlCode += "<TR>";
            // The bounds simplify to size/8*8 up to size; e.g. 19 students run x from 16 to 18.
            for (int x = GlobalVar.termList.size() / 8 * 8; x < GlobalVar.termList.size() / 8 * 8 + GlobalVar.termList.size() % 8; x++) {
                htmlCode += "<TD align=\"center\"><FONT SIZE=2>";

                File file = new File(getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(x).id + ".jpg");
                if (file.exists()) {

                    String imageUrl = getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(x).id + ".jpg";

                    FrameLayout frameLayout = new FrameLayout(this);
                    frameLayout.setBackgroundColor(Color.WHITE);
                    ImageView imageView = new ImageView(this);

                    final BitmapDrawable myDrawable = new BitmapDrawable(getResources(), imageUrl);
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(myDrawable.getBitmap(), 70, 70);

                    RoundedBitmapDrawable rBitmap = RoundedBitmapDrawableFactory.create(getResources(), bitmap);

                    rBitmap.setCircular(true);
                    imageView.setImageDrawable(rBitmap);

                    frameLayout.addView(imageView);
                    frameLayout.measure(70, 70);
                    frameLayout.layout(0, 0, frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight());
                    frameLayout.setDrawingCacheEnabled(true);

                    Bitmap b = frameLayout.getDrawingCache();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] byteArrayImage = baos.toByteArray();
                    String base64Image = BaseEncoding.base64().encode(byteArrayImage);
                    htmlCode += "<img src=\"data:image/png;base64," + base64Image + "\" width=\"70\" height=\"70\"><br>";

                }

                htmlCode += GlobalVar.termList.get(x).firstName + "<BR>" + GlobalVar.termList.get(x).lastName;
                htmlCode += "</TD>";
            }

            htmlCode += "</TR>";

        }

        htmlCode += "</TABLE>";

        return htmlCode;

    }

    /**
     * Loads the class at selectedIndices.get(i) from users/<uid>/classInfo/<class name>, appends
     * its sections, and then calls itself with i + 1 from inside the completion callback. This
     * chain keeps the reads one at a time, so the builders read the shared GlobalVar data of
     * exactly this class, and sections follow selectedIndices order. A failed read shows the error
     * and stops the chain without producing a PDF.
     */
    public void fetchClassData(int i) {

        // The path is built from auth.getUid(), so a signed-in user is expected; i indexes
        // selectedIndices, not classList.
        DatabaseReference dbRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get((int) selectedIndices.get(i)).name);
        dbRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                // Runs on the main thread when the read completes; both the success and failure
                // branches end the work for this index.
                if (task.isSuccessful()) {

                    DataSnapshot snapshot = task.getResult();
                    ClassDataHelper cdh = new ClassDataHelper();
                    cdh.loadFirebaseData(snapshot);

                    // Both seat lists are replaced with new empty lists on every load, so seats
                    // from an earlier load never carry over, and a class with no seating data ends
                    // up with empty charts.
                    GlobalVar.classList.get((int) selectedIndices.get(i)).chart1Seats = new ArrayList<>();
                    GlobalVar.classList.get((int) selectedIndices.get(i)).chart2Seats = new ArrayList<>();

                    if (snapshot.hasChild("seating")) {

                        if (snapshot.hasChild("seating/chart1")) {
                            // Each child under seating/chart1 becomes a three-item list: the child
                            // key, then the x and y values as strings.
                            for (DataSnapshot ds : snapshot.child("seating/chart1").getChildren()) {
                                String pK = ds.getKey();
                                Object x = ds.child("x").getValue();
                                Object y = ds.child("y").getValue();
                                List tempList = new ArrayList();
                                tempList.add(pK);
                                tempList.add(x.toString());
                                tempList.add(y.toString());

                                Log.e("TAP4", pK + ": " + x.toString() + " " + x.toString());

                                GlobalVar.classList.get((int) selectedIndices.get(i)).chart1Seats.add(tempList);

                            }
                        }

                        if (snapshot.hasChild("seating/chart2")) {
                            for (DataSnapshot ds : snapshot.child("seating/chart2").getChildren()) {
                                String pK = ds.getKey();
                                Object x = ds.child("x").getValue();
                                Object y = ds.child("y").getValue();
                                List tempList = new ArrayList();
                                tempList.add(pK);
                                tempList.add(x.toString());
                                tempList.add(y.toString());
                                GlobalVar.classList.get((int) selectedIndices.get(i)).chart2Seats.add(tempList);

                            }

                        }

                    }

                    // Runs after the seat lists are rebuilt, because buildSeatingChartHtml renders
                    // from that class's data.
                    appendSelectedSections((int) selectedIndices.get(i));  // Adds the selected sections for each class

                    if (i < selectedIndices.size() - 1) {
                        fetchClassData(i + 1); // will fetch the next class
                    } else {
                        generatePdf();   // Can finally generate the PDF
                    }

                } else {
                    // The exception's string form is shown as the message; reportHtml keeps
                    // whatever earlier classes added until the next createReport clears it.
                    showAlert(getString(R.string.hint), String.valueOf(task.getException()));
                }
            }
        });

    }

    /**
     * Renders reportHtml into a WebView that is never shown, then exports it to PDF and opens it.
     * The file name repeats the pattern and date used in createReport, so pdfFile points at the
     * file PdfExporter writes for the same relative path.
     */
    public void generatePdf() {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        Date datex = new Date(selectedDateMillis);

        pdfFile = new File(getExternalFilesDir(null) + "/PDF/ProgressReports/Substitute_Documents_For_" + sdf.format(datex) + ".pdf");

        // The WebView is placed in a detached LinearLayout and laid out by hand at 1000x500 so it
        // has a size to render into without being on screen.
        LinearLayout dummy = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1000, 500);
        dummy.setLayoutParams(params);
        WebView wvReport = new WebView(this);
        dummy.addView(wvReport);
        wvReport.layout(0, 0, 1000, 500);
        // Overview mode with a wide viewport and an initial scale of 100 percent keep the page at
        // its own layout width instead of the 1000 px view width.
        wvReport.getSettings().setLoadWithOverviewMode(true);
        wvReport.getSettings().setUseWideViewPort(true);
        wvReport.setInitialScale(100);

        // A null base URL is enough because every image is an inline data URI.
        wvReport.loadDataWithBaseURL(null, reportHtml, "text/HTML", "UTF-8", null);
        // The client is set right after starting the load; the load completes asynchronously, so
        // onPageFinished still reaches this client.
        wvReport.setWebViewClient(new WebViewClient() {  // called when webview finished rendering
            @Override
            public void onPageFinished(WebView view, String url) {

                // Export starts only once the page has finished rendering; the directory and
                // relative path together give the same location as pdfFile.
                PdfExporter.export(PDFSubstituteReports.this, wvReport,
                        getExternalFilesDir(null),
                        "/PDF/ProgressReports/Substitute_Documents_For_" + sdf.format(datex) + ".pdf",
                        false,
                        new PdfExporter.PdfExportCallback() {
                            @Override public void onPdfReady(String filePath) {
                                // The authority string has to match the FileProvider declared for
                                // the app, or getUriForFile throws.
                                Uri uri = FileProvider.getUriForFile(PDFSubstituteReports.this,
                                        "com.apps.ips.teacheraidepro4.provider",
                                        pdfFile);

                                checkDocsAppInstalled();

                                // The view intent opens the PDF; when the package checked above is
                                // installed it is targeted directly, otherwise the system picks a
                                // PDF viewer.
                                Intent viewPdf = new Intent(Intent.ACTION_VIEW);
                                viewPdf.setDataAndType(uri, "application/pdf");

                                if (googleDocsInstalled) {
                                    viewPdf.setPackage("com.google.android.apps.docs");
                                }

                                // Grants the receiving app read access to the content Uri, which
                                // it cannot open from the app's private files without it.
                                viewPdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(viewPdf);
                            }
                            // A cancelled export leaves the screen as it is, with no message.
                            @Override public void onCancelled() {
                            }
                        });

            }

            // Returning false lets the WebView load any navigation itself rather than hand it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

        });

    }

    /**
     * Shows a multi-choice list of class descriptions checked from selectedClasses. Each tap
     * writes straight into selectedClasses, so taps made before Cancel still count at Generate
     * time; only the OK button refreshes the label text.
     */
    public void showClassPicker() {

        // Labels are in classList order, so a dialog position equals a class index in
        // selectedClasses.
        String[] strClassItems = new String[GlobalVar.classList.size()];
        for (int i = 0; i < GlobalVar.classList.size(); i++) {
            strClassItems[i] = GlobalVar.classList.get(i).description;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.selectClassesTitle));

        alert.setMultiChoiceItems(strClassItems, selectedClasses, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        if (isChecked) {
                            selectedClasses[which] = true;
                        } else {
                            selectedClasses[which] = false;
                        }

                    }
                });

        // Rebuilds the label from all checked classes joined by a comma and two spaces; e.g.
        // checking the first and third of A, B, C gives "A,  C". With nothing checked it falls
        // back to the hint text and colour.
        alert.setPositiveButton(getString(R.string.selectClasses), new DialogInterface.OnClickListener() {
            int selectedItems;

            public void onClick(DialogInterface dialog, int whichButton) {

                String strSelectedClasses = "";
                // The counter is a field of the listener and is reset here, so each OK press
                // counts from zero.
                selectedItems = 0;

                // Just a loop to find all selected classes
                for (int i = 0; i < GlobalVar.classList.size(); i++) {
                    if (selectedClasses[i]) {

                        // When i is 0 the counter is necessarily 0 too, so the first checked
                        // class, wherever it is, gets no leading separator.
                        if (i == 0 || selectedItems == 0) {
                            strSelectedClasses += strClassItems[i];
                        } else {
                            strSelectedClasses += ",  " + strClassItems[i];
                        }

                        selectedItems++;

                    }

                }

                if (selectedItems > 0) {
                    classSelectionText.setTextColor(ContextCompat.getColor(PDFSubstituteReports.this, R.color.basic_font));
                    classSelectionText.setText(strSelectedClasses);
                } else {  // Show default hint
                    classSelectionText.setTextColor(ContextCompat.getColor(PDFSubstituteReports.this, R.color.hint_color));
                    classSelectionText.setText(getString(R.string.selectClasses));
                }

            }

        });

        // Cancel only closes the dialog; selections already tapped stay in selectedClasses.
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();

    }

    /**
     * Shared by the validation checks and the Firebase failure branch to show a titled message
     * with a single Dismiss button.
     */
    public void showAlert(String strHeader, String strAlert) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title, message and dismiss button
        alertDialogBuilder.setTitle(strHeader)
                .setMessage(strAlert)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show(); // show alert dialog

    }

    /**
     * Opens ReportDatePickerFragment seeded with calendar and applies the first date it reports. A
     * new listener, with its own flag, is made on every call, so each opening of the picker can
     * set the date once.
     */
    public void showDatePicker() {

        PDFTextReports.CellCallback listener = new PDFTextReports.CellCallback() {
            boolean picked = false; // only the first callback is applied

            public void onCell(int year, int month, int day) {
                if (!picked) {

                    int selectedYear, selectedMonth, selectedDay;
                    selectedYear = year;
                    selectedMonth = month;
                    selectedDay = day;

                    // The month is passed to Calendar.set as received, which uses zero-based
                    // months.
                    Calendar cal = Calendar.getInstance();

                    SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                    // The time is set to 00:00:01 local time; set does not clear the millisecond
                    // field, so the current time's milliseconds stay in the value, which the
                    // formatted strings never show.
                    cal.set(selectedYear, selectedMonth, selectedDay, 0, 0, 1);

                    // Storing the date here is what lets the Generate check pass and fixes the PDF
                    // file name.
                    selectedDateMillis = cal.getTimeInMillis();

                    Date datex = new Date(selectedDateMillis);
                    dateText.setText(sdf.format(datex));
                    dateText.setTextColor(ContextCompat.getColor(PDFSubstituteReports.this, R.color.basic_font));

                    picked = true;
                }

            }

        };

        // Uses the framework fragment manager from android.app, matching the FragmentTransaction
        // the dialog's show method takes.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Create and show the dialog.
        datePickerDialog = ReportDatePickerFragment.newInstance(this, listener, calendar);
        datePickerDialog.show(ft, "DateDialogForSubstitutePDF");

    }

    /**
     * Starts a new report. It expects selectedIndices to hold at least one class and a date to be
     * set, both checked by the Generate handler before it calls here.
     */
    public void createReport() {

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        Date datex = new Date(selectedDateMillis);

        // The same date always gives the same file name, so an older PDF for that date is deleted
        // before a new one is written.
        pdfFile = new File(getExternalFilesDir(null) + "/PDF/ProgressReports/Substitute_Documents_For_" + sdf.format(datex) + ".pdf");
        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        // Must be cleared before the chain starts, because appendSelectedSections only ever
        // appends.
        reportHtml = "";
        fetchClassData(0);

    }

    /**
     * Builds the whole screen in code and wires its handlers. It reads the access flags, Firebase
     * instances and launch extras first, because later layout and listener choices depend on them.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        globalVar = (GlobalVar) getApplicationContext();
        demoMode = globalVar.isSubscribed();
        premiumAccess = globalVar.isPurchased();

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        // Resolves the theme's selectableItemBackground once; its resource id gives the clickable
        // text rows their touch feedback.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();

        // The launching intent must carry extras with "scale" and "deviceType"; deviceType is
        // dereferenced right away.
        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        // Only "ltablet" and "mtablet" may rotate; every other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        calendar = Calendar.getInstance();

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Header width is the screen width minus 50 scaled units, rounded; e.g. 1080 px at scale
        // 3.0 gives 1080 - 150 + 0.5 = 930.5, truncated to 930.
        int buttonWidth1 = (int) (screenWidth - 50 * scale + 0.5f);
        padding = (int) (5 * scale);

        // Now the GUI Setup
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.basic_screen));
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout innerLayout = new LinearLayout(this);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        innerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        innerLayout.setPadding(padding * 2, 0, padding * 2, 0);
        innerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Tablets get wide side margins: 10 percent of the width per side in portrait and 20
        // percent in landscape, e.g. 512 px per side on a 2560 px landscape screen.
        if (deviceType.equals("ltablet") || deviceType.equals("mtablet")) {
            if (screenWidth < screenHeight) {
                innerLayout.setPadding(screenWidth / 10, 0, screenWidth / 10, 0);
            } else {
                innerLayout.setPadding(screenWidth / 5, padding, screenWidth / 5, padding);
            }
        }

        Toolbar myToolbar = new Toolbar(this);
        setSupportActionBar(myToolbar);
        myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.basic_screen));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.substitutePlans));
        // The toolbar draws under the status bar otherwise; applyTopInset pushes it down by the
        // inset height.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, windowInsets) -> applyTopInset(v, windowInsets));
        mainLayout.addView(myToolbar);

        // Uses dark status bar icons when night mode is off
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {

            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);

        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.basic_screen));

        TextView hintTextLeft = new TextView(this);
        hintTextLeft.setWidth(buttonWidth1);
        hintTextLeft.setText("\n" + getString(R.string.selectOptions));
        hintTextLeft.setTextSize(textSizeSp);
        hintTextLeft.setBackgroundResource(R.drawable.list_header_shape);
        hintTextLeft.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        hintTextLeft.setTypeface(null, Typeface.BOLD);

        // row 1

        LinearLayout horizontalLayout1 = new LinearLayout(this);
        horizontalLayout1.setOrientation(LinearLayout.VERTICAL);
        horizontalLayout1.setPadding(padding * 2, padding, padding * 2, padding);

        // Minimum width for the label rows, e.g. 400 px at scale 2.0.
        int bWidth = (int) (200 * scale);

        classSelectionText = new TextView(this);
        classSelectionText.setMinWidth(bWidth);
        classSelectionText.setTextColor(ContextCompat.getColor(this, R.color.basic_font));
        classSelectionText.setPadding(padding, padding * 2, padding, padding * 2);
        classSelectionText.setTextSize(18);
        classSelectionText.setBackgroundResource(typedValue.resourceId);

        // Without either flag no click listener is set, so the class label stays on the default
        // class and the paid-only notice is added below.
        if (premiumAccess || demoMode) {
            classSelectionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClassPicker();
                }

            });
        }

        // Adds the Textview to the layout
        horizontalLayout1.addView(classSelectionText);

        TextView sectionHeadingText = new TextView(this);
        sectionHeadingText.setBackgroundResource(R.drawable.list_header_shape);
        sectionHeadingText.setText(getString(R.string.selectSections));
        sectionHeadingText.setTypeface(null, Typeface.BOLD);
        sectionHeadingText.setTextSize(textSizeSp);
        sectionHeadingText.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        sectionHeadingText.setPadding(padding * 2, padding * 3, padding, padding);

        // row 3 - Attendance

        bWidth = (int) (200 * scale);

        LinearLayout horizontalLayout3 = new LinearLayout(this);
        horizontalLayout3.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout3.setPadding(padding, padding, padding, padding);

        TextView attendanceText = new TextView(this);
        attendanceText.setText(getString(R.string.attendance));
        attendanceText.setTextSize(18);
        attendanceText.setWidth(bWidth);
        attendanceText.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        attendanceText.setPadding(padding * 3, padding, padding, padding);

        attendanceSwitch = new SwitchCompat(this);

        // Adds the Textview to the layout
        horizontalLayout3.addView(attendanceText);
        horizontalLayout3.addView(attendanceSwitch);

        // row 4 - Seating Chart 1

        LinearLayout horizontalLayout4 = new LinearLayout(this);
        horizontalLayout4.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout4.setPadding(padding, padding, padding, padding);

        TextView seatingChartText1 = new TextView(this);
        seatingChartText1.setText(getString(R.string.seatingChart) + " 1");
        seatingChartText1.setTextSize(18);
        seatingChartText1.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        seatingChartText1.setWidth(bWidth);
        seatingChartText1.setPadding(padding * 3, padding, padding, padding);

        seatingChart1Switch = new SwitchCompat(this);

        // Adds the Textview to the layout
        horizontalLayout4.addView(seatingChartText1);
        horizontalLayout4.addView(seatingChart1Switch);

        // row 5 - Seating Chart 2

        LinearLayout horizontalLayout5 = new LinearLayout(this);
        horizontalLayout5.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout5.setPadding(padding, padding, padding, padding);

        TextView seatingChartText2 = new TextView(this);
        seatingChartText2.setText(getString(R.string.seatingChart) + " 2");
        seatingChartText2.setTextSize(18);
        seatingChartText2.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        seatingChartText2.setWidth(bWidth);
        seatingChartText2.setPadding(padding * 3, padding, padding, padding);

        seatingChart2Switch = new SwitchCompat(this);

        // Adds the Textview to the layout
        horizontalLayout5.addView(seatingChartText2);
        horizontalLayout5.addView(seatingChart2Switch);

        // row 6 - student photos
        LinearLayout horizontalLayout6 = new LinearLayout(this);
        horizontalLayout6.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout6.setPadding(padding, padding, padding, padding);

        TextView studentPhotosText = new TextView(this);
        studentPhotosText.setText(getString(R.string.studentPhotosPrint));
        studentPhotosText.setTextSize(18);
        studentPhotosText.setWidth(bWidth);
        studentPhotosText.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        studentPhotosText.setPadding(padding * 3, padding, padding, padding);

        studentPhotosSwitch = new SwitchCompat(this);

        // Adds the Textview to the layout
        horizontalLayout6.addView(studentPhotosText);
        horizontalLayout6.addView(studentPhotosSwitch);

        TextView dateHeading = new TextView(this);
        dateHeading.setText(getString(R.string.date));
        dateHeading.setTypeface(null, Typeface.BOLD);
        dateHeading.setBackgroundResource(R.drawable.list_header_shape);
        dateHeading.setTextSize(textSizeSp);
        dateHeading.setTextColor(ContextCompat.getColor(this, R.color.list_header_font));
        dateHeading.setPadding(padding * 2, padding * 3, padding, padding);

        // Row start date

        dateText = new TextView(this);
        dateText.setText(getString(R.string.pickDate));
        dateText.setTextSize(18);
        dateText.setWidth(bWidth);
        dateText.setClickable(true);
        dateText.setBackgroundResource(typedValue.resourceId);
        dateText.setTextColor(ContextCompat.getColor(this, R.color.edittext_color));
        dateText.setPadding(padding * 3, padding, padding, padding);
        // The picker opens on today until a date is chosen, and on the chosen date afterwards.
        dateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedDateMillis == 0L) {
                    calendar.setTimeInMillis(System.currentTimeMillis());
                } else {
                    calendar.setTimeInMillis(selectedDateMillis);
                }
                showDatePicker();
            }
        });

        LinearLayout horizontalLayout7 = new LinearLayout(this);
        horizontalLayout7.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout7.setGravity(Gravity.CENTER);

        TextView generateText = new TextView(this);
        generateText.setText(getString(R.string.generatePlansDocuments));
        generateText.setGravity(Gravity.CENTER);
        generateText.setTextSize(20);
        generateText.setWidth(bWidth);
        generateText.setClickable(true);
        generateText.setBackgroundResource(typedValue.resourceId);
        generateText.setTextColor(ContextCompat.getColor(this, R.color.basic_font));
        generateText.setPadding(padding * 3, padding, padding, padding);
        generateText.setOnClickListener(new View.OnClickListener() {

            // Checks in a fixed order (at least one class, at least one section, a date) and shows
            // a hint for the first missing item; only when all three pass does createReport run.
            public void onClick(View v) {
                boolean generateOK = false;
                boolean selectionDone = false;

                // Rebuilt on every tap in classList order, so classes appear in the report in list
                // order regardless of the order they were ticked.
                selectedIndices = new ArrayList();

                for (int i = 0; i < GlobalVar.classList.size(); i++) {
                    if (selectedClasses[i]) {
                        selectedIndices.add(i);
                        generateOK = true;
                    }
                }

                if (attendanceSwitch.isChecked() || seatingChart1Switch.isChecked() || seatingChart2Switch.isChecked() || studentPhotosSwitch.isChecked()) {
                    selectionDone = true;
                }

                if (!generateOK) {
                    showAlert(getString(R.string.hint), getString(R.string.youDidntSelectClasses));
                } else if (!selectionDone) {
                    showAlert(getString(R.string.hint), getString(R.string.youDidntSelectSections));
                } else if (selectedDateMillis != 0L) {
                    createReport();
                } else {
                    showAlert(getString(R.string.hint), getString(R.string.substituteSelectDateAlert));
                }

            }

        });

        // Adds the Textview to the layout
        horizontalLayout7.addView(generateText);

        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadius(20);
        shapeDrawable.setColor(Color.rgb(120, 120, 120));
        TextView demoModeText = new TextView(this);
        demoModeText.setBackground(shapeDrawable);
        demoModeText.setPadding(padding * 2, padding * 4, padding * 2, padding * 4);
        demoModeText.setText(getString(R.string.onlyInPaidAppAvailable));
        demoModeText.setTextSize(16);
        demoModeText.setTextColor(Color.WHITE);

        // Sets the default classname text view
        classSelectionText.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
        // The current class is pre-selected; onRestoreInstanceState runs after onCreate and
        // overwrites this with the saved choices when the screen is recreated.
        selectedClasses[GlobalVar.currentClass.selectedIndex] = true;

        backgroundLayout = new RelativeLayout(this);
        backgroundLayout.setBackgroundColor(Color.rgb(250, 250, 250));

        innerLayout.addView(hintTextLeft);
        innerLayout.addView(horizontalLayout1);
        innerLayout.addView(sectionHeadingText);
        innerLayout.addView(horizontalLayout3);
        innerLayout.addView(horizontalLayout4);
        innerLayout.addView(horizontalLayout5);
        innerLayout.addView(horizontalLayout6);
        innerLayout.addView(dateHeading);
        innerLayout.addView(dateText);
        innerLayout.addView(horizontalLayout7);
        // The notice appears only when neither flag is set, the same case in which the class
        // picker is not wired.
        if (!premiumAccess && !demoMode) {
            innerLayout.addView(demoModeText);
        }

        scrollView.addView(innerLayout);

        mainLayout.addView(scrollView);
        setContentView(mainLayout);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    /**
     * Up/Home closes the screen; every item is still passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Closes the screen when the Home/Up button is pressed
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores what onSaveInstanceState stored, under the same keys. A class index or switch
     * missing from the bundle reads as false, and a dateMS of 0 keeps the "pick date" prompt.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {

            for (int i = 0; i < GlobalVar.classList.size(); i++) {
                // Indices up to the current size of classList are restored; the default selection
                // from onCreate is replaced, not merged.
                selectedClasses[i] = savedInstanceState.getBoolean("classSelected" + i);
            }

            // Regenerate classname
            String strSelectedClasses = "";
            int selectedItems = 0;

            // Just a loop to find all selected classes
            for (int i = 0; i < GlobalVar.classList.size(); i++) {
                if (selectedClasses[i]) {

                    // Same label rule as the dialog's OK button, so the restored text matches what
                    // the user last saw.
                    if (i == 0 || selectedItems == 0) {
                        strSelectedClasses += GlobalVar.classList.get(i).description;
                    } else {
                        strSelectedClasses += ",  " + GlobalVar.classList.get(i).description;
                    }
                    selectedItems++;
                }
            }

            if (selectedItems > 0) {
                classSelectionText.setTextColor(ContextCompat.getColor(this, R.color.basic_font));
                classSelectionText.setText(strSelectedClasses);
            } else {
                classSelectionText.setTextColor(ContextCompat.getColor(this, R.color.hint_color));
                classSelectionText.setText(getString(R.string.selectClasses));
            }

            attendanceSwitch.setChecked(savedInstanceState.getBoolean("switchAttendance"));
            seatingChart1Switch.setChecked(savedInstanceState.getBoolean("switchSeatingChart1"));
            seatingChart2Switch.setChecked(savedInstanceState.getBoolean("switchSeatingChart2"));
            studentPhotosSwitch.setChecked(savedInstanceState.getBoolean("switchStudentPhotos"));

            // Zero is the "no date" marker written by onSaveInstanceState when nothing was picked.
            if (savedInstanceState.getLong("dateMS") != 0L) {

                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                selectedDateMillis = savedInstanceState.getLong("dateMS");

                Date datex = new Date(selectedDateMillis);
                dateText.setText(sdf.format(datex));
                dateText.setTextColor(ContextCompat.getColor(this, R.color.edittext_color));
            }

        }
    }

    /**
     * Saves one boolean per class index as "classSelected" plus the index, the four switch states,
     * and the chosen date in milliseconds (0 when none), for onRestoreInstanceState to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saves which classes are selected

        for (int i = 0; i < GlobalVar.classList.size(); i++) {
            savedInstanceState.putBoolean("classSelected" + i, selectedClasses[i]);
        }

        savedInstanceState.putBoolean("switchAttendance", attendanceSwitch.isChecked());
        savedInstanceState.putBoolean("switchSeatingChart1", seatingChart1Switch.isChecked());
        savedInstanceState.putBoolean("switchSeatingChart2", seatingChart2Switch.isChecked());
        savedInstanceState.putBoolean("switchStudentPhotos", studentPhotosSwitch.isChecked());
        savedInstanceState.putLong("dateMS", selectedDateMillis);

    }

}
