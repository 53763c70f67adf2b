/*
 * Android screen that edits two lists kept for one class in GlobalVar.classList, the class at
 * GlobalVar.currentClass.selectedIndex: customGrades, each a label with a whole-number percent,
 * and gradeScale, each a title with a decimal percent threshold. It also edits the class's
 * gradeScaleEnabled and pointsEnabled flags. Each change updates the in-memory object and writes
 * the same values to the Firebase Realtime Database under users/<uid>/classList/<class name>,
 * using the push key stored on each item to address later edits and deletes. onCreate builds the
 * view tree in code, and buildViews creates fixed pools of 30 grade rows and 50 scale rows once.
 * The refresh methods only fill those rows and show or hide them, while the mode field, set by a
 * two-button toggle, picks which list is shown and which dialog the add button opens.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import models.ItemPrice;
import models.ItemPriceOffer;

public class GradeScale extends base.BaseActivity
{

    /**
     * Base gap in pixels, set in onCreate to 5dp times density; for example density 2.0 gives 10.
     * Paddings and margins throughout are multiples of it.
     */
    public int spacing;
    /**
     * Pixels per dp, read from the launching intent's "scale" extra rather than from the display.
     * Every dp size in this class is multiplied by it.
     */
    public float density;
    /**
     * Row text size in sp, fixed at 16 in onCreate. Headers and the switch use textSize + 2, and
     * the scale index labels use textSize - 2.
     */
    public int textSize;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen width in pixels divided by density; for example 1080 px at density 2.625 gives 411.
     * Below 600 it picks the narrow class-name width, and above 700 it widens the empty hint text.
     */
    public int screenWidthDp;

    /**
     * The default locale's decimal separator as a one-character string. Only "." is treated as the
     * point case; any other value takes the comma path when scale percents are formatted and
     * parsed.
     */
    public String decimalSeparator;

    /**
     * Which list is on screen: "grades" for custom grades, while any other value (set to "scale")
     * means the grade scale. It is saved and restored across activity recreation.
     */
    public String mode = "grades";

    /**
     * Comes from the intent extras; only the values "ltablet" and "mtablet" leave the screen
     * orientation unlocked.
     */
    public String deviceType;

    /**
     * Full-size column holding the class picker, the grading-system picker, the mode toggle and
     * the scroll view. buildViews declares a local variable of the same name for the scale header,
     * and that local is a different view.
     */
    public LinearLayout headerLayout;
    /**
     * Lives inside scrollView, and refreshView swaps its single child between gradesLayout and
     * scaleLayout.
     */
    public LinearLayout contentLayout;
    public ScrollView scrollView;

    public LinearLayout toggleLayout;
    /**
     * Two buttons with ids 1 (grades) and 2 (scale). It uses single selection with one button
     * always required, so exactly one mode button stays checked.
     */
    public MaterialButtonToggleGroup modeToggle;

    public LinearLayout emptyLayout;

    /**
     * Holds the 30 pre-built grade rows; it is built once in buildViews and reattached by
     * refreshView whenever grades mode is shown.
     */
    public LinearLayout gradesLayout;
    /**
     * Pool of 30 slots, where slot i shows customGrades item i and is hidden past the list size.
     * The add button and the import both stop at 30, so this screen never grows the list beyond
     * the pool.
     */
    public LinearLayout[] gradeRows = new LinearLayout[30];
    public LinearLayout[] gradeRowContents = new LinearLayout[30];
    public TextView[] gradeNameViews = new TextView[30];
    public TextView[] gradePercentViews = new TextView[30];
    public ImageView[] gradeMenuIcons = new ImageView[30];

    public LinearLayout scaleLayout;
    public SwitchCompat scaleSwitch;
    public TextView scaleHeaderPercent;
    public TextView scaleHeaderName;
    /**
     * Pool of 50 scale slots using the same scheme as the grade rows; 50 is also the cap in the
     * add button and in the scale import.
     */
    public LinearLayout[] scaleRows = new LinearLayout[50];
    public LinearLayout[] scaleRowContents = new LinearLayout[50];
    /**
     * Fixed labels " 1." to " 50." are set once in buildViews, so the numbering follows slot
     * position, not item identity.
     */
    public TextView[] scaleIndexViews = new TextView[50];
    /**
     * Filled by refreshScaleRangeLabels with the percent range each scale row covers.
     */
    public TextView[] scaleRangeViews = new TextView[50];
    public ImageView[] scaleMenuIcons = new ImageView[50];

    /**
     * Resolved from the theme's selectableItemBackground in onCreate. Its resourceId gives ripple
     * feedback to the row menu icons and the grading-system label, so it must be resolved before
     * buildViews runs.
     */
    public TypedValue selectableBackground;

    public boolean busy;

    /**
     * Realtime Database and Auth singletons obtained in onCreate. Every database path written in
     * this class begins with users/ plus the current user's uid.
     */
    public FirebaseDatabase firebaseDatabase;
    public FirebaseAuth firebaseAuth;

    /**
     * Opened on the "UserDB" preferences file with mode 0, which is Context.MODE_PRIVATE.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public int PREFS_MODE = 0;

    //Global variables
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Moves the toolbar below the status bar by setting its top margin to the status-bar inset
     * height. Returning CONSUMED stops the insets from being dispatched further into the toolbar's
     * children. The cast needs margin layout params, which the toolbar has once it is added to its
     * LinearLayout parent.
     */
    private static WindowInsetsCompat applyTopInset(View v,
                                                    WindowInsetsCompat insets)
    {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e("TAP4", "" + barInsets.top);
        Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = barInsets.top;
        v.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Lifts the floating button's container above the navigation bar by setting its bottom margin
     * to the navigation-bar inset. The container is a child of a FrameLayout, whose layout params
     * are margin params, so the cast holds.
     */
    private static WindowInsetsCompat applyBottomInset(View v,
                                                       WindowInsetsCompat insets)
    {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.bottomMargin = barInsets.bottom;
        v.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Lets the user pick another class and copies its custom grades or its grade scale, depending
     * on mode, into the current class, both in memory and in the database. Both picker arrays are
     * one shorter than the class list because the current class is left out. With a single class
     * they are empty and the dialog lists nothing.
     */
    public void importGradesFromClass()
    {
        String classListArray[] = new String[GlobalVar.classList.size() - 1];
        int indexes[] = new int[GlobalVar.classList.size() - 1];

        // i walks all classes while j counts only the ones shown, and indexes maps a dialog
        // position back to a classList index. Example: four classes with current index 1 give
        // entries for classes 0, 2 and 3 and indexes [0, 2, 3], so tapping the second entry
        // selects class 2.
        for (int i = 0, j = 0; i < GlobalVar.classList.size(); ++i)//exclude current class
        {
            if (i != GlobalVar.currentClass.selectedIndex)
            {
                classListArray[j] = GlobalVar.classList.get(i).description;
                indexes[j] = i;
                ++j;
            }
        }


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.pick_the_class));


        dialogBuilder.setItems(classListArray, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {

                // Grades are appended to the current list in the source class's order, while the
                // scale branch below replaces the current scale outright.
                if (mode.equals("grades"))
                {
                    if (GlobalVar.classList.get(indexes[item]).customGrades.size() > 0)
                    {
                        // Targets the current class's customGrades node. Each copied row gets a
                        // fresh push key there instead of reusing the source key, so the two
                        // classes keep separate records.
                        DatabaseReference database = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/customGrades");

                        for (int i = 0; i < GlobalVar.classList.get(indexes[item]).customGrades.size(); i++)
                        {
                            // Stops adding once the current class holds 30 rows, the size of the
                            // row pool. Example: 25 existing rows and 10 source rows copy only the
                            // first 5; the loop still runs over the rest but skips them.
                            if ( GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size() < 30 )
                            {
                                String key = database.push().getKey();
                                Log.e("TAP4", key);
                                // Title and percent are sent as two separate child writes under
                                // the new key. The local ItemPrice carries the same key, so later
                                // edits and deletes address this record.
                                database.child(key + "/title").setValue(GlobalVar.classList.get(indexes[item]).customGrades.get(i).label);
                                database.child(key + "/percent").setValue(GlobalVar.classList.get(indexes[item]).customGrades.get(i).percent);
                                ItemPrice listItemPrice = new ItemPrice(key, GlobalVar.classList.get(indexes[item]).customGrades.get(i).label);
                                listItemPrice.percent = GlobalVar.classList.get(indexes[item]).customGrades.get(i).percent;
                                GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.add(listItemPrice);
                            }
                        }

                    }
                    else
                    {
                        // The source class has no custom grades, so nothing is copied, though
                        // refreshView still runs below.
                        showMessageDialog(getString(R.string.title_warning), getString(R.string.warining_no_grades_here));
                    }
                }
                else
                {
                    if (GlobalVar.classList.get(indexes[item]).gradeScale.size() > 0)
                    {
                        // Scale import replaces the current scale. The whole gradeScale node is
                        // cleared first, then the local list is swapped for a new empty one, so
                        // the copy starts from zero and the 50-row check counts only copied rows.
                        DatabaseReference gDataBase = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/gradeScale");

                        gDataBase.setValue(null); //reset grade scale database

                        GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale = new ArrayList<>();

                        for (int i = 0; i < GlobalVar.classList.get(indexes[item]).gradeScale.size(); i++)
                        {
                            // At most 50 scale rows are copied in this branch.
                            if ( GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size() < 50 )
                            {
                                // Each scale row gets a new push key under the cleared node; the
                                // source class's keys are not reused.
                                String key = gDataBase.push().getKey();

                                gDataBase.child(key + "/title").setValue(GlobalVar.classList.get(indexes[item]).gradeScale.get(i).title);
                                gDataBase.child(key + "/percent").setValue(GlobalVar.classList.get(indexes[item]).gradeScale.get(i).percent);

                                ItemPriceOffer listItemPriceOffer = new ItemPriceOffer(key, GlobalVar.classList.get(indexes[item]).gradeScale.get(i).title);
                                listItemPriceOffer.percent = GlobalVar.classList.get(indexes[item]).gradeScale.get(i).percent;

                                GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.add(listItemPriceOffer);
                            }
                        }



                    }
                    else
                    {
                        showMessageDialog(getString(R.string.title_warning), getString(R.string.warning_no_gradescale_here));
                    }
                }


                // Runs after both branches, including the warning cases, so the visible rows and
                // range labels match the lists.
                refreshView();

            }
        });

        AlertDialog alert = dialogBuilder.create();
        alert.show();

    }

    /**
     * Turns a number string, normally Double.toString of a stored percent, into display text with
     * the locale's marks. It groups every three digits, forces no fraction digits, keeps up to 8,
     * and rounds HALF_UP. Examples: "85.0" gives "85"; "1234.5" gives "1,234.5" with a "."
     * separator and "1.234,5" otherwise; text BigDecimal cannot parse gives an empty string.
     */
    public String formatPercent(String percent)
    {
        DecimalFormatSymbols decimalSeparatorSet = new DecimalFormatSymbols();
        DecimalFormat df;

        // Only "." selects point-decimal symbols; any other separator falls to the comma set, so
        // the grouping mark is always the opposite of the decimal mark.
        if (decimalSeparator.equals("."))
        {
            decimalSeparatorSet.setDecimalSeparator('.');
            decimalSeparatorSet.setGroupingSeparator(',');
            df = new DecimalFormat("###,###.###", decimalSeparatorSet);
        }
        else
        {
            decimalSeparatorSet.setDecimalSeparator(',');
            decimalSeparatorSet.setGroupingSeparator('.');
            df = new DecimalFormat("###,###.###", decimalSeparatorSet);
        }

        df.setRoundingMode(RoundingMode.HALF_UP);
        df.setMinimumFractionDigits(0);
        // Overrides the three fraction digits in the pattern, so a value like 87.12345 keeps all
        // five places instead of being cut to 87.123.
        df.setMaximumFractionDigits(8);
        df.setParseBigDecimal(true);

        try
        {
            // BigDecimal reads the exact digits of the string, including exponent forms such as
            // "1.0E-5" that Double.toString gives for small values. The formatter therefore works
            // on the decimal text and not on a binary double.
            return df.format(new BigDecimal(percent));
        } catch (NumberFormatException nfe)
        {
            return "";
        }
    }

    /**
     * Opens a form for the custom grade at index, or for a new grade when index equals the list
     * size. The add button passes the size and the row menu passes an existing slot. On OK the row
     * is written in memory and to the database, the list is re-sorted by percent descending, and
     * the grade rows are redrawn.
     */
    public void showEditGradeDialog(final int index)
    {
        final boolean rowCreation;

        // Captured as a final value so the OK listener, which runs later, knows whether to push a
        // new key or to overwrite the existing item's record.
        if (index == GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size())
        {
            rowCreation = true;
        }
        else
        {
            rowCreation = false;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.grade_row_setup));

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing * 5, spacing, spacing * 5, spacing);

        LinearLayout marginContainer = new LinearLayout(this);
        marginContainer.setOrientation(LinearLayout.VERTICAL);
        marginContainer.setPadding(spacing * 5, spacing, spacing * 4, spacing);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing, spacing, spacing, 0);

        TextInputLayout gradeNameLayout = new TextInputLayout(this);
        gradeNameLayout.setHint(getString(R.string.add_grades_title_text));
        gradeNameLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        final TextInputEditText gradeName = new TextInputEditText(this);
        gradeName.setId(View.generateViewId());
        gradeName.setSingleLine();

        if (!rowCreation)
        {
            gradeName.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(index).label);
        }

        gradeName.setWidth(100);
        gradeName.setLines(1);
        gradeName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);


        gradeNameLayout.addView(gradeName);

        container.addView(gradeNameLayout);

        LinearLayout containerAttributes = new LinearLayout(this);
        containerAttributes.setOrientation(LinearLayout.VERTICAL);
        containerAttributes.setPadding(spacing, spacing, spacing, 0);

        TextInputLayout gradePercentLayout = new TextInputLayout(this);
        gradePercentLayout.setHint(getString(R.string.add_grades_percent_text));
        gradePercentLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        final TextInputEditText gradePercent = new TextInputEditText(this);
        gradePercent.setSingleLine();
        gradePercent.setId(View.generateViewId());

        if (!rowCreation)
        {
            // The existing percent is shown truncated to a whole number with intValue, matching
            // the digits-only keyboard; for example a stored 92.7 appears as 92.
            gradePercent.setText("" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(index).percent.intValue());
        }

        gradePercent.setWidth(100);
        gradePercent.setLines(1);
        gradePercent.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // TYPE_CLASS_NUMBER without the decimal flag asks the keyboard for digits only. Any commas
        // that still get in are stripped on OK before parsing.
        gradePercent.setInputType(InputType.TYPE_CLASS_NUMBER);

        gradePercentLayout.addView(gradePercent);

        containerAttributes.addView(gradePercentLayout);

        marginContainer.addView(container);
        marginContainer.addView(containerAttributes);

        layout.addView(marginContainer);

        alertDialog.setView(layout);

        alertDialog.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                // Line breaks are removed from both fields, but commas only from the percent, so
                // "1,000" parses as 1000.
                String sTitle = gradeName.getText().toString().replace("\n", "");
                String tempPercentStr = gradePercent.getText().toString().replace(",", "").replace("\n", "");

                try
                {
                    Double.parseDouble(sTitle);
                } catch (NumberFormatException numberFormatException)
                {
                }

                String sPercent = tempPercentStr;

                double dPercent = 0;

                // Empty or non-numeric percent text does not block saving; the row is stored with
                // percent 0.
                try
                {
                    dPercent = Double.parseDouble(sPercent);
                } catch (NumberFormatException numberFormatException)
                {
                    dPercent = 0;
                }

                if (rowCreation)
                {
                    // New row: a push key is generated under customGrades, title and percent are
                    // written as two child values, and an ItemPrice with the same key is appended
                    // in memory.
                    DatabaseReference database = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/customGrades");

                    String key = database.push().getKey();
                    database.child(key + "/title").setValue(sTitle);
                    database.child(key + "/percent").setValue(dPercent);

                    ItemPrice newItemPrice = new ItemPrice(key, sTitle);
                    newItemPrice.percent = dPercent;

                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.add(newItemPrice);
                }
                else
                {
                    // Existing row: the path ends in the item's stored key, so only that record is
                    // overwritten, and the in-memory item is then updated in place.
                    DatabaseReference database = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/customGrades/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(index).key);
                    database.child("title").setValue(sTitle);
                    database.child("percent").setValue(dPercent);

                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(index).label = sTitle;
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(index).percent = dPercent;
                }

                // Sorts by percent descending, because comparing t1 against itemPrice reverses the
                // natural order; for example 70, 90, 80 becomes 90, 80, 70. The sort must happen
                // before the redraw because slot i shows item i and the row menus act on slot
                // indexes.
                GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.sort(new Comparator<ItemPrice>()
                {
                    @Override
                    public int compare(ItemPrice itemPrice, ItemPrice t1)
                    {
                        return Double.compare(t1.percent, itemPrice.percent);
                    }
                });


                redrawGradeRows();


                // The keyboard is hidden on both buttons because the name field was given focus
                // when the dialog opened.
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(gradeName.getWindowToken(), 0);


            }
        });

        alertDialog.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(gradeName.getWindowToken(), 0);

            }
        });

        AlertDialog dialog = alertDialog.create();
        // ADJUST_RESIZE makes the dialog window resize when the soft keyboard appears, instead of
        // the keyboard covering it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        gradeName.requestFocus();
    }


    /**
     * Uses the same create-or-edit scheme as the grade dialog, with index equal to the size
     * meaning a new scale row. Here the percent may have decimals and a minus sign and is parsed
     * with the locale's separator. Unparseable text cancels the save with a warning instead of
     * storing 0.
     */
    public void showEditScaleDialog(final int index)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.grade_scale_setup));

        final LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing * 3, spacing, spacing * 3, spacing);

        final EditText gradeName = new EditText(this);
        gradeName.setSingleLine();
        gradeName.setHint(getString(R.string.add_grades_title_text));

        if (index != GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size())
        {
            gradeName.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(index).title);
        }

        gradeName.setWidth(100);
        gradeName.setLines(1);
        gradeName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        container.addView(gradeName);


        final EditText gradePercent = new EditText(this);
        gradePercent.setSingleLine();
        gradePercent.setHint(getString(R.string.add_grade_scale_percent_text));

        if (index != GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size())
        {
            // The existing percent is shown through formatPercent, so it has the locale's decimal
            // and grouping marks and no trailing ".0".
            gradePercent.setText(formatPercent(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(index).percent.toString()));
        }

        gradePercent.setWidth(100);
        gradePercent.setLines(1);
        gradePercent.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        gradePercent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);


        // The id of the default input method decides how the decimal mark is handled; it is
        // matched against one input method's package name.
        String inputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        DecimalFormatSymbols decimalSeparatorSet = DecimalFormatSymbols.getInstance(Locale.getDefault());

        if (inputMethod.contains("com.sec.android.inputmethod"))
        {
            // This keyboard may only offer '.', so it is swapped for the locale's ','
            String currentSeparator = String.valueOf(decimalSeparatorSet.getDecimalSeparator());
            // The watcher is only needed when the locale uses a comma decimal. On this input
            // method with a point locale, neither a watcher nor a key filter is installed.
            if (currentSeparator.equals(","))
            {
                gradePercent.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {
                        String tempText = gradePercent.getText().toString();
                        // Each change rewrites any '.' as ','. If the text already has a comma and
                        // ends in '.', the dots are dropped instead, so only one comma remains:
                        // "85." becomes "85," and "85,5." becomes "85,5". setText re-enters this
                        // watcher, but the second pass finds no '.' and changes nothing.
                        if (tempText.endsWith(".") && tempText.contains(","))
                        {
                            tempText = tempText.replace(".", "");
                            gradePercent.setText(tempText.replace(".", ","));
                            // Moves the cursor to the end; tempText already has its dots removed,
                            // so its length equals the new text's length.
                            gradePercent.setSelection(tempText.length());
                        }
                        else if (tempText.contains("."))
                        {
                            gradePercent.setText(tempText.replace(".", ","));
                            // Replacing '.' with ',' keeps the same length, so the old length is
                            // also the new end position.
                            gradePercent.setSelection(tempText.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable)
                    {

                    }
                });
            }
        }
        else
        {
            // Other keyboards are filtered to digits, a minus sign and the locale's decimal mark.
            // In a comma locale, for example, "87,5" can be typed but the '.' key is ignored.
            gradePercent.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + decimalSeparatorSet.getDecimalSeparator()));
        }

        // The percent field is added only for slots below 50, the size of the scale row pool.
        if (index < 50)
        {
            container.addView(gradePercent);
        }

        alertDialog.setView(container);

        alertDialog.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                // Line breaks and commas are removed from the title; the percent keeps its
                // separators until the next step converts them.
                String sTitle = gradeName.getText().toString().replace(",", "").replace("\n", "");
                String sPercent = gradePercent.getText().toString();

                // Double.parseDouble only accepts '.', so in a comma locale the comma becomes a
                // point first: "87,5" becomes "87.5". In a point locale the text is parsed as
                // typed.
                if (decimalSeparator.equals(","))
                {
                    sPercent = sPercent.replace(",", ".");
                }

                sPercent = sPercent.replace("\n", "");

                Double dPercent;

                // The parse runs before anything is changed, so bad text leaves the list and the
                // database untouched and lands in the catch, which shows the percent warning.
                try
                {
                    dPercent = Double.parseDouble(sPercent);

                    DatabaseReference database = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/gradeScale");

                    // New row: it is added to the in-memory list first, then its title and percent
                    // are written under a fresh push key.
                    if (index == GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size())
                    {
                        String key = database.push().getKey();

                        ItemPriceOffer listItemPriceOffer = new ItemPriceOffer(key, sTitle);
                        listItemPriceOffer.percent = dPercent;

                        GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.add(listItemPriceOffer);
                        database.child(key + "/title").setValue(sTitle);
                        database.child(key + "/percent").setValue(dPercent);
                    }
                    else
                    {
                        // Edit: the in-memory item is overwritten, then the same values are
                        // written under its stored key, replacing that record's children.
                        GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(index).title = sTitle;
                        GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(index).percent = dPercent;

                        String key = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(index).key;
                        database.child(key + "/title").setValue(sTitle);
                        database.child(key + "/percent").setValue(dPercent);
                    }

                    // Uses the same descending order as the grades, which refreshScaleRangeLabels
                    // depends on, since each row's upper bound is the percent of the row above it.
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.sort(new Comparator<ItemPriceOffer>()
                    {
                        @Override
                        public int compare(ItemPriceOffer itemPriceOffer, ItemPriceOffer t1)
                        {
                            return Double.compare(t1.percent, itemPriceOffer.percent);
                        }
                    });

                    // Only visibility and labels are refreshed, not the whole view. Every label is
                    // recomputed because a new or changed threshold alters the upper bound shown
                    // on the row below it.
                    updateScaleRowVisibility();
                    refreshScaleRangeLabels();

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(gradeName.getWindowToken(), 0);

                } catch (Exception e)
                {
                    showMessageDialog(getString(R.string.title_warning), getString(R.string.warning_percent_input));

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(gradeName.getWindowToken(), 0);
                }


            }
        });

        alertDialog.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(gradeName.getWindowToken(), 0);

            }
        });


        AlertDialog dialog = alertDialog.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();

        gradeName.requestFocus();
    }


    //Build and refresh

    public void buildViews()
    {
        gradesLayout = new LinearLayout(this);
        gradesLayout.setOrientation(LinearLayout.VERTICAL);
        gradesLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        gradesLayout.setPadding(0, 0, 0, spacing * 12);


        // Column widths are dp times density; at density 2 the name column is 280 px and the
        // percent column 120 px.
        int gradeNameColumnWidth = (int) (140 * density);
        int gradePercentColumnWidth = (int) (60 * density);

        for (int i = 0; i < 30; i++)
        {
            gradeRows[i] = new LinearLayout(this);
            gradeRows[i].setGravity(Gravity.CENTER);
            gradeRows[i].setBackgroundResource(R.drawable.box);

            gradeRowContents[i] = new LinearLayout(this);
            gradeRowContents[i].setOrientation(LinearLayout.HORIZONTAL);
            gradeRowContents[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            gradeRowContents[i].setGravity(Gravity.CENTER);

            gradeNameViews[i] = new TextView(this);
            gradeNameViews[i].setWidth(gradeNameColumnWidth);
            gradeNameViews[i].setTextSize(textSize);
            gradeNameViews[i].setSingleLine(false);
            gradeNameViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
            gradeNameViews[i].setPadding(spacing, spacing * 2, spacing, spacing * 2);

            gradePercentViews[i] = new TextView(this);
            gradePercentViews[i].setPadding(spacing, spacing * 2, spacing, spacing * 2);
            gradePercentViews[i].setWidth(gradePercentColumnWidth);
            gradePercentViews[i].setTextSize(textSize);
            gradePercentViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
            gradePercentViews[i].setGravity(Gravity.CENTER);

            gradeMenuIcons[i] = new ImageView(this);
            gradeMenuIcons[i].setImageResource(R.drawable.ic_more_vert_black_24dp);
            gradeMenuIcons[i].setPadding(spacing,spacing,spacing,spacing);
            gradeMenuIcons[i].setBackgroundResource(selectableBackground.resourceId);
            gradeMenuIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.colorIconsAndSwitches), PorterDuff.Mode.MULTIPLY );

            // A final copy of i is captured so each icon opens the menu for its own slot, and that
            // slot index is then used directly as the list index.
            final int index = i;
            gradeMenuIcons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showGradeRowMenu(gradeMenuIcons[index],index);
                }
            });

            gradeRowContents[i].addView(gradeNameViews[i]);
            gradeRowContents[i].addView(gradePercentViews[i]);
            gradeRowContents[i].addView(gradeMenuIcons[i]);

            gradeRows[i].addView(gradeRowContents[i]);
            gradesLayout.addView(gradeRows[i]);
        }

        scaleLayout = new LinearLayout(this);
        scaleLayout.setOrientation(LinearLayout.VERTICAL);
        scaleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        scaleLayout.setPadding(0, 0, 0, spacing * 12);

        LinearLayout switchLayout = new LinearLayout(this);
        switchLayout.setOrientation(LinearLayout.HORIZONTAL);
        switchLayout.setGravity(Gravity.CENTER);

        // Converts 45dp to pixels, rounding to nearest by adding 0.5 before truncating; density
        // 1.5 gives 67.5 + 0.5, which truncates to 68.
        int switchHeightPixel = (int) (45 * density + 0.5f);
        scaleSwitch = new SwitchCompat(this);

        scaleSwitch.setMinHeight(switchHeightPixel);
        scaleSwitch.setTextSize(textSize + 2);

        // Writes the class's gradeScaleEnabled flag both in memory and to the database. It also
        // fires when refreshScaleRows calls setChecked with a state different from the current
        // one, which writes that same value back.
        scaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                DatabaseReference database = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/gradeScaleEnabled");

                if (b)
                {
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScaleEnabled = true;
                    database.setValue(true);
                }
                else
                {
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScaleEnabled = false;
                    database.setValue(false);
                }
            }
        });

        TextView switchText = new TextView(this);
        switchText.setText((getString(R.string.switch_text)));
        switchText.setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
        switchText.setPadding(spacing, spacing * 3, spacing, spacing * 4);
        switchText.setTextSize(18);


        switchLayout.addView(switchText);
        switchLayout.addView(scaleSwitch);

        scaleLayout.addView(switchLayout);

        int scaleIndexColumnWidth = (int) (40 * density);
        int scaleGradeNameColumnWidth = (int) (100 * density);
        int rangeColumnWidth = (int) (240 * density);

        scaleHeaderPercent = new TextView(this);
        scaleHeaderPercent.setText(getString(R.string.scale_percent_label));
        scaleHeaderPercent.setTextSize(textSize + 2);
        scaleHeaderPercent.setTextColor(ContextCompat.getColor(this, R.color.colorToolbarText));
        // The percent header spans the index column plus a grade-name column plus 2 px; at density
        // 2 that is 80 + 200 + 2 = 282 px.
        scaleHeaderPercent.setWidth(scaleGradeNameColumnWidth + scaleIndexColumnWidth + 2);
        scaleHeaderPercent.setGravity(Gravity.CENTER);
        scaleHeaderPercent.setTypeface(null, Typeface.BOLD);

        scaleHeaderName = new TextView(this);
        scaleHeaderName.setText(getString(R.string.scale_grade_label));
        scaleHeaderName.setTextSize(textSize + 2);
        scaleHeaderName.setTextColor(ContextCompat.getColor(this, R.color.colorToolbarText));
        scaleHeaderName.setWidth(scaleGradeNameColumnWidth);
        scaleHeaderName.setGravity(Gravity.CENTER);
        scaleHeaderName.setTypeface(null, Typeface.BOLD);

        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.CENTER);

        headerLayout.addView(scaleHeaderPercent);
        headerLayout.addView(scaleHeaderName);

        scaleLayout.addView(headerLayout);

        for (int i = 0; i < 50; i++)
        {
            scaleRows[i] = new LinearLayout(this);
            scaleRows[i].setGravity(Gravity.CENTER);
            scaleRows[i].setBackgroundResource(R.drawable.box);

            scaleRowContents[i] = new LinearLayout(this);
            scaleRowContents[i].setOrientation(LinearLayout.HORIZONTAL);
            scaleRowContents[i].setGravity(Gravity.CENTER);
            scaleRowContents[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            scaleIndexViews[i] = new TextView(this);
            scaleIndexViews[i].setText(" " + (i + 1) + ".");
            scaleIndexViews[i].setTextSize(textSize - 2);
            scaleIndexViews[i].setWidth(scaleIndexColumnWidth);
            scaleIndexViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
            scaleIndexViews[i].setGravity(Gravity.CENTER);

            scaleRangeViews[i] = new TextView(this);
            scaleRangeViews[i].setPadding(spacing, spacing * 2, spacing, spacing * 2);
            scaleRangeViews[i].setWidth(rangeColumnWidth);
            scaleRangeViews[i].setTextSize(textSize);
            scaleRangeViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
            scaleRangeViews[i].setGravity(Gravity.CENTER);

            scaleMenuIcons[i] = new ImageView(this);
            scaleMenuIcons[i].setImageResource(R.drawable.ic_more_vert_black_24dp);
            scaleMenuIcons[i].setPadding(spacing,spacing,spacing,spacing);
            scaleMenuIcons[i].setBackgroundResource(selectableBackground.resourceId);
            scaleMenuIcons[i].setColorFilter(ContextCompat.getColor(this,R.color.colorIconsAndSwitches), PorterDuff.Mode.MULTIPLY );

            final int index = i;
            // Uses the same captured-index scheme as the grade rows, opening the scale row menu
            // for this slot.
            scaleMenuIcons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showScaleRowMenu(scaleMenuIcons[index],index);
                }
            });

            scaleRowContents[i].addView(scaleIndexViews[i]);
            scaleRowContents[i].addView(scaleRangeViews[i]);
            scaleRowContents[i].addView(scaleMenuIcons[i]);

            scaleRows[i].addView(scaleRowContents[i]);
            scaleLayout.addView(scaleRows[i]);
        }

        // Blank spacer, ten spacings tall, below the last scale row. It leaves scroll room at the
        // bottom, where the floating add button is drawn over the content.
        TextView large = new TextView(this);
        large.setHeight(spacing * 10);
        scaleLayout.addView(large);

    }


    /**
     * Shows a popup with Edit (id 0) and Delete (id 1) for grade slot index. Edit reopens the
     * grade dialog on that slot, and Delete removes the row from the database and from memory.
     */
    public void showGradeRowMenu(View anchor, final int index)
    {
        PopupMenu popup = new PopupMenu(this,anchor);

        String[] subList = {getString(R.string.edit),getString(R.string.delete)};

        for(int i=0;i<subList.length;i++)
        {
            popup.getMenu().add(0,i,0,subList[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                if(menuItem.getItemId() == 0)
                {
                    showEditGradeDialog(index);
                }
                if(menuItem.getItemId() == 1)
                {
                    // The database path is built from the item's key before the in-memory remove.
                    // After the remove, get(index) would return the next item's key, or fail on
                    // the last row.
                    DatabaseReference database = firebaseDatabase.getReference("users/"+firebaseAuth.getUid() +"/classList/"+ GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name +"/customGrades/"+GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(index).key);
                    database.removeValue();
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.remove(index);
                    // Later items shift up one slot, so all rows are refilled instead of hiding
                    // only one.
                    redrawGradeRows();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Same Edit (id 0) and Delete (id 1) popup for scale slot index, opening the scale dialog or
     * removing the threshold.
     */
    public void showScaleRowMenu(View anchor, final int index)
    {
        PopupMenu popup = new PopupMenu(this,anchor);

        String[] subList = {getString(R.string.edit) , getString(R.string.delete)};

        for(int i=0;i<subList.length;i++)
        {
            popup.getMenu().add(0,i,0,subList[i]);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                if(menuItem.getItemId() == 0)
                {
                    showEditScaleDialog(index);
                }
                if(menuItem.getItemId() == 1)
                {
                    DatabaseReference database = firebaseDatabase.getReference("users/"+firebaseAuth.getUid() +"/classList/"+ GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name +"/gradeScale");

                    // Setting the child to null deletes that record. The key is read before the
                    // in-memory remove for the same ordering reason as in the grade menu.
                    database.child(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(index).key ).setValue( null );

                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.remove(index);
                    // Calls a full refreshView and not just the visibility update, because
                    // removing a threshold changes the upper bound of the row that moves up.
                    // Deleting B at 80 between A at 90 and C at 70 relabels C as 70% ≤ C < 90%.
                    refreshView();
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Fills slots 0 to size-1 from customGrades and hides the rest. Percents are truncated to
     * whole numbers, so 89.9 shows as "89%".
     */
    public void refreshGradeRows()
    {
        for (int i = 0; i < 30; i++)
        {
            if(i < GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size())
            {
                gradeRows[i].setVisibility( View.VISIBLE );
                gradeNameViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(i).label);
                gradePercentViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(i).percent.intValue() + "%");
            }
            else
            {
                gradeRows[i].setVisibility( View.GONE );
            }

        }
    }

    /**
     * Sets the switch from the class flag and shows one slot per scale item; the range text is
     * left to refreshScaleRangeLabels.
     */
    public void refreshScaleRows()
    {
        scaleSwitch.setChecked(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScaleEnabled);

        for (int i = 0; i < 50; i++)
        {
            if ( i < GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size())
            {
                scaleRows[i].setVisibility( View.VISIBLE );
            }
            else
            {
                scaleRows[i].setVisibility( View.GONE );
            }
        }
    }


    /**
     * Plain message dialog; its OK handler is empty because the builder's button closes the dialog
     * by itself.
     */
    public void showMessageDialog(String title, String content)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        dialog.show();

    }

    public void onSyncRequested()
    {

    }

    /**
     * Same slot filling as refreshGradeRows; the grade dialog and the grade row menu call this one
     * after changing customGrades.
     */
    public void redrawGradeRows()
    {
        for (int i = 0; i < 30; i++)
        {
            if(i < GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size())
            {
                gradeRows[i].setVisibility( View.VISIBLE );
                gradeNameViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(i).label);
                gradePercentViews[i].setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.get(i).percent.intValue() + "%");
            }
            else
            {
                gradeRows[i].setVisibility( View.GONE );
            }
        }
    }

    /**
     * Builds each scale row's range text from its own threshold and the threshold of the row
     * above, so the list must be sorted descending. Row 0 reads "90%  ≤  A  ≤  ∞" with no upper
     * bound. Row i reads "80% ≤ B < 90%": the lower bound is inclusive and the previous row's
     * percent is the exclusive upper bound. Slots past the list size are not touched here; the
     * visibility methods hide them.
     */
    public void refreshScaleRangeLabels()
    {

        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size() > 0)
        {

            scaleRangeViews[0].setText(formatPercent(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(0).percent.toString()) + "%" + "  \u2264  " + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(0).title + "  \u2264  " + "\u221E" + "  ");
        }


        for (int i = 1; i < GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size(); i++)
        {
            scaleRangeViews[i].setText(formatPercent(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(i).percent.toString()) + "%" + " \u2264 " + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(i).title + " < " + formatPercent(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(i - 1).percent.toString()) + "%");

            double currentPercent = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(i).percent;
            double previousPercent = GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.get(i - 1).percent;

            // rows out of descending order are marked red
            if (currentPercent >= previousPercent)
            {
                // After a descending sort this only happens for equal neighbours, such as two rows
                // both at 80, whose ranges would overlap.
                scaleRangeViews[i].setTextColor(Color.RED);
            }
            else
            {
                // Resets the normal color because the row views are reused, so a row that was red
                // earlier would otherwise stay red.
                scaleRangeViews[i].setTextColor(ContextCompat.getColor(this, R.color.colorTextPrimary));
            }
        }

    }

    /**
     * The visibility part of refreshScaleRows without touching the switch; the scale dialog uses
     * it after adding or editing a row.
     */
    public void updateScaleRowVisibility()
    {
        for(int i=0;i<50;++i)
        {
            if(i < GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size())
            {
                scaleRows[i].setVisibility( View.VISIBLE );
            }
            else
            {
                scaleRows[i].setVisibility( View.GONE );
            }
        }
    }

    /**
     * Redraws the screen for the current class and mode: the grading-system label, then either the
     * grade rows or the scale rows with their range labels. Only the active mode's rows are
     * refreshed. The other list is refreshed when the toggle switches mode, because the toggle
     * also calls this method.
     */
    public void refreshView()
    {
        // The shared layouts are reattached each time, and a view may have only one parent, so the
        // previous child must be detached first or addView would throw.
        contentLayout.removeAllViews();

        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).pointsEnabled)
        {
            gradeSystemView.setText(getString(R.string.points_grading_system));
        }
        else
        {
            gradeSystemView.setText(getString(R.string.percent_grading_system));
        }


        if (mode.equals("grades"))
        {
            refreshGradeRows();
            contentLayout.addView(gradesLayout);
        }
        else
        {
            refreshScaleRows();
            refreshScaleRangeLabels();
            contentLayout.addView(scaleLayout);
        }

        addButton.show();
        // Makes the system call onPrepareOptionsMenu again, which keeps the sync item hidden.
        invalidateOptionsMenu();
    }

    /**
     * Shows the current class's description; tapping it opens the class picker. Database paths use
     * the class's name field, not this description.
     */
    public TextView classNameView;
    public TextView gradeSystemLabel;
    /**
     * Shows Points or Percent for the current class and opens showGradeSystemMenu when tapped. It
     * must exist before refreshView runs, because refreshView sets its text.
     */
    public TextView gradeSystemView;

    public LinearLayout fabContainer;
    /**
     * Opens the create dialog for the active mode, passing the list size as the index.
     */
    public FloatingActionButton addButton;


    /**
     * Builds the whole screen in code, and the order of steps matters. Metrics, spacing and
     * selectableBackground come first because buildViews uses them. contentLayout, gradeSystemView
     * and addButton must exist before refreshView runs near the end, and setContentView is called
     * last with the finished tree.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);

        prefs = getSharedPreferences("UserDB", PREFS_MODE);
        prefsEditor = prefs.edit();

        firebaseDatabase = FirebaseDatabase.getInstance();
        firebaseAuth = FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();

        // The launching intent must carry a "scale" float and a "deviceType" string; both are used
        // without checks below.
        density = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        DecimalFormatSymbols decimalSeparatorSet = DecimalFormatSymbols.getInstance(Locale.getDefault());
        decimalSeparator = decimalSeparatorSet.getDecimalSeparator() + "";

        Point point = new Point();
        // getSize gives the window's usable size in pixels, which feeds the width-based layout
        // choices below.
        getWindowManager().getDefaultDisplay().getSize(point);

        screenWidth = point.x;
        screenHeight = point.y;

        screenWidthDp = (int) (screenWidth / density);

        textSize = 16;


        // Any deviceType other than the two tablet values locks the screen to portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        spacing = (int) (5 * density);

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final LinearLayout vertical = new LinearLayout(this);
        vertical.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWindowBackground));
        vertical.setGravity(Gravity.CENTER_HORIZONTAL);
        vertical.setOrientation(LinearLayout.VERTICAL);

        Toolbar topToolbar = new Toolbar(this);

        setSupportActionBar(topToolbar);

        topToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWindowBackground));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.grading_text));


        ViewCompat.setOnApplyWindowInsetsListener(topToolbar, (v, insets) ->
        {
            return GradeScale.applyTopInset(v, insets);
        });


        vertical.addView(topToolbar);


        vertical.addView(linearLayout);

        // In day mode the light-status-bar flag makes the status bar icons dark against the
        // window-background color set below; in night mode the flags are left as they were.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;

        switch (nightModeFlags)
        {
            case Configuration.UI_MODE_NIGHT_NO:
            {
                int flags = getWindow().getDecorView().getSystemUiVisibility();
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
                break;
            }
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorWindowBackground));

        headerLayout = new LinearLayout(this);
        headerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setElevation(8.0f);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        linearLayout.addView(headerLayout);


        LinearLayout horizontalLayout = new LinearLayout(this);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER);

        classNameView = new TextView(this);
        classNameView.setTextColor(Color.WHITE);

        classNameView.setBackgroundResource(R.drawable.layout_bg);
        // The background drawable is tinted by multiplying it with colorIconsAndSwitches, and the
        // class name's white text sits on that tinted shape.
        classNameView.getBackground().setColorFilter(ContextCompat.getColor(this,R.color.colorIconsAndSwitches), PorterDuff.Mode.MULTIPLY );

        classNameView.setTextSize(18);
        classNameView.setPadding(spacing, spacing * 2, spacing, spacing * 2);
        classNameView.setGravity(Gravity.CENTER_VERTICAL);

        // Below 600dp the class name is 80% of the screen width in pixels, such as 864 px on a
        // 1080 px screen; wider screens use a fixed 500dp.
        if (screenWidthDp < 600)
        {
            classNameView.setWidth( (int) (screenWidth * 0.8) );
        }
        else
        {
            classNameView.setWidth( (int) (500 * density) );
        }

        classNameView.setGravity(Gravity.CENTER);
        classNameView.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
        classNameView.setClickable(true);
        classNameView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showClassList(classNameView);
            }
        });


        horizontalLayout.addView(classNameView);

        LinearLayout switchContainers = new LinearLayout(this);
        switchContainers.setOrientation(LinearLayout.VERTICAL);
        switchContainers.setGravity(Gravity.CENTER);
        switchContainers.setPadding(0,spacing,0,spacing*2);
        switchContainers.setElevation(5);


        switchContainers.addView(horizontalLayout);

        LinearLayout selectGradingSystem = new LinearLayout(this);
        selectGradingSystem.setOrientation(LinearLayout.HORIZONTAL);
        selectGradingSystem.setGravity(Gravity.CENTER);
        selectGradingSystem.setPadding(0,spacing,0,spacing*2);

        gradeSystemLabel = new TextView(this);
        gradeSystemLabel.setText(getString(R.string.grading_system) +":");
        gradeSystemLabel.setTextColor(ContextCompat.getColor(this,R.color.colorTextPrimary));
        gradeSystemLabel.setPadding(spacing,spacing*2,spacing*2,spacing);
        gradeSystemLabel.setGravity(Gravity.CENTER);
        gradeSystemLabel.setTextSize(18);

        int gradeSystemViewWidth =  (int) (180*density);

        gradeSystemView = new TextView(this);
        gradeSystemView.setTextColor(ContextCompat.getColor(this,R.color.colorIconsAndSwitches));
        gradeSystemView.setPadding(spacing,spacing*2,spacing,spacing);

        gradeSystemView.setBackgroundResource(R.drawable.box);

        gradeSystemView.setGravity(Gravity.CENTER);
        gradeSystemView.setWidth(gradeSystemViewWidth);
        gradeSystemView.setTextSize(18);

        gradeSystemView.setClickable(true);

        // This replaces the box background set a few lines above, so the label ends up with only
        // the ripple background.
        gradeSystemView.setBackgroundResource(selectableBackground.resourceId);

        gradeSystemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showGradeSystemMenu(gradeSystemView);
            }
        });


        selectGradingSystem.addView(gradeSystemLabel);
        selectGradingSystem.addView(gradeSystemView);

        LinearLayout horizontalLine = new LinearLayout(this);
        horizontalLine.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLine.setGravity(Gravity.CENTER);

        horizontalLine.setPadding(spacing,spacing,spacing,spacing);

        switchContainers.addView(selectGradingSystem);


        modeToggle = new MaterialButtonToggleGroup(this,null,R.attr.materialButtonToggleGroupStyle);
        modeToggle.setGravity(Gravity.CENTER);

        MaterialButton gradesButton = new MaterialButton(this,null,R.attr.materialButtonOutlinedStyle);
        gradesButton.setText(getString(R.string.add_grades_list_title));
        // Ids 1 and 2 are set by hand and compared in the checked listener and in
        // onRestoreInstanceState, so a change here must be made in all three places.
        gradesButton.setId(1);

        MaterialButton scaleButton = new MaterialButton(this,null,R.attr.materialButtonOutlinedStyle);
        scaleButton.setText(getString(R.string.scale_add_label));
        scaleButton.setId(2);

        modeToggle.addView(gradesButton);
        modeToggle.addView(scaleButton);

        modeToggle.setSingleSelection(true);
        modeToggle.setSelectionRequired(true);

        // The button is checked before the listener is attached, so the initial selection does not
        // call refreshView; mode already starts as "grades".
        modeToggle.check(1);

        modeToggle.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener()
        {

            @Override
            public void onButtonChecked(MaterialButtonToggleGroup toggleGroup, int checkedId, boolean isChecked)
            {
                // The group reports the button that becomes checked and the one that becomes
                // unchecked. Only the checked event switches mode, so each tap refreshes once.
                if(isChecked)
                {
                    if(checkedId == 1)
                    {
                        mode = "grades";
                        refreshView();
                    }
                    if(checkedId == 2)
                    {
                        mode = "scale";
                        refreshView();
                    }
                }
            }

        });

        toggleLayout = new LinearLayout(this);
        toggleLayout.setOrientation(LinearLayout.HORIZONTAL);
        toggleLayout.setPadding(0, spacing * 3, 0, 0);
        toggleLayout.setGravity(Gravity.CENTER);
        toggleLayout.addView(modeToggle);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(20);
        drawable.setColor(ContextCompat.getColor(this,R.color.colorIconsAndSwitches));

        emptyLayout = new LinearLayout(this);
        emptyLayout.setGravity(Gravity.CENTER);

        TextView emptyText = new TextView(this);
        emptyText.setText(getString(R.string.click_button_to_add_text));
        emptyText.setBackground(drawable);
        emptyText.setPadding(spacing * 3, spacing * 2, spacing * 3, spacing * 2);
        emptyText.setTextSize(18);
        emptyText.setTextColor(Color.WHITE);

        emptyLayout.addView(emptyText);

        // Only on screens wider than 700dp is the hint text set to half the screen width;
        // otherwise it wraps to its content.
        if (screenWidthDp > 700)
        {
            emptyText.setWidth(screenWidth / 2);
        }


        scrollView = new ScrollView(this);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(spacing, spacing * 4, spacing, spacing);

        scrollView.addView(contentLayout);

        headerLayout.addView(switchContainers);

        headerLayout.addView(toggleLayout);
        headerLayout.addView(scrollView);

        // Builds the row pools and fills both lists once; refreshView below then attaches the
        // active one.
        buildViews();
        refreshGradeRows();
        refreshScaleRows();
        refreshScaleRangeLabels();

        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        fabContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        fabContainer.setPadding(spacing,0,0,0);

        ViewCompat.setOnApplyWindowInsetsListener(fabContainer, (v, insets) ->
        {
            return GradeScale.applyBottomInset(v, insets);
        });

        // Anchors the button to the bottom with two spacings of margin on the sides and top and
        // three below.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(spacing * 2, spacing * 2, spacing * 2, spacing * 3);
        layoutParams.gravity = Gravity.BOTTOM;

        addButton = new FloatingActionButton(this);
        Drawable icon = getDrawable(R.drawable.ic_add_black_24dp);

        addButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorBackground)));
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        addButton.setImageDrawable(icon);
        addButton.setLayoutParams(layoutParams);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The caps match the row pools, 30 custom grades and 50 scale rows; at the cap a
                // warning is shown instead of the dialog. Passing the list size as the index tells
                // the dialog to create a new row.
                if (mode.equals("grades"))
                {
                    if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size() < 30)
                    {
                        showEditGradeDialog(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).customGrades.size());
                    }
                    else
                    {
                        showMessageDialog(getString(R.string.title_warning), getString(R.string.warning_max_grade_rows_number));
                    }
                }
                else
                {
                    if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size() < 50)
                    {
                        showEditScaleDialog(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).gradeScale.size());
                    }
                    else
                    {
                        showMessageDialog(getString(R.string.title_warning), getString(R.string.warning_max_grade_scale_number));
                    }
                }

            }
        });


        fabContainer.addView(addButton);

        // The FrameLayout stacks the button's container, full size with bottom-end gravity, over
        // the main column, so the button floats over the scrolling list.
        FrameLayout fragmentContainer = new FrameLayout(this);
        fragmentContainer.addView(vertical);
        fragmentContainer.addView(fabContainer);

        refreshView();

        setContentView(fragmentContainer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu with the home-related, import and sync items handled below;
        // onPrepareOptionsMenu hides the sync item.
        getMenuInflater().inflate(R.menu.menu_grade_scale, menu);
        return true;
    }

    /**
     * Home closes the screen and import opens the class picker. For every item, the result
     * returned is whatever the superclass handler returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                break;
            }
            case R.id.action_import:
            {
                importGradesFromClass();
                break;
            }
            case R.id.action_sync:
            {
               if(!busy)
               {
                   this.onSyncRequested();
               }
               this.onSyncRequested();
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the sync item each time the menu is prepared, including after refreshView's
     * invalidateOptionsMenu, so it stays hidden on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        MenuItem menuItem = menu.findItem(R.id.action_sync);
        menuItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs after onCreate has built the views with mode "grades", so the saved mode is applied by
     * checking the matching toggle button and refreshing. Checking button 2 also fires the toggle
     * listener, which sets the same mode and refreshes one more time.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            mode = savedInstanceState.getString("mode");


            if(mode.equals("grades"))
            {
                modeToggle.check(1);
            }
            else
            {
                modeToggle.check(2);
            }


            refreshView();
        }
    }

    /**
     * Only mode is saved here; the lists themselves come from GlobalVar and the database, and
     * onCreate rebuilds the views.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("mode", mode);
    }

    /**
     * Menu item ids are class-list indexes, so the chosen id becomes
     * GlobalVar.currentClass.selectedIndex, the shared static selection. The screen is then
     * refreshed for the new class and the class name label is updated.
     */
    public void showClassList(View anchor)
    {
        PopupMenu popup = new PopupMenu(this,anchor);

        for(int i=0;i<GlobalVar.classList.size();++i)
        {
            popup.getMenu().add(0,i,0,GlobalVar.classList.get(i).description);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                GlobalVar.currentClass.selectedIndex = menuItem.getItemId();
                refreshView();

                classNameView.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);

                return true;
            }
        });

        popup.show();
    }

    /**
     * Item 0 turns on points grading and item 1 percent grading for the current class. The flag is
     * written to pointsEnabled under the class's database node, and refreshView updates the label.
     */
    public void showGradeSystemMenu(View anchor)
    {
        PopupMenu popup = new PopupMenu(this,anchor);

        popup.getMenu().add(0,0,0,getString(R.string.points_grading_system));
        popup.getMenu().add(0,1,0,getString(R.string.percent_grading_system));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                if (menuItem.getItemId() == 0)
                {
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).pointsEnabled = true;
                }
                else
                {
                    GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).pointsEnabled = false;
                }

                DatabaseReference databaseReference = firebaseDatabase.getReference("users/" + firebaseAuth.getUid() + "/classList/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name);
                databaseReference.child("pointsEnabled").setValue(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).pointsEnabled);

                refreshView();

                return true;
            }
        });

        popup.show();
    }

}
