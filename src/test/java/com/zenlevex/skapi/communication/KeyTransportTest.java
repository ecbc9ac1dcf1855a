package com.zenlevex.skapi.communication;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.zenlevex.otp.authenticator.Singletons;
import com.zenlevex.skapi.SKManager;
import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.Tlv;
import com.zenlevex.skapi.communication.apdu.Tlvs;
import com.zenlevex.skapi.otp.OTPInfo;
import com.zenlevex.skapi.otp.OtpAlgorithm;
import com.zenlevex.skapi.otp.OtpManager;
import com.zenlevex.skapi.otp.OtpPeriod;
import com.zenlevex.skapi.otp.OtpSlot;
import com.zenlevex.skapi.otp.OtpType;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.Aid;
import com.zenlevex.skapi.utils.SKException;
import com.zenlevex.skapi.utils.Transmit;
import com.zenlevex.standin.ShadowStandInIsoDep;
import com.zenlevex.standin.StandInKey;
import com.zenlevex.standin.StandInOtpApplet;
import com.zenlevex.standin.StandInUsb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16 and the rules jobs 7-10 rest on: APDU and TLV encoding, 61xx gathering, CCID framing,
 * SKException texts, through TransportAPDU and OtpManager to the stand-in key over USB and NFC.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyTransportTest {

    /**
     * HOTP/TOTP secret stored with every credential on the applet; the expected codes in the tests
     * are computed from it.
     */
    private static final byte[] SEED = "12345678901234567890".getBytes(); // RFC 4226
    private static final String GET_INFO = "00a10181684649444f5f325f309000";
    private final StandInOtpApplet mApplet = new StandInOtpApplet();
    /**
     * The serial command 80 E3 03 00 returns this serial number followed by 90 00.
     */
    private final StandInKey mKey = new StandInKey("FTK-0001-A", mApplet);
    /**
     * The package manager, the NFC adapter and the USB plug-in all act on this activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        StandInUsb.unplug(mActivity);
        Singletons.reset();
    }

    /** Connects the SDK to the stand-in key over USB, or over NFC held to the phone. */
    private TransportAPDU connect(Transmit type) throws Exception {
        // The transport is prepared before SKManager.init runs. For NFC the feature flag is set
        // and the adapter enabled; for USB the key is attached.
        if (type == Transmit.NFC) {
            shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).setEnabled(true);
        } else {
            StandInUsb.plugIn(mActivity, mKey, true);
        }
        SKManager.getInstance().init(mActivity, null);
        // Limits monitoring to the one transport under test.
        SKManager.getInstance().setMonitorType(Arrays.asList(type));
        if (type == Transmit.NFC) {
            ShadowStandInIsoDep.hold(mKey);
            // Tag.createMockTag is reached by reflection because it is hidden API. It gets id 01
            // 02 03 04, tech list {3}, one empty extras Bundle and a handle of 0.
            shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).dispatchTagDiscovered((Tag) Tag.class
                    .getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                    .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{3}, new Bundle[]{new Bundle()}, 0L));
        }
        // Runs the main-looper work queued by init, monitor setup and tag dispatch, so the
        // connection exists before the instance is returned.
        shadowOf(getMainLooper()).idle();
        return TransportAPDU.getInstance();
    }

    private static String hex(byte[] bytes) {
        return HexUtil.encodeHexStr(bytes);
    }

    private static OTPInfo info(String name, OtpType type) {
        return new OTPInfo().setSlot(OtpSlot.SLOT_DEFAULT).setName(name.getBytes()).setType(type)
                .setPeriod(OtpPeriod.PERIOD_30);
    }

    /**
     * Returns null on success and the exception text on failure, so one assertEquals can check
     * either outcome.
     */
    private static String error(SKCall call) {
        try {
            call.run();
            return null;
        } catch (SKException e) {
            return e.getMessage();
        }
    }

    /**
     * Like Runnable, but allowed to throw the SKException that error() catches.
     */
    private interface SKCall {
        void run() throws SKException;
    }

    @Test
    public void apduAndTlvEncoding() {
        // With no data, the command is only the four header bytes plus a zero length byte.
        assertEquals("00a4040000", hex(new Apdu(0x00, 0xA4, 0x04, 0x00, null).getCommandData()));
        // Data "cafe" is preceded by its length, 02.
        assertEquals("80e20102" + "02cafe", hex(new Apdu((byte) 0x80, (byte) 0xE2, 1, 2, HexUtil.hexStringToBytes("cafe")).getCommandData()));
        // 256 data bytes do not fit the one-byte length, so building the command throws.
        assertThrows(IllegalStateException.class, () -> new Apdu(0, 0xDB, 0x3F, 0xFF, new byte[256]).getCommandData());

        // Tag 52 holds 2 bytes, two-byte tag 7F49 holds 200 and tag 80 holds 300, which covers the
        // short, 81 and 82 length forms.
        byte[] data = Tlvs.TlvToData(Arrays.asList(new Tlv((byte) 0x52, new byte[]{0x21, 0x31}),
                new Tlv(0x7F49, new byte[200]), new Tlv((byte) 0x80, new byte[300])));
        // 200 (0xC8) is above 0x7F, so it is written as 81 C8. The 7F49 header starts at offset 4,
        // right after 52 02 21 31.
        assertEquals("52022131" + "7f4981c8", hex(Arrays.copyOf(data, 8)));
        // Offset 208 = 4 for the first TLV + 4 for 7F 49 81 C8 + 200 value bytes. 300 is 0x012C,
        // written as 82 01 2C.
        assertEquals("8082012c", hex(Arrays.copyOfRange(data, 208, 212)));
        List<String> parsed = new ArrayList<>();
        for (Tlv tlv : Tlvs.parseTlvList(data)) {
            parsed.add(Integer.toHexString(tlv.getTag()) + ":" + tlv.getLength());
        }
        assertEquals(Arrays.asList("52:2", "7f49:200", "80:300"), parsed);
        assertArrayEquals(new byte[]{0x21, 0x31}, Tlvs.unpackValue((byte) 0x52, data));
        // A Tlv with tag 0x1F and no value is rejected.
        assertThrows(IllegalArgumentException.class, () -> new Tlv(0x1F, null));
        // A declared length of 3 with only one value byte left is rejected rather than read past
        // the end.
        assertThrows(IllegalArgumentException.class, () -> Tlvs.parseTlvList(new byte[]{0x52, 0x03, 0x01}));
        // Asking for a tag absent from the data throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> Tlvs.unpackValue(0x53, data));
    }

    @Test
    public void longAnswersAreGatheredFromTheir61xxParts() throws Exception {
        List<String> names = new ArrayList<>();
        // Each name is 45 or 46 characters, so twelve entries exceed the 256 bytes of one short
        // answer, and the transport has to fetch the 61xx remainder.
        for (int i = 0; i < 12; i++) {
            names.add("Issuer" + i + "_#_" + "account".repeat(5));
            // The "60:" prefix on the stored name and 0x02 are read back as a 60 s period and
            // SHA-256, as the loop below checks. The listed name comes back without the prefix.
            mApplet.put("60:" + names.get(i), 0x02, 0x20, 8, SEED);
        }
        connect(Transmit.CCID);
        List<String> listed = new ArrayList<>();
        for (OTPInfo info : OtpManager.getInstance().listOTP(OtpSlot.SLOT_DEFAULT)) {
            listed.add(new String(info.getName()));
            assertEquals(OtpPeriod.PERIOD_60, info.getPeriod());
            assertEquals(OtpAlgorithm.SHA256, info.getHash());
        }
        // Comparing the whole list in order shows that no piece was lost or repeated when the
        // parts were joined.
        assertEquals(names, listed);
    }

    @Test
    public void ccidFramesKeepTheirSequenceAndWaitOutTimeExtensions() throws Exception {
        mApplet.put("hotp", 0x01, 0x10, 6, SEED).put("30:totp", 0x01, 0x20, 8, SEED);
        TransportAPDU transport = connect(Transmit.CCID);
        // Sequence numbers wrap after 0x7E; every answer still matches its request
        for (int i = 0; i < 130; i++) {
            assertEquals(hex("FTK-0001-A".getBytes()) + "9000",
                    hex(transport.SendApduToCOS(new Apdu(0x80, 0xE3, 0x03, 0x00, null)).getData()));
        }
        // Computing is answered after a time extension; the key's counter advances (RFC 4226)
        assertEquals("755224", OtpManager.getInstance().calcOTP(info("hotp", OtpType.HOTP), null));
        // The second call yields the next counter value, so the first call advanced the stored
        // counter.
        assertEquals("287082", OtpManager.getInstance().calcOTP(info("hotp", OtpType.HOTP), null));
        // TOTP for the time given (RFC 6238)
        assertEquals("89005924", OtpManager.getInstance().calcOTP(info("totp", OtpType.TOTP),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1234567890000L))));
    }

    @Test
    public void skExceptionsCarryTheTextOfTheStatusWord() throws Exception {
        connect(Transmit.CCID);
        OtpManager otp = OtpManager.getInstance();
        // The applet is empty, so deleting "gone" turns the key's status word into this text.
        assertEquals("Application not found.", error(() -> otp.deleteOTP(info("gone", OtpType.HOTP))));
        assertEquals("Application not found.", error(() -> otp.calcOTP(info("gone", OtpType.TOTP), "2024-01-31 12:00:00")));
        // Month 13 gets the time-format text rather than the key's not-found text.
        assertEquals("Time format should be yyyy-MM-dd HH:mm:ss.",
                error(() -> otp.calcOTP(info("gone", OtpType.TOTP), "2024-13-31 12:00:00")));
        // A 65-character name draws the name error.
        assertEquals("Name Error.", error(() -> otp.configOTP(info("n".repeat(65), OtpType.TOTP)
                .setHash(OtpAlgorithm.SHA1).setSeed(SEED))));
        // Status word 9000 maps to the fallback text.
        assertEquals("Unknown Error.", new SKException((short) 0x9000).getMessage());
        // The byte constructor maps 0xE0 to the extension error text.
        assertEquals("Extension specific error.", new SKException((byte) 0xE0).getMessage());
        // Once the looper has handled the unplug, calls fail with the not-connected text instead
        // of reaching a key.
        StandInUsb.unplug(mActivity);
        shadowOf(getMainLooper()).idle();
        assertEquals("Device not connected.", error(() -> otp.listOTP(OtpSlot.SLOT_DEFAULT)));
    }

    @Test
    public void extrasOverNfc() throws Exception {
        TransportAPDU transport = connect(Transmit.NFC);
        // A key that answers neither serial command: the applet selected before is selected again
        List<Integer> sent = new ArrayList<>();
        // This replacement key records each instruction byte. It answers 9000 only to SELECT (A4)
        // and 6D00 to anything else.
        ShadowStandInIsoDep.hold(command -> {
            sent.add(command[1] & 0xFF);
            return StandInKey.sw((command[1] & 0xFF) == 0xA4 ? 0x9000 : 0x6D00);
        });
        transport.SelectAppletByAID(Aid.OTP);
        // With every serial command refused, the serial number is the empty string, not an
        // exception.
        assertEquals("", transport.getSerialNumber());
        // Clearing here leaves only what the second select sends.
        sent.clear();
        transport.SelectAppletByAID(Aid.OTP);
        // The second select sends exactly one A4 and nothing else.
        assertEquals(Arrays.asList(0xA4), sent);
        ShadowStandInIsoDep.hold(mKey);
        assertEquals("FTK-0001-A", transport.getSerialNumber());
        // Over NFC both the connected time and the interface read 0.
        assertEquals(0, transport.getConnectedTime());
        assertEquals(0, transport.getInterface());
        ShadowStandInIsoDep.takeAway();
    }

    @Test
    public void extrasOverUsbCcidAndHid() throws Exception {
        TransportAPDU transport = connect(Transmit.CCID);
        assertEquals("FTK-0001-A", transport.getSerialNumber());
        // Over USB CCID the interface reads 3 before anything sets it.
        assertEquals(3, transport.getInterface());
        // The value set here is read back unchanged, and it still holds after the switch to HID
        // below.
        transport.setInterface(0x0284);
        assertEquals(0x0284, transport.getInterface());
        // CTAP requests go in 240-byte pieces, chained with class 0x90 up to the last one
        for (int size : new int[]{240, 300, 480}) {
            // Byte 0 is 0x04 and the rest are zero. 240 bytes fit one piece, 300 need 240 + 60,
            // and 480 need two full pieces.
            byte[] request = new byte[size];
            request[0] = 0x04;
            assertEquals(GET_INFO, hex(transport.SendApduToCOS(request).getData()));
        }
        // Switches to HID on the same key. Both a CTAP request and the serial APDU still get their
        // answers.
        transport.changeMonitorType(Transmit.HID);
        assertEquals(Transmit.HID, transport.getMonitorType());
        assertEquals(GET_INFO, hex(transport.SendApduToCOS(new byte[]{0x04}).getData()));
        assertEquals(hex("FTK-0001-A".getBytes()) + "9000",
                hex(transport.SendApduToCOS(new Apdu(0x80, 0xE3, 0x03, 0x00, null)).getData()));
        assertEquals(0x0284, transport.getInterface());
        // After DisConnect the transport reports itself disconnected.
        transport.DisConnect();
        assertFalse(transport.IsConnected());
    }
}
