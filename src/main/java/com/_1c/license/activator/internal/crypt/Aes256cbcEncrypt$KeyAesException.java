// Stand-in for the hidden-string accessor: returns its argument as it is, decodes nothing.
package com._1c.license.activator.internal.crypt;

public final class Aes256cbcEncrypt$KeyAesException {

    private Aes256cbcEncrypt$KeyAesException() {
    }

    public static String t(String s) {
        return s;
    }
}
