package com.zenlevex.skapi.communication.apdu;

/**
 * One ISO 7816-4 command APDU: class, instruction, two parameters and an optional data field.
 * Header values are kept as unsigned 0..255, so a byte such as (byte) 0xCB gives 0xCB, and
 * getCommandData() builds the short encoding that the transports send.
 */
public class Apdu {

    /**
     * Length encoding of the command. Only the short form is used by the SDK.
     */
    public enum Type {
        SHORT
    }

    private final int m_Cla;
    private final int m_Ins;
    private final int m_P1;
    private final int m_P2;
    private final byte[] m_Data;
    private final Type m_Type;

    /**
     * A short APDU. Null data means a command with no data field.
     */
    public Apdu(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, Type.SHORT);
    }

    public Apdu(int cla, int ins, int p1, int p2, byte[] data, Type type) {
        // Masking turns sign-extended bytes like (byte) 0x87 (-121) back into 0x87
        m_Cla = cla & 0xFF;
        m_Ins = ins & 0xFF;
        m_P1 = p1 & 0xFF;
        m_P2 = p2 & 0xFF;
        m_Data = data == null ? new byte[0] : data.clone();
        m_Type = type == null ? Type.SHORT : type;
    }

    public int getIns() {
        return m_Ins;
    }

    public int getP1() {
        return m_P1;
    }

    public int getP2() {
        return m_P2;
    }

    /**
     * The data field, never null; a command built with null data gives an empty array. More than
     * 255 bytes may be held here, since TransportAPDU.pivSendApduToCOS splits such data into
     * chained commands before sending.
     */
    public byte[] getData() {
        return m_Data.clone();
    }

    /**
     * The bytes sent to the card. With data: CLA INS P1 P2 Lc data, with no Le (ISO case 3).
     * Without data: CLA INS P1 P2 00, the 00 being Le meaning "up to 256 bytes" (case 2), so
     * GET RESPONSE is 00 C0 00 00 00 and a SELECT with no AID is 00 A4 04 00 00.
     *
     * @throws IllegalStateException when the data is longer than the 255 bytes a short Lc can
     *                               describe
     */
    public byte[] getCommandData() {
        if (m_Data.length > 255) {
            throw new IllegalStateException("Data of " + m_Data.length + " bytes does not fit a "
                    + m_Type + " APDU");
        }

        byte[] command;
        if (m_Data.length == 0) {
            command = new byte[5];
            command[4] = 0x00;
        } else {
            command = new byte[5 + m_Data.length];
            command[4] = (byte) m_Data.length;
            System.arraycopy(m_Data, 0, command, 5, m_Data.length);
        }
        command[0] = (byte) m_Cla;
        command[1] = (byte) m_Ins;
        command[2] = (byte) m_P1;
        command[3] = (byte) m_P2;

        return command;
    }
}
