/*
 * Formats clock times, dates and durations as short strings and computes the bounds of a local
 * day. The date and time formatters route through the hour-and-minute getShortDayTime, which picks
 * a 12- or 24-hour layout from the device setting. Every two-digit field is padded by
 * fixSingleNumber. getTodaysTimes returns a two-element array holding the start and the end of the
 * day.
 */
package com.evravan.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Calendar;

public class NumericUtils {
    /**
     * Numbers below 10 get a leading zero, so 7 gives "07"; 10 and above are left as they are.
     */
    public static String fixSingleNumber(int n) {
        if (n < 10)
            return "0" + n;
        else
            return String.valueOf(n);
    }
    
    public static String getShortDayTime(Context context, int hour, int minute) {
        String amPm = null;
        String hourStr = null;
        int hourFormat = DateFormat.is24HourFormat(context) ? 24 : 12;
        // 12-hour mapping: 0 gives "12" am, 9 gives "09" am, 12 gives "12" pm and 15 gives "03"
        // pm, so 15:05 becomes "03:05pm".
        if (hourFormat == 12) {
            if (hour <= 11) {
                if (hour == 0)
                    hourStr = "12";
                else
                    hourStr = fixSingleNumber(hour);
                amPm = "am";
            } else if (hour >= 12) {
                amPm = "pm";
                if (hour == 12) 
                    hourStr = fixSingleNumber(hour);
                else
                    hourStr = fixSingleNumber(hour - 12);
            }
        } else 
            hourStr = fixSingleNumber(hour);
        StringBuilder sb = new StringBuilder();
        sb.append(hourStr);
        sb.append(':');
        sb.append(fixSingleNumber(minute));
        if (!TextUtils.isEmpty(amPm))
            sb.append(amPm);
        return sb.toString();
    }
    
    public static String getShortDayTime(Context context, long timeInMillis) {
        Time t = new Time();
        t.set(timeInMillis);
        return getShortDayTime(context, t.hour, t.minute);
    }
    
    public static String getFullDayTime(Context context, long timeInMillis) {
        Time t = new Time();
        t.set(timeInMillis);
        
        // show the day number, month and short time
        StringBuilder sb = new StringBuilder();
        boolean required;
        // The locale's order of day, month and year characters decides the layout; the year is
        // skipped, and a slash follows only the first field appended, so day-first order on 5
        // March gives "05/03, " followed by the short time.
        char[] dateFormat = DateFormat.getDateFormatOrder(context);
        for (int i = 0; i < dateFormat.length; i++) {
            required = false;
            switch (dateFormat[i]) {
            case DateFormat.DATE:
                required = sb.length() == 0;
                sb.append(fixSingleNumber(t.monthDay));
                break;
            case DateFormat.MONTH:
                required = sb.length() == 0;
                sb.append(fixSingleNumber(t.month + 1));
                break;
            }
            if (required) {
                sb.append('/');
            }
        }
        sb.append(", ");

        sb.append(getShortDayTime(context, timeInMillis));
        
        return sb.toString();
    }
    
    public static String getFormattedTime(int sec, boolean includeZeroHour, boolean includeSeconds) {
        String time;
        
        // -1 means an unknown duration and is shown as placeholders.
        if (sec == -1) {
            time = "--:--:--";
        } else {
            StringBuilder sb = new StringBuilder();
            // Hours are not padded, e.g. 3725 with includeZeroHour false and includeSeconds true
            // gives "1:02:05", while 125 with both flags false gives "02".
            int hour = sec / 3600;
            if (includeZeroHour || hour > 0) {
                sb.append(hour + ":");
            }
            sec = sec - hour * 3600;
            int mins = sec / 60;
            sb.append(fixSingleNumber(mins));
            if (includeSeconds) {
                int secs = sec - mins * 60;
                sb.append(":" + fixSingleNumber(secs));
            }
            
            time = sb.toString();
        }
        return time;
    }
    
    public static long[] getTodaysTimes() {
        return getTodaysTimes(System.currentTimeMillis());
    }

    public static long[] getTodaysTimes(long timeInMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Clearing and setting only the year, month and day drops the time fields, so the start is
        // local midnight; the end is exactly DAY_IN_MILLIS later.
        cal.clear();
        cal.set(year, month, day);

        long startTime = cal.getTimeInMillis();
        long endTime = startTime + DateUtils.DAY_IN_MILLIS;

        return new long[] { startTime, endTime };
    }
}
