package com._1c.license.activator.crypt;

/**
 * Failure of an encoder or of the crypto provider check.
 */
public class CryptException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CryptException(String message) {
        super(message);
    }

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
