/*
 * Creates the ta table and migrates it. The create statement already includes ta_wd, so new
 * databases never need the upgrade step.
 */
package eu.valriza.tools.wifiauto.database;

import android.database.sqlite.SQLiteDatabase;

public class TaskTable {

	public static void createTable(SQLiteDatabase db) {
		try {
			StringBuilder table_ta = new StringBuilder();
			table_ta.append("CREATE TABLE IF NOT EXISTS ta (");
			table_ta.append("_id INTEGER PRIMARY KEY, ");
			// Because names are unique, findByName can expect at most one row.
			table_ta.append("ta_name TEXT UNIQUE NOT NULL,");
			table_ta.append("ta_dti DATETIME NOT NULL,");
			table_ta.append("ta_type INTEGER NOT NULL,");
			table_ta.append("ta_mode INTEGER NOT NULL,");
			table_ta.append("ta_data INTEGER NOT NULL,");
			table_ta.append("ta_active BOOLEAN NOT NULL,");
			table_ta.append("ta_last_execute INTEGER NOT NULL,");
			table_ta.append("ta_wd INTEGER NOT NULL");
			table_ta.append(");");

			db.execSQL(table_ta.toString());
		} catch (Exception e) {
		}
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		StringBuilder table_ta = new StringBuilder();
		// Databases from version 1 lack ta_wd, and the default of 0 lets their existing rows meet
		// NOT NULL. Errors here are not caught here and pass up to onUpgrade's catch.
		if (oldVersion <= 1) {
			table_ta.append("ALTER TABLE ta");
			table_ta.append(" ADD COLUMN ");
			table_ta.append("ta_wd INTEGER NOT NULL DEFAULT 0");
			db.execSQL(table_ta.toString());
		}
	}

}
