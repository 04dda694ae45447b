/*
 * Asks the user for one piece of text in an alert dialog and hands the entered text to a
 * registered listener when the positive button is pressed. Title, hint and initial text come from
 * the arguments bundle built by newInstance. The caller sets the listener separately through
 * setOnDialogTextInputListener. Retaining the instance keeps that listener field across
 * configuration changes, because the listener is not stored in the bundle.
 */
package com.sydeza.finance;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.textfield.TextInputLayout;

public class DialogTextInput extends AppCompatDialogFragment {

    private OnDialogTextInputListener mListener;

    private EditText mTextView;
    private TextInputLayout mTextWrapper;

    /**
     * text becomes the initial text of the field.
     */
    static DialogTextInput newInstance(String title, String message, String text) {
        DialogTextInput fragment = new DialogTextInput();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        args.putString("Text", text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View dialogView = View.inflate(getContext(), R.layout.dialog_text_input, null);

        mTextWrapper = dialogView.findViewById(R.id.text_wrapper);
        // The "Message" argument becomes the floating hint of the TextInputLayout, not a separate
        // message line.
        mTextWrapper.setHint(getArguments().getString("Message"));

        mTextView = dialogView.findViewById(R.id.text);
        // The field is filled from the arguments each time the dialog is built.
        mTextView.setText(getArguments().getString("Text"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setTitle(getArguments().getString("Title"));
        builder.setPositiveButton(R.string.loc_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Without a listener, confirming only closes the dialog and the text is discarded.
                // The negative button never reports anything.
                if (mListener != null) {
                    mListener.onTextInput(mTextView.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.loc_2, null);
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to be shown as soon as the dialog window appears, so the user
        // can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }


    public void setOnDialogTextInputListener(OnDialogTextInputListener listener) {
        mListener = listener;
    }

    public interface OnDialogTextInputListener {
        void onTextInput(String text);
    }
}
