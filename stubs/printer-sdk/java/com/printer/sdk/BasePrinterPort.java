// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: the common type of the ports.
package com.printer.sdk;

import com.printer.sdk.utils.XLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a printer. No method throws; results are counts or negative codes. Ports that
 * talk through streams set in and out when open; write and read work on them.
 */
public abstract class BasePrinterPort {
    private static final String TAG = "BasePrinterPort";
    protected InputStream in;
    protected OutputStream out;

    /** Connects synchronously; true when connected. */
    public abstract boolean open();

    public abstract void close();

    /** Closes the given parts of the connection, ignoring errors, and forgets the streams. */
    protected void release(Closeable... parts) {
        for (Closeable part : parts) {
            try {
                if (part != null) part.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        in = null;
        out = null;
    }

    /** Sends all of data: data.length (0 for an empty array), or a negative value on failure. */
    public synchronized int write(byte[] data) {
        if (out == null || data == null) return -1;
        try {
            out.write(data);
            out.flush();
            return data.length;
        } catch (IOException e) {
            XLog.e(TAG, "write failed: " + e);
            return -1;
        }
    }

    /** Copies what has arrived into buffer without waiting: count read, 0 if nothing, -1 on error. */
    public synchronized int read(byte[] buffer) {
        if (in == null) return -1;
        try {
            int n = Math.min(in.available(), buffer.length);
            return n > 0 ? in.read(buffer, 0, n) : 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
