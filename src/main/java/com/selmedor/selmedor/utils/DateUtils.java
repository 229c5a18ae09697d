/*
 * Static helpers that convert between epoch milliseconds and text using SimpleDateFormat in the
 * default time zone and locale, plus one that formats a millisecond duration as days, hours,
 * minutes and seconds. A new formatter is created on every call, so no state is shared.
 */
package com.selmedor.selmedor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间戳操作工具类
 */

public class DateUtils {

    /**
     * 获取当前时间戳
     *
     * @return （long）时间戳
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * 获取当前时间
     *
     * @param dateFormat 时间格式
     * @return （String）时间
     */
    public static String getCurrentDate(String dateFormat) {
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(new Date());
    }

    /**
     * 转换时间戳至普通时间
     *
     * @param timestamp  时间戳
     * @param dateFormat 时间格式
     * @return （String）时间
     */
    public static String getTimestampToDate(long timestamp, String dateFormat) {
        Date d = new Date(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(d);
    }

    /**
     * 转换时间至时间戳
     *
     * @param date       时间
     * @param dateFormat 时间格式
     * @return （long）时间戳，与格式不符时为 -1
     */
    public static long getDateToTimestamp(String date, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Date d = new Date();
        try {
            // parse reads from the start of the text and may stop before its end, so trailing
            // characters do not always cause a failure.
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
        return d.getTime();
    }

    /**
     * Treats timestamp as a length of time in milliseconds. The third mode reads "dd天 hh:mm:ss",
     * and every field is padded to at least two digits.
     */
    public static String getTimestampToDatedifference(long timestamp, int i) {
        // Integer division drops leftover milliseconds, so 1999 gives 1 second.
        int seconds = (int) (timestamp / 1000);
        int minutes = 0;
        int hour = 0;
        int day = 0;
        if (seconds > 59) {
            minutes = seconds / 60;
            seconds = seconds % 60;
        }
        if (minutes > 59) {
            hour = minutes / 60;
            minutes = minutes % 60;
        }
        if (hour > 23) {
            day = hour / 24;
            hour = hour % 24;
        }
        String ss;
        String mm;
        String hh;
        String dd;
        if (seconds < 10) {
            ss = "0" + String.valueOf(seconds);
        } else {
            ss = "" + seconds;
        }
        if (minutes < 10) {
            mm = "0" + String.valueOf(minutes);
        } else {
            mm = "" + minutes;
        }
        if (hour < 10) {
            hh = "0" + String.valueOf(hour);
        } else {
            hh = "" + hour;
        }
        if (day < 10) {
            dd = "0" + String.valueOf(day);
        } else {
            dd = "" + day;
        }

        // For 90061000 ms: 90061 s gives 1501 min with 1 s left, which gives 25 h with 1 min left,
        // which gives 1 day with 1 h left. Mode 0 returns "01天", mode 1 returns "01:01", and any
        // other mode returns "01天 01:01:01".
        if (i == 0) {
            if (dd.equals("0") || dd.equals("00")) {
                return hh + ":" + mm + ":" + ss;
            }
            return dd + "天";
        } else if (i == 1) {
            return hh + ":" + mm;
        }
        return dd + "天 " + hh + ":" + mm + ":" + ss;
    }

}
