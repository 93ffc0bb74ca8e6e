// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: a level-filtered logger.
package com.printer.sdk.utils;

import android.util.Log;

public class XLog {
    public static final int WARN = Log.WARN;
    private static volatile int level = Log.VERBOSE;

    private XLog() {
    }

    /** Messages below this android.util.Log level are dropped. */
    public static void setLEVEL(int minimum) {
        level = minimum;
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, String.valueOf(msg));
    }
}
