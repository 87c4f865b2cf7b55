/*
 * Records which module keys belong to which school, as (dsns, module_key) pairs in the
 * school_modules table. Like ModuleDataSource, it opens a writable handle in the constructor and
 * runs every query on the db field. After close() the caller must call open() before reading or
 * writing. setSchoolModule deletes a pair before inserting it, and getModuleKeysByDSNS gathers one
 * school's keys into a set.
 */
package tw.com.caldara.firefly.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.com.caldara.firefly.model.SchoolModuleInfo;

public class SchoolModuleDataSource {

    // Database fields
    private SQLiteDatabase db;
    private MySQLiteHelper dbHelper;
    /**
     * Index 0 is dsns and index 1 is module_key. cursorToSchoolModule and getModuleKeysByDSNS read
     * those positions.
     */
    private String[] allColumns = {MySQLiteHelper.COL_SCHOOL_MODULE_DSNS,
            MySQLiteHelper.COL_SCHOOL_MODULE_KEY };
    private Context context;

    public SchoolModuleDataSource(Context value) {
        context = value;
        dbHelper = new MySQLiteHelper(context);

        try {
            // A failure is only logged and leaves db null, which isOpen() reports as false.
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


    public void setSchoolModule(String dsns, String moduleKey) {

        // Because the pair is deleted first, calling this twice with the same pair still leaves a
        // single row.
        this.deleteSchoolModule(dsns, moduleKey);

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COL_SCHOOL_MODULE_DSNS, dsns);
        values.put(MySQLiteHelper.COL_SCHOOL_MODULE_KEY, moduleKey);

        db.insert(MySQLiteHelper.TABLE_SCHOOL_MODULE, null,
                values);
    }

    public void deleteSchoolModule(String dsns, String moduleKey) {
        System.out.println("School Module deleted with key: " + moduleKey);
        // A row is removed only when both dsns and key match, so rows for the same key under other
        // schools are kept.
        db.delete(MySQLiteHelper.TABLE_SCHOOL_MODULE, MySQLiteHelper.COL_SCHOOL_MODULE_DSNS
                + "=? AND " + MySQLiteHelper.COL_SCHOOL_MODULE_KEY + "=?", new String[]{dsns, moduleKey});
    }

    public void clear() {
        db.execSQL("DELETE FROM " + MySQLiteHelper.TABLE_SCHOOL_MODULE);
    }


    /**
     * Returns an empty set when the school has no rows. Repeated keys collapse: rows (S,a), (S,a),
     * (S,b) give {a, b}, in no fixed order.
     */
    public Set<String> getModuleKeysByDSNS(String value) {
        Set<String> result = new HashSet<String>();

        Cursor cursor = db.query(MySQLiteHelper.TABLE_SCHOOL_MODULE,
                allColumns,
                MySQLiteHelper.COL_SCHOOL_MODULE_DSNS + "=?",
                new String[]{ value },
                null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String moduleKey = cursor.getString(1);
            if ( result.contains( moduleKey) == false){
                result.add( moduleKey );
            }
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    public List<SchoolModuleInfo> getAll() {
        List<SchoolModuleInfo> result = new ArrayList<SchoolModuleInfo>();

        Cursor cursor = db.query(MySQLiteHelper.TABLE_SCHOOL_MODULE,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SchoolModuleInfo moduleInfo = cursorToSchoolModule(cursor);
            result.add(moduleInfo);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * The first argument is the dsns at index 0 and the second is the module key at index 1.
     */
    private SchoolModuleInfo cursorToSchoolModule(Cursor cursor) {
        SchoolModuleInfo result = new SchoolModuleInfo(
                cursor.getString(0),
                cursor.getString(1));
        return result;
    }

}
