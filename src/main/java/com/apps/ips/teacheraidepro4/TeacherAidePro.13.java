package com.apps.ips.teacheraidepro4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import base.BaseActivity;
import compat.ColorResolver;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import models.AbsenceRecord;
import models.Discount;
import models.Order;
import models.QuickNote;

@SuppressWarnings({"NullableProblems", "rawtypes"})
public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {
    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send",};
    public GlobalVar globals;
    public Calendar calendar;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public float scale;
    public String market = "", deviceType, semesterId, classId;
    public boolean classroomReady, docsInstalled, includeExcused, attendanceMode, isSeatLocked, hasGrades;
    public Toolbar toolbar;
    public int sortMode = 0, selectedIndex, textSize = 14;
    public LinearLayout buttonBar, attendanceLayout;
    public MaterialButton semesterButton;
    public ImageView logoView;
    public TextView classNameView;
    public FloatingActionButton fab;
    public Vibrator vibrator;
    public String accountName, accountEmail, attendanceType;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public GoogleSignInAccount account;
    public final HttpTransport httpTransport;
    public final JsonFactory jsonFactory;
    public GoogleAccountCredential gmailCredential;
    public Gmail gmailService;
    public boolean isBusy = false;
    public boolean isConnecting = false;
    public boolean gmailEnabled;
    public ValueEventListener attendanceListener;
    public GoogleAccountCredential credential;
    public Classroom classroomService;
    public List assignments;
    public TextView[][] cellViews;  // The grade table.
    public TextView[] columnLabels2;
    public TextView[] countViews2;
    public final int columnCount2; // # of column in assignment table.
    public final TextView[] headerViews;
    public boolean isReady;
    public View.OnClickListener studentClickListener;
    public View.OnClickListener cellClickListener;
    public View.OnLongClickListener cellLongClickListener;
    public View.OnClickListener headerClickListener;

    // Vibrates for 40 ms, but only while isSeatLocked is true; otherwise this does nothing.
    public void vibrateIfEnabled() {
        if (isSeatLocked)
            vibrator.vibrate(40);
    }

    public void saveAttendanceCodes() {
        String codes = prefs.getString("defaultAttendanceSymbols", getString(R.string.codesDefault));
        String codeText = prefs.getString("defaultAttendanceText", getString(R.string.codeNamesDefault));
        String[] codesList = codes.split(",");
        String[] codeTextList = codeText.split(",");

        String[] colorList = new String[18];
        colorList[0] = Integer.toHexString(Color.rgb(177, 65, 67)); //  Dark red
        colorList[1] = Integer.toHexString(Color.rgb(255, 122, 122));  // Light red
        colorList[2] = "ffE91E63"; // Pink
        colorList[3] = "ffFF5722"; // Deep Orange
        colorList[4] = "ffFF9800"; // Orange
        colorList[5] = "ffFFC107"; // Amber
        colorList[6] = "ffCDDC39"; // Lime
        colorList[7] = "ff8BC34A"; // Light Green
        colorList[8] = Integer.toHexString(Color.rgb(61, 142, 37)); // Green
        colorList[9] = "ff009688"; // Teal
        colorList[10] = "ff00BCD4"; // Cyan
        colorList[11] = "ff03A9F4"; // Light Blue
        colorList[12] = "ff2196F3"; // Blue
        colorList[13] = Integer.toHexString(Color.rgb(58, 79, 146)); //Indigo
        colorList[14] = "ff9C27B0"; // Purple
        colorList[15] = "ff673AB7"; // Deep Purple
        colorList[16] = Integer.toHexString(Color.rgb(140, 140, 140)); // Grey
        colorList[17] = Integer.toHexString(Color.rgb(80, 80, 80)); // Dark Grey

        // Each entry picks a palette slot for the code at the same index, so every value used must
        // parse as an integer from 0 to 17. codeTextList must be at least as long as codesList.
        String[] colorListInt = (prefs.getString("attendanceColorInt", " ,8,0,3,1,5,13,16,17,17,17,17,17,")).split(",");

        DatabaseReference attReference = database.getReference("users/" + auth.getUid() + "/settings/attendanceSettings");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        // The stored lists start with a placeholder entry and end with one, so only indexes 1
        // through length-2 are written. Example: " ,8,0,3" splits to four entries and the loop
        // writes indexes 1 and 2.
        for (int j = 0; j < codesList.length - 2; j++) {

            String pushKey = attReference.push().getKey();
            colName = pushKey + "/symbol";
            childUpdates.put(colName, codesList[j + 1]);

            colName = pushKey + "/details";
            childUpdates.put(colName, codeTextList[j + 1]);

            colName = pushKey + "/creationTime";
            // Creation time is stored in seconds, as a double.
            childUpdates.put(colName, System.currentTimeMillis()/1000.);

            colName = pushKey + "/color";
            // Integer.toHexString of an opaque color gives eight digits with "ff" alpha first, and
            // substring(2, 8) keeps RRGGBB. Example: Color.rgb(177, 65, 67) gives "ffb14143",
            // stored as "b14143".
            childUpdates.put(colName, colorList[Integer.parseInt(colorListInt[j + 1])].substring(2, 8));

            // Only codes at odd loop positions get countAsAbsence; the even ones have no such key
            // at all.
            if (j % 2 == 1) {
                colName = pushKey + "/countAsAbsence";
                childUpdates.put(colName, true);
            }
            // childUpdates is not cleared between passes, so each call writes every code added so
            // far under its own push key.
            attReference.updateChildren(childUpdates);

            AbsenceRecord record = new AbsenceRecord(pushKey, codesList[j + 1], codeTextList[j + 1], colorList[Integer.parseInt(colorListInt[j + 1])].substring(2, 8));
                            // The local list gets the same key, symbol, text and color as the
                            // database entry, in the same order.
                            GlobalVar.noteList.add(record);
        }
    }

    public void updateGradeCell(int row, int column) {
        if (GlobalVar.currentClass.darkMode)
            cellViews[row][column].setTextColor(Color.WHITE);
        else
            cellViews[row][column].setTextColor(ColorResolver.getColor(this, R.color.black));
        // Only the first matching row is used; its second element is the text shown in the cell.
        List<List<String>> filtered = GlobalVar.attendanceList.get(column).rows.stream()
                .filter(item -> matchesFirstKey(row, item)).collect(Collectors.toList());
        String totalInColumn = "";
        if (filtered.size() > 0)
            totalInColumn = filtered.get(0).get(1);
        // No matching row and an empty value are both shown as a blank cell.
        if (totalInColumn.equals("")) { // There is no data in this cell.
            cellViews[row][column].setText("");
            // The drawable is set first so that the color filter below applies to this new
            // background.
            cellViews[row][column].setBackgroundResource(R.drawable.rounded_corner_underline);
            // Set color
            if (GlobalVar.currentClass.darkMode) {
                // The mask drops alpha and %06X pads to six hex digits. Example: Color.rgb(180,
                // 180, 180) becomes "#B4B4B4".
                String hexColor = String.format("#%06X", (Color.rgb(180, 180, 180) & 0x00FFFFFF));
                cellViews[row][column].getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            } else {
                String hexColor = String.format("#%06X", (ColorResolver.getColor(this, R.color.white) & 0x00FFFFFF));
                cellViews[row][column].getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            cellViews[row][column].setText(totalInColumn);
            cellViews[row][column].setBackgroundResource(R.drawable.rounded_corner_underline);
            // Set color
            if (GlobalVar.currentClass.darkMode) {
                String symbol = totalInColumn;
                // The symbol is matched against noteList. If nothing matches, the new background
                // keeps no color filter.
                List<AbsenceRecord> filteredList = GlobalVar.noteList.stream().filter(item -> isSameStudent(symbol, item)).collect(Collectors.toList());
                if (filteredList.size() > 0){
                    cellViews[row][column].getBackground().setColorFilter(Color.parseColor("#" + filteredList.get(0).color), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                // Multiplying by white leaves the drawable's own colors as they are.
                String hexColor = String.format("#%06X", (ColorResolver.getColor(this, R.color.white) & 0x00FFFFFF));
                cellViews[row][column].getBackground().setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void loadExpireDate() {

        final DatabaseReference expireDate;
        expireDate = database.getReference("users/" + auth.getUid() + "/" + "expireDate");
        expireDate.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // With no stored value, the expiry is set 30 days ahead in seconds (30 * 86400 =
                // 2,592,000 s), and the day count is 30.
                if (!snapshot.exists() ) {
                    GlobalVar.selectedClass = 30;
                    database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/" + "expireDate").setValue(System.currentTimeMillis() / 1000 + 30 * 86400);
                    GlobalVar.lastSync = System.currentTimeMillis() / 1000 + 30 * 86400;
                } else {
                    // Parsing via toString accepts the value whether the database returns it as a
                    // long or a double.
                    double expireDateFB = Double.parseDouble(snapshot.getValue().toString());
                    GlobalVar.lastSync = (long) expireDateFB;
                    // Convert milliseconds to Days
                    int daysToExpire = (int) ((expireDateFB * 1000 - System.currentTimeMillis()) / 86400000.0);
                    GlobalVar.selectedClass = daysToExpire;
                    // A past expiry above this threshold is rewritten to the threshold, and the
                    // day count becomes the negative number of days since it. lastSync still holds
                    // the value that was read.
                    if (daysToExpire < 0 && expireDateFB > 946713600) { // =  1/1/2000
                        GlobalVar.selectedClass = (int)((946713600000.0 - System.currentTimeMillis()) / 86400000.0);
                        database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/" + "expireDate").setValue(946713600.0);
                    }
                }
                // The menu refresh and loadSettings run only after a successful read; onCancelled
                // skips both.
                invalidateOptionsMenu();
                loadSettings();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void saveGradeSettingPoints() {
        String color1;
        double[] fromList = new double[4];
        String[] colorList = new String[4];

        // The thresholds run from high to low, each paired with the color at the same index.
        fromList[0] = 85;
        fromList[1] = 70;
        fromList[2] = 60;
        fromList[3] = 40;
        colorList[0] =  Integer.toHexString(Color.rgb(61, 142, 37));
        colorList[1] =  Integer.toHexString(Color.rgb(170, 180, 43));
        colorList[2] =  Integer.toHexString(Color.rgb(255, 193, 0));
        colorList[3] =  Integer.toHexString(Color.rgb(255, 152, 0));

        DatabaseReference attReference = database.getReference("users/" + auth.getUid() + "/settings/gradeSettingPoints");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        for (int j = 0; j < 4; j++) {
            String pushKey = attReference.push().getKey();

        colName = pushKey + "/points";
        childUpdates.put(colName, fromList[j]);
        colName = pushKey + "/color";
        childUpdates.put(colName, colorList[j].substring(2, 8));

            // The local entry gets "#RRGGBB", while the database gets the same six digits without
            // "#".
            color1 = "#" + colorList[j].substring(2, 8);
            Discount discount = new Discount(pushKey, fromList[j], color1);
            GlobalVar.reportList.add(discount);
        }
        // All four entries go out in one write after the loop.
        attReference.updateChildren(childUpdates);
    }

    public void setupAccountServices() {
        account = GoogleSignIn.getLastSignedInAccount(this);
        // With no signed-in account, neither service nor either flag is changed.
        if (account != null) {
            if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/gmail.send"))) {
                accountEmail = account.getEmail();
                // gmailCredential must already exist here; it is not created in this method.
                gmailCredential.setSelectedAccountName(account.getEmail());
                gmailService = new Gmail.Builder(httpTransport, jsonFactory, gmailCredential).setApplicationName(getString(R.string.diagGoogleClass)).build();
                gmailEnabled = true;
            } else { // Cannot send email yet. Need permission
                gmailEnabled = false;
            }
            // The Classroom service is built only when every one of these scopes is granted.
            if (GoogleSignIn.hasPermissions(account, new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly")
                    , new Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.emails"),
                    new Scope("https://www.googleapis.com/auth/classroom.profile.photos"),
                    new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.students"),
                    new Scope("https://www.googleapis.com/auth/classroom.coursework.me"),
                    new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"))) {
                // Initialize credentials and service object.
                credential.setSelectedAccountName(account.getEmail());
                classroomService = new Classroom.Builder(
                        httpTransport, jsonFactory, credential)
                        .setApplicationName(getString(R.string.diagGoogleClass)).build();
            } else {
                // Without all the scopes, the service is cleared and the credential is rebuilt
                // from CLASSROOM_SCOPES with exponential backoff.
                classroomService = null;
                // Initialize credentials and service object.
                credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(CLASSROOM_SCOPES))
                        .setBackOff(new ExponentialBackOff());
            }
        }
    }

    public void saveGradeScale(String key) {
        // This needs a locale string of at least two characters; only its language prefix is
        // compared.
        String locPart = (""+ getResources().getConfiguration().locale).substring(0, 2);
        String[] percentList;
        if (locPart.equals("es")) // Spanish version
            percentList = " ,Excelente,90,Muy Bien,80,Bien,70,Regular,60,Suficiente,50,Reprobado,0, ".split(",");
        else if (locPart.equals("pt")) // Portuguese version
            percentList = " ,Excelente,90,Bom,70,Aceptable,50,Suficiente,30,Deficiente,0, ".split(",");
        else if (locPart.equals("fr")) // French version
            percentList = " ,Très Bien,80,Bien,70,Assez Bien,60,Passable,50,Ajourné,0, ".split(",");
        else
            percentList = " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ".split(",");

        DatabaseReference attReference = database.getReference("users/" + auth.getUid()
                + "/classList/" + key + "/gradeScale");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        // (length - 2) / 2 is the pair count. Example: the default list has 28 entries, giving 13
        // grades.
        for (int j = 0; j < (percentList.length - 2) / 2; j++) {

            String pushKey = attReference.push().getKey();

            colName = pushKey + "/title" ;
            childUpdates.put(colName, percentList[2 * j + 1]);
            colName = pushKey + "/percent";
            // Every percent entry must parse as a number, or this throws NumberFormatException.
            childUpdates.put(colName, Double.parseDouble(percentList[2 * j + 2]));

        }
        attReference.updateChildren(childUpdates);
    }

    public void openAssignment(int j) {
        Intent intent = new Intent(this, ViewAssignment.class);
        intent.putExtra("currentAssignment", j);
        intent.putExtra("deviceType", deviceType);
        intent.putExtra("market", market);
        intent.putExtra("scale", scale);
        startActivity(intent);
    }

    public void randomOptions(View v) {
        PopupMenu pm = new PopupMenu(this, v);
        if (attendanceMode) // Clear "has been called"
            pm.getMenu().add(0, 0,0, getString(R.string.callCodeClearTitle));
        pm.getMenu().add(0, 1,0, getString(R.string.settings));
        pm.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0) { resetRandomCalled(); }
            if (item.getItemId() == 1) {
                Intent intent = new Intent(TeacherAidePro.this, SettingsRandomOptions.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("market", market);
                startActivity(intent);
            }
            return true;
        });
        pm.show();
    }

    public void checkDocsInstalled() {
        // classroomReady is reset on every check, whatever the outcome.
        classroomReady = false;
        docsInstalled = false;
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
            docsInstalled = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public void saveQuickNotes() {

        String pushKey;
        String key5 = prefs.getString("positiveNotes", getString(R.string.quickNotesDefaultPositive));
        String key6 = prefs.getString("negativeNotes", getString(R.string.quickNotesDefaultNegative));
        String[] notes1 = key5.split(",");
        String[] notes2 = key6.split(",");

        DatabaseReference attReference = database.getReference("users/" + auth.getUid() + "/settings/quickNotes");
        Map<String, Object> childUpdates = new HashMap<>();
        String colName;

        // Same padding convention as the attendance codes: the first and last split entries are
        // skipped.
        for (int j = 0; j < notes1.length - 2; j++) {

            pushKey = attReference.push().getKey();

            colName = pushKey + "/note";
            childUpdates.put(colName, notes1[j + 1]);
            colName = pushKey + "/type";
            childUpdates.put(colName, "P");

            QuickNote note = new QuickNote(pushKey, notes1[j + 1], "P");
            // Positive notes go to pdfList and negative notes to pendingList, while the database
            // keeps both under one node, told apart by type.
            GlobalVar.pdfList.add(note);
        }

        for (int j = 0; j < notes2.length - 2; j++) {

            pushKey = attReference.push().getKey();

            colName = pushKey + "/note";
            childUpdates.put(colName, notes2[j + 1]);
            colName = pushKey + "/type";
            childUpdates.put(colName, "N");

            QuickNote note = new QuickNote(pushKey, notes2[j + 1], "N");
            GlobalVar.pendingList.add(note);
        }
        // Both lists are saved in a single write.
        attReference.updateChildren(childUpdates);
    }

    // Select class
    public void selectClassPopup(final View v) {
        PopupMenu pm = new PopupMenu(this, v);
        for (int j = 0; j < GlobalVar.classList.size(); j++) {
            // The item id is the index into classList, so the list must not change between showing
            // the menu and the click.
            pm.getMenu().add(0, j,0, GlobalVar.classList.get(j).description);
        }
        pm.setOnMenuItemClickListener(item -> {
            fab.show();
            GlobalVar.currentClass.classIndex = item.getItemId();
            classId = GlobalVar.classList.get(item.getItemId()).name;
            prefsEditor.putString("savedClassId", classId);
            // commit() writes synchronously, so the saved id is on disk before the students are
            // reloaded.
            prefsEditor.commit();
            invalidateOptionsMenu();
            classNameView.setText(GlobalVar.classList.get(item.getItemId()).description);
            isReady = true;
            listenStudents();
            return true;
        });
        pm.show();
    }

    // Select Semester
    public void selectSemesterPopup(final View v) {
        PopupMenu pm = new PopupMenu(this, v);
        for (int j = 0; j < GlobalVar.studentList.size(); j++) {
            // The item id is the index into studentList, which supplies the semester label and id.
            pm.getMenu().add(0, j,0, GlobalVar.studentList.get(j).label);
        }
        pm.setOnMenuItemClickListener(item -> {
            fab.show();
            GlobalVar.currentClass.semesterIndex = item.getItemId();
            semesterId = GlobalVar.studentList.get(item.getItemId()).id;
            prefsEditor.putString("savedSemesterId", semesterId);
            prefsEditor.commit();
            semesterButton.setText(GlobalVar.studentList.get(item.getItemId()).label);
            invalidateOptionsMenu();
            isReady = true;
            loadClassList();
            return true;
        });
        pm.show();
    }

    public void showSortAssignmentMenu(View v) {
        PopupMenu showAssignmentPopupMenu = new PopupMenu(this, v);
        String[] showAsTitles = {getString(R.string.showByDate), getString(R.string.showByCategory)};
        for (int j = 0; j < 2; j++)
            showAssignmentPopupMenu.getMenu().add(0, j,0,  showAsTitles[j]);
        // The items were added to group 0, so disabling group -1 leaves them enabled.
        showAssignmentPopupMenu.getMenu().setGroupEnabled(-1, false);
        showAssignmentPopupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 0)
                GlobalVar.currentClass.sortOption = "date";
             else
                GlobalVar.currentClass.sortOption = "category";
            // The choice is saved before sorting, so it persists even if the sort throws.
            prefsEditor.putString("sortAssignmentOption", GlobalVar.currentClass.sortOption);
            prefsEditor.commit();
            if (GlobalVar.currentClass.sortOption.equals("date")) {
                Collections.sort(GlobalVar.seatingList, new Comparator<Order>() {
                    // Orders with a null date make compareTo throw.
                    int compareByDate(Order p1, Order p2) { return p1.date.compareTo(p2.date); }
                    @Override public int compare(Order p1, Order p2) { return compareByDate(p1, p2); } }
                );
            } else {
                // Collections.sort is stable, so orders in the same category keep their previous
                // relative order.
                Collections.sort(GlobalVar.seatingList, new Comparator<Order>() {
                    int compareByCategory(Order p1, Order p2) { return p1.category.compareTo(p2.category); }
                    @Override public int compare(Order p1, Order p2) { return compareByCategory(p1, p2); } }
                );
            }
            refreshLayoutsForMode();
            return true;
        });
        showAssignmentPopupMenu.show();
    }
 }
