package com.apps.ips.teacheraidepro4;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.CourseWork;
import com.google.api.services.classroom.model.ListStudentSubmissionsResponse;
import com.google.api.services.classroom.model.StudentSubmission;
import com.google.api.services.classroom.model.TimeOfDay;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TeacherAidePro extends g.b_2 implements TextToSpeech.OnInitListener
{
    public GlobalVar globals;
    public ValueEventListener assignmentListener;

    //at start
    public boolean autoSave = false, isBusy = false;
    public int textSize = 14, lastIndex;
    public String market = "";

    //Tab columns
    public final int columnCount2;
    public final TextView[] headerViews;
    public int sortMode = 0;
    public String attendanceType;
    public boolean isSyncing = false;
    public boolean stateFlag;
    public boolean optionFlag;
    public View.OnClickListener clickListener;

    //interface
    public ImageView logoView;

    //Googleapi
    public String classId;
    public FirebaseDatabase database;
    public DatabaseReference databaseReference;
    public Classroom classroomService;
    public String courseWorkId;
    /**
     * OAuth scope for sending Gmail messages.
     */
    public static final String[] gmailScopes = {"https://www.googleapis.com/auth/gmail.send"};
    public ValueEventListener settingsListener;

    //assignment
    public Calendar calendar;


    /**
     * Creates a published assignment in course classId from the seating-list entry at lastIndex.
     * It stores the new coursework id locally and in Firebase, then pushes each matched student's
     * grade.
     */
    public class CreateAssignmentTask extends AsyncTask<String, String, String>
    {
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String errmsg = "", progress = "0";

        public CreateAssignmentTask() { }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.gettingresults));
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values)
        {
            updateProgress(values);
        }

        public String doInBackground(String... params)
        {
            CourseWork coursework = new CourseWork();
            coursework.setTitle(globals.seatingList.get(lastIndex).title);
            // Description is sent only when the entry has one.
            if (!globals.seatingList.get(lastIndex).description.equals("")) coursework.setDescription(globals.seatingList.get(lastIndex).description);
            coursework.setMaxPoints(globals.seatingList.get(lastIndex).maxPoints);

            // due date is at least one day from now
            Calendar calendar = Calendar.getInstance();
            // 86400000 ms is 24 hours. A stored due date only counts if it is more than a day
            // ahead; a past or too-close date becomes now plus 24 hours.
            if (globals.seatingList.get(lastIndex).dueDate > (calendar.getTimeInMillis() + 86400000L))
                calendar.setTimeInMillis(globals.seatingList.get(lastIndex).dueDate);
            else
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 86400000L);

            // This is Classroom's own Date model, not java.util.Date, hence the full name.
            com.google.api.services.classroom.model.Date dueDateSB = new com.google.api.services.classroom.model.Date();
            dueDateSB.setYear(calendar.get(Calendar.YEAR));
            // Calendar.MONTH counts from 0 and the Classroom Date month from 1, so March (2) is
            // sent as 3.
            dueDateSB.setMonth(calendar.get(Calendar.MONTH)+1);
            dueDateSB.setDay(calendar.get(Calendar.DATE));

            TimeOfDay timeSB = new TimeOfDay();
            // Only the hour is set, so the due time goes out as 10 with no minutes. The same time
            // is used for every assignment.
            timeSB.setHours(10);

            coursework.setDueDate(dueDateSB);
            coursework.setDueTime(timeSB);

            coursework.setWorkType("ASSIGNMENT"); //ASSIGNMENT COURSE_WORK_TYPE_UNSPECIFIED MULTIPLE_CHOICE_QUESTION SHORT_ANSWER_QUESTION

            coursework.setState("PUBLISHED");

            CourseWork result = null;
            try
            {
                result = classroomService.courses().courseWork().create(classId, coursework).execute();
                courseWorkId = result.getId();
                globals.seatingList.get(lastIndex).classroomId = courseWorkId;
                // Keeps the server's developer-association flag. UpdateGradesTask only patches
                // grades when this flag is true.
                globals.seatingList.get(lastIndex).classroomByApp = result.getAssociatedWithDeveloper();
                // Path is users/<uid>/classInfo/<class id>/assignmentList/<assignment id>. The two
                // writes below repeat the local fields so the link survives a reload.
                DatabaseReference ref = database.getReference("users/" + getFirebaseAuth(TeacherAidePro.this).getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).id + "/assignmentList/" + globals.seatingList.get(lastIndex).id);
                ref.child("classroomId").setValue(result.getId());
                ref.child("classroomByApp").setValue(result.getAssociatedWithDeveloper());

                ListStudentSubmissionsResponse studentsResponse = classroomService.courses().courseWork().studentSubmissions().list(classId, courseWorkId).execute();
                //get student submission data in a list
                List<StudentSubmission> studentSubmissions = studentsResponse.getStudentSubmissions();
                //iterate through the roster and get submission match index
                for (int o=0; o<globals.termList.size(); o++)
                {
                    final int index = o;
                    // This matches a roster student to a submission by Google user id, giving -1
                    // when there is none. Students without a submission are skipped.
                    int indexOfSubmittedAssignment = IntStream.range(0, studentSubmissions.size()).filter(i-> studentSubmissions.get(i).getUserId().equals(globals.termList.get(index).googleUserId)).findFirst().orElse(-1);

                    if (indexOfSubmittedAssignment>=0)
                    {
                        //search for existing grade
                        List<List<String>> gradeInList = globals.seatingList.get(lastIndex).grades.stream().filter(l -> l.get(0).equals(globals.termList.get(index).id)).collect(Collectors.toList());
                        String gradeOnSeatingList;
                        if (gradeInList.size()>0)
                            gradeOnSeatingList = gradeInList.get(0).get(1);
                        else
                            gradeOnSeatingList = "";
                        // Empty or non-numeric grade text clears both grades. For example, "8.5"
                        // sends 8.5 and "A" sends null.
                        if (!gradeOnSeatingList.equals(""))
                        {
                            try
                            {
                                double sGrade = Double.parseDouble(gradeOnSeatingList);
                                studentSubmissions.get(indexOfSubmittedAssignment).setDraftGrade(sGrade);
                                studentSubmissions.get(indexOfSubmittedAssignment).setAssignedGrade(sGrade);
                                Log.e("TAPRO4", "sGrade: " + sGrade);
                            }
                            catch (NumberFormatException nfe)
                            {
                                studentSubmissions.get(indexOfSubmittedAssignment).setDraftGrade(null);
                                studentSubmissions.get(indexOfSubmittedAssignment).setAssignedGrade(null);
                                Log.e("TAPRO4", "sGrade not decimal error: ");
                            }
                        }
                        else
                        {
                            studentSubmissions.get(indexOfSubmittedAssignment).setDraftGrade(null);
                            studentSubmissions.get(indexOfSubmittedAssignment).setAssignedGrade(null);
                            Log.e("TAPRO4", "sGrade null");
                        }
                        // The whole fetched submission is sent, but the mask limits the change to
                        // the two grade fields.
                        classroomService.courses().courseWork().studentSubmissions().patch(classId, courseWorkId, studentSubmissions.get(indexOfSubmittedAssignment).getId(), studentSubmissions.get(indexOfSubmittedAssignment)).setUpdateMask("draftGrade,assignedGrade").execute();
                    }
                }

            }
            catch (Exception ex)
            {
                // Any failure stops the loop, so students after it are not patched. The message
                // builds up in errmsg.
                errmsg += ex.toString();
                Log.e("TAPRO33", ex.toString());
            }

            return null;
        }
        @Override
        public void onPostExecute(String result)
        {
            showResult(result);
        }

        public void showResult(String result)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // This alert is shown whether or not the create or patch calls succeeded.
            showAlert(getString(R.string.finished),getString(R.string.assignmcreate));
        }

        public void updateProgress(String... progress)
        {
            progressDialog.setProgress(Integer.parseInt(this.progress));
        }

    }

    /**
     * Pushes the local grades of the entry at lastIndex to the existing coursework courseWorkId.
     */
    public class UpdateGradesTask extends AsyncTask<String, String, String>
    {
        public ProgressDialog progressDialog = new ProgressDialog(TeacherAidePro.this);
        public String errmsg = "";
        public boolean developerAssociated = false;

        public UpdateGradesTask() { }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage(getString(R.string.pleasewait));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(String... values)
        {
            updateProgress(values);
        }

        public String doInBackground(String... params)
        {
            CourseWork courseWork = null;
            try {
                // On IOException courseWork stays null. Nothing is patched, developerAssociated
                // stays false, and the "cannot update grades" alert follows.
                courseWork = classroomService.courses().courseWork().get(classId, courseWorkId).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (courseWork != null)
            {
                // The flag is a Boolean that may be null, so it is checked before unboxing on the
                // next line.
                if (courseWork.getAssociatedWithDeveloper() != null)
                {
                    if (courseWork.getAssociatedWithDeveloper())
                    {
                        try
                        {
                            developerAssociated = true;
                            //get all student submissions from the server
                            StudentSubmission studentSubmissionRequest;
                            ListStudentSubmissionsResponse studentsResponse = classroomService.courses().courseWork().studentSubmissions().list(classId, courseWorkId).execute();
                            //get student submission data in a list
                            List<StudentSubmission> studentSubmissions = studentsResponse.getStudentSubmissions();
                            //iterate through the roster and get submission match index
                            for (int o=0; o<globals.termList.size(); o++)
                            {
                                final int index = o;
                                // A submission with a null user id would throw here, and that ends
                                // the whole loop through the catch below.
                                int indexOfSubmittedAssignment = IntStream.range(0, studentSubmissions.size()).filter(i-> studentSubmissions.get(i).getUserId().equals(globals.termList.get(index).googleUserId)).findFirst().orElse(-1);

                                if (indexOfSubmittedAssignment>=0)
                                {
                                    // A fresh request object holds only the grade fields. The mask
                                    // names both, so a null here clears that grade on the server.
                                    studentSubmissionRequest = new StudentSubmission();
                                    //search for existing grade
                                    List<List<String>> gradeInList = globals.seatingList.get(lastIndex).grades.stream().filter(l -> l.get(0).equals(globals.termList.get(index).id)).collect(Collectors.toList());
                                    String gradeOnSeatingList;
                                    if (gradeInList.size()>0)
                                        gradeOnSeatingList = gradeInList.get(0).get(1);
                                    else
                                        gradeOnSeatingList = "";
                                    if (!gradeOnSeatingList.equals(""))
                                    {
                                        try
                                        {
                                            double sGrade = Double.parseDouble(gradeOnSeatingList);
                                            studentSubmissionRequest.setDraftGrade(sGrade);
                                            studentSubmissionRequest.setAssignedGrade(sGrade);
                                            Log.e("TAPRO4", "sGrade: " + sGrade);
                                        }
                                        catch (NumberFormatException nfe)
                                        {
                                            studentSubmissionRequest.setDraftGrade(null);
                                            studentSubmissionRequest.setAssignedGrade(null);
                                            Log.e("TAPRO4", "sGrade not decimal error: ");
                                        }
                                    }
                                    else
                                    {
                                        studentSubmissionRequest.setDraftGrade(null);
                                        studentSubmissionRequest.setAssignedGrade(null);
                                        Log.e("TAPRO4", "sGrade null");
                                    }
                                    classroomService.courses().courseWork().studentSubmissions().patch(classId, courseWorkId, studentSubmissions.get(indexOfSubmittedAssignment).getId(), studentSubmissionRequest).setUpdateMask("draftGrade,assignedGrade").execute();
                                }
                            }

                        }
                        catch (Exception ex)
                        {
                            errmsg += ex.toString();
                            Log.e("TAPRO33", ex.toString());
                        }
                    }
                    Log.e("TAPRO33", courseWork.getAssociatedWithDeveloper() + "");
                }
                else
                    Log.e("TAPRO33", "not with developer");
            }

            return null;
            }
        @Override
        public void onPostExecute(String result)
        {
            showResult(result);
        }

        public void showResult(String result)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // An alert appears only when grades could not be sent. A successful update closes the
            // dialog silently.
            if (!developerAssociated)
                showAlert(getString(R.string.finished), getString(R.string.cannotupgradegrades));
        }

        public void updateProgress(String... pr)
        {
            super.onProgressUpdate(pr);
            // Uses the first value as the dialog text, so at least one value must be published.
            progressDialog.setMessage(pr[0]);
        }

    }
}
