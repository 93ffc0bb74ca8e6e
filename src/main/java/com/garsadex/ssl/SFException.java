package com.garsadex.ssl;

/**
 * Thrown by the public API of GarsadexAuthManager on bad arguments or a failed engine init.
 */
public class SFException extends Exception {

    /**
     * A checked exception, so every caller of init has to handle it.
     */
    public SFException(String message) {
        super(message);
    }
}
