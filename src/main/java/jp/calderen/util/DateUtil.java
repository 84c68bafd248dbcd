/*
 * Converts between Date and strings in three fixed patterns and builds a new SimpleDateFormat on
 * each call. Null input gives null output; a parse failure prints its stack trace and also gives
 * null.
 */
package jp.calderen.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private final static String FORMAT_DATE = "yyyy/MM/dd HH:mm:ss";

    private final static String FORMAT_DATE_DAY = "yyyy/MM/dd";

    private final static String FORMAT_DATE_HOSU = "yyyyMMdd";


    @SuppressLint("SimpleDateFormat")
    public static String formatToString(Date date) {
        String result = null;
        if(date != null) {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE);
            result = format.format(date);
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatToStringDay(Date date) {
        String result = null;
        if(date != null) {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_DAY);
            result = format.format(date);
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatToStringHosu(Date date) {
        String result = null;
        if(date != null) {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_HOSU);
            result = format.format(date);
        }
        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date formatToDate(String dateStr) {
        if(dateStr != null) {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE);

            try {
                return format.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date formatToDateDay(String dateStr) {
        if(dateStr != null) {
            SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATE_DAY);

            try {
                return format.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true when no time is stored (null or empty) or when now is past the stored time plus
     * minute minutes; e.g. with a stored 10:00 and 30 it returns false up to and including 10:30.
     */
    public static boolean chkElapsedTime(String dateStr, int minute) {
        boolean result = true;
        if(dateStr != null && !dateStr.isEmpty()) {
            Date dt = DateUtil.formatToDate(dateStr);

            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            cal.add(Calendar.MINUTE, minute);

            Calendar calNow = Calendar.getInstance();

            int diff = calNow.compareTo(cal);
            if(diff <= 0) result = false;
        }
        return result;
    }

    /**
     * The string is read as milliseconds since the epoch, since Date(long) takes milliseconds, so
     * "1500" is 1.5 s after it; a non-numeric string throws NumberFormatException.
     */
    public static Date strUnixTimeToDate(String unixtime) throws Exception {
    	if(unixtime!=null){
    		 return new Date(Long.parseLong(unixtime));
    	}else{
    		return null;
    	}


    }

}
