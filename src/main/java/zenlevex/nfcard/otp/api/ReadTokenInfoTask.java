/*
 * Reads the token's info block in the background into an eight-byte buffer through the session's
 * readSerialNumber. On the UI thread it hands the listener an FTCardOTPInfo: parsed from the
 * buffer on status 0, or holding only the hex error text otherwise.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

class ReadTokenInfoTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Eight bytes is exactly the minimum FTCardOTPInfo needs in order to parse anything.
     */
    private byte[] infoBuffer = new byte[8];

    private ApiAsyncTaskListener<FTCardOTPInfo> listener;

    final ApiNfcardOTP owner;

    public ReadTokenInfoTask(final ApiNfcardOTP owner,
                             ApiAsyncTaskListener<FTCardOTPInfo> listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }

    protected Integer readInfoInBackground(Void... voids) {

        return owner.apiImplNfcardOTP.readSerialNumber(infoBuffer);

    }

    protected void notifyResult(Integer sw) {

        if (sw != 0) {
            String errorStr = String.format("0x%x", sw);
            // The listener always gets a non-null object, so it should check the code or
            // getErrorCode rather than test for null.
            FTCardOTPInfo errorInfo = new FTCardOTPInfo(errorStr);
            listener.onResult(sw, errorInfo);
        } else {
            FTCardOTPInfo info = new FTCardOTPInfo(infoBuffer);
            listener.onResult(0, info);
        }

    }

    @Override
    protected Integer doInBackground(Void... params) {

        return readInfoInBackground(params);

    }

    @Override
    protected void onPostExecute(Integer sw) {

        notifyResult(sw);

    }

    @Override
    protected void onPreExecute() {

        listener.onUiChange();

    }

}
