/*
 * Exercises the item editor ItemEdit and the add-by-typing and scanning paths of the ShelfItems
 * list, each on a fresh catalogue from CatalogueFixture. setUp empties the image-load queue and
 * replaces ShelfItems.session with an UpdateQueue that only records each queued name in queued, so
 * tests can check which codes would be looked up online without running any lookup. Screens are
 * built with Robolectric and their menu items clicked through the shadow, with the main looper
 * idled after each action so posted work has finished. Editor rows are found by the label
 * AppSettings gives each column number. Scanner results are delivered to the screen that started
 * the scan, and stored values are read back through CatalogueFixture's field, titles and itemId.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static com.evvinia.lib.shelfapps.CatalogueFixture.field;
import static com.evvinia.lib.shelfapps.CatalogueFixture.itemId;
import static com.evvinia.lib.shelfapps.CatalogueFixture.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;


import com.evvinia.lib.utility.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The item editor and adding items by typing and scanning, used as from the item list. A scan
 * result comes back as the scanner app returns it: RESULT_OK with the code in SCAN_RESULT.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemEditTest {

    /**
     * The Robolectric application, used for started activities, strings and the package manager.
     */
    private Application app;
    /**
     * The resolver of the fresh catalogue, used to add shelves and set item values directly.
     */
    private ContentResolver cr;
    /** the codes whose online lookup was queued; the lookups themselves do not run here */
    private final List<String> queued = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A new catalogue for each test, so titles() starts empty.
        cr = CatalogueFixture.newCatalogue();
        // image loads of earlier tests may still be queued or count as running: the queue starts empty
        com.evvinia.lib.utility.ImageLoader.clear();
        com.evvinia.lib.utility.ImageLoader.onTaskComplete(null);
        // Replaces the online-lookup queue: each queued job only records its name, so lookups
        // never start and tests can compare queued with the codes they entered.
        ShelfItems.session = new UpdateQueue() {
            @Override
            public void queueUpdateJob(android.content.Context context, ImageLoader job, long sequence, String name, String path, Uri uri,
                    boolean replaceExisting, String label, String tag, com.evvinia.lib.utility.ActionRequest updateJob, boolean notify, boolean addAtStart) {
                queued.add(name);
            }
        };
    }

    // --- catalogue ---

    private long addShelf(String name) {
        // Inserts a shelf titled name and returns the id parsed from the uri the provider answers
        // with.
        ContentValues v = new ContentValues();
        v.put("_title", name);
        return ContentUris.parseId(cr.insert(ShelfContentProvider.shelfUri, v));
    }

    // --- screens ---

    private static Intent editIntent(long itemId) {
        // Opens the item with that id for editing; the tests pass 0 to create a new item.
        return new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId));
    }

    private ItemEdit openEditor(Intent intent) {
        ItemEdit editor = Robolectric.buildActivity(ItemEdit.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private Intent shelfIntent(long shelfId, String name) {
        // The shelf list is opened with its id and title as extras.
        return new Intent(app, ShelfItems.class).putExtra("_id", shelfId).putExtra("_title", name);
    }

    private ShelfItems openShelf(long shelfId, String name) {
        ShelfItems screen = Robolectric.buildActivity(ShelfItems.class, shelfIntent(shelfId, name)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Collects every view with the given id, depth first, so index 0 is the first such view in
     * layout order.
     */
    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** the editor row of a field, found by its name */
    private static View row(Activity editor, int column) {
        // Matches the row whose name label equals the column's label; when none does it returns
        // null and text() would fail on that null.
        List<View> rows = new ArrayList<View>();
        collect(editor.getWindow().getDecorView(), ViewIds.item_edit_details_row, rows);
        String label = AppSettings.getColumn(column).label;
        for (View row : rows) {
            if (((TextView) row.findViewById(ViewIds.item_edit_details_name)).getText().toString().equals(label)) return row;
        }
        return null;
    }

    private static EditText text(Activity editor, int column) {
        return (EditText) row(editor, column).findViewById(ViewIds.item_edit_details_text);
    }

    private static void menu(Activity screen, int id) {
        // Clicks the menu item through the shadow and idles so the handler's posted work runs.
        shadowOf(screen).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog latestDialog() {
        // No looper idling here; every caller has already idled after the action that showed the
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** types into the latest input dialog and confirms it */
    /** Types into the open input dialog and presses OK; gives the text the dialog opened with. */
    private static String type(String value) {
        AlertDialog dialog = latestDialog();
        List<View> inputs = new ArrayList<View>();
        // The dialog's first EditText is taken as its input.
        collectEditTexts(dialog.getWindow().getDecorView(), inputs);
        EditText input = (EditText) inputs.get(0);
        String before = input.getText().toString();
        input.setText(value);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        return before;
    }

    private static void collectEditTexts(View view, List<View> out) {
        if (view instanceof EditText) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectEditTexts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** the scanner the screen started, answered as the scanner app answers */
    private void scanned(Activity screen, String code) {
        // The scan intent is read from the application's started activities, where the screen's
        // scan request is recorded.
        Intent scanner = shadowOf(app).getNextStartedActivity();
        assertNotNull("no scanner started", scanner);
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // A null code is answered as a cancelled scan with no data; any other code, even empty,
        // comes back as RESULT_OK with the code in SCAN_RESULT.
        Intent result = code == null ? null : new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", code);
        shadowOf(screen).receiveResult(scanner, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    // --- jobs ---

    @Test
    public void theEditIntentsOfTheListsOpenTheEditor() {
        for (Intent intent : new Intent[] { editIntent(0), editIntent(5) }) {
            // The type is resolved through the provider, as a list does before starting the
            // intent; both a new item (0) and an existing one (5) must resolve to exactly one
            // activity, ItemEdit.
            intent.setDataAndType(intent.getData(), intent.resolveType(cr));
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            assertEquals(1, found.size());
            assertEquals(ItemEdit.class.getName(), found.get(0).activityInfo.name);
        }
    }

    @Test
    public void aNewItemIsAddedOnAShelfThroughTheEditor() {
        addShelf("Novels");
        // The shelf extra fills the shelf row, column 1, of the new item.
        ItemEdit editor = openEditor(editIntent(0).putExtra("shelf", "Novels"));
        assertEquals("Novels", text(editor, 1).getText().toString());
        text(editor, 2).setText("Dune");
        menu(editor, ViewIds.menu_shelf_edit_save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result intent carries the saved item's uri, whose last segment is its new id.
        long id = ContentUris.parseId(shadowOf(editor).getResultIntent().getData());
        assertEquals("Dune", field(id, 2));
        assertEquals("Novels", field(id, 1));
    }

    @Test
    public void anItemIsEditedAndSaved() {
        long id = addItem("Dune", "Novels", "9780441013593");
        ItemEdit editor = openEditor(editIntent(id));
        assertEquals("Dune", text(editor, 2).getText().toString());
        assertEquals("9780441013593", text(editor, 11).getText().toString());
        text(editor, 2).setText("Dune Messiah");
        ((CompoundButton) row(editor, 7).findViewById(ViewIds.item_edit_details_switch)).setChecked(true);
        menu(editor, ViewIds.menu_shelf_edit_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Dune Messiah", field(id, 2));
        assertEquals("1", field(id, 7));
        assertEquals("Novels", field(id, 1));
    }

    @Test
    public void cancelLeavesTheItemUnchanged() {
        long id = addItem("Dune", "Novels", "1");
        ItemEdit editor = openEditor(editIntent(id));
        text(editor, 2).setText("Emma");
        menu(editor, ViewIds.menu_shelf_edit_cancel);
        // Cancelling with unsaved changes first asks for confirmation; the editor closes only
        // after the positive button.
        assertFalse(editor.isFinishing());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Dune", field(id, 2));
    }

    @Test
    public void aNewItemWithoutATitleIsNotSaved() {
        ItemEdit editor = openEditor(editIntent(0).putExtra("shelf", "Novels"));
        menu(editor, ViewIds.menu_shelf_edit_save);
        assertFalse(editor.isFinishing());
        // Saving a new item with an empty title keeps the editor open, shows the title error and
        // adds nothing.
        assertEquals(string(StringResourceIds.error_save_item_title), ShadowToast.getTextOfLatestToast());
        assertTrue(titles().isEmpty());
    }

    private String string(int id) {
        // Strings are read through ResourceText, as the screens read them.
        return com.evvinia.lib.utility.ResourceText.getString(app, id);
    }

    @Test
    public void theEditorClipsCopiesAndDeletesTheItem() {
        long id = addItem("Dune", "Novels", "9780441013593");
        ItemEdit editor = openEditor(editIntent(id));
        menu(editor, ViewIds.menu_shelf_edit_clip_code);
        // Copies the item's code, column 11, to the clipboard.
        assertEquals("9780441013593", com.evvinia.lib.utility.UiHelper.getClipboardText(app));
        menu(editor, ViewIds.menu_shelf_edit_copy);
        // the copy's name starts as the item's
        assertEquals("Dune", type("Dune II"));
        assertTrue(titles().contains("Dune II"));
        // Deleting asks for confirmation and then closes the editor with RESULT_OK; only the copy
        // remains.
        menu(editor, ViewIds.menu_shelf_edit_delete);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(java.util.Collections.singletonList("Dune II"), titles());
    }

    /** the image menu, as a tap on the editor's image opens it */
    private static ContextMenu imageMenu(ItemEdit editor) {
        // Builds a context menu and hands it to the editor with the image view, as a long press on
        // the image would.
        ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(editor);
        editor.onCreateContextMenu(menu, editor.findViewById(ViewIds.item_edit_details_image), null);
        return menu;
    }

    private static Intent chosenApp(ItemEdit editor, ContextMenu menu, int item) {
        // Selecting an image entry starts a chooser for result; the returned intent is that
        // chooser, whose EXTRA_INTENT holds the real action.
        editor.onContextItemSelected(menu.findItem(item));
        return shadowOf(editor).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theImageIsCroppedOrEditedByAnotherApp() throws Exception {
        long id = addItem("Dune", null, null);
        AppSettings.initStorageAndScanner(app);
        File image = giveImage(id, "old");
        ItemEdit editor = openEditor(editIntent(id));
        Intent crop = chosenApp(editor, imageMenu(editor), ViewIds.menu_image_crop);
        assertEquals("com.android.camera.action.CROP", ((Intent) crop.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // the crop app writes over the copy it was given
        Files.write(new File(FileHelper.imageDir, "edited.jpg").toPath(), "cropped".getBytes());
        // The crop app answers with no data; the editor reads the result from edited.jpg.
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        menu(editor, ViewIds.menu_shelf_edit_save);
        // Saving copies the edited file over the item's image file, id.jpg.
        assertEquals("cropped", new String(Files.readAllBytes(image.toPath())));
        // an edit that changes nothing leaves nothing to save
        editor = openEditor(editIntent(id));
        Intent edit = chosenApp(editor, imageMenu(editor), ViewIds.menu_image_edit);
        assertEquals(Intent.ACTION_EDIT, ((Intent) edit.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An unchanged edit result leaves nothing to save, so cancel closes the editor without a
        // confirmation.
        shadowOf(editor).receiveResult(edit, Activity.RESULT_OK, null);
        menu(editor, ViewIds.menu_shelf_edit_cancel);
        assertTrue(editor.isFinishing());
        // an item without an image offers neither
        assertFalse(imageMenu(openEditor(editIntent(addItem("Emma", null, null)))).findItem(ViewIds.menu_image_crop).isVisible());
    }

    /** an item's image file, and its url as a lookup sets it */
    private File giveImage(long id, String content) throws Exception {
        ContentValues v = new ContentValues();
        // Writes an image url into the column named by numberedResultAlias(5, 1), then writes the
        // content to imageDir/id.jpg.
        v.put(ShelfSql.numberedResultAlias(5, 1), "http://localhost/" + id + ".jpg");
        cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, id), v, null, null);
        File image = new File(FileHelper.imageDir, id + ".jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), content.getBytes());
        return image;
    }

    /** A tap on the shelf's only item; the shelf pauses before the editor is created, as Android orders them. */
    private ItemEdit editFromShelf(ActivityController<ShelfItems> shelf, long id) {
        shelf.get().onItemClick(null, null, 0, id);
        // The intent is kept in editing so a test can later deliver the editor's result to the
        // shelf under the request it belongs to.
        editing = shadowOf(shelf.get()).getNextStartedActivityForResult().intent;
        shelf.pause();
        // A copy of the intent is given to the new editor so the kept one is not shared with it.
        return openEditor(new Intent(editing));
    }

    /** the intent that the shelf opened the editor with */
    private Intent editing;

    private static Callable<Boolean> loaded(final View image, final long id) {
        return new Callable<Boolean>() {
            // The image view's tag becomes "<" followed by an id once that id's image is shown; id
            // 0 is the tag of an edited, not yet saved image.
            public Boolean call() { return ("<" + id).equals(image.getTag()); }
        };
    }

    @Test
    public void theEditorOpenedFromThePausedShelfShowsTheImageAndACroppedOne() throws Exception {
        AppSettings.initStorageAndScanner(app);
        long id = addItem("Dune", "Novels", null);
        giveImage(id, "old");
        ItemEdit editor = editFromShelf(Robolectric.buildActivity(ShelfItems.class, shelfIntent(CatalogueFixture.shelfId("Novels"), "Novels")).setup(), id);
        View image = editor.findViewById(ViewIds.item_edit_details_image);
        CatalogueFixture.waitFor("the item's image", loaded(image, id), 10);
        Intent crop = chosenApp(editor, imageMenu(editor), ViewIds.menu_image_crop);
        // a cover's title band: wider than the editor's box, which is taller than wide
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(240, 51, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(FileHelper.imageDir, "edited.jpg"));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, null);
        CatalogueFixture.waitFor("the cropped image", loaded(image, 0), 10);
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) image).getDrawable();
        // The cropped image is shown with its own proportions rather than stretched to the box.
        assertTrue("kept its shape", shown.getIntrinsicWidth() > shown.getIntrinsicHeight());
        // a chosen image given by its content address is read through the resolver
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 90, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(FileHelper.imageDir, "9.jpg"));
        Intent pick = chosenApp(editor, imageMenu(editor), ViewIds.menu_image_web_select);
        // The picker answers with the content uri imagesUri/9, so the editor reads 9.jpg through
        // the resolver.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image", ShelfContentProvider.imagesUri + "/9"));
        // 9.jpg is 30 by 90, so a taller-than-wide drawable shows the chosen image has replaced
        // the cropped one.
        CatalogueFixture.waitFor("the chosen, taller image", () -> {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) image).getDrawable();
            return d.getIntrinsicHeight() > d.getIntrinsicWidth();
        }, 10);
    }

    @Test
    public void anItemThatGainsAnImageShowsItInTheShelf() throws Exception {
        AppSettings.initStorageAndScanner(app);
        long id = addItem("Dune", "Novels", null);
        ActivityController<ShelfItems> shelf = Robolectric.buildActivity(ShelfItems.class, shelfIntent(CatalogueFixture.shelfId("Novels"), "Novels")).setup();
        ShadowLooper.idleMainLooper();
        ItemEdit editor = editFromShelf(shelf, id);
        // the web image picker leaves its choice in temp.jpg
        Intent pick = chosenApp(editor, imageMenu(editor), ViewIds.menu_image_web_select);
        new File(FileHelper.imageDir).mkdirs();
        Files.write(new File(FileHelper.imageDir, "temp.jpg").toPath(), "found".getBytes());
        // The picker answers with a web url; the editor takes the image from temp.jpg.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("image", "http://localhost/dune.jpg"));
        menu(editor, ViewIds.menu_shelf_edit_save);
        // The editor's result is delivered to the shelf under the original request, then the shelf
        // resumes as it would on returning.
        shadowOf(shelf.get()).receiveResult(editing, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shelf.resume();
        final View grid = shelf.get().getWindow().getDecorView();
        final String loadedTag = "<" + id;
        CatalogueFixture.waitFor("the new image in the shelf", new Callable<Boolean>() {
            public Boolean call() {
                // the grid binds its cells again as it lays them out
                List<View> cells = new ArrayList<View>();
                collect(grid, ViewIds.listitem_image, cells);
                // The shelf's only item is its first cell; its tag shows which image the cell
                // holds.
                return loadedTag.equals(cells.get(0).getTag());
            }
        }, 10);
    }

    @Test
    public void theCodeIsConvertedBetweenIsbn13AndIsbn10AndSavedAsShown() {
        // The stored ISBN-10 0306406152 turns into 9780306406157 and back; the code saved is the
        // one shown at save time.
        long id = addItem("Dune", null, "0306406152");
        ItemEdit editor = openEditor(editIntent(id));
        menu(editor, ViewIds.menu_shelf_edit_toisbn13);
        assertEquals("9780306406157", text(editor, 11).getText().toString());
        menu(editor, ViewIds.menu_shelf_edit_toisbn10);
        assertEquals("0306406152", text(editor, 11).getText().toString());
        menu(editor, ViewIds.menu_shelf_edit_toisbn13);
        menu(editor, ViewIds.menu_shelf_edit_save);
        assertEquals("9780306406157", field(id, 11));
        // another item's code is still told apart
        editor = openEditor(editIntent(0));
        text(editor, 2).setText("Emma");
        text(editor, 11).setText("9780306406157");
        menu(editor, ViewIds.menu_shelf_edit_save);
        // A second item with the same code is stored with ".1" appended, so the two codes stay
        // distinct.
        assertEquals("9780306406157.1", field(itemId("Emma"), 11));
    }

    @Test
    public void aPickedColourShowsOnTheItemsRowAndResetClearsIt() {
        long id = addItem("Dune", "Novels", null);
        ItemEdit editor = openEditor(editIntent(id));
        editor.findViewById(ViewIds.item_color).performClick();
        AlertDialog picker = latestDialog();
        // the third preset: red text on white
        ((ViewGroup) picker.findViewById(com.evvinia.lib.utility.IdRes2.default_colors1)).getChildAt(2).performClick();
        press(picker, DialogInterface.BUTTON_POSITIVE);
        menu(editor, ViewIds.menu_shelf_edit_save);
        // Column 20 holds the background and the text colour, in that order, separated by a comma.
        assertEquals(android.graphics.Color.WHITE + "," + android.graphics.Color.RED, field(id, 20));
        ShelfItems shelf = openShelf(CatalogueFixture.shelfId("Novels"), "Novels");
        List<View> rows = new ArrayList<View>();
        collect(shelf.getWindow().getDecorView(), ViewIds.listitem_title, rows);
        // The shelf list draws the item's title in the chosen text colour.
        assertEquals(android.graphics.Color.RED, ((TextView) rows.get(0)).getCurrentTextColor());
        editor = openEditor(editIntent(id));
        editor.findViewById(ViewIds.item_color).performClick();
        // The neutral button resets the colour, which saves column 20 as an empty string.
        press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        menu(editor, ViewIds.menu_shelf_edit_save);
        assertEquals("", field(id, 20));
    }

    @Test
    public void aScannedCodeGoesIntoTheEditor() {
        ItemEdit editor = openEditor(editIntent(0));
        menu(editor, ViewIds.menu_shelf_edit_scan);
        // The code returned by the scanner goes into the code row, column 11.
        scanned(editor, "9780441013593");
        assertEquals("9780441013593", text(editor, 11).getText().toString());
    }

    @Test
    public void itemsAreAddedByTypingACodeOrATitle() {
        long shelfId = addShelf("Novels");
        ShelfItems screen = openShelf(shelfId, "Novels");
        for (String typed : new String[] { "9780441013593", "Emma" }) {
            menu(screen, ViewIds.menu_shelf_add);
            // The second entry of the add dialog adds an item from typed text.
            shadowOf(latestDialog()).clickOnItem(1);
            ShadowLooper.idleMainLooper();
            type(typed);
        }
        assertTrue(titles().contains("9780441013593"));
        assertTrue(titles().contains("Emma"));
        // only a code is looked up online
        assertEquals(java.util.Collections.singletonList("9780441013593"), queued);
        // the same code again is refused
        menu(screen, ViewIds.menu_shelf_add);
        shadowOf(latestDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        type("9780441013593");
        // Typing a code already stored adds nothing, so two items remain.
        assertEquals(2, titles().size());
    }

    @Test
    public void aNewItemOfTheListGoesThroughTheEditor() {
        long shelfId = addShelf("Novels");
        ShelfItems screen = openShelf(shelfId, "Novels");
        menu(screen, ViewIds.menu_shelf_add);
        // The first entry of the add dialog opens the editor for a new item.
        shadowOf(latestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        ItemEdit editor = openEditor(new Intent(started));
        text(editor, 2).setText("Dune");
        menu(editor, ViewIds.menu_shelf_edit_save);
        // The editor's result is handed back to the list under the request that started it.
        shadowOf(screen).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Collections.singletonList("Dune"), titles());
    }

    @Test
    public void aScanOfANewCodeAddsTheItem() {
        long shelfId = addShelf("Novels");
        ShelfItems screen = openShelf(shelfId, "Novels");
        menu(screen, ViewIds.menu_shelf_scan);
        scanned(screen, "9780441013593");
        assertEquals(java.util.Collections.singletonList("9780441013593"), titles());
        // filed on the shelf it was scanned on
        assertEquals("Novels", field(itemId("9780441013593"), 1));
        // A new scanned code is queued for its online lookup and no other screen is started.
        assertEquals(java.util.Collections.singletonList("9780441013593"), queued);
        assertNull(shadowOf(app).getNextStartedActivity());
        // a book's code with its 5-digit add-on, kept
        AppSettings.twoPartCodes = 1;
        menu(screen, ViewIds.menu_shelf_scan);
        scanned(screen, "978014043902151995");
        assertTrue(titles().contains("978014043902151995"));
    }

    @Test
    public void aScanOfAStoredCodeOpensTheSearch() {
        long shelfId = addShelf("Novels");
        addItem("Dune", "Novels", "9780441013593");
        ShelfItems screen = openShelf(shelfId, "Novels");
        menu(screen, ViewIds.menu_shelf_scan);
        scanned(screen, "9780441013593");
        // Scanning a code already stored opens ShelfItemSearch instead of adding a second item.
        Intent search = shadowOf(app).getNextStartedActivity();
        assertNotNull(search);
        assertEquals(ShelfItemSearch.class.getName(), search.getComponent().getClassName());
        assertEquals(1, titles().size());
    }

    @Test
    public void continuousScanningAddsEachCodeAndScansAgain() {
        long shelfId = addShelf("Novels");
        ShelfItems screen = openShelf(shelfId, "Novels");
        // Continuous scanning adds each code and starts the scanner again after every result.
        menu(screen, ViewIds.menu_shelf_multi_scan);
        scanned(screen, "9780441013593");
        scanned(screen, "9780140439021");
        assertEquals(2, titles().size());
        assertEquals(2, queued.size());
        // A third scan has been started and is still waiting, while both earlier codes were added
        // and queued.
        assertNotNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void scanThenSearchSearchesForTheCode() {
        long shelfId = addShelf("Novels");
        ShelfItems screen = openShelf(shelfId, "Novels");
        menu(screen, ViewIds.menu_shelf_scan_search);
        scanned(screen, "9780441013593");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertNotNull(search);
        assertEquals(ShelfItemSearch.class.getName(), search.getComponent().getClassName());
        // Scan-then-search only opens the search for the code; nothing is added.
        assertTrue(titles().isEmpty());
    }

    @Test
    public void anEmptyOrCancelledScanChangesNothing() {
        long shelfId = addShelf("Novels");
        ShelfItems screen = openShelf(shelfId, "Novels");
        menu(screen, ViewIds.menu_shelf_scan);
        // A cancelled scan and then an empty code: neither adds an item, queues a lookup or starts
        // another screen.
        scanned(screen, null);
        menu(screen, ViewIds.menu_shelf_scan);
        scanned(screen, "");
        assertTrue(titles().isEmpty());
        assertTrue(queued.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
