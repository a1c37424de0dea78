package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;

/**
 * Utility class for stripping comments out of CSS files. 
 */
class CssCommentParser {
  /**
   * bypassComment is the only method.
   */
  private CssCommentParser() {  }

  /**
   * Bypasses comments found on peek position and returns true if any of types:
   * '//' - single line comment, '/*' - multi-line comment is found.
   *
   * @param dataPipe pipelined input/output
   * @return boolean flag to indicate if any comment found
   * @throws IOException
   */
  public static boolean bypassComment(DataPipe dataPipe) throws IOException {
    // The caller must already have consumed the leading '/'. If the peeked byte is neither '/' nor
    // '*', nothing is read and false is returned. Otherwise the slash is written back and the
    // whole comment is copied to the output.
    boolean isCommentFound = false;
    int currentByte = dataPipe.peek();
    ParsingState parsingState = ParsingState.START_COMMENT;

    while (currentByte != -1) {
      switch(parsingState) {
        case START_COMMENT:
          switch(currentByte) {
            default:
              return isCommentFound;
            case '/':
              parsingState = ParsingState.SINGLE_LINE_COMMENT;
              dataPipe.write('/');
              break;
            case '*':
              parsingState = ParsingState.MULTI_LINE_COMMENT;
              dataPipe.write('/');
              break;
          }
          break;
        case SINGLE_LINE_COMMENT:
          switch(currentByte) {
            case '\n':
            case '\r':
              dataPipe.pipe();
              return true;
          }
          break;
        case ENDING_MULTI_LINE_COMMENT:
          switch(currentByte) {
            default:
              parsingState = ParsingState.MULTI_LINE_COMMENT;
              break;
            case '*':
              break;
            case '/':
              dataPipe.pipe();
              return true;
          }
          break;
        case MULTI_LINE_COMMENT:
          switch(currentByte) {
            case '*':
              parsingState = ParsingState.ENDING_MULTI_LINE_COMMENT;
              break;
          }
          break;
      }
      dataPipe.pipe();
      currentByte = dataPipe.peek();
    }
    // Reached only at end of input. An unterminated comment was still copied, slash and all, so
    // it counts as found; false is left for input that ends right after the slash.
    return parsingState != ParsingState.START_COMMENT;
  }

  /**
   * Parsing states shall define the following expected pattern:
   *  ['/','/'] '/'|'*' COMMENT ['*','/']
   */
  private enum ParsingState {
    START_COMMENT,
    SINGLE_LINE_COMMENT,
    MULTI_LINE_COMMENT,
    ENDING_MULTI_LINE_COMMENT,
  }
}
