/*
 * Each PIV slot pairs two numbers: id, which PivCertManager sends as the slot byte (P2) in key
 * commands, and value, a data object identifier that getBytes turns into the object id for
 * certificate reads and writes. Most slots carry a three-byte value; PIV_OBJ_DISCOVERY is the only
 * one whose value fits in one byte.
 */
package com.zenlevex.skapi.piv;

@SuppressWarnings("unused")
public enum CertSlot {
    PIV_OBJ_AUTHENTICATION(0x9A, 0x5FC105),
    PIV_OBJ_SIGNATURE(0x9C, 0x5FC10A),
    PIV_OBJ_KEY_MANAGEMENT(0x9D, 0x5FC10B),
    PIV_OBJ_CARD_AUTH(0x9E, 0x5FC101),
    PIV_OBJ_DISCOVERY(0x7E, 0x7E),
    PIV_OBJ_RETIRED1(0x82, 0x5FC10D),
    PIV_OBJ_RETIRED2(0x83, 0x5FC10E),
    PIV_OBJ_RETIRED3(0x84, 0x5FC10F),
    PIV_OBJ_RETIRED4(0x85, 0x5FC110),
    PIV_OBJ_RETIRED5(0x86, 0x5FC111),
    PIV_OBJ_RETIRED6(0x87, 0x5FC112),
    PIV_OBJ_RETIRED7(0x88, 0x5FC113),
    PIV_OBJ_RETIRED8(0x89, 0x5FC114),
    PIV_OBJ_RETIRED9(0x8A, 0x5FC115),
    PIV_OBJ_RETIRED10(0x8B, 0x5FC116),
    PIV_OBJ_RETIRED11(0x8C, 0x5FC117),
    PIV_OBJ_RETIRED12(0x8D, 0x5FC118),
    PIV_OBJ_RETIRED13(0x8E, 0x5FC119),
    PIV_OBJ_RETIRED14(0x8F, 0x5FC11A),
    PIV_OBJ_RETIRED15(0x90, 0x5FC11B),
    PIV_OBJ_RETIRED16(0x91, 0x5FC11C),
    PIV_OBJ_RETIRED17(0x92, 0x5FC11D),
    PIV_OBJ_RETIRED18(0x93, 0x5FC11E),
    PIV_OBJ_RETIRED19(0x94, 0x5FC11F),
    PIV_OBJ_RETIRED20(0x95, 0x5FC120),
    PIV_OBJ_ATTESTATION(0xF9, 0x5FFF01),
    ;

    public final int id;
    public final int value;

    CertSlot(int id, int value) {
        this.id = id;
        this.value = value;
    }

    /**
     * Returns value as three big-endian bytes with the top byte first, so 0x5FC105 gives 5F C1 05
     * and PIV_OBJ_DISCOVERY gives 00 00 7E.
     */
    public byte[] getBytes() {
        byte[] bytes = new byte[3];

        bytes[0] = (byte) (value >> 16);
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value & 0xFF);

        return bytes;
    }
}
