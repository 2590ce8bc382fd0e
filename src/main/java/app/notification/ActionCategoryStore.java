/*
 * Persists notification action definitions, category action lists, registered categories and
 * per-category key/value properties in a private SQLite database, and reads them back. Each
 * NotificationSettingsSink write method creates its table on demand, replaces any existing row by
 * deleting then inserting, and ignores SQL errors. The getters read those same tables, and
 * getCategoryActionIds answers only for a category that addCategory registered and
 * setCategoryActions filled. After close, or if opening failed, every method does nothing or
 * returns null.
 */
package app.notification;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solvavo.android.KonyMain;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class ActionCategoryStore implements NotificationSettingsSink {
	
	/**
	 * Null when opening failed or after close; each method checks it before touching the database.
	 */
	private SQLiteDatabase database = null;
	
    public ActionCategoryStore(){
    	try{
    	// An SQLException here leaves database null, which turns the whole store into a no-op.
    	database = KonyMain.getAppContext().openOrCreateDatabase("konynotification.db", Context.MODE_PRIVATE, null);
    	}
    	catch (SQLException s) {}
    }
    
	@Override
	public void addAction(Object id, Object label, Object image,
			Double visibleOn) {
		if(database != null){
			try{
			database.execSQL("CREATE TABLE IF NOT EXISTS ACTIONS(ACTIONID VARCHAR PRIMARY KEY, LABEL VARCHAR,IMAGE VARCHAR, VISIBLEON INTEGER);");
			// The id must be a String for this cast; the bind arguments of rawQuery are strings.
			Cursor c = database.rawQuery("SELECT * FROM ACTIONS WHERE ACTIONID = ?;", new String[]{(String)id});
			if(c != null && c.getCount() > 0){
				// Deleting first turns the insert below into a replace, since ACTIONID is a
				// primary key and a second insert of the same id would fail.
				database.execSQL("DELETE FROM ACTIONS WHERE ACTIONID = ?;", new Object[]{id});
			}
			c.close();
			database.execSQL("INSERT INTO ACTIONS(ACTIONID, LABEL, IMAGE, VISIBLEON) VALUES (?,?,?,?);", new Object[]{id,label,image,visibleOn});
			}catch (SQLException s) {}
		}
	}

	@Override
	public void setCategoryActions(Object categoryID, String actionIDs) {
		if(database != null){
			try{
			// CATEGORIES has no key, so the select-then-delete below is what keeps one row per
			// category.
			database.execSQL("CREATE TABLE IF NOT EXISTS CATEGORIES(CATEGORYID VARCHAR, ACTIONIDS VARCHAR);");
			Cursor c2 = database.rawQuery("SELECT * FROM CATEGORIES WHERE CATEGORYID = ?;", new String[]{(String)categoryID});
			if(c2 != null && c2.getCount() > 0)
				database.execSQL("DELETE FROM CATEGORIES WHERE CATEGORYID = ?;", new Object[]{categoryID});
			c2.close();
			// actionIDs is stored as one string and later split on ":", so "reply:dismiss" reads
			// back as {"reply", "dismiss"}.
			database.execSQL("INSERT INTO CATEGORIES (CATEGORYID, ACTIONIDS) VALUES (?,?);", new Object[]{categoryID, actionIDs});
			}catch (SQLException s) {}
		}
	}

	@Override
	public void addCategory(Object categoryID) {
		if(database != null){
			try{
			database.execSQL("CREATE TABLE IF NOT EXISTS REGISTERS(CATEGORYID VARCHAR PRIMARY KEY);");
			Cursor c = database.rawQuery("SELECT * FROM REGISTERS WHERE CATEGORYID = ?;", new String[]{(String)categoryID});
			// Inserts only when absent, so registering the same category twice is harmless.
			if(c == null || c.getCount() == 0)
				database.execSQL("INSERT INTO REGISTERS (CATEGORYID) VALUES (?);", new Object[]{categoryID});
			c.close();
			}catch (SQLException s) {}
		}
	}
	
	@Override
	public void setProperties(Hashtable<String, Object> properties, Object categoryID) {
		if(database != null){
			Set<String> keys = properties.keySet();
			Iterator<String> iter = keys.iterator();
			try{
			// The composite key allows one row per category and property key.
			database.execSQL("CREATE TABLE IF NOT EXISTS PROPERTIES(CATEGORYID VARCHAR, KEY VARCHAR, VALUE VARCHAR,PRIMARY KEY(CATEGORYID, KEY));");
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = properties.get(key);
				Cursor c = database.rawQuery("SELECT * FROM PROPERTIES WHERE CATEGORYID = ? AND KEY = ?;", new String[]{(String)categoryID,(String)key});
				if(c.getCount() > 0)
					database.execSQL("DELETE FROM PROPERTIES WHERE CATEGORYID = ? AND KEY = ?;", new Object[]{categoryID,key});
				c.close();
				// There is no transaction: an SQLException stops the loop, and keys already
				// written stay written.
				database.execSQL("INSERT INTO PROPERTIES (CATEGORYID, KEY, VALUE) VALUES (?,?,?);", new Object[]{categoryID, key,value});
			}
			}catch (SQLException s) {}
		}
	}

	public String[] getCategoryActionIds(String categoryID){
		if(database != null){
		try {
			Cursor c1 = database.rawQuery("SELECT * FROM REGISTERS WHERE CATEGORYID = ?;", new String[]{categoryID});
			String[] r = null;
			// Both gates must pass: an unregistered category or one without a CATEGORIES row gives
			// null.
			if(c1.getCount() > 0){
				Cursor c2 = database.rawQuery("SELECT * FROM CATEGORIES WHERE CATEGORYID = ?;", new String[]{categoryID});
				if(c2.moveToNext())
					r = c2.getString(1).split(":");
				c2.close();
			}
			c1.close();
			return r;
		} catch (SQLException s) {
			return null;
		}
		
		}
		else
			return null;
	}
	
	public String[] getAction(String actionId){
		if(database != null){
			// Slots are label, image and visibleOn as text; with no matching row or on an error
			// the caller gets this array of nulls, not null.
			String[] r = new String[3];
			try {
				Cursor c = database.rawQuery("SELECT * FROM ACTIONS WHERE ACTIONID = ?;", new String[]{actionId});
				if(c.getCount() > 0){
					if(c.moveToNext()){
						r[0] = c.getString(1);
						r[1] = c.getString(2);
						// VISIBLEON comes back through getInt, so a stored 1 becomes "1".
						r[2] = String.valueOf(c.getInt(3));
					}
				}
				c.close();
				return r;
			} catch (SQLException s) {
				return r;
			}	
		}
		else
			return null;
	}
	
	public HashMap<String, Object> getProperties(String categoryID){
		if(database != null){
			HashMap<String, Object> r = new HashMap<String, Object>();
			try{
			Cursor c = database.rawQuery("SELECT * FROM PROPERTIES WHERE CATEGORYID = ?;", new String[]{categoryID});
			if(c.getCount() > 0){
				while(c.moveToNext()){
					// Columns 1 and 2 are KEY and VALUE; the map stays empty when nothing matches
					// or a query fails.
					r.put(c.getString(1),c.getString(2));
				}
			}
			c.close();
			}catch (SQLException s) {
			}
			return r;
			}
		else
			return null;
	}
	
	public void close(){
		if(database != null){
			// Nulling the field makes later calls no-ops; nothing reopens the connection.
			database.close();
			database = null;
		}
	}
}
