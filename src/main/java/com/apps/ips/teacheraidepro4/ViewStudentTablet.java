/*
 * Shows one student's record on a single screen: the student's phone, email and map address, a
 * details card with birthday, two custom fields and address, and a card for each of two contacts.
 * Buttons on each card hand numbers and addresses to the dialer, the SMS app, an email chooser, a
 * maps app or WhatsApp. onCreate builds the view tree once and keeps the views in fields;
 * loadStudent copies the entry at studentIndex from GlobalVar.termList (mode "classView") or
 * GlobalVar.gradeList into string fields and view texts; rebuildLayout re-attaches only the rows
 * and cards whose fields are non-empty; updateButtonStates greys out and disables buttons that
 * have nothing to act on. onResume, onRestoreInstanceState, a successful return from the editor
 * and the student picker each rerun those three steps in that order.
 */
package com.apps.ips.teacheraidepro4;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import models.CustomerRecord;
import models.OrderDetails;

/**
 * The layout views are created once, in onCreate and buildCardBottomButtons; later refreshes
 * change only their text, colour, enabled state and parent. The string fields hold the current
 * record and are refreshed by loadStudent. Click listeners read those strings when tapped, not
 * when built, so a listener created in onCreate acts on whichever student is loaded at the moment
 * of the tap.
 */
public class ViewStudentTablet extends base.BaseActivity {

    /**
     * Passed as the mode to getSharedPreferences; 0 is the value of Context.MODE_PRIVATE.
     */
    public int prefsMode = 0;
    /**
     * Base spacing in pixels, set in onCreate to 5 dp (scale * 5, truncated); at scale 2.0 it is
     * 10 px, and paddings across the screen are multiples of it.
     */
    public int padding;
    /**
     * Read from the launching Intent. Any value other than "ltablet" or "mtablet" locks the screen
     * to portrait, and the value is passed on to the editor.
     */
    public String deviceType;
    /**
     * These strings hold the loaded record and are set by loadStudent. The rebuild, button-state
     * and share code compare them with equals(""), so each must be non-null once loadStudent has
     * run.
     */
    public String idNumber;
    public String firstName;
    public String lastName;
    public String phone;
    public String email;
    public String contact1Phone1;
    public String contact1Phone2;
    public String contact1Name;
    public String contact1Email;
    public String contact2Phone1;
    public String contact2Phone2;
    public String contact2Name;
    public String contact2Email;
    public String birthDate;
    public String address;
    public String contact1Info;
    public String contact2Info;
    public String nickname;
    public String info;
    /**
     * Takes the same record value as address. It feeds the map row text and the geo: query of both
     * map actions, and an empty value hides the map row and disables the map button.
     */
    public String mapQuery;
    public String customValue1;
    public String customValue2;
    /**
     * Pixels per dp, taken from the Intent extra "scale" rather than read from the display. Every
     * dp size here is multiplied by it; for example, the 80 dp action buttons are 160 px wide at
     * scale 2.0.
     */
    public float scale;
    public int screenWidth;
    public int screenHeight;
    /**
     * Window width in dp, screenWidth / scale truncated; for example, 2560 px at scale 2.0 is
     * 1280. Layout choices branch on it at 450, 500, 600, 720, 800 and 900.
     */
    public int screenWidthDp;
    /**
     * Side of the square photo in pixels: 120 dp below 900 dp width, 150 dp otherwise. photoHeight
     * is set equal to it and also serves as the scroll distance over which ScrollFadeListener
     * fades the photo.
     */
    public int photoWidth;
    public int photoHeight;
    /**
     * Position in GlobalVar.termList when mode is "classView", otherwise in GlobalVar.gradeList.
     * It comes from the extra "i" and changes on restore and when a student is picked, so it must
     * stay inside the bounds of the list that mode selects.
     */
    public int studentIndex;
    /**
     * Base text size in dp, set to 13 in onCreate; names, values and labels use it plus 0, 2, 4 or
     * 10.
     */
    public int textSizeBase;
    public FrameLayout photoFrame;
    public ImageView photoView;
    public TextView initialsView;
    /**
     * Set by loadPhoto. It is true whenever the photo file exists, even if decoding then fails and
     * the initials are shown instead.
     */
    public boolean hasPhoto;

    public TextView nameView;
    public TextView phoneView;
    public TextView subtitleView;
    public TextView emailView;
    public TextView mapAddressView;
    public TextView customLabel1View;
    public TextView customLabel2View;
    public TextView customValue1View;
    public TextView customValue2View;
    public TextView addressView;
    public TextView addressLabelView;
    public TextView birthdayLabelView;
    public TextView birthdayView;
    public TextView contact1HeaderView;
    public TextView contact1Phone1View;
    public TextView contact1Phone2View;
    public TextView contact1EmailView;
    public TextView contact2HeaderView;
    public TextView contact2Phone1View;
    public TextView contact2Phone2View;
    public TextView contact2EmailView;

    /**
     * card1 holds birthday, custom fields and address; card2 holds the student's action row and
     * the phone, email and map rows; card3 and card4 hold contact 1 and contact 2. rebuildLayout
     * empties and refills all four on every refresh.
     */
    public LinearLayout nameCard;
    public LinearLayout mainColumn;
    public LinearLayout rootColumn;
    public LinearLayout card1;
    public LinearLayout card2;
    public LinearLayout card3;
    public LinearLayout card4;
    public LinearLayout contentColumn;
    public LinearLayout emailRow;
    public LinearLayout phoneRow;
    public LinearLayout mapRow;
    public LinearLayout contact1HeaderRow;
    public LinearLayout contact1Phone1Row;
    public LinearLayout contact1Phone2Row;
    public LinearLayout contact1EmailRow;
    public LinearLayout contact2HeaderRow;
    public LinearLayout contact2Phone2Row;
    public LinearLayout contact2Phone1Row;
    public LinearLayout contact2EmailRow;

    /**
     * Single-space text views at 10 dp that serve as vertical gaps; rebuildLayout puts one before
     * each card it shows.
     */
    public TextView spacerDetails;
    public TextView spacerContact1;
    public TextView spacerContact2;
    public TextView spacerTop;
    public TextView spacerBottom;

    /**
     * contentScrollView scrolls mainColumn in the wide layout (above 800 dp); innerScrollView
     * wraps contentRow in the narrow one.
     */
    public ScrollView contentScrollView;
    public ScrollView innerScrollView;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    /**
     * True while a help overlay is showing, so the menu action does not stack a second one;
     * tapping the overlay sets it back to false.
     */
    public boolean helpOverlayShown;
    public LinearLayout helpOverlay;
    public String className;
    public LinearLayout contentRow;
    public LinearLayout photoColumn;
    /**
     * Read from the extra "mode". "classView" selects termList, makes the name open the student
     * picker and reads the toolbar title from "className".
     */
    public String mode = "";

    /**
     * The student's action row and its four buttons. Each button is a vertical LinearLayout
     * holding an icon above a label, built by buildCardBottomButtons.
     */
    public LinearLayout studentActionRow;
    public LinearLayout callButton;
    public ImageView callIcon;
    public TextView callLabel;
    public LinearLayout smsButton;
    public ImageView smsIcon;
    public TextView smsLabel;
    public LinearLayout emailButton;
    public ImageView emailIcon;
    public TextView emailLabel;
    public LinearLayout mapButton;
    public ImageView mapIcon;
    public TextView mapLabel;

    /**
     * The contact 1 and contact 2 rows have call, SMS and email buttons only; contacts get no map
     * button.
     */
    public LinearLayout contact1ActionRow;
    public LinearLayout contact1CallButton;
    public ImageView contact1CallIcon;
    public TextView contact1CallLabel;
    public LinearLayout contact1SmsButton;
    public ImageView contact1SmsIcon;
    public TextView contact1SmsLabel;
    public LinearLayout contact1EmailButton;
    public ImageView contact1EmailIcon;
    public TextView contact1EmailLabel;

    public LinearLayout contact2ActionRow;
    public LinearLayout contact2CallButton;
    public ImageView contact2CallIcon;
    public TextView contact2CallLabel;
    public LinearLayout contact2SmsButton;
    public ImageView contact2SmsIcon;
    public TextView contact2SmsLabel;
    public LinearLayout contact2EmailButton;
    public ImageView contact2EmailIcon;
    public TextView contact2EmailLabel;

    /**
     * Grey multiplied into the icons of the email, phone and map rows and of the contact phone 1
     * and email rows.
     */
    public int iconGray = Color.rgb(120, 120, 120);
    /**
     * Titles of the two custom fields, refreshed from GlobalVar.currentClass in onStart and shown
     * as the custom field labels.
     */
    public String[] customTitles = new String[2];
    /**
     * Set in onCreate from whether the package "com.whatsapp" is installed; hasWhatsAppBusiness
     * does the same for "com.whatsapp.w4b". The card action buttons check only hasWhatsApp, while
     * the row taps and row SMS icons check either flag.
     */
    public boolean hasWhatsApp = false;
    public boolean hasWhatsAppBusiness = false;
    public GlobalVar globalVar;
    /**
     * Id of the loaded record. It is re-derived from studentIndex and mode whenever the index
     * changes, and sent to the editor as "sKey".
     */
    public String studentKey;

    /**
     * Static forwarder to dialPhone on the given activity; the dialog and popup callbacks all dial
     * through it.
     */
    public static void startDial(ViewStudentTablet tablet, String number) {
        tablet.dialPhone(number);
    }

    /**
     * Static forwarder to sendEmail; every email button and row reaches the chooser through it.
     */
    public static void startEmail(ViewStudentTablet tablet, String fullName, String emailAddress) {
        tablet.sendEmail(fullName, emailAddress);
    }

    /**
     * Gives the toolbar a top margin equal to the status bar height, so it sits below the bar. The
     * toolbar's parent is a LinearLayout, whose layout params extend MarginLayoutParams, so the
     * cast holds. Returning CONSUMED marks the insets as used. The two Log.e calls write the
     * status bar top and the navigation bar bottom to the log under the tag "TAP4".
     */
    private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Log.e("TAP4", "" + systemInsets.top);
        Log.e("TAP4", "" + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.topMargin = systemInsets.top;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Gives the edit button's row a bottom margin equal to the navigation bar height, so the
     * button stays clear of the bar. The row's parent is a LinearLayout, so its params can be cast
     * to MarginLayoutParams.
     */
    private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.bottomMargin = systemInsets.bottom;
        v.setLayoutParams(mlp);
        return WindowInsetsCompat.CONSUMED;
    }

    // Builds the call / sms / email / map button rows for the student and both contacts
    public void buildCardBottomButtons() {
        // Buttons are 80 x 40 dp, for example 160 x 80 px at scale 2.0. This needs scale and
        // padding to be set first, and must run before the first rebuildLayout, which adds these
        // rows to the cards; onCreate calls it just before setContentView. The handlers read the
        // data fields when tapped, so they follow the student currently loaded.
        int buttonWidth = (int) (80 * scale);
        int buttonHeight = (int) (scale * 40);

        studentActionRow = new LinearLayout(this);
        studentActionRow.setOrientation(LinearLayout.HORIZONTAL);
        studentActionRow.setPadding(padding, padding, padding, padding * 2);
        studentActionRow.setGravity(Gravity.CENTER);

        callButton = new LinearLayout(this);
        callButton.setOrientation(LinearLayout.VERTICAL);
        callButton.setGravity(Gravity.CENTER);
        callButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hasWhatsApp selects the popup with call and WhatsApp entries; without it, a
                // confirmation dialog dials. Both receive digits only, so "(555) 123-4567" becomes
                // "5551234567".
                if (hasWhatsApp) {
                    showCallMessageMenu(v, phone.replaceAll("[\\D]", ""));
                } else {
                    showPhoneChoiceDialog(firstName + " " + lastName, phone.replaceAll("[\\D]", ""), callButton);
                }
            }
        });
        callIcon = new ImageView(this);
        callIcon.setImageResource(2131231087);
        callLabel = new TextView(this);
        callLabel.setText(getString(2131886281));
        callLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        callLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        callLabel.setGravity(Gravity.CENTER);
        callButton.addView(callIcon);
        callButton.addView(callLabel);

        smsButton = new LinearLayout(this);
        smsButton.setOrientation(LinearLayout.VERTICAL);
        smsButton.setGravity(Gravity.CENTER);
        smsButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasWhatsApp) {
                    showSmsMenu(smsButton, phone);
                } else {
                    // Without WhatsApp, this sends a plain-text ACTION_SEND with the raw number in
                    // the "address" extra. When a default SMS app is known, the intent is limited
                    // to its package. getDefaultSmsPackage can return null, and then any app that
                    // handles the send can take it.
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", phone);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                }
            }
        });
        smsIcon = new ImageView(this);
        smsIcon.setImageResource(2131231076);
        smsLabel = new TextView(this);
        smsLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        smsLabel.setText(getString(2131887419));
        smsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        smsLabel.setGravity(Gravity.CENTER);
        smsButton.addView(smsIcon);
        smsButton.addView(smsLabel);

        emailButton = new LinearLayout(this);
        emailButton.setOrientation(LinearLayout.VERTICAL);
        emailButton.setGravity(Gravity.CENTER);
        emailButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser title includes the first and last name. updateButtonStates disables
                // this button when email is empty.
                startEmail(ViewStudentTablet.this, firstName + " " + lastName, email);
            }
        });
        emailIcon = new ImageView(this);
        emailIcon.setImageResource(2131231054);
        emailLabel = new TextView(this);
        emailLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        emailLabel.setText(getString(2131886512));
        emailLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        emailLabel.setGravity(Gravity.CENTER);
        emailButton.addView(emailIcon);
        emailButton.addView(emailLabel);

        mapButton = new LinearLayout(this);
        mapButton.setOrientation(LinearLayout.VERTICAL);
        mapButton.setGravity(Gravity.CENTER);
        mapButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any failure, including having no app for geo: URIs, is swallowed, so the tap
                    // does nothing. The query is appended URI-encoded.
                    Intent mq = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(mapQuery)));
                    startActivity(mq);
                } catch (Exception ex) {
                }
            }
        });
        mapIcon = new ImageView(this);
        mapIcon.setImageResource(2131231061);
        mapLabel = new TextView(this);
        mapLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mapLabel.setText(getString(2131886117));
        mapLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        mapLabel.setGravity(Gravity.CENTER);
        mapButton.addView(mapIcon);
        mapButton.addView(mapLabel);

        // The order of adding sets the left-to-right order: call, SMS, email, map.
        studentActionRow.addView(callButton);
        studentActionRow.addView(smsButton);
        studentActionRow.addView(emailButton);
        studentActionRow.addView(mapButton);

        contact1ActionRow = new LinearLayout(this);
        contact1ActionRow.setOrientation(LinearLayout.HORIZONTAL);
        contact1ActionRow.setPadding(padding, padding, padding, padding * 2);
        contact1ActionRow.setGravity(Gravity.CENTER);

        contact1CallButton = new LinearLayout(this);
        contact1CallButton.setOrientation(LinearLayout.VERTICAL);
        contact1CallButton.setGravity(Gravity.CENTER);
        contact1CallButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        contact1CallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With both numbers stored, a list lets the user pick one, which is dialed
                // directly. With one number, that number goes to the WhatsApp popup or the
                // confirmation dialog. The final else takes phone 2, which is non-empty there
                // because updateButtonStates disables this button when both numbers are empty.
                if (!contact1Phone1.equals("") && !contact1Phone2.equals("")) {
                    showNumberChoice(0);
                } else if (!contact1Phone1.equals("")) {
                    if (hasWhatsApp) {
                        showCallMessageMenu(v, contact1Phone1.replaceAll("[\\D]", ""));
                    } else {
                        showPhoneChoiceDialog(contact1Name, contact1Phone1.replaceAll("[\\D]", ""), contact1CallButton);
                    }
                } else {
                    if (hasWhatsApp) {
                        showCallMessageMenu(v, contact1Phone2.replaceAll("[\\D]", ""));
                    } else {
                        showPhoneChoiceDialog(contact1Name, contact1Phone2.replaceAll("[\\D]", ""), contact1CallButton);
                    }
                }
            }
        });
        contact1CallIcon = new ImageView(this);
        contact1CallIcon.setImageResource(2131231087);
        contact1CallLabel = new TextView(this);
        contact1CallLabel.setText(getString(2131886281));
        contact1CallLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contact1CallLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contact1CallLabel.setGravity(Gravity.CENTER);
        contact1CallButton.addView(contact1CallIcon);
        contact1CallButton.addView(contact1CallLabel);

        contact1SmsButton = new LinearLayout(this);
        contact1SmsButton.setOrientation(LinearLayout.VERTICAL);
        contact1SmsButton.setGravity(Gravity.CENTER);
        contact1SmsButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        contact1SmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasWhatsApp) {
                    // Messaging targets phone 1 and falls back to phone 2 when phone 1 is empty;
                    // unlike the call button, it offers no choice between two numbers.
                    showSmsMenu(contact1SmsButton, contact1Phone1.equals("") ? contact1Phone2 : contact1Phone1);
                } else {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", contact1Phone1.equals("") ? contact1Phone2 : contact1Phone1);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                }
            }
        });
        contact1SmsIcon = new ImageView(this);
        contact1SmsIcon.setImageResource(2131231076);
        contact1SmsLabel = new TextView(this);
        contact1SmsLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contact1SmsLabel.setText(getString(2131887419));
        contact1SmsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contact1SmsLabel.setGravity(Gravity.CENTER);
        contact1SmsButton.addView(contact1SmsIcon);
        contact1SmsButton.addView(contact1SmsLabel);

        contact1EmailButton = new LinearLayout(this);
        contact1EmailButton.setOrientation(LinearLayout.VERTICAL);
        contact1EmailButton.setGravity(Gravity.CENTER);
        contact1EmailButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        contact1EmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmail(ViewStudentTablet.this, contact1Name, contact1Email);
            }
        });
        contact1EmailIcon = new ImageView(this);
        contact1EmailIcon.setImageResource(2131231054);
        contact1EmailLabel = new TextView(this);
        contact1EmailLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contact1EmailLabel.setText(getString(2131886512));
        contact1EmailLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contact1EmailLabel.setGravity(Gravity.CENTER);
        contact1EmailButton.addView(contact1EmailIcon);
        contact1EmailButton.addView(contact1EmailLabel);

        contact1ActionRow.addView(contact1CallButton);
        contact1ActionRow.addView(contact1SmsButton);
        contact1ActionRow.addView(contact1EmailButton);

        contact2ActionRow = new LinearLayout(this);
        contact2ActionRow.setOrientation(LinearLayout.HORIZONTAL);
        contact2ActionRow.setPadding(padding, padding, padding, padding * 2);
        contact2ActionRow.setGravity(Gravity.CENTER);

        contact2CallButton = new LinearLayout(this);
        contact2CallButton.setOrientation(LinearLayout.VERTICAL);
        contact2CallButton.setGravity(Gravity.CENTER);
        contact2CallButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        contact2CallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same choice as contact 1, using the contact 2 numbers; showNumberChoice(1)
                // selects the contact 2 pair.
                if (!contact2Phone1.equals("") && !contact2Phone2.equals("")) {
                    showNumberChoice(1);
                } else if (!contact2Phone1.equals("")) {
                    if (hasWhatsApp) {
                        showCallMessageMenu(v, contact2Phone1.replaceAll("[\\D]", ""));
                    } else {
                        showPhoneChoiceDialog(contact2Name, contact2Phone1.replaceAll("[\\D]", ""), contact2CallButton);
                    }
                } else {
                    if (hasWhatsApp) {
                        showCallMessageMenu(v, contact2Phone2.replaceAll("[\\D]", ""));
                    } else {
                        showPhoneChoiceDialog(contact2Name, contact2Phone2.replaceAll("[\\D]", ""), contact2CallButton);
                    }
                }
            }
        });
        contact2CallIcon = new ImageView(this);
        contact2CallIcon.setImageResource(2131231087);
        contact2CallLabel = new TextView(this);
        contact2CallLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contact2CallLabel.setText(getString(2131886281));
        contact2CallLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contact2CallLabel.setGravity(Gravity.CENTER);
        contact2CallButton.addView(contact2CallIcon);
        contact2CallButton.addView(contact2CallLabel);

        contact2SmsButton = new LinearLayout(this);
        contact2SmsButton.setOrientation(LinearLayout.VERTICAL);
        contact2SmsButton.setGravity(Gravity.CENTER);
        contact2SmsButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        contact2SmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasWhatsApp) {
                    showSmsMenu(contact2SmsButton, contact2Phone1.equals("") ? contact2Phone2 : contact2Phone1);
                } else {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", contact2Phone1.equals("") ? contact2Phone2 : contact2Phone1);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                }
            }
        });
        contact2SmsIcon = new ImageView(this);
        contact2SmsIcon.setImageResource(2131231076);
        contact2SmsLabel = new TextView(this);
        contact2SmsLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contact2SmsLabel.setText(getString(2131887419));
        contact2SmsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contact2SmsLabel.setGravity(Gravity.CENTER);
        contact2SmsButton.addView(contact2SmsIcon);
        contact2SmsButton.addView(contact2SmsLabel);

        contact2EmailButton = new LinearLayout(this);
        contact2EmailButton.setOrientation(LinearLayout.VERTICAL);
        contact2EmailButton.setGravity(Gravity.CENTER);
        contact2EmailButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
        contact2EmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmail(ViewStudentTablet.this, contact2Name, contact2Email);
            }
        });
        contact2EmailIcon = new ImageView(this);
        contact2EmailIcon.setImageResource(2131231054);
        contact2EmailLabel = new TextView(this);
        contact2EmailLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        contact2EmailLabel.setText(getString(2131886512));
        contact2EmailLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        contact2EmailLabel.setGravity(Gravity.CENTER);
        contact2EmailButton.addView(contact2EmailIcon);
        contact2EmailButton.addView(contact2EmailLabel);

        contact2ActionRow.addView(contact2CallButton);
        contact2ActionRow.addView(contact2SmsButton);
        contact2ActionRow.addView(contact2EmailButton);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call itself. When no
     * activity handles it, the caught ActivityNotFoundException is turned into an alert built from
     * two string resources.
     */
    public final void dialPhone(String phoneString) {
        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + phoneString));
            startActivity(dialIntent);
        } catch (ActivityNotFoundException ex) {
            // No dialer on this device
            showAlert(getString(2131886126), getString(2131886925));
        }
    }

    /**
     * The dialog is titled with a string resource followed by the name. The positive button dials
     * phoneString and the negative one only dismisses; since the dialog is cancelable, back and
     * outside taps also dismiss it.
     */
    public void showPhoneChoiceDialog(String fullName, final String phoneString, View anchor) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(2131886281) + " " + fullName)
                .setCancelable(true)
                .setPositiveButton(getString(2131886972), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDial(ViewStudentTablet.this, phoneString);
                    }
                })
                .setNegativeButton(getString(2131886286), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        b.create().show();
    }

    /**
     * A popup with two items whose ids are their positions: id 0 dials, id 1 opens a WhatsApp
     * chat. The package is chosen from hasWhatsApp first, then hasWhatsAppBusiness; with neither
     * set, no package is fixed and any app that accepts the send can take it.
     */
    public void showCallMessageMenu(View anchor, final String phoneString) {
        PopupMenu pum = new PopupMenu(this, anchor);
        String[] y = {getString(2131887035), getString(2131887496)};
        for (int u = 0; u < 2; u++) {
            pum.getMenu().add(0, u, 0, y[u]);
        }
        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    startDial(ViewStudentTablet.this, phoneString);
                }
                if (item.getItemId() == 1) {
                    // Country part of the configuration locale, for example "AU"; it is used only
                    // when no code is stored under "whatsAppCode".
                    String cc = getResources().getConfiguration().locale.getCountry();
                    Intent n = new Intent(Intent.ACTION_SEND);
                    if (hasWhatsApp) {
                        n.setPackage("com.whatsapp");
                    } else if (hasWhatsAppBusiness) {
                        n.setPackage("com.whatsapp.w4b");
                    }
                    n.setType("text/plain");
                    String nx = phoneString.replaceAll("[\\D]", "");
                    if (nx.startsWith("0")) {
                        nx = nx.substring(1);
                    }
                    // A non-empty "whatsAppCode" preference takes precedence over the locale. When
                    // the country is not in the table, the code is empty and the number is sent
                    // without one.
                    String ccode = prefs.getString("whatsAppCode", "");
                    if (ccode.equals("")) {
                        ccode = getCountryCallingCode(cc);
                        if (ccode == null) {
                            ccode = "";
                        }
                    }
                    n.putExtra("jid", ccode + nx + "@s.whatsapp.net");
                    // The text extra is the single character U+200E, so the send always carries
                    // non-empty text.
                    n.putExtra(Intent.EXTRA_TEXT, "\u200E");
                    startActivity(n);
                }
                return true;
            }
        });
        pum.show();
    }

    /**
     * Puts one recipient in EXTRA_EMAIL with type text/html and shows a chooser whose title is a
     * string resource, the name and a second string resource. The card buttons are disabled, and
     * the email rows are not attached, when the address is empty.
     */
    public final void sendEmail(String fullName, String emailString) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailString});
        emailIntent.setType("text/html");
        startActivity(Intent.createChooser(emailIntent, getString(2131886522) + " " + fullName + " " + getString(2131887512)));
    }

    /**
     * Maps a two-letter country code, as returned by Locale.getCountry, to its calling code as a
     * string, or to null when the code is not listed, including "". The table is a flat array of
     * 239 pairs: the country at an even index and its calling code at the next odd index. "US"
     * gives "1" and "GB" gives "44"; several countries share a code, such as "1" for both "CA" and
     * "US".
     */
    public String getCountryCallingCode(String countryCode) {
        // The 239 pairs fill slots 0 to 477. The array size and the loop bound below both use 239,
        // so adding a pair means raising both; otherwise the new entry is skipped or runs past the
        // array.
        String[] xx9 = new String[239 * 2];
        xx9[0] = "AF";
        xx9[1] = "93";
        xx9[2] = "AE";
        xx9[3] = "971";
        xx9[4] = "AL";
        xx9[5] = "355";
        xx9[6] = "AN";
        xx9[7] = "599";
        xx9[8] = "AS";
        xx9[9] = "1";
        xx9[10] = "AD";
        xx9[11] = "376";
        xx9[12] = "AO";
        xx9[13] = "244";
        xx9[14] = "AI";
        xx9[15] = "1";
        xx9[16] = "AG";
        xx9[17] = "1";
        xx9[18] = "AR";
        xx9[19] = "54";
        xx9[20] = "AM";
        xx9[21] = "374";
        xx9[22] = "AW";
        xx9[23] = "297";
        xx9[24] = "AU";
        xx9[25] = "61";
        xx9[26] = "AT";
        xx9[27] = "43";
        xx9[28] = "AZ";
        xx9[29] = "994";
        xx9[30] = "BS";
        xx9[31] = "1";
        xx9[32] = "BH";
        xx9[33] = "973";
        xx9[34] = "BF";
        xx9[35] = "226";
        xx9[36] = "BI";
        xx9[37] = "257";
        xx9[38] = "BD";
        xx9[39] = "880";
        xx9[40] = "BB";
        xx9[41] = "1";
        xx9[42] = "BY";
        xx9[43] = "375";
        xx9[44] = "BE";
        xx9[45] = "32";
        xx9[46] = "BZ";
        xx9[47] = "501";
        xx9[48] = "BJ";
        xx9[49] = "229";
        xx9[50] = "BM";
        xx9[51] = "1";
        xx9[52] = "BT";
        xx9[53] = "975";
        xx9[54] = "BA";
        xx9[55] = "387";
        xx9[56] = "BW";
        xx9[57] = "267";
        xx9[58] = "BR";
        xx9[59] = "55";
        xx9[60] = "BG";
        xx9[61] = "359";
        xx9[62] = "BO";
        xx9[63] = "591";
        xx9[64] = "BL";
        xx9[65] = "590";
        xx9[66] = "BN";
        xx9[67] = "673";
        xx9[68] = "CC";
        xx9[69] = "61";
        xx9[70] = "CD";
        xx9[71] = "243";
        xx9[72] = "CI";
        xx9[73] = "225";
        xx9[74] = "KH";
        xx9[75] = "855";
        xx9[76] = "CM";
        xx9[77] = "237";
        xx9[78] = "CA";
        xx9[79] = "1";
        xx9[80] = "CV";
        xx9[81] = "238";
        xx9[82] = "KY";
        xx9[83] = "345";
        xx9[84] = "CF";
        xx9[85] = "236";
        xx9[86] = "CH";
        xx9[87] = "41";
        xx9[88] = "CL";
        xx9[89] = "56";
        xx9[90] = "CN";
        xx9[91] = "86";
        xx9[92] = "CX";
        xx9[93] = "61";
        xx9[94] = "CO";
        xx9[95] = "57";
        xx9[96] = "KM";
        xx9[97] = "269";
        xx9[98] = "CG";
        xx9[99] = "242";
        xx9[100] = "CK";
        xx9[101] = "682";
        xx9[102] = "CR";
        xx9[103] = "506";
        xx9[104] = "CU";
        xx9[105] = "53";
        xx9[106] = "CY";
        xx9[107] = "357";
        xx9[108] = "CZ";
        xx9[109] = "420";
        xx9[110] = "DE";
        xx9[111] = "49";
        xx9[112] = "DK";
        xx9[113] = "45";
        xx9[114] = "DJ";
        xx9[115] = "253";
        xx9[116] = "DM";
        xx9[117] = "1";
        xx9[118] = "DO";
        xx9[119] = "1";
        xx9[120] = "DZ";
        xx9[121] = "213";
        xx9[122] = "EC";
        xx9[123] = "593";
        xx9[124] = "EG";
        xx9[125] = "20";
        xx9[126] = "ER";
        xx9[127] = "291";
        xx9[128] = "EE";
        xx9[129] = "372";
        xx9[130] = "ES";
        xx9[131] = "34";
        xx9[132] = "ET";
        xx9[133] = "251";
        xx9[134] = "FM";
        xx9[135] = "691";
        xx9[136] = "FK";
        xx9[137] = "500";
        xx9[138] = "FO";
        xx9[139] = "298";
        xx9[140] = "FJ";
        xx9[141] = "679";
        xx9[142] = "FI";
        xx9[143] = "358";
        xx9[144] = "FR";
        xx9[145] = "33";
        xx9[146] = "GB";
        xx9[147] = "44";
        xx9[148] = "GF";
        xx9[149] = "594";
        xx9[150] = "GA";
        xx9[151] = "241";
        xx9[152] = "GS";
        xx9[153] = "500";
        xx9[154] = "GM";
        xx9[155] = "220";
        xx9[156] = "GE";
        xx9[157] = "995";
        xx9[158] = "GH";
        xx9[159] = "233";
        xx9[160] = "GI";
        xx9[161] = "350";
        xx9[162] = "GQ";
        xx9[163] = "240";
        xx9[164] = "GR";
        xx9[165] = "30";
        xx9[166] = "GG";
        xx9[167] = "44";
        xx9[168] = "GL";
        xx9[169] = "299";
        xx9[170] = "GD";
        xx9[171] = "1";
        xx9[172] = "GP";
        xx9[173] = "590";
        xx9[174] = "GU";
        xx9[175] = "1";
        xx9[176] = "GT";
        xx9[177] = "502";
        xx9[178] = "GN";
        xx9[179] = "224";
        xx9[180] = "GW";
        xx9[181] = "245";
        xx9[182] = "GY";
        xx9[183] = "592";
        xx9[184] = "HT";
        xx9[185] = "509";
        xx9[186] = "HR";
        xx9[187] = "385";
        xx9[188] = "HN";
        xx9[189] = "504";
        xx9[190] = "HU";
        xx9[191] = "36";
        xx9[192] = "HK";
        xx9[193] = "852";
        xx9[194] = "IR";
        xx9[195] = "98";
        xx9[196] = "IM";
        xx9[197] = "44";
        xx9[198] = "IL";
        xx9[199] = "972";
        xx9[200] = "IO";
        xx9[201] = "246";
        xx9[202] = "IS";
        xx9[203] = "354";
        xx9[204] = "IN";
        xx9[205] = "91";
        xx9[206] = "ID";
        xx9[207] = "62";
        xx9[208] = "IQ";
        xx9[209] = "964";
        xx9[210] = "IE";
        xx9[211] = "353";
        xx9[212] = "IT";
        xx9[213] = "39";
        xx9[214] = "JM";
        xx9[215] = "1";
        xx9[216] = "JP";
        xx9[217] = "81";
        xx9[218] = "JO";
        xx9[219] = "962";
        xx9[220] = "JE";
        xx9[221] = "44";
        xx9[222] = "KP";
        xx9[223] = "850";
        xx9[224] = "KR";
        xx9[225] = "82";
        xx9[226] = "KZ";
        xx9[227] = "7";
        xx9[228] = "KE";
        xx9[229] = "254";
        xx9[230] = "KI";
        xx9[231] = "686";
        xx9[232] = "KW";
        xx9[233] = "965";
        xx9[234] = "KG";
        xx9[235] = "996";
        xx9[236] = "KN";
        xx9[237] = "1";
        xx9[238] = "LC";
        xx9[239] = "1";
        xx9[240] = "LV";
        xx9[241] = "371";
        xx9[242] = "LB";
        xx9[243] = "961";
        xx9[244] = "LK";
        xx9[245] = "94";
        xx9[246] = "LS";
        xx9[247] = "266";
        xx9[248] = "LR";
        xx9[249] = "231";
        xx9[250] = "LI";
        xx9[251] = "423";
        xx9[252] = "LT";
        xx9[253] = "370";
        xx9[254] = "LU";
        xx9[255] = "352";
        xx9[256] = "LA";
        xx9[257] = "856";
        xx9[258] = "LY";
        xx9[259] = "218";
        xx9[260] = "MO";
        xx9[261] = "853";
        xx9[262] = "MK";
        xx9[263] = "389";
        xx9[264] = "MG";
        xx9[265] = "261";
        xx9[266] = "MW";
        xx9[267] = "265";
        xx9[268] = "MY";
        xx9[269] = "60";
        xx9[270] = "MV";
        xx9[271] = "960";
        xx9[272] = "ML";
        xx9[273] = "223";
        xx9[274] = "MT";
        xx9[275] = "356";
        xx9[276] = "MH";
        xx9[277] = "692";
        xx9[278] = "MQ";
        xx9[279] = "596";
        xx9[280] = "MR";
        xx9[281] = "222";
        xx9[282] = "MU";
        xx9[283] = "230";
        xx9[284] = "MX";
        xx9[285] = "52";
        xx9[286] = "MC";
        xx9[287] = "377";
        xx9[288] = "MN";
        xx9[289] = "976";
        xx9[290] = "ME";
        xx9[291] = "382";
        xx9[292] = "MP";
        xx9[293] = "1";
        xx9[294] = "MS";
        xx9[295] = "1";
        xx9[296] = "MA";
        xx9[297] = "212";
        xx9[298] = "MM";
        xx9[299] = "95";
        xx9[300] = "MF";
        xx9[301] = "590";
        xx9[302] = "MD";
        xx9[303] = "373";
        xx9[304] = "MZ";
        xx9[305] = "258";
        xx9[306] = "NA";
        xx9[307] = "264";
        xx9[308] = "NR";
        xx9[309] = "674";
        xx9[310] = "NP";
        xx9[311] = "977";
        xx9[312] = "NL";
        xx9[313] = "31";
        xx9[314] = "NC";
        xx9[315] = "687";
        xx9[316] = "NZ";
        xx9[317] = "64";
        xx9[318] = "NI";
        xx9[319] = "505";
        xx9[320] = "NE";
        xx9[321] = "227";
        xx9[322] = "NG";
        xx9[323] = "234";
        xx9[324] = "NU";
        xx9[325] = "683";
        xx9[326] = "NF";
        xx9[327] = "672";
        xx9[328] = "NO";
        xx9[329] = "47";
        xx9[330] = "OM";
        xx9[331] = "968";
        xx9[332] = "PK";
        xx9[333] = "92";
        xx9[334] = "PM";
        xx9[335] = "508";
        xx9[336] = "PW";
        xx9[337] = "680";
        xx9[338] = "PF";
        xx9[339] = "689";
        xx9[340] = "PA";
        xx9[341] = "507";
        xx9[342] = "PG";
        xx9[343] = "675";
        xx9[344] = "PY";
        xx9[345] = "595";
        xx9[346] = "PE";
        xx9[347] = "51";
        xx9[348] = "PH";
        xx9[349] = "63";
        xx9[350] = "PL";
        xx9[351] = "48";
        xx9[352] = "PN";
        xx9[353] = "872";
        xx9[354] = "PT";
        xx9[355] = "351";
        xx9[356] = "PR";
        xx9[357] = "1";
        xx9[358] = "PS";
        xx9[359] = "970";
        xx9[360] = "QA";
        xx9[361] = "974";
        xx9[362] = "RO";
        xx9[363] = "40";
        xx9[364] = "RE";
        xx9[365] = "262";
        xx9[366] = "RS";
        xx9[367] = "381";
        xx9[368] = "RU";
        xx9[369] = "7";
        xx9[370] = "RW";
        xx9[371] = "250";
        xx9[372] = "SM";
        xx9[373] = "378";
        xx9[374] = "SA";
        xx9[375] = "966";
        xx9[376] = "SN";
        xx9[377] = "221";
        xx9[378] = "SC";
        xx9[379] = "248";
        xx9[380] = "SL";
        xx9[381] = "232";
        xx9[382] = "SG";
        xx9[383] = "65";
        xx9[384] = "SK";
        xx9[385] = "421";
        xx9[386] = "SI";
        xx9[387] = "386";
        xx9[388] = "SB";
        xx9[389] = "677";
        xx9[390] = "SH";
        xx9[391] = "290";
        xx9[392] = "SD";
        xx9[393] = "249";
        xx9[394] = "SR";
        xx9[395] = "597";
        xx9[396] = "SZ";
        xx9[397] = "268";
        xx9[398] = "SE";
        xx9[399] = "46";
        xx9[400] = "SV";
        xx9[401] = "503";
        xx9[402] = "ST";
        xx9[403] = "239";
        xx9[404] = "SO";
        xx9[405] = "252";
        xx9[406] = "SJ";
        xx9[407] = "47";
        xx9[408] = "SY";
        xx9[409] = "963";
        xx9[410] = "TW";
        xx9[411] = "886";
        xx9[412] = "TZ";
        xx9[413] = "255";
        xx9[414] = "TL";
        xx9[415] = "670";
        xx9[416] = "TD";
        xx9[417] = "235";
        xx9[418] = "TJ";
        xx9[419] = "992";
        xx9[420] = "TH";
        xx9[421] = "66";
        xx9[422] = "TG";
        xx9[423] = "228";
        xx9[424] = "TK";
        xx9[425] = "690";
        xx9[426] = "TO";
        xx9[427] = "676";
        xx9[428] = "TT";
        xx9[429] = "1";
        xx9[430] = "TN";
        xx9[431] = "216";
        xx9[432] = "TR";
        xx9[433] = "90";
        xx9[434] = "TM";
        xx9[435] = "993";
        xx9[436] = "TC";
        xx9[437] = "1";
        xx9[438] = "TV";
        xx9[439] = "688";
        xx9[440] = "UG";
        xx9[441] = "256";
        xx9[442] = "UA";
        xx9[443] = "380";
        xx9[444] = "US";
        xx9[445] = "1";
        xx9[446] = "UY";
        xx9[447] = "598";
        xx9[448] = "UZ";
        xx9[449] = "998";
        xx9[450] = "VA";
        xx9[451] = "379";
        xx9[452] = "VE";
        xx9[453] = "58";
        xx9[454] = "VN";
        xx9[455] = "84";
        xx9[456] = "VG";
        xx9[457] = "1";
        xx9[458] = "VI";
        xx9[459] = "1";
        xx9[460] = "VC";
        xx9[461] = "1";
        xx9[462] = "VU";
        xx9[463] = "678";
        xx9[464] = "WS";
        xx9[465] = "685";
        xx9[466] = "WF";
        xx9[467] = "681";
        xx9[468] = "YE";
        xx9[469] = "967";
        xx9[470] = "YT";
        xx9[471] = "262";
        xx9[472] = "ZA";
        xx9[473] = "27";
        xx9[474] = "ZM";
        xx9[475] = "260";
        xx9[476] = "ZW";
        xx9[477] = "263";
        // The map is rebuilt on every call; if a key appeared twice, put would keep the later
        // pair.
        Map<String, String> countryMap = new HashMap<String, String>();
        // Pair i sits at slots 2i and 2i+1; for example, i = 73 reads xx9[146] = "GB" and xx9[147]
        // = "44".
        for (int i = 0; i < 239; i++) {
            countryMap.put(xx9[i * 2], xx9[i * 2 + 1]);
        }
        // HashMap.get returns null for a missing key, and both callers replace that null with "".
        return countryMap.get(countryCode);
    }

    /**
     * Lists the two stored numbers, as entered and neither formatted nor stripped, for contact 1
     * (contactIndex 0) or contact 2 (any other value). The card call buttons call it only when
     * both numbers are non-empty. Choosing an item dials that raw number directly, with no
     * WhatsApp option.
     */
    public void showNumberChoice(final int contactIndex) {
        String[] phoneList = new String[2];
        if (contactIndex == 0) {
            phoneList[0] = contact1Phone1;
            phoneList[1] = contact1Phone2;
        } else {
            phoneList[0] = contact2Phone1;
            phoneList[1] = contact2Phone2;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getString(2131886304));
        b.setItems(phoneList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row position and matches phoneList: 0 is phone 1, 1 is phone
                // 2.
                if (which == 0) {
                    if (contactIndex == 0) {
                        startDial(ViewStudentTablet.this, contact1Phone1);
                    } else {
                        startDial(ViewStudentTablet.this, contact2Phone1);
                    }
                }
                if (which == 1) {
                    if (contactIndex == 0) {
                        startDial(ViewStudentTablet.this, contact1Phone2);
                    } else {
                        startDial(ViewStudentTablet.this, contact2Phone2);
                    }
                }
            }
        });
        b.create().show();
    }

    /**
     * Menu with an SMS entry (id 0) and a WhatsApp entry (id 1). The WhatsApp entry is kept only
     * when hasWhatsApp or hasWhatsAppBusiness is set.
     */
    public void showSmsMenu(View anchor, final String number) {
        // Item ids equal their positions in y, so id 0 is SMS and id 1 is WhatsApp.
        PopupMenu pum = new PopupMenu(this, anchor);
        String[] y = {getString(2131887131), getString(2131887496)};
        for (int u = 0; u < 2; u++) {
            pum.getMenu().add(0, u, 0, y[u]);
        }
        // Removing id 1 leaves only the SMS entry when neither flag is set.
        if (!hasWhatsApp && !hasWhatsAppBusiness) {
            pum.getMenu().removeItem(1);
        }
        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    // The SMS item targets the default SMS package when one is known, with the
                    // number as given in the "address" extra.
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", number);
                    smsIntent.setData(Uri.parse("smsto:" + number));
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                }
                if (item.getItemId() == 1) {
                    // Same chat-id rules as showCallMessageMenu: digits only, one leading 0
                    // dropped, the stored "whatsAppCode" checked before the locale table, and ""
                    // when neither gives a code.
                    String cc = getResources().getConfiguration().locale.getCountry();
                    Intent n = new Intent(Intent.ACTION_SEND);
                    if (hasWhatsApp) {
                        n.setPackage("com.whatsapp");
                    } else if (hasWhatsAppBusiness) {
                        n.setPackage("com.whatsapp.w4b");
                    }
                    // Stripping is needed here because callers pass numbers as stored, such as
                    // "(555) 123-4567", not already reduced to digits.
                    String nx = number.replaceAll("[\\D]", "");
                    if (nx.startsWith("0")) {
                        nx = nx.substring(1);
                    }
                    String ccode = prefs.getString("whatsAppCode", "");
                    if (ccode.equals("")) {
                        ccode = getCountryCallingCode(cc);
                        if (ccode == null) {
                            ccode = "";
                        }
                    }
                    n.putExtra("jid", ccode + nx + "@s.whatsapp.net");
                    n.setType("text/plain");
                    n.putExtra(Intent.EXTRA_TEXT, "\u200E");
                    startActivity(n);
                }
                return true;
            }
        });
        pum.show();
    }

    /**
     * Builds a plain-text summary and offers it through a share chooser. Each part is added only
     * when non-empty. A blank line follows each email address, so the student, contact 1 and
     * contact 2 blocks are separated only where the block has an email. A record with just a name
     * and phone yields the name line followed by the phone line. The subject is a fixed English
     * phrase plus the full name.
     */
    public void shareContact() {
        String shareText = firstName + " " + lastName + "\n";
        if (!nickname.equals("")) {
            shareText = shareText + getString(2131886684) + ": " + nickname + "\n";
        }
        if (!phone.equals("")) {
            shareText = shareText + phone + "\n";
        }
        if (!email.equals("")) {
            shareText = shareText + email + "\n\n";
        }
        if (!contact1Name.equals("")) {
            // Each contact heading is a string resource followed directly by the name, with no
            // separator added here.
            shareText = shareText + getString(2131887013);
            shareText = shareText + contact1Name + "\n";
        }
        if (!contact1Phone1.equals("")) {
            shareText = shareText + contact1Phone1 + "\n";
        }
        if (!contact1Phone2.equals("")) {
            shareText = shareText + contact1Phone2 + "\n";
        }
        if (!contact1Email.equals("")) {
            shareText = shareText + contact1Email + "\n\n";
        }
        if (!contact2Name.equals("")) {
            shareText = shareText + getString(2131887014);
            shareText = shareText + contact2Name + "\n";
        }
        if (!contact2Phone1.equals("")) {
            shareText = shareText + contact2Phone1 + "\n";
        }
        if (!contact2Phone2.equals("")) {
            shareText = shareText + contact2Phone2 + "\n";
        }
        if (!contact2Email.equals("")) {
            shareText = shareText + contact2Email + "\n\n";
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Data for " + firstName + " " + lastName);
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(emailIntent, getString(2131887294)));
    }

    /**
     * An alert with a title, a message and one button that only closes it; dialPhone uses it when
     * no dialer is available.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(getString(2131886477), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }

    /**
     * Adds the overlay over the existing content with addContentView, filling the window. A tap
     * anywhere on it hides it and clears helpOverlayShown. The hidden view stays attached, and the
     * next request adds a new overlay.
     */
    public void showHelpOverlay() {
        helpOverlayShown = true;

        LinearLayout.LayoutParams ovParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        helpOverlay = new LinearLayout(this);
        helpOverlay.setOrientation(LinearLayout.VERTICAL);
        helpOverlay.setBackgroundColor(getResources().getColor(2131099678));
        helpOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.setVisibility(View.GONE);
                helpOverlayShown = false;
            }
        });

        int overlayPadding = (int) (scale * 10);
        TextView tv1 = new TextView(this);
        tv1.setText(getString(2131887484));
        tv1.setTextColor(Color.WHITE);
        // Below 500 dp, the text gets 20 dp at the sides and 50 dp above (padding * 10). Wider
        // windows indent each side by a fifth of the pixel width, for example 320 px at 1600 px,
        // with 80 dp above. The text size is 16 dp in both cases.
        if (screenWidthDp < 500) {
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv1.setPadding(overlayPadding * 2, padding * 10, overlayPadding * 2, overlayPadding);
        } else {
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tv1.setPadding(screenWidth / 5, padding * 16, screenWidth / 5, overlayPadding);
        }

        helpOverlay.addView(tv1);
        addContentView(helpOverlay, ovParams);
    }

    /**
     * Each button is enabled and tinted with an icon colour resource when its data exists, and
     * disabled and tinted grey (160, 160, 160) otherwise; each label takes the same colour. This
     * needs buildCardBottomButtons and loadStudent to have run. The map button follows mapQuery,
     * and the contact call and SMS buttons stay enabled while either of the contact's two numbers
     * is stored.
     */
    public void updateButtonStates() {
        int buttonColorLite = Color.rgb(160, 160, 160);
        int iconColor = ContextCompat.getColor(this, 2131099760);

        // Student call and sms buttons
        if (phone.equals("")) {
            callButton.setEnabled(false);
            callIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            callLabel.setTextColor(buttonColorLite);
            smsButton.setEnabled(false);
            smsIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            smsLabel.setTextColor(buttonColorLite);
        } else {
            callButton.setEnabled(true);
            smsButton.setEnabled(true);
            callIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            callLabel.setTextColor(iconColor);
            smsIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            smsLabel.setTextColor(iconColor);
        }

        // Student email button
        if (email.equals("")) {
            emailButton.setEnabled(false);
            emailIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            emailLabel.setTextColor(buttonColorLite);
        } else {
            emailButton.setEnabled(true);
            emailIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            emailLabel.setTextColor(iconColor);
        }

        // Student map button
        if (mapQuery.equals("")) {
            mapButton.setEnabled(false);
            mapIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            mapLabel.setTextColor(buttonColorLite);
        } else {
            mapButton.setEnabled(true);
            mapIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            mapLabel.setTextColor(iconColor);
        }

        // Contact 1 call and sms buttons
        if (contact1Phone1.equals("") && contact1Phone2.equals("")) {
            contact1CallButton.setEnabled(false);
            contact1CallIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            contact1CallLabel.setTextColor(buttonColorLite);
            contact1SmsButton.setEnabled(false);
            contact1SmsIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            contact1SmsLabel.setTextColor(buttonColorLite);
        } else {
            contact1CallButton.setEnabled(true);
            contact1SmsButton.setEnabled(true);
            contact1CallIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            contact1CallLabel.setTextColor(iconColor);
            contact1SmsIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            contact1SmsLabel.setTextColor(iconColor);
        }

        // Contact 1 email button
        if (contact1Email.equals("")) {
            contact1EmailButton.setEnabled(false);
            contact1EmailIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            contact1EmailLabel.setTextColor(buttonColorLite);
        } else {
            contact1EmailButton.setEnabled(true);
            contact1EmailIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            contact1EmailLabel.setTextColor(iconColor);
        }

        // Contact 2 call and sms buttons
        if (contact2Phone1.equals("") && contact2Phone2.equals("")) {
            contact2CallButton.setEnabled(false);
            contact2CallIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            contact2CallLabel.setTextColor(buttonColorLite);
            contact2SmsButton.setEnabled(false);
            contact2SmsIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            contact2SmsLabel.setTextColor(buttonColorLite);
        } else {
            contact2CallButton.setEnabled(true);
            contact2SmsButton.setEnabled(true);
            contact2CallIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            contact2CallLabel.setTextColor(iconColor);
            contact2SmsIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            contact2SmsLabel.setTextColor(iconColor);
        }

        // Contact 2 email button
        if (contact2Email.equals("")) {
            contact2EmailButton.setEnabled(false);
            contact2EmailIcon.setColorFilter(buttonColorLite, PorterDuff.Mode.MULTIPLY);
            contact2EmailLabel.setTextColor(buttonColorLite);
        } else {
            contact2EmailButton.setEnabled(true);
            contact2EmailIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            contact2EmailLabel.setTextColor(iconColor);
        }
    }

    /**
     * Copies the record at studentIndex from termList when mode is "classView", otherwise from
     * gradeList, then writes the values into the views. It sets only texts: rebuildLayout decides
     * afterwards which rows show, and updateButtonStates sets the button states. mapQuery and
     * address both take the record's address.
     */
    public void loadStudent() {
        if (mode.equals("classView")) {
            idNumber = GlobalVar.termList.get(studentIndex).studentId;
            firstName = GlobalVar.termList.get(studentIndex).firstName;
            lastName = GlobalVar.termList.get(studentIndex).lastName;
            nickname = GlobalVar.termList.get(studentIndex).preferredName;
            phone = GlobalVar.termList.get(studentIndex).phone;
            email = GlobalVar.termList.get(studentIndex).email;
            mapQuery = GlobalVar.termList.get(studentIndex).address;
            address = GlobalVar.termList.get(studentIndex).address;
            contact1Name = GlobalVar.termList.get(studentIndex).parent1Name;
            contact1Phone1 = GlobalVar.termList.get(studentIndex).parent1Phone1;
            contact1Phone2 = GlobalVar.termList.get(studentIndex).parent1Phone2;
            contact1Email = GlobalVar.termList.get(studentIndex).parent1Email;
            contact2Name = GlobalVar.termList.get(studentIndex).parent2Name;
            contact2Phone1 = GlobalVar.termList.get(studentIndex).parent2Phone1;
            contact2Phone2 = GlobalVar.termList.get(studentIndex).parent2Phone2;
            contact2Email = GlobalVar.termList.get(studentIndex).parent2Email;
            customValue1 = GlobalVar.termList.get(studentIndex).custom1;
            customValue2 = GlobalVar.termList.get(studentIndex).custom2;
            birthDate = GlobalVar.termList.get(studentIndex).sdob;
        } else {
            idNumber = GlobalVar.gradeList.get(studentIndex).studentId;
            firstName = GlobalVar.gradeList.get(studentIndex).firstName;
            lastName = GlobalVar.gradeList.get(studentIndex).lastName;
            nickname = GlobalVar.gradeList.get(studentIndex).preferredName;
            phone = GlobalVar.gradeList.get(studentIndex).phone;
            email = GlobalVar.gradeList.get(studentIndex).email;
            mapQuery = GlobalVar.gradeList.get(studentIndex).address;
            address = GlobalVar.gradeList.get(studentIndex).address;
            contact1Name = GlobalVar.gradeList.get(studentIndex).parent1Name;
            contact1Phone1 = GlobalVar.gradeList.get(studentIndex).parent1Phone1;
            contact1Phone2 = GlobalVar.gradeList.get(studentIndex).parent1Phone2;
            contact1Email = GlobalVar.gradeList.get(studentIndex).parent1Email;
            contact2Name = GlobalVar.gradeList.get(studentIndex).parent2Name;
            contact2Phone1 = GlobalVar.gradeList.get(studentIndex).parent2Phone1;
            contact2Phone2 = GlobalVar.gradeList.get(studentIndex).parent2Phone2;
            contact2Email = GlobalVar.gradeList.get(studentIndex).parent2Email;
            customValue1 = GlobalVar.gradeList.get(studentIndex).custom1;
            customValue2 = GlobalVar.gradeList.get(studentIndex).custom2;
            birthDate = GlobalVar.gradeList.get(studentIndex).sdob;
        }

        // Phone numbers are shown formatted for the device region; emails and the other values are
        // shown as stored.
        subtitleView.setText(nickname);
        phoneView.setText(formatPhone(phone));
        emailView.setText(email);
        addressView.setText(address);
        mapAddressView.setText(mapQuery);
        // Birthdays are stored as "yyyy-MM-dd" and shown as "d MMM yyyy", so "2012-03-07" becomes
        // "7 Mar 2012" in an English locale; the month name follows the default locale. An empty
        // value or a parse exception leaves the birthday text blank.
        if (birthDate.equals("")) {
            birthdayView.setText("");
        } else {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = dateFormat.parse(birthDate);
                DateFormat dateFormat2 = new SimpleDateFormat("d MMM yyyy");
                birthdayView.setText(dateFormat2.format(date));
            } catch (Exception e) {
                birthdayView.setText("");
            }
        }
        customValue1View.setText(customValue1);
        customValue2View.setText(customValue2);
        // The heading is two spaces, a string resource, " - " and the name, so with an empty name
        // it ends in " - ".
        contact1HeaderView.setText("  " + getString(2131887013) + " - " + contact1Name);
        contact1Phone1View.setText(formatPhone(contact1Phone1));
        contact1Phone2View.setText(formatPhone(contact1Phone2));
        contact1EmailView.setText(contact1Email);
        contact2HeaderView.setText("  " + getString(2131887014) + " - " + contact2Name);
        contact2Phone1View.setText(formatPhone(contact2Phone1));
        contact2Phone2View.setText(formatPhone(contact2Phone2));
        contact2EmailView.setText(contact2Email);
    }

    /** The number formatted for the device's region, or as stored when it cannot be formatted. */
    private static String formatPhone(String phone) {
        // PhoneNumberUtils.formatNumber returns null when it cannot format the input for the
        // region, and then the stored string is shown as is. In a "US" locale, "5551234567"
        // becomes "(555) 123-4567".
        String formatted = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        return formatted != null ? formatted : phone;
    }

    /**
     * Detaches every reused view from its container before adding any back. A view can have only
     * one parent, so re-adding a row still attached from the previous pass would throw
     * IllegalStateException; emptying each container first lets the same rows move between the two
     * layouts. The photo is reloaded first because the record, and with it the photo file, may
     * have changed.
     */
    public void rebuildLayout() {
        loadPhoto();
        mainColumn.removeAllViews();
        card1.removeAllViews();
        card2.removeAllViews();
        card3.removeAllViews();
        card4.removeAllViews();
        contentColumn.removeAllViews();
        contentScrollView.removeAllViews();

        // Wide windows put the photo column (a third of the width) beside contentScrollView, which
        // scrolls mainColumn, inside contentRow. In this case contentRow is a direct child of
        // rootColumn, as placed in onCreate.
        if (screenWidthDp > 800) {
            // Photo column beside a scrolling content column
            contentRow.removeAllViews();
            // innerScrollView is emptied as well, so no stale row remains inside it.
            innerScrollView.removeAllViews();
            contentColumn.addView(spacerTop);
            photoColumn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.MATCH_PARENT));
            contentRow.addView(photoColumn);
            contentScrollView.addView(mainColumn);
            contentRow.addView(contentScrollView);
            card2.addView(studentActionRow);
            // card2 always gets the action row, but the card itself is shown only when phone,
            // email or map address is non-empty.
            if (!phone.equals("")) {
                card2.addView(phoneRow);
            }
            if (!email.equals("")) {
                card2.addView(emailRow);
            }
            if (!mapQuery.equals("")) {
                card2.addView(mapRow);
            }
            if (!phone.equals("") || !email.equals("") || !mapQuery.equals("")) {
                contentColumn.addView(card2);
            }
            // Each detail is shown as a label view followed by a value view, in the order
            // birthday, custom 1, custom 2, address.
            if (!birthDate.equals("")) {
                card1.addView(birthdayLabelView);
                card1.addView(birthdayView);
            }
            if (!customValue1.equals("")) {
                card1.addView(customLabel1View);
                card1.addView(customValue1View);
            }
            if (!customValue2.equals("")) {
                card1.addView(customLabel2View);
                card1.addView(customValue2View);
            }
            if (!address.equals("")) {
                card1.addView(addressLabelView);
                card1.addView(addressView);
            }
            if (!address.equals("") || !customValue1.equals("") || !customValue2.equals("") || !birthDate.equals("")) {
                contentColumn.addView(spacerDetails);
                contentColumn.addView(card1);
            }
            // A contact card is shown when any of its four fields is set, and then always carries
            // the action row and the heading. Each phone and email row is added only when its own
            // field is set; those conditions lie within the card's condition, so a row is only
            // added to a card that is shown.
            if (!contact1Name.equals("") || !contact1Phone1.equals("") || !contact1Phone2.equals("") || !contact1Email.equals("")) {
                contentColumn.addView(spacerContact1);
                contentColumn.addView(card3);
                card3.addView(contact1ActionRow);
                card3.addView(contact1HeaderRow);
            }
            if (!contact1Phone1.equals("")) {
                card3.addView(contact1Phone1Row);
            }
            if (!contact1Phone2.equals("")) {
                card3.addView(contact1Phone2Row);
            }
            if (!contact1Email.equals("")) {
                card3.addView(contact1EmailRow);
            }
            // Same rules for contact 2 and card4.
            if (!contact2Name.equals("") || !contact2Phone1.equals("") || !contact2Phone2.equals("") || !contact2Email.equals("")) {
                contentColumn.addView(spacerContact2);
                contentColumn.addView(card4);
                card4.addView(contact2ActionRow);
                card4.addView(contact2HeaderRow);
            }
            if (!contact2Phone1.equals("")) {
                card4.addView(contact2Phone1Row);
            }
            if (!contact2Phone2.equals("")) {
                card4.addView(contact2Phone2Row);
            }
            if (!contact2Email.equals("")) {
                card4.addView(contact2EmailRow);
            }
            // spacerBottom closes the column in both layouts.
            contentColumn.addView(spacerBottom);
            mainColumn.addView(contentColumn);
            contentColumn.setGravity(Gravity.CENTER_HORIZONTAL);
            card2.setGravity(Gravity.CENTER_HORIZONTAL);
            // The content column takes two thirds of the width, for example 1706 of 2560 px,
            // beside an 853 px photo column.
            contentColumn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth * 2 / 3, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // Single column with the photo on top
            contentColumn.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            // Narrow windows get one full-width column. contentRow stays inside innerScrollView
            // from onCreate and only its child changes; the photo column comes first, and the
            // cards follow in the same order as in the wide layout.
            contentRow.removeAllViews();
            contentRow.addView(mainColumn);
            contentColumn.addView(photoColumn);
            contentColumn.addView(spacerTop);
            card2.addView(studentActionRow);
            if (!phone.equals("")) {
                card2.addView(phoneRow);
            }
            if (!email.equals("")) {
                card2.addView(emailRow);
            }
            if (!mapQuery.equals("")) {
                card2.addView(mapRow);
            }
            if (!birthDate.equals("")) {
                card1.addView(birthdayLabelView);
                card1.addView(birthdayView);
            }
            if (!customValue1.equals("")) {
                card1.addView(customLabel1View);
                card1.addView(customValue1View);
            }
            if (!customValue2.equals("")) {
                card1.addView(customLabel2View);
                card1.addView(customValue2View);
            }
            if (!address.equals("")) {
                card1.addView(addressLabelView);
                card1.addView(addressView);
            }
            if (!phone.equals("") || !email.equals("") || !mapQuery.equals("")) {
                contentColumn.addView(card2);
            }
            if (!address.equals("") || !customValue1.equals("") || !customValue2.equals("") || !birthDate.equals("")) {
                contentColumn.addView(spacerDetails);
                contentColumn.addView(card1);
            }
            if (!contact1Name.equals("") || !contact1Phone1.equals("") || !contact1Phone2.equals("") || !contact1Email.equals("")) {
                contentColumn.addView(spacerContact1);
                contentColumn.addView(card3);
                card3.addView(contact1ActionRow);
                card3.addView(contact1HeaderRow);
            }
            if (!contact1Phone1.equals("")) {
                card3.addView(contact1Phone1Row);
            }
            if (!contact1Phone2.equals("")) {
                card3.addView(contact1Phone2Row);
            }
            if (!contact1Email.equals("")) {
                card3.addView(contact1EmailRow);
            }
            if (!contact2Name.equals("") || !contact2Phone1.equals("") || !contact2Phone2.equals("") || !contact2Email.equals("")) {
                contentColumn.addView(spacerContact2);
                contentColumn.addView(card4);
                card4.addView(contact2ActionRow);
                card4.addView(contact2HeaderRow);
            }
            if (!contact2Phone1.equals("")) {
                card4.addView(contact2Phone1Row);
            }
            if (!contact2Phone2.equals("")) {
                card4.addView(contact2Phone2Row);
            }
            if (!contact2Email.equals("")) {
                card4.addView(contact2EmailRow);
            }
            contentColumn.addView(spacerBottom);
            mainColumn.addView(contentColumn);
        }
    }

    /**
     * Shows either the record's photo or a grey circle with initials. The fallback bitmap is a
     * photoWidth square filled with grey (150, 150, 150); the fully transparent ColorDrawable
     * drawn over it leaves it unchanged. The initials are the first letters of the first and last
     * names, so "A…" and "L…" give "AL", and an empty name adds nothing.
     */
    public void loadPhoto() {
        hasPhoto = false;
        Drawable colorDrawable = new ColorDrawable(0);
        Bitmap initials = Bitmap.createBitmap(photoWidth, photoWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(initials);
        canvas.drawColor(Color.rgb(150, 150, 150));
        colorDrawable.setBounds(0, 0, photoWidth, photoWidth);
        colorDrawable.draw(canvas);
        String x0;
        if (firstName.length() > 0) {
            x0 = firstName.substring(0, 1);
        } else {
            x0 = "";
        }
        if (lastName.length() > 0) {
            x0 = x0 + lastName.substring(0, 1);
        }

        // The photo file is <external files dir>/Photos/<key>.jpg, keyed by the entry at
        // studentIndex in the list for the current mode.
        String photoLoc = getExternalFilesDir(null) + "/Photos/" + (mode.equals("classView") ? GlobalVar.termList.get(studentIndex).id : GlobalVar.gradeList.get(studentIndex).id) + ".jpg";
        // When the file exists, the decoded image is center-cropped and scaled to a photoWidth
        // square by ThumbnailUtils.extractThumbnail and drawn as a circle. The initials text is
        // cleared so it does not cover the photo. Any exception while decoding or scaling falls
        // back to the initials circle.
        if (new File(photoLoc).exists()) {
            hasPhoto = true;
            try {
                Bitmap bitmap = new BitmapDrawable(getResources(), photoLoc).getBitmap();
                Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(bitmap, photoWidth, photoWidth);
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(), bitmap2);
                roundedImage.setCircular(true);
                photoView.setImageDrawable(roundedImage);
                initialsView.setText("");
            } catch (Exception e) {
                RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(), initials);
                roundedImage.setCircular(true);
                photoView.setImageDrawable(roundedImage);
                initialsView.setText(x0);
            }
        } else {
            RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory.create(getResources(), initials);
            roundedImage.setCircular(true);
            photoView.setImageDrawable(roundedImage);
            initialsView.setText(x0);
        }
    }

    /**
     * Request code 1000 belongs to the edit button. Only RESULT_OK triggers the reload, in the
     * same order as onResume: data, layout, buttons, then name and nickname.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            loadStudent();
            rebuildLayout();
            updateButtonStates();
            nameView.setText(firstName + " " + lastName);
            subtitleView.setText(nickname);
        }
    }

    /**
     * Builds the whole view tree but loads no record; the first loadStudent, rebuildLayout and
     * updateButtonStates run in onResume, which Android calls after onCreate and onStart. The
     * steps follow their dependencies: sizes first, then containers, cards, detail views, rows,
     * the edit button and finally the action rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "UserDB" preferences supply "whatsAppCode" to both WhatsApp paths.
        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        globalVar = GlobalVar.getInstance();

        // Volume keys control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Detect WhatsApp and WhatsApp Business
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and each catch records false.
            getPackageManager().getApplicationInfo("com.whatsapp", 0);
            hasWhatsApp = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasWhatsApp = false;
        }
        try {
            getPackageManager().getApplicationInfo("com.whatsapp.w4b", 0);
            hasWhatsAppBusiness = true;
        } catch (PackageManager.NameNotFoundException e) {
            hasWhatsAppBusiness = false;
        }

        // Resolves the theme's selectableItemBackground so clickable rows and views get the
        // standard touch feedback; its resourceId becomes their background.
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

        // The Intent must carry the extras "i", "scale", "deviceType" and "mode"; "className" is
        // read only in classView mode.
        Bundle extras = getIntent().getExtras();
        studentIndex = extras.getInt("i");
        scale = extras.getFloat("scale");
        textSizeBase = 13;
        deviceType = extras.getString("deviceType");
        mode = extras.getString("mode");
        if (mode.equals("classView")) {
            className = extras.getString("className");
            studentKey = GlobalVar.termList.get(studentIndex).id;
        } else {
            studentKey = GlobalVar.gradeList.get(studentIndex).id;
        }

        // Phones stay in portrait, while the two tablet types may rotate.
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        padding = (int) (scale * 5);

        Point size = new Point();
        // getSize gives the display size in pixels, for example 2560 x 1600, and the dp width is
        // derived from it using the scale passed in.
        getWindowManager().getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        screenWidthDp = (int) (screenWidth / scale);

        // Only the narrow layout attaches innerScrollView, but it is created in every case so
        // rebuildLayout can always empty it.
        innerScrollView = new ScrollView(this);

        // Main vertical scroll container
        contentScrollView = new ScrollView(this);
        contentScrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // fillViewport stretches the content to at least the visible height, so short content
        // still fills the scroll area.
        contentScrollView.setFillViewport(true);
        contentScrollView.setScrollbarFadingEnabled(true);

        // Horizontal container holding the photo and content columns
        contentRow = new LinearLayout(this);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        contentRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Top vertical container holding the toolbar
        rootColumn = new LinearLayout(this);
        rootColumn.setOrientation(LinearLayout.VERTICAL);
        rootColumn.setBackgroundColor(ContextCompat.getColor(this, 2131099747));

        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(className);
        rootColumn.addView(toolbar);
        // The listener runs when window insets are dispatched and moves the toolbar below the
        // status bar.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));

        // Dark status bar icons when the light theme is active
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        // The status bar uses the same colour resource as the toolbar and the root background.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));

        mainColumn = new LinearLayout(this);
        mainColumn.setOrientation(LinearLayout.VERTICAL);
        mainColumn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mainColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // setElevation takes pixels, so this is an 8 px shadow, applied only to windows above 900
        // dp.
        if (screenWidthDp > 900) {
            mainColumn.setElevation(8);
        }

        int cardWidth;
        // Card width is half the window above 800 dp; otherwise it is 90 % above 450 dp and 95 %
        // below. For example, 1080 px at scale 2.625 (411 dp) gives 1026 px.
        if (screenWidthDp > 800) {
            cardWidth = (int) (screenWidth * 0.5);
            // The wide layout hangs contentRow directly on rootColumn, and the narrow one wraps it
            // in innerScrollView. rebuildLayout depends on this placement and tests the same 800
            // dp threshold.
            rootColumn.addView(contentRow);
        } else {
            cardWidth = (int) (screenWidthDp > 450 ? screenWidth * 0.9 : screenWidth * 0.95);
            innerScrollView.addView(contentRow);
            rootColumn.addView(innerScrollView);
        }

        // Cards for the content sections
        card1 = new LinearLayout(this);
        card1.setOrientation(LinearLayout.VERTICAL);
        // Every card uses the same background drawable resource, tinted by MULTIPLY with a colour
        // resource, plus 5 px elevation and 10 dp padding (padding * 2).
        card1.setBackgroundResource(2131231108);
        card1.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099755), PorterDuff.Mode.MULTIPLY);
        card1.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        card1.setElevation(5);
        card1.setClipToPadding(false);
        card1.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        card2 = new LinearLayout(this);
        card2.setOrientation(LinearLayout.VERTICAL);
        card2.setBackgroundResource(2131231108);
        card2.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099755), PorterDuff.Mode.MULTIPLY);
        card2.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        card2.setElevation(5);
        card2.setClipToPadding(false);
        card2.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        card3 = new LinearLayout(this);
        card3.setOrientation(LinearLayout.VERTICAL);
        card3.setBackgroundResource(2131231108);
        card3.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099755), PorterDuff.Mode.MULTIPLY);
        card3.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        card3.setElevation(5);
        card3.setClipToPadding(false);
        card3.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        card4 = new LinearLayout(this);
        card4.setOrientation(LinearLayout.VERTICAL);
        card4.setBackgroundResource(2131231108);
        card4.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099755), PorterDuff.Mode.MULTIPLY);
        card4.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        card4.setElevation(5);
        card4.setClipToPadding(false);
        card4.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);

        int cardPadding = (int) (scale * 10);
        // Above 600 dp, card padding becomes 10 dp at the sides and 20 dp at the top and bottom,
        // replacing the values just set.
        if (screenWidthDp > 600) {
            card1.setPadding(cardPadding, cardPadding * 2, cardPadding, cardPadding * 2);
            card2.setPadding(cardPadding, cardPadding * 2, cardPadding, cardPadding * 2);
            card3.setPadding(cardPadding, cardPadding * 2, cardPadding, cardPadding * 2);
            card4.setPadding(cardPadding, cardPadding * 2, cardPadding, cardPadding * 2);
        }

        contentColumn = new LinearLayout(this);
        contentColumn.setOrientation(LinearLayout.VERTICAL);
        contentColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        contentColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int labelCell;
        int emailWidth;
        int addressWidth;
        int valueCell;
        int phoneTypeWidth;
        int headerWidth;
        int phoneNumberWidth;
        // Below 900 dp, column widths derive from 90 % of the width. For example, 1080 px at scale
        // 2.625 gives labelCell 972 - 131.25 + 0.5 = 841, valueCell 648, phoneTypeWidth 216,
        // phoneNumberWidth 432 and headerWidth 779. Adding 0.5 before the int cast rounds to the
        // nearest pixel.
        if (screenWidthDp < 900) {
            labelCell = (int) (screenWidth * 0.9 - scale * 50 + 0.5);
            emailWidth = (int) (screenWidth * 0.9);
            addressWidth = (int) (screenWidth * 0.9 / 2.0);
            valueCell = (int) (screenWidth * 0.9 * 2.0 / 3.0 + 0.5);
            phoneTypeWidth = (int) (screenWidth * 0.9 * 2.0 / 9.0 + 0.5);
            headerWidth = (int) (screenWidth * 0.9 * 2.0 / 3.0 + scale * 50 + 0.5);
            phoneNumberWidth = (int) (screenWidth * 0.9 * 4.0 / 9.0 + 0.5);
        } else {
            // screenWidth / 2, / 3 and / 6 are integer divisions done before the float additions,
            // so 2561 / 2 gives 1280.
            float halfWidth = screenWidth / 2;
            labelCell = (int) (halfWidth - scale * 50 + 0.5f);
            emailWidth = screenWidth * 2 / 3;
            addressWidth = screenWidth / 3;
            phoneNumberWidth = (int) (screenWidth / 6 + scale * 50 + 0.5f);
            phoneTypeWidth = (int) (screenWidth / 6 + 0.5f);
            valueCell = (int) (screenWidth / 3 + 0.5f);
            headerWidth = (int) (screenWidth / 3 + scale * 50 + 0.5f);
        }

        // Pixel heights rounded to the nearest pixel: 30 dp for value rows, 40 dp for headings and
        // label cells, and 2 dp of padding around the SMS icon in the student's phone row.
        int rowHeight = (int) (30 * scale + 0.5f);
        int headerHeight = (int) (40 * scale + 0.5f);
        int spinSpacing = (int) (2 * scale + 0.5f);
        int initialsTextSize;
        // Narrow windows get a 120 dp photo with 40 dp initials; wider ones get a 150 dp photo
        // with 25 dp initials.
        if (screenWidthDp < 900) {
            photoWidth = (int) (scale * 120);
            initialsTextSize = 40;
        } else {
            photoWidth = (int) (scale * 150);
            initialsTextSize = 25;
        }
        photoHeight = photoWidth;
        photoFrame = new FrameLayout(this);
        photoFrame.setLayoutParams(new LinearLayout.LayoutParams(photoWidth, photoHeight));

        // Column for the photo and the name card
        photoColumn = new LinearLayout(this);
        photoColumn.setOrientation(LinearLayout.VERTICAL);
        // The photo column is twice the photo size tall, holding the photo and the name card below
        // it; a 120 dp photo gives a 240 dp column.
        photoColumn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, photoWidth * 2));
        photoColumn.setGravity(Gravity.CENTER);
        photoColumn.setBackgroundColor(ContextCompat.getColor(this, 2131099754));

        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Initials shown when there is no photo
        initialsView = new TextView(this);
        initialsView.setTextColor(Color.WHITE);
        initialsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, initialsTextSize);
        initialsView.setGravity(Gravity.CENTER);
        initialsView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoFrame.addView(photoView);
        // The FrameLayout stacks the initials text above the image, and loadPhoto clears that text
        // when a real photo is shown.
        photoFrame.addView(initialsView);

        // The SMS icon at the end of the student's phone row. With neither messaging-app flag set,
        // it sends an ACTION_SENDTO smsto: intent with digits only, limited to the default SMS
        // package when one is known; otherwise it opens the SMS/WhatsApp menu with the raw number.
        final ImageView phoneSmsButton = new ImageView(this);
        phoneSmsButton.setImageResource(2131231100);
        phoneSmsButton.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        phoneSmsButton.setPadding(spinSpacing, spinSpacing, spinSpacing, spinSpacing);
        phoneSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
                    smsIntent.putExtra("address", phone);
                    smsIntent.setData(Uri.parse("smsto:" + phone.replaceAll("[\\D]", "")));
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                } else {
                    showSmsMenu(phoneSmsButton, phone);
                }
            }
        });

        ImageView emailRowIcon = new ImageView(this);
        emailRowIcon.setImageResource(2131231054);
        emailRowIcon.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        emailRowIcon.setPadding(padding, padding, padding * 4, padding);

        ImageView phoneRowIcon = new ImageView(this);
        phoneRowIcon.setImageResource(2131231087);
        phoneRowIcon.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        phoneRowIcon.setPadding(padding, padding, padding * 4, padding);

        // Name / subtitle card
        LinearLayout contactNameD = new LinearLayout(this);
        contactNameD.setOrientation(LinearLayout.VERTICAL);
        contactNameD.setGravity(Gravity.CENTER);
        contactNameD.setPadding(0, padding * 3, 0, 0);
        // contactPadding equals padding (5 dp) and indents names and values.
        int contactPadding = (int) (5 * scale);
        contactNameD.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        nameCard = new LinearLayout(this);
        nameCard.setOrientation(LinearLayout.VERTICAL);
        nameCard.setGravity(Gravity.CENTER);
        // The name card is 280 dp wide, and its background is the selectable-item resource
        // resolved above.
        nameCard.setLayoutParams(new LinearLayout.LayoutParams((int) (scale * 280), ViewGroup.LayoutParams.WRAP_CONTENT));
        nameCard.setBackgroundResource(outValue.resourceId);
        // Only classView makes the name tappable, because the picker lists GlobalVar.termList, the
        // list that classView indexes.
        if (mode.equals("classView")) {
            nameCard.setClickable(true);
            nameCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectStudentPopup(nameView);
                }
            });
        } else {
            nameCard.setClickable(false);
        }
        contactNameD.addView(nameCard);

        nameView = new TextView(this);
        nameView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 10);
        // In classView, the name uses the same colour resource as the action icons; otherwise it
        // uses the plain text colour.
        if (mode.equals("classView")) {
            nameView.setTextColor(ContextCompat.getColor(this, 2131099760));
        } else {
            nameView.setTextColor(ContextCompat.getColor(this, 2131099767));
        }
        nameView.setPadding(contactPadding, 0, contactPadding, 0);
        nameView.setSingleLine(false);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        // The subtitle shows the preferred name 4 dp above the base size, with 15 dp of bottom
        // padding below it.
        subtitleView = new TextView(this);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 4);
        subtitleView.setTextColor(ContextCompat.getColor(this, 2131099768));
        subtitleView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        subtitleView.setPadding(contactPadding, 0, contactPadding, contactPadding * 3);
        nameCard.addView(nameView);
        nameCard.addView(subtitleView);

        LinearLayout photoNameColumn = new LinearLayout(this);
        photoNameColumn.setOrientation(LinearLayout.VERTICAL);
        photoNameColumn.setGravity(Gravity.CENTER);
        photoNameColumn.addView(photoFrame);
        photoNameColumn.addView(contactNameD);
        photoColumn.addView(photoNameColumn);

        birthdayLabelView = new TextView(this);
        birthdayLabelView.setWidth(labelCell);
        birthdayLabelView.setText(getString(2131886408));
        // setTextSize with a bare float uses sp units, unlike the COMPLEX_UNIT_DIP calls used
        // elsewhere.
        birthdayLabelView.setTextSize(textSizeBase);
        birthdayLabelView.setTextColor(ContextCompat.getColor(this, 2131099767));
        // The label is headerHeight tall with bottom gravity, so its text sits directly above the
        // value view that follows it in the card.
        birthdayLabelView.setHeight(headerHeight);
        birthdayLabelView.setPadding(contactPadding, 0, 0, 0);
        birthdayLabelView.setGravity(Gravity.BOTTOM);

        birthdayView = new TextView(this);
        birthdayView.setTextSize(textSizeBase + 4);
        birthdayView.setTextColor(ContextCompat.getColor(this, 2131099767));
        birthdayView.setWidth(valueCell);
        birthdayView.setPadding(contactPadding + padding, 0, 0, padding * 2);

        // Student phone row
        phoneRow = new LinearLayout(this);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);
        phoneRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        phoneRow.setPadding(0, padding, 0, padding);
        phoneRow.setGravity(Gravity.CENTER_VERTICAL);

        phoneView = new TextView(this);
        phoneView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        phoneView.setWidth(valueCell);
        phoneView.setHeight(rowHeight);
        phoneView.setGravity(Gravity.CENTER_VERTICAL);
        phoneView.setTextColor(ContextCompat.getColor(this, 2131099767));
        phoneView.setPadding(contactPadding, 0, 0, 0);
        // With neither messaging-app flag set, tapping the number opens the confirmation dialog;
        // with either flag, it opens the call/WhatsApp popup. Both receive digits only.
        phoneView.setClickable(true);
        phoneView.setBackgroundResource(outValue.resourceId);
        phoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    showPhoneChoiceDialog(firstName + " " + lastName, phone.replaceAll("[\\D]", ""), phoneView);
                } else {
                    showCallMessageMenu(v, phone.replaceAll("[\\D]", ""));
                }
            }
        });
        phoneRow.addView(phoneRowIcon);
        phoneRow.addView(phoneView);
        phoneRow.addView(phoneSmsButton);

        // Student email row
        emailRow = new LinearLayout(this);
        emailRow.setOrientation(LinearLayout.HORIZONTAL);
        emailRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emailRow.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        emailRow.setBackgroundResource(outValue.resourceId);
        emailRow.setPadding(0, padding, 0, padding);
        // The whole row opens the email chooser, and rebuildLayout adds the row only when email is
        // non-empty.
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmail(ViewStudentTablet.this, firstName + " " + lastName, email);
            }
        });
        emailView = new TextView(this);
        emailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        emailView.setHeight(rowHeight);
        emailView.setTextColor(ContextCompat.getColor(this, 2131099767));
        emailView.setSingleLine(true);
        emailView.setPadding(contactPadding, 0, 0, 0);
        emailView.setGravity(Gravity.START);
        emailView.setClickable(true);
        emailRow.addView(emailRowIcon);
        emailRow.addView(emailView);

        // Student map row
        mapRow = new LinearLayout(this);
        mapRow.setOrientation(LinearLayout.HORIZONTAL);
        mapRow.setGravity(Gravity.CENTER_VERTICAL);
        mapRow.setClickable(true);
        mapRow.setBackgroundResource(outValue.resourceId);

        mapAddressView = new TextView(this);
        // The address fits up to two lines within two row heights.
        mapAddressView.setMaxLines(2);
        mapAddressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        mapAddressView.setTextColor(ContextCompat.getColor(this, 2131099767));
        mapAddressView.setWidth(valueCell);
        mapAddressView.setHeight(rowHeight * 2);
        mapAddressView.setGravity(Gravity.CENTER_VERTICAL);
        mapAddressView.setPadding(contactPadding, 0, 0, 0);

        ImageView mapRowIcon = new ImageView(this);
        mapRowIcon.setImageResource(2131231061);
        mapRowIcon.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        mapRowIcon.setPadding(padding, padding, padding * 4, padding);

        // rebuildLayout attaches this row only when mapQuery is non-empty, so the geo: query it
        // sends always has content.
        mapRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent mq = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(mapQuery)));
                    startActivity(mq);
                } catch (Exception ex) {
                }
            }
        });
        mapRow.addView(mapRowIcon);
        mapRow.addView(mapAddressView);

        customLabel1View = new TextView(this);
        customLabel1View.setWidth(labelCell);
        customLabel1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        customLabel1View.setPadding(contactPadding, 0, 0, 0);
        customLabel1View.setTextColor(ContextCompat.getColor(this, 2131099767));
        customLabel1View.setGravity(Gravity.BOTTOM);

        // Custom values are single-line, 4 dp above the base size, and indented by contactPadding
        // + padding (10 dp) so they sit under their labels.
        customValue1View = new TextView(this);
        customValue1View.setSingleLine(true);
        customValue1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 4);
        customValue1View.setTextColor(ContextCompat.getColor(this, 2131099768));
        customValue1View.setGravity(Gravity.CENTER_VERTICAL);
        customValue1View.setPadding(contactPadding + padding, 0, 0, padding * 2);

        customLabel2View = new TextView(this);
        customLabel2View.setWidth(labelCell);
        customLabel2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        customLabel2View.setPadding(contactPadding, 0, 0, 0);
        customLabel2View.setTextColor(ContextCompat.getColor(this, 2131099767));
        customLabel2View.setGravity(Gravity.BOTTOM);

        customValue2View = new TextView(this);
        customValue2View.setSingleLine(true);
        customValue2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 4);
        customValue2View.setTextColor(ContextCompat.getColor(this, 2131099768));
        customValue2View.setGravity(Gravity.CENTER_VERTICAL);
        customValue2View.setPadding(contactPadding + padding, 0, 0, padding * 2);

        addressLabelView = new TextView(this);
        addressLabelView.setWidth(labelCell);
        addressLabelView.setText(getString(2131886121));
        addressLabelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        addressLabelView.setPadding(contactPadding, 0, 0, 0);
        addressLabelView.setTextColor(ContextCompat.getColor(this, 2131099767));
        addressLabelView.setGravity(Gravity.BOTTOM);

        addressView = new TextView(this);
        addressView.setTextColor(ContextCompat.getColor(this, 2131099768));
        // The address width is half of 90 % of the window below 900 dp and a third of the window
        // above, so long addresses wrap.
        addressView.setWidth(addressWidth);
        addressView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 4);
        addressView.setPadding(padding + contactPadding, 0, 0, 0);

        // Spacers between the cards
        spacerTop = new TextView(this);
        // A single space at 10 dp gives each spacer the height of one 10 dp text line; its width
        // is labelCell.
        spacerTop.setText(" ");
        spacerTop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        spacerTop.setWidth(labelCell);
        spacerDetails = new TextView(this);
        spacerDetails.setText(" ");
        spacerDetails.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        spacerDetails.setWidth(labelCell);
        spacerContact1 = new TextView(this);
        spacerContact1.setText(" ");
        spacerContact1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        spacerContact1.setWidth(labelCell);
        spacerContact2 = new TextView(this);
        spacerContact2.setText(" ");
        spacerContact2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        spacerContact2.setWidth(labelCell);
        spacerBottom = new TextView(this);
        spacerBottom.setText(" ");
        spacerBottom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        spacerBottom.setWidth(labelCell);

        // The SMS icons in the contact phone rows send plain text to the default SMS app, with the
        // raw number in "address", when neither flag is set; otherwise they open showSmsMenu with
        // the raw number.
        final ImageView contact1Phone1SmsButton = new ImageView(this);
        contact1Phone1SmsButton.setImageResource(2131231100);
        contact1Phone1SmsButton.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        contact1Phone1SmsButton.setPadding(padding, padding, padding * 4, padding);
        contact1Phone1SmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", contact1Phone1);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                } else {
                    showSmsMenu(contact1Phone1SmsButton, contact1Phone1);
                }
            }
        });

        ImageView contact1Phone1Icon = new ImageView(this);
        contact1Phone1Icon.setImageResource(2131231087);
        contact1Phone1Icon.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        contact1Phone1Icon.setPadding(padding, padding, padding * 4, padding);

        ImageView contact1Phone2Icon = new ImageView(this);
        // The second-phone rows use a different icon resource, and no grey filter is applied to
        // it.
        contact1Phone2Icon.setImageResource(2131230850);
        contact1Phone2Icon.setPadding(padding, padding, padding * 4, padding);

        final ImageView contact1Phone2SmsButton = new ImageView(this);
        contact1Phone2SmsButton.setImageResource(2131231100);
        contact1Phone2SmsButton.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        contact1Phone2SmsButton.setPadding(padding, padding, padding * 4, padding);
        contact1Phone2SmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", contact1Phone2);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                } else {
                    showSmsMenu(contact1Phone2SmsButton, contact1Phone2);
                }
            }
        });

        ImageView contact1EmailIconView = new ImageView(this);
        contact1EmailIconView.setImageResource(2131231054);
        contact1EmailIconView.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        contact1EmailIconView.setPadding(padding, padding, padding * 4, padding);

        // Contact 1 header row
        contact1HeaderRow = new LinearLayout(this);
        contact1HeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        contact1HeaderRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));

        contact1HeaderView = new TextView(this);
        // The heading width is the value width plus 50 dp.
        contact1HeaderView.setWidth(headerWidth);
        contact1HeaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 4);
        contact1HeaderView.setTextColor(ContextCompat.getColor(this, 2131099768));
        contact1HeaderView.setTypeface(null, Typeface.BOLD);
        contact1HeaderView.setGravity(Gravity.CENTER);
        contact1HeaderView.setHeight(headerHeight * 2);
        contact1HeaderView.setGravity(Gravity.START);
        contact1HeaderRow.addView(contact1HeaderView);

        // Contact 1 first phone row
        contact1Phone1Row = new LinearLayout(this);
        contact1Phone1Row.setOrientation(LinearLayout.HORIZONTAL);
        contact1Phone1Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

        contact1Phone1View = new TextView(this);
        contact1Phone1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        contact1Phone1View.setTextColor(ContextCompat.getColor(this, 2131099767));
        contact1Phone1View.setWidth(phoneNumberWidth);
        contact1Phone1View.setHeight(rowHeight);
        contact1Phone1View.setPadding(contactPadding, 0, 0, 0);
        contact1Phone1View.setClickable(true);
        contact1Phone1View.setBackgroundResource(outValue.resourceId);
        // Same tap rules as the student's phone: the dialog with neither flag, the popup with
        // either, and digits only in both cases.
        contact1Phone1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    showPhoneChoiceDialog(contact1Name, contact1Phone1.replaceAll("[\\D]", ""), contact1Phone2View);
                } else {
                    showCallMessageMenu(v, contact1Phone1.replaceAll("[\\D]", ""));
                }
            }
        });

        TextView contact1Phone1Type = new TextView(this);
        contact1Phone1Type.setWidth(phoneTypeWidth);
        // Phone type labels are a string resource prefixed with two spaces; the phone 1 and phone
        // 2 rows use different resources.
        contact1Phone1Type.setText("  " + getString(2131887056));
        contact1Phone1Type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        contact1Phone1Type.setTextColor(ContextCompat.getColor(this, 2131099768));

        contact1Phone1Row.addView(contact1Phone1Icon);
        contact1Phone1Row.addView(contact1Phone1View);
        contact1Phone1Row.addView(contact1Phone1Type);
        contact1Phone1Row.addView(contact1Phone1SmsButton);

        // Contact 1 second phone row
        contact1Phone2Row = new LinearLayout(this);
        contact1Phone2Row.setOrientation(LinearLayout.HORIZONTAL);
        contact1Phone2Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

        contact1Phone2View = new TextView(this);
        contact1Phone2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        contact1Phone2View.setTextColor(ContextCompat.getColor(this, 2131099767));
        contact1Phone2View.setWidth(phoneNumberWidth);
        contact1Phone2View.setHeight(rowHeight);
        contact1Phone2View.setPadding(contactPadding, 0, 0, 0);
        contact1Phone2View.setClickable(true);
        contact1Phone2View.setBackgroundResource(outValue.resourceId);
        contact1Phone2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    showPhoneChoiceDialog(contact1Name, contact1Phone2.replaceAll("[\\D]", ""), contact1Phone2View);
                } else {
                    showCallMessageMenu(v, contact1Phone2.replaceAll("[\\D]", ""));
                }
            }
        });

        TextView contact1Phone2Type = new TextView(this);
        contact1Phone2Type.setWidth(phoneTypeWidth);
        contact1Phone2Type.setText("  " + getString(2131886145));
        contact1Phone2Type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        contact1Phone2Type.setTextColor(ContextCompat.getColor(this, 2131099768));

        contact1Phone2Row.addView(contact1Phone2Icon);
        contact1Phone2Row.addView(contact1Phone2View);
        contact1Phone2Row.addView(contact1Phone2Type);
        contact1Phone2Row.addView(contact1Phone2SmsButton);

        // Contact 1 email row
        contact1EmailRow = new LinearLayout(this);
        // contact1EmailRow keeps LinearLayout's default horizontal orientation, placing the icon
        // before the address; its click listener is set on the row.
        contact1EmailView = new TextView(this);
        contact1EmailView.setTextColor(ContextCompat.getColor(this, 2131099767));
        contact1EmailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        contact1EmailView.setWidth(emailWidth);
        contact1EmailView.setHeight(rowHeight);
        contact1EmailView.setPadding(contactPadding, 0, 0, 0);
        contact1EmailView.setGravity(Gravity.CENTER_VERTICAL);
        contact1EmailView.setClickable(true);
        contact1EmailView.setBackgroundResource(outValue.resourceId);
        contact1EmailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmail(ViewStudentTablet.this, contact1Name, contact1Email);
            }
        });
        contact1EmailRow.addView(contact1EmailIconView);
        contact1EmailRow.addView(contact1EmailView);

        // Contact 2 header row
        contact2HeaderRow = new LinearLayout(this);
        contact2HeaderRow.setOrientation(LinearLayout.HORIZONTAL);
        contact2HeaderRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));

        contact2HeaderView = new TextView(this);
        contact2HeaderView.setWidth(headerWidth);
        contact2HeaderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 4);
        contact2HeaderView.setTextColor(ContextCompat.getColor(this, 2131099768));
        contact2HeaderView.setTypeface(null, Typeface.BOLD);
        contact2HeaderView.setHeight(headerHeight * 2);
        contact2HeaderView.setGravity(Gravity.START);
        contact2HeaderRow.addView(contact2HeaderView);

        // Contact 2's SMS icons follow the same rules as contact 1's, each sending to its own
        // number.
        final ImageView contact2Phone1SmsButton = new ImageView(this);
        contact2Phone1SmsButton.setImageResource(2131231100);
        contact2Phone1SmsButton.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        contact2Phone1SmsButton.setPadding(padding, padding, padding * 4, padding);
        contact2Phone1SmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", contact2Phone1);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                } else {
                    showSmsMenu(contact2Phone1SmsButton, contact2Phone1);
                }
            }
        });

        final ImageView contact2Phone2SmsButton = new ImageView(this);
        contact2Phone2SmsButton.setImageResource(2131231100);
        contact2Phone2SmsButton.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        contact2Phone2SmsButton.setPadding(padding, padding, padding * 4, padding);
        contact2Phone2SmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    String myPackageName = Telephony.Sms.getDefaultSmsPackage(ViewStudentTablet.this);
                    Intent smsIntent = new Intent(Intent.ACTION_SEND);
                    smsIntent.putExtra("address", contact2Phone2);
                    smsIntent.setType("text/plain");
                    if (myPackageName != null) {
                        smsIntent.setPackage(myPackageName);
                    }
                    startActivity(smsIntent);
                } else {
                    showSmsMenu(contact2Phone2SmsButton, contact2Phone2);
                }
            }
        });

        // Contact 2 first phone row
        contact2Phone1Row = new LinearLayout(this);
        contact2Phone1Row.setOrientation(LinearLayout.HORIZONTAL);
        contact2Phone1Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView contact2Phone1Icon = new ImageView(this);
        contact2Phone1Icon.setImageResource(2131231087);
        contact2Phone1Icon.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        contact2Phone1Icon.setPadding(padding, padding, padding * 4, padding);

        contact2Phone1View = new TextView(this);
        contact2Phone1View.setTextColor(ContextCompat.getColor(this, 2131099767));
        contact2Phone1View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        contact2Phone1View.setWidth(phoneNumberWidth);
        contact2Phone1View.setHeight(rowHeight);
        contact2Phone1View.setPadding(contactPadding, 0, 0, 0);
        contact2Phone1View.setClickable(true);
        contact2Phone1View.setBackgroundResource(outValue.resourceId);
        // Same tap rules for contact 2's two numbers, each passed as digits only.
        contact2Phone1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    showPhoneChoiceDialog(contact2Name, contact2Phone1.replaceAll("[\\D]", ""), contact1Phone2View);
                } else {
                    showCallMessageMenu(v, contact2Phone1.replaceAll("[\\D]", ""));
                }
            }
        });

        TextView contact2Phone1Type = new TextView(this);
        contact2Phone1Type.setWidth(phoneTypeWidth);
        contact2Phone1Type.setText("  " + getString(2131887056));
        contact2Phone1Type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        contact2Phone1Type.setTextColor(ContextCompat.getColor(this, 2131099768));

        contact2Phone1Row.addView(contact2Phone1Icon);
        contact2Phone1Row.addView(contact2Phone1View);
        contact2Phone1Row.addView(contact2Phone1Type);
        contact2Phone1Row.addView(contact2Phone1SmsButton);

        // Contact 2 second phone row
        contact2Phone2Row = new LinearLayout(this);
        contact2Phone2Row.setOrientation(LinearLayout.HORIZONTAL);
        contact2Phone2Row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));

        ImageView contact2Phone2Icon = new ImageView(this);
        contact2Phone2Icon.setImageResource(2131230850);
        contact2Phone2Icon.setPadding(padding, padding, padding * 4, padding);

        contact2Phone2View = new TextView(this);
        contact2Phone2View.setTextColor(ContextCompat.getColor(this, 2131099767));
        contact2Phone2View.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        contact2Phone2View.setWidth(phoneNumberWidth);
        contact2Phone2View.setHeight(rowHeight);
        contact2Phone2View.setPadding(contactPadding, 0, 0, 0);
        contact2Phone2View.setClickable(true);
        contact2Phone2View.setBackgroundResource(outValue.resourceId);
        contact2Phone2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!hasWhatsApp && !hasWhatsAppBusiness) {
                    showPhoneChoiceDialog(contact2Name, contact2Phone2.replaceAll("[\\D]", ""), contact1Phone2View);
                } else {
                    showCallMessageMenu(v, contact2Phone2.replaceAll("[\\D]", ""));
                }
            }
        });

        TextView contact2Phone2Type = new TextView(this);
        contact2Phone2Type.setWidth(phoneTypeWidth);
        contact2Phone2Type.setText("  " + getString(2131886145));
        contact2Phone2Type.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase);
        contact2Phone2Type.setTextColor(ContextCompat.getColor(this, 2131099768));

        contact2Phone2Row.addView(contact2Phone2Icon);
        contact2Phone2Row.addView(contact2Phone2View);
        contact2Phone2Row.addView(contact2Phone2Type);
        contact2Phone2Row.addView(contact2Phone2SmsButton);

        // Contact 2 email row
        contact2EmailRow = new LinearLayout(this);
        ImageView contact2EmailIconView = new ImageView(this);
        contact2EmailIconView.setImageResource(2131231054);
        contact2EmailIconView.setColorFilter(iconGray, PorterDuff.Mode.MULTIPLY);
        contact2EmailIconView.setPadding(padding, padding, padding * 4, padding);

        contact2EmailView = new TextView(this);
        contact2EmailView.setTextColor(ContextCompat.getColor(this, 2131099767));
        contact2EmailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeBase + 2);
        contact2EmailView.setWidth(emailWidth);
        contact2EmailView.setHeight(rowHeight);
        contact2EmailView.setPadding(contactPadding, 0, 0, 0);
        contact2EmailView.setGravity(Gravity.CENTER_VERTICAL);
        contact2EmailView.setClickable(true);
        contact2EmailView.setBackgroundResource(outValue.resourceId);
        // Contact 2's email row opens the chooser addressed to contact2Email, titled with
        // contact2Name.
        contact2EmailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmail(ViewStudentTablet.this, contact2Name, contact2Email);
            }
        });
        contact2EmailRow.addView(contact2EmailIconView);
        contact2EmailRow.addView(contact2EmailView);

        // Edit button in the bottom right corner
        LinearLayout fabRow = new LinearLayout(this);
        fabRow.setOrientation(LinearLayout.HORIZONTAL);
        fabRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (screenWidthDp > 720) {
            fabRow.setPadding(padding, padding, padding * 5, padding * 6);
        } else {
            fabRow.setPadding(padding, padding, padding * 3, padding);
        }
        fabRow.setClipChildren(false);
        fabRow.setClipToPadding(false);

        // Opens EditStudent for this record by key, with newStudent false and request code 1000;
        // onActivityResult reloads the screen on RESULT_OK.
        ExtendedFloatingActionButton editButton = new ExtendedFloatingActionButton(this);
        Drawable editIcon = getDrawable(2131231053);
        editButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099744)));
        editIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        editButton.setTextColor(Color.WHITE);
        editButton.setIcon(editIcon);
        editButton.setText(getString(2131886497));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewStudentTablet.this, EditStudent.class);
                intent.putExtra("scale", scale);
                intent.putExtra("deviceType", deviceType);
                intent.putExtra("newStudent", false);
                intent.putExtra("sKey", studentKey);
                startActivityForResult(intent, 1000);
            }
        });
        // The inset listener adds the navigation bar height as a bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(fabRow, (v, insets) -> applyBottomInset(v, insets));
        fabRow.addView(editButton);

        LinearLayout fabRowHolder = new LinearLayout(this);
        fabRowHolder.setOrientation(LinearLayout.HORIZONTAL);
        fabRowHolder.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        fabRowHolder.addView(fabRow);

        LinearLayout fabColumn = new LinearLayout(this);
        fabColumn.setOrientation(LinearLayout.VERTICAL);
        fabColumn.setGravity(Gravity.END | Gravity.BOTTOM);
        fabColumn.setClipToPadding(false);
        fabColumn.setClipChildren(false);
        fabColumn.addView(fabRowHolder);

        // The FrameLayout draws fabColumn over rootColumn, so the edit button floats above the
        // scrolling content at the bottom right.
        FrameLayout rootFrame = new FrameLayout(this);
        rootFrame.addView(rootColumn);
        rootFrame.addView(fabColumn);

        // The action rows must exist before onResume calls rebuildLayout and updateButtonStates,
        // which attach and tint them.
        buildCardBottomButtons();
        setContentView(rootFrame);
        // Keeps the soft keyboard hidden on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        nameView.setText(firstName + " " + lastName);
        // The photo fade is attached only below 900 dp. Between 801 and 899 dp the wide layout is
        // in use, so it listens to contentScrollView; at 800 dp and below it listens to
        // innerScrollView.
        if (screenWidthDp < 900) {
            (screenWidthDp > 800 ? contentScrollView : innerScrollView).getViewTreeObserver().addOnScrollChangedListener(new ScrollFadeListener());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu must contain the two item ids that onPrepareOptionsMenu looks up.
        getMenuInflater().inflate(2131623977, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up finishes the activity; the help item shows the overlay unless one is already up; the
        // share item sends the summary text. The super call runs for every item.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == 2131296298) {
            if (!helpOverlayShown) {
                showHelpOverlay();
            }
        } else if (itemId == 2131296336) {
            shareContact();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both icons are tinted by MULTIPLY with the text colour resource each time the menu is
        // prepared; findItem returns null for an id the menu lacks.
        MenuItem helpAction = menu.findItem(2131296298);
        MenuItem shareAction = menu.findItem(2131296336);
        helpAction.getIcon().setColorFilter(ContextCompat.getColor(this, 2131099767), PorterDuff.Mode.MULTIPLY);
        shareAction.getIcon().setColorFilter(ContextCompat.getColor(this, 2131099767), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores only the index and re-derives the key from the current mode, which onCreate has
        // already set from the Intent. Android calls this after onStart and before onResume, so
        // onResume loads the record again right afterwards.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            studentIndex = savedInstanceState.getInt("selectedStudent");
            studentKey = mode.equals("classView") ? GlobalVar.termList.get(studentIndex).id : GlobalVar.gradeList.get(studentIndex).id;
            loadStudent();
            rebuildLayout();
            updateButtonStates();
            invalidateOptionsMenu();
            nameView.setText(firstName + " " + lastName);
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume; this is also the first load after onCreate, and it brings in
        // edits made on other screens.
        super.onResume();
        loadStudent();
        rebuildLayout();
        updateButtonStates();
        nameView.setText(firstName + " " + lastName);
        subtitleView.setText(nickname);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the index is saved. Mode and the other extras come from the Intent again, and the
        // key is recomputed on restore.
        savedInstanceState.putInt("selectedStudent", studentIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The titles are the class settings' custom field titles. This runs on every start, so a
        // title renamed in EditStudent shows without recreating the screen.
        customTitles[0] = GlobalVar.currentClass.custom1Title;
        customTitles[1] = GlobalVar.currentClass.custom2Title;
        // The labels are set here rather than in loadStudent, so a student change through the
        // picker keeps the current titles.
        customLabel1View.setText(customTitles[0]);
        customLabel2View.setText(customTitles[1]);
    }

    /**
     * Lists every entry of GlobalVar.termList by first and last name, with each item id equal to
     * its position, so the chosen id is used directly as studentIndex. Picking an entry reloads
     * the record, layout, buttons and menu, then sets the name and preferred name from that list
     * entry.
     */
    public void selectStudentPopup(View anchor) {
        PopupMenu pum = new PopupMenu(this, anchor);
        for (int xi = 0; xi < GlobalVar.termList.size(); xi++) {
            pum.getMenu().add(0, xi, 0, GlobalVar.termList.get(xi).firstName + " " + GlobalVar.termList.get(xi).lastName);
        }
        pum.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                studentIndex = item.getItemId();
                studentKey = GlobalVar.termList.get(studentIndex).id;
                loadStudent();
                rebuildLayout();
                updateButtonStates();
                invalidateOptionsMenu();
                nameView.setText(GlobalVar.termList.get(studentIndex).firstName + " " + GlobalVar.termList.get(studentIndex).lastName);
                subtitleView.setText(GlobalVar.termList.get(studentIndex).preferredName);
                return true;
            }
        });
        pum.show();
    }

    // Moves and fades the photo while the content scrolls
    public class ScrollFadeListener implements ViewTreeObserver.OnScrollChangedListener {
        /**
         * Captured when the listener is constructed at the end of onCreate, after photoHeight is
         * set; later changes to photoHeight do not reach it.
         */
        public int maxScroll = photoHeight;

        @Override
        public void onScrollChanged() {
            // The scroll offset is clamped to 0..maxScroll; the photo moves down by half of it and
            // fades linearly. With maxScroll 240 px, scrolling 120 px gives a 60 px shift and
            // alpha 0.5, and 240 px or more makes it fully transparent. scrollY / 2 is integer
            // division, so 121 gives 60.
            int scrollY = Math.min(Math.max((screenWidthDp > 800 ? contentScrollView : innerScrollView).getScrollY(), 0), maxScroll);
            photoView.setTranslationY(scrollY / 2);
            float fraction = (float) scrollY / maxScroll;
            photoView.setAlpha(1.0f - fraction);
        }
    }
}
