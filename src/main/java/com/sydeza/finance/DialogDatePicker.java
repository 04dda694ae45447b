/*
 * Shows the platform date picker preset to the day held in the fragment arguments and hands the
 * picked day to a listener. newInstance stores the instant as milliseconds. onCreateDialog loads
 * it into one GMT calendar, which seeds the picker and is then changed in place by the picker's
 * callback.
 */
package com.sydeza.finance;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Picks a day and returns it as a Date that keeps the time of day of the given date. Like
 * DialogTimePicker, it reads and writes the date in GMT+00.
 */
public class DialogDatePicker extends AppCompatDialogFragment {

    /**
     * Set by the host through setOnDateSetListener; a plain field, not part of the arguments.
     */
    private OnDateSetListener mListener;

    static DialogDatePicker newInstance(Date date) {
        DialogDatePicker fragment = new DialogDatePicker();
        Bundle args = new Bundle();
        args.putLong("Date", date.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps mListener across configuration changes, because only the date survives in the
        // arguments.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same calendar is captured by the callback, so the reported Date starts from the
        // original instant and only its day fields change.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        calendar.setTimeInMillis(getArguments().getLong("Date"));
        return new DatePickerDialog(getActivity(), (view, year, month, dayOfMonth) -> {
            // set() leaves the hour, minute, second and millisecond of the given date as they are.
            calendar.set(year, month, dayOfMonth);
            // With no listener set, the picked day is dropped.
            if (mListener != null) {
                mListener.onDateSet(calendar.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        mListener = listener;
    }

    public interface OnDateSetListener {
        void onDateSet(Date date);
    }
}
