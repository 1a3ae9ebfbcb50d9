/*
 * Serves a read-only SQLite database that is copied into the app's database directory, and answers
 * raw SQL with each row as a map of column name to string. installDatabase or replaceDatabase must
 * run before query. Only those two methods set the shared databasePath, which openDatabase puts in
 * front of the file name.
 */
package com.cytarel.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

	private static String databasePath;

	private static String logTag = DatabaseManager.class.getName();

	private static SQLiteDatabase openDatabase() {
		String databaseFilename = databasePath + "MOBILE_DB";
		return SQLiteDatabase.openDatabase(
				databaseFilename, null, SQLiteDatabase.OPEN_READONLY);

	}

	/**
	 * Opens and closes the database on every call, and is synchronized so calls from several
	 * threads run one at a time. Every column is read with getString, so numbers arrive as text.
	 * Any failure, including no rows, is logged, and the rows gathered so far are returned.
	 * Callers therefore get an empty list rather than an exception or null.
	 */
	public synchronized static List<Map> query(String sql, String[] selectArgs) {
		Cursor cursor = null;
		SQLiteDatabase sqLiteDatabase = null;
		List<Map> results = new ArrayList<Map>();
		try {
			sqLiteDatabase = openDatabase();
			cursor = sqLiteDatabase.rawQuery(sql, selectArgs);

			// Throwing here skips moveToFirst on an empty cursor and ends in the catch with an
			// empty list.
			if (cursor.getCount() == 0) {
				throw new Exception(
						"No Data");
			}

			cursor.moveToFirst();
			do {
				int n = cursor.getColumnCount();
				Map row = new HashMap();
				results.add(row);

				for (int i = 0; i < n; i++) {

					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);
					row.put(key, value);

				}
			} while (cursor.moveToNext());

		} catch (Exception e) {
			Log.d(logTag, e.getMessage());

		}

		// 關閉資源
		if (null != cursor && !cursor.isClosed()) {
			cursor.close();
		}
		if (null != sqLiteDatabase) {
			sqLiteDatabase.close();
		}
		return results;
	}

	public static void installDatabase(Context context) throws IOException {

		// Takes the parent directory of the database path, so the same "MOBILE_DB" file name
		// serves both here and openDatabase.
		databasePath = context.getDatabasePath("MOBILE_DB").getParent() + "/";

		File dir = new File(databasePath);

		File databaseFile = new File(databasePath + "MOBILE_DB");

		boolean hasDatabase = true;
		if (!dir.exists()) {
			dir.mkdir();
			hasDatabase = false;
		} else if (!databaseFile.exists()) {
			hasDatabase = false;
		}

		// An existing file is kept as it is, so the asset copy happens only on first install.
		if (!hasDatabase) {

			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open("MOBILE_DB.sqlite");
			OutputStream outputStream = new FileOutputStream(databaseFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			outputStream.close();
			inputStream.close();

		}

	}

	/**
	 * Overwrites the installed database with MOBILE_DB.sqlite from the app's files directory. The
	 * old file is deleted first, so if the source file is missing the error is only logged after
	 * the deletion.
	 */
	public static void replaceDatabase(Context context) {
		databasePath = context.getDatabasePath("MOBILE_DB").getParent() + "/";

		File databaseFile = new File(databasePath + "MOBILE_DB");
		if (databaseFile.exists()) {
			databaseFile.delete();
		}
		
		

		try {
			File newDatabaseFile = new File(context.getFilesDir(), "MOBILE_DB.sqlite");
			InputStream inputStream = new FileInputStream(newDatabaseFile);
			OutputStream outputStream = new FileOutputStream(databaseFile);
			byte[] buffer = new byte[1024];
			int length;
			
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}

			outputStream.close();
			inputStream.close();
		} catch (Exception e) {
			Log.d(logTag, e.getMessage());
		}

	}

}
