package com.zenlevex.skapi;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlevex.otp.authenticator.MainActivity;
import com.zenlevex.otp.authenticator.Singletons;
import com.zenlevex.skapi.piv.CertSlot;
import com.zenlevex.skapi.piv.KeyType;
import com.zenlevex.skapi.piv.PinPolicy;
import com.zenlevex.skapi.piv.PivCertManager;
import com.zenlevex.skapi.piv.TouchPolicy;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.SKCallback;
import com.zenlevex.skapi.utils.Transmit;
import com.zenlevex.standin.StandInKey;
import com.zenlevex.standin.StandInPivApplet;
import com.zenlevex.standin.StandInUsb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 14: PivManager on the stand-in key over USB (CCID), as a caller runs it after SKManager.init.
 */
@RunWith(RobolectricTestRunner.class)
public class PivManagerTest {
    private static final String PIN = "123456";
    /**
     * 24-byte management key passed to every authenticating operation; reset brings it back.
     */
    private static final byte[] KEY = HexUtil.hexStringToBytes("010203040506070801020304050607080102030405060708");
    private static final byte[] MESSAGE = "message to sign".getBytes(StandardCharsets.UTF_8);
    private static final CertSlot SLOT = CertSlot.PIV_OBJ_AUTHENTICATION;

    private MainActivity mActivity;
    private PivManager mPiv;
    // INS of every command the key's applets saw
    private final List<Integer> mSeen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Messages from onSuccess and onError in arrival order; run() expects exactly one per
     * operation.
     */
    private final List<String> mReports = Collections.synchronizedList(new ArrayList<>());
    /**
     * Starts with no permits and gains one for each completion message, so run() waits for its own
     * operation.
     */
    private final Semaphore mDone = new Semaphore(0);
    /**
     * volatile, like the synchronized lists, so the test thread reads what the callback stored.
     */
    private volatile Object mResult;

    // PivManager posts 41230 once an operation has called back
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            if (msg.what == 41230) {
                mDone.release();
            }
            // Every message is dropped instead of queued, so nothing reaches the main looper;
            // returning true tells the sender the message was accepted.
            return true;
        }
    };

    private final SKCallback mCallback = new SKCallback() {
        @Override
        public void onSuccess(String msg, Object object) {
            // Only onSuccess carries a result; after an error mResult stays null, as run() left
            // it.
            mResult = object;
            mReports.add(msg);
        }

        @Override
        public void onError(String msg) {
            mReports.add(msg);
        }
    };

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // Gives the device an enabled NFC adapter before SKManager.init, since NFC is one of the
        // monitored transports.
        shadowOf(NfcAdapter.getDefaultAdapter(mActivity)).setEnabled(true);
        SKManager.getInstance().init(mActivity, mHandler);
        SKManager.getInstance().setMonitorType(Arrays.asList(Transmit.CCID, Transmit.NFC));
        StandInUsb.plugIn(mActivity, new StandInKey("SK20240001", (cla, ins, p1, p2, data) -> {
            mSeen.add(ins);
            return null;
        }, new StandInPivApplet()), true);
        // Idles so the plug-in is handled before PivManager is set up.
        shadowOf(Looper.getMainLooper()).idle();
        mPiv = PivManager.getInstance();
        // PivManager gets the same counting handler as SKManager.
        mPiv.init(mHandler);
    }

    @After
    public void tearDown() {
        StandInUsb.unplug(mActivity);
        // The unplug is processed on the looper before Singletons.reset drops the managers.
        shadowOf(Looper.getMainLooper()).idle();
        Singletons.reset();
    }

    /**
     * Runs one operation and gives its one report ("Success" or the error text).
     */
    private String run(Consumer<SKCallback> operation) throws InterruptedException {
        mReports.clear();
        mResult = null;
        operation.accept(mCallback);
        // Waits up to 60 s, so a missing completion message fails here instead of hanging the
        // test.
        assertTrue(mDone.tryAcquire(60, TimeUnit.SECONDS));
        // Uses the report list as the failure message, so extra or missing reports show up.
        assertEquals(mReports.toString(), 1, mReports.size());
        return mReports.get(0);
    }

    private X509Certificate certificate(CertSlot slot) throws InterruptedException {
        // A slot without a certificate still reports Success and leaves mResult null, which the
        // tests check after deletions.
        assertEquals("Success", run(c -> mPiv.readCertificate(slot, c)));
        return (X509Certificate) mResult;
    }

    private byte[] sign(CertSlot slot, KeyType type, String algorithm) throws Exception {
        Signature signature = Signature.getInstance(algorithm);
        // The Signature object only names the algorithm; the signature comes back as bytes in
        // mResult.
        assertEquals("Success", run(c -> mPiv.sign(PIN, KEY, slot, type, MESSAGE, signature, c)));
        return (byte[]) mResult;
    }

    private String verify(CertSlot slot, byte[] message, String algorithm, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        // Returns the report instead of asserting on it, because tests also expect failures.
        return run(c -> mPiv.verify(slot, message, verifier, signature, c));
    }

    @Test
    public void pinIsVerifiedAndChanged() throws Exception {
        assertEquals("Success", run(c -> mPiv.verifyPIN(PIN, c)));
        // A wrong PIN reports the tries left.
        assertEquals("Invalid PIN, 2 time remaining.", run(c -> mPiv.verifyPIN("654321", c)));

        // A PIN of the wrong length stops each authenticating operation before the key is asked
        mSeen.clear();
        String lengthError = "PIV PIN input error, The length should be [6, 8].";
        // 12345 has 5 digits, below the required 6 to 8, in each of these three calls.
        assertEquals(lengthError, run(c -> mPiv.generateKey("12345", KEY, SLOT, KeyType.ECCP256, PinPolicy.DEFAULT, TouchPolicy.DEFAULT, c)));
        assertEquals(lengthError, run(c -> mPiv.importCertificate("12345", KEY, SLOT, null, c)));
        assertEquals(lengthError, run(c -> mPiv.deleteCertificate("12345", KEY, SLOT, c)));
        // No command at all reached the applets.
        assertEquals("[]", mSeen.toString());

        assertEquals("Success", run(c -> mPiv.changePIN(PIN, "654321", c)));
        // Two tries are left again after the successful change, and the old PIN is refused.
        assertEquals("Invalid PIN, 2 time remaining.", run(c -> mPiv.verifyPIN(PIN, c)));
        assertEquals("Success", run(c -> mPiv.verifyPIN("654321", c)));
        assertEquals("Success", run(c -> mPiv.changePUK("12345678", "87654321", c)));
        // A wrong PUK is reported with the same text as a wrong PIN.
        assertEquals("Invalid PIN, 2 time remaining.", run(c -> mPiv.changePUK("12345678", "11111111", c)));
        assertEquals("Success", run(c -> mPiv.changePUK("87654321", "11111111", c)));
    }

    @Test
    public void managementKeyIsReplaced() throws Exception {
        KeyPair pair = PivCertManager.generateEcKey(256);
        // The certificate is made off the key with a local EC pair, so its import can be tried
        // under either management key.
        X509Certificate cert = new PivCertManager().createCertificate(PIN, KEY, SLOT, KeyType.ECCP256,
                pair.getPublic(), pair.getPrivate(), "Tester", 1);
        byte[] newKey = HexUtil.hexStringToBytes("1122334455667788990011223344556677889900AABBCCDD");

        assertEquals("Success", run(c -> mPiv.setManagementKey(PIN, KEY, newKey, c)));
        // After the change, the old key fails authentication and nothing is written to the slot.
        assertEquals("Authentication failed, MEK maybe invalid.", run(c -> mPiv.importCertificate(PIN, KEY, SLOT, cert, c)));
        assertNull(certificate(SLOT));
        assertEquals("Success", run(c -> mPiv.importCertificate(PIN, newKey, SLOT, cert, c)));
        assertEquals(cert, certificate(SLOT));
    }

    @Test
    public void selfSignedCertificateSignsVerifiesAndDecrypts() throws Exception {
        assertEquals("Success", run(c -> mPiv.generateSelfSignCertificate(PIN, KEY, SLOT, KeyType.RSA2048,
                "Tester", 1, PinPolicy.DEFAULT, TouchPolicy.DEFAULT, c)));
        assertEquals("CN=Tester", certificate(SLOT).getSubjectX500Principal().getName());

        byte[] signature = sign(SLOT, KeyType.RSA2048, "SHA256withRSA");
        assertEquals("Success", verify(SLOT, MESSAGE, "SHA256withRSA", signature));
        byte[] changed = "message to sign!".getBytes(StandardCharsets.UTF_8);
        // One extra character in the message makes the check fail.
        assertEquals("Signature verification failed.", verify(SLOT, changed, "SHA256withRSA", signature));

        // The same Cipher object is passed to both calls; encryption and decryption both go
        // through PivManager with the slot, and each result arrives in mResult.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        assertEquals("Success", run(c -> mPiv.encrypt(SLOT, MESSAGE, cipher, c)));
        byte[] cipherText = (byte[]) mResult;
        assertEquals("Success", run(c -> mPiv.decrypt(SLOT, cipherText, cipher, c)));
        assertArrayEquals(MESSAGE, (byte[]) mResult);
    }

    @Test
    public void eccKeysSignAndCertificatesComeAndGo() throws Exception {
        CertSlot signing = CertSlot.PIV_OBJ_SIGNATURE;
        // PIN policy ONCE and touch policy NEVER are accepted for a signing slot.
        assertEquals("Success", run(c -> mPiv.generateSelfSignCertificate(PIN, KEY, signing, KeyType.ECCP256,
                "Tester", 1, PinPolicy.ONCE, TouchPolicy.NEVER, c)));
        byte[] signature = sign(signing, KeyType.ECCP256, "SHA256withECDSA");
        assertEquals("Success", verify(signing, MESSAGE, "SHA256withECDSA", signature));

        // The public key answered is the one of the key pair the key made in the slot
        CertSlot slot = CertSlot.PIV_OBJ_KEY_MANAGEMENT;
        assertEquals("Success", run(c -> mPiv.generateKey(PIN, KEY, slot, KeyType.ECCP256, PinPolicy.DEFAULT, TouchPolicy.DEFAULT, c)));
        // generateKey returns the new public key in mResult, not a certificate.
        PublicKey publicKey = (PublicKey) mResult;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(sign(slot, KeyType.ECCP256, "SHA256withECDSA")));
        // The attestation slot also accepts a generated key.
        assertEquals("Success", run(c -> mPiv.generateKey(PIN, KEY, CertSlot.PIV_OBJ_ATTESTATION, KeyType.ECCP256,
                PinPolicy.DEFAULT, TouchPolicy.DEFAULT, c)));

        X509Certificate cert = certificate(signing);
        // The signing slot's certificate is copied into the key-management slot.
        assertEquals("Success", run(c -> mPiv.importCertificate(PIN, KEY, slot, cert, c)));
        assertEquals(cert, certificate(slot));
        assertEquals("Success", run(c -> mPiv.deleteCertificate(PIN, KEY, slot, c)));
        assertNull(certificate(slot));
        // With the certificate deleted, verify has nothing to check against and reports that.
        assertEquals("There is no certificate for the current slot.", verify(slot, MESSAGE, "SHA256withECDSA", signature));
    }

    @Test
    public void resetBringsBackTheDefaults() throws Exception {
        byte[] newKey = HexUtil.hexStringToBytes("1122334455667788990011223344556677889900AABBCCDD");
        assertEquals("Success", run(c -> mPiv.setManagementKey(PIN, KEY, newKey, c)));
        // Both defaults are changed first, so the checks below show that reset restored them.
        assertEquals("Success", run(c -> mPiv.changePIN(PIN, "654321", c)));

        // Blocks PIN and PUK, then resets: one report
        assertEquals("Success", run(c -> mPiv.reset(c)));
        // The default PIN, the default PUK and the default management key all work again.
        assertEquals("Success", run(c -> mPiv.verifyPIN(PIN, c)));
        assertEquals("Success", run(c -> mPiv.changePUK("12345678", "87654321", c)));
        assertEquals("Success", run(c -> mPiv.deleteCertificate(PIN, KEY, SLOT, c)));
    }
}
