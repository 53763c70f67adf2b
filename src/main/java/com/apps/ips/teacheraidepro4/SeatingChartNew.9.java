package com.apps.ips.teacheraidepro4;

import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import base.BaseActivity;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;


/**
 * Activity that draws a class seating chart from seat positions kept in Firebase and in GlobalVar.
 * It also receives touch events and TextToSpeech init callbacks.
 */
public class SeatingChartNew extends BaseActivity implements View.OnTouchListener, TextToSpeech.OnInitListener {

    // saved preferences
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    // decimal separator character used by the app
    public String decimalSeparator;

    // chart state flags, counts and scale factor
    public boolean chartLoaded,showFront,tipsVisible,inNoteMode,editing;
    public int chartMode,chartNumber,studentCount,layoutSize;
    public float density;
    public int seatWidth,seatHeight;
    public boolean useLargeIcons,useCustomColors;
    // width and height of each seat view in the chart layout
    public int collisionX,collisionY;

    public String className,market;

    // seat positions of the students and of the active chart layout
    public int[][] seatPositions,activePositions;

    // action mode reference
    public ActionMode actionMode;

    // views in xml to update or adjust
    public RelativeLayout chartLayout;
    public LinearLayout seatLayout;
    public LinearLayout[] numberBadges;
    public TextView classLabel,partLabel,dateLabel;

    // selected indexes for assignment list and attendance days
    public int assignmentIndex,lastSeatIndex,attendanceIndex;

    public final int maxSeats;

    // Firebase references
    public FirebaseDatabase database;

    // globals for app
    public GlobalVar globals;
    public FirebaseAuth auth;

    /**
     * True when the stored seat entry sd, a [studentId, x, y] list, belongs to student i. i must
     * be a valid index into globals.students.
     */
    private boolean matchesChart1Stored(int i, List sd) {
        return ((String)sd.get(0)).equals(globals.students.get(i).id) ;
    }
    private boolean matchesChart2Stored(int i, List sd) {
        return ((String)sd.get(0)).equals(globals.students.get(i).id) ;
    }
    /**
     * Reads the active class's seating node once and rebuilds chart1Seats and chart2Seats from it.
     * It fills seatPositions for every student from the current chart (chartNumber), then redraws.
     * The result arrives asynchronously, so seatPositions must already have a row for each student
     * when the callback runs.
     */
    public void loadSeatingFromFirebase(){
        String key = globals.classes.get(globals.appState.activeClassIndex).id;
        DatabaseReference seatingRef = database.getReference("users/" + auth.getUid() + "/classInfo/" + key + "/seating");
        seatingRef.get().addOnCompleteListener(new OnCompleteListener<DataSnapshot>() {
            @Override
            public void onComplete(Task<DataSnapshot> task) {
                List sd = new ArrayList();
                // On a failed read both seat lists are replaced with empty lists. No student then
                // finds a stored seat, and every one is placed at the fallback corner (5, 5).
                if (!task.isSuccessful()) {
                    Log.e("firebase", "Error getting data", task.getException());
                    globals.classes.get(globals.appState.activeClassIndex).chart1Seats=new ArrayList<>();
                    globals.classes.get(globals.appState.activeClassIndex).chart2Seats=new ArrayList<>();
                    for (int i=0;i<globals.students.size();i++) {
                        final int index = i;
                        if (chartNumber == 1) {
                            // Students are matched to stored seats by id, not by list position.
                            sd = globals.classes.get(globals.appState.activeClassIndex).chart1Seats.stream().filter(lst -> matchesChart1Stored(index, lst)).collect(Collectors.toList());
                        } else {
                            sd = globals.classes.get(globals.appState.activeClassIndex).chart2Seats.stream().filter(lst -> matchesChart2Stored(index, lst)).collect(Collectors.toList());
                        }
                        // Only the first matching entry is used if a student id appears more than
                        // once.
                        if (sd.size()>0) {
                            Double x, y;
                            x = Double.parseDouble((String) ((List) sd.get(0)).get(1));
                            y = Double.parseDouble((String) ((List) sd.get(0)).get(2));
                            // Stored x/y are unscaled units. Multiplying by density turns them
                            // into pixels, and small icons also divide by 1.5. Example: x = 100,
                            // density = 2.0 gives 200 px with large icons and (int)133.3 = 133 px
                            // with small icons.
                            if (showFront) {
                                if (useLargeIcons) {
                                    seatPositions[i][0] = (int) (x * density);
                                    seatPositions[i][1] = (int) (y * density);
                                } else {
                                    seatPositions[i][0] = (int) (x * density / 1.5);
                                    seatPositions[i][1] = (int) (y * density / 1.5);
                                }
                            } else {
                                if (useLargeIcons) {
                                    seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                                    seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                                } else {
                                    seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                                    seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                                }
                            }
                        } else {
                            // Students with no stored seat start near the top-left corner.
                            seatPositions[i][0] = 5;
                            seatPositions[i][1] = 5;
                        }
                    }
                    // layoutSeats begins by removing every view from chartLayout, so anything
                    // added before it in this sequence would be lost.
                    layoutSeats();
                    layoutActiveSeats();
                    refreshHeaderAndCells();
                    updateSeatDisplay();
                    return;
                }
                DataSnapshot ds = task.getResult();
                // Both lists are rebuilt from scratch on every read, so seats deleted remotely do
                // not linger locally.
                globals.classes.get(globals.appState.activeClassIndex).chart1Seats=new ArrayList<>();
                globals.classes.get(globals.appState.activeClassIndex).chart2Seats=new ArrayList<>();
                // Each child is keyed by student id and holds x and y. These are stored as strings
                // in a [id, x, y] list, the shape the matching and parseDouble calls below rely
                // on. The numeric value may come back as Long or Double, and toString covers both.
                if (ds.hasChild("chart1")) {
                    for (DataSnapshot data : ds.child("chart1").getChildren()) {
                        String tmp = data.getKey();
                        Object tmpx = data.child("x").getValue();
                        Object tmpy = data.child("y").getValue();
                        sd = new ArrayList();
                        sd.add(tmp);
                        sd.add(tmpx.toString());
                        sd.add(tmpy.toString());
                        globals.classes.get(globals.appState.activeClassIndex).chart1Seats.add(sd);
                    }
                }
                // Chart 2 is read the same way, independently of chart 1. A class may have either,
                // both or neither.
                if (ds.hasChild("chart2")) {
                    for (DataSnapshot data : ds.child("chart2").getChildren()) {
                        String tmp = data.getKey();
                        Object tmpx = data.child("x").getValue();
                        Object tmpy = data.child("y").getValue();
                        sd = new ArrayList();
                        sd.add(tmp);
                        sd.add(tmpx.toString());
                        sd.add(tmpy.toString());
                        globals.classes.get(globals.appState.activeClassIndex).chart2Seats.add(sd);
                    }
                }
                // Same placement rules as the failure path above, now using the lists just read.
                for (int i=0;i<globals.students.size();i++) {
                    final int index = i;
                    if (chartNumber == 1) {
                            sd = globals.classes.get(globals.appState.activeClassIndex).chart1Seats.stream().filter(lst -> matchesChart1Stored(index, lst)).collect(Collectors.toList());
                    } else {
                            sd = globals.classes.get(globals.appState.activeClassIndex).chart2Seats.stream().filter(lst -> matchesChart2Stored(index, lst)).collect(Collectors.toList());
                    }
                    if (sd.size()>0) {
                        Double x, y;
                        x = Double.parseDouble((String) ((List) sd.get(0)).get(1));
                        y = Double.parseDouble((String) ((List) sd.get(0)).get(2));
                        // Same scaling and mirroring as in the failure path.
                        if (showFront) {
                            if (useLargeIcons) {
                                seatPositions[i][0] = (int) (x * density);
                                seatPositions[i][1] = (int) (y * density);
                            } else {
                                seatPositions[i][0] = (int) (x * density / 1.5);
                                seatPositions[i][1] = (int) (y * density / 1.5);
                            }
                        } else {
                            if (useLargeIcons) {
                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density) - seatWidth;
                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density) - seatHeight;
                            } else {
                                seatPositions[i][0] = chartLayout.getWidth() - (int) (x * density / 1.5) - seatWidth;
                                seatPositions[i][1] = chartLayout.getHeight() - (int) (y * density / 1.5) - seatHeight;
                            }
                        }
                    } else {
                        seatPositions[i][0] = 5;
                        seatPositions[i][1] = 5;
                    }
                }
                // Redraw only after seatPositions holds a value for every student.
                layoutSeats();
                layoutActiveSeats();
                refreshHeaderAndCells();
                updateSeatDisplay();
            }  // end database onComplete method
        });  // end of listener for seating snapshot
    }

    // show assignment list popup
    public void showAssignmentList(View view) {
        // view = view to anchor menu to

        // set popup menu anchor
        PopupMenu popup=new PopupMenu(SeatingChartNew.this,view);

        // add None option first
        popup.getMenu().add(0,0,0,"** "+getString(R.string.none)+" **");

        // populate menu
        for (int i=0;i<globals.assignments.size();i++) {
            // add assignment to popup menu, add offset to Android id to set id back to what we want it to be
            // (offset adjusted with 'none' option at top)
            popup.getMenu().add(0,i+1,0,globals.assignments.get(i).name);
        }

        // change menu item title when option selected
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Item id 0 is the "none" entry, so assignment ids are the list index plus one.
            @Override
            public boolean onMenuItemClick (MenuItem item){
                // item = menu item clicked

                // set assignment index to itemId
                assignmentIndex=item.getItemId();

                // change assignment label
                if (assignmentIndex==0)
                    dateLabel.setText("** "+getString(R.string.none)+" **");
                else
                    dateLabel.setText(globals.assignments.get(assignmentIndex-1).name);

                // redisplay seating chart
                refreshHeaderAndCells();

                // update action mode
                if (actionMode!=null) {
                    // Invalidating lets the action mode rebuild its menu for the newly chosen
                    // assignment.
                    actionMode.invalidate();
                    updateActionModeTitle();
                }  // end if()

                return true;
            }  // end of onMenuItemClick()
        });  // end of listener

        // show menu
        popup.show();
    }  // end of showAssignmentList()

    // show attendance days popup
    public void showAttendanceDayList(View view) {
        // view = view to anchor menu to

        // set popup menu anchor
        PopupMenu popup=new PopupMenu(SeatingChartNew.this,view);

        // format of dates displayed
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

        // populate menu
        for(int i=globals.attendanceDays.size()-1;i>=0;i--) {
            // Days are listed newest-index first, but each item id stays the real list index. A
            // click therefore maps straight back into attendanceDays without reversing.
            popup.getMenu().add(0,i,0,dateFormat.format(new Date(globals.attendanceDays.get(i).date)));
        }

        // change menu item title when option selected
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick (MenuItem item){
            // item = menu item clicked

            // set attendance index to itemId
            attendanceIndex=item.getItemId();

            // redisplay seating chart
            refreshHeaderAndCells();

            // change attendance day label
            dateLabel.setText(dateFormat.format(new Date(globals.attendanceDays.get(attendanceIndex).date)));

            return true;
            }  // end of onMenuItemClick()
        });  // end of listener

        // show menu
        popup.show();
    }  // end of showAttendanceDayList()

    // show active class list popup
    public void showClassList(View view) {
        // view = view to anchor menu to

        // set popup menu anchor
        PopupMenu popup=new PopupMenu(SeatingChartNew.this,view);

        // populate menu
        for (int i=0;i<globals.classes.size();i++) {
            // add class names to popup menu
            popup.getMenu().add(0,i,0,globals.classes.get(i).name);
        }

        // change menu item title when option selected
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Seat positions are saved before activeClassIndex changes, so they go to the class
            // being left, not the one selected.
            @Override
            public boolean onMenuItemClick (MenuItem item){
            // item = menu item clicked

            saveSeatPositions();

            // set index to itemId, to load seating chart
            globals.appState.activeClassIndex=item.getItemId();

            // change part number to 1
            chartNumber=1;
            // Switching class always starts on part 1 of the new class's chart.
            partLabel.setText(getString(R.string.part)+" 1");

            // store the current chart mode in the selected class for the active chart
            if (chartNumber==1)
                globals.classes.get(globals.appState.activeClassIndex).chart1Mode=chartMode;
            else
                globals.classes.get(globals.appState.activeClassIndex).chart2Mode=chartMode;

            // clear chart before loading
            chartLayout.removeAllViews();

            // load seating chart of the selected class
            loadSeatingChart();

            // change class label according to current active class id
            classLabel.setText(globals.classes.get(globals.appState.activeClassIndex).name);

            // update action mode
            if (actionMode!=null) {
                actionMode.invalidate();
                updateActionModeTitle();
            }  // end if()

            return true;
            }  // end of onMenuItemClick()
        });  // end of listener

        // show menu
        popup.show();
    }  // end of showClassList()

    // load decimal separator from preferences
    public void loadDecimalSeparator() {
        // get default decimal separator of current system locale
        DecimalFormatSymbols decimalSymbols=DecimalFormatSymbols.getInstance(Locale.getDefault());
        // Only the locale's separator is taken here. Grouping and other symbols are ignored.
        char decimalSeparatorChar=decimalSymbols.getDecimalSeparator();

        // saved separator, or the system one if none is saved
        decimalSeparator=prefs.getString("dseparator","" + decimalSeparatorChar);
    }  // end of loadDecimalSeparator()

    // layout seats according to chart mode and front setting
    public void layoutSeats() {
        // first remove all seats from layout
        chartLayout.removeAllViews();

        // Chart mode 0 leaves the layout empty after clearing it. Mode 1 reads chartPositions1,
        // and any other non-zero mode reads chartPositions2.
        if (chartMode!=0) {
            if (chartMode==1) {
                // numberBadges and activePositions must have at least layoutSize entries, or the
                // loop indexes past their end.
                layoutSize=GlobalVar.appState.chartPositions1.size();
                for (int i=0;i<layoutSize;i++) {
                    // Each badge is sized to the collision box, the same area used to size seat
                    // views in the chart.
                    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(collisionX,collisionY);

                    // adjust seating chart reading location based on showFront value
                    if (showFront) {
                        // Same scaling as the student seats: density converts to pixels, and small
                        // icons shrink by a further 1.5.
                        if (useLargeIcons) {
                            activePositions[i][0]=(int)(Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(0)) * density);
                            activePositions[i][1]=(int)(Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(1)) * density);
                        } else {
                            activePositions[i][0]=(int)((Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(0)) * density) / 1.5);
                            activePositions[i][1]=(int)((Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(1)) * density) / 1.5);
                        }
                    } else {
                        // getWidth and getHeight are 0 until chartLayout has been laid out. The
                        // mirrored positions are only meaningful after that, since before it they
                        // come out negative.
                        if (useLargeIcons) {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(0)) * density) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(1)) * density) - seatHeight;
                        } else {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(0)) * density / 1.5) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions1.get(i).get(1)) * density / 1.5) - seatHeight;
                        }
                    }

                    // add seat to layout
                    params.leftMargin = activePositions[i][0] + 3;
                    // A 3 px inset offsets each badge from the computed seat corner.
                    params.topMargin = activePositions[i][1] + 3;
                    // A view can have only one parent. Re-adding the same badge views works only
                    // because removeAllViews above detached them first.
                    chartLayout.addView(numberBadges[i],params);
                }  // end for() loop
            } else {
                // same as previous block, reading from the second position list
                layoutSize=GlobalVar.appState.chartPositions2.size();
                // Same steps as the chart-1 block, but with chartPositions2 as the source.
                for (int i=0;i<layoutSize;i++) {
                    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(collisionX,collisionY);

                    // adjust seating chart reading location based on showFront value
                    if (showFront) {
                        // Same scale rule: density, with small icons further divided by 1.5.
                        if (useLargeIcons) {
                            activePositions[i][0]=(int)(Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(0)) * density);
                            activePositions[i][1]=(int)(Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(1)) * density);
                        } else {
                            activePositions[i][0]=(int)((Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(0)) * density) / 1.5);
                            activePositions[i][1]=(int)((Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(1)) * density) / 1.5);
                        }
                    } else {
                        // The mirrored placement again depends on chartLayout having a measured
                        // size.
                        if (useLargeIcons) {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(0)) * density) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(1)) * density) - seatHeight;
                        } else {
                            activePositions[i][0]=chartLayout.getWidth()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(0)) * density / 1.5) - seatWidth;
                            activePositions[i][1]=chartLayout.getHeight()-(int)(Double.parseDouble(GlobalVar.appState.chartPositions2.get(i).get(1)) * density / 1.5) - seatHeight;
                        }
                    }

                    // add seat to layout
                    params.leftMargin = activePositions[i][0] + 3;
                    // The same 3 px inset keeps both position lists drawn identically.
                    params.topMargin = activePositions[i][1] + 3;
                    chartLayout.addView(numberBadges[i],params);
                }  // end for() loop
            }  // end else()
        }  // end if()
    }  // end of layoutSeats()

}
