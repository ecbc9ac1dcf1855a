/*
 * Read-only page that shows the stored settings of one OTP account, taken from the
 * BUNDLE_ISSUERINFO argument. The view is built and filled once, on first creation, and is reused
 * after that.
 */
package com.zenlevex.otp.authenticator.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zenlevex.otp.authenticator.R;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;

/**
 * OTP详情
 */
public class OtpDetailFragment extends BaseFragment {
    private View view = null;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_otp_detail;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(getLayoutId(), container, false);
            // The fields are filled only here, so a reused view keeps the values from the first
            // arguments.
            initView(view);
        }
        // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    @Override
    protected void initData(Context context) {

    }
    @Override
    protected void initView(View view) {
        TextView tv_issuer_detail = view.findViewById(R.id.issuer_text);
        TextView tv_account_detail = view.findViewById(R.id.account_text);
        TextView tv_type_detail = view.findViewById(R.id.type_text);
        TextView tv_algorithm_detail = view.findViewById(R.id.algorithm_text);
        TableRow tr_period_detail = view.findViewById(R.id.period_table);
        TextView tv_period_detail = view.findViewById(R.id.period_text);
        TextView tv_length_detail = view.findViewById(R.id.length_text);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // When arguments exist, an IssuerInfo under this key is required, since its getters
            // are called directly.
            IssuerInfo issuerInfo = (IssuerInfo) bundle.getSerializable("BUNDLE_ISSUERINFO");
            tv_issuer_detail.setText(issuerInfo.getIssuer());
            tv_account_detail.setText(issuerInfo.getAccount());
            // HOTP has no period, so its row is hidden; any other type is shown as TOTP.
            if (issuerInfo.getType() == Constant.TYPE_HOTP) {
                tv_type_detail.setText("HOTP");
                tr_period_detail.setVisibility(View.GONE);
            } else {
                tv_type_detail.setText("TOTP");
            }
            // Stored algorithm names are lower case, so for example "sha256" is shown as "SHA256".
            tv_algorithm_detail.setText(issuerInfo.getAlgorithm().toUpperCase());
            tv_period_detail.setText(String.valueOf(issuerInfo.getPeriod()));
            tv_length_detail.setText(String.valueOf(issuerInfo.getDigits()));
        }
    }
}
