package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

import java.util.ArrayList;

/**
 * Parser for parameters.
 */
class ParamParser {
    /**
     * A parameter with a name and a value.
     */
    public class Param {
        private String name;
        private String value;

        Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * An element and the list of its parameters.
     */
    public class Element {
        private ArrayList<Param> params;

        /**
         * Construct an element.
         * 
         * @param params
         *                parameters of the element
         */
        Element(ArrayList<Param> params) {
            this.params = params;
        }

        /**
         * Get the number of parameters the element has.
         * 
         * @return The number of parameters
         */
        public int getParamCount() {
            return this.params.size();
        }

        /**
         * Get the parameter with the specified zero-based index.
         * 
         * @param index
         *                zero-based index of the parameter
         * 
         * @return The parameter
         */
        public Param getParam(int index) {
            return this.params.get(index);
        }
    }

    ArrayList<Element> elements;

    /**
     * Construct a parser and set the string that needs to be parsed.
     * 
     * @param params
     *                The string that needs to be parsed.
     */
    public ParamParser(String params) {
        this.elements = new ArrayList<Element>();
        this.parseParams(params);
    }

    /**
     * Get the number of elements.
     * 
     * @return Number of elements
     */
    public int getElementCount() {
        return this.elements.size();
    }

    /**
     * Get the element with the specified zero-based index.
     * 
     * @param index
     *                The zero-based index of the element
     * 
     * @return The element
     */
    public Element getElement(int index) {
        return this.elements.get(index);
    }

    // Parse parameters.
    private void parseParams(String paramStr) {
        // Tokens are read in order: "=" starts a value, ";" ends a parameter and "," ends an
        // element. If several bare tokens come before "=", the last one becomes the name, and the
        // value is likewise the last token before the separator. For example, `text/html;
        // charset="utf-8", a=b` gives two elements: [text/html=null, charset=utf-8] and [a=b].
        int pos = 0;

        // The string builder is shared across the calls to getToken.
        StringBuilder sb = new StringBuilder();

        String lastToken;
        String name = null;
        String value = null;
        ArrayList<Param> params = new ArrayList<Param>();
        while (pos < paramStr.length()) {
            // getToken clears sb on every call, so each token must be copied with toString before
            // the next call.
            pos = ParamParser.getToken(paramStr, pos, sb);
            lastToken = sb.toString();
            while (!lastToken.equals("=") && !lastToken.equals(",")
                    && !lastToken.equals(";")) {
                // The empty token that trailing whitespace gives at the end is no name.
                if (lastToken.length() > 0)
                    name = lastToken;

                // Check if we already reached the end of the string.
                if (pos >= paramStr.length()) {
                    // Running out of input acts like a trailing ",", so the current element is
                    // closed below.
                    lastToken = ",";
                    break;
                }

                pos = ParamParser.getToken(paramStr, pos, sb);
                lastToken = sb.toString();
            }

            if (lastToken.equals("=")) {
                pos = ParamParser.getToken(paramStr, pos, sb);
                // A bare "=" at the end of the input gives an empty value rather than null.
                value = "";
                lastToken = sb.toString();
                while (!lastToken.equals(",") && !lastToken.equals(";")) {
                    // Likewise, an empty end token keeps the value read before it.
                    if (lastToken.length() > 0)
                        value = lastToken;

                    // Check if we already reached the end of the string.
                    if (pos >= paramStr.length()) {
                        lastToken = ",";
                        break;
                    }

                    pos = ParamParser.getToken(paramStr, pos, sb);
                    lastToken = sb.toString();
                }
            }

            // A parameter without a name, such as from ";;" or a leading "=", is dropped. A name
            // without "=" keeps a null value.
            if (name != null)
                params.add(new Param(name, value));
            name = null;
            value = null;

            // Consecutive commas never produce an empty element.
            if (lastToken.equals(",") && params.size() > 0) {
                this.elements.add(new Element(params));
                params = new ArrayList<Param>();
            }
        }

        // Input ending in ";" leaves parameters that no "," has closed, so they are flushed here.
        // An example is "a=1;".
        if (params.size() > 0) {
            this.elements.add(new Element(params));
            params = new ArrayList<Param>();
        }
    }

    private static enum TokenState {
        WHITE_SPACES, NORMAL_TOKEN, QUOTED_TOKEN, QUOTED_ESCAPED
    }

    // Gets a token from a string into the builder. Returns the position at
    // which parsing stopped.
    static int getToken(String content, int index, StringBuilder builder) {
        // The builder is cleared first, so the caller's previous token is lost.
        builder.setLength(0);

        TokenState state = TokenState.WHITE_SPACES;
        int length = content.length();

        while (index < length) {
            char ch = content.charAt(index);
            switch (state) {
            case WHITE_SPACES:
                switch (ch) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    break;

                // The opening quote is not kept. Inside quotes, whitespace and separators belong
                // to the token.
                case '"':
                    state = TokenState.QUOTED_TOKEN;
                    break;

                case '=':
                case ';':
                case ',':
                    // A separator is returned as a one-character token, and the index after it is
                    // returned.
                    builder.append(ch);
                    return index + 1;

                default:
                    // Start to form a token.
                    builder.append(ch);
                    state = TokenState.NORMAL_TOKEN;
                }
                break;

            case NORMAL_TOKEN:
                switch (ch) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                case '=':
                case ';':
                case ',':
                case '"':
                    // The terminator is not consumed. The next call starts at it, so "a=b" yields
                    // "a", "=", "b".
                    return index;

                default:
                    builder.append(ch);
                    break;
                }
                break;

            case QUOTED_TOKEN:
                switch (ch) {
                case '\\':
                    state = TokenState.QUOTED_ESCAPED;
                    break;

                case '"':
                    // The closing quote is consumed and not kept.
                    return index + 1;

                default:
                    builder.append(ch);
                    break;
                }
                break;

            case QUOTED_ESCAPED:
                // The backslash is dropped and the next character is kept literally, so `"a\"b"`
                // yields a"b.
                builder.append(ch);
                state = TokenState.QUOTED_TOKEN;
                break;
            }

            index++;
        }

        // At the end of the input, an unclosed quote returns what was collected, and trailing
        // whitespace returns an empty token.
        return index;
    }
}
