/*
 * Lists the classes in globalVar.classList as rows, each with a name and a button that opens an
 * up/down popup for moving that class one place. A move swaps the creationTime values of the two
 * neighbouring classes, both in memory and under users/<uid>/classList in Firebase, then swaps the
 * two list entries and relabels only those two rows. The shared
 * globalVar.currentClass.selectedIndex is shifted along with a swap so it keeps pointing at the
 * same class. onCreate must set density, padding, selectableBackground and classContainer before
 * it calls buildClassList, which reads all of them.
 */
package com.apps.ips.teacheraidepro4;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Collections;

public class SettingsClassOrder extends AppCompatActivity {
    public GlobalVar globalVar = GlobalVar.getInstance();
    public FirebaseDatabase database;
    public FirebaseAuth auth;
    /**
     * Row views indexed by class position; buildClassList fills them, and a move relabels entries
     * in place instead of rebuilding rows.
     */
    public TextView[] nameViews = new TextView[10];
    public ImageView[] moveButtons = new ImageView[10];
    public LinearLayout classContainer;
    public TypedValue selectableBackground;
    public int screenWidth, screenWidthDp, padding;
    public float density;

    /**
     * Pushes the view down by setting its top margin to the system bars' top inset, and logs that
     * inset and the keyboard's bottom inset. Returning CONSUMED stops the insets from being passed
     * on to child views.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat windowInsets) {
        Insets statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets keyboardBar = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        final String TAG = "TAP4";
        Log.e(TAG, statusBars.top + "");
        Log.e(TAG,keyboardBar.bottom+"");

        // The cast needs margin-type layout params; the toolbar's parent is a LinearLayout, whose
        // LayoutParams extend MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = statusBars.top;
        view.setLayoutParams(params);
        return WindowInsetsCompat.CONSUMED;
    }


    /**
     * Adds one horizontal row per class to classContainer, in list order, so row i always shows
     * class i.
     */
    public void buildClassList() {
        for (int i = 0; i < globalVar.classList.size(); i++) {
            LinearLayout holder = new LinearLayout(this);
            holder.setOrientation(LinearLayout.HORIZONTAL);
            holder.setPadding(padding, padding, padding, padding);
            nameViews[i] = new TextView(this);
            nameViews[i].setPadding(padding, padding, padding, padding);
            nameViews[i].setTextSize(18);
            // Fixed 300dp name width, so at density 2 the text is 600px wide and the move button
            // sits right after it.
            nameViews[i].setWidth((int)(300*density));
            nameViews[i].setText(globalVar.classList.get(i).description);
            moveButtons[i] = new ImageView(this);
            moveButtons[i].setImageResource(R.drawable.ic_menu_black_24dp);
            moveButtons[i].setPadding(padding, padding, padding, padding);
            moveButtons[i].setBackgroundResource(selectableBackground.resourceId);
            moveButtons[i].setColorFilter(ContextCompat.getColor(this,R.color.colorIcon), PorterDuff.Mode.MULTIPLY);
            // The listener captures this final copy of the row position, so each button always
            // opens the menu for its own row, whichever class is currently shown there.
            final int index = i;
            moveButtons[i].setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    showMoveMenu(moveButtons[index],index);
                }
            });
            holder.addView(nameViews[i]);
            holder.addView(moveButtons[i]);
            classContainer.addView(holder);
        }
    }

    public void showMoveMenu(View view, final int position) {
        // With fewer than two classes there is no neighbour to swap with, so no menu is shown.
        if (globalVar.classList.size() < 2) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, view);
        String[] menuOptions = {getString(R.string.UpClass),getString(R.string.DownClass)};
        // Item id 0 means up and 1 means down; the first row offers only down and the last only
        // up, so position-1 and position+1 below stay inside the list. With three classes, row 2
        // gets only up.
        if (position == 0) {
            popupMenu.getMenu().add(Menu.NONE,1,Menu.NONE,menuOptions[1]);
        } else if (position == globalVar.classList.size()-1) {
            popupMenu.getMenu().add(Menu.NONE,0,Menu.NONE,menuOptions[0]);
        } else {
            popupMenu.getMenu().add(Menu.NONE,0,Menu.NONE,menuOptions[0]);
            popupMenu.getMenu().add(Menu.NONE,1,Menu.NONE,menuOptions[1]);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == 0) {
                    // Keeps selectedIndex on the same class after the swap. For example, with
                    // the selection at 3, moving row 3 up makes it 2, and moving row 4 up makes it
                    // 4.
                    if (position == globalVar.currentClass.selectedIndex) {
                        globalVar.currentClass.selectedIndex--;
                    } else if (position == globalVar.currentClass.selectedIndex + 1) {
                        globalVar.currentClass.selectedIndex++;
                    }
                    // The two classes trade creationTime values, so the stored times follow the
                    // new order.
                    double tmpTime = globalVar.classList.get(position).creationTime;
                    double newTime = globalVar.classList.get(position-1).creationTime;
                    globalVar.classList.get(position).creationTime = newTime;
                    globalVar.classList.get(position-1).creationTime = tmpTime;
                    // Both writes go out before the swap, so each class name is still read from
                    // its old position and receives its neighbour's old time.
                    DatabaseReference userRef = database.getReference("users/" + auth.getUid() + "/classList");
                    userRef.child(globalVar.classList.get(position).name+"/creationTime").setValue(newTime);
                    userRef.child(globalVar.classList.get(position-1).name+"/creationTime").setValue(tmpTime);
                    // The list is swapped only after the writes, and then the two affected rows
                    // are relabeled from the new order.
                    Collections.swap(globalVar.classList,position,position-1);
                    nameViews[position].setText(globalVar.classList.get(position).description);
                    nameViews[position-1].setText(globalVar.classList.get(position-1).description);
                }
                if (menuItem.getItemId() == 1) {
                    // Mirror of the up case: with the selection at 3, moving row 3 down makes it
                    // 4, and moving row 2 down makes it 2.
                    if (position == globalVar.currentClass.selectedIndex) {
                        globalVar.currentClass.selectedIndex++;
                    } else if (position + 1 == globalVar.currentClass.selectedIndex) {
                        globalVar.currentClass.selectedIndex--;
                    }
                    double tmpTime = globalVar.classList.get(position).creationTime;
                    double newTime = globalVar.classList.get(position+1).creationTime;
                    globalVar.classList.get(position).creationTime = newTime;
                    globalVar.classList.get(position+1).creationTime = tmpTime;
                    DatabaseReference userRef = database.getReference("users/" + auth.getUid() + "/classList");
                    userRef.child(globalVar.classList.get(position).name+"/creationTime").setValue(newTime);
                    userRef.child(globalVar.classList.get(position+1).name+"/creationTime").setValue(tmpTime);
                    Collections.swap(globalVar.classList,position,position+1);
                    nameViews[position].setText(globalVar.classList.get(position).description);
                    nameViews[position+1].setText(globalVar.classList.get(position+1).description);

                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = FirebaseDatabase.getInstance();
        auth = FirebaseAuth.getInstance();
        getIntent().getExtras();
        selectableBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
        density = getResources().getDisplayMetrics().density;
        // Padding of 5dp in pixels, so at density 2 it is 10px on every side of rows, names and
        // buttons.
        padding = (int)(1*5*density);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // Width in dp, so a 1440px screen at density 3 gives 480dp; the check further down uses
        // this value.
        screenWidthDp = (int)(screenWidth/density);
        Toolbar toolbar = new Toolbar(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMain));
        toolbar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Applied when insets arrive, after the toolbar has been added to its LinearLayout parent,
        // so the margin cast succeeds.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> applyTopInset(view, windowInsets));

        // In day mode, asks for dark status-bar icons so they show against the colorMain status
        // bar.
        if ((getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorMain));
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorMain));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        classContainer = new LinearLayout(this);
        classContainer.setOrientation(LinearLayout.VERTICAL);
        // On screens wider than 600dp the list is capped at 600dp, and the parent's
        // CENTER_HORIZONTAL gravity centres it; narrower screens keep the default width.
        if (screenWidthDp > 600) {
            classContainer.setLayoutParams(new LinearLayout.LayoutParams((int)(600*density),LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        linearLayout.addView(toolbar);
        linearLayout.addView(classContainer);
        // Runs after classContainer is created and before setContentView, so the rows are in place
        // when the layout first shows.
        buildClassList();
        setContentView(linearLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        // Returning true shows the menu from menu_empty in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen; the event is still passed on to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
