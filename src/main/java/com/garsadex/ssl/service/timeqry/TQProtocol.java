package com.garsadex.ssl.service.timeqry;

/**
 * the time query protocol, version 3. Every message in both directions is a 60-byte header,
 * all ints big-endian: magic (0), version (4), type (8), ack timeout in seconds (12), time (16),
 * zeros (20..55), body length (56); then the body (the session id as text, or nothing).
 * Handshake: the client sends {@link #fetchHandshakeReqV3} (type 16), the server answers a bare
 * header of type 16, the client sends {@link #fetchClientAckV3} (type 17).
 */
public final class TQProtocol {
    /**
     * The body length at 56 is the last header field, and 56 + 4 = 60.
     */
    static final int HEADER_LENGTH = 60;
    static final int MAGIC = 0x54515259; // "TQRY"
    static final int VERSION = 3;
    static final int OFFSET_MAGIC = 0;
    static final int OFFSET_VERSION = 4;
    static final int OFFSET_TYPE = 8;
    static final int OFFSET_ACK_TIMEOUT = 12;
    static final int OFFSET_TIME = 16;
    static final int OFFSET_LENGTH = 56;

    /** client: handshake request carrying the session id */
    private static final int TYPE_HANDSHAKE_REQ = 16;
    /** client: acknowledges the server's handshake answer */
    private static final int TYPE_CLIENT_ACK = 17;

    private TQProtocol() {
    }

    public static byte[] fetchHandshakeReqV3(final byte[] twfid) {
        // A handshake carries time 0.
        return new ClientMessage().pack(TYPE_HANDSHAKE_REQ, 0, twfid);
    }

    /**
     * @return an empty buffer of the size of the server's handshake answer
     */
    public static byte[] fetchServerFixHeaderV3() {
        // The server's handshake answer is a bare header, so exactly HEADER_LENGTH bytes are read
        // into it.
        return new byte[HEADER_LENGTH];
    }

    public static byte[] fetchClientAckV3() {
        // No body, so the length field is 0 and the message is 60 bytes.
        return new ClientMessage().pack(TYPE_CLIENT_ACK, 0, new byte[0]);
    }

    /**
     * the types of the server's answers
     */
    public enum AckMessageType {
        /**
         * These numbers are the type codes on the wire; 2 has no constant.
         */
        ACK_UPDATE(1),
        ACK_QUERY(3),
        ACK_CONNEC(4),
        ACK_QUERY_EXT(5),
        ACK_NEWSESSION(6),
        ACK_SHUTDOWN(7),
        ACK_DISCONNEC(8);

        private final int mValue;

        AckMessageType(final int value) {
            mValue = value;
        }

        public int intValue() {
            return mValue;
        }

        /**
         * @return the type with this code, or ACK_DISCONNEC for an unknown code
         */
        public static AckMessageType valueOf(final int value) {
            for (AckMessageType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return ACK_DISCONNEC;
        }
    }
}
