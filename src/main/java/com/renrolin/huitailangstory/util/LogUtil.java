/*
 * Wraps android.util.Log behind one constant debug flag, so every method here is silenced at once
 * when isdebug is false. Methods without a tag write under LOG_TAG; the Trace variants log a
 * message and then one error line per stack frame, formatted as class, method and line number.
 */
package com.renrolin.huitailangstory.util;

import android.util.Log;

public class LogUtil {
    public static final String LOG_TAG = "stlog";// 当前的日志标签

    /**
     * A compile-time constant, so with false the guarded Log calls are dead code and nothing is
     * logged.
     */
    private final static boolean isdebug = true;// 是否调试

    public static void d(String tag, String s) {
        if (isdebug) {
            Log.d(tag, s);
        }
    }

    public static void i(String s) {
        if (isdebug) {
            Log.i(LOG_TAG, s);
        }
    }

    public static void e(String s) {
        if (isdebug) {
            Log.e(LOG_TAG, s);
        }
    }

    public static void d(String s) {
        if (isdebug) {
            Log.d(LOG_TAG, s);
        }
    }

    /**
     * Frames are joined with "-" here, while the exception overloads use a space and a comma.
     */
    public static void Trace(String msg, StackTraceElement[] stas) {
        if (isdebug) {
            Log.e(LOG_TAG, msg);
            for (StackTraceElement s : stas) {
                Log.e(LOG_TAG, s.getClassName() + "-" + s.getMethodName() + "-" + s.getLineNumber());
            }
        }
    }

    public static void Trace(Exception ex) {
        if (isdebug) {
            // String.valueOf turns a null exception message into "null" instead of passing null to
            // Log.e.
            Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
            for (final StackTraceElement stack : ex.getStackTrace()) {
                Log.e(LOG_TAG, stack.getClassName() + " " + stack.getMethodName() + "," + stack.getLineNumber());
            }
        }
    }

    public static void e(String tag, String msg) {
        if (isdebug) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwTrace) {
        if (isdebug) {
            Log.e(LOG_TAG, msg);

            // Only the stack frames of throwTrace are logged, not its message.
            for (final StackTraceElement stack : throwTrace.getStackTrace()) {
                Log.e(LOG_TAG, stack.getClassName() + " " + stack.getMethodName() + "," + stack.getLineNumber());
            }
        }
    }

    public static void i(String tag, String s) {
        if (isdebug) {
            Log.i(tag, s);
        }
    }

    public static void w(String tag, String s) {
        if (isdebug) {
            Log.w(tag, s);
        }
    }
}
