/*
 * Declares the store of OTP token records, each found by account name. Callers insert records,
 * read them back as account names, as whole records or as secret-and-issuer strings, move a stored
 * counter forward and delete rows, and failures show up as android.database.SQLException.
 */
package com.zenlevex.otp.authenticator.service;

import android.database.SQLException;

import com.zenlevex.otp.authenticator.entity.IssuerInfo;

import java.util.List;

public interface IIssuerService {
    public void save(IssuerInfo issuerinfo)throws SQLException;
    public List<String> selectAccount(String accountName) throws SQLException;

    /**
     * 根据account来删除token信息
     * @param account 用户名称
     */
    public void deleteAccount(String account) throws SQLException;

    /**
     * 根据信息来删除token
     * @param Issuerinfo 设备信息
     */
    public void deleteBySecret(IssuerInfo Issuerinfo) throws SQLException;

    public IssuerInfo findIssuerInfo(String account) throws SQLException;

    public void updateCounter(IssuerInfo issuerInfo) throws SQLException;

    public List<String> selectSecretByAccount(String account) throws SQLException;

    public String sqliteEscape(String str);
}
