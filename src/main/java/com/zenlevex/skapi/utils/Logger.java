/*
 * Wraps android.util.Log behind a static switch. Nothing is logged until setLogger(true), since
 * isPrint starts false. Each message gets a time prefix on the tag and the calling file, method
 * and line on the text.
 */
package com.zenlevex.skapi.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static boolean isPrint;

    private Logger() {
    }

    public static void setLogger(boolean isPrint) {
        Logger.isPrint = isPrint;
    }

    public static void i(String tag, String msg) {
        if (isPrint) {
            Log.i(getTime() + tag, getMethod() + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isPrint) {
            Log.w(getTime() + tag, getMethod() + msg);
        }
    }


    public static void d(String tag, String msg) {
        if (isPrint) {
            Log.d(getTime() + tag, getMethod() + msg);
        }
    }


    public static void e(String tag, String msg) {
        if (isPrint) {
            Log.e(getTime() + tag, getMethod() + msg);
        }
    }

    private static String getMethod() {
        // Index 3 skips getStackTrace, getMethod and the i, w, d or e wrapper to reach the caller.
        // Calling getMethod through any other path would report the wrong frame.
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        return "[" + traceElement.getFileName() + "," + traceElement.getMethodName() + "," + traceElement.getLineNumber() + "] ";
    }


    private static String getTime() {
        return new SimpleDateFormat("").format(new Date());
    }
}
