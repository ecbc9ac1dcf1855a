package com.zenlevex.skapi.communication.transport.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlevex.otp.authenticator.Singletons;
import com.zenlevex.otp.authenticator.Totp;
import com.zenlevex.skapi.SKManager;
import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.otp.OTPInfo;
import com.zenlevex.skapi.otp.OtpManager;
import com.zenlevex.skapi.otp.OtpPeriod;
import com.zenlevex.skapi.otp.OtpSlot;
import com.zenlevex.skapi.otp.OtpType;
import com.zenlevex.skapi.communication.transport.ble.data.BleDevice;
import com.zenlevex.standin.StandInBlePeripheral;
import com.zenlevex.standin.StandInKey;
import com.zenlevex.standin.StandInOtpApplet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: BleDeviceManager scans for, connects to and exchanges framed APDUs with the stand-in BLE
 * key peripheral, each call made as a caller would (execute on a worker thread, as it blocks).
 */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceManagerTest {

    /**
     * SELECT with no AID and the applet's list command, written as hex for hex().
     */
    private static final String SELECT = "00A4040000";
    private static final String LIST = "0017000000";
    /**
     * Status word expected at the end of successful answers.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /**
     * ASCII seed for every credential here; it also feeds Totp.codes for the expected TOTP.
     */
    private static final byte[] SEED = "0123456789".getBytes(StandardCharsets.US_ASCII);

    private final List<Message> mMessages = new ArrayList<>();
    /**
     * Not final: tests replace it, and the peripheral's lambda reads the field on each request, so
     * the replacement answers from then on.
     */
    private StandInKey mKey = new StandInKey("BLEKEY01", new StandInOtpApplet().put("Example:alice", 0x01, 0x20, 6, SEED));
    private Activity mActivity;
    private BluetoothAdapter mAdapter;
    private StandInBlePeripheral mPeripheral;
    private BleDeviceManager mManager;
    private Handler mHandler;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(mActivity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mActivity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        // Message.obtain copies the message, because the looper recycles the original after
        // handleMessage returns.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                mMessages.add(Message.obtain(msg));
            }
        };
        mManager = new BleDeviceManager(mActivity, mHandler);
        // Every request the peripheral receives goes to mKey.transceive, and its result is the
        // answer.
        mPeripheral = new StandInBlePeripheral("C0:FF:EE:00:00:01", "BLE key", apdu -> mKey.transceive(apdu));
        // Advertising on the adapter's LE scanner lets the scan started by checkPermissions match
        // the peripheral.
        mPeripheral.advertise(mAdapter.getBluetoothLeScanner());
    }

    @After
    public void tearDown() {
        // Destroys the BleManager instance before the singletons are reset.
        BleManager.getInstance().destroy();
        Singletons.reset();
    }

    @Test
    public void scanFindsTheKeyByItsService() {
        assertEquals(mPeripheral.getDevice(), scan().getDevice());
    }

    @Test
    public void connectReportsStartThenSuccess() {
        connect(scan());
        assertTrue(mManager.isConnected());
    }

    @Test
    public void executeAnswersWhatTheKeyAnswers() throws Exception {
        connect(scan());
        assertArrayEquals(OK, execute(hex(SELECT)));
        // LIST answers one entry for the stored credential, followed by 90 00.
        assertArrayEquals(concat(entry("Example:alice"), OK), execute(hex(LIST)));
    }

    @Test
    public void failuresAnswerFFFFAtOnceAndDisconnectEnds() throws Exception {
        connect(scan());
        assertArrayEquals(OK, execute(hex(SELECT)));
        // The first GATT opened to the peripheral is the one connect() made.
        BluetoothGatt gatt = shadowOf(mPeripheral.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic notify = gatt.getService(StandInBlePeripheral.SERVICE)
                .getCharacteristic(StandInBlePeripheral.NOTIFY);
        // Notify refused, after an exchange that left an answer behind
        shadowOf(gatt).disallowCharacteristicNotification(notify);
        // Even with an earlier answer left behind, execute returns FF FF within the 5 s worker
        // limit rather than a stale answer.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, execute(hex(SELECT)));
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // With notifications back but writes failing, execute again returns FF FF.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, execute(hex(SELECT)));

        // Clearing first leaves only the messages caused by disconnecting.
        mMessages.clear();
        mManager.disConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[41228]", whats());
        assertFalse(mManager.isConnected());
    }

    @Test
    public void transportApduCarriesOtpOverBle() throws Exception {
        // Replaced before init. Because the lambda reads mKey per request, the calls below reach
        // this key and its two credentials.
        mKey = new StandInKey("BLEKEY03", new StandInOtpApplet().put("30:alice", 0x01, 0x20, 6, SEED)
                .put("30:bob", 0x01, 0x20, 6, SEED));
        // Init with the test handler, so messages from scans started through TransportAPDU land in
        // mMessages.
        SKManager.getInstance().init(mActivity, mHandler);
        TransportAPDU transport = TransportAPDU.getInstance();
        // Scanning through TransportAPDU yields the same three messages as checkPermissions does
        // in scan().
        transport.bleStartScan();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals("[41222, 41223, 41224]", whats());
        transport.bleConnect((BleDevice) mMessages.get(1).obj);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transport.IsConnected());

        List<String> names = new ArrayList<>();
        // listOTP blocks on BLE exchanges, so it runs on a worker. The "30:" prefix is not part of
        // the listed names.
        for (OTPInfo info : onWorker(() -> OtpManager.getInstance().listOTP(OtpSlot.SLOT_DEFAULT))) {
            names.add(new String(info.getName(), StandardCharsets.US_ASCII));
        }
        assertEquals(Arrays.asList("alice", "bob"), names);
        OTPInfo bob = new OTPInfo().setSlot(OtpSlot.SLOT_DEFAULT).setName("bob".getBytes())
                .setType(OtpType.TOTP).setPeriod(OtpPeriod.PERIOD_30);
        long at = 1234567890000L;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at));
        String code = onWorker(() -> OtpManager.getInstance().calcOTP(bob, time));
        // The expected code comes from Totp.codes with HmacSHA1, a 30 s period and 6 digits at
        // that same instant, matching how bob was put.
        assertEquals(Totp.codes("HmacSHA1", SEED, at, at, 30, 6).get(0), code);
        Apdu serial = new Apdu(0x80, 0xE3, 0x03, 0x00, null);
        assertArrayEquals(concat("BLEKEY03".getBytes(), OK), onWorker(() -> transport.SendApduToCOS(serial).getData()));

        transport.bleDisConnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(transport.IsConnected());
        // After the disconnect, SendApduToCOS is called directly on the test thread and returns
        // status 0x1001.
        assertEquals((short) 0x1001, transport.SendApduToCOS(serial).statusCode());
    }

    @Test
    public void bluetoothOffAsksToEnableAndNullDeviceIsRefused() {
        // With Bluetooth off, checkPermissions starts the enable request, starts no scan and posts
        // no message.
        shadowOf(mAdapter).setEnabled(false);
        mManager.checkPermissions();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(mActivity).getNextStartedActivity().getAction());
        assertTrue(shadowOf(mAdapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertEquals("[]", whats());

        // A null device only shows a toast, and no message reaches the handler.
        mManager.connect(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Device cannot be null", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", whats());
    }

    /**
     * Requests of 20 + 19 + 17 and 20 + 2 * 19 framed bytes; answers of 17 + 19 and 17 + 19 + 2
     * bytes ending in 90 00 (kept as they are), and one ending otherwise (90 00 added).
     */
    @Test
    public void packetsSplitAndJoinAtEveryLength() throws Exception {
        connect(scan());
        for (int length : new int[]{31, 33}) {
            // A fresh, empty applet for each length, so LIST shows only the credential just put.
            mKey = new StandInKey("BLEKEY02", new StandInOtpApplet());
            String name = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ".substring(0, length);
            byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
            // Fixed header and credential bytes, then the 10-byte seed, then tag 51 with the
            // name's length and bytes.
            byte[] put = concat(concat(hex("0009000000530C012006"), SEED), concat(new byte[]{0x51, (byte) length}, nameBytes));
            // Lc is patched once the length is known. For 31 characters the command is 10 + 10 + 2
            // + 31 = 53 bytes with Lc 48, and framing adds 3 to make 56.
            put[4] = (byte) (put.length - 5);
            assertArrayEquals(OK, execute(put));
            assertArrayEquals(concat(entry(name), OK), execute(hex(LIST)));
        }
        // A select of an unknown one-byte AID. The key answers 6A 82, and 90 00 follows it.
        assertArrayEquals(hex("6A829000"), execute(hex("00A4040001A0")));
    }

    private BleDevice scan() {
        mManager.checkPermissions();
        // The first active scan is filtered on the peripheral's service UUID.
        assertEquals(StandInBlePeripheral.SERVICE, shadowOf(mAdapter.getBluetoothLeScanner()).getActiveScans().get(0)
                .scanFilters().get(0).getServiceUuid().getUuid());
        // Ten seconds of looper time lets the scan run through to the three messages below.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals("[41222, 41223, 41224]", whats());
        // Bluetooth is on, so no enable request was started.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        return (BleDevice) mMessages.get(1).obj;
    }

    private void connect(BleDevice device) {
        // Clearing first leaves only the messages connect causes, which arrive in this order.
        mMessages.clear();
        mManager.connect(device);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[41225, 41227]", whats());
    }

    private String whats() {
        List<Integer> whats = new ArrayList<>();
        for (Message m : mMessages) {
            whats.add(m.what);
        }
        return whats.toString();
    }

    /**
     * Frames the APDU as 83, length high, length low, APDU and runs execute on a worker thread;
     * 5 s is far below execute's own 30 s limit.
     */
    private byte[] execute(byte[] apdu) throws Exception {
        // The length goes in two big-endian bytes, so the 5-byte SELECT is framed as 83 00 05
        // followed by the APDU.
        byte[] framed = concat(new byte[]{(byte) 0x83, (byte) (apdu.length >> 8), (byte) apdu.length}, apdu);
        return onWorker(() -> mManager.execute(framed).getData());
    }

    /** Runs a blocking BLE call on a worker thread, as a caller must. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The 5 s bound makes a hung exchange fail the test with a TimeoutException instead of
        // blocking it.
        return task.get(5, TimeUnit.SECONDS);
    }

    /**
     * A LIST entry of a TOTP (0x20) HMAC-SHA1 (0x01) credential.
     */
    private static byte[] entry(String name) {
        // 0x21 followed by the name, wrapped in tag 52. "Example:alice" is 13 bytes, so the entry
        // starts 52 0E 21.
        byte[] value = concat(new byte[]{0x21}, name.getBytes(StandardCharsets.US_ASCII));
        return concat(new byte[]{0x52, (byte) value.length}, value);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return StandInKey.concat(a, b);
    }

    private static byte[] hex(String s) {
        // Two characters per byte; an odd trailing character is ignored because the length is
        // floor-divided.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
