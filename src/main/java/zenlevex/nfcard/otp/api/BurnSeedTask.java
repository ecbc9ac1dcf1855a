/*
 * Writes a seed to the token in the background through the shared CardSession's transmitVerified,
 * then reports the status word to the listener. Success gives 0 with an empty string; any other
 * status gives the code and its hex text. onUiChange fires on the UI thread before the transfer
 * begins.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

class BurnSeedTask extends AsyncTask<Void, Integer, Integer> {

    private ApiAsyncTaskListener<String> listener;

    private byte[] seed;

    private byte seedType;

    private byte timeMode;

    final ApiNfcardOTP owner;

    private String pin;

    public BurnSeedTask(final ApiNfcardOTP owner, byte[] seed, byte seedType,
                        byte timeMode,
                        String pin,
                        ApiAsyncTaskListener<String> listener) {
        super();
        this.owner = owner;
        this.seed = seed;
        this.seedType = seedType;
        this.timeMode = timeMode;
        this.pin = pin;
        this.listener = listener;
    }

    protected Integer burnSeedInBackground(Void... voids) {

        // No checks are made here: seed, type, time mode and pin go to the session unchanged, and
        // its return value is the status.
        return owner.apiImplNfcardOTP.transmitVerified(seed, seedType, timeMode, pin);
    }

    protected void notifyResult(Integer sw) {

        if (sw != 0) {
            String errorStr = String.format("0x%x", sw);
            listener.onResult(sw, errorStr);
        } else {
            listener.onResult(0, "");
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {

        return burnSeedInBackground(params);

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
