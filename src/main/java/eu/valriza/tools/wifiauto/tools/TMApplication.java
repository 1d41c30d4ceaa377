/*
 * Application object that holds the single TaskDao and a map of ActivityAsyncTask lists keyed by
 * activity class. getDatabase returns null until initDatabase has been called. The notify methods
 * look up the tasks listed for the given activity's class and attach them to that activity on
 * pause or resume, or attach null on destroy.
 */
package eu.valriza.tools.wifiauto.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.valriza.tools.wifiauto.database.SqliteTaskDao;
import eu.valriza.tools.wifiauto.database.TaskDao;

/** Globalne zasoby aplikacji */
public class TMApplication extends MultiDexApplication {
    /**
     * Keyed by getCanonicalName, so all instances of one activity class share one list.
     */
    private Map<String, List<ActivityAsyncTask<?,?,?>>> activityListeners=new HashMap<String, List<ActivityAsyncTask<?,?,?>>>();

    private TaskDao database;

    @Override
    public void onCreate() {
        super.onCreate();

    }

    public void initDatabase(Context context, Handler handler) {
        database=new SqliteTaskDao(context, handler);
    }

    public TaskDao getDatabase() {
        return database;
    }

    public void notifyActivityPause(Activity activity) {
        List<ActivityAsyncTask<?,?,?>> tasks=activityListeners.get(activity.getClass().getCanonicalName());
        if(tasks!=null) {
            for (ActivityAsyncTask task : tasks) {
                task.attachActivity(activity);
            }
        }
    }

    public void notifyActivityResume(Activity activity, Handler handler) {
        List<ActivityAsyncTask<?,?,?>> tasks=activityListeners.get(activity.getClass().getCanonicalName());
        if(tasks!=null) {
            for (ActivityAsyncTask task : tasks) {
                task.attachActivityWithHandler(activity, handler);
            }
        }
    }

    /**
     * Attaches a null activity and a null handler to every task listed for this activity's class.
     */
    public void notifyActivityDestroy(Activity activity) {
        List<ActivityAsyncTask<?,?,?>> tasks=activityListeners.get(activity.getClass().getCanonicalName());
        if(tasks!=null) {
            for (ActivityAsyncTask task : tasks) {
                task.attachActivityWithHandler(null, null);
            }
        }
    }

    /**
     * Detaches the activity's tasks and closes it.
     */
    public void exitApplication(Activity activity) {
        notifyActivityDestroy(activity);
        activity.finish();
    }
}
