/*
 * Tests export and import by driving their screens with ActionRequest answers in place of dialog
 * choices, then checking the files written or the items stored. Every test starts with a new
 * catalogue, reinitialised settings and an existing exports folder. items() turns the catalogue
 * into sorted "title|code" strings, so results compare as plain lists. Export runs feed
 * ExportAssign its target, type, columns and name in that order and wait for a result message.
 * Import runs read a file, wait for a row count or a toast, then start the import and wait for the
 * screen to finish. The last group calls ShelfImporter.loadFile directly to check type detection
 * and parsing.
 */
package com.evvinia.lib.shelfapps;

import static com.evvinia.lib.shelfapps.CatalogueFixture.addItem;
import static com.evvinia.lib.shelfapps.CatalogueFixture.shelfId;
import static com.evvinia.lib.shelfapps.CatalogueFixture.field;
import static com.evvinia.lib.shelfapps.CatalogueFixture.itemId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Export (ExportAssign, ShelfExporter) and import (ImportAssign, ShelfImporter and its parsers),
 * one test per job, on items made through the app's own provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = CatalogueFixture.newCatalogue();
        AppSettings.reinitSettings(app);
        AppSettings.initStorageAndScanner(app);
        new File(FileHelper.exportsDir).mkdirs();
        // Clears toasts from earlier tests, so the import checks see only their own.
        ShadowToast.reset();
    }

    // ---- data

    /** "title|code" of every item, sorted */
    private List<String> items() {
        List<String> out = new ArrayList<String>();
        Cursor c = cr.query(ShelfContentProvider.itemUri, null, null, null, null);
        while (c.moveToNext())
            out.add(c.getString(c.getColumnIndex("_title")) + "|" + field(c.getLong(c.getColumnIndex("_id")), 11));
        c.close();
        Collections.sort(out);
        return out;
    }

    private void clearItems() {
        // Used between an export and its re-import, so items() shows only what the import brings
        // back.
        new ItemRepository(app).setupDatabase();
        AppSettings.reinitSettings(app);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static String write(String path, byte[] bytes) throws Exception {
        // Creates missing parent folders, for example the cache subfolder in the image import
        // test.
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        out.write(bytes);
        out.close();
        return path;
    }

    private static String write(String path, String text) throws Exception {
        return write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        CatalogueFixture.waitFor("condition", condition, 6);
    }

    private static ActionRequest answer(int action, int selection) {
        // Carries only the action code and the chosen index; the text is empty and there is no
        // data.
        ActionRequest r = new ActionRequest(0, action, "", null);
        r.selection = selection;
        return r;
    }

    // ---- export through the screen

    private ExportAssign exportScreen(String shelf, long shelfId, String ids) {
        Intent i = new Intent(app, ExportAssign.class);
        i.putExtra("shelf", shelf);
        i.putExtra("shelfid", shelfId);
        i.putExtra("preselected", ids);
        return Robolectric.buildActivity(ExportAssign.class, i).setup().get();
    }

    /** target 0 file 1 email 2 clip, type 0 CSV 1 TSV 2 XML, columns in menu order; returns the path */
    private String export(final ExportAssign a, int target, int type, int columns, String name) throws Exception {
        // The answers go in the order the screen asks for them; the last one, with selection 1,
        // carries the file name.
        a.handleCallback(answer(10192, target));
        a.handleCallback(answer(10140, type));
        a.handleCallback(answer(10207, columns));
        ActionRequest r = answer(10139, 1);
        // A null name keeps the name the screen already put in the request; the email test shows
        // it ending as shelf_export.txt.
        r.value = name != null ? name : a.request.fileName;
        a.handleCallback(r);
        // The export finishes asynchronously, and a set resultMessage marks its end.
        waitFor(() -> a.request.resultMessage != null);
        assertEquals(1, a.request.resultFiles.size());
        // resultFiles holds names relative to the exports folder, so the full path is rebuilt from
        // exportsDir.
        return FileHelper.exportsDir + a.request.resultFiles.get(0);
    }

    @Test
    public void exportsOneShelfAsCsvFile() throws Exception {
        addItem("Dune", "Novels", "111");
        addItem("Emma", "Novels", "222");
        addItem("Heat", "Films", "333");
        // Column set 2 quotes every cell, as the header pattern shows. The three lines are the
        // header and the two Novels items; the Films item is left out.
        String text = read(export(exportScreen("Novels", shelfId("Novels"), ""), 0, 0, 2, "novels"));
        String[] lines = text.trim().split("\n");
        assertTrue(lines[0].matches("\"Code.*\",\"Title\"\\s*"));
        assertEquals(3, lines.length);
        assertTrue(text.contains("\"111\",") && text.contains(",\"Dune\""));
        assertTrue(!text.contains("Heat"));
    }

    @Test
    public void exportsSeveralShelvesAsTsvInOneFileOrOneFilePerShelf() throws Exception {
        addItem("Dune", "Novels", "111");
        addItem("Heat", "Films", "333");
        addItem("Rome", "Travel", "444");
        // Several shelves are passed as id,name pairs, with -998 as the shelf id.
        String list = shelfId("Novels") + ",Novels," + shelfId("Films") + ",Films";
        String text = read(export(exportScreen(list, -998L, ""), 0, 1, 1, "two"));
        assertTrue(text.startsWith("Title"));
        assertTrue(text.contains("Dune") && text.contains("Heat") && !text.contains("Rome"));

        final ExportAssign a = exportScreen(list, -998L, "");
        // This second run sets the request fields directly and starts the export with action 10319
        // and progress 1. With format 2 it writes one file per shelf, and the * takes each shelf's
        // name in lower case, giving shelf_novels.txt and shelf_films.txt.
        a.request.format = 2;
        a.request.exportType = 1;
        a.request.fileName = "shelf_*";
        ActionRequest r = new ActionRequest(0, 10319, "", null);
        r.progress = 1;
        a.handleCallback(r);
        waitFor(() -> a.request.resultFiles.size() == 2 && a.request.shelfName.equals(list));
        assertEquals(Arrays.asList("shelf_novels.txt", "shelf_films.txt"), a.request.resultFiles);
        assertTrue(read(FileHelper.exportsDir + "shelf_films.txt").contains("Heat"));
    }

    @Test
    public void exportsAllItemsAsXml() throws Exception {
        addItem("Dune", "Novels", "111");
        addItem("Heat", "Films", "333");
        // Shelf id -1 with an empty shelf name exports every item. The XML holds a fields part
        // with the column names and a value element for each cell.
        String text = read(export(exportScreen("", -1L, ""), 0, 2, 3, null));
        assertTrue(text.startsWith("<xml>"));
        assertTrue(text.contains("<fields>") && text.contains("<name>Title</name>"));
        assertTrue(text.contains("<value>Dune</value>") && text.contains("<value>Heat</value>"));
    }

    @Test
    public void eachColumnSetWritesItsHeader() throws Exception {
        long id = addItem("Dune", "Novels", "111");
        // The custom columns "2,1" drive set 5, whose header must read Title then Shelf.
        AppSettings.setCustomExportFields(app, "2,1");
        // code and title alone are written unquoted; Code may hold two values (Code.1, Code.2)
        String[] headers = { "Code[.,0-9Code]*", "Title", "\"Code[^T]*\"Title\"", "\"Code.*\"Title\".*\"_id_\"", ".*\"Title\".*\"_id_\"", "\"Title\",\"Shelf\"" };
        for (int set = 0; set < 6; set++) {
            String text = read(export(exportScreen("Novels", shelfId("Novels"), ""), 0, 0, set, "set" + set));
            String header = text.split("\n")[0].trim();
            assertTrue(set + ": " + header, header.matches(headers[set]));
            // Sets 3 and 4 end with an _id_ column, which must hold the item's id.
            if (set == 3 || set == 4)
                assertTrue(header.endsWith("\"_id_\"") && text.contains("\"" + id + "\""));
        }
    }

    @Test
    public void emailsTheFileThroughTheFileProvider() throws Exception {
        addItem("Dune", "Novels", "111");
        ExportAssign a = exportScreen("Novels", shelfId("Novels"), "");
        // Target 1 writes the file under its default name and starts a chooser around a send
        // intent whose stream is a content URI from the app's file provider.
        String path = export(a, 1, 0, 1, null);
        assertTrue(path.endsWith("shelf_export.txt"));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("shelf_export.txt"));
        assertTrue(read(path).contains("Dune"));
    }

    @Test
    public void copiesToTheClipboard() throws Exception {
        addItem("Dune", "Novels", "111");
        addItem("Emma", "Novels", "222");
        // Target 2 still writes a file, and the clipboard must hold exactly that text. TSV with
        // set 2 puts the code before the title, so it contains "222" followed by a tab, and a tab
        // followed by "Emma".
        String path = export(exportScreen("Novels", shelfId("Novels"), ""), 2, 1, 2, null);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(read(path), clip.getText().toString());
        String text = clip.getText().toString();
        assertTrue(text, text.startsWith("Code") && text.contains("\n222\t") && text.contains("\tEmma"));
    }

    @Test
    public void exportsChosenItemsByTheirIds() throws Exception {
        long dune = addItem("Dune", "Novels", "111");
        addItem("Emma", "Novels", "222");
        // The preselected ids, here one item's id as text, limit the export to those items even
        // though the shelf is Selected with id -998.
        String text = read(export(exportScreen("Selected", -998L, "" + dune), 0, 0, 1, "chosen"));
        assertTrue(text.contains("Dune") && !text.contains("Emma"));
    }

    @Test
    public void customColumnsAreChosenAndKept() throws Exception {
        AppSettings.setCustomExportFields(app, "11");
        ExportColumnsSelect s = Robolectric.buildActivity(ExportColumnsSelect.class).setup().get();
        // Keys already chosen in the setting are listed first and selected, for example key 11.
        // Toggling key 2 appends it, giving "11,2" both in memory and in the preferences.
        assertEquals("11", s.adapter.items.get(0).sortKey);
        assertTrue(s.adapter.items.get(0).selected);
        int title = -1;
        for (int i = 0; i < s.adapter.items.size(); i++)
            if (s.adapter.items.get(i).sortKey.equals("2")) title = i;
        s.adapter.toggleSelection(title, null, false);
        ShadowLooper.idleMainLooper();
        assertEquals("11,2", AppSettings.customExportFields);
        assertEquals("11,2", AppSettings.getPreferences(app).getString("pref_custom_export_fields", ""));
        assertTrue(ShelfExporter.hasColumnSelection());
    }

    @Test
    public void theChooserReachesImport() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Selection 1 of action 10265 opens ImportAssign with the shelf name; selection 0 opens
        // ExportAssign.
        ShelfExporter.onExportChoice(act, null, answer(10265, 1), "Novels", "");
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ImportAssign.class.getName(), next.getComponent().getClassName());
        assertEquals("Novels", next.getStringExtra("shelf"));
        ShelfExporter.onExportChoice(act, null, answer(10265, 0), "Novels", "");
        assertEquals(ExportAssign.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- import through the screen

    private ImportAssign importScreen(String shelf) {
        Intent i = new Intent(app, ImportAssign.class);
        i.putExtra("shelf", shelf);
        return Robolectric.buildActivity(ImportAssign.class, i).setup().get();
    }

    private ImportAssign readFile(String shelf, String path) throws Exception {
        final ImportAssign a = importScreen(shelf);
        // Reset here so the wait ends either when the count text is filled or when this read shows
        // a toast, as for a refused file.
        ShadowToast.reset();
        a.readFile(path);
        waitFor(() -> ((TextView) a.findViewById(ViewIds.import_file_count)).getText().length() > 0 || ShadowToast.getLatestToast() != null);
        return a;
    }

    private void runImport(final ImportAssign a) throws Exception {
        a.startImport();
        // The import ends by finishing the screen, so isFinishing is the end signal checked.
        waitFor(() -> a.isFinishing());
    }

    @Test
    public void importsCsvIntoAShelf() throws Exception {
        String path = write(FileHelper.exportsDir + "in.csv", "\"Title\",\"Code\"\n\"Dune, The Novel\",\"111\"\n\"Emma\",\"222\"\n");
        ImportAssign a = readFile("Novels", path);
        // lastIndex counts the two data rows, and each of the two columns gets its own assignment
        // row; the quoted comma stays inside the title.
        assertEquals(2, a.state.lastIndex);
        assertEquals(2, ((LinearLayout) a.findViewById(ViewIds.import_assign_items)).getChildCount());
        runImport(a);
        assertEquals(Arrays.asList("Dune, The Novel|111", "Emma|222"), items());
        // Field 1 holds the shelf, which is filled from the screen's shelf extra.
        assertEquals("Novels", field(itemId("Emma"), 1));
    }

    @Test
    public void importsTsvAndAPlainList() throws Exception {
        runImport(readFile("Films", write(FileHelper.exportsDir + "in.txt", "Title\tCode\nHeat\t333\n")));
        // Lines without tabs become titles only, so their code stays empty.
        runImport(readFile("Films", write(FileHelper.exportsDir + "list.txt", "Alien\nBrazil\n")));
        assertEquals(Arrays.asList("Alien|", "Brazil|", "Heat|333"), items());
    }

    @Test
    public void importsKeyValueLinesAndTitleLists() throws Exception {
        runImport(readFile("", write(FileHelper.exportsDir + "kv.txt", "Title: Dune\nCode: 111\nTitle: Emma\nCode: 222\n")));
        // A line starting with * begins a new title; the lines after it are not taken as titles,
        // so only Alien and Brazil are added.
        runImport(readFile("", write(FileHelper.exportsDir + "stars.txt", "* Alien\nRidley Scott\n1979\n...\n* Brazil\nTerry Gilliam\n")));
        assertEquals(Arrays.asList("Alien|", "Brazil|", "Dune|111", "Emma|222"), items());
    }

    @Test
    public void createsACustomFieldWhereAsked() throws Exception {
        ImportAssign a = readFile("", write(FileHelper.exportsDir + "c.csv", "Title,Box number\nDune,A-12\n"));
        ShelfNode mark = a.state.items.get(1);
        // Box number matches no known column, so its row starts with sortOrder 0. Ticking its
        // checkbox makes the import create a custom field with an id of 100 or more.
        assertEquals(0, mark.sortOrder);
        ((CheckBox) ((LinearLayout) a.findViewById(ViewIds.import_assign_items)).getChildAt(1).findViewById(ViewIds.inp_import_assign_yesno)).setChecked(true);
        runImport(a);
        int id = CursorTextParser.findColumnId("Box number");
        assertTrue(id >= 100);
        assertEquals("A-12", field(itemId("Dune"), id));
    }

    @Test
    public void importsImagesBesideTheFile() throws Exception {
        String dir = new File(app.getCacheDir(), "incoming").getAbsolutePath() + "/";
        write(dir + "77.jpg", new byte[] { 1, 2, 3 });
        // The _id_ column ties the row to 77.jpg in the file's own folder. With images ticked, the
        // image is copied under the new item's id.
        ImportAssign a = readFile("", write(dir + "in.csv", "Title,Code,_id_\nDune,111,77\n"));
        ((CheckBox) a.findViewById(ViewIds.import_assign_images)).setChecked(true);
        runImport(a);
        assertTrue(new File(FileHelper.imageDir + itemId("Dune") + ".jpg").exists());
    }

    @Test
    public void aFileWithNoUsableRowsIsRefused() throws Exception {
        ImportAssign a = readFile("", write(FileHelper.exportsDir + "empty.csv", "Title,Code\n,\n"));
        // The only data row has empty cells, so no state is built and a toast reports no file;
        // startImport afterwards adds nothing.
        assertNull(a.state);
        assertEquals(ResourceText.getString(a, StringResourceIds.error_import_nofile), ShadowToast.getTextOfLatestToast());
        a.startImport();
        assertEquals(0, items().size());
    }

    @Test
    public void exportedFilesImportBackToTheSameItems() throws Exception {
        addItem("Dune", "Novels", "111");
        addItem("Emma", "Novels", "222");
        List<String> before = items();
        for (int type = 0; type < 3; type++) {
            // Column set 3 includes the _id_ column. For CSV, TSV and XML alike, the file must
            // show up in listImportFiles and re-import as the same titles, codes and shelf.
            String path = export(exportScreen("Novels", shelfId("Novels"), ""), 0, type, 3, "back" + type);
            assertTrue(Arrays.asList(ShelfImporter.listImportFiles()).contains(FileHelper.getFileName(path)));
            clearItems();
            runImport(readFile("Novels", path));
            assertEquals("type " + type, before, items());
            assertEquals("Novels", field(itemId("Dune"), 1));
        }
    }

    // ---- parser rules

    private SearchState load(String path) {
        SearchState state = detect(path);
        assertNull(state.query);
        return state;
    }

    private SearchState detect(String path) {
        SearchState state = new SearchState();
        ActionRequest ar = new ActionRequest(0, 0, "", null);
        // Copies the importer's current generation into the request before loadFile fills the
        // given state. load() also asserts that query is null; detect() alone skips that check, as
        // for a.xml.
        ar.generation = ShelfImporter.importGeneration;
        ShelfImporter.loadFile(path, state, ar, app);
        return state;
    }

    @Test
    public void theFirstLineDecidesTheType() throws Exception {
        String d = FileHelper.exportsDir;
        assertEquals(3, detect(write(d + "a.xml", "x\n")).matchCount);
        assertEquals(3, load(write(d + "a.txt", "<xml><fields></fields></xml>\n")).matchCount);
        assertEquals(1, load(write(d + "b.csv", "Title\nA\n")).matchCount);
        assertEquals(2, load(write(d + "c.txt", "Title\tCode\nA\t1\n")).matchCount);
        assertEquals(1, load(write(d + "d.txt", "\"Title\",\"Code\"\n")).matchCount);
        assertEquals(5, load(write(d + "e.txt", "Title: A\n")).matchCount);
        assertEquals(6, load(write(d + "f.txt", "* A\n")).matchCount);
        assertEquals(1, load(write(d + "g.txt", "Title,Code\n")).matchCount);
        assertEquals(4, load(write(d + "h.txt", "A\nB\n")).matchCount);
    }

    @Test
    public void quotedCellsKeepTheirCommasAndHeadersNameIndexes() throws Exception {
        SearchState s = load(write(FileHelper.exportsDir + "q.csv", "\"Title\",\"Contributor.2\",\"Contributor.2.#\",\"_id_\"\n\"Dune, a novel\",\"Frank\",\"5\",\"9\"\n"));
        // pageIndex counts the four columns and lastIndex the one data row. Headers ending in .2
        // and .2.# make depth-2 nodes; the .# node is hidden and its parent is Contributor, also
        // at depth 2.
        assertEquals(4, s.pageIndex);
        assertEquals(1, s.lastIndex);
        s.cursor.moveToFirst();
        assertEquals("Dune, a novel", s.cursor.getString(0));
        ShelfNode number = s.selectedItems.get(2);
        assertEquals(2, number.depth);
        assertTrue(number.hidden);
        assertEquals("Contributor", number.parent.title);
        assertEquals(2, number.parent.depth);
        // unquote trims the outer spaces before it removes the quotes.
        assertEquals("Ab", DelimitedReader.unquote(" \"Ab\" "));
    }

    @Test
    public void utf16MarksSwitchTheEncoding() throws Exception {
        byte[] text = "Title\tCode\nÉté\t1\n".getBytes(StandardCharsets.UTF_16LE);
        byte[] bytes = new byte[text.length + 2];
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFE;
        System.arraycopy(text, 0, bytes, 2, text.length);
        SearchState s = load(write(FileHelper.exportsDir + "u16.txt", bytes));
        // The FF FE mark switches reading to UTF-16 little-endian and is skipped as one char, so
        // the accented title decodes.
        assertEquals(1, s.skipCount);
        assertEquals(2, s.matchCount);
        s.cursor.moveToFirst();
        assertEquals("Été", s.cursor.getString(0));

        SearchState s8 = load(write(FileHelper.exportsDir + "u8.csv", "\uFEFFTitle,Code\nA,1\n"));
        assertEquals(0, s8.skipCount);
        assertEquals("Title", s8.selectedItems.get(0).title);
    }
}
