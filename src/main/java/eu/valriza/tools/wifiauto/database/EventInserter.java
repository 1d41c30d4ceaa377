/*
 * Compiles an insert into the ev table once per database handle, with placeholders for ta_id,
 * ev_dti and ev_mode in that order.
 */
package eu.valriza.tools.wifiauto.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class EventInserter {
	private SQLiteDatabase database = null;
	private SQLiteStatement insertStatement = null;

 	public EventInserter(SQLiteDatabase database) {
		this.database = database;
		insertStatement = this.database.compileStatement("insert into ev(ta_id,ev_dti,ev_mode) values " +
											"(?, ?, ?)");
	}

}
