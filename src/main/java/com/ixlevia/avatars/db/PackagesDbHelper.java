/*
 * Opens the "avatars" database at schema version 2 and builds its table from the statement
 * DbContract.AvatarsTable supplies.
 */
package com.ixlevia.avatars.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlevia.avatars.db.contract.DbContract;

public class PackagesDbHelper extends SQLiteOpenHelper {

    public PackagesDbHelper(Context context) {
        super(context, "avatars", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbContract.AvatarsTable.getInstance().getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the table and recreates it empty, so every stored row is lost.
        db.execSQL(DbContract.AvatarsTable.getInstance().getDropQuery());
        onCreate(db);
    }
}
