package com._1c.license.activator.internal.crypt;

import com._1c.license.activator.crypt.CryptException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encoder with the public key that the key string holds (Base64 of X.509).
 */
public final class RsaEncrypt implements ICryptEncoder {

    private final String key;

    public RsaEncrypt(final String key) {
        this.key = key;
    }

    @Override
    public byte[] encode(final byte[] in) throws CryptException {
        try {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(in);
        } catch (GeneralSecurityException ex) {
            throw new CryptException(IMessagesList.Messages.cant_encode(), ex);
        }
    }

    @Override
    public byte[] decode(final byte[] in) throws CryptException {
        try {
            return cipher(Cipher.DECRYPT_MODE).doFinal(in);
        } catch (GeneralSecurityException ex) {
            throw new CryptException(IMessagesList.Messages.cant_decode(), ex);
        }
    }

    @Override
    public String getAlgorithmKeySpec() {
        return "RSA";
    }

    @Override
    public String getAlgorithmCipher() {
        return "RSA/ECB/PKCS1Padding";
    }

    private Cipher cipher(final int mode) throws GeneralSecurityException {
        PublicKey publicKey = KeyFactory.getInstance(getAlgorithmKeySpec())
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(this.key)));
        Cipher cipher = Cipher.getInstance(getAlgorithmCipher());
        cipher.init(mode, publicKey);
        return cipher;
    }
}
