/*
 * Writes a seed and the clock to the token off the UI thread. The time string becomes a count of
 * whole intervals since the Unix epoch plus a leftover number of seconds. Both are passed, with
 * the seed, key index, interval and pin, to the shared CardSession, and the resulting status word
 * reaches the listener as 0 or as hex text.
 */
package zenlevex.nfcard.otp.api;

import android.os.AsyncTask;

import zenlevex.nfcard.otp.util.UtilStr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class BurnSeedAndTimeTask extends AsyncTask<Void, Integer, Integer> {

    private ApiAsyncTaskListener<String> listener;

    private byte[] seed;

    private String dateTime;

    private byte intervalSeconds;

    private byte keyIndex;

    private String pin;

    final ApiNfcardOTP owner;

    public BurnSeedAndTimeTask(final ApiNfcardOTP owner, byte[] seed, String time, byte keyIndex,
                               byte intervalSeconds,
                               String pin,
                               ApiAsyncTaskListener<String> listener) {
        super();
        this.owner = owner;
        this.seed = seed;
        this.dateTime = time;
        this.keyIndex = keyIndex;
        this.intervalSeconds = intervalSeconds;
        this.pin = pin;
        this.listener = listener;
    }

    /**
     * Returns 0x10050010 before touching the card when the time does not parse, the interval is
     * not 30 or 60, or the count needs more than four bytes.
     */
    protected Integer burnInBackground(Void... voids) {
        long tmpByteCount;
        byte[] dateTimeBytes;
        byte[] byteCounts = new byte[4];
        byte tmpByteRemainder = 0x00;
        // The pattern matches the documented input format, and the string is read in the device's
        // default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return 0x10050010;
        }
        if (intervalSeconds != 30 && intervalSeconds != 60) {
            return 0x10050010;
        }

        // 秒数按时间间隔拆成计数和余数
        tmpByteCount = (date.getTime() / 1000) / intervalSeconds;
        // Example: 95 seconds after the epoch with a 30-second interval gives a count of 3 and a
        // remainder of 5. The remainder is always below the interval, so it fits in a byte.
        tmpByteRemainder = (byte) ((date.getTime() / 1000) % intervalSeconds);
        // The count goes through a hex string so that UtilStr can turn it into bytes.
        String hs = Integer.toHexString((int) tmpByteCount);
        dateTimeBytes = UtilStr.hexStringToBytes(hs);
        if (dateTimeBytes.length > 4) {
            return 0x10050010;
        }
        if (dateTimeBytes.length != 0) {
            // Right-aligns the count bytes in the four-byte field so the unused leading bytes stay
            // zero; for example, two bytes land at indexes 2 and 3.
            System.arraycopy(dateTimeBytes, 0, byteCounts, 4 - dateTimeBytes.length, dateTimeBytes.length);
        }
        byte[] tmpRemainderBytes;
        // A zero remainder skips the hex round-trip and is sent as 0x00.
        if (tmpByteRemainder != 0) {
            hs = Integer.toHexString(tmpByteRemainder);
            tmpRemainderBytes = UtilStr.hexStringToBytes(hs);
            tmpByteRemainder = tmpRemainderBytes[0];
        }

        return owner.apiImplNfcardOTP.transmitVerifiedWithKey(seed, byteCounts, tmpByteRemainder,
                keyIndex, intervalSeconds, pin);

    }

    /**
     * Status 0 reports an empty string. Any other status reports the code with its hex text, for
     * example 255 becomes "0xff".
     */
    protected void notifyResult(Integer sw) {

        if (sw != 0) {
            String errorStr = String.format("0x%x", sw);
            listener.onResult(sw, errorStr);
        } else {
            listener.onResult(0, "");
        }

    }

    /**
     * Runs on a worker thread, and the returned status is delivered to onPostExecute on the UI
     * thread.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        return burnInBackground(params);
    }

    @Override
    protected void onPostExecute(Integer sw) {

        notifyResult(sw);

    }

    /**
     * Runs on the UI thread before the background work starts.
     */
    @Override
    protected void onPreExecute() {

        listener.onUiChange();

    }

}
