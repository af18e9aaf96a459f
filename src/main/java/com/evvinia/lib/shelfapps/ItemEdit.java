package com.evvinia.lib.shelfapps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BookCodes;
import com.evvinia.lib.utility.ColorPickerView;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The item editor, started with ACTION_EDIT (or ACTION_INSERT) on an item uri. Id 0 is a new item
 * on the shelf named by the "shelf" extra, filled in from the "code" and "_title" extras. The
 * enabled fields are shown in the edit order; the image block (image, rating and the fields listed
 * with them) takes the place of its first field. Only changed values are saved, through the
 * provider, and RESULT_OK tells the caller the catalogue changed.
 */
public class ItemEdit extends ShelfBaseActivity {

    /** the fields shown with the image, as grouped by ShelfListAdapter */
    private static final int[] imageBlock = new int[] { 5, 3, 4, 20, 22, 6 };

    private long itemId = 0;
    private String shelfName = "";
    private String imageUrl = "";
    /** 0 image unchanged, 1 a new image waiting in temp.jpg, 2 image removed */
    private int imageState = 0;
    /** shown values by result alias; loaded keeps them as read, for finding the changes */
    private HashMap<String, String> shown = new HashMap<String, String>();
    private HashMap<String, String> loaded = new HashMap<String, String>();
    /** the value lines of each text field, and the switch of each yes/no field */
    private LinkedHashMap<Integer, ArrayList<View>> lines = new LinkedHashMap<Integer, ArrayList<View>>();
    private LinkedHashMap<Integer, CompoundButton> switches = new LinkedHashMap<Integer, CompoundButton>();
    private HashSet<String> numbers = new HashSet<String>();
    private RatingBar ratingBar;
    private ImageView imageView;
    private static ImageLoader imageLoader = new ImageLoader(4, null);
    /** the text a chosen stored value goes to */
    private TextView valueTarget;
    private ActionRequest pendingAction;
    /** the hash of the image copy given to a crop or edit app, to see whether it was changed */
    private String editedMd5;
    private static final String editedFile = "edited.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenId = "screen-edit";
        Intent intent = getIntent();
        try {
            itemId = Math.max(0L, ContentUris.parseId(intent.getData()));
        } catch (Exception e) {
            // ACTION_INSERT on the item list uri
            itemId = 0;
        }
        shelfName = CommonUtils.safeString(intent.getStringExtra("shelf"));
        setTitle(ResourceText.getString(this, itemId > 0 ? StringResourceIds.app_name_edititem : StringResourceIds.app_name_newitem));
        loadItem();
        buildFields();
    }

    private static String alias(int field, int index) {
        return ShelfSql.numberedResultAlias(field, index);
    }

    private String shownValue(String alias) {
        String value = shown.get(alias);
        return value == null ? "" : value;
    }

    /** a stored number as shown: 0 is no value */
    private static String numberText(String value) {
        return value == null || value.equals("0") ? "" : value;
    }

    private void loadItem() {
        shown.clear();
        if (itemId <= 0) {
            shown.put(alias(1, 1), shelfName);
            shown.put(alias(11, 1), CommonUtils.safeString(getIntent().getStringExtra("code")));
            shown.put(alias(2, 1), CommonUtils.safeString(getIntent().getStringExtra("_title")));
        } else {
            Cursor c = getContentResolver().query(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null, null, null);
            if (c != null) {
                int fieldColumn = c.getColumnIndex("column_id");
                int indexColumn = c.getColumnIndex("column_index");
                int numberColumn = c.getColumnIndex("value_numeric");
                int textColumn = c.getColumnIndex("value_text");
                int lookupColumn = c.getColumnIndex("lookup_value_text");
                while (c.moveToNext()) {
                    int field = c.getInt(fieldColumn);
                    int index = c.getInt(indexColumn);
                    ItemState column = AppSettings.getColumn(field);
                    String value = column.mode == 1 ? c.getString(lookupColumn)
                            : column.mode == 2 ? numberText(c.getString(numberColumn)) : c.getString(textColumn);
                    shown.put(alias(field, index), CommonUtils.safeString(value));
                    if (column.hasNumericValue()) {
                        shown.put(ShelfSql.numberedNumResultAlias(field, index), numberText(c.getString(numberColumn)));
                    }
                }
                c.close();
            }
        }
        loaded = new HashMap<String, String>(shown);
        imageUrl = shownValue(alias(5, 1));
        imageState = 0;
    }

    /** a stored rating as whole stars */
    private static int stars(String rating) {
        try {
            return Math.round(Float.parseFloat(rating));
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean inImageBlock(int field) {
        for (int f : imageBlock) {
            if (f == field) return true;
        }
        return false;
    }

    private void buildFields() {
        setContentView(LayoutIds.item_edit);
        lines.clear();
        switches.clear();
        LinearLayout items = (LinearLayout) findViewById(ViewIds.itemedit_items);
        LinearLayout block = (LinearLayout) findViewById(ViewIds.itemedit_image_holder);
        ViewGroup ratingHolder = (ViewGroup) findViewById(ViewIds.item_edit_rating_holder);
        ratingBar = (RatingBar) ratingHolder.getChildAt(0);
        imageView = (ImageView) findViewById(ViewIds.item_edit_details_image);
        items.removeView(block);
        boolean blockShown = false;
        for (String id : AppSettings.getEditFieldOrder(this)) {
            ItemState field = AppSettings.getColumn(CommonUtils.parseIntOrDefault(id, 0));
            if (!field.enabled || field.power <= 0 || field.kind == 0 || field.kind == 31) continue;
            boolean withImage = inImageBlock(field.power);
            if (withImage && !blockShown) {
                items.addView(block);
                blockShown = true;
            }
            if (field.power == 5 || field.power == 6) continue;
            if (field.power == 20) {
                showColorRow(field);
                continue;
            }
            addFieldRow(withImage ? block : items, field);
        }
        ratingHolder.setVisibility(AppSettings.getColumn(6).enabled ? View.VISIBLE : View.GONE);
        ratingBar.setRating(stars(shownValue(alias(6, 1))));
        imageView.setVisibility(AppSettings.getColumn(5).enabled ? View.VISIBLE : View.GONE);
        showImage(itemId);
        registerForContextMenu(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
    }

    private void addFieldRow(LinearLayout parent, final ItemState field) {
        final LinearLayout row = (LinearLayout) getLayoutInflater().inflate(LayoutIds.item_edit_field, parent, false);
        ((TextView) row.findViewById(ViewIds.item_edit_details_name)).setText(field.label);
        parent.addView(row);
        if (field.kind == 3) {
            CompoundButton check = (CompoundButton) row.findViewById(ViewIds.item_edit_details_switch);
            check.setSaveEnabled(false);
            check.setVisibility(View.VISIBLE);
            check.setChecked(shownValue(alias(field.power, 1)).length() > 0);
            switches.put(field.power, check);
            return;
        }
        lines.put(field.power, new ArrayList<View>());
        // the values kept, at least the count always shown
        int count = Math.max(1, field.level);
        for (int i = field.scale; i > count; i--) {
            if (shownValue(alias(field.power, i)).length() > 0) {
                count = i;
                break;
            }
        }
        for (int i = 1; i <= count; i++) {
            addValueLine(row, field, i);
        }
        if (field.scale > 1) {
            View add = row.findViewById(ViewIds.item_edit_details_add_element);
            add.setVisibility(View.VISIBLE);
            add.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int next = lines.get(field.power).size() + 1;
                    if (next <= field.scale) addValueLine(row, field, next);
                }
            });
        }
    }

    private void addValueLine(final LinearLayout row, final ItemState field, int index) {
        final ArrayList<View> fieldLines = lines.get(field.power);
        final View line = getLayoutInflater().inflate(LayoutIds.item_edit_value, row, false);
        row.addView(line);
        fieldLines.add(line);
        final EditText text = (EditText) line.findViewById(ViewIds.item_edit_details_text);
        text.setSaveEnabled(false);
        text.setText(shownValue(alias(field.power, index)));
        if (field.kind == 2 || field.kind == 7) {
            text.setInputType(InputType.TYPE_CLASS_NUMBER | (field.kind == 7 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        } else if (field.kind == 13) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if (field.hasNumericValue()) {
            EditText number = (EditText) line.findViewById(ViewIds.item_edit_details_text2);
            number.setSaveEnabled(false);
            number.setVisibility(View.VISIBLE);
            number.setText(shownValue(ShelfSql.numberedNumResultAlias(field.power, index)));
        }
        if (field.mode == 1) {
            View pick = line.findViewById(ViewIds.item_edit_details_button);
            pick.setVisibility(View.VISIBLE);
            pick.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    valueTarget = text;
                    dialog = ShelfUiHelper.showValueSelectDialog(activity, field.label, field.power, text.getText().toString(), true,
                            new ActionRequest(field.power, 10113, "", callbackHandler), callbackHandler);
                }
            });
        }
        if (field.scale > 1) {
            View remove = line.findViewById(ViewIds.item_edit_details_remove_element);
            remove.setVisibility(View.VISIBLE);
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // the values after it move up one place; the last line is only emptied
                    if (fieldLines.size() > 1) {
                        fieldLines.remove(line);
                        row.removeView(line);
                    } else {
                        text.setText("");
                        ((EditText) line.findViewById(ViewIds.item_edit_details_text2)).setText("");
                    }
                }
            });
        }
    }

    private static String lineText(View line, int viewId) {
        return line == null ? "" : ((TextView) line.findViewById(viewId)).getText().toString().trim();
    }

    /** the values shown now, by result alias; numbers gets the aliases of numbers */
    private HashMap<String, String> currentValues() {
        HashMap<String, String> values = new HashMap<String, String>();
        numbers.clear();
        for (Map.Entry<Integer, ArrayList<View>> entry : lines.entrySet()) {
            ItemState field = AppSettings.getColumn(entry.getKey());
            ArrayList<View> fieldLines = entry.getValue();
            for (int i = 1; i <= field.scale; i++) {
                View line = i <= fieldLines.size() ? fieldLines.get(i - 1) : null;
                values.put(alias(field.power, i), lineText(line, ViewIds.item_edit_details_text));
                if (field.mode == 2) numbers.add(alias(field.power, i));
                if (field.hasNumericValue()) {
                    values.put(ShelfSql.numberedNumResultAlias(field.power, i), lineText(line, ViewIds.item_edit_details_text2));
                    numbers.add(ShelfSql.numberedNumResultAlias(field.power, i));
                }
            }
        }
        for (Map.Entry<Integer, CompoundButton> entry : switches.entrySet()) {
            values.put(alias(entry.getKey(), 1), entry.getValue().isChecked() ? "1" : "");
            numbers.add(alias(entry.getKey(), 1));
        }
        if (AppSettings.getColumn(6).enabled) {
            // a stored rating the bar cannot show exactly stays as it is until the stars change
            String stored = shownValue(alias(6, 1));
            int rating = (int) ratingBar.getRating();
            values.put(alias(6, 1), rating == stars(stored) ? stored : numberText("" + rating));
            numbers.add(alias(6, 1));
        }
        if (AppSettings.getColumn(5).enabled) {
            values.put(alias(5, 1), imageUrl);
        }
        if (AppSettings.getColumn(20).enabled) {
            values.put(alias(20, 1), shownValue(alias(20, 1)));
        }
        return values;
    }

    /** the values that differ from the baseline, as the provider takes them */
    private ContentValues changedValues(HashMap<String, String> baseline) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> entry : currentValues().entrySet()) {
            String before = baseline.get(entry.getKey());
            String value = entry.getValue();
            if (value.equals(before == null ? "" : before.trim())) continue;
            // numbers have no empty value
            values.put(entry.getKey(), value.length() == 0 && numbers.contains(entry.getKey()) ? "0" : value);
        }
        return values;
    }

    private boolean hasChanges() {
        return imageState != 0 || changedValues(loaded).size() > 0;
    }

    /** saves the changes; a new item is inserted with all its values. Returns false when not saved. */
    private boolean saveItem() {
        HashMap<String, String> current = currentValues();
        String title = current.containsKey(alias(2, 1)) ? current.get(alias(2, 1)) : shownValue(alias(2, 1));
        if (title.length() == 0) {
            // an item without a title is not kept
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.error_save_item_title));
            return false;
        }
        ContentValues values = changedValues(itemId > 0 ? loaded : new HashMap<String, String>());
        ContentResolver cr = getContentResolver();
        try {
            String code = values.getAsString(alias(11, 1));
            // an item found only as itself keeps its code; another item's code gets a suffix
            boolean ownCode = itemId > 0 && ShelfUiHelper.lookupItemId(cr, code, false, AppSettings.scanDuplicates, shelfName) == 1
                    && ShelfUiHelper.lookupItemIdValue(cr, code, false, AppSettings.scanDuplicates, shelfName, true, null) == itemId;
            if (code != null && !ownCode) {
                ShelfUiHelper.updateCodeField(cr, values, AppSettings.scanDuplicates, shelfName);
            }
            if (itemId <= 0) {
                itemId = ContentUris.parseId(cr.insert(ShelfContentProvider.itemUri, values));
            } else if (values.size() > 0) {
                cr.update(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), values, null, null);
            }
            if (imageState == 1) {
                FileHelper.copyImageFile(imageLoader.fileNameForId(0), imageLoader.fileNameForId(itemId));
            } else if (imageState == 2) {
                FileHelper.deleteImage(imageLoader.fileNameForId(itemId));
            }
        } catch (Exception e) {
            AppLog.error("ITEM EDIT", "save failed: " + e.getMessage());
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.error_save_item_title) + " " + e.getMessage());
            return false;
        }
        AppLog.verbose("ITEM EDIT", "saved " + itemId);
        setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId)));
        loadItem();
        return true;
    }

    private void cancelEdit() {
        if (hasChanges()) {
            dialog = UiHelper.showConfirmDialog(this, ResourceText.getString(this, StringResourceIds.dlg_confirm_cancel_edit_title),
                    ResourceText.getString(this, StringResourceIds.dlg_confirm_cancel_edit_info), new ActionRequest(itemId, 10118, "", callbackHandler));
        } else {
            finish();
        }
    }

    @Override
    protected boolean isExtraBackHandled() {
        cancelEdit();
        return true;
    }

    /** the colour pair (background, text) as the lists show it; it opens the picker */
    private void showColorRow(final ItemState field) {
        findViewById(ViewIds.item_color_holder).setVisibility(View.VISIBLE);
        TextView title = (TextView) findViewById(ViewIds.item_color_title);
        title.setText(field.label);
        final TextView sample = (TextView) findViewById(ViewIds.item_color);
        final int[] colors = TitleParser.parseIntPair(shownValue(alias(20, 1)));
        sample.setBackgroundColor(colors[0]);
        sample.setTextColor(colors[1] != 0 ? colors[1] : title.getCurrentTextColor());
        sample.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog = UiHelper.showColorPickerDialog(activity, field.label, "", new ActionRequest(itemId, 10128, "", callbackHandler), colors[1], colors[0]);
            }
        });
    }

    /** puts the ISBN-13 or ISBN-10 form of the code into the code field */
    private void convertCode(boolean toIsbn13) {
        if (!lines.containsKey(11)) return;
        TextView code = (TextView) lines.get(11).get(0).findViewById(ViewIds.item_edit_details_text);
        String text = code.getText().toString().trim();
        code.setText(toIsbn13 ? BookCodes.toIsbn13(text) : BookCodes.toIsbn10(text));
    }

    /** the non-empty values of a field, one a line */
    private String fieldText(int field) {
        HashMap<String, String> current = currentValues();
        String text = "";
        for (int i = 1; i <= AppSettings.getColumn(field).scale; i++) {
            String value = CommonUtils.safeString(current.get(alias(field, i)));
            if (value.length() > 0) text += (text.length() > 0 ? "\n" : "") + value;
        }
        return text;
    }

    /** what share and clip give: 0 the code, 1 title, contributors and code, 2 every field */
    private String itemText(int part) {
        if (part == 0) return fieldText(11);
        String text = "";
        if (part == 1) {
            for (int field : new int[] { 2, 15, 11 }) {
                String value = fieldText(field);
                if (value.length() > 0) text += value + "\n";
            }
            return text.trim();
        }
        for (int field : lines.keySet()) {
            String value = fieldText(field).replace("\n", ", ");
            if (value.length() > 0) text += AppSettings.getColumn(field).label + ": " + value + "\n";
        }
        for (Map.Entry<Integer, CompoundButton> entry : switches.entrySet()) {
            if (entry.getValue().isChecked()) text += AppSettings.getColumn(entry.getKey()).label + "\n";
        }
        return text.trim();
    }

    private void shareItem(int part) {
        UiHelper.shareText(this, fieldText(2), itemText(part), "", ResourceText.getString(this, StringResourceIds.dlg_select_share),
                ResourceText.getString(this, StringResourceIds.error_no_launch));
    }

    private void clipItem(int part) {
        if (UiHelper.copyTextToClipboard(this, itemText(part))) {
            UiHelper.showShortToast(this, StringResourceIds.msg_saved_clip);
        }
    }

    private void promptCopyItem() {
        if (itemId <= 0) {
            UiHelper.showShortToast(this, StringResourceIds.error_not_yet_saved);
            return;
        }
        ActionRequest ar = new ActionRequest(itemId, 10117, loaded.get(alias(2, 1)), callbackHandler);
        dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.dlg_copy_item_title),
                ResourceText.getString(this, StringResourceIds.dlg_copy_item_msg), ar);
    }

    /** a copy of the stored item, as the item list makes it */
    private void copyItem(String title) {
        String name = CommonUtils.safeString(title).trim();
        if (name.length() == 0) return;
        ContentValues values = new ContentValues();
        values.put("DB_CUSTOM_REQUESTCODE", Integer.valueOf(10117));
        values.put("_title", name);
        values.put("_id", Long.valueOf(itemId));
        values.put("code", shownValue(alias(11, 1)));
        try {
            ShelfUiHelper.updateCodeValue(getContentResolver(), values, AppSettings.scanDuplicates, shelfName);
            getContentResolver().insert(ShelfContentProvider.itemUri, values);
        } catch (Exception e) {
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_copy_item_failed) + " " + name);
            return;
        }
        setResult(RESULT_OK);
        UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_copy_item_done) + " " + name);
    }

    private void confirmDeleteItem() {
        if (itemId <= 0) {
            UiHelper.showShortToast(this, StringResourceIds.error_not_yet_saved);
            return;
        }
        String title = loaded.get(alias(2, 1));
        dialog = UiHelper.showConfirmDialog(this, ResourceText.getString(this, StringResourceIds.dlg_delete_item_title) + ": " + title,
                ResourceText.getString(this, StringResourceIds.dlg_delete_item_msg), new ActionRequest(itemId, 10115, title, callbackHandler));
    }

    private void deleteItem(String title) {
        if (getContentResolver().delete(ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId), null, null) > 0) {
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_delete_item_done) + " " + title);
            setResult(RESULT_OK);
            finish();
        } else {
            UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_delete_item_failed) + " " + title);
        }
    }

    /** looks the item up online by its code (or title); it is saved first */
    private void lookupItem() {
        if (!saveItem()) return;
        buildFields();
        String code = shownValue(alias(11, 1));
        ShelfUiHelper.confirmInternetAction(this, new ActionRequest(itemId, 10236, code.length() > 0 ? code : shownValue(alias(2, 1)), callbackHandler), false);
    }

    private void startLookup(String code) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "code", "_title" });
        cursor.addRow(new Object[] { itemId, code, shownValue(alias(2, 1)) });
        UiHelper.setProgressVisible(this, true);
        BookInfoLookup.lookupList(this, imageLoader, 0, cursor, true, new ActionRequest(itemId, 10150, "", callbackHandler), false, new ActivityCallback(this));
        cursor.close();
    }

    /** shows the image of the item id, or of id 0 (temp.jpg) for a new choice */
    private void showImage(long sourceId) {
        imageView.setTag("");
        if (imageUrl.length() == 0) {
            imageView.setImageDrawable(ImageLoader.getMissingDrawable(this));
        } else {
            // the screen before this one turned image loading off when it paused
            imageLoader.lockCache();
            imageLoader.loadImage(this, imageView, imageUrl, sourceId, true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(MenuIds.menu_image_context, menu);
        ShelfUiHelper.localizeMenu(this, menu);
        // crop and edit work on the image file
        menu.findItem(ViewIds.menu_image_crop).setVisible(imageUrl.length() > 0);
        menu.findItem(ViewIds.menu_image_edit).setVisible(imageUrl.length() > 0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_image_web_select) {
            Intent intent = new Intent(this, ImageSelect.class);
            intent.putExtra("code", fieldText(11));
            intent.putExtra("_title", fieldText(2));
            intent.putExtra("search_text", fieldText(2));
            startActivityForResult(intent, 10126);
            return true;
        }
        if (id == ViewIds.menu_image_crop || id == ViewIds.menu_image_edit) {
            // a new image not yet saved waits in temp.jpg
            String file = imageLoader.fileNameForId(imageState == 1 ? 0 : itemId);
            editedMd5 = id == ViewIds.menu_image_crop ? ShelfUiHelper.pickImageCrop(this, 10127, file, editedFile)
                    : ShelfUiHelper.pickImageEdit(this, 10127, file, editedFile, true);
            return true;
        }
        if (id == ViewIds.menu_image_delete) {
            imageUrl = "";
            imageState = 2;
            showImage(itemId);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.menu_item_edit, menu);
        ShelfUiHelper.localizeMenu(this, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_shelf_edit_save) {
            if (saveItem()) finish();
        } else if (id == ViewIds.menu_shelf_edit_cancel) {
            cancelEdit();
        } else if (id == ViewIds.menu_shelf_edit_scan) {
            ScanHelper.launchScanner(this, 10106);
        } else if (id == ViewIds.menu_shelf_edit_lookup) {
            lookupItem();
        } else if (id == ViewIds.menu_shelf_edit_copy) {
            promptCopyItem();
        } else if (id == ViewIds.menu_shelf_edit_delete) {
            confirmDeleteItem();
        } else if (id == ViewIds.menu_shelf_edit_share_code) {
            shareItem(0);
        } else if (id == ViewIds.menu_shelf_edit_share_main) {
            shareItem(1);
        } else if (id == ViewIds.menu_shelf_edit_share_all) {
            shareItem(2);
        } else if (id == ViewIds.menu_shelf_edit_clip_code) {
            clipItem(0);
        } else if (id == ViewIds.menu_shelf_edit_clip_main) {
            clipItem(1);
        } else if (id == ViewIds.menu_shelf_edit_clip_all) {
            clipItem(2);
        } else if (id == ViewIds.menu_shelf_edit_toisbn13 || id == ViewIds.menu_shelf_edit_toisbn10) {
            convertCode(id == ViewIds.menu_shelf_edit_toisbn13);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no theme restart here: it would drop the changes not yet saved
        if (requestCode == 10106) {
            pendingAction = ScanHelper.handleScanResult(this, callbackHandler, requestCode, resultCode, data);
        } else if (requestCode == 10126 && resultCode == RESULT_OK && data != null) {
            imageUrl = CommonUtils.safeString(data.getStringExtra("image"));
            imageState = 1;
            showImage(0);
        } else if (requestCode == 10127 && editedMd5 != null
                && ShelfUiHelper.checkEditedImage(this, data, editedFile, imageLoader.fileNameForId(0), editedMd5)) {
            // the changed copy becomes the new image; an unchanged one leaves the image as it was
            imageState = 1;
            showImage(0);
        }
    }

    @Override
    protected boolean handleCallback(final ActionRequest request) {
        if (request == null) return true;
        switch (request.action) {
            case 10113:
                // a stored value chosen; -100 leaves the value to be typed
                if (request.selection >= 0 && request.value != null && valueTarget != null) {
                    valueTarget.setText(request.value);
                } else if (request.selection == -100 && valueTarget != null) {
                    valueTarget.requestFocus();
                }
                return true;
            case 10115:
                if (request.selection == 1) deleteItem(request.text);
                return true;
            case 10117:
                if (request.selection == 1) copyItem(request.value);
                return true;
            case 10118:
                if (request.selection == 1) finish();
                return true;
            case 10128: {
                // OK keeps the picked pair, reset sets both to 0, which clears it
                int back = ((ColorPickerView) request.secondaryData).selectedColor;
                int fore = ((ColorPickerView) request.primaryData).selectedColor;
                shown.put(alias(20, 1), TitleParser.formatIntPair(back, fore));
                showColorRow(AppSettings.getColumn(20));
                return true;
            }
            case 10130:
                imageLoader.deliverResult(request);
                return true;
            case 10150:
                // progress reports carry status 10151; the last report ends the lookup
                if (request.status != 10151) {
                    UiHelper.setProgressVisible(this, false);
                    if (request.errorText != null) UiHelper.showShortToast(this, request.errorText);
                    loadItem();
                    buildFields();
                }
                return true;
            case 10172: {
                pendingAction = null;
                // a valid scan becomes the code
                if (ScanHelper.resolveScanResult(this, request, true) != 1 && lines.containsKey(11)) {
                    ((TextView) lines.get(11).get(0).findViewById(ViewIds.item_edit_details_text)).setText(request.text);
                }
                return true;
            }
            case 10236:
                if (request.selection == 1) startLookup(request.text);
                return true;
            default:
                return super.handleCallback(request);
        }
    }
}
