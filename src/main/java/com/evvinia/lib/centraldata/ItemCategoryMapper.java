/*
 * Maps a title to a category code by case-insensitive substring tests, returning the first match
 * in order.
 */
package com.evvinia.lib.centraldata;

public class ItemCategoryMapper {
    // maps an app title to its category code, 0 when nothing matches
    public static int categoryForTitle(String title) {

        title = title.toUpperCase(java.util.Locale.ROOT);

        // This test comes before "GAME", so a GAMESTATUS title gets 11 rather than 5. Likewise
        // "Comic Book" gets 1, since BOOK is tested before COMIC.
        if (title.contains("GAMESTATUS")) return 11;

        if (title.contains("TICKETS")) return 6;
        if (title.contains("BOOK")) return 1;
        if (title.contains("COMIC")) return 4;
        if (title.contains("GAME")) return 5;
        if (title.contains("DVD")) return 2;
        if (title.contains("CD")) return 3;

        if (title.contains("DRAGONRUN")) return 7;
        if (title.contains("DRAGONFLY")) return 7;

        if (title.contains("SCANNERLINK")) return 8;
        if (title.contains("CALCULATOR")) return 9;

        if (title.contains("CASTLESIEGE")) return 10;
        return 0;
    }


}
