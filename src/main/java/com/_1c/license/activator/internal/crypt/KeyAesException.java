package com._1c.license.activator.internal.crypt;

/**
 * The crypto provider does not accept the AES key.
 */
public class KeyAesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyAesException(String message, Throwable cause) {
        super(message, cause);
    }
}
