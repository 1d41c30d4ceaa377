/*
 * Runs the app's one activity, which shows one fragment at a time in a drawer layout, chosen by a
 * numeric screen code kept in screenType and saved to preferences across pauses and configuration
 * changes. Fragments and other components report back through the Handler built on MessageHandler,
 * which turns message codes into screen changes, delete prompts, license dialogs or finishing. The
 * activity talks to the background service by broadcasting controlIntent and listens on
 * statusReceiver, and both exist only between onResume and onPause. onResume also starts ads,
 * reminders, a one-second clock thread and license verification, and finishes the activity when
 * verification cannot start. showConfirmDialog and handleAction use the same action codes 3, 50
 * and 9.
 */
package eu.valriza.tools.wifiauto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.services.ServiceLauncher;
import eu.valriza.tools.wifiauto.services.ServiceMainApplication;
import eu.valriza.tools.wifiauto.tools.ActionDialogFragment;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.LocaleManager;
import eu.valriza.tools.wifiauto.tools.NetworkLicenseChecker;
import eu.valriza.tools.wifiauto.tools.RecordQueries;
import eu.valriza.tools.wifiauto.tools.TMApplication;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Preferences created in onCreate; nulled in onDestroy, after which screen-state saves and the
     * onResume flag write fail inside their catch blocks.
     */
    public Prefs settings = null;
    /**
     * Looked up in startClock on each layout rebuild, then handed to adManager.attachView in
     * onResume and onConfigurationChanged, so startClock must run before those calls.
     */
    public LinearLayout adContainer = null;
    /**
     * Built in onResume from the package name plus the send suffix; until then it is null, and
     * sendModeBroadcast drops every request.
     */
    Intent controlIntent;
    private AdManager adManager = null;
    private ServiceLauncher statusController = null;
    private boolean serviceActive = false;
    /**
     * Start at 10 and are overwritten in onResume from ServiceMainApplication, but only while that
     * service reports it is running.
     */
    private int mainWifiState = 10;
    private int mainMobileState = 10;
    /**
     * The single tag given to every fragment placed by showFragment, so removeFragment can find
     * whichever screen is current and take it out.
     */
    String fragmentTag = "fragment_const";
    /**
     * Tells onResume whether the layout is already built: onCreate sets it true so the first
     * onResume only restarts the clock, and onRestart clears it so a return from the background
     * rebuilds the layout.
     */
    private boolean restarting = false;
    private TextView clockView;
    private NetworkLicenseChecker licenseChecker = null;
    /**
     * Time of the last back press that showed the exit hint; a second press within 1000 ms of it
     * exits.
     */
    private long lastBackPressTime;
    /**
     * Read by the clock thread on every tick; true only between onResume and onPause, so the clock
     * text is not updated while paused.
     */
    private boolean resumed = false;
    private Dialog dialog = null;
    /**
     * Replaced by each showDialogDelayed call; only the newest runnable is kept here, but every
     * posted one still runs.
     */
    private Runnable dialogTask = null;
    private Runnable clockTask = null;
    /**
     * Replaced in startClock by a thread that runs the new ClockTask, so this first value is never
     * started.
     */
    Thread clockThread = new Thread(clockTask);
    /**
     * Current screen code: 1 main, 10 task list, 11 task details, 20 info, 21 other apps, 22
     * settings; any code with no case below keeps the previous fragment.
     */
    private int screenType = 0;
    /**
     * Built while the activity object is constructed, on the main thread, so messages sent to it
     * from fragments, the application, ServiceLauncher or the license checker run their callbacks
     * there.
     */
    Handler handler = new Handler(new MessageHandler());
    /**
     * Created in onCreate and used by showDialogDelayed; null before onCreate and after onDestroy.
     */
    public Handler uiHandler;
    public TMApplication app;

    /**
     * Maps message.what to an action: 100 relocalizes, 101 and 102 open info and task list, 1
     * refreshes ads, 10 and 13 open task details, 11 and 15 notify the service, 12 asks to delete
     * a task, 500 handles license results, 600 finishes.
     */
    class MessageHandler implements Handler.Callback
    {
        @Override public boolean handleMessage (Message message)
        {
            int mode = message.what;
            int operation = message.arg1;
            if (mode == 100)
                refreshLocale(1);
            if (mode == 102)
                showFragment(10, null, true, false, 0, null);
            if (mode == 101)
                showFragment(20, null, true, false, 0, null);
            if (mode == 1)
                refreshAdIfDue();
            if (mode == 10)
                showFragment(11, message.obj, false, true, 0, null);
            if (mode == 11)
            {
                showFragment(10, null, false, true, 0, null);
                // After details close, mode 5 is broadcast to the service, the same as message 15
                // does on its own.
                sendModeBroadcast(5, false, false);
            }
            if (mode == 12)
            {
                Task task = (Task) message.obj;
                if (task != null)
                {
                    // The task is read again by id, so the check below uses the stored record
                    // rather than the copy in the message; if it no longer exists nothing is
                    // shown.
                    task = RecordQueries.findRecordById(app, task.getId());
                    if (task != null)
                        if (task.getType() != 1 && task.getType() != 2)
                            showConfirmDialog(3, message.obj);
                        else
                            AppUtils.showInfoDialog(MainActivity.this, getResources().getString(R.string.d_warning), getResources().getString(R.string.d_you_can_not_delete));
                }
            }
            if (mode == 13)
                showFragment(11, null, false, true, 0, null);
            if (mode == 15)
                sendModeBroadcast(5, false, false);
            if (mode == 500)
            {
                // Operation 0 shows dialog 2 (buy) and operation 1 shows dialog 1 (retry);
                // onCreateDialog builds both through createUnlicensedDialog.
                if (operation == 0)
                    showDialogDelayed(2);
                if (operation == 1)
                    showDialogDelayed(1);
                if (operation == 2)
                    refreshScreen(true);
            }
            if (mode == 600)
                finish();
            // Returning false leaves the message unconsumed, so the Handler's own handleMessage is
            // still called after this callback.
            return false;
        }
    }
    /**
     * Sets screenType, swaps the matching fragment into frame_container, then checks for an ad
     * refresh and the promo reminder. Code 0 becomes 1. A code with no case, for example 5, leaves
     * the fragment null and keeps the current one on screen, but screenType still becomes 5.
     * Exceptions are swallowed, so a failed transaction leaves the old screen.
     */
    private void showFragment(int screen, Object object, boolean shortDelay, boolean noReload, int mode, Object object2)
    {
        Fragment fragment = null;
        try
        {
            screenType = screen;
            if (screenType == 0)
                screenType = 1;
            switch (screenType)
            {
                case 1:
                    // The main screen, the task list and the settings screen receive the activity
                    // handler so they can send the codes MessageHandler understands.
                    fragment = new MainFragment(handler);
                    break;
                case 10:
                    fragment = new TasksListFragment(handler);
                    break;
                case 11:
                    // Id 0 is passed when no task is given, as message 13 does.
                    long taskId = 0;
                    if (object != null)
                        taskId = ((Task) object).getId();
                    fragment = new TaskDetailsFragment(handler, noReload, taskId);
                    break;
                case 20:
                    fragment = new InfoFragment();
                    break;
                case 21:
                    fragment = new OurAppsFragment();
                    break;
                case 22:
                    fragment = new SettingsFragment(handler);
                    break;
            }
            if (fragment != null)
                getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, fragmentTag).commit();
            refreshAdIfDue();
            // shortDelay is passed on to adManager.showPromo; only the info and other-apps screens
            // ask for it.
            checkReminder(shortDelay);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * The mode and flags are written into the one shared controlIntent before each send, so every
     * broadcast carries the latest values and source 1. Codes used here: 3 on resume while the
     * service runs, 4 when the user disables it, 5 after task changes.
     */
    private void sendModeBroadcast(int mode, boolean serviceStarted, boolean wifiStarted)
    {
        try
        {
            if (controlIntent != null)
            {
                controlIntent.putExtra("i_source", 1);
                controlIntent.putExtra("i_mode", mode);
                controlIntent.putExtra("b_service_started", serviceStarted);
                controlIntent.putExtra("b_wifi_started", wifiStarted);
                sendBroadcast(controlIntent);
            }
        }
        catch (Exception e)
        {
        }
    }
    // 0 - no single task of this type, 1 - task inactive, 2 - task active
    private int getTaskState(int type)
    {
        List<Task> tasks = RecordQueries.getRecordsByType(app, type);
        // Zero tasks and two or more tasks of the type both count as state 0.
        if (tasks.size() != 1)
            return 0;
        if (tasks.get(0).isActive())
            return 2;
        else
            return 1;
    }
    /**
     * Returns false only on the main screen, which tells onBackPressed to handle an exit. From
     * task details (11) it returns to the task list; from any other screen it returns to main. It
     * then checks the matching drawer item so the menu follows the screen.
     */
    private boolean navigateBack(int count)
    {
        boolean result = true;
        try
        {
            MenuItem item;
            NavigationView navigationView = (NavigationView) findViewById(R.id.am_nav_view);
            item = navigationView.getMenu().findItem(R.id.nav_tasks);
            if (screenType == 1)
                result = false;
            else
            {
                if (screenType == 11)
                {
                    item = navigationView.getMenu().findItem(R.id.nav_tasks);
                    showFragment(10, null, false, false, 0, null);
                }
                else
                {
                    item = navigationView.getMenu().findItem(R.id.nav_main);
                    showFragment(1, null, false, false, 0, null);
                }
                result = true;
            }
            int id = 0;
            // The loop finds the position of the chosen item among the top-level menu items; if it
            // is not found, id stays 0 and the first item is checked.
            for (int i = 0; i < navigationView.getMenu().size(); i++)
            {
                if (item == navigationView.getMenu().getItem(i))
                {
                    id = i;
                    break;
                }
            }
            navigationView.getMenu().getItem(id).setChecked(true);
            refreshAdIfDue();
        }
        catch (Exception e1)
        {
        }
        return result;
    }
    /**
     * Mode 1 builds the retry dialog, which checks the license online again; any other mode builds
     * the buy dialog, which opens the store page and finishes. The dialog cannot be cancelled, so
     * the user must pick a button, and Close finishes the activity.
     */
    private Dialog createUnlicensedDialog(final int mode)
    {
        dialog = new Dialog(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.l_unlicensed_dialog_title));
        String body = "";
        String button_name = "";
        if (mode == 1)
        {
            body = getResources().getString(R.string.l_unlicensed_dialog_retry_body);
            button_name = getResources().getString(R.string.l_retry_button);
        }
        else
        {
            body = getResources().getString(R.string.l_unlicensed_dialog_body);
            button_name = getResources().getString(R.string.l_buy_button);
        }
        builder.setMessage(body);
        builder.setPositiveButton(button_name, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (mode == 1)
                    licenseChecker.checkLicenseOnline(-1);
                else
                {
                    // Set before leaving so that, if the activity comes back without onRestart,
                    // onResume does not rebuild the layout.
                    restarting = true;
                    String appUrl = AppUtils.getAppPackageName(getApplicationContext(), false);
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + appUrl));
                    startActivity(appStoreIntent);
                    MainActivity.this.finish();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.d_close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                finish();
            }
        });
        // The Dialog created at the top of the method is replaced here by the one from the
        // builder, which is also kept in the dialog field.
        dialog = builder.create();
        dialog.setCancelable(false);
        return dialog;
    }
    /**
     * The language is resolved before setContentView so the inflated views use the chosen locale;
     * the same layout is set in portrait and in landscape.
     */
    private void setupLayout()
    {
        try
        {
            LocaleManager.resolveLanguage(getApplicationContext(), "1");
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setContentView(R.layout.activity_main);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setContentView(R.layout.activity_main);
        }
        catch (Exception e)
        {
        }
    }
    private void setupDrawer()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        // The toggle links the toolbar's menu button to the drawer, and syncState makes its icon
        // match whether the drawer is open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.am_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }
    private void loadScreenState()
    {
        // Paired with saveScreenState; this reads back the code stored under Prefs.fragmentActual
        // into screenType, which refreshScreen then shows.
        screenType = settings.getInt(Prefs.fragmentActual);
    }
    private void saveScreenState()
    {
        settings.putInt(Prefs.fragmentActual, screenType);
    }
    /**
     * Called from onPause, so the fragment is rebuilt from screenType by refreshScreen in the next
     * onResume.
     */
    private void removeFragment()
    {
        try
        {
            FragmentManager fragmentManager = this.getFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null)
                fragmentManager.beginTransaction().remove(fragment).commit();
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Reloads when the ad is not loaded or was loaded over 1500 ms ago, the last request was over
     * 1000 ms ago, and a network is present. Example: loaded 2000 ms ago and last requested 1200
     * ms ago reloads; requested 800 ms ago waits. The request time is recorded at once, so calls
     * in quick succession from showFragment and the receiver do not pile up reloads.
     */
    private void refreshAdIfDue()
    {
        try
        {
            if (adManager != null)
            {
                boolean netAvailable = AppUtils.isNetworkAvailable(getApplicationContext());
                boolean showAlways = !adManager.isLoaded() || TimeUtils.getNowMillis() - adManager.getLoadTime() > 1500L;
                boolean canReload = TimeUtils.getNowMillis() - adManager.getRequestTime() > 1000L;
                if (showAlways && canReload && netAvailable)
                {
                    adManager.reload();
                    adManager.setRequestTime(TimeUtils.getNowMillis());
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Acts on a confirmed choice using the codes showConfirmDialog uses; latitude and longitude
     * are not read.
     */
    public void handleAction(int action, long dbId, double latitude, double longitude)
    {
        try
        {
            switch (action)
            {
                case 3:
                    // For action 3, dbId is read as the task id.
                    Task task = app.getDatabase().findById(dbId);
                    String result = "";
                    // Any non-empty text from deleteRecord is treated as a failure.
                    if (task != null)
                        result = RecordQueries.deleteRecord(app, task);
                    // On success the text stays empty and only the list refresh follows; the list
                    // is refreshed in both cases.
                    if (!result.equals(""))
                        AppUtils.showInfoDialog(this, getResources().getString(R.string.d_error), getResources().getString(R.string.d_error_internal));
                    showFragment(10, null, false, true, 0, null);
                    break;
                case 50:
                    // Called with mode 2 and then with mode 1, the same mode onResume uses.
                    AppUtils.handleRodoConsent(2, this, this);
                    AppUtils.handleRodoConsent(1, this, this);
                    break;
                case 9:
                    AppUtils.openStoreLink(getApplicationContext(), AppUtils.getAppPackageName(getApplicationContext(), true));
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Builds title, text and button labels for the action code and shows an ActionDialogFragment
     * tagged "dialog" with the action and dbId. If the title stays empty, as for action 3 with no
     * task or for an unknown code, no dialog appears.
     */
    void showConfirmDialog(int action, Object data)
    {
        try
        {
            long dbId = 0;
            String title = "";
            String description = "";
            String confirmation_button = "";
            String cancellation_button = "";
            String additional_field = "";
            Task task;
            switch (action)
            {
                case 3:
                    task = null;
                    if (data != null)
                        task = (Task) data;
                    if (task != null)
                    {
                        dbId = task.getId();
                        title = getResources().getString(R.string.d_warning);
                        description = getResources().getString(R.string.d_delete) + " " + getResources().getString(R.string.s_task) + " '" + task.getName()
                            + "'";
                        confirmation_button = getResources().getString(R.string.button_ok);
                        cancellation_button = getResources().getString(R.string.button_dont);
                    }
                    break;
                case 50:
                    title = getResources().getString(R.string.s_rodo_title);
                    description = getResources().getString(R.string.s_rodo_withdrawal_of_consent);
                    confirmation_button = getResources().getString(R.string.button_ok);
                    cancellation_button = getResources().getString(R.string.button_dont);
                    break;
                case 9:
                    title = getResources().getString(R.string.l_buy_button);
                    description = getResources().getString(R.string.d_buy_full_version);
                    confirmation_button = getResources().getString(R.string.button_ok);
                    cancellation_button = getResources().getString(R.string.button_dont);
                    break;
                case 10:
                    // Example: main task type 1 inactive (1) and type 2 active (2) gives the
                    // warning text plus " (" and the screen-on text and ")"; with both inactive
                    // the two texts are joined by "; ".
                    int state_1 = getTaskState(1);
                    int state_2 = getTaskState(2);
                    boolean on = state_1 == 2 && state_2 == 2;
                    title = getResources().getString(R.string.d_warning);
                    description = getResources().getString(R.string.s_main_tasks_are_inactive);
                    if (!on)
                        description += " (";
                    if (state_1 != 2)
                        description += getResources().getString(R.string.s_task_screen_on);
                    if (state_1 != 2 && state_2 != 2)
                        description += "; ";
                    if (state_2 != 2)
                        description += getResources().getString(R.string.s_task_screen_off);
                    if (!on)
                        description += ")";
                    // No cancel label is set for this case, so the dialog gets an empty
                    // cancellation text.
                    confirmation_button = getResources().getString(R.string.button_ok);
                    break;
                case 7:
                    title = getResources().getString(R.string.s_permissions_needed);
                    description = getResources().getString(R.string.s_need_permissions_gps);
                    confirmation_button = getResources().getString(R.string.button_ok);
                    cancellation_button = getResources().getString(R.string.button_dont);
                    break;
                case 8:
                    title = getResources().getString(R.string.s_permissions_needed);
                    description = getResources().getString(R.string.s_need_permissions_gps) + ". " + getResources().getString(R.string.s_no_permissions);
                    confirmation_button = getResources().getString(R.string.button_ok);
                    cancellation_button = getResources().getString(R.string.button_dont);
                    break;
            }
            if (!title.equals(""))
            {
                ActionDialogFragment.newInstance(action, title, description, confirmation_button, cancellation_button,
                    additional_field, dbId, 0.0, 0.0).show(getFragmentManager(), "dialog");
            }
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Resolves the language again and pushes the current configuration into the application
     * resources. It then calls onConfigurationChanged directly so the layout, clock and drawer are
     * rebuilt in the new language, and redraws the current screen.
     */
    public void refreshLocale(int mode)
    {
        try
        {
            Resources resources = getApplicationContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            LocaleManager.resolveLanguage(getApplicationContext(), "2");
            Configuration config = resources.getConfiguration();
            resources.updateConfiguration(config, metrics);
            onConfigurationChanged(config);
            showFragment(screenType, null, false, false, 0, null);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Shows a promo only after the app has been installed over 7 days and the last show is older
     * than the interval for that age. On a first run (timestamp 0) it only stores the current
     * time, without calling showPromo. Example: installed 10 days ago gives a 48 h interval; last
     * shown 50 h ago calls showPromo, and the time is stored only if that returns true. Within the
     * first 7 days delay stays 0 and nothing is shown.
     */
    public void checkReminder(boolean shortDelay)
    {
        try
        {
            Prefs prefs = new Prefs(getApplicationContext());
            long timestamp = prefs.getLong(Prefs.admobLastShow);
            long installTimestamp = prefs.getLong(Prefs.adFirstInterval);
            long currentTime = TimeUtils.getNowMillis();
            long startupGap = currentTime - installTimestamp;
            long delay = 0;
            // installed over 28 days: every 12 h, over 14 days: every 24 h, over 7 days: every 48 h
            if (startupGap > 2419200000L)
                delay = 43200000L;
            else if (startupGap > 1209600000L)
                delay = 86400000L;
            else if (startupGap > 604800000L)
                delay = 172800000L;
            if (timestamp == 0 || (currentTime - timestamp) > delay && delay > 0 && adManager.showPromo(shortDelay))
                prefs.putLong(Prefs.admobLastShow, currentTime);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Posting through uiHandler makes showDialog run on the main thread even when the license
     * result arrives elsewhere; the dialog id goes to onCreateDialog.
     */
    public void showDialogDelayed(final int dialog)
    {
        dialogTask = new Runnable()
        {
            @Override
            public void run ()
            { showDialog(dialog); }
        };
        uiHandler.post(dialogTask);
    }
    public void onEvent(int mode)
    {
    }
    /**
     * Mode 3 from the service reopens the task list with noReload set.
     */
    public void onServiceEvent(int mode)
    {
        if (mode == 3)
        {
            try
            { showFragment(10, null, false, true, 0, null); }
            catch (Exception e)
            {
            }
        }
    }
    protected void startClock()
    {
        try
        {
            adContainer = (LinearLayout) findViewById(R.id.am_ll_admob);
            clockView = (TextView) findViewById(R.id.am_tv_time);
            // Each call starts a new thread, so the task of the previous one is stopped first.
            if (clockTask != null)
                ((ClockTask) clockTask).stop();
            clockTask = new ClockTask();
            // The thread is not a daemon and holds the activity through the inner task until stop
            // is seen, up to one second later.
            clockThread = new Thread(clockTask);
            clockThread.start();
        }
        catch (Exception e)
        {
        }
    }
    protected void initState()
    {
        loadScreenState();
    }
    /**
     * The bundle is not read; the current state is requested from the service through
     * statusController.
     */
    protected void restoreStatus(Bundle bundle)
    {
        try
        {
            statusController.requestState(0, 0, null, null);
        }
        catch (Exception e)
        {
        }
    }
    protected void refreshScreen(boolean force)
    {
        try
        {
            showFragment(screenType, null, false, false, 0, null);
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Preferences are created and given defaults before super.onCreate, so fragments restored by
     * the framework can already read them.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        settings = new Prefs(this);
        settings.setDefaults(false);
        super.onCreate(savedInstanceState);
        try
        {
            app = (TMApplication) getApplication();
            // The application gets the activity and its handler before the database starts, so
            // database results can be sent to MessageHandler.
            app.notifyActivityResume(this, handler);
            app.initDatabase(this, handler);
            setupLayout();
            uiHandler = new Handler();
            statusController = new ServiceLauncher(getApplicationContext(), ServiceLauncher.StartSource.B_STS_ACTIVITY, handler);
            restoreStatus(savedInstanceState);
            initState();
            startClock();
            setupDrawer();
            adManager = new AdManager();
            // The layout, clock and drawer were just set up, so the first onResume skips
            // rebuilding them.
            restarting = true;
        }
        catch (Exception e)
        {
        }
    }
    public void updateClock()
    {
        // Called from the clock thread; the text change is moved to the main thread because views
        // may only be changed there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run ()
            {
                try
                {
                    String s = TimeUtils.formatNow("HH:mm:ss");
                    clockView.setText(s);
                }
                catch (Exception e)
                {
                }
            }
        });
    }
    @Override public void onBackPressed()
    {
        // The open drawer is closed first; only with the drawer closed does back move between
        // screens or count toward exit.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else if (!navigateBack(1))
        {
            long nowTime = TimeUtils.getNowMillis();
            // Example: presses at t and t+800 ms exit; at t and t+1200 ms the second press only
            // shows the hint again and resets the timer.
            if (nowTime - lastBackPressTime < 1000L)
            {
                app.exitApplication(this);
                super.onBackPressed();
            }
            else
            {
                AppUtils.showMessage(getApplicationContext(), 0, getResources().getString(R.string.a_press_again_to_exit));
                lastBackPressTime = nowTime;
            }
        }
    }
    /**
     * Stops the ad, saves the screen code, and rebuilds layout, clock and drawer before
     * reattaching the ad to the new adContainer. The order matters because startClock finds the
     * new container that attachView needs.
     */
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            adManager.removeView();
            adManager.stop();
            saveScreenState();
            setupLayout();
            initState();
            startClock();
            setupDrawer();
            adManager.attachView(getApplicationContext(), adContainer);
            adManager.init(getApplicationContext());
            adManager.start();
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Id 1 gives the retry dialog and id 2 the buy dialog; other ids return null.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 1:
                try
                { dialog = createUnlicensedDialog(1); }
                catch (Exception e)
                {
                }
                break;
            case 2:
                try
                { dialog = createUnlicensedDialog(2); }
                catch (Exception e)
                {
                }
                break;
            default:
                return null;
        }
        return dialog;
    }
    @Override protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // adManager is nulled afterwards, so a later refreshAdIfDue returns without effect.
            adManager.stop();
            adManager = null;
            uiHandler = null;
            licenseChecker = null;
            settings = null;
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Pausing stops the clock and ads, saves the screen, detaches the fragment and unregisters the
     * receiver; onResume undoes each of these.
     */
    @Override protected void onPause()
    {
        super.onPause();
        try
        {
            resumed = false;
            if (clockTask != null)
                ((ClockTask) clockTask).stop();
            saveScreenState();
            removeFragment();
            adManager.stop();
            // Done last; if it throws because the receiver was never registered, the catch hides
            // it and the earlier steps are already done.
            unregisterReceiver(statusReceiver);
        }
        catch (Exception e)
        {
        }
    }
    @Override protected void onRestart()
    {
        super.onRestart();
        try
        {
            // Clearing restarting makes the onResume that follows rebuild the whole layout.
            app.notifyActivityResume(this, handler);
            restarting = false;
        }
        catch (Exception e)
        {
        }
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        try
        {
            app.notifyActivityResume(this, handler);
            restoreStatus(savedInstanceState);
        }
        catch (Exception e)
        {
        }
    }
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_our_apps)
        {
            showFragment(21, null, true, false, 0, null);
            return true;
        }
        if (id == R.id.action_rate)
        {
            String appUrl = AppUtils.getAppPackageName(this, false);
            AppUtils.openStoreLink(this, appUrl);
            return true;
        }
        if (id == R.id.action_settings)
        {
            showFragment(22, null, false, false, 0, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override protected void onResume()
    {
        super.onResume();
        try
        {
            resumed = true;
            if (!restarting)
            {
                setupLayout();
                initState();
                startClock();
                setupDrawer();
            }
            else
            {
                restarting = false;
                // onPause stops the clock, so it starts again here.
                startClock();
            }
            // Marks the app as in use in preferences each time the activity returns to the
            // foreground.
            settings.putBoolean(Prefs.actualAppEnable, true);
            String sendAction = AppUtils.getAppPackageName(getApplicationContext(), false) + ".f_a_na_s"; // sent by this activity
            String receiveAction = AppUtils.getAppPackageName(getApplicationContext(), false) + ".f_s_na_a";  // received by this activity
            try
            {
                controlIntent = new Intent(sendAction);
                // Registered here and unregistered in onPause, so status broadcasts arrive only
                // while the activity is in the foreground.
                this.registerReceiver(statusReceiver, new IntentFilter(receiveAction));
            }
            catch (Exception e)
            {
            }
            this.statusController.requestState(0, 0, null, null);
            if (ServiceMainApplication.isRunning())
            {
                serviceActive = ServiceMainApplication.isServiceEnabled();
                mainWifiState = ServiceMainApplication.getMainWifiState();
                mainMobileState = ServiceMainApplication.getMainMobileState();
                // Mode 3 tells the running service the activity is back; it goes out only when
                // controlIntent was built above.
                sendModeBroadcast(3, false, false);
            }
            adManager.attachView(getApplicationContext(), adContainer);
            adManager.init(getApplicationContext());
            adManager.start();
            checkReminder(true);
            if (!AppUtils.checkRateReminder(this))
                AppUtils.checkPromoReminder(this);
            AppUtils.handleRodoConsent(1, this, this);
            refreshScreen(false);
            licenseChecker = new NetworkLicenseChecker(getApplicationContext(), this, settings, handler, false, false);
            // When startVerification returns false the activity finishes at once and the messages
            // and reminders below are skipped.
            if (!licenseChecker.startVerification("MIIBIjANBgkqhkiG9w0NKSOZONQSBH0LTCLHVuIPAAOX6a85CnSWWWQ4LTIGrQZEa63YHD4JHbL+6ScgO9Q3HTN6C4rGQaXG1vDM2VAD7LXHcAT6UyDvNTdMywYhvbU/fXmDM02oR/3BQ3hWfbodhtOsjvEnZG3A1/CzyGlAdLrODiRGAvXf1a+Fg1OCX0njuhNe6HFnVmtOZBPJmHlv2O64lXtpOTEdy/XF7YSU4Chnpu+66SoCIoEhsNGUx+gTtfDLNWnE2dVJRXm+//GBzlrchchwaTaiGIfdad1eX5xO0tbfv6Nlh0YI3ygKB1/Cba5+8LhpEBjCPO54hzXBMYXQZFxRKnfNcDBsxLFm322knwDrChWwDmkfACs3AzliSnVBXHJA"))
            {
                finish();
                return;
            }
            // A non-empty status text from the ad manager is shown as a message to the user.
            String message = AppUtils.intToString(adManager.getStatus());
            if (!message.equals(""))
                AppUtils.showMessage(getApplicationContext(), 0, message);
            int state_1 = getTaskState(1);
            int state_2 = getTaskState(2);
            boolean on = state_1 == 2 && state_2 == 2;
            message = "";
            // The same text as confirm dialog 10, shown as a short message whenever either main
            // task is not active.
            if (!on)
            {
                message = getResources().getString(R.string.s_main_tasks_are_inactive);
                if (!on)
                    message += " (";
                if (state_1 != 2)
                    message += getResources().getString(R.string.s_task_screen_on);
                if (state_1 != 2 && state_2 != 2)
                    message += "; ";
                if (state_2 != 2)
                    message += getResources().getString(R.string.s_task_screen_off);
                if (!on)
                    message += ")";
                AppUtils.showMessage(getApplicationContext(), 0, message);
            }
            // Set again so a resume without onRestart, such as after a dialog or a configuration
            // change, only restarts the clock.
            restarting = true;
        }
        catch (Exception e)
        {
        }
    }
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // The application is told the activity is going away before the state is saved;
            // onRestoreInstanceState tells it again that the activity is back.
            app.notifyActivityDestroy(this);
        }
        catch (Exception e)
        {
        }
        super.onSaveInstanceState(outState);
    }
    @Override protected void onStart()
    {
        super.onStart();
    }
    @Override protected void onStop()
    {
        super.onStop();
    }
    /**
     * Items that open a dialog or stop the service leave screen at 0, which showFragment turns
     * into the main screen, so those choices also return to main.
     */
    @Override public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        int screen = 0;
        if (id == R.id.nav_main)
            screen = 1;
        else if (id == R.id.nav_tasks)
            screen = 10;
        else if (id == R.id.nav_info)
            screen = 20;
        else if (id == R.id.nav_our_apps)
            screen = 21;
        else if (id == R.id.nav_settings)
            screen = 22;
        else if (id == R.id.nav_buy_full_version)
            showConfirmDialog(9, null);
        else if (id == R.id.nav_disable)
        {
            // The service is told mode 4 first, then stopped with a delay through
            // statusController.
            sendModeBroadcast(4, false, false);
            statusController.stopServiceDelayed();
        }
        else if (id == R.id.nav_withdrawal_of_consent)
            showConfirmDialog(50, null);
        showFragment(screen, null, false, true, 0, null);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.am_drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }
    /**
     * Loops about once a second until stop is called or the thread is interrupted, updating the
     * clock text only while the activity is resumed.
     */
    public class ClockTask implements Runnable
    {
        /**
         * Volatile because stop is called from the main thread while run reads the flag on the
         * clock thread.
         */
        private volatile boolean stopped = false;
        private void setStopped(boolean stopped)
        {
            if (this.stopped != stopped)
                this.stopped = stopped;
        }
        public void stop()
        { setStopped(true); }
        @Override
        public void run()
        {
            // A stop() that arrives before the thread starts ends it at the first check.
            while (!Thread.currentThread().isInterrupted() && !stopped)
            {
                try
                {
                    if (resumed)
                        updateClock();
                    Thread.sleep(1000L);
                }
                catch (InterruptedException ex)
                {
                    // The interrupt flag is set again, since sleep clears it, so the loop
                    // condition sees it and the thread ends.
                    Thread.currentThread().interrupt();
                }
                catch (Exception ex1)
                {
                }
            }
        }
    }
    /**
     * Reacts only to mode 2 from the service, which triggers an ad refresh check; other modes are
     * ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override public void onReceive (Context context, Intent intent)
        {
            try
            {
                int mode = intent.getIntExtra("i_mode", 0);
                if (mode == 2)
                    refreshAdIfDue();
            }
            catch (Exception e)
            {
            }
        }
    };
}
