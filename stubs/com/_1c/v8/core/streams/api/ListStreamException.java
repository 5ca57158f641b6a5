// Stand-in for the outside stream library (not served by any registry): a list that cannot be written or read.
package com._1c.v8.core.streams.api;

public class ListStreamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ListStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
