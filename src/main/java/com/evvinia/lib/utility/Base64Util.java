/*
 * Encodes text as its UTF-8 bytes in Base64, with no line breaks.
 */
package com.evvinia.lib.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/** Base64 of the UTF-8 bytes of a text, on one line (the {code64} lookup value). */
public class Base64Util {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
