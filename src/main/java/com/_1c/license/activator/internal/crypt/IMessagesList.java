package com._1c.license.activator.internal.crypt;

/**
 * Messages of {@link Serializer}, {@link Deserializer}, the encoders and {@link CryptoProviderChecker}.
 */
public interface IMessagesList {

    IMessagesList Messages = new IMessagesList() {
    };

    default String serialize_license_exception() {
        return "Cannot serialize the license";
    }

    default String serialize_request_exception() {
        return "Cannot serialize the license request";
    }

    default String deserialize_license_exception() {
        return "Cannot deserialize the license";
    }

    default String deserialize_request_exception() {
        return "Cannot deserialize the license request";
    }

    default String short_buff() {
        return "The data does not fit the cipher buffer";
    }

    default String cant_encode_tail_is_not_correct() {
        return "The tail of the decoded data is not correct";
    }

    default String cant_decode() {
        return "Cannot decode the data";
    }

    default String cant_encode() {
        return "Cannot encode the data";
    }

    default String invalid_key() {
        return "The crypto provider does not accept the key";
    }
}
