package com.evvinia.lib.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Puts the searched name into the {name} and {code...} tags of a parser pattern. */
public class TemplateTags {

    private static final Pattern TAG = Pattern.compile("[{](?:name|[^}]*code[^}]*)[}]");

    /** With asRegex the name is quoted, so it matches literally inside a regular expression. */
    public static String substitute(String text, String name, boolean asRegex) {
        if (text == null || name == null) return text;
        String value = asRegex ? Pattern.quote(name) : name;
        return TAG.matcher(text).replaceAll(Matcher.quoteReplacement(value));
    }
}
