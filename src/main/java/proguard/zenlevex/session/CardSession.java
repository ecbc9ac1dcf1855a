package proguard.zenlevex.session;

import android.content.Context;
import android.nfc.tech.IsoDep;

import proguard.zenlevex.link.NfcTransport;

/**
 * Each public operation connects to the tag, runs its exchanges and closes the tag again, so no
 * connection is held between calls. setIsoDep must be called first. Until then every operation
 * fails with the transport code 268697617.
 */
public class CardSession {
    //Context
    private Context context;
    private NfcTransport transport;
    private IsoDep isoDep = null;//isoDep
    private String version = "2.2.7";

    public CardSession(Context c) {
        context = c;
        transport = new NfcTransport(context);
    }

    /**
     * Checks the card information if one is given, reads the card serial number and sends the authentication frame
     *
     * @param data     Authentication data
     * @param keyType  Authentication Key type
     * @param keyIndex Certification key number
     * @param info     Expected card information, may be null or empty
     * @return Error code
     */
    private int sendVerified(byte[] data, byte keyType, byte keyIndex, String info) {
        int result;
        byte[] resultData = new byte[64];
        int[] resultLen = new int[1];
        byte[] cardSN = new byte[8];
        byte mask;
        byte algorithm;

        // A null or empty info skips this check and saves one card exchange. Otherwise the card's
        // text, decoded with the platform default charset, must equal info exactly, or 268763153
        // is returned before any key data is sent.
        if (info != null && info.length() > 0) {
            result = transport.readInfo(resultData, resultLen);
            if (result != 0) {
                return result;
            }
            byte[] infoBytes = new byte[resultLen[0]];
            System.arraycopy(resultData, 0, infoBytes, 0, resultLen[0]);
            String cardinfo = new String(infoBytes);
            // card information does not match
            if (!info.equals(cardinfo))
                return 268763153;
        }

        result = transport.readSerialNumber(cardSN);
        if (result != 0) {
            return result;
        }

        // Byte 4 of the serial number becomes the XOR mask for the frame payload, and the low
        // nibble of byte 7 becomes the algorithm. keyIndex reaches loadKey as its interval, so it
        // must be 0x1e or 0x3c.
        mask = cardSN[4];
        algorithm = (byte) (cardSN[7] & 0x0f);

        result = transport.loadKey(mask, algorithm, data, keyType, keyIndex);
        return result;
    }

    //Transmit the key directly
    private int sendVerifiedWithKey(byte[] data, byte[] seedData, byte cmd, byte keytype, byte keyIndex, String info) {
        int result;
        byte[] resultData = new byte[64];
        int[] resultLen = new int[1];
        byte[] cardSN = new byte[8];
        byte mask;
        byte algorithm;

        if (info != null && info.length() > 0) {
            result = transport.readInfo(resultData, resultLen);
            if (result != 0) {
                return result;
            }
            byte[] infoBytes = new byte[resultLen[0]];
            System.arraycopy(resultData, 0, infoBytes, 0, resultLen[0]);
            String cardinfo = new String(infoBytes);
            // card information does not match
            if (!info.equals(cardinfo))
                return 268763153;
        }

        result = transport.readSerialNumber(cardSN);
        if (result != 0) {
            return result;
        }

        // These are derived the same way as in sendVerified. keyIndex becomes the interval here
        // and must be 0x1e or 0x3c. seedData must hold at least 4 bytes, because buildKeyedFrame
        // copies its first four.
        mask = cardSN[4];
        algorithm = (byte) (cardSN[7] & 0x0f);

        result = transport.loadKeyWithSeed(mask, algorithm, data, seedData, cmd, keytype, keyIndex);
        return result;
    }


    /**
     * Reads the card serial number
     *
     * @param serialNumber Receives the serial number
     * @return Error code
     */
    public int readSerialNumber(byte[] serialNumber) {
        int result;
        result = transport.connect();
        if (result != 0) {
            return result;
        }
        result = transport.readSerialNumber(serialNumber);
        // The close result takes precedence: if disconnect fails, a read error or a successfully
        // read serial is reported only as the close error. A failed connect returns before any
        // close is attempted.
        int disResult = transport.disconnect();
        if (disResult != 0) {
            return disResult;
        }
        return result;
    }

    /**
     * Send a message without key (not authenticated)
     *
     * @param data     Instruction
     * @param cmd      Key type
     * @param keyIndex Key number
     * @param cardinfo Card information
     * @return Error code
     */
    public int transmitVerified(byte[] data, byte cmd, byte keyIndex, String cardinfo) {
        int result;

        result = transport.connect();
        if (result != 0) {
            return result;
        }

        result = sendVerified(data, cmd, keyIndex, cardinfo);
        // Disconnect runs whatever sendVerified returned, so the tag is closed after every
        // successful connect.
        int disResult = transport.disconnect();

        if (disResult != 0) {
            return disResult;
        }
        return result;
    }

    /**
     * Send messages with keys (not authenticated)
     *
     * @param data     Enciphered keys
     * @param seedData The initial vector can be empty
     * @param cmd      Authentication command
     * @param keyType  keyType
     * @param keyIndex keyindex
     * @param cardinfo Card information
     * @return Error code
     */
    public int transmitVerifiedWithKey(byte[] data, byte[] seedData, byte cmd, byte keyType, byte keyIndex, String cardinfo) {
        int result;

        result = transport.connect();
        if (result != 0) {
            return result;
        }
        //Transmit Key
        result = sendVerifiedWithKey(data, seedData, cmd, keyType, keyIndex, cardinfo);

        int disResult = transport.disconnect();
        if (disResult != 0) {
            return disResult;
        }
        return result;
    }

    /**
     * Reads the card status data
     *
     * @param dataNoPKI Receives the status data
     * @param length    Receives the data length
     * @return Error code
     */
    public int readData(byte[] dataNoPKI, int[] length) {
        // dataNoPKI must be at least as long as the status payload, or 268763152 is returned and
        // nothing is copied.
        int result;
        result = transport.connect();
        if (result != 0) return result;
        byte[] serialNo = new byte[8];
        // If the serial read fails, the status read is skipped, but the tag is still closed.
        result = transport.readSerialNumber(serialNo);
        if (result == 0) {
            // The algorithm is the low nibble of serial byte 7, as in the other paths
            int alg = serialNo[7] & 0x0f;
            result = transport.exchangeFrame((byte) alg, dataNoPKI, length);
        }
        int disResult = transport.disconnect();
        if (disResult != 0) {
            return disResult;
        }
        return result;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Only the transport keeps the tag, and this replaces it for all later operations.
     */
    public void setIsoDep(IsoDep isoDep) {
        this.transport.setIsoDep(isoDep);
    }

    /**
     * Reads the card information
     *
     * @param response  Receives the card information
     * @param resultLen Receives the information length
     * @return Error code
     */
    public int readInfo(byte[] response, int[] resultLen) {
        int result;

        result = transport.connect();
        if (result != 0) {
            return result;
        }
        result = transport.readInfo(response, resultLen);

        int disResult = transport.disconnect();
        if (disResult != 0) {
            return disResult;
        }
        return result;
    }
}
