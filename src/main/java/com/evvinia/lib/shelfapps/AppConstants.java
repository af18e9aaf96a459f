package com.evvinia.lib.shelfapps;

/**
 * Choices offered on the fields settings screen.
 */
public final class AppConstants {

    /** Field kinds a new custom field can take, in the order of array_type_names. */
    public static final int[] typeIds = { 11, 2, 1, 3, 4 };

    /** Emoji code points for the field icons, in the order of array_icon_names. */
    public static final int[] symbolCodes = { 0x2B50, 0x2764, 0x2714, 0x1F6A9, 0x1F3F7 };
}
