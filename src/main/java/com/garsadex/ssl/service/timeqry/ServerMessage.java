package com.garsadex.ssl.service.timeqry;

import java.nio.charset.StandardCharsets;

/**
 * a message from the server, received in place into {@link #toArray()}:
 * the 60-byte header of {@link TQProtocol} followed by at most MAX_BODY bytes of body
 */
public class ServerMessage {
    private static final int MAX_BODY = 1024;

    /**
     * One buffer for the object's lifetime: every receive overwrites it, and all getters read
     * whatever it holds now.
     */
    private final byte[] mBuffer = new byte[TQProtocol.HEADER_LENGTH + MAX_BODY];

    /**
     * @return the backing buffer itself, to be filled by the receiver
     */
    public byte[] toArray() {
        return mBuffer;
    }

    public boolean checkHead() {
        // Check this before trusting the type or body length.
        return int32(TQProtocol.OFFSET_MAGIC) == TQProtocol.MAGIC
                && int32(TQProtocol.OFFSET_VERSION) == TQProtocol.VERSION;
    }

    public int getType() {
        return int32(TQProtocol.OFFSET_TYPE);
    }

    /**
     * @return the ack timeout in seconds
     */
    public int getAckTimeout() {
        return int32(TQProtocol.OFFSET_ACK_TIMEOUT);
    }

    /**
     * @return the body as text: the new session id of an ACK_NEWSESSION
     */
    public String getSession() {
        // The length from the header is used as is and must lie within 0..MAX_BODY, else the
        // String constructor throws IndexOutOfBoundsException.
        return new String(mBuffer, TQProtocol.HEADER_LENGTH, int32(TQProtocol.OFFSET_LENGTH), StandardCharsets.UTF_8);
    }

    private int int32(final int offset) {
        return FormatTransfer.hBytesToInt(mBuffer, offset, 4);
    }
}
