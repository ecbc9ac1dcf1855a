/*
 * Drives the app through Robolectric as a user would. Each test builds MainActivity with start(),
 * then taps menus, fills the manual form, feeds scanner results and reads back the phone list, the
 * OTP page and toasts. The helpers idle the main looper after every action, so fragment changes
 * and database work finish before the assertions run. TOTP codes are checked against Totp.codes at
 * the instants just before and after the page opens, because a period may roll over between them.
 * HOTP codes are checked exactly, because each opening advances a stored counter. App singletons
 * are cleared in tearDown so that the next test opens its own SQLiteHelper.
 */
package com.zenlevex.otp.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.zenlevex.otp.authenticator.data.SQLiteHelper;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.service.impl.IssuerServiceImpl;
import com.zenlevex.standin.ShadowPopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-6 and 13: phone tokens run from MainActivity through the real fragments,
 * MobileSoftToken, IssuerServiceImpl and SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTokensTest {

    /**
     * Base32 secret for every HOTP account; a new account's first three openings must give 755224,
     * 287082 and 359152 in that order.
     */
    private static final String HOTP_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"; // RFC 4226
    /**
     * Kept so that hotpCounterAdvancesAndIsStored can take the activity through pause, stop and
     * destroy before it starts again.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @After
    public void tearDown() {
        ShadowPopupMenu.reset();
        // The database helper is closed before Singletons.reset clears its static instance field.
        SQLiteHelper.getInstance(mActivity).close();
        Singletons.reset();
    }

    private void start() {
        // setup() runs create, start and resume and makes the activity visible, so views and the
        // action bar exist when it returns.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Lets posted work, such as fragment transactions, finish before the first assertion.
        idle();
    }

    private static void idle() {
        // Runs every task that is due on the paused main looper without moving the clock; delayed
        // tasks such as the countdown wait for idleFor.
        shadowOf(getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String title() {
        // The action bar title shows which page is open; the tests expect Phone, OTP, Add account
        // or Details.
        return mActivity.getSupportActionBar().getTitle().toString();
    }

    /** The action bar item, then an entry of the popup it opens. */
    private void menu(int entry) {
        // The action bar item opens a PopupMenu, and the shadow records it so the chosen entry can
        // be fired on its menu directly.
        shadowOf(mActivity).clickMenuItem(R.id.menu_bar);
        ShadowPopupMenu.latest().getMenu().performIdentifierAction(entry, 0);
        idle();
    }

    /** Fills the manual form (type 0 HOTP, 1 TOTP) and saves it; gives the toast, if any. */
    private String save(String issuer, String account, String secret, int type) {
        // Toasts are cleared first, so a null result proves that this save showed none.
        ShadowToast.reset();
        ((TextView) view(R.id.tv_manual_issuer)).setText(issuer);
        ((TextView) view(R.id.tv_manual_account)).setText(account);
        ((TextView) view(R.id.tv_manual_secret)).setText(secret);
        ((Spinner) view(R.id.spinner_manual_type)).setSelection(type);
        view(R.id.btn_manual_save).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private void add(String issuer, String account, String secret, int type) {
        menu(R.id.menu_manual);
        // add() is for valid input only: the save must show no toast and must also return to the
        // phone list.
        assertEquals(null, save(issuer, account, secret, type));
        assertEquals("Phone", title());
    }

    /** The phone list as shown: group titles, then "  account" for each child row. */
    private List<String> rows() {
        // The adapter of an ExpandableListView flattens the shown groups and their children into
        // one list, so these indexes are the positions that item clicks take.
        ExpandableListView list = view(R.id.expendablelistview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds each row as it would be drawn; passing null as the convert view makes
            // it build a fresh one.
            View row = list.getAdapter().getView(i, null, list);
            TextView account = row.findViewById(R.id.tv_item_account);
            // Child rows carry tv_item_account. A row without it is a group header, and its view
            // is itself the TextView holding the issuer.
            rows.add(account != null ? "  " + account.getText() : ((TextView) row).getText().toString());
        }
        return rows;
    }

    private int position(String account) {
        int position = rows().indexOf("  " + account);
        // Fails with the account name as the message when no child row shows it, instead of
        // clicking position -1.
        assertTrue(account, position >= 0);
        return position;
    }

    /** Taps the account's row: its OTP page opens and shows the code. */
    private String open(String account) {
        ExpandableListView list = view(R.id.expendablelistview);
        int position = position(account);
        // Passes the flat position and its id, which are what the list's item click listener
        // receives.
        list.performItemClick(list, position, list.getItemIdAtPosition(position));
        idle();
        assertEquals("OTP", title());
        return text(R.id.tv_otp_value);
    }

    private void back() {
        // Goes through the dispatcher as the system back button does, so any registered back
        // callbacks run.
        mActivity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private static void answer(boolean ok) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Acts on the dialog shown last: ok presses the positive button, otherwise the negative
        // one.
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static List<String> totp(long before, long after, int period, int digits) throws Exception {
        // Fixed key bytes that the TOTP tests' secret must yield, because the app's code has to
        // appear among these SHA-1 codes; ISO-8859-1 turns each char into a single byte.
        return Totp.codes("HmacSHA1", "Hello!\u00de\u00ad\u00be\u00ef".getBytes("ISO-8859-1"), before, after, period, digits);
    }

    /** Menu → scan, with the camera answering the given text. */
    private void scan(String text) {
        menu(R.id.menu_scan);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        // The scan entry only launches the capture screen; the test checks its class and then
        // answers in its place.
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        // Delivers RESULT_OK with the text under CameraScan.SCAN_RESULT, as if the camera had
        // decoded it.
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(CameraScan.SCAN_RESULT, text));
        idle();
    }

    @Test
    public void phoneListIsEmptyThenGroupsByIssuer() {
        start();
        // With no accounts the placeholder is shown and the list has no rows.
        assertEquals(View.VISIBLE, view(R.id.include_no_account).getVisibility());
        assertEquals(Arrays.asList(), rows());
        // an account stored meanwhile shows after a tap on the placeholder
        IssuerInfo stored = new IssuerInfo();
        stored.setAccount("carol");
        // Saved through the service instead of the UI, and with no issuer, so it only appears
        // under N/A once the list is refreshed.
        new IssuerServiceImpl(mActivity).save(stored);
        view(R.id.include_no_account).performClick();
        assertEquals(Arrays.asList("N/A", "  carol"), rows());

        add("GitHub", "john_doe", "JBFHX9CSUMMI2IFV", 1);
        // An empty issuer puts bob under N/A, next to carol.
        add("", "bob", "JBFHX9CSUMMI2IFV", 0);
        assertEquals(View.GONE, view(R.id.include_no_account).getVisibility());
        // groups follow the accounts' order (the list query groups by account)
        assertEquals(Arrays.asList("N/A", "  bob", "  carol", "GitHub", "  john_doe"), rows());
    }

    @Test
    public void manualFormToastsEachInputError() {
        start();
        menu(R.id.menu_manual);
        // Each rejected save below leaves the form open; the title is checked again after the last
        // error.
        assertEquals("Add account", title());
        assertEquals("The account cannot be empty", save("GitHub", "", "JBFHX9CSUMMI2IFV", 1));
        // 6 + 53 = 59 characters, one over the limit.
        assertEquals("Issuer and account together may have at most 58 characters",
                save("GitHub", "a".repeat(53), "JBFHX9CSUMMI2IFV", 1));
        assertEquals("The secret key cannot be empty", save("GitHub", "a", "", 1));
        // '!' is outside the Base32 alphabet.
        assertEquals("The secret key is not valid Base32", save("GitHub", "a", "JBSWY3D!", 1));
        // Six Base32 characters carry 6 × 5 = 30 bits, which is only 3 whole bytes, one short of
        // the minimum.
        assertEquals("The secret key must have at least 4 bytes", save("GitHub", "a", "JBSWY3", 1));
        // 104 × 5 = 520 bits make 65 bytes. The accepted save below uses 103 characters, 515 bits,
        // which rounds down to 64 whole bytes.
        assertEquals("The secret key may have at most 64 bytes", save("GitHub", "a", "A".repeat(104), 1));
        assertEquals("Add account", title());
        // 6 + 52 = 58 characters and 64 bytes are still taken
        assertEquals(null, save("GitHub", "a".repeat(52), "A".repeat(103), 1));
        // The accepted save returns to the list and shows the new group.
        assertEquals(Arrays.asList("GitHub", "  " + "a".repeat(52)), rows());
    }

    @Test
    public void scanPrefillsTheFormAndRefusesOtherText() throws Exception {
        start();
        // Only the third text fills the form. The first is not an otpauth URI, and the second
        // joins its parameters with a second '?' instead of '&'.
        String[] scans = {"https://example.com/?secret=JBFHX9CSUMMI2IFV",
                "otpauth://totp/a?secret=JBFHX9CSUMMI2IFV?issuer=b",
                "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example&digits=8&period=60"};
        ShadowToast.reset();
        for (String scan : scans) {
            scan(scan);
        }
        // Two toasts for three scans: each refused text shows one and the accepted text shows
        // none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The QR code is not an OTP account", ShadowToast.getTextOfLatestToast());
        assertEquals("Add account", title());
        assertEquals("Example", text(R.id.tv_manual_issuer));
        assertEquals("alice@example.com", text(R.id.tv_manual_account));
        // After a scan the secret field and the settings block are hidden, while the spinners
        // still hold the scanned digits and period.
        assertEquals(View.GONE, view(R.id.tv_manual_secret).getVisibility());
        assertEquals(View.GONE, view(R.id.ll_manual_setting).getVisibility());
        assertEquals("8", ((Spinner) view(R.id.spinner_manual_digits)).getSelectedItem());
        assertEquals("60", ((Spinner) view(R.id.spinner_manual_period)).getSelectedItem());
        view(R.id.btn_manual_save).performClick();
        idle();
        assertEquals(Arrays.asList("Example", "  alice@example.com"), rows());
        // Taking the time before and after the page opens bounds the instant at which the code was
        // made, and Totp.codes gives the code for both ends.
        long before = System.currentTimeMillis();
        String code = open("alice@example.com");
        // The code uses the 60 s period and 8 digits from the URI, not the defaults of 30 and 6
        // shown in the details test.
        assertTrue(code, totp(before, System.currentTimeMillis(), 60, 8).contains(code));

        // otpauth writes the algorithm in upper case; a HOTP counter is kept
        back();
        // SHA256 in the URI must select HmacSHA256, and the period falls back to its default of
        // 30, as checked below.
        scan("otpauth://totp/Harbor:nils?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA"
                + "&issuer=Harbor&algorithm=SHA256&digits=8");
        view(R.id.btn_manual_save).performClick();
        idle();
        before = System.currentTimeMillis();
        code = open("nils");
        assertTrue(code, Totp.codes("HmacSHA256", "12345678901234567890123456789012".getBytes(), before,
                System.currentTimeMillis(), 30, 8).contains(code));
        back();
        // The two expected codes are the ones for counters 5 and 6 of this secret, so the scanned
        // counter is used first and then advanced.
        scan("otpauth://hotp/Acme:ina?secret=" + HOTP_SECRET + "&issuer=Acme&counter=5");
        view(R.id.btn_manual_save).performClick();
        idle();
        assertEquals("254676", open("ina"));
        back();
        assertEquals("287922", open("ina"));
    }

    @Test
    public void totpPageShowsCodeCountsDownCopiesAndDetails() throws Exception {
        start();
        add("GitHub", "john_doe", "JBFHX9CSUMMI2IFV", 1);
        long before = System.currentTimeMillis();
        String code = open("john_doe");
        assertTrue(code, totp(before, System.currentTimeMillis(), 30, 6).contains(code));

        // the countdown ends and the page asks for the code again
        ((TextView) view(R.id.tv_otp_value)).setText("");
        // The code is blanked and the clock moved past one full 30 s period, so a 6-digit value
        // can only come from the page refreshing itself when its countdown ran out.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(6, text(R.id.tv_otp_value).length());

        ShadowToast.reset();
        // A long press on the page copies the shown code and shows a toast.
        view(R.id.ll_fragment_otp).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip must match the code shown now, after the refresh.
        assertEquals(text(R.id.tv_otp_value), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        menu(R.id.menu_detail);
        assertEquals("Details", title());
        // A manual TOTP entry saved without touching the settings gets SHA1, a period of 30 and 6
        // digits.
        assertEquals(Arrays.asList("GitHub", "john_doe", "TOTP", "SHA1", "30", "6"), Arrays.asList(
                text(R.id.issuer_text), text(R.id.account_text), text(R.id.type_text),
                text(R.id.algorithm_text), text(R.id.period_text), text(R.id.length_text)));
    }

    @Test
    public void hotpCounterAdvancesAndIsStored() {
        start();
        // Type 0 makes an HOTP account, so each opening below asks for a new code.
        add("RFC", "hotp", HOTP_SECRET, 0);
        assertEquals("755224", open("hotp"));
        back();
        // The second opening uses the next counter, so the code differs from the first.
        assertEquals("287082", open("hotp"));

        // Tears down the activity and drops every cached singleton, as an app restart would, so
        // the next code must come from the counter stored in SQLite.
        mController.pause().stop().destroy();
        SQLiteHelper.getInstance(mActivity).close();
        Singletons.reset();
        start();
        // Getting the third code, not the first, shows that the advanced counter was persisted.
        assertEquals("359152", open("hotp"));
    }

    @Test
    public void deleteAfterConfirmFromListAndOtpPage() {
        start();
        add("A", "first", HOTP_SECRET, 0);
        // Two accounts share one issuer, so deleting one keeps the group.
        add("A", "second", HOTP_SECRET, 0);

        ExpandableListView list = view(R.id.expendablelistview);
        // The first pass cancels the confirmation and must keep the account; the second pass
        // confirms it.
        for (boolean ok : new boolean[]{false, true}) {
            int position = position("first");
            // Calls the long-click listener directly with the flat position, as a long press on
            // the row would.
            list.getOnItemLongClickListener().onItemLongClick(list, list, position, list.getItemIdAtPosition(position));
            // On the list's popup the details entry is hidden.
            assertFalse(ShadowPopupMenu.latest().getMenu().findItem(R.id.menu_detail).isVisible());
            ShadowPopupMenu.latest().getMenu().performIdentifierAction(R.id.menu_delete, 0);
            answer(ok);
        }
        assertEquals(Arrays.asList("A", "  second"), rows());

        open("second");
        menu(R.id.menu_delete);
        answer(false);
        // Cancelling on the OTP page keeps that page open.
        assertEquals("OTP", title());
        menu(R.id.menu_delete);
        answer(true);
        assertEquals("Phone", title());
        // Confirming deletes the last account and returns to an empty list.
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void aboutShowsTheVersion() {
        start();
        view(R.id.tab_about).performClick();
        idle();
        // The version label as the about tab renders it.
        assertEquals("Version:2.6", text(R.id.tv_about_version));
    }
}
