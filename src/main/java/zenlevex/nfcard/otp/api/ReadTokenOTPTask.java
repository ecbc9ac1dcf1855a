/*
 * Reads the current OTP from the token in the background. The session's readData fills a 20-byte
 * buffer and reports the used length in a one-element array. On success only that many bytes are
 * turned into a string through UtilStr and passed to the listener; errors go out as hex text.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

import zenlevex.nfcard.otp.util.UtilStr;

class ReadTokenOTPTask extends AsyncTask<Void, Integer, Integer> {

    private byte[] otpBuffer = new byte[20];

    /**
     * A one-element array, so the session can hand back the length as an out-parameter.
     */
    private int[] otpLength = new int[1];

    private ApiAsyncTaskListener<String> listener;

    final ApiNfcardOTP owner;

    public ReadTokenOTPTask(final ApiNfcardOTP owner,
                            ApiAsyncTaskListener<String> listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }

    protected Integer readOtpInBackground(Void... voids) {

        return owner.apiImplNfcardOTP.readData(otpBuffer, otpLength);

    }

    protected void notifyResult(Integer sw) {

        if (sw != 0) {
            String errorStr = String.format("0x%x", sw);
            listener.onResult(sw, errorStr);
        } else {
            // The reported length must lie between 0 and 20, the buffer size, for the copy to
            // succeed; any bytes after it are dropped.
            byte[] realBytes = new byte[otpLength[0]];
            System.arraycopy(otpBuffer, 0, realBytes, 0, otpLength[0]);
            String otpResult = UtilStr.toString(realBytes);
            listener.onResult(0, otpResult);
        }

    }

    @Override
    protected Integer doInBackground(Void... params) {

        return readOtpInBackground(params);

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
