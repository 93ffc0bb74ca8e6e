package com.garsadex.ssl.service.timeqry;

/**
 * a time query packet or exchange that cannot be used
 */
public class TimeQryException extends Exception {
    /**
     * Carries only a message, never a cause.
     */
    public TimeQryException(final String message) {
        super(message);
    }
}
