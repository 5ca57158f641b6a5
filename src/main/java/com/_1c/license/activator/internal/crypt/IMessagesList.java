package com._1c.license.activator.internal.crypt;

/**
 * Messages of {@link Serializer} and {@link Deserializer}.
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
}
