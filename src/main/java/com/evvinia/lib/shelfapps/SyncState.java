/*
 * Holds the pairing of one local and remote item during a sync, the chosen state and action codes,
 * and text for logs.
 */
package com.evvinia.lib.shelfapps;

/**
 * A local item and its remote match, how they differ and what the sync does about it.
 * state/imageState: 1 skip, 2 remote only, 3 local only, 4 same, 5 local newer, 6 remote newer.
 * action/imageAction: 10 none, 11 remote to local, 12 local to remote, 13 delete local,
 * 14 delete remote.
 */
public class SyncState {
    public ItemReference local = null;
    public ItemReference remote = null;
    /**
     * 0 is none of the listed state codes, so it marks a pair not yet compared; both actions start
     * at 10, none.
     */
    public int state = 0;
    public int imageState = 0;
    public int action = 10;
    public int imageAction = 10;
    /** image value (field 5) of the data that was applied */
    public String imageRef = null;

    public String describe() {
        return "state " + state + "/" + imageState + " local [" + local + "] remote [" + remote + "]";
    }

    public String describeActions() {
        return "action " + action + "/" + imageAction + " " + locationName();
    }

    /** the item's title, or its id when no title is known */
    public String locationName() {
        ItemReference item = (local != null) ? local : remote;
        if (item == null) return "";
        // The local side is used when both exist; a titleless item with id 42 gives "#42".
        return (item.title == null || item.title.isEmpty()) ? "#" + item.id : item.title;
    }
}
