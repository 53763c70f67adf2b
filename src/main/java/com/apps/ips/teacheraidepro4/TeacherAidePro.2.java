package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import models.Assignment;
import models.AttendanceDay;
import models.ClassPeriod;
import models.DateFormatter;
import models.Gradebook;
import models.QuickNote;
import models.ScoreFormatter;
import models.Student;

public class TeacherAidePro extends BaseActivity implements TextToSpeech.OnInitListener {
    /**
     * This is the only scope requested for the Gmail credential. It allows sending mail, not
     * reading it.
     */
    public static final String[] GMAIL_SCOPES = {"https://www.googleapis.com/auth/gmail.send"};
    public int selectedRow;
    public LinearLayout headerLayout;
    public Animation fadeInAnimation;
    public int firstRunDialogNumber;
    public LinearLayout nameColumnLayout;
    public Animation fadeOutAnimation;
    public LinearLayout gridLayout;
    public LinearLayout bottomBarLayout;
    public LinearLayout headerRowLayout;
    public LinearLayout toolbarLayout;
    public boolean editMode;
    public LinearLayout dataRowsLayout;
    public FloatingActionButton addButton;
    public LinearLayout scoreAreaLayout;
    public LinearLayout helpOverlay;
    public boolean canEmailStudents;
    public boolean canEmailParents;
    public int emailDayIndex;
    public int screenWidth;
    public FirebaseAuth firebaseAuth;
    public int screenHeight;
    public FirebaseDatabase firebaseDatabase;
    public int screenWidthDp;
    public boolean attendanceView;
    public ValueEventListener valueEventListener;
    public LinearLayout topMenuLayout;
    public LinearLayout sideMenuLayout;
    public LinearLayout mainLayout;
    public MaterialButton classButton;
    public TextView titleText;
    public String accountName;
    public String userEmail;
    public ArrayList selectedPeriodNames;
    public Calendar calendar;
    public DataManager dataManager;
    public GoogleAccountCredential driveCredential;
    public boolean initialized;
    public int pad;
    public boolean syncEnabled;
    public boolean autoSync;
    public int emailColumn;
    public GoogleAccountCredential gmailCredential;
    public float scale;
    public LinearLayout rootLayout;
    public String userId;
    public Vibrator vibrator;
    public SharedPreferences.Editor editor;
    public int rowHeight;
    public ImageView logoImage;
    public String deviceType;
    /**
     * checkFirstRun compares the stored firstRunDialog value with this. Raising it shows WhatsNew
     * once to users who stored an older value.
     */
    public int whatsNewVersion = 14;
    public String market = "";
    public int selectedTab = 0;
    public boolean helpShowing = false;
    public final int requestCode;
    public boolean emailStudents;
    public boolean emailParents;
    public boolean sendCopy;
    public String emailType;
    public LinearLayout[][] cellLayouts;
    public TextView[][] cellTexts;
    public LinearLayout[][] noteLayouts;
    public TextView[][] noteTexts;
    public TextView[] headerTitles;
    public TextView[] headerSubtitles;
    public TextView[] headerDates;
    public int columnWidth;
    public GlobalVar globalVar;
    public boolean dataLoaded;
    public MaterialButtonToggleGroup.OnButtonCheckedListener toggleListener;
    public View.OnClickListener cellClickListener;
    public View.OnClickListener headerClickListener;
    public View.OnClickListener nameClickListener;
    public View.OnClickListener noteClickListener;

    // Full-screen help overlay; a tap on it hides it again.
    private void showHelpOverlay() {
        deviceType.equals("phone");
        int color = ContextCompat.getColor(this, 2131099678);
        helpShowing = true;
        // -1 is MATCH_PARENT in both directions, so the overlay covers the whole content area.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        helpOverlay = new LinearLayout(this);
        helpOverlay.setPadding(0, pad * 12, 0, 0);
        helpOverlay.setOrientation(1);
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is hidden (GONE), not removed, so it no longer takes touches or
                // space.
                helpOverlay.setVisibility(8);
                helpShowing = false;
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        layout.setBackgroundColor(color);
        layout.setGravity(17);
        layout.setLayoutParams(params);
        TextView helpText = new TextView(this);
        helpText.setTextColor(-1);
        helpText.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
        if (screenWidthDp > 600) {
            // Above 600dp the help text is held to a column about 580dp wide and centred. For
            // example, screenWidth 1600 px at scale 2.0 gives (1600 - 1160) / 2 = 220 px on each
            // side.
            int sidePadding = (int) ((screenWidth - scale * 580.0F) / 2.0F);
            helpText.setPadding(sidePadding, pad, sidePadding, 0);
        }
        helpText.setTextSize(18.0F);
        if (market.equals("Google")) {
            helpText.setText(getString(2131887493));
        } else {
            helpText.setText(getString(2131887494));
        }
        TextView videoLink = new TextView(this);
        videoLink.setText(getString(2131887523));
        videoLink.setTextSize(22.0F);
        videoLink.setTextColor(-1);
        videoLink.setGravity(1);
        videoLink.setTypeface(null, 1);
        videoLink.setPadding(0, pad * 4, 0, 0);
        videoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("http://www.youtube.com/playlist?list=" + "PLSK1n2fJv6r7vuGg3oR8bsb4ig3FjgcxQ")));
            }
        });
        layout.addView(helpText);
        layout.addView(videoLink);
        helpOverlay.addView(layout);
        // addContentView places the overlay above the existing layout instead of replacing it.
        addContentView(helpOverlay, params);
    }

    // Keeps the view above the system bars by moving its bottom margin.
    private static WindowInsetsCompat applyBottomInsets(View view, WindowInsetsCompat insets) {
        int bottom = insets.f(WindowInsetsCompat.Type.d()).d;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = bottom;
        view.setLayoutParams(layoutParams);
        // Returning CONSUMED stops the same insets from reaching child views, which would add the
        // inset a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Entries are lists of the form [studentId, value]. The first element must be a String, and
     * index must be a valid position in GlobalVar.students.
     */
    private boolean isStudentEntry(int index, List entry) {
        return ((String) entry.get(0)).equals(((Student) GlobalVar.students.get(index)).id);
    }

    private boolean isStudentRecord(int index, List entry) {
        return ((String) entry.get(0)).equals(((Student) GlobalVar.students.get(index)).id);
    }

    /**
     * The name match is exact and case-sensitive.
     */
    public static boolean hasPeriodName(String name, ClassPeriod period) {
        return period.name.equals(name);
    }

    private void showToast(String message) {
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this, message, 1).show();
    }

    /**
     * Both addresses are parsed here, before the message exists, so a malformed sender or
     * recipient throws AddressException (a MessagingException) and no message is built.
     */
    public static MimeMessage createEmail(String to, String from, String subject, String bodyText)
            throws MessagingException {
        Session session = Session.g(new Properties(), null);
        MimeMessage email = new MimeMessage(session);
        new InternetAddress(to);
        new InternetAddress(from);
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.b, new InternetAddress(to));
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }

    /**
     * The Gmail API takes the whole MIME message, headers and body, in the raw field as URL-safe
     * base64. writeTo serializes it into the stream first.
     */
    public static Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        email.writeTo(stream);
        String encodedEmail = Base64.encodeBase64URLSafeString(stream.toByteArray());
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    /**
     * The display steps index headerTitles and the cell arrays by the current list sizes. Those
     * arrays must already match the lists when the display steps run, or the loops go out of
     * bounds.
     */
    public void refreshGrid() {
        if (attendanceView) {
            buildAttendanceGrid();
            displayAttendanceHeaders();
            displayAttendanceData();
        } else {
            buildAssignmentGrid();
            displayAssignmentHeaders();
            displayAssignmentData();
        }
    }

    public void showAttendanceEmailDialog(int dayIndex) {
        emailDayIndex = dayIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        layout.setPadding(pad, pad * 4, pad, pad);
        TextView sendToText = new TextView(this);
        sendToText.setText(getString(2131887359));
        sendToText.setTextSize(1, 16.0F);
        LinearLayout checkLayout = new LinearLayout(this);
        checkLayout.setOrientation(0);
        checkLayout.setPadding(pad * 6, 0, pad, 0);
        CheckBox studentCheck = new CheckBox(this);
        studentCheck.setText(getString(2131887261));
        studentCheck.setTextSize(1, 16.0F);
        CheckBox parentCheck = new CheckBox(this);
        parentCheck.setText(getString(2131887259));
        parentCheck.setTextSize(1, 16.0F);
        // The student box appears only when canEmailStudents is set. The parent box always
        // appears, but it is disabled and a warning is shown when canEmailParents is false.
        if (canEmailStudents) {
            checkLayout.addView(studentCheck);
        }
        checkLayout.addView(parentCheck);
        layout.addView(sendToText);
        layout.addView(checkLayout);
        TextView parentWarning = new TextView(this);
        parentWarning.setTextSize(12.0F);
        parentWarning.setPadding(pad * 6, 0, pad * 4, pad * 3);
        CheckBox copyCheck = new CheckBox(this);
        copyCheck.setPadding(pad, pad * 3, pad, pad * 2);
        copyCheck.setText(getString(2131887018));
        copyCheck.setTextSize(1, 16.0F);
        TextView copyInfo = new TextView(this);
        copyInfo.setTextSize(12.0F);
        copyInfo.setText(getString(2131887016));
        copyInfo.setPadding(pad * 8, 0, pad * 4, pad * 3);
        layout.addView(parentWarning);
        layout.addView(copyCheck);
        layout.addView(copyInfo);
        String message = getString(2131886963) + " ";
        // The list is rebuilt on every call, so it always matches the periods selected at the
        // moment the dialog opens.
        selectedPeriodNames = new ArrayList<>();
        int count = 0;
        for (int i = 0; i < GlobalVar.classPeriods.size(); i++) {
            if (((ClassPeriod) GlobalVar.classPeriods.get(i)).selected) {
                selectedPeriodNames.add(((ClassPeriod) GlobalVar.classPeriods.get(i)).name);
                // The count guard keeps a comma off the front of the list. Selected periods "P1"
                // and "P3" give "<prefix> P1, P3". With none selected, the message is the prefix
                // and a space.
                if (count > 0) {
                    message = message + ", ";
                }
                message = message + ((ClassPeriod) GlobalVar.classPeriods.get(i)).name;
                count++;
            }
        }
        if (canEmailParents) {
            parentWarning.setVisibility(8);
        } else {
            parentWarning.setText(getString(2131886256));
            parentWarning.setTextColor(ContextCompat.getColor(this, 2131099682));
            parentCheck.setEnabled(false);
        }
        builder.setMessage(message);
        builder.setView(layout);
        // The dialog cannot be dismissed by back or an outside tap. One of the three buttons must
        // be chosen.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(2131887258), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three flags are cleared before the boxes are read, so choices from an
                // earlier dialog never carry over. If the student box was never added, it stays
                // unchecked and emailStudents stays false.
                emailStudents = false;
                emailParents = false;
                sendCopy = false;
                emailType = "attendance";
                // The day index is copied to emailColumn only on send. Cancelling leaves the
                // previous value in place.
                emailColumn = dayIndex;
                if (studentCheck.isChecked()) {
                    emailStudents = true;
                }
                if (parentCheck.isChecked()) {
                    emailParents = true;
                }
                if (copyCheck.isChecked()) {
                    sendCopy = true;
                }
                new SendEmailTask(null).execute(new String[]{"hi", null, null});
            }
        });
        builder.setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        // Opens the Google services settings, passing the same scale and deviceType extras as the
        // other screens.
        builder.setNeutralButton(getString(2131887289), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(TeacherAidePro.this, SettingsGoogleServices.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    public void displayAssignmentData() {
        Log.e("TAP4", "display assignment data");
        ScoreFormatter scoreFormatter = new ScoreFormatter();
        // Each cell gets half of this height for the score and half for the note. rowHeight 100 at
        // scale 2.0 gives 160, so 80 px each.
        int cellHeight = rowHeight + (int) (30.0F * scale);
        columnWidth = (int) (scale * 120.0F);
        for (int i = 0; i < GlobalVar.students.size(); i++) {
            for (int j = 0; j < GlobalVar.assignments.size(); j++) {
                if (GlobalVar.settings.showAssignmentComments) {
                    noteLayouts[i][j].setVisibility(0);
                } else {
                    noteLayouts[i][j].setVisibility(8);
                }
                int halfHeight = cellHeight / 2;
                cellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, halfHeight));
                noteLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, halfHeight));
                final int row = i;
                List scores = (List) ((Assignment) GlobalVar.assignments.get(j)).scores.stream()
                        .filter(entry -> isStudentScore(row, entry))
                        .collect(Collectors.toList());
                String score;
                // Only the first entry whose id matches the student is used. A student with no
                // entry shows an empty score.
                if (scores.size() > 0) {
                    score = (String) ((List) scores.get(0)).get(1);
                } else {
                    score = "";
                }
                // Numeric scores also show the assignment's maximum points.
                try {
                    // This call only tests whether the score is numeric. A blank or non-numeric
                    // score throws and is shown without the maximum.
                    Double.parseDouble(score);
                    cellTexts[i][j].setText(scoreFormatter.format(this, score) + " / "
                            + (int) ((Assignment) GlobalVar.assignments.get(j)).maxPoints);
                } catch (NumberFormatException e) {
                    cellTexts[i][j].setText(scoreFormatter.format(this, score));
                }
                colorScoreCell(i, j, score);
                List comments = (List) ((Assignment) GlobalVar.assignments.get(j)).comments.stream()
                        .filter(entry -> isStudentComment(row, entry))
                        .collect(Collectors.toList());
                String comment;
                if (comments.size() > 0) {
                    comment = (String) ((List) comments.get(0)).get(1);
                } else {
                    comment = "";
                }
                // Both branches set text, style and colour, so nothing from a previous value is
                // left on the view. Style 2 shows the placeholder in italics.
                if (comment.equals("")) {
                    noteTexts[i][j].setText(getString(2131886099));
                    noteTexts[i][j].setTypeface(null, 2);
                    noteTexts[i][j].setTextColor(ContextCompat.getColor(this, 2131099738));
                } else {
                    noteTexts[i][j].setText(comment);
                    noteTexts[i][j].setTypeface(null, 0);
                    noteTexts[i][j].setTextColor(ContextCompat.getColor(this, 2131099768));
                }
            }
        }
    }

    /**
     * A stored value of 0 or less counts as a fresh install and seeds default data. A positive
     * value below whatsNewVersion opens WhatsNew instead. Both branches store whatsNewVersion
     * before going on, so this runs once per version. commit() writes synchronously, so the value
     * is saved before the next activity starts.
     */
    public void checkFirstRun() {
        if (firstRunDialogNumber < whatsNewVersion) {
            if (firstRunDialogNumber > 0) {
                Intent intent = new Intent(this, WhatsNew.class);
                intent.putExtra("firstRunNumber", firstRunDialogNumber);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("scale", scale);
                intent.putExtra("market", market);
                firstRunDialogNumber = whatsNewVersion;
                editor.putInt("firstRunDialog", firstRunDialogNumber);
                editor.commit();
                startActivity(intent);
            } else {
                firstRunDialogNumber = whatsNewVersion;
                editor.putInt("firstRunDialog", whatsNewVersion);
                editor.commit();
                // Defaults are created only for lists that are still empty, so data the user
                // already has is never replaced.
                if (GlobalVar.classPeriods.isEmpty()) {
                    createDefaultPeriods();
                }
                if (GlobalVar.categories.isEmpty()) {
                    createDefaultCategories();
                }
                // Default notes are created only when both comments and notes are empty. If either
                // one has entries, neither is seeded.
                if (GlobalVar.comments.isEmpty() && GlobalVar.notes.isEmpty()) {
                    createDefaultNotes();
                }
                if (GlobalVar.gradebooks.size() == 0) {
                    createDefaultGradebook();
                }
                finishFirstRun();
            }
        }
    }

    public void displayAssignmentHeaders() {
        DateFormatter dateFormatter = new DateFormatter();
        columnWidth = (int) (scale * 120.0F);
        for (int i = 0; i < GlobalVar.assignments.size(); i++) {
            Assignment assignment = (Assignment) GlobalVar.assignments.get(i);
            headerTitles[i].setWidth(columnWidth);
            headerSubtitles[i].setWidth(columnWidth);
            headerDates[i].setWidth(columnWidth);
            headerTitles[i].setText(assignment.name);
            // settings.gradebookIndex must be a valid index into gradebooks. An empty list or a
            // stale index throws here.
            if (((Gradebook) GlobalVar.gradebooks.get(GlobalVar.settings.gradebookIndex)).useCategories) {
                // An assignment with no category shows a placeholder in a different colour rather
                // than a blank subtitle.
                if (assignment.category.equals("")) {
                    headerSubtitles[i].setText(getString(2131886292));
                    headerSubtitles[i].setTextColor(ContextCompat.getColor(this, 2131099761));
                } else {
                    headerSubtitles[i].setText(assignment.category);
                    headerSubtitles[i].setTextColor(ContextCompat.getColor(this, 2131099768));
                }
            } else {
                headerSubtitles[i].setText((int) assignment.maxPoints + " " + getString(2131887048));
                headerSubtitles[i].setTextColor(ContextCompat.getColor(this, 2131099768));
            }
            headerDates[i].setText(dateFormatter.formatDayName(this, assignment.date.longValue()) + " "
                    + dateFormatter.formatMonthDay(this, assignment.date.longValue()));
        }
    }

    public void showNotesMenu(View view, EditText editText) {
        PopupMenu menu = new PopupMenu(this, view);
        int size = GlobalVar.notes.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            // Each item id is the item's index in GlobalVar.notes. The click handler maps back
            // through get(itemId), so the list must not change while the menu is open.
            menu.getMenu().add(0, i, 0, ((QuickNote) GlobalVar.notes.get(i)).text);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TextView target = editText;
                target.setText(((QuickNote) GlobalVar.notes.get(item.getItemId())).text);
                return true;
            }
        });
        menu.show();
    }

    public void displayAttendanceData() {
        for (int i = 0; i < GlobalVar.students.size(); i++) {
            for (int j = 0; j < GlobalVar.attendanceDays.size(); j++) {
                colorAttendanceCell(i, j);
                int cellHeight = rowHeight + (int) (30.0F * scale);
                if (GlobalVar.settings.showAttendanceNotes) {
                    // Columns are 120dp wide with notes and 60dp without: 240 px or 120 px at
                    // scale 2.0. columnWidth keeps the last value set.
                    columnWidth = (int) (scale * 120.0F);
                    cellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, cellHeight / 2));
                    noteLayouts[i][j].setVisibility(0);
                } else {
                    noteLayouts[i][j].setVisibility(8);
                    columnWidth = (int) (scale * 60.0F);
                    cellLayouts[i][j].setLayoutParams(new LinearLayout.LayoutParams(columnWidth, cellHeight / 2));
                }
                final int row = i;
                List notes = (List) ((AttendanceDay) GlobalVar.attendanceDays.get(j)).notes.stream()
                        .filter(entry -> isStudentAttendanceNote(row, entry))
                        .collect(Collectors.toList());
                String note;
                if (notes.size() > 0) {
                    note = (String) ((List) notes.get(0)).get(1);
                } else {
                    note = "";
                }
                if (note.equals("")) {
                    noteTexts[i][j].setText(getString(2131886099));
                    noteTexts[i][j].setTypeface(null, 2);
                    noteTexts[i][j].setTextColor(ContextCompat.getColor(this, 2131099738));
                } else {
                    noteTexts[i][j].setText(note);
                    noteTexts[i][j].setTypeface(null, 0);
                    noteTexts[i][j].setTextColor(ContextCompat.getColor(this, 2131099768));
                }
            }
        }
    }

    public void showCommentsMenu(View view, EditText editText) {
        PopupMenu menu = new PopupMenu(this, view);
        int size = GlobalVar.comments.size();
        String[] items = new String[size];
        for (int i = 0; i < size; i++) {
            // Each item id is the item's index in GlobalVar.comments. The click handler relies on
            // that, so the list must not change while the menu is open.
            menu.getMenu().add(0, i, 0, ((QuickNote) GlobalVar.comments.get(i)).text);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                TextView target = editText;
                target.setText(((QuickNote) GlobalVar.comments.get(item.getItemId())).text);
                return true;
            }
        });
        menu.show();
    }

    public void displayAttendanceHeaders() {
        DateFormatter dateFormatter = new DateFormatter();
        // The same width rule as displayAttendanceData, so headers line up with their cells.
        if (GlobalVar.settings.showAttendanceNotes) {
            columnWidth = (int) (scale * 120.0F);
        } else {
            columnWidth = (int) (scale * 60.0F);
        }
        for (int i = 0; i < GlobalVar.attendanceDays.size(); i++) {
            long date = ((AttendanceDay) GlobalVar.attendanceDays.get(i)).date.longValue();
            headerTitles[i].setWidth(columnWidth);
            headerSubtitles[i].setWidth(columnWidth);
            headerDates[i].setWidth(columnWidth);
            headerTitles[i].setText(dateFormatter.formatDayName(this, date));
            headerSubtitles[i].setText(dateFormatter.formatMonthDay(this, date));
            headerDates[i].setText(dateFormatter.formatYear(this, date));
            headerSubtitles[i].setTextColor(ContextCompat.getColor(this, 2131099768));
        }
    }

    public void checkExpireDate() {
        // A one-time read of the signed-in user's expireDate node. No listener stays attached.
        firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/expireDate").get()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {}
                });
    }

    public void showStudentDialog(String firstName, String lastName, String studentId) {
        // Text size is 28 for "ltablet", 26 for "mtablet", and 20 for any other deviceType.
        int textSize = deviceType.equals("ltablet") ? 28 : deviceType.equals("mtablet") ? 26 : 20;
        int photoSize;
        // In portrait the photo is half the screen width. In landscape it is a fifth: 1080 px
        // gives 540, and 2400 px gives 480.
        if (screenWidth < screenHeight) {
            photoSize = screenWidth / 2;
        } else {
            photoSize = screenWidth / 5;
        }
        int margin = (int) (scale * 5.0F);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        layout.setGravity(17);
        int padding = margin * 2;
        layout.setPadding(0, padding, 0, padding);
        new LinearLayout(this).setLayoutParams(new LinearLayout.LayoutParams(photoSize, -2));
        LinearLayout nameLayout = new LinearLayout(this);
        nameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        nameLayout.setGravity(81);
        TextView nameText = new TextView(this);
        nameText.setTextSize(textSize);
        nameText.setGravity(81);
        nameText.setTypeface(null, 1);
        nameText.setSingleLine(true);
        nameText.setText(firstName + " " + lastName);
        nameText.setEllipsize(TextUtils.TruncateAt.END);
        nameText.setPadding(padding, 0, padding, 0);
        nameLayout.addView(nameText);
        ImageView photoView = new ImageView(this);
        // The photo is looked up by student id under Photos in the app's external files directory.
        // Without that file the dialog shows only the name.
        String photoPath = getExternalFilesDir(null) + "/Photos/" + studentId + ".jpg";
        if (new File(photoPath).exists()) {
            try {
                // extractThumbnail centre-crops the image to a photoSize square before the corners
                // are rounded.
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(new BitmapDrawable(getResources(), photoPath).getBitmap(),
                        photoSize, photoSize);
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.f(true);
                photoView.setImageDrawable(drawable);
                // The photo is added before the name, so it appears above it. A failed load adds
                // nothing.
                layout.addView(photoView);
            } catch (Exception e) {
                // Photo could not be loaded; the dialog shows the name only.
            }
        }
        layout.addView(nameLayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true).setPositiveButton(getString(2131886881), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openStudentInfo();
            }
        }).setNeutralButton(getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.create().show();
    }
}
