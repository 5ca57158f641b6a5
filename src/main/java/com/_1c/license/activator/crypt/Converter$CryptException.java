// Stand-in for the hidden-string accessor: returns its argument as it is, decodes nothing.
package com._1c.license.activator.crypt;

public final class Converter$CryptException {

    private Converter$CryptException() {
    }

    public static String d(String s) {
        return s;
    }
}
