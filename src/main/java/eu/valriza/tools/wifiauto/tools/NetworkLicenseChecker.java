/*
 * Decides whether the app may run by combining a locally cached verification record with an online
 * Google Play licensing check. The outcome goes to the caller's Handler as message what 500, with
 * arg1 set to 0, 1 or 2. startVerification drives the flow: it reads the Android id, grades the
 * stored record through queryRecordStatus, and either answers at once or clears the cache and
 * calls checkLicenseOnline. The online answer arrives later in LicenseCallback. A successful
 * result rewrites the cache through storeInfo. ssid and networkStatus are shared between the
 * synchronous path and the callback.
 */
package eu.valriza.tools.wifiauto.tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Calendar;

import eu.valriza.tools.wifiauto.prefs.Prefs;

public class NetworkLicenseChecker {

    // Placeholder salt, replace with the application's own values
    private static final byte[] licenseSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    private Context context;
    private Activity activity;
    private Handler handler;
    private Prefs preferences;
    private LicenseCheckerCallback callback;
    private boolean licenseRequired = false;
    private boolean licensingEnabled = true;
    private LicenseChecker licenseChecker = null;

    public String ssid = "";
    public int networkStatus = 0;

    public NetworkLicenseChecker(Context context, Activity activity, Prefs preferences,
                                 Handler handler, boolean licensingEnabled, boolean licenseRequired) {
        this.context = context;
        this.activity = activity;
        this.handler = handler;
        this.preferences = preferences;
        this.licensingEnabled = licensingEnabled;
        this.licenseRequired = licenseRequired;
    }

    /**
     * Returns 1 when the stored record is complete, matches this device and is at most one minute
     * old. Returns -2 when it matches this device but is older. Returns -1 when it is missing,
     * incomplete, unreadable or belongs to another device.
     */
    private int queryRecordStatus() {
        SettingsReader.StoredEntry entry = null;
        try {
            entry = new SettingsReader(preferences).loadStoredEntry();
        } catch (Exception e) {
        }
        if (entry != null) {
            if (!entry.name.equals("") && !entry.hash.equals("") && !entry.code.equals("")) {
                if (entry.name.equals(ssid)) {
                    if (entry.elapsedMinutes > 1) {
                        return -2;
                    } else {
                        return 1;
                    }
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * arg2 is always 0, so receivers only need what and arg1.
     */
    private void sendMessage(int message, int value) {
        Message msg = handler.obtainMessage();
        msg.what = message;
        msg.arg1 = value;
        msg.arg2 = 0;
        handler.sendMessage(msg);
    }

    private void storeInfo() {
        String info = "";
        String data = "";
        try {
            // Each value is stored only if encryption produced a non-empty string, so a failure
            // leaves the previous value in place.
            info = CryptoUtils.encryptString(CryptoUtils.getSecretKey(), ssid);
        } catch (Exception e) {
        }
        try {
            if (!info.equals("")) {
                preferences.putString(Prefs.dateLast, info);
            }
            data = AppUtils.getPackageInfoField(activity, 3);
            if (!data.equals("")) {
                data = CryptoUtils.encryptString(CryptoUtils.getSecretKey(), data);
                preferences.putString(Prefs.dataVersion, data);
            }
        } catch (Exception e) {
            return;
        }
        try {
            info = "";
            try {
                Calendar calendar = Calendar.getInstance();
                // The timestamp is stored as whole minutes since the epoch; for example, 150,000
                // ms gives "2".
                info = CryptoUtils.encryptString(CryptoUtils.getSecretKey(), AppUtils.longToString(calendar.getTimeInMillis() / 60000));
            } catch (Exception e) {
            }
            if (!info.equals("")) {
                preferences.putString(Prefs.dateDetail, info);
            }
        } catch (Exception e) {
        }
    }

    /**
     * dateDetail is not cleared here, only the device id value and the package value.
     */
    private void clearStoredInfo() {
        try {
            preferences.putString(Prefs.dateLast, "");
            preferences.putString(Prefs.dataVersion, "");
        } catch (Exception e) {
        }
    }

    /**
     * licenseChecker and callback must already exist, which startVerification ensures before
     * calling this. Without a connected or available network no request is sent. In that case arg1
     * 1 is reported only for status -1, and for status -2 nothing is sent.
     */
    public void checkLicenseOnline(int status) {
        boolean available = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                if (network != null) {
                    if (network.isConnected() || network.isAvailable()) {
                        licenseChecker.checkAccess(callback);
                        available = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!available && status == -1) {
            sendMessage(500, 1);
        }
    }

    /**
     * Returns false only when a license is required and this is not a test device, without sending
     * any message. Every other path returns true.
     */
    public boolean startVerification(String publicKey) {
        ssid = AppUtils.getAndroidId(context);
        networkStatus = queryRecordStatus();
        boolean test = false;
        if (licenseRequired) {
            test = AppUtils.isTestDevice(ssid);
            if (!test) {
                return false;
            }
        }
        if (licensingEnabled) {
            // For a fresh record (status 1) no checker is built, and the cached result is reported
            // further down.
            if (networkStatus < 0) {
                boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
                callback = new LicenseCallback();
                licenseChecker = new LicenseChecker(context,
                        new ServerManagedPolicy(context,
                                new AESObfuscator(licenseSalt, context.getPackageName(), ssid)), publicKey);
                // A stale record (-2) is checked again only when a network is available. Without a
                // network the stale record is accepted and arg1 2 is sent. A missing record (-1)
                // is always checked.
                boolean doCheck = (isNetworkAvailable && networkStatus == -2) || networkStatus == -1;
                // On a test device where a license is required, the online check is skipped and
                // the cache is refreshed instead.
                if (licenseRequired && test) {
                    doCheck = false;
                    storeInfo();
                }
                if (doCheck) {
                    clearStoredInfo();
                    checkLicenseOnline(networkStatus);
                } else {
                    sendMessage(500, 2);
                }
            }
            if (networkStatus == 1) {
                sendMessage(500, 2);
            }
        } else {
            // With licensing disabled, a required license yields arg1 0. Otherwise the cache is
            // refreshed and arg1 2 is sent.
            if (licenseRequired) {
                sendMessage(500, 0);
            } else {
                storeInfo();
                sendMessage(500, 2);
            }
        }
        return true;
    }

    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int response) {
            // Callbacks may arrive after the activity has closed, and then nothing is sent or
            // stored.
            if (activity.isFinishing()) {
                return;
            }
            sendMessage(500, 2);
            storeInfo();
        }

        @Override
        public void dontAllow(int response) {
            if (activity.isFinishing()) {
                return;
            }
            // 291 is Policy.RETRY
            if (networkStatus == -1) {
                if (response == 291) {
                    sendMessage(500, 1);
                } else {
                    sendMessage(500, 0);
                }
            }
            if (networkStatus == -2 && response != 291) {
                sendMessage(500, 0);
            }
        }

        @Override
        public void applicationError(int response) {
            // Unlike the other callbacks, this one reports even when the activity is finishing.
            sendMessage(500, 0);
        }
    }

}
