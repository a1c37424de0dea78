package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.io.InputStream;

// Input stream that copies from another input stream until a special end
// point is reached. The end point itself is not returned.
// 
// The input is compared with the end point byte by byte.
class SpecialEndPointInputStream extends InputStream {
    private InputStream input;
    private byte[] expected;
    private byte[] endPoint;
    private boolean caseSensitive;

    /**
     * Holds bytes read ahead that may be the start of the end point. Its capacity is the length of
     * the end point.
     */
    private FixedCapacityByteQueue buffer;

    private boolean eof;

    public SpecialEndPointInputStream(InputStream input, String expected, boolean caseSensitive) {
        this.endPoint = null;
        this.eof = false;
        this.input = input;
        this.caseSensitive = caseSensitive;

        // The comparision is by bytes. Converts the end point to bytes
        // using the platform default encoding.
        if (caseSensitive)
            this.expected = expected.getBytes();
        else
            this.expected = expected.toLowerCase().getBytes();

        this.buffer = new FixedCapacityByteQueue(this.expected.length);
    }

    /**
     * Only ASCII A-Z are folded, so bytes of multi-byte characters are never changed.
     */
    private static int toLowerCase(int b) {
        if(b < 0x41 || b > 0x5A)
            return b; // Characters other than A-Z are returned unchanged
        
        return Character.toLowerCase((char) b);
    }
    
    /**
     * Returns the bytes before the end point. When the whole end point has been consumed, it
     * returns -1 and getEndPoint holds it in its original case. For example, with "</script>"
     * ignoring case, "ab</SCRIPT>x" reads as a, b, -1, and "x" stays unread in the source.
     */
    public int read() throws IOException {
        int result = -1;

        int cur = -1;
        int caseAdjustedCur = -1;
        int idx = 0;
        
        // A byte held back from an earlier partial match is returned at once if it cannot begin
        // the end point.
        if (buffer.size() > 0) {
            cur = this.buffer.popFront();
            
            if(!this.caseSensitive)
                caseAdjustedCur = toLowerCase(cur);
            else
                caseAdjustedCur = cur;
            
            if (caseAdjustedCur != this.expected[idx++])
                return cur; // First buffered byte does not match
        }

        if (this.eof)
            return cur;

        int i = 0;
        for (; i < this.buffer.size(); i++) {
            byte b = this.buffer.get(i);

            if (!this.caseSensitive)
                b = (byte) toLowerCase(b);

            if (b != this.expected[idx++])
                break;
        }

        if (i < this.buffer.size()) // A held byte does not match, so the loop stopped early
            return caseAdjustedCur == -1? this.buffer.popFront() : cur;
        
        // Keep on reading the input until the end of end point is reached.
        int data = this.input.read();
        while (data != -1) {
            int b;
            
            if (!this.caseSensitive)
                b = toLowerCase(data);
            else
                b = data;

            // A byte matches if either its raw or its lowercased value equals the expected byte,
            // read as unsigned like the input.
            if (data != (this.expected[idx] & 0xff) && b != (this.expected[idx] & 0xff)) {
                break;
            } else {
                this.buffer.pushBack((byte) data);
            }

            idx++;
            
            // The held bytes, plus any byte popped above, become the end point.
            if (idx == this.expected.length) {
                // End point reached
                if (cur == -1)
                    this.endPoint = this.buffer.toByteArray();
                else {
                    this.endPoint = new byte[this.buffer.size() + 1];
                    this.endPoint[0] = (byte) cur;
                    this.buffer.toByteArray(this.endPoint, 1, this.buffer.size());
                }
                this.buffer.clear();

                this.eof = true;
                return result;
            }

            data = this.input.read();
        }

        if (data == -1)
            this.eof = true;

        // A partial match broke off, so the first held byte is returned. The rest are replayed by
        // later reads, for example "</b" with end point "</script>".
        if (caseAdjustedCur != -1) {
            // There is something unflushed.
            this.buffer.pushBack((byte) data);
            result = cur;
        } else if (this.buffer.size() > 0) {
            // There is something unflushed.
            this.buffer.pushBack((byte) data);
            result = this.buffer.popFront();
        } else
            result = data;

        return result;
    }

    public void close() throws IOException {
        this.input.close();
    }

    // Get the encoded byte array that terminated the stream.
    public byte[] getEndPoint() {
        return this.endPoint;
    }
}
