/*
 * Stores poll-service alarms and resource ids in a local SQLite database whose two tables, alarm
 * and resource, are created on first open. Insert methods write through a writable handle and
 * return the new row id. Query methods wrap their cursors so that getAlarm and getResource can
 * turn the current row into an object. Those getters return null while the cursor sits before the
 * first row or after the last, so callers must move the cursor first.
 */
package com.torlabex.dgnotifyservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DGPollServiceDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade, which leaves the
	 * tables as they are.
	 */
	private static final int VERSION = 1;
	
	/**
	 * Database
	 */
	private static final String DB_NAME = "alarms.sqlite";
	
	/**
	 * Tables
	 */
	private static final String TABLE_ALARM = "alarm";
	private static final String TABLE_RESOURCE = "resource";
	
	/**
	 * Alarm Columns
	 */
	private static final String COLUMN_ALARM_ID = "_id";
	/**
	 * These names must match the literals in onCreate, because inserts and cursor reads use the
	 * constants while the CREATE statements spell the names out.
	 */
	private static final String COLUMN_ALARM_FUDI = "fudi";
	private static final String COLUMN_ALARM_CHANNEL = "channel";
	private static final String COLUMN_ALARM_MOBILE_CONTEXT = "mobile_context";
	
	/**
	 * Resource Columns
	 */
	private static final String COLUMN_RESOURCE_ID = "id";
	private static final String COLUMN_RESOURCE_VALUE = "value";
	
	public DGPollServiceDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. AUTOINCREMENT keeps alarm ids growing
	 * and never reused, while resource.id is a plain key that the caller supplies.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		StringBuilder alarm_sb = new StringBuilder();
		alarm_sb.append("create table alarm (");
		alarm_sb.append("_id integer primary key autoincrement, ");
		alarm_sb.append("fudi varchar(100), ");
		alarm_sb.append("channel varchar(100), ");
		alarm_sb.append("mobile_context varchar(100))");
		db.execSQL(alarm_sb.toString());
		
		StringBuilder resource_sb = new StringBuilder();
		resource_sb.append("create table resource (");
		resource_sb.append("id integer primary key, ");
		resource_sb.append("value integer)");
		db.execSQL(resource_sb.toString());
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//Nothing yet
	}
	
	/**
	 * Returns the new _id, or -1 if SQLite rejects the row. Identical alarms are all stored, since
	 * no alarm column is unique.
	 */
	public long insertAlarm(DGPollServiceAlarm dgPollServiceAlarm) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ALARM_FUDI, dgPollServiceAlarm.getFudiId());
		cv.put(COLUMN_ALARM_CHANNEL, dgPollServiceAlarm.getChannel());
		cv.put(COLUMN_ALARM_MOBILE_CONTEXT, dgPollServiceAlarm.getMobileContext());
		return getWritableDatabase().insert(TABLE_ALARM, null, cv);
	}
	
	/**
	 * Matches all three fields exactly through bound ? arguments, so each getter must return
	 * non-null; Android throws when a selection argument is null.
	 */
	public DGPollServiceAlarmCursor querySpecificAlarm(DGPollServiceAlarm dgPollServiceAlarm) {
		String[] args = new String[] {dgPollServiceAlarm.getFudiId(), dgPollServiceAlarm.getChannel(),
				dgPollServiceAlarm.getMobileContext()};
		Cursor wrapped = getReadableDatabase().query(TABLE_ALARM, null, COLUMN_ALARM_FUDI + " = ? AND " + 
				COLUMN_ALARM_CHANNEL + " = ? AND " + COLUMN_ALARM_MOBILE_CONTEXT + " = ?", args, 
				null, null, null);
		return new DGPollServiceAlarmCursor(wrapped);
	}
	
	/**
	 * Newest first: _id grows with each insert, and the order is _id descending.
	 */
	public DGPollServiceAlarmCursor queryAlarms() {
		Cursor wrapped = getReadableDatabase().query(TABLE_ALARM, null, null, null, null, null, 
				COLUMN_ALARM_ID + " desc");
		return new DGPollServiceAlarmCursor(wrapped);
	}
	
	/**
	 * Empties the table, but with AUTOINCREMENT later alarms keep numbering above the highest id
	 * ever used.
	 */
	public void deleteAlarms() {
		getWritableDatabase().delete(TABLE_ALARM, null, null);
	}
	
	/**
	 * Reusing an existing resourceId breaks the primary key, and insert then returns -1 instead of
	 * throwing.
	 */
	public long insertResource(int resourceId, int value) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_RESOURCE_ID, resourceId);
		cv.put(COLUMN_RESOURCE_VALUE, value);
		return getWritableDatabase().insert(TABLE_RESOURCE, null, cv);
	}
	
	public DGPollServiceResourceCursor queryResources() {
		Cursor wrapped = getReadableDatabase().query(TABLE_RESOURCE, null, 
				null, null, null, null, null);
		return new DGPollServiceResourceCursor(wrapped);
	}
	
	/**
	 * Cursor wrappers
	 */
	public static class DGPollServiceAlarmCursor extends CursorWrapper {
		
		public DGPollServiceAlarmCursor (Cursor c) {
			super(c);
		}
		
		public DGPollServiceAlarm getAlarm() {
			if (isBeforeFirst() || isAfterLast()) {
				return null;
			}
			
			DGPollServiceAlarm alarm = new DGPollServiceAlarm();
			alarm.setFudiId(getString(getColumnIndex(COLUMN_ALARM_FUDI)));
			alarm.setChannel(getString(getColumnIndex(COLUMN_ALARM_CHANNEL)));
			alarm.setMobileContext(getString(getColumnIndex(COLUMN_ALARM_MOBILE_CONTEXT)));
			
			return alarm;
		}		
	}
	
	public static class DGPollServiceResourceCursor extends CursorWrapper {
		
		public DGPollServiceResourceCursor (Cursor c) {
			super(c);
		}
		
		public DGPollServiceResource getResource() {
			if (isBeforeFirst() || isAfterLast()) {
				return null;
			}
			
			DGPollServiceResource resource = new DGPollServiceResource();
			resource.setId(getInt(getColumnIndex(COLUMN_RESOURCE_ID)));
			resource.setValue(getInt(getColumnIndex(COLUMN_RESOURCE_VALUE)));
			
			return resource;
		}		
	}
}
