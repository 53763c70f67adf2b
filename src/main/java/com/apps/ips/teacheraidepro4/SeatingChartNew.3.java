package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.b0_2;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Seating chart screen. Each seat index i also indexes termList, nameLabels, seatNumberViews and
 * nameViews, so these must stay in the same order and hold at least studentCount entries.
 * Assignment marks and attendance codes are written to the Firebase Realtime Database under
 * users/<uid>/classInfo/<class name>, then mirrored into the in-memory rows in globals.
 */
public class SeatingChartNew extends g.b_2 implements View.OnTouchListener, TextToSpeech.OnInitListener {

    public LinearLayout seatLayout;
    public RelativeLayout chartLayout;
    public FloatingActionButton fab;
    public HorizontalScrollView horizontalScroll;
    public NestedScrollView scrollView;

    public TextView frontLabel;
    public TextView[] nameLabels;
    public TextView[] seatNumberViews;
    public TextView[] nameViews;

    public boolean[] seatLocked;
    public int assignmentIndex;
    public int attendanceIndex;
    public int studentCount;
    public int seatLimit = 200;
    public int selectedIndex = 0;
    public boolean editing;
    public boolean hasMoved;
    public ActionMode actionMode;
    public int selectedCount;

    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public GlobalVar globals;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    public boolean chartLoaded;
    public String mode;
    public String market;
    public int chartNumber; //1 selects the class's first chart template, anything else the second
    public int screenWidthDp;
    public float density;
    public int padding;
    public int seatWidth;
    public int seatHeight;
    public int collisionX;
    public int collisionY;
    public boolean showFront;
    public int chartMode; //0 is the custom chart, 1 and 2 are the numbered templates
    public final int maxSeats;
    public final int columnCount;
    public boolean useLargeIcons;
    public boolean seatsLocked;
    public boolean useCustomColors;

    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;
    public View.OnClickListener badgeClickListener;

    /**
     * Applies one status to every seat flagged in seatLocked, then ends the selection. actionMode
     * must be non-null when an item is picked, since it is finished unconditionally.
     */
    public void showStatusDialog() {
        // Score options come first, then four fixed entries: missing, absent, exempt and blank.
        // With 3 score options the array has 7 slots and the fixed entries sit at indexes 3 to 6.
        int statusChoices = globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() + 4;
        String[] items = new String[statusChoices];
        String[] itemValues = new String[statusChoices];
        for (int i = 0; i < globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() ; i++) {
            items[i] = globals.classList.get(globals.currentClass.pendingList).scoreOptions.get(i).label;
            itemValues[i] = globals.classList.get(globals.currentClass.pendingList).scoreOptions.get(i).label;
        }
        items[items.length - 4] = getString(R.string.missing);
        items[items.length - 3] = getString(R.string.absent);
        items[items.length - 2] = getString(R.string.exempt);
        items[items.length - 1] = getString(R.string.blank2);
        // The shown labels are localized, but the stored values are these fixed strings. Blank
        // stores an empty string rather than removing the entry.
        itemValues[itemValues.length - 4] = "MISSING";
        itemValues[itemValues.length - 3] = "ABSENT";
        itemValues[itemValues.length - 2] = "EXEMPT";
        itemValues[itemValues.length - 1] = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_status_for_selected_seats));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                for (int i = 0; i < studentCount; i++) {
                    // Here seatLocked is what marks a seat as picked; the dialog title calls these
                    // the selected seats.
                    if (seatLocked[i] == true) {

                        DatabaseReference statusRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.pendingList).name + "/assignmentList/" + globals.seatingList.get(assignmentIndex - 1).id);
                        // The local copy is patched separately below because nothing here reads
                        // the value back from the database.
                        statusRef.child("data/" +  globals.termList.get(i).id).setValue(itemValues[which]);

                        //check if db already got info for this seat, and if it does, modify instead of adding
                        int seat = i;
                        // Only the first matching row is updated; any later rows with the same
                        // term id keep their old value.
                        List<List<String>> list2 = globals.seatingList.get(assignmentIndex - 1).data
                                .stream().filter(a -> a.get(0).equals(globals.termList.get(seat).id))
                                .collect(Collectors.toList());

                        if (list2.size() > 0) {
                            list2.get(0).set(1, itemValues[which]);
                        } else {
                            List<String> newClassDataSeatingRow = new ArrayList<>();
                            newClassDataSeatingRow.add(globals.termList.get(i).id);
                            newClassDataSeatingRow.add(itemValues[which]);
                            globals.seatingList.get(assignmentIndex - 1).data.add(newClassDataSeatingRow);
                        }

                        updateSeatLabel2(i);
                    }
                }

                // Selection state is reset only after every flagged seat has been written.
                clearSelection();
                selectedCount = 0;
                actionMode.finish();
                actionMode = null;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds the chart settings dialog. Nothing changes until OK is pressed; Cancel leaves every
     * setting as it was.
     */
    public void showSettingsDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6*padding, 2*padding, 2*padding, 2*padding);
        // Fixed width of each switch label, 220 dp in pixels; at density 2.0 that is 440 px.
        int halfWidthPixels = (int) (220 * density);

        //-----------------------------------choose between predefined charts-----------------------------------//
        TextView chartTitle = new TextView(this);
        chartTitle.setGravity(Gravity.CENTER);
        chartTitle.setText(getString(R.string.choose_a_chart));
        chartTitle.setPadding(0, padding, 0, padding);
        chartTitle.setTextSize(18);
        MaterialButtonToggleGroup chartGroup = new MaterialButtonToggleGroup(this, null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        chartGroup.setGravity(Gravity.CENTER);
        chartGroup.setSingleSelection(true);
        // Selection is required so one button is always checked, and the checked id minus 10
        // always lands on 0, 1 or 2.
        chartGroup.setSelectionRequired(true);
        MaterialButton button1 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button1.setText(getString(R.string.custom));
        // Ids 10, 11 and 12 are chosen so that subtracting 10 gives chartMode directly.
        button1.setId(10);
        MaterialButton button2 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button2.setText("1");
        button2.setId(11);
        MaterialButton button3 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button3.setText("2");
        button3.setId(12);
        chartGroup.addView(button1);
        chartGroup.addView(button2);
        chartGroup.addView(button3);

        // Any chartMode other than 1 or 2 shows as custom.
        if (chartMode == 1) { chartGroup.check(11); }
        else if (chartMode == 2) { chartGroup.check(12); }
        else { chartGroup.check(10); }

        //-----------------------------------choose to show or hide front label-----------------------------------//
        TextView frontTitle = new TextView(this);
        frontTitle.setText(getString(R.string.show_front));
        frontTitle.setGravity(Gravity.CENTER);
        frontTitle.setPadding(0, 3*padding, 0, padding);
        frontTitle.setTextSize(18);
        MaterialButtonToggleGroup frontGroup = new MaterialButtonToggleGroup(this, null, com.google.android.material.R.attr.materialButtonToggleGroupStyle);
        frontGroup.setGravity(Gravity.CENTER);
        frontGroup.setSingleSelection(true);
        frontGroup.setSelectionRequired(true);
        MaterialButton button4 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button4.setText(getString(R.string.show));
        button4.setId(20);
        MaterialButton button5 = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button5.setText(getString(R.string.hide));
        button5.setId(21);
        frontGroup.addView(button4);
        frontGroup.addView(button5);

        if (showFront) { frontGroup.check(20); } else { frontGroup.check(21); }

        // -----------------------------use large icons (small screens only)---------------------------------
        LinearLayout largeIconsLayout = new LinearLayout(this);
        largeIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
        largeIconsLayout.setPadding(padding, 0, padding, 0);
        TextView largeIconsTextView = new TextView(this);
        largeIconsTextView.setText(getString(R.string.use_large_icons));
        largeIconsTextView.setPadding(0, padding, 0, padding);
        largeIconsTextView.setTextSize(18);
        largeIconsTextView.setWidth(halfWidthPixels);
        b0_2 largeIconsSwitch = new b0_2(this);
        largeIconsSwitch.setChecked(useLargeIcons);
        largeIconsLayout.addView(largeIconsTextView);
        largeIconsLayout.addView(largeIconsSwitch);

        // -----------------------------seats can be rearranged---------------------------------
        LinearLayout lockedSeatsLayout = new LinearLayout(this);
        lockedSeatsLayout.setOrientation(LinearLayout.HORIZONTAL);
        lockedSeatsLayout.setPadding(padding, 0, padding, 0);
        TextView lockedSeatsTextView = new TextView(this);
        if (seatsLocked) { lockedSeatsTextView.setTextColor(C.a_2.getColor(this, 2131099761)); }
        lockedSeatsTextView.setText(getString(R.string.seats_can_be_rearranged));
        lockedSeatsTextView.setPadding(0, padding, 0, padding);
        lockedSeatsTextView.setTextSize(18);
        lockedSeatsTextView.setWidth(halfWidthPixels);
        b0_2 lockedSeatsSwitch = new b0_2(this);
        // The switch reads as "can be rearranged", so it is the inverse of seatsLocked.
        lockedSeatsSwitch.setChecked(!seatsLocked);
        lockedSeatsLayout.addView(lockedSeatsTextView);
        lockedSeatsLayout.addView(lockedSeatsSwitch);

        //-----------------------------------add views to layout and build dialog-----------------------------------//
        layout.addView(chartTitle);
        layout.addView(chartGroup);
        layout.addView(frontTitle);
        layout.addView(frontGroup);
        // The large icons row appears only up to 550 dp wide. The OK handler applies the same
        // limit, so on wider screens useLargeIcons keeps its previous value and is not saved.
        if (screenWidthDp <= 550) { layout.addView(largeIconsLayout); }
        layout.addView(lockedSeatsLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {

                // Positions are saved before the chart is cleared and before chartMode changes.
                saveSeatPositions();

                clearChart();

                //update chartMode from the selected button
                int oldChartMode = chartMode;
                chartMode = chartGroup.getCheckedButtonId() - 10;

                boolean oldShowFront = showFront;
                if (frontGroup.getCheckedButtonId() == 20) {
                    showFront = true;
                    frontLabel.setText(getString(R.string.front_label));
                } else {
                    showFront = false;
                    frontLabel.setText(getString(2131886609));
                }
                prefsEditor.putBoolean("showFront", showFront);

                // The template is stored per chart: chartNumber 1 writes chart1Template, any other
                // value writes chart2Template, both locally and in the database. Nothing is
                // written when the mode is unchanged.
                if (oldChartMode != chartMode) {
                    //store the chart template if it's different from the last one
                    if (chartNumber == 1) {
                        globals.classList.get(globals.currentClass.pendingList).chart1Template = chartMode;
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.pendingList).name).child("chart1Template").setValue(chartMode);
                    } else {
                        globals.classList.get(globals.currentClass.pendingList).chart2Template = chartMode;
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.pendingList).name).child("chart2Template").setValue(chartMode);
                    }
                }

                boolean oldlargeIcons = useLargeIcons;
                if (screenWidthDp <= 550) {
                    useLargeIcons = largeIconsSwitch.isChecked();
                    prefsEditor.putBoolean("useLargeIcons", useLargeIcons);
                }

                // Inverse of the switch, matching how it was initialised.
                seatsLocked = !lockedSeatsSwitch.isChecked();
                prefsEditor.putBoolean("seatsLocked", seatsLocked);

                // commit writes all three preferences synchronously in one go. showFront is saved
                // even when it did not change.
                prefsEditor.commit();

                // Only the mode, front visibility or icon size require rebuilding the layout;
                // changing the lock setting alone does not.
                if (oldChartMode != chartMode || oldShowFront != showFront || oldlargeIcons != useLargeIcons) {
                    int chartWidth;
                    int chartHeight;
                    int textSize;

                    if (useLargeIcons) {
                        // Sizes are dp values turned into pixels. At density 2.0, large seats are
                        // 150 by 180 px on a 2732 px square chart, and small seats are 100 by 120
                        // px on an 1820 px chart.
                        seatWidth = (int) (75 * density);
                        seatHeight = (int) (90 * density);
                        textSize = 16;
                        chartWidth = (int) (1366 * density);
                        chartHeight = (int) (1366 * density);
                    } else {
                        seatWidth = (int) (50 * density);
                        seatHeight = (int) (60 * density);
                        textSize = 13;
                        chartWidth = (int) (910 * density);
                        chartHeight = (int) (910 * density);
                    }

                    // The margin is 6 pixels at any density. At density 2.0 with small seats this
                    // gives 94 by 114 px.
                    collisionX = seatWidth - 6;
                    collisionY = seatHeight - 6;

                    //--------REMOVE PREVIOUS LAYER OF SUBVIEWS--------
                    scrollView.removeAllViews();
                    // Every view is detached from its old parent before being re-added, because
                    // addView fails on a view that still has a parent.
                    horizontalScroll.removeAllViews();
                    chartLayout.removeAllViews();

                    // chartLayout is emptied and resized but not re-added here; only seatLayout
                    // and the two scroll views are reattached.
                    chartLayout.setLayoutParams(new LinearLayout.LayoutParams(chartWidth, chartHeight));
                    horizontalScroll.addView(seatLayout);
                    scrollView.addView(horizontalScroll);

                    for (int i = 0; i < studentCount; i++) {
                        // Seat text is 4 sp under the chosen size: 12 sp for large icons, 9 sp for
                        // small.
                        nameLabels[i].setTextSize(textSize - 4);
                        seatNumberViews[i].setTextSize(textSize - 4);
                        nameViews[i].setTextSize(textSize - 4);
                    }

                    // Seats are laid out before the saved seating is loaded onto them.
                    layoutSeats();
                    loadSeatingFromFirebase();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
            }
        });

        builder.show();
    }

    /**
     * Plain message dialog; its single button only closes it.
     */
    public void showAlert(String head, String body) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(head);
        builder.setMessage(body);
        builder.setPositiveButton(getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
            }
        });
        builder.show();
    }

    /**
     * Sets the attendance code for the seat at index. Menu item ids are noteList indexes, which is
     * how the click finds the chosen note.
     */
    public void showAttendancePopup(View v, final int index) {

        PopupMenu popupMenu = new PopupMenu(this, v);
        // Now we update the popup menu
        for (int i = 0; i < globals.noteList.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.noteList.get(i).code + "  " + globals.noteList.get(i).description);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String finalS = globals.noteList.get(item.getItemId()).code;
                // Writes under the attendance entry at attendanceIndex, keyed by the seat's term
                // id.
                DatabaseReference abRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.pendingList).name + "/attendanceList/" + globals.attendanceList.get(attendanceIndex).id + "/data");

                abRef.child(globals.termList.get(index).id).setValue(finalS);
                nameViews[index].setText(finalS);

                if (useCustomColors) {
                    // The note color is stored without the leading '#'. parseColor accepts six or
                    // eight hex digits and throws on anything else.
                    nameViews[index].setBackgroundColor(android.graphics.Color.parseColor("#" + globals.noteList.get(item.getItemId()).color));
                } else {
                    // Masking with 0xFFFFFF drops the alpha byte, so the theme color becomes an
                    // opaque #RRGGBB string; 0x80112233 becomes "#112233".
                    String hexColor = String.format("#%06X", (0xFFFFFF & C.a_2.getColor(SeatingChartNew.this, R.color.backgroundAlt2)));
                    nameViews[index].setBackgroundColor(android.graphics.Color.parseColor(hexColor));
                }

                //find if the entry already exists, if it does, modify, if not, add new
                List<List<String>> list1 = globals.attendanceList.get(attendanceIndex).data
                        .stream().filter(a -> a.get(0).equals(globals.termList.get(index).id))
                        .collect(Collectors.toList());

                // The first row whose first element is the term id gets the new code; otherwise a
                // new row is appended.
                if (list1.size() > 0) {
                    list1.get(0).set(1, globals.noteList.get(item.getItemId()).code);
                } else {
                    List<String> newClassDataSeatingRow = new ArrayList<>();
                    newClassDataSeatingRow.add(globals.termList.get(index).id);
                    newClassDataSeatingRow.add(globals.noteList.get(item.getItemId()).code);
                    globals.attendanceList.get(attendanceIndex).data.add(newClassDataSeatingRow);
                }

                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Copies the chosen entry's shown, localized title into name, not a stored value. Unlike the
     * other lists, this one has no blank entry.
     */
    public void showSeatNamePopup(View v, EditText name) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        // Now we update the popup menu
        for (int i = 0; i < globals.classList.get(globals.currentClass.pendingList).scoreOptions.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.get(i).label);
        }
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size(), Menu.NONE, getString(R.string.missing));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() + 1, Menu.NONE, getString(R.string.absent));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() + 2, Menu.NONE, getString(R.string.exempt));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                name.setText(item.getTitle());
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Sets one seat's mark for the assignment at assignmentIndex. Menu item ids run from 0 to n+3
     * and equal positions in itemValues, so an id picks its stored value directly.
     */
    public void showAssignmentPopup(View v, final int index) {

        int itemsToAdd = globals.classList.get(globals.currentClass.pendingList).scoreOptions.size();

        PopupMenu popupMenu = new PopupMenu(this, v);
        // Now we update the popup menu
        String[] itemValues = new String[itemsToAdd + 4];
        for (int i = 0; i < globals.classList.get(globals.currentClass.pendingList).scoreOptions.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.get(i).label);
            itemValues[i] = globals.classList.get(globals.currentClass.pendingList).scoreOptions.get(i).label;

        }
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size(), Menu.NONE, getString(R.string.missing));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() + 1, Menu.NONE, getString(R.string.absent));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() + 2, Menu.NONE, getString(R.string.exempt));
        popupMenu.getMenu().add(Menu.NONE, globals.classList.get(globals.currentClass.pendingList).scoreOptions.size() + 3, Menu.NONE, getString(R.string.blank2));

        // With 3 score options, ids 3 to 6 store MISSING, ABSENT, EXEMPT and an empty string.
        itemValues[itemValues.length - 4] = "MISSING";
        itemValues[itemValues.length - 3] = "ABSENT";
        itemValues[itemValues.length - 2] = "EXEMPT";
        itemValues[itemValues.length - 1] = "";

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                DatabaseReference statusRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.pendingList).name + "/assignmentList/" + globals.seatingList.get(assignmentIndex).id);
                statusRef.child("data/" + globals.termList.get(index).id).setValue(itemValues[item.getItemId()]);

                // Mirrors the remote write into the local rows: the first row for this term id is
                // updated, otherwise a new [term id, value] row is appended.
                List<List<String>> list1 = globals.seatingList.get(assignmentIndex).data
                        .stream().filter(a -> a.get(0).equals(globals.termList.get(index).id))
                        .collect(Collectors.toList());

                if (list1.size() > 0) {
                    list1.get(0).set(1, itemValues[item.getItemId()]);
                } else {
                    List<String> newClassDataSeatingRow = new ArrayList<>();
                    newClassDataSeatingRow.add(globals.termList.get(index).id);
                    newClassDataSeatingRow.add(itemValues[item.getItemId()]);
                    globals.seatingList.get(assignmentIndex).data.add(newClassDataSeatingRow);
                }

                updateSeatLabel2(index);
                return true;
            }
        });
        popupMenu.show();
    }

}
