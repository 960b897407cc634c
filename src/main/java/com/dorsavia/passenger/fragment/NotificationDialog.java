/*
 * Builds an AlertDialog with one OK button from the message AppController holds when the dialog is
 * created. The button and a cancel both go through close, which clears the stored message and asks
 * the host to schedule hiding the dialog; the host must be a BaseActivity.
 */
package com.dorsavia.passenger.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dorsavia.passenger.AppController;
import com.dorsavia.passenger.BaseActivity;
import com.dorsavia.passenger.R;

/**
 * Shows AppController's notification message. Its button, or a cancel, clears the message and
 * lets the activity dismiss the dialog.
 */
public class NotificationDialog extends DialogFragment {

    public static NotificationDialog newInstance() {
        return new NotificationDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(AppController.getInstance().getNotificationMessage())
                .setPositiveButton(R.string.ok, (dialog, which) -> close())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        close();
    }

    private void close() {
        // Clearing first means hasNotificationMessage is already false when the activity hides the
        // dialog.
        AppController.getInstance().setNotificationMessage(null);
        ((BaseActivity) getActivity()).scheduleHideNotificationDialog();
    }
}
