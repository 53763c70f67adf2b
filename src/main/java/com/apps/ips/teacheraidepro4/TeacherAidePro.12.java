package com.apps.ips.teacheraidepro4;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.stream.Collectors;
import models.TagGroup;

/**
 * Main screen. It implements TextToSpeech.OnInitListener so that the engine's start-up result
 * arrives in onInit before any names are spoken.
 */
public class TeacherAidePro extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Requests only the Gmail send scope, so this credential can send mail but not read it.
     */
    public static final String[] gmailScopes = {
            "https://www.googleapis.com/auth/gmail.send"
    };
    public boolean autoSend;
    public FloatingActionButton fab;
    public LinearLayout actionBar;
    public boolean isSendingMail;
    public boolean attendanceMode;
    public BottomNavigationView bottomNav;
    public MaterialButtonToggleGroup modeToggleGroup;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public int screenWidthDp;
    public DatabaseReference databaseReference;
    public DatabaseReference classRootRef;
    public boolean attendanceMode2;
    public Query assignmentsQuery;
    public Query categoriesQuery;
    public Query assignmentQuery;
    public Query assignmentQuery2;
    public DatabaseReference courseRef;
    public ValueEventListener classListener;
    public LinearLayout headerLayout;
    public ValueEventListener assignmentsListener;
    public ValueEventListener assignmentListener;
    public ValueEventListener assignmentListener2;
    public ValueEventListener attendanceListener;
    public ValueEventListener assignmentListener3;
    public ValueEventListener settingsListener;
    public String accountName;
    public String accountEmail;
    public Calendar calendar;
    public DataManager dataManager;
    public GoogleAccountCredential gmailCredential;
    public boolean hasGrades;
    public int selectedPosition;
    public GoogleAccountCredential credential;
    public float scale;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int screenHeightDp;
    public TextToSpeech tts;
    public String deviceType;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public int textSize = 14;
    public String market = "";
    public int sortMode = 0;
    public boolean isSyncing = false;
    public boolean isLoaded;
    public String attendanceType;
    public LinearLayout[] studentRows;
    public TextView[] studentNameViews;
    public TextView[] countViews2;
    public TextView[] columnLabels2;
    public boolean biometricAuthenticated;
    public View.OnClickListener studentClickListener;
    public View.OnClickListener headerClickListener;
    public View.OnLongClickListener studentLongClickListener;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Den Text-to-Speech Dienst sauber beenden, um den Speicher freizugeben
        if (tts != null) {
            // stop() ends speech in progress and shutdown() releases the engine. After this, tts
            // must not be used. It is null if it was never created.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS leaves the engine's language unchanged.
        if (status == TextToSpeech.SUCCESS) {
            // The device locale is tried first. When it is missing or unsupported, US English is
            // used. Otherwise the default voice's own locale is applied, which can be narrower
            // than the device locale.
            try {
                // 1. Standard-Lokale (Gerätesprache) versuchen
                int result = tts.setLanguage(Locale.getDefault());

                // 2. Falls die Sprache nicht unterstützt wird (nur wenn explizit ein Fehler auftritt)
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Versuche Englisch als Notfall-Fallback
                    tts.setLanguage(Locale.US);
                } else {
                    // Präzisere Lokale der Standardstimme setzen
                    tts.setLanguage(tts.getDefaultVoice().getLocale());
                }
            } catch (Exception e) {
                // Letzter Ausweg bei kritischen Fehlern: Fallback auf US
                try {
                    // Reached when setLanguage or getDefaultVoice throws. Any further exception is
                    // swallowed so initialisation never crashes the activity.
                    tts.setLanguage(Locale.US);
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Most entries open their screen only when at least one class is loaded. Otherwise the
            // user is prompted to import a class.
            case R.id.grade_analysis: {
                vibrateIfEnabled();
                if (GlobalVar.classList.size() > 0) {
                    Intent h = new Intent(TeacherAidePro.this, Charts.class);
                    h.putExtra("scale", scale);
                    h.putExtra("deviceType", deviceType);
                    h.putExtra("market", market);
                    // The mode extra follows attendanceMode2, which is also saved in instance
                    // state as "UImode".
                    if (attendanceMode2) {
                        h.putExtra("mode", "Attendance");
                        prefsEditor.putString("chartsMode", "Attendance");
                    } else {
                        h.putExtra("mode", "Assignments");
                        prefsEditor.putString("chartsMode", "Assignments");
                    }
                    startActivity(h);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }
            case R.id.show_at_risk_students: {
                Intent i = new Intent(TeacherAidePro.this, AtRiskStudents.class);
                i.putExtra("scale", scale);
                i.putExtra("deviceType", deviceType);
                if (attendanceMode2) {
                    i.putExtra("mode", "Attendance");
                } else {
                    i.putExtra("mode", "Grades");
                }
                startActivity(i);
            }
            break;

            case R.id.about: {
                Uri website = Uri.parse("http://www.app-site.example/teacheraide.html");
                startActivity(new Intent("android.intent.action.VIEW", website));
                break;
            }

            case R.id.share: {
                shareApp();
                break;
            }

            case R.id.rate: {
                Uri app;
                // Only the exact value "Google" opens the Play Store. Every other market value,
                // including the initial "", opens the Amazon store URI.
                if (market.equals("Google")) {
                    app = Uri.parse("market://details?id=com.apps.ips.teacheraidepro4");
                } else {
                    app = Uri.parse("amzn://apps/android?p=com.apps.ips.teacheraidepro4");
                }
                startActivity(new Intent("android.intent.action.VIEW", app));
                break;
            }
            case R.id.requestFeature: {
                Uri form = Uri.parse("https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform");
                startActivity(new Intent("android.intent.action.VIEW", form));
                break;
            }
            case R.id.print_units: {
                vibrateIfEnabled();
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, PDFTextReports.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }


            case R.id.bulk_messaging: {
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, BulkMessaging.class);
                    i.putExtra("periodNum", 20);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.combine_term_grades: {
                if (GlobalVar.classList.size() > 0) {
                    Intent j = new Intent(TeacherAidePro.this, CombineTermGrades.class);
                    j.putExtra("scale", scale);
                    j.putExtra("deviceType", deviceType);
                    startActivity(j);
                } else {
                    showAlert(getString(R.string.warning), getString(R.string.gradeMessage));
                }
                break;
            }
            case R.id.connect: {
                // A non-negative selectedClass picks the instant-session message. A negative one
                // picks the daily-subscription message.
                if (GlobalVar.selectedClass >= 0) {
                    showSubscriptionPrompt(getString(R.string.oneDay) + "\n" + getString(R.string.instantSession));
                } else {
                    showSubscriptionPrompt(getString(R.string.oneDay) + "\n" + getString(R.string.dailySubscription));
                }
                break;
            }
            case R.id.set_grade_scale: {
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, GradeScale.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.calendarMenu: {
                if (GlobalVar.classList.size() > 0) {
                    calendarOptionsPopup(findViewById(R.id.calendarOptions));
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.message: {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.teacherAide));
                email.setType("plain/text");
                startActivity(Intent.createChooser(email, getString(R.string.send)));
                break;
            }
            case R.id.manage_student_list: {
                Intent i = new Intent(TeacherAidePro.this, ManageStudentList.class);
                i.putExtra("deviceType", deviceType);
                i.putExtra("market", market);
                startActivity(i);
                break;
            }
            case R.id.otherApps: {
                Intent i = new Intent(TeacherAidePro.this, OtherApps.class);
                i.putExtra("market", market);
                i.putExtra("deviceType", deviceType);
                startActivity(i);
                break;
            }
            case R.id.set_student_weighting: {
                if (GlobalVar.classList.size() > 0) {
                    Intent a = new Intent(TeacherAidePro.this, CategoriesAndWeightingNew.class);
                    a.putExtra("scale", scale);
                    a.putExtra("deviceType", deviceType);
                    startActivity(a);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }
            case R.id.print_report_card: {
                if (GlobalVar.classList.size() > 0) {
                    Intent i = new Intent(TeacherAidePro.this, PDFSubstituteReports.class);
                    i.putExtra("scale", scale);
                    i.putExtra("deviceType", deviceType);
                    startActivity(i);
                } else {
                    showManageStudentsPrompt(getString(R.string.import_class));
                }
                break;
            }

            case R.id.settings: {
                Intent j = new Intent(TeacherAidePro.this, Settings2.class);
                j.putExtra("scale", scale);
                j.putExtra("deviceType", deviceType);
                j.putExtra("market", market);
                startActivity(j);
                break;
            }

            case R.id.video_help: {
                // Ignored while a sync is running.
                if (!isSyncing) showVideoHelpOverlay();
                break;
            }

            case R.id.show_updates: {
                Intent i = new Intent(TeacherAidePro.this, WhatsNew.class);
                i.putExtra("firstRunNumber", textSize);
                i.putExtra("deviceType", deviceType);
                i.putExtra("scale", scale);
                i.putExtra("market", market);
                startActivity(i);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem log_in = menu.findItem(R.id.no_signal);
        MenuItem video_help = menu.findItem(R.id.video_help);
        MenuItem proceedButton = menu.findItem(R.id.connect);
        MenuItem calendar_options = menu.findItem(R.id.calendarOptions);
        MenuItem manage_students = menu.findItem(R.id.manage_student_list);
        MenuItem settings = menu.findItem(R.id.settings);

        // When connected, the connect item shows the remaining days or a purchase offer. When
        // offline, only the connection item is shown and most other items are hidden.
        if (GlobalVar.currentClass.connected) {

            log_in.setVisible(false);
            proceedButton.setVisible(false);


            // The day count or purchase offer is shown only when isBusy is false, i.e. without an
            // active Premium entitlement, and autoSave is off.
            if (!isBusy && !autoSave) {
                if (GlobalVar.selectedClass >= 0) {
                    // Values above 15 hide the item. Values 0..15 show as "<n> days", e.g. 3
                    // becomes "3 days". Negative values show the purchase offer.
                    if (GlobalVar.selectedClass > 15) {
                        proceedButton.setVisible(false);
                    } else {
                        proceedButton.setVisible(true);
                        String lengthOfSessionString;
                        lengthOfSessionString = GlobalVar.selectedClass + " days";
                        SpannableString spanString = new SpannableString(lengthOfSessionString);
                        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.time_remaining)), 0, spanString.length(), 0);
                        proceedButton.setTitle(spanString);
                    }
                } else {
                    proceedButton.setVisible(true);
                    String bought;
                    bought = getString(R.string.buy_daily);
                    SpannableString spanString = new SpannableString(bought);
                    spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.session_not_started)), 0, spanString.length(), 0);
                    proceedButton.setTitle(spanString);
                }
            }

            // MULTIPLY tints the existing icon colours with the active colour rather than
            // replacing them.
            calendar_options.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorActiveDrawables), PorterDuff.Mode.MULTIPLY);
            manage_students.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorActiveDrawables), PorterDuff.Mode.MULTIPLY);
            video_help.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorActiveDrawables), PorterDuff.Mode.MULTIPLY);

        } else {

            log_in.setVisible(true);

            String connect;
            connect = getString(R.string.checkConnection);
            SpannableString spanString = new SpannableString(connect);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.connecting)), 0, spanString.length(), 0);
            log_in.setTitle(spanString);
            settings.setVisible(false);
            proceedButton.setVisible(false);
            video_help.setVisible(false);
            calendar_options.setVisible(false);
            manage_students.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The expire date is fetched here only while offline with a signed-in user.
        if (auth.getCurrentUser() != null) {
            if (!GlobalVar.currentClass.connected) {
                fetchExpireDate();
            }
        }

        // Widths of 600dp and more use the mode toggle group in place of the bottom navigation.
        // onStart applies the same rule, so both must change together.
        if (screenWidthDp >= 600) {
            bottomNav.setVisibility(View.GONE);
            modeToggleGroup.setVisibility(View.VISIBLE);
        } else {
            bottomNav.setVisibility(View.VISIBLE);
            modeToggleGroup.setVisibility(View.GONE);
        }

        // The flag is set before BiometricAuthentication is started. When this activity resumes
        // again, onResume does not launch the prompt a second time.
        if (!biometricAuthenticated && prefs.getBoolean("useFingerPrint", false)) {
            BiometricManager bm = BiometricManager.from(this);
            // Only devices that report BIOMETRIC_SUCCESS are prompted. On other devices the
            // preference is silently ignored.
            if (bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                biometricAuthenticated = true;
                Intent i = new Intent(TeacherAidePro.this, BiometricAuthentication.class);
                i.putExtra("scale", scale);
                startActivity(i);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match whatever reads the saved state back.
        outState.putBoolean("biometricIsAuthenticated", biometricAuthenticated);
        outState.putBoolean("UImode", attendanceMode2);
    }

    @Override
    public void onStart() {
        super.onStart();
        final GlobalVar globals = (GlobalVar) getApplicationContext();

        if (screenWidthDp >= 600) {
            bottomNav.setVisibility(View.GONE);
            modeToggleGroup.setVisibility(View.VISIBLE);
        } else {
            bottomNav.setVisibility(View.VISIBLE);
            modeToggleGroup.setVisibility(View.GONE);
        }

        auth = FirebaseAuth.getInstance();
        // Without a signed-in user, the screen hands off to SignIn and skips all database,
        // purchase and credential setup.
        if (auth.getCurrentUser() == null) {
            Intent i = new Intent(TeacherAidePro.this, SignIn.class);
            i.putExtra("market", market);
            startActivity(i);
        } else {
            // Ties the RevenueCat app user to the Firebase uid. Purchases then follow the
            // signed-in account, and the call is skipped when they already match. Any login result
            // or error is discarded.
            if (!Purchases.getSharedInstance().getAppUserID().equals(auth.getUid())) {
                String uid = auth.getUid();
                // getUid() can return null, and logIn needs a non-null id. This throws
                // NullPointerException rather than passing null on.
                Objects.requireNonNull(uid);
                Purchases.getSharedInstance().logIn(uid, new LogInCallback() {
                    @Override
                    public void onReceived(CustomerInfo customerInfo, boolean b) {
                    }

                    @Override
                    public void onError(PurchasesError purchasesError) {
                    }
                });
            }
            //connection
            database = FirebaseDatabase.getInstance();
            // ".info/connected" is the Realtime Database path that reports this client's own
            // connection state, not data stored on the server.
            DatabaseReference connectedRef = database.getReference(".info/connected");
            connectedRef.addValueEventListener(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // Boolean.TRUE.equals treats a missing or null value as disconnected.
                            boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                            if (connected) {
                                Log.d("TAP4", "connected");
                                GlobalVar.currentClass.connected = true;
                            } else {
                                Log.d("TAP4", "not connected");
                                GlobalVar.currentClass.connected = false;
                            }
                            // Rebuilds the menu so onPrepareOptionsMenu applies the new connected
                            // state.
                            TeacherAidePro.this.invalidateOptionsMenu();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            Log.w("TAP4", "Listener was cancelled");
                        }
                    });

            accountName = prefs.getString("savedSemesterId", "");
            accountEmail = prefs.getString("savedClassId", "");

            // The entitlement check runs in a callback. isBusy and the subscribed flag change only
            // when it answers, and an error leaves both unchanged.
            Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {

                    // A missing "Premium" entitlement counts the same as an inactive one: not
                    // subscribed.
                    if (customerInfo.getEntitlements().get("Premium") != null) {
                        if (customerInfo.getEntitlements().get("Premium").isActive()) {
                            globals.setSubscribed(Boolean.TRUE);
                            isBusy = true;
                        } else {
                            globals.setSubscribed(Boolean.FALSE);
                            isBusy = false;
                        }
                    } else {
                        globals.setSubscribed(Boolean.FALSE);
                        isBusy = false;
                    }
                }

                @Override
                public void onError(PurchasesError error) {
                }
            });

            if (isBusy) {

                // -100 is the "never stored" marker. The first time through, the current time is
                // stored and no review is requested.
                long lastReviewPromptTime = prefs.getLong("lastReviewPromptMS", -100);
                long today;
                long diff;

                today = System.currentTimeMillis();
                if (lastReviewPromptTime == -100) {
                    prefsEditor.putLong("lastReviewPromptMS", System.currentTimeMillis()); // we test this as -100 next time
                    // commit() writes synchronously, so the stored time is on disk before the rest
                    // of onStart continues.
                    prefsEditor.commit();
                } else {
                    // The difference is in whole days, e.g. 61 days = 5,270,400,000 ms /
                    // 86,400,000 = 61. That is more than 60, so a review is requested. At 60 days
                    // or fewer, nothing happens.
                    diff = (today - lastReviewPromptTime) / (1000 * 60 * 60 * 24);

                    // Review requests are made only for the Google market.
                    if (diff > 60 && market.equals("Google")) {
                        requestReview();
                    }
                }
            }


            //PREP GMAIL SERVICE
            gmailCredential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(gmailScopes))
                    .setBackOff(new ExponentialBackOff());

            credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(), Arrays.asList(CLASSROOM_SCOPES))
                    .setBackOff(new ExponentialBackOff());

            setupAccountServices();

            invalidateOptionsMenu();
            loadExpireDate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (databaseReference != null) {
            if (classListener != null) {
                databaseReference.removeEventListener(classListener);
            }
        }
        if (assignmentsQuery != null) {
            if (assignmentsListener != null) {
                // Each listener is removed only from the query or reference it was registered on.
                // Both must be non-null, because either may not have been set up yet.
                assignmentsQuery.removeEventListener(assignmentsListener);
            }
        }
        if (categoriesQuery != null) {
            if (assignmentListener != null) {
                categoriesQuery.removeEventListener(assignmentListener);
            }
        }
        if (classRootRef != null) {
            if (assignmentListener2 != null) {
                classRootRef.removeEventListener(assignmentListener2);
            }
        }
        if (assignmentQuery != null) {
            if (attendanceListener != null) {
                assignmentQuery.removeEventListener(attendanceListener);
            }
        }
        if (assignmentQuery2 != null) {
            if (assignmentListener3 != null) {
                assignmentQuery2.removeEventListener(assignmentListener3);
            }
        }
        if (courseRef != null) {
            if (settingsListener != null) {
                courseRef.removeEventListener(settingsListener);
            }
        }
    }

    public void pickRandomStudent() {

        // Each candidate is a five-element list: [id, firstName, preferredName, lastName, language
        // as text]. Later code reads these by index 0..4, so the order must stay the same in all
        // four builders.
        List<List<String>> studentList = new ArrayList<>();
        List<List<String>> lo;
        boolean absent;
        String tempId;
        int cc = 0;

        // When attendance history exists, the last entry is treated as the latest day and used to
        // look up each student's id for the excused-note check. Without history, every active
        // student is a candidate.
        if (GlobalVar.attendanceList.size() > 0) {
            // The index of the latest attendance entry. This is safe only because of the size() >
            // 0 check above.
            int c21 = GlobalVar.attendanceList.size() - 1;
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                if (GlobalVar.termList.get(i).status.equals("active")) {
                    final int ii = i;

                    // Keeps the latest day's entries that isSameStudentAt matches for term student
                    // ii. Only the first match is used below.
                    lo = GlobalVar.attendanceList.get(c21).entries.stream().filter(lo2 -> isSameStudentAt(ii, lo2)).collect(Collectors.toList());

                    //if not empty, get student ID so we can test if they are absent at latest day
                    if (lo.size() > 0) {
                        tempId = lo.get(0).get(1);
                    } else {
                        tempId = "";
                    }
                    // A student counts as absent when any excused note carries the id found for
                    // them on the latest day. Absent students are left out of both the pick and
                    // cc.
                    absent = false;

                    for (int iii = 0; iii < GlobalVar.noteList.size(); iii++) {
                        if (GlobalVar.noteList.get(iii).excused) {
                            if (tempId.equals(GlobalVar.noteList.get(iii).studentId)) {
                                absent = true;
                            }
                        }
                    }

                    if (!absent) {

                        // cc is incremented before the called-id filter. That is what lets the
                        // empty-list branch tell "all called" apart from "no one eligible".
                        cc++;
                        // Only attendance mode avoids repeats. In the other mode the same student
                        // can be picked on every call.
                        if (attendanceMode) {
                            if (!GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(i).id)) {
                                List<String> student = new ArrayList<>();
                                student.add(GlobalVar.termList.get(i).id);
                                student.add(GlobalVar.termList.get(i).firstName);
                                student.add(GlobalVar.termList.get(i).preferredName);
                                student.add(GlobalVar.termList.get(i).lastName);
                                student.add(GlobalVar.termList.get(i).language + "");
                                studentList.add(student);
                            }
                        } else {
                            List<String> student = new ArrayList<>();
                            student.add(GlobalVar.termList.get(i).id);
                            student.add(GlobalVar.termList.get(i).firstName);
                            student.add(GlobalVar.termList.get(i).preferredName);
                            student.add(GlobalVar.termList.get(i).lastName);
                            student.add(GlobalVar.termList.get(i).language + "");
                            studentList.add(student);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < GlobalVar.termList.size(); i++) {
                if (GlobalVar.termList.get(i).status.equals("active")) {
                    cc++;
                    if (attendanceMode) {
                        if (!GlobalVar.billing.calledIds.contains(GlobalVar.termList.get(i).id)) {
                            List<String> student = new ArrayList<>();
                            student.add(GlobalVar.termList.get(i).id);
                            student.add(GlobalVar.termList.get(i).firstName);
                            student.add(GlobalVar.termList.get(i).preferredName);
                            student.add(GlobalVar.termList.get(i).lastName);
                            student.add(GlobalVar.termList.get(i).language + "");
                            studentList.add(student);
                        }
                    } else {
                        List<String> student = new ArrayList<>();
                        student.add(GlobalVar.termList.get(i).id);
                        student.add(GlobalVar.termList.get(i).firstName);
                        student.add(GlobalVar.termList.get(i).preferredName);
                        student.add(GlobalVar.termList.get(i).lastName);
                        student.add(GlobalVar.termList.get(i).language + "");
                        studentList.add(student);
                    }
                }
            }
        }

        if (studentList.size() > 0) {

            Random r = new Random();
            // nextInt(size) returns 0..size-1. size is at least 1 here, and nextInt(0) would
            // throw.
            int n = r.nextInt(studentList.size());

            if (attendanceMode) {

                // The id is added to the in-memory called set and written under
                // users/<uid>/randomCalled/<class name>/<student id>, so it is skipped on later
                // picks in attendance mode. A class name containing '/' would add extra path
                // levels.
                GlobalVar.billing.calledIds.add(studentList.get(n).get(0));  // remember this student as already called
                DatabaseReference db = database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).name + "/" + studentList.get(n).get(0));
                db.setValue("c");
            }

            if (autoSend && tts != null) {
                // A language value of "1" switches the voice to Spanish (Mexico). Any other value,
                // including "null" from a null language, uses the device locale.
                if (!studentList.get(n).get(4).equals("1")) {
                    tts.setLanguage(Locale.getDefault());
                } else {
                    tts.setLanguage(new Locale("es", "MX"));
                }

                // With isSendingMail set, only one name is spoken. Otherwise the last name is
                // appended, e.g. "Sam Lee".
                if (isSendingMail) {
                    // The preferred name wins whenever it is non-empty. The first name is the
                    // fallback.
                    if (!studentList.get(n).get(2).equals("")) {
                        // QUEUE_ADD appends to any speech already playing instead of cutting it
                        // off, so quick repeated picks are read out in order.
                        tts.speak(studentList.get(n).get(2), TextToSpeech.QUEUE_ADD, null);
                    } else {
                        tts.speak(studentList.get(n).get(1), TextToSpeech.QUEUE_ADD, null);
                    }
                } else {
                    if (!studentList.get(n).get(2).equals("")) {
                        tts.speak(studentList.get(n).get(2) + " " + studentList.get(n).get(3), TextToSpeech.QUEUE_ADD, null);
                    } else {
                        tts.speak(studentList.get(n).get(1) + " " + studentList.get(n).get(3), TextToSpeech.QUEUE_ADD, null);
                    }
                }
            }

            showStudentPhotoDialog(studentList.get(n).get(1), studentList.get(n).get(3), studentList.get(n).get(0));
            // Runs after the called set was updated, so the indicators include this pick.
            updateDayIndicators();

        } else {

            // cc counts every active, non-excused student whether or not they were already called.
            // So an empty list with cc > 0 in attendance mode means every candidate was called.
            // With cc == 0 there is nobody to pick and no reset is tried.
            if (cc > 0 && attendanceMode) {
                // everyone has been called: reset the called list and pick again
                GlobalVar.billing = new TagGroup(GlobalVar.classList.get(GlobalVar.currentClass.classIndex).name);
                DatabaseReference usersRef = database.getReference("users/" + auth.getUid() + "/randomCalled/" + GlobalVar.classList.get(GlobalVar.currentClass.classIndex).name);
                usersRef.removeValue();
                // The retry works only if the new TagGroup holds none of the candidate ids. If it
                // still held all of them, this would recurse again.
                pickRandomStudent();
            } else {
                // Also reached outside attendance mode when no active, non-excused student exists,
                // because that path never filters by called ids.
                showAlert(getString(R.string.warning), getString(R.string.everyone_called));
            }
        }
    }
}
