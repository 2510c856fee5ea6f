/*
 * Exposes the groups, units and conversation tables through content URIs, using a UriMatcher to
 * map each URI to a table. Every call goes through the single AppDatabaseHelper created in
 * onCreate. Every change calls notifyChange on the URI it used, which refreshes any cursor that
 * query registered on that same URI. delete, insert, query and update all throw
 * IllegalArgumentException for an unknown URI.
 */
package com.easy.speaking.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class MyContentProvider extends ContentProvider {
	
	//content://....contentprovider/todos
	public static final Uri todosUri = Uri
			.parse("content://com.geniusmobisolution.speak.english"
					+ ".contentprovider/todos");
	//content://....contentprovider/convgroup
	public static final Uri convGroupUri = Uri
			.parse("content://com.geniusmobisolution.speak.english"
					+ ".contentprovider/convgroup");
	
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("com.geniusmobisolution.speak.english.contentprovider",
				"todos", 10);
		uriMatcher.addURI("com.geniusmobisolution.speak.english.contentprovider",
				"todos/#", 20);
		uriMatcher.addURI("com.geniusmobisolution.speak.english.contentprovider",
				"convgroup", 30);
		uriMatcher.addURI("com.geniusmobisolution.speak.english.contentprovider",
				"convgroup/#", 40);
	}
	private AppDatabaseHelper dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		int rowsDeleted = 0;
		switch (uriType) {
		case 10:
			rowsDeleted = sqlDB.delete(AppDatabaseHelper.GROUPS_TABLE,
					selection, selectionArgs);
			break;
		case 20:
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(AppDatabaseHelper.GROUPS_TABLE,
						AppDatabaseHelper.GROUPS_TABLE_key_id + "=" + id,
						null);
			} else {
				rowsDeleted = sqlDB.delete(AppDatabaseHelper.GROUPS_TABLE,
						AppDatabaseHelper.GROUPS_TABLE_key_id + "=" + id
								+ " and " + selection,
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = 0;
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		switch (uriType) {
		case 10:
			id = sqlDB.insert(AppDatabaseHelper.GROUPS_TABLE, null, values);
			break;	
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.parse("todos" + "/" + id);
	}

	@Override
	public boolean onCreate() {
		// The database file is app.db in the app's private files directory, at schema version 2.
		// It is opened only when a method first asks the helper for it.
		dbHelper = new AppDatabaseHelper(getContext(), getContext().getFilesDir().
    			getPath() + File.separator + "app.db",
    			null, 2);
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = uriMatcher.match(uri);
		String forTable=null;
		switch (uriType) {
		case 10:
			forTable = AppDatabaseHelper.GROUPS_TABLE;
			break;
		case 20:
			forTable = AppDatabaseHelper.UNITS_TABLE;
			break;
		case 30:  
			forTable = AppDatabaseHelper.CONV_GROUPS_TABLE;
			break;
		case 40:
			forTable = AppDatabaseHelper.CONV_UNITS_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		queryBuilder.setTables(forTable);
		Cursor cursor = null;
		try {
			cursor = queryBuilder.query(dbHelper.getWritableDatabase(),
					projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
		int rowsUpdated = 0;
		String forTable = null;
		switch (uriType) {
		case 10:
			forTable = AppDatabaseHelper.UNITS_TABLE;
			break;
		case 20:
			forTable = AppDatabaseHelper.GROUPS_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		rowsUpdated = sqlDB.update(forTable, values,
				selection,
				selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}
}
