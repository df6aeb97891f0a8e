/*
 * Stand-in for the DataFramework library (not served by any registry): a small store on the
 * platform's SQLite. The tables come from the schema res/xml/tables.xml of the package given to
 * open(); every table gets an "_id" key and one text column per field.
 */
package com.android.dataframework;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class DataFramework {

	private static DataFramework instance;

	private SQLiteDatabase db;
	/** Screens open and close the store each; it stays open while one of them still uses it. */
	private int openCount = 0;

	public static synchronized DataFramework getInstance() {
		if (instance == null) {
			instance = new DataFramework();
		}
		return instance;
	}

	public synchronized void open(Context context, String packageName) throws Exception {
		if (openCount++ > 0) {
			return;
		}
		Context appContext = context.getApplicationContext();
		db = appContext.openOrCreateDatabase(packageName + ".db", Context.MODE_PRIVATE, null);
		int schema = appContext.getResources().getIdentifier("tables", "xml", packageName);
		XmlResourceParser parser = appContext.getResources().getXml(schema);
		StringBuilder ddl = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("table")) {
				ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + parser.getAttributeValue(null, "name")
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			} else if (event == XmlPullParser.START_TAG && parser.getName().equals("field")) {
				ddl.append(", ").append(parser.getAttributeValue(null, "name")).append(" TEXT");
			} else if (event == XmlPullParser.END_TAG && parser.getName().equals("table")) {
				db.execSQL(ddl.append(")").toString());
			}
		}
		parser.close();
	}

	public synchronized void close() {
		if (openCount > 0 && --openCount == 0) {
			db.close();
			db = null;
		}
	}

	SQLiteDatabase getDatabase() {
		return db;
	}

	public List<Entity> getEntityList(String table) {
		List<Entity> list = new ArrayList<Entity>();
		Cursor cursor = db.query(table, null, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			list.add(new Entity(table, cursor));
		}
		cursor.close();
		return list;
	}

	public void emptyTable(String table) {
		db.delete(table, null, null);
	}
}
