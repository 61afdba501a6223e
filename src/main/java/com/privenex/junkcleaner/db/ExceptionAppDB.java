/*
 * Keeps the set of excepted app packages in the ExceptionApp table, behind static synchronized
 * database methods that share the class lock. Each method reaches SQLite through App.getDbHelper,
 * so the singleton returned by i only carries a context. Rows become AppEntity objects in
 * readCursor, and getContentValues writes only the package so that SQLite assigns the id. add
 * (when it inserts), deleteAll and the AppEntity and id deletes post ExceptionListChangedEvent on
 * the default EventBus; update and the package delete post nothing.
 */
package com.privenex.junkcleaner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.junkcleaner.App;
import com.privenex.junkcleaner.events.ExceptionListChangedEvent;
import com.privenex.taflib.helpers.LogHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ExceptionAppDB {
	public static String TAG = ExceptionAppDB.class.getSimpleName();

	private SQLiteDatabase mDB;
	private Context mContext;
	public static final String TABLE_NAME = "ExceptionApp";
	private static final String COL_PACKAGE = "package";
	private static final String COL_ID = "id";

	/**
	 * Holder class: INSTANCE is built when i first touches Loader, so construction is lazy and
	 * made thread-safe by class initialization.
	 */
	private static class Loader {
		private static final ExceptionAppDB INSTANCE = new ExceptionAppDB();
	}

	/**
	 * Each call overwrites the shared instance's context with the one passed in.
	 */
	public static ExceptionAppDB i(Context context) {
		ExceptionAppDB out = Loader.INSTANCE;
		out.setContext(context);

		return out;
	}

	public void setContext(Context ctx) {

		this.mContext = ctx;
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	// columns
	// Array of all columns - useful to avoid typos
	public static String[] getColumns() {
		String[] allColumns = { COL_ID, COL_PACKAGE };

		return allColumns;
	}

	// Create statement
	public static String getCreateQuery() {
		// Produces CREATE TABLE ExceptionApp(id INTEGER PRIMARY KEY,package TEXT); because id is
		// the integer primary key, insert returns it as the new row id.
		String out = "CREATE TABLE " + getTableName() + "(" + COL_ID + " INTEGER PRIMARY KEY," + COL_PACKAGE + " TEXT" + ")";
		return out;
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public synchronized static void add(AppEntity token) {
		try {

			// A package that is already stored is skipped entirely, so no duplicate row is
			// inserted and no event is posted.
			if (!exists(token.getPackage())) {
				// insert returns the new row id, or -1 on failure, and the cast stores either
				// value in the entity.
				long id = App.getDbHelper().getWritableDatabase().insert(TABLE_NAME, null, getContentValues(token));
				token.setId((int) id);

				EventBus.getDefault().post(new ExceptionListChangedEvent());
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the caller gets no signal that the add failed.
			LogHelper.logx(e);
		}
	}

	public synchronized static AppEntity getOne(int id) {
		Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME, // a.
																													// table
																													// name
				null, // b. column names
				COL_ID + "=?", // c. selections
				new String[] { id + "" }, // d. selections args
				null, // e. group by
				null, // f. having
				null, // g. order by
				null);

		AppEntity out = null;
		// Returns null when no row has that id; only the first matching row is read.
		if (cursor.moveToFirst()) {
			out = new AppEntity();
			readCursor(cursor, out);
		}
		cursor.close();
		return out;
	}

	public synchronized static AppEntity getOneByPackage(String appPackage) {
		// A null package returns null without running a query.
		if (appPackage == null)
			return null;
		return getOne(COL_PACKAGE, appPackage);
	}

	/**
	 * colName is concatenated into the WHERE clause, so it must be one of this class's column
	 * names; only value is bound as an argument. Returns the first match or null.
	 */
	public synchronized static AppEntity getOne(String colName, String value) {
		Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME, // a.
																													// table
																													// name
				null, // b. column names
				colName + "=?", // c. selections
				new String[] { value }, // d. selections args
				null, // e. group by
				null, // f. having
				null, // g. order by
				null);

		AppEntity out = null;
		if (cursor.moveToFirst()) {
			out = new AppEntity();
			readCursor(cursor, out);
		}
		cursor.close();
		return out;
	}

	public synchronized static List<AppEntity> getAll() {
		List<AppEntity> result = new ArrayList<AppEntity>();

		String query = "SELECT  * FROM " + TABLE_NAME;

		Cursor cursor = App.getDbHelper().getReadableDatabase().rawQuery(query, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				AppEntity token = new AppEntity();
				readCursor(cursor, token);
				result.add(token);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}

	public synchronized static int getCount() {
		// Counts rows by loading them all into a cursor and reading its row count; an empty table
		// gives 0.
		String countQuery = "SELECT  * FROM " + ExceptionAppDB.getTableName();
		SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}

	public synchronized static void update(AppEntity token) {
		try {

			// Matches by id, so the entity must already carry the id set at insert; only the
			// package column is rewritten.
			App.getDbHelper().getWritableDatabase().update(TABLE_NAME, // table
					getContentValues(token), // column/value
					COL_ID + " = ?", // selections
					new String[] { String.valueOf(token.getId()) }); // selection
																														// args
		} catch (Exception e) {
			LogHelper.logx(e);
		}
	}

	public synchronized static void delete(String appPackage) {
		// Finds the row by package and then deletes it by id; unlike the other deletes, this one
		// posts no event, whether or not a row was removed.
		AppEntity token = getOneByPackage(appPackage);

		if (token != null)
			App.getDbHelper().getWritableDatabase().delete(TABLE_NAME, // table
					COL_ID + " = ?", // selections
					new String[] { String.valueOf(token.getId()) }); // selection
																														// args

	}

	public synchronized static void delete(AppEntity token) {
		App.getDbHelper().getWritableDatabase().delete(TABLE_NAME, // table
				COL_ID + " = ?", // selections
				new String[] { String.valueOf(token.getId()) }); // selection
																													// args
		
		EventBus.getDefault().post(new ExceptionListChangedEvent());

	}

	public synchronized static void delete(int id) {
		App.getDbHelper().getWritableDatabase().delete(TABLE_NAME, // table
				COL_ID + " = ?", // selections
				new String[] { String.valueOf(id) }); // selection args
		
		EventBus.getDefault().post(new ExceptionListChangedEvent());

	}

	// Purging
	public synchronized static void deleteAll() {
		App.getDbHelper().getWritableDatabase().delete(TABLE_NAME, null, null);
		
		EventBus.getDefault().post(new ExceptionListChangedEvent());

	}

	public synchronized static boolean exists(String appPackage) {
		return colExists(COL_PACKAGE, appPackage);
	}

	/**
	 * Same column-name rule as getOne(String, String); true when at least one row matches.
	 */
	public synchronized static boolean colExists(String colName, String value) {
		Cursor cursor = App.getDbHelper().getReadableDatabase().query(TABLE_NAME, // a.
				// table
				// name
				null, // b. column names
				colName + "=?", // c. selections
				new String[] { value }, // d. selections args
				null, // e. group by
				null, // f. having
				null);

		boolean out = cursor.getCount() > 0;
		cursor.close();


		return out;
	}

	private static void readCursor(Cursor cursor, AppEntity token) {
		// Column indexes are looked up by name, so any query that returns both columns can be read
		// here.
		token.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
		token.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));

	}

	private static ContentValues getContentValues(AppEntity token) {
		ContentValues values = new ContentValues();

		values.put(COL_PACKAGE, token.getPackage()); // get app package

		return values;
	}

}
