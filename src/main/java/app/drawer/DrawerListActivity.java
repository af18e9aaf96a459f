package app.drawer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * A drawer activity hosting an optional list view inside a single content frame.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class DrawerListActivity extends DrawerActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	/** Tracks the theme state of the activity to monitor changes. */
	protected ThemeTracker themeState = new ThemeTracker();
	/** True unless a restart state was recovered. */
	protected boolean themeNeeded = true;
	/** Set to true when the activity is restarting. */
	protected boolean restarting = false;
	/** True if the drawer stays usable; false locks it and shows an up button instead. */
	public boolean standalone = false;
	/** The embedded list view. */
	protected AbsListView listView = null;
	/** The activity to navigate to on back when standalone. */
	public static Class<?> targetActivity;

	/** Locate and bind the list view/adapter if it exists. */
	private void bindListView() {
		// Only an AbsListView is accepted. If the view is missing or of another type, listView
		// keeps its previous value.
		View view = findViewById(android.R.id.list);
		if (!(view instanceof AbsListView))
			return;
		listView = (AbsListView) view;
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		// A null empty view is accepted, so an empty list just shows nothing.
		listView.setEmptyView(findViewById(android.R.id.empty));
	}

	/**
	 * Navigate to a separate activity preserving the drawer as applicable.
	 * @param src The source activity.
	 * @param target The target activity.
	 * @return True if the request was processed, false otherwise.
	 */
	protected boolean navigateTo(Activity src, Class<?> target) {
		if (target == null || src == null)
			return false;
		// Only the simple class names are compared, so a target with the same simple name as the
		// source is treated as the current screen and nothing starts.
		String[] parts = target.getName().split("\\.");
		String tName = parts[parts.length - 1];
		parts = src.getLocalClassName().split("\\.");
		if (tName.equals(parts[parts.length - 1]))
			return false;
		Intent intent = new Intent(src, target);
		// The drawer selection is carried in the intent so the new activity can restore it.
		putDrawerState(intent);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// CLEAR_TOP reuses an existing instance of the target in the task instead of stacking a
		// duplicate.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b = new Bundle();
		onSaveInstanceState(b);
		src.startActivity(intent, b);
		// Zero transitions, together with NO_ANIMATION, make the switch appear instant.
		src.overridePendingTransition(0, 0);
		src.finish();
		return true;
	}

	/**
	 * A result handler for watching settings changes involving themes.
	 * @param req The request code.
	 * @param resCode The result being returned.
	 * @param data The data being returned.
	 */
	@Override
	protected void onActivityResult(int req, int resCode, Intent data) {
		// Any returned result, whatever its request or result code, triggers the theme check, so
		// returning from a settings screen can restart this activity.
		restartIfThemeChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate, which may inflate views that read the
		// current theme.
		ThemeManager.applyTheme(this, themeState);
		Intent intent = getIntent();
		// The bundle passed up comes from ThemeManager and may differ from the one the system
		// supplied, for example after a theme restart.
		super.onCreate(ThemeManager.resolveThemeBundle(intent, savedInstanceState));
		// Window features must be requested before any content is set, so nothing here may call
		// setContentView first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminate(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list view is passed rather than the parent, so overrides receive the same
		// AbsListView that getListView returns.
		onListItemSelected(getListView(), view, position, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return onListItemLongSelected(getListView(), view, position, id);
	}

	/** Override list item selections. */
	protected void onListItemSelected(AbsListView view, View buttonView, int position, long id) {
	}

	/** Override list item long-selections. */
	protected boolean onListItemLongSelected(AbsListView view, View buttonView, int position, long id) {
		return false;
	}

	/** Handle the back button action. Allows a specific activity to occur if standalone. */
	@Override
	protected boolean handleBack() {
		// Checked in order and stops at the first true: an open drawer closes first, then a
		// standalone activity navigates to targetActivity, then a subclass hook runs, and only
		// then the default back.
		return closeDrawerIfOpen() || (standalone && navigateTo(this, targetActivity)) || isExtraBackHandled() || super.handleBack();
	}

	/**
	 * Enables a derivative to force a back key into passive mode.
	 * @return True if the back key has been managed.
	 */
	protected boolean isExtraBackHandled() {
		return false;
	}

	/**
	 * Set the view content from a layout resource. The resource is inflated and placed in the content frame.
	 * @param layout The desired layout resource id.
	 */
	@Override
	public void setContentView(int layout) {
		// Inflating with a null parent routes layout ids through setContentView(View), so they
		// land in the content frame as well.
		setContentView(View.inflate(this, layout, null));
	}

	@Override
	protected void initDrawer() {
		super.initDrawer();
		// In standalone mode the drawer setup from the superclass is left as is.
		if (standalone) return;
		if (drawerLayout != null)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (toolbar != null) {
			setHomeUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The navigation icon acts as back rather than opening the drawer.
					handleBack();
				}
			});
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
		}
	}

	/**
	 * Restart if the theme has changed since the last time it was checked.
	 * @return True if the activity is restarting.
	 */
	protected boolean restartIfThemeChanged() {
		boolean changed = ThemeManager.applyThemeIfChanged(this, themeState);
		if (changed) {
			Bundle b = new Bundle();
			onSaveInstanceState(b);
			logDebug("Theme", "restart for theme");
			restarting = true;
			// restarting is set before the restart call so code running during teardown can see
			// that it is happening.
			ThemeManager.restartWithState(this, b, onRetainCustomNonConfigurationInstance());
		}
		// The menu is rebuilt whether or not the theme changed.
		invalidateOptionsMenu();
		return changed;
	}

	/**
	 * Retrieve a restart state if available.
	 * @return The state or null.
	 */
	protected RestartState getRestartState() {
		RestartState state = (RestartState) getLastCustomNonConfigurationInstance();
		if (state == null)
			try {
				// A failure while reading the saved state counts the same as no state.
				state = (RestartState) ThemeManager.getSavedState(this);
			} catch (Exception ignored) {
			}
		// themeNeeded is true exactly when no restart state was found.
		if (state == null)
			themeNeeded = true;
		else
			themeNeeded = false;
		// The saved state is cleared after every lookup, so a second call finds only what
		// getLastCustomNonConfigurationInstance() returns.
		ThemeManager.clearSavedState(this);
		return state;
	}

	/**
	 * Data handed to the next instance across a restart; subclasses override it and read it back
	 * with getRestartState().
	 * @return The state, or null.
	 */
	public Object onSaveInstanceData() {
		return null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return onSaveInstanceData();
	}

	/**
	 * Shows or hides a drawer entry.
	 * @param id The menu item id.
	 * @param visible True to show it.
	 */
	public void setDrawerItemVisible(int id, boolean visible) {
		MenuItem item = navigationView == null ? null : navigationView.getMenu().findItem(id);
		if (item != null)
			item.setVisible(visible);
	}

	/** Sets the drawer up again, e.g. after the settings changed. */
	public void reloadDrawer() {
		initDrawer();
	}

	/**
	 * Provides access to the items.
	 * @return The adapter.
	 */
	public ListAdapter getListAdapter() {
		if (listView == null)
			return null;
		return listView.getAdapter();
	}

	/**
	 * Access the current list view.
	 * @return The view, or null.
	 */
	public AbsListView getListView() {
		return listView;
	}

	/**
	 * Set the view as the content inside the drawer layout and link the active list view.
	 * @param view The new view to install.
	 */
	@Override
	public void setContentView(View view) {
		// Every view is wrapped in the drawer layout. Replacing the frame's children means only
		// the last view set stays shown.
		super.setContentView(LayoutIds.activity_navigation_drawer);
		FrameLayout frame = findViewById(ViewIds.single_frame);
		if (frame != null) {
			frame.removeAllViews();
			frame.addView(view);
		}
		// Rebinding after each content change keeps listView pointing at the current
		// android.R.id.list, or leaves it as it was if the new content has none.
		bindListView();
	}

	/**
	 * Set the view content, but completely ignore passed parameters.
	 * @param view The new view.
	 * @param params Ignored parameters.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The layout parameters are dropped; the view always goes into the content frame.
		setContentView(view);
	}

	/**
	 * Assigns an adapter to the list view.
	 * @param adapter The adapter.
	 */
	public void setListAdapter(ListAdapter adapter) {
		if (listView == null)
			return;
		listView.setAdapter(adapter);
	}
}
