/*
 * Builds, entirely in code, a screen for editing the grading categories of the selected class. Two
 * switches turn categories and weighting on or off, a scrolling list shows one row per category,
 * and a floating button adds a new category. Every edit changes the in-memory class in
 * GlobalVar.classList first and then writes the same values under the signed-in user's class node
 * in Firebase Realtime Database, so the screen never reads values back. onCreate builds fixed
 * pools of 50 row views once, and refreshCategories re-attaches as many of them as the class has
 * categories. All dialogs, switches and menus act on the class at
 * GlobalVar.currentClass.selectedIndex, so changing that index redirects every later read and
 * write.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import models.Price;

public class CategoriesAndWeightingNew extends base.BaseActivity {
    public int prefsMode=0;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public GlobalVar globals=GlobalVar.getInstance();
    public LinearLayout categoryList;
    /**
     * Parallel view pools indexed by category position: entry i of each array belongs to row i.
     * Their length of 50 is the most categories the list can show, so the category count must stay
     * at or below it.
     */
    public TextView titleViews[]=new TextView[50];
    public TextView weightViews[]=new TextView[50];
    public ImageView menuButtons[]=new ImageView[50];
    public LinearLayout rowLayouts[]=new LinearLayout[50];
    public LinearLayout rowContents[]=new LinearLayout[50];
    /**
     * widthDp is the screen width in pixels divided by scale. It drives the layout breakpoints
     * 450, 600 and 720 used below.
     */
    public int baseTextSize, widthDp, screenWidth, screenHeight, spacing;
    public LinearLayout contentLayout, toggleLayout, fabLayout;
    public TypedValue selectableBackground;
    /**
     * decimalSeparator comes from the "dseparator" preference, falling back to the locale's
     * separator. deviceType comes from the launching intent and is compared against "phone",
     * "stablet", "ltablet" and "mtablet".
     */
    public String decimalSeparator, deviceType;
    public LinearLayout headerLayout;
    public TextView weightHeader, titleHeader;
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    public TextView classSelector;
    public boolean helpVisible, vibrateOnTouch;
    public SwitchCompat categorySwitch, weightingSwitch;
    /**
     * Read from the intent extra "scale" and multiplied into every size, e.g. spacing =
     * (int)(5*scale).
     */
    public float scale;
    /**
     * Recreated on each showHelp call; a tap only hides it with GONE, it is not removed from the
     * content.
     */
    public LinearLayout helpOverlay;

    /**
     * Pushes the toolbar below the status bar by using the status bar height as its top margin.
     * The view's layout params must be MarginLayoutParams, or the cast throws.
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        // Get the top inset
        Insets topInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        // Logs both inset sizes under the tag "TAP4"; only the top value is applied here.
        Log.e("TAP4", topInsets.top + "");
        Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", bottomInsets.bottom + "");

        // Apply as top margin
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = topInsets.top;
        v.setLayoutParams(params);

        // Returning CONSUMED stops the insets from being dispatched further down this view's
        // hierarchy.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Lifts the floating button's container above the navigation bar by turning the bar's height
     * into a bottom margin. It has the same MarginLayoutParams precondition as applyTopInset.
     */
    public static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        Insets bottomInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.bottomMargin = bottomInsets.bottom;
        v.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Lists every class except the current one, so both arrays hold exactly classList.size()-1
     * entries. indexArray maps a dialog position back to its classList index: with three classes
     * and class 1 selected, classArray holds classes 0 and 2 and indexArray is {0, 2}.
     * onPrepareOptionsMenu hides the entry that opens this dialog when only one class exists.
     */
    public void showCopyFromClassDialog() {
        String[] classArray=new String[GlobalVar.classList.size()-1];
        int[] indexArray=new int[GlobalVar.classList.size()-1];
        int t=0;
        for (int i=0; i<GlobalVar.classList.size(); i++) {
            if (i!=GlobalVar.currentClass.selectedIndex) {
                classArray[t]=GlobalVar.classList.get(i).description;
                indexArray[t]=i;
                t++;
            }
        }
        // SELECTOR WINDOW:
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886352));
        // On a pick, each source category is copied as a new entry into the current class, both
        // locally and in the database.
        builder.setItems(classArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // COPY CATEGORIES:
                if (GlobalVar.classList.get(indexArray[which]).categories.size()>0) {
                    // All copies go under the current class's "categories" node, keyed by the
                    // class's name field rather than its description.
                    DatabaseReference databaseref = database.getReference("users/" + auth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/categories");
                    for (int i = 0; i < GlobalVar.classList.get(indexArray[which]).categories.size(); i++) {
                        // The limit is checked on every iteration, so copying stops adding once
                        // the current class holds 50 categories, the size of the row pools. Any
                        // remaining source categories are dropped without a message.
                        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size() < 50) {
                            // Write new category into database:
                            String categoryId = databaseref.push().getKey();
                            databaseref.child(categoryId + "/title").setValue(GlobalVar.classList.get(indexArray[which]).categories.get(i).title);
                            databaseref.child(categoryId + "/weighting").setValue(GlobalVar.classList.get(indexArray[which]).categories.get(i).weighting);
                            // The local Price object mirrors exactly the title and weighting just
                            // written to the database.
                            Price nCat = new Price(categoryId, GlobalVar.classList.get(indexArray[which]).categories.get(i).title);
                            nCat.weighting = GlobalVar.classList.get(indexArray[which]).categories.get(i).weighting;
                            GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.add(nCat);
                        }
                    }
                    // refreshLayout is used instead of refreshCategories so the toggles, the first
                    // row and the list are also made visible.
                    refreshLayout();
                } else {
                    // SHOW MESSAGE THAT SOURCE CLASS HAS NO CATEGORIES:
                    showMessage(getString(2131886126), getString(2131886308));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the add/edit dialog. An index equal to categories.size() means a new category, and any
     * smaller index edits that existing category. The floating button passes the size, and the row
     * menu passes the row position.
     */
    public void showCategoryDialog(int index) {
        // EDITOR WINDOW:
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(spacing*3, spacing, spacing, spacing*3);
        // The title field is 230*scale pixels wide, and the weighting field gets half of that.
        int parameter=(int)(230*scale);
        final EditText title=new EditText(this);
        title.setHint(getString(2131886294));
        title.setSingleLine(true);
        title.setWidth(parameter);
        if (index<GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size()) {
            title.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).title);
        }
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        layout.addView(title);
        final EditText weighting=new EditText(this);
        weighting.setHint(getString(2131887491));
        // A weighting of -1 marks "not set", so the field is left empty instead of showing -1.
        // Other values appear truncated to their integer part.
        if (index< GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size() && GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).weighting!=-1) {
            weighting.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).weighting.intValue()+"");
        }
        weighting.setWidth(parameter/2);
        weighting.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        weighting.setInputType(InputType.TYPE_CLASS_NUMBER);
        weighting.setSingleLine(true);
        // The weighting field is only shown when weighting is enabled for the class; otherwise the
        // save handler never reads it.
        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled) {
            layout.addView(weighting);
        }
        if (index<GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size()) {
            builder.setTitle(getString(2131886499));
        } else {
            builder.setTitle(getString(2131886872));
        }
        // Forces the keyboard open as the dialog is built. Both buttons hide it again through the
        // title field's window token.
        InputMethodManager inputManager=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        title.requestFocus();
        builder.setView(layout);
        builder.setPositiveButton(getString(2131887145), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatabaseReference databaseref=database.getReference("users/"+auth.getUid()+"/classList/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name+"/categories");
                // The id is a newly pushed key when adding, or the existing category's id when
                // editing, so the writes below create or overwrite the matching node.
                String categoryId = "";
                // INSERT THE NEW OBJECT
                if (index== GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size()) {
                    categoryId = databaseref.push().getKey();
                } else {
                    categoryId =  GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).id;
                }
                String nTitle = title.getText().toString().trim();
                // Defaults to "0", so a category added while weighting is off is stored with
                // weighting 0.0.
                String nWeighting="0";
                if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled) {
                    nWeighting = weighting.getText().toString();
                }
                if (index==GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size()) {
                    Price nCat = new Price(categoryId,nTitle);
                    // Empty or non-numeric text throws NumberFormatException and falls back to
                    // 0.0; for example, leaving the field blank saves 0.0.
                    try {
                        nCat.weighting=Double.parseDouble(nWeighting);
                    } catch (NumberFormatException e) {
                        nCat.weighting=0.0;
                    }
                    // The local list is updated before the database write, and refreshCategories
                    // below reads only this local list.
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.add(nCat);
                    // write new category into database:
                    DatabaseReference dref=database.getReference("users/"+auth.getUid()+"/classList/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name+"/categories/"+categoryId);
                    dref.child("title").setValue(nTitle);
                    dref.child("weighting").setValue(nCat.weighting);
                } else {
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).title=nTitle;
                    // When editing with weighting off, the stored weighting is left untouched, and
                    // the write at the end re-sends that old value, which may be -1.
                    if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled) {
                        try {
                            GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).weighting=Double.parseDouble(nWeighting);
                        } catch (NumberFormatException e) {
                            GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).weighting=0.0;
                        }
                    }
                    // write changes of category into database:
                    DatabaseReference dref=database.getReference("users/"+auth.getUid()+"/classList/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name+"/categories/"+categoryId);
                    dref.child("title").setValue(nTitle);
                    dref.child("weighting").setValue(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(index).weighting);
                }
                // Only the rows are rebuilt here; the toggles and headers need no change.
                refreshCategories();
                InputMethodManager inputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // NO NEED TO UPDATE DATASET:
                InputMethodManager inputManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
            }
        });
        // ADJUST_RESIZE lets the dialog shrink when the keyboard opens instead of being covered by
        // it.
        Dialog dialog=builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // The width is set after show() so it applies to the created window. On screens wider than
        // 600 the dialog is fixed at 500*scale pixels wide.
        if (widthDp>600) {
            dialog.getWindow().setLayout((int)(500*scale), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds a two-item popup for a row: item id 0 edits the category and item id 1 deletes it.
     * position is the row index fixed when the row pool was built. This works because
     * refreshCategories always fills row t from category t.
     */
    public void showCategoryMenu(View view, final int position) {
        //Creating the instance of PopupMenu
        PopupMenu popup=new PopupMenu(this, view);
        String[] t_values = new String[2];
        // CREATE MENU ENTRIES:
        t_values[0]=getString(2131886497);
        t_values[1]=getString(2131886421);
        for (int i=0; i<2; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, t_values[i]);
        }
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId()==0) {
                    showCategoryDialog(position);
                }
                // Deletion removes the database node by the category's id first and then removes
                // the local entry by position. Later categories shift down one index, and
                // refreshCategories relabels the rows so each row again matches its category.
                if (item.getItemId()==1) {
                    // start deletion process:
                    database.getReference("users/"+auth.getUid()+"/classList/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name+"/categories/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(position).id).removeValue();
                    // remove category from list:
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.remove(position);
                    refreshCategories();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * A plain information dialog whose single button only dismisses it.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Detaches every row, then re-attaches rows 0 to size-1 from the pools with fresh text. The
     * category count must not exceed 50, the pool length, or the array access fails.
     */
    public void refreshCategories() {
        // The pooled row views are added again each time, and a view can have only one parent.
        // Without this removal, addView would throw IllegalStateException.
        categoryList.removeAllViews();
        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled) {
            weightHeader.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so the title header stays in
            // the same place whether or not weighting is shown.
            weightHeader.setVisibility(View.INVISIBLE);
        }
        for (int i=0; i<GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size(); i++) {
            titleViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(i).title);
            if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled) {
                weightViews[i].setVisibility(View.VISIBLE);
                // -1 means the weighting is unset, and the row shows a fixed string resource
                // instead of a number.
                if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(i).weighting==-1) {
                    weightViews[i].setText(getString(2131886950));
                } else {
                    // Both branches show only the integer part of the weighting; for example, 25.7
                    // displays as "25".
                    if (decimalSeparator.equals(".")) {
                        weightViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(i).weighting.intValue()+"");
                    } else {
                        weightViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.get(i).weighting.intValue()+"");
                    }
                }
            } else {
                // Hiding the weight cell with INVISIBLE keeps each row's width the same as when
                // weighting is shown.
                weightViews[i].setVisibility(View.INVISIBLE);
            }
            rowLayouts[i].setVisibility(View.VISIBLE);
            categoryList.addView(rowLayouts[i]);
        }
        // IF WIDTH<450 ADD A SPACER BELOW THE LAST ROW:
        if (widthDp<450) {
            // On narrow screens an empty 70*scale pixel spacer is appended, so the last row can
            // scroll clear of the bottom corner where the floating button sits.
            int spacerSize = (int)(70*scale);
            TextView spacer=new TextView(this);
            spacer.setText("");
            spacer.setHeight(spacerSize);
            categoryList.addView(spacer);
        }
    }

    /**
     * Adds a full-screen tinted overlay on top of the content with addContentView. Tapping
     * anywhere on it hides it. Each call builds and adds a new overlay.
     */
    public void showHelp() {
        helpVisible=true;
        LinearLayout.LayoutParams helpParameters=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        helpOverlay=new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setBackgroundColor(ContextCompat.getColor(this, 2131099678));
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.setVisibility(View.GONE);
                helpVisible=false;
            }
        });
        int margin=(int)(10*scale);
        TextView helpHead=new TextView(this);
        helpHead.setText(getString(2131886289));
        helpHead.setTextColor(Color.WHITE);
        // Portrait is detected as width < height. Padding then depends on device type; for
        // example, a phone in landscape gets a left padding of margin + 20% of the screen width.
        if (screenWidth<screenHeight) {
            if (deviceType.equals("phone") || deviceType.equals("stablet")) {
                helpHead.setTextSize(15);
                helpHead.setPadding((int)(2*margin), margin*10, (int)(2*margin), margin);
            } else {
                helpHead.setTextSize(16);
                helpHead.setPadding((int)(screenWidth*0.2), margin*10, margin, margin);
            }
        } else {
            if (deviceType.equals("phone") || deviceType.equals("stablet")) {
                helpHead.setTextSize(14);
                helpHead.setPadding((int)(margin+(screenWidth*0.2)), margin*10, margin, margin);
            } else {
                helpHead.setTextSize(16);
                helpHead.setPadding((int)(1*margin+(screenWidth*0.2)), margin*10, margin, margin);
            }
        }
        TextView helpLink=new TextView(this);
        helpLink.setText(getString(2131887522));
        helpLink.setPadding(spacing*6,spacing*2,spacing*3,spacing*2);
        helpLink.setTextSize(22);
        helpLink.setTextColor(Color.WHITE);
        // Opens an external video with an ACTION_VIEW intent, which the system routes to a browser
        // or a matching app.
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent videoIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=_K1BCfBQZT4"));
                startActivity(videoIntent);
            }
        });
        helpOverlay.addView(helpHead);
        helpOverlay.addView(helpLink);
        addContentView(helpOverlay, helpParameters);
    }

    /**
     * Resets the visibility of the toggles, the first row and the list, then rebuilds the rows. It
     * is called from onStart, after a class switch and after copying.
     */
    public void refreshLayout() {
        // restore toggle:
        toggleLayout.setVisibility(View.VISIBLE);
        // restore rows:
        rowLayouts[0].setVisibility(View.VISIBLE);
        // restore layout:
        categoryList.setVisibility(View.VISIBLE);
        // set categories:
        refreshCategories();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The remaining setup builds the whole view tree in code; nothing is inflated from a
        // layout file except the options menu.
        super.onCreate(savedInstanceState);
        // get background for touch effect
        selectableBackground=new TypedValue();
        // Resolves the theme's selectable-item background; its resource id is used as the touch
        // feedback on each row's menu button.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        // set up preferences:
        prefs=getSharedPreferences("UserDB", prefsMode);
        prefsEditor=prefs.edit();
        // set up database:
        database=FirebaseDatabase.getInstance();
        auth=FirebaseAuth.getInstance();
        // read extras:
        Bundle extras=getIntent().getExtras();
        baseTextSize = 14;
        // The launching intent must supply "scale" and "deviceType", because every size and the
        // orientation rule below depend on them.
        scale=extras.getFloat("scale");
        deviceType=extras.getString("deviceType");
        DecimalFormatSymbols entry=DecimalFormatSymbols.getInstance(Locale.getDefault());
        decimalSeparator=prefs.getString("dseparator", entry.getDecimalSeparator()+"");
        vibrateOnTouch=prefs.getBoolean("vibrateTouch", false);
        spacing=(int)(5*scale);

        // Only "ltablet" and "mtablet" devices may rotate; every other device type is locked to
        // portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Point screenSize=new Point();
        // The size is in pixels. For example, 1080 px at scale 2.75 gives widthDp 392, which falls
        // in the narrow (<450) layout.
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        screenWidth=screenSize.x;
        screenHeight=screenSize.y;
        widthDp=(int)(screenWidth/scale);


        categoryList=new LinearLayout(this);
        categoryList.setOrientation(LinearLayout.VERTICAL);
        categoryList.setGravity(Gravity.CENTER);
        // On wide screens the list gets side padding of one fifth of the screen width on each
        // side, keeping the rows centered and narrower.
        if (widthDp>720) {
            categoryList.setPadding(screenWidth/5, 0, screenWidth/5, 0);
        }

        ScrollView scroller=new ScrollView(this);

        LinearLayout mainLayout=new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layout=new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        Toolbar toolbar=new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The toolbar takes the status bar height as its top margin each time insets are
        // dispatched.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v,insets) -> {
            return applyTopInset(v,insets);
        });

        layout.addView(toolbar);
        layout.addView(mainLayout);
        // set status bar color
        int flags=getResources().getConfiguration().uiMode;
        // In day mode the light-status-bar flag switches the status bar icons to dark so they show
        // on the app color set below.
        if ((flags & Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_NO) {
            flags=getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));

        contentLayout=new LinearLayout(this);
        contentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setElevation(8);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout.addView(contentLayout);

        LinearLayout selectorLayout=new LinearLayout(this);
        selectorLayout.setOrientation(LinearLayout.HORIZONTAL);
        selectorLayout.setGravity(Gravity.CENTER);
        classSelector=new TextView(this);
        classSelector.setTextColor(Color.WHITE);
        classSelector.setBackgroundResource(2131231028);
        classSelector.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        classSelector.setTextSize(18);
        classSelector.setPadding(spacing*3, spacing*2, spacing, spacing*2);
        classSelector.setGravity(Gravity.CENTER);
        // Below 600 the class selector spans 80% of the screen width; otherwise it is fixed at
        // 500*scale pixels.
        if (widthDp<600) {
            classSelector.setWidth((int) (screenWidth * 0.8));
        } else {
            classSelector.setWidth((int)(500*scale));
        }
        classSelector.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
        classSelector.setClickable(true);
        classSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassList(classSelector);
            }
        });

        selectorLayout.addView(classSelector);
        contentLayout.addView(selectorLayout);

        toggleLayout=new LinearLayout(this);
        toggleLayout.setOrientation(LinearLayout.VERTICAL);
        toggleLayout.setGravity(Gravity.CENTER);
        // The toggle area has a fixed height of 150*scale pixels.
        int category_height=(int)(150*scale);
        toggleLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, category_height));
        headerLayout=new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER);

        // Adding 0.5f before the int cast rounds to the nearest pixel instead of truncating.
        int min_height=(int)(35*scale+0.5f);
        categorySwitch=new SwitchCompat(this);
        categorySwitch.setMinHeight(min_height);
        categorySwitch.setChecked(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled);
        categorySwitch.setText(" "+getString(2131886290)+"   ");
        categorySwitch.setTextSize(baseTextSize+2);
        // Turning categories off also turns weighting off and resets the assignment sort to
        // "date", locally and in the database. setChecked(false) fires the weighting listener
        // while categoryEnabled is still true, so that listener writes true. The writes at the end
        // of this listener run later and leave categoryEnabled false in the database.
        categorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DatabaseReference dref=database.getReference("users/"+auth.getUid()+"/classList/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
                if (isChecked) {
                    // SET FLAGS TO TRUE
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled = true;
                } else {
                    // SET FLAGS TO FALSE
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled = false;
                    weightingSwitch.setChecked(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled);
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled = false;
                    // SET THE ASSIGNMENT SORT ORDER TO DATE AS THERE ARE NO CATEGORIES:
                    GlobalVar.currentClass.assignmentSort = "date";
                    dref.child("assignmentSort").setValue("date");
                }
                dref.child("categoryEnabled").setValue(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled);
                dref.child("weightingEnabled").setValue(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled);
            }
        });
        weightingSwitch=new SwitchCompat(this);
        weightingSwitch.setMinHeight(min_height);
        weightingSwitch.setChecked(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled);
        weightingSwitch.setText(" "+getString(2131887491)+"   ");
        weightingSwitch.setTextSize(baseTextSize+2);
        weightingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Weighting requires categories, so enabling it turns the category switch on.
                    // That setChecked fires the category listener, which also writes the flags.
                    if (!GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled) { categorySwitch.setChecked(true); GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled = true; }
                    // SET FLAGS TO TRUE
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled = true;
                } else {
                    // SET FLAGS TO FALSE
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled = false; }
                // Rebuilds the rows so the weight column appears or disappears at once.
                refreshCategories();
                // write changes to database:
                DatabaseReference dref=database.getReference("users/"+auth.getUid()+"/classList/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
                dref.child("categoryEnabled").setValue(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled);
                dref.child("weightingEnabled").setValue(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled);
            }
        });
        LinearLayout optionLayout=new LinearLayout(this);
        optionLayout.setOrientation(LinearLayout.HORIZONTAL);
        toggleLayout.addView(categorySwitch);
        toggleLayout.addView(weightingSwitch);

        int category_width=(int)(50*scale);
        // The title column width depends on the breakpoint. With widthDp 392, screenWidth 1080 and
        // scale 2.75, category_width is 137, so the title is 972-137-137 = 698 px and the weight
        // column is 137 px. Between 450 and 720 the title column takes 40% of the width, and above
        // that 26.7%.
        int table_width=widthDp<450?(int)(0.9*screenWidth-category_width-(int)(50*scale)):widthDp<720?(int)(0.8*screenWidth/2):(int)(0.8*screenWidth/3);
        int weighting_width=widthDp<450?category_width:widthDp<720?(int)(70*scale):(int)(100*scale);

        int compensation=(int)(4*scale);

        // create headers:
        titleHeader=new TextView(this);
        titleHeader.setText(getString(2131886295));
        titleHeader.setTextSize(baseTextSize+4);
        titleHeader.setTextColor(ContextCompat.getColor(this, 2131099767));
        titleHeader.setWidth(table_width);
        titleHeader.setGravity(Gravity.CENTER);
        titleHeader.setTypeface(null, Typeface.BOLD);

        weightHeader=new TextView(this);
        weightHeader.setText(getString(2131887491));
        weightHeader.setTextSize(baseTextSize+4);
        weightHeader.setTextColor(ContextCompat.getColor(this, 2131099767));
        weightHeader.setGravity(Gravity.CENTER);
        weightHeader.setTypeface(null, Typeface.BOLD);

        headerLayout.setPadding(0, compensation*4, 0, compensation);
        headerLayout.addView(titleHeader);
        headerLayout.addView(weightHeader);

        // INIT ROW LAYOUTS:
        for (int i=0; i<50; i++) {
            // The pool of 50 rows is built once here; later code only re-attaches rows and changes
            // their text and visibility.
            rowLayouts[i]=new LinearLayout(this);
            rowLayouts[i].setGravity(Gravity.CENTER);
            rowLayouts[i].setBackgroundResource(2131230851);
            rowContents[i]=new LinearLayout(this);
            rowContents[i].setOrientation(LinearLayout.HORIZONTAL);
            rowContents[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowContents[i].setPadding(spacing, spacing, spacing, spacing);
            rowContents[i].setGravity(Gravity.CENTER);
            rowContents[i].setClickable(true);

            titleViews[i]=new TextView(this);
            titleViews[i].setWidth(table_width);
            titleViews[i].setSingleLine(true);
            titleViews[i].setTextSize(baseTextSize+4);
            titleViews[i].setPadding(spacing, spacing, spacing*2, spacing);
            titleViews[i].setTextColor(ContextCompat.getColor(this, 2131099768));
            titleViews[i].setGravity(Gravity.CENTER);

            weightViews[i]=new TextView(this);
            weightViews[i].setWidth(weighting_width);
            weightViews[i].setSingleLine(true);
            weightViews[i].setGravity(Gravity.CENTER);
            weightViews[i].setTextColor(ContextCompat.getColor(this, 2131099768));
            weightViews[i].setPadding(spacing*2, spacing, spacing, spacing);
            weightViews[i].setTextSize(baseTextSize+4);

            menuButtons[i]=new ImageView(this);
            menuButtons[i].setImageResource(2131231079);
            menuButtons[i].setPadding(spacing,spacing,spacing,spacing);
            menuButtons[i].setBackgroundResource(selectableBackground.resourceId);
            menuButtons[i].setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
            // A final copy of i is captured so each button's listener keeps its own row index.
            final int t=i;
            menuButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCategoryMenu(menuButtons[t], t);
                }
            });

            rowContents[i].addView(titleViews[i]);
            rowContents[i].addView(weightViews[i]);
            rowContents[i].addView(menuButtons[i]);
            rowLayouts[i].addView(rowContents[i]);
        }
        contentLayout.addView(toggleLayout);
        contentLayout.addView(headerLayout);

        // SET UP FAB ON LAYOUT:
        fabLayout=new LinearLayout(this);
        fabLayout.setOrientation(LinearLayout.HORIZONTAL);
        fabLayout.setGravity(Gravity.BOTTOM | Gravity.END);
        // Turning off clipping lets the floating button's shadow draw past the container's bounds.
        fabLayout.setClipChildren(false);
        fabLayout.setClipToPadding(false);
        if (widthDp>720) {
            fabLayout.setPadding(spacing,spacing,5*spacing,6*spacing);
        } else {
            fabLayout.setPadding(spacing,spacing,3*spacing,3*spacing);
        }

        // The floating button's container is lifted above the navigation bar whenever insets
        // arrive.
        ViewCompat.setOnApplyWindowInsetsListener(fabLayout, (v,insets) -> {
            return applyBottomInset(v,insets);
        });

        FloatingActionButton fab=new FloatingActionButton(this);
        Drawable ic_plus=getDrawable(2131231029);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099744)));
        ic_plus.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fab.setImageDrawable(ic_plus);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding is allowed while the class has 48 or fewer categories, so the new index
                // is at most 48 and this button can grow the list to 49. Otherwise a message is
                // shown.
                if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size()<=48) {
                    showCategoryDialog(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categories.size());
                } else {
                    showMessage(getString(2131886126), getString(2131886796));
                }
            }
        });
        fabLayout.addView(fab);

        // CREATE FINAL LAYOUTS AND ADD THE MAIN SCREEN ELEMENTS:
        FrameLayout completeLayout=new FrameLayout(this);

        // The FrameLayout stacks fabLayout on top of the main layout, so the button floats over
        // the list at the bottom-end corner.
        completeLayout.addView(layout);
        completeLayout.addView(fabLayout);

        // Only the category list scrolls; the selector, toggles and headers above it stay in
        // place.
        scroller.addView(categoryList);
        contentLayout.addView(scroller);
        setContentView(completeLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(2131623978, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // After each handled case, the switch still falls through to the super call, which
            // returns the result.
            case android.R.id.home: finish();
                break;
            case R.id.help_cat: showHelp();
                break;
            case R.id.copy_cat: showCopyFromClassDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The copy entry is hidden when the user has only one class, so the copy dialog never
        // opens with an empty list.
        MenuItem help=menu.findItem(R.id.help_cat);
        MenuItem copy = menu.findItem(R.id.copy_cat);
        // HIDE COPY FROM MENU ENTRY IF ONLY ONE CLASS:
        if (GlobalVar.classList.size()==1) {
            copy.setVisible(false);
        }
        // Tints the help icon with a color filter on its drawable.
        help.getIcon().setColorFilter(ContextCompat.getColor(this, 2131099767) , PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the rows every time the activity becomes visible, so they match the current
        // contents of GlobalVar.classList.
        refreshLayout();
    }

    /**
     * Each menu item's id is its index in GlobalVar.classList, so a pick maps straight back to a
     * class.
     */
    public void showClassList(View view) {
        //Creating the instance of PopupMenu
        PopupMenu popup=new PopupMenu(this, view);
        // set the class names as menu entries:
        for (int i=0; i<GlobalVar.classList.size(); i++) {
            popup.getMenu().add(Menu.NONE,i,Menu.NONE, GlobalVar.classList.get(i).description);
        }
        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // jump to the selected class list:
                GlobalVar.currentClass.selectedIndex=item.getItemId();
                categorySwitch.setChecked(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).categoryEnabled);
                weightingSwitch.setChecked(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).weightingEnabled);
                refreshLayout();
                // set selector text to the selected class list name:
                classSelector.setText(GlobalVar.classList.get(item.getItemId()).description);
                return true;
            }
        });
        popup.show(); //showing popup menu
    }
}
