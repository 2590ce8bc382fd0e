/*
 * Stores scheduled local notifications, one row per notification id, in the same private SQLite
 * database file the action and category store uses. saveNotification creates the table, adds the
 * priority, visibility, background color and vibrate columns to a table that lacks them, then
 * replaces any row with the same id. The readers return every notification as a LuaTable list, all
 * ids as an array, or one notification as a string array, turning the stored millisecond alarm
 * time into text with the stored date pattern. After close, or if opening failed, every method
 * does nothing or returns null.
 */
package app.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalNotificationStore {
	private SQLiteDatabase database = null;
	/**
	 * Tag for the error logged when reading notifications fails.
	 */
	private static String logTag = "KonyLocalNotificationDB";
	
	public LocalNotificationStore(){
		try{
		// Same file name as ActionCategoryStore, so both stores share one database.
		database = KonyMain.getAppContext().openOrCreateDatabase("konynotification.db", Context.MODE_PRIVATE, null);
		}
		catch (SQLException s) {}
	}
	
	public void saveNotification(Object id,Object message,Object title,Object categoryId,long alarmTime,Object format,int alarmId, Object priority, Object visibility, Object bgColor, Object vibrate){
		if(database != null){
			try{
				database.execSQL("CREATE TABLE IF NOT EXISTS LOCALNOTIFICATIONS(NOTIFICATIONID VARCHAR PRIMARY KEY, MESSAGE VARCHAR, TITLE VARCHAR, CATEGORYID VARCHAR, ALARMTIME INTEGER, FORMAT VARCHAR, ALARMID INTEGER, PRIORITY VARCHAR, VISIBILITY VARCHAR, BACKGROUND_COLOR VARCHAR, VIBRATE VARCHAR);");
				// This query only inspects the table's columns; no row is read.
				Cursor c = database.rawQuery("SELECT * FROM LOCALNOTIFICATIONS", null);
				// getColumnIndex gives -1 when PRIORITY is missing, meaning the table was created
				// without the four extra columns, so all four are added together in this order.
				if(c.getColumnIndex("PRIORITY") < 0) {
					database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN PRIORITY VARCHAR null");
					database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN VISIBILITY VARCHAR null");
					database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN BACKGROUND_COLOR VARCHAR null");
					database.execSQL("ALTER TABLE LOCALNOTIFICATIONS ADD COLUMN VIBRATE VARCHAR null");
				}
				c.close();
			
				// Replace by delete-then-insert, since NOTIFICATIONID is the primary key.
				Cursor c1 = database.rawQuery("SELECT * FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;", new String[]{(String)id});
				if(c1.getCount() > 0)
					database.execSQL("DELETE FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;", new Object[]{id});
				c1.close();
				// alarmTime must be epoch milliseconds, because the readers rebuild it with new
				// Date(long).
				database.execSQL("INSERT INTO LOCALNOTIFICATIONS(NOTIFICATIONID, MESSAGE, TITLE, CATEGORYID, ALARMTIME, FORMAT, ALARMID , PRIORITY , VISIBILITY , BACKGROUND_COLOR , VIBRATE) VALUES (?,?,?,?,?,?,?,?,?,?,?);", 
						new Object[]{id,message,title,categoryId,alarmTime,format,alarmId,priority, visibility, bgColor, vibrate});
				
			}catch (SQLException s) {}
		}
	}

	public LuaTable getNotifications (){
		LuaTable r = null;
		if(database != null){
			Cursor c = null;
			try{
				// Creating the table when missing lets a fresh database return no rows instead of
				// failing; r then stays null.
				database.execSQL("CREATE TABLE IF NOT EXISTS LOCALNOTIFICATIONS(NOTIFICATIONID VARCHAR PRIMARY KEY, MESSAGE VARCHAR, TITLE VARCHAR, CATEGORYID VARCHAR, ALARMTIME INTEGER, FORMAT VARCHAR, ALARMID INTEGER, REPEATINTERVALDURATION INTEGER);");
				c = database.rawQuery("SELECT * FROM LOCALNOTIFICATIONS", null);
				if(c.getCount() > 0) {
					r = new LuaTable();
					while(c.moveToNext()){
						LuaTable table = new LuaTable();
						table.setTable("id", c.getString(0));
						LuaTable datetable = new LuaTable();
						long timeMillis = c.getLong(4);
						Date dateOfAlert = new Date(timeMillis);
						// Column 5 holds the date pattern saved with the notification, and column
						// 4 the alarm time it formats.
						SimpleDateFormat formatter = new SimpleDateFormat(c.getString(5));
						datetable.setTable("date", formatter.format(dateOfAlert));
						datetable.setTable("format", c.getString(5));
						table.setTable("dateTime", datetable);
						table.setTable("message", c.getString(1));
						table.setTable("title", c.getString(2));
						table.setTable("categoryId", c.getString(3));
						r.add(table);
					}
				}
			}
			catch (SQLException s) {
				KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(0, logTag, "Exception while reading Notifications from DB : "+s);
			}
			finally{
				// Runs on both the normal and the error path, so the cursor is always released.
				if (c!=null) c.close();
			}
		}
		return r;
	}
	
	public String [] getNotificationIds(){
		if(database != null){
			try {
					database.execSQL("CREATE TABLE IF NOT EXISTS LOCALNOTIFICATIONS(NOTIFICATIONID VARCHAR PRIMARY KEY, MESSAGE VARCHAR, TITLE VARCHAR, CATEGORYID VARCHAR, ALARMTIME INTEGER, FORMAT VARCHAR, ALARMID INTEGER);");
					Cursor c = database.rawQuery("SELECT NOTIFICATIONID FROM LOCALNOTIFICATIONS", null);
					if (c.getCount() > 0) {
						// Sized from the row count; n fills slots in the order the database
						// returns rows.
						String [] r = new String[c.getCount()];
						int n = 0;
						while(c.moveToNext()){
							r[n] = c.getString(0);
							n++;
						}
						c.close();
						return r;
					}
					c.close();
			} catch (SQLException s) {
				// Null covers an error, no rows and a closed database alike, so callers never get
				// an empty array.
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Layout: 0 message, 1 title, 2 category, 3 formatted date, 4 format, 5 alarm id, and with the
	 * extra columns, read from the PRIORITY column on, 6 priority, 7 visibility, 8 background
	 * color, 9 vibrate.
	 */
	public String[] getNotification(String id){
		if(database != null){
			String [] r;
			try {
				Cursor c = database.rawQuery("SELECT * FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;", new String[]{id});
				if (c.getCount() > 0) {
					if(c.moveToNext()) {
						//get priority index
						int priorityIndex = c.getColumnIndex("PRIORITY");
						//if the PRIORITY column exists then read the extra columns too.
						if (priorityIndex > 0) {
							// Four extra slots are read from PRIORITY and the three columns after
							// it, which relies on those columns sitting next to each other as both
							// the CREATE statement and the ALTER sequence lay them out.
							r = new String[10];
						} else {
							r = new String[6];
						}						
						r[0] = c.getString(1);
						r[1] = c.getString(2);
						r[2] = c.getString(3);					
						// ALARMTIME is held back until the pattern in r[4] is known, then
						// formatted into r[3].
						long milliseconds = c.getLong(4);
						r[4] = c.getString(5);
						r[5] = String.valueOf(c.getInt(6));					
						if(priorityIndex > 0){
							r[6] = c.getString(priorityIndex);
							r[7] = c.getString(priorityIndex + 1);
							r[8] = c.getString(priorityIndex + 2);
							r[9] = c.getString(priorityIndex + 3);
						}
						Date dateOfAlert = new Date(milliseconds);
						// A pattern such as "yyyy-MM-dd HH:mm" yields the alarm time as text in
						// the device's default time zone.
						SimpleDateFormat formatter = new SimpleDateFormat(r[4]);
						r[3] = formatter.format(dateOfAlert);
						c.close();
						return r;
					}
				}
				c.close();
				// Null when no row has this id.
				return null;
			} catch (SQLException s) {
				return null;
			}	
		}
		else
			return null;
	}
	
	public void deleteNotification(String id){
		if(database != null){
			try {
				// Deleting an id that is not stored changes nothing; SQL errors are ignored.
				database.execSQL("DELETE FROM LOCALNOTIFICATIONS WHERE NOTIFICATIONID = ?;", new String[]{id});
			} catch (SQLException s) {}	
		}
	}
	
	public void close(){
		if(database != null){
			database.close();
			// Later calls see null and do nothing; the connection is not reopened.
			database = null;
		}
	}
}
