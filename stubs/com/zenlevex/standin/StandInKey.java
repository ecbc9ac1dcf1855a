package com.zenlevex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in of a security key (a device, not rebuilt): answers the short ISO 7816 APDUs that the
 * SDK sends over NFC (ShadowStandInIsoDep) and USB. It selects the (empty) applet ids, hands each
 * command to the applet owning its INS, sends answers over 256 bytes in 61xx parts fetched with
 * GET RESPONSE, gathers commands chained with the CLA bit 0x10, answers its serial number to
 * 80 E3 03 00 and CTAP2 requests (80 10, or CTAPHID CBOR) with a CTAP status byte.
 */
public class StandInKey implements ShadowStandInIsoDep.Card {

    /**
     * One applet of the key.
     */
    public interface Applet {
        /**
         * @return the answer (data then SW1 SW2) to a command whose INS is this applet's, or null
         * when the INS belongs to another applet
         */
        byte[] process(int cla, int ins, int p1, int p2, byte[] data);
    }

    private static final int MAX_PART = 256;
    private static final int CTAP_GET_INFO = 0x04;

    private final String mSerial;
    private final Applet[] mApplets;
    private final ByteArrayOutputStream mChained = new ByteArrayOutputStream();
    private byte[] mPending = new byte[0];
    private byte[] mPendingStatus = sw(0x9000);

    public StandInKey(String serial, Applet... applets) {
        mSerial = serial;
        mApplets = applets;
    }

    public String getSerial() {
        return mSerial;
    }

    @Override
    public synchronized byte[] transceive(byte[] command) {
        if (command.length < 4) {
            return sw(0x6700);
        }
        int cla = command[0] & 0xFF;
        int ins = command[1] & 0xFF;
        int p1 = command[2] & 0xFF;
        int p2 = command[3] & 0xFF;
        byte[] data = new byte[0];
        if (command.length > 5) {
            int lc = command[4] & 0xFF;
            if (command.length < 5 + lc) {
                return sw(0x6700);
            }
            data = Arrays.copyOfRange(command, 5, 5 + lc);
        }
        if (ins == 0xC0) {
            return nextPart();
        }
        mPending = new byte[0];
        if ((cla & 0x10) != 0) {
            mChained.write(data, 0, data.length);
            return sw(0x9000);
        }
        if (mChained.size() > 0) {
            mChained.write(data, 0, data.length);
            data = mChained.toByteArray();
            mChained.reset();
        }
        return split(answer(cla, ins, p1, p2, data));
    }

    /**
     * A CTAP2 request (command byte then CBOR): only authenticatorGetInfo is known, answered with
     * status 00 and a map {1: ["FIDO_2_0"]}; anything else gets CTAP1_ERR_INVALID_COMMAND.
     */
    public synchronized byte[] ctap(byte[] request) {
        if (request.length > 0 && request[0] == CTAP_GET_INFO) {
            byte[] version = "FIDO_2_0".getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x00);
            out.write(0xA1);
            out.write(0x01);
            out.write(0x81);
            out.write(0x60 + version.length);
            out.write(version, 0, version.length);
            return out.toByteArray();
        }
        return new byte[]{0x01};
    }

    private byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        if (ins == 0xA4) {
            return data.length == 0 ? sw(0x9000) : sw(0x6A82);
        }
        if (cla == 0x80 && ins == 0xE3 && p1 == 0x03) {
            return concat(mSerial.getBytes(StandardCharsets.US_ASCII), sw(0x9000));
        }
        if (cla == 0x80 && ins == 0x10) {
            return concat(ctap(data), sw(0x9000));
        }
        for (Applet applet : mApplets) {
            byte[] answer = applet.process(cla, ins, p1, p2, data);
            if (answer != null) {
                return answer;
            }
        }
        return sw(0x6D00);
    }

    private byte[] split(byte[] answer) {
        if (answer.length - 2 <= MAX_PART) {
            return answer;
        }
        mPending = Arrays.copyOfRange(answer, 0, answer.length - 2);
        mPendingStatus = Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        return nextPart();
    }

    private byte[] nextPart() {
        if (mPending.length == 0) {
            return sw(0x6985);
        }
        int size = Math.min(MAX_PART, mPending.length);
        byte[] part = Arrays.copyOf(mPending, size);
        mPending = Arrays.copyOfRange(mPending, size, mPending.length);
        if (mPending.length == 0) {
            return concat(part, mPendingStatus);
        }
        return concat(part, new byte[]{0x61, (byte) Math.min(MAX_PART, mPending.length)});
    }

    public static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
