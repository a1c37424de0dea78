/*
 * Rewrites one block of CSS as it streams through a DataPipe, copying bytes to the output
 * unchanged except for the argument of each url(...) found in a property value. process() runs a
 * byte-at-a-time state machine that peeks at the next byte and then consumes it with pipe()
 * (copied) or read() (dropped). A url() argument is read, not copied, and decoded from the charset
 * and from CSS backslash escapes. It is then passed with the base url to the ResourceResolver, and
 * the result is written back in double quotes by downloadTransformed. Processing returns right
 * after copying endCharacter when it is met outside strings and url(), or when the stream ends.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Filters CSS snippets searching for url() functions and replacing the
 * referenced resources with the paths given by a ResourceResolver.
 */
class CssSnippetFilter {
  /**
   * Base address handed to the resolver with every url() argument found.
   */
  private String url;
  private DataPipe pipe;
  private ResourceResolver resolver;
  /**
   * Charset used to decode url() bytes and to encode the rewritten path; bytesToString may replace
   * it with ISO-8859-1.
   */
  private String charsetName;
  /**
   * Byte that ends the block; it is checked only in the three top-level states, so inside a quoted
   * string or a url() argument it is treated as ordinary text.
   */
  private int endCharacter;

  /**
   * Creates a CssSnippetFilter.
   * @param pipe the pipe used to both consume input data and reply the
   *     parsed/transformed css content.
   */
  public CssSnippetFilter(String url, DataPipe pipe, ResourceResolver resolver,
      String charsetName, int endCharacter) {
    this.url = url;
    this.pipe = pipe;
    this.resolver = resolver;
    this.charsetName = charsetName;
    this.endCharacter = endCharacter;
  }

  /**
   * States before a ':' and within a value, inside quoted strings (with their escape states),
   * partway through the letters u, r, l, and inside a url() argument, quoted or not.
   */
  private enum ParsingState {
    BEFORE_COLUMN, AFTER_COLUMN, REGULAR_TOKEN,
    DOUBLE_QUOTES, ESCAPE_IN_DOUBLE_QUOTES,
    SINGLE_QUOTES, ESCAPE_IN_SINGLE_QUOTES,
    TOKEN_U, TOKEN_R, TOKEN_L,
    URL_FUNCTION,
    URL_INSIDE_DOUBLE_QUOTES, URL_INSIDE_SINGLE_QUOTES,
    URL_ESCAPE_IN_DOUBLE_QUOTES, URL_ESCAPE_IN_SINGLE_QUOTES,
    URL_EXPECTING_CLOSE_BRACKET
  }

  /**
   * Processes an css element content.
   * @throws IOException if the resource transformation fails.
   */
  public void process() throws IOException {
    // Each branch below consumes at least one byte through read() or pipe(), which is what moves
    // the next peek() forward.
    int b = pipe.peek();
    ParsingState state = ParsingState.BEFORE_COLUMN;
    // Value of the hex escape being read. unicodeDigits counts its hex digits: for "\41 " it ends
    // as 0x41 with unicodeDigits 2.
    int unicodePoint = 0;
    int unicodeDigits = 0;
    // Raw bytes of the current unescaped run of the url argument, kept apart so multi-byte
    // characters decode together under the charset.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Decoded url text; the buffer is flushed into it before any decoded escape is appended, so
    // characters stay in input order.
    StringBuilder urlBuilder = new StringBuilder();

    // If the stream ends inside url(...), the argument bytes already taken with read() are never
    // written out.
    while (b != -1) {
      switch (state) {
        case BEFORE_COLUMN:
          if (b == endCharacter) {
            // Termination character found, we must stop.
            if (b != -1) {
              pipe.pipe();
            }
            return;
          }
          switch (b) {
            case '/':
              // The slash is consumed first; when bypassComment reports false, it is written back
              // so the slash reaches the output.
              pipe.read();
              if (!CssCommentParser.bypassComment(pipe)) {
                pipe.write('/');
              }
              break;
            case ':':
              // Everything before the first ':' is copied untouched, so url() is only looked for
              // in values.
              state = ParsingState.AFTER_COLUMN;
              pipe.pipe();
              break;

            default:
              pipe.pipe();
              break;
          }
          break;
        case AFTER_COLUMN:
          if (b == endCharacter) {
            // Termination character found, we must stop.
            if (b != -1) {
              pipe.pipe();
            }
            return;
          }
          switch (b) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
              pipe.pipe();
              break;
            case ';':
              state = ParsingState.BEFORE_COLUMN;
              pipe.pipe();
              break;
            // Only a lowercase u can start the url match; the letter is copied at once, so a
            // failed match loses nothing.
            case 'u':
              state = ParsingState.TOKEN_U;
              pipe.pipe();
              break;
            case '\'':
              state = ParsingState.SINGLE_QUOTES;
              pipe.pipe();
              break;
            case '\"':
              state = ParsingState.DOUBLE_QUOTES;
              pipe.pipe();
              break;
            case '/':
              pipe.read();
              if (!CssCommentParser.bypassComment(pipe)) {
                pipe.write('/');
              }
              break;
            default:
              state = ParsingState.REGULAR_TOKEN;
              pipe.pipe();
              break;
          }
          break;
        case REGULAR_TOKEN:
          if (b == endCharacter) {
            // Termination character found, we must stop.
            if (b != -1) {
              pipe.pipe();
            }
            return;
          }
          switch (b) {
            case '/':
              pipe.read();
              if (!CssCommentParser.bypassComment(pipe)) {
                pipe.write('/');
              }
              break;
            case ' ':
            case '\t':
            case '\r':
            case '\n':
              // Whitespace returns to AFTER_COLUMN so the next word may start url(); in "1px
              // url(a)" the space after 1px lets 'u' enter TOKEN_U.
              state = ParsingState.AFTER_COLUMN;
              pipe.pipe();
              break;
            // A ';' ends the value, and the next property name is copied until its ':'.
            case ';':
              state = ParsingState.BEFORE_COLUMN;
              pipe.pipe();
              break;
            case '\"':
              state = ParsingState.DOUBLE_QUOTES;
              pipe.pipe();
              break;
            default:
              pipe.pipe();
              break;
          }
          break;

        case DOUBLE_QUOTES:
          // The quote or escaped byte is copied before the state changes; the escape states copy
          // one more byte, so an escaped quote does not end the string.
          pipe.pipe();
          switch (b) {
            case '\\':
              state = ParsingState.ESCAPE_IN_DOUBLE_QUOTES;
              break;
            case '\"':
              state = ParsingState.REGULAR_TOKEN;
              break;
            default:
              break;
          }
          break;
        case ESCAPE_IN_DOUBLE_QUOTES:
          pipe.pipe();
          state = ParsingState.DOUBLE_QUOTES;
          break;
        case SINGLE_QUOTES:
          pipe.pipe();
          switch (b) {
            case '\\':
              state = ParsingState.ESCAPE_IN_SINGLE_QUOTES;
              break;
            case '\'':
              state = ParsingState.REGULAR_TOKEN;
              break;
            default:
              break;
          }
          break;
        case ESCAPE_IN_SINGLE_QUOTES:
          pipe.pipe();
          state = ParsingState.SINGLE_QUOTES;
          break;
        case TOKEN_U:
          switch (b) {
            case 'r':
              state = ParsingState.TOKEN_R;
              pipe.pipe();
              break;
            case '/':
              pipe.read();
              if (!CssCommentParser.bypassComment(pipe)) {
                pipe.write('/');
              }
              // After a comment or any other byte, the partial "u" or "ur" is treated as an
              // ordinary token.
              state = ParsingState.REGULAR_TOKEN;
              break;
            default:
              state = ParsingState.REGULAR_TOKEN;
              pipe.pipe();
              break;
          }
          break;
        case TOKEN_R:
          switch (b) {
            case 'l':
              state = ParsingState.TOKEN_L;
              pipe.pipe();
              break;
            case '/':
              pipe.read();
              if (!CssCommentParser.bypassComment(pipe)) {
                pipe.write('/');
              }
              state = ParsingState.REGULAR_TOKEN;
              break;
            default:
              state = ParsingState.REGULAR_TOKEN;
              pipe.pipe();
              break;
          }
          break;
        case TOKEN_L:
          switch (b) {
            case '(':
              // Each url( starts from an empty buffer and builder; the "url(" text itself has
              // already been copied to the output.
              buffer.reset();
              urlBuilder.setLength(0);
              pipe.pipe();
              state = ParsingState.URL_FUNCTION;
              break;
            case ' ':
            case '\t':
            case '\r':
            case '\n':
              pipe.pipe();
              break;
            case '/':
              pipe.read();
              if (!CssCommentParser.bypassComment(pipe)) {
                pipe.write('/');
                state = ParsingState.REGULAR_TOKEN;
              }
              break;
            default:
              state = ParsingState.REGULAR_TOKEN;
              pipe.pipe();
              break;
          }
          break;
        case URL_FUNCTION:
          // From here the argument is consumed with read(), not copied; downloadTransformed writes
          // its replacement before ')' is piped.
          switch (b) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
              // Whitespace around the argument is dropped here, both before an opening quote and
              // after a closing one.
              pipe.read();
              break;
            case '\"':
              state = ParsingState.URL_INSIDE_DOUBLE_QUOTES;
              pipe.read();
              break;
            case '\'':
              state = ParsingState.URL_INSIDE_SINGLE_QUOTES;
              pipe.read();
              break;
            case ')':
              state = ParsingState.REGULAR_TOKEN;
              // With url() empty, an empty string is passed to the resolver.
              urlBuilder.append(bytesToString(buffer));
              downloadTransformed(urlBuilder.toString());
              pipe.pipe();
              break;
            default:
              // An unquoted argument starts; its first byte is kept and the rest is read up to
              // ')'.
              state = ParsingState.URL_EXPECTING_CLOSE_BRACKET;
              appendBuffer(buffer, urlBuilder, pipe.read());
              break;
          }
          break;
        case URL_INSIDE_DOUBLE_QUOTES:
          switch (b) {
            case '\"':
              // The closing quote is consumed and the state goes back to URL_FUNCTION, where
              // trailing whitespace is skipped until ')'.
              state = ParsingState.URL_FUNCTION;
              break;
            case '\\':
              // Pending bytes are flushed before the escape so decoded characters land after them,
              // and the hex accumulator restarts at zero.
              urlBuilder.append(bytesToString(buffer));
              buffer.reset();
              unicodePoint = 0;
              unicodeDigits = 0;
              state = ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES;
              break;
            default:
              appendBuffer(buffer, urlBuilder, b);
              break;
          }
          pipe.read();
          break;
        case URL_INSIDE_SINGLE_QUOTES:
          switch (b) {
            case '\'':
              state = ParsingState.URL_FUNCTION;
              break;
            case '\\':
              urlBuilder.append(bytesToString(buffer));
              buffer.reset();
              unicodePoint = 0;
              unicodeDigits = 0;
              state = ParsingState.URL_ESCAPE_IN_SINGLE_QUOTES;
              break;
            default:
              appendBuffer(buffer, urlBuilder, b);
              break;
          }
          pipe.read();
          break;

        case URL_ESCAPE_IN_DOUBLE_QUOTES:
        case URL_ESCAPE_IN_SINGLE_QUOTES:
          // The byte after the backslash, or the next hex digit, is always consumed, whichever
          // case follows.
          pipe.read();
          switch (b) {
            case ' ':
              // A space ends a hex escape: "\41 " appends code point 0x41. With no digits, as in
              // "\ ", a literal space is kept.
              if (unicodeDigits > 0) {
                urlBuilder.append(UnicodeUtils.decodeUtf32(unicodePoint));
              } else {
                urlBuilder.append(" ");
              }
              buffer.reset();
              state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                  ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                  ParsingState.URL_INSIDE_SINGLE_QUOTES;
              break;
            case '\"':
              if (unicodeDigits == 0) {
                urlBuilder.append("\"");
                state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                    ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                    ParsingState.URL_INSIDE_SINGLE_QUOTES;
              } else {
                urlBuilder.append(UnicodeUtils.decodeUtf32(unicodePoint));
                // After hex digits, a quote of the same kind as the enclosing one both ends the
                // escape and closes the string, moving to URL_FUNCTION; a quote of the other kind
                // stays as a literal character.
                if (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) {
                  state = ParsingState.URL_FUNCTION;
                } else {
                  urlBuilder.append("\"");
                  state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                      ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                      ParsingState.URL_INSIDE_SINGLE_QUOTES;
                }
              }
              break;
            case '\'':
              if (unicodeDigits == 0) {
                urlBuilder.append("\'");
                state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                    ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                    ParsingState.URL_INSIDE_SINGLE_QUOTES;
              } else {
                urlBuilder.append(UnicodeUtils.decodeUtf32(unicodePoint));
                if (state == ParsingState.URL_ESCAPE_IN_SINGLE_QUOTES) {
                  state = ParsingState.URL_FUNCTION;
                } else {
                  urlBuilder.append("\'");
                  state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                      ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                      ParsingState.URL_INSIDE_SINGLE_QUOTES;
                }
              }
              buffer.reset();
              break;

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
              // Each hex digit shifts the value left by four bits: for "4a", 4 then 0x4a, with
              // unicodeDigits 2.
              unicodeDigits++;
              unicodePoint <<= 4;
              unicodePoint += b - '0';
              break;
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
              unicodeDigits++;
              unicodePoint <<= 4;
              unicodePoint += b + 10 - 'a';
              break;
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
              unicodeDigits++;
              unicodePoint <<= 4;
              unicodePoint += b + 10 - 'A';
              break;

            case '\\':
              // A new backslash ends any pending hex escape and starts another in the same state:
              // "\41\42 " appends 0x41, then 0x42.
              if (unicodeDigits > 0) {
                urlBuilder.append(UnicodeUtils.decodeUtf32(unicodePoint));
              }
              unicodePoint = 0;
              unicodeDigits = 0;
              buffer.reset();
              break;
            default:
              // There was no unicode number here, just skip and add buffer.
              if (unicodeDigits > 0) {
                urlBuilder.append(UnicodeUtils.decodeUtf32(unicodePoint));
              }
              buffer.reset();
              appendBuffer(buffer, urlBuilder, b);
              state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                  ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                  ParsingState.URL_INSIDE_SINGLE_QUOTES;
              break;
          }
          // Six hex digits is the longest escape, so it is emitted as soon as the sixth arrives,
          // without waiting for a space.
          if (unicodeDigits == 6) {
            urlBuilder.append(UnicodeUtils.decodeUtf32(unicodePoint));
            buffer.reset();
            state = (state == ParsingState.URL_ESCAPE_IN_DOUBLE_QUOTES) ?
                ParsingState.URL_INSIDE_DOUBLE_QUOTES :
                ParsingState.URL_INSIDE_SINGLE_QUOTES;
            // Consume the space between the escaped code and the next, if
            // present.
            if (pipe.peek() == ' ') {
              // Only one space after a six-digit escape is eaten; any further spaces remain part
              // of the url.
              pipe.read();
            }
          }
          break;

        case URL_EXPECTING_CLOSE_BRACKET:
          // Unquoted url, read until the closing bracket.
          switch (b) {
            case ')':
              state = ParsingState.REGULAR_TOKEN;
              urlBuilder.append(bytesToString(buffer));
              // Leading whitespace was already skipped in URL_FUNCTION, but trailing spaces before
              // ')' are in the unquoted text, so the value is trimmed: "url( a.png )" gives
              // "a.png".
              downloadTransformed(urlBuilder.toString().trim());
              pipe.pipe();
              break;
            default:
              appendBuffer(buffer, urlBuilder, pipe.read());
              break;
          }
          break;
      }
      b = pipe.peek();
    }
  }

  /**
   * Converts the old resource path into a new resource path with the resolver
   * and writes it, quoted and escaped, to the destination stream via the pipe.
   * @param resource old resource path.
   * @throws IOException if the writing the path to the pipe failed.
   */
  private void downloadTransformed(String resource)
      throws IOException {
    // The resolver gets the base url and charset, and its result replaces the original reference.
    resource = resolver.convertResource(url, resource, charsetName, true);
    resource = CssEscapeEncoder.encode(resource);
    // The output is always double-quoted, whatever quoting the input had, so "url('a')" becomes
    // url("...") holding the escaped converted path.
    pipe.writeEscaped("\"" + resource + "\"", charsetName);
  }

  /**
   * Adds the data to the buffer if it is a positive byte, otherwise flushes
   * the buffer to the builder and appends the negated value as a unicode code
   * point.
   * @param data a positive byte or a negated unicode code point.
   */
  private void appendBuffer(ByteArrayOutputStream buffer,
      StringBuilder builder, int data) {
    // Bytes above zero wait in the buffer; for zero or negative values the pending bytes are
    // flushed first, then the negated value is appended as a code point.
    if (data > 0) {
      buffer.write(data);
    } else {
      builder.append(bytesToString(buffer));
      buffer.reset();
      builder.append(UnicodeUtils.decodeUtf32(-data));
    }
  }

  /**
   * Extracts a string from the buffer according to the charset.
   */
  private String bytesToString(ByteArrayOutputStream buffer) {
    String str = "";
    try {
      // ByteArrayOutputStream.toString(String) throws UnsupportedEncodingException when the
      // charset name is not known.
      str = buffer.toString(charsetName);
    } catch (UnsupportedEncodingException e) {
      // The fallback overwrites the field, so later decoding and the charset given to the resolver
      // and writeEscaped also use ISO-8859-1.
      charsetName = "ISO-8859-1";
      try {
        str = buffer.toString(charsetName);
      } catch (UnsupportedEncodingException exception) {
        // ISO-8859-1 is always supported.
      }
    }
    return str;
  }
}
