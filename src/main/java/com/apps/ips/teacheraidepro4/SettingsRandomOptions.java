/*
 * Builds a settings screen entirely in code, with on/off rows for several random-call options and
 * a row that opens the system text-to-speech settings. onCreate reads the launch extras and the
 * stored "UserDB" preferences, sizes text and padding from the device type and screen, and then
 * assembles toolbar, scroll view and rows into one view tree. Each switch starts from its stored
 * value, and every change is written straight back to the same preference key with a synchronous
 * commit. Tapping a whole row just flips its switch, so row taps and switch taps share one save
 * path.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseActivity;
import androidx.core.graphics.Insets;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * SettingsRandomOptions screen has various options for the random option.
 */
public class SettingsRandomOptions extends BaseActivity
{
	public SwitchCompat randomVoiceCheckBox;
	public SwitchCompat callOneTimeCheckBox;
	public SwitchCompat showHandsCheckBox;
	public SwitchCompat speakFirstNameCheckBox;
	public boolean randomVoiceEnabled;
	public boolean callOneTime;
	public boolean showHands;
	public boolean speakFirstNameOnly;
	/**
	 * Opened once in onCreate; the single editor is reused by every switch listener, and each
	 * listener commits immediately rather than batching.
	 */
	public SharedPreferences preferences;
	public SharedPreferences.Editor preferencesEditor;
	/**
	 * Zero is the value of Context.MODE_PRIVATE, so the preference file is private to the app.
	 */
	public int sharedPrefsMode = 0;
	public float scale;
	public Display display;
	public int screenWidth;
	public int screenHeight;
	public int fontSize;
	public int textSize;
	public String deviceType;
	public TextView summaryView;
	
	public int padding;
	public String market;

	/**
	 * Pushes the toolbar below the status bar by setting its top margin to the system-bar top
	 * inset. It then returns CONSUMED so the insets are not passed on to other views. The cast
	 * works because the toolbar sits in a LinearLayout, whose layout params extend
	 * MarginLayoutParams. The two log lines only record the top and navigation-bar bottom insets.
	 */
	private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
		Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		Log.e("TAP4",""+(barInsets.top));
		Log.e("TAP4",""+(insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom));
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		mlp.topMargin = barInsets.top;
		v.setLayoutParams(mlp);
		return WindowInsetsCompat.CONSUMED;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int color = 0;

		android.util.TypedValue outValue = new TypedValue();
	    // Resolves the theme's touch-feedback drawable once; its resource id becomes the
	    // background of each clickable row.
	    getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

		preferences = getSharedPreferences("UserDB", sharedPrefsMode);
		preferencesEditor = preferences.edit();

		Intent i = getIntent();
		// The launching intent must carry extras with "scale" and a non-null "deviceType", since
		// deviceType is compared with equals throughout onCreate.
		Bundle bundle = i.getExtras();
		scale = bundle.getFloat("scale");
		deviceType = bundle.getString("deviceType");
		market = bundle.getString("market");


		// Defaults apply only when a key has never been saved: call-once, random voice and show
		// hands start on, and first-name-only starts off.
		callOneTime = preferences.getBoolean("callOneTime", true);
		speakFirstNameOnly = preferences.getBoolean("speakFirstNameOnly", false);
		randomVoiceEnabled = preferences.getBoolean("randomVoiceEnabled", true);
		showHands = preferences.getBoolean("showHands", true);

		// Converts 5 density units to pixels, for example 10 px when scale is 2.0.
		padding = (int) (5 * scale);

		// Only "ltablet" and "mtablet" may rotate; every other device type is locked to portrait.
		if( !deviceType.equals("ltablet") && !deviceType.equals("mtablet") )
		{
			// Phones and small tablets stay in portrait
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());

		// Only the text size differs between branches: 16 on large tablets and 14 otherwise.
		// Labels use textSize + 3 and switches textSize + 2.
		if( deviceType.equals("ltablet") )
		{
			fontSize = preferences.getInt("fontSize", 18);
			color = ContextCompat.getColor(this, R.color.dusty_orange_blue);
			textSize = 16;

		}
		else if( deviceType.equals("mtablet") )
		{
			fontSize = preferences.getInt("fontSize", 16);
			color = ContextCompat.getColor(this, R.color.dusty_orange_blue);
			textSize = 14;
		}
		else
		{
			fontSize = preferences.getInt("fontSize", 14);
			textSize = 14;
			color = ContextCompat.getColor(this, R.color.dusty_orange_blue);
		}

		Point size = new Point();
        display = getWindowManager().getDefaultDisplay();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

		int textWidth;

		// Fixed label width keeps the switches in one column. Phone at 1080 px wide gives 756 px.
		// An ltablet in portrait at 1200 px gives 720, an mtablet in portrait at 800 px gives 400,
		// and a tablet in landscape at 1920 px gives 576.
		if (deviceType.equals("phone") || (deviceType.equals("stablet")) )
		{
			textWidth = (int) (screenWidth * 0.7);
		}
		else
		{
			if( screenWidth < screenHeight )
			{
				if( deviceType.equals("ltablet") )
				{
					textWidth = (int) (screenWidth * 0.60);
				}
				else
				{
					textWidth = (int) (screenWidth * 0.50);
				}

			}
			else
			{
				textWidth = (int) (screenWidth * 0.30);
			}
		}


        LinearLayout parentLayout = new LinearLayout(this);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
		parentLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		parentLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.eco_brown_light));

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);


		// Side padding centres the rows on tablets. A portrait width of 1200 gives 120 px per
		// side; a landscape width of 1920 gives 480 px per side plus the small vertical padding.
		// Other device types get no padding.
		if( deviceType.equals("ltablet") || deviceType.equals("mtablet") )
		{
			if( screenWidth < screenHeight )
			{
				linearLayout.setPadding((screenWidth/10), 0, (screenWidth/10), 0);
			}
			else
			{
				linearLayout.setPadding((screenWidth/4), padding, (screenWidth/4), padding);
			}
		}


		Toolbar myToolbar = new Toolbar(this);

		// setSupportActionBar must run before the getSupportActionBar calls below, or they would
		// return null.
		setSupportActionBar(myToolbar);
		myToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.eco_brown_light));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.menu_random_options));
		// The inset listener fires when insets are dispatched, which happens after the toolbar is
		// attached in the addView below.
		ViewCompat.setOnApplyWindowInsetsListener(myToolbar, SettingsRandomOptions::applyTopInset);

		parentLayout.addView(myToolbar);


        // Change status bar icons to dark and the status bar color.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Dark status-bar icons are requested only in day mode. The flag is OR-ed into the current
        // visibility so existing flags are kept.
        if( currentNightMode == Configuration.UI_MODE_NIGHT_NO)
		{
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.eco_brown_light));



		/////////////// --- Start work on the ScrollView -------

		ScrollView sv = new ScrollView(this);
		// Keeps the scrollbar visible so users can see the list scrolls.
		sv.setScrollbarFadingEnabled(false);

		ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
				);

		sv.setLayoutParams(svParams);


		/////////////// --- Start work on the elements -------

		sv.setFillViewport(true);

		// Same value as padding. Rows use 3x on the left, 2x top and bottom and 1x on the right,
		// for example 30/20/10 px at scale 2.0.
		int pad = (int)(5 * scale);
		TextView text1;

		// 1st - random voice
		LinearLayout randomVoiceLayout = new LinearLayout(this);
		randomVoiceLayout.setOrientation(LinearLayout.HORIZONTAL);
		randomVoiceLayout.setGravity(Gravity.CENTER_VERTICAL);
		randomVoiceLayout.setPadding(pad * 3, pad * 2, pad, pad * 2);
		randomVoiceLayout.setClickable(true);
		randomVoiceLayout.setBackgroundResource(outValue.resourceId);
		// Flipping the switch here fires its checked-change listener, which saves the preference,
		// so row taps are persisted the same way as direct switch taps.
		randomVoiceLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( randomVoiceCheckBox.isChecked() )
				{
					randomVoiceCheckBox.setChecked(false);
				}
				else
				{
					randomVoiceCheckBox.setChecked(true);
				}
			}
		});

		text1 = new TextView(this);
		text1.setText(getString(R.string.random_voice) );
		text1.setTextSize(textSize +3);
		text1.setTextColor(color);
		text1.setWidth(textWidth);

		randomVoiceCheckBox = new SwitchCompat(this);
		// The initial state is set before the listener is attached, so building the screen neither
		// rewrites the preference nor shows any dialog.
		randomVoiceCheckBox.setChecked(randomVoiceEnabled);
		randomVoiceCheckBox.setTextSize(textSize +2);
		randomVoiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if( isChecked )
				{
					randomVoiceEnabled = true;
				}
				else
				{
					randomVoiceEnabled = false;
				}

				preferencesEditor.putBoolean("randomVoiceEnabled", randomVoiceEnabled);
				// commit writes synchronously, so the value is on disk before the handler returns.
				preferencesEditor.commit();
			}
		});

		randomVoiceLayout.addView(text1);
		randomVoiceLayout.addView(randomVoiceCheckBox);

		///////////////////
		// 2nd - call students once only
		LinearLayout callOneTimeLayout = new LinearLayout(this);
		callOneTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
		callOneTimeLayout.setGravity(Gravity.CENTER_VERTICAL);
		callOneTimeLayout.setPadding(pad * 3, pad * 2, pad, pad * 2);
		callOneTimeLayout.setClickable(true);
		callOneTimeLayout.setBackgroundResource(outValue.resourceId);
		callOneTimeLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( callOneTimeCheckBox.isChecked() )
				{
					callOneTimeCheckBox.setChecked(false);
				}
				else
				{
					callOneTimeCheckBox.setChecked(true);
				}
			}
		});

		text1 = new TextView(this);
		text1.setText(getString(R.string.call_one_time_only) );
		text1.setTextSize(textSize +3);
		text1.setTextColor(color);
		text1.setWidth(textWidth);

		callOneTimeCheckBox = new SwitchCompat(this);
		// Set before the listener exists; otherwise restoring a stored true value would pop the
		// alert every time the screen opens.
		callOneTimeCheckBox.setChecked(callOneTime);
		callOneTimeCheckBox.setTextSize(textSize +2);
		callOneTimeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Each toggle shows a blocking alert, with one string for the on state and another
				// for the off state, and then saves the value.
				if( isChecked )
				{
					callOneTime = true;
					showAlert(getString(R.string.title), getString(R.string.College));
				}
				else
				{
					callOneTime = false;
					showAlert(getString(R.string.title), getString(R.string.High_School));
				}

				preferencesEditor.putBoolean("callOneTime", callOneTime);
				preferencesEditor.commit();
			}
		});

		callOneTimeLayout.addView(text1);
		callOneTimeLayout.addView(callOneTimeCheckBox);



		///////////////////
		// 3rd - show hands

		LinearLayout showHandsLayout = new LinearLayout(this);
		showHandsLayout.setOrientation(LinearLayout.HORIZONTAL);
		showHandsLayout.setGravity(Gravity.CENTER_VERTICAL);
		showHandsLayout.setPadding(pad * 3, pad * 2, pad, pad * 2);
		showHandsLayout.setClickable(true);
		showHandsLayout.setBackgroundResource(outValue.resourceId);
		showHandsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( showHandsCheckBox.isChecked() )
				{
					showHandsCheckBox.setChecked(false);
				}
				else
				{
					showHandsCheckBox.setChecked(true);
				}
			}
		});

		text1 = new TextView(this);
		text1.setText(getString(R.string.show_hands) );
		text1.setTextSize(textSize +3);
		text1.setTextColor(color);
		text1.setWidth(textWidth);

		showHandsCheckBox = new SwitchCompat(this);
		showHandsCheckBox.setChecked(showHands);
		showHandsCheckBox.setTextSize(textSize +2);
		showHandsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if( isChecked )
				{
					showHands = true;
				}
				else
				{
					showHands = false;
				}

				preferencesEditor.putBoolean("showHands", showHands);
				preferencesEditor.commit();
			}
		});

		showHandsLayout.addView(text1);
		showHandsLayout.addView(showHandsCheckBox);

		///////////////////
		// 4th - text-to-speech engine settings
		LinearLayout layout3 = new LinearLayout(this);
		layout3.setOrientation(LinearLayout.HORIZONTAL);
		layout3.setGravity(Gravity.CENTER_VERTICAL);

		// A vertical text column holds the title and summary. Tapping anywhere in it opens the
		// same system screen as the gear icon beside it.
		LinearLayout errorSoundRight = new LinearLayout(this);
		errorSoundRight.setOrientation(LinearLayout.VERTICAL);
		errorSoundRight.setGravity(Gravity.CENTER_VERTICAL);
		errorSoundRight.setPadding(pad*3, pad*2, pad, pad*2);
		errorSoundRight.setClickable(true);
		errorSoundRight.setBackgroundResource(outValue.resourceId);
		errorSoundRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent ttsSettings = new Intent();
				// Uses the platform's text-to-speech settings action. NEW_TASK lets that settings
				// screen start in its own task.
				ttsSettings.setAction("com.android.settings.TTS_SETTINGS");
				ttsSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(ttsSettings);
			}
		});

		text1 = new TextView(this);
		text1.setText(getString(R.string.launch_tts_engine) );
		text1.setWidth(textWidth);
		text1.setTextSize(textSize +3);
		text1.setTextColor(color);

		summaryView = new TextView(this);
		summaryView.setText(getString(R.string.will_speak_random_name) );
		summaryView.setTextSize(textSize +2);
		summaryView.setTextColor(color);

		errorSoundRight.addView(text1);
		errorSoundRight.addView(summaryView);

		ImageView error_settings = new ImageView(this);
		error_settings.setImageResource(R.drawable.ic_settings_gear_outline);
		// MULTIPLY with black tints the gear's opaque pixels black while leaving transparent areas
		// clear.
		error_settings.setColorFilter(ContextCompat.getColor(this, R.color.black), PorterDuff.Mode.MULTIPLY);
		error_settings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent ttsSettings = new Intent();
				ttsSettings.setAction("com.android.settings.TTS_SETTINGS");
				ttsSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(ttsSettings);
			}
		});

		layout3.addView(errorSoundRight);
		layout3.addView(error_settings);

		///////////////////
		// 5th - speak first name only
		LinearLayout speakFirstNameLayout = new LinearLayout(this);
		speakFirstNameLayout.setOrientation(LinearLayout.HORIZONTAL);
		speakFirstNameLayout.setGravity(Gravity.CENTER_VERTICAL);
		speakFirstNameLayout.setPadding(pad*3, pad*2, pad, pad*2);
		speakFirstNameLayout.setClickable(true);
		speakFirstNameLayout.setBackgroundResource(outValue.resourceId);
		speakFirstNameLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if( speakFirstNameCheckBox.isChecked() )
				{
					speakFirstNameCheckBox.setChecked(false);
				}
				else
				{
					speakFirstNameCheckBox.setChecked(true);
				}
			}
		});

		text1 = new TextView(this);
		text1.setText(getString(R.string.speak_first_name_only) );
		text1.setTextSize(textSize +3);
		text1.setWidth(textWidth);
		text1.setTextColor(color);
		
		speakFirstNameCheckBox = new SwitchCompat(this);
		speakFirstNameCheckBox.setChecked(speakFirstNameOnly);
		speakFirstNameCheckBox.setTextSize(textSize +2);
		speakFirstNameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if( isChecked )
				{
					speakFirstNameOnly = true;
				}
				else 
				{
					speakFirstNameOnly = false;
				}
				
				preferencesEditor.putBoolean("speakFirstNameOnly", speakFirstNameOnly);
				preferencesEditor.commit();
			}
		});
		
		speakFirstNameCheckBox.setChecked(speakFirstNameOnly);
		
		speakFirstNameLayout.addView(text1);
		speakFirstNameLayout.addView(speakFirstNameCheckBox);
		
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		// Display order differs from build order: first-name-only is shown second and call-once
		// third.
		mainLayout.addView(randomVoiceLayout);
		mainLayout.addView(speakFirstNameLayout);
		mainLayout.addView(callOneTimeLayout);
		mainLayout.addView(showHandsLayout);
		// The text-to-speech row is left out only when Build.MANUFACTURER equals the single
		// excluded string; all other devices show it.
		if( !Build.MANUFACTURER.equals("Amazon") )
		{
			mainLayout.addView(layout3);
		}


		linearLayout.addView(mainLayout);

		// The nesting is parentLayout > scroll view > padded linearLayout > mainLayout, with the
		// toolbar above the scroll view so only the rows scroll.
		sv.addView(linearLayout);
		parentLayout.addView(sv);

		setContentView(parentLayout);

	}  // end onCreate()
	
	///////////////////Options Menu Method Start////////////////////////
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds the shared help menu items to the toolbar.
		getMenuInflater().inflate(R.menu.help_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		// The up arrow closes this screen. Settings need no save step here because each change was
		// already committed. Other items fall through to the superclass.
		switch (item.getItemId()) 
		{
	        case android.R.id.home:

              finish();

              break;     
	        
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows a dialog that can only be closed with its single OK button, because it is not
	 * cancelable by back press or outside taps.
	 */
	public void showAlert(String title, String message) 
	{
		// 1. Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		
		.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			// The handler is empty because the dialog dismisses itself when the button is pressed.
			public void onClick(DialogInterface dialog, int id) 
			{				
				// User dismissed the dialog
			}
			
		});
		
		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();
	}		
}  // end class
