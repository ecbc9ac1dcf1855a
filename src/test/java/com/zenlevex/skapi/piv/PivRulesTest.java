/*
 * Checks the host-side helpers that PIV operations rest on, without any key or transport.
 * Padding.pad and Padding.unpad are judged by handing their output to JDK Cipher and Signature
 * objects. Tlvs encoding and decoding is checked byte by byte at computed offsets.
 * PivModule.pinBytes is checked through its 8-byte blocks and its length error. Each test builds
 * its own keys and data, and tearDown calls Singletons.reset.
 */
package com.zenlevex.skapi.piv;

import com.zenlevex.otp.authenticator.Singletons;
import com.zenlevex.skapi.communication.apdu.Tlv;
import com.zenlevex.skapi.communication.apdu.Tlvs;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;

import org.junit.After;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules the PIV operations rest on: host-side padding, TLV encoding and the PIN block.
 */
public class PivRulesTest {
    private static final byte[] MESSAGE = "padded message".getBytes(StandardCharsets.UTF_8);

    @After
    public void tearDown() {
        Singletons.reset();
    }

    /**
     * Returns a value of the given length with every byte set to 0x5A.
     */
    private static byte[] fill(int length) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) 0x5A);
        return bytes;
    }

    @Test
    public void paddingIsWhatTheKeyOperationsNeed() throws Exception {
        // An RSA block signed raw is a signature the JDK accepts
        KeyPair rsa = PivCertManager.generateRsaKey(1024);
        // Raw RSA with the private key stands in for the card's sign step, so pad has to return a
        // complete signature block that SHA256withRSA verifies.
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, rsa.getPrivate());
        byte[] signature = raw.doFinal(Padding.pad(KeyType.RSA1024, MESSAGE, Signature.getInstance("SHA256withRSA")));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(rsa.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature));

        // The hash fitted to the curve, longer cut and shorter left-padded, signs as ECDSA reads it
        for (String[] use : new String[][]{{"ECCP256", "SHA384withECDSA"}, {"ECCP384", "SHA256withECDSA"}}) {
            // Each curve is paired with a hash of the other size: SHA-384 (48 bytes) is cut to 32
            // for P-256, and SHA-256 (32) is left-padded to 48 for P-384.
            KeyType type = KeyType.valueOf(use[0]);
            KeyPair ec = PivCertManager.generateEcKey(type == KeyType.ECCP256 ? 256 : 384);
            // NONEwithECDSA signs the fitted bytes exactly as given.
            Signature ecdsa = Signature.getInstance("NONEwithECDSA");
            ecdsa.initSign(ec.getPrivate());
            ecdsa.update(Padding.pad(type, MESSAGE, Signature.getInstance(use[1])));
            verifier = Signature.getInstance(use[1]);
            verifier.initVerify(ec.getPublic());
            verifier.update(MESSAGE);
            assertTrue(use[1], verifier.verify(ecdsa.sign()));
        }
        // SHA-1 is 20 bytes, so for P-256 it lands at bytes 12 to 31 behind 12 zero bytes.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(MESSAGE);
        byte[] fitted = Padding.pad(KeyType.ECCP256, MESSAGE, Signature.getInstance("SHA1withECDSA"));
        assertArrayEquals(sha1, Arrays.copyOfRange(fitted, 12, 32));
        assertArrayEquals(new byte[12], Arrays.copyOf(fitted, 12));
        // An ECDSA hash with an RSA key, an RSA hash with an EC key, and MD5 with RSA each throw
        // NoSuchAlgorithmException.
        for (String[] wrong : new String[][]{{"RSA2048", "SHA256withECDSA"}, {"ECCP256", "SHA256withRSA"}, {"RSA2048", "MD5withRSA"}}) {
            try {
                Padding.pad(KeyType.valueOf(wrong[0]), MESSAGE, Signature.getInstance(wrong[1]));
                fail(wrong[1]);
            } catch (NoSuchAlgorithmException expected) {
            }
        }

        // A PKCS#1 block the key decrypted raw gives the message back
        Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        pkcs1.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        raw.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        // Raw decryption leaves the full PKCS#1 encryption block, padding included.
        byte[] block = raw.doFinal(pkcs1.doFinal(MESSAGE));
        // A PKCS1Padding cipher strips the padding; a NoPadding cipher gets the block back
        // unchanged.
        assertArrayEquals(MESSAGE, Padding.unpad(block, pkcs1));
        assertArrayEquals(block, Padding.unpad(block, raw));
        // PKCS#1 v1.5 encryption blocks carry 02 in byte 1. Setting it to 01 makes unpad return
        // null rather than throw.
        block[1] = 0x01;
        assertNull(Padding.unpad(block, pkcs1));
        // Any other transformation raises SKException with ERR_PIV_ALGORITHM.
        for (String other : new String[]{"RSA", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"}) {
            try {
                Padding.unpad(block, Cipher.getInstance(other));
                fail(other);
            } catch (SKException e) {
                assertEquals(SKError.ERR_PIV_ALGORITHM, e.getErrCode());
            }
        }
    }

    @Test
    public void tlvsEncodeMapsAndListsWithLongTagsAndLengths() {
        Map<Integer, byte[]> map = new LinkedHashMap<>();
        // (int)(byte)0x80 is -128 as a key, yet decoding yields 0x80, as the key-order check below
        // shows.
        map.put((int) (byte) 0x80, new byte[]{0x07});
        map.put(0x7F49, fill(300));
        map.put(0x53, fill(200));
        // A null value is written as FE 00 and decodes to an empty array.
        map.put((int) (byte) 0xFE, null);
        byte[] encoded = Tlvs.encodeMap(map);
        // 80 01 07, then 7F 49 82 01 2C for the 300-byte value.
        assertEquals("8001077F4982012C", HexUtil.encodeHexStr(encoded, 0, 8).toUpperCase());
        // The 53 header sits at offset 308 = 3 + 5 + 300.
        assertEquals("5381C8", HexUtil.encodeHexStr(encoded, 308, 3).toUpperCase());
        // 511 = 308 + 3 + 200, and FE 00 brings the total to 513.
        assertEquals("FE00", HexUtil.encodeHexStr(encoded, 511, 2).toUpperCase());
        assertEquals(513, encoded.length);

        Map<Integer, byte[]> decoded = Tlvs.decodeMap(encoded);
        assertEquals(Arrays.asList(0x80, 0x7F49, 0x53, 0xFE), Arrays.asList(decoded.keySet().toArray()));
        assertArrayEquals(fill(300), decoded.get(0x7F49));
        assertArrayEquals(new byte[0], decoded.get(0xFE));
        // After the first 3-byte TLV is skipped, unpackValue finds 7F49 at the start.
        assertArrayEquals(fill(300), Tlvs.unpackValue(0x7F49, Arrays.copyOfRange(encoded, 3, encoded.length)));

        // Lengths at each boundary of the short, 81 and 82 forms, in order
        List<Tlv> list = Arrays.asList(new Tlv(0x02, fill(0x7F)), new Tlv((byte) 0x9B, fill(0x80)),
                new Tlv(0x5F2D, fill(0xFF)), new Tlv(0x70, fill(0x100)));
        byte[] data = Tlvs.TlvToData(list);
        // 0x7F stays short (2 header bytes). 0x80 takes 9B 81 80 (3), 0xFF takes 5F 2D 81 FF (4),
        // and 0x100 takes 70 82 01 00 (4).
        assertEquals(2 + 0x7F + 3 + 0x80 + 4 + 0xFF + 4 + 0x100, data.length);
        // The second TLV begins at 2 + 0x7F = 0x81.
        assertEquals("9B8180", HexUtil.encodeHexStr(data, 0x81, 3).toUpperCase());
        List<Tlv> back = Tlvs.decodeList(data);
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.get(i).getTag(), back.get(i).getTag());
            assertArrayEquals(list.get(i).getValue(), back.get(i).getValue());
        }

        // An 82 length missing its second byte, a lone first byte of a two-byte tag, and length 2
        // with one byte present each throw.
        for (byte[] bad : new byte[][]{HexUtil.hexStringToBytes("538201"), HexUtil.hexStringToBytes("7F"),
                HexUtil.hexStringToBytes("7F4902AA")}) {
            try {
                Tlvs.decodeMap(bad);
                fail(HexUtil.encodeHexStr(bad));
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // An absent tag throws rather than returning null.
            Tlvs.unpackValue(0x53, HexUtil.hexStringToBytes("7001AA"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pinBytesArePaddedToEightBytes() throws Exception {
        // Six ASCII digits are padded with FF up to 8 bytes.
        assertEquals("313233343536ffff", HexUtil.encodeHexStr(PivModule.pinBytes("123456".toCharArray())).toLowerCase());
        // The PIN is counted in UTF-8 bytes: each umlaut takes 2, so "äöü12" is exactly 8 bytes
        // and gets no padding.
        assertEquals("c3a4c3b6c3bc3132", HexUtil.encodeHexStr(PivModule.pinBytes("äöü12".toCharArray())).toLowerCase());
        // Each of the two PINs is padded to 8 bytes on its own, and the two blocks are
        // concatenated.
        assertEquals("3132333435363738" + "313131313131ffff",
                HexUtil.encodeHexStr(PivModule.pinBytes("12345678".toCharArray(), "111111".toCharArray())).toLowerCase());
        // "123456789" and "äöü123" are both 9 bytes, one over the limit, and raise
        // ERR_PIV_PUK_LENGTH.
        for (String tooLong : new String[]{"123456789", "äöü123"}) {
            try {
                PivModule.pinBytes(tooLong.toCharArray());
                fail(tooLong);
            } catch (SKException e) {
                assertEquals(SKError.ERR_PIV_PUK_LENGTH, e.getErrCode());
            }
        }
    }
}
