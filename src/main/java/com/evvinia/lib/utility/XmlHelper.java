package com.evvinia.lib.utility;

/** Escapes text for XML element content and attribute values. */
public class XmlHelper {

    public static String encode(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
