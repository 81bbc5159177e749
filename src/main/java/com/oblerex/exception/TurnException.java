/*
 * A checked exception carrying a message and, optionally, its cause.
 */
package com.oblerex.exception;

public class TurnException extends Exception {

    public TurnException(String message) {
        super(message);
    }

    public TurnException(String message, Throwable cause) {
        super(message, cause);
    }
}
