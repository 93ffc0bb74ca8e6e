// Stand-in for a network printer (receipt/label printer on a raw TCP port): a loopback server that records
// every byte it is sent and, when told to, answers each chunk it receives with a set reply (e.g. a status byte).
package stubs.engine;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on 127.0.0.1 (any free port), one connection at a time. The reply is sent after each chunk read
 * from the connection; TCP may merge writes sent close together into one chunk.
 */
public final class PrinterStandIn implements Closeable {
    private final ServerSocket server;
    private final Thread thread;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile byte[] reply = new byte[0];
    private volatile Socket client;

    public PrinterStandIn() throws IOException {
        server = new ServerSocket(0, 4, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        thread = new Thread(this::serve, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Answer each received chunk with these bytes (none: answer nothing). */
    public void answerWith(byte... bytes) {
        reply = bytes.clone();
    }

    /** Answer each received chunk with this one status byte. */
    public void setStatus(byte status) {
        answerWith(status);
    }

    /** The bytes received so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    /** Waits until nothing new has arrived for 100 ms (at most 5 s), then returns and clears what arrived. */
    public byte[] take() {
        int seen = -1;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            int now = received().length;
            if (now == seen && now > 0) break;
            seen = now;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        synchronized (received) {
            byte[] all = received.toByteArray();
            received.reset();
            return all;
        }
    }

    @Override
    public void close() {
        try {
            server.close();
            Socket c = client;
            if (c != null) c.close();
            thread.join(2000);
        } catch (IOException | InterruptedException ignored) {
            // closing anyway
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                    byte[] r = reply;
                    if (r.length > 0) s.getOutputStream().write(r);
                }
            } catch (IOException e) {
                // the connection ended or the server was closed
            }
        }
    }
}
