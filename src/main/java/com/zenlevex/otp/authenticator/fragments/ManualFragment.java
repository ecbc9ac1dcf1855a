/*
 * Form for adding one OTP account, either typed by the user or pre-filled from a scanned entry
 * passed in the arguments. initView reads the BUNDLE_LOCATION argument, fills the algorithm list
 * and the fields, and registers analyticalResults on both token singletons. saveOTP checks the
 * input, turns the secret into hex and builds an IssuerInfo. It sends OPERATION_CONFIG to
 * MobileSoftToken when the location is "PHONE" and to DeviceHardToken otherwise. A CONFIG result
 * closes the page with a back press, and an ERROR result shows its message in a dialog.
 */
package com.zenlevex.otp.authenticator.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.activitys.ErrorDialog;
import com.zenlevex.otp.authenticator.alg.Base32String;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.module.DeviceHardToken;
import com.zenlevex.otp.authenticator.module.MobileSoftToken;
import com.zenlevex.otp.authenticator.module.ResultListener;
import com.zenlevex.otp.authenticator.utils.StrTool;
import com.zenlevex.skapi.utils.HexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手动添加
 */
public class ManualFragment extends BaseFragment implements View.OnClickListener {
    private View view = null;

    private AutoCompleteTextView tv_manual_issuer;
    private AutoCompleteTextView tv_manual_account;
    private AutoCompleteTextView tv_manual_secret;
    private TextView tv_manual_period;
    private Spinner spinner_manual_type;
    private Spinner spinner_manual_algorithm;
    private Spinner spinner_manual_digits;
    private Spinner spinner_manual_period;
    /**
     * Either "PHONE" or another value such as "DEVICE". It is read from the arguments and must be
     * present, since both initView and saveOTP call equals on it.
     */
    private String mLocation;
    /** The counter of a passed-in entry (a scanned HOTP); a typed account starts at 0. */
    private int mCounter;
    /**
     * Message code 4 closes the page through the activity's back handling.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 4) {
                requireActivity().onBackPressed();
            }

        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_manual;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // Unlike the list page, initView runs on every view creation. The form is refilled from
        // the arguments and the listeners are registered again each time.
        initView(view);
        return view;
    }

    @Override
    protected void initData(Context context) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages so the handler cannot call requireActivity after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void initView(View view) {
        tv_manual_issuer = view.findViewById(R.id.tv_manual_issuer);
        tv_manual_account = view.findViewById(R.id.tv_manual_account);
        tv_manual_secret = view.findViewById(R.id.tv_manual_secret);
        final LinearLayout ll_manual_setting = view.findViewById(R.id.ll_manual_setting);
        final TextView tv_manual_secret_t = view.findViewById(R.id.tv_manual_secret_t);
        tv_manual_period = view.findViewById(R.id.tv_manual_period);
        spinner_manual_type = view.findViewById(R.id.spinner_manual_type);
        spinner_manual_algorithm = view.findViewById(R.id.spinner_manual_algorithm);
        spinner_manual_digits = view.findViewById(R.id.spinner_manual_digits);
        spinner_manual_period = view.findViewById(R.id.spinner_manual_period);

        // Each of the three text fields gets its own instance of the same input filter.
        setFilter(tv_manual_issuer);
        setFilter(tv_manual_account);
        setFilter(tv_manual_secret);

        Button btn_manual_clear = view.findViewById(R.id.btn_manual_clear);
        Button btn_manual_save = view.findViewById(R.id.btn_manual_save);

        btn_manual_clear.setOnClickListener(this);
        btn_manual_save.setOnClickListener(this);

        spinner_manual_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the period label and spinner; any other type position shows
                // them.
                if (position == 0) {
                    tv_manual_period.setVisibility(View.GONE);
                    spinner_manual_period.setVisibility(View.GONE);
                } else {
                    tv_manual_period.setVisibility(View.VISIBLE);
                    spinner_manual_period.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Bundle bundle = getArguments();
        // Without arguments there is no location to save to, so the page closes at once.
        if (bundle == null) {
            requireActivity().onBackPressed();
            return;
        }
        mLocation = bundle.getString("BUNDLE_LOCATION");
        List<String> entries = new ArrayList<>();
        // The phone list also offers SHA512; for the device only SHA1 and SHA256 are offered.
        if (mLocation.equals("PHONE")) {
            entries = Arrays.asList("SHA1", "SHA256", "SHA512");
        } else {
            entries = Arrays.asList("SHA1", "SHA256");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_manual_algorithm.setAdapter(adapter);

        IssuerInfo issuerInfo = (IssuerInfo) bundle.getSerializable("BUNDLE_ISSUERINFO");
        mCounter = issuerInfo == null ? 0 : issuerInfo.getCounter();

        if (issuerInfo == null) {
            // A blank form also resets every spinner to its first entry.
            clearControl();
        } else {
            // For a passed-in entry the secret and the advanced settings are hidden. saveOTP
            // treats the hidden secret field as the sign that the secret is already hex.
            tv_manual_secret_t.setVisibility(View.GONE);
            tv_manual_secret.setVisibility(View.GONE);
            ll_manual_setting.setVisibility(View.GONE);
            tv_manual_issuer.setText(issuerInfo.getIssuer());
            tv_manual_account.setText(issuerInfo.getAccount());
            tv_manual_secret.setText(issuerInfo.getSecret());
            spinner_manual_type.setSelection(issuerInfo.getType());
            // Algorithm names map to spinner positions by list order; an unmatched name leaves the
            // selection unchanged.
            switch (issuerInfo.getAlgorithm()) {
                case "sha1":
                    spinner_manual_algorithm.setSelection(0);
                    break;
                case "sha256":
                    spinner_manual_algorithm.setSelection(1);
                    break;
                case "sha512":
                    spinner_manual_algorithm.setSelection(2);
                    break;
                default:
                    break;
            }
            // Only 6 and 8 digits, and periods of 30 and 60, have spinner positions; other values
            // leave the current selection as it is.
            switch (issuerInfo.getDigits()) {
                case 6:
                    spinner_manual_digits.setSelection(0);
                    break;
                case 8:
                    spinner_manual_digits.setSelection(1);
                    break;
                default:
                    break;
            }
            switch (issuerInfo.getPeriod()) {
                case 30:
                    spinner_manual_period.setSelection(0);
                    break;
                case 60:
                    spinner_manual_period.setSelection(1);
                    break;
                default:
                    break;
            }
        }

        // Both singletons get the listener because saveOTP may send to either one, depending on
        // mLocation.
        MobileSoftToken.getInstance().setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object object) {
                analyticalResults(status, object);
            }
        });

        DeviceHardToken.getInstance().setResultListener(new ResultListener() {
            @Override
            public void onResult(int status, Object object) {
                analyticalResults(status, object);
            }
        });
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_manual_clear:
                clearControl();
                break;
            case R.id.btn_manual_save:
                saveOTP();
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    private void clearControl() {
        tv_manual_issuer.setText("");
        tv_manual_account.setText("");
        tv_manual_secret.setText("");
        spinner_manual_type.setSelection(0);
        spinner_manual_algorithm.setSelection(0);
        spinner_manual_digits.setSelection(0);
        spinner_manual_period.setSelection(0);
    }

    private void setFilter(AutoCompleteTextView autoCompleteTextView) {
        // Each inserted chunk of text is checked as a whole: returning "" drops it and returning
        // null keeps it unchanged.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Pattern pattern = Pattern.compile("[/\uff1f\u00b7~\uff01\uffe5\u2026\u2026\uff08\uff09\u2014\u2014\u300a\u300b{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001 ]");
                Pattern pattern2 = Pattern.compile("^[\u4e00-\u9fa5]+$");
                Matcher matcher = pattern.matcher(source.toString());
                Matcher matcher2 = pattern2.matcher(source.toString());
                // A chunk is refused only if it is exactly one character from the first set, or
                // consists wholly of characters in the second range. A chunk that mixes them with
                // other characters, as a paste can, passes through.
                if (matcher.matches() || matcher2.matches()) {
                    return "";
                } else {
                    return null;
                }
            }
        };
        autoCompleteTextView.setFilters(new InputFilter[]{filter});
    }

    @SuppressLint("SetTextI18n")
    private void saveOTP() {
        IssuerInfo issuerInfo = new IssuerInfo();
        String issuer = tv_manual_issuer.getText().toString();
        String account = tv_manual_account.getText().toString();
        String secret = tv_manual_secret.getText().toString();
        // The type comes from the spinner's text, not its position; only an entry reading "HOTP",
        // in any case, gives TYPE_HOTP.
        int type = spinner_manual_type.getSelectedItem().toString().equalsIgnoreCase("HOTP") ? Constant.TYPE_HOTP : Constant.TYPE_TOTP;
        String algorithm = spinner_manual_algorithm.getSelectedItem().toString().toLowerCase();
        // The digits and period spinner entries must be plain numbers, or parseInt throws. The
        // period is read even for HOTP.
        int digits = Integer.parseInt(spinner_manual_digits.getSelectedItem().toString());
        int period = Integer.parseInt(spinner_manual_period.getSelectedItem().toString());
        if (account.isEmpty()) {
            showToast(getString(R.string.tip_account_is_empty));
            return;
        }

        // Issuer and account together may hold at most 58 characters: for example 30 plus 29 makes
        // 59 and is refused.
        if (issuer.length() + account.length() > 58) {
            showToast(getString(R.string.tip_account_too_long));
            return;
        }
        if (secret.isEmpty()) {
            showToast(getString(R.string.tip_secret_is_empty));
            return;
        } else {
            try {
                byte[] bytes;
                // A hidden secret field means the value came pre-filled from a passed entry and is
                // parsed as hex. A typed secret is Base32 and is rewritten as hex, so the saved
                // secret is hex either way.
                if (tv_manual_secret.getVisibility() == View.GONE) {
                    bytes = HexUtil.hexStringToBytes(secret);
                } else {
                    bytes = Base32String.decode(secret);
                    secret = StrTool.bytesToHexString(bytes);
                }

                // The decoded key must be 4 to 64 bytes long: for example a 16-character Base32
                // secret decodes to 10 bytes and is accepted.
                if (bytes == null) {
                    showToast(getString(R.string.tip_secret_decode));
                    return;
                } else if (bytes.length < 4) {
                    showToast(getString(R.string.tip_secret_too_short));
                    return;
                } else if (bytes.length > 64) {
                    showToast(getString(R.string.tip_secret_too_long));
                    return;
                }
            } catch (Exception e) {
                // Any exception from either decoder is reported the same way as a null result.
                showToast(getString(R.string.tip_secret_decode));
                return;
            }

        }

        issuerInfo.setIssuer(issuer);
        issuerInfo.setAccount(account);
        issuerInfo.setSecret(secret);
        issuerInfo.setType(type);
        issuerInfo.setAlgorithm(algorithm);
        issuerInfo.setDigits(digits);
        issuerInfo.setPeriod(period);
        issuerInfo.setCounter(mCounter);

        // The location chooses the token, and the result comes back through the listener
        // registered in initView.
        if (mLocation.equals("PHONE")) {
            MobileSoftToken.getInstance().doWork(Constant.OPERATION_CONFIG, issuerInfo);
        } else {
            DeviceHardToken.getInstance().doWork(Constant.OPERATION_CONFIG, issuerInfo);
        }
    }

    private void analyticalResults(int status, Object object) {
        // The token singletons keep this listener after the page is gone: a late result is dropped
        if (!isAdded()) {
            return;
        }
        switch (status) {
            case Constant.OPERATION_CONFIG:
                // A successful save closes the form and returns to the previous page.
                requireActivity().onBackPressed();
                break;

            case Constant.OPERATION_ERROR:
                // object carries the error text shown in the dialog.
                String info = (String) object;
                ErrorDialog.getInstance(context).show(getString(R.string.alert_fail), info);
                break;
        }
    }
}
