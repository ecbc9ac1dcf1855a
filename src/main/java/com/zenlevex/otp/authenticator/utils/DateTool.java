/*
 * Static helpers that convert between Date objects, epoch milliseconds and date strings, mostly in
 * yyyy-MM-dd or yyyy-MM-dd HH:mm:ss, and do simple day arithmetic. Each call builds its own
 * SimpleDateFormat. Most failures are absorbed: parsing yields null or 0 and formatting yields an
 * empty string. The exception is getBeforeAfterDate, which throws a RuntimeException that
 * tknIsWillExpire passes on.
 */
package com.zenlevex.otp.authenticator.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTool {

    // 标准日期格式
    private final static String FORMAT = "yyyy-MM-dd HH:mm:ss";


    /**
     * 获取系统时区
     */
    public static TimeZone getTimeZone(){
        return TimeZone.getDefault();
    }

    /**
     * 获取系统时区名称
     */
    public static String getTimeZoneName(){
        TimeZone tz=TimeZone.getDefault();
        String str = tz.getDisplayName(false, TimeZone.SHORT, Locale.CHINA);
        // The short name uses the Chinese locale. When it has at least eight characters and no
        // colon, its last five characters are read as a signed offset and rewritten, so GMT+0800
        // becomes "+0800", then "+08:00", then GMT+08:00.
        if (str.length() >= 8 && str.indexOf(":") == -1) {
            String offset = str.substring(str.length() - 5, str.length());
            offset = stringInsert(offset, ":", 3);
            str = "GMT" + offset;
        }
        return str;
    }

    /**
     * Inserts insertstr before position insertIndex of src; the index must lie from 0 to
     * src.length(), or substring throws.
     */
    public static String stringInsert(String src, String insertstr, int insertIndex) {
        return src.substring(0, insertIndex) + insertstr + src.substring(insertIndex, src.length());
    }


    /**
     * 按照 yyyy-MM-dd HH:mm:ss 到处日期字符串str
     * @param str 日期字符串
     * @return
     */
    public static Date parseDate(String str) {
        return parseDate(str, FORMAT);
    }

    /**
     * 按照参数format的格式，日期字符串str
     * @param str
     * @param format
     * @return
     */
    public static Date parseDate(String str, String format) {
        // Parses with the default locale and time zone; a string that cannot be parsed is printed
        // and gives null, so callers must check for null.
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        Date date = null;
        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    /**
     * 日期转长整型
     * @param date 要转换的日期
     * @return 长整型
     */
    public static long dateToLong(Date date) {
        try {
            return date.getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * 日期转字符串
     * @param date 要转换的日期
     * @return yyyy-MM-dd 格式字符串
     */
    public static String dateToStr(long date, boolean isSeconds) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = ""; //将日期时间格式化
        if (isSeconds) {
            date = date * 1000;
        }
        try {
            str = s.format(new Date(date));
            // Cuts at the last space, dropping HH:mm:ss so that only yyyy-MM-dd remains.
            str = str.substring(0, str.lastIndexOf(" "));
        } catch (Exception e) {
            return "";
        }

        return str;
    }

    /**
     * 日期转字符串
     * @param date 要转换的日期
     * @return yyyy/MM/dd 格式字符串
     */
    public static String dateToStr_2(long date, boolean isSeconds) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy/MM/dd");
        String str = ""; //将日期时间格式化
        if (isSeconds) {
            date = date * 1000;
        }
        try {
            str = s.format(new Date(date));
        } catch (Exception e) {
            return "";
        }

        return str;
    }

    /**
     * 日期长整型转字符串
     * @param timeLong 要转换的日期
     * @return 标准格式字符串，FORMAT
     */
    public static String dateLongToStr(long timeLong) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = ""; //将日期时间格式化
        try {
            str = s.format(new Date(timeLong));
        } catch (Exception e) {
            return "";
        }

        return str;
    }

    /**
     * 获取当前日期的 秒
     */
    public static int getSysTimeSecond(){
        Calendar cal = Calendar.getInstance();
        // Returns only the seconds field of the current time, from 0 to 59, not a timestamp.
        return cal.get(Calendar.SECOND);
    }

    /**
     * 【日期/cal】的 +/- 方法
     */
    public static String getBeforeAfterDate(String specialDate, int day) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        java.sql.Date date = null;

        try {
            // Strict parsing rejects impossible dates, such as a thirtieth of February, instead of
            // rolling them over.
            sdf.setLenient(false);//此处指定日期/时间解析是否不严格,用在解析中
            date = new java.sql.Date(sdf.parse(specialDate).getTime());
        }
        catch (ParseException e) {
            throw new RuntimeException("日期转换错误");
        }
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DATE);
        // Adds to the day field and lets the lenient calendar normalise it, which carries the
        // result into later months and years; for example day 30 plus 5 in a 31-day month lands on
        // day 4 of the next month.
        dd += day;
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, dd);
        java.sql.Date date2 = new java.sql.Date(cal.getTimeInMillis());

        return date2.toString();
    }

    public static boolean tknIsWillExpire(String startDate, String endDate){
        // True when startDate plus 30 days falls strictly after endDate, that is when fewer than
        // 30 days separate them; exactly 30 days gives false. Both strings must be yyyy-MM-dd, or
        // a RuntimeException or IllegalArgumentException escapes.
        java.sql.Date date1 = java.sql.Date.valueOf(getBeforeAfterDate(startDate, 30));
        java.sql.Date date2 = java.sql.Date.valueOf(endDate);

        if(date1.after(date2)){
            return true;
        }else{
            return false;
        }
    }
    //获取两个日期之间的天数
    public static long getTwoDateDay(String smdate,String bdate){
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
            // Read as UTC midnights, so a daylight saving change between them shortens no day
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            long between_days=0;
            try {
                Date bd = sdf.parse(bdate);
                Date smd = sdf.parse(smdate);
                // Counts whole days between the two midnights and adds one, so both ends count:
                // the same day gives 1 and two consecutive days give 2. A parse failure leaves 0.
                between_days = (bd.getTime() - smd.getTime()) / (1000 * 60 * 60 * 24);
                between_days = between_days + 1l;

            }catch (ParseException e) {
            }

        return between_days;
        }

    public static String formatToString(Date date,String format) {
        try {
            // Locale.CHINA fixes month and weekday names for patterns that print them; any
            // exception, for a bad pattern or a null date, is printed and gives an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
            return sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
