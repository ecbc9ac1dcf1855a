/*
 * Mutable holder for one OTP credential: slot, type, hash, digit count, period, name, seed, touch
 * flag and a code string. Each setter returns the same instance so calls chain, as
 * OtpManager.listOTP does when building results. Arrays are stored and returned by reference, so
 * changing a name or seed array after setting it also changes this object.
 */
package com.zenlevex.skapi.otp;

public class OTPInfo {
    private OtpSlot slot;
    private OtpDigits digits;
    private OtpPeriod period;
    private OtpType type;
    private OtpAlgorithm hash;
    /**
     * Credential name without the period prefix; OtpManager adds the "30:"/"60:" prefix for TOTP
     * when sending and strips it when listing.
     */
    private byte[] name;
    private byte[] seed;
    private boolean requireTouch;
    /**
     * OtpManager.calcOTP returns its code directly rather than storing it here.
     */
    private String otp;

    public OTPInfo setSlot (OtpSlot slot){
        this.slot = slot;
        return this;
    }

    public OTPInfo setDigits (OtpDigits digits){
        this.digits = digits;
        return this;
    }

    public OTPInfo setPeriod (OtpPeriod period){
        this.period = period;
        return this;
    }

    public OTPInfo setType (OtpType type){
        this.type = type;
        return this;
    }

    public OTPInfo setHash (OtpAlgorithm hash){
        this.hash = hash;
        return this;
    }

    public OTPInfo setName (byte[] name){
        this.name = name;
        return this;
    }

    public OTPInfo setSeed (byte[] seed){
        this.seed = seed;
        return this;
    }

    public OTPInfo setRequireTouch (boolean requireTouch){
        this.requireTouch = requireTouch;
        return this;
    }

    public OTPInfo setOtp (String otp){
        this.otp = otp;
        return this;
    }

    public OtpSlot getSlot () {
        return slot;
    }

    public OtpDigits getDigits () {
        return digits;
    }

    public OtpPeriod getPeriod () {
        return period;
    }

    public OtpType getType () {
        return type;
    }

    public OtpAlgorithm getHash () {
        return hash;
    }

    public byte[] getName () {
        return name;
    }

    public byte[] getSeed () {
        return seed;
    }

    public boolean isRequireTouch () {
        return requireTouch;
    }

    public String getOtp () {
        return otp;
    }

}
