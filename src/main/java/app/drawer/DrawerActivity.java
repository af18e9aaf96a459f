package app.drawer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base activity providing a toolbar and a navigation drawer with tracking of the current and previous selection.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class DrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
	/** The drawer layout, if present. */
	protected DrawerLayout drawerLayout;
	/** The toolbar, if present. */
	protected Toolbar toolbar;
	/** The navigation view, if present. */
	protected NavigationView navigationView;

	/** The drawer toggle, or null. */
	protected ActionBarDrawerToggle drawerToggle;
	/** The current drawer selection. */
	protected int selectedId = 0;
	/** The previous drawer selection. */
	protected int previousId = 0;
	/** True if the back key has been pushed. */
	private boolean backKeyDown = false;
	/** The handler primarily used to provide delayed actions. */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();
	/** Enables debug logging in this class. */
	private static boolean debugLogging = true;

	/**
	 * Enable the home/up button in the action bar.
	 * @param enable True to enable the button.
	 */
	protected void setHomeUpEnabled(boolean enable) {
		if (toolbar != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	/**
	 * Handle the back button action.
	 */
	protected boolean handleBack() {
		// If the drawer was open, closing it consumes back; otherwise the default back runs and
		// false is returned.
		if (closeDrawerIfOpen())
			return true;
		super.onBackPressed();
		return false;
	}

	@SuppressLint("MethodNotUsed")
	/** Select the current drawer item delayed. */
	protected void selectItemDelayed(int id, boolean action) {
		// The selection runs 100 ms later, on the UI thread, so it happens after the drawer and
		// menu have been set up.
		handler.postDelayed(new DelayedSelect(this, id, action), 100);
	}

	/** A task added to the handler to process changes. */
	class DelayedSelect implements Runnable {
		/** The drawer being operated on. */
		final DrawerActivity drawer;
		/** The id of the item being selected. */
		final int itemId;
		/** True if the action should be performed. */
		final boolean chosen;

		/** Delayed selection structure stores the arguments. */
		DelayedSelect(DrawerActivity drawer, int itemId, boolean action) {
			this.drawer = drawer;
			this.itemId = itemId;
			chosen = action;
		}

		/** Perform the select task on the UI thread. */
		@Override
		public void run() {
			// The handler was created on the thread that built the activity, so posting to the UI
			// thread again keeps selection on that thread if the activity was built elsewhere.
			drawer.runOnUiThread(new SelectTask(this));
		}

		/** A runnable task that uses the delayed select to perform the selection. */
		class SelectTask implements Runnable {
			/** The delayed object for selection. */
			final DelayedSelect delayed;

			/** The select task is instantiated. */
			SelectTask(DelayedSelect delayed) {
				this.delayed = delayed;
			}

			/** The selection occurs as a runnable. */
			@Override
			public void run() {
				delayed.drawer.selectItem(delayed.itemId, delayed.chosen);
			}
		}
	}

	/**
	 * @param intent The intent to supplement with drawer details.
	 */
	protected void putDrawerState(Intent intent) {
		if (intent == null)
			return;
		// These keys match those used by saveDrawerState and read by restoreDrawerState.
		intent.putExtra("DRAWER_SELECTED_ID", selectedId);
		intent.putExtra("DRAWER_PREVIOUS_ID", previousId);
	}

	/** Handle configuration changes. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Performs a rough restoration of the drawer selection and initializes the underlying framework.
	 * - Call this method first.
	 * @param savedInstanceState See superclass.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The selection must be restored before super.onCreate, because content set during
		// creation calls initDrawer, which reselects selectedId.
		restoreDrawerState(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Recognize back key being pressed.
	 * @param keyCode The key code.
	 * @param event The event.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any other key pressed in between clears the flag, so a back release only counts if back
		// was the last key pressed.
		backKeyDown = keyCode == KeyEvent.KEYCODE_BACK;
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handle the back key being released.
	 * @param keyCode The key code.
	 * @param event The event.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on release. handleBack already performs the default back when needed, so
		// the key does not also go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && backKeyDown) {
			backKeyDown = false;
			handleBack();
			return true;
		}
		backKeyDown = false;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Catch the up button and translate it to back.
	 * @param item The item being processed.
	 * @return True if the item was handled,
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item is always consumed here and treated as back.
		if (item.getItemId() == android.R.id.home) {
			handleBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handle the drawer item being selected.
	 * @param item The item selected.
	 */
	protected abstract void onDrawerItemChosen(MenuItem item);

	/**
	 * Restores the drawer selection from a bundle.
	 * - Call this method first.
	 * @param b See superclass.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle b) {
		restoreDrawerState(b);
		super.onRestoreInstanceState(b);
	}

	/**
	 * Saves the drawer selection into a bundle.
	 * - Call this method last.
	 * @param b See superclass.
	 */
	@Override
	public void onSaveInstanceState(Bundle b) {
		saveDrawerState(b);
		// The drawer keys are written before super saves, so both end up in the same bundle.
		super.onSaveInstanceState(b);
	}

	/**
	 * Closes the drawer if it is open.
	 * @return True if the drawer was open.
	 */
	protected boolean closeDrawerIfOpen() {
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return true;
		}
		return false;
	}

	/**
	 * Set the content of the activity to a layout, then perform initialization.
	 * @param id The layout id.
	 */
	@Override
	public void setContentView(int id) {
		super.setContentView(id);
		initDrawer();
	}

	/**
	 * Starts an activity with some state information for the drawer if available.
	 * @param intent The intent of the activity.
	 * @param b Optional bundle.
	 */
	@Override
	public void startActivity(Intent intent, Bundle b) {
		putDrawerState(intent);
		// A null bundle is allowed; saveDrawerState ignores it.
		saveDrawerState(b);
		super.startActivity(intent, b);
	}

	/** Reselect the current drawer item delayed. */
	protected void reselectCurrent() {
		selectItemDelayed(selectedId, false);
	}

	@SuppressLint("MethodNotUsed")
	/** Select the previous drawer item delayed. */
	public void selectPrevious() {
		selectItemDelayed(previousId, false);
	}

	/**
	 * Initialize the drawer components.
	 */
	protected void initDrawer() {
		toolbar = findViewById(ViewIds.toolbar);
		drawerLayout = findViewById(ViewIds.drawer_layout);
		navigationView = findViewById(ViewIds.main_drawer);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setElevation(0.0F);
		}
		if (navigationView != null) {
			navigationView.setNavigationItemSelectedListener(this);
		}
		if (drawerLayout != null && toolbar != null) {
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, StringIds.navigation_drawer_open, StringIds.navigation_drawer_close);
			// The toggle is registered as the drawer listener so it follows the drawer opening and
			// closing.
			if (drawerToggle != null && drawerLayout != null) {
				drawerLayout.setDrawerListener(drawerToggle);
				drawerToggle.syncState();
			}
		}
		// An id of 0 means no selection, so nothing is reselected.
		if (selectedId != 0)
			reselectCurrent();
	}

	/**
	 * Save the drawer state for restoration.
	 * @param outState The state dictionary.
	 */
	protected void saveDrawerState(Bundle outState) {
		if (outState == null)
			return;
		outState.putInt("DRAWER_SELECTED_ID", selectedId);
		outState.putInt("DRAWER_PREVIOUS_ID", previousId);
	}

	/**
	 * Restores the drawer selection from a bundle.
	 * - Call this method first.
	 * @param b See superclass.
	 */
	@Override
	public void onRestoreInstanceState(Bundle b, PersistableBundle state) {
		restoreDrawerState(b);
		super.onRestoreInstanceState(b, state);
	}

	/**
	 * Saves the drawer selection into a bundle.
	 * - Call this method last.
	 * @param b See superclass.
	 */
	@Override
	public void onSaveInstanceState(Bundle b, PersistableBundle persistentState) {
		saveDrawerState(b);
		super.onSaveInstanceState(b, persistentState);
	}

	/**
	 * Set the view, then perform initialization.
	 * @param view The view to set.
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initDrawer();
	}

	/**
	 * Select a specific item within the drawer.
	 * @param action True to also perform the item's action.
	 * @param id The item to select.
	 * @note Pass 0 as the id to reuse the current selection.
	 */
	protected void selectItem(int id, boolean action) {
		// 0 reuses the current selection and never changes previousId. For example, with selected
		// 5 and previous 3, selectItem(7) leaves selected 7 and previous 5.
		if (id == 0) id = selectedId;
		if (id != selectedId) {
			previousId = selectedId;
			selectedId = id;
		}
		if (navigationView == null) return;
		Menu menu = navigationView.getMenu();
		// An empty or missing menu still records the new ids but checks nothing.
		if (menu == null || menu.size() <= 0)
			return;
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setChecked(true);
			// If the id has no menu item, the stored ids still change but no action runs.
			if (action)
				onDrawerItemChosen(item);
		}
	}

	/**
	 * Handle start activity calls to make sure the drawer state is saved.
	 * @param intent The new activity to invoke.
	 */
	@Override
	public void startActivity(Intent intent) {
		putDrawerState(intent);
		super.startActivity(intent);
	}

	/**
	 * Set the view, then perform initialization.
	 * @param view The view to set.
	 * @param layoutParams The params to set.
	 */
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		super.setContentView(view, layoutParams);
		initDrawer();
	}

	/**
	 * Changes the drawer selection.
	 * @param menuItem The new item selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		menuItem.setChecked(true);
		// This always shifts the selection, even when the same item is chosen again, so previousId
		// can equal selectedId.
		previousId = selectedId;
		selectedId = menuItem.getItemId();
		if (drawerLayout != null)
			drawerLayout.closeDrawer(Gravity.START);
		onDrawerItemChosen(menuItem);
		return true;
	}

	/**
	 * In order of priority:
	 * Restores the drawer selection from a bundle, then from the intent.
	 * - Call this method first.
	 * @param b See superclass.
	 */
	protected void restoreDrawerState(Bundle b) {
		if (b != null) {
			// The bundle is read first. The intent is only read when there is no bundle, and
			// missing extras become 0.
			selectedId = b.getInt("DRAWER_SELECTED_ID", 0);
			previousId = b.getInt("DRAWER_PREVIOUS_ID", 0);
		}
		Intent intent = getIntent();
		if (b == null && intent != null) {
			selectedId = intent.getIntExtra("DRAWER_SELECTED_ID", 0);
			previousId = intent.getIntExtra("DRAWER_PREVIOUS_ID", 0);
		}
	}

	/**
	 * Log a debug message if logging is enabled.
	 * @param tag The tag to log.
	 * @param message The message to log.
	 */
	static void logDebug(String tag, String message) {
		// debugLogging is a static flag, so it applies to every instance.
		if (!debugLogging) return;
		Log.d(tag, message);
	}
}
