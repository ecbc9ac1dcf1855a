/*
 * Wraps an Activity's NFC foreground dispatch and a shared CardSession so the host screen can talk
 * to an IsoDep OTP token. The activity creates it with getInstance and calls onResume and onPause
 * from its own lifecycle, so tags are routed back to it while it is visible. It passes each
 * delivered Intent to setCardTag, which hands the tag's IsoDep to the session. Each read or burn
 * call then starts an AsyncTask that uses that static session and reports through the given
 * listener.
 */
package zenlevex.nfcard.otp.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Build;

import proguard.zenlevex.session.CardSession;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ApiNfcardOTP {

    // Package-visible and static so the task classes reach it through owner. Each new instance
    // replaces it, so every task uses the session built by the latest getInstance call.
    static CardSession apiImplNfcardOTP;

    private static ApiNfcardOTP mApiNfcardOTP;

    private static Context apiContext;

    private IsoDep apiIsodep = null;

    private NfcAdapter nfcAdapter;

    private PendingIntent pendingIntent;
    private static String[][] TECHLISTS;
    private static IntentFilter[] TAGFILTERS;

    static {
        // Each inner array is one alternative tech set, so a tag matches if it offers IsoDep or
        // NfcA. The IntentFilter constructor that takes a MIME type declares
        // MalformedMimeTypeException, which is why this block is wrapped in try.
        try {
            TECHLISTS = new String[][]{
                    new String[]
                            {IsoDep.class.getName()},
                    new String[]
                            {NfcA.class.getName()}};

            TAGFILTERS = new IntentFilter[]
                    {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*")};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Activity apiActivity;

    private ApiNfcardOTP(Activity activity) {

        apiContext = activity;

        apiActivity = activity;

        // getDefaultAdapter returns null on devices without NFC, and every later use of nfcAdapter
        // checks for that.
        nfcAdapter = NfcAdapter.getDefaultAdapter(apiContext);

        int pendingFlags;

        // From Android 12 a PendingIntent must state its mutability; it is mutable here so the
        // system can fill in the tag extras when it fires. SINGLE_TOP makes the resumed activity
        // receive the tag intent instead of starting a new copy of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//Android12或以上版本的处理
            Intent intent = new Intent(apiActivity, apiActivity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingFlags = PendingIntent.FLAG_MUTABLE;
            pendingIntent = PendingIntent.getActivity(apiActivity, 0, intent, pendingFlags);
        } else {//Android11或以下版本的处理
            Intent intent = new Intent(apiActivity, apiActivity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Not one-shot: every tag while the activity is resumed is dispatched through it
            pendingFlags = 0;
            pendingIntent = PendingIntent.getActivity(apiActivity, 0, intent, pendingFlags);
        }

        apiImplNfcardOTP = new CardSession(apiContext);

    }

    // Builds a fresh instance on every call rather than returning mApiNfcardOTP, so call it once
    // per activity, before the lifecycle methods.
    public static synchronized ApiNfcardOTP getInstance(Activity activity) {

        return mApiNfcardOTP = new ApiNfcardOTP(activity);

    }

    /**
     * 写 Seed
     *
     * @param seed     byte 的 seed
     * @param listener 结果回调, 0 为成功, 非 0 为错误码
     */
    public void burnSeed(byte[] seed, byte seedType, byte timeMode, String authKey,
                         ApiAsyncTaskListener<String> listener) {
        // authKey travels to the task as its pin and reaches the session's transmitVerified
        // together with the seed.
        new BurnSeedTask(this, seed, seedType, timeMode, authKey, listener).execute();
    }

    /**
     * 写 Seed 并写时间
     *
     * @param seed            byte 的 seed
     * @param time            时间, yyyy-MM-dd HH:mm:ss
     * @param intervalSeconds 时间间隔, 只支持 30 或 60 秒
     * @param listener        结果回调, 0 为成功, 非 0 为错误码
     */
    public void burnSeedAndBurnTime(byte[] seed, String time, byte keyIndex, byte intervalSeconds,
                                    String pin,
                                    ApiAsyncTaskListener<String> listener) {

        // The time format and the 30-or-60 interval are checked inside the task, not here, so bad
        // values still trigger onUiChange and then come back as an error code through the
        // listener.
        new BurnSeedAndTimeTask(this, seed, time, keyIndex, intervalSeconds, pin,
                listener).execute();

    }

    // Returns -1 when the device has no NFC adapter, 0 when NFC is switched off, and 1 when it is
    // on.
    public int getNfcState() {
        if (nfcAdapter == null) {
            return -1;
        }
        if (nfcAdapter.isEnabled()) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getSdkVersion() {
        return apiImplNfcardOTP.getVersion();
    }

    public void onDestroy() {
        // Clears only the two static references. Call this from the activity's onDestroy;
        // afterwards a new getInstance call is needed.
        mApiNfcardOTP = null;
        apiContext = null;
    }

    public void onPause() {
        if (nfcAdapter != null) {
            // Pairs with onResume: foreground dispatch may only stay enabled while the activity is
            // resumed, so it is turned off here before the activity leaves the foreground.
            nfcAdapter.disableForegroundDispatch(apiActivity);
        }
    }

    /**
     * onResume 中执行
     */
    public void onResume() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(apiActivity, pendingIntent, TAGFILTERS, TECHLISTS);
        }
    }

    public void readTokenInfo(ApiAsyncTaskListener<FTCardOTPInfo> listener) {

        new ReadTokenInfoTask(this, listener).execute();

    }

    public void readTokenOTP(ApiAsyncTaskListener<String> listener) {

        new ReadTokenOTPTask(this, listener).execute();

    }

    /**
     * 读 token 的序列号
     */
    public void readTokenSN(ApiAsyncTaskListener<String> listener) {
        new ReadTokenSNTask(this, listener).execute();
    }

    // Pass in the Intent the activity receives when a tag is dispatched. Intents without a tag
    // extra are ignored and leave the previous IsoDep in the session. IsoDep.get returns null for
    // a tag without IsoDep support, and that null is what the session then receives.
    public void setCardTag(Intent intent) {

        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tagFromIntent != null) {
            apiIsodep = IsoDep.get(tagFromIntent);
            apiImplNfcardOTP.setIsoDep(apiIsodep);
        }

    }

}
