package proguard.zenlevex.link;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;

import zenlevex.nfcard.otp.util.UtilStr;

import java.io.IOException;

/**
 * This class encapsulates the NFC interface and execution commands.
 */
public final class NfcTransport {
    private Context context;
    private Frame frames;
    private NfcAdapter adapter;
    private IsoDep isoDep = null;//isoDep

    public NfcTransport(Context c) {
        this.context = c;
        this.frames = new Frame();
        this.adapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Checks run in this order: no NFC hardware (268697618), NFC switched off (268697619), no tag
     * set (268697617), then an I/O error on connect (268632081). The adapter is looked up once, in
     * the constructor.
     */
    public int connect() {
        if (adapter == null) {
            return 268697618;
        } else if (!adapter.isEnabled()) {
            return 268697619;
        }

        if (this.isoDep == null) {
            return 268697617;
        } else {
            try {
                isoDep.connect();

            } catch (IOException e) {
                e.printStackTrace();
                return 268632081;
            }
        }

        return 0;
    }

    /**
     * Send the authentication command without key
     *
     * @param mask       Mask for the frame payload
     * @param algo       Algorithm
     * @param password   Card password
     * @param type       Key type
     * @param interval   Time step in seconds, 30 or 60
     * @return Error code
     */
    public int loadKey(byte mask, byte algo, byte[] password, byte type, byte interval) {
        if (password == null) {
            return 268763154;
        }
        // algo 0 needs a 20-byte password, and algo 1 is refused with 268501008. Any other algo
        // value passes without a length check. interval must then be 30 or 60.
        if (algo != 0) {
            if (algo == 1) {
                return 268501008;
            }
        } else if (password.length != 20) {
            return 268763154;
        }
        if (interval != 0x1e && interval != 0x3c)
            return 268763152;

        byte[] finalResult = new byte[64];
        int[] finalResultLen = new int[1];
        byte[] command = frames.buildAuthFrame(mask, password, type, interval);


        int result = transceiveRaw(command, finalResult, finalResultLen);
        if (result != 0) return result;

        byte[] response = new byte[finalResultLen[0]];
        System.arraycopy(finalResult, 0, response, 0, finalResultLen[0]);

        // A successful reply carries 0xaa in the command position, not the request's command 0x18.
        result = frames.checkResponse(response, (byte) 0xaa);

        if (result != 0) {
            return result;
        }

        return 0;
    }

    /**
     * Send authentication commands
     *
     * @param mask       Mask for the frame payload
     * @param algo       Algorithm
     * @param password   Card password
     * @param seed       Key data
     * @param cardtype   Module ID
     * @param keyIndex   Key ID
     * @param interval   Time step in seconds, 30 or 60
     * @return Error code
     */
    public int loadKeyWithSeed(byte mask, byte algo, byte[] password, byte[] seed, byte cardtype, byte keyIndex, byte interval) {
        if (password == null) {
            return 268763154;
        }
        // algo 1 to 3 need a 32-byte password, algo 0 needs 20 bytes, and any other algo is
        // refused.
        if (algo != 0) {
            if (algo != 1 && algo != 2 && algo != 3) {
                return 268501008;
            }
            if (password.length != 32) {
                return 268763154;
            }
        } else if (password.length != 20) {
            return 268763154;
        }


        if (interval != 0x1e && interval != 0x3c) {
            return 268763152;
        }

        byte[] finalResult = new byte[64];
        int[] finalResultLen = new int[1];
        byte[] command = frames.buildKeyedFrame(mask, password, seed, cardtype, keyIndex, interval);


        int result = transceiveRaw(command, finalResult, finalResultLen);
        if (result != 0) {
            return result;
        }

        byte[] response = new byte[finalResultLen[0]];
        System.arraycopy(finalResult, 0, response, 0, finalResultLen[0]);

        // As in loadKey, success is signalled by 0xaa in the command position, not 0x11.
        result = frames.checkResponse(response, (byte) 0xaa);

        if (result != 0) {
            return result;
        }

        return 0;
    }

    /**
     * Reads the card status data
     *
     * @param alg    Encryption algorithm
     * @param result Result data
     * @param len    Return value length
     * @return Error code
     */
    public int exchangeFrame(byte alg, byte[] result, int[] len) {
        int res = 0;
        byte[] response = new byte[64];
        int[] responseLen = new int[1];
        res = transceiveRaw(frames.statusRequest(), response, responseLen);
        if (res != 0) {
            return res;
        }
        byte[] dataRec = new byte[responseLen[0]];
        System.arraycopy(response, 0, dataRec, 0, responseLen[0]);

        res = frames.checkResponse(dataRec, (byte) 0x42);
        if (res != 0) {
            return res;
        }

        // The payload length is the length byte minus 2, and the payload starts at index 3. For
        // example, aa 05 42 p0 p1 p2 chk gives 3 bytes. An out-of-range length returns 268566545,
        // and a too-small result buffer returns 268763152 with nothing copied.
        int rs = (dataRec[1] & 0x000000ff) - 2;
        if (rs < 0 || rs > dataRec.length - 3) {
            return 268566545;
        }
        if (len.length <= 0 || result.length < rs) {
            return 268763152;
        }
        len[0] = rs;
        System.arraycopy(dataRec, 3, result, 0, len[0]);

        return 0;
    }

    /**
     * Read the serial number command
     *
     * @param cardSN Return the serial number
     * @return Error code
     */
    public int readSerialNumber(byte[] cardSN) {
        int result;
        byte[] response = new byte[64];
        int[] resultLen = new int[1];

        byte[] command = frames.versionRequest();

        result = transceiveRaw(command, response, resultLen);
        if (result != 0) {
            return result;
        }

        byte[] resultData = new byte[resultLen[0]];

        System.arraycopy(response, 0, resultData, 0, resultLen[0]);

        result = frames.checkResponse(resultData, (byte) 0x10);
        if (result != 0) {
            return result;
        }

        // Exactly cardSN.length bytes are copied from index 3. A buffer larger than 8 therefore
        // needs a longer response, and a smaller one is refused.
        if (cardSN.length < 8) {
            return 268763152;
        } else if (resultData.length - 3 < cardSN.length) {
            return 268566545;
        } else {
            System.arraycopy(resultData, 3, cardSN, 0, cardSN.length);
        }

        return 0;
    }


    /**
     * Processing transmission instructions
     *
     * @param sendData    Instruction
     * @param respData    Return value
     * @param respDataLen Return value length
     * @return Error code
     */
    public int transceiveRaw(byte[] sendData, byte[] respData, int[] respDataLen) {
        byte[] reply;


        if (isoDep == null) {
            return 268697617;
        } else {
            // The 5000 ms timeout is set again before every exchange.
            isoDep.setTimeout(5000);
            try {
                reply = isoDep.transceive(sendData);
            } catch (IOException e) {
                e.printStackTrace();
                return 268632083;
            }
        }

        // An empty reply returns 268566544. A reply longer than respData, which is 64 bytes at
        // every caller here, is refused with 268763152 rather than truncated.
        if (reply == null || reply.length <= 0) return 268566544;

        if (reply.length > respData.length) return 268763152;

        System.arraycopy(reply, 0, respData, 0, reply.length);
        respDataLen[0] = reply.length;

        return 0;

    }

    /**
     * Load card information instructions
     *
     * @param cardinfo    Returned card Information
     * @param cardinfoLen Return data length
     * @return Error code
     */
    public int readInfo(byte[] cardinfo, int[] cardinfoLen) {
        int result;
        byte[] response = new byte[64];
        int[] responseLen = new int[1];
        byte[] resultData;
        byte[] command = frames.infoRequest();

        result = transceiveRaw(command, response, responseLen);
        if (result != 0) {
            return result;
        }

        resultData = new byte[responseLen[0]];

        System.arraycopy(response, 0, resultData, 0, responseLen[0]);
        result = frames.checkResponse(resultData, (byte) 0x25);
        if (result != 0) {
            return result;
        }

        // Uses the same length rule as exchangeFrame: payload length is the length byte minus 2,
        // starting at index 3.
        int rs = UtilStr.toInt(resultData[1]) - 2;
        if (rs < 0 || rs > resultData.length - 3) {
            return 268566545;
        }
        if (cardinfoLen.length <= 0 || cardinfo.length < rs) {
            return 268763152;
        }

        cardinfoLen[0] = rs;
        System.arraycopy(resultData, 3, cardinfo, 0, rs);

        return 0;
    }


    public void setIsoDep(IsoDep isoDep) {
        this.isoDep = isoDep;

    }


    public int disconnect() {

        // Returns 268697617 if no tag is set, and 268632082 if close fails.
        if (isoDep == null) {
            return 268697617;
        } else {
            try {
                isoDep.close();
            } catch (IOException e) {
                e.printStackTrace();
                return 268632082;
            }
        }

        return 0;
    }


}
