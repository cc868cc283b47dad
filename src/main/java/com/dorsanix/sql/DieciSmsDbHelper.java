/*
 * Creates and opens the app's SQLite database of messages sent through the app, building the table
 * from the contract's create statement; when the version rises it drops the table and recreates
 * it, so stored rows are lost.
 */
package com.dorsanix.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database of sent messages, made from DieciSmsContract's statements.
 */
public class DieciSmsDbHelper extends SQLiteOpenHelper {

	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "DieciSms.db";

	public DieciSmsDbHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL(DieciSmsContract.SQL_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		db.execSQL(DieciSmsContract.SQL_DELETE_TABLE);
		onCreate(db);
	}
}
