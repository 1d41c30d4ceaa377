/*
 * Settings screen built from R.xml.preferences and backed by the default SharedPreferences.
 * onCreate wires up each entry, writes stored values into the widgets, fills in summaries and only
 * then registers the fragment as a change listener. Each later change updates that entry's summary
 * and, for selected keys, broadcasts a setting-changed notice on the same ".f_a_na_s" action the
 * main screen uses, tagged with i_source 16. The first language change in an instance goes to the
 * host handler as message 100 instead. sourceIntent exists only while the fragment is resumed, so
 * notices are sent only then. onDestroy removes the listener.
 */
package eu.valriza.tools.wifiauto;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import eu.valriza.tools.wifiauto.prefs.Prefs;
import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.LocaleManager;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    ListPreference languagePref;
    ListPreference actionWhenScreenOnPref;
    CheckBoxPreference autostartPref;
    ListPreference delayDisablePref;
    ListPreference suspensionPref;
    CheckBoxPreference activePref;
    CheckBoxPreference vibrationPref;
    Preference descriptionPref;
    Preference wwwPref;
    Preference emailPref;
    Preference ratePref;
    Preference morePref;
    Preference privacyPref;

    private Intent launchIntent;
    private SharedPreferences sharedPrefs;
    private boolean initialLoad = true;
    private boolean restartPending = false;
    /**
     * Makes only the first language change in this instance go through onLanguageChanged; later
     * language changes just update the summary.
     */
    private boolean languageNotified = false;

    Intent sourceIntent;
    Prefs prefs = null;

    private Handler handler;

    public SettingsFragment() {
    }

    @SuppressLint("ValidFragment")
    public SettingsFragment(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sets restartPending and sends message 100 to the host; the catch keeps a failed send from
     * escaping the change listener.
     */
    private void onLanguageChanged() {
        try {
            restartPending = true;
            sendMessage(100);
        }
        catch (Exception e) {
        }
    }

    /**
     * Reuses the one intent and rewrites i_source and i_mode each time; it sends nothing while
     * paused, because sourceIntent is null then. Mode 1 reports the active checkbox and mode 4
     * reports the other tracked settings.
     */
    private void sendSettingChanged(int mode) {
        try {
            if (sourceIntent != null) {
                sourceIntent.putExtra("i_source", 16);
                sourceIntent.putExtra("i_mode", mode);
                getActivity().sendBroadcast(sourceIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Categories are walked recursively so nested entries are reached; each leaf is then handled
     * by its key.
     */
    private void updateSummary(SharedPreferences sharedprefs, Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory pref_cat = (PreferenceCategory) pref;
            for(int i = 0; i < pref_cat.getPreferenceCount(); i++) {
                updateSummary(sharedPrefs, pref_cat.getPreference(i));
            }
        }
        else {
            updateSummary(sharedPrefs, pref.getKey());
        }
    }

    /**
     * A list entry shows the label of its chosen value and a text entry shows its text. Checkboxes
     * and plain entries keep their XML summaries, and a key with no matching preference matches
     * neither branch.
     */
    private void updateSummary(SharedPreferences sharedprefs, String key) {
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference ppref = (ListPreference)pref;
            pref.setSummary(ppref.getEntry());
        }

        if (pref instanceof EditTextPreference) {
            EditTextPreference ppref = (EditTextPreference)pref;
            pref.setSummary(ppref.getText());
        }
    }

    /**
     * Each list falls back to its first entry value and each checkbox to false. These writes
     * happen before onCreate registers the change listener, so they do not reach
     * onSharedPreferenceChanged.
     */
    private void loadValues() {
        languagePref.setValue(sharedPrefs.getString(Prefs.languageList, languagePref.getEntryValues()[0].toString()));

        actionWhenScreenOnPref.setValue(sharedPrefs.getString(Prefs.lpActionWhenScreenOn, actionWhenScreenOnPref.getEntryValues()[0].toString()));

        delayDisablePref.setValue(sharedPrefs.getString(Prefs.lpDelayDisableWhenScreenOff, delayDisablePref.getEntryValues()[0].toString()));

        suspensionPref.setValue(sharedPrefs.getString(Prefs.lpSuspensionDisableWhenDownload, suspensionPref.getEntryValues()[0].toString()));

        activePref.setChecked(sharedPrefs.getBoolean(Prefs.cbpActive, false));

        vibrationPref.setChecked(sharedPrefs.getBoolean(Prefs.cbpVibrationActive, false));
    }

    /**
     * Falls back to the host activity's handler, as in the main screen. There is no catch here, so
     * callers that need protection wrap the call themselves, as onLanguageChanged does.
     */
    private void sendMessage(int msgParam) {
        // A fragment recreated by the system through the no-argument constructor has no handler.
        if (handler == null)
            handler = ((MainActivity) getActivity()).handler;
        final Message msg = handler.obtainMessage();
        msg.what = msgParam;
        msg.arg1 = 0;
        msg.arg2 = 0;
        handler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            LocaleManager.resolveLanguage(getActivity(), "MyPreferences onCreate");

            launchIntent = getActivity().getIntent();

            addPreferencesFromResource(R.xml.preferences);

            prefs = new Prefs(getActivity());

            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String actionSource = AppUtils.getAppPackageName(getActivity().getApplicationContext(), false) + ".f_a_na_s";

            try {
                // Built here for the first session; onResume builds it again each time the
                // fragment resumes.
                sourceIntent = new Intent(actionSource);
            }
            catch(Exception e) {
            }

            languagePref = (ListPreference) findPreference(Prefs.languageList);
            // Each of these listeners returns true, so every new value is stored. Storing it is
            // what fires onSharedPreferenceChanged.
            languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            actionWhenScreenOnPref = (ListPreference)findPreference(Prefs.lpActionWhenScreenOn);
            actionWhenScreenOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            delayDisablePref = (ListPreference)findPreference(Prefs.lpDelayDisableWhenScreenOff);
            delayDisablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            suspensionPref = (ListPreference)findPreference(Prefs.lpSuspensionDisableWhenDownload);
            suspensionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            autostartPref = (CheckBoxPreference)findPreference(Prefs.cbpAutostart);

            // From API 26 (O) on, the active checkbox is taken off the screen. activePref still
            // holds it, so loadValues can still call setChecked on it.
            PreferenceCategory cat = (PreferenceCategory)findPreference("prefcat_pc_n");
            activePref = (CheckBoxPreference)findPreference(Prefs.cbpActive);
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // On these versions findPreference no longer finds cbpActive, so
            // onSharedPreferenceChanged returns early for that key and mode 1 is not sent.
            if(sdkVersion >= android.os.Build.VERSION_CODES.O) {
                cat.removePreference(activePref);
            }

            vibrationPref = (CheckBoxPreference)findPreference(Prefs.cbpVibrationActive);

            // Each optional entry below is skipped if the XML lacks it or if the builder returns
            // null. Otherwise the intent becomes the entry's click action.
            descriptionPref = getPreferenceManager().findPreference("pref_o_ps_description");
            if (descriptionPref != null) {
                descriptionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sendMessage(101);
                        return true;
                    }
                });
            }

            wwwPref = getPreferenceManager().findPreference("pref_o_ps_www");
            if (wwwPref != null) {
                Intent intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_company_full));
                if (intent != null) {
                    wwwPref.setIntent(intent);
                }
            }

            emailPref = getPreferenceManager().findPreference("pref_o_ps_email");
            if (emailPref != null) {
                Intent intent = AppUtils.buildMailIntent(getActivity(), getResources().getString(R.string.tf_email), AppUtils.getAppPackageName(getActivity(), false), "");
                if (intent != null) {
                    emailPref.setIntent(intent);
                }
            }

            ratePref = getPreferenceManager().findPreference("pref_o_ps_rate");
            if (ratePref != null) {
                Intent intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_market) + AppUtils.getAppPackageName(getActivity(), false));
                // Falls back to the second base URL plus the package name when the first cannot
                // produce an intent.
                if (intent == null) {
                    intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_play_google_com) + AppUtils.getAppPackageName(getActivity(), false));
                }
                if (intent != null) {
                    ratePref.setIntent(intent);
                }
            }

            morePref = getPreferenceManager().findPreference("pref_o_ps_more");
            if (morePref != null) {
                Intent intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_cygnus_software));
                if (intent != null) {
                    morePref.setIntent(intent);
                }
            }

            privacyPref = getPreferenceManager().findPreference("pref_o_ps_privacy_policy");
            if (privacyPref != null) {
                Intent intent = AppUtils.buildViewIntent(getActivity(), getResources().getString(R.string.tf_www_privacy_policy));
                if (intent != null) {
                    privacyPref.setIntent(intent);
                }
            }

            loadValues();

            // Covers only the top-level entries; updateSummary recurses into categories.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                updateSummary(sharedPrefs, getPreferenceScreen().getPreference(i));
            }

            // Registered last, so the writes made by loadValues above do not trigger it.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            if (sourceIntent != null) {
                // onResume creates sourceIntent again.
                sourceIntent = null;
            }
        }
        catch(Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created fresh on every resume, so a notice never carries extras left over from an
        // earlier session.
        sourceIntent = new Intent(AppUtils.getAppPackageName(getActivity().getApplicationContext(), false) + ".f_a_na_s");
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration at the end of onCreate.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        try {
            // Keys with no entry on this screen are ignored, including cbpActive once it has been
            // removed on API 26 and later.
            Preference pref = findPreference(key);
            if (pref == null) {
                return;
            }

            // The first language change is handed to the handler instead of updating the summary
            if (key.equals(Prefs.languageList)) {
                if (languageNotified == false) {
                    languageNotified = true;
                    onLanguageChanged();
                    return;
                }
            }

            updateSummary(sharedPreferences, key);

            // The active checkbox sends mode 1. Vibration, delay, suspension and screen-on action
            // send mode 4. Autostart and later language changes only get their summary updated.
            if (key.equals(Prefs.cbpActive)) {
                sendSettingChanged(1);
            }

            if (key.equals(Prefs.cbpVibrationActive) || key.equals(Prefs.lpDelayDisableWhenScreenOff) || key.equals(Prefs.lpSuspensionDisableWhenDownload) || key.equals(Prefs.lpActionWhenScreenOn)) {
                sendSettingChanged(4);
            }
        }
        catch (Exception e) {
        }
    }
}
