package com.fentavik.xboxlivefriends.d;

/**
 * Thrown when there is no data connection, with or without a detail message.
 */
public class NoConnectionException extends Exception {

    /**
     * Use this when no detail message is needed.
     */
    public NoConnectionException() {
        super();
    }

    public NoConnectionException(String message) {
        super(message);
    }
}
