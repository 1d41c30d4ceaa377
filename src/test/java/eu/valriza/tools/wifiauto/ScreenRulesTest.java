/*
 * Tests the rules that sit outside the screens: the licence checker's answers for each setting,
 * the time and network conditions of the promo and rate reminders, language resolution and the
 * seeding of preferences. verify builds a checker that reports to recorder, and each answer is
 * stored as one integer, what times ten plus arg1. The tests that need a live activity or network
 * state call launch first. The language and preference tests use only the application.
 */
package eu.valriza.tools.wifiauto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.LocaleManager;
import eu.valriza.tools.wifiauto.tools.NetworkLicenseChecker;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScreenRulesTest extends AppTestBase {

    private static final String KEY = "MIIBIjANBgkqhkiG9w0B";

    private final List<Integer> answers = new ArrayList<>();
    /**
     * Bound to the main looper, so answers arrive only when idle runs it. For example, what 500
     * with arg1 2 is stored as 5002; returning true ends the handling.
     */
    private final Handler recorder = new Handler(Looper.getMainLooper(), message -> {
        answers.add(message.what * 10 + message.arg1);
        return true;
    });

    private boolean verify(boolean enabled, boolean required) {
        // Cleared so that each call sees only its own answers.
        answers.clear();
        boolean started = new NetworkLicenseChecker(app, activity, new Prefs(app), recorder, enabled, required).startVerification(KEY);
        // Delivers the queued answers before the caller reads the list.
        idle();
        return started;
    }

    @Test
    public void licenceCheckerAnswersPerSettingAndTheServerStandInRefuses() {
        launch();
        // A fixed ANDROID_ID keeps the device id the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertTrue(verify(false, false));
        assertEquals(List.of(5002), answers);
        // Equivalent to assertFalse: this setting starts no check and sends no answer.
        assertTrue(verify(false, true) == false);
        assertTrue(answers.isEmpty());

        // Licensing on, no stored record: the server is asked and refuses.
        assertTrue(verify(true, false));
        assertEquals(List.of(5000), answers);
        // Offline the check can't run, and the retry dialog is asked for.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // With no active network the call still returns true, but the answer changes from 5000 to
        // 5001.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertTrue(verify(true, false));
        assertEquals(List.of(5001), answers);
    }

    @Test
    public void refusedLicenceShowsTheBuyDialog() {
        installViewer();
        launch();
        // Uses the activity's own handler, so the refusal reaches the activity and opens its
        // dialog there.
        new NetworkLicenseChecker(app, activity, new Prefs(app), activity.handler, true, false).startVerification(KEY);
        idle();
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.l_unlicensed_dialog_body), shadowOf(dialog).getMessage().toString());
        // Cleared so that nextOpened returns the link opened by the button, not an earlier start.
        shadowOf(app).clearNextStartedActivities();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://market.android.com/details?id=eu.valriza.tools.wifiauto", nextOpened());
        // The positive button opens the store page and also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void promoReminderOpensTheAppAfterTwoDaysOnline() {
        launch();
        Prefs prefs = new Prefs(app);
        shadowOf(app).clearNextStartedActivities();
        // 47 hours is just under the two-day wait, so nothing opens; 49 hours is just over it and
        // starts MainActivity.
        prefs.putLong(Prefs.adFirstInterval, TimeUtils.getNowMillis() - 47 * 3600 * 1000L);
        AppUtils.checkPromoReminder(activity);
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.putLong(Prefs.adFirstInterval, TimeUtils.getNowMillis() - 49 * 3600 * 1000L);
        AppUtils.checkPromoReminder(activity);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The stamp restarts the wait.
        AppUtils.checkPromoReminder(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void rateReminderWaitsADayAndNeedsANetwork() {
        Prefs prefs = new Prefs(app);
        // Seeded before launch so that the reminder keys exist. At 23 hours the reminder declines,
        // and at 25 hours it shows only while a network is active.
        prefs.setDefaults(false);
        launch();
        prefs.putLong(Prefs.refreshInterval, TimeUtils.getNowMillis() - 23 * 3600 * 1000L);
        assertFalse(AppUtils.checkRateReminder(activity));
        prefs.putLong(Prefs.refreshInterval, TimeUtils.getNowMillis() - 25 * 3600 * 1000L);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        // The active network is saved and put back, so the third check differs from the second
        // only in being online.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(AppUtils.checkRateReminder(activity));
        shadowOf(manager).setActiveNetworkInfo(network);
        assertTrue(AppUtils.checkRateReminder(activity));
    }

    @Test
    public void languageFollowsTheDeviceWithinTheSupportedSet() {
        LocaleManager manager = new LocaleManager(app);
        // Supported codes pass through unchanged, and others fall back to English, so "cs" gives
        // "en".
        assertEquals("pl", manager.getSupportedLanguage("pl", "1"));
        assertEquals("en", manager.getSupportedLanguage("cs", "1"));

        Prefs prefs = new Prefs(app);
        // First run: nothing stored, so the device's language is applied and "#" stored.
        assertEquals("en", LocaleManager.resolveLanguage(app, "1"));
        assertEquals("en", manager.getCurrentLanguage());
        assertEquals("#", prefs.getString(Prefs.languageList, ""));
        // With "#" stored, a second call still follows the device.
        assertEquals("en", LocaleManager.resolveLanguage(app, "1"));
        prefs.putString(Prefs.languageList, "uk");
        // A stored code wins over the device language and becomes the current language.
        assertEquals("uk", LocaleManager.resolveLanguage(app, "1"));
        assertEquals("uk", manager.getCurrentLanguage());
    }

    @Test
    public void prefsSeedMissingKeysAndWriteOnlySeededOnes() {
        Prefs prefs = new Prefs(app);
        prefs.putInt(Prefs.fragmentActual, 10);
        // Before any seeding the key does not exist, so the write is dropped and 0 comes back;
        // loadSettings gives false and an empty string for missing keys.
        assertEquals(0, prefs.getInt(Prefs.fragmentActual));
        assertFalse(prefs.loadSettings().cbpActive);
        assertEquals("", prefs.loadSettings().language);

        prefs.putString(Prefs.languageList, "pl");
        // Seeds the missing keys and keeps the stored "pl".
        prefs.setDefaults(false);
        assertEquals("pl", prefs.getString(Prefs.languageList, "#"));
        assertTrue(prefs.loadSettings().cbpActive);
        // The seeded task list position is -1.
        assertEquals("-1", Integer.toString(prefs.getInt(Prefs.taskListPosition)));
        prefs.putInt(Prefs.fragmentActual, 10);
        assertEquals(10, prefs.getInt(Prefs.fragmentActual));

        // justNew resets the existing keys of the second group only.
        prefs.putBoolean(Prefs.cbpAutostart, false);
        prefs.putLong(Prefs.ratingLastShow, 5);
        // fragmentActual and cbpAutostart return to their defaults while ratingLastShow keeps 5,
        // so only the first two belong to that group.
        prefs.setDefaults(true);
        assertEquals(0, prefs.getInt(Prefs.fragmentActual));
        assertTrue(prefs.getBoolean(Prefs.cbpAutostart));
        assertEquals(5, prefs.getLong(Prefs.ratingLastShow));
    }
}
