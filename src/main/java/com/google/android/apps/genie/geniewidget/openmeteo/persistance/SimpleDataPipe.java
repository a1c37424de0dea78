/*
 * Copies bytes from an input stream to an output stream through a lookahead wrapper, so callers
 * can peek at the next byte, read or pipe it, or write their own bytes and encoded strings in its
 * place.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

// Data pipe that simply copy an input stream to an output stream.
class SimpleDataPipe implements DataPipe {
    private PredictableInputStream input;
    private OutputStream output;

    public SimpleDataPipe(InputStream input, OutputStream output) {
        this.input = new PredictableInputStream(input);
        this.output = output;
    }

    public int peek() throws IOException {
        return this.input.peek();
    }

    public int read() throws IOException {
        return this.input.read();
    }

    public void write(int ch) throws IOException {
        this.output.write(ch);
    }

    public void write(byte[] buffer) throws IOException {
        this.output.write(buffer);
    }

    /**
     * The string is only encoded, with no characters escaped; if neither the given encoding nor
     * ISO-8859-1 is supported, nothing is written.
     */
    public void writeEscaped(String str, String encoding) throws IOException {
        byte[] buffer;
        try {
            buffer = str.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e) {
            try {
                // Fall back to ISO-8859-1 in case of an error.
                buffer = str.getBytes("ISO-8859-1");
            }
            catch (UnsupportedEncodingException e2) {
                return;
            }
        }

        for (int i = 0; i < buffer.length; i++)
            this.output.write(buffer[i]);
    }

    /**
     * Moves one byte from input to output and returns it, or returns -1 at end of stream without
     * writing anything.
     */
    public int pipe() throws IOException {
        int input = this.input.read();
        if (input != -1)
            this.output.write(input);

        return input;
    }
}
