/*
 * Turns stored class data into a seating-chart bitmap and formats a millisecond timestamp as a
 * day, weekday, month number or month name. The calendar used is the one named by the
 * dateDisplayFormat preference: western, persian, islamic or hebrew. It also maps a score to a
 * report band and rebuilds GlobalVar lists from a Firebase snapshot. Each date method rereads the
 * preference into the shared prefs field, so those methods need no call order among themselves.
 * The loaders must run before rendering: loadStudents builds termList from gradeList, so gradeList
 * must already be filled, and renderSeatingBitmap then reads termList, classList and currentClass
 * to place the cards.
 */
package models;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.HebrewCalendar;
import android.media.ThumbnailUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import calendar.PersianDate;

import com.apps.ips.teacheraidepro4.GlobalVar;
import com.apps.ips.teacheraidepro4.R;
import com.google.firebase.database.DataSnapshot;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Keeps no data of its own beyond the three fields below; the methods read and replace lists held
 * by GlobalVar, so each result depends on what the loaders last stored there.
 */
public class ClassDataHelper {
    /**
     * Passed as the mode argument to getSharedPreferences; 0 is Context.MODE_PRIVATE.
     */
    public int mode = 0;
    /**
     * Overwritten by each date method with the "UserDB" preferences before dateDisplayFormat is
     * read, so it holds whatever the most recent call fetched.
     */
    public SharedPreferences prefs;
    /**
     * Captured once when the helper is constructed; the loaders replace lists through this
     * reference.
     */
    public GlobalVar globals = GlobalVar.getInstance();

    /**
     * Builds an off-screen RelativeLayout of chair and student cards and draws it into a new
     * ARGB_8888 bitmap. seatChartIndex 1 selects chart1Template and chart1Seats; any other value
     * selects chart2Template and chart2Seats. The view is never attached to a window, so the
     * measure, layout and draw calls at the end are what produce the picture.
     */
    public Bitmap renderSeatingBitmap(Context context, int classIndex, int seatChartIndex, boolean isPortrait, boolean hideEmptyStudents, boolean useFixedSize, boolean showSeatNumbers){
        // Pixels per dp for the device; every size below is written in dp and multiplied by this
        // value, so density 2 gives a 10-pixel margin.
        float scaleFactor = context.getResources().getDisplayMetrics().density;
        int margin = (int) (5 * scaleFactor);

        RelativeLayout rl_container = new RelativeLayout(context);
        rl_container.setBackgroundColor(Color.rgb(250,250,250));

        // Student card size in pixels, 150 by 180 at density 2.
        int s_width = (int) (75 * scaleFactor);
        int s_height = (int) (90 * scaleFactor);

        // The photo is a square at 70 percent of the card width, truncated by the int cast: 105
        // pixels at density 2.
        int p_width = (int) ((double) s_width * 0.7);
        int p_height = p_width;

        // Chair boxes are 6 pixels narrower and shorter than a student card, 144 by 174 at density
        // 2, so a card placed at the same coordinates covers its chair.
        int l_width = s_width - 6;
        int l_height = s_height - 6;

        int chairLayoutIndex;

        // The chosen layout index is a number, not a list. 0 means no chair layout, 1 reads
        // templateCoordinates1, and any other nonzero value reads templateCoordinates2.
        if(seatChartIndex == 1){
            chairLayoutIndex = GlobalVar.classList.get(classIndex).chart1Template;
        }
        else{
            chairLayoutIndex = GlobalVar.classList.get(classIndex).chart2Template;
        }

        // Fixed capacity of 200 chairs; a template with more coordinate pairs would index past the
        // end of both arrays.
        LinearLayout[] chairSeatLayouts = new LinearLayout[200];
        int[][] chairCoordinates = new int[200][2];

        int numberOfChairs = 0;
        // One drawable is the background of every chair box, and studentBorder below is likewise
        // shared by every card, so changing either one restyles all of them.
        GradientDrawable seatBorder = new GradientDrawable();
        seatBorder.setCornerRadius(10);
        seatBorder.setColor(Color.rgb(200,200,200));

        if(chairLayoutIndex != 0){

            if(chairLayoutIndex == 1){
                // The count and the coordinates below come from GlobalVar.currentClass, not from
                // the class at classIndex, so the chairs drawn are those of the current class.
                numberOfChairs = GlobalVar.currentClass.templateCoordinates1.size();
            }
            else{
                numberOfChairs = GlobalVar.currentClass.templateCoordinates2.size();
            }

            for(int i = 0; i < numberOfChairs; i++){

                chairSeatLayouts[i] = new LinearLayout(context);
                chairSeatLayouts[i].setOrientation(LinearLayout.VERTICAL);
                chairSeatLayouts[i].setGravity(Gravity.CENTER_HORIZONTAL);
                chairSeatLayouts[i].setBackground(seatBorder);

                // Chairs are numbered from 1 in template order, so the first coordinate pair is
                // labelled "1".
                if(showSeatNumbers){
                    TextView txtChairNumber = new TextView(context);
                    txtChairNumber.setText("" + (i + 1));
                    txtChairNumber.setGravity(Gravity.CENTER_HORIZONTAL);
                    txtChairNumber.setTextSize(16);
                    txtChairNumber.setTextColor(Color.DKGRAY);
                    chairSeatLayouts[i].addView(txtChairNumber);
                }


                if (chairLayoutIndex == 1) {

                    if(useFixedSize){
                        // mirror the stored position inside the 1366-unit chart
                        chairCoordinates[i][0] = 1366 - s_width - (int) Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(0));
                        // Worked example at density 2, where s_height is 180: a stored y of 200
                        // becomes 1366 - 180 - 200 = 986.
                        chairCoordinates[i][1] = 1366 - s_height - (int) Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(1));
                    }
                    else{
                        // Stored values are decimal strings; parseDouble followed by the int cast
                        // drops the fraction, so "120.8" becomes 120. A non-numeric entry throws
                        // NumberFormatException.
                        chairCoordinates[i][0] = (int) (Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(0)));
                        chairCoordinates[i][1] = (int) (Double.parseDouble(GlobalVar.currentClass.templateCoordinates1.get(i).get(1)));
                    }
                }
                else{
                    if(useFixedSize){
                        // Same mirroring as for the first template, with x and y taken from
                        // templateCoordinates2.
                        chairCoordinates[i][0] = 1366 - s_width - (int) Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(0));
                        chairCoordinates[i][1] = 1366 - s_height - (int) Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(1));
                    }
                    else{
                        chairCoordinates[i][0] = (int) (Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(0)));
                        chairCoordinates[i][1] = (int) (Double.parseDouble(GlobalVar.currentClass.templateCoordinates2.get(i).get(1)));
                    }
                }
            }
        }

        // These arrays run parallel to termList: index i always refers to termList.get(i).
        // Inactive students still get a card built, but it is never added to the container.
        LinearLayout[] students_ll_seatLabel = new LinearLayout[GlobalVar.termList.size()];
        ImageView[] students_iv_pic = new ImageView[GlobalVar.termList.size()];
        LinearLayout[] students_ll_pic = new LinearLayout[GlobalVar.termList.size()];
        TextView[] students_txt_name = new TextView[GlobalVar.termList.size()];
        TextView[] students_txt_details = new TextView[GlobalVar.termList.size()];
        FrameLayout[] students_fl_pic = new FrameLayout[GlobalVar.termList.size()];

        int[][] studentCoordinates = new int[GlobalVar.termList.size()][2];

        int topMargin = (int) (2 * scaleFactor);

        Bitmap defaultThumb = Bitmap.createBitmap(p_width, p_height, Bitmap.Config.ARGB_8888);
        Canvas defaultThumbCanvas = new Canvas(defaultThumb);
        int defaultThumbColor = ContextCompat.getColor(context, R.color.thumbDefault);
        defaultThumbCanvas.drawColor(defaultThumbColor);
        defaultThumbCanvas.drawBitmap(defaultThumb, 0, 0, null);
        RoundedBitmapDrawable defRoundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), defaultThumb);
        defRoundDrawable.setCircular(true);
        defRoundDrawable.getPaint().setColor(Color.GRAY);

        GradientDrawable studentBorder = new GradientDrawable();
        studentBorder.setCornerRadius(10);
        studentBorder.setColor(Color.rgb(235,235,235));

        // Each student's entry list holds [id, x, y]. Only the first entry matching the
        // student's id is used.
        for(int i = 0; i < GlobalVar.termList.size(); i++){

            // Effectively final copy of i, needed because the filter lambda cannot capture the
            // changing loop variable.
            int index = i;
            // saved seat positions of this student in the chosen chart
            List<List<String>> student;
            if(seatChartIndex == 1){
                // Scans every saved seat row once for each student, so the work grows with the
                // number of students times the number of seat rows.
                student = GlobalVar.classList.get(classIndex).chart1Seats.stream().filter(l -> l.get(0).equals(GlobalVar.termList.get(index).id)).collect(Collectors.toList());
            }
            else{
                student = GlobalVar.classList.get(classIndex).chart2Seats.stream().filter(l -> l.get(0).equals(GlobalVar.termList.get(index).id)).collect(Collectors.toList());
            }

            if(student.size() > 0){
                double xPos = Double.parseDouble(student.get(0).get(1));
                double yPos = Double.parseDouble(student.get(0).get(2));
                if(useFixedSize){
                    // Example with useFixedSize at density 2: a saved x of 300 gives 1366 - 150 -
                    // 300 = 916.
                    studentCoordinates[i][0] = 1366 - s_width - (int) xPos;
                    studentCoordinates[i][1] = 1366 - s_height - (int) yPos;
                }
                else{
                    studentCoordinates[i][0] = (int) (xPos);
                    studentCoordinates[i][1] = (int) (yPos);
                }
            }
            else{
                // A student with no saved seat is put at (30, 10) without mirroring, even when
                // useFixedSize is on, so all unplaced cards land on the same spot.
                studentCoordinates[i][0] = 30;
                studentCoordinates[i][1] = 10;
            }

            students_ll_seatLabel[i] = new LinearLayout(context);
            students_ll_seatLabel[i].setOrientation(LinearLayout.VERTICAL);
            students_ll_seatLabel[i].setGravity(Gravity.CENTER_HORIZONTAL);
            students_ll_seatLabel[i].setBackground(studentBorder);
            students_ll_seatLabel[i].setElevation(5);
            students_ll_seatLabel[i].setPadding(margin, topMargin, margin, topMargin);

            students_iv_pic[i] = new ImageView(context);
            students_fl_pic[i] = new FrameLayout(context);
            students_fl_pic[i].setBackgroundColor(Color.WHITE);
            students_ll_pic[i] = new LinearLayout(context);
            students_ll_pic[i].setGravity(Gravity.CENTER_HORIZONTAL);

            // The image sits in a FrameLayout inside a LinearLayout, so the picture row can be
            // centred as a unit and removed with a single visibility call when there is no photo.
            students_fl_pic[i].addView(students_iv_pic[i]);
            students_ll_pic[i].addView(students_fl_pic[i]);

            students_txt_name[i] = new TextView(context);
            // The 12 dp size uses COMPLEX_UNIT_DIP and so does not follow the user's font scale,
            // unlike the title and chair numbers, which use the default sp unit.
            students_txt_name[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            students_txt_name[i].setPadding(margin, -2, margin, -2);
            // Each text row is s_width wide and three margins tall, 150 by 30 pixels at density 2;
            // the negative vertical padding pulls the text up into that short row.
            students_txt_name[i].setLayoutParams(new LinearLayout.LayoutParams(
                    s_width,
                    margin * 3));
            students_txt_name[i].setTextColor(Color.rgb(30,30,30));
            // The card's two text rows show firstName and then lastName; displayName is not used
            // on the chart.
            students_txt_name[i].setText(GlobalVar.termList.get(i).firstName);
            students_txt_name[i].setGravity(Gravity.CENTER_HORIZONTAL);

            students_txt_details[i] = new TextView(context);
            students_txt_details[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            students_txt_details[i].setPadding(margin, -2, margin, -2);
            students_txt_details[i].setLayoutParams(new LinearLayout.LayoutParams(
                    s_width,
                    margin * 3));
            students_txt_details[i].setTextColor(Color.rgb(30,30,30));
            students_txt_details[i].setText(GlobalVar.termList.get(i).lastName);
            students_txt_details[i].setGravity(Gravity.CENTER_HORIZONTAL);


            // The photo is looked up by id under the app's external files directory. When
            // the file is absent, the card shows text only.
            File imgFile = new File(context.getExternalFilesDir(null) + "/Photos/" + GlobalVar.termList.get(i).id+".jpg");
            if(imgFile.exists()){
                students_txt_details[i].setPadding(margin, -2, margin, -2);
                students_txt_details[i].setLayoutParams(new LinearLayout.LayoutParams(
                        s_width,
                        margin * 3));
                students_ll_pic[i].setBackgroundColor(Color.rgb(235,235,235));
                students_fl_pic[i].setBackgroundColor(Color.rgb(235,235,235));

                // Decodes the full-size file first; extractThumbnail then scales and centre-crops
                // it to the p_width square, and the rounded drawable clips that square to a
                // circle.
                Bitmap bitmap = new BitmapDrawable(context.getResources(),imgFile.getPath()).getBitmap();
                Bitmap photoCropped = ThumbnailUtils.extractThumbnail(bitmap, p_width, p_height);
                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), photoCropped);
                rounded.setCircular(true);
                students_iv_pic[i].setImageDrawable(rounded);
            }
            else{
                // Without a photo the picture row takes no layout space. The name row grows to six
                // margins tall with three margins of top padding, which pushes the name down into
                // the space the picture would have used.
                students_ll_pic[i].setVisibility(View.GONE);
                students_txt_name[i].setPadding(margin, margin * 3, margin, -2);
                students_txt_name[i].setLayoutParams(new LinearLayout.LayoutParams(
                        s_width,
                        margin * 6));
            }

            // The order of these calls fixes the card's top-to-bottom order: picture, then first
            // name, then last name.
            students_ll_seatLabel[i].addView(students_ll_pic[i]);
            students_ll_seatLabel[i].addView(students_txt_name[i]);
            students_ll_seatLabel[i].addView(students_txt_details[i]);
        }

        // Bounds start inverted, with the minimum at 1366 and the maximum at 0, so the first
        // active student sets them. If no student is active and no chairs count, the width works
        // out to 0 - 1366 + 100 = -1266, which the 500 floor below replaces.
        int xMin = 1366;
        int yMin = 1366;
        int xMax = 0;
        int yMax = 0;

        for(int i = 0; i < GlobalVar.termList.size(); i++){
            // Only active students extend the bounds, and only they are drawn later, so an
            // inactive student's position never grows the image.
            if(GlobalVar.termList.get(i).status.equals("active")){
                if(studentCoordinates[i][0] < xMin){
                    xMin = studentCoordinates[i][0];
                }
                if(studentCoordinates[i][0] > xMax){
                    xMax = studentCoordinates[i][0];
                }
                if(studentCoordinates[i][1] < yMin){
                    yMin = studentCoordinates[i][1];
                }
                if(studentCoordinates[i][1] > yMax){
                    yMax = studentCoordinates[i][1];
                }
            }
        }

        // Chairs widen the bounds only under the same condition that later adds them to the
        // container.
        if(hideEmptyStudents && chairLayoutIndex != 0){
            for(int i = 0; i < numberOfChairs; i++){
                if(chairCoordinates[i][0] < xMin){
                    xMin = chairCoordinates[i][0];
                }
                if(chairCoordinates[i][0] > xMax){
                    xMax = chairCoordinates[i][0];
                }
                if(chairCoordinates[i][1] < yMin){
                    yMin = chairCoordinates[i][1];
                }
                if(chairCoordinates[i][1] > yMax){
                    yMax = chairCoordinates[i][1];
                }
            }
        }

        // The size is in coordinate units: the span plus 100 across and plus 130 down leaves room
        // for the last card, with a minimum of 500 each way. For example, x from 100 to 400 gives
        // 400, which is raised to 500.
        int myWidth = xMax - xMin + 100;
        int myHeight = yMax - yMin + 130;
        if(myWidth < 500){
            myWidth = 500;
        }
        if(myHeight < 500){
            myHeight = 500;
        }

        // Shifting the minimum back by 20 leaves a border on the left and top. At density 2 an
        // xMin of 100 becomes 80 and xMinScaled becomes 160, so a card at x 100 gets a leftMargin
        // of 200 - 160 = 40 pixels.
        xMin = xMin - 20;
        int xMinScaled = (int) (xMin * scaleFactor);
        yMin = yMin - 20;
        int yMinScaled = (int) (yMin * scaleFactor);

        LinearLayout.LayoutParams rlLayoutParams = new LinearLayout.LayoutParams(myWidth, myHeight);
        rl_container.setLayoutParams(rlLayoutParams);

        // Chairs are added first and student cards afterwards, and the cards also carry elevation
        // 5, so a card placed on a chair's spot paints over that chair.
        if(hideEmptyStudents && chairLayoutIndex != 0){
            for(int i = 0; i < numberOfChairs; i++){
                RelativeLayout.LayoutParams rlChairPosition = new RelativeLayout.LayoutParams(l_width,l_height);
                // Chairs and student cards go through the same scale and the same offset, so the
                // spacing between them keeps its proportions.
                rlChairPosition.leftMargin = (int) (chairCoordinates[i][0] * scaleFactor) - xMinScaled;
                rlChairPosition.topMargin = (int) (chairCoordinates[i][1] * scaleFactor) - yMinScaled;
                rl_container.addView(chairSeatLayouts[i], rlChairPosition);
            }
        }

        // Student cards are placed in either orientation, above the chairs and beside the
        // title.
        for(int i = 0; i < GlobalVar.termList.size(); i++){
            if(GlobalVar.termList.get(i).status.equals("active")){
                RelativeLayout.LayoutParams rlStudentPosition = new RelativeLayout.LayoutParams(s_width,s_height);
                rlStudentPosition.leftMargin = (int) (studentCoordinates[i][0] * scaleFactor) - xMinScaled;
                rlStudentPosition.topMargin = (int) (studentCoordinates[i][1] * scaleFactor) - yMinScaled;
                rl_container.addView(students_ll_seatLabel[i], rlStudentPosition);
            }
        }
        
        // The title is the class description, a localised label and the chart number, ending in "
        // 2" for the second chart. It is added last, so it paints above any card it overlaps.
        TextView txt_title = new TextView(context);
        txt_title.setTextSize(15);
        txt_title.setTextColor(Color.rgb(30,30,30));
        txt_title.setText(GlobalVar.classList.get(classIndex).description + " " + context.getString(R.string.header_seating_absolute_code_5) + " " + seatChartIndex);

        RelativeLayout.LayoutParams rlTitlePosition = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the title roughly by assuming it is 200 units wide: myWidth 500 at density 2
        // gives (500 - 200) * 2 / 2 = 300 pixels.
        rlTitlePosition.leftMargin = (int) ((myWidth - 200) * scaleFactor / 2);
        rlTitlePosition.topMargin = 0;

        rl_container.addView(txt_title, rlTitlePosition);



        // Measure and layout must run here because the container is never attached to a window.
        // Without them getWidth and getHeight stay 0, and createBitmap throws on a zero size.
        rl_container.measure(
                myWidth,
                myHeight
        );

        rl_container.layout(0, 0, rl_container.getMeasuredWidth(), rl_container.getMeasuredHeight());


        rl_container.setDrawingCacheEnabled(true);

        // The bitmap takes its size from the laid-out container, not from myWidth and myHeight
        // directly.
        int measuredHeight = rl_container.getHeight();
        int measuredWidth = rl_container.getWidth();

        Bitmap photoAttendanceChart = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(photoAttendanceChart);
        rl_container.layout(0, 0, measuredWidth, measuredHeight);
        // Draws the container and all its children onto the canvas, which fills the returned
        // bitmap.
        rl_container.draw(canvas1);
        rl_container.setDrawingCacheEnabled(false);
        rl_container.destroyDrawingCache();

        return photoAttendanceChart;
    }


    /**
     * Returns the day of the month as digits in the calendar named by dateDisplayFormat, which
     * defaults to western when unset. At most one branch matches because the four values differ,
     * and any other stored value returns an empty string. The western pattern "d" has no leading
     * zero, so the fifth day gives "5".
     */
    public String formatDayOfMonth(Context context, long dateMS){
        prefs = context.getSharedPreferences("UserDB", mode);
        String dateDisplayFormat = prefs.getString("dateDisplayFormat", "western");
        SimpleDateFormat format;
        Locale locale = Locale.getDefault();
        String out = "";
        format = new SimpleDateFormat("d", locale);
        Date d = new Date(dateMS);

        if (dateDisplayFormat.equals("western")) {
            out = format.format(d);
        }
        if (dateDisplayFormat.equals("persian")) {
            // The timestamp is reduced to a local year, month and day and rebuilt as a midnight
            // GregorianCalendar for PersianDate. Calendar.MONTH and the GregorianCalendar
            // constructor both count January as 0, so the month passes through unchanged.
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = cal.get(Calendar.MONTH);
            int mYear = cal.get(Calendar.YEAR);
            GregorianCalendar todayDate = new GregorianCalendar(mYear, mMonth, mDay);
            PersianDate pDate = new PersianDate(todayDate);
            out = Integer.toString(pDate.getDay());
        }

        if (dateDisplayFormat.equals("islamic")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            // LocalDate.of counts months 1 to 12 while Calendar.MONTH counts from 0, hence the +
            // 1: a March date reads 2 and is passed as 3.
            int mMonth = (cal.get(Calendar.MONTH)) + 1;
            int mYear = cal.get(Calendar.YEAR);
            LocalDate hDate = LocalDate.of(mYear, mMonth, mDay);
            HijrahDate hijra = HijrahDate.from(hDate);
            out = Integer.toString(hijra.get(ChronoField.DAY_OF_MONTH));
        }

        if (dateDisplayFormat.equals("hebrew")) {
            // The ICU HebrewCalendar is built straight from the Date in the default time zone, so
            // no Gregorian fields are extracted first.
            HebrewCalendar cal = new HebrewCalendar(d);
            out = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
        }
        return out;
    }

    /**
     * Returns a short weekday name: the locale pattern "EEE" for western, PersianDate's own name
     * for persian, and an entry from a comma-separated string resource for islamic and hebrew.
     * Unknown format values return an empty string.
     */
    public String formatWeekdayName(Context context, long dateMS){
        prefs = context.getSharedPreferences("UserDB", mode);
        String dateDisplayFormat = prefs.getString("dateDisplayFormat", "western");
        SimpleDateFormat format;
        Locale locale = Locale.getDefault();
        String out = "";
        format = new SimpleDateFormat("EEE", locale);
        Date d = new Date(dateMS);

        if (dateDisplayFormat.equals("western")) {
            out = format.format(d);
        }
        if (dateDisplayFormat.equals("persian")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = cal.get(Calendar.MONTH);
            int mYear = cal.get(Calendar.YEAR);
            GregorianCalendar todayDate = new GregorianCalendar(mYear, mMonth, mDay);
            PersianDate pDate = new PersianDate(todayDate);
            out = pDate.getWeekdayName();
        }

        if (dateDisplayFormat.equals("islamic")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = (cal.get(Calendar.MONTH)) + 1;
            int mYear = cal.get(Calendar.YEAR);
            LocalDate hDate = LocalDate.of(mYear, mMonth, mDay);
            HijrahDate hijra = HijrahDate.from(hDate);
            // ChronoField.DAY_OF_WEEK uses ISO numbering, Monday 1 to Sunday 7, so after the
            // subtraction weekdays_Islamic must list seven names starting with Monday; a Friday
            // gives 5 - 1 = 4.
            String[] arrays = context.getResources().getString(R.string.weekdays_Islamic).split(",");
            int dayOfWeek = hijra.get(ChronoField.DAY_OF_WEEK) - 1;
            out = arrays[dayOfWeek];
        }

        if (dateDisplayFormat.equals("hebrew")) {
            HebrewCalendar cal = new HebrewCalendar(d);
            // ICU's DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so weekdays_Hebrew must start
            // with Sunday; a Saturday gives 7 - 1 = 6. The two weekday resources therefore begin
            // on different days.
            String[] arrays = context.getResources().getString(R.string.weekdays_Hebrew).split(",");
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
            out = arrays[dayOfWeek];
        }
        return out;
    }

    /**
     * Returns the first reportList index whose points the score reaches, so the list order
     * decides which band wins. Returns reportList.size() when no band matches or the list is
     * empty. score is unboxed, so it must not be null.
     */
    public int indexForScore(Double score){
        for(int i = 0; i < GlobalVar.reportList.size(); i++){
            // Example with points 90, 80, 70 in that order: a score of 85 fails 90 and meets 80,
            // returning 1; a score of 50 meets none and returns 3.
            if(score >= GlobalVar.reportList.get(i).points){
                return i;
            }
        }
        return GlobalVar.reportList.size();
    }

    /**
     * Returns the month of the timestamp in the chosen calendar, or 0 for an unknown format. The
     * numbering base differs by branch: western gives Calendar.MONTH (January is 0), islamic gives
     * MONTH_OF_YEAR (the first month is 1), and hebrew gives ICU's MONTH field (Tishri is 0).
     * Persian returns PersianDate.getMonth, which formatMonthName treats as starting at 1.
     */
    public int getMonthNumber(Context context, long mDate) {
        prefs = context.getSharedPreferences("UserDB", mode);
        String dateDisplayFormat = prefs.getString("dateDisplayFormat", "western");

        int monthIndex = 0;
        Date date = new Date(mDate);

        if (dateDisplayFormat.equals("western")) {
            // A new GregorianCalendar uses the default time zone, so the month follows the
            // device's local date for the timestamp.
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(mDate);
            monthIndex = calendar.get(Calendar.MONTH);
        }
        if (dateDisplayFormat.equals("persian")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = cal.get(Calendar.MONTH);
            int mYear = cal.get(Calendar.YEAR);
            GregorianCalendar todayDate = new GregorianCalendar(mYear, mMonth, mDay);
            PersianDate pDate = new PersianDate(todayDate);
            monthIndex = pDate.getMonth();
        }

        if (dateDisplayFormat.equals("islamic")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = (cal.get(Calendar.MONTH)) + 1;
            int mYear = cal.get(Calendar.YEAR);
            LocalDate hDate = LocalDate.of(mYear, mMonth, mDay);
            HijrahDate hijra = HijrahDate.from(hDate);
            monthIndex = hijra.get(ChronoField.MONTH_OF_YEAR);
        }

        if (dateDisplayFormat.equals("hebrew")) {
            HebrewCalendar cal = new HebrewCalendar(date);
            monthIndex = cal.get(HebrewCalendar.MONTH);
        }
        return monthIndex;
    }

    /**
     * Returns a month name: the locale's "MMM" abbreviation for western, otherwise an entry from a
     * comma-separated string resource indexed by that calendar's month number. Unknown format
     * values return an empty string.
     */
    public String formatMonthName(Context context, long mDate) {
        String out = "";
        prefs = context.getSharedPreferences("UserDB", mode);
        String dateDisplayFormat = prefs.getString("dateDisplayFormat", "western");
        Locale locale = Locale.getDefault();
        SimpleDateFormat format;
        Date date = new Date(mDate);

        if (dateDisplayFormat.equals("western")) {
            format = new SimpleDateFormat("MMM", locale);
            out = format.format(date);
        }
        if (dateDisplayFormat.equals("persian")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = cal.get(Calendar.MONTH);
            int mYear = cal.get(Calendar.YEAR);
            GregorianCalendar todayDate = new GregorianCalendar(mYear, mMonth, mDay);
            PersianDate pDate = new PersianDate(todayDate);
            int monthIndex = pDate.getMonth();
            String[] arrays = context.getResources().getString(R.string.months_Persian).split(",");
            // PersianDate months are read as 1-based here, so the first month takes entry 0 and
            // months_Persian needs twelve names.
            out = arrays[monthIndex - 1];
        }

        if (dateDisplayFormat.equals("islamic")) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);
            int mMonth = (cal.get(Calendar.MONTH)) + 1;
            int mYear = cal.get(Calendar.YEAR);
            LocalDate hDate = LocalDate.of(mYear, mMonth, mDay);
            HijrahDate hijra = HijrahDate.from(hDate);
            String[] arrays = context.getResources().getString(R.string.months_Islamic).split(",");
            // MONTH_OF_YEAR for HijrahDate runs from 1 to 12, so subtracting one gives an index
            // from 0 to 11 into months_Islamic.
            out = arrays[hijra.get(ChronoField.MONTH_OF_YEAR) - 1];
        }

        if (dateDisplayFormat.equals("hebrew")) {
            HebrewCalendar cal = new HebrewCalendar(date);
            String[] arrays = context.getResources().getString(R.string.months_Hebrew).split(",");
            // ICU numbers Hebrew months from 0 and keeps a slot for the leap-year month, so the
            // value can reach 12. It is used with no offset, so months_Hebrew needs thirteen
            // entries in ICU month order.
            out = arrays[cal.get(HebrewCalendar.MONTH)];
        }
        return out;
    }

    /**
     * Rebuilds termList, attendanceList, seatingList and syncList from one snapshot. Each list is
     * replaced by a new one rather than cleared, so references taken earlier keep the old
     * contents. Date fields are multiplied by 1000, so a stored 1500.5 becomes 1500500.0. Entries
     * missing their required field (date, title or note) are skipped, and the attendance and
     * assignment lists end up sorted by ascending date.
     */
    public void loadFirebaseData(DataSnapshot snapshot){
        GlobalVar.getInstance();

        if(snapshot.hasChild("studentList")){
            DataSnapshot studentSnapshot = snapshot.child("studentList");
            loadStudents(studentSnapshot);
        }
        else{
            // With no studentList child the roster becomes empty instead of keeping the previous
            // one.
            globals.termList = new ArrayList<>();
        }

        globals.attendanceList = new ArrayList<>();
        if(snapshot.hasChild("attendanceList")){
            DataSnapshot attSnapshot = snapshot.child("attendanceList");
            if(attSnapshot.hasChildren()){
                for(DataSnapshot child : attSnapshot.getChildren()){
                    if(child.hasChild("date")){
                        String key = child.getKey();
                        // The value is read through toString and parsed, so a stored number and a
                        // numeric string both work; a non-numeric value throws
                        // NumberFormatException and stops the whole load.
                        double date = Double.valueOf(child.child("date").getValue().toString()) * 1000;
                        Category category = new Category(key, date);

                        if(child.hasChild("notes")){
                            category.notes = child.child("notes").getValue().toString();
                        }

                        if(child.hasChild("data")){
                            for(DataSnapshot data : child.child("data").getChildren()){
                                // Each data child becomes a two-item row [childKey, value], kept
                                // in the snapshot's child order.
                                String csv_key = data.getKey();
                                String csv_att = data.getValue().toString();
                                List<String> csv = new ArrayList<>();
                                csv.add(csv_key);
                                csv.add(csv_att);
                                category.entries.add(csv);
                            }
                        }

                        if(child.hasChild("comments")){
                            for(DataSnapshot comment : child.child("comments").getChildren()){
                                String csv_key = comment.getKey();
                                String csv_com = comment.getValue().toString();
                                List<String> csv = new ArrayList<>();
                                csv.add(csv_key);
                                csv.add(csv_com);
                                category.comments.add(csv);
                            }
                        }
                        globals.attendanceList.add(category);
                    }
                }
            }
        }
        // The sort runs even when nothing was loaded; List.sort is stable, so entries with equal
        // dates keep their loaded order.
        globals.attendanceList.sort(new Comparator<Category>() {
            @Override
            public int compare(Category category, Category t1) {
                return Double.compare(category.date, t1.date);
            }
        });

        globals.seatingList = new ArrayList<>();
        // Assignments are read from "assignmentList" into seatingList. Only children with a title
        // are kept; every other field is optional and keeps Order's own default when absent.
        if(snapshot.hasChild("assignmentList")){
            DataSnapshot seatSnapshot = snapshot.child("assignmentList");
            if(seatSnapshot.hasChildren()){
                for(DataSnapshot child : seatSnapshot.getChildren()){
                    if(child.hasChild("title")){
                        String key = child.getKey();
                        String cat = child.child("title").getValue().toString();
                        Order seating = new Order(key, cat);

                        if(child.hasChild("date")){
                            seating.date = Double.valueOf(child.child("date").getValue().toString()) * 1000;
                        }

                        if(child.hasChild("details")){
                            seating.details = child.child("details").getValue().toString();
                        }

                        if(child.hasChild("category")){
                            seating.category = child.child("category").getValue().toString();
                        }

                        if(child.hasChild("maxPoints")){
                            // maxPoints goes through the same toString-and-parse step, so a stored
                            // 10 and a stored "10" both become 10.0.
                            seating.maxPoints = Double.valueOf(child.child("maxPoints").getValue().toString());
                        }

                        if(child.hasChild("classroomId")){
                            seating.classroomId = child.child("classroomId").getValue().toString();
                        }

                        if(child.hasChild("classroomByApp")){
                            // Boolean.valueOf returns true only for the text "true", ignoring
                            // case; any other value becomes false without an error.
                            seating.classroomByApp = Boolean.valueOf(child.child("classroomByApp").getValue().toString());
                        }

                        if(child.hasChild("data")){
                            for(DataSnapshot data : child.child("data").getChildren()){
                                String csv_key = data.getKey();
                                String csv_grad = data.getValue().toString();
                                List<String> csv = new ArrayList<>();
                                csv.add(csv_key);
                                csv.add(csv_grad);
                                seating.data.add(csv);
                            }
                        }

                        if(child.hasChild("comments")){
                            for(DataSnapshot comment : child.child("comments").getChildren()){
                                String csv_key = comment.getKey();
                                String csv_com = comment.getValue().toString();
                                List<String> csv = new ArrayList<>();
                                csv.add(csv_key);
                                csv.add(csv_com);
                                seating.comments.add(csv);
                            }
                        }

                        globals.seatingList.add(seating);
                    }
                }
            }
        }
        // Same ascending date order as the attendance list.
        globals.seatingList.sort(new Comparator<Order>() {
            @Override
            public int compare(Order assignment, Order t1) {
                return Double.compare(assignment.date, t1.date);
            }
        });

        // Each studentNotes child becomes one Brand named by its key, even when none of its notes
        // qualify, so such a key still appears with an empty notes list.
        globals.syncList = new ArrayList<>();
        if(snapshot.hasChild("studentNotes")) {
            DataSnapshot syncSnapshot = snapshot.child("studentNotes");
            if (syncSnapshot.hasChildren()) {
                for (DataSnapshot date : syncSnapshot.getChildren()) {
                    Brand sync = new Brand(date.getKey());

                    for(DataSnapshot note : date.getChildren()){
                        // Only children with a "note" field become rows. Each row is [noteKey,
                        // date, note, type].
                        if(note.hasChild("note")){
                            String photoKey = note.getKey();
                            List<String> csv = new ArrayList<>();
                            // Only "note" is checked above, but "date" is also converted with
                            // toString, so each kept note must carry a date as well; a missing
                            // type becomes an empty string.
                            Object mDate = note.child("date").getValue();
                            Object mNote = note.child("note").getValue();
                            Object mType = note.child("type").getValue();

                            csv.add(photoKey);
                            csv.add(mDate.toString());
                            csv.add(mNote.toString());

                            if(mType != null) {
                                csv.add(mType.toString());
                            }
                            else{
                                csv.add("");
                            }
                            // The sort below compares these date strings as text, so "900" sorts
                            // after "1000"; numeric strings of equal length still sort
                            // numerically.
                            sync.notes.add(csv);
                        }
                    }
                    // order the notes by their date entry
                    sync.notes.sort(Comparator.comparing(l -> l.get(1)));
                    globals.syncList.add(sync);
                }
            }
        }
    }

    /**
     * Rebuilds termList from a map of student key to status code, copying each student's details
     * from gradeList, which must already be loaded. A key is added only when exactly one gradeList
     * record has that id, so zero or duplicate matches drop it without notice. Status "a" becomes
     * "active" and every other value becomes "inactive", which decides whether renderSeatingBitmap
     * draws the card.
     */
    public void loadStudents(DataSnapshot studentSnapshot){
        globals.termList = new ArrayList<>();

        if(studentSnapshot.hasChildren()){
            for(DataSnapshot child : studentSnapshot.getChildren()){
                String key = child.getKey();
                // The child value is read with toString, so a stored boolean or number is compared
                // as its text.
                String stat = child.getValue().toString();

                // Linear search over gradeList for each key, so the cost grows with the roster
                // size times the size of gradeList.
                List<CustomerRecord> student = globals.gradeList.stream().filter(s -> s.id.equals(key)).collect(Collectors.toList());
                if(student.size() == 1){
                    OrderDetails a = new OrderDetails(key, student.get(0).firstName, student.get(0).lastName, student.get(0).studentId);
                    a.preferredName = student.get(0).preferredName;

                    // displayName prefers a non-empty preferredName and falls back to firstName.
                    // preferredName is compared with equals, so a null preferredName throws here.
                    if(!a.preferredName.equals("")){
                        a.displayName = a.preferredName;
                    }
                    else{
                        a.displayName = a.firstName;
                    }

                    a.classroomId = student.get(0).classroomId;
                    a.phonetic = student.get(0).phonetic;
                    a.pronunciation = student.get(0).pronunciation;
                    a.phone = student.get(0).phone;
                    a.email = student.get(0).email;
                    a.address = student.get(0).address;
                    a.sdob = student.get(0).sdob;
                    a.gender = student.get(0).gender;
                    a.advisor = student.get(0).advisor;
                    a.custom1 = student.get(0).custom1;
                    a.custom2 = student.get(0).custom2;

                    a.parent1Name = student.get(0).parent1Name;
                    a.parent1Phone1 = student.get(0).parent1Phone1;
                    a.parent1Phone2 = student.get(0).parent1Phone2;
                    a.parent1Email = student.get(0).parent1Email;
                    a.parent1Contact = student.get(0).parent1Contact;
                    a.parent2Name = student.get(0).parent2Name;
                    a.parent2Phone1 = student.get(0).parent2Phone1;
                    a.parent2Phone2 = student.get(0).parent2Phone2;
                    a.parent2Email = student.get(0).parent2Email;
                    a.parent2Contact = student.get(0).parent2Contact;

                    if(stat.equals("a")){
                        a.status = "active";
                    }
                    else{
                        a.status = "inactive";
                    }
                    // Students are appended in the snapshot's child order, which is the order that
                    // index i follows in the seating arrays.
                    globals.termList.add(a);
                }
            }
        }
    }



}
