package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database: one table of vod download records keyed by vod id.
 */
public class DatabaseUtil {
	private static final String TABLE_VOD = "livevod";
	private final DatabaseHelper helper;

	public DatabaseUtil(Context context) {
		helper = new DatabaseHelper(context);
	}

	/** The stored record of that vod, or one with empty fields when there is none. */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT status, localPath FROM " + TABLE_VOD + " WHERE vodId = ?",
				new String[] { vodId });
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** Saves the record's status and local path under that vod id, making the row if needed. */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		helper.getWritableDatabase().insertWithOnConflict(TABLE_VOD, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "tiku.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VOD
					+ " (vodId TEXT PRIMARY KEY, status TEXT NOT NULL, localPath TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
