package com.apps.ips.teacheraidepro4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.view.WindowInsetsCompat;
import base.BaseActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.classroom.Classroom;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import compat.ColorResolver;
import insets.WindowInsetsValues;
import java.util.ArrayList;
import java.util.List;
import models.CustomerRecord;
import models.OrderDetails;
import models.Price;
import models.ProductInfo;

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

	public EditText searchBox;
	public int spacing;
	public float density;
	public TextView countText;
	public TextView hintText;
	public TextView statusText;
	public TextView emptyMessageView;
	public LinearLayout headerLayout;
	public LinearLayout addRowContainer;
	public LinearLayout addRowLayout;
	public LinearLayout optionRowLayout;
	public LinearLayout listContainer;
	public LinearLayout selectionLayout;
	public int selectedPosition;
	public LinearLayout contentLayout;
	public Classroom classroom;
	public GoogleAccountCredential classroomCredential;
	public Drive driveService;
	public GoogleAccountCredential driveCredential;
	public int pendingIndex;
	public TextView semesterNameView;
	public TextView classCountLabel;
	public TextView classNameView;
	public ExtendedFloatingActionButton extendedFab;
	public FloatingActionButton fab;
	public int counter;
	public FloatingActionButton moreOptionsFab;
	public int pendingCount;
	public Animation slideInAnim;
	public Animation fadeInAnim;
	public SharedPreferences preferences;
	public Animation fadeInAnim2;
	public SharedPreferences.Editor prefsEditor;
	public Animation fadeOutAnim;
	public String deviceType;
	public String market;
	public int screenWidthPx;
	public LinearLayout buttonLayout;
	public int screenWidthDp;
	public TypedValue backgroundValue;
	public int pendingCount2;
	public int columnCount;
	public AlertDialog dialog;
	public FirebaseDatabase database;
	public FirebaseAuth auth;
	public TextView emptyStudentsView;
	public ImageView classIcon;
	public ImageView semesterIcon;
	public GoogleSignInAccount account;
	public LinearLayout classLayout;
	public LinearLayout masterListContainer;
	public LinearLayout classListContainer;
	public int maxStudents = 2500;
	public int maxStudents2 = 200;
	public int rowCount = 0;
	// These arrays are sized once, when the fields are initialised, so maxStudents and
	// maxStudents2 must stay declared above them. Changing either value later does not resize the
	// arrays. Filling more rows than the size throws ArrayIndexOutOfBoundsException.
	public LinearLayout[] rowLayouts = new LinearLayout[maxStudents];
	public LinearLayout[] cellLayouts = new LinearLayout[maxStudents];
	public TextView[] nameViews = new TextView[maxStudents];
	public TextView[] valueViews = new TextView[maxStudents];
	public ImageView[] avatarViews = new ImageView[maxStudents];
	public MaterialButton[] actionButtons = new MaterialButton[maxStudents];
	public LinearLayout[] classTextLayouts = new LinearLayout[maxStudents];
	public TextView[] classNameViews = new TextView[maxStudents2];
	public TextView[] detailViews = new TextView[maxStudents];
	public ImageView[] classRemoveIcons = new ImageView[maxStudents2];
	public LinearLayout[] classRows = new LinearLayout[maxStudents2];
	public boolean selectionActive = false;
	public boolean isLoading = false;
	public final HttpTransport httpTransport = new NetHttpTransport();
	public final JsonFactory jsonFactory = new GsonFactory();
	public List<ProductInfo> classList = new ArrayList<>();
	public GlobalVar globals = GlobalVar.getInstance();
	public List<String> classIds = new ArrayList<>();
	public List<List<String>> groupedStudents = new ArrayList<>();
	public String listMode = "students";

	// LENGTH_LONG, because these messages may need time to read.
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public static boolean isPremiumUser(ManageStudentList activity) {
		return activity.isGooglePlayAvailable();
	}

	public static void showToastFor(ManageStudentList activity, String message) {
		activity.showToast(message);
	}

	// Throws NullPointerException if r.name is null. The argument order puts the record's field on
	// the left.
	public static boolean matchesStudentName(String s, CustomerRecord r) {
		return r.name.equals(s);
	}

	public static boolean matchesCategoryName(String s, OrderDetails d) {
		return d.name.equals(s);
	}

	// This compares against the record's name, exactly as matchesStudentName does.
	public static boolean matchesStudentKey(String k, CustomerRecord r) {
		return r.name.equals(k);
	}

	private static WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
		// Accounts for status bar inset
		WindowInsetsValues bars = insets.f(WindowInsetsCompat.Type.e());
		Log.e("TAP4", bars.top + "");
		Log.e("TAP4", insets.f(WindowInsetsCompat.Type.d()).bottom + "");
		// The cast requires the parent to use MarginLayoutParams. Any other parent type throws
		// ClassCastException.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		lp.topMargin = bars.top;
		v.setLayoutParams(lp);
		// Returning CONSUMED stops these insets from reaching child views, so only this view is
		// offset.
		return WindowInsetsCompat.CONSUMED;
	}

	// Add bottom inset to margins
	private static WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
		WindowInsetsValues bars = insets.f(WindowInsetsCompat.Type.d());

		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		// The navigation bar's bottom inset becomes the bottom margin, so the view sits above the
		// bar.
		lp.bottomMargin = bars.bottom;
		v.setLayoutParams(lp);
		return WindowInsetsCompat.CONSUMED;
	}

	// Remove students from master list that were not imported
	public void removeStaleStudents() {
		List<Integer> toRemove = new ArrayList<Integer>();

		for (int i = 0; i < globals.gradeList.size(); i++) {

			// Determine if the student is on the new class list
			boolean onNewList = false;
			// A student is kept if its id appears in any group. An empty groupedStudents flags
			// every student for removal.
			for (int j = 0; j < groupedStudents.size(); j++) {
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
			// reduced by i. Example: flagged [2, 5] removes 2, then 5 - 1 = 4. This relies on
			// toRemove being ascending, which the outer loop guarantees. The Firebase delete must
			// come first because it reads the id at that index.
			database.getReference("users/" + auth.getUid() + "/masterList/" + globals.gradeList.get(toRemove.get(i) - i).id).removeValue();
			globals.gradeList.remove(toRemove.get(i) - i);
		}

		// The rows are rebuilt, then the current search text is reapplied, so the visible list
		// matches what is typed.
		buildStudentRows();
		filterStudents(searchBox.getText().toString());
		showMessageDialog( getString(R.string.studentListStringB), getString(R.string.studentsRemovedString));

	}

	// Show sheet allowing user to confirm import of students from class
	public void showImportSheet() {

		View sheetView = getLayoutInflater().inflate(R.layout.updating_class_sheet, null);

		// Set the cardview back to match the sheet
		LinearLayout container = (LinearLayout) sheetView.findViewById(R.id.containerLayout);
		container.setBackgroundColor(ColorResolver.getColor(ManageStudentList.this,R.color.bottom_sheet_background2));

		final BottomSheetDialog sheet = new BottomSheetDialog(ManageStudentList.this);
		sheet.setContentView(sheetView);
		sheet.setCanceledOnTouchOutside(true);
		sheet.setCancelable(true);

		// Set Titles and Message
		TextView title = (TextView) sheetView.findViewById(R.id.alertString);
		title.setText(getString(R.string.importClassString));
		title.setTextColor(ColorResolver.getColor(ManageStudentList.this,R.color.bottom_sheet_title));

		TextView message2 = (TextView) sheetView.findViewById(R.id.infoMessage);
		message2.setVisibility(View.VISIBLE);
		message2.setText(getString(R.string.importClassMessage));
		message2.setTextColor(ColorResolver.getColor(ManageStudentList.this,R.color.bottom_sheet_message));

		LinearLayout listSelection = (LinearLayout) sheetView.findViewById(R.id.selectList);
		listSelection.setVisibility(View.VISIBLE);


		TextView confirm = (TextView) sheetView.findViewById(R.id.confirmString);
		confirm.setText(getString(R.string.importString));
		confirm.setTextColor(ColorResolver.getColor(ManageStudentList.this,R.color.bottom_sheet_accent));
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The class list is loaded before the sheet closes. Cancelling loads nothing.
				loadClassList();
				sheet.dismiss();
			}
		});


		TextView cancel = (TextView) sheetView.findViewById(R.id.cancelString);
		cancel.setText(getString(R.string.cancelString));
		cancel.setTextColor(ColorResolver.getColor(ManageStudentList.this,R.color.secondary_text));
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

		AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentList.this);
		// Not cancelable, so the user must pick Delete or Cancel explicitly.
		builder.setCancelable(false);
		builder.setTitle(getString(R.string.confirmString));
		builder.setMessage(getString(R.string.confirmSemesterReset));
		builder.setPositiveButton(getString(R.string.deleteString),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// Only these five children are deleted. The class entry itself and
						// masterList are left in place. The matching in-memory lists are then
						// reset so the rows rebuild empty.
						DatabaseReference classRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + globals.classList.get(globals.currentClass.classIndex).id);
						classRef.child("studentList").removeValue();
						classRef.child("attendanceList").removeValue();
						classRef.child("assignmentList").removeValue();
						classRef.child("seating").removeValue();
						classRef.child("studentNotes").removeValue();
						globals.termList = new ArrayList<>();
						globals.attendanceList = new ArrayList<>();
						globals.seatingList = new ArrayList<>();
						// syncList is cleared here as well, while the class picker leaves it
						// untouched.
						globals.syncList = new ArrayList<>();
						showMessageDialog( getString(R.string.studentListStringB), String.format(getResources().getString(R.string.semesterReset),globals.classList.get(globals.currentClass.classIndex).name));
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
		// Blocks further taps on the class switcher while loading state is shown.
		selectionActive = false;
		selectionLayout.setClickable(false);
		selectionLayout.setBackgroundColor(0);
		showLoadingState();
	}

	// Allow user to select a class from a list
	public void showClassPicker() {

		// With no fetched classes, a message is shown instead of an empty picker.
		if (!classList.isEmpty()) {
			String names[] = new String[classList.size()];
			for (int x = 0; x < classList.size(); x++) {
				names[x] = classList.get(x).name;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ManageStudentList.this);
			builder.setTitle(getString(R.string.selectClass));
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
									int position) {

					// Stored on the activity so the click handlers that follow use the same
					// selection.
					pendingIndex = position;

					// Add the class then create
					if (listMode.equals("class")) {

						classNameView.setText(classList.get(pendingIndex).name);
						classNameView.setTextColor(ColorResolver.getColor(ManageStudentList.this,R.color.secondary_text));
						classIcon.setVisibility(View.VISIBLE);
						extendedFab.setVisibility(View.VISIBLE);

						DatabaseReference classRef = database.getReference("users/" + auth.getUid() + "/classList");
						// push() generates a unique key on the client, so the child writes can use
						// it before anything reaches the server.
						String classId = classRef.push().getKey();
						classRef.child(classId + "/className").setValue(classList.get(pendingIndex).name);
						classRef.child(classId + "/classroomId").setValue(classList.get(pendingIndex).classroomId);
						// Seconds since the epoch, not milliseconds. The same value is stored on
						// the local ProductInfo.
						classRef.child(classId + "/creationTime").setValue(System.currentTimeMillis() / 1000);
						classRef.child(classId + "/term").setValue(globals.studentList.get(globals.currentClass.termIndex).id);
						seedGradeScale(classId);
						ProductInfo task = new ProductInfo(classId, classList.get(pendingIndex).name);
						task.creationTime = System.currentTimeMillis() / 1000;
						task.classroomId = classList.get(pendingIndex).classroomId;
						globals.classList.add(task);
						// The new class was appended, so its index is the last one. Later reads of
						// currentClass use this index.
						globals.currentClass.classIndex = globals.classList.size() - 1;
						prefsEditor.putString("savedClassId", classId);
						// commit() writes synchronously, so savedClassId is on disk before the
						// refresh starts.
						prefsEditor.commit();
						globals.termList = new ArrayList<>();
						globals.attendanceList = new ArrayList<>();
						globals.seatingList = new ArrayList<>();


					}


					// Update classroom id
					else {
						// In any mode other than "class", the current class is only re-linked to
						// the picked Classroom course.
						globals.classList.get(globals.currentClass.classIndex).classroomId = classList.get(position).classroomId;
						database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.classIndex).id + "/" + "classroomId/").setValue(classList.get(position).classroomId);

					}


					// Add categories if they exist
					if (globals.classList.get(globals.currentClass.classIndex).categories.size() == 0 && classList.get(position).categories.size() > 0) {
						DatabaseReference classRef = database.getReference("users/" + auth.getUid() + "/classList/" + globals.classList.get(globals.currentClass.classIndex).id);

						if (classList.get(position).categoryEnabled == true) {
							classRef.child("categoryEnabled").setValue(true);
						}

						if (classList.get(position).weightingEnabled == true) {
							classRef.child("weightingEnabled").setValue(true);
						}

						for (int x = 0; x < classList.get(position).categories.size(); x++) {
							DatabaseReference classRef2 = database.getReference("users/" + auth.getUid() + "/classList");
							classRef2 = classRef2.child(globals.classList.get(globals.currentClass.classIndex).id + "/categories");

							String categoryId = classRef2.push().getKey();
							classRef2.child(categoryId + "/title").setValue(classList.get(position).categories.get(x).title);

							// A weighting of -1 is not written to Firebase, but it is still kept
							// on the local category below.
							if (classList.get(position).categories.get(x).weighting != -1) {
								classRef2.child(categoryId + "/weighting").setValue(classList.get(position).categories.get(x).weighting);
							}


							Price category = new Price(categoryId, classList.get(position).categories.get(x).title);
							category.weighting = classList.get(position).categories.get(x).weighting;
							globals.classList.get(globals.currentClass.classIndex).categories.add(category);
						}
					}


					// Runs after either branch, once the local lists and Firebase writes above
					// have been issued.
					RefreshTask task = new RefreshTask();
					task.execute("hi", null, null);
				}
			});
			builder.show();

		} else {
			showMessageDialog( getString(R.string.studentListStringB), getString(R.string.noClasses));
		}
	}

	// Show warning with generalized message and only an OK button
	public void showMessageDialog(String title, String message) {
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

		Drawable syncIcon = getDrawable(R.drawable.ic_sync);
		syncIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
		extendedFab.setIcon(syncIcon);
		extendedFab.setBackgroundTintList(ColorStateList.valueOf(ColorResolver.getColor(ManageStudentList.this,R.color.action_btn_bg_accent)));


		addRowLayout.setClickable(true);
		hintText.setVisibility(View.VISIBLE);
		listContainer.startAnimation(slideInAnim);

		// The option row is made clickable and animated only when import is available. Otherwise
		// it stays as it was.
		if (isImportAvailable()) {
			addRowContainer.setClickable(true);
			optionRowLayout.startAnimation(fadeInAnim2);
		}
	}

	public void showPlayServicesError(final int code) {
		// Posted to the UI thread so this can be called from a background task.
		runOnUiThread(new Runnable() {
			public void run() {

				// 1002 is the request code that onActivityResult receives when the dialog's
				// resolution finishes.
				Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, ManageStudentList.this, 1002);
				dialog.show();
			}
		});

	}

	// Prompt user to upgrade

	public void showSubscriptionPrompt(String m) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.studentListStringB))
				.setMessage(m)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.viewString), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						Intent intent = new Intent(ManageStudentList.this, SettingsSubscription.class);
						// Passes the display values the subscription screen reads from its extras.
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
		// isLoading stays true while the overlay is shown and is cleared when it is tapped.
		isLoading = true;
		// Overlay
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// The top padding is ten times the spacing, which pushes the message below the top of the
		// screen.
		contentLayout.setPadding(spacing, spacing * 10, spacing, spacing);
		contentLayout.setBackgroundColor(ColorResolver.getColor(ManageStudentList.this,R.color.overlay));
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay is only hidden, not removed. Each call adds another view to the
				// content.
				contentLayout.setVisibility(View.GONE);
				isLoading = false;
			}
		});

		// 10 dp in pixels. Example: density 2.0 gives 20 px.
		int padding = (int) (10 * density);

		// Message
		TextView topMessage = new TextView(this);
		topMessage.setTextColor(Color.WHITE);
		if (market.equals("Amazon")) {
			topMessage.setText(getString(R.string.studentRosterA));
		} else {
			topMessage.setText(getString(R.string.studentRosterB));
		}

		// Adjust text size


		if (screenWidthPx < screenWidthDp) {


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
			// Side padding is a fifth of the screen width on each side. Example: 1000 px leaves
			// 600 px for text.
			topMessage.setPadding(screenWidthPx / 5, padding * 2, screenWidthPx / 5, padding * 2);
		}


		// Link to a tutorial video
		LinearLayout buttonLayout = new LinearLayout(this);
		TextView watchButton = new TextView(this);
		watchButton.setText(getString(R.string.watchTutorial));
		watchButton.setTextSize(22);
		watchButton.setTextColor(Color.WHITE);
		watchButton.setTypeface(null, Typeface.BOLD);
		watchButton.setPadding(spacing * 4, spacing * 3, spacing, spacing);
		watchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.youtube.com/watch?v=e9Y1UZSdI9A"));
				startActivity(browserIntent);

			}
		});
		buttonLayout.addView(watchButton);

		contentLayout.addView(topMessage);
		contentLayout.addView(buttonLayout);
		// Added on top of the existing content, so it covers the whole activity at MATCH_PARENT.
		addContentView(contentLayout, lp1);
	}

}
