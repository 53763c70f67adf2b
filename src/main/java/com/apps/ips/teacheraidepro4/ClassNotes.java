/*
 * Shows a class's dated notes as a scrolling list of cards and lets the user edit, copy, paste or
 * clear each note and export them all as a PDF. onCreate builds only the toolbar, the title and an
 * empty container, and onStart fills it by calling renderAttendance, which rebuilds every card
 * from GlobalVar.attendanceList. Each edit changes the record in that shared list, writes the same
 * text under the signed-in user's node in the Firebase database, then re-renders. exportPdf builds
 * an HTML table, lets an offscreen WebView lay it out, and hands the page to PdfExporter before
 * opening the file. Editing controls appear only when hasPurchase, hasSubscription or
 * GlobalVar.selectedClass >= 0 holds.
 */
package com.apps.ips.teacheraidepro4;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import models.Category;
import models.ClassDataHelper;
import models.ProductInfo;
import androidx.core.graphics.Insets;
import androidx.core.content.ContextCompat;
import base.BaseActivity;

public class ClassNotes extends BaseActivity {

	/**
	 * renderAttendance stores one icon per record by index. The array starts with 200 slots and
	 * is enlarged when the attendance list holds more entries.
	 */
	public ImageView[] deleteIcons = new ImageView[200];
	/**
	 * Parent of every note card inside the scroll view; renderAttendance empties it and refills it
	 * on each call.
	 */
	public LinearLayout attendanceContainer;
	public FirebaseDatabase database;
	public FirebaseAuth auth;

	public int textSize;
	public ScrollView scrollView;
	public int screenWidth, screenHeight,screenWidthDp;
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public int prefsMode = Context.MODE_PRIVATE;
	public int padding;
	public float scale;
	public int maxRows = 200;
	public TextView titleView;
	/**
	 * An empty copiedNote means nothing has been copied yet. It lasts only as long as this
	 * activity instance, and showNoteMenu offers paste and clear only when it is non-empty.
	 */
	public String copiedNote = "", market, deviceType;
	/**
	 * Both flags are read from the application object in onCreate, but onStart refreshes only
	 * hasSubscription. Either flag set removes the PDF watermark and unlocks the editing controls.
	 */
	public boolean hasPurchase = false, hasSubscription = false;

	public GlobalVar appState = GlobalVar.getInstance();

	/**
	 * Opens the class list only for users who have bought the app or subscribed. Anyone else gets
	 * a dialog whose positive button opens SettingsSubscription with the same scale, deviceType
	 * and market extras this screen was given.
	 */
	public View.OnClickListener classClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!hasSubscription && !hasPurchase) {
				AlertDialog.Builder
						builder = new AlertDialog.Builder(ClassNotes.this);
				builder.setTitle(getString(R.string.help_title))
						.setMessage(getString(R.string.need_subscription_message))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.view_pricing), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(ClassNotes.this, SettingsSubscription.class);
								intent.putExtra("scale", scale);
								intent.putExtra("deviceType", deviceType);
								intent.putExtra("market", market);
								startActivity(intent);
							}
						}).setNegativeButton(getString(R.string.no_button), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});

				builder.create().show();
			}
			else {
				showClassList(view);
			}
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		GlobalVar globalVariable = (GlobalVar) getApplicationContext();
		hasSubscription = globalVariable.isSubscribed();
		hasPurchase = globalVariable.isPurchased();
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

		prefs = getSharedPreferences("UserDB", prefsMode);
		prefsEditor = prefs.edit();

		database = FirebaseDatabase.getInstance();
		auth = FirebaseAuth.getInstance();

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry scale, market and deviceType. deviceType must be
		// non-null, because equals is called on it below.
		scale = extras.getFloat("scale");
		market = extras.getString("market");
		textSize = 13;
		deviceType = extras.getString("deviceType");
		// padding is 5dp converted to pixels; for example, scale 2.0 gives 10px. The card, title
		// and dialog insets are all multiples of it.
		padding = (int) (5*scale);
		// Only the device types ltablet and mtablet may rotate; every other type is locked to
		// portrait.
		if (!deviceType.equals("ltablet") &&  !deviceType.equals("mtablet")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
		//Get screen dimensions
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// Screen width in dp, used to choose between phone and wide layouts; for example, 1080px
		// at scale 2.75 gives 392dp.
		screenWidthDp = (int)(screenWidth / scale);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Pushes the toolbar below the status bar once window insets are known.
		ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));
		mainLayout.addView(toolbar);

		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
			getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

		final LinearLayout titleBar = new LinearLayout(this);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER);

		titleView = new TextView(this);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(18);

		titleView.setPadding(padding, padding, padding, padding);
		// Below 600dp the title takes 80% of the screen width; on wider screens it is capped at
		// 500dp.
		if (screenWidthDp < 600) {
			titleView.setWidth((int) (screenWidth * 0.8));
		} else {
			titleView.setWidth((int) (500 * scale));
		}
		titleView.setTextColor(ContextCompat.getColor(this, R.color.onColorPrimary));
		titleView.setBackgroundResource(outValue.resourceId);
		// Requires GlobalVar.classList to hold an entry at currentClass.selectedIndex, or this
		// call throws.
		titleView.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
		titleBar.addView(titleView);
		mainLayout.addView(titleBar);

		scrollView = new ScrollView(this);

		if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
			// Specific handling for ChromeOS
			scrollView.setVerticalScrollBarEnabled(false);
		}
		attendanceContainer = new LinearLayout(this);
		attendanceContainer.setOrientation(LinearLayout.VERTICAL);
		attendanceContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		// The container starts empty here; onStart fills it through renderAttendance.
		attendanceContainer.setPadding(padding*2, padding*3, padding*2, padding);		scrollView.addView(attendanceContainer);
		mainLayout.addView(scrollView);
		setContentView(mainLayout);
	}
	/**
	 * Sets the top margin of the view to the system-bar top inset and returns CONSUMED, so the
	 * insets are not passed on to other views. The cast works because the toolbar sits in a
	 * LinearLayout, whose layout params carry margins.
	 */
	private static WindowInsetsCompat
	applyTopInset(View view, WindowInsetsCompat insets) {

		Insets statusInsets =
				insets.getInsets(WindowInsetsCompat.Type.systemBars());

		Insets navInsets =
				insets.getInsets(WindowInsetsCompat.Type.navigationBars());
		Log.e("TAP4",""+statusInsets.top);
		Log.e("TAP4",""+navInsets.bottom);
		ViewGroup.MarginLayoutParams lp =
				(ViewGroup.MarginLayoutParams) view.getLayoutParams();

		lp.topMargin = statusInsets.top;
		view.setLayoutParams(lp);

		return WindowInsetsCompat.CONSUMED;


	}
	public boolean hasDocsApp;
	public boolean docsChecked;
	/**
	 * Sets hasDocsApp to true only if the package it looks up is installed; the lookup throws
	 * NameNotFoundException otherwise, which leaves the flag false.
	 */
	public void checkDocsApp() {
		docsChecked = false;
		hasDocsApp = false;
		try {
			getPackageManager().getApplicationInfo("com.google.android.apps.docs", 0);
			hasDocsApp = true;
		} catch (PackageManager.NameNotFoundException ignored) {}
	}
	/**
	 * Discards every current view and builds one card per attendance record, in list order, so
	 * that card i, deleteIcons[i] and attendanceList index i always refer to the same record.
	 */
	public void renderAttendance() {
		attendanceContainer.removeAllViews();
		// Enlarges the icon array to exactly the list size when 200 slots are not enough. Existing
		// icons need not be kept, because every icon is recreated below.
		if (deleteIcons.length < GlobalVar.attendanceList.size()) {
			deleteIcons = new ImageView[GlobalVar.attendanceList.size()];
		}
		LinearLayout.LayoutParams llParams;
		// Cards are 90% of the screen width (1080px gives 972px), or a fixed 550dp once the screen
		// is wider than 600dp.
		int cellWidth = screenWidth * 9/10;

		if (screenWidthDp > 600) {
			cellWidth = (int)(550*scale);
		}

		ClassDataHelper classDataHelper = new ClassDataHelper();
		for (int i = 0; i < GlobalVar.attendanceList.size(); i++) {

			final LinearLayout dateRow = new LinearLayout(this);

			llParams = new LinearLayout.LayoutParams(cellWidth,
					LinearLayout.LayoutParams.MATCH_PARENT);
			dateRow.setLayoutParams(llParams);
			dateRow.setBackgroundResource(R.drawable.rounded_card);
			Drawable background = dateRow.getBackground();
			background.setColorFilter(ContextCompat.getColor(this, R.color.cards), PorterDuff.Mode.MULTIPLY);


			dateRow.setElevation(5f);
			dateRow.setClipToPadding(false);
			dateRow.setOrientation(LinearLayout.VERTICAL);
			dateRow.setPadding(padding, padding, padding, padding);
			// Tapping a card opens the editor only when this condition holds; otherwise the card
			// is display-only.
			if (hasPurchase || hasSubscription || GlobalVar.selectedClass>=0) {
				final int rowIndex = i;
				dateRow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editNote(rowIndex);
					}
				});
			}
			TextView textView1 = new TextView(this);
			textView1.setTextColor(ContextCompat.getColor(this, R.color.onCards));

			textView1.setText(classDataHelper.formatWeekdayName(this, GlobalVar.attendanceList.get(i).date)
					+ ", " + classDataHelper.formatMonthName(this, GlobalVar.attendanceList.get(i).date)
					+ " " + classDataHelper.formatDayOfMonth(this, GlobalVar.attendanceList.get(i).date));
			textView1.setTextSize(textSize);
			textView1.setPadding(padding, padding, padding, 0);
			// Leaves 40dp of the header row free beside the date text for the icon.
			textView1.setWidth(cellWidth - (int) (40 * scale));

			final LinearLayout trashRow = new LinearLayout(this);
			trashRow.setOrientation(LinearLayout.HORIZONTAL);



			deleteIcons[i] = new ImageView(this);
			deleteIcons[i].setImageResource(R.drawable.ic_close_black_24dp);
			deleteIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.onSurface), PorterDuff.Mode.MULTIPLY);

			// Copies i into a final local so each listener keeps its own row index. The listener
			// reads deleteIcons[ii] when clicked, which is the icon that this render placed there.
			final int ii  = i;
			deleteIcons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNoteMenu(deleteIcons[ii],ii);
				}
			});
			trashRow.addView(textView1);
			// The icon is created for every row but attached only under the same condition as the
			// card click.
			if (hasPurchase || hasSubscription || GlobalVar.selectedClass>=0) {
				trashRow.addView(deleteIcons[i]);
			}
			TextView textView2 = new TextView(this);
			textView2.setTextColor(ContextCompat.getColor(this, R.color.onColorPrimary));
			textView2.setPadding(padding*2, padding, padding, padding);
			textView2.setTextSize(textSize+2);
			textView2.setText(GlobalVar.attendanceList.get(i).notes);
			dateRow.addView(trashRow);
			dateRow.addView(textView2);
			attendanceContainer.addView(dateRow);
			// An empty TextView added after each card works as a vertical gap between cards.
			TextView tv1 = new TextView(this);
			tv1.setText("");
			attendanceContainer.addView(tv1);
		}

		// With no records, a hint is shown in place of the cards.
		if (GlobalVar.attendanceList.size() == 0) {

			TextView textView2 = new TextView(this);

			textView2.setPadding(padding,padding,padding,padding);
			textView2.setText(getString (R.string.add_notes_hint));
			textView2.setTextColor(Color.rgb(60,60,60));
			attendanceContainer.addView(textView2);
		}
	}

	/**
	 * index must be valid in GlobalVar.attendanceList. The record's date is used as epoch
	 * milliseconds for the dialog title, giving a title like "Tue, Mar 5" in the default locale.
	 */
	public void editNote(final int index) {
		DateFormat sdf = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
		Date resultdate = new Date( GlobalVar.attendanceList.get(index).date );

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sdf.format(resultdate));
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setPadding(padding*2,padding,padding*2,padding);
		final EditText input = new EditText(this);
		input.setHint(getString(R.string.add_notes_title));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setText(GlobalVar.attendanceList.get(index).notes);
		input.setSelection(input.length(), input.length());
		input.setMaxLines(4);
		input.setSingleLine(false);
		dialogLayout.addView(input);


		// Display a keyboard
		InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is forced open before the dialog is shown, so each button has to hide it
		// again itself.
		imm1.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		builder.setView(dialogLayout);
		builder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String noteText = input.getText().toString();
				// The local record is changed first so that renderAttendance shows the new text at
				// once. The database write stores it under users/<uid>/classInfo/<class
				// name>/attendanceList/<record id>/notes.
				GlobalVar.attendanceList.get(index).notes = noteText;
				database.getReference("users/" + auth.getUid() + "/classInfo/"+ GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/attendanceList/" + GlobalVar.attendanceList.get(index).id).child("notes").setValue(noteText);
				InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.hideSoftInputFromWindow(input.getWindowToken(), 0);
				renderAttendance();
			}
		});
		// Cancel only closes the keyboard; the record and the database stay unchanged.
		builder.setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				InputMethodManager imm3 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm3.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		AlertDialog dialog = builder.create();
		// ADJUST_RESIZE makes the dialog shrink to stay above the keyboard instead of being
		// covered by it.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.show();
		input.requestFocus();
	}
	/**
	 * Returns the CSS that exportPdf puts in the page head. It rounds the corners of the header
	 * cells and places the watermark absolutely, at a quarter opacity, behind the table.
	 */
	public String htmlStyle() {
		String styleText = ""
				+"<style>\n"
				+"th.straight {color: #FFFFFF;}\n"
				+"th.roundRight {border-radius: 0 10px 0 0;\n"
				+"    color: #FFFFFF}\n"
				+"th.roundLR {border-radius: 10px 10px 0 0;\n"
				+"    color: #FFFFFF}\n"
				+"th.roundLeft {border-radius: 10px 0 0 0;\n"
				+"color: #FFFFFF}\n"
				+"td.roundBottomRight { height: 10; border-radius: 0 0 10px 0}\n"
				+"td.roundBottomLeft { height: 10; border-radius: 0 0 0 10px}\n"
				+".watermark {\n"
				+"    position: absolute;\n"
				+"    color: #929292;\n"
				+"    opacity: 0.25;\n"
				+"    font-size: 130;\n"
				+"    width: 100%;\n"
				+"    top: 10%;    \n"
				+"    text-align: center;\n"
				+"    z-index: 0;\n"
				+"}"
				+"</style>\n\n";

		return styleText;
	}
	/**
	 * Menu item ids are 0 edit, 1 copy, 2 paste and 3 clear. Copy needs a non-empty note, and
	 * paste and clear need a non-empty copiedNote.
	 */
	public void showNoteMenu(View view, final int index) {
		PopupMenu popup = new PopupMenu(this, view);
		popup.getMenu().add(0,0,0,getString(R.string.edit_button));
		if (!GlobalVar.attendanceList.get(index).notes.equals("")) popup.getMenu().add(0,1,0,getString(R.string.copy_note_button));
		if (!copiedNote.equals("")) {
			popup.getMenu().add(0, 2, 0, getString(R.string.paste_notes_button));
			popup.getMenu().add(0, 3, 0, getString(R.string.clear_notes_button));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == 0) {
					editNote(index);
				}
				if (item.getItemId() == 1) {
					// Copy only stores the text in copiedNote; nothing is saved or redrawn until a
					// paste.
					copiedNote = GlobalVar.attendanceList.get(index).notes;
				}
				if (item.getItemId() == 2) {
					GlobalVar.attendanceList.get(index).notes = copiedNote;

					database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/attendanceList/" + GlobalVar.attendanceList.get(index).id).child("notes").setValue(copiedNote);
					renderAttendance();
				}
				if (item.getItemId() == 3) {
					// Clear empties the local note but deletes the notes child in the database
					// rather than writing an empty string.
					GlobalVar.attendanceList.get(index).notes = "";

					database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/attendanceList/" + GlobalVar.attendanceList.get(index).id).child("notes").removeValue();
					renderAttendance();
				}
				// Returning true marks the click as handled, whichever item was chosen.
				return true;
			}
		});
		popup.show();
	}
	public void exportPdf() {
		// The file name is the class description with the characters \ / ? : " * > < | removed,
		// then "_", the notes header string and ".pdf", under the PDF folder of the app's external
		// files directory. The export call below builds the same name, so this File matches the
		// file that is written.
		final File pdfFile = new File(getExternalFilesDir(null) + "/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "") + "_"  + getString(R.string.class_notes_header) + ".pdf");
		if (pdfFile.exists()) {
			pdfFile.delete();
		}
		StringBuilder  sb ;
		sb = new StringBuilder();
		sb.append("<body style='margin:20;'>" + TextUtils.htmlEncode(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description) + ": "+ getString(R.string.class_notes_header) +"<BR><BR>");

		sb.append("<html><head>");
		sb.append(htmlStyle());
		sb.append("</head>");
		// Only users without a purchase or subscription get the watermark div on the page.
		if (!hasPurchase && !hasSubscription) sb.append("<div class = \"watermark\">"+ getString(R.string.watermark_label) + "</div>");
		sb.append("<TABLE BORDER = \"0\" cellpadding=\"2\" style=\"border-collapse:collapse;\" >");
		sb.append("<TR><Th class=\"roundLeft\" BGCOLOR=\"#0F73C6\"><B><FONT SIZE=3><FONT COLOR = \"FFFFFF\"><B>&nbsp" + getString(R.string.date) +"&nbsp</B></Th>");
		sb.append("<Th BGCOLOR=\"#0F73C6\"><FONT COLOR = \"FFFFFF\"><B><FONT SIZE=3>&nbsp" + getString(R.string.menu_notes) +"&nbsp</B></Th></TR>");

		ClassDataHelper classDataHelper = new ClassDataHelper();
		for (int i = 0; i < GlobalVar.attendanceList.size(); i++) {
			// Rows are shaded alternately: even indexes get #F5F5F5 and odd ones #EBEBEB.
			sb.append("<TR "+ (i % 2 == 0 ? "BGCOLOR=\"#F5F5F5\"" : "BGCOLOR=\"#EBEBEB\"") +"><TD><FONT SIZE=3>&nbsp" + classDataHelper.formatWeekdayName(this, GlobalVar.attendanceList.get(i).date)
					+ ",&nbsp" + classDataHelper.formatMonthName(this, GlobalVar.attendanceList.get(i).date)
					+ "&nbsp" + classDataHelper.formatDayOfMonth(this, GlobalVar.attendanceList.get(i).date)
					+ "&nbsp</TD>");
			// Notes are HTML-encoded before newlines become <br>, so typed markup shows as text
			// and the line breaks survive.
			sb.append("<TD><FONT SIZE=3>&nbsp"+TextUtils.htmlEncode(GlobalVar.attendanceList.get(i).notes).replace("\n","<br>")+"&nbsp</TD></TR>");
		}
		sb.append("</TABLE>");

		//Get WebView to create PDF output
		WebView webView = new WebView(this);

		// Gives the offscreen WebView a fixed 2000 by 2800 pixel size, since it is never attached
		// to a window that would measure it.
		webView.layout(0, 0, 2000, 2800);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.loadDataWithBaseURL("http://www.notes-app.example", sb.toString(),"text/html", "utf-8",null);
		webView.setPictureListener(new WebView.PictureListener() {
			boolean scaled = false;
			@Override
			public void onNewPicture(WebView view, Picture arg1) {
				// The listener fires on every redraw; it acts only once loading is complete and
				// the content has height.
				if (view.getProgress() == 100) {
					if (view.getContentHeight() > 0) {

						// Content taller than 1400 is zoomed out once. The scaled flag stops a
						// second zoom, so the next picture after invalidate takes the export
						// branch.
						if (view.getContentHeight() > 1400 && !scaled) {
							// The percentage scale that fits the content into 2800 pixels, less
							// one; for example, content height 2000 gives 280000 / 2000 - 1 = 139.
							int newScale = (int) (2800*100 / view.getContentHeight() - 1);
							webView.setInitialScale(newScale);
							webView.getSettings().setLoadWithOverviewMode(false);
							webView.getSettings().setUseWideViewPort(false);
							webView.invalidate();
							scaled = true;
						} else {
							view.setPictureListener(null);
							// Removing the listener first stops later redraws from starting the
							// export again.
							PdfExporter.export(ClassNotes.this, webView, getExternalFilesDir(null),"/PDF/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description.replaceAll("[\\\\/?:\"*><|]", "") + "_"  + getString(R.string.class_notes_header) +".pdf", false, new PdfExporter.PdfExportCallback() {
								@Override
								public void onPdfReady(String filePath) {
									// The authority is the package name plus ".provider" and must
									// match the FileProvider entry in the app manifest. The URI
									// refers to pdfFile, built from the same name the exporter
									// wrote.
									Uri uri = FileProvider.getUriForFile(ClassNotes.this,getApplicationContext().getPackageName() + ".provider",pdfFile);
									checkDocsApp();
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(uri, "application/pdf");
									// The viewer intent is limited to the package checked by
									// checkDocsApp only when it is installed; otherwise the system
									// picks an app that handles PDF files.
									if (hasDocsApp) intent.setPackage("com.google.android.apps.docs");
									intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									startActivity(intent);
								}

								@Override
								public void onCancelled() {
								}
							});
						}
					}
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_class_notes, menu);
		return true;
	}

	public void showClassList(View view) {
	}

	/**
	 * Export and home are handled here, and every item, handled or not, still goes on to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_export_pdf:
				exportPdf();

				break;
			case android.R.id.home:
				finish();

				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Fills the list each time the screen starts, including the first time, since onCreate leaves
	 * the container empty. A subscription gained while away therefore unlocks editing, but a
	 * purchase does not refresh hasPurchase.
	 */
	@Override
	public void onStart() {
		super.onStart();

		GlobalVar globalVariable = (GlobalVar) getApplicationContext();
		hasSubscription = globalVariable.isSubscribed();

		renderAttendance();
	}
}
