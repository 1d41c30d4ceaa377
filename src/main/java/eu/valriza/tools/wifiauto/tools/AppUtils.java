/*
 * Static helpers used across the app: number and string conversion, toasts and dialogs, launching
 * store, web and mail intents, reading package and device details, and time-based reminders. The
 * intent helpers share one pattern: buildViewIntent or buildMailIntent builds the intent and
 * returns null when no activity can handle it, and the openers start it only when it is non-null,
 * swallowing any exception. The rate and promo reminders keep their state in Prefs as millisecond
 * timestamps from TimeUtils.getNowMillis, so a button press or a shown dialog moves the next
 * reminder further out.
 */
package eu.valriza.tools.wifiauto.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.List;

import eu.valriza.tools.wifiauto.MainActivity;
import eu.valriza.tools.wifiauto.R;
import eu.valriza.tools.wifiauto.prefs.Prefs;

public class AppUtils {
    public static int getAppIconRes() {
        return R.drawable.wifiautodemo;
    }

    /**
     * Throws NumberFormatException for null, empty or non-numeric text and for values outside int
     * range, so callers must handle it.
     */
    public static int toInt(String s) {
        return Integer.parseInt(s);
    }

    public static long parseLong(String s) {
        return Long.parseLong(s);
    }

    public static String longToString(long longNbr) {
        return Long.toString(longNbr);
    }

    public static String intToString(int intNbr) {
        return Integer.toString(intNbr);
    }

    /**
     * True only when the id exactly equals one of five fixed strings; the comparison is
     * case-sensitive, and a null id throws NullPointerException.
     */
    public static boolean isTestDevice(String androidId) {
        boolean test=androidId.equals("555aee6036dd4e71") || androidId.equals("3f2f2e1e50022108") ||
                androidId.equals("842e319e27ab752d") || androidId.equals("6fa9af2af8be1a58") ||
                androidId.equals("8b0e00489e9e3c35");
        return test;
    }

    public static String getAppName(Context context) {
        return context.getResources().getString(R.string.app_name_demo);
    }

    private static void showToast(Context context, String msg) {
        Toast toast=Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The toast shows errInfo only when ret is 0; for any other ret it is shown with an empty
     * string.
     */
    public static void showMessage(Context context, int ret, String errInfo) {
        String msg="";
        if(ret==0) {
            msg = errInfo;
        }
        showToast(context, msg);
    }

    /**
     * Tries the store-app URL first; when no installed activity resolves it, buildViewIntent
     * returns null and the web URL from the second string resource is tried. If neither resolves
     * nothing happens, and failures while starting are swallowed.
     */
    public static void openStoreLink(Context context, String appPackage) {
        try {
            Intent intent=buildViewIntent(context, context.getResources().getString(R.string.tf_www_market)+appPackage);
            if(intent==null)
                intent=buildViewIntent(context, context.getResources().getString(R.string.tf_www_play_google_com)+appPackage);
            if(intent!=null) {
                context.startActivity(intent);
            }
        }
        catch(Exception e) {
        }
    }

    public static void sendEmail(Context context, String mailTo, String subject, String body) {
        try {
            Intent intent=buildMailIntent(context, mailTo, subject, body);
            if(intent!=null)
                context.startActivity(intent);
        } catch(Exception e) {
        }
    }

    /**
     * Returns null when no activity matches the VIEW intent for this URL or when building or
     * querying throws, so callers treat null as "cannot open". FLAG_ACTIVITY_NEW_TASK lets the
     * intent be started from a non-activity context such as the application.
     */
    public static Intent buildViewIntent(Context context, String url) {
        Intent intent=null;
        try {
            intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            List<ResolveInfo> apps=context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if(apps.isEmpty())
                intent=null;
        }
        catch(Exception e) {
        }
        return intent;
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent=buildViewIntent(context, url);
            if(intent!=null)
                context.startActivity(intent);
        }
        catch(Exception e) {
        }
    }

    /**
     * Returns the marker "{e}" when condition is false and an empty string when it is true; a null
     * Boolean throws NullPointerException on unboxing.
     */
    public static String errorMarker(Boolean condition) {
        String ret="";

        if(!condition)
            ret+="{e}";

        return ret;
    }

    /**
     * Builds a SENDTO intent addressed through a mailto: URI, with subject and body extras; like
     * buildViewIntent it yields null when no installed app resolves it or when anything throws.
     */
    public static Intent buildMailIntent(Context context, String mailTo, String subject, String body) {
        Intent intent=null;
        try {
            intent=new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            intent.setData(Uri.parse("mailto:"+mailTo));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            List<ResolveInfo> apps=context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if(apps.isEmpty())
                intent=null;
        }
        catch(Exception e) {
        }
        return intent;
    }

    /**
     * With pro set, appends the literal suffix "pro" to this app's own package name, so a package
     * p.q becomes p.qpro; an exception leaves the empty string.
     */
    public static String getAppPackageName(Context context, boolean pro) {
        String appPackage="";

        try {
            if (!pro)
                appPackage = context.getPackageName();
            else
                appPackage = context.getPackageName()+"pro";
        }
        catch(Exception e) {
        }

        return appPackage;
    }

    /**
     * field selects the result: 1 gives the package name, 2 versionName, 3 versionCode as text.
     * Any other value or a failed package lookup gives the empty string, and "?" remains if
     * reading the chosen field throws.
     */
    public static String getPackageInfoField(Context context, int field) {
        String value="";
        PackageInfo packageInfo=null;

        try {
            PackageManager packageManager=context.getPackageManager();
            packageInfo=packageManager.getPackageInfo(context.getPackageName(), 0);
        }
        catch(Exception e1) {
            packageInfo=null;
        }

        if(packageInfo!=null) {
            if(field==1) {
                value="?";
                try {
                    value=packageInfo.applicationInfo.packageName;
                }
                catch(Exception e2) {
                }
            }

            if(field==2) {
                value="?";
                try {
                    value=packageInfo.versionName;
                }
                catch(Exception e2) {
                }
            }

            if(field==3) {
                value="?";
                try {
                    value=intToString(packageInfo.versionCode);
                }
                catch(Exception e2) {
                }
            }
        }

        return value;
    }

    /**
     * Counts the network as usable when an active network exists and reports either connected or
     * available; a missing service or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                if (networkInfo!=null && (networkInfo.isConnected() || networkInfo.isAvailable())) {
                    networkAvailable = true;
                }
            }
        }
        catch(Exception e) {
            networkAvailable = false;
        }

        return networkAvailable;
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so the user must choose a
     * button. OK and the don't button both store the current time as ratingLastClick, which
     * checkRateReminder treats as a permanent stop. Cancel stores nothing, so the reminder can
     * appear again after its interval.
     */
    public static void showRateDialog(final Context context, String dialogTitle, String dialogText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(dialogTitle);
        alertDialogBuilder.setMessage(dialogText).setCancelable(false).setPositiveButton(
                context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int id) {
                        AppUtils.openStoreLink(context, AppUtils.getAppPackageName(context, false));
                        Prefs prefs=new Prefs(context);
                        long millis=TimeUtils.getNowMillis();
                        prefs.putLong(Prefs.ratingLastClick, millis);
                        dlg.cancel();
                    }
                }
        );

        alertDialogBuilder.setNeutralButton(context.getResources().getString(R.string.button_cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    dlg.cancel();
                }
            }
        );

        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.button_dont),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    Prefs prefs=new Prefs(context);
                    long millis=TimeUtils.getNowMillis();
                    prefs.putLong(Prefs.ratingLastClick, millis);
                    dlg.cancel();
                }
            }
        );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a non-cancelable message whose single OK button only closes it.
     */
    public static void showInfoDialog(final Context context, String dialogTitle, String dialogText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(dialogTitle);
        alertDialogBuilder.setMessage(dialogText).setCancelable(false).setPositiveButton(
                context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dlg, int id) {
               dlg.cancel();
           }
       }
        );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static void openDeveloperSite(Context context) {
        try {
            Intent intent=buildViewIntent(context, context.getResources().getString(R.string.tf_www_cygnus_software));
            if(intent!=null)
                context.startActivity(intent);
        }
        catch(Exception e) {
        }
    }

    /**
     * Shows the rate dialog at most once per day, only while online and only while ratingLastClick
     * is still 0. The reference time is refreshInterval from Prefs until a first show, then
     * ratingLastShow. Returns true only when the dialog was shown.
     */
    public static boolean checkRateReminder(final Context context) {
        boolean ret=false;

        try {
            Prefs prefs=new Prefs(context);
            final boolean networkAvailable=isNetworkAvailable(context);

            if (networkAvailable) {
                long refreshInterval=prefs.getLong(Prefs.refreshInterval);
                long lastClick=prefs.getLong(Prefs.ratingLastClick);
                long lastShow=prefs.getLong(Prefs.ratingLastShow);
                long millis=TimeUtils.getNowMillis();

                if(lastClick==0) {
                    if(lastShow>0)
                        refreshInterval=lastShow;

                    // Example: last shown at t and now t+90,000,000 ms gives 90,000,000, above the
                    // 86,400,000 ms (24 h) limit, so the dialog shows; at t+80,000,000 it does
                    // not.
                    long interval=(millis-refreshInterval);

                    if(interval>1000*3600*24) {
                        // Stored before showing, so the next check waits another full day even if
                        // the user then presses Cancel.
                        prefs.putLong(Prefs.ratingLastShow, millis);

                        final String sAppName = getAppName(context);
                        String s1 = String.format(context.getResources().getString(R.string.d_rate_desc), sAppName);

                        showRateDialog(context, context.getResources().getString(R.string.d_rate_please), s1);

                        ret=true;
                    }
                }
            }
        }
        catch(Exception e2) {
        }

        return ret;
    }

    /**
     * Starts MainActivity once enough time has passed since a reference stamp: adFirstInterval
     * from Prefs, or ratingLastClickDup once that is set. The wait is 48 hours while adsLastShow
     * is 0 and 30 days otherwise, and each launch stores now in ratingLastClickDup so the next
     * launch waits a full period.
     */
    public static void checkPromoReminder(final Context context) {
        try {
            Prefs prefs=new Prefs(context);
            final boolean networkAvailable=isNetworkAvailable(context);
            long millis=TimeUtils.getNowMillis();

            if (networkAvailable) {
                long refreshInterval=prefs.getLong(Prefs.adFirstInterval);
                long lastClickStamp=prefs.getLong(Prefs.ratingLastClickDup);
                long lastShowStamp=prefs.getLong(Prefs.adsLastShow);

                if (lastClickStamp > 0)
                    refreshInterval = lastClickStamp;

                long threshold=(1000 * 3600 * 48);

                // The L suffix makes this long arithmetic: 30 days is 2,592,000,000 ms, above the
                // int maximum of 2,147,483,647, so as int it would overflow. The 48-hour value,
                // 172,800,000, fits in int.
                if(lastShowStamp!=0)
                    threshold=(1000L * 3600 * 24 * 30);

                long interval=(millis-refreshInterval);

                if(interval>threshold) {
                    prefs.putLong(Prefs.ratingLastClickDup, millis);

                    Intent intent=new Intent(context, MainActivity.class);
                    context.startActivity(intent);
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Reads the device ANDROID_ID setting; any exception leaves the empty string.
     */
    public static String getAndroidId(Context context) {
        String androidId="";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(Exception e) {
        }
        return androidId;
    }

    /**
     * Attempt 1 shows the consent dialog only while no acceptance time is stored in the private
     * "localPreferences" file. Attempt 2 resets that time to 0, so the dialog appears again on the
     * next attempt 1. Any other attempt value does nothing.
     */
    public static void handleRodoConsent(int attempt, final Context context, final Activity activity) {
        final SharedPreferences preferences = context.getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        long dtAcceptance=preferences.getLong("dtAcceptance", 0);

        if(attempt==1 && dtAcceptance==0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            String s1 = context.getResources().getString(R.string.s_rodo_body_1);
            String s2 = context.getResources().getString(R.string.s_rodo_body_2);
            String s=(s1 + " " + s2);
            // Accepting stores the current time, and commit writes it synchronously, so a
            // following attempt 1 already sees it. Dismissing the dialog without a choice leaves
            // 0, so it returns next time.
            dialogBuilder.setTitle(context.getResources().getString(R.string.s_rodo_title)).setMessage(s).setPositiveButton(context.getResources().getString(R.string.s_rodo_acceptance), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    long millis=TimeUtils.getNowMillis();
                    preferences.edit().putLong("dtAcceptance", millis).commit();
                }
            });

            dialogBuilder.setNegativeButton(context.getResources().getString(R.string.s_rodo_rejection), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    // Rejecting closes the given activity without storing anything.
                    activity.finish();
                }
            });

            dialogBuilder.setNeutralButton(context.getResources().getString(R.string.s_rodo_more), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    // Opens a URL from resources through openUrl; dialog buttons also close the
                    // dialog, so acceptance stays unset.
                    openUrl(context, context.getResources().getString(R.string.tf_google_politycy));
                }
            });

            dialogBuilder.show();
        }

        if(attempt==2) {
            preferences.edit().putLong("dtAcceptance", 0).commit();
        }
    }

    public static void checkSourceFlags(int flags, String event) {
        if((flags & 0x03) == flags) {
            String flagDesc="main";

            switch(flags) {
                case 1:
                    flagDesc="main"; break;
                case 2:
                    flagDesc="inherited"; break;
                case 8:
                    flagDesc="service"; break;
                case 16:
                    flagDesc="preferences"; break;
                default:
                    flagDesc="Unknown"; break;
            }

            if(!flagDesc.equals("")) {
            }
        }
    }
}
