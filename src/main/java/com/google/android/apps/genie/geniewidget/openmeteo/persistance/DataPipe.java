package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;

/**
 * An interface to create filters for streams without allocating memory.
 */
interface DataPipe {
  /**
   * Peeks on the pipe to read which byte is next.
   * @return the byte which is next to be read, or -1 if the stream is closed.
   */
  public int peek() throws IOException;

  /**
   * Reads the next byte in the pipe and returns it without passing it to the
   * output. It is preferred to pipe() if the processing can't be decided
   * until the whole data is received.
   * @return the same byte returned by peek() just before read() or -1 if the
   *     stream is closed.
   */
  public int read() throws IOException;

  /**
   * Writes data to the output.
   * @param b the data to write.
   */
  public void write(byte[] b) throws IOException;

  /**
   * Writes data to the output.
   * @param b the data to write.
   */
  public void write(int b) throws IOException;

  /**
   * Writes an encoded string to the output as bytes
   */
  public void writeEscaped(String s, String charName) throws IOException;

  /**
   * Reads the next byte in the pipe and writes it to the output.
   * @return the next byte read from the input stream, the same that would be
   *     returned by peek() or -1 if the stream is closed.
   */
  public int pipe() throws IOException;
}
