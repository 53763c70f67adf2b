package com.apps.ips.teacheraidepro4;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListCourseWorkResponse;
import com.google.api.services.classroom.model.ListStudentSubmissionsResponse;
import com.google.api.services.classroom.model.StudentSubmission;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javax.mail.MessagingException;
import models.Order;

public class TeacherAidePro extends AppCompatActivity implements TextToSpeech.OnInitListener {

    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    public boolean emailEnabled;
    public boolean includeGradeWarning;
    public LinearLayout bottomLayout;
    public boolean gmailEnabled;
    public int attendanceIndex;
    public int displayWidth;
    public int displayHeight;
    public FirebaseDatabase database;
    public DatabaseReference databaseReference;
    public Query assignmentQuery;
    public ValueEventListener settingsListener;
    public ValueEventListener assignmentListener2;
    public ValueEventListener assignmentListener3;
    public String accountEmail2;
    public ArrayList rows;
    public Calendar calendar;
    public Gmail gmailService;
    public boolean autoSave;
    public int selectedIndex;
    public Classroom classroomService;
    public float scale;
    public LinearLayout contentRoot;
    public String pendingAction;
    // Contains Email Message
    public String classId2;
    // Course WorkIDs For Grade Sync
    public String courseWorkId;
    public String emailSubject;
    public String assignmentId;
    public String lastMessage;
    public TextToSpeech tts;
    public ImageView logoView;
    public String deviceType;
    public boolean isLoaded = false;
    public boolean hasGrades = false;
    public int textSize = 14;
    public String market = "";
    public int sortType = 0;
    public boolean isReady = false;
    public final int buttonHeight;
    public boolean smsStudents;
    public boolean emailStudents;
    public boolean includeExcused;
    public String attendanceType;
    public final TextView[] headerViews;
    public TextView[][] cellViews;
    public LinearLayout[] rowContainers;
    public List assignments;
    public GlobalVar globals;
    public boolean isSyncing;
    public View.OnClickListener cancelClickListener;
    public View.OnClickListener cellClickListener;


    public class AttendanceNotifyTask extends AsyncTask {

        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String dateText;
        public String weekday;
        public String progressPercent = "0";

        public AttendanceNotifyTask() {
        }

        public String sendAttendanceNotifications(String... params) {

            int i;
            // Counts students visited across both passes, whether or not a message is sent.
            int str = 0;
            int activeStudents = 0;

            // Each notified group (students, parents) adds one pass over the student list
            if (emailStudents) activeStudents = globals.termList.size();
            if (includeExcused) activeStudents += globals.termList.size();

            final int dateCol = attendanceIndex;

            DateFormat shortDate = new SimpleDateFormat("d-MMM", Locale.getDefault());
            DateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());

            long msecsdate = globals.attendanceList.get(dateCol).date;
            Date tmpdate = new Date(msecsdate);
            dateText = shortDate.format(tmpdate);
            weekday = dayFormat.format(tmpdate);
            String timeSlot = globals.classList.get(globals.currentClass.selectedIndex).className;


            for (i = 0; i < globals.termList.size(); i++) {

                str++;

                if (globals.termList.get(i).status.equals("active")) {

                    if (gmailEnabled && emailStudents) {

                        // publish progress
                        publishProgress(new String[]{progressPercent = "" + str * 100 / activeStudents});


                        // A student gets mail only when the cell's text for this date is one of
                        // the codes in rows.
                        if (rows.contains(cellViews[i][dateCol].getText().toString())) {


                            int noteIndex = -1;
                            final int p1 = i;
                            final int p2 = dateCol;

                            // Takes the first note whose code equals the cell text. If several
                            // notes share a code, the earlier one wins.
                            Optional<Integer> result2 = IntStream.range(0, globals.noteList.size()).filter(n3 -> matchesCell(p1, p2, n3)).boxed().findFirst();
                            if (result2.isPresent()) {
                                noteIndex = result2.get();
                            }
                            // A code that is in rows but has no matching note sends nothing.
                            if (noteIndex != -1) {

                                validateEmail(globals.termList.get(i).email);

                                if (emailEnabled) {

                                    /* ---------- Compose email ---------- */

                                    classId2 = getString(2131887079) + " " + globals.noteList.get(noteIndex).description + " " + getString(2131886596) +
                                            " " + timeSlot + " " + weekday + ", " + dateText;

                                    emailSubject = getString(2131886226) + globals.termList.get(i).firstName + " " + globals.termList.get(i).lastName;
                                    lastMessage = globals.termList.get(i).email;


                                    try {
                                        sendMessage(gmailService, accountEmail2, createEmail(lastMessage, accountEmail2, emailSubject, classId2));
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    } catch (UserRecoverableAuthIOException e) {
                                        // Starts the consent screen with request code 60. This
                                        // message is not resent here, and the loop moves on to the
                                        // next student.
                                        startActivityForResult(e.getIntent(), 60);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }
                    }
                }
            }

            // Parent notifications
            if (includeExcused) {


                for (i = 0; i < globals.termList.size(); i++) {


                    str++;

                    if (globals.termList.get(i).status.equals("active") && gmailEnabled) {

                        // publish progress
                        publishProgress(new String[]{progressPercent = "" + str * 100 / activeStudents});


                        if (rows.contains(cellViews[i][dateCol].getText().toString())) {

                            // The position of the code in rows is used as the index into noteList,
                            // so the two lists must stay in the same order.
                            int noteIndex = rows.indexOf(cellViews[i][dateCol].getText().toString());

                            String message = globals.termList.get(i).firstName + " " + globals.termList.get(i).lastName + "\n"
                                    + getString(2131887029) + ": " + timeSlot + "\n"
                                    + globals.noteList.get(noteIndex).description + "  " + weekday + ", " + dateText;

                            emailSubject = getString(2131886226) + globals.termList.get(i).firstName + " " + globals.termList.get(i).lastName;

                            // First parent contact
                            if (globals.termList.get(i).parent1Contact.equals("Both") || globals.termList.get(i).parent1Contact.equals("Email")) {
                                validateEmail(globals.termList.get(i).parent1Email);
                                if (emailEnabled) {

                                    lastMessage = globals.termList.get(i).parent1Email;
                                    classId2 = "" + message;

                                    try {
                                        sendMessage(gmailService, accountEmail2, createEmail(lastMessage, accountEmail2, emailSubject, classId2));
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    } catch (UserRecoverableAuthIOException e) {
                                        startActivityForResult(e.getIntent(), 60);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            // Second parent contact
                            if (globals.termList.get(i).parent2Contact.equals("Both") || globals.termList.get(i).parent2Contact.equals("Email")) {

                                validateEmail(globals.termList.get(i).parent2Email);
                                if (emailEnabled) {

                                    lastMessage = globals.termList.get(i).parent2Email;
                                    classId2 = "" + message;

                                    try {
                                        sendMessage(gmailService, accountEmail2, createEmail(lastMessage, accountEmail2, emailSubject, classId2));
                                    } catch (MessagingException e) {
                                        e.printStackTrace();
                                    } catch (UserRecoverableAuthIOException e) {
                                        startActivityForResult(e.getIntent(), 60);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Compares a note code with the text in the grid cell for row p1 and column p2.
         */
        public final boolean matchesCell(int p1, int p2, int n3) {
            return globals.noteList.get(n3).code.equals(cellViews[p1][p2].getText().toString());
        }

        // Opens the SMS screen once the emails have been sent
        public void launchSmsView(String result) {
            progressDialog.dismiss();
            // The dialog is dismissed on every path, but the SMS screen opens only if student or
            // parent SMS is wanted.
            if (smsStudents || includeExcused) {
                Intent smsIntent = new Intent(TeacherAidePro.this, SMSIntentView.class);
                smsIntent.putExtra("scale", scale);
                smsIntent.putExtra("deviceType", deviceType);
                smsIntent.putExtra("smsStudents", smsStudents);
                smsIntent.putExtra("smsParents", includeExcused);
                smsIntent.putExtra("type", attendanceType);
                smsIntent.putExtra("attendanceInt", attendanceIndex);
                smsIntent.putExtra("dateTitle", weekday + ", " + dateText);
                startActivity(smsIntent);
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return this.sendAttendanceNotifications((String[]) params);
        }

        public void updateProgress(String... progress) {
            // Reads the field that publishProgress set, not the argument. Both carry the same
            // value.
            progressDialog.setProgress(Integer.parseInt(progressPercent));
        }

        @Override
        public void onPostExecute(Object result) {
            this.launchSmsView((String) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Pins the orientation to the current shape so rotation doesn't recreate the activity
            // while the task and its dialog are tied to this one.
            if (displayWidth < displayHeight) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            this.progressDialog.setMessage(getString(2131887263));
            // Style 1 is the horizontal bar, so the 0–100 progress values are shown.
            this.progressDialog.setProgressStyle(1);
            this.progressDialog.setProgress(0);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Object[] progress) {
            this.updateProgress((String[]) progress);
        }
    }


    public interface CellCallback {
        void onCellSelected(int column, int row, int index);
    }


    public class GradeSyncTask extends AsyncTask {
        /* ---------- Spinner ---------- */
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String errorLog = "";
        public String[] grades;
        public boolean[] hasGrade;

        public GradeSyncTask() {
            // Both arrays are sized from termList when the task is built. termList must not change
            // length before the task finishes.
            grades = new String[globals.termList.size()];
            hasGrade = new boolean[globals.termList.size()];
        }

        public String fetchGrades(String... params) {
            try {
                ListStudentSubmissionsResponse studentSubmissions = classroomService.courses().courseWork().studentSubmissions().list(
                        globals.classList.get(globals.currentClass.selectedIndex).courseId, courseWorkId).execute();
                if (studentSubmissions != null) {
                    List<StudentSubmission> submissions = studentSubmissions.getStudentSubmissions();
                    if (submissions != null) {


                        for (int k = 0; k < globals.termList.size(); k++) {
                            // Students with no Classroom id are skipped, so their entries stay
                            // null and false.
                            if (!globals.termList.get(k).classroomId.equals("")) {

                                int index = -1;

                                final int p = k;
                                Optional<Integer> result = IntStream.range(0, submissions.size()).filter(xx -> subMissionCompare(submissions, p, xx))
                                        .boxed().findFirst();
                                if (result.isPresent()) {
                                    index = result.get();
                                }
                                if (index >= 0) {
                                    // The draft grade wins over the assigned grade. A matched
                                    // submission with neither grade leaves the student unwritten.
                                    if (submissions.get(index).getAssignedGrade() != null || submissions.get(index).getDraftGrade() != null) {
                                        if (submissions.get(index).getDraftGrade() != null) {
                                            grades[k] = submissions.get(index).getDraftGrade().toString();
                                        } else {
                                            grades[k] = submissions.get(index).getAssignedGrade().toString();
                                        }
                                        hasGrade[k] = true;
                                    }
                                } else {
                                    grades[k] = "";
                                    hasGrade[k] = false;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorLog = errorLog + e.toString() + "\n";
            }
            return null;
        }

        public final boolean subMissionCompare(List submissions, int p, int xx) {
            return ((StudentSubmission) submissions.get(xx)).getUserId().equals(globals.termList.get(p).classroomId);
        }

        public void saveGradesToFirebase(String result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Grades go under users/<uid>/classInfo/<classKey>/assignmentList/<assignmentId>/data,
            // one child per studentKey.
            DatabaseReference myFirebaseRef = database.getReference("users/" + TeacherAidePro.getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).classKey + "/assignmentList/" + assignmentId + "/data");

            Map<String, Object> gradeMap = new HashMap<>();

            for (int k = 0; k < globals.termList.size(); k++) {
                if (hasGrade[k]) {
                    Log.e("TAP4", grades[k]);
                    gradeMap.put(globals.termList.get(k).studentKey, grades[k]);
                }
            }
            // updateChildren touches only the keys in gradeMap, so students without a grade keep
            // their stored value. An empty map changes nothing.
            myFirebaseRef.updateChildren(gradeMap);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetchGrades((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            saveGradesToFirebase((String) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(2131886720));
            progressDialog.setCancelable(false);// Disable Close
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }


    public class CourseWorkFetchTask extends AsyncTask {
        /* ---------- Spinner ---------- */
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);

        // Whether a local assignment is already linked to the given Classroom course work id
        public static boolean hasAssignmentId(String assignmentId, Order o) {
            return o.courseWorkId.equals(assignmentId);
        }

        public Long fetchCourseWork(String... params) {
            // A new list on each fetch, so choices from an earlier fetch never carry over.
            assignments = new ArrayList();
            ListCourseWorkResponse courseWorkResponse;
            try {
                courseWorkResponse = classroomService.courses().courseWork().list(globals.classList.get(globals.currentClass.selectedIndex).courseId).setPageSize(0).execute();
            } catch (IOException e) {
                e.printStackTrace();
                courseWorkResponse = null;
            }
            if (courseWorkResponse != null) {
                List<CourseWork> courseWorksList = courseWorkResponse.getCourseWork();

                if (courseWorksList != null) {
                    for (CourseWork u : courseWorksList) {

                        boolean isEmpty = true;
                        String githubId = u.getId();
                        List<Order> checkComplete = globals.seatingList.stream().filter(e -> hasAssignmentId(githubId, e)).collect(Collectors.toList());

                        if (!checkComplete.isEmpty()) isEmpty = false;

                        // Only course work that is not yet in the local assignment list
                        if (isEmpty) {

                            // When syncing to Classroom, only course work created by this app is taken
                            if (u.containsKey("associatedWithDeveloper") || !pendingAction.equals("syncAssignmentToClassroom")) {

                                // Line breaks in the title become spaces so the title stays on one
                                // line.
                                Order assignment2 = new Order("", u.getTitle().replace("\n", " ").replace("\r", " "));

                                if (u.getDescription() != null) assignment2.description = u.getDescription();

                                if (u.containsKey("associatedWithDeveloper")) assignment2.associatedWithDeveloper = true;

                                // Fractional max points are truncated, so 12.5 becomes 12.
                                if (u.getMaxPoints() != null) assignment2.maxPoints = u.getMaxPoints().intValue();

                                // Category is taken only when the class uses categories
                                if (globals.classList.get(globals.currentClass.selectedIndex).usesCategories) {
                                    if (u.getGradeCategory() != null)
                                        assignment2.category = u.getGradeCategory().getName();
                                }

                                assignment2.courseWorkId = u.getId();

                                if (u.getDueDate() != null) {
                                    int year = u.getDueDate().getYear();
                                    int month = u.getDueDate().getMonth();
                                    int day = u.getDueDate().getDay();

                                    // The Calendar starts at the current time, so the due date
                                    // keeps today's time of day.
                                    Calendar calendar = Calendar.getInstance();

                                    calendar.set(Calendar.YEAR, year);
                                    // Classroom months run 1–12 and Calendar months 0–11, so month
                                    // 3 becomes Calendar.MARCH.
                                    calendar.set(Calendar.MONTH, month - 1);
                                    calendar.set(Calendar.DAY_OF_MONTH, day - 1);

                                    assignment2.dueDate = (double) calendar.getTimeInMillis();
                                } else {
                                    // Course work without a due date is given the current time.
                                    assignment2.dueDate = (double) System.currentTimeMillis();
                                }

                                assignments.add(assignment2);
                            }
                        }
                    }
                }
            }
            return 0L;
        }

        public void onFetchComplete(Long result) {
            progressDialog.dismiss();

            // The chooser opens only when at least one new course work item was found.
            if (!assignments.isEmpty()) {
                showAssignmentChooser();

            } else {

                showMessageDialog(getString(2131886126), getString(2131886903));
            }
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetchCourseWork((String[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onFetchComplete((Long) result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage(getString(2131886185));
            progressDialog.setCancelable(false);// Disable Close
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

}
