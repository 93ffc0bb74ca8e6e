package com.garsadex.ssl.service.timeqry;

/**
 * big-endian ("high byte first") conversions between int and bytes
 */
public final class FormatTransfer {
    private FormatTransfer() {
    }

    /**
     * read len bytes (at most 4) from offset as a big-endian int
     */
    public static int hBytesToInt(final byte[] b, final int offset, final int len) {
        int value = 0;
        for (int i = 0; i < len; i++) {
            // & 0xff keeps a negative byte from sign-extending. {0x00, 0x00, 0x01, 0x02} gives
            // 258; with len over 4 the first bytes are shifted out.
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * write value as 4 big-endian bytes at offset
     */
    public static void intToHBytes(final int value, final byte[] b, final int offset) {
        for (int i = 0; i < 4; i++) {
            // 258 is written as 00 00 01 02.
            b[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }
}
