/*
 * Reads and writes ta rows as Task objects. Every lookup goes through queryTasks, which builds one
 * SELECT from a code array holding an ordering code, a filter code and a filter value. findById,
 * findByName and query turn their inputs into that array. insert reuses one precompiled statement,
 * while update and delete work by _id.
 */
package eu.valriza.tools.wifiauto.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import eu.valriza.tools.wifiauto.tools.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskSqlStore {
	private SQLiteDatabase database = null;
	private SQLiteStatement insertStatement = null;

	public TaskSqlStore(SQLiteDatabase database) {
		this.database = database;
		// This column order fixes bind positions 1 to 8 in insert. Compiling fails unless ta
		// already has ta_wd, so the schema must be at version 2 before this runs.
		insertStatement = this.database.compileStatement("insert into ta(ta_name,ta_dti,ta_type,"
											+ "ta_mode,ta_data,ta_active,ta_last_execute,ta_wd) values " +
											"(?, ?, ?, ?, ?, ?, ?, ?)");
	}

	/**
	 * args[0] picks the order and args[1] the filter, and args[2] is the value for filters 01 to
	 * 04. Unknown codes add nothing, so {"99","99"} returns all rows unsorted. args needs at least
	 * two entries, and three for filters 01 to 04.
	 */
	private List<Task> queryTasks(String[] args) {
		List<Task> finalResult = new ArrayList<Task>();
		String[] selectionArgs = null;
		String prefix = "ta";
		String[] baseColumns = { "_id", "ta_name", "ta_dti", "ta_type", "ta_mode", "ta_data", "ta_active", "ta_last_execute", "ta_wd" };
		Cursor cursor = null;
		int index = 0;
		String SELECT_BASE = "";

		SELECT_BASE = "select " + prefix + "." + baseColumns[0];
		for (int i = 1; i < baseColumns.length; i++) {
			SELECT_BASE += ", " + prefix + "." + baseColumns[i];
		}
		// The _id test is always true, which lets every filter below start with " and ".
		SELECT_BASE += " from ta as " + prefix + " where " + prefix + "." + baseColumns[0] + " is not null";

		if (args[1].equals("01")) {
			selectionArgs = new String[1];
			selectionArgs[0] = args[2];
			index = 0;
			// For example, findById(7) builds "select ta._id, …, ta.ta_wd from ta as ta where
			// ta._id is not null and ta._id = ? order by ta._id ASC", with the id as text bound to
			// the placeholder.
			SELECT_BASE = SELECT_BASE + " and " + prefix + "." + baseColumns[index] + " = ?";
		}

		if (args[1].equals("02")) {
			selectionArgs = new String[1];
			selectionArgs[0] = args[2];
			index = 1;
			SELECT_BASE = SELECT_BASE + " and " + prefix + "." + baseColumns[index] + " = ?";
		}

		// Filter 03 matches ta_type and filter 04 matches ta_mode, each against the bound value.
		if (args[1].equals("03")) {
			selectionArgs = new String[1];
			selectionArgs[0] = args[2];
			index = 3;
			SELECT_BASE = SELECT_BASE + " and " + prefix + "." + baseColumns[index] + " = ?";
		}

		if (args[1].equals("04")) {
			selectionArgs = new String[1];
			selectionArgs[0] = args[2];
			index = 4;
			SELECT_BASE = SELECT_BASE + " and " + prefix + "." + baseColumns[index] + " = ?";
		}

		if (args[1].equals("05")) {
			index = 3;
			// Filter 05 takes no value and keeps types 5 to 10, so selectionArgs stays null.
			SELECT_BASE = SELECT_BASE + " and " + prefix + "." + baseColumns[index] + " in (5,6,7,8,9,10)";
		}

		// Order 00 sorts by _id, 01 and 02 by name ascending and descending, and 03 and 04 by
		// ta_dti ascending and descending.
		if (args[0].equals("00")) {
			index = 0;
			SELECT_BASE = SELECT_BASE + " order by " + prefix + "." + baseColumns[index] + " ASC";
		}

		if (args[0].equals("01")) {
			index = 1;
			SELECT_BASE = SELECT_BASE + " order by " + prefix + "." + baseColumns[index] + " ASC";
		}

		if (args[0].equals("02")) {
			index = 1;
			SELECT_BASE = SELECT_BASE + " order by " + prefix + "." + baseColumns[index] + " DESC";
		}

		if (args[0].equals("03")) {
			index = 2;
			SELECT_BASE = SELECT_BASE + " order by " + prefix + "." + baseColumns[index] + " ASC";
		}

		if (args[0].equals("04")) {
			index = 2;
			SELECT_BASE = SELECT_BASE + " order by " + prefix + "." + baseColumns[index] + " DESC";
		}

		cursor = database.rawQuery(SELECT_BASE, selectionArgs);

		if (cursor.moveToFirst()) {
			do {
				// Cursor positions follow baseColumns. lastTime is not selected, so it stays 0.
				Task task = new Task();
				task.setId(cursor.getLong(0));
				task.setName(cursor.getString(1));
				task.setDti(cursor.getLong(2));
				task.setType(cursor.getInt(3));
				task.setMode(cursor.getInt(4));
				task.setData(cursor.getLong(5));
				task.setActive((cursor.getInt(6) == 1));
				task.setLastExecute(cursor.getLong(7));
				task.setWd(cursor.getInt(8));
				finalResult.add(task);
			} while (cursor.moveToNext());
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return finalResult;
	}

	public long insert(Task task) {
		// clearBindings drops the values left on the shared statement by the previous call.
		// ta_name is UNIQUE, so a repeated name makes the insert fail.
		insertStatement.clearBindings();
		SqliteTaskDao.bindValue(insertStatement, 1, task.getName());
		SqliteTaskDao.bindValue(insertStatement, 2, task.getDti());
		SqliteTaskDao.bindValue(insertStatement, 3, task.getType());
		SqliteTaskDao.bindValue(insertStatement, 4, task.getMode());
		SqliteTaskDao.bindValue(insertStatement, 5, task.getData());
		SqliteTaskDao.bindValue(insertStatement, 6, task.isActive());
		SqliteTaskDao.bindValue(insertStatement, 7, task.getLastExecute());
		SqliteTaskDao.bindValue(insertStatement, 8, task.getWd());
		// Returns the rowid that SQLite assigns to _id.
		return insertStatement.executeInsert();
	}

	public Task findById(long idt) {
		Task result = null;
		List<Task> tempResult = queryTasks(new String[] { "00", "01", AppUtils.longToString(idt) });
		// Any result other than exactly one row gives null.
		if (tempResult.size() == 1) {
			result = tempResult.get(0);
		}
		return result;
	}

	public Task findByName(String name) {
		Task result = null;
		List<Task> tempResult = queryTasks(new String[] { "00", "02", name });
		if (tempResult.size() == 1) {
			result = tempResult.get(0);
		}
		return result;
	}

	public List<Task> query(String[] args) {
		List<Task> tempResult = null;
		// args[0] is filter code 03, 04 or 05 and args[1] is its value. Any other code returns
		// null, not an empty list.
		if (args[0].equals("03")) {
			tempResult = queryTasks(new String[] { "00", "03", args[1] });
		}
		if (args[0].equals("04")) {
			tempResult = queryTasks(new String[] { "00", "04", args[1] });
		}
		if (args[0].equals("05")) {
			tempResult = queryTasks(new String[] { "00", "05" });
		}
		return tempResult;
	}

	public void update(Task task) {
		ContentValues cv = new ContentValues();
		cv.put("ta_name", task.getName()); // 1
		cv.put("ta_dti", task.getDti()); // 2
		cv.put("ta_type", task.getType()); // 3
		cv.put("ta_mode", task.getMode()); // 4
		cv.put("ta_data", task.getData()); // 5
		cv.put("ta_active", task.isActive()); // 6
		cv.put("ta_last_execute", task.getLastExecute()); // 7
		cv.put("ta_wd", task.getWd()); // 8
		// All eight data columns are rewritten from the task. An id that matches no row changes
		// nothing.
		database.update("ta", cv, "_id = ?", new String[] { String.valueOf(task.getId()) });
	}

	public void delete(Task task) {
		// Ids of 0 or below, as on unsaved tasks, are ignored.
		if (task.getId() > 0) {
			database.delete("ta", "_id = ?", new String[] { String.valueOf(task.getId()) });
		}
	}

}
