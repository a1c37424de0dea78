package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * When implemented, provides support for parsing of article contents. 
 */
public interface ContentParser {
  /**
   * Parses InputStream content, modifies and pipe to OutputStream.
   *
   * @param contentUri content url in String format
   * @param charsetName character encoding of the content
   * @param inputStream source
   * @param outputStream sink
   * @throws IOException
   */
  void process(String contentUri, String charsetName, InputStream inputStream,
      OutputStream outputStream) throws IOException;
}
