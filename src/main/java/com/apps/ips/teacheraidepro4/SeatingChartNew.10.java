package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import base.BaseActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;
import models.Brand;

public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public String nameToDisplay;
    public int lastSeatIndex;
    public int studentCount;
    public int seatWidth;
    public int seatHeight;
    public int selectedCount;
    public int selectedSeatIndex;
    public int layoutSize;
    public int chartMode;
    public int padding;
    public final int maxSeats;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public boolean editing;
    public boolean hasMoved;
    public boolean chartLoaded;
    public boolean inNoteMode;
    public RelativeLayout chartLayout;
    public LinearLayout[] seatLayouts;
    public int[][] seatPositions;
    public boolean[] seatLocked;

    public FloatingActionButton fab;
    public MaterialButtonToggleGroup modeToggle;
    public MaterialButtonToggleGroup photoToggle;
    public BottomNavigationView bottomNav;

    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;
    public GlobalVar globals;

    /**
     * Opens the note dialog. When isBulk is true, the note goes to every student whose seatLocked
     * flag is set. Otherwise it goes only to the student at sIndex in termList, and sIndex is
     * ignored in bulk mode.
     */
    public void showNoteDialog(final boolean isBulk, final int sIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.note_dialog, null);

        dialogView.setPadding(padding * 2, padding, padding * 2, padding);

        if (!isBulk) {
            final TextView displayName = dialogView.findViewById(R.id.text);
            displayName.setPadding(padding, padding, padding, 0);
            displayName.setVisibility(View.VISIBLE);
            displayName.setGravity(Gravity.CENTER_HORIZONTAL);
            displayName.setTextSize(19);
            displayName.setText(GlobalVar.termList.get(sIndex).firstName + " " + GlobalVar.termList.get(sIndex).lastName);
        }

        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.setDialogDate);
        // The calendar starts at the current moment. If the date is never changed, the note gets
        // today's date. The listener changes only the date, so the time of day stays as now.
        Calendar calendar = Calendar.getInstance();
        datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);
            }
        });

        MaterialButtonToggleGroup toggle = (MaterialButtonToggleGroup) dialogView.findViewById(R.id.toggleGroup);
        // Selection is required and makePDF is checked by default. One type is therefore always
        // chosen, and noteType below becomes "P" or "N".
        toggle.setSelectionRequired(true);
        toggle.check(R.id.makePDF);

        final MaterialButton typeButton = (MaterialButton) dialogView.findViewById(2131296450);
        final MaterialButton codeButton = (MaterialButton) dialogView.findViewById(2131296449);
        final EditText noteField = (EditText) dialogView.findViewById(R.id.password);
        noteField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        noteField.setMaxLines(4);
        noteField.setSingleLine(false);
        noteField.requestFocus();

        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking text from a menu also sets the matching type: the pdfList menu sets
                // makePDF and the pendingList menu sets makePending.
                toggle.check(R.id.makePDF);
                showTypeMenu(typeButton, noteField);
            }
        });

        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle.check(R.id.makePending);
                showCodeMenu(codeButton, noteField);
            }
        });

        builder.setView(dialogView);
        // The dialog cannot be dismissed from outside, so it always closes through OK or Cancel,
        // and both of these hide the keyboard.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String noteText = noteField.getText().toString();
                // Stays empty only if neither known button is checked.
                String noteType = "";

                if (toggle.getCheckedButtonId() == R.id.makePDF)
                    noteType = "P";
                else if (toggle.getCheckedButtonId() == R.id.makePending)
                    noteType = "N";

                // Each saved note is written in two places: as three child values in Firebase
                // under one pushed key, and as a local entry in syncList for that student.
                if (isBulk) {
                    for (int j = 0; j < GlobalVar.termList.size(); j++) {
                        // seatLocked is read in parallel with termList here, so it must hold at
                        // least termList.size() entries.
                        if (seatLocked[j]) {
                            // j changes on every pass, so the lambda below cannot capture it. This
                            // copy is effectively final and can be captured.
                            final int studentIndex = j;
                            DatabaseReference firebaseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.index).name + "/studentNotes/" + GlobalVar.termList.get(j).id);
                            // push() makes a new key on the client. The same key is used for the
                            // three child writes and as element 0 of the local entry, so both
                            // copies stay linked.
                            String noteKey = firebaseRef.push().getKey();
                            // The date is stored as seconds with a fraction, as text. For example,
                            // 1700000000123 ms / 1000.0 gives the string "1.700000000123E9".
                            firebaseRef.child(noteKey + "/date").setValue(calendar.getTimeInMillis() / 1000.0 + "");
                            firebaseRef.child(noteKey + "/note").setValue(noteText);
                            firebaseRef.child(noteKey + "/type").setValue(noteType);

                            // Build note entry: key, date, text, type
                            List<String> note = new ArrayList<>();
                            note.add(noteKey);
                            note.add(calendar.getTimeInMillis() / 1000.0 + "");
                            note.add(noteText);
                            note.add(noteType);

                            // --- SyncList update for THIS student ---
                            int foundIndex = IntStream.range(0, GlobalVar.syncList.size())
                                    .filter(s -> GlobalVar.syncList.get(s).studentId.equals(GlobalVar.termList.get(studentIndex).id))
                                    .findFirst()
                                    .orElse(-1);

                            if (foundIndex >= 0) {
                                GlobalVar.syncList.get(foundIndex).notes.add(note);
                                // The notes are sorted by element 1, the date string. The
                                // comparison is on the text, not on a number.
                                GlobalVar.syncList.get(foundIndex).notes.sort(Comparator.comparing(s -> s.get(1)));
                            } else {
                                Brand student = new Brand(GlobalVar.termList.get(j).id);
                                student.notes.add(note);
                                GlobalVar.syncList.add(student);
                            }
                        }
                    }
                    // Once all selected students are handled, the list is refreshed, the selection
                    // count is cleared and the action mode ends. This path expects actionMode to
                    // be non-null.
                    refreshNoteList();
                    selectedCount = 0;
                    actionMode.finish();
                    actionMode = null;
                } else {
                    DatabaseReference firebaseRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.index).name + "/studentNotes/" + GlobalVar.termList.get(sIndex).id);
                    String noteKey = firebaseRef.push().getKey();
                    firebaseRef.child(noteKey + "/date").setValue(calendar.getTimeInMillis() / 1000.0 + "");
                    firebaseRef.child(noteKey + "/note").setValue(noteText);
                    firebaseRef.child(noteKey + "/type").setValue(noteType);

                    // Build note entry: key, date, text, type
                    List<String> note = new ArrayList<>();
                    note.add(noteKey);
                    note.add(calendar.getTimeInMillis() / 1000.0 + "");
                    note.add(noteText);
                    note.add(noteType);

                    // --- SyncList update for THIS student ---
                    int foundIndex = IntStream.range(0, GlobalVar.syncList.size())
                            .filter(m -> GlobalVar.syncList.get(m).studentId.equals(GlobalVar.termList.get(sIndex).id))
                            .findFirst()
                            .orElse(-1);

                    if (foundIndex >= 0) {
                        GlobalVar.syncList.get(foundIndex).notes.add(note);
                        GlobalVar.syncList.get(foundIndex).notes.sort(Comparator.comparing(s -> s.get(1)));
                    } else {
                        Brand student = new Brand(GlobalVar.termList.get(sIndex).id);
                        student.notes.add(note);
                        GlobalVar.syncList.add(student);
                    }
                }

                // hide keyboard after save
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // hide keyboard on cancel
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = builder.create();
        // Resize lets the window shrink for the keyboard so the multi-line note field stays
        // visible.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    public void layoutActiveSeats() {

        refreshSeatPhotos();
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            // Only active students get a seat view. seatPositions, seatLayouts and termList share
            // the same index.
            if (GlobalVar.termList.get(i).status.equals("active")) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(seatWidth, seatHeight);
                // seatPositions[i] holds the left and top offsets, in that order.
                params.leftMargin = (int) (seatPositions[i][0]);
                params.topMargin = (int) (seatPositions[i][1]);
                chartLayout.addView(seatLayouts[i], params);
            }
        }
    }

    public void showCodeMenu(View anchor, EditText target) {
        PopupMenu popup = new PopupMenu(this, anchor);
        // The array is used only for its length. Each menu item id is the index into pendingList
        // that the click handler reads back.
        String[] viewNames = new String[GlobalVar.pendingList.size()];
        for (int i = 0; i < viewNames.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.pendingList.get(i).text);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                target.setText(GlobalVar.pendingList.get(item.getItemId()).text);
                return true;
            }
        });
        popup.show();
    }

    public void showTypeMenu(View anchor, EditText target) {
        PopupMenu popup = new PopupMenu(this, anchor);
        String[] viewNames = new String[GlobalVar.pdfList.size()];
        // As in showCodeMenu, each item id is an index into pdfList.
        for (int i = 0; i < viewNames.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.pdfList.get(i).text);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                target.setText(GlobalVar.pdfList.get(item.getItemId()).text);
                return true;
            }
        });
        popup.show();
    }

    public void showSeatActionsDialog() {
        String[] seatingMenu;

        // The sort options appear only when chartMode is not 0 and the layout has at least as many
        // seats as there are students. Otherwise only shuffle is listed, at index 0.
        if (chartMode != 0 && layoutSize >= studentCount)
            seatingMenu = new String[]{getString(R.string.shuffle), getString(R.string.sort_by_last_name), getString(R.string.sort_by_number)};
        else
            seatingMenu = new String[]{getString(R.string.shuffle)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.seating_chart_actions));
        builder.setItems(seatingMenu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Set before the action runs, so every menu choice counts as a move.
                hasMoved = true;
                if (item == 0) {
                    shuffleSeats();
                }
                if (item == 1)
                    sortSeatsByName();
                if (item == 2)
                    sortSeatsByNumber();
            }
        });
        AlertDialog createNamesMenu = builder.create();
        createNamesMenu.show();
    }
}
