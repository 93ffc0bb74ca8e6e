// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: the common type of the ports.
package com.printer.sdk;

/** A connection to a printer. No method throws; results are counts or negative codes. */
public abstract class BasePrinterPort {
    /** Connects synchronously; true when connected. */
    public abstract boolean open();

    public abstract void close();

    /** Sends all of data: data.length (0 for an empty array), or a negative value on failure. */
    public abstract int write(byte[] data);

    /** Copies what has arrived into buffer without waiting: count read, 0 if nothing, -1 on error. */
    public abstract int read(byte[] buffer);
}
