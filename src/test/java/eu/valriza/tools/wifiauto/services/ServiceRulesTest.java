/*
 * Tests the service's rules and entry points without running the service. It covers how two state
 * codes combine into a WifiState and which codes count as an active connection. It also covers how
 * ReceiverSystemEvent turns system broadcasts into request broadcasts for the service, and when
 * ServiceLauncher starts ServiceMainApplication. The service's static running and identifier
 * fields are set through setStatic so the service appears to be running with a session.
 */
package eu.valriza.tools.wifiauto.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.wifi.WifiManager;

import eu.valriza.tools.wifiauto.AppTestBase;
import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.services.NetworkController.NetworkType;
import eu.valriza.tools.wifiauto.services.NetworkController.WifiState;

import java.util.List;

import org.junit.Test;

public class ServiceRulesTest extends AppTestBase {

    @Test
    public void combinedStateCountsMobileAsAConnection() {
        // Across the tried pairs, a live connection comes from 14 as the second argument or 13 as
        // the first; every other pair stays in state A or B.
        assertEquals(WifiState.A_WIFI_OFF__CONNECTION_OFF, ServiceMainApplication.getCombinedState(1, 12));
        assertEquals(WifiState.C_WIFI_ON__CONNECTION_ON, ServiceMainApplication.getCombinedState(1, 14));
        assertEquals(WifiState.B_WIFI_ON__CONNECTION_OFF, ServiceMainApplication.getCombinedState(12, 12));
        assertEquals(WifiState.B_WIFI_ON__CONNECTION_OFF, ServiceMainApplication.getCombinedState(10, 10));
        assertEquals(WifiState.C_WIFI_ON__CONNECTION_ON, ServiceMainApplication.getCombinedState(13, 10));
        // None of the listed codes counts as active for either network type; only 14 for Wi-Fi and
        // 13 for mobile do.
        for (int state : new int[]{0, 1, 4, 10, 11, 12}) {
            assertFalse(ServiceMainApplication.isConnectionActive(NetworkType.A_WIFI, state));
            assertFalse(ServiceMainApplication.isConnectionActive(NetworkType.B_MOBILE, state));
        }
        assertTrue(ServiceMainApplication.isConnectionActive(NetworkType.A_WIFI, 14));
        assertTrue(ServiceMainApplication.isConnectionActive(NetworkType.B_MOBILE, 13));
    }

    /**
     * Clears the recorded broadcasts so lastSent sees only what this one event produced. Returns
     * null when nothing was sent, otherwise the operation and mode extras, where -1 marks a
     * missing extra.
     */
    private int[] requestFor(Intent event) {
        shadowOf(app).clearBroadcastIntents();
        new ReceiverSystemEvent().onReceive(app, event);
        Intent sent = lastSent(".f_r1_na_s");
        return sent == null ? null : new int[]{sent.getIntExtra("i_operation", -1), sent.getIntExtra("i_mode", -1)};
    }

    private static Intent wifi(int state) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    @Test
    public void systemEventsBecomeRequestCodesWhileTheAppIsEnabled() throws Exception {
        // With running set and a session identifier present the receiver can address the service,
        // yet with the app disabled by the defaults it sends nothing.
        setStatic("running", true);
        setStatic("identifier", "session");
        Prefs prefs = new Prefs(app);
        prefs.setDefaults(false);
        assertNull(requestFor(new Intent(Intent.ACTION_SCREEN_OFF)));

        prefs.putBoolean(Prefs.actualAppEnable, true);
        assertEquals(14, requestFor(wifi(WifiManager.WIFI_STATE_ENABLED))[0]);
        assertEquals(13, requestFor(wifi(WifiManager.WIFI_STATE_ENABLING))[0]);
        assertEquals(12, requestFor(wifi(WifiManager.WIFI_STATE_DISABLED))[0]);
        assertEquals(11, requestFor(wifi(WifiManager.WIFI_STATE_DISABLING))[0]);
        // A Wi-Fi state broadcast without the state extra maps to 10.
        assertEquals(10, requestFor(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION))[0]);
        assertEquals(15, requestFor(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION))[0]);
        assertEquals(16, requestFor(new Intent("android.net.conn.CONNECTIVITY_CHANGE"))[0]);
        assertEquals(21, requestFor(new Intent(Intent.ACTION_SCREEN_OFF))[0]);
        // The first screen-on asks for a relaunch; another within 10 s does not.
        int[] on = requestFor(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(20, on[0]);
        assertEquals(1, on[1]);
        assertEquals(0, requestFor(new Intent(Intent.ACTION_SCREEN_ON))[1]);
    }

    @Test
    public void launcherStartsAServiceOnlyWhenNoneRuns() throws Exception {
        // With no service running, the launcher starts ServiceMainApplication with a non-empty
        // identifier and schedules one alarm.
        new ServiceLauncher(app, ServiceLauncher.StartSource.B_STS_ACTIVITY, null).requestState(0, 0, null, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceMainApplication.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getStringExtra("s_identifier").isEmpty());
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Once the service counts as running, the same request starts nothing.
        setStatic("running", true);
        new ServiceLauncher(app, ServiceLauncher.StartSource.B_STS_ACTIVITY, null).requestState(0, 0, null, null);
        assertNull(shadowOf(app).getNextStartedService());

        // A widget with no service starts one and sends its request once the session exists.
        setStatic("running", false);
        new ServiceLauncher(app, ServiceLauncher.StartSource.D_STS_WIDGET, null).requestState(0, 1, new int[]{7}, new int[]{7});
        assertEquals(ServiceMainApplication.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        setStatic("identifier", "session");
        // The widget request goes out only after an identifier exists, so the test sets one and
        // waits for the .f_r3_na_s broadcast carrying the widget mode and ids.
        waitFor(() -> lastSent(".f_r3_na_s") != null);
        assertEquals(1, lastSent(".f_r3_na_s").getIntExtra("i_widget_mode", 0));
        assertEquals(7, lastSent(".f_r3_na_s").getIntArrayExtra("widget_id")[0]);
    }
}
