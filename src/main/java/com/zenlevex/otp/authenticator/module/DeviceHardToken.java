/*
 * Drives OTP operations on a hardware key that is attached over USB (CCID) or NFC, through
 * SKManager and OtpManager. init registers mHandler, which records connection-state messages in
 * mConnected. doWork stores the operation and starts an OtpTask. The task shows a wait dialog,
 * polls until a key connects, then runs listOTP, configOTP, calcOTP or deleteOTP on its worker
 * thread. Each of those converts between IssuerInfo and OTPInfo and ends in doFinish, which hops
 * to the UI thread to hide the dialog and call the listener. init needs an Activity context and
 * must run before doWork.
 */
package com.zenlevex.otp.authenticator.module;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.activitys.WaitDialog;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.skapi.SKManager;
import com.zenlevex.skapi.otp.OTPInfo;
import com.zenlevex.skapi.otp.OtpAlgorithm;
import com.zenlevex.skapi.otp.OtpDigits;
import com.zenlevex.skapi.otp.OtpManager;
import com.zenlevex.skapi.otp.OtpPeriod;
import com.zenlevex.skapi.otp.OtpSlot;
import com.zenlevex.skapi.otp.OtpType;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;
import com.zenlevex.skapi.utils.Transmit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceHardToken {
    private static final String TAG = "DeviceHardToken";
    /**
     * Timeout in seconds. The poll loop counts 50 ms sleeps up to TIME_OUT * 20, so 30 gives 600
     * passes, about 30 seconds.
     */
    private static final int TIME_OUT = 30;
    private static final int MSG_PIN_DIALOG_SHOW = 160;
    private static final int MSG_PIN_DIALOG_HIDE = 161;
    private static final int MSG_ERROR_DIALOG_SHOW = 162;
    private static final int MSG_WAIT_DIALOG_SHOW_KEY = 164;
    private static final int MSG_WAIT_DIALOG_SHOW_NFC = 165;
    /**
     * Only this code and MSG_WAIT_DIALOG_HIDE are sent through publishProgress, and
     * onProgressUpdate handles just those two.
     */
    private static final int MSG_WAIT_DIALOG_SHOW_TOUCH = 166;
    private static final int MSG_WAIT_DIALOG_HIDE = 167;

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile DeviceHardToken mDeviceHardToken;
    private ResultListener mResultListener;
    private Context mContext;
    // Set by the UI-thread handler and polled by the task's worker thread
    private volatile int mConnected;
    private int mOperation;
    // The latest task: an older task that ends after a listener started a new one leaves the
    // new one's dialog and operation alone
    private OtpTask mTask;

    private DeviceHardToken() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each building one.
     */
    public static DeviceHardToken getInstance() {
        if (mDeviceHardToken == null) {
            synchronized (DeviceHardToken.class) {
                if (mDeviceHardToken == null) {
                    mDeviceHardToken = new DeviceHardToken();
                }
            }
        }
        return mDeviceHardToken;
    }

    public void setResultListener(ResultListener listener) {
        mResultListener = listener;
    }

    /**
     * Passing the same context again does nothing, so the handler is registered once per context.
     * Both CCID (USB) and NFC transports are monitored, matching the two connect states the task
     * waits for.
     */
    public void init(Context context) {
        if (mContext != context) {
            mContext = context;
            SKManager.getInstance().init(mContext, mHandler);
            List<Transmit> transmits = new ArrayList<>();
            transmits.add(Transmit.CCID);
            transmits.add(Transmit.NFC);
            SKManager.getInstance().setMonitorType(transmits);
        }
    }

    /**
     * Clearing mContext makes the next init re-register even with the same context. Resetting
     * mConnected to 0, which matches neither connect state, makes the next task show the wait
     * dialog and poll again.
     */
    public void release() {
        SKManager.getInstance().release();
        mContext = null;
        mConnected = 0;
    }

    /**
     * param must be an IssuerInfo or null, or the cast throws ClassCastException. OPERATION_LIST
     * ignores it. execute queues the task on AsyncTask's serial executor.
     */
    public void doWork(int operation, Object param) {
        if (operation == Constant.OPERATION_NONE) {
            return;
        }
        mOperation = operation;
        mTask = new OtpTask();
        mTask.execute((IssuerInfo) param);
    }

    private class OtpTask extends AsyncTask<IssuerInfo, Integer, Void> {
        /**
         * Runs on the UI thread before the worker starts. When a key is already connected, no
         * dialog is shown and the worker proceeds at once.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 41218: NFC connected, 41220: USB connected
            if ((Def.STATE_NFC_CONNECT == mConnected) || (Def.STATE_USB_CONNECT == mConnected)) {
                return;
            }
            WaitDialog.getInstance(mContext).show(1);
        }

        /**
         * The loop ends in one of three ways. If a key is connected, the dialog is hidden and the
         * operation runs. After 600 passes it times out. If the dialog stops showing, the user
         * dismissed it and the task returns. The connection check comes before the isShowing
         * check, so when onPreExecute skipped the dialog, the loop leaves on its first pass
         * instead of returning for a dialog that was never shown.
         */
        @Override
        protected Void doInBackground(IssuerInfo... issuerInfos) {
            int count = 0;
            try {
                do {
                    if (count >= TIME_OUT * 20) {
                        break;
                    }

                    if ((Def.STATE_NFC_CONNECT == mConnected)
                            || (Def.STATE_USB_CONNECT == mConnected)) {
                        publishProgress(MSG_WAIT_DIALOG_HIDE);
                        break;
                    }
                    Thread.sleep(50);
                    count++;
                    if (!WaitDialog.getInstance(mContext).isShowing()) {
                        return null;
                    }
                } while (true);

                // Separates the timeout exit from the connected exit. On timeout the listener is
                // never called, and only onPostExecute hides the dialog.
                if (count >= TIME_OUT * 20) {
                    return null;
                }
                // Config, calc and delete each publish MSG_WAIT_DIALOG_SHOW_TOUCH before their
                // blocking OtpManager call, so the prompt is up while the key waits. List does not
                // publish it.
                switch (mOperation) {
                    case Constant.OPERATION_LIST:
                        listOTP();
                        break;
                    case Constant.OPERATION_CONFIG:
                        publishProgress(MSG_WAIT_DIALOG_SHOW_TOUCH);
                        configOTP(issuerInfos[0]);
                        break;
                    case Constant.OPERATION_CALC:
                        publishProgress(MSG_WAIT_DIALOG_SHOW_TOUCH);
                        calcOTP(issuerInfos[0]);
                        break;
                    case Constant.OPERATION_DEL:
                        publishProgress(MSG_WAIT_DIALOG_SHOW_TOUCH);
                        deleteOTP(issuerInfos[0]);
                        break;
                    default:
                        break;

                }
            } catch (InterruptedException e) {
                e.getMessage();
            }
            return null;
        }

        /**
         * Runs on the UI thread. The touch prompt (mode 4) is shown only for a USB connection;
         * over NFC nothing changes here.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            switch (values[0]) {
                case MSG_WAIT_DIALOG_SHOW_TOUCH: {
                    if (mConnected == Def.STATE_USB_CONNECT) {
                        WaitDialog.getInstance(mContext).show(4);
                    }
                    break;
                }
                case MSG_WAIT_DIALOG_HIDE: {
                    WaitDialog.getInstance(mContext).hide();
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Also covers the exits where doFinish is never called, such as timeout, dismissal or
         * interrupt, so the dialog does not stay up.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mTask != this) {
                return;
            }
            WaitDialog.getInstance(mContext).hide();
            mOperation = Constant.OPERATION_NONE;
        }
    }

    /**
     * Entries whose type is neither HOTP nor TOTP make convert return null and are skipped. An
     * unsupported hash throws SKException instead, which abandons the whole list and reports
     * OPERATION_ERROR with the exception message.
     */
    private void listOTP() {
        try {
            List<OTPInfo> otpInfos = OtpManager.getInstance().listOTP(OtpSlot.SLOT_DEFAULT);
            List<IssuerInfo> issuerInfos = new ArrayList<>();
            for (OTPInfo otpInfo : otpInfos) {
                IssuerInfo issuerInfo = convert(otpInfo);
                if (null != issuerInfo) {
                    issuerInfos.add(issuerInfo);
                }
            }
            doFinish(Constant.OPERATION_LIST, issuerInfos);
        } catch (SKException e) {
            doFinish(Constant.OPERATION_ERROR, e.getMessage());
        }
    }

    /**
     * convert returns null for an unknown type or for digits other than 6 or 8, giving the format
     * error. A period other than 30/60 or an unknown algorithm throws, and that is reported with
     * the exception's message.
     */
    private void configOTP(IssuerInfo issuerInfo) {
        try {
            OTPInfo otpInfo = convert(issuerInfo);
            if (otpInfo == null) {
                doFinish(Constant.OPERATION_ERROR, "OTP input format error");
                return;
            }
            OtpManager.getInstance().configOTP(otpInfo);
            doFinish(Constant.OPERATION_CONFIG, null);
        } catch (SKException e) {
            doFinish(Constant.OPERATION_ERROR, e.getMessage());
        }
    }

    private void calcOTP(IssuerInfo issuerInfo) {
        try {
            OTPInfo otpInfo = convert(issuerInfo);
            if (otpInfo == null) {
                doFinish(Constant.OPERATION_ERROR, "OTP input format error");
                return;
            }
            String challenge;
            // HOTP sends a null challenge. TOTP sends the current local time as a "yyyy-MM-dd
            // HH:mm:ss" string in the device's default time zone.
            if (otpInfo.getType() == OtpType.HOTP) {
                challenge = null;
            } else if (otpInfo.getType() == OtpType.TOTP) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());
                challenge = sdf.format(date);
            } else {
                // Any other type is reported with the localized type-error text instead of
                // reaching OtpManager.
                doFinish(Constant.OPERATION_ERROR, mContext.getString(R.string.tip_type_error));
                return;
            }
            String otp = OtpManager.getInstance().calcOTP(otpInfo, challenge);
            doFinish(Constant.OPERATION_CALC, otp);
        } catch (SKException e) {
            doFinish(Constant.OPERATION_ERROR, e.getMessage());
        }
    }

    private void deleteOTP(IssuerInfo issuerInfo) {
        try {
            OTPInfo otpInfo = convert(issuerInfo);
            if (otpInfo == null) {
                doFinish(Constant.OPERATION_ERROR, "OTP input format error");
                return;
            }
            OtpManager.getInstance().deleteOTP(otpInfo);
            // The result is the IssuerInfo that was passed in, whereas config reports null.
            doFinish(Constant.OPERATION_DEL, issuerInfo);
        } catch (SKException e) {
            doFinish(Constant.OPERATION_ERROR, e.getMessage());
        }
    }

    /**
     * Called on the worker thread. The dialog and the listener are used on the UI thread, which is
     * why mContext must be an Activity and mResultListener must already be set. mOperation is
     * reset there too.
     */
    private void doFinish(final int operation, final Object result) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOperation = Constant.OPERATION_NONE;
                WaitDialog.getInstance(mContext).hide();
                mResultListener.onResult(operation, result);
            }
        });
    }

    /**
     * The stored name is hex bytes of "issuer_#_account", split at the first "_#_". For example,
     * "Mail_#_bob" gives issuer "Mail" and account "bob", and a name with no separator gives
     * issuer "" and the whole name as account. Any later "_#_" stays in the account. A missing
     * period becomes 30 and missing digits become 6. The seed becomes the hex secret. A null
     * argument yields an empty IssuerInfo.
     */
    private IssuerInfo convert(OTPInfo otpInfo) throws SKException {
        IssuerInfo issuerInfo = new IssuerInfo();
        if (otpInfo != null) {
            String name = HexUtil.hexBytes2Str(otpInfo.getName());
            if (name.contains("_#_")) {
                String issuer = name.substring(0, name.indexOf("_#_"));
                String account = name.substring(name.indexOf("_#_") + 3);
                issuerInfo.setIssuer(issuer);
                issuerInfo.setAccount(account);
            } else {
                issuerInfo.setIssuer("");
                issuerInfo.setAccount(name);
            }
            if (otpInfo.getType() == OtpType.HOTP) {
                issuerInfo.setType(Constant.TYPE_HOTP);
            } else if (otpInfo.getType() == OtpType.TOTP) {
                issuerInfo.setType(Constant.TYPE_TOTP);
                if (otpInfo.getPeriod() == null) {
                    issuerInfo.setPeriod(30);
                } else {
                    issuerInfo.setPeriod(otpInfo.getPeriod().value);
                }
            } else {
                return null;
            }
            if (otpInfo.getHash() == OtpAlgorithm.SHA1) {
                issuerInfo.setAlgorithm("sha1");
            } else if (otpInfo.getHash() == OtpAlgorithm.SHA256) {
                issuerInfo.setAlgorithm("sha256");
            } else {
                throw new SKException(SKError.ERR_OTP_ALGORITHM);
            }
            issuerInfo.setSecret(HexUtil.formatHexString(otpInfo.getSeed()));

            if (otpInfo.getDigits() == null) {
                issuerInfo.setDigits(6);
            } else {
                issuerInfo.setDigits(otpInfo.getDigits().value);
            }
        }

        return issuerInfo;
    }

    /**
     * This is the inverse of the other convert. An empty issuer stores the account alone, so
     * reading it back restores issuer "". getIssuer must not be null, since isEmpty is called on
     * it. The secret is parsed as a hex string. HOTP leaves the period unset. An unknown type or
     * digits value returns null, while an unknown period or algorithm throws.
     */
    private OTPInfo convert(IssuerInfo issuerInfo) throws SKException {
        OTPInfo otpInfo = new OTPInfo();
        if (issuerInfo != null) {
            otpInfo.setSlot(OtpSlot.SLOT_DEFAULT);
            String issuer = issuerInfo.getIssuer();
            String account = issuerInfo.getAccount();
            otpInfo.setName(HexUtil.hexStringToBytes(
                    issuer.isEmpty() ? HexUtil.str2HexStr(account) :
                            HexUtil.str2HexStr(issuer + "_#_" + account)));

            switch (issuerInfo.getType()) {
                case Constant.TYPE_TOTP: {
                    otpInfo.setType(OtpType.TOTP);
                    switch (issuerInfo.getPeriod()) {
                        case 60:
                            otpInfo.setPeriod(OtpPeriod.PERIOD_60);
                            break;
                        case 30:
                            otpInfo.setPeriod(OtpPeriod.PERIOD_30);
                            break;
                        default:
                            throw new SKException(SKError.ERR_OTP_PERIOD);
                    }
                    break;
                }
                case Constant.TYPE_HOTP: {
                    otpInfo.setType(OtpType.HOTP);
                    break;
                }
                default:
                    return null;
            }

            switch (issuerInfo.getAlgorithm()) {
                case "sha1": {
                    otpInfo.setHash(OtpAlgorithm.SHA1);
                    break;
                }
                case "sha256":
                    otpInfo.setHash(OtpAlgorithm.SHA256);
                    break;
                default:
                    throw new SKException(SKError.ERR_OTP_ALGORITHM);
            }

            switch (issuerInfo.getDigits()) {
                case 6: {
                    otpInfo.setDigits(OtpDigits.DIGITS_6);
                    break;
                }
                case 8:
                    otpInfo.setDigits(OtpDigits.DIGITS_8);
                    break;
                default:
                    return null;
            }
            otpInfo.setSeed(HexUtil.hexStringToBytes(issuerInfo.getSecret()));
        }
        return otpInfo;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this singleton, which
     * is the first caller of getInstance. SKManager posts connection states here through init.
     */
    private final Handler mHandler = new Handler() {
        // Connect states set mConnected, which releases a polling task. Disconnect states
        // overwrite it, so the next task waits again; they also show a toast, which needs mContext
        // to be set. The waiting, failed and finished states are only logged.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Def.STATE_NFC_CONNECT: {
                    Log.d(TAG, "STATE_NFC_CONNECT");
                    mConnected = msg.what;
                    break;
                }
                case Def.STATE_NFC_DISCONNECT: {
                    Log.d(TAG, "STATE_NFC_DISCONNECT");
                    Toast.makeText(mContext, "NFC disconnected!", Toast.LENGTH_SHORT).show();
                    mConnected = msg.what;
                    break;
                }
                case Def.STATE_USB_CONNECT: {
                    Log.d(TAG, "STATE_USB_CONNECT");
                    mConnected = msg.what;
                    break;
                }
                case Def.STATE_USB_DISCONNECT: {
                    Log.d(TAG, "STATE_USB_DISCONNECT");
                    Toast.makeText(mContext, "OTG disconnected!", Toast.LENGTH_SHORT).show();
                    mConnected = msg.what;
                    break;
                }
                case Def.STATE_WAITING:
                    Log.d(TAG, "STATE_WAITING");
                    break;

                case Def.STATE_FAILED:
                case Def.STATE_FINISHED: {
                    Log.d(TAG, "STATE_FAILED STATE_FINISHED");
                    break;
                }
                default:
                    break;
            }
        }
    };
}
