/*
 * Builds the app's SQLite database from a bundled SQL script and runs raw queries on it for
 * lessons, conversation audio rows and download flags. MyContentProvider creates the one instance,
 * and the database opens lazily, so onCreate runs on the first access to a new file.
 * markUnitsDownloaded and getDownloadedUnitIds share one id-list format, such as "(3,8)", and
 * store the flag as the text 'true' in the units table's download column.
 */
package com.easy.speaking.free;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Scanner;

public class AppDatabaseHelper extends SQLiteOpenHelper {

	public static final String DT__ID = "_id";
	public final static String GROUPS_TABLE = "groups";
	public final static String GROUPS_TABLE_key_id = DT__ID;

	public final static String UNITS_TABLE = "units";

	public final static String CONV_GROUPS_TABLE = "convgroups";

	public final static String CONV_UNITS_TABLE = "convunits";
	public final static String CONV_UNITS_TABLE_key_id = DT__ID;
	public final static String CONV_UNITS_TABLE_key_lessonId = "lessonId";
	public final static String CONV_UNITS_TABLE_key_normal = "NormalAudio";
	public final static String CONV_UNITS_TABLE_key_slow = "SlowAudio";
	public final static String CONV_UNITS_TABLE_key_oldnormal = "oldNormal";
	public final static String CONV_UNITS_TABLE_key_oldslow = "oldSlow";

	private final Context context;

	public AppDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.context = context;

	}

	// Creates the tables and their lessons from assets/app.sql, one statement per ";" line end.
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A ';' in the middle of a line does not split a statement, and because \s* also matches
		// line breaks, blank lines after a delimiter are absorbed.
		try {
			Scanner statements = new Scanner(context.getAssets().open("app.sql"), "UTF-8")
					.useDelimiter(";\\s*\\n");
			while (statements.hasNext())
				db.execSQL(statements.next());
			statements.close();
		} catch (IOException e) {
			// onCreate cannot throw a checked exception, so a missing or unreadable script is
			// rethrown as the unchecked android SQLException and creation fails.
			throw new SQLException("app.sql: " + e.getMessage());
		}
	}

	/**
	 * Left empty, so raising the version number changes no table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public int countCompanies() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM COMPANY", null);
		int count = c.getCount();
		c.close();
		return count;
	}
	
	/**
	 * Returns the id and the four audio columns of one lesson's conversation units.
	 * UnitGroupAdapter reads these columns by name, and the caller must close the cursor.
	 */
	public Cursor getConvUnitsCursor(int lessonNumber) {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT " + CONV_UNITS_TABLE_key_id + ","
				+ CONV_UNITS_TABLE_key_normal + "," + CONV_UNITS_TABLE_key_slow
				+ "," + CONV_UNITS_TABLE_key_oldnormal + ","
				+ CONV_UNITS_TABLE_key_oldslow + " FROM " + CONV_UNITS_TABLE
				+ " WHERE " + CONV_UNITS_TABLE_key_lessonId + " = "
				+ lessonNumber;
		Cursor c = db.rawQuery(query, null);

		return c;
	}
	
	// cursorKeys is a parenthesised id list such as "(1,2,3)"
	public void markUnitsDownloaded(String cursorKeys) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The id list is joined into the SQL as text, so it must already carry its
			// parentheses. SQL errors are only printed, and the call returns normally.
			String query = "UPDATE units set download = 'true' WHERE _id IN " + cursorKeys;
			db.execSQL(query);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public String getDownloadedUnitIds() {
		SQLiteDatabase db = this.getWritableDatabase();
		String query = "SELECT * FROM units WHERE download = 'true';";
		String cursorKeys = "(";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				// Column 0 of SELECT * is taken as the id. For rows 3 and 8 this builds "(3,8,",
				// and the trim below gives "(3,8)". With no rows the result is "()".
				cursorKeys += cursor.getString(0) + ",";
			} while (cursor.moveToNext());
		}
		cursor.close();
		if (cursorKeys.endsWith(","))
			cursorKeys = cursorKeys.substring(0, cursorKeys.length() - 1);
		cursorKeys += ")";

		return cursorKeys;
	}
}
