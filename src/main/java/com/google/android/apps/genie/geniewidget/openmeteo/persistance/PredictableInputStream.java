/*
 * Adds one byte of lookahead to an input stream: peek reads the next byte and holds it, and read
 * returns the held byte before reading further.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.io.InputStream;

// InputStream that allows to peek at the next character
class PredictableInputStream extends InputStream {
    private InputStream input;
    private int nextChar;

    public PredictableInputStream(InputStream input) {
        this.nextChar = -1;
        this.input = input;
    }

    public int read() throws IOException {
        int result;
        
        // -1 means nothing is held, so a peek at end of stream keeps nothing and the next read
        // asks the wrapped stream again.
        if(this.nextChar != -1) {
            result = this.nextChar;
            nextChar = -1;
        }
        else {
            result = this.input.read();
        }

        return result;
    }

    public int peek() throws IOException {
        if(nextChar == -1) {
            nextChar = this.input.read();
        }

        return nextChar;
    }
    
    public void close() throws IOException {
        this.input.close();
    }
}
