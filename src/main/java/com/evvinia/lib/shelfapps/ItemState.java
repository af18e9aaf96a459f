/*
 * Describes one field: its id in power, its kind, counts, flag bits and label, with mode derived
 * from kind by updateMode. Both constructors end in updateMode. The copy constructor goes through
 * the main one, so mode is recomputed rather than copied, and then it copies stage and extra. Code
 * that changes kind afterwards must call updateMode, since hasTextValue reads mode.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;

/**
 * One field (column) definition. AppSettings.columnMap keeps one shared instance per field id;
 * the built-in defaults are ShelfConstants.options.
 * kind: 0 hidden, 1 date, 2 number, 3 yes/no tag, 4 image link, 5 web link, 6 colour, 7 decimal,
 * 11 text, 13 long text, 14 text with a number, 21 lookup, 22 lookup with a number, 31 marker.
 */
public class ItemState {

    /** flags: one value only, so the field has no count setting */
    public static final int FLAG_SINGLE = 0x08;
    /** flags: yes/no tag with icons; set exactly when kind is 3 */
    public static final int FLAG_TAG = 0x40;
    /** flags: values are kept, the field offers no clear action */
    public static final int FLAG_KEEP = 0x20;
    /** flags: built-in name, always reset to the localized name */
    public static final int FLAG_FAVORITE = 0x80;
    /** flags: bit (FLAG_SHELF_TYPE << shelf type) marks a built-in field used by that shelf type */
    public static final int FLAG_SHELF_TYPE = 0x100;

    /**
     * Field id. getPower negates it, so field 5 keeps its number under id -5; with power 0 both
     * ids are 0.
     */
    public int power;
    public int kind;
    /** where the value is stored: 1 lookup id, 2 number, 0 text (see updateMode) */
    public int mode;
    public boolean enabled;
    /**
     * Filled from the constructor's searchable argument.
     */
    public boolean selected;
    /** highest value index */
    public int scale;
    /** values always shown */
    public int level;
    public int flags;
    public String label;
    /** definition version */
    public int tag;
    /** icon (drawable id or emoji code point) for yes and for no */
    public int stage;
    public int extra;

    public ItemState(ItemState copy) {
        this(copy.power, copy.kind, copy.enabled, copy.selected, copy.scale, copy.level, copy.flags, copy.label, copy.tag);
        stage = copy.stage;
        extra = copy.extra;
    }

    public ItemState(int power, int kind, boolean enabled, boolean searchable, int scale, int level, int flags, String label, int tag) {
        this.power = power;
        this.kind = kind;
        this.enabled = enabled;
        this.selected = searchable;
        this.scale = scale;
        this.level = level;
        this.flags = flags;
        this.label = label;
        this.tag = tag;
        updateMode();
    }

    /**
     * Shifts the type bit: shelf type 2 tests 0x100 << 2 = 0x400. Types 0 to 23 land inside the
     * int, while types 24 to 31 shift the bit out and always test false.
     */
    public boolean isFlagSet(int shelfType) {
        return (flags & (FLAG_SHELF_TYPE << shelfType)) != 0;
    }

    /**
     * Returns true at the first type whose bit is set. An empty list gives false, and a null list
     * or null element throws.
     */
    public boolean isFlagSet(ArrayList<Integer> shelfTypes) {
        for (int type : shelfTypes) {
            if (isFlagSet(type)) return true;
        }
        return false;
    }

    public boolean isFavorite() {
        return (flags & FLAG_FAVORITE) != 0;
    }

    public boolean isHidden() {
        return (flags & FLAG_SINGLE) != 0;
    }

    public boolean isArchived() {
        return (flags & FLAG_KEEP) != 0;
    }

    public boolean isLocked() {
        return (flags & FLAG_TAG) != 0;
    }

    /**
     * Kinds 21 and 22 give mode 1, kinds 2, 3 and 7 give mode 2, and all others give 0; for
     * example, kind 14 (text with a number) stores text, mode 0.
     */
    public void updateMode() {
        if (kind == 21 || kind == 22) mode = 1;
        else if (kind == 2 || kind == 3 || kind == 7) mode = 2;
        else mode = 0;
    }

    /** a value read as text: stored text or a lookup's text */
    public boolean hasTextValue() {
        // Kind 3 (mode 2) gives false and kind 21 gives true. This reads the stored mode, so the
        // answer is stale if kind changed without updateMode.
        return kind != 0 && mode != 2;
    }

    /** the field keeps a number beside its text, under the id getPower() */
    public boolean hasNumericValue() {
        return kind == 14 || kind == 22;
    }

    /** id of the number that goes with the field: the negative field id */
    public int getPower() {
        return -power;
    }
}
