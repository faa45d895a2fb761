package com.garmeto.Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local copy of the users that the logged-in user tracks, one row per (user name, child mail).
 */
public class DatbaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "weagle.db";
	public static final String TABLE_CHILDREN = "children";
	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_CHILD_MAIL = "child_mail";
	public static final String KEY_CHILD_NAME = "child_name";

	public DatbaseHelper(Context context) {
		// Version 1. Raising it runs onUpgrade, which drops the table and every stored row.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint. Keeping one row per (user name, child mail)
		// is left to updateOrInsert.
		db.execSQL("CREATE TABLE " + TABLE_CHILDREN + " (" + KEY_USER_NAME + " TEXT, "
				+ KEY_CHILD_MAIL + " TEXT, " + KEY_CHILD_NAME + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHILDREN);
		onCreate(db);
	}

	/**
	 * Updates the row of this user name and child mail, or inserts one when there is none.
	 */
	public void updateOrInsert(ChildModel child) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_USER_NAME, child.getUserName());
		values.put(KEY_CHILD_MAIL, child.getChildMail());
		values.put(KEY_CHILD_NAME, child.getChildName());
		// The match is on both columns, so the same child mail under another user name gets its
		// own row.
		int updated = db.update(TABLE_CHILDREN, values, KEY_USER_NAME + " = ? AND "
				+ KEY_CHILD_MAIL + " = ?", new String[] { child.getUserName(), child.getChildMail() });
		if (updated == 0) {
			db.insert(TABLE_CHILDREN, null, values);
		}
		db.close();
	}
}
