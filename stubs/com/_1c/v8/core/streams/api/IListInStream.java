// Stand-in for the outside stream library (not served by any registry): only the members this project calls.
package com._1c.v8.core.streams.api;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface IListInStream extends Closeable {

    long getLong();

    int getInt();

    String getString();

    InputStream getBinFile();

    @Override
    void close() throws IOException;
}
