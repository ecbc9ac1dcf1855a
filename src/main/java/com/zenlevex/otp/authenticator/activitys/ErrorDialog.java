/*
 * Keeps one helper per Context in a weak-keyed map; each show replaces the dialog it showed last,
 * so at most one of its dialogs is on screen.
 */
package com.zenlevex.otp.authenticator.activitys;

import android.app.AlertDialog;
import android.content.Context;

import com.zenlevex.otp.authenticator.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a result or an error with a title, a message and an OK button.
 */
public class ErrorDialog {
    private static final Map<Context, ErrorDialog> mInstances = new WeakHashMap<>();
    private final Context mContext;
    private AlertDialog mDialog;

    private ErrorDialog(Context context) {
        mContext = context;
    }

    public static synchronized ErrorDialog getInstance(Context context) {
        ErrorDialog dialog = mInstances.get(context);
        if (dialog == null) {
            dialog = new ErrorDialog(context);
            mInstances.put(context, dialog);
        }
        return dialog;
    }

    public void show(String title, String message) {
        // Closes a still-open earlier dialog so repeated errors don't stack.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // A null OK listener lets the button just close the dialog.
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.text_ok, null)
                .show();
    }
}
