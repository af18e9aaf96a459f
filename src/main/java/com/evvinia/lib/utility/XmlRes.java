package com.evvinia.lib.utility;

/**
 * Exposes the library's XML resource ids.
 */
public final class XmlRes {

    public static final int preferences = R.xml.preferences;
    public static final int provider_paths = R.xml.provider_paths;

}
