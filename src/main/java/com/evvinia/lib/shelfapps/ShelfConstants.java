/*
 * Holds the built-in field table, the default field order, the default list-layout fields and the
 * scanner autofocus delays as static arrays. Each options row combines shelf-type bits, which are
 * shifts of ItemState.FLAG_SHELF_TYPE, with per-field flags. orderString and sizes refer to rows
 * by their id.
 */
package com.evvinia.lib.shelfapps;

/**
 * Built-in field definitions and fixed defaults.
 */
public final class ShelfConstants {

    // shelf types: 1 book, 2 movie, 3 CD/game, 4 comic, 5 game
    private static final int B = ItemState.FLAG_SHELF_TYPE << 1, M = ItemState.FLAG_SHELF_TYPE << 2,
            C = ItemState.FLAG_SHELF_TYPE << 3, K = ItemState.FLAG_SHELF_TYPE << 4, G = ItemState.FLAG_SHELF_TYPE << 5;
    /**
     * ALL is the union of the five shelf-type bits, so a row with ALL applies to every shelf type,
     * while for example M | C | G limits field 14 to three of them.
     */
    private static final int ALL = B | M | C | K | G;
    /**
     * TAG already includes FLAG_SINGLE, so the tag rows 7 to 9 carry both flags; every row with
     * ONE or TAG also has count 1.
     */
    private static final int ONE = ItemState.FLAG_SINGLE, TAG = ItemState.FLAG_TAG | ItemState.FLAG_SINGLE,
            KEEP = ItemState.FLAG_KEEP, FAV = ItemState.FLAG_FAVORITE;

    /** (id, kind, visible, searchable, count, min count, flags, name, version); names are set from resources */
    public static final ItemState[] options = new ItemState[] {
            new ItemState(1, 21, true, true, 1, 1, ALL | ONE | KEEP | FAV, "", 1),
            new ItemState(2, 11, true, true, 1, 1, ALL | ONE | FAV, "", 1),
            new ItemState(3, 1, true, false, 1, 1, ALL | ONE | FAV, "", 1),
            new ItemState(4, 1, true, false, 1, 1, ALL | ONE, "", 1),
            new ItemState(5, 4, true, false, 1, 1, ALL | ONE | FAV, "", 1),
            new ItemState(6, 7, true, false, 1, 1, ALL | ONE, "", 1),
            new ItemState(7, 3, true, false, 1, 1, ALL | TAG, "", 1),
            new ItemState(8, 3, true, false, 1, 1, ALL | TAG, "", 1),
            new ItemState(9, 3, true, false, 1, 1, ALL | TAG, "", 1),
            new ItemState(10, 22, true, true, 2, 1, ALL, "", 1),
            new ItemState(11, 11, true, true, 2, 1, ALL, "", 1),
            new ItemState(12, 21, true, true, 3, 1, ALL, "", 1),
            new ItemState(13, 21, true, false, 1, 1, ALL, "", 1),
            new ItemState(14, 21, true, false, 1, 1, M | C | G, "", 1),
            new ItemState(15, 21, true, true, 4, 1, ALL, "", 1),
            new ItemState(16, 21, true, true, 1, 1, B | K | G, "", 1),
            new ItemState(17, 13, true, false, 1, 1, ALL | ONE, "", 1),
            new ItemState(18, 21, true, true, 4, 1, B | K, "", 1),
            new ItemState(19, 21, true, true, 4, 1, C | K, "", 1),
            new ItemState(20, 6, true, false, 1, 1, ALL | ONE, "", 1),
            new ItemState(21, 21, true, false, 1, 1, ALL | ONE, "", 1),
            new ItemState(22, 2, true, false, 1, 1, ALL | ONE | FAV, "", 1),
            new ItemState(23, 1, true, false, 1, 1, ALL | ONE, "", 1),
            new ItemState(24, 2, true, false, 1, 1, M | C | G, "", 1),
            new ItemState(25, 14, true, true, 20, 1, B | C, "", 1),
            new ItemState(26, 21, true, true, 2, 1, M, "", 1),
            new ItemState(27, 11, true, false, 1, 1, M | ONE, "", 1),
            new ItemState(28, 5, true, false, 2, 1, ALL, "", 1),
            new ItemState(29, 2, true, false, 1, 1, M | C | ONE, "", 1),
            new ItemState(99, 31, false, false, 1, 1, ALL | ONE | FAV, "", 1),
    };

    /** default field order */
    public static final String orderString = "2,1,10,15,11,4,12,13,16,14,19,18,26,17,6,7,8,9,21,22,3,23,24,25,29,27,28,5,20,99";

    /** default fields of the item list layout */
    public static final int[] sizes = new int[] { 10, 1, 4, 15, 2 };

    /** scanner autofocus delays in ms, by pref_autofocus_delay */
    public static final int[] thresholds = new int[] { 0, 500, 1000, 2000, 3000, 5000 };

    /**
     * No instances are made; everything here is static. orderString names each options id exactly
     * once (1 to 29 plus 99, 30 entries), and thresholds maps a preference index to milliseconds,
     * so index 3 gives 2000.
     */
    private ShelfConstants() {
    }
}
