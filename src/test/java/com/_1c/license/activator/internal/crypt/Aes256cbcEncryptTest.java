package com._1c.license.activator.internal.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.license.activator.crypt.CryptException;

import org.junit.jupiter.api.Test;

class Aes256cbcEncryptTest {

    @Test
    void decodeRefusesDataThatDoesNotFitTheBuffer() {
        CryptException thrown = assertThrows(CryptException.class,
            () -> new Aes256cbcEncrypt().decode(new byte[12288]));
        assertEquals(IMessagesList.Messages.short_buff(), thrown.getMessage());
    }
}
