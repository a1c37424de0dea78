/*
 * Reads bytes from an input stream and decodes HTML character references, both named ones such as
 * "&amp;" and numeric ones such as "&#233;" or "&#xE9;". getNextChar does the decoding. When it
 * meets '&' it reads ahead, storing each consumed byte in a small queue, so that a reference that
 * fails to parse can be handed back one byte at a time before any more input is read. A decoded
 * numeric reference whose value is 0x7f or more comes back negated. A character above U+FFFF comes
 * back as two negated surrogates over two calls. peek, read and pipe share a one-value lookahead
 * cache and the text of the last decoded reference. read returns decoded values, while pipe writes
 * the reference text back out. writeEscaped works in the other direction and turns a string into
 * escaped ASCII.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Given an {@link InputStream}, outputs to an {@link OutputStream} where all
 * HTML Entities are decoded.
 */
class HtmlEntityDecodingDataPipe implements DataPipe {

  private InputStream input;
  private OutputStream output;
  /**
   * Holds the bytes consumed while trying to match a reference. After a failure they are popped
   * front-first as plain bytes before input is read again. After a success it is cleared, except
   * for a pushed-back terminator.
   */
  private FixedCapacityByteQueue buffer;
  /**
   * Low surrogate of a numeric reference above U+FFFF, held for the next getNextChar call; -1 when
   * none is pending.
   */
  private int extraChar;
  /**
   * Lookahead cache filled by peek, where -1 means empty. Because -1 is also end of stream, that
   * result is never cached, and each peek at the end calls getNextChar again.
   */
  private int nextChar = -1;
  /**
   * Text of the reference just decoded: "&", then the name or "#"/"#x" with its digits, then ";".
   * pipe writes it in place of the decoded value. It is null for plain bytes and for failed named
   * references.
   */
  private String entity = null;

  /**
   * Constructs with the given streams
   */
  public HtmlEntityDecodingDataPipe(InputStream input, OutputStream output) {
    this.input = input;
    this.output = output;
    // Eleven bytes is the most a failed named reference can hold: '&', up to nine letters, and the
    // byte that ended them.
    buffer = new FixedCapacityByteQueue(11);
    extraChar = -1;
  }

  @Override
  public int peek() throws IOException {
    // Successive peeks return the same value without reading more input, until read or pipe
    // empties the cache.
    if (nextChar == -1) {
      nextChar = getNextChar();
    }
    return nextChar;
  }

  @Override
  public int read() throws IOException {
    // Clears only the cache. entity is left set, so a reference returned here is not written by a
    // later pipe call.
    int result = peek();
    nextChar = -1;
    return result;
  }

  @Override
  public void write(int data) throws IOException {
    // Bytes written here go out exactly as given, with no escaping.
    output.write(data);
  }

  @Override
  public void write(byte[] data) throws IOException {
    output.write(data);
  }

  @Override
  public void writeEscaped(String data, String unused) throws IOException {
    // Every byte this method writes is ASCII: a char from 32 to 127, or a reference built from
    // ASCII text. The second argument is not read. A high surrogate that is the last char of data
    // writes nothing.
    int code;
    int high = -1;

    // Go character by character and escape the text.
    // If we encounter Unicode pair, the low and high surrogates are
    // handled.
    // Non-ASCII characters are encoded as Unicode code points.
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      if (high != -1) {
        // The char after a high surrogate is taken as its low half. For 0xD83D, 0xDE00: (0x3D <<
        // 10) + 0x200 + 0x10000 = 0x1F600, written as "&#x1f600;".
        code = ((high - 0xd800) << 10) + (c - 0xdc00) + 0x10000;
        // Integer.toHexString gives lowercase digits with no leading zeros.
        output.write(("&#x" + Integer.toHexString(code) + ";").getBytes());
        high = -1;
      } else {
        switch (c) {
          case '"':
            output.write("&quot;".getBytes());
            break;
          case '&':
            output.write("&amp;".getBytes());
            break;
          case '\'':
            output.write("&apos;".getBytes());
            break;
          case '<':
            output.write("&lt;".getBytes());
            break;
          case '>':
            output.write("&gt;".getBytes());
            break;
          default:
            // Chars 32..127 go out as single bytes. Control chars below 32 and other non-surrogate
            // chars become hex references; a tab becomes "&#x9;".
            if (c >= 32 && c <= 127) {
              // For chars in this range, the low byte that OutputStream.write keeps equals the
              // char itself.
              output.write(c);
            } else if (c >= 0xd800 && c <= 0xdbff) {
              high = c;
            } else {
              // For example, 'é' (0xE9) is written as "&#xe9;".
              output.write(("&#x" + Integer.toHexString(c) + ";").getBytes());
            }
            break;
        }
      }
    }
  }

  @Override
  public int pipe() throws IOException {
    // A decoded reference is written as its normalized text, not as the decoded character.
    // "&eacute" followed by a space comes out as "&eacute;" and then the space. A negative value
    // with no entity text writes nothing. That happens for the held low surrogate, since its whole
    // reference was already written along with the high half.
    int data = peek();
    if (data != -1) {
      if (entity != null) {
        // Write back the original entity text.
        try {
          // ISO-8859-1 maps each byte to one char and back, so the buffered bytes are written
          // unchanged. Every Java platform must support this charset, so the catch is not expected
          // to run.
          output.write(entity.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
        }
        entity = null;
      } else if (data >= 0) {
        output.write(data);
      }
    }
    // Consumes the value, so the next peek advances.
    nextChar = -1;
    return data;
  }

  /**
   * Returns a non-negative value for a raw byte, a named reference or a numeric reference below
   * 0x7f. It returns the negated UTF-16 unit for a numeric reference of 0x7f or more, and -1 at
   * end of stream or when a reference fails with nothing left to replay.
   */
  private int getNextChar() throws IOException {
    int data;
    // The held low surrogate skips both the buffer and the input, and leaves entity as it is.
    if (extraChar >= 0) {
      // If a low surrogate has not been consumed, return it, but
      // negate it, to signal it to the callers.
      data = -extraChar;
      extraChar = -1;
    } else {
      // Reset before each new read, so a plain byte is never paired with the text of an earlier
      // reference.
      entity = null;
      // Bytes left by a failed reference are replayed before any new input is read, which keeps
      // the stream in order.
      if (buffer.size() > 0) {
        data = buffer.popFront();
      } else {
        data = input.read();
      }
      if (data == '&') {
        // Parse for entity codes.  If the entity is valid, we will
        // follow it, otherwise we will return the buffer in the
        // next call.
        buffer.pushBack((byte) data);
        // The byte after '&' is taken straight from input, not from the buffer.
        data = input.read();
        if (data != -1) {
          buffer.pushBack((byte) data);
          int entityData;
          // "&#" leads to a numeric reference, and a letter after '&' leads to a named one. Any
          // other byte means '&' is plain text.
          if (data == '#') {
            entityData = parseUnicode();
          } else if ((data >= 'a' && data <= 'z') ||
                     (data >= 'A' && data <= 'Z')) {
            entityData = parseEntity();
          } else {
            // For example, "& " returns '&' now and the space on the next call.
            return popFromTheBuffer();
          }
          if (entityData != -1) {
            data = entityData;
          } else {
            // Failed parses leave their bytes in the buffer, starting with '&', so the raw text
            // comes out unchanged over the next calls.
            return popFromTheBuffer();
          }
        } else {
          // End of stream right after '&': the lone '&' is returned, and the next call reads -1
          // from input.
          return popFromTheBuffer();
        }
      }
    }
    return data;
  }

  private int popFromTheBuffer() {
    // Only the first byte is returned here. The rest come out on later calls through the buffer
    // branch of getNextChar.
    return (buffer.size() > 0) ? buffer.popFront() : -1;
  }

  /**
   * Called with "&#" already in the buffer. Only a lowercase 'x' selects hex. "&#X41;" goes down
   * the decimal path, fails on 'X', and is replayed as plain text.
   */
  private int parseUnicode() throws IOException {
    int data;
    int result;
    data = input.read();
    // Leading zeros are never buffered, so they drop out of the text pipe writes back: "&#x0041;"
    // is written as "&#x41;". A reference made only of zeros parses no digits and fails. Only the
    // 'x' is buffered here; parseDecimal buffers a decimal reference's bytes itself.
    if (data == 'x') {
      buffer.pushBack((byte) data);
    }
    if (data == 'x') {
      while ((data = input.read()) == '0') {
      }
      result = parseHex(data);
    } else {
      while (data == '0') {
        data = input.read();
      }
      result = parseDecimal(data);
    }
    // Values below 0x7f stay positive, like plain ASCII bytes. The negated values therefore start
    // at -0x7f and never equal -1. For example, "&#233;" returns -233.
    if (result >= 0x7f) {
      // A value past U+10FFFF is no character, and reads as U+FFFD as browsers read it.
      if (result > 0x10ffff) {
        result = 0xfffd;
      }
      if (result <= 0xffff) {
        // A single character, returned negated.
        result = -result;
      } else {
        // Split into a surrogate pair.
        result -= 0x10000;
        // Example for "&#x1F600;": 0x1F600 - 0x10000 = 0xF600. Low half 0xDC00 + 0x200 = 0xDE00
        // waits in extraChar. High half 0xD800 + 0x3D = 0xD83D is returned as -0xD83D.
        extraChar = 0xdc00 + (result & 0x03ff);
        result = -(0xd800 + (result >> 10));
        // Now we return the first surrogate as a negative integer,
        // and the second will be returned in the next call.
      }
    }
    return result;
  }

  /**
   * Receives the first byte after "&#x" and builds the value four bits per digit, so "E9" gives
   * 0xE0 + 9 = 233. Upper and lower case digits are accepted, and the buffered text keeps the case
   * it was written in.
   */
  private int parseHex(int data) throws IOException {
    int result;
    if ((data >= '0' && data <= '9') ||
        (data >= 'a' && data <= 'f') ||
        (data >= 'A' && data <= 'F')) {
      result = 0;
      // The buffer starts with "&#x" (3 bytes) and the loop stops at 9, so at most six significant
      // digits are read and the value cannot overflow an int. For "&#x1234567;", 0x123456 is
      // decoded, which is past U+10FFFF and so becomes U+FFFD, and then '7' and ';' come out as
      // plain bytes.
      while (((data >= '0' && data <= '9') ||
              (data >= 'a' && data <= 'f') ||
              (data >= 'A' && data <= 'F')) && (buffer.size() < 9)) {
        switch (data) {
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
            result = result * 0x10 + (data - '0');
            break;
          case 'a':
          case 'b':
          case 'c':
          case 'd':
          case 'e':
          case 'f':
            result = result * 0x10 + (data - 'a' + 10);
            break;
          case 'A':
          case 'B':
          case 'C':
          case 'D':
          case 'E':
          case 'F':
            result = result * 0x10 + (data - 'A' + 10);
            break;
        }
        buffer.pushBack((byte) data);
        data = input.read();
      }
      try {
        // The text always ends in ';', even when another byte or end of stream ended the digits.
        entity = new String(buffer.toByteArray(), "ISO-8859-1") + ";";
      } catch (UnsupportedEncodingException e) {
      }
      // The digits are now stored in entity, so the buffer is emptied before the terminator may be
      // pushed back.
      buffer.clear();
    } else {
      // The buffer still holds "&#x" for replay.
      result = -1;
    }
    // A ';' terminator is consumed. Any other byte that ended the digits goes back into the buffer
    // and follows the decoded value as a plain character; so does a ';' after a failed reference.
    if ((data != ';' || result == -1) && data != -1) {
      buffer.pushBack((byte) data);
    }
    return result;
  }

  /**
   * Same as parseHex, for base 10. The buffer starts as "&#" (2 bytes) and the loop stops at 10,
   * so at most eight digits are read. 99999999 fits in an int. "&#8364;" parses to 8364, and
   * parseUnicode returns -8364.
   */
  private int parseDecimal(int data) throws IOException {
    int result;
    if (data >= '0' && data <= '9') {
      result = 0;
      while (data >= '0' && data <= '9' && buffer.size() < 10) {
        result = result * 10 + (data - '0');
        buffer.pushBack((byte) data);
        data = input.read();
      }
      try {
        entity = new String(buffer.toByteArray(), "ISO-8859-1") + ";";
      } catch (UnsupportedEncodingException e) {
      }
      buffer.clear();
    } else {
      result = -1;
    }
    if ((data != ';' || result == -1) && data != -1) {
      buffer.pushBack((byte) data);
    }
    return result;
  }

  /**
   * Called with '&' and the first letter in the buffer. Only ASCII letters are collected, and the
   * lookup is case-sensitive, so "&Eacute;" and "&eacute;" decode to different characters.
   */
  private int parseEntity() throws IOException {
    int data;
    int result = -1;
    data = input.read();
    // Stopping at capacity minus one leaves room to push back the terminating byte if the lookup
    // fails.
    while (data != -1 && buffer.size() < (buffer.capacity() - 1) &&
        ((data >= 'a' && data <= 'z') ||
         (data >= 'A' && data <= 'Z'))) {
      buffer.pushBack((byte) data);
      data = input.read();
    }
    try {
      entity = new String(buffer.toByteArray(), "ISO-8859-1") + ";";
    } catch (UnsupportedEncodingException e) {
    }
    result = decodeEntity(entity);
    // On failure the buffer is kept, so '&' and the letters are replayed as plain bytes.
    if (result == -1) {
      entity = null;
    } else {
      // On success only a pushed-back terminator may stay buffered.
      buffer.clear();
    }
    // "&amp " still decodes to '&'; the space is then returned as a plain character.
    if (data != ';' && data != -1) {
      buffer.pushBack((byte) data);
    }
    return result;
  }

  /**
   * Keys are the full "&name;" form, matching the text parseEntity builds. Every value is a single
   * char in the Basic Multilingual Plane. The map is filled once in the static block below and
   * afterwards only read.
   */
  private static HashMap<String, Character> entityMap =
      new HashMap<String, Character>();

  static {
    entityMap.put("&quot;", new Character('"'));
    entityMap.put("&amp;", new Character('&'));
    entityMap.put("&apos;", new Character('\''));
    entityMap.put("&lt;", new Character('<'));
    entityMap.put("&gt;", new Character('>'));
    entityMap.put("&nbsp;", new Character('\u00A0'));
    entityMap.put("&iexcl;", new Character('\u00A1'));
    entityMap.put("&cent;", new Character('\u00A2'));
    entityMap.put("&pound;", new Character('\u00A3'));
    entityMap.put("&curren;", new Character('\u00A4'));
    entityMap.put("&yen;", new Character('\u00A5'));
    entityMap.put("&brvbar;", new Character('\u00A6'));
    entityMap.put("&sect;", new Character('\u00A7'));
    entityMap.put("&uml;", new Character('\u00A8'));
    entityMap.put("&copy;", new Character('\u00A9'));
    entityMap.put("&ordf;", new Character('\u00AA'));
    entityMap.put("&laquo;", new Character('\u00AB'));
    entityMap.put("&not;", new Character('\u00AC'));
    entityMap.put("&shy;", new Character('\u00AD'));
    entityMap.put("&reg;", new Character('\u00AE'));
    entityMap.put("&macr;", new Character('\u00AF'));
    entityMap.put("&deg;", new Character('\u00B0'));
    entityMap.put("&plusmn;", new Character('\u00B1'));
    entityMap.put("&sup2;", new Character('\u00B2'));
    entityMap.put("&sup3;", new Character('\u00B3'));
    entityMap.put("&acute;", new Character('\u00B4'));
    entityMap.put("&micro;", new Character('\u00B5'));
    entityMap.put("&para;", new Character('\u00B6'));
    entityMap.put("&middot;", new Character('\u00B7'));
    entityMap.put("&cedil;", new Character('\u00B8'));
    entityMap.put("&sup1;", new Character('\u00B9'));
    entityMap.put("&ordm;", new Character('\u00BA'));
    entityMap.put("&raquo;", new Character('\u00BB'));
    entityMap.put("&frac14;", new Character('\u00BC'));
    entityMap.put("&frac12;", new Character('\u00BD'));
    entityMap.put("&frac34;", new Character('\u00BE'));
    entityMap.put("&iquest;", new Character('\u00BF'));
    entityMap.put("&Agrave;", new Character('\u00C0'));
    entityMap.put("&Aacute;", new Character('\u00C1'));
    entityMap.put("&Acirc;", new Character('\u00C2'));
    entityMap.put("&Atilde;", new Character('\u00C3'));
    entityMap.put("&Auml;", new Character('\u00C4'));
    entityMap.put("&Aring;", new Character('\u00C5'));
    entityMap.put("&AElig;", new Character('\u00C6'));
    entityMap.put("&Ccedil;", new Character('\u00C7'));
    entityMap.put("&Egrave;", new Character('\u00C8'));
    entityMap.put("&Eacute;", new Character('\u00C9'));
    entityMap.put("&Ecirc;", new Character('\u00CA'));
    entityMap.put("&Euml;", new Character('\u00CB'));
    entityMap.put("&Igrave;", new Character('\u00CC'));
    entityMap.put("&Iacute;", new Character('\u00CD'));
    entityMap.put("&Icirc;", new Character('\u00CE'));
    entityMap.put("&Iuml;", new Character('\u00CF'));
    entityMap.put("&ETH;", new Character('\u00D0'));
    entityMap.put("&Ntilde;", new Character('\u00D1'));
    entityMap.put("&Ograve;", new Character('\u00D2'));
    entityMap.put("&Oacute;", new Character('\u00D3'));
    entityMap.put("&Ocirc;", new Character('\u00D4'));
    entityMap.put("&Otilde;", new Character('\u00D5'));
    entityMap.put("&Ouml;", new Character('\u00D6'));
    entityMap.put("&times;", new Character('\u00D7'));
    entityMap.put("&Oslash;", new Character('\u00D8'));
    entityMap.put("&Ugrave;", new Character('\u00D9'));
    entityMap.put("&Uacute;", new Character('\u00DA'));
    entityMap.put("&Ucirc;", new Character('\u00DB'));
    entityMap.put("&Uuml;", new Character('\u00DC'));
    entityMap.put("&Yacute;", new Character('\u00DD'));
    entityMap.put("&THORN;", new Character('\u00DE'));
    entityMap.put("&szlig;", new Character('\u00DF'));
    entityMap.put("&agrave;", new Character('\u00E0'));
    entityMap.put("&aacute;", new Character('\u00E1'));
    entityMap.put("&acirc;", new Character('\u00E2'));
    entityMap.put("&atilde;", new Character('\u00E3'));
    entityMap.put("&auml;", new Character('\u00E4'));
    entityMap.put("&aring;", new Character('\u00E5'));
    entityMap.put("&aelig;", new Character('\u00E6'));
    entityMap.put("&ccedil;", new Character('\u00E7'));
    entityMap.put("&egrave;", new Character('\u00E8'));
    entityMap.put("&eacute;", new Character('\u00E9'));
    entityMap.put("&ecirc;", new Character('\u00EA'));
    entityMap.put("&euml;", new Character('\u00EB'));
    entityMap.put("&igrave;", new Character('\u00EC'));
    entityMap.put("&iacute;", new Character('\u00ED'));
    entityMap.put("&icirc;", new Character('\u00EE'));
    entityMap.put("&iuml;", new Character('\u00EF'));
    entityMap.put("&eth;", new Character('\u00F0'));
    entityMap.put("&ntilde;", new Character('\u00F1'));
    entityMap.put("&ograve;", new Character('\u00F2'));
    entityMap.put("&oacute;", new Character('\u00F3'));
    entityMap.put("&ocirc;", new Character('\u00F4'));
    entityMap.put("&otilde;", new Character('\u00F5'));
    entityMap.put("&ouml;", new Character('\u00F6'));
    entityMap.put("&divide;", new Character('\u00F7'));
    entityMap.put("&oslash;", new Character('\u00F8'));
    entityMap.put("&ugrave;", new Character('\u00F9'));
    entityMap.put("&uacute;", new Character('\u00FA'));
    entityMap.put("&ucirc;", new Character('\u00FB'));
    entityMap.put("&uuml;", new Character('\u00FC'));
    entityMap.put("&yacute;", new Character('\u00FD'));
    entityMap.put("&thorn;", new Character('\u00FE'));
    entityMap.put("&yuml;", new Character('\u00FF'));
    entityMap.put("&OElig;", new Character('\u0152'));
    entityMap.put("&oelig;", new Character('\u0153'));
    entityMap.put("&Scaron;", new Character('\u0160'));
    entityMap.put("&scaron;", new Character('\u0161'));
    entityMap.put("&Yuml;", new Character('\u0178'));
    entityMap.put("&fnof;", new Character('\u0192'));
    entityMap.put("&circ;", new Character('\u02C6'));
    entityMap.put("&tilde;", new Character('\u02DC'));
    entityMap.put("&Alpha;", new Character('\u0391'));
    entityMap.put("&Beta;", new Character('\u0392'));
    entityMap.put("&Gamma;", new Character('\u0393'));
    entityMap.put("&Delta;", new Character('\u0394'));
    entityMap.put("&Epsilon;", new Character('\u0395'));
    entityMap.put("&Zeta;", new Character('\u0396'));
    entityMap.put("&Eta;", new Character('\u0397'));
    entityMap.put("&Theta;", new Character('\u0398'));
    entityMap.put("&Iota;", new Character('\u0399'));
    entityMap.put("&Kappa;", new Character('\u039A'));
    entityMap.put("&Lambda;", new Character('\u039B'));
    entityMap.put("&Mu;", new Character('\u039C'));
    entityMap.put("&Nu;", new Character('\u039D'));
    entityMap.put("&Xi;", new Character('\u039E'));
    entityMap.put("&Omicron;", new Character('\u039F'));
    entityMap.put("&Pi;", new Character('\u03A0'));
    entityMap.put("&Rho;", new Character('\u03A1'));
    entityMap.put("&Sigma;", new Character('\u03A3'));
    entityMap.put("&Tau;", new Character('\u03A4'));
    entityMap.put("&Upsilon;", new Character('\u03A5'));
    entityMap.put("&Phi;", new Character('\u03A6'));
    entityMap.put("&Chi;", new Character('\u03A7'));
    entityMap.put("&Psi;", new Character('\u03A8'));
    entityMap.put("&Omega;", new Character('\u03A9'));
    entityMap.put("&alpha;", new Character('\u03B1'));
    entityMap.put("&beta;", new Character('\u03B2'));
    entityMap.put("&gamma;", new Character('\u03B3'));
    entityMap.put("&delta;", new Character('\u03B4'));
    entityMap.put("&epsilon;", new Character('\u03B5'));
    entityMap.put("&zeta;", new Character('\u03B6'));
    entityMap.put("&eta;", new Character('\u03B7'));
    entityMap.put("&theta;", new Character('\u03B8'));
    entityMap.put("&iota;", new Character('\u03B9'));
    entityMap.put("&kappa;", new Character('\u03BA'));
    entityMap.put("&lambda;", new Character('\u03BB'));
    entityMap.put("&mu;", new Character('\u03BC'));
    entityMap.put("&nu;", new Character('\u03BD'));
    entityMap.put("&xi;", new Character('\u03BE'));
    entityMap.put("&omicron;", new Character('\u03BF'));
    entityMap.put("&pi;", new Character('\u03C0'));
    entityMap.put("&rho;", new Character('\u03C1'));
    entityMap.put("&sigmaf;", new Character('\u03C2'));
    entityMap.put("&sigma;", new Character('\u03C3'));
    entityMap.put("&tau;", new Character('\u03C4'));
    entityMap.put("&upsilon;", new Character('\u03C5'));
    entityMap.put("&phi;", new Character('\u03C6'));
    entityMap.put("&chi;", new Character('\u03C7'));
    entityMap.put("&psi;", new Character('\u03C8'));
    entityMap.put("&omega;", new Character('\u03C9'));
    entityMap.put("&thetasym;", new Character('\u03D1'));
    entityMap.put("&upsih;", new Character('\u03D2'));
    entityMap.put("&piv;", new Character('\u03D6'));
    entityMap.put("&ensp;", new Character('\u2002'));
    entityMap.put("&emsp;", new Character('\u2003'));
    entityMap.put("&thinsp;", new Character('\u2009'));
    entityMap.put("&zwnj;", new Character('\u200C'));
    entityMap.put("&zwj;", new Character('\u200D'));
    entityMap.put("&lrm;", new Character('\u200E'));
    entityMap.put("&rlm;", new Character('\u200F'));
    entityMap.put("&ndash;", new Character('\u2013'));
    entityMap.put("&mdash;", new Character('\u2014'));
    entityMap.put("&lsquo;", new Character('\u2018'));
    entityMap.put("&rsquo;", new Character('\u2019'));
    entityMap.put("&sbquo;", new Character('\u201A'));
    entityMap.put("&ldquo;", new Character('\u201C'));
    entityMap.put("&rdquo;", new Character('\u201D'));
    entityMap.put("&bdquo;", new Character('\u201E'));
    entityMap.put("&dagger;", new Character('\u2020'));
    entityMap.put("&Dagger;", new Character('\u2021'));
    entityMap.put("&bull;", new Character('\u2022'));
    entityMap.put("&hellip;", new Character('\u2026'));
    entityMap.put("&permil;", new Character('\u2030'));
    entityMap.put("&prime;", new Character('\u2032'));
    entityMap.put("&Prime;", new Character('\u2033'));
    entityMap.put("&lsaquo;", new Character('\u2039'));
    entityMap.put("&rsaquo;", new Character('\u203A'));
    entityMap.put("&oline;", new Character('\u203E'));
    entityMap.put("&frasl;", new Character('\u2044'));
    entityMap.put("&euro;", new Character('\u20AC'));
    entityMap.put("&image;", new Character('\u2111'));
    entityMap.put("&weierp;", new Character('\u2118'));
    entityMap.put("&real;", new Character('\u211C'));
    entityMap.put("&trade;", new Character('\u2122'));
    entityMap.put("&alefsym;", new Character('\u2135'));
    entityMap.put("&larr;", new Character('\u2190'));
    entityMap.put("&uarr;", new Character('\u2191'));
    entityMap.put("&rarr;", new Character('\u2192'));
    entityMap.put("&darr;", new Character('\u2193'));
    entityMap.put("&harr;", new Character('\u2194'));
    entityMap.put("&crarr;", new Character('\u21B5'));
    entityMap.put("&lArr;", new Character('\u21D0'));
    entityMap.put("&uArr;", new Character('\u21D1'));
    entityMap.put("&rArr;", new Character('\u21D2'));
    entityMap.put("&dArr;", new Character('\u21D3'));
    entityMap.put("&hArr;", new Character('\u21D4'));
    entityMap.put("&forall;", new Character('\u2200'));
    entityMap.put("&part;", new Character('\u2202'));
    entityMap.put("&exist;", new Character('\u2203'));
    entityMap.put("&empty;", new Character('\u2205'));
    entityMap.put("&nabla;", new Character('\u2207'));
    entityMap.put("&isin;", new Character('\u2208'));
    entityMap.put("&notin;", new Character('\u2209'));
    entityMap.put("&ni;", new Character('\u220B'));
    entityMap.put("&prod;", new Character('\u220F'));
    entityMap.put("&sum;", new Character('\u2211'));
    entityMap.put("&minus;", new Character('\u2212'));
    entityMap.put("&lowast;", new Character('\u2217'));
    entityMap.put("&radic;", new Character('\u221A'));
    entityMap.put("&prop;", new Character('\u221D'));
    entityMap.put("&infin;", new Character('\u221E'));
    entityMap.put("&ang;", new Character('\u2220'));
    entityMap.put("&and;", new Character('\u2227'));
    entityMap.put("&or;", new Character('\u2228'));
    entityMap.put("&cap;", new Character('\u2229'));
    entityMap.put("&cup;", new Character('\u222A'));
    entityMap.put("&int;", new Character('\u222B'));
    entityMap.put("&there4;", new Character('\u2234'));
    entityMap.put("&sim;", new Character('\u223C'));
    entityMap.put("&cong;", new Character('\u2245'));
    entityMap.put("&asymp;", new Character('\u2248'));
    entityMap.put("&ne;", new Character('\u2260'));
    entityMap.put("&equiv;", new Character('\u2261'));
    entityMap.put("&le;", new Character('\u2264'));
    entityMap.put("&ge;", new Character('\u2265'));
    entityMap.put("&sub;", new Character('\u2282'));
    entityMap.put("&sup;", new Character('\u2283'));
    entityMap.put("&nsub;", new Character('\u2284'));
    entityMap.put("&sube;", new Character('\u2286'));
    entityMap.put("&supe;", new Character('\u2287'));
    entityMap.put("&oplus;", new Character('\u2295'));
    entityMap.put("&otimes;", new Character('\u2297'));
    entityMap.put("&perp;", new Character('\u22A5'));
    entityMap.put("&sdot;", new Character('\u22C5'));
    entityMap.put("&lceil;", new Character('\u2308'));
    entityMap.put("&rceil;", new Character('\u2309'));
    entityMap.put("&lfloor;", new Character('\u230A'));
    entityMap.put("&rfloor;", new Character('\u230B'));
    entityMap.put("&lang;", new Character('\u2329'));
    entityMap.put("&rang;", new Character('\u232A'));
    entityMap.put("&loz;", new Character('\u25CA'));
    entityMap.put("&spades;", new Character('\u2660'));
    entityMap.put("&clubs;", new Character('\u2663'));
    entityMap.put("&hearts;", new Character('\u2665'));
    entityMap.put("&diams;", new Character('\u2666'));
  }

  /**
   * Returns the char as a non-negative int and never negates it, unlike parseUnicode. read
   * therefore gives 0xE9 for "&eacute;" but -0xE9 for "&#233;". An unknown name gives -1.
   */
  private int decodeEntity(String entity) {
    Character c = entityMap.get(entity);
    if (c == null) {
      return -1;
    } else {
      return c.charValue();
    }
  }
}
