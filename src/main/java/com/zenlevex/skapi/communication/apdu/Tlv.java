package com.zenlevex.skapi.communication.apdu;

import java.util.Arrays;

/**
 * One BER-TLV item: a one or two byte tag, a length and a value. Tags are held unsigned, so the
 * byte (byte) 0x80 is tag 0x80 and 0x7F49 stays 0x7F49. As in BER, a first tag byte whose low
 * five bits are all set (0x1F mask) is followed by a second tag byte. Lengths use the short form
 * below 0x80, then 81 xx and 82 xx xx, so a value holds at most 0xFFFF bytes.
 */
public class Tlv {
    private final int m_Tag;
    // Never null; a TLV built with a null value has length 0
    private final byte[] m_Value;
    // Bytes this TLV took in the buffer it was parsed from, or the size of its own encoding
    private final int m_EncodedSize;

    /**
     * A TLV with an int tag. A sign-extended byte such as (int) (byte) 0x80 (-128) is read as
     * 0x80. Values from 0x100 to 0xFFFF are two-byte tags like 0x7F49.
     *
     * @throws IllegalArgumentException for a tag that is not a valid one or two byte tag, or a
     *                                  value longer than 0xFFFF bytes
     */
    public Tlv(int tag, byte[] value) {
        m_Tag = normalizeTag(tag);
        m_Value = value == null ? new byte[0] : value.clone();
        if (m_Value.length > 0xFFFF) {
            throw new IllegalArgumentException("TLV value too long: " + m_Value.length + " bytes");
        }
        m_EncodedSize = tagSize(m_Tag) + lengthSize(m_Value.length) + m_Value.length;
    }

    /**
     * A TLV with a one byte tag, e.g. new Tlv((byte) 0x9b, key) has tag 0x9B.
     */
    public Tlv(byte tag, byte[] value) {
        this(tag & 0xFF, value);
    }

    private Tlv(int tag, byte[] value, int encodedSize) {
        m_Tag = tag;
        m_Value = value;
        m_EncodedSize = encodedSize;
    }

    /**
     * The unsigned tag: 0x52, 0x9B or 0x7F49. One byte tags below 0x80 therefore also compare
     * equal to byte constants such as OtpIns.NAME_LIST_TAG.
     */
    public int getTag() {
        return m_Tag;
    }

    /**
     * Number of value bytes.
     */
    public int getLength() {
        return m_Value.length;
    }

    /**
     * A copy of the value; empty, never null, when the length is 0.
     */
    public byte[] getValue() {
        return m_Value.clone();
    }

    /**
     * The encoded TLV: tag, length, value.
     */
    public byte[] getBytes() {
        int length = m_Value.length;
        byte[] out = new byte[tagSize(m_Tag) + lengthSize(length) + length];
        int pos = 0;

        if (m_Tag > 0xFF) {
            out[pos++] = (byte) (m_Tag >> 8);
        }
        out[pos++] = (byte) m_Tag;

        if (length < 0x80) {
            out[pos++] = (byte) length;
        } else if (length <= 0xFF) {
            out[pos++] = (byte) 0x81;
            out[pos++] = (byte) length;
        } else {
            out[pos++] = (byte) 0x82;
            out[pos++] = (byte) (length >> 8);
            out[pos++] = (byte) length;
        }

        System.arraycopy(m_Value, 0, out, pos, length);
        return out;
    }

    /**
     * Reads the TLV that starts at offset in data. Use encodedSize() on the result to find where
     * the next one starts.
     *
     * @throws IllegalArgumentException when the bytes are truncated, use a tag longer than two
     *                                  bytes, or use a length form other than short, 81 or 82
     */
    static Tlv parse(byte[] data, int offset) {
        if (data == null) {
            throw new IllegalArgumentException("No TLV data");
        }
        if (offset < 0 || offset >= data.length) {
            throw new IllegalArgumentException("TLV offset " + offset + " outside "
                    + data.length + " bytes");
        }

        int pos = offset;
        int tag = data[pos++] & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            // Second tag byte follows
            require(data, pos, 1);
            int second = data[pos++] & 0xFF;
            if ((second & 0x80) != 0) {
                throw new IllegalArgumentException("Tags longer than two bytes are not supported");
            }
            tag = (tag << 8) | second;
        }

        require(data, pos, 1);
        int first = data[pos++] & 0xFF;
        int length;
        if (first < 0x80) {
            length = first;
        } else if (first == 0x81) {
            require(data, pos, 1);
            length = data[pos++] & 0xFF;
        } else if (first == 0x82) {
            require(data, pos, 2);
            length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported TLV length byte 0x%02X",
                    first));
        }

        require(data, pos, length);
        byte[] value = Arrays.copyOfRange(data, pos, pos + length);
        return new Tlv(tag, value, pos + length - offset);
    }

    /**
     * Bytes the TLV occupied where it was parsed; for a built TLV, getBytes().length.
     */
    int encodedSize() {
        return m_EncodedSize;
    }

    /**
     * Turns a caller's tag into the unsigned form held here: -128..-1 become 0x80..0xFF.
     *
     * @throws IllegalArgumentException for a tag that would not parse back as the same tag
     */
    static int normalizeTag(int tag) {
        if (tag >= -128 && tag < 0) {
            tag &= 0xFF;
        }

        if (tag >= 0 && tag <= 0xFF) {
            if ((tag & 0x1F) == 0x1F) {
                throw new IllegalArgumentException(String.format(
                        "Tag 0x%02X announces a second tag byte", tag));
            }
        } else if (tag > 0xFF && tag <= 0xFFFF) {
            if (((tag >> 8) & 0x1F) != 0x1F || (tag & 0x80) != 0) {
                throw new IllegalArgumentException(String.format(
                        "Tag 0x%04X is not a valid two byte tag", tag));
            }
        } else {
            throw new IllegalArgumentException("Unsupported tag " + tag);
        }

        return tag;
    }

    private static int tagSize(int tag) {
        return tag > 0xFF ? 2 : 1;
    }

    private static int lengthSize(int length) {
        if (length < 0x80) {
            return 1;
        }
        return length <= 0xFF ? 2 : 3;
    }

    private static void require(byte[] data, int pos, int count) {
        if (count > data.length - pos) {
            throw new IllegalArgumentException("Truncated TLV: need " + count + " bytes at "
                    + pos + " of " + data.length);
        }
    }
}
