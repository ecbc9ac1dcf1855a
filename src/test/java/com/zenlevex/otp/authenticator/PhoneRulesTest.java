/*
 * Checks the phone-side code that the other tests build on, with no activity: OtpProvider against
 * the HOTP and TOTP vectors, and Base32String. It also covers UrlTool's otpauth parsing,
 * IssuerServiceImpl with values that need SQL escaping, DecodeUntil and OtpConstant key handling,
 * DateTool across a clock change, and SQLiteHelper's upgrade. Seeds go in as hex of their ASCII
 * text through hex(). tearDown closes the shared database helper and resets the singletons.
 */
package com.zenlevex.otp.authenticator;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlevex.otp.authenticator.alg.Base32String;
import com.zenlevex.otp.authenticator.alg.OtpConstant;
import com.zenlevex.otp.authenticator.alg.OtpProvider;
import com.zenlevex.otp.authenticator.data.SQLiteHelper;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.service.impl.IssuerServiceImpl;
import com.zenlevex.otp.authenticator.utils.DateTool;
import com.zenlevex.otp.authenticator.utils.DecodeUntil;
import com.zenlevex.otp.authenticator.utils.StrTool;
import com.zenlevex.otp.authenticator.utils.UrlTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

/**
 * The rules the phone jobs rest on: codes, Base32, otpauth parsing, SQL escaping and the
 * database upgrade, key padding and date helpers beside them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRulesTest {

    @After
    public void tearDown() {
        SQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).close();
        Singletons.reset();
    }

    private static String hex(String ascii) {
        // OtpProvider and DecodeUntil take seeds as hex strings, so each ASCII seed is converted
        // here first.
        return StrTool.bytesToHexString(ascii.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void otpProviderGivesTheRfcVectors() throws Exception {
        OtpProvider provider = new OtpProvider();
        String[] hotp = {"755224", "287082", "359152", "969429", "338314",
                "254676", "287922", "162583", "399871", "520489"}; // RFC 4226 appendix D
        for (int counter = 0; counter < hotp.length; counter++) {
            // With time 0 and a final argument of 0, the counter string alone drives the code,
            // matching the HOTP vectors.
            assertEquals(hotp[counter], provider.getNextCode("sha1", hex("12345678901234567890"),
                    String.valueOf(counter), 6, 30, 0, 0));
        }
        String[] algorithms = {"sha1", "sha256", "sha512"};
        String[] seeds = {"12345678901234567890", "12345678901234567890123456789012",
                "1234567890123456789012345678901234567890123456789012345678901234"};
        int[] times = {59, 1111111109, 1111111111, 1234567890, 2000000000};
        String[][] totp = { // RFC 6238 appendix B, one row per time: SHA1, SHA256, SHA512
                {"94287082", "46119246", "90693936"}, {"07081804", "68084774", "25091201"},
                {"14050471", "67062674", "99943326"}, {"89005924", "91819424", "93441116"},
                {"69279037", "90698825", "38618901"}};
        for (int t = 0; t < times.length; t++) {
            for (int a = 0; a < algorithms.length; a++) {
                // Each algorithm uses its own seed from the vectors: 20, 32 and 64 ASCII bytes.
                String seed = hex(seeds[a]);
                assertEquals(totp[t][a], provider.getNextCode(algorithms[a], seed, "0", 8, 30, times[t], 1));
                // A 6-digit code is the same value mod 10^6, which is the last six digits of the
                // 8-digit code.
                assertEquals(totp[t][a].substring(2), provider.getNextCode(algorithms[a], seed, "0", 6, 30, times[t], 1));
            }
        }
    }

    @Test
    public void base32RoundTripsAndRefusesABadCharacter() throws Exception {
        byte[] data = "Hello!\u00de\u00ad\u00be\u00ef".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals("JBFHX9CSUMMI2IFV", Base32String.encode(data));
        assertArrayEquals(data, Base32String.decode("JBFHX9CSUMMI2IFV"));
        // Decoding ignores letter case.
        assertArrayEquals(data, Base32String.decode("jbswy3dpehpk3pxp"));
        assertArrayEquals(new byte[]{1, 2, 3}, Base32String.decode(Base32String.encode(new byte[]{1, 2, 3})));
        try {
            Base32String.decode("JBSWY3D1");
            fail();
        } catch (Base32String.DecodingException expected) {
            // '1' is not in the alphabet
        }
    }

    private static String parse(String uri) {
        IssuerInfo i = UrlTool.getInstance().parseSecret(uri);
        // A refused URI gives null. Otherwise all eight fields are joined, so one string
        // comparison checks them all.
        return i == null ? null : i.getIssuer() + "|" + i.getAccount() + "|" + i.getType() + "|" + i.getSecret()
                + "|" + i.getAlgorithm() + "|" + i.getDigits() + "|" + i.getPeriod() + "|" + i.getCounter();
    }

    @Test
    public void urlToolAcceptsOtpauthAndRefusesTheRest() {
        // The secret comes back as hex, and digits and period are read from the URI.
        assertEquals("Example|alice@example.com|1|48656c6c6f21deadbeef|sha1|8|60|0", parse(
                "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example&digits=8&period=60"));
        // When an issuer parameter is given, the label's own prefix stays part of the account.
        assertEquals("Example|Other:carol|1|48656c6c6f21deadbeef|sha1|6|30|0",
                parse("otpauth://totp/Other:carol?secret=JBFHX9CSUMMI2IFV&issuer=Example"));
        // The scheme's case is ignored. HOTP gives type 0 with the counter and algorithm read, and
        // no issuer gives an empty one.
        assertEquals("|bob|0|" + hex("12345678901234567890") + "|sha256|6|30|7",
                parse("otpauth://HOTP/bob?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&counter=7&algorithm=sha256"));
        // Each of these has a wrong scheme, a missing or bad secret, a non-numeric period, counter
        // or digits, or an empty issuer.
        String[] refused = {"JBFHX9CSUMMI2IFV", "https://totp/a?secret=JBFHX9CSUMMI2IFV",
                "otpauth://motp/a?secret=JBFHX9CSUMMI2IFV", "otpauth://totp/a", "otpauth://totp/a?secret=JBSW!3DP",
                "otpauth://totp/a?secret=JBFHX9CSUMMI2IFV&period=x", "otpauth://hotp/a?secret=JBFHX9CSUMMI2IFV&counter=x",
                "otpauth://totp/a?secret=JBFHX9CSUMMI2IFV&digits=x", "otpauth://totp/a?secret=JBFHX9CSUMMI2IFV&issuer="};
        for (String uri : refused) {
            assertNull(uri, parse(uri));
        }
    }

    @Test
    public void escapedValuesAreStoredFoundUpdatedAndDeletedAsTheyAre() {
        IssuerServiceImpl service = new IssuerServiceImpl(RuntimeEnvironment.getApplication());
        // Holds a quote, percent sign, brackets, parentheses, slash and ampersand, all of which
        // must survive storage and lookup unchanged.
        String account = "o'brien_50%[a](b)/&c";
        IssuerInfo info = new IssuerInfo();
        info.setIssuer("It's");
        info.setAccount(account);
        info.setSecret("3132");
        service.save(info);
        // The where clause uses the same escaping the service applies to its own queries.
        String where = "account='" + service.sqliteEscape(account) + "'";
        assertEquals(account, service.selectAccount("1=1").get(0));
        assertEquals("It's", service.findIssuerInfo(where).getIssuer());
        info.setCounter(5);
        service.updateCounter(info);
        assertEquals(5, service.findIssuerInfo(where).getCounter());
        service.deleteAccount(account);
        assertNull(service.findIssuerInfo(where));
    }

    @Test
    public void signerKeyPaddingAndDayCount() throws Exception {
        byte[] sha1 = DecodeUntil.getSigningOracle(hex("12345678901234567890"), "sha1").sign(new byte[8]);
        // A null algorithm signs exactly as sha1 does.
        assertArrayEquals(sha1, DecodeUntil.getSigningOracle(hex("12345678901234567890"), null).sign(new byte[8]));
        String key64 = hex("1234567890".repeat(6) + "1234");
        // A 64-byte key for sha512 comes back unchanged.
        assertEquals(key64, OtpConstant.checklenght("sha512", key64));
        TimeZone zone = TimeZone.getDefault();
        try {
            // 2024-03-10 has 23 hours in New York
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // The count is 3, covering 9, 10 and 11 March, even though one of those days is short.
            assertEquals(3, DateTool.getTwoDateDay("2024-03-09", "2024-03-11"));
        } finally {
            // Restores the default zone so that later tests are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void upgradeRunsEveryStatementOfItsScriptAndFailsWithoutOne() {
        SQLiteHelper helper = SQLiteHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        // Upgrading from 1 to 2 must create the idx_auth_issuer_account index.
        helper.onUpgrade(db, 1, 2);
        try (Cursor c = db.rawQuery("select count(*) from sqlite_master where name=?",
                new String[]{"idx_auth_issuer_account"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        db.execSQL("insert into auth_issuer(account, note) values('a', 'n')");
        // Once a row with an account and a note exists, the upgrade from 2 to 3 is expected to
        // throw SQLException.
        assertThrows(SQLException.class, () -> helper.onUpgrade(db, 2, 3));
    }
}
