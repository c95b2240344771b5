/*
 * Creates the setup table with one row, id 1 and number 0, on first open; on upgrade it drops and
 * recreates the table, which resets the stored number to 0.
 */
package com.calvafen.zhichang.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's store: table setup holds one row, id 1, whose number DBHandler reads and updates.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table setup (id integer primary key, number integer not null default 0)");
		// Seeds the counter at 0, the value a first start reads before adding one.
		db.execSQL("insert into setup (id, number) values (1, 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists setup");
		onCreate(db);
	}
}
