/*
 * Creates the ev table, whose rows point at ta rows, and adds an index on that link. The upgrade
 * step changes nothing.
 */
package eu.valriza.tools.wifiauto.database;

import android.database.sqlite.SQLiteDatabase;

public class EventTable {

	public static void createTable(SQLiteDatabase db) {
		try {
			StringBuilder table_ev = new StringBuilder();
			table_ev.append("CREATE TABLE IF NOT EXISTS ev (");
			table_ev.append("_id INTEGER PRIMARY KEY, ");
			table_ev.append("ta_id INTEGER NOT NULL,");
			table_ev.append("ev_dti DATETIME NOT NULL,");
			table_ev.append("ev_mode INTEGER NOT NULL,");
			// The link is enforced only while foreign keys are on, as the helper's onConfigure
			// sets them for writable handles.
			table_ev.append("FOREIGN KEY(ta_id) REFERENCES ta(_id) ");
			table_ev.append(");");

			db.execSQL(table_ev.toString());

			StringBuilder index_ev__ta_id = new StringBuilder();
			// There is no IF NOT EXISTS here, so running this a second time fails at this point.
			// The empty catch below swallows that failure and any other.
			index_ev__ta_id.append("CREATE INDEX idx_ev__ta_id ON ev (ta_id ASC)");

			db.execSQL(index_ev__ta_id.toString());
		} catch (Exception e) {
		}
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
