/*
 * Holds the SQL names and statement templates for the single auth_issuer table, plus the database
 * name, version and upgrade-script folder that SQLiteHelper reads. The statements are
 * String.format templates, so callers fill the %s slots in order before executing them.
 */
package com.zenlevex.otp.authenticator.data;

public interface DB {
    interface TABLES {
        interface AUTH_ISSUER {
            String TABLENAME = "auth_issuer";

            interface FIELD {
                String ID = "id";
                String ISSUER = "issuer";
                String ACCOUNT = "account";
                String SECRET = "secret";
                String TYPE = "type";
                String ALGORITHM = "algorithm";
                String DIGITS = "digits";
                String COUNTER = "counter";
                String PERIOD = "period";
            }

            interface SQL {
                /**
                 * IF NOT EXISTS makes a repeated run harmless. The id column is filled by SQLite,
                 * which is why INSERT leaves it out.
                 */
                String CREATETABLE = "CREATE TABLE IF NOT EXISTS " + AUTH_ISSUER.TABLENAME + "(" +
                        FIELD.ID + " integer primary key autoincrement," +
                        FIELD.ISSUER + " varchar(128)," +
                        FIELD.ACCOUNT + " varchar(128)," +
                        FIELD.SECRET + " varchar(256)," +
                        FIELD.TYPE + " int," +
                        FIELD.ALGORITHM + " varchar(10)," +
                        FIELD.DIGITS + " int," +
                        FIELD.COUNTER + " int," +
                        FIELD.PERIOD + " int " +
                        ")";

                /**
                 * Eight slots in column order: issuer, account, secret, type, algorithm, digits,
                 * counter, period. Text columns are wrapped in quotes and numeric ones are not, so
                 * numbers must be passed already as their text form.
                 */
                String INSERT = "insert into " + AUTH_ISSUER.TABLENAME + "(" +
                        AUTH_ISSUER.FIELD.ISSUER + ", " +
                        AUTH_ISSUER.FIELD.ACCOUNT + ", " +
                        AUTH_ISSUER.FIELD.SECRET + ", " +
                        AUTH_ISSUER.FIELD.TYPE + ", " +
                        AUTH_ISSUER.FIELD.ALGORITHM + ", " +
                        AUTH_ISSUER.FIELD.DIGITS + ", " +
                        AUTH_ISSUER.FIELD.COUNTER + ", " +
                        AUTH_ISSUER.FIELD.PERIOD +
                        ") values('%s', '%s', '%s', %s, '%s', %s, %s, %s)";

                /**
                 * Slots are counter, account, secret. A row is matched by the account and secret
                 * pair, not by id.
                 */
                String UPDATE_COUNTER = "update " + AUTH_ISSUER.TABLENAME + " set " + AUTH_ISSUER.FIELD.COUNTER + "=%s where " +
                        FIELD.ACCOUNT + "='%s' and " + FIELD.SECRET + "='%s'";

                /**
                 * Removes every row for the account, whatever its issuer or secret.
                 */
                String DELETE_ACCOUNT = "delete from " + AUTH_ISSUER.TABLENAME + " where " + FIELD.ACCOUNT + "='%s'";

                /**
                 * Removes only rows where all three of account, secret and issuer match.
                 */
                String DELETE_SECRET = "delete from " + AUTH_ISSUER.TABLENAME + " where " + FIELD.ACCOUNT + "='%s' and " + FIELD.SECRET + "='%s' and "
                        + FIELD.ISSUER + "='%s'";
            }
        }
    }


    String DATABASE_NAME = "authenticator.db";
    /**
     * Passed to SQLiteOpenHelper. Raising it makes onUpgrade run one script per step from the
     * DB_PATH asset folder.
     */
    int DB_VERSION = 1;
    String DB_PATH = "upgrade";
}
