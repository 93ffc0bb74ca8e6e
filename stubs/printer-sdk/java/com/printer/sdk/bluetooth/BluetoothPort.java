// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: a printer over Bluetooth SPP.
package com.printer.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.utils.XLog;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPort extends BasePrinterPort {
    private static final String TAG = "BluetoothPort";
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice device;
    private BluetoothSocket socket;

    /** handler: not used by this stand-in. */
    public BluetoothPort(BluetoothDevice device, Handler handler) {
        this.device = device;
    }

    @Override
    public synchronized boolean open() {
        close();
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP);
            socket.connect();
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return true;
        } catch (IOException | RuntimeException e) { // RuntimeException: e.g. no BLUETOOTH_CONNECT permission
            XLog.e(TAG, "connect failed: " + e);
            close();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        release(socket);
        socket = null;
    }
}
