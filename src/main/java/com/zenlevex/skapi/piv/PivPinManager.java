/*
 * Manages the PIV PIN, PUK and management key on the card by sending APDUs through
 * TransportAPDU.pivSendApduToCOS. PIN, PUK and unblock changes all go through changeReference with
 * a 16-byte old-plus-new payload from PivModule.pinBytes. Changing the management key first calls
 * PivModule.authenticate with the old key. reset reports its result through an SKCallback, while
 * the other methods throw SKException with the card's status word.
 */
package com.zenlevex.skapi.piv;

import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.apdu.RandomUtils;
import com.zenlevex.skapi.communication.apdu.Tlv;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.SKCallback;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;

import java.io.ByteArrayOutputStream;

public class PivPinManager {

    /**
     * The card is expected to accept INS_RESET only once both PIN and PUK are blocked, so both are
     * exhausted first with wrong attempts.
     */
    public void reset(SKCallback callback) {
        // One random 8-byte value serves as the wrong PIN and the wrong PUK in every attempt.
        byte[] randomData = RandomUtils.getRandomBytes(8);
        // Block PIN
        int count = 0;
        while (count < 10) {
            Apdu cmdVerify = new Apdu(0x00, PivModule.INS_VERIFY, 0x00, PivModule.PIN_P2, randomData);
            ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(cmdVerify);
            // ISO 7816-4 status word 0x6983, authentication method blocked. Each loop stops on it
            // or after 10 tries, and the reset is sent either way.
            if (response.hasStatusCode((short) 0x6983)) {
                break;
            }
            count++;
        }
        // Block PUK
        count = 0;
        while (count < 10) {
            Apdu cmdVerify = new Apdu(0x00, PivModule.INS_VERIFY, 0x00, PivModule.PUK_P2, randomData);
            ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(cmdVerify);
            if (response.hasStatusCode((short) 0x6983)) {
                break;
            }
            count++;
        }

        Apdu cmdResetPiv = new Apdu(0x00, PivModule.INS_RESET, 0x00, 0x00, null);
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(cmdResetPiv);
        // Success passes Def.SUCCESS with no result object; any other status word is turned into a
        // message by SKError.GetErrorInfo.
        if (response.hasStatusCode(Def.SUCCESS_CODE)) {
            callback.onSuccess(Def.SUCCESS, null);
        } else {
            callback.onError(SKError.GetErrorInfo(response.statusCode()));
        }
    }

    public void setManagementKey(String pin, final byte[] oldMgmKey, final byte[] newMgmKey) throws SKException {
        // Needs the PIN and the current key, and throws before anything is written if either is
        // wrong.
        PivModule.authenticate(pin, oldMgmKey);

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Payload is the algorithm byte followed by a TLV tagged with the management slot that
            // carries the new key.
            bos.write(PivModule.ALGO_3DES);
            Tlv tlv = new Tlv(PivModule.SLOT_CARD_MANAGEMENT, newMgmKey);
            bos.write(tlv.getBytes());

            Apdu cmdSetKey = new Apdu(0x00, PivModule.INS_SET_MGMKEY, 0xff, 0xff, bos.toByteArray());
            ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(cmdSetKey);
            if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
                throw new SKException(response.statusCode());
            }
        } catch (SKException e) {
            throw e;
        } catch (Exception e) {
            throw new SKException(SKError.ERR_PIV_UNKNOWN);
        }
    }

    public void verifyPIN(String pin) throws SKException {
        // A null pin throws NullPointerException from toCharArray; an encoding over 8 bytes throws
        // SKException from pinBytes.
        Apdu cmdVerify = new Apdu(0x00, PivModule.INS_VERIFY, 0x00, PivModule.PIN_P2, PivModule.pinBytes(pin.toCharArray()));
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(cmdVerify);
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }
    }

    public void changePIN(String oldPIN, String newPIN) throws SKException {
        changeReference(PivModule.INS_CHANGE_REFERENCE, PivModule.PIN_P2, oldPIN.toCharArray(), newPIN.toCharArray());
    }

    public void changePUK(String oldPUK, String newPUK) throws SKException {
        changeReference(PivModule.INS_CHANGE_REFERENCE, PivModule.PUK_P2, oldPUK.toCharArray(), newPUK.toCharArray());
    }

    /**
     * RESET RETRY uses the same layout as a change, with the PUK in place of the old PIN.
     */
    public void unblockPIN(String puk, String newPIN) throws SKException {
        changeReference(PivModule.INS_RESET_RETRY, PivModule.PIN_P2, puk.toCharArray(), newPIN.toCharArray());
    }

    /**
     * ins chooses change or reset-retry and p2 chooses PIN or PUK; the card's status word decides
     * success.
     */
    private void changeReference(byte ins, byte p2, char[] oldRef, char[] newRef) throws SKException {
        byte[] data = PivModule.pinBytes(oldRef, newRef);
        Apdu cmdChangePIN = new Apdu(0x00, ins, 0x00, p2, data);
        ApduResponse response = TransportAPDU.getInstance().pivSendApduToCOS(cmdChangePIN);
        if (!response.hasStatusCode(Def.SUCCESS_CODE)) {
            throw new SKException(response.statusCode());
        }
    }

}
