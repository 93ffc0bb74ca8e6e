package com.garsadex.bugreport.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's logger. Every message goes to android.util.Log; messages below the level set with
 * setLevel are dropped. The varargs forms never throw: a format that does not fit its arguments
 * is logged as the format followed by the arguments, and a trailing Throwable argument is logged
 * as the exception. Safe to call from any thread.
 */
public final class Log {

    /**
     * Volatile so a level set on one thread is seen by loggers on every other thread. The default,
     * VERBOSE (2), lets every message through.
     */
    private static volatile int sLevel = android.util.Log.VERBOSE;

    private Log() {
    }

    /**
     * @param androidPriority an android.util.Log priority (2 VERBOSE ... 7 ASSERT); messages
     *                        below it are not written
     */
    public static void setLevel(int androidPriority) {
        sLevel = androidPriority;
    }

    public static void debug(String tag, String msg) {
        write(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable t) {
        write(android.util.Log.DEBUG, tag, msg, t);
    }

    public static void debug(String tag, String fmt, Object... args) {
        writeFormat(android.util.Log.DEBUG, tag, fmt, args);
    }

    public static void info(String tag, String msg) {
        write(android.util.Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable t) {
        write(android.util.Log.INFO, tag, msg, t);
    }

    public static void info(String tag, String fmt, Object... args) {
        writeFormat(android.util.Log.INFO, tag, fmt, args);
    }

    public static void warn(String tag, String msg) {
        write(android.util.Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        write(android.util.Log.WARN, tag, msg, t);
    }

    public static void warn(String tag, String fmt, Object... args) {
        writeFormat(android.util.Log.WARN, tag, fmt, args);
    }

    public static void error(String tag, String msg) {
        write(android.util.Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(android.util.Log.ERROR, tag, msg, t);
    }

    public static void error(String tag, String fmt, Object... args) {
        writeFormat(android.util.Log.ERROR, tag, fmt, args);
    }

    /**
     * The full stack trace of t, causes included.
     */
    public static String getExceptionContent(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace writes the "Caused by" chain too, so the causes come with the trace.
        t.printStackTrace(printWriter);
        // Flush so that all the buffered text reaches the StringWriter before it is read.
        printWriter.flush();
        return writer.toString();
    }

    /**
     * The current local time as " [yyyy-MM-dd HH:mm:ss.SSS]", to append to a message.
     */
    public static String getTimestamp() {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return " [" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + "]";
    }

    private static void writeFormat(int priority, String tag, String fmt, Object[] args) {
        // Checked before formatting, so a dropped message never pays for String.format.
        if (priority < sLevel) {
            return;
        }
        Throwable t = null;
        // Only the last argument counts. The Throwable also stays in args, where it fills a
        // specifier only if the format has one left for it.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        String msg;
        try {
            // Arguments beyond the format's specifiers (such as the trailing Throwable) are ignored.
            msg = String.format(Locale.US, fmt, args);
        } catch (RuntimeException e) {
            // Any format failure lands here. For example, "%d" with "x" logs "%d [x]", and a null
            // args array logs as "null".
            msg = fmt + " " + Arrays.toString(args);
        }
        write(priority, tag, msg, t);
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        // The plain forms call write directly, so the level check has to be made here as well.
        if (priority < sLevel) {
            return;
        }
        // valueOf turns a null message into the text "null", so println never gets a null.
        String text = String.valueOf(msg);
        if (t != null) {
            text = text + '\n' + getExceptionContent(t);
        }
        android.util.Log.println(priority, tag, text);
    }
}
