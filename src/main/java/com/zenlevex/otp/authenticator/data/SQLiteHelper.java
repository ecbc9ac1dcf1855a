/*
 * Opens and manages the app's SQLite database through SQLiteOpenHelper. The first open creates the
 * auth_issuer table, and a version rise replays asset scripts one step at a time. It also offers
 * plain query helpers over the same table. The static instance set by getInstance is shared: the
 * query helpers read through it rather than through this, so getInstance must run before any of
 * them.
 */
package com.zenlevex.otp.authenticator.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Created on the first getInstance call. The context passed then is kept, and contexts passed
     * to later calls are ignored.
     */
    private static SQLiteHelper instance;
    /**
     * Kept only to open asset files during upgrades.
     */
    private Context mContext;

    public SQLiteHelper(Context context) {
        //调用父类SQLiteOpenHelper的构造函数
        //参数:DB.DATABASE_NAME数据库名字
        // 参数2 允许我们在查询数据的时候返回一个自定义的Cursor，一般传入null
        // 参数3 表示当前库的版本号，用于对库进行升级
        super(context, DB.DATABASE_NAME, null, DB.DB_VERSION);
        mContext = context;
    }

    public static SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SQLiteHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure is printed and swallowed, so the database can end up open without the table.
        try {
            //当第一次创建数据库的时候，调用该方法,创建所需要的表
            db.execSQL(DB.TABLES.AUTH_ISSUER.SQL.CREATETABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: oldVersion 1 and newVersion 3 give a range of 2. The loop runs 1_2.sql, then
        // 2_3.sql, so every intermediate schema is applied in order.
        if (newVersion <= oldVersion) {
            return;
        }
        int iVersionRange = newVersion - oldVersion;
        for (int i = 0; i < iVersionRange; i++) {
            int iCurrentVersion = oldVersion + i;
            int iNextVersion = iCurrentVersion + 1;

            executeAssetsSQL(db, iCurrentVersion + "_" + iNextVersion + ".sql");
        }
    }

    /**
     * Lines are joined with no separator. A statement that wraps across lines therefore needs a
     * space at the end or start of a line to keep its words apart.
     */
    private void executeAssetsSQL(SQLiteDatabase db, String schemaName) {
        BufferedReader br = null;
        try {
            String line;
            StringBuffer buffer = new StringBuffer();
            br = new BufferedReader(new InputStreamReader(mContext.getAssets().open(DB.DB_PATH + "/" + schemaName)));
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }
            // -1 keeps the empty entry after a final ';', so every statement ending in ';' runs
            String[] sql = buffer.toString().split(";", -1);
            // The last piece is whatever follows the final ';'. Example: "A;B;" splits into A, B
            // and "", and only A and B run, so a closing statement without ';' is skipped.
            for (int i = 0; i < sql.length - 1; i++) {
                db.execSQL(sql[i]);
            }
        } catch (Exception e) {
            Log.e("db-error", e.toString());
            // Rolls the upgrade back, so the version is not raised over an old schema
            throw new SQLException("Upgrade script " + schemaName + " failed", e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                Log.e("db-error", e.toString());
            }
        }

    }

    /**
     * Runs on this helper's writable database, and any SQLException reaches the caller unchanged.
     */
    public void ExecuteSQL(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            throw ex;
        }
    }

    /**
     * Passes where straight in as the selection with no bound arguments. The returned cursor is
     * open and must be closed by the caller.
     */
    public Cursor selectIssuer(String where) throws SQLException {
        SQLiteDatabase db = instance.getReadableDatabase();
        return db.query(DB.TABLES.AUTH_ISSUER.TABLENAME, new String[]{DB.TABLES.AUTH_ISSUER.FIELD.ID,
                        DB.TABLES.AUTH_ISSUER.FIELD.ACCOUNT,
                        DB.TABLES.AUTH_ISSUER.FIELD.ISSUER,
                        DB.TABLES.AUTH_ISSUER.FIELD.SECRET,
                        DB.TABLES.AUTH_ISSUER.FIELD.TYPE,
                        DB.TABLES.AUTH_ISSUER.FIELD.ALGORITHM,
                        DB.TABLES.AUTH_ISSUER.FIELD.DIGITS,
                        DB.TABLES.AUTH_ISSUER.FIELD.COUNTER,
                        DB.TABLES.AUTH_ISSUER.FIELD.PERIOD},
                where, null, null, null, null);
    }

    /**
     * Groups by account, so one row comes back per account. The distinct flag also drops fully
     * identical rows.
     */
    public Cursor selectIssuserbyDistinct(String where) throws SQLException {
        SQLiteDatabase db = instance.getReadableDatabase();
        return db.query(true, DB.TABLES.AUTH_ISSUER.TABLENAME, new String[]{DB.TABLES.AUTH_ISSUER.FIELD.ID,
                        DB.TABLES.AUTH_ISSUER.FIELD.ACCOUNT,
                        DB.TABLES.AUTH_ISSUER.FIELD.ISSUER,
                        DB.TABLES.AUTH_ISSUER.FIELD.SECRET,
                        DB.TABLES.AUTH_ISSUER.FIELD.TYPE,
                        DB.TABLES.AUTH_ISSUER.FIELD.ALGORITHM,
                        DB.TABLES.AUTH_ISSUER.FIELD.DIGITS,
                        DB.TABLES.AUTH_ISSUER.FIELD.COUNTER,
                        DB.TABLES.AUTH_ISSUER.FIELD.PERIOD},
                where, null, DB.TABLES.AUTH_ISSUER.FIELD.ACCOUNT, null, null, null, null);
    }

    /**
     * Counts sqlite_master rows of type table with the trimmed name. A null name, any exception or
     * a zero count gives false.
     */
    public boolean tabIsExist(String tabName) {
        boolean result = false;
        if (tabName == null) {
            return false;
        }
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = instance.getReadableDatabase();
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =? ";
            cursor = db.rawQuery(sql, new String[]{tabName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                // Closes the shared helper's database. The next getReadableDatabase or
                // getWritableDatabase call opens it again.
                db.close();
            }
        }
        return result;
    }
}
