/*
 * Copies every layout resource id from R.layout into a constant of the same name, so other classes
 * reference layouts through LayoutIds rather than R directly. Each value is read from R when the
 * class is initialised, and the class has no other state and no methods. A new layout needs a line
 * here with exactly its R.layout name before any caller can refer to it this way.
 */
package com.evvinia.lib.shelfapps;

/**
 * The app's layout ids, each copied from R.layout under the same name. Keep the entries sorted by name.
 */
public final class LayoutIds {
    /**
     * Each line has the form name=R.layout.name. A name that matches no R.layout field fails to
     * compile, so renaming a layout file means renaming its line too.
     */
    public static final int action_button_single=R.layout.action_button_single;
    public static final int app_home=R.layout.app_home;
    public static final int app_password=R.layout.app_password;
    public static final int export_assign=R.layout.export_assign;
    public static final int image_select=R.layout.image_select;
    public static final int image_select_grid=R.layout.image_select_grid;
    public static final int item_edit=R.layout.item_edit;
    public static final int item_edit_field=R.layout.item_edit_field;
    public static final int item_edit_value=R.layout.item_edit_value;
    public static final int import_assign=R.layout.import_assign;
    public static final int import_assign_item=R.layout.import_assign_item;
    public static final int item_listitem_grid=R.layout.item_listitem_grid;
    public static final int item_listitem_list=R.layout.item_listitem_list;
    public static final int list_dragable=R.layout.list_dragable;
    public static final int list_items=R.layout.list_items;
    public static final int list_search=R.layout.list_search;
    public static final int list_shelves=R.layout.list_shelves;
    public static final int list_values=R.layout.list_values;
    public static final int listlookup_item=R.layout.listlookup_item;
    public static final int move_images=R.layout.move_images;
    public static final int pref_iap=R.layout.pref_iap;
    public static final int saf_hint_backups=R.layout.saf_hint_backups;
    public static final int saf_hint_internal=R.layout.saf_hint_internal;
    public static final int saf_hint_sd=R.layout.saf_hint_sd;
    public static final int select_dialog_singlechoice=R.layout.select_dialog_singlechoice;
    public static final int share_main=R.layout.share_main;
    public static final int connect_cloud=R.layout.connect_cloud;
    public static final int connect_devices=R.layout.connect_devices;
    public static final int shelf_listitem=R.layout.shelf_listitem;
    public static final int simple_action_item=R.layout.simple_action_item;
    public static final int simple_dragable_item=R.layout.simple_dragable_item;
    public static final int sort_dragable_item=R.layout.sort_dragable_item;
    public static final int sync_media_files=R.layout.sync_media_files;
    public static final int value_listitem=R.layout.value_listitem;
}
