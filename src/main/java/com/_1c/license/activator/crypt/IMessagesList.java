package com._1c.license.activator.crypt;

/**
 * Messages of {@link EncryptChecker}.
 */
public interface IMessagesList {

    IMessagesList Messages = new IMessagesList() {
    };

    default String example_jce() {
        return "for example the JCE unlimited strength jurisdiction policy files";
    }

    default String invalid_key_aes(String jce, String provider) {
        return "The crypto provider " + provider + " does not accept the AES key; install a provider with unlimited key length, "
            + jce;
    }

    default String invalid_key_rsa(String jce, String provider) {
        return "The crypto provider " + provider + " does not accept the RSA key; install a provider with unlimited key length, "
            + jce;
    }

    default String no_such_algorithm(String algorithm, String jce) {
        return "The cipher " + algorithm + " is not available; install a crypto provider that serves it, " + jce;
    }

    default String no_such_padding(String algorithm, String jce) {
        return "The padding of the cipher " + algorithm + " is not available; install a crypto provider that serves it, "
            + jce;
    }
}
