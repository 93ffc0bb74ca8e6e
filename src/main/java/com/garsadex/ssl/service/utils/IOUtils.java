package com.garsadex.ssl.service.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                // For finally blocks, where a failing close must not hide the first error.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
