/*
 * Opens the app's SQLite database through one shared helper. It creates the ExceptionApp table
 * when the database is first created, and passes upgrades to ExceptionAppDB only when the version
 * number rises.
 */
package com.privenex.junkcleaner.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static String TAG = DbHelper.class.getSimpleName();

	private Context mContext;

	private static DbHelper sInstance;

	// Database Name
	public static final String DATABASE_NAME = "junkcleaner";

	public static final int DATABASE_VERSION = 1;

	/**
	 * Synchronized so that concurrent first calls build only one helper; the context from the
	 * first call is kept, and later contexts are ignored.
	 */
	public static synchronized DbHelper i(Context context) {

		if (sInstance == null) {
			sInstance = new DbHelper(context);
		}

		return sInstance;
	}

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	// database operations
	// Create tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(ExceptionAppDB.getCreateQuery());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (newVersion > oldVersion) {

			ExceptionAppDB.onUpgrade(db, oldVersion, newVersion);

		}
	}

}
