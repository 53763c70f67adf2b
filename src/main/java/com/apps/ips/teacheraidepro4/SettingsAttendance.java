/*
 * Edits the attendance codes held in GlobalVar.noteList and mirrors each change into the signed-in
 * user's Firebase Realtime Database node. refreshList rebuilds one row per code, and each row's
 * listeners capture that row's index. The dialogs, switch, colour picker and delete action change
 * the list entry and write the matching database child, then most of them rebuild the rows.
 * codeRef finds the key by index, so each write must happen while the list still holds the record
 * at that position.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import base.BaseActivity;
import models.AbsenceRecord;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Attendance codes (GlobalVar.noteList; settings/attendanceSettings/<key>/{symbol, details, color,
 * creationTime, countAsAbsence}): add, edit symbol and details, colour, counts as absence, delete.
 */
public class SettingsAttendance extends BaseActivity {
    /**
     * Pixel multiplier from the caller; padding is 5 × scale and the swatch 30 × scale, e.g. 60 px
     * at scale 2.
     */
    public float scale;
    /**
     * Any value other than "ltablet" or "mtablet" locks the screen to portrait.
     */
    public String deviceType;
    public int padding;
    /**
     * Detail text size in sp; symbols are drawn 2 larger.
     */
    public int textSizeBase = 16;

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    /**
     * Container whose children refreshList replaces after each change.
     */
    public LinearLayout listLayout;

    /**
     * Uses the system bars' top inset as the toolbar's top margin so it sits below the status bar,
     * and consumes the insets.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        v.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");
        padding = (int) (scale * 5);

        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));

        Toolbar topBar = new Toolbar(this);
        setSupportActionBar(topBar);
        topBar.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.lp_title));
        ViewCompat.setOnApplyWindowInsetsListener(topBar, SettingsAttendance::applyTopInset);
        // The status bar takes the same colour as the toolbar.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.light_gray));

        ScrollView scroller = new ScrollView(this);
        listLayout = new LinearLayout(this);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        // The large bottom padding leaves space below the last row, where the floating button
        // sits.
        listLayout.setPadding(padding, padding * 3, padding, padding * 20);
        scroller.addView(listLayout);

        layout.addView(topBar);
        layout.addView(scroller);

        LinearLayout fabContainer = new LinearLayout(this);
        // The button layer fills the frame over the list and keeps the button in the bottom end
        // corner.
        fabContainer.setGravity(Gravity.BOTTOM | Gravity.END);
        fabContainer.setPadding(padding, padding, padding * 3, padding * 3);

        FloatingActionButton fabAdd = new FloatingActionButton(this);
        Drawable fabImage = getDrawable(R.drawable.add_button_icon);
        fabImage.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fabAdd.setImageDrawable(fabImage);
        fabAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fab_background)));
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the list size opens the dialog in add mode.
                showCodeDialog(GlobalVar.noteList.size());
            }
        });
        fabContainer.addView(fabAdd);

        // The frame stacks the button layer above the toolbar and list.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(layout);
        frameLayout.addView(fabContainer);

        // Rows are built once here and again after each change.
        refreshList();
        setContentView(frameLayout);
    }

    /**
     * Database node of the code at position under the signed-in user's settings; the key is read
     * from noteList, so position must still point at that record.
     */
    public DatabaseReference codeRef(int position) {
        return database.getReference("users/" + auth.getUid() + "/settings/attendanceSettings/" + GlobalVar.noteList.get(position).key);
    }

    public void refreshList() {
        // Every row is rebuilt, so the indices captured by the listeners stay in step with the
        // list after adds and deletes.
        listLayout.removeAllViews();
        for (int i = 0; i < GlobalVar.noteList.size(); i++) {
            final int position = i;
            AbsenceRecord record = GlobalVar.noteList.get(i);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding * 2, padding * 2, padding, padding * 2);

            TextView swatch = new TextView(this);
            swatch.setLayoutParams(new LinearLayout.LayoutParams((int) (30 * scale), (int) (30 * scale)));
            // color holds hex digits without '#'; parseColor needs 6 or 8 of them and throws
            // otherwise.
            swatch.setBackgroundColor(Color.parseColor("#" + record.color));
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showColorPicker(position);
                }
            });

            TextView symbolView = new TextView(this);
            symbolView.setTextSize(textSizeBase + 2);
            symbolView.setTextColor(ContextCompat.getColor(this, R.color.title_color));
            symbolView.setPadding(padding * 3, 0, padding * 3, 0);
            symbolView.setText(record.code);

            TextView detailsView = new TextView(this);
            detailsView.setTextSize(textSizeBase);
            detailsView.setTextColor(ContextCompat.getColor(this, R.color.programTextColor));
            // Width 0 with weight 1 lets the details take the row's spare width.
            detailsView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            detailsView.setText(record.description);

            LinearLayout textLayout = new LinearLayout(this);
            textLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Symbol and details together form the tap target that opens the edit dialog.
            textLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            textLayout.addView(symbolView);
            textLayout.addView(detailsView);
            textLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCodeDialog(position);
                }
            });

            // Checked = this code counts as an absence (settings/.../countAsAbsence).
            SwitchCompat absenceSwitch = new SwitchCompat(this);
            absenceSwitch.setText(getString(R.string.attendance_counts_as_absence));
            absenceSwitch.setChecked(record.absent);
            absenceSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The list entry and the database child change together, with no rebuild because
                // the switch already shows the new state.
                GlobalVar.noteList.get(position).absent = isChecked;
                codeRef(position).child("countAsAbsence").setValue(isChecked);
            });

            final ImageView menuIcon = new ImageView(this);
            menuIcon.setPadding(padding, 0, padding, 0);
            menuIcon.setImageResource(R.drawable.triple_dot_vertical_menu);
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCodeMenu(menuIcon, position);
                }
            });

            row.addView(swatch);
            row.addView(textLayout);
            row.addView(absenceSwitch);
            row.addView(menuIcon);
            listLayout.addView(row);
        }
    }

    /** Item 0 edits, item 1 deletes. */
    public void showCodeMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.edit));
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.delete));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    showCodeDialog(position);
                }
                if (item.getItemId() == 1) {
                    // The database node is removed before the list entry because codeRef reads the
                    // key at position; in the other order it would remove the next code's node, or
                    // throw when the deleted code was last.
                    codeRef(position).removeValue();
                    GlobalVar.noteList.remove(position);
                    // Later codes move down one index, so the rows are rebuilt to capture the new
                    // positions.
                    refreshList();
                }
                return true;
            }
        });
        popup.show();
    }

    /** position == noteList.size() adds a new code; a smaller position edits that code. */
    public void showCodeDialog(final int position) {
        // A position below the size edits that entry; the size itself adds a new one.
        final boolean addNew = position == GlobalVar.noteList.size();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding * 4, padding, padding * 4, padding);

        TextInputLayout symbolInputLayout = new TextInputLayout(this);
        symbolInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        symbolInputLayout.setHint(getString(R.string.attendance_code_symbol));
        final TextInputEditText symbolInput = new TextInputEditText(this);
        // Symbols are typed in capitals without suggestions, while details capitalise sentences.
        symbolInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        symbolInputLayout.addView(symbolInput);

        TextInputLayout detailsInputLayout = new TextInputLayout(this);
        detailsInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        detailsInputLayout.setHint(getString(R.string.attendance_code_details));
        final TextInputEditText detailsInput = new TextInputEditText(this);
        detailsInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        detailsInputLayout.addView(detailsInput);

        if (!addNew) {
            // In edit mode the fields start with the current symbol and details.
            symbolInput.setText(GlobalVar.noteList.get(position).code);
            detailsInput.setText(GlobalVar.noteList.get(position).description);
        }
        layout.addView(symbolInputLayout);
        layout.addView(detailsInputLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(addNew ? R.string.add_entry : R.string.edit)).setView(layout)
                .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both values are trimmed, so a symbol of only spaces counts as empty.
                        String symbol = symbolInput.getText().toString().trim();
                        String details = detailsInput.getText().toString().trim();
                        // The symbol is what attendance data stores, so it cannot be empty.
                        if (symbol.equals("")) {
                            // Returning leaves the list and database unchanged, though the dialog
                            // still closes as any AlertDialog button does.
                            return;
                        }
                        if (addNew) {
                            DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/attendanceSettings");
                            // push() creates a new unique child key, which becomes the record's
                            // key and so its codeRef path.
                            String key = ref.push().getKey();
                            // New codes start with the fixed colour given here, and the absence
                            // flag is written as false just below.
                            AbsenceRecord record = new AbsenceRecord(key, symbol, details, "8c8c8c");
                            // creationTime is seconds with a fractional part, e.g. 1500 ms becomes
                            // 1.5.
                            record.creationTime = System.currentTimeMillis() / 1000.;
                            // Each field is written as its own child of the new key.
                            ref.child(key + "/symbol").setValue(symbol);
                            ref.child(key + "/details").setValue(details);
                            ref.child(key + "/color").setValue(record.color);
                            ref.child(key + "/creationTime").setValue(record.creationTime);
                            ref.child(key + "/countAsAbsence").setValue(false);
                            // Appended last, so the new code's index is the old size, the same
                            // position add mode was opened with.
                            GlobalVar.noteList.add(record);
                        } else {
                            // Only symbol and details are written; colour, creation time and the
                            // absence flag keep their stored values.
                            codeRef(position).child("symbol").setValue(symbol);
                            codeRef(position).child("details").setValue(details);
                            GlobalVar.noteList.get(position).code = symbol;
                            GlobalVar.noteList.get(position).description = details;
                        }
                        refreshList();
                    }
                }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    public void showColorPicker(final int position) {
        // Opens on the code's current colour.
        new AmbilWarnaDialog(this, Color.parseColor("#" + GlobalVar.noteList.get(position).color), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // Masking with 0xFFFFFF drops the alpha byte, and %06X writes six uppercase hex
                // digits, e.g. 0xFF3366CC gives 3366CC, the form refreshList parses after adding
                // '#'.
                String hex = String.format("%06X", 0xFFFFFF & color);
                GlobalVar.noteList.get(position).color = hex;
                codeRef(position).child("color").setValue(hex);
                refreshList();
            }

            // Cancelling leaves the colour unchanged.
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
