/*
 * Bundles the options of one online lookup as public fields that callers set directly or through
 * the two constructors. Fields not passed to a constructor keep their defaults: empty strings,
 * false, null, and defaultIds pointing at PreferenceStore.linkedShelfTypes.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * One online lookup request for BookInfoLookup, GenericParser and UpdateQueue.
 */
public class SearchCriteria {
    /** item code, lowercased by the lookup */
    public String name = "";
    /** title to search for */
    public String path = "";
    /** page to download directly */
    public String label = "";
    /** code only (ISBN) lookup */
    public boolean hidden = false;
    /** list lookup of the main fields */
    public boolean primary = false;
    /** image lookup */
    public boolean exact = false;
    /** with exact: no extra images */
    public boolean expanded = false;
    /** shown to the user: takes a new lookup number, so older ones stop */
    public boolean visible = false;
    /** XML sources may match case-insensitively and use the cache first */
    public boolean ready = false;
    /** publish progress after each source */
    public boolean inverted = false;
    public ActionRequest matcher = null;
    public ActivityCallback sortOrder = null;
    /** source forced for the lookup */
    public LinkEntry handler = null;
    /** source code to prefer */
    public String prefix = "";
    /** fields the caller already has */
    public List<Integer> ids = null;
    /** shelf types of the sources to use */
    public ArrayList<Integer> defaultIds = PreferenceStore.linkedShelfTypes;
    /** locales of the sources to use */
    public String description = "";
    /** search text for a source's search page */
    public String error = "";

    /**
     * Leaves every field at its default, for callers that fill fields one by one.
     */
    public SearchCriteria() {
    }

    public SearchCriteria(String name, String path, boolean hidden, boolean primary, boolean exact, ActionRequest matcher, boolean visible, List<Integer> ids, boolean expanded) {
        this.name = name;
        this.path = path;
        this.hidden = hidden;
        this.primary = primary;
        this.exact = exact;
        this.matcher = matcher;
        this.visible = visible;
        this.ids = ids;
        this.expanded = expanded;
    }

    public SearchCriteria(String name, String path, boolean hidden, ActionRequest matcher, boolean visible, List<Integer> ids, boolean expanded) {
        // Passes primary and exact as false, so the request is neither a list lookup nor an image
        // lookup.
        this(name, path, hidden, false, false, matcher, visible, ids, expanded);
    }
}
