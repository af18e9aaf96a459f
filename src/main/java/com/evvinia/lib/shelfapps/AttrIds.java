/*
 * Nine int constants, each holding the R.attr id of the same name. They carry no drawable
 * themselves: code passes one to the theme lookups and gets back whatever the active theme maps
 * that attribute to.
 */
package com.evvinia.lib.shelfapps;

/**
 * Theme attribute ids, copied from R.attr: each attribute names the drawable a theme shows for an icon
 * (see values/themes.xml). Read them through ThemeManager.getThemeDrawable or getThemeResourceId.
 */
public final class AttrIds {
    public static final int myDrawableIconAdd=R.attr.myDrawableIconAdd;
    public static final int myDrawableIconChosen=R.attr.myDrawableIconChosen;
    public static final int myDrawableIconDropdown=R.attr.myDrawableIconDropdown;
    public static final int myDrawableIconExists=R.attr.myDrawableIconExists;
    public static final int myDrawableIconMinus=R.attr.myDrawableIconMinus;
    public static final int myDrawableIconMissingImage=R.attr.myDrawableIconMissingImage;
    public static final int myDrawableIconNotExists=R.attr.myDrawableIconNotExists;
    public static final int myDrawableIconPersonLarge=R.attr.myDrawableIconPersonLarge;
    public static final int myDrawableIconRename=R.attr.myDrawableIconRename;
}
