package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.google.common.io.BaseEncoding;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import base.BaseActivity;
import models.GradeCalculator;
import models.OrderDetails;
import share.ShareIntents;

/**
 * cellViews and cellLabels are indexed [student row][column], matching the order of
 * GlobalVar.studentList.
 */
public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener{

    public static final String [] gmailScopes = new String[]{"https://www.googleapis.com/auth/gmail.send"};
    public LinearLayout mainLinearLayout;
    public FirebaseDatabase database;
    public TextView headerLabel;
    public ValueEventListener classInfoListener;
    public ValueEventListener dataListener;
    public TextView footerLabel;
    public String accountEmail;
    public ArrayList dataList;
    public Calendar calendar;
    public AppData appData;
    public boolean isLoaded;
    public int padding;
    public boolean docsInstalled;
    public int selectedRow;
    public LinearLayout slidingLayout;
    public float scale;
    public SharedPreferences prefs;
    public TextToSpeech tts;
    public ImageView imageView;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public int textSize = 14;
    public String market = "";
    public int tardyLimit = 0;
    public boolean isSyncing = false;
    public final int itemCount;
    public boolean isReady;
    public String attendanceType;
    public int selectedColumn;
    public final TextView[] headerViews;
    public LinearLayout[] rowLayouts;
    public LinearLayout[] columnLayouts;
    public TextView[][] cellViews;
    public TextView[][] cellLabels;
    public GlobalVar globals;
    public boolean isLecture;
    public View.OnClickListener cellClickListener;
    public View.OnClickListener headerClickListener;

    /**
     * rows indexes GlobalVar.studentList and columns indexes GlobalVar.attendanceList. Both must
     * be in range when the OK button is pressed.
     */
    public void addComment(int rows, int columns) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(TeacherAidePro.this);
        LinearLayout lila1 = new LinearLayout(this);
        lila1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout lila2 = new LinearLayout(this);
        lila2.setOrientation(LinearLayout.HORIZONTAL);
        lila2.setPadding(padding * 2, 0, padding * 2, 0);
        final EditText input = new EditText(this);
        input.setWidth((int)(40 * scale));
        input.setSingleLine(true);
        input.setHint("?");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView tv = new TextView(this);
        tv.setTextSize(16);
        tv.setText(getString(R.string.days_absent));
        tv.setPadding(padding, padding, padding, padding);
        lila2.addView(input);
        lila2.addView(tv);
        lila1.addView(lila2);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open here, so each button hides it again explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        alertDialog.setTitle(GlobalVar.studentList.get(rows).displayName + " " + GlobalVar.studentList.get(rows).lastName)
                .setView(lila1)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Line breaks become spaces so the stored comment stays on one line. An
                        // empty entry still stores the days_absent label.
                        String comment = input.getText().toString().replace("\n", " ").replace("\r", " ") + " " + getString(R.string.days_absent);
                        String className = GlobalVar.classList.get(GlobalVar.currentClass.classIndex).name;
                        // Stored under the student's key, so a new comment replaces any earlier
                        // one for that student on that day.
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + className + "/attendanceList/" +
                                GlobalVar.attendanceList.get(columns).id + "/comments").child(GlobalVar.studentList.get(rows).key).setValue(comment);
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
     * columns indexes both GlobalVar.seatingList and the second dimension of cellViews and
     * cellLabels. Rows follow the order of GlobalVar.studentList.
     */
    public void buildPdfReport(int columns) {
        boolean indicatorApplies = false;
        // The ID column appears only if at least one student has a non-empty ID.
        for (int i = 0; i < GlobalVar.studentList.size(); i++) {
            if (!GlobalVar.studentList.get(i).studentId.equals("")) indicatorApplies = true;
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
        String filename = GlobalVar.classList.get(GlobalVar.currentClass.classIndex).description.replaceAll("[\\\\/?:\"*><|]", "")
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

        masterPrintString.append(GlobalVar.classList.get(GlobalVar.currentClass.classIndex).description + ": " +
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

        for (int i = 0; i < GlobalVar.studentList.size(); i++) {
            String color = "";
            // Rows alternate between two grey shades by index parity.
            if (i % 2 == 0) color = "BGCOLOR=\"#F5F5F5\"";
            else color = "BGCOLOR=\"#EBEBEB\"";
            masterPrintString.append("<TR " + color + "><TD " + color + "><FONT SIZE=3>&nbsp" + GlobalVar.studentList.get(i).displayName + "&nbsp</TD>");
            masterPrintString.append("<TD><FONT SIZE=3>&nbsp" + GlobalVar.studentList.get(i).lastName + "&nbsp</TD>");

            if (indicatorApplies)
                masterPrintString.append("<TD><FONT SIZE=3>&nbsp" + GlobalVar.studentList.get(i).studentId + "&nbsp</TD>");

            String hex;
            // The colour comes from the first score entry matching this student. When there is
            // none, an empty mark is passed to getCellColor.
            if (GlobalVar.currentClass.colorScores) {
                int row = i;
                List<List<String>> cells = GlobalVar.seatingList.get(columns).scores.stream().filter(list -> isSameStudentKey(row, list)).collect(Collectors.toList());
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
                Double.parseDouble(cellViews[i][columns].getText().toString());
                masterPrintString.append("<TD align=\"center\"><FONT SIZE=3" + " FONT COLOR = \"" + hex + "\">&nbsp" + cellViews[i][columns].getText().toString() + " / " + (int) GlobalVar.seatingList.get(columns).maxPoints + "&nbsp</TD>");
            } catch (NumberFormatException nfe) {
                masterPrintString.append("<TD align=\"center\"><FONT SIZE=3" + " FONT COLOR = \"" + hex + "\">&nbsp" + cellViews[i][columns].getText().toString() + "&nbsp</TD>");
            }

            if (commentApplies) {
                String td = cellLabels[i][columns].getText().toString().trim();
                // The no_comment placeholder text becomes an empty cell rather than being printed.
                if (!td.equals(getString(R.string.no_comment))) {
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
                                    public void onExportComplete(String outputFile) {
                                        // The URI is built from the same path the export writes
                                        // to, under this app's FileProvider authority.
                                        Uri uri = FileProvider.getUriForFile(TeacherAidePro.this, getApplicationContext().getPackageName() + ".provider", file);
                                        checkDocsInstalled();
                                        Intent i = ShareIntents.Builder.from(TeacherAidePro.this).setStream(uri).getIntent();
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
                                    public void onExportFailed() {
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
     * Sorts GlobalVar.studentList in place by currentClass.sortOrder. The field compared must be
     * non-null on every student, or compareTo throws. The sorts are stable, so ties keep their
     * previous order.
     */
    public void sortStudents() {
        if (GlobalVar.currentClass.sortOrder.equals("first")) {
            Collections.sort(GlobalVar.studentList, new Comparator() {
                @Override
                public int compare(Object abc, Object xyz) {
                    OrderDetails x = (OrderDetails) abc;
                    OrderDetails y = (OrderDetails) xyz;
                    return x.firstName.compareTo(y.firstName);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("last")) {
            Collections.sort(GlobalVar.studentList, new Comparator() {
                @Override
                public int compare(Object abc, Object xyz) {
                    OrderDetails x = (OrderDetails) abc;
                    OrderDetails y = (OrderDetails) xyz;
                    return x.lastName.compareTo(y.lastName);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("id")) {
            GlobalVar.studentList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.studentId.compareTo(xyz.studentId);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("custom1")) {
            GlobalVar.studentList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.custom1.compareTo(xyz.custom1);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("custom2")) {
            GlobalVar.studentList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.custom2.compareTo(xyz.custom2);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("grade")) {
            GlobalVar.studentList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    // The arguments are swapped so the highest grade comes first.
                    return Double.compare(xyz.grade, abc.grade);
                }
            });
        } else if (GlobalVar.currentClass.sortOrder.equals("advisor")) {
            GlobalVar.studentList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.advisor.compareTo(xyz.advisor);
                }
            });
        } else if (GlobalVar.attendanceList.size() > 0) {
            // sort by each student's entry on the latest attendance day
            for (int i = 0; i < GlobalVar.studentList.size(); i++) {
                int row = i;
                // Only the last entry of attendanceList is used. A student with no record there
                // gets an empty key and sorts before the others.
                List<List<String>> cells = GlobalVar.attendanceList.get(GlobalVar.attendanceList.size() - 1).records.stream().filter(list -> matchesStudentRecord(row, list)).collect(Collectors.toList());
                String mark = "";
                if (cells.size() > 0) mark = cells.get(0).get(1);
                GlobalVar.studentList.get(i).sortKey = mark;
            }
            GlobalVar.studentList.sort(new Comparator<OrderDetails>() {
                @Override
                public int compare(OrderDetails abc, OrderDetails xyz) {
                    return abc.sortKey.compareTo(xyz.sortKey);
                }
            });
        } else {
            Collections.sort(GlobalVar.studentList, new Comparator() {
                @Override
                public int compare(Object abc, Object xyz) {
                    OrderDetails x = (OrderDetails) abc;
                    OrderDetails y = (OrderDetails) xyz;
                    return x.lastName.compareTo(y.lastName);
                }
            });
        }
    }
}
