/*
 * Checked exception holding a short error code; getMessage looks up its text through
 * SKError.GetErrorInfo on every call.
 */
package com.zenlevex.skapi.utils;

public class SKException extends Exception {
    private short errCode;
    public SKException(short _errCode){ errCode = _errCode; }
    @Override
    public String getMessage() { return SKError.GetErrorInfo(errCode); }
    public short getErrCode(){ return errCode; }
}
