package com.garsadex.ssl.rdp.utils.crypto;

/**
 * Base64 with the flags of android.util.Base64 (0 DEFAULT, 1 NO_PADDING, 2 NO_WRAP, 8 URL_SAFE).
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Flags combine with |; for example, 10 (2|8) is URL-safe without line breaks.
     */
    public static String encodeToString(byte[] data, int flags) {
        return android.util.Base64.encodeToString(data, flags);
    }
}
