package com.apps.ips.teacheraidepro4;

import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import models.AbsenceRecord;
import models.Contact;
import models.Discount;
import models.QuickNote;
import models.Rating;

/**
 * Screen class that loads user settings from Firebase into GlobalVar and then loads either the
 * class list or the students, depending on whether semesters exist.
 */
public class TeacherAidePro extends g.b_2 implements TextToSpeech.OnInitListener {

    public static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.send"};
    public int columnIndex;
    public int rowCount, cellCount;
    public GlobalVar globals;
    public Toolbar toolbar;
    public String courseWorkId, classId;
    public String accountName;
    public float scale;
    public final int columnCount;
    public Calendar calendar;
    public boolean isLoaded;
    public SharedPreferences prefs;
    public TextView classNameView;
    public MaterialButton semesterButton;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public DatabaseReference databaseReference;
    public ValueEventListener classListener, assignmentListener, attendanceListener;
    public boolean autoSave = false;
    public int selectedIndex;
    public String decimalSeparator, deviceType;
    public ValueEventListener studentListener;
    public int baseOffset, baseTextSize;
    public boolean isBusy = false;
    public boolean includeExcused;
    public int textSize = 14;
    public TextToSpeech tts;
    public boolean attendanceMode, isListLoaded;
    public boolean hasGrades;
    public int sortMode = 0;
    public String market = "";
    public boolean isSendingMail, autoSend;
    public ImageView logoView;
    public boolean emailEnabled, emailStudents;
    public String emailSubject;
    public com.apps.ips.teacheraidepro4.DatePickerFragment helper;
    public final TextView[] headerViews;
    public boolean isSyncing = false;
    public boolean isReady;
    public String attendanceType;
    public View.OnClickListener menuClickListener, itemClickListener;

    /**
     * Re-reads local preferences and (re)attaches a single value listener on users/<uid>/settings.
     * It may be called repeatedly.
     */
    public void loadSettings() {
        // The old listener has to be detached before databaseReference is reassigned below.
        // Otherwise each call would leave another listener rebuilding the shared lists.
        if (databaseReference != null && classListener != null) {
            databaseReference.removeEventListener(classListener);
        }
        GlobalVar.settings.useColor = prefs.getBoolean("useColor", true);
        GlobalVar.settings.sortOption = prefs.getString("sortOptions", "last");
        GlobalVar.settings.sortAssignmentOption = prefs.getString("sortAssignmentOption", "date");

        // These values come from local preferences and are read synchronously, before the database
        // listener below is attached.
        attendanceMode = prefs.getBoolean("callOneTime", true);
        isListLoaded = prefs.getBoolean("showHands", true);
        autoSend = prefs.getBoolean("randomVoiceEnabled", true);
        isSendingMail = prefs.getBoolean("speakFirstNameOnly", false);
        // The listener path depends on the signed-in uid, so it must be rebuilt after the account
        // changes.
        databaseReference = database.getReference("users/" + auth.getUid() + "/settings");
        classListener = databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every list is replaced rather than appended to, because this callback fires
                // again on each change under settings.
                globals.studentList = new ArrayList<>();
                globals.noteList = new ArrayList<>();
                globals.reportList = new ArrayList<>();
                globals.pdfList = new ArrayList<>();
                globals.pendingList = new ArrayList<>();
                globals.eventList = new ArrayList<>();
                String s;
                if (snapshot.hasChild("showNumbers")) {
                    s = snapshot.child("showNumbers").getValue().toString();
                    // Boolean.valueOf yields true only for "true", ignoring case. Any other stored
                    // text becomes false.
                    GlobalVar.settings.showNumbers = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("showFirstNameFirst")) {
                    s = snapshot.child("showFirstNameFirst").getValue().toString();
                    GlobalVar.settings.showFirstNameFirst = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("secondaryData")) {
                    s = snapshot.child("secondaryData").getValue().toString();
                    GlobalVar.settings.secondaryData = s;
                }
                if (snapshot.hasChild("reverseOrder")) {
                    s = snapshot.child("reverseOrder").getValue().toString();
                    GlobalVar.settings.reverseOrder = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("showComments")) {
                    s = snapshot.child("showComments").getValue().toString();
                    GlobalVar.settings.showComments = Boolean.valueOf(s);
                }
                if (snapshot.hasChild("defaultAttendance")) {
                    s = snapshot.child("defaultAttendance").getValue().toString();
                    GlobalVar.settings.defaultAttendance = s;
                }
                if (snapshot.hasChild("defaultInactiveAttendance")) {
                    s = snapshot.child("defaultInactiveAttendance").getValue().toString();
                    GlobalVar.settings.defaultInactiveAttendance = s;
                }
                if (snapshot.hasChild("custom1Title")) {
                    s = snapshot.child("custom1Title").getValue().toString();
                    GlobalVar.settings.custom1Title = s;
                } else {
                    // A default title is applied only when the key is missing, unlike most
                    // settings here, which keep their previous value.
                    GlobalVar.settings.custom1Title = getString(2131886373);
                }
                if (snapshot.hasChild("custom2Title")) {
                    s = snapshot.child("custom2Title").getValue().toString();
                    GlobalVar.settings.custom2Title = s;
                } else {
                    GlobalVar.settings.custom2Title = getString(2131886374);
                }
                if (snapshot.hasChild("sumAttendance1")) {
                    s = snapshot.child("sumAttendance1").getValue().toString();
                    GlobalVar.settings.sumAttendance1 = s;
                }
                if (snapshot.hasChild("sumAttendance2")) {
                    s = snapshot.child("sumAttendance2").getValue().toString();
                    GlobalVar.settings.sumAttendance2 = s;
                }
                if (snapshot.hasChild("attendanceLongSymbol")) {
                    s = snapshot.child("attendanceLongSymbol").getValue().toString();
                    GlobalVar.settings.attendanceLongSymbol = s;
                }
                String language = getResources().getConfiguration().locale + "";
                // The first two characters of the locale string, e.g. "en_US" gives "en".
                language = language.substring(0, 2);
                if (snapshot.hasChild("atRiskAbsent1")) {
                    s = snapshot.child("atRiskAbsent1").getValue().toString();
                    GlobalVar.settings.atRiskAbsent1 = s;
                } else {
                    // Default symbols are chosen only when the key is absent. Any non-English
                    // locale gets the second set.
                    if (language.equals("en")) {
                        GlobalVar.settings.atRiskAbsent1 = "UA";
                    } else {
                        GlobalVar.settings.atRiskAbsent1 = "AI";
                    }
                }
                if (snapshot.hasChild("atRiskAbsent2")) {
                    s = snapshot.child("atRiskAbsent2").getValue().toString();
                    GlobalVar.settings.atRiskAbsent2 = s;
                }
                if (snapshot.hasChild("atRiskTardy1")) {
                    s = snapshot.child("atRiskTardy1").getValue().toString();
                    GlobalVar.settings.atRiskTardy1 = s;
                } else {
                    if (language.equals("en")) {
                        GlobalVar.settings.atRiskTardy1 = "TU";
                    } else {
                        GlobalVar.settings.atRiskTardy1 = "TI";
                    }
                }
                if (snapshot.hasChild("atRiskTardy2")) {
                    s = snapshot.child("atRiskTardy2").getValue().toString();
                    GlobalVar.settings.atRiskTardy2 = s;
                }
                if (snapshot.hasChild("atRiskTotalAbsence")) {
                    s = snapshot.child("atRiskTotalAbsence").getValue().toString();
                    // A stored value that is not a plain integer makes parseInt throw. A missing
                    // key leaves the previous setting in place.
                    GlobalVar.settings.atRiskTotalAbsence = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskTardyEqualityInt")) {
                    s = snapshot.child("atRiskTardyEqualityInt").getValue().toString();
                    GlobalVar.settings.atRiskTardyEquality = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskMissingAssignmentInt")) {
                    s = snapshot.child("atRiskMissingAssignmentInt").getValue().toString();
                    GlobalVar.settings.atRiskMissingAssignment = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskMissingSymbol1")) {
                    s = snapshot.child("atRiskMissingSymbol1").getValue().toString();
                    GlobalVar.settings.atRiskMissingSymbol1 = s;
                }
                if (snapshot.hasChild("atRiskMissingSymbol2")) {
                    s = snapshot.child("atRiskMissingSymbol2").getValue().toString();
                    GlobalVar.settings.atRiskMissingSymbol2 = s;
                }
                if (snapshot.hasChild("atRiskGradePercentInt")) {
                    s = snapshot.child("atRiskGradePercentInt").getValue().toString();
                    GlobalVar.settings.atRiskGradePercent = Integer.parseInt(s);
                }
                if (snapshot.hasChild("atRiskImprovementNoteInt")) {
                    s = snapshot.child("atRiskImprovementNoteInt").getValue().toString();
                    GlobalVar.settings.atRiskImprovementNote = Integer.parseInt(s);
                }

                // Templates are stored as a comma-separated list; pairs start at index 1
                GlobalVar.settings.template1 = new ArrayList<>();
                if (snapshot.hasChild("template1")) {
                    s = snapshot.child("template1").getValue().toString();
                    String[] names = s.split(",");
                    // Worked example: "x,a,b,c,d,y" splits into 6 parts, and (6 - 2) / 2 = 2 gives
                    // the pairs (a,b) and (c,d). The first and last parts are never read, and with
                    // fewer than 4 parts no pair is added.
                    for (int i = 0; i < (names.length - 2) / 2; i++) {
                        List<String> x = new ArrayList<>();
                        x.add(names[i * 2 + 1]);
                        x.add(names[i * 2 + 2]);
                        GlobalVar.settings.template1.add(x);
                    }
                }
                GlobalVar.settings.template2 = new ArrayList<>();
                if (snapshot.hasChild("template2")) {
                    s = snapshot.child("template2").getValue().toString();
                    String[] names = s.split(",");
                    // Same pairing rule as template1: n parts yield (n - 2) / 2 pairs, taken from
                    // index 1 onward.
                    for (int i = 0; i < (names.length - 2) / 2; i++) {
                        List<String> x = new ArrayList<>();
                        x.add(names[i * 2 + 1]);
                        x.add(names[i * 2 + 2]);
                        GlobalVar.settings.template2.add(x);
                    }
                }

                List<String> keys = new ArrayList<>();
                if (snapshot.hasChild("gradeSettingPoints")) {
                    for (DataSnapshot postSnapshot : snapshot.child("gradeSettingPoints").getChildren()) {
                        String key = postSnapshot.getKey();
                        String nameData = postSnapshot.child("points").getValue().toString();
                        String nameData2 = postSnapshot.child("color").getValue().toString();
                        Double dx = Double.parseDouble(nameData);
                        // Only four grade levels are kept; the rest are removed from the database below
                        if (globals.reportList.size() < 4) {
                            Discount d = new Discount(key, dx, nameData2);
                            globals.reportList.add(d);
                        } else {
                            keys.add(postSnapshot.getKey());
                        }
                    }
                    if (keys.size() > 0) {
                        for (int i = 0; i < keys.size(); i++) {
                            // Removing these children changes the settings node this listener
                            // watches, so onDataChange runs again and then finds at most four
                            // entries.
                            database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/settings/gradeSettingPoints/" + keys.get(i)).removeValue();
                        }
                    }
                    // Sorting happens after trimming and is by points, highest first, so which
                    // four survive does not depend on their points.
                    globals.reportList.sort(new Comparator<Discount>() {
                        @Override
                        public int compare(Discount o1, Discount o2) {
                            return Double.compare(o2.points, o1.points);
                        }
                    });
                }
                if (snapshot.hasChild("attendanceSettings")) {
                    for (DataSnapshot postSnapshot : snapshot.child("attendanceSettings").getChildren()) {
                        // Entries lacking either symbol or color are skipped silently. details is
                        // optional and defaults to "".
                        if (postSnapshot.hasChild("symbol") && postSnapshot.hasChild("color")) {
                            String key = postSnapshot.getKey();
                            String nameData = postSnapshot.child("symbol").getValue().toString();
                            String nameData3 = "";
                            if (postSnapshot.hasChild("details")) {
                                nameData3 = postSnapshot.child("details").getValue().toString();
                            }
                            String nameData2 = postSnapshot.child("color").getValue().toString();
                            // Every entry that has symbol and color must also have creationTime.
                            // The list is then ordered oldest first by that value.
                            Double d1 = Double.valueOf(postSnapshot.child("creationTime").getValue().toString());
                            AbsenceRecord sd = new AbsenceRecord(key, nameData, nameData3, nameData2);
                            sd.creationTime = d1;
                            if (postSnapshot.hasChild("countAsAbsence")) {
                                nameData = postSnapshot.child("countAsAbsence").getValue().toString();
                                sd.countAsAbsence = Boolean.valueOf(nameData);
                            }
                            globals.noteList.add(sd);
                        }
                    }
                    globals.noteList.sort(new Comparator<AbsenceRecord>() {
                        @Override
                        public int compare(AbsenceRecord o1, AbsenceRecord o2) {
                            return Double.compare(o1.creationTime, o2.creationTime);
                        }
                    });
                }
                if (snapshot.hasChild("quickNotes")) {
                    for (DataSnapshot postSnapshot : snapshot.child("quickNotes").getChildren()) {
                        if (postSnapshot.hasChild("note") && postSnapshot.hasChild("type")) {
                            s = postSnapshot.child("note").getValue().toString();
                            String type = postSnapshot.child("type").getValue().toString();
                            QuickNote q = new QuickNote(postSnapshot.getKey(), s, type);
                            // Only type "P" goes to pdfList. Every other type, including unknown
                            // ones, goes to pendingList.
                            if (type.equals("P")) {
                                globals.pdfList.add(q);
                            } else {
                                globals.pendingList.add(q);
                            }
                        }
                    }
                }
                if (snapshot.hasChild("advisors")) {
                    for (DataSnapshot postSnapshot : snapshot.child("advisors").getChildren()) {
                        // Each advisor must have name, phone and email. There is no per-field
                        // check here as there is for quick notes.
                        String nameData = postSnapshot.child("name").getValue().toString();
                        String nameData2 = postSnapshot.child("phone").getValue().toString();
                        String nameData3 = postSnapshot.child("email").getValue().toString();
                        Contact sd = new Contact(postSnapshot.getKey(), nameData);
                        sd.phone = nameData2;
                        sd.email = nameData3;
                        globals.eventList.add(sd);
                    }
                }
                if (snapshot.hasChild("semesterList")) {
                    for (DataSnapshot postSnapshot : snapshot.child("semesterList").getChildren()) {
                        String nameData2 = postSnapshot.getKey();
                        String nameData = postSnapshot.child("title").getValue().toString();
                        Rating sd = new Rating(nameData2, nameData);
                        // creationTime is optional for semesters. Without it, the Rating keeps
                        // whatever default its constructor sets.
                        if (postSnapshot.hasChild("creationTime")) {
                            nameData = postSnapshot.child("creationTime").getValue().toString();
                            sd.creationTime = Double.valueOf(nameData);
                        }
                        globals.studentList.add(sd);
                    }
                }
                if (globals.studentList.size() > 0) {
                    // An out-of-range semester index falls back to the semester matching accountName, else the first
                    if (GlobalVar.settings.semesterIndex < 0 || GlobalVar.settings.semesterIndex >= globals.studentList.size()) {
                        GlobalVar.settings.semesterIndex = 0;
                        for (int i = 0; i < globals.studentList.size(); i++) {
                            if (((Rating) globals.studentList.get(i)).id.equals(accountName)) {
                                GlobalVar.settings.semesterIndex = i;
                            }
                        }
                    }
                    semesterButton.setText(((Rating) globals.studentList.get(GlobalVar.settings.semesterIndex)).title);
                    // This path needs a valid semesterIndex, which the check above guarantees
                    // while studentList is non-empty.
                    loadClassList();
                } else {
                    semesterButton.setVisibility(View.INVISIBLE);
                    classNameView.setVisibility(View.INVISIBLE);
                    globals.classList = new ArrayList<>();
                    // An index of -1 marks "no semester and no class", and students are then
                    // loaded without a class list.
                    GlobalVar.settings.semesterIndex = -1;
                    GlobalVar.settings.classIndex = -1;

                    loadStudents();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Formats a grade with at most one decimal and no trailing zero. With "." as the separator,
     * 1234.56 gives "1,234.6" and 85 gives "85"; with any other separator, the same values give
     * "1.234,6" and "85".
     */
    public String formatNumber(float grade) {
        String str;
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        // Any value other than "." selects comma decimals with dot grouping.
        if (decimalSeparator.equals(".")) {
            otherSymbols.setDecimalSeparator('.');
            otherSymbols.setGroupingSeparator(',');
        } else {
            otherSymbols.setDecimalSeparator(',');
            otherSymbols.setGroupingSeparator('.');
        }
        DecimalFormat formatter = new DecimalFormat("###,###.###", otherSymbols);
        // HALF_UP rounds 0.25 to 0.3, where the default HALF_EVEN would give 0.2.
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(1);
        str = formatter.format(grade);
        return str;
    }
}
