/*
 * Robolectric tests that start the app from its launcher activity and drive start-up, the home
 * screen, drawer, password, consent, help, image moves, backup and restore, and export and import
 * as a user would. setUp clears the start-up statics and storage paths before each test, and tests
 * call it again to stand for a new process. follow() walks from screen to screen through each
 * activity the shown one starts and grants the permission request on the way; launch() feeds it
 * the launcher intent. Tests then check views, started intents, dialogs and the item count read
 * through ItemRepository.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.drawer.ThemeManager;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.FileHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Start-up, home screen, drawer, password, consent and help, each driven from the launcher
 * activity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * The Robolectric application, set in setUp. It is the context for preferences and fixtures,
     * and its shadow queues started intents and holds the granted permissions.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // CAMERA is left to the system's dialog at start, answered in follow()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // the start-up keeps its progress in statics, which outlive one test
        setStatic(ShelfAppStart.class, "startStep", 0);
        // These fields are private, so setStatic writes them by reflection; loadAttempted below is
        // reachable and is set directly.
        setStatic(ShelfAppStart.class, "finalSyncStarted", false);
        setStatic(ShelfAppStart.class, "databaseInitDone", false);
        setStatic(ShelfAppStart.class, "currentDialog", null);
        setStatic(AppSettings.class, "initDone", false);
        setStatic(AppSettings.class, "settingsLoaded", false);
        ShelfAppHome.loadAttempted = false;
        // Cleared like the other statics so a database instance from an earlier test is not
        // carried over.
        setStatic(ShelfDatabase.class, "mainInstance", null);
        // so are the file paths: an earlier test's folders may hold a backup, which start-up offers
        FileHelper.storageMode = 4;
        // One chained assignment resets all three path fields before initialize(app) runs.
        FileHelper.customRoot = FileHelper.folderName = FileHelper.backupOverride = "";
        FileHelper.initialize(app);
        // The authority is the lowercased package name plus ".provider", so resolver calls to it
        // reach a fresh provider in each test.
        Robolectric.setupContentProvider(ShelfContentProvider.class, app.getPackageName().toLowerCase() + ".provider");
        // Runs after initDone and settingsLoaded are reset, so settings are read again for this
        // test.
        AppSettings.reinitSettings(app);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones, and
     * throws NoSuchFieldException if the name is absent. setAccessible lets private fields be
     * written, and the null receiver works because the fields are static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Stores consent both in preferences and in ConsentInformation. Tests that call this get past
     * start-up without the consent dialog that consentIsAskedOnceAndSaved waits for.
     */
    private void consentGiven() {
        ShelfPreferences.saveGdprConsent(app, true, "2024-01-01");
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    /**
     * Starts each screen the shown one starts, until none follows; allows the system's permission
     * request as a user would. While the start screen works in the background (no dialog open) it
     * waits up to 30 s.
     */
    private Activity follow(Activity screen) throws Exception {
        // Deadline for waiting on the start screen's background work; past it, quiet passes count
        // again.
        long end = System.currentTimeMillis() + 30000;
        // The loop ends after 10 passes in a row with nothing started, at least 500 ms given the
        // 50 ms sleep. Each new screen or answered permission request sets quiet back to 0.
        for (int quiet = 0; quiet < 10; quiet++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                Dialog open = ShadowDialog.getLatestDialog();
                // A start screen with no dialog showing is taken as still busy, so quiet is held
                // at 0 until the deadline. Once a dialog shows, the loop winds down and returns so
                // the test can answer it.
                boolean busy = screen instanceof ShelfAppStart && (open == null || !open.isShowing());
                if (busy && System.currentTimeMillis() < end) quiet = 0;
                Thread.sleep(50);
                continue;
            }
            // A started intent with no component is taken to be the system's permission request.
            if (next.getComponent() == null) {
                ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                // Grants in the shadow first, so checkSelfPermission agrees with the result
                // delivered next.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested
                // permission is reported allowed.
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                quiet = 0;
                continue;
            }
            // asSubclass throws ClassCastException if the named class is not an Activity. The
            // screen is built with the started intent so its extras arrive, and setup() takes it
            // through create, start and resume. The previous screen is not destroyed.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            quiet = 0;
        }
        // The last screen reached, which is the start screen itself if nothing was started.
        return screen;
    }

    private Activity launch() throws Exception {
        // The same action and category the home launcher sends.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(Robolectric.buildActivity(ShelfAppStart.class, launcher).setup().get());
    }

    private String text(Activity a, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the layout.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private MenuItem drawerItem(ShelfAppHome home, int id) {
        // Returns null if the drawer's menu has no item with that id.
        return ((NavigationView) home.findViewById(ViewIds.main_drawer)).getMenu().findItem(id);
    }

    @Test
    public void launcherReachesHomeWithFavouriteAndQuickLists() throws Exception {
        consentGiven();
        long dune = addItem("Dune", "Sci-Fi", null);
        addItem("Emma", "Classics", null);
        // neither is viewed, Dune is owned: "viewed not owned" lists owned items only
        ShelfUiHelper.updateItemValue(app, dune, 2, 7, "1", "Dune", false);
        long shelfId = CatalogueFixture.shelfId("Sci-Fi");
        // Favourite slots 0 and 1 are both pointed at the Sci-Fi shelf.
        AppSettings.setFavourite(app, 0, 2, shelfId, "Sci-Fi", 0, false, "");
        AppSettings.setFavourite(app, 1, 2, shelfId, "Sci-Fi", 0, false, "");
        // a quick list of the "Not Viewed" filter, set from the filter screen
        Intent notViewed = new Intent(app, ShelfItemFilter.class).putExtra("search_type", "-8");
        // Choosing the menu item stores that filter as quick list 3.
        Robolectric.buildActivity(ShelfItemFilter.class, notViewed).setup().get()
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_home_quicklist_3_set));

        Activity screen = launch();

        assertTrue(screen instanceof ShelfAppHome);
        // the camera was asked for on the way and allowed
        assertEquals(android.content.pm.PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.CAMERA));
        // Worked numbers: Sci-Fi holds only Dune, so its count is 1, and the two items went to two
        // shelves, Sci-Fi and Classics, so the shelf count is 2.
        assertEquals("Sci-Fi", text(screen, ViewIds.app_favourite_text));
        assertEquals("1", text(screen, ViewIds.app_favourite_count));
        assertEquals("2", text(screen, ViewIds.app_shelf_count));
        GridView list = (GridView) screen.findViewById(ViewIds.app_quicklist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(app.getString(StringResourceIds.txt_quicklist_not_set), text(screen, ViewIds.app_quicklist_2_text));
        assertEquals("Not Viewed", text(screen, ViewIds.app_quicklist_3_filter));
        assertEquals(1, ((GridView) screen.findViewById(ViewIds.app_quicklist_3)).getAdapter().getCount());
        assertEquals("1", text(screen, ViewIds.app_quicklist_3_count));
    }

    @Test
    public void passwordScreenOpensFirstAndRefusesAWrongPassword() throws Exception {
        consentGiven();
        // commit() writes synchronously, so the password is stored before the start screen reads
        // settings.
        AppSettings.getPreferences(app).edit().putString("pref_password", "secret").commit();
        // Reset again after reinitSettings in setUp, so the settings are read anew with the
        // password in them.
        setStatic(AppSettings.class, "initDone", false);
        ActivityController<ShelfAppStart> start = Robolectric.buildActivity(ShelfAppStart.class).setup();
        // The first intent queued by the start screen must be the password screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppPassword.class.getName(), next.getComponent().getClassName());

        AppPassword password = Robolectric.buildActivity(AppPassword.class, next).setup().get();
        ((EditText) password.findViewById(ViewIds.enter_password)).setText("wrong");
        // The click handler is called with a null view.
        password.checkpassword_clicked(null);
        // A wrong password leaves the screen open and shows the error toast.
        assertFalse(password.isFinishing());
        assertEquals(app.getString(StringResourceIds.error_password), ShadowToast.getTextOfLatestToast());

        ((EditText) password.findViewById(ViewIds.enter_password)).setText("secret");
        password.checkpassword_clicked(null);
        // The right password finishes the screen with RESULT_OK.
        assertTrue(password.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(password).getResultCode());

        // Hands that result back to the start screen as the system would, and only then can
        // follow() reach home.
        shadowOf(start.get()).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(follow(start.get()) instanceof ShelfAppHome);

        // the start screen is done; a later launch in the same process asks again
        start.pause().stop().destroy();
        // The statics are not reset here, yet the new start screen still asks for the password
        // first.
        Robolectric.buildActivity(ShelfAppStart.class).setup();
        assertEquals(AppPassword.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentIsAskedOnceAndSaved() throws Exception {
        // No consentGiven() here, so start-up has no consent yet.
        ActivityController<ShelfAppStart> start = Robolectric.buildActivity(ShelfAppStart.class).setup();
        // follow() returns once the consent dialog shows, since the start screen then counts as
        // not busy.
        follow(start.get());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Refusing sets NON_PERSONALIZED and stores a consent date.
        dialog.findViewById(ViewIds.btn_gdpr_no).performClick();

        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertFalse(AppSettings.getPreferences(app).getString("pref_gdpr_consent_date", "").isEmpty());
        assertTrue(follow(start.get()) instanceof ShelfAppHome);

        // a second start goes straight on
        setUp();
        // Clears the latest dialog so the assertNull below can only see a dialog from the second
        // launch.
        ShadowDialog.reset();
        assertTrue(launch() instanceof ShelfAppHome);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void drawerOpensEachScreenAndBackReturnsHome() throws Exception {
        consentGiven();
        ShelfAppHome home = (ShelfAppHome) launch();
        // Paired by index with the screens array: each drawer item must start the class at the
        // same place.
        int[] items = {ViewIds.menu_drawer_shelf_list, ViewIds.menu_drawer_search, ViewIds.menu_drawer_connect, ViewIds.menu_settings};
        Class<?>[] screens = {ShelfList.class, ShelfItemSearch.class, ShelfShare.class, ShelfPreferences.class};
        for (int i = 0; i < items.length; i++) {
            home.onNavigationItemSelected(drawerItem(home, items[i]));
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // intent from its own selection.
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // Help opens a dialog rather than a screen.
        home.onNavigationItemSelected(drawerItem(home, ViewIds.menu_help));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Back from a drawer screen goes home
        home.onNavigationItemSelected(drawerItem(home, ViewIds.menu_drawer_shelf_list));
        Intent next = shadowOf(app).getNextStartedActivity();
        // Builds the shelf list from the intent the drawer queued, so it has the same extras.
        ShelfList list = Robolectric.buildActivity(ShelfList.class, next).setup().get();
        assertBackGoesHome(list);
    }

    /** Back pressed on the shelf list starts home. */
    private void assertBackGoesHome(ShelfList list) {
        // Sends the full down and up pair that one press of Back produces.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ShelfAppHome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theChosenStartScreenOpensFromTheLauncher() throws Exception {
        consentGiven();
        ShelfPreferencesUI ui = Robolectric.buildActivity(ShelfPreferencesUI.class).setup().get();
        android.preference.ListPreference start = (android.preference.ListPreference) ui.findPreference("pref_autostart_screen");
        // only screens that can be opened: home, shelves, search
        assertEquals(java.util.Arrays.asList("0", "1", "3"), java.util.Arrays.asList(start.getEntryValues()));
        // Value 1 matches the shelves screen; launch() must then end on ShelfList or the cast
        // fails.
        start.setValue("1");
        ShelfList list = (ShelfList) launch();
        assertBackGoesHome(list);
    }

    @Test
    public void homeStaysWhenItIsCreatedAgainAfterTheStartScreenOpened() throws Exception {
        consentGiven();
        // Set directly; 3 is the search screen, as the entry values and the asserted
        // ShelfItemSearch show.
        AppSettings.autostartScreen = 3;
        ActivityController<ShelfAppHome> home =
                Robolectric.buildActivity(ShelfAppHome.class, new Intent(app, ShelfAppHome.class).putExtra("firstCall", "1")).setup();
        assertEquals(ShelfItemSearch.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a rotation
        home.recreate();
        // The recreated home does not open the start screen a second time.
        assertNull(shadowOf(app).getNextStartedActivity());
        // a theme change starts home again with its intent
        ThemeManager.restartActivity(home.get());
        // Home is built from the intent restartActivity queued, so it gets the same extras.
        Robolectric.buildActivity(ShelfAppHome.class, shadowOf(app).getNextStartedActivity()).setup();
        // Runs work posted to the main looper before checking that nothing else was started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Both items' images are where the app reads them. */
    private static void imagesShown(long... ids) {
        // Looks for <imageDir>/<id>.jpg; for id 5 that is 5.jpg. The failure message names the
        // missing path.
        for (long id : ids) assertTrue(FileHelper.imageDir + id, new java.io.File(FileHelper.imageDir, id + ".jpg").isFile());
    }

    /** two items, each with its image */
    private long[] itemsWithImages() throws Exception {
        // Neither item is put on a shelf.
        long[] ids = { addItem("Dune", null, null), addItem("Emma", null, null) };
        for (long id : ids) {
            new java.io.File(FileHelper.imageDir).mkdirs();
            // Only the file's presence is checked later, so any bytes will do.
            java.nio.file.Files.write(new java.io.File(FileHelper.imageDir, id + ".jpg").toPath(), "jpg".getBytes());
        }
        return ids;
    }

    /** a settings row that opens a list: the choice at index, confirmed */
    private static void choose(ShelfPreferences settings, String key, int index) {
        // Opens the list dialog, picks the item at index, then confirms with the positive button.
        settings.onPreferenceClick(settings.findPreference(key));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Settings, Images location: place 0 is the phone, 1 the SD card; waits for the move it starts */
    private void placeImages(ShelfPreferences settings, int place) throws Exception {
        // Then idles the looper so the move screen the choice starts is in the queue.
        choose(settings, "pref_images_location", place);
        ShadowLooper.idleMainLooper();
        // Built from that queued intent, so the move gets the extras the settings screen set.
        ActivityController<MoveImagesProgress> move = Robolectric.buildActivity(MoveImagesProgress.class, shadowOf(app).getNextStartedActivity()).setup();
        // the screen turns during the move, which goes on: no second move starts
        long running = FileMover.moveSequence;
        android.content.res.Configuration turned = new android.content.res.Configuration(app.getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        move.configurationChange(turned);
        assertEquals(running, FileMover.moveSequence);
        // Waits until the move screen finishes, with a limit of 20.
        CatalogueFixture.waitFor("the move", move.get()::isFinishing, 20);
    }

    /** a new process started from the launcher; waits for the move the start check makes */
    private void restart() throws Exception {
        // Re-running setUp clears the statics, as a new process would.
        setUp();
        Activity screen = launch();
        // The start check may open the move screen; if so, waits for it to finish.
        if (screen instanceof MoveImagesProgress) CatalogueFixture.waitFor("the move at start", screen::isFinishing, 20);
    }

    @Test
    public void theImagesOfANewInstallStayShownWhenMovedAndAcrossStarts() throws Exception {
        consentGiven();
        launch();
        long[] items = itemsWithImages();
        ShelfPreferencesReset settings = Robolectric.buildActivity(ShelfPreferencesReset.class).setup().get();
        // on the phone, on the SD card, and back
        for (int place : new int[] { 0, 1, 0 }) {
            placeImages(settings, place);
            // After each move both images must still be found where the app reads them.
            imagesShown(items);
        }
        // a device sync folder left in the cache moves with them
        java.io.File cached = new java.io.File(FileHelper.getCacheDir(), "sync/phone2/remotebackup_main.db");
        // Parent folders are made first, or createNewFile throws.
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        // the start check moves them on to the app folder
        for (int start = 0; start < 3; start++) {
            restart();
            imagesShown(items);
        }
        // After the restarts the start check has settled on mode 4.
        assertEquals(4, FileHelper.storageMode);
        // The sync file kept its path relative to the sync folder, now under syncDir.
        assertTrue(new java.io.File(FileHelper.syncDir, "phone2/remotebackup_main.db").isFile());
    }

    @Test
    public void backupsMadeOnThePhoneAreRestoredAfterTheStartsMove() throws Exception {
        consentGiven();
        launch();
        itemsWithImages();
        placeImages(Robolectric.buildActivity(ShelfPreferencesReset.class).setup().get(), 0);
        // Backup all, then a settings change
        ShelfPreferencesBackup backup = Robolectric.buildActivity(ShelfPreferencesBackup.class).setup().get();
        backup.onPreferenceClick(backup.findPreference("pref_action_backup"));
        // Waits until main.db exists in the backup folder and the progress dialog has closed.
        CatalogueFixture.waitFor("the backup", () -> new java.io.File(FileHelper.getBackupDir(), "main.db").isFile() && !ShadowDialog.getLatestDialog().isShowing(), 10);
        // Changes a setting after the backup, so that backup is not the newest one listed.
        choose(backup, "pref_backup_keep_history", 3);
        for (int start = 0; start < 3; start++) restart();
        assertEquals(4, FileHelper.storageMode);
        // Empties the items table so a successful restore can be seen in the count.
        new ShelfDatabase(app).getWritableDb().delete("items", null, null);
        backup = Robolectric.buildActivity(ShelfPreferencesBackup.class).setup().get();
        // listed: the backup made on the phone, after the one the move made before it started
        choose(backup, "pref_action_restore", 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both items must be back and the progress dialog closed.
        CatalogueFixture.waitFor("the restore", () -> countItems() == 2 && !ShadowDialog.getLatestDialog().isShowing(), 10);
    }

    @Test
    public void filesExportedOnThePhoneAreImportedAfterTheStartsMove() throws Exception {
        consentGiven();
        launch();
        addItem("Dune", "Novels", null);
        addItem("Emma", "Novels", null);
        placeImages(Robolectric.buildActivity(ShelfPreferencesReset.class).setup().get(), 0);
        // the shelf's menu, Export to a file under the offered name
        Intent open = new Intent(app, ShelfItems.class).putExtra("_id", CatalogueFixture.shelfId("Novels")).putExtra("_title", "Novels");
        ShelfItems shelf = Robolectric.buildActivity(ShelfItems.class, open).setup().get();
        shelf.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_export_import));
        // follow() returns the export screen the menu choice started.
        ExportAssign export = (ExportAssign) follow(shelf);
        // Accepts the offered file name, then confirms it.
        export.findViewById(ViewIds.export_assign_filename_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the export has set a result message.
        CatalogueFixture.waitFor("the export", () -> export.request.resultMessage != null, 10);
        for (int start = 0; start < 3; start++) restart();
        // Empties the items table so the import can be seen in the count.
        new ShelfDatabase(app).getWritableDb().delete("items", null, null);
        // the shelf list's menu, Import, a file exported: the first one listed
        ShelfList list = Robolectric.buildActivity(ShelfList.class).setup().get();
        list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_export_import));
        // In the dialog the menu opens, item 1 is the import choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ImportAssign importer = (ImportAssign) follow(list);
        // Two picks of the first listed entry, with the looper idled after each so the next list
        // appears.
        for (int pick = 0; pick < 2; pick++) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            ShadowLooper.idleMainLooper();
        }
        CatalogueFixture.waitFor("the exported file", () -> importer.state != null && importer.state.lastIndex == 2, 10);
        // Starts the import from the options menu.
        importer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_import_assign_options));
        CatalogueFixture.waitFor("the import", importer::isFinishing, 10);
        // Both exported items are back.
        assertEquals(2, countItems());
    }

    @Test
    public void helpChoicesOpenPagesDialogsAndEmail() throws Exception {
        consentGiven();
        ShelfAppHome home = (ShelfAppHome) launch();
        // Seven help choices, each from a freshly built help list.
        for (int choice = 0; choice < 7; choice++) {
            // Reset so that "latest dialog" refers only to what this choice opened.
            ShadowDialog.reset();
            AlertDialog list = ShelfUiHelper.createHelpDialog(home, home.callbackHandler);
            shadowOf(list).clickOnItem(choice);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Choices 0 and 1 open another dialog, 5 sends mail under any of three actions, and
            // the rest open a page with ACTION_VIEW.
            if (choice <= 1) {
                assertTrue(ShadowDialog.getLatestDialog() != list && ShadowDialog.getLatestDialog().isShowing());
            } else if (choice == 5) {
                assertNotNull(next);
                assertTrue(next.getAction().equals(Intent.ACTION_SENDTO) || next.getAction().equals(Intent.ACTION_CHOOSER) || next.getAction().equals(Intent.ACTION_SEND));
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
            }
        }
    }

    @Test
    public void pinnedShelfShowsOnHomeAndCanBeClearedRefreshedAndViewed() throws Exception {
        consentGiven();
        addItem("Dune", "Sci-Fi", null);
        long shelfId = CatalogueFixture.shelfId("Sci-Fi");
        Intent open = new Intent(app, ShelfItems.class).putExtra("_id", shelfId).putExtra("_title", "Sci-Fi");
        ShelfItems shelf = Robolectric.buildActivity(ShelfItems.class, open).setup().get();
        // Pins this shelf to quick list 2 from the shelf's own menu.
        shelf.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(ViewIds.menu_home_quicklist_2_set));

        ShelfAppHome home = (ShelfAppHome) launch();
        assertEquals("Sci-Fi", text(home, ViewIds.app_quicklist_2_text));
        // The pinned list shows the shelf's single item.
        assertEquals(1, ((GridView) home.findViewById(ViewIds.app_quicklist_2)).getAdapter().getCount());

        // refresh picks up a new item, view opens the shelf, clear empties the slot
        addItem("Solaris", "Sci-Fi", null);
        TextView title = (TextView) home.findViewById(ViewIds.app_quicklist_2_text);
        // A real context menu, filled by the home screen for the quick list 2 title as a long
        // press would.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(home);
        home.onCreateContextMenu(menu, title, null);
        home.onContextItemSelected(menu.findItem(ViewIds.menu_home_refresh));
        // Refresh reads the shelf again: Dune and Solaris give 2.
        assertEquals(2, ((GridView) home.findViewById(ViewIds.app_quicklist_2)).getAdapter().getCount());
        home.onContextItemSelected(menu.findItem(ViewIds.menu_home_view));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ShelfItems.class.getName(), next.getComponent().getClassName());
        // View opens the same shelf by its id.
        assertEquals(shelfId, next.getLongExtra("_id", 0));
        home.onContextItemSelected(menu.findItem(ViewIds.menu_home_clear));
        assertEquals(app.getString(StringResourceIds.txt_quicklist_not_set), text(home, ViewIds.app_quicklist_2_text));
        // Clear leaves the slot empty with count 0.
        assertEquals(0, AppSettings.getFavouriteSlot(2).count);
    }

    @Test
    public void emptyLibraryOffersLatestBackupAndRestoresIt() throws Exception {
        consentGiven();
        addItem("Dune", "Sci-Fi", null);
        // performBackup returns true when the backup is written.
        assertTrue(BackupManager.performBackup(app, AppSettings.getPreferences(app)));
        // a new install: the library is empty, the backup folder kept
        new ShelfDatabase(app).getWritableDb().delete("items", null, null);
        assertEquals(0, countItems());

        // follow() stops at the start screen once the backup offer shows.
        Activity screen = launch();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(screen instanceof ShelfAppStart && offer.isShowing());
        // Accepting the offer leads to the backup settings screen, which runs the restore.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(follow(screen) instanceof ShelfPreferencesBackup);
        // the restore thread ends with its progress dialog
        CatalogueFixture.waitFor("the restore", () -> countItems() > 0 && !ShadowDialog.getLatestDialog().isShowing(), 10);
        // Exactly the one backed-up item is restored.
        assertEquals(1, countItems());
    }

    private long countItems() {
        // The repository is closed in finally, even if the count throws.
        ItemRepository items = new ItemRepository(app);
        try {
            return items.countItems();
        } finally {
            items.close();
        }
    }
}
