/*
 * Shows the current date interval held in DataBase on a button and lets the user step it back or
 * forward, or pick a new span from a popup menu. Every change goes through notifyIntervalChanged,
 * which redraws the button label and then calls onIntervalChanged on the listener. The listener is
 * the host activity if it implements FragmentIntervalListener, otherwise the target fragment. The
 * fragment keeps no interval state of its own, so update can be called from outside to refresh the
 * label after DataBase changes.
 */
package com.sydeza.finance;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import com.sydeza.finance.database.DataBase;

import java.util.Date;

public class FragmentInterval extends Fragment implements View.OnClickListener {
    private Button mIntervalButton;
    private FragmentIntervalListener mListener;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment is retained across configuration changes, but onCreateView still rebuilds
        // the label from DataBase each time the view is created.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_interval, container, false);
        mIntervalButton = v.findViewById(R.id.button_interval);
        // The label is filled from the interval already in DataBase before any button can be
        // pressed.
        update();
        mIntervalButton.setOnClickListener(this);
        v.findViewById(R.id.button_back).setOnClickListener(this);
        v.findViewById(R.id.button_forward).setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity takes precedence over the target fragment. If neither implements the
        // interface, attaching fails with ClassCastException.
        if (context instanceof FragmentIntervalListener)
            mListener = (FragmentIntervalListener) context;
        else if (getTargetFragment() instanceof FragmentIntervalListener)
            mListener = (FragmentIntervalListener) getTargetFragment();
        else
            throw new ClassCastException(context.toString() + " must implemenet FragmentInterval.FragmentIntervalListener");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a callback arriving after detach, such as from the interval dialog,
        // skips the listener; notifyIntervalChanged checks for null.
        mListener = null;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.button_back:
                // The interval state lives in DataBase, not in this fragment. notifyIntervalChanged redraws
                // the label and tells the listener.
                DataBase.IntervalPrevious();
                notifyIntervalChanged();
                break;
            case R.id.button_forward:
                DataBase.IntervalNext();
                notifyIntervalChanged();
                break;
            case R.id.button_interval: {
                // Item ids 0 to 6 pick day, week, month, quarter, year, the span from
                // DataBase.FirstEntryDate() to DataBase.CurrentDate(), and a custom range. Ids 0
                // to 5 take effect at once.
                PopupMenu popupMenu = new PopupMenu(getContext(), view);
                popupMenu.getMenu().add(0, 0, 0, getResources().getString(R.string.loc_21012));
                popupMenu.getMenu().add(0, 1, 1, getResources().getString(R.string.loc_21011));
                popupMenu.getMenu().add(0, 2, 2, getResources().getString(R.string.loc_21013));
                popupMenu.getMenu().add(0, 3, 3, getResources().getString(R.string.loc_21014));
                popupMenu.getMenu().add(0, 4, 4, getResources().getString(R.string.loc_21015));
                popupMenu.getMenu().add(0, 5, 5, getResources().getString(R.string.loc_18024));
                popupMenu.getMenu().add(0, 6, 6, getResources().getString(R.string.loc_1025));
                popupMenu.setOnMenuItemClickListener(
                        new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case 0:
                                        DataBase.IntervalSetDay();
                                        break;
                                    case 1:
                                        DataBase.IntervalSetWeek();
                                        break;
                                    case 2:
                                        DataBase.IntervalSetMonth();
                                        break;
                                    case 3:
                                        DataBase.IntervalSetQuarter();
                                        break;
                                    case 4:
                                        DataBase.IntervalSetYear();
                                        break;
                                    case 5:
                                        DataBase.IntervalSet(DataBase.FirstEntryDate(), DataBase.CurrentDate());
                                        break;
                                    case 6:
                                        // The custom interval is chosen asynchronously. The
                                        // callback applies it and calls notifyIntervalChanged itself once
                                        // the dialog returns.
                                        DialogIntervalPicker dialogIntervalPicker = DialogIntervalPicker.newInstance(DataBase.IntervalBegin(), DataBase.IntervalEnd());
                                        dialogIntervalPicker.setOnSetIntervalListener(new DialogIntervalPicker.OnSetIntervalListener() {
                                            @Override
                                            public void OnSetInterval(Date dateBegin, Date dateEnd) {
                                                DataBase.IntervalSet(dateBegin, dateEnd);
                                                notifyIntervalChanged();
                                            }
                                        });
                                        dialogIntervalPicker.show(FragmentInterval.this.getFragmentManager(), "dialog_interval");
                                        break;
                                }
                                // Id 6 is excluded because the interval has not changed yet when
                                // the dialog opens.
                                if(menuItem.getItemId()!=6)
                                    notifyIntervalChanged();
                                return true;
                            }
                        }
                );
                popupMenu.show();
                break;
            }
        }

    }

    /**
     * The label is updated first, so the button already shows the new interval when the listener
     * runs.
     */
    private void notifyIntervalChanged() {
        update();
        if (mListener != null) {
            mListener.onIntervalChanged();
        }
    }

    /**
     * Formats the DataBase begin and end dates and appends a down-arrow marker. It needs
     * onCreateView to have run, since it writes to mIntervalButton, and an attached activity for
     * formatting.
     */
    public void update() {
        mIntervalButton.setText(DataBase.FormatInterval(getActivity(), DataBase.IntervalBegin(), DataBase.IntervalEnd()) + " ▾");
    }

    /**
     * Implemented by the host activity or the target fragment to react after each interval change.
     * The callback has no arguments, so the new interval has to be read from DataBase.
     */
    public interface FragmentIntervalListener {
        void onIntervalChanged();
    }
}
