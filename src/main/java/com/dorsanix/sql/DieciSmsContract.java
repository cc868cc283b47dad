/*
 * Defines the name of the single SQLite table, its column names, and the statements that create
 * and drop it. The helper and the operations class use these to build their queries. Every column
 * other than _ID is declared TEXT, so thread ids and dates are stored as strings.
 */
package com.dorsanix.sql;

import android.provider.BaseColumns;

public final class DieciSmsContract {

	private final static String TEXT_TYPE = " TEXT";
	private final static String COMMA_SEP = ",";
	/**
	 * Builds a statement of the form CREATE TABLE diecisms (_id INTEGER PRIMARY KEY,thread_id
	 * TEXT,...,date TEXT). An INTEGER PRIMARY KEY column is SQLite's rowid, so insert returns its
	 * value.
	 */
	public final static String SQL_CREATE_TABLE = "CREATE TABLE " +
			DieciSmsContract.DieciSmsEntry.TABLE_NAME + " (" +
			DieciSmsContract.DieciSmsEntry._ID + " INTEGER PRIMARY KEY," +
			DieciSmsContract.DieciSmsEntry.THREAD_ID + TEXT_TYPE + COMMA_SEP +
			DieciSmsContract.DieciSmsEntry.CONTACT_NAME + TEXT_TYPE + COMMA_SEP +
			DieciSmsContract.DieciSmsEntry.CONTACT_NUMBER + TEXT_TYPE + COMMA_SEP +
			DieciSmsContract.DieciSmsEntry.FROM_SIM + TEXT_TYPE + COMMA_SEP +
			DieciSmsContract.DieciSmsEntry.CONTENT + TEXT_TYPE + COMMA_SEP +
			DieciSmsContract.DieciSmsEntry.DATE + TEXT_TYPE + 
            ")";
	
	public final static String SQL_DELETE_TABLE = 
			"DROP TABLE IF EXISTS " + DieciSmsContract.DieciSmsEntry.TABLE_NAME;
	
	public DieciSmsContract(){ }
	
	/**
	 * _ID comes from BaseColumns, which is why the create statement can use it without declaring
	 * it here.
	 */
	public static abstract class DieciSmsEntry implements BaseColumns{
		public static final String TABLE_NAME = "diecisms";
		public static final String THREAD_ID = "thread_id";
		public static final String CONTACT_NAME = "contactName";
		public static final String CONTACT_NUMBER = "contactNumber";
		public static final String FROM_SIM = "fromSim";
		public static final String CONTENT = "content";
		public static final String DATE = "date";
	}
	
}
