/*
 * Runs the app on the host much as a device and a user would, then records what results. start
 * prepares the device and launches through AppTestBase, then runs play and settle for each step.
 * settle must follow every step, because a step can request a service start or switch Wi-Fi, and
 * only settle turns those into what Android would deliver. After the last step the decor view and
 * every dialog still showing are drawn onto one canvas.
 */
package eu.valriza.tools.wifiauto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on the Robolectric host (run with -Dtest=AppStart, kept out of the test run):
 * does what Android does to open the launcher activity and start the service it asks for, then
 * prints the texts on screen, open dialogs included, and writes target/app-start.png.
 * -Dsteps="a,b,..." plays a user's actions first (drawer:ID, menu:ID, tap:ID, type:ID=text,
 * choose:ID=label, row:N, hold:N, item:text, time:HH.MM, date:YYYY-MM-DD,
 * button:positive|negative|neutral, back) and the system's events (system:ACTION, wait:seconds);
 * IDs are the app's view and menu ids.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The device: Wi-Fi on and connected to a known network, no mobile data, and a browser,
        // a store and a mail app that open the app's links.
        installViewer();
        setNetworks(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED);
        launch();
        settle();
        // An empty steps property splits into one empty string, which this check skips. Spaces
        // around entries such as "a, b" are trimmed away.
        for (String step : System.getProperty("steps", "").split(","))
            if (!step.trim().isEmpty()) {
                System.out.println("== Step " + step.trim());
                play(step.trim());
                settle();
            }

        View window = activity.getWindow().getDecorView();
        System.out.println("== Screen");
        printTexts(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        // Dialogs sit in their own windows, which nothing lays out here, so each one is measured
        // at nine tenths of the screen width and at most the screen height, then drawn centred.
        // For example, a 360-pixel window gives a width of 324 and a left offset of 18.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialog list can still hold dialogs that were dismissed since, and those
            // are skipped.
            if (!dialog.isShowing())
                continue;
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("== Dialog");
            printTexts(dialogView);
            int width = window.getWidth() * 9 / 10;
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, dialogView.getMeasuredWidth(), dialogView.getMeasuredHeight());
            // save and restore keep one dialog's translation from adding to the next dialog's
            // offset.
            canvas.save();
            canvas.translate((window.getWidth() - width) / 2f, (window.getHeight() - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/app-start.png");
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture: " + png.getAbsolutePath());
    }

    /** Runs the service starts the app asked for and lets background work report back. */
    private void settle() throws InterruptedException {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        boolean wifiOn = wifi.isWifiEnabled();
        // Twenty rounds with a 100 ms sleep give background threads at least two seconds to report
        // back. Each round first runs any service start the app requested, because a broadcast can
        // make it ask again.
        for (int i = 0; i < 20; i++) {
            runRequestedService();
            for (String opened = nextOpened(); opened != null; opened = nextOpened())
                System.out.println("== Opened " + opened);
            // Android tells the app when Wi-Fi was switched, and connects to the known network.
            if (wifi.isWifiEnabled() != wifiOn) {
                // Mobile data stays disconnected. The network entry is updated before the
                // broadcast so that receivers see connectivity that matches the new Wi-Fi state.
                wifiOn = wifi.isWifiEnabled();
                setNetworks(wifiOn ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
                app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                        wifiOn ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
            }
            Thread.sleep(100);
        }
    }

    /**
     * Turns a name from a step into a resource id. A name that is not found gives 0.
     */
    private int id(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private void play(String step) {
        // Appending ":" lets indexOf succeed for steps without a colon, so "back" gives the verb
        // "back", and Math.min then gives an empty value instead of an index past the end. For
        // example, "row:3" gives the verb "row" and the value "3".
        String verb = step.substring(0, (step + ":").indexOf(':'));
        String value = step.substring(Math.min(step.length(), verb.length() + 1));
        // Both lookups happen before the step runs. list is null unless the task list is on
        // screen, and only row and hold use it; the dialog steps act on the dialog that was shown
        // last.
        ListView list = activity.findViewById(id("ftl_lv_tasks_list", "id"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The verbs are separate ifs rather than else-ifs, and an unknown verb does nothing. Only
        // time and date also fall into the shared confirm further down.
        if (verb.equals("drawer"))
            ((NavigationView) activity.findViewById(id("am_nav_view", "id"))).getMenu().performIdentifierAction(id(value, "id"), 0);
        if (verb.equals("menu"))
            shadowOf(activity).clickMenuItem(id(value, "id"));
        if (verb.equals("tap")) {
            View view = activity.findViewById(id(value, "id"));
            long time = SystemClock.uptimeMillis();
            // A down and an up 50 ms apart at the view's centre, so the view's own touch handling
            // sees a tap rather than a direct performClick.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        // Only the text before the first "=" names the view. Everything after it is kept whole,
        // even when it contains further "=" signs.
        if (verb.equals("type"))
            ((TextView) activity.findViewById(id(value.split("=")[0], "id"))).setText(value.substring(value.indexOf('=') + 1));
        if (verb.equals("choose")) {
            Spinner spinner = activity.findViewById(id(value.split("=")[0], "id"));
            // Every matching label is selected in turn, so with duplicate labels the last one
            // wins; false turns off the selection animation.
            for (int i = 0; i < spinner.getCount(); i++)
                if (spinner.getItemAtPosition(i).toString().equals(value.substring(value.indexOf('=') + 1)))
                    spinner.setSelection(i, false);
        }
        if (verb.equals("time"))
            ((TimePickerDialog) dialog).updateTime(Integer.parseInt(value.split("\\.")[0]), Integer.parseInt(value.split("\\.")[1]));
        if (verb.equals("date"))
            ((DatePickerDialog) dialog).updateDate(Integer.parseInt(value.split("-")[0]), Integer.parseInt(value.split("-")[1]) - 1,
                    Integer.parseInt(value.split("-")[2]));
        // Picker steps confirm themselves with the positive button, so they need no separate
        // button step.
        if (verb.equals("time") || verb.equals("date"))
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        if (verb.equals("row"))
            list.performItemClick(list.getChildAt(Integer.parseInt(value)), Integer.parseInt(value), 0);
        if (verb.equals("hold"))
            list.getChildAt(Integer.parseInt(value)).performLongClick();
        if (verb.equals("item"))
            for (int i = 0; i < ((AlertDialog) dialog).getListView().getCount(); i++)
                if (((AlertDialog) dialog).getListView().getItemAtPosition(i).toString().equals(value))
                    shadowOf((AlertDialog) dialog).clickOnItem(i);
        if (verb.equals("button"))
            ((AlertDialog) dialog).getButton(value.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                    : value.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL).performClick();
        if (verb.equals("back"))
            activity.onBackPressed();
        if (verb.equals("system"))
            activity.sendBroadcast(new Intent(value));
        if (verb.equals("wait"))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(value)));
    }

    /**
     * Walks the view tree depth first. A view that is not visible hides its whole subtree, and
     * empty texts are skipped; buttons print too, since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
