package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;

/**
 * An encoder with the algorithms that the crypto provider must serve for it.
 */
public interface ICryptEncoder {

    byte[] encode(byte[] in) throws CryptException;

    byte[] decode(byte[] in) throws CryptException;

    String getAlgorithmKeySpec();

    String getAlgorithmCipher();
}
