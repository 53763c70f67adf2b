/*
 * Shows and edits the user's quick notes, which are short reusable texts split into a positive
 * list and a negative list, both held in the shared GlobalVar singleton. onCreate builds the whole
 * screen in code: a toggle that picks the list, twenty fixed rows that each hold a note's text and
 * an edit icon, and a floating add button. Each add, edit or delete goes through showNoteDialog or
 * showNoteMenu. Each writes to the Firebase node under the signed-in user's settings and to the
 * matching in-memory list, then calls refreshNotes to re-bind the rows from that list. The string
 * field mode ("positive" or "negative") steers every branch.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import base.BaseActivity;
import models.QuickNote;

public class SettingsQuickNotes extends BaseActivity{
    /**
     * Passed as the mode argument of getSharedPreferences; 0 is private mode.
     */
    public int prefsMode = 0;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public int screenWidth;
    public int screenHeight;
    /**
     * Screen width in density-independent units, used to choose row width and button padding.
     */
    public int screenWidthDp;
    public float scale;
    /**
     * Base spacing unit in pixels, five dp, used for padding throughout.
     */
    public int space;
    public int textSize;
    public String deviceType;
    /**
     * Either "positive" or "negative". Positive selects globals.pdfList and notes of type "P";
     * negative selects globals.pendingList and type "N".
     */
    public String mode;

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    public LinearLayout mainLayout;
    public LinearLayout fab;
    public MaterialButtonToggleGroup toggle;
    /**
     * The three arrays hold twenty prebuilt rows, index-matched: row i shows list entry i. No row
     * exists past twenty, which is why the add button stops at that count.
     */
    public TextView[] tv = new TextView[20];
    public ImageView[] editImage = new ImageView[20];
    public LinearLayout[] layouts = new LinearLayout[20];

    /**
     * Shared singleton whose two lists are the in-memory copy of the notes; edits here are seen by
     * other screens that read the same instance.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply the extras "scale" and "deviceType"; both are read without a null
        // check.
        prefs = getSharedPreferences("UserDB", prefsMode);
        editor = prefs.edit();
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        mode = "positive";

        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Example: a 1080 px wide screen at scale 3 gives 360 dp.
        screenWidthDp = (int)(screenWidth / scale);

        space = (int)(5*scale);

        // Text size is in sp: 16 for phone and "stablet", 18 for the other device types.
        if (deviceType.equals("phone") || deviceType.equals("stablet"))
            textSize = 16;
        else
            textSize = 18;

        ScrollView mainScroll = new ScrollView(this);
        mainScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainScroll.setFillViewport(true);
        PackageManager packageManager = getPackageManager();
        // The scroll bar is hidden only when the Chromium ARC device-management feature is
        // present.
        boolean isChromebook = packageManager.hasSystemFeature("org.chromium.arc.device_management");
        if (isChromebook == true)
            mainScroll.setVerticalScrollBarEnabled(false);

        mainLayout = new LinearLayout(this);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.background));

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.background));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.settings_quicknotes_header));
        // The toolbar is pushed below the status bar by applyTopInset once insets arrive.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, SettingsQuickNotes::applyTopInset);
        mainLayout.addView(toolbar);

        // Dark status bar icons in light mode
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.background));

        // Only "ltablet" and "mtablet" may rotate; every other device type is locked to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
        {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //----------------------------------------------------------
        //Layout the quick notes screen
        //----------------------------------------------------------
        int horizontalPadding = (int)(5 * scale);

        LinearLayout notesView = new LinearLayout(this);
        notesView.setOrientation(LinearLayout.VERTICAL);
        notesView.setPadding(0, horizontalPadding*2, 0, horizontalPadding*4);
        notesView.setGravity(Gravity.CENTER_HORIZONTAL);

        // 2130969320 is the button group style attribute
        toggle = new MaterialButtonToggleGroup(this,null,2130969320);
        toggle.setGravity(Gravity.CENTER);
        // Single selection plus required selection means exactly one of the two buttons stays
        // checked, so mode always has a value.
        toggle.setSingleSelection(true);
        toggle.setSelectionRequired(true);

        MaterialButton positiveButton = new MaterialButton(this,null,2130969320);
        positiveButton.setText(getString(R.string.general_positive));
        // The ids 1 and 2 are set by hand and are what the checked listener compares against.
        positiveButton.setId(1);

        MaterialButton negativeButton = new MaterialButton(this,null,2130969320);
        negativeButton.setText(getString(R.string.general_negative));
        negativeButton.setId(2);

        toggle.addView(positiveButton);
        toggle.addView(negativeButton);
        toggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The listener also fires for the button being unchecked; only the newly checked
                // one changes mode and refreshes the rows.
                if (isChecked)
                {
                    if (checkedId == 1) {
                        mode = "positive";
                        refreshNotes();
                    }

                    if (checkedId == 2)
                    {
                        mode = "negative";
                        refreshNotes();
                    }
                }
            }
        });

        LinearLayout linearLayout4 = new LinearLayout(this);
        linearLayout4.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout4.setGravity(Gravity.CENTER);
        linearLayout4.addView(toggle);
        mainLayout.addView(linearLayout4);

        // All twenty rows are built once and only their text and visibility change later. Each
        // click listener captures its own rowIndex, so row i always opens the menu for list entry
        // i.
        for (int i = 0; i < 20; i++) {
            final int rowIndex = i;
            layouts[rowIndex] = new LinearLayout(this);
            layouts[rowIndex].setOrientation(LinearLayout.HORIZONTAL);
            layouts[rowIndex].setGravity(Gravity.CENTER);

            tv[rowIndex] = new TextView(this);
            tv[rowIndex].setTextSize(textSize);
            tv[rowIndex].setGravity(Gravity.CENTER);
            // Below 550 dp a row spans the screen minus eight spacing units; example: 720 px at
            // scale 2 gives 720 - 80 = 640 px. Wider screens get a fixed 500 dp.
            if (screenWidthDp < 550)
                tv[rowIndex].setWidth(screenWidth - space * 8);
            else
                tv[rowIndex].setWidth((int)(500*scale));

            editImage[rowIndex] = new ImageView(this);
            editImage[rowIndex].setPadding(space,space*2,space,space);
            editImage[rowIndex].setImageResource(R.drawable.ic_edit_icon);
            editImage[rowIndex].setColorFilter(ContextCompat.getColor(this,R.color.dark), PorterDuff.Mode.MULTIPLY);
            editImage[rowIndex].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showNoteMenu(editImage[rowIndex],rowIndex);
                }
            });

            layouts[rowIndex].addView(tv[rowIndex]);
            layouts[rowIndex].addView(editImage[rowIndex]);
            notesView.addView(layouts[rowIndex]);
        }

        LinearLayout mainContainer = new LinearLayout(this);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This first refresh uses the "positive" mode set above; the check of button 1 below fires
        // the listener and refreshes again.
        refreshNotes();

        mainContainer.addView(notesView);
        mainScroll.addView(mainContainer);
        mainLayout.addView(mainScroll);

        toggle.check(1);

        fab = new LinearLayout(this);
        fab.setOrientation(LinearLayout.HORIZONTAL);
        fab.setGravity(Gravity.END | Gravity.BOTTOM);
        fab.setClipChildren(false);
        fab.setClipToPadding(false);
        // Screens wider than 720 dp get a larger right and bottom inset for the add button.
        if (screenWidthDp > 720)
            fab.setPadding(space, space, space*5, space*6);
        else
            fab.setPadding(space, space, space*3, space*3);

        ViewCompat.setOnApplyWindowInsetsListener(fab, SettingsQuickNotes::applyBottomInset);

        FloatingActionButton addButton = new FloatingActionButton(this);
        Drawable addDrawable = getDrawable(R.drawable.ic_add_icon);

        ColorStateList backgroundColor = ColorStateList.valueOf(ContextCompat.getColor(this,R.color.primary));
        addButton.setBackgroundTintList(backgroundColor);
        addDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        addButton.setImageDrawable(addDrawable);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the list's current size to showNoteDialog marks the call as a new note.
                // At twenty entries a limit message is shown instead, since no further row exists
                // to display it.
                if (mode.equals("positive"))
                {
                    if (globals.pdfList.size() < 20)
                        showNoteDialog(globals.pdfList.size());
                    else
                        showMessage(getString(R.string.error_dialog_title),getString(R.string.error_dialog_post_limit));
                }
                else
                {
                    if (globals.pendingList.size() < 20)
                        showNoteDialog(globals.pendingList.size());
                    else
                        showMessage(getString(R.string.error_dialog_title),getString(R.string.error_dialog_pending_limit));
                }
            }
        });

        fab.addView(addButton);

        FrameLayout root = new FrameLayout(this);
        root.addView(mainLayout);
        root.addView(fab);

        setContentView(root);
    }

    /**
     * The cast needs a parent whose layout params carry margins; the toolbar sits in a
     * LinearLayout. Returning CONSUMED stops the insets from reaching the view's children.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        // Status bar height
        Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e("TAP4",""+status.top);
        Log.e("TAP4",""+insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);

        // Push the view below the status bar
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.topMargin = status.top;
        view.setLayoutParams(mlp);

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Lifts the add button above the system bars by the bottom system-bar inset; its FrameLayout
     * parent supplies margin-capable layout params.
     */
    private static WindowInsetsCompat applyBottomInset(View view, WindowInsetsCompat insets) {
        Insets navBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mlp.bottomMargin = navBars.bottom;
        view.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * Back closes the screen directly.
     */
    @Override
    public void onBackPressed()  {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow in the toolbar closes the screen; other items fall through to the base
        // class.
        switch(item.getItemId()){
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only mode is saved; the notes themselves live in the shared lists and are re-read on
        // restore.
        savedInstanceState.putString("mode",mode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            mode = savedInstanceState.getString("mode");
            // Checking a button fires the toggle listener, which also refreshes the rows for the
            // restored mode.
            if (mode.equals("positive"))
                toggle.check(1);
            else
                toggle.check(2);
            refreshNotes();
        }
    }

    /**
     * index equal to the active list's size means a new note; any smaller index edits that entry.
     * Example: with three notes, the add button passes 3 and gets the new-note title, while the
     * edit item for row 1 passes 1.
     */
    public void showNoteDialog(int index)
    {
        boolean newOne = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (mode.equals("positive"))
        {
            if (index != globals.pdfList.size())
                builder.setTitle(getString(R.string.edit_dialog_title));
            else {
                builder.setTitle(getString(R.string.settings_quickNotes_post_title));
                newOne = true;
            }
        }
        else
        {
            if (index != globals.pendingList.size())
                builder.setTitle(getString(R.string.edit_dialog_title));
            else {
                builder.setTitle(getString(R.string.settings_quickNotes_pending_title));
                newOne = true;
            }
        }

        LinearLayout dialogllayout = new LinearLayout(this);
        dialogllayout.setOrientation(LinearLayout.VERTICAL);
        dialogllayout.setPadding(space * 2, space, space * 2, space);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(getString(R.string.general_notes));
        input.setSingleLine(false);

        // Strip line breaks as they are typed
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Walks backwards from the end and deletes every "\n". After a deletion shortens
                // the text, Math.min keeps i within the new length. Example: "ab\n" has its
                // newline removed at i=3, then i=2 and i=1 check "b" and "a", and the loop stops
                // at 0.
                for (int i = s.length(); i > 0; i = Math.min(i - 1, s.length())) {
                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i - 1, i, "");
                    }
                }
            }
        });
        // Editing pre-fills the current text; a new note starts empty.
        if (mode.equals("positive"))
        {
            if (!newOne)
                input.setText(globals.pdfList.get(index).content);
        }
        else
        {
            if (!newOne)
                input.setText(globals.pendingList.get(index).content);
        }

        dialogllayout.addView(input);
        InputMethodManager imm = (InputMethodManager)getSystemService(SettingsQuickNotes.this.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for typing; both dialog buttons hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(dialogllayout);
        // Copied to a final local so the click listener below can read it.
        final boolean isNew = newOne;
        builder.setPositiveButton(getString(R.string.ok_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text;

                text = input.getText().toString();

                if (isNew)
                {
                    // push() creates a new unique child key under the user's quickNotes node. The
                    // note text and its type letter are stored as two children of that key, and
                    // the same key becomes the id of the in-memory QuickNote.
                    DatabaseReference dbRef = database.getReference("users/" + auth.getUid() + "/settings/quickNotes/");
                    String id = dbRef.push().getKey();

                    dbRef.child(id + "/note").setValue(text);

                    if (mode.equals("positive"))
                    {
                        dbRef.child(id + "/type").setValue("P");
                        QuickNote item = new QuickNote(id, text,"P");
                        globals.pdfList.add(item);
                    }
                    else
                    {
                        dbRef.child(id + "/type").setValue("N");
                        QuickNote item = new QuickNote(id, text,"N");
                        globals.pendingList.add(item);
                    }
                }
                else
                {
                    // An edit rewrites only the "note" child, keeping the stored type, and updates
                    // the list entry in place.
                    if (mode.equals("positive"))
                    {
                        database.getReference("users/" + auth.getUid() + "/settings/quickNotes/" + globals.pdfList.get(index).id).child("note").setValue(text);
                        globals.pdfList.get(index).content = text;
                    }
                    else
                    {
                        database.getReference("users/" + auth.getUid() + "/settings/quickNotes/" + globals.pendingList.get(index).id).child("note").setValue(text);
                        globals.pendingList.get(index).content = text;
                    }
                }

                // Re-binds the rows so a new note appears in the next free row and an edited one
                // shows its new text.
                refreshNotes();

                InputMethodManager imm = (InputMethodManager)getSystemService(SettingsQuickNotes.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(getString(R.string.no_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager)getSystemService(SettingsQuickNotes.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        builder.show();
        input.requestFocus();
    }

    /**
     * The popup carries two items whose ids are their positions: 0 for edit, 1 for delete.
     */
    public void showNoteMenu (View view, final int index)
    {
        PopupMenu filterMenu = new PopupMenu(this, view);

        String[] filterOptions = new String[2];
        filterOptions[0] = getString(R.string.options_edit);
        filterOptions[1] = getString(R.string.options_delete);
        for (int i=0; i < 2; i++)
            filterMenu.getMenu().add(0, i, 0, filterOptions[i]);

        filterMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0)
                    showNoteDialog(index);

                if (item.getItemId() == 1)
                {
                    if (mode.equals("positive"))
                    {
                        // Setting the node to null removes the note and both children from the
                        // database. Removing from the list then shifts later entries down one, and
                        // refreshNotes re-binds the rows so row indexes match the list again.
                        database.getReference("users/" + auth.getUid() + "/settings/quickNotes/" + globals.pdfList.get(index).id).setValue(null);
                        globals.pdfList.remove(index);
                        refreshNotes();
                    }
                    else
                    {
                        database.getReference("users/" + auth.getUid() + "/settings/quickNotes/" + globals.pendingList.get(index).id).setValue(null);
                        globals.pendingList.remove(index);
                        refreshNotes();
                    }
                }

                return true;
            }
        });

        filterMenu.show();
    }

    public void showMessage (String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button has an empty listener; pressing it simply dismisses the dialog.
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.okay_dialog_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hides all twenty rows first, so rows left over from a longer list or the other mode vanish.
     * It then fills and shows rows 0 up to the smaller of the list size and twenty. Example: five
     * positive notes show rows 0 to 4, and the other fifteen stay hidden.
     */
    public void refreshNotes()
    {
        for (int i=0;i<20;i++)
        {
            layouts[i].setVisibility(View.GONE);
        }

        if (mode.equals("positive"))
        {
            if (globals.pdfList.size() > 20)
            {
                for (int i=0;i<20;i++)
                {
                    tv[i].setText(globals.pdfList.get(i).content);
                    layouts[i].setVisibility(View.VISIBLE);
                }
            }
            else {
                for (int i = 0; i < globals.pdfList.size(); i++) {
                    tv[i].setText(globals.pdfList.get(i).content);
                    layouts[i].setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            if (globals.pendingList.size() > 20)
            {
                for (int i=0;i<20;i++)
                {
                    tv[i].setText(globals.pendingList.get(i).content);
                    layouts[i].setVisibility(View.VISIBLE);
                }
            }
            else {
                for (int i = 0; i < globals.pendingList.size(); i++) {
                    tv[i].setText(globals.pendingList.get(i).content);
                    layouts[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
