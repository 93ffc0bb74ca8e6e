// Stand-in for the printer SDK (com.printer.sdk) that this project lacks: a network printer over TCP.
package com.printer.sdk.wifi;

import android.os.Handler;

import com.printer.sdk.BasePrinterPort;
import com.printer.sdk.utils.XLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WiFiPort extends BasePrinterPort {
    private static final String TAG = "WiFiPort";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private final String ip;
    private final int port;
    private Socket socket;

    /** handler: not used by this stand-in. */
    public WiFiPort(String ipAddress, int portNumber, Handler handler) {
        ip = ipAddress;
        port = portNumber;
    }

    @Override
    public synchronized boolean open() {
        close();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            return true;
        } catch (IOException | RuntimeException e) {
            XLog.e(TAG, "connect to " + ip + ":" + port + " failed: " + e);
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
