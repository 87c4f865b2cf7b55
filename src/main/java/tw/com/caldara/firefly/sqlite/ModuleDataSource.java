/*
 * Stores and reads module descriptors in the modules table of the SQLite file that MySQLiteHelper
 * creates. The constructor tries to open a writable handle straight away, and every later call
 * runs on that db field. After close() a caller must call open() again before any read or write.
 * setModule replaces any row with the same key by deleting it and then inserting a fresh row. The
 * read methods turn each row into a ModuleInfo through cursorToModule, which relies on the column
 * order in allColumns.
 */
package tw.com.caldara.firefly.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.ModuleMeta;
import tw.com.caldara.firefly.model.ModuleInfo;

public class ModuleDataSource {

    // Database fields
    private SQLiteDatabase db;
    private MySQLiteHelper dbHelper;
    /**
     * The order of this projection sets the indexes that cursorToModule reads. The table's
     * creation order does not, because there the name resource id comes before the key. With this
     * projection the key is index 1 and the scope is index 5.
     */
    private String[] allColumns = {MySQLiteHelper.COL_MODULE_ID, MySQLiteHelper.COL_MODULE_KEY,
            MySQLiteHelper.COL_MODULE_NAME_RESOURCE_ID, MySQLiteHelper.COL_MODULE_ICON_RESOURCE_ID,
            MySQLiteHelper.COL_MODULE_FRAGMENT_NAME,MySQLiteHelper.COL_MODULE_SCOPE};
    private Context context;

    public ModuleDataSource(Context value) {
        context = value;
        dbHelper = new MySQLiteHelper(context);

        try {
            // A failure here is only logged and leaves db null. isOpen then reports false, and
            // open() can retry.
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


    public void setModule(ModuleMeta value) {

        // Deleting by key before inserting keeps at most one row per key when written through this
        // method. The new row gets a fresh autoincremented _id each time.
        this.deleteModule(value.getModuleKey());

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COL_MODULE_KEY, value.getModuleKey());
        values.put(MySQLiteHelper.COL_MODULE_NAME_RESOURCE_ID, value.getModuleNameResourceID());
        values.put(MySQLiteHelper.COL_MODULE_ICON_RESOURCE_ID, value.getIconResourceID());
        values.put(MySQLiteHelper.COL_MODULE_FRAGMENT_NAME, value.getEntryFragmentName());
        values.put(MySQLiteHelper.COL_MODULE_SCOPE, value.getScope());

        db.insert(MySQLiteHelper.TABLE_MODULE, null,
                values);
    }

    public void deleteModule(String value) {
        System.out.println("Module deleted with key: " + value);
        db.delete(MySQLiteHelper.TABLE_MODULE, MySQLiteHelper.COL_MODULE_KEY
                + "=?", new String[]{value});
    }

    public void clear() {
        db.execSQL("DELETE FROM " + MySQLiteHelper.TABLE_MODULE);
    }


    public List<ModuleMeta> getAll() {
        List<ModuleMeta> result = new ArrayList<ModuleMeta>();

        Cursor cursor = db.query(MySQLiteHelper.TABLE_MODULE,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ModuleMeta meta = cursorToModule(cursor);
            result.add(meta);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * Returns the first row whose key matches, or null when there is none.
     */
    public ModuleMeta getByModuleKey(String value) {

        ModuleInfo result =  null;

        Cursor cursor = db.query(MySQLiteHelper.TABLE_MODULE,
                allColumns, MySQLiteHelper.COL_MODULE_KEY + "=?", new String[]{ value }, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursorToModule(cursor);
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * Builds a ModuleInfo from positions 1 to 5 of the allColumns projection. The _id at position
     * 0 is not passed on.
     */
    private ModuleInfo cursorToModule(Cursor cursor) {
        ModuleInfo result = new ModuleInfo(
                cursor.getString(1),
                cursor.getInt(2),
                cursor.getInt(3),
                cursor.getString(4),
                cursor.getString(5) );
        return result;
    }

}
