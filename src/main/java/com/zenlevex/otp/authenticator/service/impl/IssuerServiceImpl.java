/*
 * Keeps OTP token records in the auth_issuer table through the SQLiteHelper obtained from the
 * context. Writes build SQL text with String.format, first passing each string value through
 * sqliteEscape so that a quote stays inside its literal, and then hand that text to ExecuteSQL.
 * Reads go through two private helpers that walk a SQLiteHelper cursor into IssuerInfo objects.
 * The public queries then reduce those records to account names or to "secret,issuer" strings, or
 * return the first record.
 */
package com.zenlevex.otp.authenticator.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.zenlevex.otp.authenticator.data.SQLiteHelper;
import com.zenlevex.otp.authenticator.entity.IssuerInfo;
import com.zenlevex.otp.authenticator.service.IIssuerService;
import com.zenlevex.otp.authenticator.utils.StrTool;

import java.util.ArrayList;
import java.util.List;

public class IssuerServiceImpl implements IIssuerService {
    private SQLiteHelper db = null;

    public IssuerServiceImpl(Context context) {
        this.db = SQLiteHelper.getInstance(context);
    }

    @Override
    public void save(IssuerInfo issuerinfo) throws SQLException  {
        // Numeric fields (type, digits, counter, period) go in unquoted through %s, while text
        // fields are escaped and wrapped in single quotes; for example the account O'Neil is
        // written as 'O''Neil'.
        String sql = String.format("insert into auth_issuer(issuer, account, secret, type, algorithm, digits, counter, period) " +
                        "values('%s', '%s', '%s', %s, '%s', %s, %s, %s)", sqliteEscape(issuerinfo.getIssuer()),
                sqliteEscape(issuerinfo.getAccount()), sqliteEscape(issuerinfo.getSecret()),issuerinfo.getType(), sqliteEscape(issuerinfo.getAlgorithm()),
                issuerinfo.getDigits(), issuerinfo.getCounter(), issuerinfo.getPeriod());
        this.db.ExecuteSQL(sql);
    }

    @Override
    public List<String> selectAccount(String account) throws SQLException{
        // Uses the distinct query, so the result has one entry per row of that query, in cursor
        // order; an empty list, never null, comes back when nothing matches or the read fails.
        List<IssuerInfo> issuerList = getAccountByConditionAndDistinct(account);
        List<String> list = new ArrayList<>();
        if (StrTool.listNotNull(issuerList)) {
            for (IssuerInfo issuer : issuerList) {
                list.add(issuer.getAccount());
            }
        }
        return list;
    }

    @Override
    public void deleteAccount(String account) throws SQLException{
        // Removes every row for this account, whatever its issuer or secret.
        String sql =  String.format("delete from auth_issuer where account='%s'", sqliteEscape(account));
        this.db.ExecuteSQL(sql);
    }

    @Override
    public void deleteBySecret(IssuerInfo Issuerinfo) throws SQLException{
        // Only rows that match all three of account, secret and issuer are removed, so other
        // tokens under the same account stay.
        String sql = String.format("delete from auth_issuer where account='%s' and secret='%s' and issuer='%s'",
                sqliteEscape(Issuerinfo.getAccount()),sqliteEscape(Issuerinfo.getSecret()),sqliteEscape(Issuerinfo.getIssuer()));
        this.db.ExecuteSQL(sql);
    }

    @Override
    public IssuerInfo findIssuerInfo(String account) {
        // Returns whatever row the cursor yields first, or null when there is none; errors inside
        // the helper are caught there, so they also yield null rather than an SQLException.
        List<IssuerInfo> accountList =  getAccountByCondition(account);
        if(StrTool.listNotNull(accountList)){
            return accountList.get(0);
        }
        return null;
    }

    @Override
    public void updateCounter(IssuerInfo issuerInfo) throws SQLException {
        // Rows are matched by account and secret but not issuer, so every row that shares that
        // pair gets the new counter.
        String sql =  String.format("update auth_issuer set counter=%s where account='%s' and secret='%s'",issuerInfo.getCounter(),
                sqliteEscape(issuerInfo.getAccount()),sqliteEscape(issuerInfo.getSecret()));
        this.db.ExecuteSQL(sql);
    }

    @Override
    public List<String> selectSecretByAccount(String account) throws SQLException {
        List<IssuerInfo> issuerList = getAccountByCondition(account);
        List<String> list = new ArrayList<>();
        if (StrTool.listNotNull(issuerList)) {
            for (IssuerInfo issuer : issuerList) {
                // Joins secret and issuer with a comma, so secret ABCD and issuer Mail give
                // "ABCD,Mail".
                list.add(issuer.getSecret()+","+issuer.getIssuer());
            }
        }
        return list;
    }
    /**
     * Maps each row of selectIssuer into an IssuerInfo, reading columns by name. Any exception is
     * printed and the rows read so far are returned, so a caller cannot tell a failure from having
     * no rows.
     */
    private List<IssuerInfo> getAccountByCondition(String account)  {
        List<IssuerInfo> accountList = new ArrayList<>();
        try {
            Cursor c = this.db.selectIssuer(account);
            while (c.moveToNext()) {
                IssuerInfo accountinfo = new IssuerInfo();
                accountinfo.setId(c.getInt(c.getColumnIndex("id")));
                accountinfo.setAccount(c.getString(c.getColumnIndex("account")));
                accountinfo.setIssuer(c.getString(c.getColumnIndex("issuer")));
                accountinfo.setSecret(c.getString(c.getColumnIndex("secret")));
                accountinfo.setAlgorithm(c.getString(c.getColumnIndex("algorithm")));
                accountinfo.setType(c.getInt(c.getColumnIndex("type")));
                accountinfo.setDigits(c.getInt(c.getColumnIndex("digits")));
                accountinfo.setPeriod(c.getInt(c.getColumnIndex("period")));
                accountinfo.setCounter(c.getInt(c.getColumnIndex("counter")));
                accountList.add(accountinfo);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountList;
    }
    /**
     * Does the same mapping as getAccountByCondition, but over selectIssuserbyDistinct; only
     * selectAccount uses it.
     */
    private List<IssuerInfo> getAccountByConditionAndDistinct(String account)  {
        List<IssuerInfo> accountList = new ArrayList<>();
        try {
            Cursor c = this.db.selectIssuserbyDistinct(account);
            while (c.moveToNext()) {
                IssuerInfo accountinfo = new IssuerInfo();
                accountinfo.setId(c.getInt(c.getColumnIndex("id")));
                accountinfo.setAccount(c.getString(c.getColumnIndex("account")));
                accountinfo.setIssuer(c.getString(c.getColumnIndex("issuer")));
                accountinfo.setSecret(c.getString(c.getColumnIndex("secret")));
                accountinfo.setAlgorithm(c.getString(c.getColumnIndex("algorithm")));
                accountinfo.setType(c.getInt(c.getColumnIndex("type")));
                accountinfo.setDigits(c.getInt(c.getColumnIndex("digits")));
                accountinfo.setPeriod(c.getInt(c.getColumnIndex("period")));
                accountinfo.setCounter(c.getInt(c.getColumnIndex("counter")));
                accountList.add(accountinfo);
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accountList;
    }

    @Override
    public String sqliteEscape(String keyWord) {
        // The values go into quoted literals of plain INSERTs and '=' comparisons, not LIKE
        // patterns: only the quote is doubled, so every value is stored and found as it is.
        return keyWord.replace("'", "''");
    }

}
