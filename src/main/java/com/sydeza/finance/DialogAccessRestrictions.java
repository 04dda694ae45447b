/*
 * Shows two checkboxes and an owner spinner filled from the arguments that newInstance sets, and
 * on OK passes the checked states and the chosen user's id to the listener. The spinner adapter
 * and the users list are filled in the same order, so a spinner position indexes users directly.
 * The administrator is put first when the list lacks it. The instance is retained across
 * configuration changes, so a listener set by the caller stays on it.
 */
package com.sydeza.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.database.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the read-only and hidden flags of an entry and picks its owner among the users. The
 * result goes to the listener on OK; nothing is written to the database here.
 */
public class DialogAccessRestrictions extends AppCompatDialogFragment {

    /**
     * May be null; OK then closes the dialog without reporting anything.
     */
    private OnAccessRestrictionsSetListener mListener;

    static DialogAccessRestrictions newInstance(boolean readOnly, boolean hidden, long ownerID) {
        DialogAccessRestrictions fragment = new DialogAccessRestrictions();
        Bundle args = new Bundle();
        args.putBoolean("ReadOnly", readOnly);
        args.putBoolean("Hidden", hidden);
        args.putLong("OwnerID", ownerID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListener across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressLint("InflateParams")
        View dialogView = View.inflate(getContext(), R.layout.dialog_access_restrictions, null);
        CheckBox readOnly = dialogView.findViewById(R.id.read_only);
        CheckBox hidden = dialogView.findViewById(R.id.hidden);
        Spinner owner = dialogView.findViewById(R.id.owner);

        // The administrator (ID 0) can own entries too, whether or not the list holds it; it is
        // shown by the same label as on the lock screen.
        List<User> users = new ArrayList<>(Arrays.asList(DataBase.GetUsers(false)));
        boolean hasAdmin = false;
        for (User user : users)
            hasAdmin = hasAdmin || user.ID() == 0;
        // Inserted at index 0, so the administrator is always the first entry.
        if (!hasAdmin)
            users.add(0, DataBase.GetUser(0));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // If no user matches the owner id, the first entry stays selected.
        int position = 0;
        for (User user : users) {
            if (user.ID() == getArguments().getLong("OwnerID"))
                position = adapter.getCount();
            // The administrator is shown by the fixed label, whatever its stored name.
            adapter.add(user.ID() == 0 ? getString(R.string.loc_26) : user.Name);
        }
        owner.setAdapter(adapter);
        // On recreation the views restore the user's own choices.
        if (savedInstanceState == null) {
            readOnly.setChecked(getArguments().getBoolean("ReadOnly"));
            hidden.setChecked(getArguments().getBoolean("Hidden"));
            owner.setSelection(position);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(R.string.menu_access_restrictions);
        // The lambda captures users, so the spinner position resolves to a user id.
        builder.setPositiveButton(R.string.loc_1, (dialog, which) -> {
            if (mListener != null)
                mListener.OnAccessRestrictionsSet(readOnly.isChecked(), hidden.isChecked(),
                        users.get(owner.getSelectedItemPosition()).ID());
        });
        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(R.string.loc_2, null);
        return builder.create();
    }

    public void setOnAccessRestrictionsSetListener(OnAccessRestrictionsSetListener listener) {
        mListener = listener;
    }

    public interface OnAccessRestrictionsSetListener {
        void OnAccessRestrictionsSet(boolean readOnly, boolean hidden, long ownerID);
    }
}
