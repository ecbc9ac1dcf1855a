package com.zenlevex.skapi.communication.apdu;

/**
 * A response APDU: optional data followed by the two status bytes SW1 SW2. It is built either
 * from the bytes a card returned or from a bare status word, such as the 0x1001 default that
 * TransportAPDU returns when nothing was exchanged.
 */
public class ApduResponse {
    /**
     * Status given to an answer shorter than two bytes, which has no status word of its own.
     * 0x6F00 is the ISO 7816 "no precise diagnosis" error, so such an answer never reads as
     * success or as 61xx.
     */
    private static final short MALFORMED_STATUS = (short) 0x6F00;

    // Data then SW1 SW2; always at least two bytes
    private final byte[] m_Data;

    /**
     * Wraps a card answer. Null or fewer than two bytes is stored as the status 6F 00.
     */
    public ApduResponse(byte[] response) {
        if (response == null || response.length < 2) {
            m_Data = statusBytes(MALFORMED_STATUS);
        } else {
            m_Data = response.clone();
        }
    }

    /**
     * A response with no data and the given status word, e.g. (short) 0x9000.
     */
    public ApduResponse(short statusCode) {
        m_Data = statusBytes(statusCode);
    }

    /**
     * SW1 SW2 as one short; 0x9000 reads back as (short) 0x9000, i.e. -28672.
     */
    public short statusCode() {
        int sw1 = m_Data[m_Data.length - 2] & 0xFF;
        int sw2 = m_Data[m_Data.length - 1] & 0xFF;
        return (short) ((sw1 << 8) | sw2);
    }

    /**
     * The data without the status word, or null when the answer is the status word alone.
     */
    public byte[] responseData() {
        if (m_Data.length <= 2) {
            return null;
        }
        byte[] data = new byte[m_Data.length - 2];
        System.arraycopy(m_Data, 0, data, 0, data.length);
        return data;
    }

    /**
     * Every byte of the answer, status word included.
     */
    public byte[] getData() {
        return m_Data.clone();
    }

    /**
     * True when SW1 SW2 equal statusCode.
     */
    public boolean hasStatusCode(short statusCode) {
        return statusCode() == statusCode;
    }

    /**
     * True when SW1 alone equals sw1, e.g. (byte) 0x61 for "more data available".
     */
    public boolean hasStatusCode(byte sw1) {
        return m_Data[m_Data.length - 2] == sw1;
    }

    private static byte[] statusBytes(short statusCode) {
        return new byte[]{(byte) (statusCode >> 8), (byte) statusCode};
    }
}
