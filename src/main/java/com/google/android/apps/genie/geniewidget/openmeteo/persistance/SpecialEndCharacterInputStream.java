package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.io.InputStream;

// Input stream that copies from another input stream until one of the 
// special end characters is reached. The end character itself is not 
// returned.
class SpecialEndCharacterInputStream extends InputStream {
    private InputStream input;
    /**
     * Stays -1 if the source ended before any end character.
     */
    private int endCharacter;
    private String expected;
    private boolean eof;

    public SpecialEndCharacterInputStream(InputStream input, String expected) {
        this.endCharacter = -1;
        this.eof = false;
        this.input = input;
        this.expected = expected;
    }

    public int read() throws IOException {
        int result;

        // Once ended, the source is no longer read, so the bytes after the end character remain in
        // it.
        if(this.eof) {
            result = -1;
        }
        else {
            result = this.input.read();
            if(result == -1) {
                this.eof = true;
                result = -1;
            }
            else if(this.expected.indexOf(result) != -1) {
                this.endCharacter = result;
                this.eof = true;
                result = -1;
            }
        }

        return result;
    }

    public void close() throws IOException {
        this.input.close();
    }

    // Get the character that terminated the stream.
    public int getEndCharacter() {
        return this.endCharacter;
    }
}
