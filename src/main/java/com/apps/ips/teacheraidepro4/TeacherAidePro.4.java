package com.apps.ips.teacheraidepro4;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.services.classroom.Classroom;
import com.google.common.io.BaseEncoding;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import base.BaseActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import models.Assignment;
import models.AttendanceCode;
import models.AttendanceRecord;
import models.ClassDataHelper;
import models.ClassInfo;
import models.DataModel;
import models.GradeCalculator;
import models.Student;

public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {
    public static final String[] gmailScopes = new String[]{"https://www.googleapis.com/auth/gmail.send"};
    public DatabaseReference databaseReference;
    public FirebaseDatabase database;
    public ValueEventListener assignmentListener;
    public ValueEventListener assignmentListener3;
    public LinearLayout gridContainer;
    public LinearLayout[] rowLayouts;
    public TextView[][] cellViews;
    public LinearLayout[][] barLayouts;
    public TextView[][] cellLabels;
    public final TextView[] headerViews;
    public final TextView[] columnLabels;
    public BottomNavigationView bottomNav;
    public LinearLayout assignmentSortButton;
    public String pendingAction;
    public String courseWorkId;
    public String classId;
    public String assignmentId;
    public Classroom classroomService;
    public GlobalVar globals;
    public TextView statusText;
    public int cellWidth;
    public float scale;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public LinearLayout contentLayout;
    public LinearLayout classroomLayout;
    public ImageView logoView;
    public int textSize = 14;
    public FloatingActionButton fab;
    public MaterialButtonToggleGroup modeToggleGroup;
    public Animation slideInAnimation;
    public String deviceType;
    public Animation fadeAnimation;
    public Calendar calendar;
    public int lastIndex;
    public boolean isLoaded;
    public boolean isReady;
    public int classCount;
    public boolean attendanceMode2;
    public String attendanceType;
    public String market = "";
    public int sortMode = 0;
    public boolean isSyncing = false;
    public LinearLayout contentLayout2;
    public LinearLayout gradeLayout;
    public LinearLayout contentRow;
    public SharedPreferences prefs;
    public boolean isInitialized;
    public final int columnCount;
    public DataModel primaryData;
    public DataModel secondaryData;

    public String buildReportHtml(int row, int column) {
        StringBuilder htmlBuilder = new StringBuilder();

        boolean hasMiddleNames = false;
        // The middle-name column appears only if at least one student has a non-empty middle name.
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (!((Student) GlobalVar.termList.get(i)).middleName.equals("")) {
                hasMiddleNames = true;
            }
        }
        // The note column appears only when some entry of this day's record has a non-empty second
        // element.
        boolean hasNotes = false;
        for (int i = 0; i < ((AttendanceRecord) GlobalVar.attendanceList.get(column)).entries.size(); i++) {
            if (!((String) ((List) ((AttendanceRecord) GlobalVar.attendanceList.get(column)).entries.get(i)).get(1)).equals("")) {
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
                if (cellViews[i][column].getText().toString().equals(((AttendanceCode) GlobalVar.noteList.get(j)).code)) {
                    noteCount[j] = noteCount[j] + 1;
                }
            }
        }

        ClassDataHelper classHelper = new ClassDataHelper();
        String displayText = classHelper.formatMonthName(this, ((AttendanceRecord) GlobalVar.attendanceList.get(column)).dateMillis.longValue()) + " " + classHelper.formatDayOfMonth(this, ((AttendanceRecord) GlobalVar.attendanceList.get(column)).dateMillis.longValue());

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
        htmlBuilder.append("<body style='margin:20;'>" + ((ClassInfo) GlobalVar.classList.get(row)).description.replace("*!", ",") + " " + getString(R.string.section2) + ": " + displayText + "<BR><BR>");

        htmlBuilder.append("<TABLE BORDER=\"0\" cellpadding=\"4\" style=\"border-collapse:collapse;\">");
        // In the summary table, the label row and the count row have one column for each code used
        // at least once. The empty end cells carry the rounded corners.
        htmlBuilder.append("<TR><th class=\"roundLeft\" BGCOLOR=\"#0F73C6\"></th>");
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            if (noteCount[i] > 0) {
                htmlBuilder.append("<td style=\"width:50px\" BGCOLOR=\"#0F73C6\">" + "<FONT COLOR = \"FFFFFF\">" + "<FONT SIZE=3>" + ((AttendanceCode) GlobalVar.noteList.get(i)).label + "</TD>");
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
            htmlBuilder.append("<TR " + (i % 2 == 0 ? "BGCOLOR=\"#EBEBEB\"" : "BGCOLOR=\"#F5F5F5\"") + ">" + "<TD>" + "<FONT SIZE=3>" + "&nbsp" + ((Student) GlobalVar.termList.get(i)).lastName + "&nbsp</TD>");
            htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp" + ((Student) GlobalVar.termList.get(i)).firstName + "&nbsp</TD>");
            if (hasMiddleNames) {
                htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp" + ((Student) GlobalVar.termList.get(i)).middleName + "&nbsp</TD>");
            }
            boolean hasAbsence = false;
            for (int j = 0; j < GlobalVar.noteList.size(); j++) {
                // The first code whose text matches the cell wins. hasAbsence stops any further
                // label, so each row gets exactly one status cell.
                if (!hasAbsence && cellViews[i][column].getText().toString().equals(((AttendanceCode) GlobalVar.noteList.get(j)).code)) {
                    htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp" + ((AttendanceCode) GlobalVar.noteList.get(j)).label + "&nbsp</TD>");
                    hasAbsence = true;
                }
            }
            // When no code matches, an empty cell keeps the columns aligned.
            if (!hasAbsence) {
                htmlBuilder.append("<TD>" + "<FONT SIZE=3>" + "&nbsp</TD>");
            }
            if (hasNotes) {
                String lastNote = cellLabels[i][column].getText().toString().trim();
                // The "tap to add" prompt means there is no note, so it prints as a blank cell.
                // Newlines in a note become <BR>.
                if (!lastNote.equals(getString(R.string.tapToAdd))) {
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
     * Menu items depend on the assignment. With no courseWorkId it offers create. If canSync is
     * set it offers sync in both directions, otherwise only sync from Classroom.
     */
    public void showAssignmentMenu(final int assignIndex, final View itemView) {
        PopupMenu menu = new PopupMenu(this, itemView);
        String[] items;
        if (((Assignment) GlobalVar.seatingList.get(assignIndex)).courseWorkId.equals("")) {
            items = new String[3];
            items[0] = getString(R.string.createAssignmentClassroom);
            items[1] = getString(R.string.googleClassroomDialogConnect);
            items[2] = getString(R.string.viewVideo);
        } else {
            if (((Assignment) GlobalVar.seatingList.get(assignIndex)).canSync) {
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
                    if (isNetworkConnectedFor(TeacherAidePro.this)) {
                        pendingAction = "addAssignmentToClassroom";
                        lastIndex = assignIndex;
                        // The Classroom id is taken from the current class at click time, not when
                        // the menu was built.
                        classId = ((ClassInfo) GlobalVar.classList.get(globals.currentClass.index)).classroomId;
                        new CreateAssignmentTask().execute(new String[]{"hi", null, null});
                    } else {
                        showAlert(getString(R.string.noStudentsTitle), getString(R.string.googleClassroomDialogNoInternet));
                    }
                }
                if (menuLabels[item.getItemId()].equals(getString(R.string.syncToClassroom))) {
                    lastIndex = assignIndex;
                    if (isNetworkConnectedFor(TeacherAidePro.this)) {
                        pendingAction = "syncAssignmentToClassroom";
                        // classCount is reset to 0 before every sync.
                        classCount = 0;
                        classId = ((ClassInfo) GlobalVar.classList.get(globals.currentClass.index)).classroomId;
                        courseWorkId = ((Assignment) GlobalVar.seatingList.get(assignIndex)).courseWorkId;
                        new UpdateGradesTask().execute(new String[]{"hi", null, null});
                    } else {
                        showAlert(getString(R.string.noStudentsTitle), getString(R.string.googleClassroomDialogNoInternet));
                    }
                }
                if (menuLabels[item.getItemId()].equals(getString(R.string.syncFromClassroom))) {
                    lastIndex = assignIndex;
                    if (isNetworkConnectedFor(TeacherAidePro.this)) {
                        pendingAction = "syncAssignmentFromClassroom";
                        classCount = 0;
                        // Sync from Classroom also needs the local assignmentId along with the
                        // course and coursework ids.
                        assignmentId = ((Assignment) GlobalVar.seatingList.get(assignIndex)).assignmentId;
                        classId = ((ClassInfo) GlobalVar.classList.get(globals.currentClass.index)).classroomId;
                        courseWorkId = ((Assignment) GlobalVar.seatingList.get(assignIndex)).courseWorkId;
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
     * The class's usesDialog setting chooses between the quick status menu and the score dialog.
     */
    public void handleGradeCellTap(int row, int column) {
        if (!((ClassInfo) GlobalVar.classList.get(globals.currentClass.index)).usesDialog) {
            showStatusMenu(cellViews[row][column], row, column);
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
                        String pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                        // Split into lines, ignoring line breaks inside quoted fields
                        String studentLine[] = pasteData.split("\n(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
                        int studentLines = studentLine.length;
                        // The field count comes from the first line only. Only four-column pastes
                        // are accepted: student ID, first name, middle name and score, read as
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
                            databaseReference3 = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + ((ClassInfo) GlobalVar.classList.get(globals.currentClass.index)).name + "/assignmentList/" + ((Assignment) GlobalVar.seatingList.get(assignment)).assignmentId + "/data");
                            Map<String, Object> taskMap = new HashMap<String, Object>();
                            // The match flag means the first pasted row that matches a student
                            // supplies that student's score. Later matching rows are ignored.
                            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                                boolean match = false;
                                for (int a = 0; a < studentLines; a++) {
                                    if (!match) {
                                        if (!studentData[a][2].isEmpty()) {
                                            studentData[a][2].equals(((Student) GlobalVar.termList.get(i)).middleName);
                                        } else if (((Student) GlobalVar.termList.get(i)).studentId.equals(studentData[a][0])) {
                                            if ((((Student) GlobalVar.termList.get(i)).firstName.equals(studentData[a][1])) && (((Student) GlobalVar.termList.get(i)).middleName.equals(studentData[a][2]))) {
                                                match = true;
                                                GradeCalculator converter = new GradeCalculator();
                                                // The pasted score is converted to its stored form
                                                // before it is written.
                                                String dataString = converter.toStoredValue(TeacherAidePro.this, studentData[a][3]);
                                                Log.e("TAP4", studentData[a][3]);
                                                taskMap.put(((Student) GlobalVar.termList.get(i)).key, dataString);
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
}
