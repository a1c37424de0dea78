package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Converter of resources whose contents should be transformed.
 */
public class DefaultResourceConverter implements ResourceConverter {

  public DefaultResourceConverter() {
  }

  /**
   * Parses a file to be stored.
   * @param charsetName The file final character encoding.
   * @throws IOException On any I/O operation error.
   */
  private void parseFile(String sourceFileName, String targetFileName,
      ContentParser parser, String baseUrl, String charsetName)
      throws IOException {
    // The source file is deleted only after process() returns normally. out.close() also flushes
    // the buffered output into the target. Both files are closed whether or not process() throws.
    File sourcePathFile = new File(sourceFileName);

    // Sizes of the buffered streams to read and write the files.
    int streamBufferSize = 8192;

    InputStream in = new BufferedInputStream(new FileInputStream(
        sourcePathFile), streamBufferSize);
    OutputStream out = null;
    try {
      out = new BufferedOutputStream(new FileOutputStream(
          targetFileName), streamBufferSize);
      parser.process(baseUrl, charsetName, in, out);
    } finally {
      in.close();
      if (out != null) {
        out.close();
      }
    }

    sourcePathFile.delete();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void convert(String baseUrl, String sourceFileName,
      String targetFileName, String charsetName,
      ResourceResolver resolver) throws IOException {
    // The extension alone picks the parser and is compared case-sensitively, so "HTML" or a
    // missing extension falls through to a plain move.
    String extension = PathUtils.getExtension(sourceFileName);

    String contentType = null;
    if (extension != null) {
      if (extension.equals("htm") ||
          extension.equals("html") ||
          extension.equals("wml") ||
          extension.equals("rss") ||
          extension.equals("xbl") ||
          extension.equals("xml") ||
          extension.equals("xhtm") ||
          extension.equals("xhtml") ||
          extension.equals("dtd") ||
          extension.equals("xsl") ||
          extension.equals("xslt")) {
        contentType = "text/xml";
      } else if (extension.equals("css")) {
        contentType = "text/css";
      }
    }

    if (contentType != null) {
      ContentParser parser = null;
      if (contentType.equals("text/xml")) {
        // Every markup and XML extension listed above goes through HtmlParser.
        parser = new HtmlParser(resolver);
      } else if (contentType.equals("text/css")) {
        parser = new CssParser(resolver);
      }

      parseFile(sourceFileName, targetFileName, parser, baseUrl, charsetName);
    } else {
      // Files which need no transformation are just moved.
      File sourcePathFile = new File(sourceFileName);
      // Moving keeps the bytes unchanged; charsetName and resolver are not used on this path.
      if (!sourcePathFile.renameTo(new File(targetFileName))) {
        throw new IOException("Cannot move " + sourceFileName + " to " + targetFileName);
      }
    }
  }
}
