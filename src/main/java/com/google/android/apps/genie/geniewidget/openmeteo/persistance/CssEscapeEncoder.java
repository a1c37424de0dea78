package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

/**
 * Utility class to encode javascript supported characters in CSS-compatible form. 
 */
class CssEscapeEncoder {
  private CssEscapeEncoder() {   }

  /**
   * Encodes allowed input expression text to CSS-compatible form
   *
   * @param text allowed input expression
   * @return CSS-compatible encoded output
   */
  public static String encode(String text) {
    // Printable ASCII other than '"' and '\\' is kept, and every other char becomes a hex escape
    // ended by a space. A high surrogate at the end of the string is dropped.
    StringBuilder textBuilder = new StringBuilder();
    int surrogateMsb = -1;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (surrogateMsb != -1) {
        int surrogateLsb = ch;
        // Combine the surrogate pair into a single code point.
        int codePoint = (surrogateMsb - 0xD800) << 10;
        codePoint += surrogateLsb - 0xDC00 + 0x10000;
        textBuilder.append("\\" + Integer.toHexString(codePoint) + " ");
        surrogateMsb = -1;
      } else if (ch >= 0x20 && ch <= 0x7f && ch != '"' && ch != '\\') {
        textBuilder.append(ch);
      } else if (ch >= 0xD800 && ch <= 0xDBFF) {
        surrogateMsb = ch;
      } else {
        textBuilder.append("\\" + Integer.toHexString(ch) + " ");
      }
    }
    return textBuilder.toString();
  }
}
