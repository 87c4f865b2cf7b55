/*
 * Keeps one row per school in the school table, found by its dsns string, and marks the current
 * school through the is_current flag. Unlike the other data sources, its methods ask dbHelper for
 * a writable or readable database on each call instead of using the db field. Because of that they
 * work without open(), and the db field only drives isOpen(). insertSchool checks getByDSNS before
 * writing, and setCurrent clears every flag before setting one. cursorToAppInfo maps a row to an
 * AppInfo using the table's column order.
 */
package tw.com.caldara.firefly.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.model.AppInfo;

public class SchoolDataSource {

    // Database fields
    private SQLiteDatabase db;
    private MySQLiteHelper dbHelper;
    private String[] allColumns = {MySQLiteHelper.COL_SCHOOL_ID, MySQLiteHelper.COL_SCHOOL_DSNS,
            MySQLiteHelper.COL_SCHOOL_FULLNAME, MySQLiteHelper.COL_SCHOOL_CORESYSTEM,
            MySQLiteHelper.COL_SCHOOL_TITLE,MySQLiteHelper.COL_SCHOOL_ISCURRENT };
    private Context context;

    /**
     * No database is opened here. The helper opens it the first time a method asks for one.
     */
    public SchoolDataSource(Context value) {
        context = value;
        dbHelper = new MySQLiteHelper(context);
    }

    /**
     * Reflects only the db field that open() sets and close() clears. The other methods do not
     * read that field.
     */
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

    public AppInfo insertSchool(AppInfo value) {

        // A school whose dsns is already stored is not written again. The caller gets back the
        // same object it passed in, not the stored row, so that object's id is left as it was.
        if ( this.getByDSNS( value.getDsns() ) != null ){
            return value;
        }

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COL_SCHOOL_DSNS, value.getDsns());
        values.put(MySQLiteHelper.COL_SCHOOL_FULLNAME, value.getFullName());
        values.put(MySQLiteHelper.COL_SCHOOL_CORESYSTEM, value.getCoreSystem());
        values.put(MySQLiteHelper.COL_SCHOOL_TITLE, value.getTitle());
        // The boolean is bound as 1 or 0, which matches the = 1 test in getCurrent and the > 0
        // test in cursorToAppInfo.
        values.put(MySQLiteHelper.COL_SCHOOL_ISCURRENT, value.isCurrent() );


        long insertId = dbHelper.getWritableDatabase().insert(MySQLiteHelper.TABLE_SCHOOL, null,
                values);

        // Reads the new row back by the id that insert returned, so the result carries the
        // generated _id.
        Cursor cursor = dbHelper.getReadableDatabase().query(MySQLiteHelper.TABLE_SCHOOL,
                allColumns, MySQLiteHelper.COL_SCHOOL_ID + " = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        AppInfo newSchool = cursorToAppInfo(cursor);
        cursor.close();
        return newSchool;
    }

    public void deleteSchool(AppInfo value) {
        // Deletion matches the row id carried by the object, not its dsns.
        long id = value.getId();
        System.out.println("Comment deleted with id: " + id);

        dbHelper.getWritableDatabase().delete( MySQLiteHelper.TABLE_SCHOOL,
                MySQLiteHelper.COL_SCHOOL_ID + "=?",
                new String[] { String.valueOf(id) });
    }

    public void clear() {
        dbHelper.getWritableDatabase().delete( MySQLiteHelper.TABLE_SCHOOL,  null, null );
    }


    public List<AppInfo> getAll() {
        List<AppInfo> result = new ArrayList<AppInfo>();

        Cursor cursor = dbHelper.getReadableDatabase().query( MySQLiteHelper.TABLE_SCHOOL,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AppInfo school = cursorToAppInfo(cursor);
            result.add(school);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    public AppInfo getByDSNS(String value) {

        AppInfo result =  null;

        // The dsns is passed as a bound argument. The method returns the first matching row, or
        // null when there is none.
        String sql = String.format( "select * from %s where %s = ?" , MySQLiteHelper.TABLE_SCHOOL, MySQLiteHelper.COL_SCHOOL_DSNS );
        Cursor cursor =  dbHelper.getReadableDatabase().rawQuery( sql,
                new String[]{ value });
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursorToAppInfo(cursor);
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    public AppInfo getCurrent() {
        // The "1" argument is compared with the integer column under SQLite's numeric affinity, so
        // it matches a stored 1. The result is null until setCurrent names a stored dsns.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from " + MySQLiteHelper.TABLE_SCHOOL + " where " + MySQLiteHelper.COL_SCHOOL_ISCURRENT + " = ?",
                new String[]{String.valueOf(1)});

        AppInfo result =  null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursorToAppInfo(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * The two updates run as separate statements: first every row is set to 0, then rows with the
     * given dsns are set to 1. With A and B stored and B current, setCurrent(A) leaves A at 1 and
     * B at 0. Passing a dsns that is not stored leaves every row at 0.
     */
    public void setCurrent(AppInfo value) {
        // Clear current flag of all schools.
        String sqlClear = String.format("UPDATE %s SET %s = 0 ;",
                MySQLiteHelper.TABLE_SCHOOL, MySQLiteHelper.COL_SCHOOL_ISCURRENT );

        // Set current flag of the specifc school.
        String sqlSetCurrent = String.format("UPDATE %s SET %s = 1 WHERE %s = ?",
                MySQLiteHelper.TABLE_SCHOOL, MySQLiteHelper.COL_SCHOOL_ISCURRENT,
                MySQLiteHelper.COL_SCHOOL_DSNS);

        // clear current flag
        dbHelper.getWritableDatabase().execSQL(sqlClear);

        // set current flag
        dbHelper.getWritableDatabase().execSQL(sqlSetCurrent, new String[]{value.getDsns()});
    }

    /**
     * Deletes by the object's id, then inserts with a dsns check. If the id does not match the
     * stored row for that dsns, nothing is deleted. insertSchool then returns without writing, so
     * the stored fields stay as they were.
     */
    public void setSchool(AppInfo value) {
        this.deleteSchool(value);
        this.insertSchool(value);
    }

    private AppInfo cursorToAppInfo(Cursor cursor) {
        AppInfo schoolInfo = new AppInfo(cursor.getString(1));
        schoolInfo.setId(cursor.getInt( 0 ));
        schoolInfo.setFullName( cursor.getString( 2 ) );
        schoolInfo.setCoreSystem( cursor.getString( 3 ) );
        schoolInfo.setTitle( cursor.getString( 4 ) );

        // Any positive value counts as current, and 0 does not.
        int isCurrent  = cursor.getInt( 5 );
        if ( isCurrent > 0 ){
            schoolInfo.setCurrent( true );
        }else {
            schoolInfo.setCurrent( false );
        }
        return schoolInfo;
    }

}
