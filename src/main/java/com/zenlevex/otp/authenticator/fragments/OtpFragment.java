/*
 * Shows the current one-time code of one account and keeps it fresh. The account and where its
 * secret lives, "PHONE" or "DEVICE", come from the fragment arguments; a tap asks the matching
 * token singleton for a code. That singleton answers through analyticalResults, which posts codes
 * and delete results to mHandler, so the text, the countdown timer and the back navigation are all
 * changed in handleMessage. For time-based accounts the handler starts a CountDownTimer that ends
 * at the next period boundary; for phone accounts it then requests a new code. Phone accounts can
 * also write their seed to an NFC card: the menu shows a wait dialog, and the card tag later
 * arrives through MyBroadcastReceiver, which starts burnSeed.
 */
package com.zenlevex.otp.authenticator.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.navigation.Navigation;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.activitys.ConfirmDialog;
import com.zenlevex.otp.authenticator.activitys.ErrorDialog;
import com.zenlevex.otp.authenticator.activitys.WaitDialog;
import com.zenlevex.otp.authenticator.data.BurnSecretCode;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.module.DeviceHardToken;
import com.zenlevex.otp.authenticator.module.MobileSoftToken;
import com.zenlevex.otp.authenticator.module.ResultListener;
import com.zenlevex.otp.authenticator.utils.DateTool;
import com.zenlevex.otp.authenticator.utils.StrTool;
import com.zenlevex.otp.authenticator.view.TasksCompletedView;

import zenlevex.nfcard.otp.api.ApiAsyncTaskListener;
import zenlevex.nfcard.otp.api.ApiNfcardOTP;

import java.util.Arrays;

public class OtpFragment extends BaseFragment {

    private View view = null;

    /**
     * Account read from the arguments; its digits field is overwritten with the length of each
     * code received, and burnSeed sends that value to the card.
     */
    private IssuerInfo mIssuerInfo;

    /**
     * Compared with "PHONE" for the soft token and NFC setup and with "DEVICE" to hide seed
     * burning; in getOTP any value other than "PHONE" takes the hard token path.
     */
    private String mLocation;

    /**
     * One timer at a time: each new code cancels the previous timer before starting another, and
     * message 2 cancels it when the fragment is destroyed.
     */
    private CountDownTimer mCountDownTimer = null;

    private LinearLayout ll_fragment_otp;

    private TextView tv_otp_value;

    private TasksCompletedView otp_countdown_view;

    /**
     * Set only for phone accounts; every use sits behind a "PHONE" check or behind the burn-seed
     * entry, which is hidden for "DEVICE".
     */
    private ApiNfcardOTP apiNfcardOTP;

    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so initView runs once per fragment instance, and the listener and
        // receiver are registered once, even if onCreateView is called again.
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
            initView(view);
        }
        /*
         * is necessary to
         * remove itself from its parent before a new parent accepts it
         */
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    protected void initView(View view) {
        ll_fragment_otp = view.findViewById(R.id.ll_fragment_otp);
        tv_otp_value = view.findViewById(R.id.tv_otp_value);
        otp_countdown_view = view.findViewById(R.id.otp_countdown_view);
        // OnSingleClickListener comes from the base class; each click it passes on requests a
        // fresh code.
        ll_fragment_otp.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getOTP();
            }
        });
        ll_fragment_otp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies whatever the text view shows at that moment, including a device code the
                // timer has greyed out.
                ClipData clip = ClipData.newPlainText("message", tv_otp_value.getText());
                clipboard.setPrimaryClip(clip);

                showToast(getString(R.string.copied_clipboard));
                // Consumed, so the release fires no click that would replace the copied code
                return true;
            }
        });
        // The token modules are singletons holding one listener each, so setting it here replaces
        // the one another screen set; SoftFragment sets its own again each time its view is
        // created.
        MobileSoftToken.getInstance().setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object obj) {
                analyticalResults(status, obj);
            }

        });
        DeviceHardToken.getInstance().setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object obj) {
                analyticalResults(status, obj);
            }

        });
        Bundle bundle = getArguments();
        if (bundle != null) {
            mLocation = bundle.getString("BUNDLE_LOCATION");
            mIssuerInfo = (IssuerInfo) bundle.getSerializable("BUNDLE_ISSUERINFO");
            // Only time-based accounts show the countdown ring; INVISIBLE rather than GONE keeps
            // its space in the layout.
            if (mIssuerInfo.getType() == Constant.TYPE_TOTP) {
                otp_countdown_view.setVisibility(View.VISIBLE);
            } else {
                otp_countdown_view.setVisibility(View.INVISIBLE);
            }
            // Fetches the first code as soon as the page opens. This runs before apiNfcardOTP is
            // created, which getOTP does not need.
            ll_fragment_otp.callOnClick();
            // The NFC API and the tag receiver are only used to burn a phone seed onto a card, so
            // other locations skip them.
            if (mLocation.equals("PHONE")) {
                apiNfcardOTP = ApiNfcardOTP.getInstance(getActivity());
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Constant.ACTION_BROADCAST);
                myBroadcastReceiver = new MyBroadcastReceiver();
                // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
                ContextCompat.registerReceiver(requireContext(), myBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add the title-bar menu in onCreateOptionsMenu and receive its item
        // clicks.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The NFC API is told about resume, pause and destroy only when it was created for a phone
        // account.
        if (mLocation.equals("PHONE")) {
            apiNfcardOTP.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLocation.equals("PHONE")) {
            apiNfcardOTP.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLocation.equals("PHONE")) {
            apiNfcardOTP.onDestroy();
            requireActivity().unregisterReceiver(myBroadcastReceiver);
        }
        // Handled now: the removal below would drop a queued cancel and leave the timer running
        mHandler.handleMessage(mHandler.obtainMessage(2));
        // Drops every message still queued, so no code, cancel or back navigation is handled after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_bar) {
            // The popup is anchored to tv_otp_enum in this page's layout and is rebuilt from
            // menu_otp on each press.
            PopupMenu popup = new PopupMenu(requireContext(), view.findViewById(R.id.tv_otp_enum));
            MenuInflater menuInflater = popup.getMenuInflater();
            setIconEnable(popup.getMenu());
            menuInflater.inflate(R.menu.menu_otp, popup.getMenu());

            // Seed burning writes the account's secret through the phone's NFC, so the entry is
            // hidden for accounts held on a device.
            if (mLocation.equals("DEVICE")) {
                MenuItem menuItem = popup.getMenu().findItem(R.id.menu_burn_seed);
                menuItem.setVisible(false);
            }

            popup.setGravity(Gravity.TOP | Gravity.END);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_detail:
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("BUNDLE_ISSUERINFO", mIssuerInfo);
                            Navigation.findNavController(view).navigate(R.id.navigation_otp_detail, bundle);
                            break;
                        case R.id.menu_burn_seed:
                            // A state of -1 reports an NFC error, and 0 asks the user to enable
                            // NFC and opens its settings. Any other value shows the wait dialog,
                            // and the write starts only when MyBroadcastReceiver gets a card tag
                            // while that dialog is showing.
                            int state = apiNfcardOTP.getNfcState();
                            if (state == -1) {
                                showToast(getString(R.string.burn_seed_nfc_error));
                            } else if (state == 0) {
                                showToast(getString(R.string.burn_seed_nfc_disable));
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                WaitDialog.getInstance(context).show(2);
                            }
                            break;
                        case R.id.menu_delete:
                            deleteOTP();
                            break;
                    }
                    popup.dismiss();
                    return false;
                }
            });
            popup.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_title_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Routes the calculation to the soft or hard token singleton; the code comes back as
     * OPERATION_CALC through the listener set in initView.
     */
    private void getOTP() {
        if (mLocation.equals("PHONE")) {
            MobileSoftToken.getInstance().doWork(Constant.OPERATION_CALC, mIssuerInfo);
        } else {
            DeviceHardToken.getInstance().doWork(Constant.OPERATION_CALC, mIssuerInfo);
        }
    }

    /**
     * Only status 0 from the confirm dialog sends the delete. A finished delete returns
     * OPERATION_DEL, which the handler turns into leaving the page.
     */
    private void deleteOTP() {
        ConfirmDialog.getInstance(context).setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object obj) {
                if (status == 0) {
                    if (mLocation.equals("PHONE")) {
                        MobileSoftToken.getInstance().doWork(Constant.OPERATION_DEL, mIssuerInfo);
                    } else {
                        DeviceHardToken.getInstance().doWork(Constant.OPERATION_DEL, mIssuerInfo);
                    }
                }
            }
        }).show(context.getResources().getString(R.string.text_confirm));
    }

    private void analyticalResults(int status, Object obj) {
        // The token singletons keep this listener after the page is gone: a late result is dropped
        if (!isAdded()) {
            return;
        }
        // Codes and delete results go through mHandler, so the views are changed in handleMessage;
        // errors open ErrorDialog directly, with obj taken as the message text.
        switch (status) {
            case Constant.OPERATION_CALC:
                Message message = mHandler.obtainMessage();
                message.obj = obj;
                message.what = 1;
                mHandler.sendMessage(message);
                break;
            case Constant.OPERATION_DEL:
                mHandler.sendEmptyMessage(4);
                break;
            case Constant.OPERATION_ERROR:
                ErrorDialog.getInstance(context).show(getString(R.string.alert_fail), (String) obj);
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Message 1 carries a new code, 2 cancels the countdown and 4 leaves the page after a delete.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String token = (String) msg.obj;
                    tv_otp_value.setTextColor(getResources().getColor(R.color.txt_blue));
                    tv_otp_value.setText(token);
                    // Recording the received length keeps digits in step with what the token
                    // produced, and burnSeed writes this value to the card.
                    mIssuerInfo.setDigits(token.length());

                    // Counter-based codes have no expiry, so no timer is started for them.
                    if (mIssuerInfo.getType() == Constant.TYPE_HOTP) {
                        return;
                    }

                    // The current time is truncated to whole seconds and formatted by DateTool;
                    // the digits after the last colon are taken as the second within the minute.
                    String time = DateTool.dateLongToStr((System.currentTimeMillis() / 1000L) * 1000L);
                    int index = time.lastIndexOf(":");
                    int leftSeconds = Integer.parseInt(time.substring(index + 1));

                    int period = mIssuerInfo.getPeriod();
                    // Example with period 30: at second 47 the remainder is 17, so totalCount is
                    // 30 - 17 = 13. At second 12 there is no reduction, so totalCount is 18. A
                    // period above 59 is never reduced.
                    if (leftSeconds >= period) {
                        leftSeconds = leftSeconds % period;
                    }

                    int totalCount = period - leftSeconds;
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }

                    // CountDownTimer delivers a tick right at start, and the extra 500 ms keeps
                    // that first tick at the full count: 13500 / 1000 gives 13 where a bare 13000
                    // minus elapsed time would give 12.
                    mCountDownTimer = new CountDownTimer(totalCount * 1000 + 500, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int leftNum = (int) (millisUntilFinished / 1000);
                            otp_countdown_view.setProgress(leftNum, period);
                        }

                        @Override
                        public void onFinish() {
                            // isAdded drops a finish that lands after the fragment has been
                            // detached.
                            if (isAdded()) {
                                // Phone codes are recalculated automatically at the boundary; a
                                // device code is greyed instead and stays until the next tap.
                                if (mLocation.equals("PHONE")) {
                                    getOTP();
                                } else {
                                    tv_otp_value.setTextColor(getResources().getColor(R.color.txt_grey));
                                }
                            }
                        }
                    }.start();
                    break;
                case 2:
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    break;
                case 4:
                    requireActivity().onBackPressed();
                    break;
            }
        }
    };

    private void burnSeed() {
        // StrTool turns the stored secret into key bytes. A key of 1 to 19 bytes is zero-padded to
        // 20, so 10 bytes become those 10 followed by 10 zeros; an empty key or one of 20 bytes or
        // more is passed as is.
        byte[] secretKey = StrTool.stringToBytes(mIssuerInfo.getSecret());
        if (secretKey.length > 0 && secretKey.length < 20) {
            secretKey = Arrays.copyOf(secretKey, 20);
        }
        // Digits and period are narrowed to byte, so only values up to 127 reach the card
        // unchanged; for example 6 and 30 pass as they are.
        apiNfcardOTP.burnSeed(secretKey, (byte) mIssuerInfo.getDigits(), (byte) mIssuerInfo.getPeriod(), null, new ApiAsyncTaskListener<String>() {
            @Override
            public void onResult(int status, String obj) {
                try {
                    WaitDialog.getInstance(context).hide();
                    String info;
                    int title;
                    // On failure, obj is a card status that BurnSecretCode maps to a string
                    // resource. In either case the wait dialog is closed first and the outcome is
                    // shown in ErrorDialog.
                    if (status != 0) {
                        info = context.getResources().getString(BurnSecretCode.decode(obj));
                        title = R.string.alert_fail;
                    } else {
                        info = context.getResources().getString(R.string.alert_build_succeed);
                        title = R.string.alert_success;
                    }
                    ErrorDialog.getInstance(context).show(getString(title), info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUiChange() {
            }
        });
    }

    /**
     * Receives, inside the app only, the card Intent wrapped in a Constant.ACTION_BROADCAST
     * broadcast.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The tag Intent is nested as an extra under Constant.BUNDLE_ACTION. It is handed to
            // the NFC API before any write, so burnSeed works on the card just presented.
            Intent tagIntent = (Intent) intent.getExtras().get(Constant.BUNDLE_ACTION);
            apiNfcardOTP.setCardTag(tagIntent);

            // abortBroadcast stops lower-priority receivers only when the broadcast is ordered.
            abortBroadcast();

            // A tag that arrives with no burn pending is only stored; the wait dialog opened by
            // the burn-seed entry is what arms the write.
            if (WaitDialog.getInstance(OtpFragment.this.context).isShowing()) {
                burnSeed();
            }
        }
    }

    @Override
    protected void initData(Context context) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_otp;
    }
}
