/*
 * Reversibly rewrites advertising ID strings by swapping each letter or digit for the character at
 * the same position in a second table. decode uses the tables the other way round, so
 * decode(encode(x)) returns x. The prefixed variants mark rewritten values with "+++" so they are
 * not rewritten twice and only marked values are decoded.
 */
package app.billing;

public class AdIdCodec {

    public static String encode(String clear) {
        if (clear == null || clear.isEmpty()) return "";
        String odd = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        String even = "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
        return substitute(clear.toCharArray(), odd, even.toCharArray());
    }

    public static String encodeWithPrefix(String clear) {
        if (clear == null) return "";
        String obfuscate = clear.trim();
        // An already marked value is returned as it is, so calling this twice does not rewrite it
        // again.
        if (obfuscate.isEmpty() || obfuscate.startsWith("+++")) return obfuscate;
        return "+++" + encode(obfuscate);
    }

    public static String decode(String obfuscated) {
        if (obfuscated == null || obfuscated.isEmpty()) return "";
        String even = "0987654321ZYXWVUTSRQPONMLKJIHGFEDCBAzyxwvutsrqponmlkjihgfedcba";
        String odd = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        return substitute(obfuscated.toCharArray(), even, odd.toCharArray());
    }

    public static String decodeIfPrefixed(String value) {
        if (value == null) return "";
        if (value.startsWith("+++")) return AdIdCodec.decode(value.substring(3));
        return value;
    }

    /**
     * Characters absent from the source table, such as spaces or punctuation, are copied
     * unchanged.
     */
    private static String substitute(char[] chars, String from, char[] to) {
        StringBuilder buffer = new StringBuilder();
        for(int ii=0; ii < chars.length; ii++) {
            int pos = from.indexOf(chars[ii]);
            if (pos >= 0 && pos < to.length) {
                buffer.append(to[pos]);
            } else {
                buffer.append(chars[ii]);
            }
        }
        return buffer.toString();
    }
}
