package com.garsadex.ssl.service.timeqry;

/**
 * builds the messages the client sends: the 60-byte header of {@link TQProtocol}
 * followed by the session id as body
 */
public class ClientMessage {

    /**
     * @param type 1 update, 3 query, 4 connect (or a handshake type of TQProtocol)
     * @param time the client's time
     * @param twfid the session id, sent as body
     * @return header and body, ready to send
     */
    public byte[] pack(final int type, final int time, final byte[] twfid) {
        // The array starts zero-filled, so bytes 20..55 of the header stay zero. twfid must not be
        // null; an empty one gives a bare 60-byte header.
        byte[] msg = new byte[TQProtocol.HEADER_LENGTH + twfid.length];
        FormatTransfer.intToHBytes(TQProtocol.MAGIC, msg, TQProtocol.OFFSET_MAGIC);
        FormatTransfer.intToHBytes(TQProtocol.VERSION, msg, TQProtocol.OFFSET_VERSION);
        FormatTransfer.intToHBytes(type, msg, TQProtocol.OFFSET_TYPE);
        FormatTransfer.intToHBytes(time, msg, TQProtocol.OFFSET_TIME);
        // A 32-byte session id gives 32 here and a 92-byte message.
        FormatTransfer.intToHBytes(twfid.length, msg, TQProtocol.OFFSET_LENGTH);
        System.arraycopy(twfid, 0, msg, TQProtocol.HEADER_LENGTH, twfid.length);
        return msg;
    }
}
