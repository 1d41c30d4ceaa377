/*
 * Base class of the Robolectric tests. resetServiceState clears the service's static fields before
 * each test. launch builds MainActivity, plays Android's part by running the service start the app
 * requested, and waits until the service runs and tasks exist. The helpers act on the UI and then
 * idle the main looper so that posted work finishes before any assertion. activity and the
 * controllers stay null until launch, so the helpers that use them need launch first; close tears
 * down the service before the activity.
 */
package eu.valriza.tools.wifiauto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.services.ServiceMainApplication;
import eu.valriza.tools.wifiauto.tools.TMApplication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Opens the app as Android does on the Robolectric host: the launcher activity, then the service
 * that the app asks for with startForegroundService, which Robolectric only records.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    /**
     * Created on the first requested start and reused for later ones, so repeated starts reach one
     * instance through onStartCommand only.
     */
    protected ServiceController<ServiceMainApplication> serviceController;

    @Before
    public void resetServiceState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The service keeps its state in static fields, which outlive a test in Robolectric.
        setStatic("running", false);
        setStatic("initialized", false);
        setStatic("manualOverride", false);
        setStatic("serviceEnabled", false);
        setStatic("identifier", "");
        // Fields are written by name, so a renamed field fails every test with
        // NoSuchFieldException.
        setStatic("mainWifiState", 10);
        setStatic("mainMobileState", 10);
    }

    @After
    public void close() {
        if (serviceController != null)
            serviceController.destroy();
        if (activityController != null && !activity.isDestroyed())
            activityController.pause().stop().destroy();
        // Runs whatever the teardown posted to the main looper.
        idle();
    }

    protected static void setStatic(String name, Object value) throws Exception {
        Field field = ServiceMainApplication.class.getDeclaredField(name);
        field.setAccessible(true);
        // setAccessible allows a private field to be written, and the null target works because
        // the field is static.
        field.set(null, value);
    }

    protected MainActivity launch() {
        // setup takes the activity through create, start, postCreate, resume and visible.
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        runRequestedService();
        // Both the running flag and a non-empty query are awaited, because the tasks appear only
        // after background work.
        waitFor(() -> ServiceMainApplication.isRunning() && !database().query(new String[]{"04", "1"}).isEmpty());
        return activity;
    }

    /** Android's part: runs the service start that the app requested. */
    protected void runRequestedService() {
        // Robolectric queues the services the app started. Each call takes the next entry, and
        // null means the queue is empty.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null) {
            // Starts aimed at other components are taken off the queue but not run.
            if (intent.getComponent().getClassName().equals(ServiceMainApplication.class.getName())) {
                if (serviceController == null)
                    serviceController = Robolectric.buildService(ServiceMainApplication.class, intent).create();
                // create runs only once per test; each start then delivers onStartCommand with
                // flags 0 and start id 1.
                serviceController.withIntent(intent).startCommand(0, 1);
            }
            intent = shadowOf(app).getNextStartedService();
        }
        // Runs the work that onStartCommand posted to the main looper.
        idle();
    }

    protected static void idle() {
        // Runs every main-looper task that is due now, without advancing the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 8 s of background work. */
    protected static void waitFor(BooleanSupplier condition) {
        // 160 rounds of 50 ms add up to 8 s. The condition is checked before each round, so one
        // that already holds returns at once.
        for (int i = 0; i < 160 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks the condition once more after the last round, so a timeout fails with this
        // message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected eu.valriza.tools.wifiauto.database.TaskDao database() {
        // The cast requires the test application to be a TMApplication.
        return ((TMApplication) app).getDatabase();
    }

    protected Task taskOfType(int type) {
        List<Task> tasks = database().query(new String[]{"03", Integer.toString(type)});
        // Throws IndexOutOfBoundsException when no task of that type exists.
        return tasks.get(0);
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        // performClick calls the click listener directly, without any touch events.
        view.performClick();
        idle();
    }

    protected void navigate(int menuId) {
        android.support.design.widget.NavigationView navigation = activity.findViewById(R.id.am_nav_view);
        navigation.getMenu().performIdentifierAction(menuId, 0);
        idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Android's part for links: a browser, a store and a mail app for http(s), market and mailto. */
    protected void installViewer() {
        // Resolving these implicit intents needs a matching activity, so one registered component
        // takes the VIEW schemes and the SENDTO scheme alike.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, mail);
    }

    protected Fragment screen() {
        // Returns null when no fragment carries this tag.
        return activity.getFragmentManager().findFragmentByTag("fragment_const");
    }

    /** The last broadcast the app sent with the action of its package and this suffix, or null. */
    protected Intent lastSent(String suffix) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the end, so the newest matching broadcast wins. The expected action is the
        // package name followed by the suffix.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i).getAction().equals(app.getPackageName() + suffix))
                return sent.get(i);
        return null;
    }

    /** The address of the next activity that the app started, or null. */
    protected String nextOpened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An intent without data yields the string "null", which differs from a null result
        // meaning that nothing more was started.
        return intent == null ? null : String.valueOf(intent.getData());
    }

    protected void setNetworks(NetworkInfo.State wifi, NetworkInfo.State mobile) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // Both entries are marked available, so only the given state separates connected from
        // disconnected.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
    }
}
