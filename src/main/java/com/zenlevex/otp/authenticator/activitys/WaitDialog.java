package com.zenlevex.otp.authenticator.activitys;

import android.app.AlertDialog;
import android.content.Context;

import com.zenlevex.otp.authenticator.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asks the user to act while a task waits: kind 1 insert the key or hold it to the phone, 2 hold
 * the NFC OTP card to the phone, 4 touch the key. Closing it (Cancel or back) makes isShowing()
 * false, which ends the waits that poll it.
 */
public class WaitDialog {
    private static final Map<Context, WaitDialog> mInstances = new WeakHashMap<>();
    private final Context mContext;
    private AlertDialog mDialog;

    private WaitDialog(Context context) {
        mContext = context;
    }

    public static synchronized WaitDialog getInstance(Context context) {
        WaitDialog dialog = mInstances.get(context);
        if (dialog == null) {
            dialog = new WaitDialog(context);
            mInstances.put(context, dialog);
        }
        return dialog;
    }

    public void show(int kind) {
        int message;
        switch (kind) {
            case 2:
                message = R.string.wait_nfc_card;
                break;
            case 4:
                message = R.string.wait_touch_key;
                break;
            default:
                message = R.string.wait_insert_key;
                break;
        }
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.text_wait)
                    .setMessage(message)
                    .setNegativeButton(R.string.text_cancel, null)
                    .create();
        }
        mDialog.setMessage(mContext.getString(message));
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }
}
