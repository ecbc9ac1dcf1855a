/*
 * Exercises burning a TOTP seed onto a StandInOtpCard and reading it back, both through
 * MainActivity's OTP and Burn pages and directly through ApiNfcardOTP, Frame and FTCardOTPInfo. UI
 * tests start the activity, fill a page and press burn, then deliver the card by resending the
 * foreground-dispatch intent to onNewIntent. readCode then asks the card for its code to compare
 * with one the phone computes from HEX. AsyncTasks run inline, so idling the main looper settles
 * each step, and every SDK call reports through listener() into the shared result field.
 */
package com.zenlevex.otp.authenticator;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zenlevex.otp.authenticator.activitys.WaitDialog;
import com.zenlevex.otp.authenticator.alg.OtpProvider;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.module.MobileSoftToken;
import com.zenlevex.otp.authenticator.utils.StrTool;
import com.zenlevex.standin.ShadowPopupMenu;
import com.zenlevex.standin.ShadowStandInIsoDep;
import com.zenlevex.standin.StandInOtpCard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import proguard.zenlevex.link.Frame;
import zenlevex.nfcard.otp.api.ApiAsyncTaskListener;
import zenlevex.nfcard.otp.api.ApiNfcardOTP;
import zenlevex.nfcard.otp.api.FTCardOTPInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 11, 12 and 15: the NFC OTP card, a stand-in held to the phone and reached as on a phone
 * (foreground dispatch, MainActivity.onNewIntent, the ordered broadcast).
 */
@RunWith(RobolectricTestRunner.class)
public class NfcCardTest {
    private static final String HEX = "48656c6c6f21deadbeef"; // JBSWY3DPEHPK3PXP
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Holds the last value a listener() passed to onResult; readCode clears it before each read.
     */
    private Object result;

    @Before
    public void setUp() {
        // AsyncTask bodies run on the calling thread, so a single idle() finishes each card
        // operation.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        ShadowPopupMenu.reset();
        Singletons.reset();
    }

    @Test
    public void otpPageBurnsThePhoneSeedAndTheCardShowsTheSameCode() throws Exception {
        store();
        start();
        // Keeps the phone's shown code and the card's later read inside one 30 s period.
        awayFromPeriodEdge();
        openAccount();
        String shown = ((TextView) activity.findViewById(R.id.tv_otp_value)).getText().toString();
        burnFromMenu();
        holdCardAndTap();
        assertEquals(app.getString(R.string.alert_build_succeed), latestMessage());
        // The card, burnt from the OTP page, gives the same code the phone displayed.
        assertEquals(shown, readCode());
    }

    @Test
    public void burnPageBurnsSeedAndAutomaticTime() throws Exception {
        start();
        openBurnPage("JBSWY3DPEHPK3PXP");
        awayFromPeriodEdge();
        click(R.id.btn_burn);
        holdCardAndTap();
        assertEquals(app.getString(R.string.alert_buildtime_succeed), latestMessage());
        // After the automatic-time burn, the card's code equals the phone's code for now.
        assertEquals(phoneCode(System.currentTimeMillis()), readCode());
    }

    @Test
    public void burnPageTypedTimeSwitchAndEmptySeed() throws Exception {
        start();
        openBurnPage("JBSWY3DPEHPK3PXP");
        CheckBox base32 = activity.findViewById(R.id.cb_burn_seed);
        EditText seed = activity.findViewById(R.id.edit_burn_seed);
        // Ticking cb_burn_seed turns the Base32 text into upper-case hex of the same bytes, and
        // unticking restores it.
        base32.performClick();
        assertEquals(HEX.toUpperCase(), seed.getText().toString());
        base32.performClick();
        assertEquals("JBSWY3DPEHPK3PXP", seed.getText().toString());

        // a time in the middle of the previous period
        long typed = (System.currentTimeMillis() / 30000 * 30 - 15) * 1000L;
        ((Switch) activity.findViewById(R.id.switch_time)).setChecked(false);
        ((EditText) activity.findViewById(R.id.edit_burn_time)).setText(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(typed)));
        // For a clock of 1000000020000 ms, dividing by 30000 gives 33333334, and multiplying by 30
        // gives 1000000020 s, the period start. Subtracting 15 gives 1000000005 s, so typed is
        // 1000000005000 ms.
        click(R.id.btn_burn);
        holdCardAndTap();
        assertEquals(app.getString(R.string.alert_buildtime_succeed), latestMessage());
        // With the switch off, the card runs from the typed time, so its code is the phone's code
        // for that time.
        assertEquals(phoneCode(typed), readCode());

        // An empty seed makes the burn fail, and the message joins the SDK's reason and the app's
        // failure text with a blank line.
        seed.setText("");
        click(R.id.btn_burn);
        holdCardAndTap();
        assertEquals("Invalid key code length format\n\n" + app.getString(R.string.alert_buildtime_fail),
                latestMessage());
    }

    @Test
    public void burnWithoutNfc() {
        // NFC exists but is off, so burning only toasts and opens the NFC settings screen.
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        start();
        openBurnPage("");
        click(R.id.btn_burn);
        assertEquals(app.getString(R.string.burn_seed_nfc_disable), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Without NFC hardware the toast differs. Switching tabs and back rebuilds the burn page
        // under the new state.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        click(R.id.tab_phone);
        openBurnPage("");
        click(R.id.btn_burn);
        assertEquals(app.getString(R.string.burn_seed_nfc_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardReads() throws Exception {
        start();
        ShadowStandInIsoDep.hold(new StandInOtpCard("FT12345678", (byte) 0x5a));
        // The SDK is used on its own here: a tag intent is set, then each read reports through
        // listener().
        ApiNfcardOTP api = ApiNfcardOTP.getInstance(activity);
        api.setCardTag(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag()));
        api.readTokenInfo(listener());
        idle();
        FTCardOTPInfo info = (FTCardOTPInfo) result;
        assertEquals("01 02.07 TOTP true 30", info.getHardwareScheme() + " " + info.getSoftwareVersion()
                + " " + info.getAlgorithm() + " " + info.getIsBuildinRTC() + " " + info.getOtpInterval());
        api.readTokenSN(listener());
        idle();
        assertEquals("FT12345678", result);
        assertEquals("2.2.7", api.getSdkVersion());
    }

    @Test
    public void timeSplitIntoCountAndRemainder() throws Exception {
        start();
        ShadowStandInIsoDep.hold(new StandInOtpCard("FT1", (byte) 0x33));
        ApiNfcardOTP api = ApiNfcardOTP.getInstance(activity);
        api.setCardTag(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag()));
        // HEX is ten bytes, zero-padded here to 20. HMAC pads short keys with zeros anyway, so the
        // card's code still matches one made from the unpadded HEX.
        byte[] seed = Arrays.copyOf(StrTool.stringToBytes(HEX), 20);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // 1000000005 s is count 0x1FCA055 and remainder 0xF at 30 s
        api.burnSeedAndBurnTime(seed, format.format(new Date(1000000005000L)), (byte) 6, (byte) 30, null, listener());
        idle();
        // An empty result means the burn succeeded.
        assertEquals("", result);
        api.readTokenOTP(listener());
        idle();
        assertEquals(new OtpProvider().getNextCode("sha1", HEX, "0", 6, 30, 1000000005, 1), result);
        // The same burn with a 45 s period, and then with an unparseable time, each ends with the
        // error string shown instead of an empty result.
        api.burnSeedAndBurnTime(seed, format.format(new Date(1000000005000L)), (byte) 6, (byte) 45, null, listener());
        idle();
        assertEquals("0x10050010", result);
        api.burnSeedAndBurnTime(seed, "yesterday", (byte) 6, (byte) 30, null, listener());
        idle();
        assertEquals("0x10050010", result);
    }

    @Test
    public void frameRules() {
        Frame frame = new Frame();
        // Requests and the auth frame are checked byte for byte. Each malformed response below
        // maps to its own code, and only the last returns 0.
        assertArrayEquals(new byte[]{(byte) 0x86, 0x02, 0x10, 0x10}, frame.versionRequest());
        assertArrayEquals(new byte[]{(byte) 0x86, 0x03, 0x42, 0x00, 0x42}, frame.statusRequest());
        byte[] auth = frame.buildAuthFrame((byte) 0, new byte[20], (byte) 6, (byte) 30);
        assertEquals(28, auth.length);
        assertEquals("86 1a 18 06 1e 51 15", String.format("%02x %02x %02x %02x %02x %02x %02x", auth[0],
                auth[1], auth[2], auth[23], auth[24], auth[25], auth[26]));
        assertEquals(268566545, frame.checkResponse(new byte[]{(byte) 0xaa, 0x02, 0x10}, (byte) 0x10));
        assertEquals(268566546, frame.checkResponse(new byte[]{(byte) 0xab, 0x02, 0x10, 0x10}, (byte) 0x10));
        assertEquals(268566548, frame.checkResponse(new byte[]{(byte) 0xaa, 0x02, 0x10, 0x11}, (byte) 0x10));
        assertEquals(268566547, frame.checkResponse(new byte[]{(byte) 0xaa, 0x02, 0x25, 0x25}, (byte) 0x10));
        assertEquals(0x13, frame.checkResponse(new byte[]{(byte) 0xaa, 0x03, 0x00, 0x13, 0x13}, (byte) 0x10));
        assertEquals(0, frame.checkResponse(new byte[]{(byte) 0xaa, 0x02, (byte) 0xaa, (byte) 0xaa}, (byte) 0xaa));
    }

    @Test
    public void cardInfoParsing() {
        // Eight info bytes give the scheme, version, algorithm, seed size, RTC flag and interval.
        FTCardOTPInfo info = new FTCardOTPInfo(new byte[]{0, 0x0a, 0x01, 0x10, 0, 0, 0x01, 0x13});
        assertEquals("0A 01.10 SM3 32 false 60", info.getHardwareScheme() + " " + info.getSoftwareVersion()
                + " " + info.getAlgorithm() + " " + info.getRequiredSeedByte() + " " + info.getIsBuildinRTC()
                + " " + info.getOtpInterval());
        // A seven-byte array parses without throwing and leaves the algorithm null and the
        // interval 0.
        info = new FTCardOTPInfo(new byte[7]);
        assertNull(info.getAlgorithm());
        assertEquals(0, info.getOtpInterval());
    }

    // helpers

    /** A TOTP account with the default 30 s period, as the form saves it. */
    private void store() {
        IssuerInfo info = new IssuerInfo();
        info.setIssuer("Example");
        info.setAccount("alice");
        info.setSecret(HEX);
        info.setType(1);
        // The result is ignored. The account is stored before start(), so the phone page lists it.
        MobileSoftToken.getInstance().setResultListener((s, o) -> { }).init(app).doWork(2, info);
    }

    private void start() {
        // The controller is kept so holdCardAndTap can call newIntent on the running activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void openAccount() {
        ExpandableListView list = activity.findViewById(R.id.expendablelistview);
        // Flat position 1 is the first row after the first group header, which is the single
        // stored account.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle();
    }

    private void burnFromMenu() {
        shadowOf(activity).clickMenuItem(R.id.menu_bar);
        ShadowPopupMenu.latest().getMenu().performIdentifierAction(R.id.menu_burn_seed, 0);
        idle();
    }

    private void openBurnPage(String seed) {
        click(R.id.tab_burn);
        ((EditText) activity.findViewById(R.id.edit_burn_seed)).setText(seed);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The card is held when the wait dialog asks; the system's tag intent reaches the activity. */
    private void holdCardAndTap() throws Exception {
        // A burn must already be waiting for a card, which the wait dialog shows.
        assertTrue(WaitDialog.getInstance(activity).isShowing());
        ShadowStandInIsoDep.hold(new StandInOtpCard("FT12345678", (byte) 0x5a));
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // The intent the app registered for foreground dispatch is taken from the adapter's
        // PendingIntent. It is resent with the tech action and a tag, as the system would deliver
        // it.
        Intent saved = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
        controller.newIntent(new Intent(saved).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag()));
        idle();
    }

    private String readCode() throws Exception {
        ApiNfcardOTP api = ApiNfcardOTP.getInstance(activity);
        // A fresh tag intent reaches the same held card.
        api.setCardTag(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag()));
        result = null;
        api.readTokenOTP(listener());
        idle();
        return (String) result;
    }

    private <T> ApiAsyncTaskListener<T> listener() {
        // Every callback stores its value in result whatever the status, so tests read outcomes
        // there after idle().
        return new ApiAsyncTaskListener<T>() {
            @Override
            public void onUiChange() {
            }

            @Override
            public void onResult(int status, T r) {
                result = r;
            }
        };
    }

    private static String phoneCode(long millis) throws Exception {
        // The time is passed as whole seconds since the epoch, with the same sha1, 6 digits and 30
        // s settings as the burns.
        return new OtpProvider().getNextCode("sha1", HEX, "0", 6, 30, (int) (millis / 1000), 1);
    }

    private static Tag tag() throws Exception {
        return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
    }

    private static String latestMessage() {
        // Reads the latest dialog's message whether or not that dialog is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Leaves the last seconds of a 30 s period, so that card and phone share a period. */
    private static void awayFromPeriodEdge() throws InterruptedException {
        // Waits out the first second and the last five of each 30 s period. At 27 s into a period,
        // for example, it sleeps until 1 s into the next.
        while (System.currentTimeMillis() % 30000 < 1000 || System.currentTimeMillis() % 30000 > 25000) {
            Thread.sleep(100);
        }
    }

    private void idle() {
        // Before start() sets activity, the application's main looper is idled instead.
        shadowOf(activity != null ? activity.getMainLooper() : app.getMainLooper()).idle();
    }
}
