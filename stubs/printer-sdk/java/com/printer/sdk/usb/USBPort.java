// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: a printer on USB bulk endpoints.
package com.printer.sdk.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.utils.XLog;

/** Uses the first interface that has a bulk OUT endpoint (and its bulk IN endpoint, if any). */
public class USBPort extends BasePrinterPort {
    private static final String TAG = "USBPort";
    private static final int WRITE_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 50;
    private final Context context;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface claimed;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;

    /** handler: not used by this stand-in. */
    public USBPort(Context context, UsbDevice usbDevice, Handler handler) {
        this.context = context;
        device = usbDevice;
    }

    @Override
    public synchronized boolean open() {
        close();
        try {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            connection = manager.openDevice(device);
            for (int i = 0; connection != null && claimed == null && i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
                    else in = ep;
                }
                if (out != null && connection.claimInterface(intf, true)) {
                    claimed = intf;
                    bulkOut = out;
                    bulkIn = in;
                }
            }
        } catch (RuntimeException e) { // e.g. SecurityException without USB permission
            XLog.e(TAG, "open failed: " + e);
        }
        if (claimed == null) close();
        return claimed != null;
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            if (claimed != null) connection.releaseInterface(claimed);
            connection.close();
        }
        connection = null;
        claimed = null;
        bulkOut = null;
        bulkIn = null;
    }

    @Override
    public synchronized int write(byte[] data) {
        if (bulkOut == null || data == null) return -1;
        for (int off = 0; off < data.length; ) {
            int n = connection.bulkTransfer(bulkOut, data, off, data.length - off, WRITE_TIMEOUT_MS);
            if (n <= 0) {
                XLog.e(TAG, "bulk write failed");
                return -1;
            }
            off += n;
        }
        return data.length;
    }

    /** A bulk read that times out counts as "nothing arrived" (0): USB does not tell it from an error. */
    @Override
    public synchronized int read(byte[] buffer) {
        if (connection == null) return -1;
        if (bulkIn == null) return 0;
        int n = connection.bulkTransfer(bulkIn, buffer, buffer.length, READ_TIMEOUT_MS);
        return Math.max(n, 0);
    }
}
