/*
 * Drives the OTP applet on a security key through TransportAPDU to list, store, delete and compute
 * OTP credentials. Each public operation checks its OTPInfo, calls selectOTP to switch a HID link
 * to CCID, connect and select the OTP applet, then sends one APDU and throws SKException carrying
 * the status word on any non-success status. configOTP, deleteOTP and calcOTP disconnect
 * afterwards on NFC; listOTP does not. TOTP credentials live under a name prefixed by two ASCII
 * period digits and a colon, which listOTP strips and the other operations rebuild from the
 * OTPInfo period.
 */
package com.zenlevex.skapi.otp;

import com.zenlevex.skapi.communication.TransportAPDU;
import com.zenlevex.skapi.communication.apdu.Apdu;
import com.zenlevex.skapi.communication.apdu.ApduResponse;
import com.zenlevex.skapi.communication.apdu.Tlv;
import com.zenlevex.skapi.communication.apdu.Tlvs;
import com.zenlevex.skapi.utils.Aid;
import com.zenlevex.skapi.utils.Def;
import com.zenlevex.skapi.utils.HexUtil;
import com.zenlevex.skapi.utils.SKError;
import com.zenlevex.skapi.utils.SKException;
import com.zenlevex.skapi.utils.Transmit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OtpManager {

    private static volatile OtpManager m_OtpManager = null;
    // 单例模式
    public static OtpManager getInstance(){
        if (m_OtpManager ==null){
            m_OtpManager = new OtpManager();
        }
        return m_OtpManager;
    }

    /**
     * Sends LIST for the slot and decodes each NAME_LIST entry. The entry's first byte holds the
     * type in its high nibble and the hash in its low nibble, and the remaining bytes are the
     * stored name. Entries with an unknown type, hash or TOTP period are skipped rather than
     * failing the call, and a null response body gives an empty list.
     */
    public List<OTPInfo> listOTP (OtpSlot slot) throws SKException {
        selectOTP();

        ApduResponse apduResponse = TransportAPDU.getInstance().SendApduToCOS(new Apdu(0x00, OtpIns.LIST_INS, 0x00, slot.getValue(), null));
        if (apduResponse.statusCode() != Def.SUCCESS_CODE){
            throw new SKException(apduResponse.statusCode());
        }

        List<OTPInfo> infoList = new ArrayList<>();
        byte[] responseData = apduResponse.responseData();
        if (responseData == null){
            return infoList;
        }

        List<Tlv> tlvList = Tlvs.parseTlvList(responseData);
        for (int i = 0; i < tlvList.size(); i++) {
            Tlv tlv = tlvList.get(i);
            // Zero-length entries are skipped because byte 0 is read unconditionally below.
            if (tlv.getTag() == OtpIns.NAME_LIST_TAG && tlv.getLength() != 0){
                byte type_hash = tlv.getValue()[0];
                byte[] name = new byte[tlv.getLength() - 1];
                System.arraycopy(tlv.getValue(), 1, name, 0, tlv.getLength() - 1);

                OtpType otpType;
                // Non-TOTP entries are reported with PERIOD_30 even though no period is decoded
                // for them.
                OtpPeriod otpPeriod = OtpPeriod.PERIOD_30;
                // Example: type_hash 0x21 masks to 0x20, which is TOTP, and its low nibble 0x01 is
                // SHA1.
                if ((type_hash & 0xf0) == OtpType.TOTP.getValue()){
                    // For the name "30:acct", (0x33-0x30)*10 + (0x30-0x30) = 30. The three prefix
                    // bytes are then dropped, leaving "acct".
                    int period = (name[0] - 0x30) * 10 + (name[1] - 0x30);
                    byte[] otpName = new byte[name.length - 3];
                    System.arraycopy(name, 3, otpName, 0, otpName.length);
                    name = otpName;

                    otpType = OtpType.TOTP;
                    if (period == OtpPeriod.PERIOD_30.getValue()) {
                        otpPeriod = OtpPeriod.PERIOD_30;
                    } else if (period == OtpPeriod.PERIOD_60.getValue()) {
                        otpPeriod = OtpPeriod.PERIOD_60;
                    } else {
                        continue;
                    }
                }else if ((type_hash & 0xf0) == OtpType.HOTP.getValue()){
                    otpType = OtpType.HOTP;
                }else if ((type_hash & 0xf0) == OtpType.STATIC_PASSWORD.getValue()){
                    otpType = OtpType.STATIC_PASSWORD;
                }else if ((type_hash & 0xf0) == OtpType.CHALLENAGE_RESPONSE.getValue()){
                    otpType = OtpType.CHALLENAGE_RESPONSE;
                }else {
                    continue;
                }

                OtpAlgorithm otpAlgorithm;
                if ((type_hash & 0xf) == OtpAlgorithm.SHA1.getValue()){
                    otpAlgorithm = OtpAlgorithm.SHA1;
                }else if ((type_hash & 0xf) == OtpAlgorithm.SHA256.getValue()){
                    otpAlgorithm = OtpAlgorithm.SHA256;
                }else {
                    continue;
                }

                // Digits, seed and the touch flag are not decoded here, so they stay null or false
                // in the result.
                infoList.add(new OTPInfo()
                        .setSlot(slot)
                        .setType(otpType)
                        .setHash(otpAlgorithm)
                        .setName(name)
                        .setPeriod(otpPeriod));
            }
        }
        return infoList;
    }

    /**
     * Stores a credential with PUT. Slot and hash must be one of their enum constants, which also
     * rejects null, and name and seed must each be 1 to 64 bytes. The period is checked only for
     * TOTP. Type and digits are not checked but must be non-null, because their values are read
     * when building the key data.
     */
    public void configOTP (OTPInfo otpInfo)throws SKException{
        OtpSlot slot = otpInfo.getSlot();
        byte[] name = otpInfo.getName();
        OtpAlgorithm hash = otpInfo.getHash();
        OtpType type = otpInfo.getType();
        OtpDigits digit = otpInfo.getDigits();
        byte[] seed = otpInfo.getSeed();
        OtpPeriod period = otpInfo.getPeriod();

        if (slot != OtpSlot.SLOT_1 &&
                slot != OtpSlot.SLOT_2 &&
                slot != OtpSlot.SLOT_DEFAULT){
            throw new SKException(SKError.ERR_OTP_SLOT);
        }
        if (hash != OtpAlgorithm.SHA1 &&
                hash != OtpAlgorithm.SHA256){
            throw new SKException(SKError.ERR_OTP_ALGORITHM);
        }
        if (name == null ||  name.length == 0 || name.length > 64){
            throw new SKException(SKError.ERR_OTP_NAME);
        }
        if (seed == null || seed.length == 0 || seed.length > 64){
            throw new SKException(SKError.ERR_OTP_SEED);
        }

        // The applet is selected after the slot, hash, name and seed checks but before the TOTP
        // period check.
        selectOTP();

        byte[] OTPName;
        if (type == OtpType.TOTP){
            if (period != OtpPeriod.PERIOD_30 && period != OtpPeriod.PERIOD_60){
                throw new SKException(SKError.ERR_OTP_PERIOD);
            }
            OTPName = new byte[3 + name.length];
            // Example: PERIOD_60 has value 0x3c = 60, giving '6', '0', then ':' (0x3a), so the
            // name "acct" is sent as "60:acct".
            OTPName[0] = (byte) ((period.getValue() / 10) + 0x30);
            OTPName[1] = (byte) ((period.getValue() % 10) + 0x30);
            OTPName[2] = 0x3a;
            System.arraycopy(name, 0, OTPName, 3, name.length);
        }else{
            OTPName = new byte[name.length];
            System.arraycopy(name, 0, OTPName, 0, name.length);
        }

        // Key data is the hash byte, the type byte, the digit count, then the seed. For example,
        // SHA256 with TOTP and 6 digits gives 02 20 06 followed by the seed bytes.
        byte[] keyTlvData = new byte[seed.length + 3];
        keyTlvData[0] = hash.getValue();
        keyTlvData[1] = type.getValue();
        keyTlvData[2] = digit.getValue();
        System.arraycopy(seed, 0, keyTlvData, 3, seed.length);

        List<Tlv> tlvList = new ArrayList<>();
        tlvList.add(new Tlv(OtpIns.KEY_TAG, keyTlvData));
        tlvList.add(new Tlv(OtpIns.NAME_TAG, OTPName));
        // A touch requirement is sent as an extra KEY_DOWN TLV whose value is 0x01, and is omitted
        // otherwise.
        if (otpInfo.isRequireTouch()){
            tlvList.add(new Tlv(OtpIns.KEY_DOWN_TAG, new byte[]{0x01}));
        }
        byte[] otpData = Tlvs.TlvToData(tlvList);

        otpData[1] -= 1;

        ApduResponse apduResponse = TransportAPDU.getInstance().SendApduToCOS(new Apdu(0x00, OtpIns.PUT_INS, 0x00, slot.getValue(), otpData));
        if (apduResponse.statusCode() != Def.SUCCESS_CODE){
            throw new SKException(apduResponse.statusCode());
        }
        // On NFC the link is closed only after a success; a failed status throws first and leaves
        // the link connected.
        if (TransportAPDU.getInstance().getMonitorType() == Transmit.NFC){
            TransportAPDU.getInstance().DisConnect();
        }
    }

    /**
     * Removes a credential with DELETE, sending only a NAME TLV. The name must match the stored
     * one exactly, so a TOTP credential needs its period to rebuild the "30:"/"60:" prefix. Hash,
     * digits and seed are ignored.
     */
    public void deleteOTP (OTPInfo otpInfo) throws SKException {
        OtpSlot slot = otpInfo.getSlot();
        OtpType type = otpInfo.getType();
        byte[] name = otpInfo.getName();
        OtpPeriod period = otpInfo.getPeriod();

        if (slot != OtpSlot.SLOT_1 &&
                slot != OtpSlot.SLOT_2 &&
                slot != OtpSlot.SLOT_DEFAULT){
            throw new SKException(SKError.ERR_OTP_SLOT);
        }
        // Unlike configOTP, there is no 64-byte upper limit on the name here.
        if (name == null || name.length <= 0){
            throw new SKException(SKError.ERR_OTP_NAME);
        }
        byte[] otpName;
        if (type == OtpType.TOTP){
            if (period != OtpPeriod.PERIOD_30 && period != OtpPeriod.PERIOD_60){
                throw new SKException(SKError.ERR_OTP_PERIOD);
            }
            otpName = new byte[name.length + 3];
            otpName[0] = (byte) ((period.getValue() / 10) + 0x30);
            otpName[1] = (byte) ((period.getValue() % 10) + 0x30);
            otpName[2] = 0x3a;
            System.arraycopy(name, 0, otpName, 3, name.length);
        }else{
            otpName = new byte[name.length];
            System.arraycopy(name, 0, otpName, 0, name.length);
        }
        // Every check above runs before the device is touched.
        selectOTP();

        Tlv tlv = new Tlv(OtpIns.NAME_TAG, otpName);
        ApduResponse apduResponse = TransportAPDU.getInstance().SendApduToCOS(new Apdu(0x00, OtpIns.DELETE_INS, 0x00, slot.getValue(), tlv.getBytes()));
        if (apduResponse.statusCode() != Def.SUCCESS_CODE){
            throw new SKException(apduResponse.statusCode());
        }
        if (TransportAPDU.getInstance().getMonitorType() == Transmit.NFC){
            TransportAPDU.getInstance().DisConnect();
        }
    }

    /**
     * Computes a code with CALCULATE. HOTP sends no challenge and passes 0x01 as the third Apdu
     * argument. Challenge-response sends ChallengeOrTime decoded from hex. TOTP parses
     * ChallengeOrTime as a time, sends its time-step counter and also passes 0x01. STATIC_PASSWORD
     * sends no challenge and passes 0x00.
     */
    public String calcOTP (OTPInfo otpInfo, String ChallengeOrTime) throws SKException{
        byte slot = otpInfo.getSlot().getValue();
        OtpType type = otpInfo.getType();
        byte[] name = otpInfo.getName();
        OtpPeriod period = otpInfo.getPeriod();
        byte[] data = null;
        int p2 = 0x00;

        if (type == OtpType.HOTP){
            p2 = 0x01;
        }else if(type == OtpType.CHALLENAGE_RESPONSE){
            if (ChallengeOrTime == null || ChallengeOrTime.length() <= 0){
                throw new SKException(SKError.ERR_OTP_CHALLENAGE);
            }
            data = HexUtil.hexStringToBytes(ChallengeOrTime);
        }else if (type == OtpType.TOTP){
            if (ChallengeOrTime == null || ChallengeOrTime.length() <= 0){
                throw new SKException(SKError.ERR_OTP_CHALLENAGE);
            }
            p2 = 0x01;
            // A parse failure comes back as -1 and is reported as ERR_OTP_TIME_FORMAT.
            long time = getTimeMillis(ChallengeOrTime);
            if (time < 0){
                throw new SKException(SKError.ERR_OTP_TIME_FORMAT);
            }
            // The time-step counter of the given time: 90,000 ms with period 30 gives 3, sent
            // as 16 hex digits "0000000000000003" (8 bytes).
            time = time / (otpInfo.getPeriod().getValue() * 1000);
            // The counter is cast to int before formatting, so only its low 32 bits are kept.
            ChallengeOrTime = HexUtil.int2Str((int) time, 16, 16);
            data = HexUtil.hexStringToBytes(ChallengeOrTime);
        }
        // The name is checked after the challenge, so a missing challenge is reported before a
        // missing name.
        if (name == null || name.length <= 0){
            throw new SKException(SKError.ERR_OTP_NAME);
        }

        byte[] tlvData;
        if (type == OtpType.TOTP){
            tlvData = new byte[3 + name.length];
            tlvData[0] = (byte) ((period.getValue() / 10) + 0x30);
            tlvData[1] = (byte) ((period.getValue() % 10) + 0x30);
            tlvData[2] = 0x3a;
            System.arraycopy(name, 0, tlvData, 3, name.length);
        }else{
            tlvData = new byte[name.length];
            System.arraycopy(name, 0, tlvData, 0, name.length);
        }

        List<Tlv> tlvList = new ArrayList<>();
        // data is still null for HOTP and STATIC_PASSWORD, but the CHALLENGE TLV is added before
        // NAME in every case.
        tlvList.add(new Tlv(OtpIns.CHALLENGE_TAG, data));
        tlvList.add(new Tlv(OtpIns.NAME_TAG, tlvData));
        byte[] otpData = Tlvs.TlvToData(tlvList);

        selectOTP();
        
        ApduResponse apduResponse = TransportAPDU.getInstance().SendApduToCOS(new Apdu(0x00, OtpIns.CALCULATE_INS, p2, slot, otpData));
        if (apduResponse.statusCode() != Def.SUCCESS_CODE){
            throw new SKException(apduResponse.statusCode());
        }
		byte[] otp = apduResponse.responseData();

        String otpString = "";
        if (type == OtpType.HOTP || type == OtpType.TOTP){
            // For HOTP and TOTP, byte 2 of the response is the digit count, and bytes 3 to 6 form
            // a big-endian value with the top bit masked off. Example: 06 then 12 34 56 78 gives
            // 0x12345678 = 305419896, and 305419896 mod 10^6 = 419896, which is passed to int2Str
            // with the digit count.
            int length = otp[2];
            byte byte3 = otp[3];
            byte byte2 = otp[4];
            byte byte1 = otp[5];
            byte byte0 = otp[6];
            int code = ((byte3 & 0X7F) << 24)
                    | ((byte2 & 0XFF) << 16)
                    | ((byte1 & 0XFF) << 8)
                    | (byte0 & 0XFF);
            int[] powersOfTen = new int[]{ 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
            // The length must be 0 to 8 to index powersOfTen.
            code = code % powersOfTen[length];
            otpString = HexUtil.int2Str(code, length, 10);
        }else {
            // For the other types, bytes from index 3 onward are hex-formatted with spaces
            // removed. Static passwords are then converted from hex back to text, and
            // challenge-response results are returned as uppercase hex.
            String hex = HexUtil.formatHexString(otp, 3, otp.length - 3);
            if (type == OtpType.STATIC_PASSWORD){
                otpString = HexUtil.hexStr2Str(hex.replace(" ", ""));
            }else {
                otpString = hex.replace(" ", "").toUpperCase();
            }
        }
        // Disconnects on NFC only when CALCULATE has succeeded.
        if (TransportAPDU.getInstance().getMonitorType() == Transmit.NFC){
            TransportAPDU.getInstance().DisConnect();
        }
        return otpString;
    }

    /**
     * Parses strict "yyyy-MM-dd HH:mm:ss" in the default time zone. setLenient(false) makes
     * out-of-range fields such as month 13 fail instead of rolling over. Returns -1 on failure; a
     * time before 1970 is also negative, so calcOTP treats it as a format error.
     */
    private long getTimeMillis(String time){
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        try {
            dateFormat.setLenient(false);
            Date timeDate = dateFormat.parse(time);
            return timeDate.getTime();
        }catch (ParseException e){
            return -1;
        }
    }

    /**
     * Runs before each command. A HID transport is switched to CCID, the link is opened with
     * connectFido, and the OTP applet is selected by AID. A failed connection throws
     * ERR_DEVICE_DISCONNECT, and a failed select throws with the returned status word.
     */
    private void selectOTP() throws SKException {
        if (TransportAPDU.getInstance().getMonitorType() == Transmit.HID){
            TransportAPDU.getInstance().changeMonitorType(Transmit.CCID);
        }
        if (TransportAPDU.getInstance().connectFido()) {
            short ret = TransportAPDU.getInstance().SelectAppletByAID(Aid.OTP).statusCode();
            if (Def.SUCCESS_CODE != ret) {
                throw new SKException(ret);
            }
        }else{
            throw new SKException(SKError.ERR_DEVICE_DISCONNECT);
        }
    }
}
