/*
 * Drives each screen through the AppTestBase helpers and checks the result in dialogs, started
 * activities, broadcasts and preferences. Tests that follow links call installViewer first and
 * clear the started-activity queue just before the action, so nextOpened returns the link under
 * test. To make the activity check its dialog rules again, several tests reset the recorded
 * dialogs and then pause and resume it, so that only new dialogs count. The private helpers look
 * up dialogs, read back the stored consent time and the last settings broadcast, click preference
 * rows, send touches and search view trees.
 */
package eu.valriza.tools.wifiauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

    private Dialog shownDialog(String title) {
        // The loop keeps the last match in show order, skips dialogs that are no longer showing,
        // and returns null when nothing matches. String.valueOf turns a missing title into "null",
        // so the comparison never throws.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle())))
                found = dialog;
        return found;
    }

    private long consentTime() {
        // Read straight from the preferences file, where 0 means never given or withdrawn.
        return app.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getLong("dtAcceptance", 0);
    }

    private int lastSettingMode() {
        // Fails unless the last settings broadcast came from source 16. When no such broadcast
        // exists, the call ends in a NullPointerException.
        Intent last = lastSent(".f_a_na_s");
        assertEquals(16, last.getIntExtra("i_source", 0));
        return last.getIntExtra("i_mode", 0);
    }

    private void clickPreference(PreferenceFragment settings, String key) {
        // Preference rows live in the fragment's ListView. Comparing by identity with
        // findPreference finds the row for the key, and it is clicked with its index as both
        // position and id.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == settings.findPreference(key))
                list.performItemClick(null, i, i);
        idle();
    }

    @Test
    public void settingsShowSummariesBroadcastChangesAndCarryLinks() {
        installViewer();
        launch();
        navigate(R.id.nav_settings);
        PreferenceFragment settings = (PreferenceFragment) screen();
        ListPreference delay = (ListPreference) settings.findPreference(Prefs.lpDelayDisableWhenScreenOff);
        // The first summaries come from the defaults, and cbpActive is not offered on this screen
        // at all.
        assertEquals("None", delay.getSummary());
        assertEquals("Restore the last state", settings.findPreference(Prefs.lpActionWhenScreenOn).getSummary());
        assertEquals("Device language", settings.findPreference(Prefs.languageList).getSummary());
        assertNull(settings.findPreference(Prefs.cbpActive));

        // A new value updates the summary and broadcasts mode 4; the checkbox broadcasts the same
        // mode.
        delay.setValue("30");
        assertEquals("30 s", delay.getSummary());
        assertEquals(4, lastSettingMode());
        ((CheckBoxPreference) settings.findPreference(Prefs.cbpVibrationActive)).setChecked(false);
        assertEquals(4, lastSettingMode());

        assertEquals("https://www.valriza.eu", settings.findPreference("pref_o_ps_www").getIntent().getDataString());
        assertEquals("mailto:contact@valriza.eu", settings.findPreference("pref_o_ps_email").getIntent().getDataString());
        assertEquals("market://details?id=eu.valriza.tools.wifiauto", settings.findPreference("pref_o_ps_rate").getIntent().getDataString());
        assertNotNull(settings.findPreference("pref_o_ps_more").getIntent());
        assertNotNull(settings.findPreference("pref_o_ps_privacy_policy").getIntent());

        ((ListPreference) settings.findPreference(Prefs.languageList)).setValue("de");
        // The language change is applied before the configuration is checked.
        idle();
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(activity.findViewById(R.id.am_drawer_layout));

        // Fetched again because the screen may be a different fragment after the language change.
        settings = (PreferenceFragment) screen();
        // The description row leads to the info screen.
        clickPreference(settings, "pref_o_ps_description");
        assertTrue(screen() instanceof InfoFragment);
    }

    @Test
    public void infoShowsNameVersionAndDescription() {
        launch();
        navigate(R.id.nav_info);
        assertTrue(screen() instanceof InfoFragment);
        View info = screen().getView();
        assertEquals("1.0", ((TextView) info.findViewById(R.id.fi_tv_version)).getText().toString());
        assertTrue(containsText(info, activity.getString(R.string.app_name_demo)));
        assertTrue(containsText(info, activity.getString(R.string.app_description)));
    }

    /**
     * Depth first, it matches whole texts exactly and ignores visibility.
     */
    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (containsText(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // Real down and up events at (5, 5), just inside the view, so the view's own touch
        // handling reacts.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    @Test
    public void ourAppsGridOpensTheFullVersionAndTheDeveloperSite() {
        installViewer();
        launch();
        navigate(R.id.nav_our_apps);
        GridView grid = screen().getView().findViewById(R.id.foa_gv_apps);
        // Lets the grid lay out its tiles so that getChildCount counts them.
        idle();
        assertEquals(2, grid.getChildCount());
        View first = grid.getChildAt(0);
        assertEquals("Full version", ((TextView) first.findViewById(R.id.i_igv_tv_name)).getText().toString());
        ImageView icon = first.findViewById(R.id.i_igv_iv_imageview);
        // Waits up to 8 s for the icon's image to be set before tapping it.
        waitFor(() -> icon.getDrawable() != null);

        shadowOf(app).clearNextStartedActivities();
        tap(icon);
        assertEquals("market://details?id=eu.valriza.tools.wifiautopro", nextOpened());
        tap(grid.getChildAt(1).findViewById(R.id.i_igv_iv_imageview));
        assertEquals("https://www.valriza.eu/apps", nextOpened());

        // The options menu opens the same screen.
        navigate(R.id.nav_main);
        // The options menu item opens the same grid as the drawer entry.
        shadowOf(activity).clickMenuItem(R.id.action_our_apps);
        idle();
        assertTrue(screen() instanceof OurAppsFragment);
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void ourAppsIconsLoadOnALowDensityScreen() {
        launch();
        navigate(R.id.nav_our_apps);
        GridView grid = screen().getView().findViewById(R.id.foa_gv_apps);
        idle();
        ImageView icon = grid.getChildAt(0).findViewById(R.id.i_igv_iv_imageview);
        waitFor(() -> icon.getDrawable() != null);
    }

    @Test
    public void rateAndBuyOpenTheStorePages() {
        installViewer();
        launch();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=eu.valriza.tools.wifiauto", nextOpened());

        // This drawer entry asks for confirmation first; the store page opens only on the positive
        // button.
        navigate(R.id.nav_buy_full_version);
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.d_buy_full_version), shadowOf(confirm).getMessage().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=eu.valriza.tools.wifiautopro", nextOpened());
    }

    @Test
    public void consentIsStoredWithdrawnAndAskedAgain() {
        installViewer();
        launch();
        AlertDialog consent = (AlertDialog) shownDialog("Privacy");
        shadowOf(app).clearNextStartedActivities();
        // Neutral opens the privacy page, and positive on the same dialog then stores the
        // acceptance time.
        press(consent, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://policies.google.com/privacy", nextOpened());
        press(consent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(consentTime() > 0);

        // Clears the recorded dialogs so that the check after resuming sees only new ones.
        ShadowDialog.reset();
        activityController.pause().resume();
        idle();
        assertNull(shownDialog("Privacy"));

        navigate(R.id.nav_withdrawal_of_consent);
        AlertDialog withdrawal = latestDialog();
        assertEquals(activity.getString(R.string.s_rodo_withdrawal_of_consent), shadowOf(withdrawal).getMessage().toString());
        // Withdrawing resets the time to 0 and brings the consent dialog back, and declining it
        // finishes the activity.
        press(withdrawal, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, consentTime());
        consent = (AlertDialog) shownDialog("Privacy");
        press(consent, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsToTheListThenMainThenExitsOnASecondQuickPress() throws Exception {
        launch();
        // The button opens task details, and each back press moves one level up, to the list and
        // then to the main screen.
        click(R.id.ftl_fab_button);
        assertTrue(screen() instanceof TaskDetailsFragment);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof TasksListFragment);
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof MainFragment);
        android.support.design.widget.NavigationView navigation = activity.findViewById(R.id.am_nav_view);
        assertTrue(navigation.getMenu().findItem(R.id.nav_main).isChecked());

        // Back on the main screen first shows the warning. After the 1100 ms sleep the next press
        // only warns again, and an immediate second press finishes the activity.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.a_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Thread.sleep(1100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateDialogComesOnceADayOnlineUntilAnswered() {
        installViewer();
        Prefs prefs = new Prefs(app);
        prefs.setDefaults(false);
        // A refresh stamp 25 hours back makes the rate dialog show at launch.
        prefs.putLong(Prefs.refreshInterval, TimeUtils.getNowMillis() - 25 * 3600 * 1000L);
        launch();
        AlertDialog rate = (AlertDialog) shownDialog(activity.getString(R.string.d_rate_please));
        assertTrue(shadowOf(rate).getMessage().toString().contains("WifiAuto"));
        // Neutral closes the dialog without recording a click, so ratingLastClick stays 0.
        press(rate, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs.getLong(Prefs.ratingLastClick));

        // Cancelled: it comes back a day after it showed.
        prefs.putLong(Prefs.ratingLastShow, TimeUtils.getNowMillis() - 25 * 3600 * 1000L);
        ShadowDialog.reset();
        activityController.pause().resume();
        idle();
        rate = (AlertDialog) shownDialog(activity.getString(R.string.d_rate_please));
        shadowOf(app).clearNextStartedActivities();
        // Positive opens the store page and stamps ratingLastClick. Once it is stamped, the dialog
        // stays away even a day after it last showed.
        press(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=eu.valriza.tools.wifiauto", nextOpened());
        assertTrue(prefs.getLong(Prefs.ratingLastClick) > 0);

        prefs.putLong(Prefs.ratingLastShow, TimeUtils.getNowMillis() - 25 * 3600 * 1000L);
        ShadowDialog.reset();
        activityController.pause().resume();
        idle();
        assertNull(shownDialog(activity.getString(R.string.d_rate_please)));
    }

    @Test
    public void adRequestsWaitASecondBetweenReloads() throws Exception {
        launch();
        // Reflection reads the activity's private ad manager.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("adManager");
        field.setAccessible(true);
        AdManager ads = (AdManager) field.get(activity);
        // Waits past one second after launch so that the first message 1 updates the request time.
        // A second one straight after leaves the time unchanged, and another after 1100 ms updates
        // it again.
        Thread.sleep(1100);
        activity.handler.sendEmptyMessage(1);
        idle();
        long first = ads.getRequestTime();
        assertTrue(TimeUtils.getNowMillis() - first < 500);
        activity.handler.sendEmptyMessage(1);
        idle();
        assertEquals(first, ads.getRequestTime());
        Thread.sleep(1100);
        activity.handler.sendEmptyMessage(1);
        idle();
        assertTrue(ads.getRequestTime() > first);
    }

    @Test
    public void licenceCheckAsCreatedLetsTheAppRun() {
        launch();
        // With the licence checker as the app creates it, no unlicensed dialog shows and the
        // activity keeps running with a screen.
        assertNull(shownDialog(activity.getString(R.string.l_unlicensed_dialog_title)));
        assertFalse(activity.isFinishing());
        assertNotNull(screen());
    }
}
