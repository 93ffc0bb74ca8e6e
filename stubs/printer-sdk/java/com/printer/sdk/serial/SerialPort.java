// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: a printer on a serial device file.
package com.printer.sdk.serial;

import android.os.Handler;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the device file with plain file streams. The line settings (baud rate, open flags)
 * cannot be applied without native code, so this stand-in leaves the device as it is configured.
 */
public class SerialPort extends BasePrinterPort {
    private static final String TAG = "SerialPort";
    private final File device;

    /** baudrate, flags and handler: not used by this stand-in. */
    public SerialPort(File device, int baudrate, int flags, Handler handler) {
        this.device = device;
    }

    @Override
    public synchronized boolean open() {
        close();
        try {
            in = new FileInputStream(device);
            out = new FileOutputStream(device);
            return true;
        } catch (IOException | RuntimeException e) {
            XLog.e(TAG, "open " + device + " failed: " + e);
            close();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        release(in, out);
    }
}
