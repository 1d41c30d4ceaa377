/*
 * Thin wrappers over the TaskDao held by TMApplication, so initDatabase must have run first.
 * Lookups and queries return null when the DAO is missing or throws, and deletion reports failure
 * as a message string. hasActiveRecord combines a type query with a scan of isActive.
 */
package eu.valriza.tools.wifiauto.tools;

import android.database.sqlite.SQLiteException;

import java.util.List;

import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.database.TaskDao;

public class RecordQueries {
    public static Task findRecordById(TMApplication application, long recordId) {
        Task record=null;

        try {
            TaskDao database=application.getDatabase();
            record=database.findById(recordId);
        }
        catch(Exception e) {
        }

        return record;
    }

    public static Task findRecordByKey(TMApplication application, String key) {
        Task record=null;

        try {
            TaskDao database=application.getDatabase();
            record=database.findByName(key);
        }
        catch(Exception e) {
        }

        return record;
    }

    /**
     * Returns the empty string on success or for a null record, and otherwise the exception
     * message, which may itself be null.
     */
    public static String deleteRecord(TMApplication application, Task record) {
        String error="";

        if(record!=null) {
            try {
                TaskDao taskDao=application.getDatabase();
                taskDao.delete(record);
            }
            catch (SQLiteException e2) {
                error=e2.getMessage();
            } catch (Exception e3) {
                error=e3.getMessage();
            }
        }

        return error;
    }

    public static List<Task> getAllRecords(TMApplication application) {
        List<Task> records=null;

        try {
            TaskDao database=application.getDatabase();
            // The query argument array holds a selector code string, followed in the typed queries
            // by the number as text.
            records=database.query(new String[]{"05"});
        }
        catch(Exception e) {
        }

        return records;
    }

    /**
     * Unlike the other queries, this one has no catch, so DAO exceptions reach the caller;
     * hasActiveRecord catches them.
     */
    public static List<Task> getRecordsByType(TMApplication application, int type) {
        List<Task> records=null;

        TaskDao database=application.getDatabase();
        records=database.query(new String[]{"03", AppUtils.intToString(type)});

        return records;
    }

    public static List<Task> getRecordsByCategory(TMApplication application, int category) {
        List<Task> records=null;

        try {
            TaskDao database=application.getDatabase();
            records=database.query(new String[]{"04", AppUtils.intToString(category)});
        }
        catch(Exception e) {
        }

        return records;
    }

    /**
     * True when at least one record of the type is active, stopping at the first match. A null or
     * empty list, or any exception, gives false.
     */
    public static boolean hasActiveRecord(TMApplication application, int type) {
        boolean ret=false;

        try {
            List<Task> records = getRecordsByType(application, type);

            if(records!=null) {
                if (records.size() > 0) {
                    for (int i = 0; i < records.size(); i++) {
                        Task record = records.get(i);

                        if (record.isActive()) {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        catch(Exception e) {
        }

        return ret;
    }
}
