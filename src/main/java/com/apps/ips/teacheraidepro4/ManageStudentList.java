/*
 * Builds and runs a two-column roster screen. On the left is a searchable master list held in
 * GlobalVar.gradeList. On the right is the roster of the selected class, held in
 * GlobalVar.termList, under a chosen entry of GlobalVar.studentList, with that entry's classes in
 * GlobalVar.classList. Each change is written to the Firebase Realtime Database under users/<uid>
 * and applied to those shared static lists, and the views are then redrawn by calling
 * buildStudentRows, filterStudents and refreshRowColors in that order. Row widgets live in
 * parallel fixed-size arrays indexed like the lists; onCreate builds them in full and later calls
 * only add rows for new entries. AsyncTask subclasses fetch courses and students from Google
 * Classroom and upload student photos to the Drive app data folder, handing results back through
 * showClassPicker and addStudent.
 */
package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import base.BaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.classroom.model.Course;
import com.google.api.services.classroom.model.GradeCategory;
import com.google.api.services.classroom.model.Guardian;
import com.google.api.services.classroom.model.ListCoursesResponse;
import com.google.api.services.classroom.model.ListStudentsResponse;
import com.google.api.services.classroom.model.Student;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import models.ClassDataHelper;
import models.CustomerRecord;
import models.ItemPrice;
import models.ItemPriceOffer;
import models.OrderDetails;
import models.Price;
import models.ProductInfo;
import models.Rating;

// Screen for managing the master student list, the semesters and the classes
@SuppressWarnings({"unchecked", "Convert2Lambda"})
public class ManageStudentList extends BaseActivity {

	// OAuth scopes requested for the Classroom API
	public static final String[] classroomScopes = new String[]{
			"https://www.googleapis.com/auth/classroom.rosters.readonly",
			"https://www.googleapis.com/auth/classroom.courses.readonly",
			"https://www.googleapis.com/auth/classroom.profile.emails",
			"https://www.googleapis.com/auth/classroom.profile.photos",
			"https://www.googleapis.com/auth/classroom.student-submissions.students.readonly",
			"https://www.googleapis.com/auth/classroom.coursework.students",
			"https://www.googleapis.com/auth/classroom.coursework.me",
			"https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly"
	};

	// Its current text is passed to filterStudents after every data change, so an active search
	// stays applied when the lists are redrawn.
	public EditText searchBox;
	// Five density-independent pixels expressed in device pixels, set in onCreate as (int)(density
	// * 5); for example density 2.625 gives 13. Most paddings, margins and spacer widths on this
	// screen are multiples of it.
	public int spacing;
	// Display density from the resources' DisplayMetrics, used to turn dp sizes into pixels and
	// passed to child activities as the "scale" extra.
	public float density;
	// Status label on the Classroom import row; its maximum width is two thirds of the screen
	// width in pixels.
	public TextView countText;
	// Label beside extendedFab, made visible by showSyncButton and hidden again by
	// showLoadingState, so it only shows while the selection rows are open.
	public TextView hintText;
	// Status label on the spreadsheet import row; its text is chosen in onCreate from the market
	// extra and stays empty for market values that no branch matches.
	public TextView statusText;
	// Shows the total size of gradeList, not the number of rows that match the search.
	public TextView masterCountLabel;
	// Row that holds hintText, a spacer and extendedFab; its bottom margin follows the
	// navigation-bar inset through applyBottomInset.
	public LinearLayout headerLayout;
	// Wraps the Classroom import row (deleteRowLayout). Its show and hide animations only run when
	// isGooglePlayAvailable returns true.
	public LinearLayout addRowContainer;
	// Spreadsheet import row. It is clickable only between showSyncButton and showLoadingState, so
	// taps while the rows are hidden do nothing.
	public LinearLayout addRowLayout;
	// Classroom import row, despite its name. Tapping it closes the selection and starts a course
	// or student fetch.
	public LinearLayout deleteRowLayout;
	// Wraps the spreadsheet import row; starts invisible and is driven by slideInAnim and
	// fadeInAnim.
	public LinearLayout importRowContainer;
	// Full-screen overlay above the main content. While selectionActive is true it is clickable
	// and shaded, so a tap anywhere outside the rows closes the selection.
	public LinearLayout selectionLayout;
	// Number of class-roster row widgets already built. buildStudentRows creates widgets from this
	// index up to termList.size() and then raises it; buildListViews resets it to the full size.
	public int selectedPosition;
	// Help overlay; showHelpOverlay creates a new one on each call, and onOptionsItemSelected
	// hides the latest one.
	public LinearLayout contentLayout;
	// Built in onStart only when the last signed-in account holds all eight Classroom scopes;
	// until then it stays null and the Classroom tasks cannot reach the API.
	public Classroom classroom;
	// OAuth credential for the Classroom scopes; its selected account name, set in onStart, is the
	// test used before any Classroom fetch.
	public GoogleAccountCredential classroomCredential;
	// Built in onStart only when the drive.appdata scope was granted; PhotoUploadTask uses it.
	public Drive driveService;
	// Credential for Drive app data. addStudent starts a photo upload only when an account name is
	// set on it.
	public GoogleAccountCredential driveCredential;
	// Index picked in showClassPicker, or reset to 0 before a direct student load from the
	// Classroom row.
	public int pendingIndex;
	public TextView semesterNameView;
	public TextView classCountLabel;
	public TextView classNameView;
	public ExtendedFloatingActionButton extendedFab;
	public FloatingActionButton fab;
	// Stays at its default 0 in this class and is passed as the SharedPreferences mode, where 0 is
	// Context.MODE_PRIVATE.
	public int counter;
	public FloatingActionButton moreOptionsFab;
	// Count of master rows added by the last filterStudents call; when it is zero the empty-result
	// text is shown instead.
	public int pendingCount;
	public Animation slideInAnim;
	public Animation fadeInAnim;
	// SharedPreferences file "UserDB"; it holds savedClassId, savedSemesterId and the first-run
	// tip flag.
	public SharedPreferences preferences;
	public Animation fadeInAnim2;
	// One editor, created once and reused. Every write here is followed by commit(), which saves
	// synchronously.
	public SharedPreferences.Editor prefsEditor;
	public Animation fadeOutAnim;
	// Device class from the launching intent; values other than "ltablet" and "mtablet" lock the
	// screen to portrait.
	public String deviceType;
	// Market value from the launching intent; it selects the help and status texts and the
	// spreadsheet import path.
	public String market;
	// Screen width in device pixels from Display.getSize.
	public int screenWidthPx;
	public LinearLayout buttonLayout;
	// Screen width in dp, computed as px / density; for example 1080 px at density 2.625 gives
	// 411. Layout breakpoints at 450, 600, 650, 720 and 900 compare against it.
	public int screenWidthDp;
	// Resolved selectableItemBackground attribute; its resourceId gives icons and labels the
	// theme's touch feedback background.
	public TypedValue backgroundValue;
	// Number of master-list row widgets already built; it is the gradeList counterpart of
	// selectedPosition.
	public int pendingCount2;
	public int columnCount;
	// Non-cancelable dialog built in onCreate from a layout resource; the inner task classes
	// declare their own dialog field, which shadows this one.
	public AlertDialog dialog;
	public FirebaseDatabase database;
	public FirebaseAuth auth;
	// Text placed in the master list container when no master student matches the search.
	public TextView emptyStudentsView;
	public ImageView classIcon;
	public ImageView semesterIcon;
	public GoogleSignInAccount account;
	// Holds the Google Classroom link row. It is added to the layout only when Play services are
	// available, and onStart shows it only when classList is non-empty.
	public LinearLayout classLayout;
	public LinearLayout masterListContainer;
	public LinearLayout classListContainer;
	// Length of the master-list widget arrays, so gradeList entries at index 2500 or above have no
	// row slot.
	public int maxStudents = 2500;
	// Class-size cap checked before every enrollment, and the length of classNameViews,
	// classRemoveIcons and classRows; a termList with more than 200 entries would index past these
	// arrays.
	public int maxStudents2 = 200;
	public int rowCount = 0;
	// The master-list arrays are parallel: index i in rowLayouts, cellLayouts, nameViews,
	// valueViews, avatarViews and actionButtons all belong to gradeList entry i.
	public LinearLayout[] rowLayouts = new LinearLayout[maxStudents];
	public LinearLayout[] cellLayouts = new LinearLayout[maxStudents];
	public TextView[] nameViews = new TextView[maxStudents];
	public TextView[] valueViews = new TextView[maxStudents];
	public ImageView[] avatarViews = new ImageView[maxStudents];
	public MaterialButton[] actionButtons = new MaterialButton[maxStudents];
	// The class-roster arrays, classTextLayouts through classRows, are indexed by position in
	// termList.
	public LinearLayout[] classTextLayouts = new LinearLayout[maxStudents];
	public TextView[] classNameViews = new TextView[maxStudents2];
	public TextView[] classDetailViews = new TextView[maxStudents];
	public ImageView[] classRemoveIcons = new ImageView[maxStudents2];
	public LinearLayout[] classRows = new LinearLayout[maxStudents2];
	// True while the selection rows are open; the extendedFab click uses it to decide between
	// opening the rows and opening the new-student editor.
	public boolean selectionActive = false;
	// In this file it marks whether the help overlay is showing; showHelpOverlay sets it and the
	// overlay tap or the help menu item clears it.
	public boolean isLoading = false;
	// Transport and JSON factory shared by the Classroom and Drive clients that onStart builds.
	public final HttpTransport httpTransport = new NetHttpTransport();
	public final JsonFactory jsonFactory = new GsonFactory();
	// The activity's own list of Classroom courses, filled by ClassroomImportTask and shown by
	// showClassPicker. It is separate from globals.classList, which holds the stored classes.
	public List<ProductInfo> classList = new ArrayList<>();
	// Singleton handle. Fields reached through it and through GlobalVar directly, such as termList
	// and gradeList, are static, so both forms read and write the same lists.
	public GlobalVar globals = GlobalVar.getInstance();
	// Keys of every stored class, gathered by loadClassList and walked by loadStudentList.
	public List<String> classIds = new ArrayList<>();
	// One list of student keys for each class whose studentList has children; removeStaleStudents
	// treats a master student found in none of them as stale.
	public List<List<String>> groupedStudents = new ArrayList<>();
	// "class" makes showClassPicker create a new class from the picked course; any other value
	// links the picked course to the current class.
	public String listMode = "students";
	public LinearLayout classroomLinkLayout;
	public TextView titleLabel;
	public int screenHeight;
	// Text size in dp for row names, set in onCreate from the screen width; detail lines use
	// badgeCount - 4.
	public int badgeCount;

	// Shows a long toast. It must run on the UI thread, which is why postStatus wraps it for
	// background callers.
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	// Returns only the result of isGooglePlayAvailable; no purchase or subscription state is read
	// here.
	public static boolean isPremiumUser(ManageStudentList activity) {
		return activity.isGooglePlayAvailable();
	}

	// Static bridge to the private showToast, used by postStatus from inside a Runnable.
	public static void showToastFor(ManageStudentList activity, String message) {
		activity.showToast(message);
	}

	// Throws NullPointerException if r.classroomId is null. The argument order puts the record's field on
	// the left.
	public static boolean matchesStudentName(String s, CustomerRecord r) {
		return r.classroomId.equals(s);
	}

	// Compares against the class-roster record's classroomId; addStudent uses it to ask whether a
	// Classroom id is already in the current class. It throws NullPointerException when
	// d.classroomId is null.
	public static boolean matchesCategoryName(String s, OrderDetails d) {
		return d.classroomId.equals(s);
	}

	// This compares against the record's classroomId, exactly as matchesStudentName does.
	public static boolean matchesStudentKey(String k, CustomerRecord r) {
		return r.classroomId.equals(k);
	}

	// Installed on the toolbar in onCreate. It sets the toolbar's top margin to the system-bar top
	// inset so the toolbar sits below the status bar, and returns CONSUMED so no further inset
	// handling runs for it.
	private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
		// Accounts for status bar inset
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		// Both insets are logged under the tag TAP4 each time insets are dispatched.
		Log.e("TAP4", bars.top + "");
		Log.e("TAP4", insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom + "");
		// The cast needs MarginLayoutParams; the toolbar sits in a LinearLayout, whose
		// LayoutParams extend MarginLayoutParams.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		lp.topMargin = bars.top;
		v.setLayoutParams(lp);
		return WindowInsetsCompat.CONSUMED;
	}

	// Add bottom inset to margins
	private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
		// Only the navigation-bar inset is used here, unlike applyTopInset, which reads all system
		// bars. For example a 126 px navigation bar gives headerLayout a bottom margin of 126 px.
		Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		lp.bottomMargin = bars.bottom;
		v.setLayoutParams(lp);
		return WindowInsetsCompat.CONSUMED;
	}

	// Remove students from master list that were not imported
	public void removeStaleStudents() {
		// This runs at the end of the loadClassList chain, when groupedStudents holds the student
		// keys of each class. Master indices that appear in no class are collected here in
		// ascending order.
		List<Integer> toRemove = new ArrayList<Integer>();

		for (int i = 0; i < globals.gradeList.size(); i++) {

			// Determine if the student is on the new class list
			boolean onNewList = false;
			for (int j = 0; j < groupedStudents.size(); j++) {
				// The inner loop keeps scanning after a match; it only needs to find the id in at
				// least one class list.
				if (groupedStudents.get(j).contains(globals.gradeList.get(i).id)) {
					onNewList = true;
				}
			}

			// If not, flag it for removal
			if (onNewList == false) {
				toRemove.add(i);
			}

		}

		// Remove them from the master list and from Firebase
		for (int i = 0; i < toRemove.size(); i++) {
			// Each earlier removal shifts later entries down by one, so the stored index is
			// reduced by i. For example, with toRemove {1, 4}, index 1 is removed first and then
			// original index 4 is found at 4 - 1 = 3. The Firebase delete uses the same shifted
			// index, so it targets the same student as the local removal.
			database.getReference("users/" + auth.getUid() + "/masterList/" + globals.gradeList.get(toRemove.get(i) - i).id).removeValue();
			globals.gradeList.remove(toRemove.get(i) - i);
		}

		// New rows are built only for added entries; filterStudents then rebinds every row to the
		// shorter list, which hides the removed students.
		buildStudentRows();
		filterStudents(searchBox.getText().toString());
		showMessageDialog( getString(R.string.studentListStringB), getString(R.string.studentsRemovedString));

	}

	// Show sheet allowing user to confirm import of students from class
	public void showImportSheet() {

		// Confirming runs loadClassList, whose chain of reads ends in removeStaleStudents. So
		// confirming deletes master students that belong to no class, both locally and in
		// Firebase. Cancel and tapping outside only dismiss the sheet.
		View sheetView = getLayoutInflater().inflate(R.layout.updating_class_sheet, null);

		// Set the cardview back to match the sheet
		LinearLayout container = (LinearLayout) sheetView.findViewById(R.id.containerLayout);
		container.setBackgroundColor(ContextCompat.getColor(ManageStudentList.this,R.color.bottom_sheet_background2));

		final BottomSheetDialog sheet = new BottomSheetDialog(ManageStudentList.this);
		sheet.setContentView(sheetView);
		sheet.setCanceledOnTouchOutside(true);
		sheet.setCancelable(true);

		// Set Titles and Message
		TextView title = (TextView) sheetView.findViewById(R.id.alertString);
		title.setText(getString(R.string.importClassString));
		title.setTextColor(ContextCompat.getColor(ManageStudentList.this,R.color.bottom_sheet_title));

		TextView message2 = (TextView) sheetView.findViewById(R.id.infoMessage);
		message2.setVisibility(View.VISIBLE);
		message2.setText(getString(R.string.importClassMessage));
		message2.setTextColor(ContextCompat.getColor(ManageStudentList.this,R.color.bottom_sheet_message));

		LinearLayout listSelection = (LinearLayout) sheetView.findViewById(R.id.selectList);
		listSelection.setVisibility(View.VISIBLE);


		TextView confirm = (TextView) sheetView.findViewById(R.id.confirmString);
		confirm.setText(getString(R.string.importString));
		confirm.setTextColor(ContextCompat.getColor(ManageStudentList.this,R.color.bottom_sheet_accent));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loadClassList returns at once and its reads finish later, so the sheet closes
				// before any student is removed.
				loadClassList();
				sheet.dismiss();
			}
		});


		TextView cancel = (TextView) sheetView.findViewById(R.id.cancelString);
		cancel.setText(getString(R.string.cancelString));
		cancel.setTextColor(ContextCompat.getColor(ManageStudentList.this,R.color.secondary_text));
		cancel.setVisibility(View.VISIBLE);
		cancel.setTypeface(null, Typeface.BOLD);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sheet.dismiss();
			}
		});
		sheet.show();




	}

	// Confirm user wishes to reset the current class
	public void confirmResetClass() {

		// Resetting clears a class's roster and records while keeping its classList entry, so the
		// class keeps its name, categories and grade scale.
		AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentList.this);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.confirmString));
		builder.setMessage(getString(R.string.confirmSemesterReset));
		builder.setPositiveButton(getString(R.string.deleteString),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// The path is keyed by the name field of the class at selectedIndex, so a
						// class must be selected. Five children are removed under classInfo; the
						// class metadata under classList is left alone.
						DatabaseReference classRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name);
						classRef.child("studentList").removeValue();
						classRef.child("attendanceList").removeValue();
						classRef.child("assignmentList").removeValue();
						classRef.child("seating").removeValue();
						classRef.child("studentNotes").removeValue();
						// The local copies are emptied to match the removed nodes; syncList is
						// cleared here as well.
						globals.termList = new ArrayList<>();
						globals.attendanceList = new ArrayList<>();
						globals.seatingList = new ArrayList<>();
						globals.syncList = new ArrayList<>();
						// The message is built with String.format using the class's description as
						// the only argument.
						showMessageDialog( getString(R.string.studentListStringB), String.format(getResources().getString(R.string.semesterReset),globals.classList.get(globals.currentClass.selectedIndex).description));
						buildStudentRows();
						filterStudents(searchBox.getText().toString());
					}
				});
		builder.setNegativeButton(getString(R.string.cancelString),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	// Disable class switcher
	public void disableSelection() {
		// Closes the selection: the overlay stops catching taps, loses its shade, and
		// showLoadingState hides the rows and restores the check icon.
		selectionActive = false;
		selectionLayout.setClickable(false);
		selectionLayout.setBackgroundColor(0);
		showLoadingState();
	}

	// Allow user to select a class from a list
	public void showClassPicker() {

		// Called from ClassroomImportTask.onPostExecute on the UI thread. It lists the
		// descriptions of the fetched courses in the order they were fetched.
		if (!classList.isEmpty()) {
			String names[] = new String[classList.size()];
			for (int x = 0; x < classList.size(); x++) {
				names[x] = classList.get(x).description;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentList.this);
			builder.setTitle(getString(R.string.selectClass));
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
									int position) {

					// The chosen index is saved in a field so later steps and the "class" branch
					// use the same course.
					pendingIndex = position;

					// Add the class then create
					if (listMode.equals("class")) {

						classNameView.setText(classList.get(pendingIndex).description);
						classNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this,R.color.secondary_text));
						classIcon.setVisibility(View.VISIBLE);
						extendedFab.setVisibility(View.VISIBLE);

						// push() makes a new unique key on the client. That key names the class
						// node and becomes the saved class id.
						DatabaseReference classRef = database.getReference("users/" + auth.getUid() + "/classList");
						String classId = classRef.push().getKey();
						classRef.child(classId + "/className").setValue(classList.get(pendingIndex).description);
						classRef.child(classId + "/classroomId").setValue(classList.get(pendingIndex).classroomId);
						classRef.child(classId + "/creationTime").setValue(System.currentTimeMillis() / 1000);
						// The class is tied to the current semester by that semester's id, which
						// loadClassList2 filters on.
						classRef.child(classId + "/term").setValue(globals.studentList.get(globals.currentClass.semesterIndex).id);
						// New classes get the locale-based default grade scale, the same as
						// classes added by hand in showAddClassDialog.
						seedGradeScale(classId);
						ProductInfo task = new ProductInfo(classId, classList.get(pendingIndex).description);
						task.creationTime = System.currentTimeMillis() / 1000;
						task.classroomId = classList.get(pendingIndex).classroomId;
						globals.classList.add(task);
						// The new class is the last entry, so it becomes the selected one.
						globals.currentClass.selectedIndex = globals.classList.size() - 1;
						// Saving the key as savedClassId; commit() writes synchronously before the
						// dialog callback returns.
						prefsEditor.putString("savedClassId", classId);
						prefsEditor.commit();
						// A new class starts with no roster or records, so the local lists are
						// emptied before the student fetch below fills termList.
						globals.termList = new ArrayList<>();
						globals.attendanceList = new ArrayList<>();
						globals.seatingList = new ArrayList<>();


					}


					// Update classroom id
					else {
						// Any other mode links the current class to the picked course, both
						// locally and in Firebase; the class's name and data are unchanged.
						globals.classList.get(globals.currentClass.selectedIndex).classroomId = classList.get(position).classroomId;
						database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/" + "classroomId/").setValue(classList.get(position).classroomId);

					}


					// Add categories if they exist
					if (globals.classList.get(globals.currentClass.selectedIndex).categories.size() == 0 && classList.get(position).categories.size() > 0) {
						DatabaseReference classRef = database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.selectedIndex).name);

						// Only true flags are written; a false flag leaves the node without that
						// child.
						if (classList.get(position).categoryEnabled == true) {
							classRef.child("categoryEnabled").setValue(true);
						}

						if (classList.get(position).weightingEnabled == true) {
							classRef.child("weightingEnabled").setValue(true);
						}

						for (int x = 0; x < classList.get(position).categories.size(); x++) {
							// Each category gets its own push key under
							// classList/<name>/categories, and the same key is used for the local
							// Price entry.
							DatabaseReference classRef2 = database.getReference("users/" + auth.getUid() + "/classList");
							classRef2 = classRef2.child(globals.classList.get(globals.currentClass.selectedIndex).name + "/categories");

							String categoryId = classRef2.push().getKey();
							classRef2.child(categoryId + "/title").setValue(classList.get(position).categories.get(x).title);

							// A weighting of -1 is not written, so that category node holds only
							// its title.
							if (classList.get(position).categories.get(x).weighting != -1) {
								classRef2.child(categoryId + "/weighting").setValue(classList.get(position).categories.get(x).weighting);
							}


							Price category = new Price(categoryId, classList.get(position).categories.get(x).title);
							category.weighting = classList.get(position).categories.get(x).weighting;
							globals.classList.get(globals.currentClass.selectedIndex).categories.add(category);
						}
					}


					// After either branch the roster of the course is fetched for the now-selected
					// class; doInBackground does not read the string arguments.
					StudentLoadTask task = new StudentLoadTask();
					task.execute("hi", null, null);
				}
			});
			builder.show();

		} else {
			// Shown when the fetch returned no courses, including after a fetch error, since
			// ClassroomImportTask still calls this method when it finishes.
			showMessageDialog( getString(R.string.studentListStringB), getString(R.string.noClasses));
		}
	}

	// Show warning with generalized message and only an OK button
	public void showMessageDialog(String title, String message) {
		// General one-button dialog used for notices and limits throughout the screen; the OK
		// button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentList.this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(true) // Allow dismiss by tapping outside
				.setPositiveButton(getString(R.string.okString), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Dismiss dialog
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Show the sync button pre-rebuild
	public void showSyncButton() {

		// Opens the selection rows: extendedFab shows the sync icon and accent tint, and the
		// spreadsheet row becomes tappable and slides in.
		Drawable syncIcon = getDrawable(R.drawable.ic_sync);
		// MULTIPLY with white tints the drawable without changing its shape.
		syncIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		extendedFab.setIcon(syncIcon);
		extendedFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ManageStudentList.this,R.color.action_btn_bg_accent)));


		// Taps on the spreadsheet row are accepted only while the rows are shown; showLoadingState
		// turns them off again.
		addRowLayout.setClickable(true);
		hintText.setVisibility(View.VISIBLE);
		importRowContainer.startAnimation(slideInAnim);

		// The Classroom row is enabled and animated only where Play services are available,
		// matching the availability test used for the Classroom link.
		if (isGooglePlayAvailable()) {
			deleteRowLayout.setClickable(true);
			addRowContainer.startAnimation(fadeInAnim2);
		}
	}

	// Called from ClassroomImportTask's background thread, so the Play services error dialog is
	// posted to the UI thread. Request code 1002 marks its result.
	public void showPlayServicesError(final int code) {
		runOnUiThread(new Runnable() {
			public void run() {

				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, ManageStudentList.this, 1002);
				dialog.show();
			}
		});

	}

	// Prompt user to upgrade

	public void showSubscriptionPrompt(String m) {
		// Offers the subscription screen. The positive button passes scale, deviceType and market
		// on to SettingsSubscription, and the negative button only closes.
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.studentListStringB))
				.setMessage(m)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.viewString), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent(ManageStudentList.this, SettingsSubscription.class);
						intent.putExtra("scale", density);
						intent.putExtra("deviceType", deviceType);
						intent.putExtra("market", market);
						startActivity(intent);
					}
				})


				.setNegativeButton(getString(R.string.okString), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		androidx.appcompat.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Show help overlay from content UI
	public void showHelpOverlay() {
		// isLoading is set while the overlay is shown; onOptionsItemSelected reads it to hide the
		// overlay on the next tap of the help item.
		isLoading = true;
		// Overlay
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// A new overlay is created on each call and added on top with addContentView; earlier
		// overlays stay in the hierarchy with visibility GONE.
		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(spacing, spacing * 10, spacing, spacing);
		contentLayout.setBackgroundColor(ContextCompat.getColor(ManageStudentList.this,R.color.overlay));
		// Tapping anywhere on the overlay hides it and clears the flag.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentLayout.setVisibility(View.GONE);
				isLoading = false;
			}
		});

		// Ten dp in pixels, used for the message padding.
		int padding = (int) (10 * density);

		// Message
		TextView topMessage = new TextView(this);
		topMessage.setTextColor(Color.WHITE);
		// The message text depends on the market extra; one market value selects studentRosterA
		// and every other value selects studentRosterB.
		if (market.equals("Amazon")) {
			topMessage.setText(getString(R.string.studentRosterA));
		} else {
			topMessage.setText(getString(R.string.studentRosterB));
		}

		// Adjust text size


		if (screenWidthPx < screenWidthDp) {


			// This branch runs only when screenWidthPx < screenWidthDp, and since screenWidthDp is
			// px / density that holds only for density below 1; for example 600 px at density 0.75
			// gives 800 dp. Phones and small tablets get 16 sp text here, other devices 18.
			if (deviceType.equals("phone") || deviceType.equals("stablet")) {
				topMessage.setTextSize(16);
			} else {
				topMessage.setTextSize(18);
			}
			topMessage.setPadding(padding * 2, padding * 6, padding * 2, padding * 2);
		} else {
			if (deviceType.equals("phone") || deviceType.equals("stablet")) {
				topMessage.setTextSize(16);
			} else {
				topMessage.setTextSize(18);
			}
			// Side padding of one fifth of the width on each side; for example 1080 px gives 216
			// px left and right.
			topMessage.setPadding(screenWidthPx / 5, padding * 2, screenWidthPx / 5, padding * 2);
		}


		// Link to a tutorial video
		LinearLayout buttonLayout = new LinearLayout(this);
		// Button that opens the tutorial link.
		TextView watchButton = new TextView(this);
		watchButton.setText(getString(R.string.watchTutorial));
		watchButton.setTextSize(22);
		watchButton.setTextColor(Color.WHITE);
		watchButton.setTypeface(null, Typeface.BOLD);
		watchButton.setPadding(spacing * 4, spacing * 3, spacing, spacing);
		watchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW lets the system choose the app that handles the link.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com/watch?v=e9Y1UZSdI9A"));
				startActivity(browserIntent);

			}
		});
		buttonLayout.addView(watchButton);

		contentLayout.addView(topMessage);
		contentLayout.addView(buttonLayout);
		// addContentView stacks the overlay above the content set in onCreate, with MATCH_PARENT
		// in both directions.
		addContentView(contentLayout, lp1);
	}


    // Shown from the spreadsheet row for one market value when the spreadsheet package is not
    // installed. The positive button opens a market URI for that package; the negative button only
    // closes.
    public void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(2131886126)).setMessage(getString(2131887525)).setCancelable(true)
                .setPositiveButton(getString(2131886619), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Uri uri = Uri.parse("amzn://apps/android?p=com.zoho.sheet.android");
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(goToMarket);
                    }
                })
                .setNegativeButton(getString(2131886477), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void buildStudentRows() {
        // Rows are only built for entries added since the previous call
        int studentColumn1Main = (int) (screenWidthDp < 650 ? screenWidthPx / 2 - density * 70.0f : density * 250.0f);
        // Each row is 45 dp tall, for example 118 px at density 2.625.
        int studentRowHeight = (int) (density * 45.0f);

        // The test is false when termList has shrunk; selectedPosition is not lowered, and the
        // widgets that already exist are reused by index and rebound by filterStudents.
        if (GlobalVar.termList.size() > selectedPosition) {
            for (int i = selectedPosition; i < GlobalVar.termList.size(); i++) {
                // Widgets are stored at the list index, so a termList entry at index 200 or above
                // has no slot in classNameViews.
                classTextLayouts[i] = new LinearLayout(this);
                classTextLayouts[i].setOrientation(LinearLayout.VERTICAL);
                classTextLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(studentColumn1Main, studentRowHeight);
                classTextLayouts[i].setLayoutParams(lParams);

                classNameViews[i] = new TextView(this);
                // The name line uses the medium sans-serif face at badgeCount dp; the detail line
                // below is 4 dp smaller.
                classNameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                classNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
                classNameViews[i].setPadding(spacing*2, 0, spacing, 0);
                classNameViews[i].setSingleLine(true);

                classDetailViews[i] = new TextView(this);
                classDetailViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
                classDetailViews[i].setPadding(spacing*4, 0, spacing, spacing);
                classDetailViews[i].setSingleLine(true);

                classTextLayouts[i].addView(classNameViews[i]);
                classTextLayouts[i].addView(classDetailViews[i]);

                classRemoveIcons[i] = new ImageView(this);
                classRemoveIcons[i].setImageResource(2131231079);
                classRemoveIcons[i].setPadding(spacing,spacing,spacing,spacing);
                classRemoveIcons[i].setBackgroundResource(backgroundValue.resourceId);

                classRemoveIcons[i].setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

                // Each listener holds the row index, not the student, so a tap acts on whatever
                // termList entry sits at that index when tapped.
                final int position = i;
                classRemoveIcons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Show student options menu
                        showStudentPopup(classRemoveIcons[position], position);
                    }
                });

                classRows[i] = new LinearLayout(this);
                classRows[i].setOrientation(LinearLayout.HORIZONTAL);
                classRows[i].setGravity(Gravity.CENTER_VERTICAL);
                classRows[i].setPadding(0,0,0, spacing);
                classRows[i].addView(classTextLayouts[i]);
                classRows[i].addView(classRemoveIcons[i]);
            }

            // Raises the count of built rows to the current size, so the next call builds only
            // entries added after this one.
            selectedPosition = GlobalVar.termList.size();
        }

        // The master column uses a 600 dp breakpoint and a 90 dp offset; for example 1080 px at
        // density 2.625 gives 540 - 236 = 304 px.
        int studentColumn1 = screenWidthDp < 600 ? screenWidthPx / 2 - (int) (density * 90.0f) : (int) (density * 220.0f);
        //Setup Student Grade List
        if (GlobalVar.gradeList.size() > pendingCount2) {
            for (int i = pendingCount2; i < GlobalVar.gradeList.size(); i++) {
                cellLayouts[i] = new LinearLayout(this);
                cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
                cellLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(studentColumn1, studentRowHeight);
                cellLayouts[i].setLayoutParams(lParams);

                nameViews[i] = new TextView(this);
                nameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                nameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
                nameViews[i].setPadding(spacing * 4, 0, spacing, 0);

                valueViews[i] = new TextView(this);
                valueViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
                valueViews[i].setPadding(spacing * 4, 0, spacing, spacing);
                valueViews[i].setSingleLine(true);

                cellLayouts[i].addView(nameViews[i]);
                cellLayouts[i].addView(valueViews[i]);

                rowLayouts[i] = new LinearLayout(this);
                rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
                rowLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
                rowLayouts[i].setPadding(0, 0, 0, spacing);

                avatarViews[i] = new ImageView(this);
                avatarViews[i].setImageResource(2131231049);
                avatarViews[i].setBackgroundResource(backgroundValue.resourceId);
                avatarViews[i].setPadding(spacing,spacing,spacing,spacing);
                avatarViews[i].setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
                // The avatar opens the delete sheet for this master index, and the add button
                // enrolls it in the current class.
                final int position = i;
                avatarViews[i].setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                  showClassOptions(position);
                 }
                });

                // Created with a style attribute resource so the add button uses that style.
                actionButtons[i] = new MaterialButton(this, null, 2130969350);
                actionButtons[i].setIcon(getDrawable(2131231037));
                // tryAddStudent checks the 200-student cap before enrolling.
                actionButtons[i].setOnClickListener(v -> tryAddStudent(position, v));

                rowLayouts[i].addView(avatarViews[i]);
                rowLayouts[i].addView(cellLayouts[i]);
                rowLayouts[i].addView(actionButtons[i]);
            }

            // Records how many master rows exist, for the next incremental call.
            pendingCount2 = GlobalVar.gradeList.size();
        }
    }

    // Lets background tasks show a toast by posting it to the UI thread.
    public void postStatus(String statusText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ManageStudentList.showToastFor(ManageStudentList.this, statusText);
            }
        });
    }

    // Called from StudentLoadTask.doInBackground, so its network photo download runs off the main
    // thread. A student is matched by cID, the Classroom profile id: if the id is in both master
    // list and class nothing happens; if only in the master list the student is enrolled;
    // otherwise a new master record is created and enrolled.
    public void addStudent(String fName, String lName, String email, String cID, String pName, String pEmail, String p2Name, String p2Email, String photoURL) {
        // An empty cID matches every record whose classroomId is also empty, so such a student
        // takes the enrollment branches instead of getting a new record.
        boolean duplicate1 = GlobalVar.gradeList.stream().anyMatch(i -> matchesStudentName(cID, i));
        boolean duplicate2 = GlobalVar.termList.stream().anyMatch(i -> matchesCategoryName(cID, i));

        //Duplicate1 - student exists in master list

        if (duplicate1) {
            if (!duplicate2) {
                // Enrollment happens only when exactly one master record has this id; with two or
                // more matches the student is left out of the class.
                List<CustomerRecord> studentKeys = GlobalVar.gradeList.stream().filter(i -> matchesStudentKey(cID, i)).collect(Collectors.toList());

                if (studentKeys.size() == 1) {
                    //Enroll the student
                    database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList/" + studentKeys.get(0).id).setValue("a");
                    OrderDetails newStudent = new OrderDetails(studentKeys.get(0).id, studentKeys.get(0).firstName, studentKeys.get(0).lastName, studentKeys.get(0).studentId);
                    newStudent.status = "active";
                    newStudent.displayName = studentKeys.get(0).firstName;
                    newStudent.classroomId = studentKeys.get(0).classroomId;
                    newStudent.email = studentKeys.get(0).email;

                    GlobalVar.termList.add(newStudent);
                }
            }
        }
        else {
            //Add student to database
            DatabaseReference report = database.getReference("users/" + auth.getUid() + "/masterList");
            // One push key serves as master-list key, class enrollment key and photo file name for
            // the new student.
            String studentId = report.push().getKey();

            //Add new student
            CustomerRecord newStudent = new CustomerRecord(studentId, fName, lName, "");
            newStudent.displayName = fName;
            newStudent.email = email;
            newStudent.classroomId = cID;

            OrderDetails newStudent2 = new OrderDetails(studentId, fName, lName, "");
            newStudent2.status = "active";
            newStudent2.displayName = fName;
            newStudent2.classroomId = cID;

            DatabaseReference studentCategoryData2 = database.getReference("users/" + auth.getUid() + "/masterList/" + studentId);

            // Master fields are written as separate child writes under masterList/<key>.
            studentCategoryData2.child("fName").setValue(fName);
            studentCategoryData2.child("lName").setValue(lName);
            studentCategoryData2.child("classroomId").setValue(cID);
            studentCategoryData2.child("sEmail").setValue(email);

            // Empty parent fields are neither written nor set on the records.
            if (!pName.equals("")) {
                studentCategoryData2.child("p1Name").setValue(pName);
                newStudent.parent1Name = pName;
                newStudent2.parent1Name = pName;
            }

            if (!pEmail.equals("")) {
                studentCategoryData2.child("p1Email").setValue(pEmail);
                newStudent.parent1Email = pEmail;
                newStudent2.parent1Email = pEmail;
            }

            if (!p2Name.equals("")) {
                studentCategoryData2.child("p2Name").setValue(p2Name);
                newStudent.parent2Name = p2Name;
                newStudent2.parent2Name = p2Name;
            }

            if (!p2Email.equals("")) {
                studentCategoryData2.child("p2Email").setValue(p2Email);
                newStudent.parent2Email = p2Email;
                newStudent2.parent2Email = p2Email;
            }

            // The new record is added locally so later calls in the same fetch find it through the
            // duplicate checks above.
            GlobalVar.gradeList.add(newStudent);

            // Enrolls the new student in the selected class with status "a".
            database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList/" + studentId).setValue("a");
            GlobalVar.termList.add(newStudent2);

            // Photos are stored as <key>.jpg under Photos in the app's external files directory;
            // deleteTempPhoto and PhotoUploadTask use the same folder.
            String photoPath = getExternalFilesDir(null) + "/Photos/" + studentId + ".jpg";
            final File photoFile = new File(photoPath);

            // The download is skipped when no URL was given or a file already exists at that path.
            if (!photoURL.equals("") && !photoFile.exists()) {
                try {
                    URL url3 = new URL(photoURL);

                    // try-with-resources closes both streams, including when the copy fails.
                    try (InputStream in = new BufferedInputStream(url3.openStream());
                         OutputStream outStream = new BufferedOutputStream(new FileOutputStream(photoPath))) {

                        // Copies one byte at a time; the buffered streams keep this from reaching
                        // the network or disk for each byte.
                        for (int c; (c = in.read()) != -1; ) {
                            outStream.write(c);
                        }
                    }

                    // The upload runs only when a Drive account is set, which onStart does
                    // together with building driveService.
                    if (driveCredential.getSelectedAccountName() != null) {
                        PhotoUploadTask pU = new PhotoUploadTask();
                        pU.execute(new String[]{studentId, null, null});
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // Closes the selection, removes any leftover temporary photo, then opens EditStudent in
    // new-student mode if the class is under the 200 cap.
    public void openNewStudent() {
        disableSelection();
        // Clears Photos/TempPhoto.jpg so the editor starts without an earlier picture.
        deleteTempPhoto();

        if (GlobalVar.termList.size() < maxStudents2) {
            Intent i = new Intent(this, EditStudent.class);
            i.putExtra("scale", density);
            i.putExtra("deviceType", deviceType);
            i.putExtra("newStudent", true);
            // An empty sKey together with newStudent=true asks EditStudent for a new record.
            i.putExtra("sKey", "");
            startActivity(i);
        } else {
            showMessageDialog(getString(2131886126), getString(2131886812));
        }
    }

    // position indexes gradeList. The student is enrolled with status "a" in Firebase and locally,
    // then the lists are redrawn and recolored.
    public void enrollStudent(int position) {
        //Send student to class on Firebase
        database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList").child(GlobalVar.gradeList.get(position).id).setValue("a");
        OrderDetails newStudent2 = new OrderDetails(GlobalVar.gradeList.get(position).id, GlobalVar.gradeList.get(position).firstName, GlobalVar.gradeList.get(position).lastName, GlobalVar.gradeList.get(position).studentId);
        newStudent2.status = "active";
        newStudent2.displayName = GlobalVar.gradeList.get(position).displayName;

        GlobalVar.termList.add(newStudent2);

        // A new class row is built for the added entry before filterStudents binds texts to it;
        // refreshRowColors then colors it as active.
        buildStudentRows();
        filterStudents(searchBox.getText().toString());
        refreshRowColors();
    }

    // Reads all stored classes once and counts those whose term equals the target semester's id;
    // the copy goes ahead only under 10.
    public void checkTermLimit(int termIndex) {
        DatabaseReference classList = database.getReference("users/" + auth.getUid() + "/classList");

        classList.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DataSnapshot> task) {
                // A failed read shows a message and copies nothing.
                if (!task.isSuccessful()) {
                    showMessageDialog(getString(2131886126), getString(2131886403));
                }
                else {
                    int classCount = 0;

                    for (DataSnapshot child : task.getResult().getChildren()) {
                        // Classes without a term child are not counted.
                        if (child.hasChild("term") && child.child("term").getValue().toString().equals(GlobalVar.studentList.get(termIndex).id)) {
                            classCount++;
                        }
                    }
                    // For example, 9 classes in the target semester allow the copy, which makes
                    // 10; with 10 the limit message is shown.
                    if (classCount < 10) {
                        copyClassToSemester(termIndex);
                    }
                    else {
                        showMessageDialog(getString(2131886126), getString(2131887256));
                    }
                }
            }
        });
    }

    // position indexes termList. Item ids are fixed: 0 edits the student, 1 toggles active or
    // inactive, 2 removes the student from the class.
    public void showStudentPopup(View v, int position) {
        PopupMenu popup = new PopupMenu(this, v);
        ArrayList<String> menuItems = new ArrayList<String>();

        menuItems.add(getString(2131886508));

        // The second item's label depends on the student's current status.
        if (GlobalVar.termList.get(position).status.equals("active")) {
            menuItems.add(getString(2131886786));
        } else {
            menuItems.add(getString(2131886785));
        }

        menuItems.add(getString(2131887082));

        for (int i = 0; i < menuItems.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems.get(i));
        }

        //Make delete last menu item red
        MenuItem item5 = popup.getMenu().getItem(2);
        SpannableString s = new SpannableString(menuItems.get(2));
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, 2131099761)), 0, s.length(), 0);
        item5.setTitle(s);

        //Popup Menu Click Handler
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens EditStudent for this student's key in edit mode.
                if (item.getItemId() == 0) {
                    Intent i = new Intent(ManageStudentList.this, EditStudent.class);
                    i.putExtra("scale", density);
                    i.putExtra("deviceType", deviceType);
                    i.putExtra("newStudent", false);
                    i.putExtra("sKey", GlobalVar.termList.get(position).id);
                    startActivity(i);
                }

                if (item.getItemId() == 1) {
                    // Toggling changes status locally, recolors the row and writes "i" or "a"
                    // under the class's studentList; the student stays in the class either way.
                    if (GlobalVar.termList.get(position).status.equals("active")) {
                        //Set to inactive for future classes
                        GlobalVar.termList.get(position).status = "inactive";

                        classNameViews[position].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099761));
                        classDetailViews[position].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099761));

                        database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList").child(GlobalVar.termList.get(position).id).setValue("i");
                    } else {
                        //Set to active for future classes
                        GlobalVar.termList.get(position).status = "active";

                        classNameViews[position].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099767));
                        classDetailViews[position].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099768));

                        //Enroll student on the class on Firebase
                        database.getReference("users/" + auth.getUid() + "/classInfo/" + GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).name + "/studentList").child(GlobalVar.termList.get(position).id).setValue("a");
                    }
                }

                // Removal goes through a confirmation dialog.
                if (item.getItemId() == 2) {
                    confirmDeleteStudent(position);
                }
                return true;
            }
        });

        popup.show();
    }

    // Colors each class row by status: "active" gets the two normal colors and any other status
    // gets the muted color. It needs a built row for every termList index.
    public void refreshRowColors() {
        for (int i = 0; i < GlobalVar.termList.size(); i++) {
            if (GlobalVar.termList.get(i).status.equals("active")) {
                classNameViews[i].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099767));
                classDetailViews[i].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099768));
            } else {
                classNameViews[i].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099761));
                classDetailViews[i].setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099761));
            }
        }
    }

    /**
     * Lists every term except the current one. studentList must be non-empty, and
     * currentClass.semesterIndex must be a valid index into it, or the arrays sized size - 1 cannot
     * hold the entries.
     */
    public void showClassPicker2() {
        final String[] classTerms = new String[GlobalVar.studentList.size() - 1];

        final int[] newTerms = new int[GlobalVar.studentList.size() - 1];
        int counter = 0;

        // For example, with three entries and the current one at index 1, classTerms receives
        // entries 0 and 2 and newTerms is {0, 2}.
        for (int i = 0; i < GlobalVar.studentList.size(); i++) {
            if (i != GlobalVar.currentClass.semesterIndex) {
                classTerms[counter] = GlobalVar.studentList.get(i).title;
                newTerms[counter] = i;
                counter++;
            }
        }

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(2131886356));
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });

        dialogBuilder.setItems(classTerms, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // newTerms maps the picked position back to the real index in studentList.
                checkTermLimit(newTerms[which]);
            }
        });

        androidx.appcompat.app.AlertDialog alert = dialogBuilder.create();
        alert.show();
    }


    // Copies the current class's settings into a new class under the given semester
    public void copyClassToSemester(int index) {
        // Reads the current class's whole classInfo node once, then writes a copy under a new key
        // and builds new classList metadata for it in the target semester.
        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                globals.currentClass.selectedIndex).name).get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    DataSnapshot dataSnapshot = (DataSnapshot) task.getResult();
                    DatabaseReference databaseReference = database.getReference(
                            "users/" + auth.getUid() + "/classInfo");
                    // The same new key names the copied classInfo node and its classList entry.
                    String key = databaseReference.push().getKey();
                    // The whole subtree is copied, including studentList and seating; the three
                    // child removals below run after this write.
                    databaseReference.child(key).setValue(dataSnapshot.getValue());
                    DatabaseReference classListReference = database.getReference("users/" + auth.getUid() + "/classList");
                    classListReference.child(key + "/className").setValue(
                            globals.classList.get(globals.currentClass.selectedIndex).description);
                    // Creation time is stored in whole seconds since the epoch.
                    classListReference.child(key + "/creationTime").setValue((System.currentTimeMillis() / 1000));
                    classListReference.child(key + "/term").setValue(globals.studentList.get(index).id);
                    // Only true flags are written, as when creating a class from a course.
                    if (globals.classList.get(globals.currentClass.selectedIndex).categoryEnabled) {
                        classListReference.child(key + "/categoryEnabled").setValue(true);
                    }
                    if (globals.classList.get(globals.currentClass.selectedIndex).weightingEnabled) {
                        classListReference.child(key + "/weightingEnabled").setValue(true);
                    }
                    for (int i = 0; i < globals.classList.get(globals.currentClass.selectedIndex).categories.size(); i++) {
                        // Each entry's id becomes the child key and its title the stored
                        // title. Two entries with the same name write to the same node, so the
                        // later one wins.
                        classListReference.child(key + "/categories/" + globals.classList.get(globals.currentClass.selectedIndex).categories.get(i).id + "/title").setValue(
                                globals.classList.get(globals.currentClass.selectedIndex).categories.get(i).title);
                        classListReference.child(key + "/categories/" + globals.classList.get(globals.currentClass.selectedIndex).categories.get(i).id + "/weighting").setValue(
                                globals.classList.get(globals.currentClass.selectedIndex).categories.get(i).weighting);
                    }
                    // Only a false value is written; loadClassList2 sets pointsEnabled only when
                    // the child exists.
                    if (!globals.classList.get(globals.currentClass.selectedIndex).pointsEnabled) {
                        classListReference.child(key + "/pointsEnabled").setValue(false);
                    }
                    // Custom grades are written under their existing keys, with label stored as
                    // title and percent as percent.
                    for (int i = 0; i < globals.classList.get(globals.currentClass.selectedIndex).customGrades.size(); i++) {
                        classListReference.child(key + "/customGrades/" + globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).key + "/title").setValue(
                                globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).label);
                        classListReference.child(key + "/customGrades/" + globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).key + "/percent").setValue(
                                globals.classList.get(globals.currentClass.selectedIndex).customGrades.get(i).percent);
                    }
                    if (globals.classList.get(globals.currentClass.selectedIndex).gradeScaleEnabled) {
                        classListReference.child(key + "/gradeScaleEnabled").setValue(true);
                    }
                    for (int i = 0; i < globals.classList.get(globals.currentClass.selectedIndex).gradeScale.size(); i++) {
                        classListReference.child(key + "/gradeScale/" + globals.classList.get(globals.currentClass.selectedIndex).gradeScale.get(i).key + "/title").setValue(
                                globals.classList.get(globals.currentClass.selectedIndex).gradeScale.get(i).title);
                        classListReference.child(key + "/gradeScale/" + globals.classList.get(globals.currentClass.selectedIndex).gradeScale.get(i).key + "/percent").setValue(
                                globals.classList.get(globals.currentClass.selectedIndex).gradeScale.get(i).percent);
                    }
                    // The copy drops attendance, assignment and note records, so the new class
                    // starts with the old roster and settings but no records.
                    databaseReference.child(key + "/attendanceList").setValue(null);
                    databaseReference.child(key + "/assignmentList").setValue(null);
                    databaseReference.child(key + "/studentNotes").setValue(null);
                    // The message names the target semester's title.
                    showMessageDialog(getString(R.string.copyClassTitle), getString(
                            R.string.copyDataMessage) + " " + globals.studentList.get(index).title);
                }
            }
        });
    }

    // Deletes the selected class's classInfo and classList nodes, then picks a neighboring class
    // or clears the class state.
    public void confirmDeleteClass() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.delClassDialogTitle));
        alertDialog.setMessage(getString(R.string.delClassDialogMessage));
        alertDialog.setPositiveButton(getString(R.string.delButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both remote nodes are removed before the local entry, because their
                        // paths are built from the entry's name at selectedIndex.
                        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                                globals.currentClass.selectedIndex).name).setValue(null);
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(
                                globals.currentClass.selectedIndex).name).setValue(null);
                        // Removes the local entry after both remote paths have been built from it.
                        globals.classList.remove(globals.currentClass.selectedIndex);
                        if (globals.classList.size() > 0) {
                            // For example, with three classes, deleting index 2 selects index 1;
                            // deleting index 0 keeps index 0, which now holds the former second
                            // class.
                            if (globals.currentClass.selectedIndex > 0) {
                                globals.currentClass.selectedIndex--;
                            }
                            classNameView.setText(globals.classList.get(
                                    globals.currentClass.selectedIndex).description);
                            // Reloads the roster of the newly selected class from Firebase.
                            loadStudents();
                        } else {
                            // -1 marks that no class is selected; filterStudents and deleteStudent
                            // test for it.
                            globals.currentClass.selectedIndex = -1;
                            classNameView.setText(getString(R.string.selectClassPrompt));
                            classNameView.setTextColor(ContextCompat.getColor(
                                    ManageStudentList.this, R.color.blue));
                            classIcon.setVisibility(View.INVISIBLE);
                            extendedFab.setVisibility(View.GONE);
                            classLayout.setVisibility(View.INVISIBLE);
                            globals.termList = new ArrayList();
                            globals.attendanceList = new ArrayList();
                            globals.seatingList = new ArrayList();

                            buildStudentRows();
                            filterStudents(searchBox.getText().toString());

                            refreshRowColors();
                        }

                        // Runs after either branch; in the first branch it redraws with the
                        // previous termList until loadStudents returns and redraws again.
                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog.create().show();
    }

    // Unlike confirmResetClass, this keeps the attendance and assignment entries themselves and
    // removes only their data and comments children, plus the whole roster.
    public void confirmClearClassData() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.clearClassTitle) + " " + globals.classList.get(
                globals.currentClass.selectedIndex).description);
        alertDialog.setMessage(getString(R.string.clearClassMessage));
        alertDialog.setPositiveButton(getString(R.string.clearButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DatabaseReference databaseReference = database.getReference(
                                "users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                                        globals.currentClass.selectedIndex).name);
                        databaseReference.child("studentList").removeValue();
                        // One pair of removals per locally loaded attendance entry, keyed by its
                        // id.
                        for (int i = 0; i < globals.attendanceList.size(); i++) {
                            databaseReference.child("attendanceList/" + globals.attendanceList.get(
                                    i).id + "/data").removeValue();
                            databaseReference.child("attendanceList/" + globals.attendanceList.get(
                                    i).id + "/comments").removeValue();
                        }
                        // Entries of seatingList are cleared under the assignmentList path, keyed
                        // by each entry's id.
                        for (int i = 0; i < globals.seatingList.size(); i++) {
                            databaseReference.child("assignmentList/" + globals.seatingList.get(
                                    i).id + "/data").removeValue();
                            databaseReference.child("assignmentList/" + globals.seatingList.get(
                                    i).id + "/comments").removeValue();
                        }
                        // Only the roster is emptied locally; attendanceList and seatingList keep
                        // their entries.
                        globals.termList = new ArrayList();

                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog.create().show();
    }

    // Removes a master student everywhere: from the studentList of every stored class, in every
    // semester, then from the master list, then locally.
    public void deleteStudent(int index) {
        database.getReference("users/" + auth.getUid() + "/classList").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Iterable<DataSnapshot> children;
                        // With no stored classes only the master entry is removed.
                        if (dataSnapshot.hasChildren()) {
                            children = dataSnapshot.getChildren();
                            for (DataSnapshot dsp : children) {
                                String s = dsp.getKey();
                                database.getReference(
                                        "users/" + auth.getUid() + "/classInfo/" + s + "/studentList/" + globals.gradeList.get(
                                                index).id).removeValue();
                            }
                        }
                        database.getReference(
                                "users/" + auth.getUid() + "/masterList/" + globals.gradeList.get(
                                        index).id).removeValue();
                        // index is read when the callback runs, so it must still point at the same
                        // student then.
                        globals.gradeList.remove(index);
                        // With a selected class its roster is reloaded; otherwise the lists are
                        // redrawn from local data.
                        if (globals.currentClass.selectedIndex != -1) {
                            loadStudents();
                        } else {
                            buildStudentRows();
                            filterStudents(searchBox.getText().toString());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    // Deletes the current semester with every class in globals.classList. loadClassList2 fills
    // that list only with classes whose term is this semester's id.
    public void confirmDeleteSemester() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.delSemesterDialogTitle));
        alertDialog.setMessage(getString(R.string.delSemesterDialogMessage));
        alertDialog.setPositiveButton(getString(R.string.delButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (int i = 0; i < globals.classList.size(); i++) {
                            database.getReference(
                                    "users/" + auth.getUid() + "/classInfo/" + globals.classList.get(
                                            i).name).setValue(null);
                            database.getReference(
                                    "users/" + auth.getUid() + "/classList/" + globals.classList.get(
                                            i).name).setValue(null);
                        }
                        // Class state is emptied before the semester itself is removed.
                        globals.classList = new ArrayList();
                        database.getReference(
                                "users/" + auth.getUid() + "/settings/semesterList/" + globals.studentList.get(
                                        globals.currentClass.semesterIndex).id).setValue(null);
                        // semesterIndex is still valid here because the remote path above was
                        // built first.
                        globals.studentList.remove(globals.currentClass.semesterIndex);
                        if (globals.studentList.size() > 0) {
                            // The first remaining semester is selected and saved, and its classes
                            // are loaded.
                            globals.currentClass.semesterIndex = 0;
                            prefsEditor.putString("savedSemesterId", globals.studentList.get(0).id);
                            prefsEditor.commit();
                            semesterNameView.setText(globals.studentList.get(0).title);
                            loadClassList2();
                        } else {
                            semesterNameView.setText(getString(R.string.addSemesterPrompt));
                            semesterNameView.setTextColor(ContextCompat.getColor(
                                    ManageStudentList.this, R.color.blue));
                            // -1 marks that no semester exists; the label asks the user to add
                            // one.
                            globals.currentClass.semesterIndex = -1;
                            semesterIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
        alertDialog.setNegativeButton(getString(R.string.cancelButton),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog.create().show();
    }

    // Removes Photos/TempPhoto.jpg if present; a missing file is ignored.
    public void deleteTempPhoto() {
        String extStorageDirectory = getExternalFilesDir(null).toString();
        File dir = new File(extStorageDirectory + "/Photos/TempPhoto.jpg");
        if (dir.exists()) dir.delete();
    }

    public void classMorePopup(View view) {
        // A class must be selected: the item set is chosen from the class at selectedIndex.
        PopupMenu menu = new PopupMenu(this, view);
        String [] items;
        // A non-empty classroomId marks a class linked to Google Classroom; only such a class gets
        // the extra unlink entry at index 6.
        if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).classroomId.equals("")) {
            String [] baseItems = {
                    getString(R.string.title_class_name),
                    getString(R.string.menu_reorder_classes),
                    getString(R.string.menu_move_class),
                    getString(R.string.menu_clear_class_data),
                    getString(R.string.menu_reset_class),
                    getString(R.string.menu_delete_class)
            };
            items = baseItems;
        } else {
            String [] linkedItems = {
                    getString(R.string.title_class_name),
                    getString(R.string.menu_reorder_classes),
                    getString(R.string.menu_move_class),
                    getString(R.string.menu_clear_class_data),
                    getString(R.string.menu_reset_class),
                    getString(R.string.menu_delete_class),
                    getString(R.string.menu_clear_linked_classroom)
            };
            items = linkedItems;
        }
        // Each item id equals its array index, which the click handler matches against.
        for (int i = 0; i < items.length; i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }

        // Entries from index 3 on are tinted to set them apart
        int highlightColor = ContextCompat.getColor(this, R.color.teacheraide_dark);

        MenuItem clearItem = menu.getMenu().getItem(3);
        SpannableString clearTitle = new SpannableString(items[3]);
        clearTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, clearTitle.length(), 0);
        clearItem.setTitle(clearTitle);

        MenuItem resetItem = menu.getMenu().getItem(4);
        SpannableString resetTitle = new SpannableString(items[4]);
        resetTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, resetTitle.length(), 0);
        resetItem.setTitle(resetTitle);

        MenuItem deleteItem = menu.getMenu().getItem(5);
        SpannableString deleteTitle = new SpannableString(items[5]);
        deleteTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, deleteTitle.length(), 0);
        deleteItem.setTitle(deleteTitle);

        // Item 6 is only added when the classroomId is not empty, so it may only be read and
        // tinted under that same condition.
        if(!GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).classroomId.equals("")) {
            MenuItem unlinkItem = menu.getMenu().getItem(6);
            SpannableString unlinkTitle = new SpannableString(items[6]);
            unlinkTitle.setSpan(new ForegroundColorSpan(highlightColor), 0, unlinkTitle.length(), 0);
            unlinkItem.setTitle(unlinkTitle);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    editClassName();
                }
                if (item.getItemId() == 1) {
                    // Reordering needs at least two classes.
                    if (globals.classList.size() > 1) {
                        Intent intent = new Intent(ManageStudentList.this, SettingsClassOrder.class);
                        startActivity(intent);
                    } else {
                        showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_no_classes_to_reorder));
                    }
                }
                if (item.getItemId() == 2) {
                    // Moving needs another semester to move to, hence more than one.
                    if (globals.studentList.size() > 1) {
                        showClassPicker2();
                    } else {
                        showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_no_semesters_to_select));
                    }
                }
                if (item.getItemId() == 3) {
                    confirmClearClassData();
                }
                if (item.getItemId() == 4) {
                    confirmResetClass();
                }
                if (item.getItemId() == 5) {
                    confirmDeleteClass();
                }
                if (item.getItemId() == 6) {
                    // Unlink the class from its Google Classroom course
                    globals.classList.get(globals.currentClass.selectedIndex).classroomId = "";
                    // The local field is cleared first; the remote child is removed through the
                    // same name-keyed path, so the class's other data stays.
                    database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/classroomId/").removeValue();
                    showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_classroom_link_removed));
                }
                return true;
            }
        });
        menu.show();
    }

    // Rebinds row texts and rebuilds both containers. The class roster is always shown whole; the
    // search text filters only the master list. It needs a built row for each index of both lists.
    public void filterStudents(String text) {
        // Lowercased with the default locale, like the fields it is compared with below.
        text = text.toLowerCase(Locale.getDefault());
        // Removing all views first lets the same row views be added again without already having a
        // parent.
        classListContainer.removeAllViews();
        // Filter class list
        for (int i = 0; i < globals.termList.size(); i++) {
            OrderDetails student = (OrderDetails) globals.termList.get(i);
            // Rows read "last, first", for example "Lee, Ana"; with an empty last name only the
            // first name is shown.
            if (student.lastName.equals("")) {
                classNameViews[i].setText(student.firstName);
            } else {
                classNameViews[i].setText(student.lastName + ", " + student.firstName);
            }

            // An empty studentId hides the detail line so the row shows only the name.
            if (student.studentId.equals("")) {
                classDetailViews[i].setVisibility(View.GONE);
            } else {
                classDetailViews[i].setText(student.studentId);
                classDetailViews[i].setVisibility(View.VISIBLE);
            }
            classListContainer.addView(classRows[i]);
        }
        // Shows the roster size next to a label string.
        classCountLabel.setText(globals.termList.size() + " " + getString(R.string.search_hint));

        // Filter master list
        masterListContainer.removeAllViews();
        // Reset so the count reflects only this call's matches.
        pendingCount = 0;

        // One rounded drawable with a 10 px radius serves as background for every enrolled row in
        // this pass.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(10);

        drawable.setColor(ContextCompat.getColor(this, R.color.teacheraide_light));

        for (int i = 0; i < globals.gradeList.size(); i++) {
            CustomerRecord student = (CustomerRecord) globals.gradeList.get(i);

            // An empty search text matches every student; otherwise the lowercased text is looked
            // for in first name, last name and school id.
            if (text.equals("") || student.firstName.toLowerCase(Locale.getDefault()).contains(text) || student.lastName.toLowerCase(Locale.getDefault()).contains(text) || student.studentId.toLowerCase(Locale.getDefault()).contains(text)) {
                // Linear scan of the roster by key; the enrolled state drives highlighting and
                // hides the add button.
                boolean enrolled = false;
                for (int j = 0; j < globals.termList.size(); j++) {
                    if (student.id.equals(globals.termList.get(j).id)) {
                        enrolled = true;
                    }
                }

                if (student.lastName.equals("")) {
                    nameViews[i].setText(student.firstName);
                } else {
                    nameViews[i].setText(student.lastName + ", " + student.firstName);
                }

                if (student.studentId.equals("")) {
                    valueViews[i].setVisibility(View.GONE);
                } else {
                    valueViews[i].setText(student.studentId);
                    valueViews[i].setVisibility(View.VISIBLE);
                }

                // Only matching rows are added back, which is how the search hides the others.
                masterListContainer.addView(rowLayouts[i]);
                nameViews[i].setTextColor(ContextCompat.getColor(this, R.color.teacheraide_primary));
                valueViews[i].setTextColor(ContextCompat.getColor(this, R.color.teacheraide_primary));

                // Without a selected class nothing can be added; enrolled students are highlighted
                if (globals.currentClass.selectedIndex == -1) {
                    cellLayouts[i].setBackgroundColor(0);
                    actionButtons[i].setVisibility(View.INVISIBLE);
                } else if (enrolled) {
                    cellLayouts[i].setBackground(drawable);
                    actionButtons[i].setVisibility(View.INVISIBLE);
                } else {
                    cellLayouts[i].setBackgroundColor(0);
                    actionButtons[i].setVisibility(View.VISIBLE);
                }
                pendingCount++;
            }
        }
        // Shows the full master count, not the number of matches.
        masterCountLabel.setText(globals.gradeList.size() + " " + getString(R.string.search_hint));
        // The empty-result text stands in the list only when no row was added.
        if (pendingCount == 0) {
            masterListContainer.addView(emptyStudentsView);
        }
    }

    // Dialog for renaming the selected class; it needs a valid selectedIndex.
    public void editClassName() {
        Dialog dialog;
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        LinearLayout inputRow = new LinearLayout(this);
        final int inputWidth = (int) (300 * density);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(inputWidth);
        input.setText(globals.classList.get(globals.currentClass.selectedIndex).description);
        // The hint numbers the class from 1; for example selectedIndex 2 shows the hint text
        // followed by 3.
        input.setHint(getString(R.string.hint_class) + " " + (globals.currentClass.selectedIndex +1));
        input.setSelection(input.getText().length());
        input.requestFocus();
        inputRow.addView(input);

        container.addView(inputRow);

        alertDialogBuilder.setTitle(getString(R.string.title_class_name));

        alertDialogBuilder.setView(container);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Commas are stored escaped as "*!"
                        String name = input.getText().toString();
                        // For example "Math, Period 1" is saved and shown as "Math*! Period 1";
                        // the label shows the escaped text.
                        name = name.replace(",", "*!");
                        // Line breaks are dropped without a space, so "Period\n1" becomes
                        // "Period1".
                        name = name.replace("\n", "");
                        name = name.replace("\r", "");
                        globals.classList.get(globals.currentClass.selectedIndex).description = name;
                        classNameView.setText(name);
                        // The database node is keyed by the class's name field, not by description,
                        // so renaming never moves the node.
                        database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.selectedIndex).name).child("className").setValue(name);

                        // Hides the soft keyboard opened for the input.
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialog = alertDialogBuilder.create();
        // create() has built the window, so getWindow() is available here; ADJUST_RESIZE keeps the
        // field above the keyboard.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
    }

    // Dialog for renaming the current semester; it needs a valid semesterIndex into studentList.
    public void editSemesterTitle() {

        Dialog dialog;
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing * 2, spacing, spacing * 2, spacing);

        LinearLayout inputRow = new LinearLayout(this);
        final int inputWidth = (int) (300 * density);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setWidth(inputWidth);
        input.setText(globals.studentList.get(globals.currentClass.semesterIndex).title);
        input.setHint(getString(R.string.hint_semester_title));
        input.setSelection(input.getText().length());
        input.requestFocus();
        inputRow.addView(input);

        container.addView(inputRow);

        alertDialogBuilder.setTitle(getString(R.string.title_edit_semester));

        alertDialogBuilder.setView(container);
        alertDialogBuilder
                .setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        String title = input.getText().toString();
                        // Unlike class names, line breaks become spaces and commas are kept;
                        // "Fall\n2" becomes "Fall 2".
                        title = title.replace("\n", " ");
                        title = title.replace("\r", " ");
                        globals.studentList.get(globals.currentClass.semesterIndex).title = title;
                        semesterNameView.setText(title);
                        // The title is written to settings/semesterList/<id>/title, the node
                        // showAddSemesterDialog creates.
                        database.getReference("users/" + auth.getUid() + "/settings/semesterList/" + globals.studentList.get(globals.currentClass.semesterIndex).id).child("title").setValue(title);

                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialog = alertDialogBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
    }

    // Reverses showSyncButton: the check icon and base tint return, the hint hides, the
    // spreadsheet row animates out and stops taking taps.
    public void showLoadingState() {
        Drawable checkIcon = getDrawable(R.drawable.ic_check_36dp);
        checkIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        extendedFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099744)));
        extendedFab.setIcon(checkIcon);

        hintText.setVisibility(View.GONE);

        importRowContainer.startAnimation(fadeInAnim);
        addRowLayout.setClickable(false);

        // Only changed when Play services are available, matching the test in showSyncButton.
        if(isGooglePlayAvailable()) {
            deleteRowLayout.setClickable(false);
            addRowContainer.startAnimation(fadeOutAnim);
        }
    }

    // Builds every row widget for both lists from scratch and sets both built-row counts. onCreate
    // calls it before the first filterStudents, which needs rows for every index.
    public void buildListViews() {
        // The count is set before the loop because this loop builds every current entry.
        selectedPosition = globals.termList.size();

        int classRowWidth;
        // Class column width, using the same 650 dp breakpoint and formula as buildStudentRows.
        if (screenWidthDp < 650) {
            classRowWidth = (int) ((screenWidthPx / 2) - (density * 70));
        } else {
            classRowWidth = (int) (250 * density);
        }
        int classRowHeight = (int) (45 * density);

        for (int i = 0; i < globals.termList.size(); i++) {
            classTextLayouts[i] = new LinearLayout(this);
            classTextLayouts[i].setOrientation(LinearLayout.VERTICAL);
            classTextLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            classTextLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(classRowWidth, classRowHeight));

            classNameViews[i] = new TextView(this);
            classNameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            classNameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
            classNameViews[i].setPadding(2 * spacing, 0, spacing, 0);
            classNameViews[i].setSingleLine(true);

            classDetailViews[i] = new TextView(this);
            classDetailViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
            classDetailViews[i].setPadding(4 * spacing, 0, spacing, spacing);
            // The detail line starts grey; refreshRowColors recolors it by status.
            classDetailViews[i].setTextColor(Color.rgb(100, 100, 100));
            classDetailViews[i].setSingleLine(true);

            classTextLayouts[i].addView(classNameViews[i]);
            classTextLayouts[i].addView(classDetailViews[i]);

            classRemoveIcons[i] = new ImageView(this);
            classRemoveIcons[i].setImageResource(R.drawable.ic_more_white_24dp);
            classRemoveIcons[i].setPadding(spacing, spacing, spacing, spacing);
            classRemoveIcons[i].setBackgroundResource(backgroundValue.resourceId);

            classRemoveIcons[i].setColorFilter(ContextCompat.getColor(this, R.color.md_grey_700), PorterDuff.Mode.MULTIPLY);

            final int position = i;
            classRemoveIcons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStudentPopup(classRemoveIcons[position], position);
                }
            });

            classRows[i] = new LinearLayout(this);
            classRows[i].setOrientation(LinearLayout.HORIZONTAL);
            classRows[i].setGravity(Gravity.CENTER_VERTICAL);
            classRows[i].setPadding(0, 0, 0, spacing);
            classRows[i].addView(classTextLayouts[i]);
            classRows[i].addView(classRemoveIcons[i]);

        }
        // Marks all current master rows as built, so buildStudentRows adds only later entries.
        pendingCount2 = globals.gradeList.size();
        int masterRowWidth;

        // Master column width here uses a 650 dp breakpoint with a 90 dp offset, for example 304
        // px for 1080 px at density 2.625.
        if (screenWidthDp < 650) {
            masterRowWidth = (int) ((screenWidthPx / 2) - (density * 90));
        } else {
            masterRowWidth = (int) (220 * density);
        }
        int masterRowHeight = (int) (45 * density);

        for (int i = 0; i < globals.gradeList.size(); i++) {
            cellLayouts[i] = new LinearLayout(this);
            cellLayouts[i].setOrientation(LinearLayout.VERTICAL);
            cellLayouts[i].setGravity(Gravity.CENTER_VERTICAL);
            cellLayouts[i].setLayoutParams(new LinearLayout.LayoutParams(masterRowWidth, masterRowHeight));

            nameViews[i] = new TextView(this);
            nameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            nameViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount);
            nameViews[i].setPadding(2 * spacing, 0, spacing, 0);
            nameViews[i].setSingleLine(true);

            valueViews[i] = new TextView(this);
            valueViews[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, badgeCount - 4);
            valueViews[i].setPadding(4 * spacing, 0, spacing, spacing);
            valueViews[i].setSingleLine(true);

            cellLayouts[i].addView(nameViews[i]);
            cellLayouts[i].addView(valueViews[i]);

            avatarViews[i] = new ImageView(this);
            avatarViews[i].setImageResource(R.drawable.ic_game_icons_primary_24dp);
            avatarViews[i].setBackgroundResource(backgroundValue.resourceId);
            avatarViews[i].setPadding(spacing, spacing, spacing, spacing);

            avatarViews[i].setColorFilter(ContextCompat.getColor(this, R.color.md_grey_700), PorterDuff.Mode.MULTIPLY);

            final int position = i;
            avatarViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showClassOptions(position);
                }
            });

            actionButtons[i] = new MaterialButton(this, null, R.attr.borderlessButtonStyle);
            actionButtons[i].setIcon(getDrawable(R.drawable.ic_add_24dp));
            // The add button goes through onStudentButtonClick, which applies the 200-student cap.
            actionButtons[i].setOnClickListener(v -> onStudentButtonClick(position, v));

            rowLayouts[i] = new LinearLayout(this);
            rowLayouts[i].setOrientation(LinearLayout.HORIZONTAL);
            rowLayouts[i].setPadding(0, 0, 0, spacing);
            rowLayouts[i].addView(avatarViews[i]);
            rowLayouts[i].addView(cellLayouts[i]);
            rowLayouts[i].addView(actionButtons[i]);
        }
    }

    // Reports whether an active network exists and is connected; no active network gives false.
    public final boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    // Returns true only for ConnectionResult.SUCCESS.
    public final boolean isGooglePlayAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            // The resolvable-error result is not used, so this method only returns false and shows
            // nothing.
            apiAvailability.isUserResolvableError(status);
            return false;
        }
        return true;
    }

    // Options menu for the master list with one item, which opens the import sheet when
    // globals.currentClass.canImport is true.
    public void masterListOptionsPopup(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        String[] items = {
                getString(R.string.menu_import_list)
        };
        for (int i = 0; i < items.length; i++) {
            menu.getMenu().add(Menu.NONE, i, Menu.NONE, items[i]);
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    if (globals.currentClass.canImport) {
                        showImportSheet();
                    } else {
                        showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_classroom_all_students_enrolled));
                    }
                }
                return true;
            }
        });
        menu.show();
    }

    // Enrolls the master student at position unless the class already has 200 students.
    public final void onStudentButtonClick(int position, View view) {
        if (globals.termList.size() < maxStudents2) {
            enrollStudent(position);
        } else {
            showMessageDialog(getString(R.string.title_notice), getString(R.string.msg_student_limit_reached));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Open the Shared Preferences
        preferences = getSharedPreferences("UserDB", counter);
        // One editor serves the whole activity; each write path calls commit() itself.
        prefsEditor = preferences.edit();

        // Initialize the realtime database
        database = FirebaseDatabase.getInstance();

        // Get the auth object
        auth = FirebaseAuth.getInstance();

        // Create the loading dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(2131492919);
        // Built once, non-cancelable, from a layout resource.
        dialog = builder.create();

        // Get the on click background for icons
        backgroundValue = new TypedValue();
        // resolveAttribute with resolveRefs true fills backgroundValue.resourceId with the theme's
        // touch feedback drawable.
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, backgroundValue, true);

        // Load the animations
        slideInAnim = AnimationUtils.loadAnimation(getApplicationContext(), 2130772010);
        // Four animations are loaded once and reused for showing and hiding the selection rows.
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), 2130772009);
        fadeInAnim2 = AnimationUtils.loadAnimation(getApplicationContext(), 2130772012);
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), 2130772011);

        // Set up the credentials used for Google Classroom calls and Google Drive app data calls
        classroomCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(classroomScopes))
                .setBackOff(new ExponentialBackOff());
        // Drive uses only the appdata scope; PhotoUploadTask's folder and files live in the hidden
        // app data space.
        driveCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList("https://www.googleapis.com/auth/drive.appdata"))
                .setBackOff(new ExponentialBackOff());

        // Get the device type and the market
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with deviceType and market; deviceType is
        // compared right below.
        deviceType = extras.getString("deviceType");
        market = extras.getString("market");

        // Lock the phone screens to portrait, but allow tablets to rotate
        if (!deviceType.equals("ltablet") && !deviceType.equals("mtablet")) {
            // Large and medium tablets keep rotation; every other device type is locked to
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Calculate the density of the screen
        density = getResources().getDisplayMetrics().density;

        // The spacing that I'll use for padding and margins throughout the layout
        spacing = (int) (density * 5);

        // Get the screen width and height
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Get the screen width and height (in pixels and density-independent pixels)
        screenWidthPx = size.x;
        screenHeight = size.y;
        // For example 1080 px wide at density 2.625 gives screenWidthDp 411.
        screenWidthDp = (int) (screenWidthPx / density);


        // Create the parent view
        FrameLayout parent = new FrameLayout(this);

        // Create the main background for the view
        buttonLayout = new LinearLayout(this);
        // buttonLayout is the vertical root under the FrameLayout; it holds the toolbar and then
        // the body.
        buttonLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create the main content in a linear layout, with a gravity of center horizontal
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(spacing, spacing * 2, spacing, spacing);
        body.setClipToPadding(false);


        // Create the Google Classroom link row
        classLayout = new LinearLayout(this);
        classLayout.setOrientation(LinearLayout.VERTICAL);
        classLayout.setGravity(Gravity.CENTER);

        classroomLinkLayout = new LinearLayout(this);
        classroomLinkLayout.setGravity(Gravity.CENTER_VERTICAL);
        classroomLinkLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Fixed width of 250 dp, converted to pixels with density.
        classroomLinkLayout.setLayoutParams(new LinearLayout.LayoutParams((int) (density * 250), LinearLayout.LayoutParams.WRAP_CONTENT));
        // Play services are required; then an account selected on the Classroom credential leads
        // to ManageClassroom, and no account leads to the settings screen that picks one.
        classroomLinkLayout.setOnClickListener(v -> {
            if (isPremiumUser(ManageStudentList.this)) {
                if (classroomCredential.getSelectedAccountName() != null) {
                    // An account is already selected, so open the Classroom page
                    Intent intent = new Intent(ManageStudentList.this, ManageClassroom.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                } else {
                    // Go to settings page to select the Google account
                    Intent intent = new Intent(ManageStudentList.this, SettingsGoogleServices.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
            } else {
                showMessageDialog(getString(2131886126), getString(2131887753));
            }
        });

        ImageView classroomIcon = new ImageView(this);
        classroomIcon.setPadding(spacing, spacing, spacing, spacing);
        classroomIcon.setImageDrawable(getDrawable(2131230918));

        TextView classroomText = new TextView(this);
        classroomText.setText(getString(2131886781));
        classroomText.setPadding(spacing, spacing, spacing, spacing);
        classroomText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        classroomText.setTextColor(ContextCompat.getColor(this, 2131099760));

        classroomLinkLayout.addView(classroomIcon);
        classroomLinkLayout.addView(classroomText);
        classLayout.addView(classroomLinkLayout);


        // Set the badge count from the screen width
        if (screenWidthDp < 450) {
            // Screens under 450 dp use 14 dp row text; every wider screen uses 16.
            badgeCount = 14;
        } else if (screenWidthDp < 700) {
            badgeCount = 16;
        } else {
            badgeCount = 16;
        }

        // Limit the search box to less than the width of the entire screen, because we will be 2 column view
        int maxSearchWidth;
        // For example 411 dp at 1080 px gives 540 px, 800 dp at 1600 px gives 640 px, and 1000 dp
        // at 2000 px gives 500 px.
        if (screenWidthDp < 450) {
            // Limit the search box to half of the width of the screen
            maxSearchWidth = screenWidthPx / 2;
        } else if (screenWidthDp < 900) {
            // Limit the search box to 2/5 of the width of the screen
            maxSearchWidth = screenWidthPx * 2 / 5;
        } else {
            // Limit the search box to 1/4 of the width of the screen
            maxSearchWidth = screenWidthPx / 4;
        }


        // Create the search box layout and images
        LinearLayout searchLayout = new LinearLayout(this);
        searchLayout.setOrientation(LinearLayout.HORIZONTAL);
        searchLayout.setGravity(Gravity.CENTER);
        searchLayout.setBackgroundResource(2131231108);
        // The card background is tinted with MULTIPLY.
        searchLayout.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099756), PorterDuff.Mode.MULTIPLY);
        searchLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageView searchSymbol = new ImageView(this);
        searchSymbol.setPadding(spacing, spacing, spacing, spacing);
        searchSymbol.setImageDrawable(getDrawable(2131231094));
        searchSymbol.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);

        ImageView clearSearch = new ImageView(this);
        clearSearch.setPadding(spacing, spacing, spacing, spacing);
        clearSearch.setImageDrawable(getDrawable(2131231044));
        clearSearch.setColorFilter(ContextCompat.getColor(this, 2131099768), PorterDuff.Mode.MULTIPLY);
        // Clearing the text triggers afterTextChanged, which refilters and hides this icon.
        clearSearch.setOnClickListener(v -> searchBox.setText(""));
        searchBox = new EditText(this);
        searchBox.setBackgroundResource(android.R.color.transparent);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        searchBox.setHint(getString(2131887166));
        // Leaves room for the two icons; for example 540 - 16 * 13 = 332 px at density 2.625.
        searchBox.setWidth(maxSearchWidth - spacing * 16);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on each edit; filterStudents lowercases the text again.
                filterStudents(searchBox.getText().toString().toLowerCase(Locale.getDefault()));
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                } else {
                    clearSearch.setVisibility(View.INVISIBLE);
                }
            }
        });
        searchLayout.addView(searchSymbol);
        searchLayout.addView(searchBox);
        searchLayout.addView(clearSearch);
        // Starts hidden because the box starts empty.
        clearSearch.setVisibility(View.INVISIBLE);


        // Create a horizontal layout right below the top bar layout
        LinearLayout secondBar = new LinearLayout(this);
        secondBar.setOrientation(LinearLayout.HORIZONTAL);
        secondBar.setPadding(spacing, spacing * 2, 0, spacing * 2);
        secondBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        secondBar.setGravity(Gravity.CENTER_HORIZONTAL);


        // Add the card background to tablets
        if (screenWidthDp >= 600) {
            // Screens of 600 dp and wider show the two columns on a tinted, raised card.
            secondBar.setBackgroundResource(2131231108);
            secondBar.getBackground().setColorFilter(ContextCompat.getColor(this, 2131099755), PorterDuff.Mode.MULTIPLY);
            secondBar.setElevation(5f);
        }


        // Create a vertical layout for the left side of the view
        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        leftLayout.setPadding(0, 0, spacing, 0);

        LinearLayout leftButtonBar = new LinearLayout(this);
        leftButtonBar.setOrientation(LinearLayout.HORIZONTAL);
        leftButtonBar.setGravity(Gravity.CENTER);


        // Add a linear layout that holds the master list header and its count text
        LinearLayout leftMergeLayout = new LinearLayout(this);
        leftMergeLayout.setOrientation(LinearLayout.VERTICAL);
        leftMergeLayout.setGravity(Gravity.CENTER);
        // The master header and count share one background drawable, as the class header does.
        leftMergeLayout.setBackgroundResource(2131231015);


        // Add the header text for the master list page
        TextView headerText = new TextView(this);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        headerText.setGravity(Gravity.CENTER);
        headerText.setSingleLine(false);
        headerText.setMaxLines(2);
        // String.format with no arguments only passes the string through.
        headerText.setText(String.format(getResources().getString(2131887518)));
        headerText.setTextColor(ContextCompat.getColor(this, 2131099767));


        // Add the options icon
        ImageView semesterOptions = new ImageView(this);
        semesterOptions.setPadding(spacing, spacing, spacing, spacing);
        semesterOptions.setClickable(true);
        semesterOptions.setBackgroundResource(backgroundValue.resourceId);
        semesterOptions.setImageDrawable(getDrawable(2131231079));
        semesterOptions.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        // The icon opens the master list options popup anchored on itself.
        semesterOptions.setOnClickListener(view -> masterListOptionsPopup(semesterOptions));


        // Add both of the headers to the left button bar
        leftButtonBar.addView(headerText);
        leftButtonBar.addView(semesterOptions);


        // This is the count text below the master list header
        masterCountLabel = new TextView(this);
        masterCountLabel.setGravity(Gravity.CENTER);
        masterCountLabel.setPadding(spacing, spacing, spacing, spacing);
        masterCountLabel.setTextColor(ContextCompat.getColor(this, 2131099768));
        masterCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);


        // Add the button bar and the count text to the merge layout
        leftMergeLayout.addView(leftButtonBar);
        leftMergeLayout.addView(masterCountLabel);


        ScrollView semesterPage = new ScrollView(this);
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) { //chrome os is running on this device
            semesterPage.setVerticalScrollBarEnabled(false);
        }

        masterListContainer = new LinearLayout(this);
        masterListContainer.setOrientation(LinearLayout.VERTICAL);
        masterListContainer.setPadding(0, spacing * 2, 0, spacing);
        semesterPage.addView(masterListContainer);
        // Shown in the master list when no student matches the search
        emptyStudentsView = new TextView(this);
        emptyStudentsView.setText(getString(R.string.no_students_found));

        // Create a large margin between the search box and the top item
        TextView left_extra_view = new TextView(this);
        // Spacer ten spacing units tall between the search box and the header.
        left_extra_view.setHeight(spacing * 10);

        leftLayout.addView(searchLayout);
        leftLayout.addView(left_extra_view);
        leftLayout.addView(leftMergeLayout);
        leftLayout.addView(semesterPage);


        // Create a vertical layout for the right side of the view
        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        rightLayout.setPadding(spacing, 0, spacing * 2, 0);


        // Create the class bar at the top of the class list
        LinearLayout classBar = new LinearLayout(this);
        classBar.setOrientation(LinearLayout.HORIZONTAL);
        classBar.setGravity(Gravity.CENTER_VERTICAL);


        // Create a top-bar for the right section semester view
        LinearLayout rightBar = new LinearLayout(this);
        rightBar.setOrientation(LinearLayout.HORIZONTAL);
        rightBar.setGravity(Gravity.CENTER_VERTICAL);
        rightBar.setPadding(0, 0, 0, 0);
        rightBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));


        // Add the add class button
        MaterialButton addClassButton = new MaterialButton(this);
        addClassButton.setText(getString(2131886107));
        addClassButton.setTextColor(Color.WHITE);
        addClassButton.setBackgroundColor(ContextCompat.getColor(this, 2131099760));
        addClassButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Offers new semester, new class and class from Classroom.
        addClassButton.setOnClickListener(view -> {
            showNewClassPopup(addClassButton);
        });

        // Add the TextView where the semester name will be listed
        semesterNameView = new TextView(this);
        semesterNameView.setGravity(Gravity.CENTER_VERTICAL);
        semesterNameView.setSingleLine(true);
        // This only checks that the list is non-empty. semesterIndex must still be a valid
        // index into studentList, or get throws.
        if (GlobalVar.studentList.size() > 0) {
            semesterNameView.setText(GlobalVar.studentList.get(GlobalVar.currentClass.semesterIndex).title);
        }
        semesterNameView.setPadding(spacing, spacing * 2, spacing, spacing * 5/2);
        semesterNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        semesterNameView.setBackgroundResource(backgroundValue.resourceId);
        semesterNameView.setTextColor(ContextCompat.getColor(this, 2131099760));
        // Tapping the semester name lists the semesters to switch between.
        semesterNameView.setOnClickListener(arg0 -> showSemesterList(semesterNameView));

        // Display the more vert icon
        semesterIcon = new ImageView(this);
        semesterIcon.setPadding(spacing, spacing, spacing, spacing);
        semesterIcon.setClickable(true);
        semesterIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        semesterIcon.setBackgroundResource(backgroundValue.resourceId);
        semesterIcon.setImageDrawable(getDrawable(2131231079));
        semesterIcon.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        // Opens the semester options: rename or delete.
        semesterIcon.setOnClickListener(v -> semesterMorePopup(semesterIcon));


        // Add the two elements into the header bar
        rightBar.addView(semesterNameView);
        rightBar.addView(semesterIcon);


        // This is the class name text view
        classNameView = new TextView(this);
        classNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        classNameView.setGravity(Gravity.CENTER_VERTICAL);
        classNameView.setSingleLine(true);

        // Add the padding to the text view
        classNameView.setPadding(spacing * 3, spacing * 2, spacing, spacing * 3/2);

        classNameView.setTextColor(ContextCompat.getColor(this, 2131099760));
        classNameView.setClickable(true);
        classNameView.setBackgroundResource(backgroundValue.resourceId);


        // Tapping the class name lists the classes of the current semester.
        classNameView.setOnClickListener(arg0 -> showClassList(classNameView));

        // Create the class options icon that will be placed in the class bar
        classIcon = new ImageView(this);
        classIcon.setPadding(spacing, spacing, spacing, spacing);
        classIcon.setClickable(true);
        classIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        classIcon.setBackgroundResource(backgroundValue.resourceId);
        classIcon.setImageDrawable(getDrawable(2131231079));
        classIcon.setColorFilter(ContextCompat.getColor(this, 2131099760), PorterDuff.Mode.MULTIPLY);
        classIcon.setOnClickListener(v -> classMorePopup(classIcon));


        // Add the two elements into the class bar
        classBar.addView(classNameView);
        classBar.addView(classIcon);


        // Limit the width of the name
        if (screenWidthDp < 650) {
            // Narrow screens fix these labels to half the width minus 60 dp; for example 540 - 157
            // = 383 px at density 2.625. Wider screens use 230 dp.
            headerText.setMinWidth((int) (screenWidthPx/2 - 60*density));
            semesterNameView.setMinWidth((int) (screenWidthPx/2 - 60*density));
            semesterNameView.setMaxWidth((int) (screenWidthPx/2 - 60*density));
            classNameView.setMinWidth((int) (screenWidthPx/2 - 60*density));
            classNameView.setMaxWidth((int) (screenWidthPx/2 - 60*density));
        } else { // default size of tablet screen
            headerText.setMinWidth((int) (230*density));
            semesterNameView.setMinWidth((int) (230*density));
            semesterNameView.setMaxWidth((int) (230*density));
            classNameView.setMinWidth((int) (230*density));
            classNameView.setMaxWidth((int) (230*density));
        }


        // Create a small message text below the class bar
        classCountLabel = new TextView(this);
        classCountLabel.setGravity(Gravity.CENTER);
        classCountLabel.setPadding(spacing, 0, spacing, spacing);
        classCountLabel.setTextColor(ContextCompat.getColor(this, 2131099768));
        classCountLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        // The right column holds, from the top: add button, semester bar, class header, roster.
        rightLayout.addView(addClassButton);
        rightLayout.addView(rightBar);

        // Add the student class label to the views
        LinearLayout studentClassLabel = new LinearLayout(this);
        studentClassLabel.setOrientation(LinearLayout.VERTICAL);
        studentClassLabel.setGravity(Gravity.CENTER);
        studentClassLabel.setBackgroundResource(2131231015);

        studentClassLabel.addView(classBar);
        studentClassLabel.addView(classCountLabel);

        rightLayout.addView(studentClassLabel);

        ScrollView studentList = new ScrollView(this);
        if (getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) { //chrome os is running on this device
            studentList.setVerticalScrollBarEnabled(false);
        }

        classListContainer = new LinearLayout(this);
        classListContainer.setOrientation(LinearLayout.VERTICAL);

        if (screenWidthDp < 650) {
            // Narrow screens get 12 spacing units of bottom padding, for example 156 px, so the
            // last roster row can scroll clear of the floating button.
            classListContainer.setPadding(0, spacing * 2, 0, spacing * 12);
        } else { // if tablet, don't provide the 12 spacing behind the button
            classListContainer.setPadding(0, spacing * 2, 0, 0);
        }

        studentList.addView(classListContainer);

        // Add the student class list card to the views
        rightLayout.addView(studentList);

        // Create divider line between left and right half
        LinearLayout divider = new LinearLayout(this);
        divider.setBackgroundColor(ContextCompat.getColor(this, 2131099743));
        // A 1 px wide line the full height of the card.
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));

        // Add the two layouts to the second bar
        secondBar.addView(leftLayout);
        secondBar.addView(divider);
        secondBar.addView(rightLayout);


        // Create a toolbar for the top
        titleLabel = new TextView(this);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        titleLabel.setText(getString(2131886917));
        titleLabel.setPadding(spacing, spacing, spacing, spacing);
        Toolbar toolbar = new Toolbar(this);
        // The toolbar becomes the action bar, so onCreateOptionsMenu fills it and the home arrow
        // reaches onOptionsItemSelected.
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, 2131099747));
        toolbar.setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Moves the toolbar below the status bar once insets arrive.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> applyTopInset(v, insets));
        buttonLayout.addView(toolbar);


        // Use dark status bar icons when night mode is off
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_NO) {
            // The light status bar flag is ORed into the existing flags, so other flags stay as
            // they were.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, 2131099747));

        // Only show the Google Classroom link when isGooglePlayAvailable allows it
        if (isGooglePlayAvailable()) {
            body.addView(classLayout);
        }

        // Create a small spacer between the top bar and the lists
        TextView customSpacer = new TextView(this);
        customSpacer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        customSpacer.setText(" ");

        body.addView(customSpacer);

        body.addView(secondBar);


        // Create a layout for the inner status and extended fab button. Everything needs to wrap content to get the button properly centered horizontally
        headerLayout = new LinearLayout(this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        if (screenWidthDp > 720) { // on large screens, everything is bigger
            headerLayout.setPadding(spacing, spacing, spacing * 5, spacing * 6);
        } else {
            headerLayout.setPadding(spacing, spacing, spacing * 3, spacing * 3);
        }
        headerLayout.setClipChildren(false);
        headerLayout.setClipToPadding(false);
        // Lifts the fab row above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(headerLayout, (v, insets) -> applyBottomInset(v, insets));

        extendedFab = new ExtendedFloatingActionButton(this);

        // Add the + symbol to the add button
        Drawable addSymbol = getDrawable(2131231029);
        // The plus icon is tinted with MULTIPLY.
        addSymbol.setColorFilter(ContextCompat.getColor(this, 2131099762), PorterDuff.Mode.MULTIPLY);

        extendedFab.setTextColor(Color.WHITE);
        extendedFab.setIcon(addSymbol);
        extendedFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099744)));


        extendedFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who have not purchased or subscribed need a non-negative selectedClass to go on
                if (globals.isPurchased() || globals.isSubscribed() || GlobalVar.selectedClass >= 0) { // if purchased or subscribed

                } else { // else not premium user
                    // The return stops users who do not pass the check from opening the selection
                    // rows.
                    showSubscriptionPrompt(getString(2131886601));
                    return;
                }

                // If the selection is not active, then show the selection buttons. Otherwise, add the selected students
                if (!selectionActive) {
                    // The first tap opens the rows and switches to the sync icon; the second tap,
                    // with the rows open, goes to the new-student editor.
                    selectionActive = true;

                    // Make the selection layout catch touches and shade the screen
                    selectionLayout.setClickable(true);
                    selectionLayout.setBackgroundColor(ContextCompat.getColor(ManageStudentList.this, 2131099664));

                    // Shows the rows and enables the spreadsheet row, and the Classroom row where
                    // Play services exist.
                    showSyncButton();
                } else {
                    // Add the selected students unless the student limit has been reached
                    if (GlobalVar.termList.size() < maxStudents2) {
                        // openNewStudent also closes the selection before opening the editor.
                        openNewStudent();
                    } else {
                        // Show a popup saying that the limit has been reached
                        showMessageDialog(getString(2131886126), getString(2131886812));
                    }
                }
            }
        });


        // This is the hint text next to the extended fab
        hintText = new TextView(this);
        hintText.setText(getString(2131886880));
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        hintText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        hintText.setTextColor(ContextCompat.getColor(this, 2131099767));
        hintText.setPadding(spacing, spacing, spacing, spacing);
        // A tap anywhere on the fab row, hint text included, opens the new-student editor
        // directly.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewStudent();
            }
        });

        TextView spacerD = new TextView(this);
        spacerD.setText("");
        spacerD.setPadding(0, 0, spacing * 5, 0);

        headerLayout.addView(hintText);
        headerLayout.addView(spacerD);
        headerLayout.addView(extendedFab);


        // Wrap the extended fab row
        LinearLayout deleteLayout = new LinearLayout(this);
        deleteLayout.setOrientation(LinearLayout.HORIZONTAL);
        deleteLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        deleteLayout.addView(headerLayout);


        // Create the symbol for the small fabs
        Drawable removeSymbol = getDrawable(2131231068);
        removeSymbol.setColorFilter(ContextCompat.getColor(this, 2131099768), PorterDuff.Mode.MULTIPLY);


        // This row imports students from Google Classroom
        deleteRowLayout = new LinearLayout(this);
        deleteRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        deleteRowLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        // Set the padding of the row
        if (screenWidthDp > 720) { // on large screens, everything is bigger
            deleteRowLayout.setPadding(spacing, spacing, spacing * 6, spacing*4);
        } else {
            deleteRowLayout.setPadding(spacing, 0, spacing*9/2, spacing * 4);
        }
        deleteRowLayout.setClipToPadding(false);
        deleteRowLayout.setClipChildren(false);

        deleteRowLayout.setOnClickListener(arg0 -> {
            disableSelection(); // hide the buttons

            if (isPremiumUser(ManageStudentList.this)) {
                if (classroomCredential.getSelectedAccountName() != null) { // already selected
                    // This needs a selected class. An unlinked class first goes through
                    // ClassroomImportTask, whose picker, with listMode not "class", links the
                    // picked course and then starts StudentLoadTask. A linked class goes straight
                    // to StudentLoadTask.
                    if (GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).classroomId.equals("")) {
                        // Set the list type
                        listMode = "students";

                        new ClassroomImportTask().execute("hi", null, null);
                    } else {
                        // Set the list mode
                        listMode = "students";

                        // Start from the first index
                        pendingIndex = 0;

                        // Load the students
                        new StudentLoadTask().execute("hi", null, null);
                    }

                } else { // if never selected before
                    // Go to settings page to select the specific Google account
                    Intent intent = new Intent(ManageStudentList.this,
                            SettingsGoogleServices.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    startActivity(intent);
                }
            } else { // else not premium
                // Show a dialog that says the user doesn't have permission to sync with Google Classroom
                showMessageDialog(getString(2131886126), getString(2131887753));
            }

        });

        // Now create the wrapper for the Google Classroom row
        addRowContainer = new LinearLayout(this);
        addRowContainer.setOrientation(LinearLayout.HORIZONTAL);
        addRowContainer.setGravity(Gravity.END | Gravity.BOTTOM);
        // The wrapper aligns the row to the end and bottom.
        addRowContainer.addView(deleteRowLayout);

        // Create the small fab
        moreOptionsFab = new FloatingActionButton(this);
        moreOptionsFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099746)));
        moreOptionsFab.setImageDrawable(removeSymbol);
        moreOptionsFab.setSize(FloatingActionButton.SIZE_MINI);
        // The mini button does not take taps itself; the surrounding row does.
        moreOptionsFab.setClickable(false);


        // Create the status text for the fab
        countText = new TextView(this);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        countText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        countText.setTextColor(ContextCompat.getColor(this, 2131099768));
        countText.setText(getString(2131886695));
        // Limited to two thirds of the screen width so the mini button keeps its place.
        countText.setMaxWidth(screenWidthPx*2/3);

        countText.setPadding(spacing, spacing, spacing, spacing);

        TextView spacer = new TextView(this);
        spacer.setText("");
        spacer.setPadding(0, 0, spacing * 6, 0);

        deleteRowLayout.addView(countText);
        deleteRowLayout.addView(spacer);
        deleteRowLayout.addView(moreOptionsFab);

        // Create the spreadsheet import row
        addRowLayout = new LinearLayout(this);
        addRowLayout.setOrientation(LinearLayout.HORIZONTAL);
        addRowLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);


        if (screenWidthDp > 720) { // on large screens, everything is bigger
            addRowLayout.setPadding(spacing, spacing, spacing * 6, spacing*4);
        } else {
            addRowLayout.setPadding(spacing, 0, spacing*9/2, spacing * 4);
        }
        addRowLayout.setClipToPadding(false);
        addRowLayout.setClipChildren(false);

        // Closes the selection, then opens the CSV import screen, except for one market value
        // without the spreadsheet package installed, which gets showRatingDialog.
        addRowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable the selection and close the screens
                disableSelection();


                // Check whether Zoho sheet is installed
                boolean isZohoInstalled = false;
                // getApplicationInfo throws NameNotFoundException when the package is absent,
                // which leaves the flag false.
                try {
                    getPackageManager().getApplicationInfo("com.zoho.sheet.android", 0);
                    isZohoInstalled = true;
                } catch (PackageManager.NameNotFoundException ignored) {
                }


                if (market.equals("Amazon") && !isZohoInstalled) { // Amazon market without Zoho sheet
                    showRatingDialog();
                } else { // else, go ahead to the CSV import page
                    Intent intent = new Intent(ManageStudentList.this, ImportCSVView.class);
                    intent.putExtra("scale", density);
                    intent.putExtra("deviceType", deviceType);
                    intent.putExtra("market", market);
                    // The CSV screen is told it was opened from this screen, with no data from
                    // another app.
                    intent.putExtra("fromAnotherApp", false);
                    intent.putExtra("otherAppData", "");
                    startActivity(intent);
                }

            }
        });


        // Wrap the spreadsheet import row
        importRowContainer = new LinearLayout(this);
        importRowContainer.setOrientation(LinearLayout.HORIZONTAL);
        importRowContainer.setGravity(Gravity.END | Gravity.BOTTOM);

        importRowContainer.addView(addRowLayout);

        // Create the small fab
        fab = new FloatingActionButton(this);
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, 2131099746)));
        fab.setImageDrawable(removeSymbol);
        fab.setSize(FloatingActionButton.SIZE_MINI);
        fab.setClickable(false);

        // Create the status text for the fab
        statusText = new TextView(ManageStudentList.this);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        statusText.setTextColor(ContextCompat.getColor(ManageStudentList.this, 2131099768));

        // Two market values share one text and a third gets another; other values leave the label
        // empty.
        if (market.equals("Google") || market.equals("SS")) {
            statusText.setText(getString(2131886696));
        } else if (market.equals("Amazon")) {
            statusText.setText(getString(2131887430));
        }

        statusText.setMaxWidth(screenWidthPx*2/3);

        // Add padding to the status text so fab will not move to edge
        statusText.setPadding(spacing, spacing, spacing, spacing);

        spacer = new TextView(ManageStudentList.this);
        spacer.setText("");
        spacer.setPadding(0, 0, spacing * 6, 0);

        addRowLayout.addView(statusText);
        addRowLayout.addView(spacer);
        addRowLayout.addView(fab);


        // The overlay stacks, from the top, the Classroom row, the spreadsheet row and the fab
        // row, aligned to the bottom end corner.
        selectionLayout = new LinearLayout(this);
        selectionLayout.setOrientation(LinearLayout.VERTICAL);
        selectionLayout.setGravity(Gravity.END | Gravity.BOTTOM);
        selectionLayout.setClipToPadding(false);
        selectionLayout.setClipChildren(false);
        selectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the user has activated the action button and then touches anything else, then selection buttons should be dismissed
                if (selectionActive) {
                    selectionActive = false;

                    // Hide the selection buttons
                    disableSelection();
                }
            }
        });
        selectionLayout.setClickable(false);

        // The order of these three calls sets the vertical order of the rows.
        selectionLayout.addView(addRowContainer);
        selectionLayout.addView(importRowContainer);
        selectionLayout.addView(deleteLayout);

        // Hide the selection rows by default
        addRowContainer.setVisibility(View.INVISIBLE);
        importRowContainer.setVisibility(View.INVISIBLE);

        hintText.setVisibility(View.GONE);

        buttonLayout.addView(body);
        // selectionLayout is added after the content, so it is drawn above it and can catch
        // touches while clickable.
        parent.addView(buttonLayout);
        parent.addView(selectionLayout);

        // Builds every row before the view tree is attached; onStart then binds texts and colors.
        buildListViews();
        setContentView(parent);

        // Keep the keyboard hidden until the user taps the search box
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared menu; onPrepareOptionsMenu then hides its purchase item.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; the help item toggles the overlay.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_help:
                // The first tap shows the overlay, the next hides the latest one, using isLoading
                // as the shown flag.
                if (!isLoading) {
                    showHelpOverlay();
                } else {
                    contentLayout.setVisibility(View.GONE);
                    isLoading = false;
                }
                break;
        }

        // The superclass still receives the item after this handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the purchase item and tints the help icon white each time the menu is prepared.
        menu.findItem(R.id.action_purchase).setVisible(false);
        menu.findItem(R.id.action_help).getIcon().setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.MULTIPLY);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // After a restore the rows are rebuilt and rebound from the shared lists.
        if (savedState != null) {
            buildStudentRows();
            filterStudents(searchBox.getText().toString());
            refreshRowColors();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Classroom link row shows only when the current semester has classes.
        if(GlobalVar.classList.size() > 0) {
            classLayout.setVisibility(View.VISIBLE);
        } else {
            classLayout.setVisibility(View.INVISIBLE);
        }
        // The Classroom and Drive clients are rebuilt on each start from the last signed-in
        // account.
        account = GoogleSignIn.getLastSignedInAccount(this);
        if(account != null) {
            Scope scope1 = new Scope("https://www.googleapis.com/auth/classroom.rosters.readonly");
            Scope scope2 = new Scope("https://www.googleapis.com/auth/classroom.courses.readonly");
            Scope scope3 = new Scope("https://www.googleapis.com/auth/classroom.profile.emails");
            Scope scope4 = new Scope("https://www.googleapis.com/auth/classroom.profile.photos");
            Scope scope5 = new Scope("https://www.googleapis.com/auth/classroom.student-submissions.students.readonly");
            Scope scope6 = new Scope("https://www.googleapis.com/auth/classroom.coursework.students");
            Scope scope7 = new Scope("https://www.googleapis.com/auth/classroom.coursework.me");
            Scope scope8 = new Scope("https://www.googleapis.com/auth/classroom.guardianlinks.students.readonly");
            // All eight Classroom scopes must be granted before the credential gets the account
            // and the client is built; without them classroom stays as it was.
            if(GoogleSignIn.hasPermissions(account, scope1, scope2, scope3, scope4, scope5, scope6, scope7, scope8)) {
                classroomCredential.setSelectedAccountName(account.getEmail());
                // The root URL comes from GlobalVar.googleRootUrl, given the library's default
                // Classroom root URL.
                classroom = new com.google.api.services.classroom.Classroom.Builder(httpTransport, jsonFactory, classroomCredential).setApplicationName(getString(R.string.app_name)).setRootUrl(GlobalVar.googleRootUrl(this, Classroom.DEFAULT_ROOT_URL)).build();
            }

            Scope scope9 = new Scope("https://www.googleapis.com/auth/drive.appdata");
            // Drive is set up separately, so photo upload can work without the Classroom scopes.
            if(GoogleSignIn.hasPermissions(account, scope9)) {
                driveCredential.setSelectedAccountName(account.getEmail());
                driveService = new com.google.api.services.drive.Drive.Builder(httpTransport, jsonFactory, driveCredential).setApplicationName(getString(R.string.app_name)).setRootUrl(GlobalVar.googleRootUrl(this, Drive.DEFAULT_ROOT_URL)).build();
            }
        }
        // The flag defaults to true, so the help overlay shows on the first start only, and the
        // flag is then saved as false.
        if(preferences.getBoolean("addStudentsToClassTips", true)) {
            showHelpOverlay();
            prefsEditor.putBoolean("addStudentsToClassTips", false);
            prefsEditor.commit();
        }

        // semesterIndex must be a valid index whenever studentList is non-empty.
        if(GlobalVar.studentList.size() > 0) {
            semesterNameView.setText(GlobalVar.studentList.get(GlobalVar.currentClass.semesterIndex).title);
            semesterNameView.setTextColor(ContextCompat.getColor(this, R.color.black));
            semesterIcon.setVisibility(View.VISIBLE);
        } else {
            semesterNameView.setText(getString(R.string.hint_no_semester));
            semesterNameView.setTextColor(ContextCompat.getColor(this, R.color.hint_color));
            semesterIcon.setVisibility(View.INVISIBLE);
        }
        if(GlobalVar.classList.size() > 0) {
            // selectedIndex must be a valid index into classList whenever the list is non-empty.
            classNameView.setText(GlobalVar.classList.get(GlobalVar.currentClass.selectedIndex).description);
            classNameView.setTextColor(ContextCompat.getColor(this, R.color.black));
            classIcon.setVisibility(View.VISIBLE);
            extendedFab.setVisibility(View.VISIBLE);
        } else {
            classNameView.setText(getString(R.string.hint_no_class));
            classNameView.setTextColor(ContextCompat.getColor(this, R.color.hint_color));
            classIcon.setVisibility(View.INVISIBLE);
            extendedFab.setVisibility(View.GONE);
        }
        // Adds rows for entries added while another screen was open, then binds texts and colors.
        buildStudentRows();
        filterStudents(searchBox.getText().toString());
        refreshRowColors();
    }

    // Same cap check as onStudentButtonClick, with a different message; buildStudentRows wires it
    // to the add buttons.
    public final void tryAddStudent(int position, View v) {
        if(GlobalVar.termList.size() < maxStudents2) {
            enrollStudent(position);
        } else {
            showMessageDialog(getString(R.string.sorry), getString(R.string.max_class_students));
        }
    }

    // Reads every class key, then each class's student list one after another.
    public void loadClassList() {
        // Both lists are replaced so keys from an earlier run cannot mark a student as enrolled.
        classIds = new ArrayList();
        groupedStudents = new ArrayList();
        database.getReference("users/" + auth.getUid() + "/classList").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if(task.isSuccessful()) {
                    DataSnapshot snapshot = (DataSnapshot) task.getResult();
                    if(snapshot.hasChildren()) {
                        for (DataSnapshot classData : snapshot.getChildren()) {
                            String key = classData.getKey();
                            classIds.add(key);
                        }
                    }
                    // With no stored classes, groupedStudents stays empty and removeStaleStudents
                    // removes every master student.
                    if(classIds.size() > 0) {
                        loadStudentList(0);
                    } else {
                        removeStaleStudents();
                    }
                }
            }
        });
    }

    // Reads the studentList of classIds[index], then reads the next index; the reads run one after
    // another through callbacks. A failed read ends the chain and nothing is removed.
    public void loadStudentList(int index) {
        database.getReference("users/" + auth.getUid() + "/classInfo/" + classIds.get(index) + "/studentList").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if(task.isSuccessful()) {
                    DataSnapshot snapshot = (DataSnapshot) task.getResult();

                    // Classes without students add nothing, so groupedStudents may hold fewer
                    // lists than classIds has keys.
                    if(snapshot.hasChildren()) {
                        List studentsInClass = new ArrayList<String>();
                        for(DataSnapshot studentData : snapshot.getChildren()) {
                            String menuItem = studentData.getKey();
                            studentsInClass.add(menuItem);
                        }
                        groupedStudents.add(studentsInClass);
                    }

                    // For example, with three keys the reads go 0, 1, 2 and then
                    // removeStaleStudents runs.
                    if(index < (classIds.size() - 1)) {
                        loadStudentList(index + 1);
                    } else {
                        removeStaleStudents();
                    }
                }
            }
        });
    }

    // Item 0 renames the current semester and item 1 deletes it after confirmation; the delete
    // label is tinted.
    public void semesterMorePopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        String[] menuItems = { getString(R.string.edit_semester), getString(R.string.delete_semester) };
        for (int i = 0; i < 2; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }
        MenuItem item = popup.getMenu().getItem(1);
        SpannableString spanString = new SpannableString(menuItems[1]);
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.hint_color)), 0, spanString.length(), 0);
        item.setTitle(spanString);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 0) {
                    editSemesterTitle();
                }
                if(item.getItemId() == 1) {
                    confirmDeleteSemester();
                }
                return true;
            }
        });
        popup.show();
    }

    // Item ids equal indices in classList, so the picked id selects the class, saves its key and
    // reloads its roster.
    public void showClassList(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for(int i=0; i<GlobalVar.classList.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.classList.get(i).description);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                GlobalVar.currentClass.selectedIndex = item.getItemId();
                prefsEditor.putString("savedClassId",GlobalVar.classList.get((item.getItemId())).name);
                prefsEditor.commit();
                classNameView.setText(GlobalVar.classList.get((item.getItemId())).description);
                // Roster rows are rebuilt when the read returns.
                loadStudents();
                return true;
            }
        });
        popup.show();
    }

    // Paying or subscribed users may add up to 6 semesters and 10 classes; others may add only a
    // first semester and a first class.
    public void showNewClassPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.add_new_semester));
        popup.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.add_new_class));
        popup.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.add_class_from_google_classroom));
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == 0) {
                    // For example, a user without purchase or subscription who already has one
                    // semester gets the subscription prompt.
                    if(globals.isPurchased() || globals.isSubscribed() || GlobalVar.studentList.size() == 0) {
                        if(GlobalVar.studentList.size() < 6 ) {
                            showAddSemesterDialog();
                        } else {
                            showMessageDialog(getString(R.string.sorry), getString(R.string.max_semesters));
                        }
                    } else {
                        showSubscriptionPrompt(getString(R.string.title_activity_settings_subscribe_unlimited_semesters));
                    }
                }
                if(item.getItemId() == 1) {
                    // Classes need a semester to belong to.
                    if(GlobalVar.studentList.size() == 0) {
                        showMessageDialog(getString(R.string.sorry), getString(R.string.first_semester));
                    } else {
                        if(globals.isPurchased() || globals.isSubscribed() || GlobalVar.classList.size() == 0) {
                            if(GlobalVar.classList.size() < 10) {
                                showAddClassDialog();
                            } else {
                                showMessageDialog(getString(R.string.sorry), getString(R.string.max_classes));
                            }
                        } else {
                            showSubscriptionPrompt(getString(R.string.title_activity_settings_subscribe_unlimited_classes));
                        }
                    }
                }
                if(item.getItemId() == 2) {
                    if(GlobalVar.studentList.size() == 0) {
                        showMessageDialog(getString(R.string.sorry), getString(R.string.first_semester));
                    } else {
                        if(globals.isPurchased() || globals.isSubscribed() || GlobalVar.classList.size() == 0) {
                            if(GlobalVar.classList.size() < 10) {
                                if(classroomCredential.getSelectedAccountName() != null) {
                                    // "class" mode makes showClassPicker create a new class from
                                    // the picked course.
                                    listMode = "class";
                                    new ClassroomImportTask().execute(new String[]{"hi", null, null});
                                } else {
                                    Intent intent = new Intent(ManageStudentList.this, SettingsGoogleServices.class);
                                    intent.putExtra("scale", density);
                                    intent.putExtra("deviceType", deviceType);
                                    startActivity(intent);
                                }
                            } else {
                                showMessageDialog(getString(R.string.sorry), getString(R.string.max_classes));
                            }
                        } else {
                            showSubscriptionPrompt(getString(R.string.title_activity_settings_subscribe_unlimited_classes));
                        }
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    // Item ids equal indices in studentList; picking one saves its id and reloads that semester's
    // classes.
    public void showSemesterList(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        for(int i=0; i<GlobalVar.studentList.size(); i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, GlobalVar.studentList.get(i).title);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                GlobalVar.currentClass.semesterIndex = item.getItemId();
                prefsEditor.putString("savedSemesterId", GlobalVar.studentList.get(item.getItemId()).id);
                prefsEditor.commit();
                semesterNameView.setText(GlobalVar.studentList.get(item.getItemId()).title);
                loadClassList2();
                return true;
            }
        });
        popup.show();
    }


    // Rebuilds globals.classList from all stored classes, keeping those whose term equals the
    // current semester's id, then selects the first and loads its roster. Failure and an empty
    // result both clear the class state.
    public void loadClassList2() {

        database.getReference("users/" + auth.getUid() + "/classList").get().addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task task) {
                if (task.isSuccessful()) {
                    // The list is replaced only after a successful read; the failure branch below
                    // clears it as well.
                    globals.classList = new ArrayList();
                    DataSnapshot data = (DataSnapshot) task.getResult();
                    if (data.hasChildren()) {
                        for (DataSnapshot eachClass : data.getChildren()) {
                            // Every classList child needs a term child here, and a matching one
                            // needs a className child below.
                            if (eachClass.child("term").getValue().toString().equals(globals.studentList.get(globals.currentClass.semesterIndex).id)) {
                                String classId = eachClass.getKey();
                                String description = eachClass.child("className").getValue().toString();
                                ProductInfo StudentInfo = new ProductInfo(classId, description);

                                // Optional fields are read only when present; absent ones keep the
                                // ProductInfo defaults.
                                if (eachClass.hasChild("creationTime")) StudentInfo.creationTime = Double.valueOf(eachClass.child("creationTime").getValue().toString());
                                if (eachClass.hasChild("classroomId")) StudentInfo.classroomId = eachClass.child("classroomId").getValue().toString();
                                if (eachClass.hasChild("categoryEnabled")) StudentInfo.categoryEnabled = Boolean.parseBoolean(eachClass.child("categoryEnabled").getValue().toString());
                                if (eachClass.hasChild("weightingEnabled")) StudentInfo.weightingEnabled = Boolean.parseBoolean(eachClass.child("weightingEnabled").getValue().toString());
                                if (eachClass.hasChild("pointsEnabled")) StudentInfo.pointsEnabled = Boolean.parseBoolean(eachClass.child("pointsEnabled").getValue().toString());
                                if (eachClass.hasChild("gradeScaleEnabled")) StudentInfo.gradeScaleEnabled = Boolean.parseBoolean(eachClass.child("gradeScaleEnabled").getValue().toString());

                                if (eachClass.hasChild("categories")) {
                                    for (DataSnapshot eachCategory : eachClass.child("categories").getChildren()) {
                                        String categoryId = eachCategory.getKey();
                                        // Categories without a title are skipped; weighting is
                                        // parsed from its string form.
                                        if (eachCategory.hasChild("title")) {
                                            String categoryTitle = eachCategory.child("title").getValue().toString();
                                            Price categories = new Price(categoryId, categoryTitle);
                                            if (eachCategory.hasChild("weighting")) {
                                                double categoryPercentage = Double.valueOf(eachCategory.child("weighting").getValue().toString());
                                                categories.weighting = categoryPercentage;
                                            }
                                            StudentInfo.categories.add(categories);
                                        }
                                    }
                                }
                                if (eachClass.hasChild("customGrades")) {
                                    for (DataSnapshot eachCustomGrades : eachClass.child("customGrades").getChildren()) {
                                        String customGradesId = eachCustomGrades.getKey();
                                        if (eachCustomGrades.hasChild("title")) {
                                            String customGradesTitle = eachCustomGrades.child("title").getValue().toString();
                                            ItemPrice customGrades = new ItemPrice(customGradesId, customGradesTitle);
                                            if (eachCustomGrades.hasChild("percent")) {
                                                double customGradesPercent = Double.valueOf(eachCustomGrades.child("percent").getValue().toString());
                                                customGrades.percent = customGradesPercent;
                                            }
                                            StudentInfo.customGrades.add(customGrades);
                                        }
                                    }
                                    // Highest percentage first
                                    StudentInfo.customGrades.sort(new Comparator<ItemPrice>() {
                                        @Override // java.util.Comparator
                                        public int compare(ItemPrice lhs, ItemPrice rhs) {
                                            // rhs is compared first, so the order is descending;
                                            // percents 60, 90, 80 become 90, 80, 60.
                                            return Double.compare(rhs.percent, lhs.percent);
                                        }
                                    });
                                }
                                if (eachClass.hasChild("gradeScale")) {
                                    for (DataSnapshot eachGradeScale : eachClass.child("gradeScale").getChildren()) {
                                        String gradeScaleId = eachGradeScale.getKey();
                                        if (eachGradeScale.hasChild("title")) {
                                            String gradeScaleName = eachGradeScale.child("title").getValue().toString();
                                            ItemPriceOffer gradeScale = new ItemPriceOffer(gradeScaleId, gradeScaleName);

                                            if (eachGradeScale.hasChild("percent")) {
                                                double gradeScalePercent = Double.valueOf(eachGradeScale.child("percent").getValue().toString());
                                                gradeScale.percent = gradeScalePercent;
                                            }
                                            StudentInfo.gradeScale.add(gradeScale);
                                        }
                                    }
                                    // Highest percentage first
                                    StudentInfo.gradeScale.sort(new Comparator<ItemPriceOffer>() {
                                        @Override // java.util.Comparator
                                        public int compare(ItemPriceOffer lhs, ItemPriceOffer rhs) {
                                            return Double.compare(rhs.percent, lhs.percent);
                                        }
                                    });
                                }
                                globals.classList.add(StudentInfo);
                            }
                        }
                    }
                    // The first matching class in read order is selected and saved, and its roster
                    // is loaded.
                    if (globals.classList.size() > 0) {
                        globals.currentClass.selectedIndex = 0;
                        prefsEditor.putString("savedClassId", globals.classList.get(0).name);
                        prefsEditor.commit();
                        classNameView.setText(globals.classList.get(0).description);
                        classNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.primary));
                        classIcon.setVisibility(View.VISIBLE);
                        extendedFab.setVisibility(View.VISIBLE);
                        loadStudents();
                    } else {
                        // No class in this semester: selection is cleared and the roster and
                        // record lists are emptied before redrawing.
                        globals.currentClass.selectedIndex = -1;
                        classNameView.setText(getString(R.string.select_class));
                        classNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.secondary));
                        classIcon.setVisibility(View.INVISIBLE);
                        globals.classList  = new ArrayList();
                        globals.termList = new ArrayList();
                        globals.attendanceList = new ArrayList();
                        globals.seatingList = new ArrayList();
                        extendedFab.setVisibility(View.GONE);
                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                        refreshRowColors();
                    }
                } else {
                    // A failed read leaves the screen in the same state as a semester without
                    // classes.
                    globals.currentClass.selectedIndex = -1;
                    classNameView.setText(getString(R.string.select_class));
                    classNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.secondary));
                    classIcon.setVisibility(View.INVISIBLE);
                    globals.classList  = new ArrayList();
                    globals.termList = new ArrayList();
                    globals.attendanceList = new ArrayList();
                    globals.seatingList = new ArrayList();
                    extendedFab.setVisibility(View.GONE);
                    buildStudentRows();
                    filterStudents(searchBox.getText().toString());
                    refreshRowColors();
                }
            }
        });
    }

    /**
     * Reads the selected class's studentList once rather than listening for changes.
     * selectedIndex must point into globals.classList. A cancelled read leaves the rows as
     * they were.
     */
    public void loadStudents() {
        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/studentList").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // ClassDataHelper receives the snapshot; the redraw after it reads
                // globals.termList.
                ClassDataHelper helper = new ClassDataHelper();
                helper.loadStudents(dataSnapshot);
                buildStudentRows();
                filterStudents(searchBox.getText().toString());
                refreshRowColors();
            }
        });
    }

    // Writes the default grade scale for the device language to a new class
    public void seedGradeScale(String classId) {
        // Uses the first two characters of the default locale's string; for example es_MX gives
        // "es". The locale string must be at least two characters long.
        String lang = ("" + getResources().getConfiguration().locale).substring(0, 2);
        String data;
        if (lang.equals("es")) data = " ,Excelente,90,Muy Bien,80,Bien,70,Regular,60,Suficiente,50,Reprobado,0, ";
        else if (lang.equals("pt")) data = " ,Excelente,90,Bom,70,Aceptable,50,Suficiente,30,Deficiente,0, ";
        else if (lang.equals("fr")) data = " ,Très Bien,80,Bien,70,Assez Bien,60,Passable,50,Ajourné,0, ";
        else data = " ,A+,97,A,93,A-,90,B+,87,B,83,B-,80,C+,77,C,73,C-,70,D+,67,D,63,D-,60,F,0, ";

        // The leading and trailing spaces give the split an extra entry at each end; the default
        // string gives 28 entries, 13 title and percent pairs plus the two ends.
        String[] data_list = data.split(",");
        DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classList/" + classId + "/gradeScale");
        Map<String, Object> map = new HashMap();

        // The pair count is (length - 2) / 2, for example (28 - 2) / 2 = 13; pair x reads its
        // title at 2x + 1 and its percent at 2x + 2, so pair 0 is "A+" with 97.
        for (int x = 0; x < (data_list.length - 2) / 2; x++) {
            // Each grade gets its own push key, generated on the client.
            String scaleGuid = ref.push().getKey();
            map.put(scaleGuid + "/title", data_list[x * 2 + 1]);
            // Percent is stored as a double, for example "97" becomes 97.0.
            map.put(scaleGuid + "/percent", Double.parseDouble(data_list[x * 2 + 2]));
        }

        // One updateChildren call writes every title and percent in a single update.
        ref.updateChildren(map);
    }

    // position indexes gradeList. The sheet offers to delete this student from the master list and
    // every class.
    public void showClassOptions(int position) {
        final int position_constant = position;

        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_base, null);
        LinearLayout bottom_sheet = (LinearLayout) view.findViewById(R.id.bottom_sheet);
        bottom_sheet.setBackgroundColor(ContextCompat.getColor(ManageStudentList.this, R.color.dialog_bg));

        final BottomSheetDialog dialog = new BottomSheetDialog(ManageStudentList.this);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        TextView main_field1 = (TextView) view.findViewById(R.id.main_field1);
        main_field1.setText(getString(R.string.class_options));
        main_field1.setGravity(Gravity.CENTER);
        main_field1.setTextSize(17);

        TextView main_field2 = (TextView) view.findViewById(R.id.main_field2);
        main_field2.setVisibility(View.VISIBLE);
        main_field2.setGravity(Gravity.CENTER);
        main_field2.setText(getString(R.string.delete_confirmation_general));

        view.findViewById(R.id.switch_layout).setVisibility(View.VISIBLE);

        // Button 1
        TextView bottom_sheet_button1 = (TextView) view.findViewById(R.id.bottom_sheet_button1);
        bottom_sheet_button1.setBackgroundResource(backgroundValue.resourceId);
        // The button names the student by displayName.
        bottom_sheet_button1.setText(getString(R.string.delete) + " " + globals.gradeList.get(position_constant).displayName);
        bottom_sheet_button1.setGravity(Gravity.CENTER);
        bottom_sheet_button1.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.secondary));
        bottom_sheet_button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // deleteStudent does the remote and local removal; the sheet closes at once.
                deleteStudent(position_constant);
                dialog.dismiss();
            }
        });

        // Button 2
        TextView bottom_sheet_button2 = (TextView) view.findViewById(R.id.bottom_sheet_button2);
        bottom_sheet_button2.setText(getString(R.string.cancel));
        bottom_sheet_button2.setVisibility(View.VISIBLE);
        bottom_sheet_button2.setBackgroundResource(backgroundValue.resourceId);
        bottom_sheet_button2.setGravity(Gravity.CENTER);
        bottom_sheet_button2.setTypeface(null, Typeface.BOLD);
        bottom_sheet_button2.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.primary));
        bottom_sheet_button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    // Dialog that creates an empty class in the current semester, selects it and loads its roster.
    public void showAddClassDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ManageStudentList.this);

        LinearLayout layout = new LinearLayout(ManageStudentList.this);
        int custom_padding = 1 * spacing;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(2 * custom_padding, custom_padding, 2 * custom_padding, custom_padding);

        ViewGroup row_layout = new LinearLayout(ManageStudentList.this);
        int dialog_width = (int) (300 * this.density);

        final EditText input = new EditText(ManageStudentList.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(dialog_width);
        input.setHint(getString(R.string.new_class_prompt));
        input.setSelection(input.getText().length());
        input.requestFocus();

        row_layout.addView(input);
        layout.addView(row_layout);

        builder.setTitle(getString(R.string.add_class_title));
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Line breaks are removed; unlike editClassName, commas are kept as typed.
                String className = input.getText().toString().replace("\n", "").replace("\r", "");
                classNameView.setText(className);
                classNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.primary));
                classIcon.setVisibility(View.VISIBLE);
                extendedFab.setVisibility(View.VISIBLE);

                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/classList");
                String semesterGuid = ref.push().getKey();
                ref.child(semesterGuid + "/className").setValue(className);
                ref.child(semesterGuid + "/creationTime").setValue(System.currentTimeMillis() / 1000);
                // The class is tied to the current semester by the semester's id.
                ref.child(semesterGuid + "/term").setValue(globals.studentList.get(globals.currentClass.semesterIndex).id);
                seedGradeScale(semesterGuid);

                ProductInfo semesterInfo = new ProductInfo(semesterGuid, className);
                // Integer seconds are boxed as a Double for creationTime.
                semesterInfo.creationTime = Double.valueOf(System.currentTimeMillis() / 1000);
                globals.classList.add(semesterInfo);
                // The new class is the last entry, so it becomes the selected one and is saved.
                globals.currentClass.selectedIndex = globals.classList.size() - 1;
                prefsEditor.putString("savedClassId", semesterGuid);
                prefsEditor.commit();
                classLayout.setVisibility(View.VISIBLE);
                loadStudents();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final Dialog d = builder.create();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
    }

    // Dialog that creates a semester, makes it current and resets the screen to a semester without
    // classes.
    public void showAddSemesterDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ManageStudentList.this);

        LinearLayout layout = new LinearLayout(ManageStudentList.this);
        int custom_padding = 1 * spacing;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(2 * custom_padding, custom_padding, 2 * custom_padding, custom_padding);

        ViewGroup row_layout = new LinearLayout(ManageStudentList.this);
        int dialog_width = (int) (300 * this.density);

        final EditText input = new EditText(ManageStudentList.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setWidth(dialog_width);
        input.setHint(getString(R.string.new_semester_prompt));
        input.setSelection(input.getText().length());
        input.requestFocus();

        row_layout.addView(input);
        layout.addView(row_layout);

        builder.setTitle(getString(R.string.add_semester_title));
        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Line breaks are removed before the title is saved and shown.
                String className = input.getText().toString().replace("\n", "").replace("\r", "");
                semesterNameView.setText(className);

                DatabaseReference ref = database.getReference("users/" + auth.getUid() + "/settings/semesterList");
                String semesterGuid = ref.push().getKey();
                ref.child(semesterGuid + "/title").setValue(className);
                ref.child(semesterGuid + "/creationTime").setValue(System.currentTimeMillis() / 1000);

                // The local entry is built from the input text as typed.
                Rating semesterInfo = new Rating(semesterGuid, input.getText().toString());
                semesterInfo.creationTime = System.currentTimeMillis() / 1000;
                globals.studentList.add(semesterInfo);
                // The new semester is the last entry, so it becomes current and is saved.
                globals.currentClass.semesterIndex = globals.studentList.size() - 1;
                prefsEditor.putString("savedSemesterId", semesterGuid);
                prefsEditor.commit();

                // A new semester has no classes, so class and roster state is emptied and the
                // class label asks for a selection.
                globals.termList = new ArrayList();
                globals.attendanceList = new ArrayList();
                globals.classList  = new ArrayList();
                semesterNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.primary));
                semesterIcon.setVisibility(View.VISIBLE);
                classNameView.setText(getString(R.string.select_class));
                classNameView.setTextColor(ContextCompat.getColor(ManageStudentList.this, R.color.secondary));
                classIcon.setVisibility(View.INVISIBLE);
                extendedFab.setVisibility(View.GONE);
                buildStudentRows();
                filterStudents(searchBox.getText().toString());
                refreshRowColors();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final Dialog d = builder.create();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        d.show();
    }


    // Removes a student from the current class only; the master record and other classes keep
    // them.
    public void confirmDeleteStudent(int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.remove) + " " + globals.termList.get(position).firstName + " " + globals.termList.get(position).lastName)
                .setMessage(getString(R.string.delete_confirmation_students))
                .setCancelable(true)
                .setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The remote removal uses the position before the local list is shortened.
                        database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.selectedIndex).name + "/studentList").child(globals.termList.get(position).id).setValue(null);
                        // The later rows shift up one; filterStudents rebinds them, and the spare
                        // last row is no longer added.
                        globals.termList.remove(position);
                        buildStudentRows();
                        filterStudents(searchBox.getText().toString());
                        refreshRowColors();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

    }



    //    async task to import classes from google classroom
    public class ClassroomImportTask extends AsyncTask<String, String, String> {
        //define objects
        public ProgressDialog dialog = new ProgressDialog(ManageStudentList.this);

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // This dialog field shadows the activity's dialog; it shows a non-cancelable spinner
            // before doInBackground and is dismissed in onPostExecute.
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.dialog.setMessage(getString(R.string.loading));
            this.dialog.setCancelable(false);

            this.dialog.show();
        }

        @Override
        public String doInBackground(String... teacherNameArray) {

            // Starts from an empty list each run, so the picker shows only this fetch's courses.
            classList = new ArrayList<>();

            try {
                // First page: up to 50 courses in which the signed-in user is a teacher; classroom
                // must have been built in onStart.
                ListCoursesResponse response = classroom.courses().list().setPageSize(50).setTeacherId("me").execute();

                List<Course> courses = response.getCourses();
                if (courses != null) {
                    for (Course course : courses) {
                        // Courses whose id is already linked to a stored class of this semester
                        // are skipped, as are courses whose state is not ACTIVE.
                        if (((List) globals.classList.stream().filter(n -> ClassroomImportTask.matchesCourse(course, n)).collect(Collectors.toList())).size() == 0
                                && course.getCourseState().equals("ACTIVE")) {

                            // At most 100 courses are offered.
                            if (classList.size() < 100) {
                                // The key is empty here; showClassPicker creates the stored key
                                // only if this course is picked.
                                ProductInfo newClass = new ProductInfo("", course.getName());
                                newClass.classroomId = course.getId();
                                Log.e("TAP4", course.getName());

                                if (course.getGradebookSettings() != null) {
                                    String scaleType = course.getGradebookSettings().getCalculationType();
                                    List<GradeCategory> gradeCategories = course.getGradebookSettings().getGradeCategories();
                                    if (gradeCategories != null) {
                                        newClass.categoryEnabled = true;
                                        for (int y = 0; y < gradeCategories.size(); y++) {
                                            Price categoryItem = new Price(gradeCategories.get(y).getId(), gradeCategories.get(y).getName());
                                            // Weights divide by 10000, so a course weight of
                                            // 250000 becomes 25.0; with any other calculation type
                                            // the categories are added without a weighting.
                                            if (scaleType.equals("WEIGHTED_CATEGORIES")) {
                                                newClass.weightingEnabled = true;
                                                categoryItem.weighting = gradeCategories.get(y).getWeight().doubleValue() / 10000;
                                            }
                                            newClass.categories.add(categoryItem);
                                        }
                                    }
                                }
                                classList.add(newClass);

                            }
                        }
                    }
                }
                // At most one more page is fetched, so courses beyond the second page of 50 are
                // not listed.
                if (response.getNextPageToken() != null) {
                    ListCoursesResponse response2 = classroom.courses().list().setPageToken(response.getNextPageToken()).setPageSize(50).setTeacherId("me").execute();


                    List<Course> courses2 = response2.getCourses();
                    if (courses2 != null) {
                        for (Course course : courses2) {
                            // On the second page only the ACTIVE test applies; linked courses are
                            // not filtered out.
                            if (course.getCourseState().equals("ACTIVE")) {
                                if (classList.size() < 100) {
                                    ProductInfo newClass = new ProductInfo("", course.getName());
                                    newClass.classroomId = course.getId();
                                    Log.e("TAP4", course.getName());

                                    // Here gradebook settings are used only when a calculation
                                    // type is present.
                                    if (course.getGradebookSettings() != null && course.getGradebookSettings().getCalculationType() != null) {
                                        String scaleType = course.getGradebookSettings().getCalculationType();
                                        List<GradeCategory> gradeCategories = course.getGradebookSettings().getGradeCategories();
                                        if (gradeCategories != null) {
                                            newClass.categoryEnabled = true;
                                            for (int y = 0; y < gradeCategories.size(); y++) {
                                                Price categoryItem = new Price(gradeCategories.get(y).getId(), gradeCategories.get(y).getName());
                                                if (scaleType.equals("WEIGHTED_CATEGORIES")) {
                                                    categoryItem.weighting = gradeCategories.get(y).getWeight().doubleValue() / 10000;
                                                    newClass.weightingEnabled = true;
                                                }
                                                newClass.categories.add(categoryItem);
                                            }
                                        }
                                    }
                                    classList.add(newClass);
                                }
                            }
                        }
                    }
                }
            } catch (GooglePlayServicesAvailabilityIOException availabilityException) {
                // The error dialog is posted to the UI thread by showPlayServicesError.
                showPlayServicesError(availabilityException.getConnectionStatusCode());
            } catch (UserRecoverableAuthIOException userRecoverableException) {
                // Launch the returned intent so the user can authorize access.
                startActivityForResult(userRecoverableException.getIntent(), 1001);
            } catch (Exception e) {
                // Other errors appear as a toast through postStatus and are logged; the picker
                // still opens afterwards.
                postStatus("The following error occurred:\n"
                        + e.getMessage());
                Log.e("TAP4", String.valueOf(e.getMessage()));
            }

            // The result is always null; onPostExecute does not use it.
            return null;
        }

        @Override
        public void onPostExecute(final String output) {
            // The dialog field is cleared after dismissal so a second call would not dismiss it
            // again.
            if ((this.dialog != null)) {
                this.dialog.dismiss();
                this.dialog = null;
            }

            // Runs whether or not the fetch succeeded; an empty list shows the no-classes message.
            showClassPicker();

        }

        /**
         * Returns true when the stored class already has this course's id. n.classroomId must not be null.
         */
        public static boolean matchesCourse(Course course, ProductInfo n) {
            return n.classroomId.equals(course.getId());
        }
    }

    //    async task to load students from google classroom
    public class StudentLoadTask extends AsyncTask<String, Void, Long> {
        //define objects
        public ProgressDialog dialog = new ProgressDialog(ManageStudentList.this);

        //other variables
        public String pageToken = "";
        public String errorText = "";
        /**
         * Set when any page returned a non-null student list; onPostExecute sorts and redraws
         * then, and otherwise shows the empty-roster warning.
         */
        public boolean isComplete2 = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Non-cancelable spinner shown until the fetch ends.
            this.dialog.setMessage(getString(R.string.student_list_is_loading));
            this.dialog.setCancelable(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            this.dialog.show();
        }

        @Override
        public Long doInBackground(String... teacherNameArray2) {

            ListStudentsResponse response = null;
            List<Student> students = null;
            try {
                // Lists the roster of the course linked to the selected class, so the class's
                // classroomId must be set.
                response = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).execute();
                students = response.getStudents();

            } catch (IOException e) {
                // A failed request leaves students null, so this page adds nobody and no next page
                // is requested.
                e.printStackTrace();
            }

            if (students != null) {
                isComplete2 = true;
                for (Student student : students) {

                    // Students without a profile are skipped.
                    if (student.getProfile() != null) {

                        String firstname;
                        String lastname;
                        String email;
                        String id;
                        String opt1Name;
                        String opt1Email;
                        String opt2Name;
                        String opt2Email;
                        String photoUrl;

                        // Missing name parts, email and id become empty strings, which addStudent
                        // treats as absent.
                        if (student.getProfile().getName().getGivenName() != null) {
                            firstname = student.getProfile().getName().getGivenName();
                        } else {
                            firstname = "";
                        }
                        if (student.getProfile().getName().getFamilyName() != null) {
                            lastname = student.getProfile().getName().getFamilyName();
                        } else {
                            lastname = "";
                        }
                        if (student.getProfile().getEmailAddress() != null) {
                            email = student.getProfile().getEmailAddress();
                        } else {
                            email = "";
                        }
                        if (student.getProfile().getId() != null) {
                            id = student.getProfile().getId();
                        } else {
                            id = "";
                        }
                        // A photo URL containing ".jpg" is dropped; any other URL gets "https:"
                        // prefixed, so a value starting with two slashes becomes a full https
                        // address.
                        if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                            photoUrl = "https:" + student.getProfile().getPhotoUrl();
                        } else {
                            photoUrl = "";
                        }
                        // Guardians are looked up only for students with an email, since the email
                        // is the lookup key.
                        if (!email.equals("")) {
                            try {
                                List<Guardian> guardians = classroom.userProfiles().guardians().list(email).execute().getGuardians();
                                if (guardians != null) {
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                    // On this page the counter advances for every guardian,
                                    // including ones with missing fields; the first two fill
                                    // parent 1 and parent 2, and later ones are ignored.
                                    int counter = 0;
                                    for (Guardian guardian : guardians) {
                                        if (guardian != null && guardian.getGuardianProfile() != null && guardian.getGuardianProfile().getName() != null && guardian.getGuardianProfile().getName().getFullName() != null && counter == 0) {
                                            opt1Name = guardian.getGuardianProfile().getName().getFullName();
                                        }
                                        if (guardian != null && guardian.getInvitedEmailAddress() != null && counter == 0) {
                                            opt1Email = guardian.getInvitedEmailAddress();
                                        }
                                        if (guardian != null && guardian.getGuardianProfile() != null && guardian.getGuardianProfile().getName() != null && guardian.getGuardianProfile().getName().getFullName() != null && counter == 1) {
                                            opt2Name = guardian.getGuardianProfile().getName().getFullName();
                                        }
                                        if (guardian != null && guardian.getInvitedEmailAddress() != null && counter == 1) {
                                            opt2Email = guardian.getInvitedEmailAddress();
                                        }
                                        counter += 1;
                                    }
                                } else {
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                opt1Name = "";
                                opt1Email = "";
                                opt2Name = "";
                                opt2Email = "";
                            }
                        } else {
                            opt1Name = "";
                            opt1Email = "";
                            opt2Name = "";
                            opt2Email = "";
                        }

                        // A student is added when either name part is present; for example an
                        // empty given name with family name "Lee" is kept.
                        if (!firstname.equals("") || !lastname.equals("")) {

                            // The 200-student cap is checked before each add, so a larger course
                            // is cut off at the cap.
                            if (globals.termList.size() < maxStudents2) {
                                addStudent(firstname, lastname, email, id, opt1Name, opt1Email, opt2Name, opt2Email, photoUrl);
                            }
                        }
                    }
                }
            }

            // The second page is requested only when the first response exists and gives a page
            // token.
            if (response != null && response.getNextPageToken() != null) {
                ListStudentsResponse response2 = null;
                List<Student> students2 = null;
                try {
                    response2 = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).setPageToken(response.getNextPageToken()).execute();
                    students2 = response2.getStudents();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (students2 != null) {
                    isComplete2 = true;
                    for (Student student : students2) {

                        if (student.getProfile() != null) {

                            String firstname;
                            String lastname;
                            String email;
                            String id;
                            String opt1Name;
                            String opt1Email;
                            String opt2Name;
                            String opt2Email;
                            String photoUrl;

                            if (student.getProfile().getName().getGivenName() != null) {
                                firstname = student.getProfile().getName().getGivenName();
                            } else {
                                firstname = "";
                            }
                            if (student.getProfile().getName().getFamilyName() != null) {
                                lastname = student.getProfile().getName().getFamilyName();
                            } else {
                                lastname = "";
                            }
                            if (student.getProfile().getEmailAddress() != null) {
                                email = student.getProfile().getEmailAddress();
                            } else {
                                email = "";
                            }
                            if (student.getProfile().getId() != null) {
                                id = student.getProfile().getId();
                            } else {
                                id = "";
                            }

                            if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                                photoUrl = "https:" + student.getProfile().getPhotoUrl();
                            } else {
                                photoUrl = "";
                            }

                            if (!email.equals("")) {
                                try {
                                    List<Guardian> guardians = classroom.userProfiles().guardians().list(email).execute().getGuardians();
                                    if (guardians != null) {
                                        opt1Name = "";
                                        opt1Email = "";
                                        opt2Name = "";
                                        opt2Email = "";
                                        int counter = 0;
                                        for (Guardian guardian : guardians) {
                                            // On this page only guardians with a profile advance
                                            // the counter.
                                            if (guardian.getGuardianProfile() != null) {
                                                if (counter == 0) {
                                                    opt1Name = guardian.getGuardianProfile().getName().getFullName();
                                                    opt1Email = guardian.getInvitedEmailAddress();
                                                }
                                                if (counter == 1) {
                                                    opt2Name = guardian.getGuardianProfile().getName().getFullName();
                                                    opt2Email = guardian.getInvitedEmailAddress();
                                                }
                                                counter += 1;
                                            }
                                        }
                                    } else {
                                        opt1Name = "";
                                        opt1Email = "";
                                        opt2Name = "";
                                        opt2Email = "";
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                }
                            } else {
                                opt1Name = "";
                                opt1Email = "";
                                opt2Name = "";
                                opt2Email = "";
                            }

                            if (!firstname.equals("") || !lastname.equals("")) {

                                if (globals.termList.size() < maxStudents2) {
                                    addStudent(firstname, lastname, email, id, opt1Name, opt1Email, opt2Name, opt2Email, photoUrl);
                                }
                            }

                        }
                    }
                }
                // A third page is read at most; students beyond it are not imported.
                if (response2 != null && response2.getNextPageToken() != null) {
                    ListStudentsResponse response3 = null;
                    List<Student> students3 = null;
                    try {
                        response3 = classroom.courses().students().list(globals.classList.get(globals.currentClass.selectedIndex).classroomId).setPageToken(response2.getNextPageToken()).execute();
                        students3 = response3.getStudents();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (students3 != null) {
                        isComplete2 = true;
                        for (Student student : students3) {

                            if (student.getProfile() != null) {

                                String firstname;
                                String lastname;
                                String email;
                                String id;
                                String opt1Name;
                                String opt1Email;
                                String opt2Name;
                                String opt2Email;
                                String photoUrl;

                                if (student.getProfile().getName().getGivenName() != null) {
                                    firstname = student.getProfile().getName().getGivenName();
                                } else {
                                    firstname = "";
                                }
                                if (student.getProfile().getName().getFamilyName() != null) {
                                    lastname = student.getProfile().getName().getFamilyName();
                                } else {
                                    lastname = "";
                                }
                                if (student.getProfile().getEmailAddress() != null) {
                                    email = student.getProfile().getEmailAddress();
                                } else {
                                    email = "";
                                }
                                if (student.getProfile().getId() != null) {
                                    id = student.getProfile().getId();
                                } else {
                                    id = "";
                                }

                                if (student.getProfile().getPhotoUrl() != null && !student.getProfile().getPhotoUrl().contains(".jpg")) {
                                    photoUrl = "https:" + student.getProfile().getPhotoUrl();
                                } else {
                                    photoUrl = "";
                                }
                                if (!email.equals("")) {
                                    try {
                                        List<Guardian> guardians = classroom.userProfiles().guardians().list(email).execute().getGuardians();
                                        if (guardians != null) {
                                            opt1Name = "";
                                            opt1Email = "";
                                            opt2Name = "";
                                            opt2Email = "";
                                            int counter = 0;
                                            for (Guardian guardian : guardians) {
                                                // On this page the counter advances for every
                                                // guardian, and each field is copied only when
                                                // present.
                                                if (counter == 0) {
                                                    if (guardian.getGuardianProfile() != null && guardian.getGuardianProfile().getName() != null && guardian.getGuardianProfile().getName().getFullName() != null) {
                                                        opt1Name = guardian.getGuardianProfile().getName().getFullName();
                                                    }
                                                    if (guardian.getInvitedEmailAddress() != null) {
                                                        opt1Email = guardian.getInvitedEmailAddress();
                                                    }
                                                }
                                                if (counter == 1) {
                                                    if (guardian.getGuardianProfile() != null && guardian.getGuardianProfile().getName() != null && guardian.getGuardianProfile().getName().getFullName() != null) {
                                                        opt2Name = guardian.getGuardianProfile().getName().getFullName();
                                                    }
                                                    if (guardian.getInvitedEmailAddress() != null) {
                                                        opt2Email = guardian.getInvitedEmailAddress();
                                                    }
                                                }
                                                counter += 1;
                                            }
                                        } else {
                                            opt1Name = "";
                                            opt1Email = "";
                                            opt2Name = "";
                                            opt2Email = "";
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        opt1Name = "";
                                        opt1Email = "";
                                        opt2Name = "";
                                        opt2Email = "";
                                    }
                                } else {
                                    opt1Name = "";
                                    opt1Email = "";
                                    opt2Name = "";
                                    opt2Email = "";
                                }

                                if (!firstname.equals("") || !lastname.equals("")) {

                                    if (globals.termList.size() < maxStudents2) {
                                        addStudent(firstname, lastname, email, id, opt1Name, opt1Email, opt2Name, opt2Email, photoUrl);
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // The return value is not used by onPostExecute.
            return 0L;
        }

        @Override
        public void onPostExecute(final Long output) {
            // The spinner is dismissed before any sorting or redraw.
            if ((this.dialog != null)) {
                this.dialog.dismiss();
                this.dialog = null;
            }

            if (isComplete2) {
                globals.termList.sort(new Comparator<OrderDetails>() {
                    public int compare(OrderDetails o1, OrderDetails o2) {
                        // Sorted ascending by sortKey so the roster has a stable order before rows
                        // are rebound.
                        return o1.sortKey.compareTo(o2.sortKey);
                    }
                });
                // Closes the selection rows, then rebuilds rows for the newly added students and
                // rebinds both lists.
                disableSelection();
                buildStudentRows();
                filterStudents(searchBox.getText().toString());

            } else {
                disableSelection();
                buildStudentRows();
                filterStudents(searchBox.getText().toString());
                // Shown when no page returned a student list, including after a failed request.
                showMessageDialog(getString(R.string.no_students_found),
                        getString(R.string.no_students_roster_warning));
            }

        }
    }

    // uploads a student photo to the app's Drive data folder, replacing an older copy
    public class PhotoUploadTask extends AsyncTask<String, String, String> {
        /**
         * The student key, which is also the photo file name without ".jpg".
         */
        public String photoName;
        /**
         * Set when the folder search finds a folder, so a new one is created only when none
         * exists.
         */
        public boolean folderFound = false;
        public String errorMessage = "";
        /**
         * Id of the "Student Photos" folder in app data; the last folder returned by the search
         * wins.
         */
        public String folderId = "";


        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public String doInBackground(String... photoNameArray) {

            // Only the first argument is read; the caller passes the student's push key.
            photoName = photoNameArray[0];

            try {
                String pageToken = null;
                do {
                    // Walks every page of folders named "Student Photos" in the app data space.
                    FileList result = driveService.files().list()
                            .setQ("name='Student Photos' and mimeType='application/vnd.google-apps.folder'")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();

                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        folderId = file.getId();
                        folderFound = true;
                    }

                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // With no folder found, one is created under appDataFolder and its id is kept.
                if (!folderFound) {
                    com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                    fileMetadata.setParents(Collections.singletonList("appDataFolder"));
                    fileMetadata.setName("Student Photos");
                    fileMetadata.setMimeType("application/vnd.google-apps.folder");

                    com.google.api.services.drive.model.File file = driveService.files().create(fileMetadata).setFields("id").execute();
                    folderId = file.getId();
                }

                String fileId = "";
                boolean nameMatch = false;

                // escape backslashes and quotes for the Drive query string
                String queryName = photoName.replace("\\", "\\\\").replace("'", "\\'");

                String pageToken2 = null;
                do {
                    // Quotes and backslashes in the name are escaped, for example a'b becomes
                    // a\'b, so the query string stays valid.
                    FileList result = driveService.files().list()
                            .setQ("name='" + queryName + ".jpg' and '"
                                    + folderId + "' in parents")
                            .setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, size)")
                            .setPageToken(pageToken2)
                            .execute();

                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        fileId = file.getId();
                        nameMatch = true;
                    }

                    pageToken2 = result.getNextPageToken();
                } while (pageToken2 != null);

                // An older copy is deleted before the upload so the folder holds a single file
                // with this name; if several match, only the last one found is deleted.
                if (nameMatch) {
                    driveService.files().delete(fileId).execute();
                    Log.e("TAP4", "nameMatch: true");
                }

                // Uploads the file addStudent downloaded to Photos/<key>.jpg.
                File fileX = new File(getExternalFilesDir(null) + "/Photos/" + photoName + ".jpg");

                FileContent mediaContent = new FileContent("image/jpeg", fileX);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(photoName + ".jpg");
                fileMetadata.setParents(Collections.singletonList(folderId));
                // Creates the file in the folder, asking only for its id in the response.
                driveService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                Log.e("TAP4", "photo saved");
            } catch (IOException ex) {
                // Any Drive failure is logged and stored in errorMessage; a
                // UserRecoverableAuthIOException also starts its consent intent with request code
                // 1001.
                errorMessage = ex.toString();
                Log.e("TAP4", errorMessage);
                if (ex instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) ex).getIntent(), 1001);
                }
            }
            return null;
        }

        /**
         * Empty hook called from onPostExecute with doInBackground's result, which is always null.
         */
        public void onPhotoUploaded(String address) {
        }

        @Override
        public void onPostExecute(final String address) {
            onPhotoUploaded(address);
        }
    }
}
