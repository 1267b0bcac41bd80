/*
 * A dialog asks for a new first or last name, chosen by a boolean argument. Tapping Change with
 * non-empty text saves that name through DrinkApplication and sends both names to the backend. It
 * then passes the text to the target fragment's onActivityResult under "result" and dismisses.
 * Empty text shows an error and keeps the dialog open. Saving and sending happen only when a
 * target fragment is set.
 */
package com.peldaren.drink29.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;

public class ChangeUserNameDialogFragment extends DialogFragment {

    public static final String TAG = ChangeUserNameDialogFragment.class.getSimpleName();

    public static final String CHANGE_FIRST_NAME = "change_first_name";

    private EditText mEditText;
    private boolean mIsChangeFirstName;

    /**
     * The flag goes into the arguments bundle so it is still there when the system recreates the
     * dialog.
     */
    public static ChangeUserNameDialogFragment newInstance (boolean isFirstName) {
        ChangeUserNameDialogFragment fragment = new ChangeUserNameDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(CHANGE_FIRST_NAME, isFirstName);

        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog built by the superclass is discarded; an AlertDialog is built below instead.
        super.onCreateDialog(savedInstanceState);

        // This assumes the fragment was made through newInstance, because getArguments() is
        // dereferenced directly.
        mIsChangeFirstName = getArguments().getBoolean(CHANGE_FIRST_NAME);
        // The root is null because the AlertDialog provides the parent for the view.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_change_user_name_dialog, null);

        mEditText = (EditText) view.findViewById(R.id.edit_text);
        TextView mBody = (TextView) view.findViewById(R.id.dialog_body);
        mBody.setText(mIsChangeFirstName ? "What is your new first name?" : "What is your new last name?");
        mEditText.requestFocus();

        // Both button listeners are null: Cancel just dismits by default, and Change gets its real
        // handler once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton("Change", null)
                .setNegativeButton("Cancel", null)
                .create();

        // show the keyboard when the dialog opens
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // replace the default click handling so an invalid name keeps the dialog open
                Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The listener is attached in onShow because AlertDialog creates its buttons only
                // when the dialog is shown.
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isEditTextValid()) {
                            // The result goes out before dismissing, while the EditText still
                            // holds the entered text.
                            sendResult(Activity.RESULT_OK);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });

        return dialog;
    }

    private void sendResult(int resultCode) {
        if (getTargetFragment() != null) {
            // This saves and sends the name first, then reads the same text again for the Intent.
            submitResult();
            String text = mEditText.getText().toString();

            Intent intent = new Intent();
            intent.putExtra("result", text);
            // The target is called directly with its own request code, as a result from a started
            // activity would arrive.
            getTargetFragment()
                    .onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }

    private boolean isEditTextValid() {
        String text = mEditText.getText().toString();

        // Whatever Utility.isTextEmpty treats as empty is rejected, and focus returns to the
        // field.
        if (Utility.isTextEmpty(text)) {
            mEditText.setError("New name cannot be left empty");
            mEditText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Only the edited half of the name is stored, but both halves are read back and sent, so the
     * backend always gets a full name with the other half unchanged.
     */
    private void submitResult() {
        String text = mEditText.getText().toString();
        if (mIsChangeFirstName) {
            DrinkApplication.saveUserFirstName(text);
        } else {
            DrinkApplication.saveUserLastName(text);
        }

        // send off user name change to backend
        BackendManager.putUserInfo(getActivity(), DrinkApplication.getUserFirstName(),
                DrinkApplication.getUserLastName());
    }
}
