/*
 * Wraps the app's default SharedPreferences: public key-name constants, seeding of typed defaults,
 * single-value getters and setters, and a loadSettings snapshot of the main options. Every
 * accessor refetches the default preferences into the prefs field, and writeValue checks keys
 * against that field, so setDefaults assigns it before its first writeValue. Getters return 0,
 * false or "" for a missing key, and every exception is swallowed. The int, long and boolean
 * setters change only keys that already exist, so a key must be seeded by setDefaults before they
 * have any effect, while putString always writes.
 */
package eu.valriza.tools.wifiauto.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.valriza.tools.wifiauto.tools.AppUtils;
import eu.valriza.tools.wifiauto.tools.TimeUtils;

public class Prefs {
    //preferences types - typy preferencji
    public enum PrefType {
        /**
         * Selects which Editor put method writeValue calls and how it parses the default string.
         */
        A_STR,
        B_INT,
        C_BOOL,
        D_LONG,
        E_FLOAT
    }
    /**
     * Value holder filled by loadSettings; as a non-static inner class it needs a Prefs instance
     * to be created, and its field initializers are always replaced by the constructor arguments.
     */
    public class Settings{
        public String language = "#";
        public boolean cbpActive = true;
        public boolean cbpVibration = true;
        public String lpActionOnScreenOn = "0";
        public boolean cbpAutostartEnabled = true;
        public int lpRefreshDelay = 10;
        public int lpDelayDisable = 0;
        public int lpSuspensionDisable = 0;
        public boolean showStatusServiceEnabled = true;
        public boolean actualAppEnabled = true;
        public Settings(
                String language,
                boolean cbpActive,
                boolean cbpVibration,
                String lpActionOnScreenOn,
                boolean cbpAutostartEnabled,
                int lpRefreshDelay,
                int lpDelayDisable,
                int lpSuspensionDisable,
                boolean showStatusServiceEnabled,
                boolean actualAppEnabled
        ){
            this.language = language;
            this.cbpActive = cbpActive;
            this.cbpVibration = cbpVibration;
            this.lpActionOnScreenOn = lpActionOnScreenOn;
            this.cbpAutostartEnabled = cbpAutostartEnabled;
            this.lpRefreshDelay = lpRefreshDelay;
            this.lpDelayDisable = lpDelayDisable;
            this.lpSuspensionDisable = lpSuspensionDisable;
            this.showStatusServiceEnabled = showStatusServiceEnabled;
            this.actualAppEnabled = actualAppEnabled;
        }
    }
    private Context context;
    /**
     * Reassigned by setDefaults and by every getter and setter; writeValue reads it without
     * refetching, so it is null until one of those has run.
     */
    private SharedPreferences prefs;
    public static String lpActionWhenScreenOn = "pref_g_lp_action_when_you_turn_on_the_screen";
    public static String lpDelayDisableWhenScreenOff="pref_g_lp_delay_disable_when_screen_turns_off";
    public static String lpSuspensionDisableWhenDownload="pref_g_lp_suspension_disable_when_active_download";
    public static String cbpActive = "pref_n_cbp_active";
    public static String cbpVibrationActive = "pref_n_cbp_vibration_active";
    public static String cbpAutostart="pref_g_cbp_autostart";
    
    /**
     * These short keys are written only by the first block of setDefaults, which runs only when
     * justNew is false.
     */
    public static String dateLast = "dl";
    public static String dateDetail = "dd";
    public static String dataVersion = "dv";
    public static String ratingLastShow = "rls";
    public static String ratingLastClick = "rlc";
    public static String admobLastShow = "admob_ls";
    public static String fragmentActual = "non_pref_i_fragment_actual"; //value 0

    public static String fragmentLast = "non_pref_i_fragment_last"; //value 0
    public static String fragmentMode = "non_pref_i_fragment_mode"; //value 0
    public static String fragmentIdChild = "non_pref_i_fragment_id_child"; //value 0
    public static String fragmentIdParent = "non_pref_i_fragment_id_parent"; //value 0
    public static String listPos="non_pref_list_pos"; //default value = 0
    public static String taskListFilterMainType="non_pref_fragm_TASK_list_filter_main_type"; //default value = 02
    public static String taskListFilterValue="non_pref_fragm_TASK_list_filter_value"; //default value = ""
    public static String taskListPosition="non_pref_fragm_TASK_list_position"; //default value = -1
    public static String taskListMainSortType="non_pref_fragm_TASK_list_main_sort_type"; //default value = 01
    public static String taskDetailId = "non_pref_fragm_TASK_detail_id";
    public static String taskDetailName = "non_pref_fragm_TASK_detail_name"; //default value = ""
    public static String taskDetailType="non_pref_fragm_TASK_detail_type"; //default value = 0
    public static String taskDetailDate = "non_pref_fragm_TASK_detail_date";
    public static String taskDetailSetTime = "non_pref_fragm_TASK_detail_set_time"; //default value = 0
    public static String taskDetailActive = "non_pref_fragm_TASK_detail_active"; //default value = false
    public static String taskDetailWeekDays = "non_pref_fragm_TASK_detail_wd"; //default value = 0

    public static String lastWifiSwitch="non_pref_last_wifi_switch";
    public static String lastMobileSwitch = "non_pref_last_mobile_switch";
    public static String lastServiceSwitch = "non_pref_last_service_switch";
    
    public static String showStatusService="non_pref_show_status_service";
    public static String lastWifiStatus = "non_pref_last_wifi_status"; //value 0
    public static String lastMobileStatus = "non_pref_last_mobile_status"; //value 0
    public static String actualAppEnable="non_pref_actual_app_enable";
    
    public static String languageList = "pref_d_lp_language_list";
    public static String adFirstInterval="aafi";
    public static String adsLastShow="aals";
    /**
     * Holds the same key string as ratingLastClick, so both constants name one stored entry.
     */
    public static String ratingLastClickDup = "rlc";
    public static String refreshInterval = "rfi";
    public static String serviceLch = "service_lch";
    public static String activeWidgets="list_avtive_widgets";
    
    public Prefs(Context c){
        this.context=c;
    }
    /**
     * Starts from a seeded Settings and overrides it from storage. Absent keys don't fall back to
     * the seed: booleans read false and strings read "". With no defaults written, cbpActive comes
     * back false and language "". If a read throws, the later fields keep their seed values.
     */
    public Settings loadSettings(){
        Settings s = new Settings("#", true, true, "0", true, 1, 0, 0, true, false);
        try{
            s.language = this.getString(Prefs.languageList, "#");
            s.cbpActive = this.getBoolean(Prefs.cbpActive);
            s.cbpVibration = this.getBoolean(Prefs.cbpVibrationActive);
            s.lpActionOnScreenOn = this.getString(Prefs.lpActionWhenScreenOn, "0");
            s.cbpAutostartEnabled = this.getBoolean(Prefs.cbpAutostart);
            // Not read from storage: set to 10 whenever this line is reached, replacing the seed's
            // 1; only an exception in an earlier read leaves 1.
            s.lpRefreshDelay = 10;
            // These two options are stored as strings (setDefaults writes them as A_STR), so they
            // are read with getString and converted by AppUtils.toInt.
            s.lpDelayDisable = AppUtils.toInt(this.getString(Prefs.lpDelayDisableWhenScreenOff, "0"));
            s.lpSuspensionDisable = AppUtils.toInt(this.getString(Prefs.lpSuspensionDisableWhenDownload, "0"));
            s.showStatusServiceEnabled = this.getBoolean(Prefs.showStatusService);
            s.actualAppEnabled = this.getBoolean(Prefs.actualAppEnable);
        }
        catch(Exception e){
        }
        return s;
    }
    /**
     * With justNew false, every listed key that is missing gets its default and existing values
     * are kept. With justNew true, the first block is skipped and each key of the second list that
     * already exists is overwritten with its default, while missing keys stay missing; for example
     * a stored cbpActive of false becomes true. All writes share one editor and one commit, so an
     * exception before commit discards every pending write.
     */
    public void setDefaults(boolean justNew) {
        try{
            // Must be assigned before the first writeValue, which reads prefs directly.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            android.content.SharedPreferences.Editor e=prefs.edit();
            if (!justNew) {
                //all preferences - można dodać od razu domyślną wartość
                writeValue(e, languageList, "#", PrefType.A_STR, false); // default=#
                writeValue(e, dateLast, "", PrefType.A_STR, false);
                writeValue(e, dateDetail, "", PrefType.A_STR, false);
                writeValue(e, dataVersion, "", PrefType.A_STR, false);
                // Both interval keys start at the current time in milliseconds, and since they are
                // written only when missing they keep the time of the first seeding.
                writeValue(e, refreshInterval, AppUtils.longToString(TimeUtils.getNowMillis()), PrefType.D_LONG, false);
                writeValue(e, ratingLastShow, "0", PrefType.D_LONG, false); // default=0
                writeValue(e, ratingLastClick, "0", PrefType.D_LONG, false); // default=0
                writeValue(e, adFirstInterval, AppUtils.longToString(TimeUtils.getNowMillis()), PrefType.D_LONG, false);
                writeValue(e, ratingLastClickDup, "0", PrefType.D_LONG, false); // default=0
                writeValue(e, adsLastShow, "0", PrefType.D_LONG, false); // default=0
                // Inside this block justNew is always false, so these calls act like the ones
                // above.
                writeValue(e, admobLastShow, "0", PrefType.D_LONG, justNew); // default=0
                writeValue(e, lastWifiSwitch, "", PrefType.A_STR, justNew);
                writeValue(e, lastMobileSwitch, "", PrefType.A_STR, justNew);
                writeValue(e, lastServiceSwitch, "", PrefType.A_STR, justNew);
                writeValue(e, actualAppEnable, "false", PrefType.C_BOOL, justNew); // default=false
                writeValue(e, activeWidgets, "", PrefType.A_STR, justNew);
                writeValue(e, serviceLch, "0", PrefType.D_LONG, justNew); // default=0
            }
            //new preferences
            writeValue(e, listPos, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, fragmentActual, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, fragmentLast, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, fragmentMode, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, fragmentIdChild, "0", PrefType.D_LONG, justNew); // default=0
            writeValue(e, fragmentIdParent, "0", PrefType.D_LONG, justNew); // default=0
            writeValue(e, taskListFilterMainType, "02", PrefType.A_STR, justNew);
            writeValue(e, taskListFilterValue, "", PrefType.A_STR, justNew);
            writeValue(e, taskListPosition, "-1", PrefType.B_INT, justNew); // default=-1
            writeValue(e, taskListMainSortType, "01", PrefType.A_STR, justNew);
            writeValue(e, taskDetailId, "0", PrefType.D_LONG, justNew); // default=0
            writeValue(e, taskDetailName, "", PrefType.A_STR, justNew);
            writeValue(e, taskDetailType, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, taskDetailDate, "0", PrefType.D_LONG, justNew); // default=0
            writeValue(e, taskDetailSetTime, "0", PrefType.D_LONG, justNew); // default=0
            writeValue(e, taskDetailActive, "false", PrefType.C_BOOL, justNew); // default=false
            writeValue(e, taskDetailWeekDays, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, showStatusService, "true", PrefType.C_BOOL, justNew); // default=true
            writeValue(e, lastWifiStatus, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, lastMobileStatus, "0", PrefType.B_INT, justNew); // default=0
            writeValue(e, cbpActive, "true", PrefType.C_BOOL, justNew); // default=true
            writeValue(e, cbpVibrationActive, "true", PrefType.C_BOOL, justNew); // default=true
            writeValue(e, lpActionWhenScreenOn, "0", PrefType.A_STR, justNew); // default=0
            writeValue(e, lpDelayDisableWhenScreenOff, "0", PrefType.A_STR, justNew); // default=0
            writeValue(e, lpSuspensionDisableWhenDownload, "0", PrefType.A_STR, justNew); // default=0
            writeValue(e, cbpAutostart, "true", PrefType.C_BOOL, justNew); // default=true
            // commit writes synchronously; its boolean result is ignored.
            e.commit();
        }catch(Exception ex){}
    }
    // writes the default when the key is missing (onlyright == false) or already present (onlyright == true)
    private void writeValue(SharedPreferences.Editor e, String key, String def, PrefType type, boolean onlyright){
        // contains checks what was stored before this pass, not the editor's pending puts, so a
        // key listed twice in one pass is judged twice by the old state.
        if ((!prefs.contains(key) && !onlyright) || (prefs.contains(key) && onlyright)){
            if  (type == PrefType.A_STR) {
                e.putString(key, def);
            } else if  (type == PrefType.B_INT) {
                // A default that does not parse, such as "", throws NumberFormatException, which
                // reaches the catch in setDefaults before commit runs.
                e.putInt(key, Integer.parseInt(def));
            } else if  (type == PrefType.C_BOOL) {
                // parseBoolean never throws; any text other than "true", ignoring case, gives
                // false.
                e.putBoolean(key, Boolean.parseBoolean(def));
            } else if  (type == PrefType.D_LONG) {
                e.putLong(key, Long.parseLong(def));
            } else if  (type == PrefType.E_FLOAT) {
                e.putFloat(key, Float.parseFloat(def));
            }
        }
    }
    //Read int value of the key
    public int getInt(String key){
        // A missing key gives 0; an entry stored with another type makes getInt throw
        // ClassCastException, which is swallowed, so that also gives 0.
        int value = 0;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) value = prefs.getInt(key, 0);
        } catch(Exception ex) { }
        return value;
    }
    //Read long value of the key
    public long getLong(String key){
        // Same rules as getInt: 0 for a missing or non-long entry.
        long value = 0;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) value = prefs.getLong(key, 0);
        } catch(Exception ex) { }
        return value;
    }
    //Read string value of the key
    public String getString(String key, String def){
        // A missing key yields "" rather than def, since def only reaches prefs.getString after
        // contains has found the key; getString(languageList, "#") on fresh storage returns "".
        String value="";
        try{
            prefs=PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) value=prefs.getString(key, def);
        }catch(Exception e){}
        return value;
    }
    //Write int (key, value)
    public void putInt(String key, int value) {
        // Writes only when the key already exists; for a key setDefaults never seeded the call
        // does nothing.
        SharedPreferences.Editor e;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                e=prefs.edit();
                e.putInt(key, value);
                e.commit();
            }
        } catch(Exception ex) { }
    }
    //Write long (key, value)
    public void putLong(String key, long value) {
        // Existing keys only, as in putInt.
        SharedPreferences.Editor e;
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                e=prefs.edit();
                e.putLong(key, value);
                e.commit();
            }
        } catch(Exception ex) { }
    }
    //Write string key, value
    public void putString(String key, String value) {
        SharedPreferences.Editor e;
        try {
            // Unlike the other setters, this one creates the key when it is missing.
            prefs=PreferenceManager.getDefaultSharedPreferences(context);
            e=prefs.edit();
            e.putString(key, value);
            e.commit();
        }catch(Exception ex){}
    }
    //Read boolean value of the key
    public boolean getBoolean(String key){
        // An absent key and a non-boolean entry both give false.
        boolean value=false;
        try{
            prefs=PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) value=prefs.getBoolean(key, false);
        }catch(Exception e){}
        return value;
    }
    //Write boolean (key, value)
    public void putBoolean(String key, boolean value) {
        // Existing keys only, as in putInt.
        SharedPreferences.Editor e;
        try {
            prefs=PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.contains(key)) {
                e=prefs.edit();
                e.putBoolean(key, value);
                e.commit();
            }
        } catch(Exception ex) { }
    }

}
