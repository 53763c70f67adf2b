/*
 * Shows a date picker seeded from a caller's Calendar and passes the confirmed date to a
 * TeacherAidePro.DateSelectListener through onDateSelect. newInstance stores that listener and the
 * starting date in static fields, and onCreateDialog builds the dialog from them, so newInstance
 * must be called before the fragment is shown. The date callback writes the pick back into the
 * same static fields and then forwards it. Only one caller's listener is held at a time.
 */
package com.apps.ips.teacheraidepro4;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    public static Context context;
    public static TeacherAidePro.DateSelectListener listener;
    /**
     * Starting date for the dialog. Month is zero-based, as from Calendar.MONTH, so January is 0.
     */
    public static int year, month, day;

    /**
     * Copies the pick into the static fields first, then calls onDateSelect with the same values,
     * including the zero-based month.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener=new DatePickerDialog.OnDateSetListener(){

        @Override
        public void onDateSet(DatePicker view, int yr, int month_num, int day_num) {
            year = yr;
            month = month_num;
            day = day_num;
            listener.onDateSelect(year, month, day);
        }

    };

    public static DatePickerFragment newInstance(Context refActivity, TeacherAidePro.DateSelectListener refListener, Calendar calendar) {
        DatePickerFragment fragment = new DatePickerFragment();
        // Lets a back press or an outside tap close the picker without calling the listener.
        fragment.setCancelable(true);
        context = refActivity;
        listener =refListener;
        // The date is taken from the Calendar at this moment only; the dialog does not keep the
        // Calendar itself.
        year=calendar.get(Calendar.YEAR);
        month=calendar.get(Calendar.MONTH);
        day=calendar.get(Calendar.DAY_OF_MONTH);

        Bundle args = new Bundle();
        args.putString("title", "Select date");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker restored with a rebuilt screen would report to the static listener of the gone
        // screen, or to none after a process restart, so it closes and the next tap opens a new one.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the static date set by newInstance or by the last confirmed pick.
        DatePickerDialog dialog=new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
        return dialog;
    }
}
