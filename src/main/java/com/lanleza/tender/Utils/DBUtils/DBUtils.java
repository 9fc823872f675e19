/*
 * Wraps one SQLiteDatabase behind a lazily created shared instance, so the app reaches its tables
 * through a single object. openSQLiteDatabase must run first, because insert, rawQuery, update and
 * delete pass straight through to the stored database and throw NullPointerException while it is
 * unset. closeSQLiteDatabase ends the session.
 */
package com.lanleza.tender.Utils.DBUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanleza.tender.SQLite.SQLiteOpenHelper.ISQLiteOpenHelper.ISQLiteOpenHelper;

/**
 * 数据库操作工具类
 * */
public class DBUtils {

    private static DBUtils sharedInstance = null;

    /**
     * Null until openSQLiteDatabase runs; each later open replaces it with a new writable database
     * from a fresh ISQLiteOpenHelper.
     */
    private SQLiteDatabase iSQLiteDatabase;

    /**
     * 单例
     */
    public static DBUtils getSharedInstance() {
        synchronized (DBUtils.class) {
            if (sharedInstance == null) {
                sharedInstance = new DBUtils();
            }
        }
        return sharedInstance;
    }

    /**
     * 开启数据库
     * */
    public void openSQLiteDatabase(Context context) {
        ISQLiteOpenHelper iSQLiteOpenHelper = new ISQLiteOpenHelper(context);
        iSQLiteDatabase = iSQLiteOpenHelper.getWritableDatabase();
    }

    /**
     * 插入记录到表内
     *
     * @return 返回新插入记录的 id
     * */
    public long insert(String table, String nullColumnHack, ContentValues contentValues) {
        // SQLiteDatabase.insert returns -1 when the row can't be inserted, so -1 means failure
        // rather than an id.
        return iSQLiteDatabase.insert(table, nullColumnHack, contentValues);
    }

    /**
     * 查询数据库
     * */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // The returned Cursor belongs to the caller, who must close it.
        return iSQLiteDatabase.rawQuery(sql, selectionArgs);
    }

    /**
     * 更新数据库
     *
     * @return 更新了几条记录
     * */
    public int update(String table, ContentValues values,
                      String whereClause, String[] whereArgs) {
        return iSQLiteDatabase.update(table, values, whereClause, whereArgs);
    }

    /**
     * 删除记录
     *
     * @return 删除了几条记录
     * */
    public int delete(String table, String whereClause, String[] whereArgs) {
        return iSQLiteDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * 关闭数据库
     * */
    public void closeSQLiteDatabase() {
        // Does nothing when the database was never opened or is already closed; later calls need
        // openSQLiteDatabase again.
        if (iSQLiteDatabase != null) {
            if (iSQLiteDatabase.isOpen()) {
                iSQLiteDatabase.close();
            }
        }
    }
}
