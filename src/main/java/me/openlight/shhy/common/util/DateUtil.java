/*
 * Formats millisecond timestamps and durations for display and parses duration text back to
 * seconds. displayDateTime applies a fixed or given pattern with the Korean locale.
 * displaySimpleDateTime picks a shorter form the closer the time is to today. displaySimpleTime
 * and simpleTimeStringToLong convert between durations and colon-separated text at one-second
 * resolution. Each call builds its own SimpleDateFormat or Calendar in the device's default time
 * zone.
 */
package me.openlight.shhy.common.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static synchronized String displayDateTime(long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.KOREAN);

        Date date = new Date(milliseconds);
        return sdf.format(date);
    }

    public static synchronized String displayDateTime(String pattern, long milliseconds) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.KOREAN);

        Date date = new Date(milliseconds);
        return sdf.format(date);
    }

    /**
     * : 으로 시간을 보여준다.
     */
    public static String displaySimpleTime(long milliseconds) {
        // Sub-second remainders are dropped: 3,725,999 ms becomes 3725 s, which splits into 1 h, 2
        // min and 5 s and prints "01:02:05".
        long seconds = milliseconds / 1000;

        long hour = seconds / 60 / 60;
        long minute = seconds % (60 * 60) / 60;
        long second = seconds % (60 * 60) % 60;

        StringBuilder sb = new StringBuilder();

        // Hours appear only when nonzero, so 65,000 ms prints "01:05"; hours of ten or more print
        // unpadded, while minutes and seconds always take two digits.
        if (hour > 9) {
            sb.append(hour).append(":");
        } else if (hour > 0) {
            sb.append("0").append(hour).append(":");
        }

        if (minute > 9) {
            sb.append(minute).append(":");
        } else {
            sb.append("0").append(minute).append(":");
        }

        if (second > 9) {
            sb.append(second);
        } else {
            sb.append("0").append(second);
        }

        return sb.toString();
    }

    /**
     * 예) 1:00:00 -> 3600 seconds; 01:00 -> 60 seconds
     */
    public static long simpleTimeStringToLong(String source) {
        // Reads h:m:s when there are three parts and m:s otherwise, so "1:02:05" gives 3725 and
        // "01:05" gives 65. Text without a colon or with non-numeric parts throws, since nothing
        // here catches.
        String[] split = source.split(":");
        long result = 0;
        if (split.length == 3) {
            result += Long.parseLong(split[0]) * 60 * 60;
            result += Long.parseLong(split[1]) * 60;
            result += Long.parseLong(split[2]);
        } else {
            result += Long.parseLong(split[0]) * 60;
            result += Long.parseLong(split[1]);
        }
        return result;
    }

    public static synchronized String displaySimpleDateTime(long milliseconds) {
        SimpleDateFormat formatter;

        boolean is_ko = false;
        try {
            // Any failure reading the locale falls back to the English formats.
            is_ko = TextUtils.equals("ko", Locale.getDefault().getLanguage().toLowerCase());
        } catch (Exception ignore) {
        }

        Calendar modifiedTime = Calendar.getInstance();
        modifiedTime.setTimeInMillis(milliseconds);

        Calendar currentTime = Calendar.getInstance();
        if (modifiedTime.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR)) {
            formatter = new SimpleDateFormat("yyyy. M. d", Locale.KOREA);
        } else if (modifiedTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR) &&
                modifiedTime.get(Calendar.MONTH) != currentTime.get(Calendar.MONTH) ||
                modifiedTime.get(Calendar.DATE) != currentTime.get(Calendar.DATE)) {
            if (is_ko) {
                formatter = new SimpleDateFormat("M월 d일", Locale.KOREA);
            } else {
                formatter = new SimpleDateFormat("MMMM d", Locale.US);
            }
        } else {
            // Same calendar day: only the time shows, with the AM/PM marker first in Korean and
            // last in English.
            if (is_ko) {
                formatter = new SimpleDateFormat("a h:mm", Locale.KOREA);
            } else {
                formatter = new SimpleDateFormat("h:mm a", Locale.US);
            }
        }

        return formatter.format(modifiedTime.getTime());
    }
}
