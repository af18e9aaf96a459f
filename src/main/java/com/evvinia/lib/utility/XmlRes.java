/*
 * Mirrors twelve R.xml entries as public static final int constants of the same names, read once
 * at class initialization; each must match an existing R.xml field for the class to compile.
 */
package com.evvinia.lib.utility;

public final class XmlRes {

    /**
     * A bare preferences entry plus ten preferences_ variants; provider_paths is the only entry
     * without that prefix.
     */
    public static final int preferences = R.xml.preferences;
    public static final int preferences_advfields = R.xml.preferences_advfields;
    public static final int preferences_backup = R.xml.preferences_backup;
    public static final int preferences_fields = R.xml.preferences_fields;
    public static final int preferences_iap = R.xml.preferences_iap;
    public static final int preferences_lang = R.xml.preferences_lang;
    public static final int preferences_misc = R.xml.preferences_misc;
    public static final int preferences_reset = R.xml.preferences_reset;
    public static final int preferences_scanning = R.xml.preferences_scanning;
    public static final int preferences_ui = R.xml.preferences_ui;
    public static final int preferences_user = R.xml.preferences_user;
    public static final int provider_paths = R.xml.provider_paths;

}
