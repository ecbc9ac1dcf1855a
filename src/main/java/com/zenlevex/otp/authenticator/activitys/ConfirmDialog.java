/*
 * Keeps one helper per Context in a weak-keyed map and builds a fresh AlertDialog on each show.
 * Callers set a listener, then call show; OK, Cancel and back all report through that one
 * listener. A later setResultListener on the same context replaces the listener for dialogs still
 * open.
 */
package com.zenlevex.otp.authenticator.activitys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.module.ResultListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Yes/no question. The listener gets status 0 on confirm and 1 on cancel.
 */
public class ConfirmDialog {
    private static final Map<Context, ConfirmDialog> mInstances = new WeakHashMap<>();
    private final Context mContext;
    private ResultListener mResultListener;

    private ConfirmDialog(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so the check-then-put cannot create two helpers for one context.
     */
    public static synchronized ConfirmDialog getInstance(Context context) {
        ConfirmDialog dialog = mInstances.get(context);
        if (dialog == null) {
            dialog = new ConfirmDialog(context);
            mInstances.put(context, dialog);
        }
        return dialog;
    }

    /**
     * Returns this so getInstance(ctx).setResultListener(l).show(msg) chains.
     */
    public ConfirmDialog setResultListener(ResultListener listener) {
        mResultListener = listener;
        return this;
    }

    /**
     * Earlier dialogs are not dismissed, so two calls give two dialogs reporting to the current
     * listener.
     */
    public void show(String message) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(0);
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(1);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        report(1);
                    }
                })
                .show();
    }

    /**
     * With no listener the choice is dropped; the second argument is always null.
     */
    private void report(int status) {
        if (mResultListener != null) {
            mResultListener.onResult(status, null);
        }
    }
}
