/*
 * Creates the app's local SQLite schema through the SQLiteOpenHelper lifecycle. The framework
 * calls onCreate for a new database file and onUpgrade when the stored version is below the
 * requested one. Both methods run the same thirteen private builders in the same order. Each
 * builder assembles one CREATE TABLE IF NOT EXISTS statement in a StringBuilder, runs it on the
 * given database and logs the table name. Every table has an autoincrementing primary_key and a
 * phone_number text column, and no foreign keys or indexes are declared.
 */
package com.lanleza.tender.SQLite.SQLiteOpenHelper.ISQLiteOpenHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanleza.tender.Constans.Constants;

public class ISQLiteOpenHelper extends SQLiteOpenHelper {

    /**
     * Opens the database under the name and version held in Constants, with the default cursor
     * factory. Raising Constants.DATABASE_VERSION is what makes the framework call onUpgrade on a
     * device that holds an older file.
     */
    public ISQLiteOpenHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);
    }

    /**
     * Passes every argument straight to the framework, so a caller can open a file with another
     * name or version but the same schema. A null factory selects the default cursor.
     */
    public ISQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * The framework runs this once, when the file is first created, inside its own transaction. A
     * statement that throws rolls back the whole schema rather than leaving some tables built.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createUserInfo(db);
        this.createLowBatteryRingTonePre(db);
        this.createLowBatteryRingTone(db);
        this.createHighTempRingTone(db);
        this.createBluetoothDisconnectRingTone(db);
        this.createTempWarning(db);
        this.createRemindLaterPre(db);
        this.createRemindLater(db);
        this.createUploadStatusPre(db);
        this.createUploadStatus(db);
        this.createUploadStatusWarning(db);
        this.createConnectedPeripheral(db);
        this.createFirmwareUpgrade(db);
    }

    /**
     * Reruns the onCreate builders without dropping anything, so existing tables keep their rows
     * and columns. Only tables missing from the old file are added, and a changed column list
     * reaches only tables that do not yet exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.createUserInfo(db);
        this.createLowBatteryRingTonePre(db);
        this.createLowBatteryRingTone(db);
        this.createHighTempRingTone(db);
        this.createBluetoothDisconnectRingTone(db);
        this.createTempWarning(db);
        this.createRemindLaterPre(db);
        this.createRemindLater(db);
        this.createUploadStatusPre(db);
        this.createUploadStatus(db);
        this.createUploadStatusWarning(db);
        this.createConnectedPeripheral(db);
        this.createFirmwareUpgrade(db);
    }

    private void createUserInfo(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // For this table the finished statement reads CREATE TABLE IF NOT EXISTS UserInfo
        // (primary_key INTEGER PRIMARY KEY AUTOINCREMENT, sorted_key INTEGER, phone_number TEXT,
        // password TEXT);
        sql.append("CREATE TABLE IF NOT EXISTS ").append("UserInfo").append(" (");

        // AUTOINCREMENT makes SQLite issue ids above any ever used, through its sqlite_sequence
        // table, so the id of a deleted row is not handed out again.
        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("sorted_key").append(" INTEGER, ");
        sql.append("phone_number").append(" TEXT, ");
        // The last column has no trailing comma. A column added after it needs a comma appended
        // here first, or the statement fails to parse.
        sql.append("password").append(" TEXT");
        sql.append(");");

        // execSQL throws SQLException on malformed SQL, which stops onCreate or onUpgrade before
        // the later tables are made.
        db.execSQL(sql.toString());
        // The message is logged whenever execSQL returns, including when the table already existed
        // and nothing was created.
        Log.i("温柔体贴", "UserInfo（表）创建成功");
    }

    /**
     * Three tables share this layout of phone_number plus an integer pre: this one, RemindLaterPre
     * and UploadStatusPre. Each is built separately, so a change to one is not copied to the
     * others.
     */
    private void createLowBatteryRingTonePre(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("LowBatteryRingTonePre").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("pre").append(" INTEGER");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "LowBatteryRingTonePre（表）创建成功");
    }

    /**
     * LowBatteryRingTone, HighTempRingTone and BluetoothDisconnectRingTone have identical columns:
     * phone_number plus a display_name and actual_name text pair.
     */
    private void createLowBatteryRingTone(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("LowBatteryRingTone").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("display_name").append(" TEXT, ");
        sql.append("actual_name").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "LowBatteryRingTone（表）创建成功");
    }

    private void createHighTempRingTone(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("HighTempRingTone").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("display_name").append(" TEXT, ");
        sql.append("actual_name").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "HighTempRingTone（表）创建成功");
    }

    private void createBluetoothDisconnectRingTone(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("BluetoothDisconnectRingTone").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("display_name").append(" TEXT, ");
        sql.append("actual_name").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "BluetoothDisconnectRingTone（表）创建成功");
    }

    /**
     * warning_temp is TEXT, so SQL comparisons order it as a string. For example, '9' sorts after
     * '10' unless the value is cast.
     */
    private void createTempWarning(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("TempWarning").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("warning_temp").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "TempWarning（表）创建成功");
    }

    private void createRemindLaterPre(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("RemindLaterPre").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("pre").append(" INTEGER");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "RemindLaterPre（表）创建成功");
    }

    /**
     * remind_later is stored as TEXT, so any numeric or time meaning is left to whoever reads the
     * row.
     */
    private void createRemindLater(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("RemindLater").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("remind_later").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "RemindLater（表）创建成功");
    }

    private void createUploadStatusPre(SQLiteDatabase db) {

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("UploadStatusPre").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("pre").append(" INTEGER");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "UploadStatusPre（表）创建成功");
    }

    /**
     * last_update_time, lat, lng and temperature are all TEXT, so range queries or ordering by
     * number need a CAST in SQL.
     */
    private void createUploadStatus(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("UploadStatus").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("sorted_key").append(" INTEGER, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("last_update_time").append(" TEXT, ");
        sql.append("lat").append(" TEXT, ");
        sql.append("lng").append(" TEXT, ");
        sql.append("temperature").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "UploadStatus（表）创建成功");
    }

    /**
     * Repeats the UploadStatus columns in the same order, then adds trigger_time last.
     */
    private void createUploadStatusWarning(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("UploadStatusWarning").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("sorted_key").append(" INTEGER, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("last_update_time").append(" TEXT, ");
        sql.append("lat").append(" TEXT, ");
        sql.append("lng").append(" TEXT, ");
        sql.append("temperature").append(" TEXT, ");
        sql.append("trigger_time").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "UploadStatusWarning（表）创建成功");
    }

    /**
     * Stores uuid and mac as plain text beside sorted_key and phone_number. Nothing here makes a
     * mac or uuid unique, so duplicates are accepted.
     */
    private void createConnectedPeripheral(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("ConnectedPeripheral").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("sorted_key").append(" INTEGER, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("uuid").append(" TEXT, ");
        sql.append("mac").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "ConnectedPeripheral（表）创建成功");
    }

    /**
     * The date column is TEXT, so its ordering in SQL depends on the string format callers write.
     */
    private void createFirmwareUpgrade(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append("FirmwareUpgrade").append(" (");

        sql.append("primary_key").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append("sorted_key").append(" INTEGER, ");
        sql.append("phone_number").append(" TEXT, ");
        sql.append("date").append(" TEXT");
        sql.append(");");

        db.execSQL(sql.toString());
        Log.i("温柔体贴", "FirmwareUpgrade（表）创建成功");
    }
}
