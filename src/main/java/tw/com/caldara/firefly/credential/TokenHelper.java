/*
 * Defines the SQLite schema for the account token table and creates it through SQLiteOpenHelper
 * the first time the database file is opened. TokenDataSource builds all of its queries from the
 * table and column name constants declared here.
 */
package tw.com.caldara.firefly.credential;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TokenHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "teacher_account";
	public static final String COL_ID = "_id";

	public static final String COL_TOKEN = "token";
	public static final String COL_CURRENT = "current";

	public static final String COL_TOKEN_TIME = "token_time";
	public static final String COL_USER_UUID = "user_uuid";
	public static final String COL_MY_INFO = "my_info";
	public static final String COL_TOKEN_SCOPE = "token_scope";
	public static final String COL_LOGIN_NAME = "login_name";
	
	private static final String DATABASE_NAME = "teacher_token.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Every column is not null, so each insert must supply all of them; token_time is declared
	 * text, so the millisecond long written by TokenDataSource is stored with text affinity.
	 */
	private static final String DATABASE_CREATE = "create table " + TABLE_NAME
			+ "(" + 
			COL_ID + " integer primary key autoincrement, " + 
			COL_TOKEN + " text not null, " + 
			COL_CURRENT + " integer not null, " + 
			COL_USER_UUID + " text not null, " +
			COL_MY_INFO + " text not null, " +
			COL_TOKEN_TIME + " text not null, " + 
			COL_TOKEN_SCOPE + " text not null, " + 
			COL_LOGIN_NAME + " text not null);";

	public TokenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table and recreates it empty, so all stored accounts and tokens are
		// lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
