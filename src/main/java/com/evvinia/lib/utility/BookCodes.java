/*
 * Checks, converts and formats barcode strings such as ISBN-10, ISBN-13 and EAN-13, with optional
 * 2- or 5-digit add-ons. Most methods first pass input through BarcodeScanner.normalizeCode with
 * the true flag, and then work on fixed character positions. ISBN-10 check digits use weights 10
 * down to 2 modulo 11, while EAN-13 check digits use alternating weights 1 and 3 modulo 10. The
 * conversions toIsbn13 and toIsbn10 rebuild the body and recompute the check digit with these
 * helpers. applyCodeTemplate fills placeholder tokens in a template with forms of one code
 * produced by the formatters.
 */
package com.evvinia.lib.utility;

/**
 * Barcode string identification and formatting for ISBNs, EAN add-ons, and codes
 * Validates and converts ISBN-10/13, EAN-13 with or without 2-5 digit add-on
 */
public class BookCodes {
    /** True if add-on length matches expected type (2=2-digit, 5=5-digit, 0 or 1=either) */
    public static boolean isValidAddOn(String addOn, int expected) {
        // The length that counts is what follows a 12-digit UPC-A or a 13-digit EAN-13: 14 and 17
        // characters hold a 2- or 5-digit add-on after UPC-A, 15 and 18 after EAN-13. Both expected
        // 0 and expected 1 accept either a 2- or a 5-character result.
        int length = BarcodeScanner.normalizeCode(addOn, true).length();
        length = (length == 15 || length == 18) ? length - 13 : length - 12;
        if (expected == 2 && length == 2) {
            return true;
        }
        if (expected == 5 && length == 5) {
            return true;
        }
        if (expected == 1 && (length == 2 || length == 5)) {
            return true;
        }
        if (expected == 0 && (length == 2 || length == 5)) {
            return true;
        }
        return false;
    }

    public static String computeEan13Check(String code) {
        code = BarcodeScanner.normalizeCode(code, true);
        if (code.length() < 12) {
            return "";
        }
        // Only the first 12 characters count. For example, "978030640615" gives a sum of 93, and
        // (10 - 3) % 10 gives the check digit 7. The outer % 10 turns a result of 10 into 0 when
        // the sum is a multiple of 10.
        int sum = 0;
        for (int i=0; i<12; i++) {
            int digit = Character.getNumericValue(code.charAt(i));
            int weight = (i % 2 == 0) ? 1 : 3;
            sum += digit*weight;
        }
        return String.valueOf((10 - (sum % 10)) % 10);
    }

    /** characters 13-15 without leading zeros */
    public static String extractAddOn(String value) {
        String addOn = "";
        if (value == null) {
            value = "";
        }
        if (value.trim().length() == 0) {
            return "";
        }
        // Padding with spaces keeps substring(12, 15) in range for 13- and 14-character values.
        // For example, "123456789012345" gives "345".
        if (value.length() > 12) {
            value = value + "       ";
            addOn = addOn + value.substring(12, 15).trim();
        }
        // Leading zeros are removed one at a time, so "012" becomes "12" and "000" becomes empty.
        while (addOn.startsWith("0")) {
            addOn = (addOn + " ").substring(1).trim();
        }
        return addOn;
    }


    /** Hyphenates a code in groups of 1, 6, 6 and the rest */
    public static String formatIsbn10(String code) {
        if (code == null) {
            code = "";
        }
        if (code.trim().length() == 0) {
            return "";
        }
        // For example, "0306406152" becomes "0-306406-152". The padding keeps each substring in
        // range for short codes.
        String formatted = code.substring(0, 1).trim();
        if (code.length() > 1) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(1, 7).trim();
        }
        if (code.length() > 7) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(7, 13).trim();
        }
        if (code.length() > 13) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(13).trim();
        }
        return formatted;
    }

    /** Removes hyphens, then hyphenates the code in groups of 3, 1, 5, 3 and the rest */
    public static String formatIsbn13(String code) {
        if (code == null) {
            code = "";
        }
        if (code.trim().length() == 0) {
            return "";
        }
        code = code.replace("-","");
        // Example: "9780306406157" becomes "978-0-30640-615-7". A code shorter than 3 characters
        // after hyphens are removed is returned as it is.
        String formatted = (code + "       ").substring(0, 3).trim();
        if (code.length() > 3) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(3, 4).trim();
        }
        if (code.length() > 4) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(4, 9).trim();
        }
        if (code.length() > 9) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(9, 12).trim();
        }
        if (code.length() > 12) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(12).trim();
        }
        // This only affects what the last group leaves after trimming.
        formatted = formatted.trim();
        return formatted;
    }

    public static boolean isValidIsbn(String code) {
        if (code == null) {
            return false;
        }
        // The ISBN-13 form is tried first. A 13-character code therefore never reaches the ISBN-10
        // check.
        if (isValidIsbn13(code)) {
            return true;
        }
        if (isValidIsbn10(code)) {
            return true;
        }
        return false;
    }


    public static boolean isValidIsbn10(String code) {
        String raw = BarcodeScanner.normalizeCode(code, true);
        if (!isIsbnCharset(raw)) {
            return false;
        }
        if (raw.length() == 10) {
            String check = computeIsbn10Check(raw);
            // Both sides are upper-case, so a lower-case x matches the computed "X".
            if (check.length() > 0 && raw.toUpperCase().endsWith(check)) {
                return true;
            }
        }
        // A 9-digit numeric body with no check digit is also accepted. This is what lets toIsbn13
        // take such input.
        if (raw.length() == 9 && isNumericCode(raw)) {
            return true;
        }
        return false;
    }


    public static boolean isValidIsbn13(String code) {
        String raw = BarcodeScanner.normalizeCode(code, true);
        if (!isIsbnCharset(raw)) {
            return false;
        }
        // The result depends on the character set, the length of 13 and the prefix 978, 979 or
        // 977. The check digit is not compared.
        return (raw.length() == 13 && (raw.startsWith("978") || raw.startsWith("979") || raw.startsWith("977")));
    }

    public static boolean isIssn13(String code) {
        String raw = BarcodeScanner.normalizeCode(code, true);
        return (raw.length() == 13 && (raw.startsWith("977")));
    }


    public static boolean isNumericCode(String code) {
        // Digits, dots and hyphens are removed, and any whitespace that is left is trimmed away,
        // so embedded spaces also pass. Null or empty input fails.
        return (code != null && code.length() != 0 && code.replaceAll("[0-9.\\-]", "").trim().length() == 0);
    }

    public static boolean isIsbnCharset(String code) {
        if (code == null) {
            return false;
        }
        code = BarcodeScanner.normalizeCode(code, true);
        code = code.toUpperCase();
        // Only digits, X, dots and hyphens may remain. A string that normalizes to empty also
        // passes.
        return code.replaceAll("[0-9xX.\\-]", "").length() == 0;
    }

    public static String toIsbn13(String isbn) {
        if (isbn == null || isbn.length() == 0) {
            return "";
        }
        String isbn13 = BarcodeScanner.normalizeCode(isbn, true);
        // For example, "0306406152" takes its first nine characters behind "978" to make
        // "978030640615", then gets the check digit 7. Input that is not a valid ISBN-10 comes
        // back normalized but otherwise unchanged.
        if (isbn13 != null && isValidIsbn10(isbn13)) {
            String prefixed = "978" + isbn13.substring(0,9);
            // calculate code
            String check = computeEan13Check(prefixed);
            if (check.length() > 0) {
                isbn13 = prefixed + check;
            }
        }
        return isbn13;
    }

    public static String toIsbn10(String isbn) {
        if (isbn == null || isbn.length() == 0) {
            return "";
        }
        String isbn10 = BarcodeScanner.normalizeCode(isbn, true);
        if (isbn10 != null && isbn10.length() == 13 && isValidIsbn13(isbn10) && isbn10.startsWith("978")) {
            // Only 978 codes are shortened, since 979 and 977 codes have no ISBN-10 form.
            // Indexes 3 to 11 form the body.
            String body = isbn10.substring(3, 12);
            // calculate check
            String check = computeIsbn10Check(body);
            if (check.length() > 0) {
                isbn10 = body + check;
            }
        }
        return isbn10;
    }

    public static String computeIsbn10Check(String code) {
        code = BarcodeScanner.normalizeCode(code, true);
        if (code.length() < 9) {
            return "";
        }
        int sum = 0;
        for (int i=0; i<9; i++) {
            int digit = Character.getNumericValue(code.charAt(i));
            int weight = 10 - i;
            sum += digit*weight;
        }
        // For example, "030640615" has a weighted sum of 130. 130 % 11 is 9, and 11 - 9 gives 2. A
        // result of 10 is written as X, and 11 (a sum divisible by 11) is written as 0.
        int mod = 11 - (sum % 11);
        String check = String.valueOf(mod);
        switch (mod) {
            case 10:
                check = "X";
                break;
            case 11:
                check = "0";
        }
        return check;
    }

    public static String chooseBetterCode(String current, String alternate) {
        if (alternate == null || alternate.length() == 0) {
            return current;
        }
        // Any add-on in alternate, taken from its last dot, is carried over to current first, so
        // it is kept whichever string is returned.
        if (alternate.contains(".") && !current.contains(".")) {
            // there is an add-on
            current = current + alternate.substring(alternate.lastIndexOf("."));
        }
        if (isIsbnCharset(alternate) && (!isIsbnCharset(current))) {
            // more isbn-like
            return alternate;
        }
        if (isIsbnCharset(current) && (!isIsbnCharset(alternate))) {
            // more isbn-like
            return current;
        }
        // When both strings match the ISBN character set, alternate wins. When neither matches,
        // current is returned, including any add-on just appended.
        if (isIsbnCharset(alternate)) {
            return alternate;
        }
        return current;
    }


    /** formats barcode according to given template */
    public static String applyCodeTemplate(String template, String code) {
        return applyCodeTemplate(template, code, false);
    }

    /** formats barcode according to given template */
    public static String applyCodeTemplate(String template, String rawCode, boolean jsonEscapeValues) {
        rawCode = rawCode.trim();
        String code = BarcodeScanner.normalizeCode(rawCode, true).trim();

        // The padding lets both substrings run safely. code1 is the first 13 characters and code2
        // is the rest, so "978030640615705" gives "9780306406157" and "05".
        String padded = code + "               ";
        String code1 = padded.substring(0, 13).trim();
        String code2 = padded.substring(13).trim();

        if (template.contains("{coderaw}")) {
            template = template.replace("{coderaw}", CommonUtils.quoteOptionally(rawCode, jsonEscapeValues));
        }
        if (template.contains("{code}")) {
            template = template.replace("{code}", CommonUtils.quoteOptionally(code, jsonEscapeValues));
        }
        if (template.contains("{code64}")) {
            template = template.replace("{code64}", CommonUtils.quoteOptionally(Base64Util.encode(code), jsonEscapeValues));
        }
        if (template.contains("{code%}")) {
            // Unlike the other tokens, this value is inserted without quoteOptionally.
            template = template.replace("{code%}", WebClient.urlEncodeRfc(code));
        }
        if (template.contains("{code--}")) {
            template = template.replace("{code--}", CommonUtils.quoteOptionally(formatIsbn10(code), jsonEscapeValues));
        }
        if (template.contains("{code---}")) {
            template = template.replace("{code---}", CommonUtils.quoteOptionally(formatHyphenated(code, true), jsonEscapeValues));
        }
        if (template.contains("{code----}")) {
            template = template.replace("{code----}", CommonUtils.quoteOptionally(formatIsbn13(code), jsonEscapeValues));
        }
        if (template.contains("{code1---}")) {
            template = template.replace("{code1---}", CommonUtils.quoteOptionally(formatHyphenated(code, false), jsonEscapeValues));
        }
        if (template.contains("{code2#}")) {
            template = template.replace("{code2#}", CommonUtils.quoteOptionally(extractAddOn(code), jsonEscapeValues));
        }
        if (template.contains("{code13}")) {
            template = template.replace("{code13}", CommonUtils.quoteOptionally(padded.substring(0, 13).trim(), jsonEscapeValues));
        }
        if (template.contains("{code1}")) {
            template = template.replace("{code1}", CommonUtils.quoteOptionally(code1, jsonEscapeValues));
        }
        if (template.contains("{code2}")) {
            template = template.replace("{code2}", CommonUtils.quoteOptionally(code2, jsonEscapeValues));
        }
        if (template.contains("{code1%}")) {
            template = template.replace("{code1%}", CommonUtils.quoteOptionally(CommonUtils.percentEncode(code1), jsonEscapeValues));
        }
        if (template.contains("{code2%}")) {
            template = template.replace("{code2%}", CommonUtils.quoteOptionally(CommonUtils.percentEncode(code2), jsonEscapeValues));
        }
        // If any {codeB} directly follows "=", every {codeB} becomes {codeA} and so receives the
        // URL-encoded raw code. Otherwise {codeB} is removed further down.
        if (template.contains("={codeB}")) {
            template = template.replace("{codeB}", "{codeA}");
        }
        if (template.contains("{codeA}")) {
            template = template.replace("{codeA}", WebClient.urlEncodeRfc(rawCode));
        }
        if (template.contains("{codeB}")) {
            template = template.replace("{codeB}", "");
        }
        // {codeC} is always removed.
        if (template.contains("{codeC}")) {
            template = template.replace("{codeC}", "");
        }
        return template;
    }

    /** Hyphenates a code in groups of 1, 5, 5 and 1, followed by the add-on when includeAddOn is set */
    public static String formatHyphenated(String code, boolean includeAddOn) {
        if (code == null) {
            code = "";
        }
        if (code.trim().length() == 0) {
            return "";
        }
        // For example, "9780306406157" gives "9-78030-64061-5-7" when includeAddOn is true, and
        // "9-78030-64061-5" when it is false.
        String formatted = code.substring(0, 1).trim();
        if (code.length() > 1) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(1, 6).trim();
        }
        if (code.length() > 6) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(6, 11).trim();
        }
        if (code.length() > 11) {
            formatted = formatted + "-";
            formatted = formatted + (code + "       ").substring(11, 12).trim();
        }
        if (includeAddOn) {
            if (code.length() > 12) {
                formatted = formatted + "-";
                formatted = formatted + (code + "       ").substring(12).trim();
            }
        }
        return formatted;
    }

}
