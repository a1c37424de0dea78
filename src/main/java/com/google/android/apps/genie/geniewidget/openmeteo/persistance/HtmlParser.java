/*
 * Copies an HTML byte stream to the output nearly unchanged while rewriting the URLs it finds in
 * tag attributes, meta refresh content and CSS through the ResourceResolver. process pipes text up
 * to each '<' and then sends the next byte to a comment, processing-instruction or tag handler.
 * parseTag picks a handler per tag name, and most handlers run parseAttributes with an
 * AttributeListener that decides, per attribute, whether to copy, rewrite or capture its value.
 * baseUrl and charsetName are shared state: process sets them, and a <base> tag, a meta
 * content-type, an XML encoding declaration or a charset fallback replace them mid-stream, so
 * later URLs and byte conversions use the new values.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An instance holds the base URL and charset of the document being processed, and every helper
 * reads them, so one instance serves one process call at a time.
 */
class HtmlParser implements ContentParser {
	/**
	 * Maps each found URL to its replacement; the same instance is handed to CssParser and
	 * CssSnippetFilter for style content.
	 */
	private ResourceResolver resolver;

	/**
	 * Relative references resolve against this URL; process sets it, and a <base> href replaces it
	 * only for URLs that come after that tag.
	 */
	private String baseUrl;

	/**
	 * Used to turn attribute bytes into strings and rewritten strings back into bytes; replaced by
	 * an XML encoding value, a meta content-type charset, or ISO-8859-1 when the conversion
	 * helpers meet an unsupported name.
	 */
	private String charsetName;

	public HtmlParser(ResourceResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * Each loop turn first copies text up to and including the next '<', so every handler starts
	 * right after it and must leave the input past whatever it handled; the method returns once
	 * the byte after that copy is end of input.
	 */
	public void process(String baseUrl, String charsetName,
			InputStream originalInput, OutputStream output) throws IOException {
		this.baseUrl = baseUrl;
		this.charsetName = charsetName;
		// The wrapper gives one byte of look-ahead through peek, which every helper uses to decide
		// before consuming.
		PredictableInputStream input = new PredictableInputStream(originalInput);
		while (true) {
			pipeTillCharacter(input, output, '<');
			int in = input.peek();
			switch (in) {
			case -1:
				return;
			case '!':
				// copy "!"
				output.write(input.read());
				in = input.read();
				output.write(in);
				// For <!-- the rest is copied through -->, so a '>' inside a comment does not end
				// it; other <! constructs such as a doctype are copied up to the next '>'.
				if (in == '-') {
					// might be comment
					in = input.read();
					output.write(in);
					if (in == '-') {
						pipeTillString(input, output, "-->");
					} else {
						pipeTillCharacter(input, output, '>');
					}
				} else {
					// copy contents till ">"
					pipeTillCharacter(input, output, '>');
				}
				break;
			// <?xml ... encoding=...?> goes through the attribute parser so its encoding can
			// replace charsetName; parseAttributes copies the leading ?xml and the trailing ? raw
			// as tokens it cannot read as names.
			case '?':
				// might be xml declaration
				dealWithXmlEncoding(input, output);
				break;
			default:
				// Only a letter starts a tag; anything else, such as the '/' of an end tag, is
				// copied through the next '>' unchanged, so end tags are never rewritten.
				if ((in >= 'a' && in <= 'z') || (in >= 'A' && in <= 'Z')) {
					parseTag(input, output);
				} else {
					// not match
					pipeTillCharacter(input, output, '>');
				}
				break;
			}
		}
	}

	/**
	 * Copies bytes up to ch and also ch itself, leaving the input just after it, and stops quietly
	 * at end of input. For ch '<' and input ab<c it writes ab< and leaves c.
	 */
	private void pipeTillCharacter(PredictableInputStream input,
			OutputStream output, int ch) throws IOException {
		int in = input.peek();
		while (in != -1 && in != ch) {
			output.write(input.read());
			in = input.peek();
		}
		if (in != -1) {
			output.write(input.read());
		}
	}

	/**
	 * The wrapper returns -1 at the first occurrence of str and hands the matched bytes back
	 * through getEndPoint; writing them after the content keeps the terminator in the output. A
	 * null end point appends nothing.
	 */
	private void pipeTillString(InputStream input, OutputStream output,
			String str) throws IOException {
		SpecialEndPointInputStream sin = new SpecialEndPointInputStream(input,
				str, false);
		int in = sin.read();
		while (in != -1) {
			output.write(in);
			in = sin.read();
		}
		byte[] endPoint = sin.getEndPoint();
		if (endPoint != null) {
			output.write(endPoint);
		}
	}

	/**
	 * Only the encoding attribute is read: its value is copied out as it is decoded, and a
	 * non-empty result becomes charsetName for the rest of the document. Other attributes are
	 * copied verbatim.
	 */
	private void dealWithXmlEncoding(PredictableInputStream input,
			OutputStream output) throws IOException {
		AttributeListener listener = new AttributeListener() {
			public boolean onAttribute(PredictableInputStream input,
					OutputStream output, String attribute) throws IOException {
				boolean continueNext = true;
				output.write(' ');
				output.write(attribute.getBytes());
				output.write('=');
				if (attribute.equals("encoding")) {
					int in = input.peek();
					SpecialEndCharacterInputStream sin;
					if (in == '\'') {
						sin = new SpecialEndCharacterInputStream(input, "'");
						output.write(input.read());
					} else if (in == '"') {
						sin = new SpecialEndCharacterInputStream(input, "\"");
						output.write(input.read());
					} else {
						sin = new SpecialEndCharacterInputStream(input,
								" \t\r\n>");
					}
					// Positive pipe results are raw bytes, gathered so a multi-byte character
					// decodes whole with charsetName; a non-positive result is negated and decoded
					// as a UTF-32 code point, after the gathered bytes are flushed so the order is
					// kept.
					StringBuilder builder = new StringBuilder();
					ByteArrayOutputStream unicodeAccu = new ByteArrayOutputStream();
					HtmlEntityDecodingDataPipe pipe = new HtmlEntityDecodingDataPipe(
							sin, output);
					in = pipe.pipe();
					while (in != -1) {
						if (in > 0) {
							unicodeAccu.write(in);
						} else {
							builder.append(bytesToString(unicodeAccu));
							unicodeAccu.reset();
							builder.append(UnicodeUtils.decodeUtf32(-in));
						}
						in = pipe.pipe();
					}
					builder.append(bytesToString(unicodeAccu));
					in = sin.getEndCharacter();
					if (in != -1) {
						output.write(in);
					}
					// An empty value leaves charsetName unchanged.
					if (builder.length() != 0) {
						charsetName = builder.toString();
					}
					in = sin.getEndCharacter();
					// Returning false tells parseAttributes the tag ended inside this value.
					if (in == '>') {
						output.write(in);
						continueNext = false;
					}
				} else {
					bypassAttribute(input, output);
				}
				return continueNext;
			}
		};
		parseAttributes(input, output, listener, false);
	}

	/**
	 * Copies the tag name as read, then matches it ignoring case to choose which attribute holds a
	 * URL; the boolean passed on becomes the last argument of convertResource. Names may hold
	 * letters, digits, '_' and '-'. Tags not listed only get a style attribute rewritten.
	 */
	private void parseTag(PredictableInputStream input, OutputStream output)
			throws IOException {
		// read tag
		StringBuilder keyBuffer = new StringBuilder();
		int i = input.peek();
		while (i != -1
				&& ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z')
						|| (i >= '0' && i <= '9') || i == '_' || i == '-')) {
			keyBuffer.append((char) input.read());
			i = input.peek();
		}
		output.write(stringToBytes(keyBuffer.toString()));
		String actualTag = keyBuffer.toString();
		actualTag = actualTag.toLowerCase();
		if (actualTag.equals("a")) {
			// href
			getInterestingAttribute(input, output, "href", false);
		} else if (actualTag.equals("area")) {
			// href
			getInterestingAttribute(input, output, "href", false);
		} else if (actualTag.equals("base")) {
			// its href becomes the base for relative URLs
			dealWithBaseTag(input, output);
		} else if (actualTag.equals("form")) {
			// action
			getInterestingAttribute(input, output, "action", false);
		} else if (actualTag.equals("input")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("link")) {
			// href
			dealWithLinkTag(input, output);
		} else if (actualTag.equals("meta")) {
			// content (refresh format)
			dealWithMetaTag(input, output);
		} else if (actualTag.equals("script")) {
			// src
			dealWithScriptTag(input, output);
		} else if (actualTag.equals("textarea")) {
			dealWithTextAreaTag(input, output);
		} else if (actualTag.equals("style")) {
			dealWithStyleTag(input, output);
		} else if (actualTag.equals("bgsound")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("embed")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("frame")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("img")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("input")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("iframe")) {
			// src
			getInterestingAttribute(input, output, "src", true);
		} else if (actualTag.equals("body")) {
			// background src
			getInterestingAttribute(input, output, "background", true);
		} else if (actualTag.equals("table")) {
			// background src
			getInterestingAttribute(input, output, "background", true);
		} else if (actualTag.equals("td")) {
			// background src
			getInterestingAttribute(input, output, "background", true);
		} else if (actualTag.equals("th")) {
			// background src
			getInterestingAttribute(input, output, "background", true);
		} else if (actualTag.equals("applet")) {
			// code
			getInterestingAttribute(input, output, "code", true);
		} else if (actualTag.equals("object")) {
			// data
			getInterestingAttribute(input, output, "data", true);
		} else {
			getInterestingAttribute(input, output, null, true);
		}
	}

	/**
	 * Withholds href and makes its decoded value the new baseUrl without passing it to the
	 * resolver, so the written <base> tag has no href while every later URL resolves against it.
	 */
	private void dealWithBaseTag(PredictableInputStream input,
			OutputStream output) throws IOException {
		HashSet<String> postpondingSet = new HashSet<String>();
		postpondingSet.add("href");
		AttributesRetriever listener = new AttributesRetriever(null,
				postpondingSet);
		parseAttributes(input, output, listener, true);
		String value = listener.getAttribute("href");
		if (value != null) {
			baseUrl = value;
		}
		// Attributes were parsed in simulation, so the '/' of '/>' is still in the input; the
		// space separates it from the last attribute written. The main loop copies the '>', unless
		// an unquoted value consumed it.
		if (listener.tagClosed) {
			output.write('>');
		} else if (input.peek() == '/') {
			output.write(' ');
		}
	}

	/**
	 * Keeps rel in the output and captures it, withholds href, then appends href rewritten by the
	 * resolver in double quotes after the other attributes. The flag given to convertResource is
	 * true only when rel equals stylesheet ignoring case, so a rel of alternate stylesheet gives
	 * false.
	 */
	private void dealWithLinkTag(PredictableInputStream input,
			OutputStream output) throws IOException {
		HashSet<String> retrivedSet = new HashSet<String>();
		retrivedSet.add("rel");
		HashSet<String> postpondingSet = new HashSet<String>();
		postpondingSet.add("href");
		AttributesRetriever listener = new AttributesRetriever(retrivedSet,
				postpondingSet);
		parseAttributes(input, output, listener, true);
		String value = listener.getAttribute("href");
		String attr = listener.getAttribute("rel");
		boolean isStyle = false;
		if (attr != null && attr.toLowerCase().equals("stylesheet")) {
			isStyle = true;
		}
		if (value != null) {
			output.write(" href=\"".getBytes());
			String encoded = resolver.convertResource(baseUrl, value,
					charsetName, isStyle);
			encoded = HtmlEntityEncoder.encode(encoded);
			output.write(encoded.getBytes(charsetName));
			output.write('\"');
		}
		if (listener.tagClosed) {
			output.write('>');
		} else if (input.peek() == '/') {
			output.write(' ');
		}
	}

	/**
	 * Keeps http-equiv and withholds content. Refresh content is rebuilt by dealWithRefresh;
	 * content-type content may change charsetName, which then also encodes the content attribute
	 * written here; any other content is written back re-quoted with double quotes.
	 */
	private void dealWithMetaTag(PredictableInputStream input,
			OutputStream output) throws IOException {
		HashSet<String> retrivedSet = new HashSet<String>();
		retrivedSet.add("http-equiv");
		HashSet<String> postpondingSet = new HashSet<String>();
		postpondingSet.add("content");
		AttributesRetriever listener = new AttributesRetriever(retrivedSet,
				postpondingSet);
		parseAttributes(input, output, listener, true);
		String attribute = listener.getAttribute("http-equiv");
		String value = listener.getAttribute("content");
		if (attribute != null && value != null) {
			if (attribute.compareToIgnoreCase("refresh") == 0) {
				dealWithRefresh(value, output);
				// Nulled so the content attribute is not written a second time below.
				value = null;
			} else if (attribute.compareToIgnoreCase("content-type") == 0) {
				dealWithEncoding(value);
			}
		}
		if (value != null) {
			output.write(" content=\"".getBytes());
			String encoded = HtmlEntityEncoder.encode(value);
			output.write(encoded.getBytes(charsetName));
			output.write('\"');
		}
		if (listener.tagClosed) {
			output.write('>');
		} else if (input.peek() == '/') {
			output.write(' ');
		}
	}

	/**
	 * Quotes a parameter name or value when it holds a quote, backslash, tab, space, comma or
	 * semicolon, and puts a backslash before quotes and backslashes. For a b it gives "a b" with
	 * the quotes added; for x"y it gives "x\"y"; page.html comes back unchanged.
	 */
	private String encodeToken(String param) {
		StringBuilder builder = new StringBuilder();
		boolean needQuotation = false;
		for (int i = 0; i < param.length(); i++) {
			char ch = param.charAt(i);
			switch (ch) {
			case '"':
			case '\\':
				builder.append('\\');
				// $FALL-THROUGH$
			case '\t':
			case ' ':
			case ',':
			case ';':
				needQuotation = true;
				break;
			}
			builder.append(ch);
		}
		String result = builder.toString();
		if (needQuotation) {
			result = "\"" + result + "\"";
		}
		return result;
	}

	/**
	 * Rebuilds the refresh content from ParamParser's elements and params, replacing only a
	 * non-empty url value with the resolver's result. Params are joined by ';' and elements by
	 * ','; a param with a null value is written as its name alone. Token quoting comes before
	 * entity encoding because the whole string sits inside one double-quoted attribute.
	 */
	private void dealWithRefresh(String value, OutputStream output)
			throws IOException {
		output.write(" content=\"".getBytes());
		ParamParser parser = new ParamParser(value);
		for (int i = 0; i < parser.getElementCount(); i++) {
			ParamParser.Element element = parser.getElement(i);
			for (int j = 0; j < element.getParamCount(); j++) {
				ParamParser.Param param = element.getParam(j);
				String name = param.getName();
				String paramValue = param.getValue();
				if (name.equalsIgnoreCase("url")) {
					if (paramValue != null && paramValue.length() > 0) {
						paramValue = resolver.convertResource(baseUrl,
								paramValue, charsetName, false);
					}
				}
				String encoded = encodeToken(name);
				encoded = HtmlEntityEncoder.encode(encoded);
				output.write(encoded.getBytes(charsetName));
				if (paramValue != null) {
					output.write('=');
					encoded = encodeToken(paramValue);
					encoded = HtmlEntityEncoder.encode(encoded);
					output.write(encoded.getBytes(charsetName));
				}
				if (j < element.getParamCount() - 1) {
					output.write(';');
				}
			}
			if (i < parser.getElementCount() - 1) {
				output.write(',');
			}
		}
		output.write('\"');
	}

	/**
	 * Checks every param of every element for charset, ignoring case; the last non-empty value
	 * wins and is lowercased. Without one, charsetName stays as it is.
	 */
	private void dealWithEncoding(String value) {
		ParamParser parser = new ParamParser(value);
		for (int i = 0; i < parser.getElementCount(); i++) {
			ParamParser.Element element = parser.getElement(i);
			for (int j = 0; j < element.getParamCount(); j++) {
				ParamParser.Param param = element.getParam(j);
				if (param.getName().equalsIgnoreCase("charset")) {
					String str = param.getValue();
					if (str != null && str.length() > 0) {
						charsetName = str.toLowerCase();
					}
				}
			}
		}
	}

	/**
	 * Rewrites src, then copies the body verbatim so markup inside the script is never parsed. A
	 * </script match ends the loop only when optional whitespace and then '>' or end of input
	 * follow; for </scripts the search resumes after it. The final '>' is then copied.
	 */
	private void dealWithScriptTag(PredictableInputStream input,
			OutputStream output) throws IOException {
		getInterestingAttribute(input, output, "src", true);
		while (true) {
			pipeTillString(input, output, "</script");
			// Whitespace between </script and '>' is copied, as in </script >.
			bypassWhiteSpaces(input, output, false);
			int ch = input.peek();
			if (ch == '>' || ch == -1) {
				break;
			}
		}
		if (input.peek() != -1) {
			output.write(input.read());
		}
	}

	/**
	 * Copies the opening tag's attributes unchanged, then one CssParser rewrites URLs in the body,
	 * whose input the wrapper ends at </style. As with scripts, the closing tag counts only when
	 * whitespace and '>' follow; otherwise CSS processing resumes in a fresh wrapper with the same
	 * parser.
	 */
	private void dealWithStyleTag(PredictableInputStream input,
			OutputStream output) throws IOException {
		// copy the rest of the opening tag
		pipeTillCharacter(input, output, '>');
		CssParser parser = new CssParser(resolver);
		while (true) {
			SpecialEndPointInputStream sin = new SpecialEndPointInputStream(
					input, "</style", false);
			parser.process(baseUrl, charsetName, sin, output);
			byte[] endPoint = sin.getEndPoint();
			if (endPoint != null) {
				output.write(endPoint);
			}
			bypassWhiteSpaces(input, output, false);
			int ch = input.peek();
			if (ch == '>' || ch == -1) {
				if (ch != -1) {
					output.write(input.read());
				}
				break;
			}
		}
	}

	/**
	 * Only a style attribute is rewritten; the body is copied verbatim up to a </textarea followed
	 * by optional whitespace and '>' or end of input, so tag-like text inside stays untouched.
	 */
	private void dealWithTextAreaTag(PredictableInputStream input,
			OutputStream output) throws IOException {
		getInterestingAttribute(input, output, null, true);
		while (true) {
			pipeTillString(input, output, "</textarea");
			bypassWhiteSpaces(input, output, false);
			int ch = input.peek();
			if (ch == '>' || ch == -1) {
				break;
			}
		}
		if (input.peek() != -1) {
			output.write(input.read());
		}
	}

	/**
	 * A style value runs through CssSnippetFilter, the attribute named retrivedAttribute (ignoring
	 * case) gets its decoded value replaced by the resolver result with download as the last
	 * argument, and every other attribute is copied verbatim. With a null name only style is
	 * rewritten.
	 */
	private void getInterestingAttribute(PredictableInputStream input,
			OutputStream output, final String retrivedAttribute,
			final boolean download) throws IOException {
		AttributeListener listener = new AttributeListener() {
			public boolean onAttribute(PredictableInputStream input,
					OutputStream output, String attribute) throws IOException {
				SpecialEndCharacterInputStream sin;
				boolean continueNext = true;
				output.write(' ');
				output.write(attribute.getBytes());
				output.write('=');
				// The opening quote is kept, the value is filtered as CSS while it is decoded and
				// written, and the closing quote or the byte that ended an unquoted value is
				// written after it.
				if (attribute.compareToIgnoreCase("style") == 0) {
					// special handling
					int in = input.peek();
					if (in == '\'') {
						output.write(input.read());
						sin = new SpecialEndCharacterInputStream(input, "'");
					} else if (in == '"') {
						output.write(input.read());
						sin = new SpecialEndCharacterInputStream(input, "\"");
					} else {
						sin = new SpecialEndCharacterInputStream(input,
								" \t\r\n>");
					}
					CssSnippetFilter filter = new CssSnippetFilter(
							baseUrl,
							new HtmlEntityDecodingDataPipe(sin, output),
							resolver,
							charsetName,
							-1);
					filter.process();
					// end character of the style value
					in = sin.getEndCharacter();
					// End of input inside the value stops attribute parsing.
					if (in == -1) {
						return false;
					}
					output.write(in);
					if (in == '>') {
						continueNext = false;
					}
				} else if (retrivedAttribute != null
						&& attribute.compareToIgnoreCase(retrivedAttribute) == 0) {
					// The original quote is dropped, not copied, because the rewritten value is
					// always written inside double quotes.
					int in = input.peek();
					if (in == '\'') {
						sin = new SpecialEndCharacterInputStream(input, "'");
						input.read();
					} else if (in == '"') {
						sin = new SpecialEndCharacterInputStream(input, "\"");
						input.read();
					} else {
						sin = new SpecialEndCharacterInputStream(input,
								" \t\r\n>");
					}
					// Gathered as in the encoding handler, but read is used in place of pipe
					// because the original value is replaced, not copied.
					StringBuilder builder = new StringBuilder();
					ByteArrayOutputStream unicodeAccu = new ByteArrayOutputStream();
					HtmlEntityDecodingDataPipe pipe = new HtmlEntityDecodingDataPipe(
							sin, output);
					in = pipe.read();
					while (in != -1) {
						if (in > 0) {
							unicodeAccu.write(in);
						} else {
							builder.append(bytesToString(unicodeAccu));
							unicodeAccu.reset();
							builder.append(UnicodeUtils.decodeUtf32(-in));
						}
						in = pipe.read();
					}
					builder.append(bytesToString(unicodeAccu));
					// require to change value; an empty value keeps its empty quotes
					output.write('\"');
					if (builder.length() != 0) {
						String value = resolver.convertResource(baseUrl,
								builder.toString(), charsetName, download);
						value = HtmlEntityEncoder.encode(value);
						output.write(value.getBytes(charsetName));
					}
					output.write('\"');
					in = sin.getEndCharacter();
					// Only a '>' that ended an unquoted value is written back; for <img src=a.png>
					// the result is <img src="..."> holding the resolver's result.
					if (in == '>') {
						output.write(in);
						continueNext = false;
					}
				} else {
					bypassAttribute(input, output);
				}
				return continueNext;
			}
		};
		parseAttributes(input, output, listener, false);
	}

	/**
	 * Reads name[=value] pairs up to the closing '>'. Whitespace between attributes is swallowed,
	 * and each attribute is re-emitted with one leading space. With simulation true, the closing
	 * '>' or '/' stays in the input so the caller can append rewritten attributes first; the main
	 * loop then copies the '>'. A '>' that ended an unquoted value is consumed with it, and the
	 * caller writes it instead.
	 */
	private void parseAttributes(PredictableInputStream input,
			OutputStream output, AttributeListener listener, boolean simulation)
			throws IOException {
		StringBuilder builder;
		int i;
		while (true) {
			builder = new StringBuilder();
			// Whitespace here is dropped; each attribute written gets one leading space instead.
			bypassWhiteSpaces(input, output, true);
			// read token
			i = input.peek();
			// Names hold only letters, '_' and '-', up to 32 characters; a digit, colon or other
			// byte ends the token early.
			while (builder.length() < 32
					&& ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z')
							|| i == '_' || i == '-')) {
				builder.append((char) input.read());
				i = input.peek();
			}
			if (i == -1) {
				break;
			} else if (i == '>') {
				// finished; keep an attribute without value right before the end
				if (builder.length() > 0) {
					output.write(' ');
					output.write(builder.toString().getBytes());
				}
				if (!simulation) {
					output.write(input.read());
				}
				break;
			} else if (builder.length() == 0
					|| builder.length() == 32) {
				// empty or overlong token
				if (builder.length() > 0) {
					output.write(' ');
					output.write(builder.toString().getBytes());
				}
				// A token that is empty or hit the 32 limit is not used as a name: it and the
				// following bytes up to whitespace or '>' are copied raw.
				i = input.peek();
				if (i == '/') {
					if (simulation) {
						return;
					}
					output.write(' ');
				}
				while (i != ' ' && i != '\r' && i != '\n' && i != '\t'
						&& i != '>' && i != -1) {
					output.write(input.read());
					i = input.peek();
				}
				continue;
			}
			if (i == -1) {
				break;
			} else if (i == '>') {
				if (!simulation) {
					output.write(input.read());
				}
				break;
			}
			String attribute = builder.toString();
			// Whitespace is allowed around '='; a name followed by neither '=' nor '>' is written
			// alone as a valueless attribute, and the next byte is left for the following turn.
			bypassWhiteSpaces(input, output, true);
			i = input.peek();
			if (i == -1) {
				break;
			} else if (i == '>') {
				output.write(' ');
				output.write(attribute.getBytes());
				if (!simulation) {
					output.write(input.read());
				}
				break;
			} else if (input.peek() == '=') {
				input.read();
				bypassWhiteSpaces(input, output, true);
				i = input.peek();
				if (i == -1) {
					break;
				} else if (i == '>') {
					// A name with '=' directly before '>' loses its '=' and is written as a
					// valueless attribute.
					output.write(' ');
					output.write(attribute.getBytes());
					if (!simulation) {
						output.write(input.read());
					}
					break;
				} else {
					// The listener consumes the value; false means it consumed the tag's '>' or
					// met end of input, so the loop stops.
					if (!listener.onAttribute(input, output, attribute)) {
						break;
					} else {
						i = input.peek();
						if (i == -1) {
							break;
						} else if (i == '>') {
							if (!simulation) {
								output.write(input.read());
							}
							break;
						}
					}
				}
			} else {
				output.write(' ');
				output.write(attribute.getBytes());
			}
		}
	}

	/**
	 * With swallow true the whitespace is dropped, otherwise copied; either way the input is left
	 * at the first other byte.
	 */
	private void bypassWhiteSpaces(PredictableInputStream input,
			OutputStream output, boolean swallow) throws IOException {
		int i = input.peek();
		while (i != -1 && (i == ' ' || i == '\t' || i == '\r' || i == '\n')) {
			if (swallow) {
				input.read();
			} else {
				output.write(input.read());
			}
			i = input.peek();
		}
	}

	/**
	 * Callback parseAttributes runs with the input just past '=' and its whitespace; it must
	 * consume the value and return false only when the tag's parsing should stop. The default
	 * copies the attribute unchanged.
	 */
	private class AttributeListener {
		public boolean onAttribute(PredictableInputStream input,
				OutputStream output, String attribute) throws IOException {
			output.write(' ');
			output.write(attribute.getBytes());
			output.write('=');
			bypassAttribute(input, output);
			return true;
		}

		/**
		 * Copies a quoted value with both quotes, or an unquoted value up to whitespace or '>',
		 * which stays in the input; an unclosed quote copies to end of input.
		 */
		protected void bypassAttribute(PredictableInputStream input,
				OutputStream output) throws IOException {
			int i = input.peek();
			if (i == '\"') {
				output.write(input.read());
				pipeTillCharacter(input, output, '\"');
			} else if (i == '\'') {
				output.write(input.read());
				pipeTillCharacter(input, output, '\'');
			} else {
				while (i != ' ' && i != '\r' && i != '\n' && i != '\t'
						&& i != '>' && i != -1) {
					output.write(input.read());
					i = input.peek();
				}
			}
		}
	}

	/**
	 * Listener for simulated passes: captures chosen values by lowercased name, writes interesting
	 * ones through, withholds postponed ones so the caller can write rewritten versions, and
	 * copies the rest unchanged.
	 */
	private class AttributesRetriever extends AttributeListener {
		/**
		 * Lowercased names that are written as usual and also captured; may be null.
		 */
		private HashSet<String> interestingAttributes;
		/**
		 * Lowercased names that are captured but not written; may be null.
		 */
		private HashSet<String> postponedAttributes;

		/**
		 * A repeated attribute overwrites an earlier captured value, but an empty value is never
		 * stored, so it cannot replace one.
		 */
		private HashMap<String, String> attributes = new HashMap<String, String>();

		/** True when the tag's '>' ended an unquoted value and was consumed with it. */
		boolean tagClosed;

		public AttributesRetriever(HashSet<String> retriviedSet,
				HashSet<String> postpondingSet) {
			this.interestingAttributes = retriviedSet;
			this.postponedAttributes = postpondingSet;
		}

		public boolean onAttribute(PredictableInputStream input,
				OutputStream output, String attribute) throws IOException {
			boolean continueNext = true;
			boolean immediateOutput = true;
			// Lookups lowercase the name first, so matching ignores case.
			if (postponedAttributes != null
					&& postponedAttributes.contains(attribute.toLowerCase())) {
				immediateOutput = false;
			}
			if (immediateOutput) {
				output.write(' ');
				output.write(attribute.getBytes());
				output.write('=');
			}
			if ((interestingAttributes != null && interestingAttributes.contains(attribute
					.toLowerCase()))
					|| !immediateOutput) {
				SpecialEndCharacterInputStream sin;
				int in = input.peek();
				if (in == '\'') {
					sin = new SpecialEndCharacterInputStream(input, "'");
					if (immediateOutput) {
						output.write(input.read());
					} else {
						input.read();
					}
				} else if (in == '"') {
					sin = new SpecialEndCharacterInputStream(input, "\"");
					if (immediateOutput) {
						output.write(input.read());
					} else {
						input.read();
					}
				} else {
					sin = new SpecialEndCharacterInputStream(input, " \t\r\n>");
				}
				StringBuilder builder = new StringBuilder();
				ByteArrayOutputStream unicodeAccu = new ByteArrayOutputStream();
				HtmlEntityDecodingDataPipe pipe = new HtmlEntityDecodingDataPipe(
						sin, output);
				// pipe writes the value through as it decodes it, read only returns it, so a
				// postponed value leaves nothing in the output.
				if (immediateOutput) {
					in = pipe.pipe();
				} else {
					in = pipe.read();
				}
				while (in != -1) {
					if (in > 0) {
						unicodeAccu.write(in);
					} else {
						builder.append(bytesToString(unicodeAccu));
						unicodeAccu.reset();
						builder.append(UnicodeUtils.decodeUtf32(-in));
					}
					if (immediateOutput) {
						in = pipe.pipe();
					} else {
						in = pipe.read();
					}
				}
				builder.append(bytesToString(unicodeAccu));
				in = sin.getEndCharacter();
				// The closing quote is written back for kept values; a '>' is left to the caller
				// through tagClosed.
				if (in != -1 && in != '>' && immediateOutput) {
					output.write(in);
				}
				if (builder.length() != 0) {
					attributes.put(attribute.toLowerCase(), builder.toString());
				}
				in = sin.getEndCharacter();
				// An unquoted value ended by '>' has consumed it, so the caller writes it after the
				// postponed attributes.
				if (in == '>') {
					tagClosed = true;
					continueNext = false;
				}
			} else {
				bypassAttribute(input, output);
			}
			return continueNext;
		}

		/**
		 * Returns null when the attribute was absent or empty; keys must be lowercase.
		 */
		String getAttribute(String key) {
			return attributes.get(key);
		}
	}

	/**
	 * If charsetName is unsupported it is switched to ISO-8859-1 before retrying, and the switch
	 * lasts for the rest of the document, so later conversions use it too.
	 */
	private byte[] stringToBytes(String str) {
		byte[] result = null;
		try {
			result = str.getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
			try {
				charsetName = "ISO-8859-1";
				result = str.getBytes(charsetName);
			} catch (UnsupportedEncodingException e2) {
				// impossible
			}
		}
		return result;
	}

	/**
	 * Decodes the gathered bytes with the same lasting ISO-8859-1 fallback; no bytes give an empty
	 * string.
	 */
	private String bytesToString(ByteArrayOutputStream bytes) {
		String result = "";
		try {
			result = bytes.toString(charsetName);
		} catch (UnsupportedEncodingException e) {
			try {
				charsetName = "ISO-8859-1";
				result = bytes.toString(charsetName);
			} catch (UnsupportedEncodingException e2) {
				// impossible
			}
		}
		return result;
	}
}
