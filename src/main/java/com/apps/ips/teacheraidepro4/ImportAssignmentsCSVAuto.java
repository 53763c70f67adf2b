/*
 * Shows an imported rubric CSV, passed in the launching intent, as a table of rows. The user picks
 * a class, and a category when that class has categories enabled, and the rows' grades are written
 * as a new assignment in the Firebase Realtime Database. onCreate builds the views, then runs
 * parseRubric, buildCells and populateTable in that order, since each reads the arrays or row
 * count the previous one filled. With a signed-in user and a saved semester id, loadClasses and
 * loadMasterList read the user's classes and master list. Picking a class calls loadRoster, whose
 * listener rebuilds rosterEntries and calls matchStudents to color each row by whether it matches
 * a roster entry; saveAssignment then writes only the matched rows and relaunches the app.
 */
package com.apps.ips.teacheraidepro4;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import base.BaseActivity;
import models.CustomerRecord;
import models.ObservableScrollView;
import models.OrderDetails;
import models.Price;
import models.ProductInfo;
import models.ScrollListener;

public class ImportAssignmentsCSVAuto extends BaseActivity {

    public int colCapacity=200;
    public int rowCapacity=400;
    /**
     * Four TextViews per rubric row, indexed [row][column]; buildCells creates only columns 0 to
     * 3.
     */
    public TextView[][] cellViews= new TextView[400][200];
    public ObservableScrollView headerScroll=null;
    public ObservableScrollView tableScroll=null;
    public int rowLimit=400;
    /**
     * Filled per row by buildCells: headerRows stay empty but are still added to headerTable,
     * while dataRows hold the four cells of each row.
     */
    public TableRow[] headerRows = new TableRow[rowCapacity];
    public TableRow[] dataRows = new TableRow[rowCapacity];
    public String[][] cellValues = new String[rowCapacity][colCapacity];
    public LinearLayout columnHeader;
    /**
     * Number of data rows parsed from rubricData; every per-row loop in this class is bounded by
     * it.
     */
    public int rowCount;
    public boolean pending;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public FirebaseAuth auth;
    public FirebaseDatabase database;
    public ValueEventListener classListener;
    public ValueEventListener masterListener;
    public ValueEventListener rosterListener;
    /**
     * Kept so the roster listener can be detached when another class is chosen or the activity is
     * destroyed.
     */
    private Query rosterQuery;
    public TextView categoryView;
    public int prefsMode = 0;
    public String deviceType;
    public int screenWidth;
    public int screenHeight;
    public int fontSize;
    public float scale;
    public String semesterId;
    public String cloudService;
    /**
     * Classes of the saved term, in the order the query delivers them; selectedClass and the popup
     * menu item ids are indices into this list.
     */
    public static List<ProductInfo> classInfos = new ArrayList<>();
    /**
     * Stays -1 until a class is picked from the popup; loadMasterList checks it to decide whether
     * to reload the roster.
     */
    public int selectedClass=-1;

    /**
     * The four per-row arrays hold parsed columns 1 to 4; matchStudents compares the first three
     * with a roster entry's first name, last name and student id, and rowGrades holds the value
     * that gets saved.
     */
    public String[] rowNames = new String[400];
    public String[] rowSecondValues = new String[400];
    public String[] rowThirdValues = new String[400];
    public String[] rowGrades = new String[400];
    public String[] extraRowValues = new String[400];
    public String[] extraRowTexts = new String[400];
    public String[] extraRowStrings = new String[400];
    /**
     * Students of the selected class that were found in the master list; matchIndex points into
     * this list.
     */
    public static List<OrderDetails> rosterEntries=new ArrayList<>();
    public static List<CustomerRecord> masterStudents=new ArrayList<>();
    /**
     * For each rubric row, the index into rosterEntries of its matching student, or -1 when none
     * matched.
     */
    public int[] matchIndex = new int[400];
    /**
     * Title of the chosen category; an empty string means none has been chosen, which blocks
     * saving when the class has categories enabled.
     */
    public String selectedCategory="";
    public TextView classPicker;
    public TextView classPrompt;
    public TextView importButton;
    public LinearLayout classRow;
    public LinearLayout importRow;
    public TextView titleView;
    public TextView subtitleView;
    public TextView cornerCell;
    public TextView spacerView;
    public String rubricMaxPoints;
    public String rubricTitle;
    /**
     * True for rows that matched a roster entry; only these rows are written by saveAssignment.
     */
    public boolean[] rowMatched = new boolean[400];

    public int padding;
    /**
     * Raw CSV text from the intent extra, split by parseRubric.
     */
    public String rubricData;
    public TableLayout headerTable;
    public TableLayout tableLayout;
    /**
     * Fixed at 1.5 in onCreate and multiplied with scale when sizing cells and the spacer.
     */
    public double densityScale;

    // Static getters to expose scroll views for access
    public static ObservableScrollView getTableScroll(ImportAssignmentsCSVAuto activity) {
        return activity.tableScroll;
    }

    public static ObservableScrollView getHeaderScroll(ImportAssignmentsCSVAuto activity) {
        return activity.headerScroll;
    }

    // Show dialog to confirm data before saving
    public void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The title includes the chosen class's description, so selectedClass must already be
        // valid; the import row that opens this dialog is only made visible after a class is
        // picked.
        builder.setTitle(getString(R.string.c73)+ " " + classInfos.get(selectedClass).description)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.c65), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Saves when the class has categories disabled, or has them enabled and a
                        // category was chosen; otherwise an alert asks for a category and nothing
                        // is written.
                        if(!classInfos.get(selectedClass).categoryEnabled || (classInfos.get(selectedClass).categoryEnabled && !selectedCategory.equals(""))) {
                            saveAssignment();
                        }
                        else
                        {
                            showAlert(getString(R.string.c135), getString(R.string.c512));
                        }
                    }
                })
                .setNegativeButton(getString(R.string.c146), new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; no state changes.
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Parse rubric CSV structure
    public void parseRubric()
    {
        String[] rubricLines;
        rubricLines=rubricData.split("\n");
        rubricTitle=rubricLines[0];
        rubricMaxPoints=rubricLines[1];
        // Example: a 10-line rubric gives 7 data rows. With fewer than three lines the count is
        // zero or negative, and no row is read. The per-row arrays hold 400 entries, which bounds
        // the row count.
        rowCount=rubricLines.length-3;
        for(int count=0;count<rowCount;count++) {
            // The -1 limit keeps trailing empty fields, so a row ending in a comma still yields an
            // empty grade; each row needs at least four fields, and field 0 is ignored.
            String[] rowInfo = rubricLines[count + 3].split(",", -1);
            rowNames[count] = rowInfo[1];
            rowSecondValues[count] = rowInfo[2];
            rowThirdValues[count] = rowInfo[3];
            // A row with only four fields gets an empty grade instead of an index error.
            rowGrades[count] = rowInfo.length > 4 ? rowInfo[4] : "";
        }
    }

    // Create TextViews for rubric data cells
    public void buildCells()
    {
        int width;
        int pad;

        // Minimum cell width in pixels: with the default scale 2.0 and densityScale 1.5,
        // 80*2.0*1.5 = 240, and the added 0.5 rounds to the nearest integer, giving 240.
        width=(int)(80*scale*densityScale+0.5);
        // Cell padding, e.g. 4*2.0 = 8 pixels.
        pad = (int) (4 * scale);
        // The loop variable shadows the rowCount field, so the bound is written as this.rowCount.
        for(int rowCount=0;rowCount<this.rowCount;rowCount++) {
            dataRows[rowCount]=new TableRow(this);
            headerRows[rowCount]=new TableRow(this);

            // Exactly four columns, matching the four parsed fields that populateTable assigns.
            for(int colCount=0;colCount<4;colCount++) {
                cellViews[rowCount][colCount] = new TextView(this);
                cellViews[rowCount][colCount].setTextColor(ContextCompat.getColor(this,R.color.colorText));
                cellViews[rowCount][colCount].setBackgroundColor(ContextCompat.getColor(this,R.color.colorDefaultBack));
                cellViews[rowCount][colCount].setMinWidth(width);
                cellViews[rowCount][colCount].setTextSize(15);
                cellViews[rowCount][colCount].setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                cellViews[rowCount][colCount].setPadding(pad, pad, pad, pad);
            }
        }
    }

    // Load class list from database and store in classInfos
    public void loadClasses() {
        // Reset before the query so a reload does not append to old classes; the list fills
        // asynchronously, so showClassMenu shows only the classes that have arrived.
        classInfos = new ArrayList<>();
        // Selects only classes whose term child equals the saved semester id.
        final Query query = database.getReference("users/" + auth.getUid() + "/classList").orderByChild("term").equalTo(semesterId);
        classListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {


                Log.e("snapshot: ", snapshot.toString());
                if(snapshot.hasChildren()) {
                    for(DataSnapshot snapshotChild:snapshot.getChildren()){
                        String key = snapshotChild.getKey();
                        // className is read without a hasChild check, so every class must have it;
                        // the optional fields below keep ProductInfo's defaults when absent.
                        String name = snapshotChild.child("className").getValue().toString();
                        Log.e("TAP cloud: ", name);


                        ProductInfo classinfo=new ProductInfo(key,name);

                        if (snapshotChild.hasChild("creationTime")) {
                            classinfo.creationTime = Double.valueOf(snapshotChild.child("creationTime").getValue().toString());
                        }

                        if (snapshotChild.hasChild("categoryEnabled")) {
                            // parseBoolean gives true only for the text "true" in any case; any
                            // other stored value counts as false.
                            classinfo.categoryEnabled = Boolean.parseBoolean(snapshotChild.child("categoryEnabled").getValue().toString());
                        }

                        if (snapshotChild.hasChild("weightingEnabled")) {
                            classinfo.weightingEnabled = Boolean.parseBoolean(snapshotChild.child("weightingEnabled").getValue().toString());
                        }

                        if (snapshotChild.hasChild("pointsEnabled")) {
                            classinfo.pointsEnabled = Boolean.parseBoolean(snapshotChild.child("pointsEnabled").getValue().toString());
                        }

                        if (snapshotChild.hasChild("gradeScaleEnabled")) {
                            classinfo.gradeScaleEnabled = Boolean.parseBoolean(snapshotChild.child("gradeScaleEnabled").getValue().toString());
                        }

                        if (snapshotChild.hasChild("chart1Template")) {
                            classinfo.chart1Template = Integer.parseInt(snapshotChild.child("chart1Template").getValue().toString());
                        }

                        if (snapshotChild.hasChild("chart2Template")) {
                            classinfo.chart2Template = Integer.parseInt(snapshotChild.child("chart2Template").getValue().toString());
                        }


                        if(snapshotChild.hasChild("categories")) {

                            for (DataSnapshot snapshotChild2:snapshotChild.child("categories").getChildren()) {



                                String key2=snapshotChild2.getKey();

                                // Categories without a title are skipped; weighting is optional
                                // and left at its default when missing.
                                if(snapshotChild2.hasChild("title")) {
                                    String categoryTitle = snapshotChild2.child("title").getValue().toString();
                                    Price weightings = new Price(key2, categoryTitle);

                                    if(snapshotChild2.hasChild("weighting")) {

                                        Double categoryWeighting = Double.valueOf(snapshotChild2.child("weighting").getValue().toString());

                                        weightings.weighting = categoryWeighting;

                                    }
                                    classinfo.categories.add(weightings);

                                }

                            }
                        }

                        classInfos.add(classinfo);

                    }

                }
                // Detaching after the first delivery turns this into a one-time read; later
                // changes to the class list are not picked up by this screen.
                query.removeEventListener(classListener);
            }
            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        query.addValueEventListener(classListener);

    }

    // Load master student list from database
    public void loadMasterList()
    {

        masterStudents=new ArrayList<>();

        // Reads the whole master list ordered by last name; it is used to look up names and ids
        // for roster keys.
        final Query query = database.getReference("users/" + auth.getUid() + "/masterList").orderByChild("lName");
        masterListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {


                // Rebuilt inside the callback so loadRoster's lookups see only this snapshot's
                // students.
                masterStudents=new ArrayList<>();

                if(snapshot.hasChildren()) {
                    for (DataSnapshot snapshotChild : snapshot.getChildren()) {
                        String key = snapshotChild.getKey();


                        // A missing name or id field becomes an empty string, so each
                        // CustomerRecord gets non-null values.
                        String fName="";
                        if (snapshotChild.hasChild("fName")) {
                            fName = snapshotChild.child("fName").getValue().toString();
                        }

                        String lName="";
                        if (snapshotChild.hasChild("lName")) {
                            lName = snapshotChild.child("lName").getValue().toString();
                        }

                        String id="";
                        if (snapshotChild.hasChild("id")) {
                            id = snapshotChild.child("id").getValue().toString();
                        }

                        CustomerRecord student = new CustomerRecord(key, fName, lName, id);


                        masterStudents.add(student);
                    }

                }
                // One-time read. If a class was picked before this data arrived, the roster is
                // reloaded so that its keys are joined against the now-filled master list instead
                // of an empty one.
                query.removeEventListener(masterListener);
                if(selectedClass>=0)
                    loadRoster();

            }
            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        query.addValueEventListener(masterListener);
    }

    // Load current class roster from database
    public void loadRoster()
    {
        // Cleared at once, so any matchStudents run before the new snapshot arrives sees an empty
        // roster.
        rosterEntries=new ArrayList<>();

        // Detaching the previous class's listener keeps it from overwriting rosterEntries with
        // another class's students.
        if(rosterQuery!=null && rosterListener!=null)
            rosterQuery.removeEventListener(rosterListener);
        // The roster lives under the selected class's name field, and each child is a student key
        // mapped to a status value.
        final Query query = database.getReference("users/" + auth.getUid() + "/classInfo/"+classInfos.get(selectedClass).name+"/studentList");
        rosterQuery = query;
        rosterListener = new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot snapshot) {

                    rosterEntries=new ArrayList<>();
                    if (snapshot.hasChildren()) {
                        for (DataSnapshot snapshotChild : snapshot.getChildren()) {
                            String key = snapshotChild.getKey();
                            String status = snapshotChild.getValue().toString();

                            // Joins the roster key against the master list through each record's
                            // id field.
                            List<CustomerRecord> filterList = masterStudents.stream()
                                    .filter(e -> e.id.equals(key))
                                    .collect(Collectors.toList());

                            // The student is added only when exactly one master record has that
                            // id; zero or several matches leave the student out of rosterEntries.
                            if(filterList.size()==1) {

                                OrderDetails orderDetails=new OrderDetails(key, filterList.get(0).firstName, filterList.get(0).lastName, filterList.get(0).studentId);

                                // A status of "a" means active; any other value is treated as
                                // inactive.
                                if (status.equals("a"))
                                    orderDetails.status = "active";
                                else
                                    orderDetails.status = "inactive";

                                rosterEntries.add(orderDetails);
                            }

                        }
                    }
                // Runs on each firing, so row colors and matchIndex follow live roster changes.
                matchStudents();
                // The category picker is shown only for classes that use categories.
                if(classInfos.get(selectedClass).categoryEnabled)
                    categoryView.setVisibility(View.VISIBLE);
                else
                    categoryView.setVisibility(View.GONE);


            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        // Unlike the class and master listeners, this one stays attached until another class is
        // loaded or the screen is destroyed. It fires again whenever the student list changes, and
        // each firing rebuilds rosterEntries.
        query.addValueEventListener(rosterListener);

    }

    // Populate the rubric table layout with data
    public void populateTable()
    {
        // One LayoutParams is shared by every cell; the 2-pixel side and 1-pixel top and bottom
        // margins leave gaps where the black table background shows as grid lines.
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.setMargins(2, 1, 2, 1);
        // Everything is detached first because Android rejects adding a view that still has a
        // parent, so this can run again on the same cell and row objects.
        headerTable.removeAllViews();
        tableLayout.removeAllViews();
        columnHeader.removeAllViews();
        for(int rowCount=0;rowCount<this.rowCount;rowCount++) {
            headerRows[rowCount].removeAllViews();
        }
        for(int rowCount=0;rowCount<this.rowCount;rowCount++) {
            dataRows[rowCount].removeAllViews();
        }
        // Header rows are added empty, one per data row.
        for(int rowCount=0;rowCount<this.rowCount;rowCount++) {
            headerTable.addView(headerRows[rowCount], new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
        // The title's "*!" sequences are shown as commas here only; rubricTitle itself keeps them,
        // and saveAssignment writes it that way.
        titleView.setText(rubricTitle.replace("*!",","));
        // Shows the maximum points followed by a localized label.
        subtitleView.setText(rubricMaxPoints+" "+getString(R.string.c508));
        for(int rowCount=0;rowCount<this.rowCount;rowCount++) {


            cellViews[rowCount][0].setText(rowNames[rowCount]);
            cellViews[rowCount][1].setText(rowSecondValues[rowCount]);
            cellViews[rowCount][2].setText(rowThirdValues[rowCount]);
            cellViews[rowCount][3].setText(rowGrades[rowCount]);
            dataRows[rowCount].addView(cellViews[rowCount][0], params);
            dataRows[rowCount].addView(cellViews[rowCount][1], params);
            dataRows[rowCount].addView(cellViews[rowCount][2], params);
            dataRows[rowCount].addView(cellViews[rowCount][3], params);

            // Rows are added in parsed order, so table row i shows rubric row i and uses the same
            // index as the match arrays.
            tableLayout.addView(dataRows[rowCount], new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }
    }

    // Show dialog for selecting category
    public void showCategoryPicker()
    {

        // Category titles in the order loadClasses stored them; the index chosen below indexes
        // this array.
        String[] categoryList=new String[classInfos.get(selectedClass).categories.size()];
        for(int index=0;index<classInfos.get(selectedClass).categories.size();index++){
            categoryList[index]= classInfos.get(selectedClass).categories.get(index).title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.c265));
        builder.setItems(categoryList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                selectedCategory = categoryList[which];
                // The chosen title replaces the error-colored prompt set when the class was picked
                // and is shown in the highlight color.
                categoryView.setText(selectedCategory);
                categoryView.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHighlight));
            }
        });
        builder.show();

    }

    // Show popup menu for selecting class
    public void showClassMenu()
    {
        // The popup is anchored to importButton, not to the class picker that opens it.
        final PopupMenu classMenu = new PopupMenu(ImportAssignmentsCSVAuto.this,importButton);

        // Item ids are indices into classInfos, so the click handler uses getItemId directly as
        // selectedClass.
        for(int index=0;index<classInfos.size();index++)
            classMenu.getMenu().add(Menu.NONE,index,0,classInfos.get(index).description);
        classMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                selectedClass=item.getItemId();
                // Changing the class clears the category, since categories belong to a class, and
                // restores the error-colored prompt.
                selectedCategory="";
                categoryView.setText(getString(R.string.c265));
                categoryView.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorError));
                // Reloads the roster for the new class, which recolors the rows when the data
                // arrives.
                loadRoster();
                classPicker.setText(item.getTitle());
                // Reveals the import step only after a class is chosen, so showImportDialog always
                // has a valid selectedClass.
                importRow.setVisibility(View.VISIBLE);
                classPrompt.setText(getString(R.string.c74));
                return(true);
            }
        });
        classMenu.show();


    }

    // Adjust corner cell width based on first cell width
    public void alignCornerWidth()
    {
        // Before layout, the cell's width is 0 and the corner cell gets only the extra 4 pixels;
        // onWindowFocusChanged calls this again once sizes are known. With no rubric rows, the
        // cell is null and nothing changes.
        View v =cellViews[0][0];
        if(v!=null){
            int width = v.getWidth() + (int) (4);

            cornerCell.setWidth(width);
        }
    }

    // Show alert dialog with ok button
    public void showAlert(String header,String msg)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(header);
        builder.setMessage(msg)
                .setPositiveButton(getString(R.string.c183), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    // Save assignment data to database
    public void saveAssignment()
    {
        // Assignments are stored under the selected class's name field.
        final DatabaseReference assignment = database.getReference("users/" + auth.getUid() + "/classInfo/"+classInfos.get(selectedClass).name+"/assignmentList");
        // push creates a new unique key, so each import adds a separate assignment instead of
        // replacing one.
        String assignmentKey=assignment.push().getKey();
        assignment.child(assignmentKey+"/title").setValue(rubricTitle);
        // The date is stored in whole seconds, e.g. 12,345 ms becomes 12.
        assignment.child(assignmentKey+"/date").setValue(System.currentTimeMillis()/1000);
        // The category is written only for classes that use categories; showImportDialog has
        // already made sure one was chosen.
        if(classInfos.get(selectedClass).categoryEnabled)
            assignment.child(assignmentKey+"/category").setValue(selectedCategory);
        // parseDouble throws NumberFormatException when the maximum points text is not a number.
        assignment.child(assignmentKey+"/maxPoints").setValue(Double.parseDouble(rubricMaxPoints));
        for(int rowCount=0;rowCount<this.rowCount;rowCount++) {
            // Only matched rows are written, keyed by the id of their roster entry, so unmatched
            // rows are left out; matchIndex holds a valid index only where rowMatched is true.
            if(rowMatched[rowCount])
                assignment.child(assignmentKey+"/data/"+rosterEntries.get(matchIndex[rowCount]).id).setValue(rowGrades[rowCount]);
        }
        // The setValue calls are not awaited: the Firebase client queues them, and the activity
        // finishes and starts the app's launch intent right away.
        finish();
        Intent intent = getPackageManager().getLaunchIntentForPackage( "com.apps.ips.teacheraidepro4" );
        startActivity(intent);



    }

    // Match rubric data with student roster and update UI
    public void matchStudents()
    {
        int rubricCount;
        int rosterCount;
        boolean matched;
        for(rubricCount=0;rubricCount<rowCount;rubricCount++) {
            Log.e("nameImport:", rowNames[rubricCount]);
            matched=false;
            // A row matches only when all three fields equal the entry's first name, last name and
            // student id exactly, with case and spaces counting. The loop keeps scanning after a
            // hit, so if several entries match, the last one wins.
            for (rosterCount = 0; rosterCount < rosterEntries.size(); rosterCount++) {
                Log.e("name:", rosterEntries.get(rosterCount).firstName);
                if (rowNames[rubricCount].equals(rosterEntries.get(rosterCount).firstName) && rowSecondValues[rubricCount].equals(rosterEntries.get(rosterCount).lastName) && rowThirdValues[rubricCount].equals(rosterEntries.get(rosterCount).studentId)) {
                    Log.e("match:", rosterEntries.get(rosterCount).firstName);
                    matchIndex[rubricCount] = rosterCount;
                    matched=true;
                }
            }
            if(matched)
            {
                // Matched rows are marked for saving and colored with the match color across all
                // four cells.
                rowMatched[rubricCount]=true;
                cellViews[rubricCount][0].setBackgroundColor(getResources().getColor(R.color.colorMatch));
                cellViews[rubricCount][1].setBackgroundColor(getResources().getColor(R.color.colorMatch));
                cellViews[rubricCount][2].setBackgroundColor(getResources().getColor(R.color.colorMatch));
                cellViews[rubricCount][3].setBackgroundColor(getResources().getColor(R.color.colorMatch));
            }
            else
            {
                // Unmatched rows are marked so saveAssignment skips them, and they are colored
                // with the error color.
                matchIndex[rubricCount]=-1;
                rowMatched[rubricCount]=false;
                cellViews[rubricCount][0].setBackgroundColor(getResources().getColor(R.color.colorError));
                cellViews[rubricCount][1].setBackgroundColor(getResources().getColor(R.color.colorError));
                cellViews[rubricCount][2].setBackgroundColor(getResources().getColor(R.color.colorError));
                cellViews[rubricCount][3].setBackgroundColor(getResources().getColor(R.color.colorError));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // By the time the window gains focus, the views have been laid out, so cellViews[0][0] has
        // a real width to copy.
        alignCornerWidth();

    }

    @Override
    public void onBackPressed() {

            // Back closes the screen without saving.
            finish();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore preferences

        prefs = getSharedPreferences("UserDB", prefsMode);
        prefsEditor = prefs.edit();
        auth= FirebaseAuth.getInstance();
        auth.getCurrentUser();
        database = FirebaseDatabase.getInstance();

        densityScale=1.5;
        fontSize = 14;
        pending=false;
        // The launching intent must carry extras; scale defaults to 2.0 and rubricData to an empty
        // string.
        Bundle bundle = getIntent().getExtras();
        scale = bundle.getFloat("scale",2.0f);
        rubricData=bundle.getString("rubricData","");

        // An empty semester id means none has been saved, which blocks loading data at the end of
        // onCreate.
        semesterId=prefs.getString("savedSemesterId","");
        Log.e("semesterID",semesterId);
        padding=(int)(5*scale);

        int layout;
        int size;
        layout = this.getResources().getConfiguration().screenLayout;
        // Masks the screen layout down to its size class; the resulting deviceType only changes
        // the prompt's text size below.
        size = layout & Configuration.SCREENLAYOUT_SIZE_MASK;



        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                // The screen size is small. Use phone layout.
                deviceType="phone";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // The screen size is normal. Use small tablet layout.
                deviceType="stablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // The screen size is large. Use medium tablet layout.
                deviceType="mtablet";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // The screen size is extra large. Use large tablet layout.
                deviceType="ltablet";
                break;
            default:
                // The screen size is undefined.

                Toast.makeText(this, "Screen size is neither xlarger, large, normal or small", Toast.LENGTH_LONG).show();
        }

        cloudService=prefs.getString("cloudService","none");

        Display display = getWindowManager().getDefaultDisplay();



        Point size2 = new Point();
        // Screen size in pixels, used for the orientation choice and for the one-third left
        // column.
        display.getSize(size2);
        screenWidth = size2.x;
        screenHeight = size2.y;

        // Locks the orientation the screen had at launch, still following the sensor within it, so
        // the layout chosen below matches the screen for as long as it is shown.
        if (screenWidth < screenHeight) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }



        // Both tables use a black background so the cell margins appear as grid lines.
        headerTable=new TableLayout(this);
        headerTable.setBackgroundColor(Color.BLACK);


        tableLayout=new TableLayout(this);
        tableLayout.setBackgroundColor(Color.BLACK);


        LinearLayout mainLayout =new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorIdent));


        //Initializing toolbar
        Toolbar toolbar=new Toolbar(this);
        setSupportActionBar(toolbar);//Setting toolbar as the ActionBar with setSupportActionBar() call
        toolbar.setBackgroundColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorIdent));
        // The home arrow is handled in onOptionsItemSelected, where it finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.c532));

        // SET status bar Color depending on theme
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        // In light mode the status bar icons are made dark so they stay visible on the colored
        // bar.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_NO) {
            // Light mode: use dark status bar icons
            int flags;
                flags = getWindow().getDecorView().getSystemUiVisibility() |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);

        }
        getWindow().setStatusBarColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorIdent));

        //Adding toolbar to the linear layout
        mainLayout.addView(toolbar);








        columnHeader=new LinearLayout(this);
        columnHeader.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout mainHeaderLayout =new LinearLayout(this);
        mainHeaderLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout mainTableLayout =new LinearLayout(this);
        mainTableLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearLayout =new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The outer vertical scroller holds the header table and the data table side by side, so
        // they scroll together.
        ScrollView scrollView = new ScrollView(this);  // initialize
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);



        // Set scrollbar fade properties
        headerScroll = new ObservableScrollView(this);
        headerScroll.setScrollbarFadingEnabled(false);

        tableScroll = new ObservableScrollView(this);
        tableScroll.setScrollbarFadingEnabled(false);

        // The two listeners mirror each other's scroll position. The echo does not loop, because
        // scrolling to the current position reports no scroll change.
        headerScroll.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView v, int l, int t, int oldl, int oldt) {
                // React to scroll change
                tableScroll.scrollTo(l,t);
            }
        });

        tableScroll.setScrollViewListener(new ScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView v, int l, int t, int oldl, int oldt) {
                // React to scroll change
                headerScroll.scrollTo(l,t);
            }
        });



        spacerView = new TextView(this);
        // Spacer size, e.g. 30*2.0*1.5+0.5 gives 90 pixels in each direction.
        spacerView.setWidth((int) (30*scale*densityScale+0.5));
        int spacerHeight=(int) (30*scale*densityScale+0.5);
        spacerView.setHeight(spacerHeight);
        spacerView.setBackgroundColor(Color.rgb(233,233,233));

        cornerCell = new TextView(this);
        // The corner cell shares the spacer's height; its width is set later by alignCornerWidth.
        cornerCell.setHeight(spacerHeight);
        cornerCell.setBackgroundColor(Color.rgb(233,233,233));
        // Padding for the left and right columns, e.g. 4*2.0 = 8 pixels.
        int cellPad = (int) (4 * scale);

        tableScroll.addView(tableLayout);
        mainTableLayout.addView(tableScroll);


        linearLayout.addView(headerTable);
        linearLayout.addView(mainTableLayout);
        scrollView.addView(linearLayout);

        // This local copy has the same value as the padding field (5*scale) and is used for the
        // class and import rows.
        int padding=(int)(5*scale);

        classPrompt=new TextView(this);
        classPrompt.setText(getString(R.string.c76));
        classPrompt.setPadding(this.padding,this.padding,this.padding,this.padding);
        // Phones and small tablets get 15 sp prompt text; larger screens get 16 sp.
        if(deviceType.equals("phone") || deviceType.equals("stablet"))
            classPrompt.setTextSize(15);
        else
            classPrompt.setTextSize(16);
        classPrompt.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHeadingText));



        classRow=new LinearLayout(this);
        classRow.setOrientation(LinearLayout.HORIZONTAL);
        classRow.setPadding(padding,padding,padding,padding);

        classPicker=new TextView(this);
        classPicker.setTextSize(15);
        classPicker.setTextColor(Color.WHITE);
        classPicker.setTypeface(null,Typeface.BOLD);
        classPicker.setText(" "+getString(R.string.c77).toUpperCase());
        classPicker.setPadding(padding,padding,padding,padding);
        classPicker.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHighlight));
        // Tapping the class picker opens the popup of loaded classes.
        classPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClassMenu();

            }
        });
        TextView view = new TextView(this);
        // Label for step 1, choosing the class.
        view.setText(getString(R.string.c75)+" 1: ");
        view.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHeadingText));
        view.setTextSize(15);
        classRow.addView(view);
        classRow.addView(classPicker);




        importRow=new LinearLayout(this);
        importRow.setOrientation(LinearLayout.HORIZONTAL);
        importRow.setPadding(padding,padding,padding,padding);

        importButton=new TextView(this);
        importButton.setTextSize(15);
        importButton.setTextColor(Color.WHITE);
        importButton.setTypeface(null,Typeface.BOLD);
        importButton.setText(" "+getString(R.string.c65).toUpperCase());
        importButton.setPadding(padding,padding,padding,padding);
        importButton.setBackgroundColor(Color.rgb(150,150,150));
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImportDialog();

            }
        });
        TextView sheet = new TextView(this);
        // Label for step 2, the import button.
        sheet.setText(getString(R.string.c75)+" 2: ");
        sheet.setTextSize(15);
        sheet.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHeadingText));
        importRow.addView(sheet);
        importRow.addView(importButton);
        // Hidden until a class is chosen in showClassMenu.
        importRow.setVisibility(View.GONE);

        titleView=new TextView(this);
        titleView.setTextSize(17);
        titleView.setPadding(this.padding,this.padding,this.padding,0);

        subtitleView=new TextView(this);
        subtitleView.setTextSize(17);
        subtitleView.setPadding(this.padding,0,this.padding,this.padding);

        categoryView=new TextView(this);
        categoryView.setTextSize(17);
        categoryView.setPadding(this.padding,this.padding,this.padding,this.padding*2);
        categoryView.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorError));
        categoryView.setText(getString(R.string.c265));
        // Stays hidden until the roster of a class with categories enabled has loaded.
        categoryView.setVisibility(View.GONE);
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryPicker();
            }
        });

        titleView.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHeadingText));
        subtitleView.setTextColor(ContextCompat.getColor(ImportAssignmentsCSVAuto.this,R.color.colorHeadingText));

        LinearLayout linearLayoutLeft =new LinearLayout(this);
        linearLayoutLeft.setOrientation(LinearLayout.VERTICAL);

        // The left column takes one third of the screen width, e.g. 2400 pixels across gives 800.
        LinearLayout.LayoutParams paramsLeft=new LinearLayout.LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        linearLayoutLeft.setLayoutParams(paramsLeft);
        linearLayoutLeft.setPadding(cellPad, cellPad, cellPad, cellPad);

        LinearLayout linearLayoutRight =new LinearLayout(this);
        linearLayoutRight.setOrientation(LinearLayout.VERTICAL);

        linearLayoutRight.setPadding(cellPad, cellPad, cellPad, cellPad);

        LinearLayout linearLayout2 =new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);

        linearLayout2.addView(linearLayoutLeft);
        linearLayout2.addView(linearLayoutRight);

        // Portrait stacks the controls above the table; landscape puts the controls in the left
        // column and the table on the right.
        if (screenWidth < screenHeight) {

            mainLayout.addView(classPrompt);
            mainLayout.addView(classRow);
            mainLayout.addView(importRow);

            mainLayout.addView(titleView);
            mainLayout.addView(subtitleView);
            mainLayout.addView(categoryView);
            mainLayout.addView(scrollView);
        } else {


            linearLayoutLeft.addView(classPrompt);
            linearLayoutLeft.addView(classRow);
            linearLayoutLeft.addView(importRow);

            linearLayoutLeft.addView(titleView);
            linearLayoutLeft.addView(subtitleView);
            linearLayoutLeft.addView(categoryView);

            linearLayoutRight.addView(scrollView);
            mainLayout.addView(linearLayout2);
        }

        //Adding the linear layout which contains the Toolbar to the main layout replacing the linear layout
        setContentView(mainLayout);

        // These three calls depend on each other in this order: the parse sets rowCount and the
        // row arrays, buildCells makes the views, and populateTable fills and attaches them.
        parseRubric();
        buildCells();
        populateTable();

        // Widths are still zero at this point, so this mostly gives way to the call in
        // onWindowFocusChanged.
        alignCornerWidth();

        // Without a signed-in user or a saved semester, only an alert is shown and no data loads,
        // so the class menu stays empty.
        if(auth.getCurrentUser()==null)
            showAlert(getString(R.string.c135),getString(R.string.c510));
        else
        {
            if(semesterId.equals(""))
                showAlert(getString(R.string.c135),getString(R.string.c509));
            else
            {
                // Both loads are asynchronous and may arrive in either order; loadMasterList
                // reloads the roster if a class was picked before the master list arrived.
                loadClasses();
                loadMasterList();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_importscannedassignments, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's home arrow closes the screen the same way as Back.
        if(item.getItemId() == android.R.id.home) {

            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The roster listener is the only one left attached after its first delivery, so it must
        // be removed here to stop further callbacks.
        if(rosterQuery!=null && rosterListener!=null)
            rosterQuery.removeEventListener(rosterListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

}
