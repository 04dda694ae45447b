/*
 * Shows a dialog for choosing a date range, starting from a begin and end date given to
 * newInstance or restored from saved state. Tapping a date field opens DialogDatePicker, and its
 * result is passed to onDateSelected with tag 0 for the begin date or 1 for the end date. The
 * preset buttons compute a day, week, month, quarter, year or whole-history range, report it at
 * once through onSetInterval and close the dialog. OK reports whatever range is currently shown.
 * The host activity must implement DialogIntervalListener and receives this dialog through
 * linkIntervalDialog when it attaches.
 */
package com.sydeza.finance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import androidx.fragment.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DialogInterval extends DialogFragment implements View.OnClickListener {
    public interface DialogIntervalListener {
        void onSetInterval(Date begin, Date end);

        void linkIntervalDialog(DialogInterval dlg);
    }

    private Date mBeginDate, mEndDate;
    private DialogIntervalListener Listener;
    private EditText BeginDateText, EndDateText;

    /**
     * Both dates must be non-null, since they are stored as epoch milliseconds.
     */
    static DialogInterval newInstance(Date _begin, Date _end) {
        DialogInterval dlg = new DialogInterval();

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putLong("Begin", _begin.getTime());
        args.putLong("End", _end.getTime());
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // if it is first creation, get start interval from arguments
        if (savedInstanceState == null) {
            // On first creation the range comes from the arguments; afterwards it comes from the
            // state saved in onSaveInstanceState.
            mBeginDate = new Date(getArguments().getLong("Begin"));
            mEndDate = new Date(getArguments().getLong("End"));
        } else {
            mBeginDate = new Date(savedInstanceState.getLong("Begin"));
            mEndDate = new Date(savedInstanceState.getLong("End"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DialogIntervalListener) {
            Listener = (DialogIntervalListener) activity;
            // Hands the host a reference to this dialog, so the host can reach it, for example
            // through onDateSelected.
            Listener.linkIntervalDialog(this);
        } else {
            throw new ClassCastException(activity.toString() + " must implemenet DialogInterval.DialogIntervalListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("Begin", mBeginDate.getTime());
        outState.putLong("End", mEndDate.getTime());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_interval, null);
        BeginDateText = v.findViewById(R.id.beginDate);
        EndDateText = v.findViewById(R.id.endDate);
        BeginDateText.setOnClickListener(this);
        EndDateText.setOnClickListener(this);

        v.findViewById(R.id.buttonDay).setOnClickListener(this);
        v.findViewById(R.id.buttonWeek).setOnClickListener(this);
        v.findViewById(R.id.buttonMonth).setOnClickListener(this);
        v.findViewById(R.id.buttonQuarter).setOnClickListener(this);
        v.findViewById(R.id.buttonYear).setOnClickListener(this);
        v.findViewById(R.id.buttonAll).setOnClickListener(this);

        displayData();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(getResources().getString(R.string.loc_26001));
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener()    {
            public void onClick(DialogInterface dialog, int id)    {
                // The OK path checks for a host listener, while the preset buttons call it
                // directly through onDoneButtonClick.
                if(Listener != null) {
                    Listener.onSetInterval(mBeginDate, mEndDate);
                }
            }
        });
        builder.setNegativeButton(R.string.loc_2, null);
        return builder.create();
    }

    /**
     * Tag 0 updates the begin date and any other tag updates the end date; only the matching text
     * field is refreshed.
     */
    public void onDateSelected(Date _date, int _tag) {
        if (_tag == 0) {
            mBeginDate = _date;
            BeginDateText.setText(DataBase.FormatDate(mBeginDate));
        } else {
            mEndDate = _date;
            EndDateText.setText(DataBase.FormatDate(mEndDate));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.beginDate: {
                DialogDatePicker dateDialog = DialogDatePicker.newInstance(mBeginDate);
                // Each picker callback carries its own tag, so both pickers can share the
                // "datePicker" fragment tag.
                dateDialog.setOnDateSetListener(date -> onDateSelected(date, 0));
                dateDialog.show(getFragmentManager(), "datePicker");
            }
            break;
            case R.id.endDate: {
                DialogDatePicker dateDialog = DialogDatePicker.newInstance(mEndDate);
                dateDialog.setOnDateSetListener(date -> onDateSelected(date, 1));
                dateDialog.show(getFragmentManager(), "datePicker");
            }
            break;
            case R.id.buttonDay:
                // The single-day preset uses the database's notion of today as both ends.
                mBeginDate = DataBase.CurrentDate();
                mEndDate = DataBase.CurrentDate();
                onDoneButtonClick();
                break;
            case R.id.buttonWeek: {
                // The preset calendars use GMT and keep the current time of day, so the begin and
                // end dates carry that time rather than midnight.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                c.set(Calendar.DAY_OF_WEEK, Calendar.getInstance().getFirstDayOfWeek());
                // Setting the first weekday can move forward past today; in that case the calendar
                // steps back a week, so the range always contains today.
                if (c.after(Calendar.getInstance(TimeZone.getTimeZone("GMT+00")))) {
                    c.add(Calendar.DATE, -7);
                }
                mBeginDate = c.getTime();
                // The end of the week is six days after its first day, which makes an inclusive
                // seven-day span.
                c.add(Calendar.DATE, 6);
                mEndDate = c.getTime();
                onDoneButtonClick();
            }
            break;
            case R.id.buttonMonth: {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                // The month runs from day 1 to the month's actual last day, for example the 28th
                // or 29th in February.
                c.set(Calendar.DAY_OF_MONTH, 1);
                mBeginDate = c.getTime();
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                mEndDate = c.getTime();
                onDoneButtonClick();
            }
            break;
            case R.id.buttonQuarter: {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                // Rounds the month down to the start of its quarter; May, which is month 4
                // counting from 0, becomes 3 (April), so the range is 1 April to 30 June.
                c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
                c.set(Calendar.DAY_OF_MONTH, 1);
                mBeginDate = c.getTime();
                // Months are added while the day is still 1, so no month overflows before the last
                // day is set.
                c.add(Calendar.MONTH, 2);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                mEndDate = c.getTime();
                onDoneButtonClick();
            }
            break;
            case R.id.buttonYear: {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));
                // January 1 plus 11 months gives December, whose last day is the 31st.
                c.set(Calendar.MONTH, Calendar.JANUARY);
                c.set(Calendar.DAY_OF_MONTH, 1);
                mBeginDate = c.getTime();
                c.add(Calendar.MONTH, 11);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                mEndDate = c.getTime();
                onDoneButtonClick();
            }
            break;
            case R.id.buttonAll: {
                // The all-time range starts at the date of the first database entry and ends
                // today.
                mBeginDate = DataBase.FirstEntryDate();
                mEndDate = DataBase.CurrentDate();
                onDoneButtonClick();
            }
            break;
        }
    }

    /**
     * Reports the range and closes the dialog, so preset buttons need no OK press.
     */
    private void onDoneButtonClick() {
        Listener.onSetInterval(mBeginDate, mEndDate);
        getDialog().dismiss();
    }

    private void displayData() {
        BeginDateText.setText(DataBase.FormatDate(mBeginDate));
        EndDateText.setText(DataBase.FormatDate(mEndDate));
    }
}
