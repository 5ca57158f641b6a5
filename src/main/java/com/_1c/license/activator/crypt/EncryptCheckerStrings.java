// Stand-in for the hidden-string accessor: returns its argument as it is, decodes nothing.
package com._1c.license.activator.crypt;

public final class EncryptCheckerStrings {

    private EncryptCheckerStrings() {
    }

    public static String decode(String s) {
        return s;
    }
}
