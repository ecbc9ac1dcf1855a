/*
 * Runs the same list, config, calc and delete operations as the hardware path, but keeps accounts
 * in local storage through IIssuerService and computes codes with OtpProvider. init sets the
 * context and creates the service, and must run before doWork. setResultListener and init both
 * return the singleton, so they can be chained after getInstance. doWork dispatches on the
 * operation code, and each operation ends in exactly one listener call.
 */
package com.zenlevex.otp.authenticator.module;

import android.content.Context;

import com.zenlevex.otp.authenticator.alg.OtpProvider;
import com.zenlevex.otp.authenticator.alg.OtpSourceException;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.service.IIssuerService;
import com.zenlevex.otp.authenticator.service.impl.IssuerServiceImpl;
import com.zenlevex.otp.authenticator.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

/**
 * Software counterpart of DeviceHardToken with the same operation codes. It calls the listener
 * synchronously on the caller's thread, with code 5 only when a code cannot be computed.
 */
public class MobileSoftToken {
    private static volatile MobileSoftToken mMobileSoftToken;
    private IIssuerService mIIssuerService;
    private ResultListener mResultListener;
    private Context mContext;

    public static MobileSoftToken getInstance() {
        if (mMobileSoftToken == null) {
            synchronized (MobileSoftToken.class) {
                if (mMobileSoftToken == null) {
                    mMobileSoftToken = new MobileSoftToken();
                }
            }
        }
        return mMobileSoftToken;
    }

    public MobileSoftToken setResultListener(ResultListener listener) {
        mResultListener = listener;
        return mMobileSoftToken;
    }

    public MobileSoftToken init(Context context) {
        mContext = context;
        mIIssuerService = new IssuerServiceImpl(context);
        return mMobileSoftToken;
    }

    /**
     * param must be an IssuerInfo for config, calc and delete. List ignores it.
     */
    public void doWork(int operation, Object param) {
        if (operation == Constant.OPERATION_NONE) {
            return;
        }
        switch (operation) {
            case Constant.OPERATION_LIST:
                listOTP();
                break;
            case Constant.OPERATION_CONFIG:
                configOTP((IssuerInfo) param);
                break;
            case Constant.OPERATION_CALC:
                calcOTP((IssuerInfo) param);
                break;
            case Constant.OPERATION_DEL:
                deleteOTP((IssuerInfo) param);
                break;
            default:
                break;
        }
    }

    /**
     * Looks up each stored account by name. Accounts with an empty issuer are listed too; the
     * adapter groups them under N/A.
     */
    private void listOTP() {
        List<IssuerInfo> issuerInfoList = new ArrayList<>();
        // "1=1" matches every row. Each account name is escaped and then looked up in turn, and
        // names with no matching row are skipped.
        List<String> accountList = mIIssuerService.selectAccount("1=1");
        if (StrTool.listNotNull(accountList)) {
            for (String account : accountList) {
                String where = "account='"
                        + mIIssuerService.sqliteEscape(account)
                        + "'";
                IssuerInfo issuerInfo = mIIssuerService.findIssuerInfo(where);
                if (issuerInfo != null) {
                    issuerInfoList.add(issuerInfo);
                }
            }
        }
        mResultListener.onResult(Constant.OPERATION_LIST, issuerInfoList);
    }

    private void configOTP(IssuerInfo issuerInfo) {
        String where = "account='"
                + mIIssuerService.sqliteEscape(issuerInfo.getAccount())
                + "'and issuer='"
                + mIIssuerService.sqliteEscape(issuerInfo.getIssuer()) + "'";
        mIIssuerService.findIssuerInfo(where);
        // The IssuerInfo is saved as given, and the listener receives null, as in the hardware
        // path.
        mIIssuerService.save(issuerInfo);

        mResultListener.onResult(Constant.OPERATION_CONFIG, null);
    }

    /**
     * An OtpSourceException is reported as code 5 with its message.
     */
    private void calcOTP(IssuerInfo issuerInfo) {
        String otp;
        try {
            mIIssuerService = new IssuerServiceImpl(mContext);
            // The counter goes in as a string, and the time as whole seconds since the epoch cast
            // to int.
            otp = (new OtpProvider()).getNextCode(issuerInfo.getAlgorithm(),
                    issuerInfo.getSecret(),
                    String.valueOf(issuerInfo.getCounter()),
                    issuerInfo.getDigits(),
                    issuerInfo.getPeriod(),
                    (int) (System.currentTimeMillis() / 1000L),
                    issuerInfo.getType());
            // type 0 is HOTP: advance and store the counter
            if (issuerInfo.getType() == Constant.TYPE_HOTP) {
                // The counter is bumped after the code is computed. For example, a code computed
                // with counter 4 leaves 5 stored for the next call.
                issuerInfo.setCounter(issuerInfo.getCounter() + 1);

                mIIssuerService.updateCounter(issuerInfo);
            }
            mResultListener.onResult(Constant.OPERATION_CALC, otp);
        } catch (OtpSourceException e) {
            e.printStackTrace();
            mResultListener.onResult(Constant.OPERATION_ERROR, e.getMessage());
        }
    }

    /**
     * Only the account name is passed to deleteAccount, and the listener receives null rather than
     * the deleted entry.
     */
    private void deleteOTP(IssuerInfo issuerInfo) {
        mIIssuerService.deleteAccount(issuerInfo.getAccount());
        mResultListener.onResult(Constant.OPERATION_DEL, null);
    }
}
