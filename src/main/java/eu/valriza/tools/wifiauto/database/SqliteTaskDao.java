/*
 * Implements TaskDao over SQLite. The constructor opens the writable database through the helper,
 * which may create, upgrade or seed it, and hands that one handle to a task store and an event
 * inserter. Task calls pass straight to the store. The static bindValue maps Java values onto
 * statement parameters for both of them.
 */
package eu.valriza.tools.wifiauto.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.os.Handler;

import java.util.List;

public class SqliteTaskDao implements TaskDao {
	private SQLiteDatabase database = null;
	private TaskSqlStore taskStore = null;
	private EventInserter eventInserter = null;
	private Context context = null;

	public SqliteTaskDao(Context context, Handler handler) {
		try {
			this.context = context;
			WifiAutoDbHelper dbHelper = new WifiAutoDbHelper(this.context, handler);
			// Opening the database runs the helper's configure, create or upgrade, and open
			// callbacks. Any failure here is swallowed and leaves the later fields null.
			database = dbHelper.getWritableDatabase();
			database.execSQL("PRAGMA case_sensitive_like=OFF");
			taskStore = new TaskSqlStore(database);
			eventInserter = new EventInserter(database);
		} catch (Exception e) {
		}
	}
	
	public static void bindValue(SQLiteProgram statement, int pos, Object value) {
		bindValue(statement, pos, value, false);
	}	

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void bindValue(SQLiteProgram statement, int pos, Object value, boolean fromBaseToDb) {
		if (value == null) {
			statement.bindNull(pos);
		} else if ((value instanceof java.lang.Double)
				|| (value instanceof java.lang.Float)) {
			statement.bindDouble(pos, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			// With fromBaseToDb set, a value of -1 is stored as NULL instead of -1.
			if ((fromBaseToDb) && ((Long) value == -1))
				statement.bindNull(pos);
			else
				statement.bindLong(pos, ((Number) value).longValue());
		} else if (value instanceof java.lang.Boolean) {
			Boolean bool = (Boolean) value;
			statement.bindLong(pos, bool ? 1 : 0);
		} else if (value instanceof byte[]) {
			statement.bindBlob(pos, (byte[]) value);
		} else {
			String toSave = value.toString();
			statement.bindString(pos, toSave);
		}
	}	
	
	@Override
	public long save(Task task) {
		// An id of 0 marks an unsaved task. After an insert the new row id is returned but not set
		// on the task. An update returns 0.
		long newId = 0L;
		if (task.getId() == 0) {
			newId = taskStore.insert(task);
		} else {
			taskStore.update(task);
		}
		return newId;
	}

	@Override
	public Task findById(long taskId) {
		return taskStore.findById(taskId);
	}

	@Override
	public Task findByName(String taskName) {
		return taskStore.findByName(taskName);
	}

	@Override
	public List<Task> query(String[] args) {
		return taskStore.query(args);
	}

	@Override
	public void delete(Task task) {
		taskStore.delete(task);
	}
	
}
