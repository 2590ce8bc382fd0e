// Stand-in for the host app's script runtime: a script table.
package com.solvavo.vm;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A script table: the array part in list (0-based) and the keyed part in map.
 */
public class LuaTable implements Serializable {
	public final Vector<Object> list = new Vector<Object>();
	public final Hashtable<String, Object> map = new Hashtable<String, Object>();

	public Object getTable(String key) {
		Object value = map.get(key);
		return value == null ? LuaNil.nil : value;
	}

	/**
	 * A null value leaves the key absent.
	 */
	public void setTable(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void add(Object value) {
		list.add(value);
	}

	public int size() {
		return list.size();
	}
}
