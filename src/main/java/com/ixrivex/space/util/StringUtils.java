package com.ixrivex.space.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The friendlyDay/Week/Month/Year names are the section titles of DImage and DVideo; each
 * maps one to one onto its section key, so distinct keys never share a name.
 */
public class StringUtils {

    public static String friendlyDay(Calendar cal) {
        Calendar now = Calendar.getInstance();
        if (same(cal, now, Calendar.DAY_OF_YEAR)) return "今天";
        now.add(Calendar.DATE, -1);
        if (same(cal, now, Calendar.DAY_OF_YEAR)) return "昨天";
        return yearPrefix(cal) + (cal.get(Calendar.MONTH) + 1) + "月" + cal.get(Calendar.DAY_OF_MONTH) + "日";
    }

    public static String friendlyWeek(Calendar cal) {
        Calendar now = Calendar.getInstance();
        if (sameWeek(cal, now)) return "本周";
        now.add(Calendar.DATE, -7);
        if (sameWeek(cal, now)) return "上周";
        // the week's own year is always given: week numbers repeat every year, and the last days
        // of December can fall in week 1 of the next year
        return cal.getWeekYear() + "年第" + cal.get(Calendar.WEEK_OF_YEAR) + "周";
    }

    public static String friendlyMonth(Calendar cal) {
        Calendar now = Calendar.getInstance();
        if (same(cal, now, Calendar.MONTH)) return "本月";
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.add(Calendar.MONTH, -1);
        if (same(cal, now, Calendar.MONTH)) return "上月";
        return yearPrefix(cal) + (cal.get(Calendar.MONTH) + 1) + "月";
    }

    public static String friendlyYear(Calendar cal) {
        int year = cal.get(Calendar.YEAR);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        if (year == thisYear) return "今年";
        if (year == thisYear - 1) return "去年";
        return year + "年";
    }

    /**
     * A time relative to now: "刚刚", "5分钟前", "3小时前", "昨天 08:15", else the date.
     */
    public static String friendlyTime(Calendar cal) {
        Calendar now = Calendar.getInstance();
        long diff = now.getTimeInMillis() - cal.getTimeInMillis();
        if (diff >= 0) {
            if (diff < 60 * 1000L) return "刚刚";
            if (diff < 60 * 60 * 1000L) return diff / (60 * 1000L) + "分钟前";
            if (same(cal, now, Calendar.DAY_OF_YEAR)) return diff / (60 * 60 * 1000L) + "小时前";
            now.add(Calendar.DATE, -1);
            if (same(cal, now, Calendar.DAY_OF_YEAR)) return "昨天 " + format("HH:mm", cal);
        }
        boolean thisYear = cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        return format(thisYear ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", cal);
    }

    /**
     * Joins the entries with ","; null or empty gives "".
     */
    public static String list2string(List<String> list) {
        if (list == null) return "";
        return String.join(",", list);
    }

    // same year and same value of field
    private static boolean same(Calendar a, Calendar b, int field) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(field) == b.get(field);
    }

    private static boolean sameWeek(Calendar a, Calendar b) {
        return a.getWeekYear() == b.getWeekYear() && a.get(Calendar.WEEK_OF_YEAR) == b.get(Calendar.WEEK_OF_YEAR);
    }

    private static String yearPrefix(Calendar cal) {
        return cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "" : cal.get(Calendar.YEAR) + "年";
    }

    private static String format(String pattern, Calendar cal) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(cal.getTime());
    }
}
