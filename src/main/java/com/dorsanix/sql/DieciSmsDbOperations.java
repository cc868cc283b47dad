/*
 * Provides static helpers that insert rows, select all rows, delete one row, and rewrite thread
 * ids in the diecisms table. Each helper opens its database through the DieciSmsDbHelper it is
 * given. None of them closes the database, and selectAll returns an open cursor that the caller
 * owns and must close.
 */
package com.dorsanix.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorsanix.sql.DieciSmsContract.DieciSmsEntry;

public class DieciSmsDbOperations {

    public static long insertRecord(DieciSmsDbHelper dbHelper, String thread_id,
                              		String contactName,String contactNumber,
                              		String fromSim,String content,String date){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DieciSmsEntry.THREAD_ID, thread_id);
		values.put(DieciSmsEntry.CONTACT_NAME, contactName);
		values.put(DieciSmsEntry.CONTACT_NUMBER, contactNumber);
		values.put(DieciSmsEntry.FROM_SIM, fromSim);
		values.put(DieciSmsEntry.CONTENT, content);
		values.put(DieciSmsEntry.DATE, date);
		// Returns the new _ID rowid, or -1 if SQLite rejected the row.
		return db.insert(DieciSmsEntry.TABLE_NAME, null, values);
	}
	
    public static Cursor selectAll(DieciSmsDbHelper dbHelper){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.query(DieciSmsEntry.TABLE_NAME, null, null, 
								 null, null, null, null);
	}
    
    public static void deleteSms(DieciSmsDbHelper dbHelper, String smsId){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	// Matches smsId against _ID through a bound argument, so an id with no matching row
    	// deletes nothing.
    	String selection = DieciSmsEntry._ID + " = ?";
    	String[] selectionArgs = { String.valueOf(smsId) };
    	db.delete(DieciSmsEntry.TABLE_NAME, selection, selectionArgs);
    }
    
    /**
     * Replaces thread_id on every row whose current thread_id equals uuid. For example, all rows
     * with thread_id "abc" become "42". Both values are passed as bound arguments.
     */
    public static void uuidToThreadId(DieciSmsDbHelper dbHelper, String uuid, String threadId){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	String query = "UPDATE " + DieciSmsEntry.TABLE_NAME + 
    				   " SET " + DieciSmsEntry.THREAD_ID + " = ?" +
    				   " WHERE " + DieciSmsEntry.THREAD_ID + " = ?";
    	db.execSQL(query, new Object[]{ threadId, uuid });
    }

}
