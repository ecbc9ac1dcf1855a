package com.zenlevex.otp.authenticator.entity;

import java.io.Serializable;

/**
 * One OTP account as stored in auth_issuer and passed between pages in bundles. The secret is hex
 * text, type is 0 for HOTP and 1 for TOTP, and the algorithm is lower case (sha1, sha256,
 * sha512). Unset fields take the otpauth defaults: SHA1, 6 digits, 30 s.
 */
public class IssuerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String issuer = "";
    private String account = "";
    private String secret = "";
    private int type;
    private String algorithm = Constant.ALGORITHM_SHA1;
    private int digits = 6;
    private int counter;
    private int period = 30;

    public void setId(int id) {
        this.id = id;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getDigits() {
        return digits;
    }

    public void setDigits(int digits) {
        this.digits = digits;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
