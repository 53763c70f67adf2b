/*
 * Shows a date picker for a progress report and forwards the confirmed date to a
 * ProgressReport.ProgressDateListener. newInstance keeps the listener and the Calendar's year,
 * month and day in static fields. onCreateDialog builds the dialog from them and checks the saved
 * darkMode flag. When the user confirms, the callback stores the pick in the same fields before
 * calling the listener. Only the most recent caller's listener is kept.
 */
package com.apps.ips.teacheraidepro4;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class ProgressDatePickerFragment extends DialogFragment {
    // Vars
    public static Context context;
    public static ProgressReport.ProgressDateListener listener;
    /**
     * Start date for the dialog, with month counted from 0 as in Calendar.
     */
    public static int year, month, day;
    public SharedPreferences preferences;
    /**
     * Passed as the getSharedPreferences mode; 0 equals Context.MODE_PRIVATE.
     */
    public int privateMode=0;

    /**
     * Overwrites the static date with the pick and then calls onDateSet, so the fields always hold
     * the last confirmed choice.
     */
    public DatePickerDialog.OnDateSetListener dateSetListener=new DatePickerDialog.OnDateSetListener(){

        @Override
        public void onDateSet(DatePicker view, int year_num, int month_num, int day_num) {
            year = year_num;
            month = month_num;
            day = day_num;
            listener.onDateSet(year, month, day);
        }

    };

    public static ProgressDatePickerFragment newInstance(Context refActivity, ProgressReport.ProgressDateListener refListener, Calendar calendar) {
        ProgressDatePickerFragment fragment = new ProgressDatePickerFragment();
        context = refActivity;
        listener =refListener;
        year=calendar.get(Calendar.YEAR);
        month=calendar.get(Calendar.MONTH);
        day=calendar.get(Calendar.DAY_OF_MONTH);

        // Unlike the other pickers, no title is put into the arguments bundle.
        Bundle args = new Bundle();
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

        // Get saved user theme settings
        preferences=getActivity().getSharedPreferences("UserDB", privateMode);
        // Missing key counts as false, which leaves the window background unchanged.
        boolean themeDark=preferences.getBoolean("darkMode", false);

        DatePickerDialog dialog=new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
        dialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);
        // In dark mode the dialog window's background becomes transparent.
        if (themeDark)
        {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

}
