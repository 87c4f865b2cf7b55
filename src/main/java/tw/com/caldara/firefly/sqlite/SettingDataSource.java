/*
 * Stores app configuration as key/value rows in the settings table, one row per key. Each public
 * getter and setter pair maps a fixed key constant onto the private setSetting and
 * getSettingByKey. Adding a setting therefore needs a new constant and a pair that calls those two
 * methods. Writes go through the db field opened in the constructor, while reads ask the helper
 * for a readable database on each call. A key with no row reads back as an empty string, never
 * null.
 */
package tw.com.caldara.firefly.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * 系統設定資料存取
 */
public class SettingDataSource {

    // Database fields
    private SQLiteDatabase db;
    private MySQLiteHelper dbHelper;
    /**
     * The read path does not use this projection, since it selects every column. Index 2 in
     * getSettingByKey refers to the table's own order, where setting_value is third.
     */
    private String[] allColumns = {MySQLiteHelper.COL_SETTING_ID, MySQLiteHelper.COL_SETTING_KEY,
            MySQLiteHelper.COL_SETTING_VALUE};
    private Context context;


    /**
     * These strings are what is stored in setting_key. Changing one makes values saved under the
     * old string unreachable through the accessors.
     */
    public static final String KEY_GREENING_URL = "greening_url";
    public static final String KEY_IDENTITY_TYPE = "identity_type";
    public static final String KEY_DEFAULT_WEB_CLIENT_ID = "default_web_client_id";
    public static final String KEY_CLIENT_ID = "client_id";
    public static final String KEY_CLIENT_SECRET = "client_secret";
    public static final String KEY_REDIRECT_URL = "redirect_url";
    public static final String KEY_SCOPE = "scope";
    public static final String KEY_OAUTH_HOST_URL = "oauth_host_url";
    public static final String KEY_DSNS_URL = "dsns_url";

    public SettingDataSource(Context value) {
        context = value;
        dbHelper = new MySQLiteHelper(context);

        try {
            // A failure is only logged and leaves db null. Setters would then fail until open()
            // succeeds, while getters still work through the helper.
            db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.d("ERROR", e.getLocalizedMessage());
        }
    }

    public boolean isOpen() {
        if (db == null) {
            return false;
        } else {
            return true;
        }
    }

    public void open() {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
        db = null;
    }

    //---- id ----
    public void setClientID(String value) {
        this.setSetting(KEY_CLIENT_ID, value);
    }

    public String getClientID() {
        return this.getSettingByKey(KEY_CLIENT_ID);
    }

    //---- secret ----
    public void setClientSecret(String value) {
        this.setSetting(KEY_CLIENT_SECRET, value);
    }

    public String getClientSecret() {
        return this.getSettingByKey(KEY_CLIENT_SECRET);
    }

    //---- redirect url ----
    public void setRedirectUrl(String value) {
        this.setSetting(KEY_REDIRECT_URL, value);
    }

    public String getRedirectUrl() {
        return this.getSettingByKey(KEY_REDIRECT_URL);
    }

    //---- scope ----
    public void setScope(String value) {
        this.setSetting(KEY_SCOPE, value);
    }

    public String getScope() {
        return this.getSettingByKey(KEY_SCOPE);
    }

    //---- OAuth host url ----
    public void setOAuthHostUrl(String value) {
        this.setSetting(KEY_OAUTH_HOST_URL, value);
    }

    public String getOAuthHostUrl() {
        return this.getSettingByKey(KEY_OAUTH_HOST_URL);
    }

    //---- DSNS url ----
    public void setDSNSUrl(String value) {
        this.setSetting(KEY_DSNS_URL, value);
    }

    public String getDSNSUrl() {
        return this.getSettingByKey(KEY_DSNS_URL);
    }

    //---- Greening url ----
    public void setGreeningUrl(String value) {
        this.setSetting(KEY_GREENING_URL, value);
    }

    public String getGreeningUrl() {
        return this.getSettingByKey(KEY_GREENING_URL);
    }

    //---- Identity Type----
    public void setIdentityType(String value) {
        this.setSetting(KEY_IDENTITY_TYPE, value);
    }

    public String getIdentityType() {
        return this.getSettingByKey(KEY_IDENTITY_TYPE);
    }

    //---- Default Web Client id ----
    public void setDefaultWebClientId(String value) {
        this.setSetting(KEY_DEFAULT_WEB_CLIENT_ID, value);
    }

    public String getDefaultWebClientId() {
        return this.getSettingByKey(KEY_DEFAULT_WEB_CLIENT_ID);
    }

    /**
     * The delete and the insert run as two statements, leaving one row per key. setting_value is
     * declared not null, so inserting a null value fails. Because the delete has already run, that
     * key then reads back as an empty string.
     */
    private void setSetting(String key, String value) {
        this.deleteSetting(key);

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COL_SETTING_KEY, key);
        values.put(MySQLiteHelper.COL_SETTING_VALUE, value);


        db.insert(MySQLiteHelper.TABLE_SETTINGS, null,
                values);
    }

    private void deleteSetting(String key) {
        System.out.println("Setting deleted with key: " + key);
        db.delete(MySQLiteHelper.TABLE_SETTINGS, MySQLiteHelper.COL_SETTING_KEY
                + "=?", new String[]{key});
    }


    /**
     * Returns the value of the first row with this key, or "" when there is none. Index 2 relies
     * on select * returning _id, setting_key, setting_value and remark in that order.
     */
    private String getSettingByKey(String key) {

        String result = "";

        String sql = String.format("SELECT * FROM %s WHERE %s =?",
                MySQLiteHelper.TABLE_SETTINGS, MySQLiteHelper.COL_SETTING_KEY);

        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
                new String[]{key});


        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursor.getString(2);
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

}
