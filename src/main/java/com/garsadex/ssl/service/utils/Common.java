package com.garsadex.ssl.service.utils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Encrypts text to bytes and back with the cipher of {@link Crypto}; UTF-8 on both sides.
 */
public class Common {

    private static final String TAG = "Common";

    private Common() {
    }

    /**
     * @return the ciphertext, never null
     * @throws IOException if the cipher is unavailable
     */
    public static byte[] encrypt(String plain, String key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Only GeneralSecurityException is wrapped here; an IOException from Crypto passes
            // through unchanged. A null plain throws NullPointerException.
            new Crypto(key).encrypt(new ByteArrayInputStream(plain.getBytes(StandardCharsets.UTF_8)), out);
        } catch (GeneralSecurityException e) {
            throw new IOException("encrypt failed", e);
        }
        return out.toByteArray();
    }

    /**
     * @return the plain text, or null if data cannot be decrypted with key
     */
    public static String decrypt(byte[] data, String key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new Crypto(key).decrypt(new ByteArrayInputStream(data), out);
        } catch (IOException | GeneralSecurityException e) {
            // In-memory streams do not fail, so any error here means data is not our ciphertext.
            Log.warn(TAG, "decrypt failed: " + e);
            return null;
        }
        // Decoded as UTF-8, the same charset encrypt uses.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
