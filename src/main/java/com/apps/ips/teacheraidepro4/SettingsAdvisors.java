/*
 * Shows a signed-in user's advisor contacts (name, phone, email) as numbered cards, and lets the
 * user add, edit and delete them. onCreate builds a fixed pool of maxAdvisors hidden rows once,
 * and refreshList then binds entries from the shared globals.eventList to those rows by index,
 * hiding the rest. The add button opens showAdvisorDialog at position eventList.size(), while each
 * row's menu opens it at that row's index or deletes the entry. Every change is written to
 * Firebase Realtime Database under users/<uid>/settings/advisors and mirrored in eventList before
 * the rows are refreshed, so the screen never re-reads the database itself.
 */
package com.apps.ips.teacheraidepro4;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import base.BaseActivity;
import models.Contact;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Locale;

/**
 * All views are created in code rather than inflated from a layout, and the row views are reused
 * for the life of the activity.
 */
public class SettingsAdvisors extends BaseActivity
{
    /**
     * Opened in onCreate from the private "UserDB" preferences file.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Set to 16 in onCreate; TextView.setTextSize(float) reads it as sp, and most text here uses
     * base + 2.
     */
    public int textSizeBase;
    /**
     * Taken from the "scale" intent extra and treated as pixels per dp: pixel sizes are dp times
     * scale, and screenWidthDp is screenWidth divided by it.
     */
    public float scale;
    /**
     * Taken from the "deviceType" extra; "phone" and "stablet" get the smaller overlay text, and
     * anything other than "ltablet" or "mtablet" is locked to portrait.
     */
    public String deviceType;

    public int mode = Context.MODE_PRIVATE;

    /**
     * Shared singleton; here eventList holds the advisor Contacts, and an entry's list index is
     * also its row index.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    public FirebaseDatabase database;
    public FirebaseAuth auth;

    /**
     * Caps both the number of row views and how many entries the add button allows. The arrays
     * below are sized from it when fields initialise, so changing it later does not resize them.
     */
    public int maxAdvisors = 30;

    /**
     * Parallel arrays indexed by row: slot i holds the views for eventList entry i.
     */
    public TextView numberViews[] = new TextView[maxAdvisors];
    public LinearLayout infoLayouts[] = new LinearLayout[maxAdvisors];
    public TextView nameViews[] = new TextView[maxAdvisors];
    public TextView phoneViews[] = new TextView[maxAdvisors];
    public TextView emailViews[] = new TextView[maxAdvisors];
    public ImageView menuIcons[] = new ImageView[maxAdvisors];
    public LinearLayout rows[] = new LinearLayout[maxAdvisors];

    /**
     * Base gap in pixels, scale * 5; for example, 10 px when scale is 2.0.
     */
    public int spacing;

    public LinearLayout fabContainer;

    /**
     * Pixel sizes of the display taken in onCreate; screenWidthDp selects the card width and
     * button padding tiers.
     */
    public int screenWidth, screenWidthDp, screenHeight;
    /**
     * True from showOverlay until the overlay is tapped.
     */
    public boolean overlayShown;

    public LinearLayout overlay;

    // Moves the toolbar down by the top inset
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets)
    {
        // The system-bars inset covers the status bar. For example, a top inset of 63 px becomes a
        // 63 px top margin on the toolbar.
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Log.e("TAP4", statusBarInsets.top+"");
        Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        Log.e("TAP4", navBarInsets.bottom+"");

        // The cast works because the toolbar sits in a LinearLayout, whose LayoutParams extend
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = statusBarInsets.top;
        v.setLayoutParams(params);
        // Returning the insets lets them continue to the view's children and to later views.
        return insets;
    }

    // Lifts the button container above the bottom inset
    private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets)
    {
        // For example, a 48 px navigation bar lifts the container 48 px, on top of its own
        // padding.
        Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.bottomMargin = navigationBarInsets.bottom;
        v.setLayoutParams(params);
        // Returning CONSUMED stops the insets from reaching the floating button inside the
        // container.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Anchors a two-item popup to the row's menu icon. The item ids are the indices of menuItems,
     * so 0 is edit and 1 is delete.
     */
    public void showAdvisorMenu(View v, final int position)
    {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = new String[]{getString(R.string.edit), getString(R.string.delete)};
        for (int i = 0; i < menuItems.length; i++)
        {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            public boolean onMenuItemClick(MenuItem item)
            {
                // Edit reuses the add dialog at this row's index, which makes the dialog prefill
                // and update the existing entry.
                if (item.getItemId() == 0)
                {
                    showAdvisorDialog(position);
                }
                if (item.getItemId() == 1)
                {
                    // The entry's id is read here before it is removed from the list below,
                    // because after removal the index refers to the next entry or to none.
                    database.getReference("users/" + auth.getUid() + "/settings/advisors/" + globals.eventList.get(position).id).removeValue();
                    // Removing the entry shifts later entries down by one, and refreshList then
                    // re-binds every row. Row listeners capture an index rather than an entry, so
                    // they stay correct after the shift.
                    globals.eventList.remove(position);
                    refreshList();
                }
                // Returning true marks the click as handled for both items.
                return true;
            }
        });
        popup.show();
    }

    /**
     * A position equal to eventList.size() means a new entry; any smaller index edits that entry.
     * The add button only passes size() while it is below maxAdvisors.
     */
    public void showAdvisorDialog(int position)
    {
        final boolean addNew;
        if (position == globals.eventList.size())
        {
            addNew = true;
        }
        else
        {
            addNew = false;
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        final LinearLayout layout = new LinearLayout(this);
        final ScrollView scroller = new ScrollView(this);

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        final TextInputLayout nameInputLayout = new TextInputLayout(this);
        // Removes the filled or outlined box so only the underlined text field shows.
        nameInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        final TextInputEditText nameInput = new TextInputEditText(this);
        // Capitalises each word of the name and turns off keyboard suggestions.
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameInput.setTextSize(textSizeBase + 2);
        nameInput.setHint(getString(R.string.advisor_name));

        nameInputLayout.addView(nameInput);

        final TextInputLayout phoneInputLayout = new TextInputLayout(this);
        phoneInputLayout.setHint(getString(R.string.phone));
        phoneInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        final TextInputEditText phoneInput = new TextInputEditText(this);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        phoneInput.setTextSize(textSizeBase + 2);

        phoneInputLayout.addView(phoneInput);

        final TextInputLayout emailInputLayout = new TextInputLayout(this);
        emailInputLayout.setHint(getString(R.string.email));
        emailInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        final TextInputEditText emailInput = new TextInputEditText(this);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        emailInput.setTextSize(textSizeBase + 2);

        emailInputLayout.addView(emailInput);

        // Only an existing entry is prefilled; a new entry starts with empty fields.
        if (position < globals.eventList.size())
        {
            nameInput.setText(globals.eventList.get(position).name);
            phoneInput.setText(globals.eventList.get(position).phone);
            emailInput.setText(globals.eventList.get(position).email);
        }
        // The value 2 is View.IMPORTANT_FOR_AUTOFILL_NO, so the system does not offer autofill for
        // these fields.
        nameInput.setImportantForAutofill(2);
        phoneInput.setImportantForAutofill(2);
        emailInput.setImportantForAutofill(2);
        layout.addView(nameInputLayout);
        layout.addView(phoneInputLayout);
        layout.addView(emailInputLayout);
        // The scroll view keeps all three fields reachable when the keyboard shrinks the dialog.
        scroller.addView(layout);

        InputMethodManager imm =
                (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // Forces the keyboard open before the dialog appears, so the name field focused at the end
        // can be typed into at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        // Any other way of closing the dialog hides the keyboard as the fields leave the window.
        nameInput.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View view)
            {
            }

            @Override
            public void onViewDetachedFromWindow(View view)
            {
                // Runs when the field leaves the window, as it does whenever the dialog closes.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        builder.setTitle(getString(R.string.add_entry)).setView(scroller).setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Fields are read when Save is pressed and stored as typed; empty fields are saved
                // as empty strings, and nothing is checked.
                String advisorName = nameInput.getText().toString();
                String advisorPhone = phoneInput.getText().toString();
                String advisorEmail = emailInput.getText().toString();

                if (addNew)
                {
                    // push() generates a new unique child key under the advisors node, and the
                    // three values are written as separate children of it.
                    DatabaseReference newref = database.getReference("users/" + auth.getUid() + "/settings/advisors/");
                    String key = newref.push().getKey();

                    newref.child(key+"/"+"name").setValue(advisorName);
                    newref.child(key+"/"+"phone").setValue(advisorPhone);
                    newref.child(key+"/"+"email").setValue(advisorEmail);

                    // The Contact keeps the pushed key as its id, which later edits and deletes
                    // use to find the database node.
                    Contact newAdvisor = new Contact(key, advisorName);
                    newAdvisor.phone = advisorPhone;
                    newAdvisor.email = advisorEmail;
                    globals.eventList.add(newAdvisor);
                }
                else
                {
                    // Editing targets the entry's existing node, and each setValue overwrites one
                    // field.
                    DatabaseReference newref = database.getReference("users/" + auth.getUid() + "/settings/advisors/" + globals.eventList.get(position).id);

                    String key = newref.push().getKey();

                    newref.child("name").setValue(advisorName);
                    newref.child("phone").setValue(advisorPhone);
                    newref.child("email").setValue(advisorEmail);

                    // The in-memory entry is updated too, so refreshList shows the change without
                    // reading the database.
                    globals.eventList.get(position).name = advisorName;
                    globals.eventList.get(position).phone = advisorPhone;
                    globals.eventList.get(position).email = advisorEmail;
                }
                refreshList();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }
        });

        // The soft input mode is set on the window before show, so the dialog resizes around the
        // keyboard.
        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // Focus is requested after show, once the fields are attached to the dialog's window.
        nameInput.requestFocus();
    }

    /**
     * Walks all maxAdvisors rows: a row is shown and filled only when its index is below
     * eventList.size(). For example, with 3 entries rows 0 to 2 show and rows 3 to 29 are hidden.
     * Entries past the 30th would never be displayed.
     */
    public void refreshList()
    {
        for (int i = 0; i < maxAdvisors; i++)
        {
            if (i < globals.eventList.size())
            {
                rows[i].setVisibility(View.VISIBLE);
                nameViews[i].setText(globals.eventList.get(i).name);
                // Formats the number for the device's country code, for example "5551234567" in
                // "US" gives "(555) 123-4567". formatNumber returns null when it cannot format, so
                // the raw value is shown instead.
                String formattedPhone = PhoneNumberUtils.formatNumber(globals.eventList.get(i).phone, Locale.getDefault().getCountry());
                phoneViews[i].setText(formattedPhone != null ? formattedPhone : globals.eventList.get(i).phone);
                emailViews[i].setText(globals.eventList.get(i).email);
            }
            else
            {
                rows[i].setVisibility(View.GONE);
            }
        }

    }

    /**
     * A plain alert; its OK handler is empty because pressing a dialog button already dismisses
     * it, and setCancelable also allows back or an outside tap to close it.
     */
    public void showMessage(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message);
        builder.setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lays a full-screen layer with a white hint text over the current content. Tapping anywhere
     * on it hides it, and each call builds and adds a new layer.
     */
    public void showOverlay()
    {
        overlayShown = true;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        overlay = new LinearLayout(this);

        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(getResources().getColor(R.color.transparent));
        overlay.setPadding(spacing, spacing*8, spacing, spacing);

        overlay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                overlay.setVisibility(View.GONE);
                overlayShown = false;
            }
        });
        // Ten dp in pixels, for example 30 px when scale is 3.
        int spacer = (int) (scale * 10);
        TextView explainText = new TextView(this);

        explainText.setText(getString(R.string.swipe_advisors));
        explainText.setTextColor(android.graphics.Color.WHITE);

        // Portrait is detected as width below height. Phones and small tablets get 14 sp text, and
        // larger devices get 16 sp text with a left indent of 20% of the width. For example, a
        // 1080 px wide portrait tablet at scale 3 gets 216 + 120 = 336 px of left padding.
        if (screenWidth < screenHeight)
        {
            if (deviceType.equals("phone")||deviceType.equals("stablet"))
            {
                explainText.setTextSize(14);
                explainText.setPadding(spacer , spacer, spacer, spacer);
            }
            else
            {
                explainText.setTextSize(16);
                explainText.setPadding((int) (screenWidth * 0.2) + spacer*4, spacer, spacer, spacer);
            }
        }
        else
        {
            // In landscape, every device type is indented by 20% of the width plus one spacer, and
            // larger devices get a deeper top gap.
            if (deviceType.equals("phone")||deviceType.equals("stablet"))
            {
                explainText.setTextSize(14);
                explainText.setPadding((int) (screenWidth * 0.2) + spacer , spacer * 2 , spacer, spacer);
            }
            else
            {
                explainText.setTextSize(16);
                explainText.setPadding((int) (screenWidth * 0.2) + spacer , spacer * 3 , spacer, spacer);
            }
        }

        overlay.addView(explainText);

        // addContentView places the layer above the frame set in onCreate, and MATCH_PARENT makes
        // it cover the whole window so it catches every tap.
        addContentView(overlay, params);
    }

    /**
     * Expects the launching intent to carry the "scale" and "deviceType" extras, since both are
     * dereferenced without checks. Builds a vertical layout (toolbar plus scrolling rows) inside a
     * FrameLayout, with the add button's container stacked on top.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);

        prefs = getSharedPreferences(
                "UserDB", mode);
        prefsEditor = prefs.edit();

        //Firebase
        database=FirebaseDatabase.getInstance();
        auth=FirebaseAuth.getInstance();

        Bundle extras = getIntent().getExtras();

        textSizeBase = 16;
        scale = extras.getFloat("scale");
        deviceType = extras.getString("deviceType");

        // Padding used by the dialog and the overlay, derived the same way as padding below.
        spacing = (int) (scale * 5);

        // Large and medium tablets may rotate, and every other device type is held in portrait.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final ScrollView scroller = new ScrollView(this);

        //Hide the scroll bar on Chromebooks
        PackageManager manager = getPackageManager();
        if (manager.hasSystemFeature("org.chromium.arc.device_management"))
        {
            scroller.setVerticalScrollBarEnabled(false);
        }

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        int padding = (int) (scale * 5);
        LinearLayout inputContainer = null;

        inputContainer = new LinearLayout(this);
        inputContainer.setOrientation(LinearLayout.VERTICAL);
        inputContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // The top padding of 5 * padding separates the first card from the toolbar.
        inputContainer.setPadding(padding, padding * 5, padding, 0);

        Toolbar topBar = new Toolbar(this);
        // The toolbar must be installed as the action bar before getSupportActionBar() is called
        // below, or that call returns null.
        setSupportActionBar(topBar);
        topBar.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.advisors));
        // Runs whenever window insets are applied, so the margin follows changes such as rotation.
        ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, windowInsets) -> applyTopInset(v,windowInsets));

        layout.addView(topBar);
        layout.addView(scroller);

        // Dark status bar icons are requested only in day mode, so they stay visible on the light
        // gray bar.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
        {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.light_gray));

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Pixel width divided by scale gives the width in dp, used for the tier choices below.
        screenWidthDp = (int) (screenWidth / scale);

        int Xsize = screenWidth;

        int numberWidth = (int) (30 * scale);
        int infoLayoutWidth;

        // The card width tier is chosen by dp width, then 50 dp is subtracted and the result
        // rounded by adding 0.5 before truncating. For example, 1080 px at scale 2.625 is 411 dp,
        // which gives 1080 - 131.25 + 0.5, truncated to 949 px.
        if (screenWidthDp > 750)
        {
            infoLayoutWidth = (int) (Xsize * 0.5 - (50 * scale) + 0.5f);
        }
        else if (screenWidthDp > 450)
        {
            infoLayoutWidth = (int) (Xsize * 0.8 - (50 * scale) + 0.5f);
        }
        else
        {
            infoLayoutWidth = (int) (Xsize - (50 * scale) + 0.5f);
        }

        //Populate the Advisors
        for (int i = 0; i < maxAdvisors; i++)
        {
            // All rows are built up front and start hidden; refreshList later decides which ones
            // show.
            rows[i] = new LinearLayout(this);

            rows[i].setPadding(padding, padding, padding, padding);
            rows[i].setGravity(Gravity.CENTER_HORIZONTAL);
            rows[i].setClipToPadding(false);
            rows[i].setClickable(true);
            rows[i].setVisibility(View.GONE);

            numberViews[i] = new TextView(this);
            numberViews[i].setWidth(numberWidth);
            numberViews[i].setPadding(padding, 0, 0, 0);
            numberViews[i].setTextColor(ContextCompat.getColor(this, R.color.programTextColor));
            numberViews[i].setTextSize(textSizeBase + 2);

            // One-digit numbers get two trailing spaces so their text sits closer to the width of
            // two-digit numbers.
            if (i < 9)
            {
                numberViews[i].setText((i + 1) + "  ");
            }
            else
            {
                numberViews[i].setText("" + (i + 1));
            }
            // The outer card has the full card width, and the inner text column is 50 dp narrower
            // to leave room for the menu icon beside it.
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setElevation(10);
            infoLayout.setBackgroundResource(R.drawable.square_curved);
            // MULTIPLY tints the curved background drawable dark grey.
            infoLayout.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.dark_grey), PorterDuff.Mode.MULTIPLY);

            infoLayout.setOrientation(LinearLayout.HORIZONTAL);

            infoLayout.setLayoutParams(new LinearLayout.LayoutParams(infoLayoutWidth, LinearLayout.LayoutParams.WRAP_CONTENT));

            infoLayouts[i] = new LinearLayout(this);
            infoLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(infoLayoutWidth - (int) (scale * 50), LinearLayout.LayoutParams.WRAP_CONTENT));

            infoLayouts[i].setOrientation(LinearLayout.VERTICAL);
            infoLayouts[i].setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

            nameViews[i] = new TextView(this);
            nameViews[i].setTextSize(textSizeBase + 2);
            nameViews[i].setGravity(Gravity.START);
            nameViews[i].setTextColor(ContextCompat.getColor(this, R.color.title_color));
            nameViews[i].setEllipsize(TextUtils.TruncateAt.END);

            phoneViews[i] = new TextView(this);
            phoneViews[i].setPadding(padding * 2, 0, 0, 0);
            phoneViews[i].setTextSize(textSizeBase + 2);
            phoneViews[i].setGravity(Gravity.START);
            phoneViews[i].setTextColor(ContextCompat.getColor(this, R.color.programTextColor));
            phoneViews[i].setEllipsize(TextUtils.TruncateAt.END);
            phoneViews[i].setSingleLine(true);

            emailViews[i] = new TextView(this);
            emailViews[i].setPadding(padding * 2, 0, 0, 0);
            emailViews[i].setTextSize(textSizeBase + 2);
            emailViews[i].setGravity(Gravity.START);
            emailViews[i].setTextColor(ContextCompat.getColor(this, R.color.programTextColor));
            emailViews[i].setEllipsize(TextUtils.TruncateAt.END);
            emailViews[i].setSingleLine(true);

            infoLayouts[i].addView(nameViews[i]);
            infoLayouts[i].addView(phoneViews[i]);
            infoLayouts[i].addView(emailViews[i]);

            menuIcons[i] = new ImageView(this);
            menuIcons [i].setPadding(padding, (int) (padding * 2), padding, padding);
            menuIcons [i].setImageResource(R.drawable.triple_dot_vertical_menu);
            menuIcons [i].setColorFilter(ContextCompat.getColor(this, R.color.jet_black), PorterDuff.Mode.MULTIPLY);
            // A final copy of the loop index for the listener. The row always acts on whatever
            // entry currently sits at that index.
            final int position = i;
            menuIcons[i].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showAdvisorMenu(menuIcons[position], position);
                }
            });
            infoLayout.addView(infoLayouts[i]);
            infoLayout.addView(menuIcons[i]);

            rows[i].addView(numberViews[i]);
            rows[i].addView(infoLayout);

            inputContainer.addView(rows[i]);
        }
        scroller.addView(inputContainer);

        fabContainer = new LinearLayout(this);
        fabContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Places the button at the bottom end corner, because the container fills the frame
        // through FrameLayout's default MATCH_PARENT params.
        fabContainer.setGravity(Gravity.BOTTOM|Gravity.END);

        // Turning off clipping keeps the button's shadow from being cut at the container's edges.
        fabContainer.setClipChildren(false);
        fabContainer.setClipToPadding(false);

        // Screens wider than 720 dp get more room at the right and bottom edges.
        if (screenWidthDp > 720)
        {
            fabContainer.setPadding(padding, padding, padding*5, padding * 6);
        }
        else
        {
            fabContainer.setPadding(padding, padding, padding*3, padding*3);
        }

        ViewCompat.setOnApplyWindowInsetsListener(fabContainer, (v2, windowInsets2) -> applyBottomInset(v2,windowInsets2));

        FloatingActionButton fabAdd = new FloatingActionButton(this);
        Drawable fabImage;
        fabImage = getDrawable(R.drawable.add_button_icon);
        fabAdd.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.fab_background)));

        // Tints the plus icon white over the button's tinted background.
        fabImage.setColorFilter(android.graphics.Color.WHITE, PorterDuff.Mode.MULTIPLY);
        fabAdd.setImageDrawable(fabImage);

        fabAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Adding is refused once the list holds maxAdvisors entries, because no row view
                // exists past that index.
                if (globals.eventList.size() < maxAdvisors)
                {
                    showAdvisorDialog(globals.eventList.size());
                }
                else
                {
                    showMessage(getString(R.string.maximum), getString(R.string.max_error));
                }
            }
        });

        fabContainer.addView(fabAdd);

        // Children are drawn in order, so the button container sits above the scrolling content.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(layout);
        frameLayout.addView(fabContainer);

        // The rows already exist, so they can be bound before the view tree is attached.
        refreshList();
        setContentView(frameLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_actionbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // The settings item shows the help overlay rather than a settings screen.
            case R.id.action_settings:
                showOverlay();
                break;
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_settings);
        // Uses the icon without a null check, so the action_settings item must have an icon; it is
        // tinted to the title color.
        item.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.title_color), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

}
