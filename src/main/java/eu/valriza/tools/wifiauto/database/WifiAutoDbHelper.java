/*
 * Opens the wifiautodb database at schema version 2. It creates or migrates the ta and ev tables
 * and turns on foreign keys for writable handles. After creation, and on any later open that finds
 * ta empty, it seeds ta in an AsyncTask from the db_array_tasks resource table while a progress
 * dialog shows. It then posts message 102 to the caller's handler. The static populateTask stops a
 * second seed from starting while one is still running.
 */
package eu.valriza.tools.wifiauto.database;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import eu.valriza.tools.wifiauto.R;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.LocaleManager;
import eu.valriza.tools.wifiauto.tools.ResourceArrays;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

public class WifiAutoDbHelper extends SQLiteOpenHelper {
	private Context context = null;
	private Handler handler = null;
	private static PopulateTasksTask populateTask = null;

	WifiAutoDbHelper(Context context, Handler handler) {
		// onUpgrade compares oldVersion and newVersion against this version number.
		super(context, "wifiautodb", null, 2);
		this.context = context;
		this.handler = handler;
	}

	private void postMessage(int what, int arg1) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = 0;
		handler.sendMessage(msg);
	}

	/**
	 * Each call replaces the static reference, so onOpen sees only the latest seed. A failure to
	 * start is swallowed.
	 */
	private void startPopulate(Context context, SQLiteDatabase db) {
		try {
			populateTask = new PopulateTasksTask(context, db);
			populateTask.execute();
		} catch (Exception e) {
		}
	}

	public class PopulateTasksTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog = null;
		private Context context = null;
		private SQLiteDatabase db = null;
		private String[][] taskLabels = null;

		public PopulateTasksTask(Context context, SQLiteDatabase db) {
			this.context = context;
			this.db = db;
		}

		/**
		 * Searches the label table for the task code. It returns an empty string when the code is
		 * absent, which gives the task the name "task_".
		 */
		private String lookupLabel(int pos) {
			String posString = AppUtils.intToString(pos);
			String value = "";
			for (int i = 0; i < taskLabels.length; i++) {
				if (posString.equals(taskLabels[i][0])) {
					value = taskLabels[i][1];
					break;
				}
			}
			return value;
		}

		@Override
		protected void onPreExecute() {
			try {
				// Runs on the main thread before the background work. In each resource row, column
				// 0 is the task code and column 3 is a string resource for its label.
				int[][] tasksArray = ResourceArrays.loadResourceTable(context, R.array.db_array_tasks, 0);
				taskLabels = new String[tasksArray.length][4];
				for (int i = 0; i < tasksArray.length; i++) {
					String label = context.getResources().getString(tasksArray[i][3]);
					taskLabels[i][0] = AppUtils.intToString(tasksArray[i][0]);
					taskLabels[i][1] = label;
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Please wait");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} catch (Exception e) {
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				publishProgress(0);
				TaskSqlStore taskStore = new TaskSqlStore(db);
				int[][] tasksArray = ResourceArrays.loadResourceTable(context, R.array.db_array_tasks, 0);
				LocaleManager.resolveLanguage(context, "1");
				long idt = 1;
				// One transaction around all the inserts commits them together, or none of them.
				db.beginTransaction();
				try {
					for (int i = 0; i < tasksArray.length; i++) {
						// In each row, column 0 becomes the type and column 1 the mode, and a 1 in
						// column 2 sets active. The counter goes into lastTime, which insert does
						// not store.
						boolean active = tasksArray[i][2] == 1;
						taskStore.insert(new Task(0L, "task_" + lookupLabel(tasksArray[i][0]), TimeUtils.getNowMillis(), tasksArray[i][0], tasksArray[i][1],
												  0L, active, 0L, 0, idt));
						idt++;
					}
					// If any insert throws, for example on a repeated label and so a repeated
					// name, this line is skipped and endTransaction rolls every insert back. The
					// outer catch then swallows the error, and message 102 is never sent.
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				publishProgress(100);
				postMessage(102, 1);
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			try {
				// Clamps the value to 0 to 100, so 150 shows as 100%.
				int progressInt = progress[0];
				if (progressInt < 0)
					progressInt = 0;
				if (progressInt > 100)
					progressInt = 100;
				String message = context.getResources().getString(R.string.d_create_db) + " "
								+ AppUtils.intToString(progressInt) + "%...";
				progressDialog.setMessage(message);
				progressDialog.setProgress(progressInt);
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (this.isCancelled()) {
				}
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("NewApi")
	public static void setForeignKeys(SQLiteDatabase db, boolean value) {
		String command = "";
		if (value) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				db.setForeignKeyConstraintsEnabled(true);
			} else {
				command = "PRAGMA foreign_keys=ON;";
				db.execSQL(command);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				db.setForeignKeyConstraintsEnabled(false);
			} else {
				command = "PRAGMA foreign_keys=OFF;";
				db.execSQL(command);
			}
		}
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this before onCreate, onUpgrade and onOpen. Read-only handles are
		// left unchanged.
		if (!db.isReadOnly()) {
			setForeignKeys(db, true);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			TaskTable.createTable(db);
			EventTable.createTable(db);
			// Seeding runs in the background on this same handle, so onCreate returns before ta
			// holds any rows.
			startPopulate(context, db);
		} catch (Exception e) {
		}
	}

	/**
	 * An empty ta means that seeding failed or never finished, so it runs again unless it is
	 * still running.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// On the first open, onOpen follows onCreate before its seed has inserted anything. The
		// status check is what stops a second seed from starting then.
		if ((populateTask == null || populateTask.getStatus() == AsyncTask.Status.FINISHED)
				&& DatabaseUtils.queryNumEntries(db, "ta") == 0) {
			startPopulate(context, db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only upgrades that end at version 2 are handled, and their errors are swallowed.
		if (oldVersion < 2) {
			if (newVersion == 2) {
				try {
					TaskTable.upgradeTable(db, oldVersion, newVersion);
					EventTable.upgradeTable(db, oldVersion, newVersion);
				} catch (Exception e) {
				}
			}
		}
	}

}
