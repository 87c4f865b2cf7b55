/*
 * Caches the students linked to each school in the student table. Each student is identified by
 * the pair of dsns and student id, and one of them is marked current through is_current. The
 * constructor opens a writable handle and lets any failure reach the caller. Inserts and deletes
 * use that db field, while lookups and the current-flag updates ask the helper for a database on
 * each call. setChildren is the bulk path: it removes every student of one school and reinserts
 * the AppInfo's children through insertStudent. cursorToStudentInfo maps a row to a StudentInfo by
 * position.
 */
package tw.com.caldara.firefly.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tw.com.caldara.firefly.model.AppInfo;
import tw.com.caldara.firefly.model.StudentInfo;

public class StudentDataSource {

    // Database fields
    private SQLiteDatabase db;
    private MySQLiteHelper dbHelper;
    /**
     * These nine columns sit at positions 0 to 8, the same as in a select * of the table. That
     * lets cursorToStudentInfo read both kinds of cursor in the same way.
     */
    private String[] allColumns = {MySQLiteHelper.COL_STUDENT_ID, MySQLiteHelper.COL_STUDENT_DSNS,
            MySQLiteHelper.COL_STUDENT_NAME, MySQLiteHelper.COL_STUDENT_STUDENTID,
            MySQLiteHelper.COL_STUDENT_PHOTO, MySQLiteHelper.COL_STUDENT_CLASSNAME,
            MySQLiteHelper.COL_STUDENT_GENDER, MySQLiteHelper.COL_STUDENT_STUDENTNUMBER,
            MySQLiteHelper.COL_STUDENT_SEATNO};
    private Context context;

    public StudentDataSource(Context value) {
        context = value;
        dbHelper = new MySQLiteHelper(context);

        // This call is not wrapped in a try, so a failure to open propagates out of the
        // constructor instead of leaving db null.
        db = dbHelper.getWritableDatabase();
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

    public StudentInfo insertStudent(StudentInfo value) {

        // If the dsns and student id pair is already stored, that row is returned and no duplicate
        // is inserted.
        StudentInfo existing = this.getByDSNS_ID(value.getDSNS(), value.getStudentId());
        if (existing != null) {
            return existing;
        }

        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COL_STUDENT_DSNS, value.getDSNS());
        values.put(MySQLiteHelper.COL_STUDENT_NAME, value.getName());
        values.put(MySQLiteHelper.COL_STUDENT_STUDENTID, value.getStudentId());
        values.put(MySQLiteHelper.COL_STUDENT_PHOTO, value.getPhotoBase64());
        values.put(MySQLiteHelper.COL_STUDENT_CLASSNAME, value.getClassName());
        values.put(MySQLiteHelper.COL_STUDENT_GENDER, value.getGender());
        values.put(MySQLiteHelper.COL_STUDENT_STUDENTNUMBER, value.getStudentNumber());
        // No is_current value is written, so a new row is not current until setCurrent names it.
        values.put(MySQLiteHelper.COL_STUDENT_SEATNO, value.getSeatNo());

        // New Student Id
        long insertId = db.insert(MySQLiteHelper.TABLE_STUDENT, null,
                values);

        // Query new student
        Cursor cursor = db.query(MySQLiteHelper.TABLE_STUDENT,
                allColumns,
                MySQLiteHelper.COL_STUDENT_ID + " = " + insertId, null, null, null, null);

        // Reads the row back by the id that insert returned, so the result shows what the table
        // stored. For example, the student id comes back as an int turned into text.
        cursor.moveToFirst();
        StudentInfo newStudent = cursorToStudentInfo(cursor);
        cursor.close();
        return newStudent;
    }

    public void delete(StudentInfo value) {
        System.out.println("Student deleted with dsns: " + value.getDSNS() + " , studentid : " + value.getStudentId());
        // Matches on dsns and student id rather than _id. The id is bound as text and compared
        // with the integer column under numeric affinity, so "42" matches a stored 42.
        db.delete(MySQLiteHelper.TABLE_STUDENT,
                MySQLiteHelper.COL_STUDENT_DSNS + "=? AND " + MySQLiteHelper.COL_STUDENT_STUDENTID + "=?",
                new String[]{value.getDSNS(), value.getStudentId()});

    }

    public void clear() {
        System.out.println("Student clear all records");
        db.delete(MySQLiteHelper.TABLE_STUDENT, null, null);
    }

    public List<StudentInfo> getAll() {

        List<StudentInfo> result = new ArrayList<StudentInfo>();

        Cursor cursor = db.query(MySQLiteHelper.TABLE_STUDENT,
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StudentInfo student = cursorToStudentInfo(cursor);
            result.add(student);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * Returns the first row with this dsns and student id, or null when there is none.
     */
    public StudentInfo getByDSNS_ID(String dsns, String id) {

        StudentInfo result = null;

        String sql = String.format("SELECT * FROM %s WHERE %s=? AND %s=?",
                MySQLiteHelper.TABLE_STUDENT, MySQLiteHelper.COL_STUDENT_DSNS, MySQLiteHelper.COL_STUDENT_STUDENTID);

        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
                new String[]{dsns, id});

        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {

            result = cursorToStudentInfo(cursor);
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * Returns every student whose dsns equals the school's, or an empty list when there are none.
     */
    public List<StudentInfo> getByAppInfo(AppInfo value) {

        List<StudentInfo> result = new ArrayList<StudentInfo>();

        String sql = String.format("SELECT * FROM %s WHERE %s=? ",
                MySQLiteHelper.TABLE_STUDENT, MySQLiteHelper.COL_STUDENT_DSNS);

        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql,
                new String[]{value.getDsns()});

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            StudentInfo studentInfo = cursorToStudentInfo(cursor);
            result.add(studentInfo);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return result;
    }

    /**
     * Returns the first row whose flag is 1, or null. Rows reinserted by setChildren carry no
     * flag, so after that call none of that school's students is current.
     */
    public StudentInfo getCurrent() {
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from " + MySQLiteHelper.TABLE_STUDENT + " where " + MySQLiteHelper.COL_STUDENT_ISCURRENT + " = ?",
                new String[]{String.valueOf(1)});

        StudentInfo result = null;
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            result = cursorToStudentInfo(cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * 設定當前學生
     */
    public void setCurrent(StudentInfo value) {
        // Clears the flag on every student first, then sets it on the rows matching both dsns and
        // student id. If (S,1) is current, setCurrent on (S,2) leaves (S,1) at 0 and (S,2) at 1.
        String sqlUpdate = String.format("UPDATE %s SET %s=0;",
                MySQLiteHelper.TABLE_STUDENT, MySQLiteHelper.COL_STUDENT_ISCURRENT);
        String sqlSetCurrent = String.format("UPDATE %s SET %s=1 WHERE %s=? AND %s=?",
                MySQLiteHelper.TABLE_STUDENT, MySQLiteHelper.COL_STUDENT_ISCURRENT,
                MySQLiteHelper.COL_STUDENT_DSNS, MySQLiteHelper.COL_STUDENT_STUDENTID);

        // Clear current flag.
        dbHelper.getWritableDatabase().execSQL(sqlUpdate);
        // Set current flag.
        dbHelper.getWritableDatabase().execSQL(sqlSetCurrent, new String[]{value.getDSNS(), value.getStudentId()});
    }


    // Clear children by appinfo, and then insert new children.
    public void setChildren(AppInfo value) {
        // Clear children records with specific dsns.
        String sqlClearChildren = String.format("DELETE FROM %s WHERE %s=? ;",
                MySQLiteHelper.TABLE_STUDENT, MySQLiteHelper.COL_STUDENT_DSNS);
        // Deletes by dsns only, so other schools' students stay. Because this school's rows are
        // already gone, insertStudent skips a child only when the list repeats a pair, and then
        // only the first copy is kept.
        dbHelper.getWritableDatabase().execSQL(sqlClearChildren, new String[]{value.getDsns()});

        // Insert children
        for (StudentInfo studentInfo : value.getChildren()) {
            this.insertStudent(studentInfo);
        }
    }

    /**
     * The constructor takes dsns from index 1, the student id from index 3 read as an int and
     * turned into text, and the name from index 2. The seat number is converted the same way, so 7
     * becomes "7". The _id at index 0 is not set on the result.
     */
    private StudentInfo cursorToStudentInfo(Cursor cursor) {
        StudentInfo result =
                new StudentInfo(cursor.getString(1), cursor.getInt(3) + "",
                        cursor.getString(2));

        result.setPhoto(cursor.getString(4));
        result.setClassName(cursor.getString(5));
        result.setGender(cursor.getString(6));
        result.setStudentNumber(cursor.getString(7));
        result.setSeatNo(cursor.getInt(8) + "");

        return result;
    }
}
