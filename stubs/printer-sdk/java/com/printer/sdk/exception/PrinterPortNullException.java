// Stand-in for the printer SDK (com.printer.sdk) that this project lacks.
package com.printer.sdk.exception;

public class PrinterPortNullException extends Exception {
    public PrinterPortNullException(String message) {
        super(message);
    }
}
