/*
 * Converts epoch millisecond timestamps into calendar values in the device's default time zone:
 * the start of the local day, same-day and same-year checks, and display strings. The display
 * methods choose a pattern by comparing the timestamp's year and day-of-year with the current
 * time. All pattern formatting goes through formatTime, which builds a new SimpleDateFormat on
 * every call. parseTime goes the other way and returns 0 on failure.
 */
package com.obvalia.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * @return 返回当天开始时间 ms
     */
    public static long toDayStart(long time) {
        return truncateToDay(time);
    }

    public static long truncateToDay(long time) {
        // 舍去毫秒
        time = (time / 1000) * 1000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Zeroes hour, minute and second in the default zone, which gives local midnight of that
        // date.
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * 获得当前时区时间偏移, 单位: 秒
     * @return 秒
     */
    public static int getZoneOffsetSeconds(){
        TimeZone timeZone = TimeZone.getDefault();
        // The raw offset leaves out daylight saving; UTC+8 gives 28800000 / 1000 = 28800.
        return timeZone.getRawOffset() / 1000;
    }

    public static boolean isSameDay(long time1, long time2) {
        // Equal local midnights mean the same calendar date in the default zone.
        return toDayStart(time1) == toDayStart(time2);
    }

    public static boolean isSameYear(long time1, long time2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTimeInMillis(time1);
        int y1 = calendar1.get(Calendar.YEAR);
        calendar2.setTimeInMillis(time2);
        return  y1 == calendar2.get(Calendar.YEAR);
    }

    public static String formatYmd(long time, String spliter) {
        StringBuilder builder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at zero, hence the +1; fields are not zero-padded, so month index
        // 2 and day 5 print as "3" and "5", not "03" and "05".
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        builder.append(year).append(spliter).append(month).append(spliter).append(day);
        return builder.toString();
    }

    /**
     * 获取相对当前时间的格式化时间
     * 只取年、月、日、小时、分钟几个层面的
     * @param time 给定的时间戳，单位ms
     * @return 格式化后的字符串
     */
    public static String formatRelativeTime(long time) {
        long now = System.currentTimeMillis();
        // Timestamps in the future are labelled as just now.
        if (now < time) {
            return "刚刚";
        }

        StringBuilder builder  = new StringBuilder();
        Date date = new Date();
        date.setTime(time);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        // The year is compared first because day-of-year numbers only line up within one year; an
        // earlier year shows the full date and time, and an earlier day of this year shows month,
        // day and time.
        if (year < currentYear) {
            builder.append(formatLocal(time, "yy-MM-dd HH:mm"));
        } else if (day < currentDay) {
            builder.append(formatLocal(time, "MM-dd HH:mm"));
        } else if (now - time < 1 * 60 * 60 * 1000L) {
            long minutes = (now - time) / 1000 / 60;
            if (minutes == 0) {
                minutes = 1;
            }
            builder.append(minutes).append("分钟前");
        } else {
            long hours = (now - time) / (60 * 60 * 1000L);
            builder.append(hours).append("小时前");
        }

        return builder.toString();
    }

    public static String formatSmartTime(long time) {
        long now = System.currentTimeMillis();
        StringBuilder builder  = new StringBuilder();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

        Date date = new Date();
        date.setTime(time);

        calendar.setTimeInMillis(time);
        int year = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        // Uses the same year and day tests as formatRelativeTime, but a timestamp that passes both
        // shows only hour and minute instead of a relative label.
        if (year < currentYear) {
            builder.append(formatLocal(time, "yy-MM-dd HH:mm"));
        } else if (day < currentDay) {
            builder.append(formatLocal(time, "MM-dd HH:mm"));
        } else {
            builder.append(formatLocal(time, "HH:mm"));
        }

        return builder.toString();
    }

    /**
     * 时间格式化, 可自定义样式
     * @param time 时间
     * @param format 格式
     * @return 字符串
     */
    public static String formatLocal(long time, String format) {
        return formatTime(time, format, TimeZone.getDefault());
    }

    /**
     * 时间格式化, 可自定义样式
     *
     * @param time, 当前时间
     * @param format 输出样式
     * @param timeZone 时区
     * @return 字符串
     */
    public static String formatTime(long time, String format, TimeZone timeZone) {
        // A new formatter is built on each call because one SimpleDateFormat instance must not be
        // shared across threads without locking.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(timeZone);
        Date date = new Date();
        date.setTime(time);

        return formatter.format(date);
    }

    /**
     * 时间分析
     * @param formatter 解析格式
     * @param str 时间字符串
     * @return 时间戳 ms, 失败时为 0
     */
    public static long parseTime(SimpleDateFormat formatter, String str) {
        long time = 0L;
        try {
            // A null formatter or string returns 0 without logging; a parse error is logged and
            // also returns 0, so callers cannot tell a failure from the epoch itself.
            if (formatter != null && str != null) {
                Date d = formatter.parse(str);
                return d.getTime();
            }
            return 0;
        } catch (Exception e){
            Logger.warn(e.toString());
        }

        return time;
    }
}
