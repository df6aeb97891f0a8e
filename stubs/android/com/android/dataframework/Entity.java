/*
 * Stand-in for the DataFramework library: one row of a table.
 */
package com.android.dataframework;

import android.content.ContentValues;
import android.database.Cursor;

public class Entity {

	private final String table;
	private long id = -1;
	private final ContentValues values = new ContentValues();

	public Entity(String table) {
		this.table = table;
	}

	public Entity(String table, long id) {
		this(table);
		this.id = id;
	}

	Entity(String table, Cursor cursor) {
		this(table);
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			if (cursor.getColumnName(i).equals("_id")) {
				id = cursor.getLong(i);
			} else {
				values.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setValue(String name, Object value) {
		values.put(name, value == null ? null : value.toString());
	}

	public String getString(String name) {
		return values.getAsString(name);
	}

	public void save() {
		id = DataFramework.getInstance().getDatabase().insert(table, null, values);
	}

	public void delete() {
		DataFramework.getInstance().getDatabase().delete(table, "_id = ?", new String[] { String.valueOf(id) });
	}
}
