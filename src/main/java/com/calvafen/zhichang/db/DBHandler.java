/*
 * Stores one integer counter in the number column of the setup row whose id is 1. The constructor
 * opens a writable database, getCount and updateCount read and overwrite that value, and close
 * ends access.
 */
package com.calvafen.zhichang.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBHandler {

    private Context context;
    private SQLiteDatabase db;

    public DBHandler(Context context){

        this.context = context;
        DBHelper dbHelper = new DBHelper(this.context, "zc36j", null, 2);
        db = dbHelper.getWritableDatabase();
    }

    public void close(){

        // Call this last; the other methods reuse db afterwards.
        db.close();
    }

    public int getCount() {

        // 查询
        String sql = "select * from setup where id=1";
        Cursor cursor = db.rawQuery(sql, null);
        // Stays 0 when no row with id 1 exists.
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndexOrThrow("number"));
        }
        cursor.close();
        return count;
    }

    public void updateCount(int count){

        // 修改
        ContentValues values = new ContentValues();
        values.put("number", count);
        // Update never inserts: DBHelper creates the row with id 1 that this changes.
        db.update("setup", values, "id=1", null);
    }
}
