package com.garsadex.ssl.rdp.utils.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5Padding. The ciphertext is a random 16-byte IV followed by the encrypted data.
 * The key is the 16 bytes of a 16-character key, or else the MD5 of the key's UTF-8 bytes.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK_SIZE = 16;

    private final SecretKeySpec mKey;

    public Crypto(String key) {
        // A key of exactly 16 UTF-8 bytes is used as is. Any other length is MD5-hashed to 16
        // bytes, including a 16-character key with non-ASCII characters. Either way the key is
        // AES-128.
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        if (bytes.length != BLOCK_SIZE) {
            try {
                bytes = MessageDigest.getInstance("MD5").digest(bytes);
            } catch (NoSuchAlgorithmException e) {
                // Java platforms are required to provide MD5, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        mKey = new SecretKeySpec(bytes, "AES");
    }

    public void encrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[BLOCK_SIZE];
        // A fresh IV on every call means equal plaintexts encrypt differently.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
        // The IV must come before any ciphertext, because decrypt reads these 16 bytes first.
        out.write(iv);
        transfer(cipher, in, out);
    }

    /**
     * @throws java.io.EOFException if in is shorter than the IV
     * @throws GeneralSecurityException if the data was not encrypted with this key
     */
    public void decrypt(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[BLOCK_SIZE];
        // readFully loops until all 16 bytes arrive, since a plain read may return fewer.
        // DataInputStream does not buffer, so the remaining bytes stay in `in` for transfer.
        new DataInputStream(in).readFully(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(iv));
        transfer(cipher, in, out);
    }

    private static void transfer(Cipher cipher, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            byte[] chunk = cipher.update(buffer, 0, read);
            // Cipher.update returns null when the input is too short to complete a block.
            if (chunk != null) {
                out.write(chunk);
            }
        }
        // On encrypt this emits the padded last block, so empty input gives 32 bytes in total with
        // the IV. On decrypt it checks and strips the padding, throwing for a wrong key or corrupt
        // data.
        out.write(cipher.doFinal());
    }

    /**
     * @return upper-case hex, two digits per byte
     */
    public static String byteToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension of negative bytes. For example, (byte) 0xAB gives
            // "AB".
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0x0f, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0x0f, 16)));
        }
        return sb.toString();
    }

    /**
     * @throws IllegalArgumentException if hex has an odd length or a non-hex character
     */
    public static byte[] hexToByte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Accepts upper and lower case and returns -1 for a non-hex character. For example,
            // "0aFF" gives {0x0A, (byte) 0xFF}.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            // Values above 127 become negative bytes; for example, "FF" gives -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
