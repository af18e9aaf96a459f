/*
 * Activity showing a fixed five-entry menu, backed by StringListAdapter, for export, import and
 * three connection routes. onCreate starts a background cloud sync, builds the list, then walks
 * four permissions one request at a time. Clicks go to handleMenuItemClick, which checks
 * permissions, connectivity or Bluetooth state before launching export or import, a login prompt,
 * ConnectDevices or ConnectCloud. Code 10179 serves as both the login prompt's callback action and
 * the sign-in activity's request code. A 10264 result reloads the user with a 10300 callback
 * request, whose handling rebuilds the menu.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.billing.AdManager;
import app.bluetooth.BluetoothUtils;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.ActivityCallback;
import com.evvinia.lib.utility.NetworkUtil;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

public class ShelfShare extends ShelfBaseActivity {
	
	/**
	 * Created in setupList; refreshMenu uses it without a null check, so setupList must run before
	 * any refresh.
	 */
	protected StringListAdapter adapter = null;

	protected void setupList() {
		// set list adapter
		adapter = new StringListAdapter(this, LayoutIds.simple_action_item);
		setListAdapter(adapter);
		// set listener
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				handleMenuItemClick(pos);
			}
		});
		// refresh adapter
		refreshMenu();
	}
	
	// MENU -----------------------------------------------------------------------------------------------//
	
	private void refreshMenu() {
		// Titles, details and info are parallel arrays by position, and their order must match the
		// cases in handleMenuItemClick: 0 export, 1 import, 2 http, 3 wifi, 4 Bluetooth.
		String[] menuTitles = {		
    			ResourceText.getString(this, StringResourceIds.btn_export), 
    			ResourceText.getString(this, StringResourceIds.btn_import),
				ResourceText.getString(this, StringResourceIds.btn_connect_http), 
				ResourceText.getString(this, StringResourceIds.btn_connect_wifi), 
				ResourceText.getString(this, StringResourceIds.btn_connect_bluetooth) };
		String[] menuDetails = {
				ResourceText.getString(this, StringResourceIds.btn_export_info), 
    			ResourceText.getString(this, StringResourceIds.btn_import_info),
				ResourceText.getString(this, StringResourceIds.btn_connect_http_info), 
				ResourceText.getString(this, StringResourceIds.btn_connect_wifi_info), 
				ResourceText.getString(this, StringResourceIds.btn_connect_bluetooth_info) };
		String[] menuInfo = {
				null, 
				null,
				null, 
				null, 
				null };
		adapter.setItems(menuTitles, menuDetails, menuInfo);
		// Runs on every refresh, including from onResume, the end of the permission chain and
		// several activity results.
		openPreferences();
	}

	// MENU EVENTS ---------------------------------------------------------------------------------------------//


	private void requestPermissionsFrom(int position) {
		// Order matters: indices 0 and 1 are the Bluetooth permissions and 2 and 3 the network
		// ones, so the menu starts the chain at 0 or 2.
		final String[] PERMISSIONS = {
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH,
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE
		};
		// Each permission is requested with code position + 1, and onRequestPermissionsResult
		// restarts the chain with that code, that is at the next index. Example: from 2, INTERNET
		// goes out with code 3, its result calls requestPermissionsFrom(3) for
		// ACCESS_NETWORK_STATE, and code 4 then reaches refreshMenu. When the helper returns true,
		// the chain moves on at once.
		if (position >= PERMISSIONS.length) {
			// done
			refreshMenu();
		} else if (ShelfUiHelper.requestPermission(this, position + 1, PERMISSIONS[position])) {
			// request this permission (+1 to allow for 0 to work)
			requestPermissionsFrom(position + 1);
		}
	}

	/**
	 * Positions outside 0 to 4 do nothing. When a permission is missing the item only starts the
	 * chain, which ends in refreshMenu, so the user has to tap again.
	 */
	private void handleMenuItemClick(int position) {
		switch(position) {
			case 0:
				// export
				ShelfExporter.launchExportAssign(this, "", -1L, "");
				break;
			case 1:
				// import
				ShelfExporter.launchImportAssign(this, "");
				break;
			case 2:
				// sync over http
				if (!ShelfUiHelper.hasInternetPermission(this)) {
					requestPermissionsFrom(2);
				} else {
					// With permission and a connection, startBluetoothConnect shows the login
					// prompt; when offline only a toast appears.
					if(NetworkUtil.isOnline(this)) {
						startBluetoothConnect();
					} else {
						UiHelper.showShortToast(this, StringResourceIds.msg_no_connection);
					}
				}
				break;
			case 3:
				// sync over wifi
				if (!ShelfUiHelper.hasInternetPermission(this)) {
					requestPermissionsFrom(2);
				} else {
					// The method value, 1 here and 2 for the Bluetooth item, reaches
					// ConnectDevices as the "method" extra.
					connectDevices(1);
				}
				break;
			case 4:
				// sync over bluetooth
				if (!ShelfUiHelper.hasBluetoothAccess(this)) {
					requestPermissionsFrom(0);
				} else {
					if (BluetoothUtils.isEnabled()) {
						connectDevices(2);
					} else {
						// With Bluetooth off, the answer to this dialog comes back as request
						// 10260 in onActivityResult.
						BluetoothUtils.showConnectDialog(this, 10260);
					}
				}
				break;
		}
	}
	
	// ACTIVITY SETUP ------------------------------------------------------------------------------------------//
	
    @Override
	protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent in step with the newest intent; handleNewIntent does nothing
        // with it and returns false.
        setIntent(intent);
        handleNewIntent(intent);
    }
    
    private Boolean handleNewIntent(Intent intent) {
        // intent is not used here
        return false;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any request code is fed back into the chain, so a result for code n continues from
		// permission index n.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// next request permission after returning
		requestPermissionsFrom(requestCode);
	}

    /**
	 * Android Activity: Interface for initial one time activity setup
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// set vars before super.onCreate
		this.screenId = "screen-connect";
		standalone = true;
		premium = true;
		super.onCreate(icicle);
		this.setTitle(ResourceText.getString(this, StringResourceIds.menu_drawer_share));
        // setup UI
		this.setContentView(LayoutIds.share_main);
		UiHelper.hideKeyboard(this);
		// refresh user
		AuthHelper.reloadUser(null);
		// perform initialization
		CloudSync.syncCloudInBackground(this, new ActivityCallback(this), null);
		// The list is built before the permission chain starts, since the end of that chain calls
		// refreshMenu on the adapter.
		this.setupList();
		// remove sharing item from drawer
		setDrawerItemVisible(ViewIds.menu_drawer_connect, false);

		// request permissions one at a time
		requestPermissionsFrom(0);
	}
	
	// ACTIVITY CALLBACK ---------------------------------------------------------------------------------------//

	@Override
    protected void onDestroy() {
    	AdManager.init();
        super.onDestroy();        
    }
    
	@Override
    protected void onRestart() {
        super.onRestart();
    }

	@Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu each time the screen returns to the foreground.
        refreshMenu();
    }
    
	/**
	 * Android Activity: Interface for returning from another activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
		super.onActivityResult(requestCode, resultCode, extras);
		// check result
		switch (requestCode) {
		case 10104:
			// reload drawer settings
			reloadDrawer();
			refreshMenu();
			break;
		case 10179:
			// On success a login state of 0 is saved as 2 before opening ConnectCloud; on failure
			// the sign-in helper's message is shown, or a generic failure text when that message
			// is empty.
			if (resultCode == RESULT_OK) {
				if (AppSettings.loginState == 0) {
                    ShelfPreferences.saveLoginState(this, 2);
                }
                connectCloudService();
			} else {
				String errorMessage = AuthHelper.getSignInResultMessage(resultCode, extras);
                if (errorMessage.length() == 0) {
                    UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.login_failed));
                } else {
                    UiHelper.showShortToast(this, ResourceText.getString(this, StringResourceIds.login_error) + ": " + errorMessage);
                }
			}
			break;
		case 10260:
			// the user chose to enable Bluetooth
			if (resultCode != RESULT_CANCELED) {
                // Any result other than RESULT_CANCELED counts as enabled.
                UiHelper.showShortToast(this, StringResourceIds.msg_bluetooth_enabled);
                refreshMenu();
			}
			break;
        // Returning from ConnectDevices or ConnectCloud reloads the user, and the 10300 callback
        // then rebuilds the menu in handleCallback.
        case 10264:
			// sync changes
			AuthHelper.reloadUser(new ActionRequest(0, 10300, "", callbackHandler));
			break;
		}
	}
	
	// INITIALIZATION -------------------------------------------------------------------------------//
	
	@Override
	protected boolean handleCallback(ActionRequest r) {
		int action = r.action;
		switch (action) {
		case 10179: {
            if (action != 0) {
                // r.selection is the answer to the login prompt started in startBluetoothConnect.
                handleResult(r.selection);
            }
            return true;
        }
        case 10300: {
			refreshMenu();
			return true;
		}
		}
		return super.handleCallback(r);
	}
    
	private void handleResult(int winner) {
        // 1 opens sign-in, 2 the privacy policy, 3 user preferences under request 10219, which
        // onActivityResult here leaves to the parent, and 4 ConnectCloud; other values do nothing.
        switch (winner) {
            case 1:
                // open sign-in
                startBluetoothLauncher();
                break;
            case 2:
                com.evvinia.lib.centraldata.CloudSync.openPrivacyPolicy(this);
                break;
            case 3:
                // open user preferences
                startActivityForResult(new Intent(this, ShelfPreferencesUser.class), 10219);
                break;
            case 4:
                // open connection page
                connectCloudService();
                break;
        }
	}

    private void startBluetoothConnect() {
        ActionRequest cbRequest = new ActionRequest(0, 10179,"", callbackHandler);
        // The sign-in activity starts at once only when showLoginPrompt returns true; otherwise
        // any answer comes back through cbRequest as action 10179.
        boolean isValidLogin = AuthHelper.showLoginPrompt(this, cbRequest, -1);
        if (isValidLogin) {
            startBluetoothLauncher();
        }
    }

    private void startBluetoothLauncher() {
        startActivityForResult(AuthHelper.createSignInIntent(), 10179);
    }

    private void connectDevices(int method) {
		// The logged-in uid is written to the shared PreferenceStore.shelfName before the screen
		// starts, and both connect paths return under request 10264.
		PreferenceStore.shelfName = AuthHelper.getLoggedInUid();
		Intent intent = new Intent(ShelfShare.this, ConnectDevices.class);
		intent.putExtra("method", method);
		startActivityForResult(intent, 10264);
    }
    
    private void connectCloudService() {
		PreferenceStore.shelfName = AuthHelper.getLoggedInUid();
		Intent intent = new Intent(ShelfShare.this, ConnectCloud.class);
		startActivityForResult(intent, 10264);
    }
}
