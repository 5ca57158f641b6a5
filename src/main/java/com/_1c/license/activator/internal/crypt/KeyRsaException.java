package com._1c.license.activator.internal.crypt;

/**
 * The crypto provider does not accept the RSA key.
 */
public class KeyRsaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyRsaException(String message, Throwable cause) {
        super(message, cause);
    }
}
