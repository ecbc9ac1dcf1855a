/*
 * Implements the PIV steps shared by the PIN and key managers: the instruction, tag and slot
 * constants, PIN encoding, and management key authentication. authenticate first verifies the PIN,
 * then runs a two-round 3DES exchange with the card: it decrypts the card's witness, sends it back
 * with its own random challenge, and checks the card's encrypted answer. pinBytes turns PIN or PUK
 * characters into the fixed 8-byte, 0xff-padded form that the VERIFY and change commands expect.
 * Card status words are carried out in SKException; any other failure becomes ERR_PIV_UNKNOWN.
 */
package com.zenlevex.skapi.piv;

import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.apdu.RandomUtils;
import com.zenlevex.skapi.communication.apdu.Tlv;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PivModule {
    /**
     * Instruction bytes for the INS field of the APDUs built here and in PivPinManager.
     */
    public static final byte INS_GET_DATA = (byte) 0xcb;
    public static final byte INS_PUT_DATA = (byte) 0xdb;

    public static final byte INS_VERIFY = 0x20;
    public static final byte INS_CHANGE_REFERENCE = 0x24;
    public static final byte INS_RESET_RETRY = (byte) 0x2c;

    public static final byte INS_ATTEST = (byte) 0xf9;

    public static final byte INS_GET_VERSION = (byte) 0xfd;
    public static final byte INS_RESET = (byte) 0xfc;
    public static final byte INS_GET_SERIAL = (byte) 0xf8;
    public static final byte INS_GET_METADATA = (byte) 0xf7;
    public static final byte INS_SET_MGMKEY = (byte) 0xcf;
    public static final byte INS_SET_PIN_RETRIES = (byte) 0xfa;
    public static final byte INS_IMPORT_KEY = (byte) 0xe3;

    public static final byte INS_AUTHENTICATE = (byte) 0x87;
    public static final byte INS_GENERATE_ASYMMETRIC = 0x47;

    /**
     * P2 values that choose which reference VERIFY, CHANGE REFERENCE and RESET RETRY act on.
     */
    public static final byte PIN_P2 = (byte) 0x80;
    public static final byte PUK_P2 = (byte) 0x81;


    /**
     * Tags of the dynamic authentication template; authenticate nests the witness and challenge
     * TLVs inside TAG_DYN_AUTH.
     */
    public static final byte TAG_DYN_AUTH = 0x7c;
    public static final byte TAG_AUTH_WITNESS = (byte) 0x80;
    public static final byte TAG_AUTH_CHALLENGE = (byte) 0x81;
    public static final byte TAG_AUTH_RESPONSE = (byte) 0x82;
    public static final byte TAG_AUTH_EXPONENTIATION = (byte) 0x85;

    public static final byte TAG_GEN_ALGORITHM = (byte) 0x80;

    public static final byte TAG_PIN_POLICY = (byte) 0xaa;
    public static final byte TAG_TOUCH_POLICY = (byte) 0xab;

    public static final byte TAG_OBJ_ID = 0x5c;
    public static final byte TAG_OBJ_DATA = 0x53;

    public static final byte TAG_CERTIFICATE = 0x70;
    public static final byte TAG_CERT_INFO = 0x71;
    public static final byte TAG_LRC = (byte) 0xfe;

    /**
     * Used as P2 of GENERAL AUTHENTICATE and as the TLV tag that wraps a new key in
     * setManagementKey.
     */
    public static final int SLOT_CARD_MANAGEMENT = 0x9b;

    public static final byte ALGO_3DES = 0x03;

    public static final int TAG_METADATA_ALGO = 0x01;
    public static final int TAG_METADATA_POLICY = 0x02;
    public static final int TAG_METADATA_ORIGIN = 0x03;
    public static final int TAG_METADATA_PUBLIC_KEY = 0x04;
    public static final int TAG_METADATA_IS_DEFAULT = 0x05;
    public static final int TAG_METADATA_RETRIES = 0x06;
    /**
     * Both the longest PIN accepted and the fixed length that pinBytes pads every encoded PIN to.
     */
    public static final int PIN_LEN = 8;


    public static void authenticate(String pin, final byte[] mgmKey) throws SKException {
        // The PIN length is checked in chars (6 to 8). pinBytes checks it again in UTF-8 bytes, so
        // 8 non-ASCII chars can still be rejected there.
        if (pin == null || pin.length() > PIN_LEN || pin.length() < 6) {
            throw new SKException(SKError.ERR_PIV_PIN_LENGTH);
        }
        // 24 bytes is a three-key DESede key, the only size the ciphers below are given.
        if (mgmKey == null || mgmKey.length != 24) {
            throw new SKException(SKError.ERR_PIV_MEK_LENGTH);
        }

        // Verify PIN
        Apdu cmdVerify = new Apdu(0x00, INS_VERIFY, 0x00, PIN_P2, pinBytes(pin.toCharArray()));
        // The PIN must be verified before the management key exchange; a failed VERIFY stops here
        // with the card's status word.
        ApduResponse response = TransportAPDU.getInstance().SendApduToCOS(cmdVerify);
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }

        try {
            // Get Auth Challenge
            byte[] witnessData = (new Tlv(TAG_AUTH_WITNESS, null)).getBytes();
            byte[] authGeneralData = (new Tlv(TAG_DYN_AUTH, witnessData)).getBytes();
            // First round: ALGO_3DES as P1 and the management slot as P2 ask the card for a
            // witness encrypted under its management key.
            Apdu cmdWitness = new Apdu(0x00, INS_AUTHENTICATE, ALGO_3DES, SLOT_CARD_MANAGEMENT, authGeneralData);
            ApduResponse witnessResponse = TransportAPDU.getInstance().SendApduToCOS(cmdWitness);
            if (!witnessResponse.hasStatusCode(Def.SUCCESS_CODE)) {
                throw new SKException(witnessResponse.statusCode());
            }

            // Verify Auth: send ext(wit. chall) & challenge
            byte[] encData = new byte[8];
            // Takes the 8 bytes at offsets 4 to 11, past a four-byte header of two tag-length
            // pairs. A response shorter than 12 bytes makes arraycopy throw, and that surfaces as
            // ERR_PIV_UNKNOWN.
            System.arraycopy(witnessResponse.getData(), 4, encData, 0, 8);

            // ECB without padding fits here because every input is exactly one 8-byte DES block.
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mgmKey, "DESede"));
            byte[] witnessPlainData = cipher.doFinal(encData);

            byte[] challengeData = RandomUtils.getRandomBytes(8);

            // Builds 80 08 <plain witness> 81 08 <challenge> by hand, then wraps it in
            // TAG_DYN_AUTH. Proving we can decrypt the witness authenticates us, and the challenge
            // lets us check the card.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(TAG_AUTH_WITNESS);
            bos.write(8);
            bos.write(witnessPlainData);
            bos.write(TAG_AUTH_CHALLENGE);
            bos.write(8);
            bos.write(challengeData);
            authGeneralData = (new Tlv(TAG_DYN_AUTH, bos.toByteArray())).getBytes();

            Apdu cmdChallenge = new Apdu(0x00, INS_AUTHENTICATE, ALGO_3DES, SLOT_CARD_MANAGEMENT, authGeneralData);
            ApduResponse challengeResponse = TransportAPDU.getInstance().SendApduToCOS(cmdChallenge);
            if (!challengeResponse.hasStatusCode(Def.SUCCESS_CODE)) {
                // A refused second round is reported as an authentication error rather than the
                // raw status word.
                throw new SKException(SKError.ERR_PIV_AUTHENTICATION);
            }

            // Compute Authentication: encrypt(challenge)
            Cipher cipherEncrypt = Cipher.getInstance("DESede/ECB/NoPadding");
            cipherEncrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mgmKey, "DESede"));
            // The card should return this same ciphertext. Comparing it at offsets 4 to 11 of the
            // response completes the mutual check.
            byte[] refEncData = cipherEncrypt.doFinal(challengeData);

            byte[] cardEncData = new byte[8];
            System.arraycopy(challengeResponse.getData(), 4, cardEncData, 0, 8);

            if (!Arrays.equals(refEncData, cardEncData)) {
                throw new SKException(SKError.ERR_PIV_AUTHENTICATION);
            }
        } catch (SKException e) {
            throw e;
        } catch (Exception e) {
            throw new SKException(SKError.ERR_PIV_UNKNOWN);
        }

    }

    /**
     * Encodes a PIN as UTF-8 and pads it to PIN_LEN with 0xff. For example, "123456" becomes 31 32
     * 33 34 35 36 FF FF. More than 8 encoded bytes throws before anything is copied.
     */
    public static byte[] pinBytes(char[] charCode) throws SKException {
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(charCode));

        try {
            int len = byteBuffer.limit() - byteBuffer.position();
            if (len > PIN_LEN) {
                throw new SKException(SKError.ERR_PIV_PUK_LENGTH);
            }
            // copyOf reads from the start of the backing array. That array can be longer than the
            // encoded bytes, so the fill on the next line overwrites everything from len on with
            // 0xff.
            byte[] pinBytes = Arrays.copyOf(byteBuffer.array(), PIN_LEN);
            Arrays.fill(pinBytes, len, PIN_LEN, (byte) 0xff);
            return pinBytes;
        } finally {
            // Zeroes the encoder's buffer on every path, including the length error. The returned
            // copy belongs to the caller.
            Arrays.fill(byteBuffer.array(), (byte) 0);
        }
    }

    /**
     * Joins two padded 8-byte blocks into the 16-byte old-then-new payload used by change and
     * reset-retry commands. The intermediate arrays are zeroed in finally; the returned array is
     * not.
     */
    public static byte[] pinBytes(char[] oldPin, char[] newPin) throws SKException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] oData = pinBytes(oldPin);
        byte[] nData = pinBytes(newPin);
        try {
            bos.write(oData);
            bos.write(nData);
            return bos.toByteArray();
        } catch (IOException e) {
            throw new SKException(SKError.ERR_PIV_UNKNOWN);
        } finally {
            Arrays.fill(oData, (byte) 0);
            Arrays.fill(nData, (byte) 0);
        }
    }
}
