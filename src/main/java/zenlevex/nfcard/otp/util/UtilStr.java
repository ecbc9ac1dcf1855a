package zenlevex.nfcard.otp.util;

import java.nio.charset.StandardCharsets;

/**
 * Byte and text conversions used by the NFC OTP card code.
 */
public final class UtilStr {

    private UtilStr() {
    }

    /**
     * Unsigned value of a byte, 0..255.
     */
    public static int toInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Two uppercase hex digits, e.g. 0x0A gives "0A". FTCardOTPInfo joins two of them into the
     * version text "xx.yy".
     */
    public static String toHexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * Hex text to bytes, either case. Odd-length text, as Integer.toHexString gives, keeps its
     * value by getting a leading zero nibble: "f" gives 0F and "1fca055" gives 01 FC A0 55.
     *
     * @throws IllegalArgumentException if the text holds a non-hex character
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Bytes as ASCII text, one character per byte. The card answers the OTP code as ASCII digits,
     * so its status payload 0x31 0x32 ... becomes "12...".
     */
    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
