/*
 * Defines the schema of the single SQLite file firefly.db. It holds the table and column name
 * constants that every data source in this package uses, plus CREATE statements for five tables.
 * SQLiteOpenHelper calls onCreate the first time the file is opened, and onUpgrade when the file's
 * stored version is below DBVERSION. The upgrade drops all five tables and rebuilds them, so every
 * stored school, student, setting and module is discarded. Each data source builds its own helper
 * on the same file name, so they all see the same tables.
 */
package tw.com.caldara.firefly.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_SCHOOL = "school";
    public static final String COL_SCHOOL_ID = "_id";
    public static final String COL_SCHOOL_DSNS = "dsns";
    public static final String COL_SCHOOL_FULLNAME = "fullname";
    public static final String COL_SCHOOL_CORESYSTEM = "core_system";
    public static final String COL_SCHOOL_TITLE = "title";
    public static final String COL_SCHOOL_ISCURRENT = "is_current";

    public static final String TABLE_STUDENT = "student";
    public static final String COL_STUDENT_ID = "_id";
    public static final String COL_STUDENT_DSNS = "dsns";
    public static final String COL_STUDENT_NAME = "name";
    public static final String COL_STUDENT_STUDENTID = "student_id";
    public static final String COL_STUDENT_PHOTO = "photo";
    public static final String COL_STUDENT_CLASSNAME = "class_name";
    public static final String COL_STUDENT_GENDER = "gender";
    public static final String COL_STUDENT_STUDENTNUMBER = "student_number";
    public static final String COL_STUDENT_SEATNO = "seat_no";
    public static final String COL_STUDENT_ISCURRENT = "is_current";

    public static final String TABLE_SETTINGS = "settings";
    public static final String COL_SETTING_ID = "_id";
    public static final String COL_SETTING_KEY = "setting_key";
    public static final String COL_SETTING_VALUE = "setting_value";
    public static final String COL_SETTING_REMARK = "remark";

    public static final String TABLE_MODULE = "modules";
    public static final String COL_MODULE_ID = "_id";
    public static final String COL_MODULE_KEY = "module_key";
    public static final String COL_MODULE_NAME_RESOURCE_ID = "module_name_resource_id";
    public static final String COL_MODULE_ICON_RESOURCE_ID = "module_icon_resource_id";
    public static final String COL_MODULE_FRAGMENT_NAME = "fragment_name";
    public static final String COL_MODULE_SCOPE = "scope";

    public static final String TABLE_SCHOOL_MODULE = "school_modules";
    public static final String COL_SCHOOL_MODULE_DSNS = "dsns";
    public static final String COL_SCHOOL_MODULE_KEY = "module_key";

    private static final String DBName = "firefly.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes every table. For example,
     * a file stored at version 3 loses its data when opened with 4.
     */
    private static final int DBVERSION = 4;

    private Context _context;

    /**
     * This column order fixes the positions that a select * in SchoolDataSource returns: _id 0,
     * dsns 1, fullname 2, core_system 3, title 4, is_current 5.
     */
    public final String CREATE_TABLE_SCHOOL = "CREATE TABLE " + TABLE_SCHOOL +
            "( " + COL_SCHOOL_ID + " integer primary key autoincrement, " +
            COL_SCHOOL_DSNS + " text not null, " +
            COL_SCHOOL_FULLNAME + " text not null, " +
            COL_SCHOOL_CORESYSTEM + " text not null, " +
            COL_SCHOOL_TITLE + " text not null, " +
            COL_SCHOOL_ISCURRENT + " integer  " +
            ");";

    /**
     * In creation order, seat_no sits at index 8 and is_current last at index 9. StudentDataSource
     * reads only positions 0 to 8, so a select * and its own projection line up.
     */
    public final String CREATE_TABLE_STUDENT = "CREATE TABLE " + TABLE_STUDENT +
            "( " + COL_STUDENT_ID + " integer primary key autoincrement, " +
            COL_STUDENT_DSNS + " text not null, " +
            COL_STUDENT_NAME + " text not null, " +
            COL_STUDENT_STUDENTID + " integer not null, " +
            COL_STUDENT_PHOTO + " text , " +
            COL_STUDENT_CLASSNAME + " text , " +
            COL_STUDENT_GENDER + " text , " +
            COL_STUDENT_STUDENTNUMBER  + " text , " +
            COL_STUDENT_SEATNO  + " integer  ," +
            COL_STUDENT_ISCURRENT + " integer  " +
            ");";

    /**
     * SettingDataSource reads setting_value at index 2 from a select *, which depends on this
     * order.
     */
    public final String CREATE_TABLE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS +
            "( " + COL_SETTING_ID + " integer primary key autoincrement, " +
            COL_SETTING_KEY + " text not null, " +
            COL_SETTING_VALUE + " text not null, " +
            COL_SETTING_REMARK + " text " +
            "); ";

    /**
     * Here the name resource id comes before module_key, so a select * would give different
     * positions from ModuleDataSource's projection. That class queries with its own column list.
     */
    public final String CREATE_TABLE_MODULES = "CREATE TABLE " + TABLE_MODULE +
            "( " + COL_MODULE_ID + " integer primary key autoincrement, " +
            COL_MODULE_NAME_RESOURCE_ID + " integer not null, " +
            COL_MODULE_KEY + " text not null, " +
            COL_MODULE_ICON_RESOURCE_ID + " integer not null, " +
            COL_MODULE_FRAGMENT_NAME + " text , " +
            COL_MODULE_SCOPE + " text " +
            "); ";

    /**
     * This table has no key or unique constraint, so a pair can repeat unless callers delete it
     * first, as SchoolModuleDataSource.setSchoolModule does.
     */
    public final String CREATE_TABLE_SCHOOL_MODULES = "CREATE TABLE " + TABLE_SCHOOL_MODULE +
            "( " + COL_SCHOOL_MODULE_DSNS + " text not null, " +
            COL_SCHOOL_MODULE_KEY + " text not null " +
            "); ";

    public MySQLiteHelper(Context context) {
        // The null cursor factory selects the default cursors. The version passed here is compared
        // with the one stored in the file to choose between onCreate and onUpgrade.
        super(context, DBName, null, DBVERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the file has no schema yet. SQLiteOpenHelper wraps the call in a
        // transaction, so a failing statement leaves no partial set of tables.
        database.execSQL(CREATE_TABLE_SCHOOL);
        database.execSQL(CREATE_TABLE_STUDENT);
        database.execSQL(CREATE_TABLE_SETTINGS);
        database.execSQL(CREATE_TABLE_MODULES);
        database.execSQL(CREATE_TABLE_SCHOOL_MODULES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MySQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        // DROP IF EXISTS lets the upgrade proceed even when a table is missing. onCreate then
        // rebuilds all five tables from the current definitions.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STUDENT);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHOOL);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTINGS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MODULE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHOOL_MODULE);
        onCreate(db);
    }

    /**
     * The empty body replaces the base behaviour, which throws on a downgrade. A file with a
     * higher version is therefore opened with its tables left as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
