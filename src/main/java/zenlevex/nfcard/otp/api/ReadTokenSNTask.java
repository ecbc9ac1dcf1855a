/*
 * Fetches the token's serial number through the session's readInfo into a 20-byte buffer, with the
 * used length returned in a one-element array. On status 0 the listener gets the first length
 * bytes as a string; otherwise it gets the status and its hex text.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

class ReadTokenSNTask extends AsyncTask<Void, Integer, Integer> {

    private byte[] snBuffer = new byte[20];

    private int[] snLength = new int[1];

    private ApiAsyncTaskListener<String> listener;

    final ApiNfcardOTP owner;

    public ReadTokenSNTask(final ApiNfcardOTP owner,
                           ApiAsyncTaskListener<String> listener) {
        super();
        this.owner = owner;
        this.listener = listener;
    }

    protected Integer readSnInBackground(Void... voids) {

        return owner.apiImplNfcardOTP.readInfo(snBuffer, snLength);

    }

    protected void notifyResult(Integer sw) {

        if (sw != 0) {
            String errorStr = String.format("0x%x", sw);
            listener.onResult(sw, errorStr);
        } else {
            // The length must lie between 0 and 20, the buffer size, for this copy to work.
            byte[] realBytes = new byte[snLength[0]];
            System.arraycopy(snBuffer, 0, realBytes, 0, snLength[0]);
            // Decoded with the platform default charset, unlike the OTP task, which uses
            // UtilStr.toString.
            String serialNumber = new String(realBytes);
            listener.onResult(0, serialNumber);
        }

    }

    @Override
    protected Integer doInBackground(Void... params) {

        return readSnInBackground(params);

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
