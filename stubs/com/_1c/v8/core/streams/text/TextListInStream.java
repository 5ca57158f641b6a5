// Stand-in for the outside stream library (not served by any registry): reads the comma-separated text list
// that TextListOutStream writes; a binary element is its Base64 text.
package com._1c.v8.core.streams.text;

import com._1c.v8.core.streams.api.IListInStream;
import com._1c.v8.core.streams.api.ListStreamException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Base64;

public class TextListInStream implements IListInStream {

    private final PushbackReader reader;

    public TextListInStream(Reader reader) {
        this.reader = new PushbackReader(reader);
    }

    @Override
    public long getLong() {
        String element = next();
        try {
            return Long.parseLong(element);
        } catch (NumberFormatException ex) {
            throw new ListStreamException("not a number: " + element, ex);
        }
    }

    @Override
    public int getInt() {
        return Math.toIntExact(getLong());
    }

    @Override
    public String getString() {
        return next();
    }

    @Override
    public InputStream getBinFile() {
        try {
            return new ByteArrayInputStream(Base64.getDecoder().decode(next()));
        } catch (IllegalArgumentException ex) {
            throw new ListStreamException("not Base64", ex);
        }
    }

    // Reads one element and the comma after it; a quoted element loses its quotes.
    private String next() {
        try {
            StringBuilder element = new StringBuilder();
            int c = this.reader.read();
            if (c == -1) {
                throw new ListStreamException("end of the list", null);
            }
            boolean quoted = c == '"';
            if (!quoted) {
                this.reader.unread(c);
            }
            while ((c = this.reader.read()) != -1) {
                if (quoted && c == '"') {
                    c = this.reader.read();
                    if (c != '"') {
                        quoted = false;
                        if (c == -1) {
                            break;
                        }
                    }
                }
                if (!quoted && c == ',') {
                    break;
                }
                element.append((char) c);
            }
            if (quoted) {
                throw new ListStreamException("unclosed string", null);
            }
            return element.toString();
        } catch (IOException ex) {
            throw new ListStreamException(ex.getMessage(), ex);
        }
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }
}
