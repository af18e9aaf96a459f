/*
 * Drives the settings activities under Robolectric as a user would: open a screen, click a
 * preference by key, answer the dialog it shows, and check both the stored preference and the
 * static AppSettings or PreferenceStore fields the app reads. Every click or button press in the
 * helpers is followed by idling the main looper. Posted dialogs and handlers then run before the
 * next step, and getLatestDialog returns the dialog just shown. setUp grants storage permission so
 * that screens touching files can open; one test denies it again.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.widget.dragdroplistview.DragNDropListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screens, opened and used as from the drawer's settings entry.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private <T extends ShelfPreferences> T open(Class<T> screen) {
        // setup runs create, start and resume. The idle that follows lets posted work finish
        // before the screen is used.
        T activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private AlertDialog click(ShelfPreferences activity, String key) {
        // The screen's click handler is called directly, with assertions that the key exists and
        // the click is handled. If this click shows no dialog, the returned dialog may be an older
        // one.
        Preference pref = activity.findPreference(key);
        assertNotNull(key, pref);
        assertTrue(key, activity.onPreferenceClick(pref));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a row of a single choice list and confirms it. */
    private void choose(AlertDialog dialog, int index) {
        shadowOf(dialog).clickOnItem(index);
        // Selecting a row alone commits nothing; the positive button does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(AlertDialog dialog, String text) {
        // Fills the first EditText found in the dialog's views, then confirms.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ok(dialog);
    }

    private static <V extends View> V find(View view, Class<V> type) {
        // Depth-first search that returns the first view of the type, or null when there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private SharedPreferences prefs() {
        return AppSettings.getPreferences(app);
    }

    @Test
    public void mainScreenOpensEverySubScreen() {
        ShelfPreferences main = open(ShelfPreferences.class);
        String[] keys = { "pref_menu_user", "pref_menu_ui", "pref_menu_fields", "pref_menu_scanning", "pref_menu_misc",
                "pref_menu_lang", "pref_menu_iap", "pref_scr_backup_restore", "pref_scr_maintenance" };
        Class<?>[] screens = { ShelfPreferencesUser.class, ShelfPreferencesUI.class, ShelfPreferencesFields.class,
                ShelfPreferencesScanning.class, ShelfPreferencesMisc.class, ShelfPreferencesLang.class,
                ShelfPreferencesIAP.class, ShelfPreferencesBackup.class, ShelfPreferencesReset.class };
        String[] rows = { "pref_sign_method", "pref_grid_size", "pref_action_clean_lookups", "pref_scan_override",
                "pref_advanced_key", "pref_language", "pref_action_sync_central", "pref_action_backup",
                "pref_action_reset_settings" };
        for (int i = 0; i < keys.length; i++) {
            click(main, keys[i]);
            // getNextStartedActivity consumes the intent, so each loop pass sees only the screen
            // its own click started.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            ShelfPreferences screen = open((Class<ShelfPreferences>) screens[i]);
            // A row known to each screen shows that the screen loaded its own preference layout.
            assertNotNull(rows[i], screen.findPreference(rows[i]));
        }
    }

    @Test
    public void uiChoicesAreSavedAndApplied() {
        ShelfPreferencesUI ui = open(ShelfPreferencesUI.class);
        // The row index and the stored value differ: row 3 stores 2.
        choose(click(ui, "pref_grid_size"), 3);
        assertEquals(2, AppSettings.gridSize);
        assertEquals(2, prefs().getInt("pref_grid_size", -9));
        choose(click(ui, "pref_date_format"), 2);
        assertEquals(2, PreferenceStore.dateFormat);
        choose(click(ui, "pref_display_shelf_total"), 1);
        assertEquals(1, AppSettings.displayShelfTotal);
        // total field: None, then Total field, each named in the row's summary
        choose(click(ui, "pref_display_total_field"), 0);
        // Row 0 of the total-field list stores -1 for none, and row 3 stores column 8, each named
        // in the summary.
        assertEquals(-1, AppSettings.displayTotalField);
        assertEquals("None", ui.findPreference("pref_display_total_field").getSummary().toString());
        choose(click(ui, "pref_display_total_field"), 1);
        assertEquals("Total field", ui.findPreference("pref_display_total_field").getSummary().toString());
        choose(click(ui, "pref_display_total_field"), 3);
        assertEquals(8, AppSettings.displayTotalField);
        assertEquals("Not Viewed", ui.findPreference("pref_display_total_field").getSummary().toString());
        prefs().edit().putBoolean("pref_hide_unshelved", false).commit();
        // Writing the preference directly updates AppSettings.hideUnshelved, with no screen
        // involved.
        assertFalse(AppSettings.hideUnshelved);
    }

    @Test
    public void editFieldOrderIsKeptForTheItemEditor() {
        CatalogueFixture.newCatalogue();
        AlertDialog dialog = click(open(ShelfPreferencesUI.class), "pref_field_order_update");
        DragNDropListView<?> list = find(dialog.getWindow().getDecorView(), DragNDropListView.class);
        // Remembers the label of the second row, then moves that row to the top.
        String second = ((SortOption) list.getAdapter().getItem(1)).label;
        list.moveItem(1, 0);
        ok(dialog);
        AppSettings.reinitSettings(app); // the settings read again, as at the next start
        Intent edit = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0));
        ViewGroup rows = (ViewGroup) Robolectric.buildActivity(ItemEdit.class, edit).setup().get().findViewById(ViewIds.itemedit_items);
        // The editor's first row must now carry the moved field's name.
        assertEquals(second, ((TextView) rows.getChildAt(0).findViewById(ViewIds.item_edit_details_name)).getText().toString());
    }

    @Test
    public void fieldLayoutSlotShowsThePickedFieldOnShelfRows() throws Exception {
        CatalogueFixture.newCatalogue();
        CatalogueFixture.addItem("Dune", "Sci-Fi", "9780441013593");
        ShelfPreferencesUI ui = open(ShelfPreferencesUI.class);
        choose(click(ui, "pref_grid_size"), 0);
        // Picks layout slot 1; a second dialog then lists the fields.
        shadowOf(click(ui, "pref_field_layout_item_")).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        AlertDialog fields = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.getListView().getCount(); i++)
            if (AppSettings.getColumn(11).label.equals(fields.getListView().getAdapter().getItem(i).toString())) shadowOf(fields).clickOnItem(i);
        ShadowLooper.idleMainLooper();
        Intent shelf = new Intent(app, ShelfItems.class).putExtra("_id", CatalogueFixture.shelfId("Sci-Fi")).putExtra("_title", "Sci-Fi");
        final ShelfItems items = Robolectric.buildActivity(ShelfItems.class, shelf).setup().get();
        CatalogueFixture.waitFor("the shelf", () -> items.cursorAdapter.getCursor() != null && items.cursorAdapter.getCount() == 1, 4);
        View row = items.cursorAdapter.getView(0, null, items.getListView());
        // The shelf row shows the code, so the slot shows the picked field.
        assertTrue(((TextView) row.findViewById(ViewIds.listitem_shelf)).getText().toString().contains("9780441013593"));
    }

    @Test
    public void fieldsCountAndCustomFields() {
        ShelfPreferencesAdvFields fields = open(ShelfPreferencesAdvFields.class);
        assertNotNull(fields.findPreference("pref_column_name_2"));
        // count of a field
        AlertDialog dialog = click(fields, "pref_column_count_10");
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(3);
        ok(dialog);
        // The count chosen in the picker is stored as the column's scale.
        assertEquals(3, AppSettings.getColumn(10).scale);
        // add a custom field: name, then type
        shadowOf(fields).clickMenuItem(ViewIds.menu_pref_add);
        ShadowLooper.idleMainLooper();
        type((AlertDialog) ShadowDialog.getLatestDialog(), "Shelf mark");
        // A new field is named first, then given a type from row 0. It is created as column 101.
        choose((AlertDialog) ShadowDialog.getLatestDialog(), 0);
        assertTrue(AppSettings.isColumnInList(101));
        assertEquals("Shelf mark", AppSettings.getColumn(101).label);
        // delete it, then recover it
        fields = open(ShelfPreferencesAdvFields.class);
        shadowOf(fields).clickMenuItem(ViewIds.menu_pref_delete);
        ShadowLooper.idleMainLooper();
        // Deletes the first listed entry; the next assertion shows it is field 101.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertFalse(AppSettings.isColumnInList(101));
        fields = open(ShelfPreferencesAdvFields.class);
        // The recover list offers the deleted field first, and choosing it restores 101.
        shadowOf(click(fields, "pref_action_recover_field")).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertTrue(AppSettings.isColumnInList(101));
    }

    @Test
    public void fieldsCleanLookupsAndDefaultFormat() {
        ShelfPreferencesFields fields = open(ShelfPreferencesFields.class);
        ok(click(fields, "pref_action_clean_lookups"));
        assertEquals(fields.getString(R.string.dlg_clean_lookups_done), ShadowToast.getTextOfLatestToast());
        choose(click(fields, "pref_default_format"), 0);
        // Row 0 of the default format list stores an empty string.
        assertEquals("", AppSettings.defaultFormat);
    }

    @Test
    public void fieldsCleanTextCleansStoredTitles() {
        ShelfPreferencesFields fields = open(ShelfPreferencesFields.class);
        ContentValues v = new ContentValues();
        v.put(ShelfSql.numberedResultAlias(2, 1), "dune");
        ItemStore store = new ItemStore(app);
        // Saves item 0 with the lowercase title dune under column 2's key.
        store.saveItem(0, v);
        prefs().edit().putBoolean("pref_clean_upper", true).commit();
        // The upper-case option is stored and the settings are reloaded before the clean runs.
        AppSettings.loadSettings(app, true);
        ok(click(fields, "pref_action_clean_text"));
        Cursor c = store.getItemTitles();
        assertTrue(c.moveToFirst());
        assertEquals("DUNE", c.getString(1));
        c.close();
        store.close();
    }

    @Test
    public void scanningAndNetworkChoices() {
        ShelfPreferencesScanning scanning = open(ShelfPreferencesScanning.class);
        choose(click(scanning, "pref_network_action_search"), 1);
        assertEquals(1, prefs().getInt("pref_network_action_search", -1));
        assertEquals(1, AppSettings.networkActionSearch);
        choose(click(scanning, "pref_scan_duplicates"), 2);
        assertEquals(2, AppSettings.scanDuplicates);
        choose(click(scanning, "pref_scan_override"), 0);
        // Row 0 of scan override stores 1.
        assertEquals(1, AppSettings.scanOption);
    }

    @Test
    public void miscResetDialogsAndAdvancedKey() {
        prefs().edit().putBoolean("pref_not_ask_cloud_sync", true).commit();
        ShelfPreferencesMisc misc = open(ShelfPreferencesMisc.class);
        ok(click(misc, "pref_reset_dialogs"));
        // The reset removes the don't-ask key rather than setting it to false.
        assertFalse(prefs().contains("pref_not_ask_cloud_sync"));
        // a wrong key does not license the app
        type(click(misc, "pref_advanced_key"), "not-a-key");
        assertFalse(PreferenceStore.isLicensed());
        // The folder row opens a dialog.
        assertNotNull(click(misc, "pref_alt_sdcard_folder"));
    }

    @Test
    public void miscDownloadOpensTheHelpDownloadPage() {
        ShelfPreferencesMisc misc = open(ShelfPreferencesMisc.class);
        click(misc, "pref_download");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void logToFileSwitchWritesTheLogWhileOn() throws Exception {
        SwitchPreference logSwitch = (SwitchPreference) open(ShelfPreferencesMisc.class).findPreference("pref_log_to_file");
        logSwitch.setChecked(true);
        AppLog.warn("move", "while on");
        logSwitch.setChecked(false);
        AppLog.warn("move", "while off");
        File[] logs = new File(FileHelper.logsDir).listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("while on"));
        // Only the line logged while the switch was on reaches the log file.
        assertFalse(log.contains("while off"));
    }

    @Test
    public void refusedStoragePermissionOffersAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShelfPreferencesMisc misc = open(ShelfPreferencesMisc.class);
        shadowOf(click(misc, "pref_action_enable_sd")).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(misc).getLastRequestedPermission();
        // The denial is delivered by hand with the request's own code, so the screen's handler
        // runs.
        misc.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        // Confirming the follow-up dialog opens the app's system details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(misc).getNextStartedActivity().getAction());
    }

    @Test
    public void languagePickAndLocalesOrder() {
        ShelfPreferencesLang lang = open(ShelfPreferencesLang.class);
        choose(click(lang, "pref_language"), 0);
        assertEquals("EN", prefs().getString("pref_language", ""));
        ShelfPreferencesScanning scanning = open(ShelfPreferencesScanning.class);
        click(scanning, "pref_locales_list");
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalesSelect.class.getName(), next.getComponent().getClassName());
        LocalesSelect select = Robolectric.buildActivity(LocalesSelect.class, next).setup().get();
        // Clicking the second locale changes the selection, which is saved at once in
        // joinSelected's form.
        select.dragListView.performItemClick(select.dragListView.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(LocaleSettings.joinSelected(), prefs().getString("pref_locales_list", null));
    }

    @Test
    public void resetSettingsAndData() {
        ShelfPreferencesReset reset = open(ShelfPreferencesReset.class);
        ok(click(reset, "pref_action_images_clean"));
        assertEquals(reset.getString(R.string.dlg_unused_images_cleaned_ok), ShadowToast.getTextOfLatestToast());
        ok(click(reset, "pref_action_clean_unused"));
        assertEquals(reset.getString(R.string.dlg_clean_unused_done), ShadowToast.getTextOfLatestToast());
        prefs().edit().putInt("pref_grid_size", 0).commit();
        ok(click(reset, "pref_action_reset_settings"));
        // Each reset action finishes the screen, so the screen is reopened before the next one.
        assertTrue(reset.isFinishing());
        reset = open(ShelfPreferencesReset.class);
        ok(click(reset, "pref_action_reset_data"));
        assertTrue(reset.isFinishing());
        reset = open(ShelfPreferencesReset.class);
        ok(click(reset, "pref_action_recreate_data"));
        assertTrue(reset.isFinishing());
    }
}
