package com._1c.license.activator.crypt;

/**
 * Failure to write or read a license request or permit.
 */
public class StreamException extends Exception {

    private static final long serialVersionUID = 1L;

    public StreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
