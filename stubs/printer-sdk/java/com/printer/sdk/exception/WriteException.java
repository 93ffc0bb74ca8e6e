// Stand-in for the printer SDK (com.printer.sdk) that this project lacks.
package com.printer.sdk.exception;

public class WriteException extends Exception {
    public WriteException(String message) {
        super(message);
    }
}
