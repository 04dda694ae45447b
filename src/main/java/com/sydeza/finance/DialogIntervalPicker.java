/*
 * Builds an alert dialog around two date pickers inflated from a layout and presets them from the
 * begin and end instants in the arguments. On the positive button it reads both pickers back and
 * passes them, in order, to the listener. setDate and getDate are the only conversions between
 * instants and picker fields. Both go through a GMT calendar, so the device zone never shifts the
 * shown day.
 */
package com.sydeza.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Picks a custom interval: a begin and an end day, each on its own date picker. Dates are wall-clock
 * days stored as UTC, so both pickers read and write them through a GMT calendar.
 */
public class DialogIntervalPicker extends AppCompatDialogFragment {

    /**
     * Kept as fields so the positive-button callback can read what the user set after the dialog
     * was built.
     */
    private DatePicker mBeginPicker;
    private DatePicker mEndPicker;

    private OnSetIntervalListener mListener;

    static DialogIntervalPicker newInstance(Date begin, Date end) {
        DialogIntervalPicker fragment = new DialogIntervalPicker();
        Bundle args = new Bundle();
        args.putLong("Begin", begin.getTime());
        args.putLong("End", end.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the listener, a plain field, across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View dialogView = View.inflate(getContext(), R.layout.dialog_interval_picker, null);
        mBeginPicker = dialogView.findViewById(R.id.date_begin);
        mEndPicker = dialogView.findViewById(R.id.date_end);
        // The arguments hold milliseconds; setDate keeps only the GMT calendar day and drops the
        // time of day.
        setDate(mBeginPicker, getArguments().getLong("Begin"));
        setDate(mEndPicker, getArguments().getLong("End"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.loc_1025);
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Date begin = getDate(mBeginPicker);
                Date end = getDate(mEndPicker);
                // An end picked before the begin is taken as the same interval the other way round.
                if (end.before(begin)) {
                    // Example: a begin on the 10th and an end on the 2nd of a month reach the
                    // listener as the 2nd and the 10th; equal days are not swapped, since before()
                    // is false for them.
                    Date swap = begin;
                    begin = end;
                    end = swap;
                }
                // Without a listener the choice is dropped, though the dialog still closes.
                if (mListener != null)
                    mListener.OnSetInterval(begin, end);
            }
        });
        // A null click listener makes the negative button only dismiss the dialog.
        builder.setNegativeButton(R.string.loc_2, null);
        return builder.create();
    }

    private static void setDate(DatePicker picker, long time) {
        // Example: an instant of one day plus 23 hours after the epoch is the second day of the
        // month in GMT, and the picker shows that day whatever the device zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        calendar.setTimeInMillis(time);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    private static Date getDate(DatePicker picker) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
        // clear() zeroes every field first, so the result is midnight GMT of the picked day;
        // without it the current time from getInstance would stay in the returned Date.
        calendar.clear();
        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return calendar.getTime();
    }

    public void setOnSetIntervalListener(OnSetIntervalListener listener) {
        mListener = listener;
    }

    public interface OnSetIntervalListener {
        void OnSetInterval(Date dateBegin, Date dateEnd);
    }
}
