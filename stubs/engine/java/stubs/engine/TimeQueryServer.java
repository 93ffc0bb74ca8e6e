/*
 * Stands in for the VPN gateway's time-query port: a TCP server on 127.0.0.1 that speaks the
 * time query protocol of com.garsadex.ssl.service.timeqry (layout in stubs/README.md, "Time query")
 * and computes every answer from the session the client sends, asking the gateway through Sessions.
 */
package stubs.engine;

import com.garsadex.ssl.service.timeqry.FormatTransfer;
import com.garsadex.ssl.service.timeqry.TQProtocol.AckMessageType;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Accepts clients on a free loopback port after start, which must run before getPort, and serves
 * each on its own daemon thread: the client must open with HANDSHAKE, which is echoed, then
 * CLIENT_ACK, after which every message body is read as the session and answered. An invalid
 * session or an unknown type gets ACK_DISCONNEC; CONNECT and UPDATE get their own acks. A QUERY
 * consumes the one-shot answer set by answerNextQueryWith*, so only the first valid query after
 * that call sees it, and otherwise gets ACK_QUERY with ACK_TIMEOUT_SECONDS. close ends the accept
 * loop and every client loop through the IOException their blocked reads then throw.
 */
public class TimeQueryServer implements Closeable {
    /**
     * what the gateway knows about sessions
     */
    public interface Sessions {
        boolean isValid(String session);

        /**
         * @return a new valid session of the same login, or null; the old one ends when the
         * client logs it out over HTTP
         */
        String rotate(String oldSession);
    }

    /** ack timeout in seconds sent with ACK_QUERY */
    public static final int ACK_TIMEOUT_SECONDS = 300;

    private static final int HEADER = 60;
    private static final int MAGIC = 0x54515259;
    private static final int VERSION = 3;
    private static final int MAX_BODY = 1024;
    private static final int UPDATE = 1;
    private static final int QUERY = 3;
    private static final int CONNECT = 4;
    private static final int HANDSHAKE = 16;
    private static final int CLIENT_ACK = 17;

    private final Sessions mSessions;
    private final Set<Socket> mClients = ConcurrentHashMap.newKeySet();
    /** ACK_NEWSESSION or ACK_SHUTDOWN for the next query of a valid session, or null */
    private final AtomicReference<AckMessageType> mNextQueryAnswer = new AtomicReference<>();
    private volatile ServerSocket mServer;

    public TimeQueryServer(final Sessions sessions) {
        mSessions = sessions;
    }

    public synchronized void start() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        startDaemon(this::acceptLoop, "TimeQueryServer accept");
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void answerNextQueryWithNewSession() {
        mNextQueryAnswer.set(AckMessageType.ACK_NEWSESSION);
    }

    public void answerNextQueryWithShutdown() {
        mNextQueryAnswer.set(AckMessageType.ACK_SHUTDOWN);
    }

    @Override
    public void close() {
        closeQuietly(mServer);
        for (Socket client : mClients) {
            closeQuietly(client);
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket client = mServer.accept();
                mClients.add(client);
                startDaemon(() -> serve(client), "TimeQueryServer " + client.getPort());
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(final Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (type(read(in)) != HANDSHAKE) {
                return;
            }
            out.write(message(HANDSHAKE, 0, ""));
            if (type(read(in)) != CLIENT_ACK) {
                return;
            }
            while (true) {
                byte[] msg = read(in);
                String session = new String(msg, HEADER, msg.length - HEADER, StandardCharsets.UTF_8);
                out.write(answer(type(msg), session));
                out.flush();
            }
        } catch (IOException e) {
            // client gone, bad packet or server closed
        } finally {
            mClients.remove(client);
            closeQuietly(client);
        }
    }

    private byte[] answer(final int type, final String session) {
        if (!mSessions.isValid(session) || (type != QUERY && type != UPDATE && type != CONNECT)) {
            return message(AckMessageType.ACK_DISCONNEC.intValue(), 0, "");
        }
        if (type == CONNECT) {
            return message(AckMessageType.ACK_CONNEC.intValue(), 0, "");
        }
        if (type == UPDATE) {
            return message(AckMessageType.ACK_UPDATE.intValue(), 0, "");
        }
        AckMessageType next = mNextQueryAnswer.getAndSet(null);
        if (next == AckMessageType.ACK_SHUTDOWN) {
            return message(next.intValue(), 0, "");
        }
        if (next == AckMessageType.ACK_NEWSESSION) {
            String newSession = mSessions.rotate(session);
            return newSession == null ? message(AckMessageType.ACK_DISCONNEC.intValue(), 0, "")
                    : message(next.intValue(), 0, newSession);
        }
        return message(AckMessageType.ACK_QUERY.intValue(), ACK_TIMEOUT_SECONDS, "");
    }

    /** reads one whole message: header and body */
    private static byte[] read(final DataInputStream in) throws IOException {
        byte[] header = new byte[HEADER];
        in.readFully(header);
        int length = FormatTransfer.hBytesToInt(header, 56, 4);
        if (FormatTransfer.hBytesToInt(header, 0, 4) != MAGIC || FormatTransfer.hBytesToInt(header, 4, 4) != VERSION
                || length < 0 || length > MAX_BODY) {
            throw new IOException("not a time query message");
        }
        byte[] msg = new byte[HEADER + length];
        System.arraycopy(header, 0, msg, 0, HEADER);
        in.readFully(msg, HEADER, length);
        return msg;
    }

    private static int type(final byte[] msg) {
        return FormatTransfer.hBytesToInt(msg, 8, 4);
    }

    private static byte[] message(final int type, final int ackTimeout, final String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        byte[] msg = new byte[HEADER + bytes.length];
        FormatTransfer.intToHBytes(MAGIC, msg, 0);
        FormatTransfer.intToHBytes(VERSION, msg, 4);
        FormatTransfer.intToHBytes(type, msg, 8);
        FormatTransfer.intToHBytes(ackTimeout, msg, 12);
        FormatTransfer.intToHBytes((int) (System.currentTimeMillis() / 1000), msg, 16);
        FormatTransfer.intToHBytes(bytes.length, msg, 56);
        System.arraycopy(bytes, 0, msg, HEADER, bytes.length);
        return msg;
    }

    private static void startDaemon(final Runnable work, final String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
