/*
 * Keeps one process-wide SQLite connection to a favourites table and hands it out through a lazily
 * built singleton. prepareContext must run first: it remembers the context and opens the database.
 * Later getDBHelper calls reuse that connection or, after endContext has closed it, reopen it with
 * the remembered context. Every instance method works on the one shared static handle, so all
 * helper instances see the same database.
 */
package com.dratevex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper {
	
	public static final String DB = "forecase.db";
	
	/**
	 * Shared by all instances; it is null before prepareContext and after endContext, and
	 * getDBHelper checks for that null to reopen.
	 */
	private static SQLiteDatabase db = null;
	
	public static DBHelper dbHelper = null;
	
	public static Context mContext = null; 
	
	public static final int VERSION = 2;

	public static final String TABLE_FAV = "fav";
	public static final String TABLE_FAV_CREATE = "CREATE TABLE IF NOT EXISTS `fav` (`_id` INTEGER PRIMARY KEY,`code` VARCHAR,`name` VARCHAR,`query` VARCHAR,`created` DATETIME);";
	
	public static final String FAV_ID = "_id"; 
	public static final String FAV_CODE = "code";
	public static final String FAV_NAME = "name";
	public static final String FAV_QUERY = "query";
	
	public static void prepareContext(Context context) {
		// Only the first call stores the context; later calls keep the first one until endContext
		// clears the helper.
		if(dbHelper == null){
			dbHelper = new DBHelper();
			mContext = context;
			if(db == null){
				_DB _db = new _DB(context);
				db = _db.getWritableDatabase();
			}
		}
	}
	
	private static final class _DB extends SQLiteOpenHelper {
		public _DB(Context context) {
			// Passing VERSION lets SQLiteOpenHelper call onCreate when the database file is new.
			super(context, DB, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			initDB(db);
		}

		private void initDB(SQLiteDatabase db){
			db.beginTransaction();
			db.execSQL(TABLE_FAV_CREATE);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static DBHelper getDBHelper() {
		// reopen the database and the helper if endContext() closed them
		if(db == null){
			_DB _db = new _DB(mContext);
			db = _db.getWritableDatabase();
			dbHelper = new DBHelper();
		}
		return dbHelper;
	}
	
	public static void endContext() {
		if(db != null){
			db.close();
		}
		db = null;
		dbHelper = null;
	}
	
	public Cursor queryForcase(){
    	// Rows come back oldest first by created, and the cursor already sits on the first row;
    	// the caller owns the cursor and must close it.
    	Cursor cursor = db.rawQuery("select * from "+TABLE_FAV+" order by created asc", null);
    	if(cursor != null)
    		cursor.moveToFirst();
    	return cursor;
    }
	
	/**
	 * Compares the trimmed, lower-cased argument with the query column, not code, so " Paris "
	 * matches a row stored as "paris"; stored values must be normalised the same way.
	 */
	public boolean isExistCode(String code){
		Log.v("test","code isExist:"+code.trim().toLowerCase());
		Cursor cursor = db.query(TABLE_FAV, new String[]{FAV_ID}, FAV_QUERY+"=?", new String[]{code.trim().toLowerCase()}, null, null, null);
		boolean isExist = false;
		if(cursor != null){
			cursor.moveToFirst();
			isExist = cursor.getCount() > 0;
			cursor.close();
		}
		return isExist;
	}
	
	public long insert(ContentValues cvs){
		return db.insert(TABLE_FAV, null, cvs);
	}
	
	public void deleteCast(long id){
		// Logs how many rows were removed, which is 0 when the id is absent.
		int test = db.delete(TABLE_FAV, FAV_ID+"=?", new String[]{""+id});
		Log.v("test","delete:"+test);
	}
	
	/**
	 * Returns the query value of the row with that _id, or null when no row matches.
	 */
	public String getCast(long id){
		String query = null;
		Cursor cursor = db.rawQuery("select "+FAV_QUERY+" from "+TABLE_FAV+" where "+FAV_ID+"=?", new String[]{String.valueOf(id)});
		if(cursor != null){
			if(cursor.moveToFirst())
				query = cursor.getString(cursor.getColumnIndex(FAV_QUERY));
			cursor.close();
		}
		return query;
	}
}
