package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.BaseActivity;
import compat.ColorResolver;
import models.ClassDataHelper;
import models.GradeCalculator;
import models.Order;
import models.TagGroup;

public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {
    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    public LinearLayout buttonBar;
    public LinearLayout contentRow;
    public LinearLayout assignmentPanel;
    public LinearLayout assignmentSidePanel;
    public LinearLayout assignmentSortButton;
    public boolean attendanceMode;
    public ImageView bannerImage;
    public LinearLayout gradeContainer;
    public LinearLayout gridContainer;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public LinearLayout attendancePanel;
    public DatabaseReference databaseReference;
    public DatabaseReference classRootRef;
    public boolean attendanceMode2;
    public ValueEventListener assignmentListener;
    public ValueEventListener assignmentListener2;
    public ValueEventListener assignmentListener3;
    public ValueEventListener settingsListener;
    public Calendar calendar;
    public Gmail gmailService;
    public AppHelper helper;
    public boolean isLoaded;
    public int selectedIndex;
    public GoogleSignInAccount account;
    public LinearLayout headerContainer;
    public boolean docsInstalled;
    public LinearLayout photosContainer;
    public float scale;
    public SharedPreferences prefs;
    public String emailSubject;
    public String attendanceType;
    public int classCount;
    public ImageView logoView;
    public String deviceType;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public int textSize = 14;
    public String market = "";
    public int sortMode = 0;
    public boolean isSyncing = false;
    public final int rowCount;
    public boolean emailStudents;
    public boolean autoComment;
    public String classId;
    public int[] iCounts;
    public int[] colPositions;
    public int[] columnWidths;
    public final TextView[] nameViews;
    public final TextView[] columnIndicators;
    public ImageView[] iconViews;
    public ImageView[] indicatorArray;
    public LinearLayout[] attendanceRows;
    public LinearLayout[][] cellContainers;
    public LinearLayout[][] highlightArray;
    public TextView[][] cellViews;
    public LinearLayout[][] cellLayouts2;
    public TextView[][] cellLabels;
    public LinearLayout[] studentRows;
    public TextView[] labelViews;
    public LinearLayout[] rowLayouts;
    public final HttpTransport httpTransport;
    public final JsonFactory jsonFactory;
    public int indColumn;
    public GlobalVar globals;
    public boolean isReady;
    public boolean isSwiping;
    public MaterialButtonToggleGroup.OnButtonCheckedListener toggleListener;
    public View.OnClickListener onCellClick;
    public View.OnClickListener addCommentListener;

    public void handMenuPopup(View v) {
        // Tags of the random-call icons are offset by 3000
        int position = (int) v.getTag() - 3000;
        PopupMenu popupMenu = new PopupMenu(TeacherAidePro.this, v);
        popupMenu.getMenu().add(0, 0, 0, getString(2131886283));
        // Only one of ids 1 and 2 is ever added. Id 1 (un-mark) appears when the student is
        // already called, and id 2 (mark) when not. Id 0 is always present.
        if (attendanceMode) {
            if (GlobalVar.randomCalled.calledIds.contains(GlobalVar.studentList.get(position).id)) {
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
                            if (!GlobalVar.randomCalled.calledIds.contains(GlobalVar.studentList.get(position).id)) {
                                GlobalVar.randomCalled.calledIds.add(GlobalVar.studentList.get(position).id);
                                // A student counts as called when a child keyed by their id exists
                                // under randomCalled/<classId>. loadRandomCalled reads only the
                                // keys, so the stored "c" value is never read back.
                                database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.settings.currentClass).id + "/" + GlobalVar.studentList.get(position).id).setValue("c");
                                updateDayIndicators();
                            }
                        }
                        showStudentPhotoDialog(GlobalVar.studentList.get(position).firstName, GlobalVar.studentList.get(position).lastName, GlobalVar.studentList.get(position).id);
                        break;
                    }
                    case 1: {
                        // The local set, the indicator colour and the database entry must change
                        // together, or the icon and the stored state disagree.
                        GlobalVar.randomCalled.calledIds.remove(GlobalVar.studentList.get(position).id);
                        indicatorArray[position].setColorFilter(Color.rgb(24, 128, 17), PorterDuff.Mode.MULTIPLY);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.settings.currentClass).id + "/" + GlobalVar.studentList.get(position).id).removeValue();
                        break;
                    }
                    case 2: {
                        GlobalVar.randomCalled.calledIds.add(GlobalVar.studentList.get(position).id);
                        indicatorArray[position].setColorFilter(ColorResolver.getColor(TeacherAidePro.this, 2131099761), PorterDuff.Mode.MULTIPLY);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.settings.currentClass).id + "/" + GlobalVar.studentList.get(position).id).setValue("c");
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
        return sampledAssignments.get(0).equals(GlobalVar.studentList.get(c).id);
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
                        // subscriptionStatus is 0 or more. Otherwise the subscription prompt is
                        // shown.
                        if (autoSave || isBusy || GlobalVar.subscriptionStatus >= 0) {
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
        String date = helper.formatMonthName(this, GlobalVar.attendanceDays.get(dayPosition).date)
                + "_" + helper.formatDayOfMonth(this, GlobalVar.attendanceDays.get(dayPosition).date);
        // Each "*!" in the class name becomes a comma, then \ / ? : " * > < | are stripped so the
        // name is usable as a file name. For example, "Bio/Lab*!A" becomes "BioLab,A".
        String fileName = GlobalVar.classList.get(GlobalVar.settings.currentClass).name.replace("*!", ",").replaceAll("[\\\\/?:\"*><|]", "") + "_" + date + "_" + "Attendance_Report.pdf";
        WebView webView = new WebView(TeacherAidePro.this);
        // The WebView is never attached to a window, so it is laid out by hand at 1000 x 1400.
        // That height is the one-page limit used below.
        webView.layout(0, 0, 1000, 1400);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        String customHtml = buildReportHtml(GlobalVar.settings.currentClass, dayPosition);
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
                                        public void onExported(String path) {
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
                                        public void onFailed() {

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
        int size = (GlobalVar.classList.get(GlobalVar.settings.currentClass).categories.size());
        // tmpStr (labels) and tmpStr2 (stored values) are parallel arrays of size + 6. Index 0
        // opens the grade dialog, 1 is max points, 2 is "0", 3 to size+2 are the category names,
        // and the last three are MISSING, ABSENT and EXEMPT. For example, with 2 categories,
        // MISSING is at index 5.
        final String[] tmpStr = new String[size + 6];
        final String[] tmpStr2 = new String[size + 6];
        tmpStr[0] = getString(2131886383);
        tmpStr[1] = getString(2131886810);
        tmpStr[2] = getString(2131887524);
        tmpStr2[0] = "";
        // The cast truncates the maximum points, so 9.5 is written as "9".
        tmpStr2[1] = "" + (int) GlobalVar.assignmentList.get(assignPosition).maxPoints;
        tmpStr2[2] = "0";
        for (int i = 0; i < size; ++i) {
            tmpStr[i + 3] = (GlobalVar.classList.get(GlobalVar.settings.currentClass).categories.get(i)).name;
            tmpStr2[i + 3] = GlobalVar.classList.get(GlobalVar.settings.currentClass).categories.get(i).name;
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

                DatabaseReference dr = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.settings.currentClass).id + "/assignmentList/" + GlobalVar.assignmentList.get(assignPosition).id + "/data");

                Map<String, Object> myMap = new HashMap<>();

                // Only students without a score yet receive the chosen value
                for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
                    // cellViews is indexed [student][column]. An existing score in a cell is never
                    // overwritten.
                    if (cellViews[i][assignPosition].getText().toString().equals("")) {
                        myMap.put(GlobalVar.studentList.get(i).id, tmpStr2[item]);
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


        DatabaseReference dr = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(pos).id + "/assignmentList");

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

                        showAssignmentImportList((sampledAssignments));
                    } else {
                        showAlert(getString(2131886126), getString(2131886893));
                    }
                }
            }
        });


    }

    public void updateScoreLabels() {

        GradeCalculator graderHelper = new GradeCalculator();


        if (GlobalVar.assignmentList.size() > 0) {
            for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
                int graded = 0;
                for (int j = 0; j < GlobalVar.assignmentList.size(); ++j) {

                    // Counts the cells whose text equals either of these two strings. The count is
                    // stored per student in columnWidths and shown first in the label.
                    if (cellViews[i][j].getText().toString().equals(getString(2131886848)) || cellViews[i][j].getText().toString().equals(getString(2131886085)))
                    {
                        graded += 1;
                    }

                }

                columnWidths[i] = graded;
                // An average of -1 means there is no average, so "N/A" is shown instead of a
                // percentage.
                if (GlobalVar.studentList.get(i).average == -1) {
                    columnIndicators[i].setText(columnWidths[i] + "  N/A ");
                } else {
                    if ((GlobalVar.classList.get(GlobalVar.settings.currentClass).showLetterGrade)) {
                        columnIndicators[i].setText(columnWidths[i] + "  " + formatNumber((float) GlobalVar.studentList.get(i).average) + "%  " + graderHelper.getLetterGrade(GlobalVar.studentList.get(i).average) + " ");
                    } else {
                        columnIndicators[i].setText(columnWidths[i] + "  " + formatNumber((float) GlobalVar.studentList.get(i).average) + "% ");
                    }

                }
            }
        } else {
            // With no assignments, every student's label reads "N/A".
            for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
                columnIndicators[i].setText("    N/A ");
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
            displayDateHeaders();
            displayScoreData();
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
            if (GlobalVar.settings.currentClass < 0) {
                assignmentSortButton.setVisibility(View.INVISIBLE);
            } else {
                if (GlobalVar.classList.get(GlobalVar.settings.currentClass).categoryWeighting) {
                    assignmentSortButton.setVisibility(View.VISIBLE);
                } else {
                    assignmentSortButton.setVisibility(View.INVISIBLE);
                }
            }
            refreshHeader();
            refreshGrid();
            displaySummaryData();
            displayAssignmentData();
            updateScoreLabels();
            if (isReady) {
                scrollToEnd();
                isReady = false;
            }
        }
    }

    public void loadRandomCalled(final boolean setRandom) {


        DatabaseReference dr = database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.settings.currentClass).id);
        dr.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {

            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The set is recreated on every load, so ids from an earlier class never carry
                // over.
                GlobalVar.randomCalled = new TagGroup(GlobalVar.classList.get(GlobalVar.settings.currentClass).id);

                if (snapshot.exists()) {
                    for (DataSnapshot snapshot2 : snapshot.getChildren()) {
                        GlobalVar.randomCalled.calledIds.add(snapshot2.getKey());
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

        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            String s;
            int x = 0;
            int y = 0;

            for (int j = 0; j < GlobalVar.attendanceDays.size(); ++j) {

                // Cell text is trimmed before comparing, so padded codes still match.
                s = cellViews[i][j].getText().toString().trim();

                // An empty code turns off both its count and its part of the label.
                if (!GlobalVar.settings.countCode.equals("")) {
                    if (s.equals(GlobalVar.settings.countCode)) {
                        x += 1;
                    }

                }
                if (!GlobalVar.settings.secondCountCode.equals("")) {
                    if (s.equals(GlobalVar.settings.secondCountCode)) {
                        y += 1;
                    }
                }
            }
            colPositions[i] = y;
            iCounts[i] = x;
            // iCounts holds the first code's count and colPositions the second's. For example,
            // codes "A" and "T" with counts 3 and 1 give "A 3  T 1 ".
            String row = "";
            if (!GlobalVar.settings.countCode.equals("")) {
                row += GlobalVar.settings.countCode + " " + iCounts[i];
            }

            if (!GlobalVar.settings.secondCountCode.equals("")) {
                row += "  " + GlobalVar.settings.secondCountCode + " " + colPositions[i] + " ";
            } else {
                row += " ";
            }

            columnIndicators[i].setText(row);
        }

    }

    public void refreshGrid() {

        // A view can have only one parent. Clearing the container and each row first lets the same
        // views be added again without an IllegalStateException.
        gridContainer.removeAllViews();
        int size = 0;
        if (attendanceMode2) {
            size = GlobalVar.attendanceDays.size();
        } else {
            size = GlobalVar.assignmentList.size();
        }

        for (int i = 0; i < GlobalVar.studentList.size(); ++i) {
            rowLayouts[i].removeAllViews();
            rowLayouts[i].setPadding(0, 0, 0, 0);
            // With reverseOrder, the last column comes first. The cellContainers must hold at
            // least studentList.size() rows and size columns.
            if (GlobalVar.settings.reverseOrder) {
                for (int j = size - 1; j > -1; j--) {
                    rowLayouts[i].addView(cellContainers[i][j]);
                }
            } else {
                for (int j = 0; j < size; ++j) {
                    rowLayouts[i].addView(cellContainers[i][j]);
                }
            }
            gridContainer.addView(rowLayouts[i]);
        }
    }

    public void listenStudents() {

        // The previous persistent listener is removed before the reference is replaced. Otherwise
        // changes to an earlier class's students would keep triggering reloads.
        if (classRootRef != null && assignmentListener2 != null) {
            classRootRef.removeEventListener(assignmentListener2);
        }

        classRootRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.settings.currentClass).id + "/studentList");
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

                refreshStudentData();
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
            size = GlobalVar.attendanceDays.size();
        } else {
            size = GlobalVar.assignmentList.size();
        }

        if (GlobalVar.settings.reverseOrder) {

            for (int i = size - 1; i > -1; --i) {
                headerContainer.addView(studentRows[i]);

            }
        } else {
            for (int i = 0; i < size; ++i) {
                headerContainer.addView(studentRows[i]);

            }
        }
    }
}
