// Stand-in for the hidden-string accessor: returns its argument as it is, decodes nothing.
package com._1c.license.activator.internal.crypt;

public final class SerializerStrings {

    private SerializerStrings() {
    }

    public static String decode(String s) {
        return s;
    }
}
