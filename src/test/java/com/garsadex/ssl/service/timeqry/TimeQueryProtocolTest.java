/*
 * Runs the client-side time-query protocol classes over a real TCP socket against a
 * TimeQueryServer started on a local port for each test. The server asks a Sessions callback
 * backed by mValid whether a session is valid, and asks it for a rotated id. Each test calls
 * handshake first, then one or more exchange calls, each writing a packed ClientMessage and
 * reading one ServerMessage back. The tests then compare the decoded ack type, session and
 * timeout.
 */
package com.garsadex.ssl.service.timeqry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.service.timeqry.TQProtocol.AckMessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.engine.TimeQueryServer;

/**
 * the client-side protocol classes against the time-query stand-in
 */
public class TimeQueryProtocolTest {
    /**
     * Session ids the server treats as valid; rotate adds each new id here, so a rotated id is
     * accepted by the next exchange.
     */
    private final Set<String> mValid = ConcurrentHashMap.newKeySet();
    private TimeQueryServer mServer;
    private Socket mSocket;
    private DataInputStream mIn;

    @Before
    public void setUp() throws Exception {
        mValid.add("S1");
        mServer = new TimeQueryServer(new TimeQueryServer.Sessions() {
            @Override
            public boolean isValid(final String session) {
                return mValid.contains(session);
            }

            @Override
            public String rotate(final String oldSession) {
                // For "S1" this gives "S1-next", the id newSessionThenShutdown expects.
                String next = oldSession + "-next";
                mValid.add(next);
                return next;
            }
        });
        mServer.start();
        mSocket = new Socket("127.0.0.1", mServer.getPort());
        // Bounds each blocking read at five seconds, so a server that never answers makes
        // readFully fail with a timeout instead of hanging the test.
        mSocket.setSoTimeout(5000);
        mIn = new DataInputStream(mSocket.getInputStream());
    }

    @After
    public void tearDown() throws Exception {
        mSocket.close();
        mServer.close();
    }

    @Test
    public void handshakeThenConnectAndQuery() throws Exception {
        handshake("S1");
        assertEquals(AckMessageType.ACK_CONNEC, AckMessageType.valueOf(exchange(4, "S1").getType()));

        ServerMessage ack = exchange(3, "S1");
        assertTrue(ack.checkHead());
        assertEquals(AckMessageType.ACK_QUERY, AckMessageType.valueOf(ack.getType()));
        assertEquals(TimeQueryServer.ACK_TIMEOUT_SECONDS, ack.getAckTimeout());

        // An id missing from mValid is answered with ACK_DISCONNEC.
        assertEquals(AckMessageType.ACK_DISCONNEC, AckMessageType.valueOf(exchange(3, "unknown").getType()));
    }

    @Test
    public void newSessionThenShutdown() throws Exception {
        handshake("S1");
        mServer.answerNextQueryWithNewSession();
        ServerMessage ack = exchange(3, "S1");
        assertEquals(AckMessageType.ACK_NEWSESSION.intValue(), ack.getType());
        assertEquals("S1-next", ack.getSession());
        // Rotate added S1-next to mValid, so the next query with it is accepted.
        assertEquals(AckMessageType.ACK_QUERY.intValue(), exchange(3, "S1-next").getType());

        mServer.answerNextQueryWithShutdown();
        assertEquals(AckMessageType.ACK_SHUTDOWN.intValue(), exchange(3, "S1-next").getType());
    }

    @Test
    public void unknownAckTypeDoesNotThrow() {
        // valueOf maps an unknown number such as 999 to ACK_DISCONNEC instead of throwing.
        assertEquals(AckMessageType.ACK_DISCONNEC, AckMessageType.valueOf(999));
        assertEquals(AckMessageType.ACK_SHUTDOWN, AckMessageType.valueOf(AckMessageType.ACK_SHUTDOWN.intValue()));
    }

    /**
     * Must run before any exchange: it sends the V3 handshake carrying the session bytes, reads a
     * fixed header whose 4-byte int at offset 56 must be 0, then sends the client ack.
     */
    private void handshake(final String twfid) throws Exception {
        mSocket.getOutputStream().write(TQProtocol.fetchHandshakeReqV3(twfid.getBytes()));
        byte[] answer = TQProtocol.fetchServerFixHeaderV3();
        mIn.readFully(answer);
        assertEquals(0, FormatTransfer.hBytesToInt(answer, 56, 4));
        mSocket.getOutputStream().write(TQProtocol.fetchClientAckV3());
    }

    /** sends a client message and receives the answer as TimeQryService does */
    private ServerMessage exchange(final int type, final String twfid) throws Exception {
        mSocket.getOutputStream().write(new ClientMessage().pack(type, (int) (System.currentTimeMillis() / 1000), twfid.getBytes()));
        ServerMessage msg = new ServerMessage();
        byte[] arr = msg.toArray();
        mIn.readFully(arr, 0, 60);
        assertTrue(msg.checkHead());
        int length = FormatTransfer.hBytesToInt(arr, 56, 4);
        // Keeps the length taken from the head within the space left after the 60-byte head, so a
        // bad length fails this assertion rather than the read.
        assertTrue(length >= 0 && length <= arr.length - 60);
        mIn.readFully(arr, 60, length);
        return msg;
    }
}
