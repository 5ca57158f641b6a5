// Stand-in for the outside stream library (not served by any registry): writes a comma-separated text list,
// strings quoted (a quote doubled), numbers as text.
package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListOutStream;
import com._1c.v8.core.streams.api.ListStreamException;

import java.io.IOException;
import java.io.Writer;

public class TextListOutStream implements IListOutStream {

    private final Writer writer;
    private boolean first = true;

    public TextListOutStream(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void put(String value) {
        write('"' + value.replace("\"", "\"\"") + '"');
    }

    @Override
    public void put(long value) {
        write(Long.toString(value));
    }

    private void write(String element) {
        try {
            this.writer.write(this.first ? element : "," + element);
            this.first = false;
        } catch (IOException ex) {
            throw new ListStreamException(ex.getMessage(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        this.writer.close();
    }
}
