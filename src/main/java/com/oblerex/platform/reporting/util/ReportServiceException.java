/*
 * An exception for report service failures that passes its message, and its cause when given, to
 * TurnException.
 */
package com.oblerex.platform.reporting.util;

import com.oblerex.exception.TurnException;

public class ReportServiceException extends TurnException {

    public ReportServiceException(String message) {
        super(message);
    }

    public ReportServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
