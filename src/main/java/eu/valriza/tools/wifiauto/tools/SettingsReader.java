/*
 * Reads three encrypted string preferences, decrypts them with CryptoUtils and the fixed key, and
 * reports how many minutes have passed since the stored time. The stored time is expected as
 * decimal text counting minutes since the epoch.
 */
package eu.valriza.tools.wifiauto.tools;

import java.util.Calendar;

import eu.valriza.tools.wifiauto.prefs.Prefs;

public class SettingsReader {
    private Prefs settings;

    public SettingsReader(Prefs settings) {
        this.settings=settings;
    }

    public class StoredEntry {
        public String name;
        public String code;
        public String hash;
        public long savedAt;
        public long currentTime;
        public long elapsedMinutes;

        public StoredEntry(String name, String code, String hash, long savedAt, long currentTime, long elapsedMinutes) {
            this.name=name;
            this.code=code;
            this.hash=hash;
            this.savedAt=savedAt;
            this.currentTime=currentTime;
            this.elapsedMinutes=elapsedMinutes;
        }
    }

    /**
     * Returns null when the dateDetail preference is empty or an exception escapes. If the
     * decrypted time does not parse, for instance because decryption failed and gave the empty
     * string, the entry is still returned with all three numbers 0.
     */
    public StoredEntry loadStoredEntry() {
        StoredEntry storedEntry=null;

        try {
            String time = settings.getString(Prefs.dateDetail, "");
            String name = settings.getString(Prefs.dateLast, "");
            String hash = settings.getString(Prefs.dataVersion, "");

            if(!name.equals(""))
                name = CryptoUtils.decryptString(CryptoUtils.getSecretKey(), name);

            if(!hash.equals(""))
                hash = CryptoUtils.decryptString(CryptoUtils.getSecretKey(), hash);

            if(!time.equals("")) {
                time=CryptoUtils.decryptString(CryptoUtils.getSecretKey(), time);

                long savedAt=0;
                long currentTime=0;
                long elapsedMinutes=0;

                try {
                    Calendar now = Calendar.getInstance();
                    savedAt=Long.parseLong(time);
                    currentTime=now.getTimeInMillis()/(60*1000);
                    // Example: stored 29,000,000 and now 29,000,090 minutes give elapsedMinutes
                    // 90.
                    elapsedMinutes=(currentTime-savedAt);
                }
                catch(Exception e2) {
                }

                storedEntry=new StoredEntry(name, time, hash, savedAt, currentTime, elapsedMinutes);
            }
        }
        catch(Exception e) {
        }

        return storedEntry;
    }
}
