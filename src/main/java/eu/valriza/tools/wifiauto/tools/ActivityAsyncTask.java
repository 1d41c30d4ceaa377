/*
 * A background task that keeps a reference to its current Activity and optional Handler, so the
 * host can re-attach them, for example after a configuration change. Subclasses react through the
 * three empty hooks.
 */
package eu.valriza.tools.wifiauto.tools;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

public abstract class ActivityAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    protected Activity activity;
    protected Handler handler;

    /**
     * A null activity clears the reference silently, without calling any hook.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        if (this.activity != null) {
            onActivityAttached(activity);
        }
    }

    /**
     * Unlike attachActivity, a null activity here triggers onActivityMissing, and the handler is
     * stored either way.
     */
    public void attachActivityWithHandler(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        if (this.activity == null) {
            onActivityMissing();
        } else {
            onActivityAttachedWithHandler(activity, handler);
        }
    }

    protected void onActivityAttachedWithHandler(Activity activity, Handler handler) {
    }

    protected void onActivityAttached(Activity activity) {
    }

    protected void onActivityMissing() {
    }

}
