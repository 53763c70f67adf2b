/*
 * Launches each settings screen as an activity and fills its add or edit dialogs through
 * fillAndSave. It then reads back what was written under users/<uid>/settings/<child> in the
 * Firebase Realtime Database. The @Before method signs in first, because every read path is built
 * from the signed-in uid. It also empties four static GlobalVar lists, because several tests
 * assert on index 0 or 1 of those lists. The hub test finds each row by its label text and checks
 * which activity the click starts.
 */
package com.apps.ips.teacheraidepro4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import models.Discount;

/** The settings hub opens its screens; each settings screen saves to settings/. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void signIn() {
        // settings() builds every read path from the uid this sign-in gives, so it must run before
        // any screen is opened or any path is read.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("teacher@example.com", null));
        // The GlobalVar lists are static and outlive a single test, so without this clearing,
        // assertions such as eventList.get(0) could see an entry left by an earlier test.
        GlobalVar.eventList.clear();
        GlobalVar.noteList.clear();
        GlobalVar.pdfList.clear();
        GlobalVar.reportList.clear();
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle that follows runs
     * posted work before the caller inspects the screen. The extras carry scale, device type and
     * store, but no font size.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent().putExtra("scale", 2f).putExtra("deviceType", "phone").putExtra("market", "Google");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A pre-order, depth-first walk: a view is added before its children, so the list follows
     * layout order. The caller's list is filled and handed back. For example, a layout holding
     * TextView A and then a FrameLayout with TextView B yields [A, B].
     */
    private static <V extends View> List<V> find(View root, Class<V> type, List<V> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    private static View root(Activity a) {
        // The decor view is the top of the window, so searches from it also cover the toolbar, not
        // only the content view.
        return a.getWindow().getDecorView();
    }

    /** Types the texts into the latest dialog's fields, in order, and presses its positive button. */
    private static void fillAndSave(String... texts) {
        // The cast expects the newest dialog to be an androidx AlertDialog; any other dialog type
        // throws ClassCastException here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        // Texts go into the fields by position in layout order. More texts than fields throws
        // IndexOutOfBoundsException, and fewer texts leaves the remaining fields as they were.
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained so that the positive button's save and its listeners finish before
        // the caller reads the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DataSnapshot settings(String child) {
        // getResult() is read straight after get(), so this depends on the task having completed
        // by the time it is read.
        return FirebaseDatabase.getInstance().getReference("users/" + FirebaseAuth.getInstance().getUid() + "/settings/" + child).get().getResult();
    }

    private static DataSnapshot onlyChild(DataSnapshot s) {
        List<DataSnapshot> children = new ArrayList<>();
        for (DataSnapshot c : s.getChildren()) children.add(c);
        // Requiring exactly one child shows that a save wrote one entry. A second save of the same
        // item that added a new entry instead of replacing the old one would fail here.
        assertEquals(1, children.size());
        return children.get(0);
    }

    @Test
    public void hubRowsOpenTheirScreens() {
        Settings2 hub = open(Settings2.class);
        // The two arrays are parallel: the label at index i names the row that should start the
        // screen at index i.
        int[] labels = {R.string.settings_display_title, R.string.advisors, R.string.lp_title};
        Class<?>[] screens = {SettingsDisplayOptions.class, SettingsAdvisors.class, SettingsAttendance.class};
        for (int i = 0; i < labels.length; i++) {
            View row = null;
            // If several TextViews match, the last one in layout order wins. If none matches, row
            // stays null and the loop below throws NullPointerException.
            for (TextView t : find(root(hub), TextView.class, new ArrayList<>()))
                if (t.getText().toString().equals(hub.getString(labels[i]))) row = t;
            while (!row.isClickable()) row = (View) row.getParent();
            row.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent started by its own click.
            Intent next = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The target screen is built from the exact intent the hub sent, which checks that it
            // can start with those extras.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }
    }

    @Test
    public void advisorIsAdded() {
        SettingsAdvisors screen = open(SettingsAdvisors.class);
        // The first floating action button in layout order is taken to be the screen's add button.
        find(root(screen), FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        // The three fields are name, phone and email, in that order; only the name and the email
        // are checked below.
        fillAndSave("Ms Lee", "5551234", "lee@example.com");
        DataSnapshot advisor = onlyChild(settings("advisors"));
        assertEquals("Ms Lee", advisor.child("name").getValue());
        assertEquals("lee@example.com", advisor.child("email").getValue());
        // The new database key must equal the id of the first in-memory entry, so the list the
        // screen keeps matches what it saved.
        assertEquals(advisor.getKey(), GlobalVar.eventList.get(0).id);
    }

    @Test
    public void attendanceCodeIsAddedAndEdited() {
        SettingsAttendance screen = open(SettingsAttendance.class);
        find(root(screen), FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        fillAndSave("EX", "Excused");
        DataSnapshot code = onlyChild(settings("attendanceSettings"));
        assertEquals("EX", code.child("symbol").getValue());
        // Only symbol and details are typed into the dialog, and the saved code still carries
        // countAsAbsence as false.
        assertEquals(false, code.child("countAsAbsence").getValue());

        // Reopening index 0 for editing, then checking onlyChild again, shows that the edit
        // replaced the first code rather than adding a second one.
        screen.showCodeDialog(0);
        fillAndSave("E", "Excused absence");
        code = onlyChild(settings("attendanceSettings"));
        assertEquals("E", code.child("symbol").getValue());
        assertEquals("Excused absence", code.child("details").getValue());
        // The in-memory note list is expected to carry the edited symbol, so the edit updates
        // memory as well as the database.
        assertEquals("E", GlobalVar.noteList.get(0).code);
    }

    @Test
    public void quickNoteIsAdded() {
        SettingsQuickNotes screen = open(SettingsQuickNotes.class);
        find(root(screen), FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        // pasted with line breaks, which the field strips
        fillAndSave("Great \neffort\n");
        DataSnapshot note = onlyChild(settings("quickNotes"));
        // "Great \neffort\n" with its line breaks removed becomes "Great effort": the space typed
        // before the first break stays, and the trailing break leaves nothing behind.
        assertEquals("Great effort", note.child("note").getValue());
        // The type "P" is stored even though the dialog was given only the note text.
        assertEquals("P", note.child("type").getValue());
    }

    @Test
    public void showNumbersIsToggled() {
        SettingsDisplayOptions screen = open(SettingsDisplayOptions.class);
        // The flag is read before the click, so the expected value is always the inverse of
        // whatever the shared current class already held.
        boolean before = GlobalVar.currentClass.showNumbers;
        screen.showNumbersSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved value is compared as a Boolean, so it must be stored as true or false and not
        // as a string.
        assertEquals(!before, settings("showNumbers").getValue());
    }

    @Test
    public void gradeBandIsSaved() {
        // One band with key "top" is placed in the list before the screen opens, so the band added
        // below lands at index 1.
        GlobalVar.reportList.add(new Discount("top", 90.0, "3d8e25"));
        SettingsGradeSymbols screen = open(SettingsGradeSymbols.class);
        find(root(screen), FloatingActionButton.class, new ArrayList<>()).get(0).performClick();
        fillAndSave("80");
        DataSnapshot band = onlyChild(settings("gradeSettingPoints"));
        // The database may hand back the points as any Number type, so the value is converted to
        // long before it is compared with 80.
        assertEquals(80L, ((Number) band.child("points").getValue()).longValue());
        // The test never enters a colour; the band is saved with "FF9300" as the colour.
        assertEquals("FF9300", band.child("color").getValue());
        // The added band must get a key other than "top", so it sits beside the existing band
        // instead of overwriting it.
        assertFalse(GlobalVar.reportList.get(1).key.equals("top"));
    }
}
