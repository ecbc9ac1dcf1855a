package com.zenlevex.otp.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.king.zxing.CameraScan;
import com.zenlevex.standin.ShadowPopupMenu;
import com.zenlevex.standin.ShadowStandInIsoDep;
import com.zenlevex.standin.StandInKey;
import com.zenlevex.standin.StandInOtpApplet;
import com.zenlevex.standin.StandInUsb;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 7-10: accounts on a hardware key, from MainActivity's device tab through DeviceHardToken,
 * OtpManager and the SDK's USB (CCID) and NFC transports to the stand-in key.
 */
@RunWith(RobolectricTestRunner.class)
public class HardKeyTest {

    private static final byte[] SEED = "12345678901234567890".getBytes(); // GEZDGNBVGY3TQOJQ...
    private final StandInOtpApplet mApplet = new StandInOtpApplet()
            .put("30:Acme_#_alice", 0x01, 0x20, 6, SEED)
            .put("Mail_#_carol", 0x01, 0x10, 6, SEED);
    private final StandInKey mKey = new StandInKey("FTK-0001-A", mApplet);
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() {
        // A phone with NFC switched on, as the runs use
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        StandInUsb.unplug(mActivity);
        ShadowPopupMenu.reset();
        ShadowPausedAsyncTask.reset();
        Singletons.reset();
    }

    private void device() {
        mActivity.findViewById(R.id.tab_device).performClick();
    }

    /** Idles the main looper while DeviceHardToken's task polls on its pool thread. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out; latest dialog: " + message());
    }

    private static boolean waiting() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && shadowOf(dialog).getTitle().toString().equals("Please wait");
    }

    /** Holds the key to the phone: reader mode gets its tag. */
    private void hold() throws Exception {
        ShadowStandInIsoDep.hold(mKey);
        Tag tag = (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L);
        shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).dispatchTagDiscovered(tag);
    }

    /** Takes the key away and waits until the app has noticed. */
    private static void takeAway() {
        ShadowStandInIsoDep.takeAway();
        waitFor(() -> "NFC disconnected!".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The list as shown: group titles, then "  account" for each child row (none on other pages). */
    private List<String> rows() {
        ExpandableListView list = mActivity.findViewById(R.id.expendablelistview);
        List<String> rows = new ArrayList<>();
        if (list == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView account = row.findViewById(R.id.tv_item_account);
            rows.add(account != null ? "  " + account.getText() : ((TextView) row).getText().toString());
        }
        return rows;
    }

    private String title() {
        return mActivity.getSupportActionBar().getTitle().toString();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
    }

    private void menu(int entry) {
        shadowOf(mActivity).clickMenuItem(R.id.menu_bar);
        ShadowPopupMenu.latest().getMenu().performIdentifierAction(entry, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Fills the manual form with a TOTP, SHA256, 8 digit, 30 s account and saves it. */
    private void save(String issuer, String account) {
        ((TextView) mActivity.findViewById(R.id.tv_manual_issuer)).setText(issuer);
        ((TextView) mActivity.findViewById(R.id.tv_manual_account)).setText(account);
        ((TextView) mActivity.findViewById(R.id.tv_manual_secret)).setText("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
        ((Spinner) mActivity.findViewById(R.id.spinner_manual_type)).setSelection(1);
        ((Spinner) mActivity.findViewById(R.id.spinner_manual_algorithm)).setSelection(1);
        ((Spinner) mActivity.findViewById(R.id.spinner_manual_digits)).setSelection(1);
        mActivity.findViewById(R.id.btn_manual_save).performClick();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the account's row: its OTP page opens and asks the key for the code. */
    private void open(String account) {
        ExpandableListView list = mActivity.findViewById(R.id.expendablelistview);
        int position = rows().indexOf("  " + account);
        list.performItemClick(list, position, list.getItemIdAtPosition(position));
        shadowOf(getMainLooper()).idle();
    }

    private void longPress(String account) {
        ExpandableListView list = mActivity.findViewById(R.id.expendablelistview);
        int position = rows().indexOf("  " + account);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void noKeyShowsWaitDialogAndClosingItEndsTheWait() {
        device();
        waitFor(HardKeyTest::waiting);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The key comes after the wait was given up: no list, no error, no toast
        StandInUsb.plugIn(mActivity, mKey, true);
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList(), rows());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.include_no_account).getVisibility());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(waiting());
    }

    @Test
    public void usbKeyListsItsAccountsGroupedByIssuerOnceAllowed() throws Exception {
        StandInUsb.plugIn(mActivity, mKey, false);
        device();
        waitFor(HardKeyTest::waiting);
        assertTrue(StandInUsb.answerPermission(mActivity, true));
        waitFor(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("Acme", "  alice", "Mail", "  carol"), rows());
        assertEquals("Accounts on the key", ((TextView) mActivity.findViewById(R.id.tv_listview_title)).getText().toString());
    }

    @Test
    public void usbKeyWorksOnAPhoneWithoutNfcOverOneLink() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("Acme", "  alice", "Mail", "  carol"), rows());
        open("carol");
        TextView otp = mActivity.findViewById(R.id.tv_otp_value);
        waitFor(() -> otp.getText().length() == 6);
        assertEquals(1, StandInUsb.powerOns());
    }

    @Test
    public void manualAddStoresTheAccountOnTheKey() {
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        menu(R.id.menu_manual);
        save("Acme", "b".repeat(55));
        assertEquals("Issuer and account together may have at most 58 characters", ShadowToast.getTextOfLatestToast());
        assertEquals(2, mApplet.names().size());

        save("Acme", "bob");
        waitFor(() -> rows().contains("  bob"));
        assertEquals(Arrays.asList("Acme", "  alice", "  bob", "Mail", "  carol"), rows());
        assertEquals("30:Acme_#_bob", mApplet.names().get(2));
        assertEquals("02 20 08 3132333435363738393031323334353637383930", mApplet.describe("30:Acme_#_bob"));
    }

    @Test
    public void aSaveThatEndsAfterTheAppClosedIsKeptQuietly() {
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        menu(R.id.menu_manual);
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        save("Acme", "bob");
        mController.pause().stop().destroy();
        // The key answers only now, to a form that is gone
        tasks.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
        assertEquals("30:Acme_#_bob", mApplet.names().get(2));
    }

    @Test
    public void scanOpensTheFormPrefilledWithTheKeysAlgorithms() {
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        menu(R.id.menu_scan);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT,
                "otpauth://totp/Acme:bob?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Acme&algorithm=SHA256&digits=8"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Add account", title());
        assertEquals("bob", ((TextView) mActivity.findViewById(R.id.tv_manual_account)).getText().toString());
        Spinner algorithms = mActivity.findViewById(R.id.spinner_manual_algorithm);
        assertEquals(2, algorithms.getAdapter().getCount());
        assertEquals("SHA256", algorithms.getSelectedItem());
        mActivity.findViewById(R.id.btn_manual_save).performClick();
        waitFor(() -> rows().contains("  bob"));
        assertEquals("02 20 08 3132333435363738393031323334353637383930", mApplet.describe("30:Acme_#_bob"));
    }

    @Test
    public void otpPageShowsTheKeysCodeAndGreysOutAtThePeriodEnd() throws Exception {
        mApplet.put("30:Acme_#_bob", 0x02, 0x20, 8, SEED);
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        long before = System.currentTimeMillis();
        open("bob");
        TextView otp = mActivity.findViewById(R.id.tv_otp_value);
        waitFor(() -> otp.getText().length() == 8);
        long after = System.currentTimeMillis();
        assertTrue(otp.getText().toString(), Totp.codes("HmacSHA256", SEED, before, after, 30, 8)
                .contains(otp.getText().toString()));
        assertEquals(mActivity.getColor(R.color.txt_blue), otp.getCurrentTextColor());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(mActivity.getColor(R.color.txt_grey), otp.getCurrentTextColor());
    }

    @Test
    public void deleteFromTheListAndFromTheOtpPageAndOfAnAbsentAccount() {
        mApplet.put("Mail_#_dave", 0x01, 0x10, 6, SEED);
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        longPress("carol");
        ShadowPopupMenu.latest().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ok();
        waitFor(() -> !rows().contains("  carol"));
        assertEquals(Arrays.asList("30:Acme_#_alice", "Mail_#_dave"), mApplet.names());

        // dave leaves the key behind the app's back: the key answers 6A82
        mApplet.process(0x00, 0x08, 0x00, 0xF0, StandInKey.concat(new byte[]{0x51, 11}, "Mail_#_dave".getBytes()));
        longPress("dave");
        ShadowPopupMenu.latest().getMenu().performIdentifierAction(R.id.menu_delete, 0);
        ok();
        waitFor(() -> message().equals("Application not found."));

        open("alice");
        menu(R.id.menu_delete);
        ok();
        waitFor(() -> "There are no accounts on the key".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(), mApplet.names());
    }

    @Test
    public void keyNamesSplitIntoIssuerAndAccountBothWays() {
        mApplet.put("60:Mail_#_bob_#_x", 0x02, 0x20, 8, SEED).put("plain", 0x01, 0x10, 6, SEED);
        StandInUsb.plugIn(mActivity, mKey, true);
        device();
        waitFor(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("Acme", "  alice", "Mail", "  carol", "  bob_#_x", "N/A", "  plain"), rows());
        menu(R.id.menu_manual);
        save("", "dave");
        waitFor(() -> rows().contains("  dave"));
        assertEquals("30:dave", mApplet.names().get(4));
    }

    @Test
    public void nfcKeyListsAddsShowsAndDeletesHeldForEachOperation() throws Exception {
        device();
        waitFor(HardKeyTest::waiting);
        hold();
        waitFor(() -> !rows().isEmpty());
        assertEquals(Arrays.asList("Acme", "  alice", "Mail", "  carol"), rows());
        takeAway();

        menu(R.id.menu_manual);
        save("Acme", "bob");
        waitFor(HardKeyTest::waiting);
        hold();
        waitFor(() -> title().equals("Device"));
        assertEquals("30:Acme_#_bob", mApplet.names().get(2));
        takeAway();
        waitFor(HardKeyTest::waiting);
        hold();
        waitFor(() -> rows().contains("  bob"));
        takeAway();

        open("bob");
        TextView otp = mActivity.findViewById(R.id.tv_otp_value);
        waitFor(HardKeyTest::waiting);
        long before = System.currentTimeMillis();
        hold();
        waitFor(() -> otp.getText().length() == 8);
        assertTrue(Totp.codes("HmacSHA256", SEED, before, System.currentTimeMillis(), 30, 8)
                .contains(otp.getText().toString()));
        takeAway();

        menu(R.id.menu_delete);
        ok();
        waitFor(HardKeyTest::waiting);
        hold();
        waitFor(() -> title().equals("Device"));
        assertEquals(Arrays.asList("30:Acme_#_alice", "Mail_#_carol"), mApplet.names());
        waitFor(HardKeyTest::waiting);
        hold();
        waitFor(() -> rows().equals(Arrays.asList("Acme", "  alice", "Mail", "  carol")));
    }
}
