/*
 * Holds base URLs, URL templates with placeholders in braces, and patterns for reading replies.
 */
package com.evvinia.lib.centraldata;

import java.util.regex.Pattern;

public class UrlConstants {

    public static final String[] phpExtensions = new String[]{"php"};

    public static final String[] siteBaseUrls = new String[]{"https://www.shelfapp.example/"};

    public static final String[] connectBaseUrls = new String[]{"https://connect.shelfapp.example/"};

    public static final String[] controlPanelUrls = new String[]{"{u:connect}shelfhelp/controlpanel/"};

    public static final String[] rootUrlTemplates = new String[]{"{u:root}{u:folder}/"};

    /**
     * At class load "{page}" becomes "menu", leaving
     * "{u:help}menu.{u:type}?app={app}&mobile=1&ver={ver}".
     */
    public static final String helpUrlTemplate = "{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}".replace("{page}", "menu");

    /**
     * Group 1 takes the text up to the first closing quote, so "<error msg='Bad key'>" gives "Bad
     * key". The result-count pattern also needs a closing '>'.
     */
    public static final Pattern errorMessagePattern = Pattern.compile("[<]error\\s*msg[=]['](.*?)[']", Pattern.CASE_INSENSITIVE);

    public static final Pattern resultCountPattern = Pattern.compile("[<]result\\s*cnt[=]['](.*?)[']\\s*[>]", Pattern.CASE_INSENSITIVE);
}
