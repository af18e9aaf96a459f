/*
 * Shows the shelves as a list, with per-shelf counts and a grand total in the action bar subtitle,
 * and runs the add, scan, loan, filter, rename, delete and export actions started from it. The
 * shelf cursor is queried off the main thread by ShelfLoadTask and bound through setViewValue. A
 * content observer keeps the total current while the activity is resumed. Dialogs and scanners
 * report back through handleCallback or onActivityResult, keyed by numeric request codes, and
 * several flows chain codes across calls. Multi-select state lives in selectedIds, a string of
 * comma-wrapped ids, and is saved and restored with the restart state.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.billing.AdManager;
import app.drawer.RestartState;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;

import java.util.ArrayList;
import java.util.List;

/**
 * As the adapter's ViewBinder, setViewValue decides visibility and text for every row view;
 * returning false hands a view back to SimpleCursorAdapter's default text binding.
 */
public class ShelfList extends ShelfBaseActivity implements SimpleCursorAdapter.ViewBinder
{
  /**
   * Static, so the queue and loader outlive an activity instance; onCreate and onResume point them
   * at the current instance's handler and callback.
   */
  static protected UpdateQueue listenerHolder = new UpdateQueue();
  static protected ImageLoader lifecycleHolder = new ImageLoader(6, null);

  /**
   * Passed to ScanHelper.addMultiScanItem for continuous scans; both scan entry points reset it to
   * 0 before starting.
   */
  protected int scanSource = 0;
  /**
   * Holds the web-link request chosen before its keyword exists (scan or typed text); the keyword
   * is filled into value later and the request is then launched by showLaunchError.
   */
  protected ActionRequest pendingRequest = null;
  protected SimpleCursorAdapter listAdapter = null;
  protected ProgressDialog progressDialog = null;
  protected boolean showProgress=false;
  protected AlertDialog alertDialog=null;
  /**
   * Scan result handed back by ScanHelper; it is saved in the restart state so the lookup dialog
   * can be shown again by initScanner after a restart.
   */
  protected ActionRequest scanResult=null;
  /**
   * Borrower name used for each code in the repeated loan-out scan loop; it must be non-empty for
   * a scanned code to be recorded as loaned.
   */
  protected String loanedTo = "";
  protected boolean multiMode=false;
  /**
   * Each selected id is stored wrapped in commas, so selecting 3 then 7 gives ",3,,7,"; a single
   * selection therefore contains no ",," and membership is tested by searching for ",id,".
   */
  protected StringBuilder selectedIds = new StringBuilder();
  /**
   * Maps a row id to the checkbox view last bound for it, so toggleSelection can tick the box
   * directly without rebinding the list.
   */
  protected LongSparseArray<View> checkBoxViews = new LongSparseArray<View>();
  /**
   * Built with callbackHandler, so onChange is delivered on that handler's thread; it is
   * registered on whichever cursor the adapter currently holds.
   */
  protected ShelfObserver contentObserver=new ShelfObserver(callbackHandler);
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Handler and callback are wired before super.onCreate because the shared static holders may
    // deliver results as soon as the base activity starts.
    lifecycleHolder.setHandler(callbackHandler);
    listenerHolder.callback=new ActivityCallback(this);
    
    standalone = true;
    premium=true;
    screenId = "screen-shelf";
    
    super.onCreate(savedInstanceState);
    
    lifecycleHolder.unlockCache();
    
    // The layout must be set before setEmptyText, initList and refreshActionBar, which all look
    // views up by id.
    setContentView(LayoutIds.list_shelves);
    setEmptyText();
    
    initList();
    refreshActionBar();
    selectItem(ViewIds.menu_drawer_shelf_list, false);
    UiHelper.hideKeyboard(this);
    
    // Runs last so any scan result restored by initList can reopen its lookup dialog.
    initScanner();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // Replacing the stored intent makes later getIntent calls see this intent rather than the one
    // that first started the activity.
    setIntent(intent);
    isSearchIntent(intent);
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  @Override
  protected void onPause()
  {
    // Cache unlocking is paired with lockCache in updateScreenState, which onResume reaches, so
    // the cache is locked only while the activity is in the foreground.
    lifecycleHolder.unlockCache();
    
    // Dialogs are dismissed here so they are not left attached to a window that is going away;
    // failures while dismissing are ignored.
    if (progressDialog!=null) 
    {
      try
      {
        progressDialog.dismiss();
        progressDialog=null;
      }
      catch (Exception e)
      {
      }
    }
    if (alertDialog != null)
    {
      try
      {
        alertDialog.dismiss();
        alertDialog=null;
      }
      catch (Exception e)
      {
      }
    }
    // Stops the observer from recounting while paused; onResume re-registers it through
    // refreshCursor.
    detachCursor();
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    lifecycleHolder.setHandler(callbackHandler);
    listenerHolder.callback=new ActivityCallback(this);
    
    super.onResume();
    
    // Re-registers the observer on the current cursor and recomputes the subtitle total, since
    // changes made while paused were not observed.
    refreshCursor();
    
    updateScreenState();
  }

  @Override
  public void onBackPressed()
  {
    // Back first leaves multi-select mode, clearing the selection; only a second press finishes
    // the activity.
    if (multiMode)
    {
      setMultiMode(false, null);
    }
    else
    {
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();

    // Three context menus depend on selection size: none, exactly one (no ",," in selectedIds) or
    // several.
    if (multiMode)
    {
      if (this.isSelectionEmpty())
      {
        menuInflater.inflate(MenuIds.menu_shelf_context_none, menu);
      }
      else if (isSingleSelection())
      {
        menuInflater.inflate(MenuIds.menu_shelf_context, menu);
      }
      else
      {
        menuInflater.inflate(MenuIds.menu_shelf_context_multi, menu);
      }
    }
    else
    {
      menuInflater.inflate(MenuIds.menu_shelf, menu);
    }
    ShelfUiHelper.localizeMenu(this, menu);

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean result = super.onPrepareOptionsMenu(menu);
    
    //*** only show library options if the loaned column is enabled
    boolean ptLibrary=AppSettings.getColumn(21).enabled;

    MenuItem pt;

    pt = menu.findItem(ViewIds.menu_shelf_library);
    if (pt!=null)
    {
      pt.setVisible(ptLibrary);
    }

    return result;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    
    if (multiMode)
    {
      long shelfId=0;
      String shelfName=null;
      boolean selectAllMode=false;
      // With nothing selected only select-all is allowed; any other item shows a toast and is not
      // consumed.
      if (this.isSelectionEmpty())
      {
        if (itemId == ViewIds.menu_shelf_select_all)
        {
          shelfId = -998L;
          shelfName = ResourceText.getString(this, StringResourceIds.txt_multi_shelf);
          selectAllMode=true;
          return handleMenuAction(itemId, shelfId, shelfName, selectAllMode);
        }

        UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi_shelf));
        return false;
      }
      else if (isSingleSelection())
      {
        // A single selection is stored as ",id,", so stripping the commas leaves just the digits;
        // ",42," becomes "42".
        String idStr=selectedIds.toString().replace(",", "");
        shelfId = Long.parseLong(idStr);
        shelfName = shelfNameForId(shelfId);
      }
      else
      {
        // For several shelves the value -998 takes the place of a real id, the name becomes the
        // multi-shelf text, and selectAllMode tells the rename dialog to start empty and act on
        // the whole selection.
        shelfId = -998L;
        shelfName = ResourceText.getString(this, StringResourceIds.txt_multi_shelf);
        selectAllMode=true;
      }
      return handleMenuAction(itemId, shelfId, shelfName, selectAllMode);
    }
    else
    {
      if (itemId == ViewIds.menu_home_favourites_set)
      {
        AppSettings.setFavourite(this, 0, 1, 0L, "", 0, false, "");
        return true;
      }
      else if (itemId == ViewIds.menu_help)
      {
        dialog=ShelfUiHelper.createHelpDialog(this, callbackHandler);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_options)
      {
        ShelfUiHelper.openPreferences(this);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_search)
      {
        this.navigateTo(this, ShelfItemSearch.class);
        return true;
      }
      else if (itemId == ViewIds.menu_export_import)
      {
        ShelfExporter.showExportImportChoice(this, -999L, callbackHandler);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_add)
      {
        showAddMenu();
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_filter)
      { 
        showFilterMenu();
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_scan)
      {
        // Each scan entry uses its own request code; onActivityResult passes all of these to
        // ScanHelper and the result comes back through handleCallback with code 10172.
        launchScanner(10105);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_scan_search)
      {
        launchScanner(10158);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_scan_web)
      {
        // Picking a link leads to callback 10124, which stores the request and starts a scan whose
        // code becomes the search keyword.
        showWeblinkDialog(10124);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_type_search)
      {
        showFindDialog(10159);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_type_web)
      {
        // Picking a link leads to callback 10160, which asks for typed text that becomes the
        // search keyword.
        showWeblinkDialog(10160);
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_library_in)
      {
        startLibraryIn();
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_library_out)
      {
        startLibraryOut();
        return true;
      }
      else if (itemId == ViewIds.menu_shelf_multi_scan)
      {
        scanSource = 0;
        startScan();
        return true;
      }
      else if (itemId == ViewIds.menu_export_import)
      {
        exportSelected();
        return true;
      }

      return super.onOptionsItemSelected(menuItem);
    }
  }

  @Override
  protected void onDestroy()
  {
    AdManager.init();
    super.onDestroy();
  }
  
  @Override
  public boolean setViewValue(View view, Cursor data, int columnIndex)
  {
    //check not tag views
    int vid=view.getId();
    // The row container is bound to _id only so it has a binding; returning true leaves it
    // untouched.
    if (vid==ViewIds.shelf_item)
    {
      return true;
    }
    else if (vid==ViewIds.shelf_multi)
    {
      // Records this row's checkbox against its id and stores the id as the view's tag, which
      // multi_clicked reads back to toggle the selection.
      long id=data.getLong(data.getColumnIndex("_id"));
      this.checkBoxViews.put(id, view);
      
      view.setTag(id);
      view.setVisibility(multiMode ? View.VISIBLE:View.GONE);
      ((CompoundButton)view).setChecked(selectedIds.indexOf(","+id+",")>=0);
      return true;
    }
    else if (vid==ViewIds.shelf_spacer)
    {
      // The spacer follows the hide-totals setting, the same way the left total count does.
      view.setVisibility(AppSettings.hideShelfTotals? View.GONE:View.VISIBLE);
      return true;
    }
    
    // Only the three total views read the column value; other views start from 0 and never use
    // icTotal.
    long icTotal = vid==ViewIds.shelf_count_all || 
      vid==ViewIds.shelf_count_total_right || 
      vid==ViewIds.shelf_count_total_right_top ? data.getLong(columnIndex):0;
    if (vid==ViewIds.shelf_count_all || 
        vid==ViewIds.shelf_count_total_right || 
        vid==ViewIds.shelf_count_total_right_top )
    {
      // When wanted items are excluded, the row's wanted count is subtracted and clamped at zero;
      // a total of 5 with 7 wanted shows 0, not -2.
      if (AppSettings.excludeWantedTotal && AppSettings.getColumn(9).enabled)
      {
        int col=data.getColumnIndex("count_wanted");
        if (col>=0)
        {
          icTotal-=data.getLong(col);
        }
        if (icTotal<0) 
        {
          icTotal=0;
        }
      }
    }

    // displayShelfTotal picks where the total appears: 1 fills the left count, 0 the right count,
    // 2 the top-right count; the other positions are hidden or blank.
    if (vid==ViewIds.shelf_count_all)
    {
      view.setVisibility(AppSettings.hideShelfTotals? View.GONE:View.VISIBLE);
      if (AppSettings.displayShelfTotal==1)
      {
        ((TextView) view).setText("" + icTotal);
      }
      else
      {
        ((TextView) view).setText("");
      }
      return true;
    }
    else if (vid==ViewIds.shelf_count_total_right)
    {
      view.setVisibility(AppSettings.displayShelfTotal==0 && !AppSettings.hideShelfTotals ? View.VISIBLE:View.GONE);
      ((TextView) view).setText("" + icTotal);
      return true;
    }
    else if (vid==ViewIds.shelf_count_total_right_top)
    {
      view.setVisibility(AppSettings.displayShelfTotal==2 ? View.VISIBLE:View.GONE);
      ((TextView) view).setText("" + icTotal);
      return true;
    }
    else if (vid==ViewIds.shelf_image_total_right || vid==ViewIds.shelf_image_total_right_top || vid==ViewIds.shelf_image_total_left)
    {
      if (vid==ViewIds.shelf_image_total_right && AppSettings.displayShelfTotal==0) {}
      if (vid==ViewIds.shelf_image_total_left && AppSettings.displayShelfTotal==1) {}
      if (vid==ViewIds.shelf_image_total_right_top && AppSettings.displayShelfTotal==2) {}
      
      // Every total icon view is hidden; the left one is INVISIBLE rather than GONE, so it still
      // takes its space in the row.
      int img = AppSettings.tagIcons ? 0:0;
      int visX=View.GONE;
      if (vid==ViewIds.shelf_image_total_left)
      {  
        visX=View.INVISIBLE;     
      }
      view.setVisibility(visX);
      if (AppSettings.hideShelfTotals && vid!=ViewIds.shelf_image_total_right_top)
      {
        view.setVisibility(View.GONE);
      }
      ((ImageEmojiView) view).setImageResource(img);
      return true;
    }
    else if (vid==ViewIds.shelf_count_wanted || vid==ViewIds.shelf_caption_wanted || vid==ViewIds.shelf_image_wanted)
    {
      // Each count group (count, caption, icon) is driven by one column id: 9 for wanted, 8 for
      // not viewed, 7 for owned and 21 for loaned.
      return bindCountView(vid, view, 9, true, ViewIds.shelf_caption_wanted, ViewIds.shelf_image_wanted);
    }
    else if (vid==ViewIds.shelf_count_not_viewed || vid==ViewIds.shelf_caption_not_viewed || vid==ViewIds.shelf_image_not_viewed)
    {
      // Not-viewed uses the column's negative icon (extra) and the "no" caption text, unlike the
      // other groups.
      boolean result=bindCountView(vid, view, 8, false, ViewIds.shelf_caption_not_viewed, ViewIds.shelf_image_not_viewed);
      // With viewedNotOwned set, the count text is overwritten from count_owned_not_viewed instead
      // of the bound not-viewed column.
      if (AppSettings.viewedNotOwned && vid==ViewIds.shelf_count_not_viewed)
      {
        int col=data.getColumnIndex("count_owned_not_viewed");
        long icCount = data.getLong(col);
        ((TextView) view).setText("" + icCount);
        return true;
      }
      return result;
    }
    else if (vid==ViewIds.shelf_count_owned || vid==ViewIds.shelf_caption_owned || vid==ViewIds.shelf_image_owned)
    {
      return bindCountView(vid, view, 7, true, ViewIds.shelf_caption_owned, ViewIds.shelf_image_owned);
    }
    else if (vid==ViewIds.shelf_count_loaned || vid==ViewIds.shelf_caption_loaned || vid==ViewIds.shelf_image_loaned)
    {
      return bindCountView(vid, view, 21, true, ViewIds.shelf_caption_loaned, ViewIds.shelf_image_loaned);
    }
    // Any view not handled above falls back to the adapter's default binding.
    return false;
  }

  @Override
  protected boolean handleBack()
  {
    // Same rule as onBackPressed: the base class only handles back when not in multi-select mode.
    if (multiMode)
    {
      setMultiMode(false, null);
      return true;
    }
    else
    {
      return super.handleBack();
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    
    // Returning from the preferences screen: settings may have changed, so the list, action bar
    // and theme are refreshed.
    if (requestCode == 10104)
    {
      refreshAfterChange();
      refreshActionBar();
      restartIfThemeChanged();
    }
    else if ((requestCode==10105) || 
        (requestCode==10125) || 
        (requestCode==10129) || 
        (requestCode==10158) || 
        (requestCode==10193) || 
        (requestCode==10194) )
    {
      // The scan result is kept in scanResult so it survives a restart; returning here skips the
      // reload done by the other branches.
      scanResult = ScanHelper.handleScanResult(this, callbackHandler, requestCode, resultCode, intent);
      AppLog.verbose("SCAN-RETURN", resultCode+" "+(scanResult!=null));
      return;
    }
    else if (requestCode==10264)
    {
      if (multiMode)
      {
        setMultiMode(false, "");
      }
      reloadAsync();
      restartIfThemeChanged();
    }
  }

  @Override
  public Object onSaveInstanceData()
  {
    try
    {
      // The slots in data and the extras keys must stay in step with restoreInstanceState, which
      // reads them back by index and by name.
      RestartState rs = new RestartState();
      rs.data = new Object[] { pendingRequest, scanResult, }; //*** do not save actual dialogs
      rs.extras.put("currentScanningLoanedTo", loanedTo);
      rs.extras.put("inMultiMode", multiMode);
      rs.extras.put("multiSelectList", selectedIds.toString());
      return rs;
    }
    catch (Exception e)
    {
      AppLog.error("InstanceData", e.getMessage());
      return null;
    }
  }

  /**
   * Tags come from refreshActionBar's addActionButton calls; "NONE" buttons, the arrows, match no
   * branch and do nothing.
   */
  public void action_button_clicked(View view)
  {
    String tag=view.getTag().toString().toLowerCase();
    if (tag.equalsIgnoreCase("MULTI"))
    {
      setMultiMode(true, "");
    }
    else if (tag.equalsIgnoreCase("NOMULTI"))
    {
      setMultiMode(false, "");
    }
    else if (tag.equalsIgnoreCase("ADD"))
    {
      showAddMenu();
    }
    else if (tag.equalsIgnoreCase("SCAN"))
    {
      scanSource = 0;
      startScan();
    }
    else if (tag.equalsIgnoreCase("FILTER"))
    {
      showFilterMenu();
    }
    else if (tag.equalsIgnoreCase("LIBIN"))
    {
      startLibraryIn();
    }
    else if (tag.equalsIgnoreCase("LIBOUT"))
    {
      startLibraryOut();
    }
    else if (tag.equalsIgnoreCase("SEARCH"))
    {
      this.navigateTo(this, ShelfItemSearch.class);
    }
    else if (tag.equalsIgnoreCase("EXPORT"))
    {
      dialog=ShelfExporter.showExportImportChoice(this, -999L, callbackHandler);
    }
    else if (tag.equalsIgnoreCase("SETTINGS"))
    {
      ShelfUiHelper.openPreferences(this);
    }
    else if (tag.equalsIgnoreCase("DELETE"))
    {
      showDeleteShelfMenu();
    }
    else if (tag.equalsIgnoreCase("SHELF"))
    {
      // In multi mode this renames every selected shelf; showRenameShelfDialog refuses when the
      // selection is empty.
      showRenameShelfDialog(ResourceText.getString(this, StringResourceIds.txt_multi_shelf), 0L, true);
    }
  }

  /**
   * Outside multi mode, tapping a row is handled through onListItemSelected instead.
   */
  public void item_clicked(View view)
  {
    if (multiMode)
    {
      toggleItem(view, false);
    }
  }

  /**
   * The checkbox tag holds the row id set in setViewValue.
   */
  public void multi_clicked(View view)
  {
    toggleSelection(view.getTag().toString());
  }

  private void startLibraryIn()
  {
    ScanHelper.launchScanner(this, 10193);
  }

  private void startLibraryOut()
  {
    // Choosing a borrower here leads, through callbacks 10196 and 10197, to startLoanScan.
    dialog = ShelfUiHelper.createLoanDialog(this, "", 0L, 2, null, callbackHandler);
  }

  /**
   * An empty or null name starts nothing; otherwise the name is kept in loanedTo and each code
   * scanned under 10194 is marked as loaned to it.
   */
  private void startLoanScan(String borroweredBy)
  {
    if (borroweredBy != null && borroweredBy.length() > 0)
    {
      loanedTo = borroweredBy;
      ScanHelper.launchScanner(this, 10194);
    }
  }
  
  private void startScan()
  {
    ScanHelper.launchScanner(this, 10125);
  }

  private void showLoanDialog()
  {
    // The input dialog reports back with code 10197, carrying the typed borrower name in value.
    ActionRequest ar = new ActionRequest(0L, 10197, "", callbackHandler);
    ar.values = "";
    ar.extraId = 2L;
    dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.dlg_loan_item_title), ResourceText.getString(this, StringResourceIds.dlg_loan_item_msg), ar );
  }
  
  private void launchScanner(int requestCode)
  {
    ScanHelper.launchScanner(this, requestCode);
  }

  /**
   * Builds three parallel lists where index i gives a label, a filter type and a column id;
   * handleCallback 10203 reads the type and column at the chosen index.
   */
  private void showFilterMenu()
  {
    List<String> labels = new ArrayList<String>();
    List<Integer> cols = new ArrayList<Integer>();
    List<Integer> opts = new ArrayList<Integer>();
    
    //all items
    labels.add(ResourceText.getString(this, StringResourceIds.menu_view_all));
    // Filter types used here: 9 all items, 10 pick a field's value, 11 empty fields, 4 loaned, 2
    // and 1 yes and no on a column.
    cols.add(9);
    opts.add(0);
    
    //select filter value
    labels.add(ResourceText.getString(this, StringResourceIds.menu_filter_field));
    cols.add(10);
    opts.add(0);
    
    //empty values
    labels.add(ResourceText.getString(this, StringResourceIds.menu_filter_empty));
    cols.add(11);
    opts.add(0);
    
    //loaned
    ItemState cs=AppSettings.getColumn(21);
    if (cs.enabled)
    {
      labels.add(ResourceText.getString(this, StringResourceIds.menu_filter_loaned));
      cols.add(4);
      opts.add(cs.power);
    }
    
    //create a list for all enabled toggle
    String templateYes=ResourceText.getString(this, StringResourceIds.app_title_filter_items_yes);
    String templateNo=ResourceText.getString(this, StringResourceIds.app_title_filter_items_no);
    // Each enabled column of kind 3 adds two entries, yes (type 2) then no (type 1), both with the
    // column's power; for two such columns the list grows by four.
    for (int i=0; i<AppSettings.columnIds.length; i++)
    {
      ItemState fs=AppSettings.getColumn(AppSettings.columnIds[i]);
      if (fs.enabled)
      {
        switch (fs.kind)
        {
          case 3:
            labels.add(templateYes.replace("{field}", fs.label));
            cols.add(2);
            opts.add(fs.power);

            labels.add(templateNo.replace("{field}", fs.label));
            cols.add(1);
            opts.add(fs.power);
            break;
        }
      }
    }
    
    ActionRequest ar = new ActionRequest(0L, 10203, "", callbackHandler);
    ar.options = cols;
    ar.values = opts;
    String[] labelArray = new String[labels.size()];
    labels.toArray(labelArray);
    String title = ResourceText.getString(this, StringResourceIds.menu_filter);
    dialog = UiHelper.showListDialog(this, title, labelArray, ar);
  }
  
  /**
   * True only for ACTION_SEARCH intents with a non-empty "query" extra.
   */
  private Boolean isSearchIntent(Intent intent)
  {
    final String action = intent.getAction();
    if (Intent.ACTION_SEARCH.equals(action))
    {
      String searchKeystr=intent.getStringExtra("query");
      if (searchKeystr != null && searchKeystr.length() > 0)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The reload is skipped before the adapter exists, since initList performs the first load
   * itself.
   */
  private void refreshAfterChange()
  {
    updateScreenState();
    
    if (listAdapter != null)
    {
      reloadAsync();
    }
  }
  
  private void updateScreenState()
  {
    // Keep-screen-on follows the stored preference each time this runs, so a changed setting takes
    // effect on return from preferences.
    if (PreferenceStore.keepScreenOn)
    {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    else
    {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    refreshView();
    
    lifecycleHolder.lockCache();
  }
  
  private void refreshView()
  {
    refreshList();
  }
  
  private void refreshList()
  {
    openPreferences();
  }
  
  protected void initList()
  {
    AppLog.verbose("INIT", "start");
    try
    {
      Intent intent = getIntent();
      // Intents without data get the shelf URI, so code that reads the intent's data has a value.
      if (intent.getData() == null)
      {
        intent.setData(ShelfContentProvider.shelfUri);
      }

      AppLog.verbose("INIT SHELF", "get cursor");

      listAdapter = createAdapter();
      listAdapter.setViewBinder(this);
      setListAdapter(listAdapter);
      AppLog.verbose("INIT SHELF", "listview");
      listView.setLongClickable(true); 
      // A long press on a row enters multi-select with that row already selected; in multi mode it
      // is consumed and does nothing.
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
         @Override
         public boolean onItemLongClick(AdapterView<?> parentView, View v, int position, final long id)
         {
           if (!multiMode)
           {
             setMultiMode(true, ""+id);
           }
           return true;
         }
      });

      // A restart state restores multi mode and the selection before the first load, so the
      // rebound checkboxes show the saved choices.
      RestartState rs = getRestartState();
      if (rs != null)
      {
        restoreInstanceState(rs);
      }
      
      isSearchIntent(getIntent());
      
      //load cursor
      reloadAsync();
    }
    catch (Exception e)
    {
      AppLog.error("INIT SHELF", e.getMessage());
      UiHelper.showToast(this, e.getMessage());
    }
    AppLog.verbose("INIT SHELF", "ready");
  }

  protected void refreshActionBar()
  {
    // The bar area is shown only when the action-bar setting is on and it contains the button row;
    // otherwise it is hidden and no buttons are built.
    LinearLayout outerLayout = (LinearLayout) findViewById(ViewIds.action_bar_area);
    LinearLayout ll = null;
    if (outerLayout != null)
    {
      ll = (LinearLayout) outerLayout.findViewById(ViewIds.action_buttons);
      if (AppSettings.actionBar && (ll != null))
      {
        outerLayout.setVisibility(View.VISIBLE);
      }
      else
      {
        outerLayout.setVisibility(View.GONE);
      }
    }

    if (ll == null)
    {
      return;
    }

    // The buttons are rebuilt on every call because the set depends on multi mode and on whether
    // the loan column is enabled.
    ll.removeAllViews();

    addActionButton(ll, "NONE", StringResourceIds.txt_blank_string, DrawableIds.arrow_left, true);

    if (multiMode)
    {
      addActionButton(ll, "NOMULTI", StringResourceIds.btn_cancel, DrawableIds.btn_color_cancel, true);
      addActionButton(ll, "DELETE", StringResourceIds.btn_delete, DrawableIds.btn_color_delete, true);
      addActionButton(ll, "SHELF", StringResourceIds.btn_shelf, DrawableIds.btn_color_shelf, true);
      addActionButton(ll, "EXPORT", StringResourceIds.btn_export, DrawableIds.btn_color_exportimport, true);
    }
    else
    {
      addActionButton(ll, "MULTI", StringResourceIds.btn_multi, DrawableIds.btn_color_multi, true);
      addActionButton(ll, "ADD", StringResourceIds.btn_add, DrawableIds.btn_color_add, true);
      addActionButton(ll, "SCAN", StringResourceIds.btn_scan_item, DrawableIds.btn_color_scan2, true);
      ItemState loanState = AppSettings.getColumn(21);
      if (loanState.enabled)
      {
        addActionButton(ll, "LIBIN", StringResourceIds.btn_library_in, DrawableIds.btn_color_scan_in, true);
        addActionButton(ll, "LIBOUT", StringResourceIds.btn_library_out, DrawableIds.btn_color_scan_out, true);
      }
      addActionButton(ll, "FILTER", StringResourceIds.btn_filter, DrawableIds.btn_color_filter, true);
      addActionButton(ll, "EXPORT", StringResourceIds.btn_export, DrawableIds.btn_color_exportimport, true);
      addActionButton(ll, "SEARCH", StringResourceIds.btn_search, DrawableIds.btn_color_search, true);
    }
    addActionButton(ll, "NONE", StringResourceIds.txt_blank_string, DrawableIds.arrow_right, true);
  }

  protected SimpleCursorAdapter createAdapter()
  {
    // The from and to arrays are matched by position, so changing one needs the same change in the
    // other; count_all feeds all total views and _id feeds the checkbox and the row container,
    // leaving setViewValue to decide what each shows.
    SimpleCursorAdapter ad = new SimpleCursorAdapter( this, LayoutIds.shelf_listitem, null, new String[] 
    { 
      "shelf", "count_all", "count_all", 
      "count_all", "count_all", "count_all", 
      "count_all", "count_all", 
      "count_owned", "count_owned", "count_owned", 
      "count_wanted", "count_wanted", "count_wanted", 
      "count_not_viewed", "count_not_viewed", "count_not_viewed", 
      "count_loaned", "count_loaned", "count_loaned", 
      "_id", "_id"
    }, 
    new int[] 
    { 
      ViewIds.shelf_title, ViewIds.shelf_spacer, ViewIds.shelf_count_all, 
      ViewIds.shelf_image_total_left, ViewIds.shelf_count_total_right, ViewIds.shelf_image_total_right, ViewIds.shelf_count_total_right_top, ViewIds.shelf_image_total_right_top, 
      ViewIds.shelf_count_owned, ViewIds.shelf_caption_owned, ViewIds.shelf_image_owned, 
      ViewIds.shelf_count_wanted, ViewIds.shelf_caption_wanted, ViewIds.shelf_image_wanted, 
      ViewIds.shelf_count_not_viewed, ViewIds.shelf_caption_not_viewed, ViewIds.shelf_image_not_viewed, 
      ViewIds.shelf_count_loaned, ViewIds.shelf_caption_loaned, ViewIds.shelf_image_loaned,
      ViewIds.shelf_multi, ViewIds.shelf_item
    });

    return ad;
  }

  protected Cursor loadCursor()
  {
    // The subtitle is reset to 0 before the query, so a stale total does not linger while loading.
    setCountText("" + 0);
    // No projection or selection is given, so the columns and rows come from the provider's own
    // defaults.
    Cursor shelvesCursor = getContentResolver().query(ShelfContentProvider.shelfUri, null, null, null, null);
    return shelvesCursor;
  }
  
  /**
   * Registers the observer and recomputes the subtitle total from the given cursor; a null cursor
   * changes nothing.
   */
  protected void attachCursor(Cursor shelvesCursor)
  {
    if (shelvesCursor == null)
    {
      return;
    }
    
    // Registration errors are ignored; the count below is still refreshed.
    try
    {
      //register observer
      shelvesCursor.registerContentObserver(contentObserver);
    }
    catch (Exception ex)
    {
    }
    
    //refresh count
    updateCountFromCursor(shelvesCursor);
  }
  
  protected void refreshCursor()
  {
    if (listAdapter!=null)
    {
      attachCursor(listAdapter.getCursor());//update count
    }
  }
  
  protected void detachCursor()
  {
    if (listAdapter!=null)
    {
      unregisterObserver(listAdapter.getCursor());
    }
  }
  
  /**
   * Errors are ignored, so unregistering a cursor the observer was never registered on does not
   * stop the caller.
   */
  protected void unregisterObserver(Cursor shelvesCursor)
  {
    if (shelvesCursor == null)
    {
      return;
    }
    try
    {
      shelvesCursor.unregisterContentObserver(contentObserver);
      
    }
    catch (Exception ex)
    {
    }
  }

  protected void reloadAsync()
  {
    // Posting to the UI thread lets reloadAsync be called from any thread.
    postShowLoading();

    // THREAD_POOL_EXECUTOR lets the load run in parallel with other AsyncTasks instead of waiting
    // behind them on the serial executor.
    new ShelfLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  @SuppressLint("StaticFieldLeak")
  private class ShelfLoadTask extends AsyncTask<String, Void, Cursor>
  {
    @Override
    protected void onPreExecute()
    {
      try
      {
        setCountText("" + 0);
      }
      catch (Exception ex)
      {
        AppLog.error("REFRESH LIST", "failed to clear list: " + ex.getMessage());
      }
      UiHelper.hideKeyboard(activity);
    }

    @Override
    protected Cursor doInBackground(String... dummySheets)
    {
      try
      {
        // Looper.prepare throws if the pooled thread already has a looper, so the error is
        // ignored; the looper lets UI helper calls from this thread, such as the toast below, be
        // made.
        Looper.prepare();
      }
      catch (Exception ex)
      {
      }

      try
      {
        // Creates an adapter if the activity has none yet, so getCursor below has an adapter to
        // read from.
        if (listAdapter == null)
        {
          listAdapter = createAdapter();
        }
        
        //detach observer from previous cursor
        Cursor oldCursor = listAdapter.getCursor();
        if (oldCursor!=null)
        {
          final Cursor ltOldCursor=oldCursor;
          // Unregistering is posted to the UI thread before this method returns, so it runs ahead
          // of onPostExecute, where changeCursor replaces and closes the old cursor.
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              unregisterObserver(ltOldCursor);
            }
          });
        }
        
        Cursor shelvesCursor = loadCursor();
        
        return shelvesCursor;
      }
      catch (Exception ex)
      {
        AppLog.error("REFRESH LIST", "failed to load list: " + ex.getMessage());
        UiHelper.showShortToast(activity, StringResourceIds.error_no_list);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Cursor result)
    {
      try
      {
        // changeCursor swaps in the new cursor and closes the old one; a null result from a failed
        // load leaves the list empty.
        listAdapter.changeCursor(result);
        attachCursor(result);
      }
      catch (Exception ex)
      {
        AppLog.error("REFRESH LIST", "failed to update list: " + ex.getMessage());
        UiHelper.showShortToast(activity, StringResourceIds.error_no_list);
      }
      hideLoading();
    }
  }
  
  private void setEmptyText()
  {
    // Both the platform empty view and the layout's own empty view get the no-results text.
    ResourceText.setViewTextById(this, android.R.id.empty, StringResourceIds.no_results, 0);
    ResourceText.setViewTextById(this, ViewIds.list_empty, StringResourceIds.no_results, 0);
  }
  
  private void postShowLoading()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          showLoadingIndicator();
        }
        catch (Exception ex)
        {
        }
      }
    });
  }

  /**
   * Puts the empty view back to the no-results text once loading ends, and hides the progress bar
   * and any progress dialog.
   */
  private void hideLoading()
  {
    UiHelper.setProgressVisible(this, false);
    ((TextView) findViewById(android.R.id.empty)).setText(ResourceText.getString(this, StringResourceIds.no_results));
    findViewById(ViewIds.prg_items).setVisibility(View.GONE);
    if (progressDialog != null)
    {
      progressDialog.dismiss();
    }
  }
  
  private void showLoadingIndicator()
  {
    // An existing dialog is dismissed first, so repeated loads do not stack progress dialogs.
    if (progressDialog!=null)
    {
      hideLoading();
    }
    
    UiHelper.setProgressVisible(this, true);
    
    // A dialog is created only when showProgress is set; otherwise the inline progress view is
    // shown and the list hidden.
    if (showProgress)
    {
      progressDialog = new ProgressDialog(this);
    }
    ((TextView) findViewById(android.R.id.empty)).setText(ResourceText.getString(this, StringResourceIds.dlg_prg_search_text));
    if (progressDialog!=null)
    {
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(ResourceText.getString(this, StringResourceIds.dlg_prg_search_text));
      progressDialog.show();
    }
    else //*** show progress view in the layout instead of a dialog
    {
      try
      {
        this.findViewById(ViewIds.prg_items).setVisibility(View.VISIBLE);
      }
      catch (Exception ex)
      {
      }
      try
      {
        this.findViewById(android.R.id.list).setVisibility(View.GONE);
      }
      catch (Exception ex)
      {
      }
    }
  }
  
  private void showAddMenu()
  {
    String[] labels = new String[4];
    labels[0] = ResourceText.getString(this, StringResourceIds.menu_add_shelf);
    labels[1] = ResourceText.getString(this, StringResourceIds.menu_add_item);
    labels[2] = ResourceText.getString(this, StringResourceIds.menu_add_type);
    labels[3] = ResourceText.getString(this, StringResourceIds.menu_find_add);

    // The chosen index comes back under 10202: 0 new shelf, 1 editor, 2 add by typed code, 3
    // lookup screen.
    ActionRequest ar = new ActionRequest(0L, 10202, "", callbackHandler);
    dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_add), labels, ar);
  }
  
  private void openEditor()
  {
    // Id 0 appended to the item URI is passed to the editor; its result comes back under 10264,
    // which reloads the list.
    Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0L);
    Intent intent = new Intent(Intent.ACTION_EDIT, uri);
    startActivityForResult(intent, 10264);
  }

  private void openLookup()
  {
    Intent intent = new Intent(this, ShelfListLookup.class);
    intent.putExtra("shelf", "");
    intent.putExtra("shelf_id", 0);
    // The lookup counter is incremented before the lookup screen starts.
    BookInfoLookup.lookupSeq++;
    startActivity(intent);
  }
  
  private void showAddItemTypeDialog()
  {
    dialog = UiHelper.showInputDialog(this, 2, AppSettings.allNumberInputs, ResourceText.getString(this, StringResourceIds.dlg_add_item_type_title), ResourceText.getString(this, StringResourceIds.dlg_add_item_type_msg), new ActionRequest(0L, 10147, "", callbackHandler));
  }
  
  /**
   * A code already in the collection opens a search for it, using the code without its check digit
   * as the search text; otherwise it is added through the multi-scan path.
   */
  private void handleScannedCode(String code)
  {
    int lookupCount = ShelfUiHelper.lookupItemId(getContentResolver(), code, false, AppSettings.scanDuplicates, null);
    if (lookupCount > 0)
    {
      //existing matches - show search
      ShelfUiHelper.startItemSearch(this, BarcodeScanner.stripCheckDigit(code), code, "code", 0);
    }
    else
    {
      ScanHelper.addMultiScanItem(listenerHolder, activity, lifecycleHolder, scanSource, code, "");
    }
  }
  
  private void showNewShelfDialog()
  {
    dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.dlg_new_shelf_title), ResourceText.getString(this, StringResourceIds.dlg_new_shelf_msg), new ActionRequest(0L, 10101, "", callbackHandler));
  }

  /**
   * Null names and names empty after TitleParser.cleanPath are ignored; an all-lowercase name is
   * also passed through cleanSortTitle before insertion.
   */
  private void addShelf(String name)
  {
    if (name==null)
    {
      return;
    }
    
    String cleanName=TitleParser.cleanPath(name);
    if (cleanName.length()==0)
    {
      return;
    }
    if (cleanName.equals(cleanName.toLowerCase()))
    {
      cleanName=TitleParser.cleanSortTitle(cleanName);
    }
    
    ContentValues cv = new ContentValues();
    cv.put("_title", cleanName);
    getContentResolver().insert(ShelfContentProvider.shelfUri, cv);

    UiHelper.showShortToast(activity, ResourceText.getString(this, StringResourceIds.dlg_new_shelf_done) + " " + cleanName);
  }
  
  private void showFindDialog(int requestCode)
  {
    dialog = UiHelper.showInputDialog(this, 3, false, ResourceText.getString(this, StringResourceIds.menu_find), ResourceText.getString(this, StringResourceIds.dlg_add_item_type_msg), new ActionRequest(0L, requestCode, "", callbackHandler));    
  }
  
  /**
   * Linear scan of the adapter rows; getItem moves the shared cursor to that row. An id not in the
   * list returns the default shelf text.
   */
  private String shelfNameForId(long id)
  {
    for (int i=0; i<listAdapter.getCount(); i++)
    {
      Cursor itemCursor=(Cursor)listAdapter.getItem(i);
      if (id==itemCursor.getLong(itemCursor.getColumnIndex("_id")))
      {
        return itemCursor.getString(itemCursor.getColumnIndex("shelf"));
      }
    }
    return ResourceText.getString(this, StringResourceIds.default_shelf);
  }
  
  private boolean isSelectionEmpty()
  {
    return selectedIds.length()==0;
  }
  
  private boolean isSingleSelection()
  {
    // True when exactly one id is stored: ",3," has no ",," but ",3,,7," does.
    return selectedIds.indexOf(",,")<0 && selectedIds.length()>0;
  }
  
  private void clearSelection(boolean refresh)
  {
    selectedIds.setLength(0);
    if (refresh)
    {
      // invalidateViews rebinds the visible rows, so setViewValue resets each checkbox from
      // selectedIds.
      getListView().invalidateViews();
    }
  }
  
  public void selectAll()
  {
    //if everything is already selected, the selection is cleared instead
    boolean allSelected=selectedIds.length()>1;
    StringBuilder sb = new StringBuilder();
    for (int i=0; i<listAdapter.getCount(); i++)
    {
      Cursor itemCursor=(Cursor)listAdapter.getItem(i);
      String idTag=","+itemCursor.getString(itemCursor.getColumnIndex("_id"))+",";
      sb.append(idTag);
      // Any listed id missing from the selection marks it as not complete; the new selection then
      // becomes every listed id, while a complete one is cleared.
      if (selectedIds.indexOf(idTag)<0)
      {
        allSelected=false;
      }
    }
    clearSelection(false);
    if (!allSelected)
    {
      selectedIds.append(sb.toString());
    }
    getListView().invalidateViews();
    invalidateOptionsMenu();
  }
  
  public void toggleSelection(String id)
  {
    // The checkbox is looked up from the map filled during binding, so the id must belong to a row
    // that has been bound.
    View checkView = checkBoxViews.get(Long.parseLong(id));
    String idTag=","+id+",";
    boolean wasSingle=isSingleSelection();
    if (selectedIds.indexOf(idTag)<0)
    {
      selectedIds.append(idTag);
      ((CompoundButton)checkView).setChecked(true);
    }
    else
    {
      // Removes every ",id," occurrence; the other ids keep their comma wrapping.
      CommonUtils.replaceAll(selectedIds, idTag, "");
      ((CompoundButton)checkView).setChecked(false);
    }
    // The options menu only changes when moving into or out of a single selection, so it is
    // rebuilt just then.
    if (wasSingle || isSingleSelection())
    {
      invalidateOptionsMenu();
    }
  }
  
  /**
   * Shared by the three multi-mode context menus; shelfId, shelfName and selectAllMode are already
   * resolved by the caller from the selection size.
   */
  private boolean handleMenuAction(int itemId, long shelfId, String shelfName, boolean selectAllMode)
  {
    if (itemId == ViewIds.menu_shelf_select_all)
    {
      selectAll();
      return true;
    }
    else if (itemId == ViewIds.menu_shelf_rename_shelf)
    {
      showRenameShelfDialog(shelfName, shelfId, selectAllMode);
      return true;
    }
    else if (itemId == ViewIds.menu_shelf_delete_shelf)
    {
      confirmDeleteShelf(shelfName, shelfId);
      return true;
    }
    else if (itemId == ViewIds.menu_shelf_delete_shelf_items)
    {
      showDeleteItemsDialog(shelfName, shelfId);
      return true;
    }
    else if (itemId == ViewIds.menu_export_import)
    {
      exportSelected();
      return true;
    }
    return false;
  }
  
  /**
   * Any mode change clears the selection; entering with an id selects it at once, as the
   * long-press does.
   */
  private void setMultiMode(boolean mode, String selectedId)
  {
    multiMode=mode;
    clearSelection(false);
    if (mode && !CommonUtils.isNullOrBlank(selectedId))
    {
      toggleSelection(selectedId);
    }
    // Rebinding the rows shows or hides their checkboxes, which setViewValue ties to multiMode.
    getListView().invalidateViews();
    
    invalidateOptionsMenu();
    refreshActionBar();
  }
  
  /**
   * Builds the export target: -1 with no text outside multi mode, or a list of id and name pairs
   * for the selection.
   */
  private void exportSelected()
  {
    long filter=-998;
    String filterText;
    if (multiMode)
    {
      StringBuilder sb = new StringBuilder();
      String ids[] = CommonUtils.splitToArray(selectedIds.toString(), ",");
      long lastId=-998;
      filterText="";
      // Each selected id contributes "id,name"; selecting shelf 5 named "Books" gives "5,Books".
      for (String id:ids)
      {
        if (!CommonUtils.isNullOrBlank(id))
        {
          try
          {
            if (sb.length()>0)
            {
              sb.append(",");
            }
            lastId=Long.parseLong(id);
            filterText=shelfNameForId(lastId);
            sb.append(lastId+","+filterText);
          }
          catch (Exception ex)
          {
          }
        }
      }
      int pos=sb.indexOf(",");
      // Exactly one comma means exactly one pair, so the export uses that id and name; for
      // "5,Books,7,Games" the filter stays -998 and the whole pair list is passed as text.
      if (pos>0 && pos==sb.lastIndexOf(","))
      {
        //single shelf
        filter=lastId;
      }
      else
      {
        filterText = sb.toString();
      }
    }
    else
    {
      filter=-1;
      filterText="";
    }
    ShelfExporter.launchExportAssign(this, filterText, filter, "");
  }
  
  private void initScanner()
  {
    // Shows the lookup dialog for a pending scan result, if any, and keeps whatever ScanHelper
    // returns as the new pending result.
    scanResult=ScanHelper.showLookupDialog(this, callbackHandler, scanResult);
  }
  
  private void addItemByCode(String code)
  {
    try
    {
      // Failures are reported with a toast naming the code; an error in the toast itself is
      // ignored.
      ScanHelper.addItem(listenerHolder, this, lifecycleHolder, code, "");
    }
    catch (Exception ex)
    {
      try
      {
        UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.dlg_add_item_type_failed)+" "+code);
      }
      catch (Exception ex2)
      {
      }
    }
  }

  @Override
  protected void onListItemSelected(AbsListView l, View v, int position, long id)
  {
    if (multiMode)
    {
      toggleSelection(""+id);
    }
    else
    {
      //open items
      Cursor c=null;
      // Rows that cannot be read are ignored; otherwise the shelf's name and id open its item
      // list.
      try
      {
        c=(Cursor)getListAdapter().getItem(position);
        if (c==null)
        {
          return;
        }
      }
      catch (Exception ex)
      {
        return;
      }
      openShelf(c.getString(c.getColumnIndex("shelf")), id);
    }
  }

  private void openShelf(String shelfName, long shelfId)
  {
    if (multiMode)
    {
      setMultiMode(false, "");
    }
    Intent intent = new Intent(this, ShelfItems.class);
    intent.putExtra("_id", shelfId);
    intent.putExtra("_title", shelfName);
    // The result comes back under 10264, which reloads the shelf list.
    startActivityForResult(intent, 10264);
  }

  private void toggleItem(View v, boolean doShow)
  {
    // Tapping anywhere on a row in multi mode acts as a tap on its checkbox.
    View mv=v.findViewById(ViewIds.shelf_multi);
    if (mv!=null)
    {
      multi_clicked(mv);
    }
  }

  private void confirmDeleteShelf(String shelfTitle, long id)
  {
    // Outside multi mode, id 0 is refused with a toast; in multi mode the 0 passed from the delete
    // menu is allowed because deleteShelves uses the selection instead.
    if (id==0 && !multiMode)
    {
      UiHelper.showShortToast(this, StringResourceIds.dlg_delete_shelf_not_unshelved);
      return;
    }
    // A confirmed dialog calls back with 10103, which deletes shelves but keeps their items.
    dialog = UiHelper.showOkCancelDialog(this, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_title) + ": " + shelfTitle, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_msg), new ActionRequest(id, 10103, shelfTitle, callbackHandler));
  }

  class ShelfObserver extends ContentObserver 
  {
    public ShelfObserver(Handler handler) 
    {
      super(handler);
    }

    /**
     * Runs when the observed cursor's data changes and only recomputes the subtitle total; the
     * list itself is reloaded elsewhere.
     */
    @Override
    public void onChange(boolean selfChange) 
    {
      super.onChange(selfChange); 
      
      try
      {
        if (activity!=null)
        {
          updateCount();
        }
      }
      catch (Exception ex)
      {
      }
    }
  }

  protected void updateCount()
  {
    if (listAdapter!=null)
    {
      //get count from cursor
      updateCountFromCursor(listAdapter.getCursor());
    }
    else
    {
      setCountText("" + 0);
    }
  }
  
  /**
   * Sums the chosen count column over every row and shows it in the subtitle; field -1 shows 0 and
   * a null cursor changes nothing.
   */
  protected void updateCountFromCursor(Cursor shelvesCursor)
  {
    if (shelvesCursor==null)
    {
      return;
    }
    int fieldToUse=AppSettings.displayTotalField;
    if (fieldToUse==-1)
    {
      setCountText("" + 0);
      return;
    }
    
    int idxWanted=-1;
    // When wanted items are excluded, each row's wanted count is subtracted; rows with count_all
    // 10 and 4 and wanted 2 and 1 total 11.
    if (AppSettings.excludeWantedTotal && AppSettings.getColumn(9).enabled)
    {
      idxWanted=shelvesCursor.getColumnIndex("count_wanted");
    }
    
    // Field ids other than those in the switch, such as 0, keep the count_all column.
    int i = shelvesCursor.getColumnIndex("count_all"); //default subtotal
    switch (fieldToUse)
    {
      case 21:
        i = shelvesCursor.getColumnIndex("count_loaned");
        break;
      case 8:
        i = shelvesCursor.getColumnIndex(AppSettings.viewedNotOwned ? "count_owned_not_viewed" : "count_not_viewed");
        break;
      case 9:
        i = shelvesCursor.getColumnIndex("count_wanted");
        break;
      case 7:
        i = shelvesCursor.getColumnIndex("count_owned");
        break;
    }

    int hnSubTotal = 0;
    // Walking the cursor moves its position; moveToFirst returns false on an empty cursor, so the
    // total stays 0.
    boolean more = shelvesCursor.moveToFirst();
    while (more)
    {
      hnSubTotal += shelvesCursor.getInt(i);
      if (idxWanted>=0) //*** exclude wanted 
      {
        hnSubTotal-=shelvesCursor.getInt(idxWanted);
      }
      more = shelvesCursor.moveToNext();
    }
    setCountText("" + hnSubTotal);
  }

  protected void setCountText(final String countText)
  {
    // Always posts to the UI thread because callers include ShelfLoadTask's background work.
    this.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          String noStr="";
          int col=AppSettings.displayTotalField;
          // Field -1 clears the subtitle and field 0 shows the bare number; other fields append
          // the column's yes text (no text for field 8), or clear the subtitle when that column is
          // disabled.
          if (col==-1)
          {
            getSupportActionBar().setSubtitle(noStr);
            return;
          }
          else if (col!=0)
          {
            ItemState cs=AppSettings.getColumn(col);
            if (cs.enabled)
            {
              int positiveStr=col==8 ? StringResourceIds.opt_tagno : StringResourceIds.opt_tagyes;
              String tagStr=ResourceText.getString(activity, positiveStr).replace("{tag}", cs.label).trim();
              noStr=" "+tagStr;
            }
            else
            {
              getSupportActionBar().setSubtitle(noStr);
              return;
            }
          }
          getSupportActionBar().setSubtitle(countText+noStr);
        }
        catch (Exception ex)
        {
        }
      }
    });
  }
  
  /**
   * Lists only the link parsers whose type ids share at least one value with the linked shelf
   * types; indices maps each dialog position back to its parser index.
   */
  private void showWeblinkDialog(int requestCode)
  {
    List<Integer> indices=new ArrayList<Integer>();
    String[] labels;

    AppSettings.reloadLinks();
    
    //add linked options only
    for (int i=0; i<AppSettings.webLookupParsers.size(); i++)
    {
      LinkEntry it=AppSettings.webLookupParsers.get(i);
      if (!java.util.Collections.disjoint(it.typeIds, PreferenceStore.linkedShelfTypes))
      {
        indices.add(i);
      }
    }
    
    labels = new String[indices.size()];
    for (int i=0; i<indices.size(); i++)
    {
      LinkEntry lrq = AppSettings.webLookupParsers.get(indices.get(i));
      if (!java.util.Collections.disjoint(lrq.typeIds, PreferenceStore.linkedShelfTypes))
      {
        //add name
        labels[i] = CommonUtils.expandPlaceholders(lrq.displayName);
      }
    }
    ActionRequest ar = new ActionRequest(0L, requestCode, "", callbackHandler);
    // The position to parser mapping travels with the request, so showLaunchError can find the
    // parser from the chosen position.
    ar.values=indices;
    dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.dlg_select_weblink), labels, ar);
  }
  
  /**
   * Handles one view of a count group: the count, its caption or its icon. Disabled columns and
   * hidden totals hide every view of the group.
   */
  private boolean bindCountView(int vid, View view, int columnId, boolean showingPositive, int captionView, int imageView)
  {
    ItemState os=AppSettings.getColumn(columnId);
    if (!os.enabled || AppSettings.hideShelfTotals)
    {
      view.setVisibility(View.GONE);
      return true;
    }
    view.setVisibility(View.VISIBLE);
    int xc=0;
    // Icon resource ids come from the column: stage for the yes state, extra for the no state;
    // with tag icons off the value is 0.
    if (showingPositive)
    {
      xc=os.stage;
    }
    else
    {
      xc=os.extra;
    }
    if (!AppSettings.tagIcons)
    {
      xc=0;
    }
    
    // The icon shows only when there is a resource id, and the caption only when there is not, so
    // a count shows either an icon or text beside it.
    if (vid == imageView)
    {
      if (xc == 0)
      {
        view.setVisibility(View.GONE);
      }
      else
      {
        ((ImageEmojiView) view).setImageResource(xc);
      }
      return true;
    }
    else if (vid == captionView)
    {
      if (xc == 0)
      {
        int posStr=showingPositive?StringResourceIds.opt_tagyes:StringResourceIds.opt_tagno;
        String caption=ResourceText.getString(this, posStr).replace("{tag}", os.label).trim();
        ((TextView)view).setText(caption);
      }
      else
      {
        view.setVisibility(View.GONE);
      }
      return true;
    }
    // For the count view itself, false tells the adapter to bind the number as text.
    fixLayoutWidth(view);
    return false;
  }
  
  private void fixLayoutWidth(View view)
  {
    // With no icons the count view is set to wrap its content.
    if (!AppSettings.tagIcons)
    {
      ViewGroup.LayoutParams lp=view.getLayoutParams();
      lp.width=LinearLayout.LayoutParams.WRAP_CONTENT;
      view.setLayoutParams(lp);
    }
  }
  
  //*** in multi mode the dialog starts with an empty name
  private void showRenameShelfDialog(String oldName, long id, boolean reloadLater)
  {
    // In multi mode with nothing selected the dialog is not shown.
    if (reloadLater && this.isSelectionEmpty())
    {
      UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi_shelf));
      return;
    }
    String title=ResourceText.getString(this, StringResourceIds.dlg_rename_shelf_title) + ": " + oldName;
    String message=ResourceText.getString(this, StringResourceIds.dlg_rename_shelf_msg);
    // Multi-mode renames start the input empty; the dialog calls back with 10102 carrying the id
    // and old name.
    ActionRequest ar = new ActionRequest(id, 10102, reloadLater ? "" : oldName, callbackHandler);
    dialog = UiHelper.showInputDialog(this, 3, false, title, message, ar);
  }
  
  private void renameShelves(long id, String shelf, String newShelfName)
  {
    // In multi mode each selected id is renamed from its listed name to the same new name,
    // skipping ids that fail to parse, and multi mode is left afterwards.
    if (multiMode)
    {
      String ids[] = selectedIds.toString().split("[,]");
      for (String smid:ids)
      {
        if (!CommonUtils.isNullOrBlank(smid))
        {
          long mid=0;
          try
          {
            mid=Long.parseLong(smid);
            String oldShelfName=shelfNameForId(mid);
            renameShelf(mid, oldShelfName, newShelfName);
          }
          catch (Exception ex)
          {
          }
        }
      }
      setMultiMode(false, "");
    }
    else
    {
      renameShelf(id, shelf, newShelfName);
    }
  }
  
  private void renameShelf(long id, String oldName, String title)
  {
    if (title==null)
    {
      return;
    }
    
    String newName="";
    // The default shelf name and "unshelved" both count as the empty name, so renaming the default
    // shelf to "unshelved" makes no change.
    if (oldName.equalsIgnoreCase(AppSettings.defaultShelfName))
    {
      oldName="";
    }
    if (oldName.equalsIgnoreCase("unshelved"))
    {
      oldName="";
    }
    String cleanName = TitleParser.cleanPath(title);
    
    if (cleanName.equalsIgnoreCase(AppSettings.defaultShelfName))
    {
      cleanName = "";
    }
    // A new name equal to the default name or "unshelved" leaves newName empty.
    if (!cleanName.equalsIgnoreCase("unshelved"))
    {
      newName = cleanName;
    }
    // The provider is only updated when the name actually changes, so a rename to the same name
    // shows no toast.
    if (!oldName.equals(newName))
    {
      ContentValues cv=new ContentValues();
      cv.put("_title", newName);
      Uri uri = ContentUris.withAppendedId(ShelfContentProvider.shelfUri, id);
      getContentResolver().update(uri, cv, null, null);
      UiHelper.showShortToast(activity, ResourceText.getString(this, StringResourceIds.dlg_rename_shelf_done)+" " + oldName);
    }
  }
  
  private void showDeleteShelfMenu()
  {
    if (multiMode && this.isSelectionEmpty())
    {
      UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.error_no_multi_shelf));
      return;
    }
    String[] labels = new String[2];
    labels[0] = ResourceText.getString(this, StringResourceIds.menu_delete_shelf_only);
    labels[1] = ResourceText.getString(this, StringResourceIds.menu_delete_shelf_items);

    // The choice comes back under 10204: 0 deletes the shelves only, 1 deletes the shelves with
    // their items.
    ActionRequest ar = new ActionRequest(0L, 10204, "", callbackHandler);
    dialog = UiHelper.showListDialog(this, ResourceText.getString(this, StringResourceIds.menu_delete_shelf), labels, ar);
  }
  
  private void deleteShelves(long id, String shelf, boolean deleteFiles)
  {
    if (multiMode)
    {
      // Splits the comma-wrapped selection; the empty pieces between commas are skipped by the
      // blank check.
      String ids[] = selectedIds.toString().split("[,]");
      for (String smid:ids)
      {
        if (!CommonUtils.isNullOrBlank(smid))
        {
          long mid=0;
          try
          {
            mid=Long.parseLong(smid);
            String oldShelfName=shelfNameForId(mid);
            deleteShelf(mid, oldShelfName, deleteFiles);
          }
          catch (Exception ex)
          {
          }
        }
      }
      setMultiMode(false, "");
    }
    else
    {
      deleteShelf(id, shelf, deleteFiles);
    }
  }
  
  private void deleteShelf(long id, String shelf, boolean deleteFiles)
  {
    if (shelf==null)
    {
      return;
    }
    // Shelf 0 is only deleted when its items go too.
    if (id==0 && !deleteFiles) //*** not empty shelf
    {
      return;
    }

    List<Long> mediaImages=new ArrayList<Long>();
    // Item ids are read before the delete call, while the shelf's items can still be queried; none
    // are read when images are always kept.
    if (deleteFiles && !AppSettings.alwaysKeepImages)
    {
      Cursor itemCursor=ShelfExporter.queryShelfItems(this, id);
      mediaImages=ShelfExporter.readIdsFromCursor(itemCursor);
      itemCursor.close();
    }

    Uri deleteUri = ContentUris.withAppendedId(ShelfContentProvider.shelfUri, id);
    // The selection argument tells the provider whether to delete the shelf's items ("delete") or
    // keep them ("keep").
    int deletedItems = getContentResolver().delete(deleteUri, null, new String[]{deleteFiles ? "delete":"keep"});
    if (deletedItems > 0)
    {
      UiHelper.showShortToast(activity, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_done)+" " + shelf);
      // Image files named after the collected item ids are removed only when the provider reports
      // deleted rows.
      for (long itemId:mediaImages)
      {
        FileHelper.deleteImage(itemId+".jpg");
      }
    }
    else
    {
      UiHelper.showShortToast(activity, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_failed)+" " + shelf);
    }
  }

  private void showDeleteItemsDialog(String shelfTitle, long id)
  {
    // A confirmed dialog calls back with 10148, which deletes shelves together with their items.
    dialog = UiHelper.showOkCancelDialog(this, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_title) + ": " + shelfTitle, ResourceText.getString(this, StringResourceIds.dlg_delete_shelf_items_msg), new ActionRequest(id, 10148, shelfTitle, callbackHandler));
  }
  
  /**
   * Builds the lookup URL from the parser picked in the link dialog, putting the URL-encoded
   * keyword in place of {keywords}, and opens it; an empty keyword or out-of-range position opens
   * nothing.
   */
  private void showLaunchError(ActionRequest ar)
  {
    // The pending request is consumed here, so a later scan result cannot launch it twice.
    pendingRequest = null;
    int sel = ar.selection;
    List<Integer> matches = (List<Integer>) ar.values;
    if (sel >=0 && sel < matches.size())
    {
      String keyword=ar.value;
      if (keyword!=null && keyword.length()>0)
      {
        LinkEntry lrq=AppSettings.webLookupParsers.get(matches.get(sel));
        String lu = CommonUtils.expandPlaceholders(lrq.values[0]).replace("{keywords}", WebClient.urlEncodeRfc(ar.value));
        UiHelper.openUrl(this, lu, ResourceText.getString(this, StringResourceIds.error_no_launch)); 
      }
    }
  }
  
  protected void restoreInstanceState(RestartState rs)
  {
    // Must read the slots and keys in the same order and under the same names that
    // onSaveInstanceData writes them.
    Object[] data = (Object[]) rs.data;
    pendingRequest = (ActionRequest) data[0];
    scanResult = (ActionRequest) data[1];
    
    loanedTo = rs.extras.get("currentScanningLoanedTo").toString();
    multiMode=(Boolean)rs.extras.get("inMultiMode");
    selectedIds = new StringBuilder(rs.extras.get("multiSelectList").toString());
  }
  
  @Override
  protected boolean handleCallback(final ActionRequest ar)
  {
    // The current dialog has reported back, so the reference is cleared before handling.
    dialog=null;
    // Codes handled by the base activity stop here.
    boolean isHandled=super.handleCallback(ar);
    if (isHandled) { return true; }

    try
    {
      final int requestCode=ar.action;
      
      if (requestCode==10124)
      {
        //scan first, and then launch url
        if (ar.selection>=0 && ar.selection< AppSettings.webLookupParsers.size())
        {
          // The chosen link is held until a scan supplies its keyword under scanner code 10129.
          pendingRequest = ar;
          launchScanner(10129);
        }
        return true;
      }
      else if (requestCode==10130)
      {
        this.runOnUiThread(new Runnable() 
        {
          @Override
          public void run()
          {
            // Delivered on the UI thread, where the loader's handler set in onCreate and onResume
            // can use the result.
            lifecycleHolder.deliverResult(ar);
          }
        });
        return true;
      }
      else if (requestCode==10164)
      {
        this.runOnUiThread(new Runnable() 
        {
          @Override
          public void run()
          {
            startScan();
          }
        });
        return true;
      }
      else if (requestCode==10172)
      {
        scanResult=null;
  
        // A result type of 1 means scan again; ar.id carries the scanner request code that
        // produced this result and picks the branch below.
        int resultType = ScanHelper.resolveScanResult(this, ar, true);
        boolean rescan = resultType == 1;
        String scannedCode = ar.text;
        AppLog.verbose("SCAN-RESULT", scannedCode+" "+ rescan);
        
        switch ((int)ar.id)
        {
          case 10105:
            if (rescan)
            {
              launchScanner(10105);
            }
            else
            {
              handleScannedCode(scannedCode);
            }
            break;
          case 10129:
            if (rescan)
            {
              launchScanner(10129);
            }
            else if (pendingRequest!=null && scannedCode!=null && scannedCode.length()>0)
            {
              pendingRequest.value = scannedCode;
              activity.runOnUiThread(new Runnable() 
              {
                @Override
                public void run()
                {
                  showLaunchError(pendingRequest);
                }
              });
            }
            break;
          case 10125:
            // Continuous add: each good code is added, then the scanner opens again whether or not
            // a code was taken.
            if (!rescan)
            {
              ScanHelper.addMultiScanItem(listenerHolder, activity, lifecycleHolder, scanSource, scannedCode, "");
            }
            startScan();
            break;
          case 10158:
            if (rescan)
            {
              launchScanner(10158);
            }
            else
            {
              ShelfUiHelper.startItemSearch(this, scannedCode, scannedCode, "code", 0);
            }
            break;
          case 10193:
            // Library-in loop: each scanned code updates item field 21 and the scanner reopens; a
            // scan returning no code ends the loop.
            if (scannedCode != null && scannedCode.length() > 0)
            {
              ShelfUiHelper.updateItemField(this, scannedCode, 3, 21, "", true);
              startLibraryIn();
            }
            break;
          case 10194:
            // Loan-out loop: each code is recorded against loanedTo and the scanner reopens for
            // the same borrower until a scan returns no code.
            if (loanedTo.length() > 0 && scannedCode != null && scannedCode.length() > 0)
            {
              ShelfUiHelper.updateItemField(this, scannedCode, 4, 21, loanedTo, true);
              startLoanScan(loanedTo);
            }
            break;
        }
        return true;
      }
      else if (requestCode == 10183)
      {
        AppLog.warn("RESTORE", "Restore called back to shelfApp");
        // Runs the toast on the UI thread; after this branch control leaves the if-chain, notifies
        // the provider and returns true.
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            try
            {
              if (ar.value==null || ar.value.length()==0)
              {
                UiHelper.showShortToast(activity, StringResourceIds.pref_action_restore_done);
              }
              else
              {
                String newText = ResourceText.getString(activity, StringResourceIds.pref_action_restore_failed)+": " + ar.value;
                UiHelper.showShortToast(activity, newText);
              }
            }
            catch (Exception ex)
            {
            }
          }
        });
      }
      else if (requestCode == 10159)
      {
        // The typed text is copied to the clipboard before the search starts.
        String query=ar.value.trim();
        
        //copy it to clipboard so the user can click once
        UiHelper.copyTextToClipboard(activity, query); 
        
        if (query!=null && query.length()>0)
        {
          ShelfUiHelper.startSearch(activity, query);
        }
        return true;
      }
      else if (requestCode==10160)
      {
        if (ar.selection>=0 && ar.selection< AppSettings.webLookupParsers.size())
        {
          pendingRequest = ar;
          showFindDialog(10161);
        }
        return true;
      }
      else if (requestCode==10161)
      {
        // Completes the typed-text web lookup begun under 10160 with the text just entered.
        pendingRequest.value = ar.value.trim();
        UiHelper.copyTextToClipboard(activity, pendingRequest.value);
        showLaunchError(pendingRequest);
        return true;
      }
      else if (requestCode==10196)
      {
        showLoanDialog();
        return true;
      }
      else if (requestCode==10197)
      {
        startLoanScan(ar.value);
        return true;
      }
      else if (requestCode==10265)
      {
        // Position 0 exports the selection, or everything outside multi mode; other positions go
        // to ShelfExporter.
        if (ar.selection==0)
        {
          //use selection or current
          exportSelected();
        }
        else
        {
          dialog=ShelfExporter.onExportChoice(this, callbackHandler, ar, "", "");
        }
        return true;
      }
      else if (requestCode==10191)
      {
        if (ar.selection>=0)
        {
          // Saves the chosen subtotal field, then updateCount redraws the subtitle with it.
          ShelfPreferences.saveDisplayTotalField(this, ar.selection, ar);
          updateCount();
        }
        return true;
      }
      else if (requestCode==10148)
      {
        // Only a value of "1" from the confirm dialog deletes; in multi mode the selection
        // replaces ar.id.
        if (ar.value.equals("1"))
        {
          deleteShelves(ar.id, ar.text, true);
        }
        return true;
      }
      else if (requestCode==10102)
      {
        renameShelves(ar.id, ar.text, ar.value);
        return true;
      }
      else if (requestCode==10204)
      {
        if (ar.selection==0) //*** delete only selected shelf
        {
          // Id 0 is passed as a placeholder; deleteShelves uses the multi-mode selection instead.
          confirmDeleteShelf(ResourceText.getString(this, StringResourceIds.txt_multi_shelf), 0L);
        }
        if (ar.selection==1) //*** delete items and shelf
        {
          showDeleteItemsDialog(ResourceText.getString(this, StringResourceIds.txt_multi_shelf), 0L);
        }
        return true;
      }
      else if (requestCode==10103)
      {
        if (ar.value.equals("1"))
        {
          deleteShelves(ar.id, ar.text, false);
        }
        return true;
      }
      else if (requestCode==10101)
      {
        addShelf(ar.value);
        return true;
      }
      else if (requestCode==10202)
      {
        if (ar.selection==0) //*** shelf
        {
          showNewShelfDialog();
        }
        if (ar.selection==1) //*** item
        {
          openEditor();
        }
        if (ar.selection==2) //*** item by type
        {
          showAddItemTypeDialog();
        }
        if (ar.selection==3)
        {
          openLookup();
        }
        return true;
      }
      else if (requestCode==10147)
      {
        addItemByCode(ar.value);
        return true;
      }
      else if ((requestCode == 10203))
      {
        if (ar.selection>=0)
        {
          int selType = (Integer)((List<Integer>)ar.options).get(ar.selection);
          int fieldToUse = (Integer)((List<Integer>)ar.values).get(ar.selection);
          String shelfName = ResourceText.getString(this, StringResourceIds.txt_info_all_items);
          if ((selType==2) || (selType==1))
          {
            ShelfUiHelper.startItemFilter(this, (selType==2) ? fieldToUse : -fieldToUse, -1L, shelfName);
          }
          else if (selType==4) 
          {
            ShelfUiHelper.startItemFilter(this, fieldToUse, -1L, shelfName);
          }
          else if (selType==9)
          {
            // All-items passes a fixed constant in place of a column id.
            ShelfUiHelper.startItemFilter(this, -2147483647, -1L, shelfName);
          }
          else if (selType==10) 
          {
            dialog=ShelfUiHelper.createFilterFieldDialog(this, callbackHandler, true, false, 0);
          }
          else if (selType==11) 
          {
            dialog=ShelfUiHelper.createFilterFieldDialog(this, callbackHandler, true, true, 1);
          }
        }
        return true;
      }
      else if (requestCode==10213)
      {
        if (ar.selection>=0)
        {
          List<Integer> values=(List<Integer>)ar.choiceValues;
          CharSequence[] options=(CharSequence[])ar.choices;
          String filterTitle=ResourceText.getString(this, StringResourceIds.dlg_filter_select).replace("{field}", options[ar.selection]);
          int columnId=values.get(ar.selection);
          
          ar.title=filterTitle;
          // Mode 0 asks for a value, as a select list for column kinds 21 and 22 or as free text,
          // and reports back under 10214 with the column id in the request's id; mode 1 filters at
          // once on the negated column id.
          if (ar.mode==0)
          {
            ActionRequest req=new ActionRequest(columnId, 10214, "", callbackHandler);
            ItemState cs=AppSettings.getColumn(columnId);
            if (cs.kind==21 || cs.kind==22)
            {
              req.extraId=columnId;
              req.title=filterTitle;
              req.selection=-999;
              dialog=ShelfUiHelper.showValueSelectDialog(this, filterTitle, columnId, "", true, req, callbackHandler);
            }
            else
            {
              dialog = UiHelper.showInputDialog(this, 3, false, filterTitle, ResourceText.getString(this, StringResourceIds.dlg_filter_value), req);
            }
          }
          else if (ar.mode==1)
          {
            //non-blank for this field
            ShelfUiHelper.startItemFilterWithText(this, -columnId, -1L, "", "", "", 0);
          }
        }
        return true;
      }
      else if (requestCode==10214)
      {
        //show input
        if (ar.selection==-100)
        {
          //reload this layer with edit text
          ar.selection=0;
          dialog = UiHelper.showInputDialog(this, 3, false, ar.title, ResourceText.getString(this, StringResourceIds.dlg_filter_value), ar);
        }
        else
        {
          if (ar.value!=null && ar.value.length()>0)
          {
            ShelfUiHelper.startItemFilterWithText(this, (int)ar.id, -1L, "", "", ar.value, 0);
          }
        }
        return true;
      }
      else
      {
        // Unknown codes return false so they count as unhandled.
        return false;
      }
    }
    catch (Exception ex)
    {
      // Any error while handling a callback shows a generic toast and reports it as unhandled.
      UiHelper.showShortToast(activity, StringResourceIds.error_dialog_setvalue);
      return false;
    }
    
    try
    {
      // Reached only from branches that do not return, such as 10183; it notifies the provider,
      // then reports the callback as handled.
      ShelfContentProvider.notifyContextChanged(this);
    }
    catch (Exception ex)
    {
    }
    
    return true;
  }
  
}
