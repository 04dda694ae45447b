/*
 * Shows a dialog where the user picks a start date, and on confirm stores that date as epoch
 * milliseconds under "SMSLastDate" in the database preferences, then starts an SMS parsing task.
 * The chosen date lives in mDate. It survives recreation through onSaveInstanceState and the
 * restore branch in onCreateDialog. A nested date picker updates it, and its callback also
 * refreshes the label.
 */
package com.sydeza.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.SmsBroadcastReceiver;

import java.util.Date;

public class DialogParseSMS extends AppCompatDialogFragment {

    Date mDate;
    TextView mDateText;

    static DialogParseSMS newInstance() {
        DialogParseSMS fragment = new DialogParseSMS();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View dialogView = View.inflate(getContext(), R.layout.dialog_parse_sms, null);


        // On first creation the dialog starts from DataBase.CurrentDate(). After recreation the
        // saved millisecond value is restored, so a date picked earlier is not lost.
        if (savedInstanceState == null) {
            mDate = DataBase.CurrentDate();
        } else {
            mDate = new Date(savedInstanceState.getLong("mDate"));
        }

        mDateText = dialogView.findViewById(R.id.begin_date);
        mDateText.setText(DataBase.FormatDate(mDate));
        mDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the currently chosen date, not on today.
                DialogDatePicker dialog = DialogDatePicker.newInstance(mDate);
                dialog.setOnDateSetListener(new DialogDatePicker.OnDateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        // The callback updates both the field and the label, so the value stored
                        // on confirm always matches what is shown.
                        mDate = date;
                        mDateText.setText(DataBase.FormatDate(mDate));
                    }
                });
                dialog.show(getFragmentManager(), "datePicker");
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(getResources().getString(R.string.loc_76));
        builder.setNegativeButton(R.string.loc_2, null);
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The date is written before the parse task is created, and the task is given the
                // context, null and true.
                DataBase.Preferences.edit().putLong("SMSLastDate", mDate.getTime()).apply();
                new SmsBroadcastReceiver.ParseSMSTask(getContext(), null, true).execute();
            }
        });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Paired with the restore in onCreateDialog. The "mDate" key must match on both sides, or
        // recreation would read 0 and show the epoch start.
        savedInstanceState.putLong("mDate", mDate.getTime());
    }
}
