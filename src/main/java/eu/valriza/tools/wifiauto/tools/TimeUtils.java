/*
 * Date and time helpers built on Calendar and SimpleDateFormat, all using the device's default
 * time zone and locale. They format millisecond times as text, compare two instants by local
 * calendar fields, and extract the time of day or the weekday. The comparison and extraction
 * methods return false or 0 when an exception occurs.
 */
package eu.valriza.tools.wifiauto.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * The format pattern follows SimpleDateFormat; an invalid pattern throws
     * IllegalArgumentException to the caller, since these formatting methods have no catch.
     */
    public static String formatTime(long millis, String format) {
        String dateTime;
        Locale locale=Locale.getDefault();
        SimpleDateFormat sdf=new SimpleDateFormat(format, locale);
        Date date=new Date(millis);
        dateTime=sdf.format(date);
        return dateTime;
    }

    public static String formatNow(String format) {
        String dateTime;
        Locale locale=Locale.getDefault();
        SimpleDateFormat sdf=new SimpleDateFormat(format, locale);
        Date date=new Date();
        dateTime=sdf.format(date);
        return dateTime;
    }

    public static String formatCalendar(Calendar calendar, String format) {
        String dateTime;
        long millis=calendar.getTimeInMillis();
        dateTime=formatTime(millis, format);
        return dateTime;
    }

    public static String getCurrentTimestamp() {
        String dateTime;
        Date date = new Date();
        Locale locale=Locale.getDefault();
        // Fixed pattern with milliseconds and an underscore between date and time, so the text
        // contains no spaces.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", locale);
        dateTime = sdf.format(date);
        return dateTime;
    }

    public static Calendar toCalendar(long millis) {
        Calendar calNow;
        calNow=Calendar.getInstance();
        calNow.setTimeInMillis(millis);
        return calNow;
    }

    /**
     * True only when every bit of expectedFlag is set in mask: mask 5 (binary 101) with flag 4 is
     * true, with flag 6 false. An expectedFlag of 0 is always true.
     */
    public static boolean hasFlag(int mask, int expectedFlag) {
        return (mask & expectedFlag) == expectedFlag;
    }

    /** Maps an index 1..7 to a single-bit flag; other values give 0. */
    public static int mapIndexToFlag(int index) {
        int flag=0;

        // Each index n gives 1 shifted left by n-1, so 3 gives 4 and 7 gives 64.
        switch(index) {
            case 1: flag=1; break;
            case 2: flag=2; break;
            case 3: flag=4; break;
            case 4: flag=8; break;
            case 5: flag=16; break;
            case 6: flag=32; break;
            case 7: flag=64; break;
        }

        return flag;
    }

    /**
     * Compares year, month, day, hour and minute in the local time zone, so 10:15:05 and 10:15:59
     * on one day match, but 10:15:59 and 10:16:00 do not.
     */
    public static boolean isSameMinute(long millisFirst, long millisSecond) {
        boolean ret=false;

        try {
            Calendar calFirst = Calendar.getInstance();
            calFirst.setTimeInMillis(millisFirst);

            Calendar calSecond = Calendar.getInstance();
            calSecond.setTimeInMillis(millisSecond);

            if (calFirst.get(Calendar.YEAR) == calSecond.get(Calendar.YEAR)) {
                if (calFirst.get(Calendar.MONTH) == calSecond.get(Calendar.MONTH)) {
                    if (calFirst.get(Calendar.DAY_OF_MONTH) == calSecond.get(Calendar.DAY_OF_MONTH)) {
                        if (calFirst.get(Calendar.HOUR_OF_DAY) == calSecond.get(Calendar.HOUR_OF_DAY)) {
                            if (calFirst.get(Calendar.MINUTE) == calSecond.get(Calendar.MINUTE)) {
                                ret=true;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
        }

        return ret;
    }

    /**
     * Current time in milliseconds since the epoch, the base for the reminder timestamps stored in
     * Prefs.
     */
    public static long getNowMillis() {
        Calendar calNow;
        calNow=Calendar.getInstance();
        long millis=calNow.getTimeInMillis();
        return millis;
    }

    /**
     * Seconds since local midnight, from 0 to 86399: 13:45:30 gives 46800 + 2700 + 30 = 49530.
     */
    public static long secondsOfDay(long millis) {
        long seconds=0;

        try {
            Calendar calTime=Calendar.getInstance();
            calTime.setTimeInMillis(millis);

            seconds=(calTime.get(Calendar.HOUR_OF_DAY)*3600);
            seconds+=(calTime.get(Calendar.MINUTE)*60);
            seconds+=calTime.get(Calendar.SECOND);
        }
        catch(Exception e) {
        }

        return seconds;
    }

    /**
     * Ignores the date and seconds; only the hour of day (0-23) and minute are compared, so 08:00
     * and 20:00 differ.
     */
    public static boolean isSameTimeOfDay(long millisFirst, long millisSecond) {
        boolean ret=false;

        try {
            Calendar calFirst = Calendar.getInstance();
            calFirst.setTimeInMillis(millisFirst);

            Calendar calSecond = Calendar.getInstance();
            calSecond.setTimeInMillis(millisSecond);

            if (calFirst.get(Calendar.HOUR_OF_DAY) == calSecond.get(Calendar.HOUR_OF_DAY)) {
                if (calFirst.get(Calendar.MINUTE) == calSecond.get(Calendar.MINUTE)) {
                    ret=true;
                }
            }
        }
        catch(Exception e) {
        }

        return ret;
    }

    /**
     * Returns the Calendar DAY_OF_WEEK value, 1 for Sunday through 7 for Saturday, and 0 only if
     * an exception occurred.
     */
    public static int getDayOfWeek(long millis) {
        int day=0;

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);
            day=cal.get(Calendar.DAY_OF_WEEK);
        }
        catch(Exception e) {
        }

        return day;
    }
}
