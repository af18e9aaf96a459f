package com.evvinia.lib.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Text kept in stored receipts and cloud data parts: UTF-8 in Base64 without line breaks, so the
 * encoded text holds none of the "$@R$" and "[!]" separators.
 */
public class TextCodec {

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(decodeBytes(text), StandardCharsets.UTF_8);
    }

    public static byte[] decodeBytes(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
