// Stand-in for the hidden-string accessor: returns its argument as it is, decodes nothing.
package com._1c.license.activator.internal.crypt;

public final class Aes256cbcEncryptStrings {

    private Aes256cbcEncryptStrings() {
    }

    public static String decode(String s) {
        return s;
    }
}
