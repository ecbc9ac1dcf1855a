package com.zenlevex.otp.authenticator.utils;

import java.util.List;

/**
 * String, hex and list helpers shared by the app.
 */
public class StrTool {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Hex text to bytes, two characters a byte; odd-length text gets a leading "0". Never throws:
     * a character that is not a hex digit counts as 0 (DecodeUntil feeds Base32 text through here
     * only to check that a key can be built). Null gives an empty array.
     */
    public static byte[] stringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Math.max(Character.digit(hex.charAt(2 * i), 16), 0);
            int low = Math.max(Character.digit(hex.charAt(2 * i + 1), 16), 0);
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Bytes to lower-case hex text; null gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static boolean strEqualsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * False for null, empty or blank text.
     */
    public static boolean strNotNull(String str) {
        return str != null && !str.trim().isEmpty();
    }

    public static boolean listNotNull(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
