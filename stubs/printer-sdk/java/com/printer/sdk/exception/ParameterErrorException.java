// Stand-in for the printer SDK (com.printer.sdk) that this project lacks.
package com.printer.sdk.exception;

public class ParameterErrorException extends Exception {
    public ParameterErrorException(String message) {
        super(message);
    }
}
