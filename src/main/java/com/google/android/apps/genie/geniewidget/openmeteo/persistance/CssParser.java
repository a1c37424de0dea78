/*
 * Rewrites a CSS byte stream while copying it from input to output, changing only the @charset
 * name, each @import target and whatever CssSnippetFilter does to each '{' block. process walks
 * the top-level text with a state machine and hands control to expectToken, parseCharset, parseUrl
 * or a CssSnippetFilter, all reading and writing through one DataPipe. parseUrl decodes an @import
 * target in bare, quoted or url() form, passes it to the ResourceResolver and writes the result in
 * double quotes, escaped by CssEscapeEncoder. The fields contentUrl and charsetName are set at the
 * start of each process call and read by the helpers. parseCharset and bytesToString can replace
 * charsetName partway through a call.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * CSS Parser support.
 */
public class CssParser implements ContentParser {
  /**
   * URL of the content being parsed, passed as the first argument of every convertResource call
   * and to each CssSnippetFilter.
   */
  private String contentUrl;
  private String charsetName;
  private ResourceResolver resourceResolver;

  public CssParser(ResourceResolver resourceResolver) {
    this.resourceResolver = resourceResolver;
  }

  @Override
  public void process(String contentUri, String charsetName, InputStream inputStream,
      OutputStream outputStream) throws IOException {

    // Remember parameters for use in helper methods.
    this.contentUrl = contentUri;
    this.charsetName = charsetName;

    // One pipe serves the whole call, so helpers and CssSnippetFilter continue from wherever the
    // previous step stopped.
    DataPipe dataPipe = new SimpleDataPipe(inputStream, outputStream);
    int currentByte = dataPipe.peek();

    ParsingCssState state = ParsingCssState.WHITE_SPACES_BEFORE_TOKEN;

    for (; currentByte != -1; currentByte = dataPipe.peek()) {
      switch (state) {
        case WHITE_SPACES_BEFORE_TOKEN:
          switch (currentByte) {
            // Whitespace leaves the state as it is and is copied by the pipe call after this
            // switch.
            case ' ':
            case '\n':
            case '\r':
            case '\t':
              break;

            // The slash is consumed first because bypassComment starts after it. When no comment
            // follows, the slash is written back. continue re-peeks, so the byte after the slash or
            // the comment is examined like any other.
            case '/':
              dataPipe.read();
              if (!CssCommentParser.bypassComment(dataPipe)) {
                dataPipe.write('/');
              }
              continue;

            case '@':
              state = ParsingCssState.AT_EXPRESSION;
              break;

            default:
              state = ParsingCssState.REGULAR_TOKEN;
              break;
          }
          // Pipes the byte that chose the new state, so '@' or a token's first byte is emitted
          // here.
          dataPipe.pipe();
          break;

        // Copies a selector, or an at-rule whose name does not start with 'c' or 'i', byte by byte
        // until '{'.
        case REGULAR_TOKEN:
          switch (currentByte) {
            // The '{' is piped first, then CssSnippetFilter takes the stream with '}' as its end
            // byte. continue skips the pipe below, so the byte after the block is peeked fresh in
            // whitespace state.
            case '{':
              dataPipe.pipe();
              new CssSnippetFilter(contentUrl, dataPipe, resourceResolver, this.charsetName, '}')
                  .process();
              state = ParsingCssState.WHITE_SPACES_BEFORE_TOKEN;
              continue;
          }
          dataPipe.pipe();
          break;

        case AT_EXPRESSION:
          switch (currentByte) {
            // 'c' and 'i' are not consumed here, so on the next pass expectToken sees them and
            // pipes them as the first byte of the keyword.
            case 'c':
              state = ParsingCssState.CHARSET_EXPRESSION;
              break;

            case 'i':
              state = ParsingCssState.IMPORT_EXPRESSION;
              break;

            default:
              state = ParsingCssState.REGULAR_TOKEN;
              dataPipe.pipe();
              break;
          }
          break;

        case CHARSET_EXPRESSION:
          // On a mismatch the matched bytes were already piped, and the rest of the rule is copied
          // up to ';'. Example: for '@color x;' expectToken pipes 'c', stops at 'o' (expected
          // 'h'), and PIPE_TILL_SEMI copies 'olor x;'.
          if (expectToken(dataPipe, "charset")) {
            parseCharset(dataPipe);
          }
          state = ParsingCssState.PIPE_TILL_SEMI;
          break;

        case IMPORT_EXPRESSION:
          if (expectToken(dataPipe, "import")) {
            parseUrl(dataPipe);
          }
          state = ParsingCssState.PIPE_TILL_SEMI;
          break;

        case PIPE_TILL_SEMI:
          // Copies the rest of an @charset or @import rule, including its ';'. The helpers stop
          // before a ';' or right after a quoted url, so text such as ' screen;' after a url is
          // copied here.
          if (dataPipe.pipe() == ';') {
            state = ParsingCssState.WHITE_SPACES_BEFORE_TOKEN;
          }
          break;
      }
    }
  }

  private boolean expectToken(DataPipe dataPipe, String token) throws IOException {
    boolean isMatched = false;
    byte[] bytes = token.getBytes();
    int i = 0;
    int currentByte = dataPipe.peek();

    while (currentByte != -1 && i < bytes.length) {
      if (currentByte != bytes[i++]) {
        return isMatched;
      }
      dataPipe.pipe();
      currentByte = dataPipe.peek();
    }
    if (currentByte == ' ' || currentByte == '\t'
        || currentByte == '\r' || currentByte == '\n' || currentByte == '/') {
      isMatched = true;
    }
    return isMatched;
  }

  private void parseUrl(DataPipe dataPipe) throws IOException {
    ParsingUrlState parsingUrlState = ParsingUrlState.BEFORE_URL;
    int currentReadByte = dataPipe.peek();
    // byteBuffer holds bytes not yet decoded, and invariantUrlBuilder holds text already decoded
    // from escapes or code points. Both are joined in order when the url ends.
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    StringBuilder invariantUrlBuilder = new StringBuilder();
    // codePoint and numExpectedHexadecimalBytes accumulate the hex digits of one backslash escape
    // inside quotes. Both are reset at each backslash.
    int codePoint = 0;
    int numExpectedHexadecimalBytes = 0;

    while (currentReadByte != -1) {

      switch (parsingUrlState) {
        // Bare target: it ends at whitespace or ';', which is left unread for the caller, or at
        // the start of a comment.
        case REGULAR_TOKEN:
          switch (currentReadByte) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
            case ';':
              // bytesToString runs inside the argument list before charsetName is read for
              // convertResource and for getBytes, so an ISO-8859-1 fallback it makes applies to
              // both.
              dataPipe.write('"');
              dataPipe.write(CssEscapeEncoder
                  .encode(resourceResolver.convertResource(contentUrl,
                      invariantUrlBuilder.append(bytesToString(byteBuffer)).toString(),
                      charsetName, true)).getBytes(charsetName));
              dataPipe.write('"');
              return;

            case '/':
              dataPipe.read();
              currentReadByte = dataPipe.peek();

              if (currentReadByte == '*' || currentReadByte == '/') {
                dataPipe.write('"');
                dataPipe.write(CssEscapeEncoder
                    .encode(resourceResolver.convertResource(contentUrl,
                        invariantUrlBuilder.append(bytesToString(byteBuffer)).toString(),
                        charsetName, true)).getBytes(charsetName));
                dataPipe.write('"');
                CssCommentParser.bypassComment(dataPipe);
                return;
              } else {
                byteBuffer.write('/');
              }
              break;

            default:
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              break;
          }
          break;

        // TOKEN_U, TOKEN_R and TOKEN_L match 'u', 'ur' and 'url' letter by letter while buffering
        // them. Any other byte turns the target into a bare one with the letters kept, so 'ur.css'
        // stays a plain url.
        case TOKEN_U:
          switch (currentReadByte) {
            case 'r':
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              parsingUrlState = ParsingUrlState.TOKEN_R;
              break;

            // A comment right after the partial keyword ends the bare target, and the buffered
            // letters become the url.
            case '/':
              dataPipe.read();
              currentReadByte = dataPipe.peek();
              if (currentReadByte == '*' || currentReadByte == '/') {
                dataPipe.write('"');
                dataPipe.write(
                    CssEscapeEncoder.encode(resourceResolver.convertResource(contentUrl,
                        bytesToString(byteBuffer), charsetName, true)).getBytes(charsetName));
                dataPipe.write('"');
                CssCommentParser.bypassComment(dataPipe);
                return;
              } else {
                byteBuffer.write('/');
                parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
              }
              break;

            default:
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
              break;
          }
          break;

        case TOKEN_R:
          switch (currentReadByte) {
            case 'l':
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              parsingUrlState = ParsingUrlState.TOKEN_L;
              break;

            case '/':
              dataPipe.read();
              currentReadByte = dataPipe.peek();
              if (currentReadByte == '*' || currentReadByte == '/') {
                dataPipe.write('"');
                dataPipe.write(
                    CssEscapeEncoder.encode(resourceResolver.convertResource(contentUrl,
                        bytesToString(byteBuffer), charsetName, true)).getBytes(charsetName));
                dataPipe.write('"');
                CssCommentParser.bypassComment(dataPipe);
                return;
              } else {
                byteBuffer.write('/');
                parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
              }
              break;

            default:
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
              break;
          }
          break;
        case TOKEN_L:
          switch (currentReadByte) {
            case '/':
              dataPipe.read();
              currentReadByte = dataPipe.peek();
              if (currentReadByte == '*' || currentReadByte == '/') {
                dataPipe.write('"');
                dataPipe.write(
                    CssEscapeEncoder.encode(resourceResolver.convertResource(contentUrl,
                        bytesToString(byteBuffer), charsetName, true)).getBytes(charsetName));
                dataPipe.write('"');
                CssCommentParser.bypassComment(dataPipe);
                return;
              } else {
                byteBuffer.write('/');
                parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
              }
              break;

            // Whitespace between 'url' and '(' is buffered, so it is written out together with
            // 'url' when '(' follows.
            case ' ':
            case '\t':
            case '\n':
            case '\r':
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              break;

            case '(':
              // 'url(' was found. The buffered keyword is written raw and '(' is piped, and the
              // buffer is cleared so it holds only the url text from here on.
              dataPipe.write(byteBuffer.toByteArray());
              dataPipe.pipe();
              byteBuffer.reset();
              parsingUrlState = ParsingUrlState.URL_FUNCTION;
              break;

            default:
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
              break;
          }
            break;

          case INSIDE_SINGLE_QUOTES:
            switch (currentReadByte) {
              // The closing quote is consumed and replaced by the double-quoted converted url. A
              // ')' after it is left for PIPE_TILL_SEMI.
              case '\'':
                dataPipe.read();
                dataPipe.write('"');
                invariantUrlBuilder.append(bytesToString(byteBuffer));
                dataPipe.write(CssEscapeEncoder.encode(
                    resourceResolver.convertResource(contentUrl, invariantUrlBuilder.toString(),
                        charsetName, true)).getBytes(charsetName));
                dataPipe.write('"');
                return;
              case '\\':
                // Possible escaped hexadecimal encountered (until a non-hexadecimal character).
                invariantUrlBuilder.append(bytesToString(byteBuffer));
                byteBuffer.reset();
                codePoint = 0;
                numExpectedHexadecimalBytes = 0;
                parsingUrlState = ParsingUrlState.ESCAPE_INSIDE_SINGLE_QUOTES;
                break;
              default:
                appendBuffer(byteBuffer, invariantUrlBuilder, currentReadByte);
                break;
            }
            // Consumes the byte taken from peek above. The opening quote was consumed earlier and
            // is never written.
            dataPipe.read();
            break;

          case INSIDE_DOUBLE_QUOTES:
            switch (currentReadByte) {
              case '"':
                dataPipe.read();
                dataPipe.write('"');
                invariantUrlBuilder.append(bytesToString(byteBuffer));
                dataPipe.write(CssEscapeEncoder.encode(
                    resourceResolver.convertResource(contentUrl, invariantUrlBuilder.toString(),
                        charsetName, true)).getBytes(charsetName));
                dataPipe.write('"');
                return;

              case '\\':
                // Possible escaped hexadecimal encountered (until a non-hexadecimal character).
                invariantUrlBuilder.append(bytesToString(byteBuffer));
                byteBuffer.reset();
                codePoint = 0;
                numExpectedHexadecimalBytes = 0;
                parsingUrlState = ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES;
                break;

              default:
                appendBuffer(byteBuffer, invariantUrlBuilder, currentReadByte);
                break;
            }
            dataPipe.read();
            break;

          case ESCAPE_INSIDE_DOUBLE_QUOTES:
          case ESCAPE_INSIDE_SINGLE_QUOTES:
            // The byte after the backslash is consumed here, so every case below works only on
            // currentReadByte.
            dataPipe.read();
            switch (currentReadByte) {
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
                // Each hex digit shifts the value left four bits and adds the digit. For the
                // backslash escape 41, '4' gives 0x4 and '1' gives 0x41, with a count of 2.
                ++numExpectedHexadecimalBytes;
                codePoint <<= 4;
                codePoint += (currentReadByte - '0');
                break;
              case 'a':
              case 'b':
              case 'c':
              case 'd':
              case 'e':
              case 'f':
                ++numExpectedHexadecimalBytes;
                codePoint <<= 4;
                codePoint += (currentReadByte - 'a' + 10);
                break;
              case 'A':
              case 'B':
              case 'C':
              case 'D':
              case 'E':
              case 'F':
                ++numExpectedHexadecimalBytes;
                codePoint <<= 4;
                codePoint += (currentReadByte - 'A' + 10);
                break;
              case ' ':
                // A space ends an escape that had digits and is swallowed, so backslash 41, a
                // space and 'b' yield code point 0x41 followed by 'b'.
                if (numExpectedHexadecimalBytes > 0) {
                  invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(codePoint));
                } else {
                  // Take into account the distinguished white-space character following the escape sequence.
                  invariantUrlBuilder.append(" ");
                }
                byteBuffer.reset();
                parsingUrlState =
                    (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES)
                        ? ParsingUrlState.INSIDE_DOUBLE_QUOTES
                        : ParsingUrlState.INSIDE_SINGLE_QUOTES;
                break;
              case '\'':
                // With no digits, this is an escaped literal quote. After digits, the code point
                // is flushed first. The quote then closes the url only in a single-quoted string
                // and is kept as text inside double quotes.
                if (numExpectedHexadecimalBytes == 0) {
                  invariantUrlBuilder.append("'");
                } else {
                  // Complete HexToUTF32; the quote closes a single-quoted url.
                  invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(codePoint));
                  if (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_SINGLE_QUOTES) {
                    dataPipe.write('"');
                    invariantUrlBuilder.append(bytesToString(byteBuffer));
                    dataPipe.write(CssEscapeEncoder.encode(resourceResolver.convertResource(
                        contentUrl,
                        invariantUrlBuilder.toString(),
                        charsetName,
                        true)).getBytes(charsetName));
                    dataPipe.write('"');
                    return;
                  }
                  invariantUrlBuilder.append("'");
                }
                parsingUrlState =
                    (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES)
                        ? ParsingUrlState.INSIDE_DOUBLE_QUOTES
                        : ParsingUrlState.INSIDE_SINGLE_QUOTES;
                byteBuffer.reset();
                break;
              case '\"':
                // Same as the case above, for '"', which closes only a double-quoted url.
                if (numExpectedHexadecimalBytes == 0) {
                  invariantUrlBuilder.append("\"");
                } else {
                  // Complete HexToUTF32; the quote closes a double-quoted url.
                  invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(codePoint));
                  if (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES) {
                    dataPipe.write('"');
                    invariantUrlBuilder.append(bytesToString(byteBuffer));
                    dataPipe.write(CssEscapeEncoder.encode(resourceResolver.convertResource(
                        contentUrl,
                        invariantUrlBuilder.toString(),
                        charsetName,
                        true)).getBytes(charsetName));
                    dataPipe.write('"');
                    return;
                  }
                  invariantUrlBuilder.append("\"");
                }
                parsingUrlState =
                    (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES)
                        ? ParsingUrlState.INSIDE_DOUBLE_QUOTES
                        : ParsingUrlState.INSIDE_SINGLE_QUOTES;
                byteBuffer.reset();
                break;
              case '\\':
                // Complete HexToUTF32 and reset the sequence due to an encountered escape (single set).
                if (numExpectedHexadecimalBytes > 0) {
                  invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(codePoint));
                }
                codePoint = 0;
                numExpectedHexadecimalBytes = 0;
                byteBuffer.reset();
                break;
              default:
                // Complete HexToUTF32, reset sequence accordingly and pass through the non-distinguished character.
                if (numExpectedHexadecimalBytes > 0) {
                  invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(codePoint));
                }
                byteBuffer.reset();
                // The character itself is kept, so a non-hex escape such as backslash n yields
                // 'n'.
                appendBuffer(byteBuffer, invariantUrlBuilder, currentReadByte);
                parsingUrlState =
                    (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES)
                        ? ParsingUrlState.INSIDE_DOUBLE_QUOTES
                        : ParsingUrlState.INSIDE_SINGLE_QUOTES;
                break;
            }
            // Maximum expected length of UTF-32 is 6 hex bytes. Complete and reset the HexToUTF32 sequence otherwise.
            if (numExpectedHexadecimalBytes == 6) {
              // Example: backslash 00004A reaches six digits with code point 0x4A, which is
              // flushed without waiting for a terminator.
              invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(codePoint));
              byteBuffer.reset();
              parsingUrlState =
                  (parsingUrlState == ParsingUrlState.ESCAPE_INSIDE_DOUBLE_QUOTES)
                      ? ParsingUrlState.INSIDE_DOUBLE_QUOTES
                      : ParsingUrlState.INSIDE_SINGLE_QUOTES;
              // Take into account the distinguished white-space character following the escape sequence when valid (6 hex chars).
              if (dataPipe.peek() == ' ') {
                dataPipe.read();
              }
            }
            break;

        case URL_FUNCTION:
          // After 'url(': whitespace before the value is dropped, a quote switches to the quoted
          // states, and any other byte starts an unquoted value.
          switch (currentReadByte) {
            case '\t':
            case '\n':
            case '\r':
            case ' ':
              dataPipe.read();
              break;

            case '\"':
              dataPipe.read();
              parsingUrlState = ParsingUrlState.INSIDE_DOUBLE_QUOTES;
              break;

            case '\'':
              dataPipe.read();
              parsingUrlState = ParsingUrlState.INSIDE_SINGLE_QUOTES;
              break;

            default:
              appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
              parsingUrlState = ParsingUrlState.URL_EXPECTING_CLOSE_BRACKET;
              break;
          }
            break;

          case URL_EXPECTING_CLOSE_BRACKET:
            // Unquoted value inside url(): every byte, slashes included, is buffered until ')'. No
            // comment check is made here.
            switch (currentReadByte) {
              case ')':
                // trim removes whitespace buffered before ')', so 'url( a.css )' converts 'a.css'.
                // The ')' is piped after the quoted result.
                dataPipe.write('"');
                dataPipe.write(CssEscapeEncoder.encode(
                    resourceResolver.convertResource(contentUrl,
                        invariantUrlBuilder.append(bytesToString(byteBuffer)).toString().trim(),
                        charsetName, true)
                ).getBytes(charsetName));
                dataPipe.write('"');
                dataPipe.pipe();
                return;

              default:
                appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
                break;
            }
            break;

          case BEFORE_URL:
            // Start state: whitespace before the target is copied, and a quote, 'u' or any other
            // byte chooses the form.
            switch (currentReadByte) {
              case '\t':
              case '\n':
              case '\r':
              case ' ':
                dataPipe.pipe();
                break;

              case '\'':
                dataPipe.read();
                parsingUrlState = ParsingUrlState.INSIDE_SINGLE_QUOTES;
                break;

              case '\"':
                dataPipe.read();
                parsingUrlState = ParsingUrlState.INSIDE_DOUBLE_QUOTES;
                break;

              case 'u':
                appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
                parsingUrlState = ParsingUrlState.TOKEN_U;
                break;

              case '/':
                // bypassComment copies a comment together with its slash, and the state stays
                // BEFORE_URL. A lone slash starts a bare target.
                dataPipe.read();
                if (CssCommentParser.bypassComment(dataPipe)) {
                  break;
                }
                byteBuffer.write('/');
                parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
                break;

              default:
                appendBuffer(byteBuffer, invariantUrlBuilder, dataPipe.read());
                parsingUrlState = ParsingUrlState.REGULAR_TOKEN;
                break;
            }
            break;
        }
      currentReadByte = dataPipe.peek();
    }
  }

  private void parseCharset(DataPipe dataPipe) throws IOException {
    int currentByte;
    ParsingCharsetState parsingCharsetState = ParsingCharsetState.WHITE_SPACES_BEFORE_TOKEN;
    currentByte = dataPipe.peek();
    StringBuilder builder = new StringBuilder();

    while (currentByte != -1) {
      switch (parsingCharsetState) {
        case WHITE_SPACES_BEFORE_TOKEN:
          switch (currentByte) {
            case ' ':
            case '\t':
            case '\n':
            case '\r':
              dataPipe.pipe();
              break;

            case '/':
              dataPipe.read();
              if (!CssCommentParser.bypassComment(dataPipe)) {
                dataPipe.write('/');
              }
              break;

            // Either quote opens the name, and the name then ends at the next quote of either
            // kind.
            case '"':
            case '\'':
              dataPipe.read();
              parsingCharsetState = ParsingCharsetState.CHARSET;
              break;

            default:
              parsingCharsetState = ParsingCharsetState.CHARSET;
              // Each byte is appended as one char, so the name is read as single-byte characters.
              builder.append((char) dataPipe.read());
              break;
          }
          break;

        case CHARSET:
          switch (currentByte) {
            case '"':
            case '\'':
              dataPipe.read();
              // From here on, this charset applies for the rest of the process call, including
              // later @import urls and CssSnippetFilter blocks.
              charsetName = builder.toString();
              dataPipe.write(("\"" + charsetName + "\"").getBytes());
              return;

            case '/':
              charsetName = builder.toString();
              dataPipe.write(("\"" + charsetName + "\"").getBytes());
              dataPipe.read();
              if (!CssCommentParser.bypassComment(dataPipe)) {
                dataPipe.write('/');
              }
              return;

            // The ';' is left unread for PIPE_TILL_SEMI in process.
            case ';':
              charsetName = builder.toString();
              dataPipe.write(("\"" + charsetName + "\"").getBytes());
              return;

            default:
              builder.append((char) dataPipe.read());
              break;
          }
          break;
      }
      currentByte = dataPipe.peek();
    }
  }

  /**
   * A positive value is a raw byte, held for decoding with charsetName. Zero or a negative value
   * is taken as a negated code point: pending bytes are decoded first to keep the order, then
   * UnicodeUtils.decodeUtf32 of the positive value is appended. Example: -233 flushes the buffer
   * and appends decodeUtf32(233).
   */
  private void appendBuffer(ByteArrayOutputStream byteBuffer, StringBuilder invariantUrlBuilder,
      int readByte) {
    if (readByte > 0) {
      byteBuffer.write(readByte);
    } else {
      invariantUrlBuilder.append(bytesToString(byteBuffer));
      byteBuffer.reset();
      invariantUrlBuilder.append(UnicodeUtils.decodeUtf32(-readByte));
    }
  }

  /**
   * Decodes the buffered bytes with charsetName without resetting the buffer. If that charset is
   * unsupported, charsetName is switched to ISO-8859-1 for the rest of the call and decoding is
   * retried.
   */
  private String bytesToString(ByteArrayOutputStream byteBuffer) {
    String text = "";
    try {
      text = byteBuffer.toString(charsetName);
    } catch (UnsupportedEncodingException e1) {
      charsetName = "ISO-8859-1";
      try {
        text = byteBuffer.toString(charsetName);
      } catch (UnsupportedEncodingException e2) {   /* Should never happen */  }
    }
    return (text);
  }

  private enum ParsingCharsetState {
    WHITE_SPACES_BEFORE_TOKEN,
    CHARSET
  }

  private enum ParsingCssState {
    WHITE_SPACES_BEFORE_TOKEN,
    REGULAR_TOKEN,
    AT_EXPRESSION,
    IMPORT_EXPRESSION,
    CHARSET_EXPRESSION,
    PIPE_TILL_SEMI
  }

  /**
   * BEFORE_URL starts parseUrl. REGULAR_TOKEN is a bare target, TOKEN_U through TOKEN_L match the
   * url keyword, URL_FUNCTION and URL_EXPECTING_CLOSE_BRACKET are inside url(...), and the quote
   * and escape states read quoted text.
   */
  private enum ParsingUrlState {
    BEFORE_URL,
    INSIDE_SINGLE_QUOTES,
    INSIDE_DOUBLE_QUOTES,
    ESCAPE_INSIDE_DOUBLE_QUOTES,
    ESCAPE_INSIDE_SINGLE_QUOTES,
    REGULAR_TOKEN,
    TOKEN_U,
    TOKEN_R,
    TOKEN_L,
    URL_FUNCTION,
    URL_EXPECTING_CLOSE_BRACKET
  }
}
