package com._1c.license.activator.internal.crypt;

/**
 * Messages of the encoders.
 */
public interface Messages$IMessagesList {

    Messages$IMessagesList a = new Messages$IMessagesList() {
    };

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
}
