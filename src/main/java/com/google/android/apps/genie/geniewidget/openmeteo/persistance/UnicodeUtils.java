package com.google.android.apps.genie.geniewidget.openmeteo.persistance;

/**
 * Utilities for dealing with Unicode.
 */
class UnicodeUtils {
    private UnicodeUtils() {
    }

    /**
     * Decode the specified unicode character code.
     * 
     * @param code
     *                UTF32 code of the character. The method will automatically
     *                detect if the code requires surrogates.
     * 
     * @return String containing a single unicode character or two surrogates
     *         depending on whether the specified code is within range.
     */
    public static String decodeUtf32(int code) {
        String result;

        // Codes up to 0xFFFF fit in one char. Larger codes are split into a surrogate pair. For
        // example, 0x1F600 gives temp 0xF600, high 0xD800+0x3D=0xD83D and low 0xDC00+0x200=0xDE00.
        if (code <= 0xFFFF)
            result = Character.toString((char) code);
        else {
            // Calculate the two surrogates.
            int temp = code - 0x10000;
            char lowChar = (char) (0xDC00 + (temp & ((1 << 10) - 1)));
            char highChar = (char) (0xD800 + (temp >> 10));

            result = Character.toString(highChar) + lowChar;
        }

        return result;
    }
}
