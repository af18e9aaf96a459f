package com.evvinia.lib.shelfapps;

/**
 * Item grid choices by grid size setting: thumbnail width and height in dp, title text size in sp.
 */
public final class GridSizes {
    public static final int[][] sizes = new int[][] {
            { 50, 65, 10 },
            { 60, 80, 10 },
            { 75, 95, 11 },
            { 100, 130, 12 },
            { 130, 170, 14 },
    };

    private GridSizes() {
    }
}
