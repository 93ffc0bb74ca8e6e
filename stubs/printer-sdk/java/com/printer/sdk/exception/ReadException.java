// Stand-in for the printer SDK (com.printer.sdk) that this project lacks.
package com.printer.sdk.exception;

public class ReadException extends Exception {
    public ReadException(String message) {
        super(message);
    }
}
