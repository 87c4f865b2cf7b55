/*
 * Stores login tokens for several accounts in a local SQLite table and marks one of them as
 * current through a 0/1 flag. Callers must call open() before any other method, because every
 * query goes through the database field that open() sets. put() inserts or updates a row by its
 * lowercased login name after clearing every current flag, so the saved account becomes the
 * current one. switchUser and logoutCurrent move the flag through setCurrentUser, which also
 * clears all flags first. Lookups build an AccountTokenOld from the first matching row, or return
 * null when nothing matches or the database is closed.
 */
package tw.com.caldara.firefly.credential;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class TokenDataSource {

	// Database fields
	private SQLiteDatabase database;
	private TokenHelper dbHelper;
	/**
	 * Column order used by every full-row query; the AccountTokenOld instances built from these
	 * cursors receive exactly these columns.
	 */
	private String[] allColumns = { TokenHelper.COL_ID,
			TokenHelper.COL_TOKEN, TokenHelper.COL_CURRENT, TokenHelper.COL_MY_INFO,TokenHelper.COL_USER_UUID, 
			TokenHelper.COL_TOKEN_SCOPE, TokenHelper.COL_TOKEN_TIME, TokenHelper.COL_LOGIN_NAME };
	
	private String TAG = "1campus.teacher";

	public TokenDataSource(Context context) {
		dbHelper = new TokenHelper(context);
	}

	/**
	 * getWritableDatabase creates or upgrades the database file through TokenHelper when needed.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * The cursor is returned open and positioned before the first row, so a caller can loop with
	 * moveToNext; the caller must close it.
	 */
	public Cursor listAll()
	{
		if(this.database.isOpen())
		{
			Cursor cursor = this.database.query(TokenHelper.TABLE_NAME,
		        this.allColumns, null, null, null, null, null);
		
			if(cursor != null)
			{
			    cursor.moveToPosition(-1);
			    return cursor;
			}
		}
		return null;
	}
	
	public AccountTokenOld getTokenByUUID(String uuid)
	{
		if(this.database.isOpen())
		{
			Cursor cursor = this.database.query(TokenHelper.TABLE_NAME,
			        this.allColumns, "user_uuid=?", new String[]{uuid}, null, null, null);
			// If several rows share the UUID, only the first row returned is used.
			if( cursor != null && cursor.moveToFirst()){
				AccountTokenOld token = new AccountTokenOld(cursor);
				cursor.close();
				return token;
			}
			if(cursor != null)
				cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Unlike the other reads, this one does not check isOpen; any exception is logged, and the
	 * names gathered so far, possibly none, are returned.
	 */
	public ArrayList<String> listAllAccount()
	{
		ArrayList<String> accounts = new ArrayList<>();
		try
		{
		
			Cursor cursor = this.database.query(TokenHelper.TABLE_NAME,
		        new String[]{ TokenHelper.COL_LOGIN_NAME }, null, null, null, null, null);
		
			if(cursor != null)
			{
			    cursor.moveToPosition(-1);
			    while(cursor.moveToNext())
			    {
			        accounts.add(cursor.getString(0));
			    }
			    cursor.close();
			}
			
		}
		catch(Exception err)
		{
			Log.e(TAG , err.getMessage());
		}
		
		return accounts;
	}

	/**
	 * Selects rows whose current flag is 1; if more than one matches, only the first is used.
	 */
	public AccountTokenOld getCurrentToken()
	{
		if(this.database.isOpen())
		{
			Cursor cursor = this.database.query(TokenHelper.TABLE_NAME,
	        this.allColumns, TokenHelper.COL_CURRENT + "=?", new String[]{ "1" }, null, null, null);
	
			if( cursor != null && cursor.moveToFirst()){
				AccountTokenOld token = new AccountTokenOld(cursor);
				cursor.close();
				return token;
			}
			if(cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Lowercasing means "Ann" and "ann" map to the same row. After the flags are cleared, the row
	 * written here gets current set to 1. Returns the new row id from insert, the changed-row
	 * count from update, or -1 when the database is closed.
	 */
	public long put(String loginName, String userUuid, String myInfo, String token, String tokenScope)
	{
		loginName = loginName.toLowerCase();

		if(this.listAllAccount().size() > 0)
			this.resetCurrentUser();

		if(this.database.isOpen())
		{
			Cursor cursor = this.database.query(TokenHelper.TABLE_NAME,
			        this.allColumns, TokenHelper.COL_LOGIN_NAME + "=?", new String[]{ loginName }, null, null, null);
			
			// The cursor is closed before the write so it does not stay open.
			boolean found = cursor != null && cursor.moveToFirst();
			if(cursor != null)
				cursor.close();
			if(found)
				return this.update(loginName, userUuid, myInfo, token, tokenScope);
			else
				return this.insert(loginName, userUuid, myInfo, token, tokenScope);
		}
		else
			return -1;
	}
	
	/**
	 * Deletes the current account's row, then makes the first remaining account current and
	 * returns its token; returns null if no account was current or none remains.
	 */
	public AccountTokenOld logoutCurrent()
	{
		
		AccountTokenOld current = this.getCurrentToken();
		
		if(current != null && this.database.isOpen())
		{
			this.database.delete(TokenHelper.TABLE_NAME, TokenHelper.COL_LOGIN_NAME + "=?", 
													new String[]{current.getLoginName()});
		
			// switch to the first remaining account, if any
			for(String loginName : this.listAllAccount())
			{
				// This returns on the first pass, so only the first name from listAllAccount is
				// used.
				return this.switchUser(loginName);
			}
		}
		return null;
	}

	public AccountTokenOld switchUser(String loginName)
	{
		// For an unknown name, the flags stay untouched and null is returned.
		AccountTokenOld token = this.getToken(loginName);

		if(token != null)
			this.setCurrentUser(loginName);
		
		return token;

	}

	public AccountTokenOld getToken(String loginName)
	{
		
		if(this.database.isOpen())
		{
				Cursor cursor = this.database.query(TokenHelper.TABLE_NAME,
				        this.allColumns, TokenHelper.COL_LOGIN_NAME + "=?", new String[]{ loginName.toLowerCase() }, null, null, null);
				if( cursor != null && cursor.moveToFirst()){
					AccountTokenOld token = new AccountTokenOld(cursor);
					cursor.close();
					return token;
				}
				if(cursor != null)
					cursor.close();
		}
		return null;
	}

	private long insert(String loginName, String userUuid, String myInfo, String token, String tokenScope)
	{
		// getTimeInMillis is an epoch value, so the time zone passed here does not change the
		// stored number.
		long time = Calendar.getInstance(AccountToken.DEFAULT_TIMEZONE).getTimeInMillis();

		ContentValues values = new ContentValues();
		values.put(TokenHelper.COL_LOGIN_NAME, loginName);
		values.put(TokenHelper.COL_TOKEN, token);
		values.put(TokenHelper.COL_CURRENT, 1);
		values.put(TokenHelper.COL_USER_UUID, userUuid);
		values.put(TokenHelper.COL_MY_INFO, myInfo);
		values.put(TokenHelper.COL_TOKEN_TIME, time);
		values.put(TokenHelper.COL_TOKEN_SCOPE, tokenScope);

		if(this.database.isOpen())
			return this.database.insert(TokenHelper.TABLE_NAME, null, values);
		else
			return -1;
		
	}
	
	/**
	 * Overwrites every field of the row for loginName and marks it current; returns the number of
	 * rows changed, which is 0 if the name is absent.
	 */
	private long update(String loginName, String userUuid, String myInfo , String token, String tokenScope)
	{
			long time = Calendar.getInstance(AccountToken.DEFAULT_TIMEZONE).getTimeInMillis();

			ContentValues values = new ContentValues();
			values.put(TokenHelper.COL_LOGIN_NAME, loginName);
			values.put(TokenHelper.COL_TOKEN, token);
			values.put(TokenHelper.COL_CURRENT, 1);
			values.put(TokenHelper.COL_USER_UUID, userUuid);
			values.put(TokenHelper.COL_MY_INFO, myInfo);
			values.put(TokenHelper.COL_TOKEN_TIME, time);
			values.put(TokenHelper.COL_TOKEN_SCOPE, tokenScope);
	
			if(this.database.isOpen())
				return this.database.update(TokenHelper.TABLE_NAME, values, TokenHelper.COL_LOGIN_NAME + "=?", new String[]{ loginName });
			else
				return -1;
	}
	
	/**
	 * All flags are cleared first, so only rows named loginName end up current.
	 */
	private void setCurrentUser(String loginName)
	{
		this.resetCurrentUser();
		
		ContentValues values = new ContentValues();
		values.put(TokenHelper.COL_CURRENT, 1);
		
		if(this.database.isOpen())
			this.database.update(TokenHelper.TABLE_NAME, values, TokenHelper.COL_LOGIN_NAME + "=?", new String[]{ loginName.toLowerCase() });
	}
	
	private void resetCurrentUser()
	{
		ContentValues values = new ContentValues();
		values.put(TokenHelper.COL_CURRENT, 0);
		
		// _id is an autoincrement key starting at 1, so "_id > -1" matches every row and clears
		// every flag.
		if(this.database.isOpen())
			this.database.update(TokenHelper.TABLE_NAME, values, TokenHelper.COL_ID + ">?", new String[]{ "-1" });
	}

	/**
	 * Replaces only the token and its timestamp and keeps the current flag. loginName is matched
	 * as given, without lowercasing, so it must be the stored lowercase form. Returns the rows
	 * changed, or -1 when the database is closed.
	 */
	public long updateToken(String loginName, String token)
	{
		long time = Calendar.getInstance(AccountToken.DEFAULT_TIMEZONE).getTimeInMillis();

		ContentValues values = new ContentValues();
		values.put(TokenHelper.COL_LOGIN_NAME, loginName);
		values.put(TokenHelper.COL_TOKEN, token);
		values.put(TokenHelper.COL_TOKEN_TIME, time);

		if(this.database.isOpen())
			return this.database.update(TokenHelper.TABLE_NAME, values, TokenHelper.COL_LOGIN_NAME + "=?", new String[]{ loginName });
		else
			return -1;
		
	}
	
}
