package proguard.zenlevex.link;

/**
 * A request frame is 0x86, a length byte equal to the payload length plus 2, a command byte, the
 * payload and an XOR checksum. checkResponse expects the same layout with header 0xaa.
 */
public class Frame {
    /**
     * Get the check data passed in and add a checksum bit to the last bit
     *
     * @param data Data to be signed
     */
    public void appendChecksum(byte[] data) {
        byte checkBit = 0;
        int i;
        // XORs bytes 2 through data[1] and writes the result at data[1] + 1, the last byte of a
        // buildFrame frame. For example, versionRequest yields 86 02 10 10, whose checksum is just
        // the command byte 0x10.
        for (i = 2; i < 1 + data[1]; i++)
            checkBit = (byte) (checkBit ^ data[i]);
        data[i] = checkBit;
    }

    private byte[] buildFrame(byte command, byte[] bytes) {
        // bytes[0] is the payload length, not payload. The payload is bytes[1..dLen], so {0x00}
        // means an empty payload.
        int dLen = bytes[0] & 0xff;
        byte[] frame = new byte[dLen + 4];
        frame[0] = (byte) 0x86;
        frame[1] = (byte) (dLen + 1 + 1);
        frame[2] = command;

        if (dLen > 0) {
            System.arraycopy(bytes, 1, frame, 3, dLen);
        }

        appendChecksum(frame);

        return frame;
    }

    /**
     * The version number building instruction
     *
     * @return Framed command
     */
    public byte[] versionRequest() {
        return buildFrame((byte) 0x10, new byte[]{0x00});
    }


    /**
     * Build a no-key authentication instruction
     *
     * @param alg      Mask applied to the payload
     * @param data     Encrypted data
     * @param type     Key ID
     * @param keyIndex Key partition
     * @return Framed command
     */
    public byte[] buildAuthFrame(byte alg, byte[] data, byte type, byte keyIndex) {
        int dLen = data.length + 1;

        // frame[0] equals frame.length - 1, so buildFrame copies everything after it as the
        // payload.
        byte[] frame = new byte[dLen + 4];

        frame[0] = (byte) (dLen + 3);

        System.arraycopy(data, 0, frame, 1, data.length);
        frame[data.length + 1] = type;
        frame[data.length + 2] = keyIndex;

        int checkSum = 0;
        // Sums big-endian 16-bit words. For 20 data bytes that is 10 words over the data only.
        // OR-ing with 0x5115 forces those bits on, so a sum of 0 is sent as 51 15. Only the low 16
        // bits are stored.
        for (int k = 1; k < dLen; k += 2) {
            checkSum += ((frame[k] & 0x00ff) << 8) + (frame[k + 1] & 0x00ff);
        }
        checkSum = checkSum | 0x00005115;
        frame[data.length + 3] = (byte) (checkSum >> 8);
        frame[data.length + 4] = (byte) (checkSum & 0x000000ff);

        // Masking starts at index 1 so the length prefix stays plain for buildFrame. The checksum
        // bytes are masked as well.
        for (int i = 1; i < frame.length; i++)
            frame[i] = (byte) (frame[i] ^ alg);

        return buildFrame((byte) 0x18, frame);
    }

    /**
     * Build a Carryover Authentication instruction
     * @param password The encrypted data to verify it
     * @param atomekey Key data, the first 4 bytes are sent
     * @param alg      Mask applied to the payload
     * @param mkid     Module ID
     * @param keyId    Key ID
     * @param keyIndex Key partition
     * @return Framed command
     */
    public byte[] buildKeyedFrame(byte alg, byte[] password, byte[] atomekey, byte mkid, byte keyId, byte keyIndex) {

        int dLen = password.length + 11;
        byte[] frame = new byte[dLen + 2];

        frame[0] = (byte) (password.length + 12);

        System.arraycopy(password, 0, frame, 1, password.length);
        frame[password.length + 1] = 0x00;
        frame[password.length + 2] = 0x00;
        frame[password.length + 3] = 0x00;

        // atomekey needs at least 4 bytes. keyIndex is placed before keyId, the reverse of the
        // parameter order.
        System.arraycopy(atomekey, 0, frame, password.length + 4, 4);
        frame[password.length + 8] = mkid;
        frame[password.length + 9] = keyIndex;
        frame[password.length + 10] = keyId;

        int checkSum = 0;
        // For even password lengths such as 20 or 32, the words cover everything from the password
        // through keyId.
        for (int k = 1; k < dLen; k += 2) {
            checkSum += ((frame[k] & 0x00ff) << 8) + (frame[k + 1] & 0x00ff);
        }
        checkSum = checkSum | 0x00005115;

        frame[password.length + 11] = (byte) (checkSum >> 8);
        frame[password.length + 12] = (byte) (checkSum & 0x000000ff);

        for (int i = 1; i < frame.length; i++)
            frame[i] = (byte) (frame[i] ^ alg);

        return buildFrame((byte) 0x11, frame);
    }

    /**
     * verified checksum
     *
     * @param data Check Data
     * @return The verification passes true otherwise false
     */
    public boolean verifyChecksum(byte[] data) {
        byte checkByte = 0;

        if (data == null || data.length < 2) {
            return false;
        }

        // Reads the length byte unsigned. The checksum is then expected at data[1] + 1, the
        // position appendChecksum writes to.
        int dLen = (data[1] & 0x000000ff) + 1;
        if (dLen >= data.length) {
            return false;
        }

        int i;
        for (i = 2; i < dLen; i++) {

            checkByte = (byte) (checkByte ^ data[i]);
        }

        if (checkByte == data[i])
            return true;
        else
            return false;
    }

    /**
     * Card status instruction
     *
     * @return Framed command
     */
    public byte[] statusRequest() {
        // The bytes {01 00} give a one-byte payload: 86 03 42 00 42.
        return buildFrame((byte) 0x42, new byte[]{0x01, 0x00});
    }


    /**
     * Checks the format, checksum and status of the data returned by the card
     *
     * @param data          Data to be checked
     * @param defaultResult Expected command byte of the response
     * @return Error code, or the card's error byte
     */
    public int checkResponse(byte[] data, byte defaultResult) {
        if (data == null || data.length < 4) {
            return 268566545;
        }

        if (data[0] != (byte) 0xaa) {
            return 268566546;
        }
        if (!verifyChecksum(data)) {
            return 268566548;
        }
        if (data[2] == defaultResult || data[2] == 0x00) {
            if (data[2] == defaultResult) {
                return 0;
            } else if (data[2] == 0x00) {
                // error byte reported by the card
                return data[3];
            }
        } else {
            return 268566547;
        }
        return 0;
    }

    /**
     * Card information command
     *
     * @return Framed command
     */
    public byte[] infoRequest() {

        return buildFrame((byte) 0x25, new byte[]{0x00});
    }
}
