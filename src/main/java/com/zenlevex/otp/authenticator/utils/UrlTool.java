/*
 * Turns a scanned otpauth URI into an IssuerInfo for storage. parseSecret reads the type from the
 * authority, then the period or counter, the issuer and account from query and path, the
 * algorithm, the Base32 secret and the digits. It returns null as soon as any part is missing or
 * malformed, and also for any exception thrown on the way. The secret is stored as a hex string of
 * its decoded bytes, not in Base32.
 */
package com.zenlevex.otp.authenticator.utils;

import android.net.Uri;
import android.util.Log;

import com.zenlevex.otp.authenticator.alg.Base32String;
import com.zenlevex.otp.authenticator.alg.PasscodeGenerator;
import com.zenlevex.otp.authenticator.entity.Constant;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;

public class UrlTool {
    private volatile static  UrlTool mUrlToolInstance;
    private UrlTool() { }

    public static UrlTool getInstance() {
        if (mUrlToolInstance == null) {
            synchronized (UrlTool.class) {
                mUrlToolInstance = new UrlTool();
            }
        }

        return mUrlToolInstance;
    }

    public IssuerInfo parseSecret(String qrcode) {
        Uri uri= null;
        IssuerInfo infoOnUrl = null;
        String path = "";
        try {
            uri = Uri.parse(qrcode);
            infoOnUrl= new IssuerInfo();
            // A URI without a scheme makes getScheme return null and toLowerCase throw, which the
            // outer catch turns into a null result.
            String scheme = uri.getScheme().toLowerCase();
            path = uri.getPath();
            String authority = uri.getAuthority();

            if (!"otpauth".equals(scheme)) {
                return null;
            }

            // checking the type
            if ("TOTP".equalsIgnoreCase(authority)) {
                infoOnUrl.setType(Constant.TYPE_TOTP);
                // Sets the period only when it is present; a value that is not an integer rejects
                // the whole code.
                String period = uri.getQueryParameter("period");
                if (StrTool.strNotNull(period)) {
                    try {
                        infoOnUrl.setPeriod(Integer.parseInt(period));
                    } catch (Exception e) {
                        return null;
                    }
                }
            } else if ("HOTP".equalsIgnoreCase(authority)) {
                infoOnUrl.setType(Constant.TYPE_HOTP);
                String counter = uri.getQueryParameter("counter");
                if (StrTool.strNotNull(counter)) {
                    try {
                        infoOnUrl.setCounter(Integer.parseInt(counter));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else {
                    infoOnUrl.setCounter(0);
                }
            } else {
                return null;
            }

            String issuer = uri.getQueryParameter("issuer");
            // When issuer is missing or rejected by strNotNull, the code is rejected if the raw
            // text contains "&issuer=", which is an empty issuer following another parameter;
            // otherwise the account comes from the path alone.
            if (StrTool.strNotNull(issuer)) {
                // a path of the form "issuer:user" keeps only the user part as account
                String user = validateAndGetUserInPath(path);
                Log.e("Cus","parseSecret: "+user);
                if (StrTool.strNotNull(user)) {
                    // With issuer Mail, path /Mail:bob gives account bob and path /bob gives
                    // account bob unchanged, while path /Mail: leaves the account unset but still
                    // keeps the issuer.
                    if (user.indexOf(issuer) ==0 && user.indexOf(":") == issuer.length()) {
                        user = user.substring(user.indexOf(":")+1);
                        if (StrTool.strNotNull(user)) {
                            infoOnUrl.setAccount(user);
                        }
                    }
                    else {
                        infoOnUrl.setAccount(user);
                    }
                    infoOnUrl.setIssuer(issuer);
                }
                else {
                    infoOnUrl.setIssuer(issuer);
                }
            } else {
                //To handle issuer missing, but finally issuer should be there.
                if (qrcode.contains("&issuer="))
                    return null;
                String user= validateAndGetUserInPath(path);
                if (StrTool.strNotNull(user)) {
                    infoOnUrl.setAccount(user);
                }
            }

            String algorithm = uri.getQueryParameter("algorithm");
            // Defaults to sha1 when absent. Stored lower case, as the rest of the app names it.
            if (!StrTool.strNotNull(algorithm)) algorithm = "sha1";

            String secret = uri.getQueryParameter("secret");
            if(secret == null || secret.length() == 0)
                return null;

            secret = secret.replace('1','I').replace('0', 'O');
            // Builds a signer only to check that the secret decodes to a key, and then discards
            // it.
            PasscodeGenerator.Signer signer = DecodeUntil.getSigningOracle(secret);
            if (signer == null)
                return null;

            // secret should be not null now

            String key = StrTool.bytesToHexString(Base32String.decode(secret));
            if (!StrTool.strNotNull(key))
                return null;

            infoOnUrl.setSecret(key);
            infoOnUrl.setAlgorithm(algorithm.toLowerCase());


            String digits = uri.getQueryParameter("digits");
            // Digits keep the IssuerInfo default when the parameter is absent; a value that is not
            // an integer rejects the code.
            if(StrTool.strNotNull(digits)){
                try {
                    infoOnUrl.setDigits(Integer.parseInt(digits));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return infoOnUrl;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Drops the leading slash and surrounding spaces, so "/ bob " gives "bob"; a null path, a path
     * not starting with '/', or one that is empty after trimming gives null.
     */
    private static String validateAndGetUserInPath(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        String user = path.substring(1).trim();
        return user.length() == 0 ? null : user;
    }
}
