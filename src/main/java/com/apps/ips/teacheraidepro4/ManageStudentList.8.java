package com.apps.ips.teacheraidepro4;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.GradeCategory;
import com.google.api.services.classroom.model.Guardian;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import models.ClassInfo;
import models.Price;
import models.StudentRecord;

public class ManageStudentList extends AppCompatActivity {

    public int selectedPosition;
    public SharedPreferences.Editor prefsEditor;

    public int pendingCount2, screenWidthPx;

    /**
     * This value sets the length of rowLayouts and valueViews when the activity is built. Changing
     * it later does not resize them. It must stay declared above those arrays, because their
     * initializers read it.
     */
    public int maxStudents = 2500;
    /**
     * This is the cap on imported students. It is checked against globals.termList before every
     * addStudent call, so a class import never pushes the list past 200 from here.
     */
    public int maxStudents2 = 200;

    //--- UI VARIABLES
    public LinearLayout rowLayouts[] = new LinearLayout[maxStudents];
    public TextView valueViews[] = new TextView[maxStudents];
    public EditText searchBox;
    public FloatingActionButton fab;

    //--- GOOGLE SERVICE OBJECTS
    public Classroom classroom;
    public Drive driveService;

    //other local variables
    public List classList = new ArrayList<>();

    //--- GLOBAL VARIABLES
    public GlobalVar globals = GlobalVar.getInstance();

    public boolean isLoading = false;

    public int counter = 0;

    //    async task to import classes from google classroom
    public class ClassroomImportTask extends AsyncTask<String, String, String> {
        //define objects
        public ProgressDialog dialog = new ProgressDialog(ManageStudentList.this);

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.setMessage(getString(R.string.loading));
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            this.dialog.setCancelable(false);

            this.dialog.show();
        }

        @Override
        public String doInBackground(String... teacherNameArray) {

            // The list is reset on every run, so the picker only offers courses found by this run.
            // If an exception occurs, it keeps whatever was added before the failure.
            classList = new ArrayList<>();

            try {
                // "me" lists the courses where the signed-in account is a teacher. One page holds
                // up to 50 courses.
                ListCoursesResponse response = classroom.courses().list().setPageSize(50).setTeacherId("me").execute();

                List<Course> courses = response.getCourses();
                if (courses != null) {
                    for (Course course : courses) {
                        // A course is skipped if globals.classList already holds a class with the
                        // same id, or if the course is not ACTIVE. This applies only to the first
                        // page of results.
                        if (((List) globals.classList.stream().filter(n -> ClassroomImportTask.matchesCourse(course, n)).collect(Collectors.toList())).size() == 0
                                && course.getCourseState().equals("ACTIVE")) {

                            // classList never grows past 100 entries, however many courses
                            // qualify.
                            if (classList.size() < 100) {
                                ClassInfo newClass = new ClassInfo("", course.getName());
                                newClass.id = course.getId();
                                Log.e("TAP4", course.getName());

                                if (course.getGradebookSettings() != null) {
                                    String scaleType = course.getGradebookSettings().getCalculationType();
                                    List<GradeCategory> gradeCategories = course.getGradebookSettings().getGradeCategories();
                                    if (gradeCategories != null) {
                                        newClass.hasCategories = true;
                                        for (int y = 0; y < gradeCategories.size(); y++) {
                                            Price categoryItem = new Price(gradeCategories.get(y).getId(), gradeCategories.get(y).getName());
                                            if (scaleType.equals("WEIGHTED_CATEGORIES")) {
                                                newClass.weighted = true;
                                                // The weight is divided by 10000, so a weight of
                                                // 150000 becomes 15.0. It is only set when the
                                                // calculation type is WEIGHTED_CATEGORIES; otherwise
                                                // the category keeps its default weight and the
                                                // class stays unweighted.
                                                categoryItem.weight = gradeCategories.get(y).getWeight().doubleValue() / 10000;
                                            }
                                            newClass.categories.add(categoryItem);
                                        }
                                    }
                                }
                                classList.add(newClass);

                            }
                        }
                    }
                }
                // Only one further page is fetched. At most 100 courses are examined, and any
                // courses beyond that are never read.
                if (response.getNextPageToken() != null) {
                    ListCoursesResponse response2 = classroom.courses().list().setPageToken(response.getNextPageToken()).setPageSize(50).setTeacherId("me").execute();


                    List<Course> courses2 = response2.getCourses();
                    if (courses2 != null) {
                        for (Course course : courses2) {
                            if (course.getCourseState().equals("ACTIVE")) {
                                if (classList.size() < 100) {
                                    ClassInfo newClass = new ClassInfo("", course.getName());
                                    newClass.id = course.getId();
                                    Log.e("TAP4", course.getName());

                                    if (course.getGradebookSettings().getCalculationType() != null) {
                                        String scaleType = course.getGradebookSettings().getCalculationType();
                                        List<GradeCategory> gradeCategories = course.getGradebookSettings().getGradeCategories();
                                        if (gradeCategories != null) {
                                            newClass.hasCategories = true;
                                            for (int y = 0; y < gradeCategories.size(); y++) {
                                                Price categoryItem = new Price(gradeCategories.get(y).getId(), gradeCategories.get(y).getName());
                                                if (scaleType.equals("WEIGHTED_CATEGORIES")) {
                                                    categoryItem.weight = gradeCategories.get(y).getWeight().doubleValue() / 10000;
                                                    newClass.weighted = true;
                                                }
                                                newClass.categories.add(categoryItem);
                                            }
                                        }
                                    }
                                    classList.add(newClass);
                                }
                            }
                        }
                    }
                }
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                // Launch the returned intent so the user can authorize access.
                startActivityForResult(userRecoverableException.getIntent(), 1001);
            } catch (Exception e) {
                postStatus("The following error occurred:\n"
                        + e.getMessage());
                Log.e("TAP4", Objects.requireNonNull(e.getMessage()));
            }

            return null;
        }

        @Override
        public void onPostExecute(final String output) {
            // The dialog is cleared after dismissing so dismiss runs only once.
            if ((this.dialog != null)) {
                this.dialog.dismiss();
                this.dialog = null;
            }

            // The picker is shown even after an error, with whatever classList holds at that
            // point.
            showClassPicker();

        }

        /**
         * Returns true when the stored class already has this course's id. n.id must not be null.
         */
        public static boolean matchesCourse(Course course, ClassInfo n) {
            return n.id.equals(course.getId());
        }
    }

    //    async task to load students from google classroom
    public class StudentLoadTask extends AsyncTask<String, Void, Long> {
        //define objects
        public ProgressDialog dialog = new ProgressDialog(ManageStudentList.this);

        //other variables
        public String pageToken = "";
        public String errorText = "";
        public boolean isComplete2 = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            this.dialog.setMessage(getString(R.string.student_list_is_loading));
            // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            this.dialog.show();
        }

        /**
         * Reads up to three pages of the roster for the class at
         * globals.currentClass.selectedIndex, which must be a valid index into globals.classList.
         */
        @Override
        public Long doInBackground(String... teacherNameArray2) {

            ListStudentsResponse response = null;
            List<Student> students = null;
            try {
                response = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).id).execute();
                students = response.getStudents();

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (students != null) {
                // This is set as soon as any page returns a student list, even if no student from
                // it is added.
                isComplete2 = true;
                for (Student student : students) {

                    if (student.getProfile() != null) {

                        String firstname;
                        String lastname;
                        String email;
                        String id;
                        String opt1Name;
                        String opt1Email;
                        String opt2Name;
                        String opt2Email;
                        String photoUrl;

                        // A missing name part becomes an empty string so the name test below can
                        // compare with equals.
                        if (student.getProfile().getName().getGivenName() != null) {
                            firstname = student.getProfile().getName().getGivenName();
                        } else {
                            firstname = "";
                        }
                        if (student.getProfile().getName().getFamilyName() != null) {
                            lastname = student.getProfile().getName().getFamilyName();
                        } else {
                            lastname = "";
                        }
                        if (student.getProfile().getEmailAddress() != null) {
                            email = student.getProfile().getEmailAddress();
                        } else {
                            email = "";
                        }
                        if (student.getProfile().getId() != null) {
                            id = student.getProfile().getId();
                        } else {
                            id = "";
                        }
                        // A photo URL that does not contain ".jpg" gets "https:" put in front of
                        // it. A URL that does contain ".jpg" is dropped to an empty string.
                        if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                            photoUrl = "https:" + student.getProfile().getPhotoUrl();
                        } else {
                            photoUrl = "";
                        }
                        // Guardians are looked up only for students with an email, with one extra
                        // request per student. A failed lookup blanks the guardian fields and does
                        // not stop the import.
                        if (!email.equals("")) {
                            try {
                                List<Guardian> guardians = classroom.userProfiles().guardians().list(email).execute().getGuardians();
                                if (guardians != null) {
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                    int counter = 0;
                                    for (Guardian guardian : guardians) {
                                        // Each guardian field is filled on its own. A guardian
                                        // with an email but no profile name still sets the email
                                        // slot. Only the first two guardians (counter 0 and 1) are
                                        // used; the rest are ignored.
                                        if (guardian != null && guardian.getGuardianProfile() != null && guardian.getGuardianProfile().getName() != null && guardian.getGuardianProfile().getName().getFullName() != null && counter == 0) {
                                            opt1Name = guardian.getGuardianProfile().getName().getFullName();
                                        }
                                        if (guardian != null && guardian.getInvitedEmailAddress() != null && counter == 0) {
                                            opt1Email = guardian.getInvitedEmailAddress();
                                        }
                                        if (guardian != null && guardian.getGuardianProfile() != null && guardian.getGuardianProfile().getName() != null && guardian.getGuardianProfile().getName().getFullName() != null && counter == 1) {
                                            opt2Name = guardian.getGuardianProfile().getName().getFullName();
                                        }
                                        if (guardian != null && guardian.getInvitedEmailAddress() != null && counter == 1) {
                                            opt2Email = guardian.getInvitedEmailAddress();
                                        }
                                        counter += 1;
                                    }
                                } else {
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                opt1Name = "";
                                opt1Email = "";
                                opt2Name = "";
                                opt2Email = "";
                            }
                        } else {
                            opt1Name = "";
                            opt1Email = "";
                            opt2Name = "";
                            opt2Email = "";
                        }

                        // Students with neither a first nor a last name are skipped.
                        if (!firstname.equals("") || !lastname.equals("")) {

                            if (globals.termList.size() < maxStudents2) {
                                addStudent(firstname, lastname, email, id, opt1Name, opt1Email, opt2Name, opt2Email, photoUrl);
                            }
                        }
                    }
                }
            }

            // At most two more pages follow, each using the token from the page before it.
            if (response != null && response.getNextPageToken() != null) {
                ListStudentsResponse response2 = null;
                List<Student> students2 = null;
                try {
                    response2 = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).id).setPageToken(response.getNextPageToken()).execute();
                    students2 = response2.getStudents();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (students2 != null) {
                    isComplete2 = true;
                    for (Student student : students2) {

                        if (student.getProfile() != null) {

                            String firstname;
                            String lastname;
                            String email;
                            String id;
                            String opt1Name;
                            String opt1Email;
                            String opt2Name;
                            String opt2Email;
                            String photoUrl;

                            if (student.getProfile().getName().getGivenName() != null) {
                                firstname = student.getProfile().getName().getGivenName();
                            } else {
                                firstname = "";
                            }
                            if (student.getProfile().getName().getFamilyName() != null) {
                                lastname = student.getProfile().getName().getFamilyName();
                            } else {
                                lastname = "";
                            }
                            if (student.getProfile().getEmailAddress() != null) {
                                email = student.getProfile().getEmailAddress();
                            } else {
                                email = "";
                            }
                            if (student.getProfile().getId() != null) {
                                id = student.getProfile().getId();
                            } else {
                                id = "";
                            }

                            // This follows the same photo rule as the first page.
                            if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                                photoUrl = "https:" + student.getProfile().getPhotoUrl();
                            } else {
                                photoUrl = "";
                            }

                            if (!email.equals("")) {
                                try {
                                    List<Guardian> guardians = classroom.userProfiles().guardians().list(email).execute().getGuardians();
                                    if (guardians != null) {
                                        opt1Name = "";
                                        opt1Email = "";
                                        opt2Name = "";
                                        opt2Email = "";
                                        int counter = 0;
                                        for (Guardian guardian : guardians) {
                                            // On this page the counter only advances for guardians
                                            // that have a profile. Guardians without one take no
                                            // slot, so the first two guardians with profiles fill
                                            // opt1 and opt2.
                                            if (guardian.getGuardianProfile() != null) {
                                                if (counter == 0) {
                                                    opt1Name = guardian.getGuardianProfile().getName().getFullName();
                                                    opt1Email = guardian.getInvitedEmailAddress();
                                                }
                                                if (counter == 1) {
                                                    opt2Name = guardian.getGuardianProfile().getName().getFullName();
                                                    opt2Email = guardian.getInvitedEmailAddress();
                                                }
                                                counter += 1;
                                            }
                                        }
                                    } else {
                                        opt1Name = "";
                                        opt1Email = "";
                                        opt2Name = "";
                                        opt2Email = "";
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                }
                            } else {
                                opt1Name = "";
                                opt1Email = "";
                                opt2Name = "";
                                opt2Email = "";
                            }

                            if (!firstname.equals("") || !lastname.equals("")) {

                                if (globals.termList.size() < maxStudents2) {
                                    addStudent(firstname, lastname, email, id, opt1Name, opt1Email, opt2Name, opt2Email, photoUrl);
                                }
                            }

                        }
                    }
                }
                if (response2 != null && response2.getNextPageToken() != null) {
                    ListStudentsResponse response3 = null;
                    List<Student> students3 = null;
                    try {
                        response3 = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).id).setPageToken(response2.getNextPageToken()).execute();
                        students3 = response3.getStudents();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (students3 != null) {
                        isComplete2 = true;
                        for (Student student : students3) {

                            if (student.getProfile() != null) {

                                String firstname;
                                String lastname;
                                String email;
                                String id;
                                String opt1Name;
                                String opt1Email;
                                String opt2Name;
                                String opt2Email;
                                String photoUrl;

                                if (student.getProfile().getName().getGivenName() != null) {
                                    firstname = student.getProfile().getName().getGivenName();
                                } else {
                                    firstname = "";
                                }
                                if (student.getProfile().getName().getFamilyName() != null) {
                                    lastname = student.getProfile().getName().getFamilyName();
                                } else {
                                    lastname = "";
                                }
                                if (student.getProfile().getEmailAddress() != null) {
                                    email = student.getProfile().getEmailAddress();
                                } else {
                                    email = "";
                                }
                                if (student.getProfile().getId() != null) {
                                    id = student.getProfile().getId();
                                } else {
                                    id = "";
                                }

                                // This follows the same photo rule as the first page.
                                if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                                    photoUrl = "https:" + student.getProfile().getPhotoUrl();
                                } else {
                                    photoUrl = "";
                                }
                                if (!email.equals("")) {
                                    try {
                                        List<Guardian> guardians = classroom.userProfiles().guardians().list(email).execute().getGuardians();
                                        if (guardians != null) {
                                            opt1Name = "";
                                            opt1Email = "";
                                            opt2Name = "";
                                            opt2Email = "";
                                            int counter = 0;
                                            for (Guardian guardian : guardians) {
                                                // On this page every guardian advances the counter,
                                                // including ones with empty fields. The name and the
                                                // email are each null-checked and kept
                                                // independently.
                                                if (counter == 0) {
                                                    if (guardian.getGuardianProfile().getName().getFullName() != null) {
                                                        opt1Name = guardian.getGuardianProfile().getName().getFullName();
                                                    }
                                                    if (guardian.getInvitedEmailAddress() != null) {
                                                        opt1Email = guardian.getInvitedEmailAddress();
                                                    }
                                                }
                                                if (counter == 1) {
                                                    if (guardian.getGuardianProfile().getName().getFullName() != null) {
                                                        opt2Name = guardian.getGuardianProfile().getName().getFullName();
                                                    }
                                                    if (guardian.getInvitedEmailAddress() != null) {
                                                        opt2Email = guardian.getInvitedEmailAddress();
                                                    }
                                                }
                                                counter += 1;
                                            }
                                        } else {
                                            opt1Name = "";
                                            opt1Email = "";
                                            opt2Name = "";
                                            opt2Email = "";
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        opt1Name = "";
                                        opt1Email = "";
                                        opt2Name = "";
                                        opt2Email = "";
                                    }
                                } else {
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                }

                                if (!firstname.equals("") || !lastname.equals("")) {

                                    if (globals.termList.size() < maxStudents2) {
                                        addStudent(firstname, lastname, email, id, opt1Name, opt1Email, opt2Name, opt2Email, photoUrl);
                                    }
                                }

                            }
                        }
                    }
                }
            }

            return 0L;
        }

        @Override
        public void onPostExecute(final Long output) {
            if ((this.dialog != null)) {
                this.dialog.dismiss();
                this.dialog = null;
            }

            // The list is sorted by sortKey only when some page returned students. In both
            // branches the rows are rebuilt and the current search text is reapplied.
            if (isComplete2) {
                globals.termList.sort(new Comparator<StudentRecord>() {
                    public int compare(StudentRecord o1, StudentRecord o2) {
                        return o1.sortKey.compareTo(o2.sortKey);
                    }
                });
                disableSelection();
                buildStudentRows();
                // Filtering runs after buildStudentRows so the search text applies to the rows
                // just built.
                filterStudents(searchBox.getText().toString());

            } else {
                disableSelection();
                buildStudentRows();
                filterStudents(searchBox.getText().toString());
                // This warning appears when no page returned a student list, including when the
                // first request failed.
                showMessageDialog(getString(R.string.no_students_found),
                        getString(R.string.no_students_roster_warning));
            }

        }
    }

    // uploads a student photo to the app's Drive data folder, replacing an older copy
    public class PhotoUploadTask extends AsyncTask<String, String, String> {
        public String photoName;
        public boolean folderFound = false;
        public String errorMessage = "";
        public String folderId = "";


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... photoNameArray) {

            // Only the first argument is used. Calling with no arguments throws
            // ArrayIndexOutOfBoundsException.
            photoName = photoNameArray[0];

            try {
                String pageToken = null;
                // Every result page is read. If several folders named Student Photos exist, the
                // last one listed is used.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='Student Photos' and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        folderId = file.getId();
                        folderFound = true;
                    }

                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // If no folder exists, one is created inside appDataFolder and its id is used for
                // the upload.
                if (!folderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    fileMetadata.setName("Student Photos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    // Only the id is requested, since that is all the upload needs.
                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata).setFields("id").execute();
                    folderId = file.getId();
                }

                String fileId = "";
                boolean nameMatch = false;

                // escape backslashes and quotes for the Drive query string
                String queryName = photoName.replace("\\", "\\\\").replace("'", "\\'");

                String pageToken2 = null;
                // Every page is read. If several files share the name, only the last one listed is
                // deleted.
                do {
                    FileList result = driveService.files().list()
                            .setQ("name='" + queryName + ".jpg' and '"
                                    + folderId + "' in parents")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken2)
                            .execute();

                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        fileId = file.getId();
                        nameMatch = true;
                    }

                    pageToken2 = result.getNextPageToken();
                } while (pageToken2 != null);

                // The old copy is deleted before the new one is created, so the folder holds one
                // file of that name. If the upload then fails, no copy is left.
                if (nameMatch) {
                    driveService.files().delete(fileId).execute();
                    Log.e("TAP4", "nameMatch: true");
                }

                // The photo is read from the Photos folder under the app's external files
                // directory. A missing file surfaces as an IOException and is caught below.
                File fileX = new File(getExternalFilesDir(null) + "/Photos/" + photoName + ".jpg");

                FileContent mediaContent = new FileContent("image/jpeg", fileX);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(photoName + ".jpg");
                fileMetadata.setParents(Collections.singletonList(folderId));
                driveService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                Log.e("TAP4", "photo saved");
            } catch (IOException ex) {
                // Every Drive failure ends here, and nothing after the failing call runs.
                errorMessage = ex.toString();
                Log.e("TAP4", errorMessage);
                if (ex instanceof UserRecoverableAuthIOException) {
                }
            }
            return null;
        }

        public void onPhotoUploaded(String address) {
        }

        @Override
        public void onPostExecute(final String address) {
            onPhotoUploaded(address);
        }
    }
}
