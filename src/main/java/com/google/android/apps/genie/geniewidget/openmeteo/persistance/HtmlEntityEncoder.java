/*
 * Copies text one character at a time, replacing the five characters that can close or open markup
 * inside an attribute with their entities.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

/**
 * Escapes text so that it can stand inside a quoted HTML attribute value.
 */
public class HtmlEntityEncoder {

  public static String encode(String text) {
    // A null text throws NullPointerException here. The builder starts at the input length, which
    // escaping can only grow: "a<b" becomes "a&lt;b".
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
