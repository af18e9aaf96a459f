/*
 * Converts byte ranges to single-line Base64 characters and back, both ways through
 * android.util.Base64 with NO_WRAP.
 */
package com.evvinia.lib.utility;

import android.util.Base64;

/**
 * Byte blocks of the device protocol as one line of text (Base64 without line breaks, so the
 * text holds no "[!]" separator and no new line).
 */
public class ByteCodec {

    public static char[] encode(byte[] data, int offset, int length) {
        return Base64.encodeToString(data, offset, length, Base64.NO_WRAP).toCharArray();
    }

    /**
     * Throws IllegalArgumentException when the text is not valid Base64.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
