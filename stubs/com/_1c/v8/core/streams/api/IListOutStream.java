// Stand-in for the outside stream library (not served by any registry): only the members this project calls.
package com._1c.v8.core.streams.api;

import java.io.Closeable;
import java.io.IOException;

public interface IListOutStream extends Closeable {

    void put(String value);

    void put(long value);

    @Override
    void close() throws IOException;
}
