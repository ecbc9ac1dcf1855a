package com.zenlevex.skapi.utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex and text helpers used by the SDK and the app: bytes to hex (plain or space separated),
 * hex back to bytes, UTF-8 text to and from hex, and fixed-width number formatting. Every method
 * accepts null input; hex output is lower case and hex input is read in either case.
 */
public class HexUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /**
     * Parses a hex string into bytes. All whitespace is ignored, so the space separated output of
     * formatHexString reads back unchanged: "0a 1B" gives {0x0A, 0x1B}. Null gives null and an
     * empty (or all blank) string gives an empty array. An odd digit count or a non-hex character
     * gives null, which ManualFragment reports as a decode error.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }

        // Drop spaces, tabs and line breaks between the digits
        StringBuilder digits = new StringBuilder(hexString.length());
        for (int i = 0; i < hexString.length(); i++) {
            char c = hexString.charAt(i);
            if (!Character.isWhitespace(c)) {
                digits.append(c);
            }
        }

        if (digits.length() % 2 != 0) {
            return null;
        }

        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }

        return bytes;
    }

    /**
     * Decodes bytes as UTF-8 text, e.g. a credential name read from the key. Null gives "".
     */
    public static String hexBytes2Str(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Encodes text as the plain hex of its UTF-8 bytes: "ab" gives "6162". Null gives "".
     */
    public static String str2HexStr(String str) {
        if (str == null) {
            return "";
        }
        return encodeHexStr(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Inverse of str2HexStr: "6162" gives "ab". Null or a string that is not valid hex gives "".
     */
    public static String hexStr2Str(String hexStr) {
        byte[] bytes = hexStringToBytes(hexStr);
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Hex bytes separated by single spaces, e.g. "0a 1b 2c". Null gives "".
     */
    public static String formatHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return formatHexString(bytes, 0, bytes.length);
    }

    /**
     * Like formatHexString(byte[]) for length bytes from offset. The range is clipped to the
     * array, so a range outside it gives "" instead of throwing.
     */
    public static String formatHexString(byte[] bytes, int offset, int length) {
        return toHex(bytes, offset, length, true);
    }

    /**
     * Plain hex with no separators, e.g. "0a1b2c". Null gives "".
     */
    public static String encodeHexStr(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return encodeHexStr(bytes, 0, bytes.length);
    }

    /**
     * Plain hex of length bytes from offset. The range is clipped to the array as in
     * formatHexString.
     */
    public static String encodeHexStr(byte[] bytes, int offset, int length) {
        return toHex(bytes, offset, length, false);
    }

    /**
     * Writes value in the given radix, left-padded with '0' to length characters:
     * int2Str(3, 16, 16) gives "0000000000000003" and int2Str(4567, 6, 10) gives "004567".
     * A negative value is written as its unsigned 32-bit form. A result already longer than
     * length is returned whole, never cut.
     */
    public static String int2Str(int value, int length, int radix) {
        String digits = Long.toString(value & 0xFFFFFFFFL, radix);

        StringBuilder sb = new StringBuilder(Math.max(length, digits.length()));
        for (int i = digits.length(); i < length; i++) {
            sb.append('0');
        }
        sb.append(digits);

        return sb.toString();
    }

    /**
     * Shared hex writer; the range is clipped to the array bounds.
     */
    private static String toHex(byte[] bytes, int offset, int length, boolean spaced) {
        if (bytes == null) {
            return "";
        }

        int start = Math.max(0, offset);
        long endLong = (long) offset + (long) length;
        int end = (int) Math.min(bytes.length, endLong);
        if (start >= end) {
            return "";
        }

        StringBuilder sb = new StringBuilder((end - start) * 3);
        for (int i = start; i < end; i++) {
            if (spaced && i > start) {
                sb.append(' ');
            }
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }

        return sb.toString();
    }
}
