/*
 * Writes an OTP seed and a time to a card over NFC. The user fills in the seed, in Base32 or hex,
 * plus the time source, interval and digit count, then presses burn. That only checks NFC and
 * opens the wait dialog. The write starts when a broadcast arrives carrying the card's tag Intent:
 * the receiver hands the tag to ApiNfcardOTP, and if the wait dialog is showing, burnTime reads
 * the form and calls burnSeedAndBurnTime. The callback closes the wait dialog and shows success or
 * the decoded error.
 */
package com.zenlevex.otp.authenticator.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.activitys.ErrorDialog;
import com.zenlevex.otp.authenticator.activitys.WaitDialog;
import com.zenlevex.otp.authenticator.alg.Base32String;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.module.DeviceHardToken;
import com.zenlevex.otp.authenticator.utils.ErrorHandler;
import com.zenlevex.otp.authenticator.utils.StrTool;

import zenlevex.nfcard.otp.api.ApiAsyncTaskListener;
import zenlevex.nfcard.otp.api.ApiNfcardOTP;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class BurnSeedFragment extends BaseFragment {

    /**
     * Cached so initView, and the receiver registration inside it, run once per fragment instance.
     */
    private View view = null;
    private ApiNfcardOTP apiNfcardOTP;

    private CheckBox cb_burn_seed;
    private AutoCompleteTextView edit_burn_seed;
    private Switch switch_time;
    private LinearLayout ll_burn_time;
    private EditText edit_burn_time;
    private Spinner spinner_burn_interval;
    private Spinner spinner_burn_digits;
    /**
     * Registered in initView and unregistered in onDestroy.
     */
    private MyBroadcastReceiver myBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
            initView(view);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    protected void initView(View view) {
        DeviceHardToken.getInstance().release();
        // Lifecycle calls in onResume, onPause and onDestroy go to this object.
        apiNfcardOTP = ApiNfcardOTP.getInstance(getActivity());

        cb_burn_seed = view.findViewById(R.id.cb_burn_seed);
        edit_burn_seed = view.findViewById(R.id.edit_burn_seed);
        switch_time = view.findViewById(R.id.switch_time);
        ll_burn_time = view.findViewById(R.id.ll_burn_time);
        edit_burn_time = view.findViewById(R.id.edit_burn_time);
        spinner_burn_interval = view.findViewById(R.id.spinner_burn_interval);
        spinner_burn_digits = view.findViewById(R.id.spinner_burn_digits);
        Button btn_burn = view.findViewById(R.id.btn_burn);

        // Checked means the field holds Base32, and unchecked means hex. The listener is attached
        // after this call, so the initial check converts nothing.
        cb_burn_seed.setChecked(true);
        cb_burn_seed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    String str = edit_burn_seed.getText().toString();
                    String secret;
                    // Switching to checked turns the text into bytes with StrTool.stringToBytes
                    // and Base32-encodes them. Switching off Base32-decodes the text and writes it
                    // as hex. Any exception clears the field.
                    if (isChecked) {
                        edit_burn_seed.setHint(R.string.text_manual_secret_hint);
                        secret = Base32String.encode(StrTool.stringToBytes(str));
                    } else {
                        edit_burn_seed.setHint(R.string.text_manual_secret_hex_hint);
                        secret = StrTool.bytesToHexString(Base32String.decode(str));
                    }
                    edit_burn_seed.setText(secret != null ? secret.toUpperCase() : "");
                } catch (Exception e) {
                    edit_burn_seed.setText("");
                }
            }
        });


        edit_burn_seed.setHint(R.string.text_manual_secret_hint);
        edit_burn_seed.setText("");
        spinner_burn_interval.setSelection(0);
        spinner_burn_digits.setSelection(0);
        // On means the phone's current time is used and the manual field is hidden. Off shows the
        // manual field prefilled with the current time.
        switch_time.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ll_burn_time.setVisibility(View.GONE);
                } else {
                    ll_burn_time.setVisibility(View.VISIBLE);
                    edit_burn_time.setText(getTime());
                }
            }
        });
        switch_time.setChecked(true);
        // setChecked(true) does not call the listener when the switch is already on, so the field
        // is hidden here explicitly.
        ll_burn_time.setVisibility(View.GONE);

        btn_burn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 shows an NFC error and 0 opens the NFC settings screen. Any other value opens
                // the wait dialog, and the write itself waits for the card broadcast.
                int nfcState = apiNfcardOTP.getNfcState();
                if (nfcState == -1) {
                    showToast(getString(R.string.burn_seed_nfc_error));
                } else if (nfcState == 0) {
                    showToast(getString(R.string.burn_seed_nfc_disable));
                    context.startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    WaitDialog.getInstance(context).show(2);
                }
            }
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.ACTION_BROADCAST);
        myBroadcastReceiver = new MyBroadcastReceiver();
        // Registered on getContext() and unregistered in onDestroy through getActivity().
        getContext().registerReceiver(myBroadcastReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        apiNfcardOTP.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        apiNfcardOTP.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        apiNfcardOTP.onDestroy();
        getActivity().unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    protected void initData(Context context) {}

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // Assumes the extras exist and hold an Intent under BUNDLE_ACTION. Missing extras
            // throw NullPointerException.
            Intent broadcastIntent = (Intent) extras.get(Constant.BUNDLE_ACTION);
            // The tag is stored even when no burn is pending. abortBroadcast then stops an ordered
            // broadcast from reaching lower-priority receivers.
            apiNfcardOTP.setCardTag(broadcastIntent);
            abortBroadcast();
            // Only a showing wait dialog, opened by the burn button, starts a write.
            if (WaitDialog.getInstance(BurnSeedFragment.this.context).isShowing()) {
                burnTime();
            }
        }
    }

    private void burnTime() {
        byte[] seed = null;
        try {
            // The checkbox chooses how the text is read, matching its conversion listener.
            if (cb_burn_seed.isChecked()) {
                seed = Base32String.decode(edit_burn_seed.getText().toString());
            } else {
                seed = StrTool.stringToBytes(edit_burn_seed.getText().toString());
            }
            // Seeds of 1 to 19 bytes are padded with zero bytes to 20. Example: 10 bytes become 10
            // bytes followed by 10 zeros. Empty or 20-plus byte seeds pass unchanged.
            if (seed.length > 0 && seed.length < 20) {
                seed = Arrays.copyOf(seed, 20);
            }
        } catch (Exception e) {
        }

        String time;
        // The manual text is passed as typed, with no format check.
        if (switch_time.isChecked()) {
            time = getTime();
        } else {
            time = edit_burn_time.getText().toString();
        }

        byte otpTimeStep = 0;
        int intervalSelect = spinner_burn_interval.getSelectedItemPosition();
        // Position 0 gives 30 and position 1 gives 60. Any other position gives 0.
        switch (intervalSelect) {
            case 0:
                otpTimeStep = 30;
                break;
            case 1:
                otpTimeStep = 60;
                break;
            default:
                otpTimeStep = 0;
                break;
        }

        byte otpLen = 0;
        int digitsSelect = spinner_burn_digits.getSelectedItemPosition();
        // Position 0 gives 6 and position 1 gives 8. Any other position also falls back to 6.
        switch (digitsSelect) {
            case 0:
                otpLen = 6;
                break;
            case 1:
                otpLen = 8;
                break;
            default:
                otpLen = 6;
                break;
        }

        apiNfcardOTP.burnSeedAndBurnTime(seed, time, otpLen, otpTimeStep, null, new ApiAsyncTaskListener<String>() {
            @Override
            public void onUiChange() {
            }

            @Override
            public void onResult(int status, String code) {
                // Status 0 means success. Any other status turns code into text through
                // ErrorHandler.decode, followed by the failure note.
                WaitDialog.getInstance(context).hide();
                String msg = "";
                int title = -1;
                if (status != 0) {
                    msg = ErrorHandler.decode(code) + "\n\n" + getString(R.string.alert_buildtime_fail);
                    title = R.string.alert_fail;
                } else {
                    msg = getString(R.string.alert_buildtime_succeed);
                    title = R.string.alert_success;
                }
                ErrorDialog.getInstance(context).show(getString(title), msg);
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private String getTime() {
        // Formats in the device's default time zone, in the same pattern the manual field is
        // prefilled with.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date nowDate = new Date(System.currentTimeMillis());
        return simpleDateFormat.format(nowDate);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_burnseed;
    }

}
