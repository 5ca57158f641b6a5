package com._1c.license.activator.internal.crypt;

/**
 * Messages of {@link CryptoProviderChecker}.
 */
public interface CryptoProviderChecker$IMessagesList {

    CryptoProviderChecker$IMessagesList a = new CryptoProviderChecker$IMessagesList() {
    };

    default String invalid_key() {
        return "The crypto provider does not accept the key";
    }
}
