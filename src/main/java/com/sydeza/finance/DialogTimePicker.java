/*
 * Lets the user change the hour and minute of a given date while keeping its year, month and day,
 * all read in the GMT+00 zone. newInstance splits the date into fields in the arguments. onCreate
 * reads them back, taking hour and minute from saved state after recreation. onCreateDialog opens
 * a 24-hour TimePickerDialog, and onTimeSet rebuilds a Date and passes it to the listener, if one
 * is set.
 */
package com.sydeza.finance;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DialogTimePicker extends AppCompatDialogFragment implements TimePickerDialog.OnTimeSetListener {

    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;

    private OnTimeSetListener mListener;

    static DialogTimePicker newInstance(Date date) {
        DialogTimePicker fragment = new DialogTimePicker();
        // Fields are taken in GMT+00, the same zone onTimeSet rebuilds in, so the calendar day
        // stays the same whatever the device zone. For example, 23:30 GMT keeps its GMT day even
        // on a device at UTC+3, where the local time is 02:30 the next day.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        calendar.setTime(date);
        Bundle args = new Bundle();
        args.putInt("Year", calendar.get(Calendar.YEAR));
        args.putInt("Month", calendar.get(Calendar.MONTH));
        args.putInt("Day", calendar.get(Calendar.DAY_OF_MONTH));
        args.putInt("Hour", calendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("Minute", calendar.get(Calendar.MINUTE));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mYear = getArguments().getInt("Year");
        mMonth = getArguments().getInt("Month");
        mDay = getArguments().getInt("Day");
        // Only hour and minute are saved in state. The date parts always come from the arguments,
        // because the picker cannot change them.
        if (savedInstanceState == null) {
            mHour = getArguments().getInt("Hour");
            mMinute = getArguments().getInt("Minute");
        } else {
            mHour = savedInstanceState.getInt("Hour");
            mMinute = savedInstanceState.getInt("Minute");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Hour", mHour);
        outState.putInt("Minute", mMinute);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The final true selects 24-hour mode, so hours run from 0 to 23.
        return new TimePickerDialog(getActivity(), this, mHour, mMinute, true);
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        mListener = listener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        // This set call leaves seconds and milliseconds as getInstance filled them, that is, from
        // the current time, so the result carries the current second and millisecond.
        calendar.set(mYear, mMonth, mDay, hourOfDay, minute);
        if (mListener != null) {
            mListener.onTimeSet(calendar.getTime());
        }
    }

    public interface OnTimeSetListener {
        void onTimeSet(Date date);
    }
}
