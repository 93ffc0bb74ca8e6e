package com.garsadex.ssl.service.https;

import java.io.IOException;

/**
 * Failure of an HTTP request. The native library throws it with the (String) constructor; a
 * negative value returned by a DataSource or DataTarget becomes its error code.
 */
public class SFException extends IOException {
    /** Error code of exceptions created without one. */
    private static final int ERROR_UNKNOWN = -1;

    private final int mErrorCode;

    public SFException(String message) {
        // -1 marks "no code". A DataSource or DataTarget returning -1 gives the same code.
        this(ERROR_UNKNOWN, message);
    }

    public SFException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
