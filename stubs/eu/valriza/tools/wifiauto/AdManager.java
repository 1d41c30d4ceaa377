package eu.valriza.tools.wifiauto;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here. It keeps the request time that
 * MainActivity's refresh rule reads and writes, loads and shows no ad (so isLoaded stays false and
 * the load time 0), and never shows a promo.
 */
public class AdManager {
    private long requestTime = 0;

    public void init(Context context) {
    }

    public void attachView(Context context, LinearLayout container) {
    }

    public void removeView() {
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * No ad network answers the request, so nothing is loaded.
     */
    public void reload() {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * 0, as no ad has ever loaded.
     */
    public long getLoadTime() {
        return 0;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * The ad service's status code; the stand-in has no ad service to report on.
     */
    public int getStatus() {
        return 0;
    }

    public boolean showPromo(boolean shortDelay) {
        return false;
    }
}
