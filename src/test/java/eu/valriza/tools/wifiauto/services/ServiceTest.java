/*
 * Runs ServiceMainApplication together with MainActivity under Robolectric and checks what the
 * user sees as system events arrive. It covers the foreground notification, the Wi-Fi and service
 * tiles, screen-off and screen-on handling, vibration, scheduled tasks and the home-screen widget.
 * Events reach the service as real broadcasts through system and appRequest, and the shadows of
 * WifiManager, AlarmManager and Vibrator record the effects. Scheduled tasks reuse the seeded task
 * of each type, so repeated schedule calls move that one task.
 */
package eu.valriza.tools.wifiauto.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.AppTestBase;
import eu.valriza.tools.wifiauto.MainActivity;
import eu.valriza.tools.wifiauto.R;
import eu.valriza.tools.wifiauto.database.Task;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTestBase {

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(WifiManager.class);
    }

    private ServiceMainApplication service() {
        return serviceController.get();
    }

    /** Android's part: a system broadcast, delivered with what it sets off. */
    private void system(Intent intent) {
        app.sendBroadcast(intent);
        idle();
        idle();
    }

    private void wifiState(int state) {
        system(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    /** What the app sends the service, as MainActivity does for its modes. */
    private void appRequest(int mode) {
        app.sendBroadcast(new Intent(app.getPackageName() + ".f_a_na_s").putExtra("i_source", 1).putExtra("i_mode", mode));
        idle();
    }

    private String tileText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the tile's drawable was created from, so icons are compared by
     * resource.
     */
    private int tileIcon(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Inflates the remote views of the last foreground notification to read its text line.
     */
    private String notificationText() {
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(R.id.cn_tv_text)).getText().toString();
    }

    /**
     * Wi-Fi and network states are set before launch so the service and the main screen start from
     * them.
     */
    private void openMainScreen(boolean wifiOn, NetworkInfo.State wifiNetwork) {
        wifi().setWifiEnabled(wifiOn);
        setNetworks(wifiNetwork, NetworkInfo.State.DISCONNECTED);
        launch();
        navigate(R.id.nav_main);
    }

    @Test
    public void serviceStartsWithAlarmAndForegroundNotification() {
        openMainScreen(true, NetworkInfo.State.CONNECTED);

        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        // The service schedules a repeating alarm every 10000 ms.
        assertEquals(10000, shadowOf(alarms).peekNextScheduledAlarm().interval);
        assertTrue(ServiceMainApplication.isRunning());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(R.drawable.service_listen_on_wifi_on, notification.getSmallIcon().getResId());
        assertEquals("Service: active Wi-Fi: active", notificationText());
        assertEquals("Wi-Fi stop", tileText(R.id.fm_tv_start_stop_wifi));
        assertEquals(R.drawable.na_selector_ib_wifi_enabled, tileIcon(R.id.fm_ib_start_stop_wifi));
    }

    @Test
    public void wifiTileSwitchesWifiAndFollowsItsState() {
        openMainScreen(false, NetworkInfo.State.DISCONNECTED);
        assertEquals("Wi-Fi start", tileText(R.id.fm_tv_start_stop_wifi));
        assertEquals(R.drawable.na_selector_ib_wifi_disabled, tileIcon(R.id.fm_ib_start_stop_wifi));

        // Turning Wi-Fi on changes the text only once the enabled broadcast arrives; the icon
        // shows switching until the Wi-Fi network reports connected.
        click(R.id.fm_fl_start_stop_wifi);
        assertTrue(wifi().isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("Wi-Fi stop", tileText(R.id.fm_tv_start_stop_wifi));
        assertEquals(R.drawable.na_selector_ib_wifi_switching, tileIcon(R.id.fm_ib_start_stop_wifi));

        setNetworks(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED);
        system(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(R.drawable.na_selector_ib_wifi_enabled, tileIcon(R.id.fm_ib_start_stop_wifi));

        click(R.id.fm_fl_start_stop_wifi);
        assertFalse(wifi().isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals("Wi-Fi start", tileText(R.id.fm_tv_start_stop_wifi));
    }

    @Test
    public void serviceTileStoresTheStateAndUpdatesNotification() {
        openMainScreen(true, NetworkInfo.State.CONNECTED);
        assertEquals("Service stop", tileText(R.id.fm_tv_start_stop_service));

        // The tile stores the service state in showStatusService, and the notification follows it
        // while Wi-Fi stays active.
        click(R.id.fm_fl_start_stop_service);
        idle();
        assertFalse(new Prefs(app).getBoolean(Prefs.showStatusService));
        assertEquals("Service start", tileText(R.id.fm_tv_start_stop_service));
        assertEquals(R.drawable.na_selector_ib_service_disabled, tileIcon(R.id.fm_ib_start_stop_service));
        assertEquals("Service: inactive Wi-Fi: active", notificationText());

        click(R.id.fm_fl_start_stop_service);
        idle();
        assertTrue(new Prefs(app).getBoolean(Prefs.showStatusService));
        assertEquals("Service stop", tileText(R.id.fm_tv_start_stop_service));
    }

    @Test
    public void disableStopsServiceAndAlarmAndClosesTheApp() {
        openMainScreen(true, NetworkInfo.State.CONNECTED);
        // Disabling stops the service, cancels every alarm and finishes the activity.
        navigate(R.id.nav_disable);
        waitFor(() -> activity.isFinishing());
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ServiceMainApplication.class.getName(), stopped.getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void screenOffSwitchesOffAfterTheDelayAndScreenOnRestores() {
        openMainScreen(true, NetworkInfo.State.CONNECTED);
        new Prefs(app).putString(Prefs.lpDelayDisableWhenScreenOff, "5");

        // The switch-off starts once the service stops traffic monitoring, then the clock is
        // advanced: with a delay of 5, Wi-Fi is still on after 4 s and off after 6 s.
        system(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> !service().trafficMonitoring);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(wifi().isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(wifi().isWifiEnabled());
        // The switch is recorded as 14, the receiver's code for Wi-Fi enabled.
        assertEquals(14, new Prefs(app).getInt(Prefs.lastWifiSwitch));
        setNetworks(NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);

        system(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void screenOnFollowsTheActionSetting() {
        openMainScreen(false, NetworkInfo.State.DISCONNECTED);
        Prefs prefs = new Prefs(app);
        // Restore: Wi-Fi was off, so it stays off.
        system(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(wifi().isWifiEnabled());
        // Mobile data needs root, which the app says.
        prefs.putString(Prefs.lpActionWhenScreenOn, "2");
        system(new Intent(Intent.ACTION_SCREEN_ON));
        assertFalse(wifi().isWifiEnabled());
        assertEquals(app.getString(R.string.d_this_option_requires_root_privileges), ShadowToast.getTextOfLatestToast());
        // With value 1 the same event turns Wi-Fi on.
        prefs.putString(Prefs.lpActionWhenScreenOn, "1");
        system(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(wifi().isWifiEnabled());
    }

    @Test
    public void vibratesWhenWifiComesOnIfSet() {
        openMainScreen(false, NetworkInfo.State.DISCONNECTED);
        Vibrator vibrator = (Vibrator) app.getSystemService(Vibrator.class);
        // A disabled-then-enabled pair of broadcasts makes the device vibrate for 300 ms.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        shadowOf(vibrator).setHasVibrator(true);
        // With the vibration setting off, the same pair leaves the vibrator idle.
        new Prefs(app).putBoolean(Prefs.cbpVibrationActive, false);
        vibrator.cancel();
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /**
     * Takes the seeded task of that type, so repeated calls for one type change the same row.
     */
    private Task schedule(int type, long when, int weekdays) {
        Task task = taskOfType(type);
        task.setActive(true);
        task.setData(when);
        task.setWd(weekdays);
        database().save(task);
        return task;
    }

    /**
     * Waits until the second is at most 45 so the schedule and the service's check fall in the
     * same minute.
     */
    private long nowInsideAMinute() throws InterruptedException {
        while (Calendar.getInstance().get(Calendar.SECOND) > 45)
            Thread.sleep(200);
        return TimeUtils.getNowMillis();
    }

    @Test
    public void dueScheduleSwitchesOnceInItsMinute() throws Exception {
        openMainScreen(false, NetworkInfo.State.DISCONNECTED);
        long now = nowInsideAMinute();
        int today = TimeUtils.mapIndexToFlag(TimeUtils.getDayOfWeek(now));
        Task on = schedule(9, now, today);
        // The other task gets the next day's flag, one bit higher, with Saturday's 64 wrapping
        // round to Sunday's 1.
        Task otherDay = schedule(10, now, today == 64 ? 1 : today * 2);
        // Mode 5 makes the service reload its tasks. The weekday task due now switches Wi-Fi on
        // and records its run, while the task for another day stays unrun.
        appRequest(5);
        waitFor(() -> wifi().isWifiEnabled());
        waitFor(() -> database().findById(on.getId()).getLastExecute() != 0);
        assertEquals(0, database().findById(otherDay.getId()).getLastExecute());

        // Switching Wi-Fi off by hand and waiting shows that the task does not run again within
        // its minute.
        wifi().setWifiEnabled(false);
        Thread.sleep(1500);
        idle();
        assertFalse(wifi().isWifiEnabled());

        // Even types switch off through the delay.
        wifi().setWifiEnabled(true);
        // A type 6 task at the current time with mask 0 switches Wi-Fi off and logs a run in that
        // same minute.
        Task off = schedule(6, now, 0);
        appRequest(5);
        waitFor(() -> !wifi().isWifiEnabled());
        assertTrue(TimeUtils.isSameMinute(database().findById(off.getId()).getLastExecute(), now));
    }

    @Test
    public void ruleCheckerRunsForRulesDueWithinSixMinutes() {
        openMainScreen(true, NetworkInfo.State.CONNECTED);
        long now = TimeUtils.getNowMillis();
        // Rule checking starts only for a task due within six minutes: 7 minutes ahead leaves it
        // off, and 5 minutes ahead turns it on.
        Task task = schedule(5, now + 7 * 60000, 0);
        appRequest(5);
        assertFalse(service().ruleChecking);
        schedule(5, now + 5 * 60000, 0);
        appRequest(5);
        assertTrue(service().ruleChecking);
        // Moving the same task two minutes into the past ends the checking, while 30 s in the past
        // starts it again.
        task.setData(now - 2 * 60000);
        database().save(task);
        appRequest(5);
        waitFor(() -> !service().ruleChecking);
        schedule(5, now - 30000, 0);
        appRequest(5);
        assertTrue(service().ruleChecking);
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutostart() {
        // Boot starts the service only when autostart is set; otherwise the app also stays
        // disabled.
        Prefs prefs = new Prefs(app);
        prefs.setDefaults(false);
        prefs.putBoolean(Prefs.cbpAutostart, false);
        new ReceiverSystemEvent().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.getBoolean(Prefs.actualAppEnable));

        prefs.putBoolean(Prefs.cbpAutostart, true);
        new ReceiverSystemEvent().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(prefs.getBoolean(Prefs.actualAppEnable));
        assertEquals(ServiceMainApplication.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void widgetDrawsStateAndItsIconsSwitch() {
        openMainScreen(true, NetworkInfo.State.CONNECTED);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The widget shows the current Wi-Fi and service states through its icons.
        int id = shadowOf(widgets).createWidget(ReceiverWidgetProvider.class, R.layout.widget_layout);
        idle();
        View widget = shadowOf(widgets).getViewFor(id);
        ImageButton wifiIcon = widget.findViewById(R.id.wl_ib_wifi_on);
        ImageButton serviceIcon = widget.findViewById(R.id.wl_ib_service_on);
        assertEquals(R.drawable.na_selector_ib_wifi_enabled, shadowOf(wifiIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.na_selector_ib_service_enabled, shadowOf(serviceIcon.getDrawable()).getCreatedFromResId());

        // The icons switch Wi-Fi off and store the service as stopped; the widget view is fetched
        // again to see the redrawn icon.
        wifiIcon.performClick();
        idle();
        assertFalse(wifi().isWifiEnabled());
        serviceIcon.performClick();
        idle();
        assertFalse(new Prefs(app).getBoolean(Prefs.showStatusService));
        widget = shadowOf(widgets).getViewFor(id);
        serviceIcon = widget.findViewById(R.id.wl_ib_service_on);
        assertEquals(R.drawable.na_selector_ib_service_disabled, shadowOf(serviceIcon.getDrawable()).getCreatedFromResId());

        // Tapping elsewhere on the widget opens MainActivity.
        widget.findViewById(R.id.wl_ll_layout).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Active widgets are stored as ids each followed by a comma, and a delete broadcast
        // removes its id.
        assertEquals(id + ",", new Prefs(app).getString(Prefs.activeWidgets, ""));
        new ReceiverWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
        assertEquals("", new Prefs(app).getString(Prefs.activeWidgets, ""));
    }
}
