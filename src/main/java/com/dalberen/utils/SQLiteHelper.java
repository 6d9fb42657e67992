/*
 * Opens the local favourites database and creates its single table, infos, on first use. Callers
 * pass the file name and version. onUpgrade leaves the existing table as it is when the version is
 * raised.
 */
package com.dalberen.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地收藏夹数据库：infos表保存收藏的信息（aid、类别、信息的JSON）
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	public SQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS keeps a second run harmless. _id is the autoincrement key, aid the info's
		// server id, and details the info's JSON text.
		db.execSQL("CREATE TABLE IF NOT EXISTS infos ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, aid INTEGER, type TEXT, details TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
