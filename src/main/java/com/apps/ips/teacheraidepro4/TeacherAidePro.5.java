package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.JsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import models.ObservableScrollView;

public class TeacherAidePro extends g.b_2 implements TextToSpeech.OnInitListener {

    public int baseTextSize;
    public Animation animation;
    public LinearLayout attendancePanel;
    public LinearLayout assignmentPanel;
    public boolean emailEnabled;
    public LinearLayout photosContainer;
    public LinearLayout gradeContainer;
    public LinearLayout assignmentSortContainer;
    public LinearLayout assignmentSortButton;
    public TypedValue typedValue;
    public ImageView bannerImage;
    public NestedScrollView scrollView;
    public int selectedPosition;
    public LinearLayout headerLayout;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public int screenWidth;
    public LinearLayout contentLayout3;
    public DatabaseReference databaseReference;
    public LinearLayout gridContainer;
    public DatabaseReference courseRef;
    public boolean attendanceMode2;
    public Query assignmentsQuery;
    public Button actionButton;
    public DatabaseReference classRootRef;
    public ValueEventListener settingsListener;
    public Calendar calendar;
    public boolean isLoaded;
    public int selectedIndex;
    public GoogleAccountCredential credential;
    public float scale;
    public LinearLayout contentRoot;
    public int columnIndex;
    public int baseOffset;
    public ImageView logoView;
    public boolean autoSave = false;
    public boolean isBusy = false;
    public int defaultTextSize = 14;
    public String market = "";
    public int sortMode = 0;
    public String attendanceType;
    public final TextView[] headerViews;
    public final TextView[] columnLabels;
    public TextView[] detailViews;
    public LinearLayout[] rowLayouts;
    public ImageView[] checkIcons;
    public ImageView[] statusIcons;
    public LinearLayout[] columnLayouts2;
    public LinearLayout[] columnLayouts;
    public LinearLayout[][] cellContainers;
    public LinearLayout[][] cellLayouts;
    public TextView[][] cellViews;
    public LinearLayout[][] barLayouts;
    public TextView[][] cellLabels;
    public LinearLayout[] studentRows;
    public TextView[] studentNameViews;
    public TextView[] columnLabels2;
    public TextView[] countViews2;
    public ObservableScrollView dataStore;
    public int columnCount;
    public int maxRows;
    public LinearLayout[] cardLayouts;
    public LinearLayout[] rowContainers;
    public final JsonFactory jsonFactory;
    public int cellWidth;
    public int attendanceCounter;
    public GlobalVar globals;
    public boolean isReady;
    public View.OnClickListener addCommentListener;
    public View.OnClickListener clickListener;
    public View.OnClickListener onCellClick;
    public View.OnClickListener exitListener;
    public View.OnLongClickListener longClickListener;
    public View.OnClickListener frameClickListener;

    public void resetToDailyView()
    {
        // The flag is cleared before refreshing so the view redraws in daily mode. The menu is
        // invalidated last so it is rebuilt for the new mode.
        attendanceMode2 = false;
        refreshView();
        saveUiStatus();
        invalidateOptionsMenu();
    }

    public void showConfirmationDialog()
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.title_confirm)).setMessage(getString(R.string.instructions_confirm)).setCancelable(true)
                .setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })

                .setNegativeButton(getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * mkdirs also creates missing parents, and its result is not checked. A directory that cannot
     * be created is simply left missing here.
     */
    public void ensureAppDirectories()
    {
        File backupDirectory = new File(getExternalFilesDir(null) + "/UserBackup");
        File autoBackupDirectory = new File(getExternalFilesDir(null) + "/AutoBackup");
        File settingsBackupDirectory = new File(getExternalFilesDir(null) + "/SettingsBackup");
        File pdfDirectory = new File(getExternalFilesDir(null) + "/PDF");
        File progressReportDirectory = new File(getExternalFilesDir(null) + "/PDF/ProgressReports");
        File seatingChartDirectory = new File(getExternalFilesDir(null) + "/PDF/SeatingCharts");
        File groupDirectory = new File(getExternalFilesDir(null) + "/PDF/Groups");
        File atRiskDirectory = new File(getExternalFilesDir(null) + "/PDF/AtRisk");
        File photoDirectory = new File(getExternalFilesDir(null) + "/Photos");
        File csvDirectory = new File(getExternalFilesDir(null) + "/CSVExport");
        File cloudDirectory = new File(getExternalFilesDir(null) + "/CloudBackup");


        if(!backupDirectory.exists()) backupDirectory.mkdirs();
        if(!autoBackupDirectory.exists()) autoBackupDirectory.mkdirs();
        if(!settingsBackupDirectory.exists()) settingsBackupDirectory.mkdirs();
        if(!pdfDirectory.exists()) pdfDirectory.mkdirs();
        if(!progressReportDirectory.exists()) progressReportDirectory.mkdirs();
        if(!seatingChartDirectory.exists()) seatingChartDirectory.mkdirs();
        if(!groupDirectory.exists()) groupDirectory.mkdirs();
        if(!atRiskDirectory.exists()) atRiskDirectory.mkdirs();
        if(!csvDirectory.exists()) csvDirectory.mkdirs();
        if(!photoDirectory.exists()) photoDirectory.mkdirs();
        if(!cloudDirectory.exists()) cloudDirectory.mkdirs();

        // The share graphic is written only once. Later calls keep the existing file even if the
        // drawable changes.
        File image = new File(getExternalFilesDir(null) + "/sharegraphic.jpg");
        if (!image.exists()) {
            // The cast requires R.drawable.toolbar to be a bitmap drawable. The image is scaled to
            // 1024 x 500 and saved as JPEG at quality 90.
            Bitmap mySharedImage = ((BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.toolbar)).getBitmap();
            Bitmap bmpScaled = Bitmap.createScaledBitmap(mySharedImage, 1024, 500, true);
            OutputStream outStream;
            try {
                outStream = new FileOutputStream(image);
                bmpScaled.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                outStream.flush();
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void createStudentRows() {

        // Exactly 200 rows are built up front, so the arrays must hold at least 200 entries. The
        // tag carries the row index that clickListener receives.
        for (int i = 0; i < 200; i++) {
            studentRows[i] = new LinearLayout(this);
            studentRows[i].setOrientation(LinearLayout.VERTICAL);
            studentRows[i].setBackgroundResource(typedValue.resourceId);

            studentRows[i].setTag(i);
            studentRows[i].setOnClickListener(clickListener);

            studentNameViews[i] = new TextView(this);
            studentNameViews[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            studentNameViews[i].setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            studentNameViews[i].setPadding(selectedIndex, 0, selectedIndex, 0);
            studentNameViews[i].setTextSize(baseTextSize - 2);
            studentNameViews[i].setSingleLine(true);
            studentNameViews[i].setTypeface(null, Typeface.BOLD);
            studentNameViews[i].setWidth(attendanceCounter);
            studentNameViews[i].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.primary_text));
            studentNameViews[i].setEllipsize(TextUtils.TruncateAt.END);
            studentNameViews[i].setWidth(LayoutParams.MATCH_PARENT);

            columnLabels2[i] = new TextView(this);
            columnLabels2[i].setGravity(Gravity.CENTER_HORIZONTAL);
            columnLabels2[i].setWidth(attendanceCounter);
            columnLabels2[i].setTextSize(baseTextSize - 3);
            columnLabels2[i].setSingleLine(true);
            columnLabels2[i].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.secondary_text));

            countViews2[i] = new TextView(this);
            countViews2[i].setGravity(Gravity.CENTER_HORIZONTAL);
            countViews2[i].setWidth(attendanceCounter);
            countViews2[i].setTextSize(baseTextSize - 3);
            countViews2[i].setSingleLine(true);
            countViews2[i].setTextColor(ContextCompat.getColor(TeacherAidePro.this, R.color.secondary_text));

            studentRows[i].addView(studentNameViews[i]);
            studentRows[i].addView(columnLabels2[i]);
            studentRows[i].addView(countViews2[i]);
        }
    }

    public final void shareApp() {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = getString(R.string.share_app_body_google);
        File image = new File(getExternalFilesDir(null), "sharegraphic.jpg");

        // The authority, package name plus ".provider", must match the FileProvider declared for
        // the app, or getUriForFile throws. The file must lie under a path that provider exposes.
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", image);

        // An unknown market value keeps the default body set above.
        if (market.equals("Google")) {
            shareBody = getString(R.string.share_app_body_google);
        } else if (market.equals("Amazon")) {
            shareBody = getString(R.string.share_app_body_amazon);
        } else if (market.equals("SS")) {
            shareBody = getString(R.string.share_app_body_samsung) + "http://www.samsungapps.com/topApps/topAppsDetail.as?" +
                    "categoryId=G000010584&contentId=000000500994";
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        Uri.fromFile(image);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, (getString(R.string.share_picture))));

    }

    public void buildGridCells()
    {
    // The column count follows the active mode: attendance dates in attendance mode, otherwise the
    // seating list.
    int count;
    if(attendanceMode2)
    {
        count = GlobalVar.attendanceList.size();
    }
    else
    {
        count = GlobalVar.seatingList.size();
    }
    // This must match the row height in applyLayoutSizes. With scale 2 and baseOffset 74,
    // rowHeight is 74 + 60 = 134 and each half is 67.
    int rowHeight = baseOffset + (int) (30 * scale);
    int nameLabelHeight = baseOffset/2 + (int) (100 * scale);

        // Existing cells are resized first so they match the heights of any cells created below.
        // Each cell is split into two halves of rowHeight / 2, one for the value and one for the
        // label bar.
        for (int rowIndex = 0; rowIndex < maxRows; rowIndex++) {
            for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                cellViews[rowIndex][colIndex].setWidth(attendanceCounter);
                cellViews[rowIndex][colIndex].setHeight(rowHeight/2);
                cellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
                barLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
            }
        }

        if(GlobalVar.termList.size() > maxRows)
        {
            // New rows get only the current columnCount columns. Any extra columns are added to
            // every row by the next block.
            for (int rowIndex = maxRows; rowIndex < GlobalVar.termList.size(); rowIndex++) {
                rowContainers[rowIndex] = new LinearLayout(this);
                rowContainers[rowIndex].setOrientation(LinearLayout.HORIZONTAL);
                rowContainers[rowIndex].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                rowContainers[rowIndex].setBackgroundResource(R.drawable.cell_border);
                rowContainers[rowIndex].setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));

                for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                    cellContainers[rowIndex][colIndex] = new LinearLayout(this);
                    cellContainers[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellContainers[rowIndex][colIndex].setGravity(Gravity.CENTER_VERTICAL);

                    cellLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    cellLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellLayouts[rowIndex][colIndex].setPadding(0, selectedIndex / 2, 0, 0);
                    cellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));

                    cellViews[rowIndex][colIndex] = new TextView(this);
                    cellViews[rowIndex][colIndex].setSingleLine(true);
                    cellViews[rowIndex][colIndex].setWidth(attendanceCounter);
                    cellViews[rowIndex][colIndex].setHeight(rowHeight/2);
                    // The tag packs the cell position as rowIndex * 1000 + colIndex, so row 3,
                    // column 12 gives 3012 and is read back with / 1000 and % 1000. This only
                    // holds while a row has fewer than 1000 columns.
                    cellViews[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    cellViews[rowIndex][colIndex].setTextSize(baseTextSize);
                    cellViews[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    cellViews[rowIndex][colIndex].setOnClickListener(onCellClick);
                    cellViews[rowIndex][colIndex].setOnLongClickListener(longClickListener);


                    cellLayouts[rowIndex][colIndex].addView(cellViews[rowIndex][colIndex]);

                    barLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    barLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    barLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
                    barLayouts[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    barLayouts[rowIndex][colIndex].setClickable(true);
                    barLayouts[rowIndex][colIndex].setBackgroundResource(typedValue.resourceId);
                    barLayouts[rowIndex][colIndex].setOnClickListener(exitListener);

                    cellLabels[rowIndex][colIndex] = new TextView(this);
                    cellLabels[rowIndex][colIndex].setTextSize(baseTextSize - 3);
                    cellLabels[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    cellLabels[rowIndex][colIndex].setHeight(nameLabelHeight);
                    cellLabels[rowIndex][colIndex].setMaxLines(2);

                    barLayouts[rowIndex][colIndex].addView(cellLabels[rowIndex][colIndex]);

                    cellContainers[rowIndex][colIndex].addView(cellLayouts[rowIndex][colIndex]);
                    cellContainers[rowIndex][colIndex].addView(barLayouts[rowIndex][colIndex]);
                }
            }
            // maxRows is raised here, before the column pass below. That way the column loop also
            // visits the rows just created and gives them the new columns; raising it later would
            // leave those rows short of columns.
            maxRows = GlobalVar.termList.size();
        }
        // The grid only grows: rows and columns past the current counts are created, existing ones
        // are reused and nothing is removed when a list gets shorter. The arrays must already be
        // large enough for the new counts, because nothing here checks or reallocates them.
        if (count > columnCount) {
            for (int rowIndex = 0; rowIndex < maxRows; rowIndex++) {
                for (int colIndex = columnCount; colIndex < count; colIndex++) {
                    cellContainers[rowIndex][colIndex] = new LinearLayout(this);
                    cellContainers[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellContainers[rowIndex][colIndex].setGravity(Gravity.CENTER_VERTICAL);

                    cellLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    cellLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    cellLayouts[rowIndex][colIndex].setPadding(0, selectedIndex / 2, 0, 0);
                    cellLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));

                    cellViews[rowIndex][colIndex] = new TextView(this);
                    cellViews[rowIndex][colIndex].setSingleLine(true);
                    cellViews[rowIndex][colIndex].setWidth(attendanceCounter);
                    cellViews[rowIndex][colIndex].setHeight(rowHeight/2);
                    cellViews[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    cellViews[rowIndex][colIndex].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize);
                    cellViews[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    cellViews[rowIndex][colIndex].setOnClickListener(onCellClick);
                    cellViews[rowIndex][colIndex].setOnLongClickListener(longClickListener);


                    cellLayouts[rowIndex][colIndex].addView(cellViews[rowIndex][colIndex]);

                    barLayouts[rowIndex][colIndex] = new LinearLayout(this);
                    barLayouts[rowIndex][colIndex].setOrientation(LinearLayout.VERTICAL);
                    barLayouts[rowIndex][colIndex].setLayoutParams(new LayoutParams(attendanceCounter, rowHeight/2));
                    barLayouts[rowIndex][colIndex].setTag(rowIndex*1000 + colIndex);
                    barLayouts[rowIndex][colIndex].setOnClickListener(exitListener);
                    barLayouts[rowIndex][colIndex].setClickable(true);
                    barLayouts[rowIndex][colIndex].setBackgroundResource(typedValue.resourceId);

                    cellLabels[rowIndex][colIndex] = new TextView(this);
                    cellLabels[rowIndex][colIndex].setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseTextSize - 3);
                    cellLabels[rowIndex][colIndex].setGravity(Gravity.CENTER);
                    cellLabels[rowIndex][colIndex].setHeight(nameLabelHeight);
                    cellLabels[rowIndex][colIndex].setMaxLines(2);

                    barLayouts[rowIndex][colIndex].addView(cellLabels[rowIndex][colIndex]);

                    cellContainers[rowIndex][colIndex].addView(cellLayouts[rowIndex][colIndex]);
                    cellContainers[rowIndex][colIndex].addView(barLayouts[rowIndex][colIndex]);
                }
            }
            columnCount = count;
        }
    }

    public void showAlert(String tittle, String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Not cancelable, so only the button closes the alert.
        alert.setTitle(tittle).setMessage(message).setCancelable(false)
                .setNegativeButton(getString(R.string.text_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
        alert.create().show();

    }

    /**
     * Recomputes every size from scale and screenWidth and rebuilds the header and card rows. It
     * can be called again because each container is cleared before its views are added back.
     */
    public void applyLayoutSizes() {

        // The + 1.0f rounds the truncated value up by about one pixel. With scale 1.5 the height
        // is (int) 118.0 = 118 rather than 117.
        int headerHeight = (int)(78 * scale + 1.0f);
        int subLabelHeight = (int)(22 * scale);
        int assignmentSortWidth = (int)(44*scale + 1.0f);
        int cellHeight = (int)((15)*scale);

        // With scale 2, baseOffset is 44 + 30 = 74. It is also reused as the grade column width
        // through columnIndex.
        baseOffset = subLabelHeight + cellHeight;

        attendanceCounter = (int) (120 * scale);

        // Cell width is set by screen-width band: below 350 it is 90, below 500 it is 120,
        // otherwise 160, each times scale. For example, screenWidth 400 with scale 2 gives 240.
        if (screenWidth < 350)
        {
            cellWidth = (int) (90 * scale);
        }
        else if (screenWidth < 500)
        {
            cellWidth = (int) (120 * scale);
        }
        else
        {
            cellWidth = (int) (160 * scale);
        }

        scrollView.setPadding(0, 0, 0, 0);
        contentLayout3.setPadding(0, 0, 0, 0);
        int rowHeight = baseOffset + (int) (30 * scale);
        columnIndex = baseOffset;

        // A view can have only one parent, so the reused panels must be detached before they are
        // added again. Otherwise addView throws on a second call.
        contentRoot.removeAllViews();

        bannerImage.setVisibility(View.VISIBLE);

        assignmentPanel.setLayoutParams(new LayoutParams(cellWidth, headerHeight));
        assignmentSortContainer.setLayoutParams(new LayoutParams(assignmentSortWidth - (int)scale, headerHeight));
        gradeContainer.setLayoutParams(new LayoutParams(columnIndex, headerHeight));

        contentRoot.addView(photosContainer);
        contentRoot.addView(attendancePanel);
        contentRoot.addView(assignmentSortButton);

        View divider3 = new LinearLayout(TeacherAidePro.this);
        divider3.setLayoutParams(new LayoutParams(1, selectedIndex * 8));
        divider3.setBackgroundColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cell_border));

        LinearLayout container3 = new LinearLayout(TeacherAidePro.this);
        container3.setBackgroundColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cell_border));
        container3.setLayoutParams(new LayoutParams(1, LayoutParams.MATCH_PARENT));

        container3.setGravity(Gravity.CENTER);
        container3.setPadding(0, 0, 4, 0);
        container3.addView(divider3);

        contentRoot.addView(container3);

        // The loop bound is fixed at 200, so all the per-row arrays must hold at least 200
        // entries, each already created.
        for (int i = 0; i < 200; i++) {

            // Clearing first lets the same rowLayouts and columnLayouts2 be re-added on every
            // call.
            cardLayouts[i].removeAllViews();
            cardLayouts[i].setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, rowHeight));

            headerViews[i].setWidth(cellWidth + (int) (30 * scale));
            headerViews[i].setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            headerViews[i].setHeight(selectedIndex + subLabelHeight);

            columnLabels[i].setHeight(cellHeight);
            detailViews[i].setHeight(cellHeight);

            columnLabels[i].setWidth(cellWidth - (selectedIndex * 6));
            detailViews[i].setWidth(cellWidth);

            cardLayouts[i].addView(rowLayouts[i]);
            cardLayouts[i].addView(columnLayouts2[i]);

            View divider4 = new LinearLayout(TeacherAidePro.this);

            divider4.setLayoutParams(new LayoutParams(2, selectedIndex*8));
            divider4.setBackgroundColor(ContextCompat.getColor(TeacherAidePro.this, R.color.cell_border));

            LinearLayout container4 = new LinearLayout(TeacherAidePro.this);
            container4.setLayoutParams(new LayoutParams(2, LayoutParams.WRAP_CONTENT));

            container4.setPadding(0, 0, 4, 0);
            container4.addView(divider4);

            cardLayouts[i].addView(container4);
        }
    }

    public void showItemMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(this, v);

        final String[] temp = {getString(R.string.action_class), getString(R.string.menu_assignments),
                getString(R.string.text_Paste), getString(R.string.menu_incomplete), getString(R.string.text_discard)};

        final String[] temp4 = {getString(R.string.action_class), getString(R.string.menu_assignments),
                getString(R.string.text_Paste), getString(R.string.menu_upload), getString(R.string.menu_incomplete), getString(R.string.text_discard)};

        String[] temp2 = temp;

        // The upload entry appears only when a Google account is selected and the current class
        // has a non-empty email.
        if ((credential.getSelectedAccount() != null) && !GlobalVar.classList.get(GlobalVar.currentClass.index).email.equals("")) {
            temp2 = temp4;
        }

        // Item ids are indices into the chosen array. The click handler below maps each id back to
        // its title through menuItems, so the two must stay the same array.
        for (int i = 0; i < temp2.length; i++) {
            popup.getMenu().add(Menu.NONE, i, Menu.NONE, temp2[i]);
        }

        final String[] menuItems = temp2;

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Actions are chosen by title rather than by position, so the two menu variants
                // can order their entries differently.
                if (menuItems[item.getItemId()].equals(getString(R.string.action_class))) {

                    openAssignment(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.menu_assignments))) {

                    showAssignmentPicker(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.text_Paste))) {

                    showPasteDialog(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.menu_upload))) {

                    showAssignmentMenu(position, v);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.menu_incomplete))) {

                    buildPdfReport(position);
                }

                if (menuItems[item.getItemId()].equals(getString(R.string.text_discard))) {

                    confirmDeleteAssignment(position);
                }

                return true;
            }
        });


        popup.show();
    }

    public void showDateMenu(View v, final int position) {
        // The date is formatted in the device locale, e.g. "Mon, Sep 4" in English, and passed to
        // the delete confirmation.
        final SimpleDateFormat sdf = new SimpleDateFormat("E, MMM d", Locale.getDefault());
        final String date = sdf.format(new Date(GlobalVar.attendanceList.get(position).date));
        PopupMenu popup = new PopupMenu(this, v);
        selectedPosition = position;

        final String[] temp2 = {getString(R.string.text_new_date), getString(R.string.title_notes),
                getString(R.string.text_create_incident), getString(R.string.text_queries), getString(R.string.text_delete)
        };
        final String[] temp = {getString(R.string.text_new_date), getString(R.string.text_queries), getString(R.string.text_delete)
        };

        // Without Play Services the notes and incident entries are left out. Each loop bound must
        // equal the length of its array.
        if (checkPlayServices()) {
            for (int i = 0; i < 5; i++) {
                popup.getMenu().add(Menu.NONE, i, Menu.NONE, temp2[i]);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                popup.getMenu().add(Menu.NONE, i, Menu.NONE, temp[i]);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Dispatch compares titles because item ids differ between the 5-entry and 3-entry
                // menus.
                if (item.getTitle().toString().equals(getString(R.string.text_new_date))) {
                    // A new date is allowed when autoSave or isBusy is set, or a class is
                    // selected; otherwise the subscription prompt is shown.
                    if (autoSave || isBusy || (GlobalVar.selectedClass >= 0)) {
                        // The picker starts from the date of the chosen entry.
                        isLoaded = false;
                        calendar.setTimeInMillis(GlobalVar.attendanceList.get(position).date);
                        showDatePicker();
                    } else
                        showSubscriptionPrompt(getString(R.string.title_notify));
                }
                if (item.getTitle().toString().equals(getString(R.string.title_notes))) {
                    if (autoSave || isBusy || (GlobalVar.selectedClass >= 0)) {
                        editNoteDialog(position);
                    }
                }
                if (item.getTitle().toString().equals(getString(R.string.text_queries))) {
                    exportAttendancePdf(position);
                }
                // Creating an incident requires isBusy or autoSave. Having a class selected alone
                // is not enough here.
                if (item.getTitle().toString().equals(getString(R.string.text_create_incident))) {
                    if (isBusy || autoSave) {
                        showAttendanceDialog(position);
                    } else
                        showSubscriptionPrompt(getString(R.string.instruction_sms));
                }
                if (item.getTitle().toString().equals(getString(R.string.text_delete))) {
                    confirmDelete(position, date);
                }
                return true;
            }
        });
        popup.show();

    }

    public void validateEmail(String emails) {
        // Reset first so a failing call clears a result left by an earlier match.
        emailEnabled = false;
        String emailList = emails;
        Pattern trueEmailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher trueMatcher = trueEmailPattern.matcher(emailList);
        if (trueMatcher.matches()) emailEnabled = true;
    }

}
