/*
 * Shared base for the shelf screens. It runs app and settings initialisation on create and keeps
 * the static activeHandler pointed at the current screen's callbackHandler. That handler takes
 * messages whose obj is an ActionRequest and runs handleCallback on the UI thread. Subclasses
 * override handleCallback, call the base version first, and treat a true result as already
 * handled. The drawer and options menus navigate between screens or open settings and help, and
 * the help dialog is kept in dialog so that pause and destroy can dismiss it.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawer.DrawerListActivity;
import app.init.AppBootstrap;

import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.ActionRequest;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

public abstract class ShelfBaseActivity 
    extends DrawerListActivity
{

    /**
     * Static, so it is shared by all screens; create, restart and resume each overwrite it, and
     * the last screen to do so is the one that receives messages sent through it.
     */
    public static Handler activeHandler;

    public ShelfBaseActivity() {}

    protected String screenId = "screen-home";
    /**
     * Gives the anonymous handler and runnables a reference to the outer activity.
     */
    protected ShelfBaseActivity activity = this;
    protected AlertDialog dialog = null;
    /**
     * openIapPreferences passes this to CloudSync.updateAdverts; this class only reads it.
     */
    protected boolean premium = false;
    
    @SuppressLint("HandlerLeak")
    protected Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // If obj is not an ActionRequest, the cast throws, and the catch below shows a
                // toast and logs the error.
                final ActionRequest res = (ActionRequest)msg.obj;
                activity.runOnUiThread(new Runnable() { public void run() {handleCallback(res);}});
            }
            catch (Exception e) {
                UiHelper.showShortToast(activity, StringResourceIds.error_dialog_setvalue);
                AppLog.verbose("callback", "callback error " + e.getMessage());
                e.printStackTrace();
            }
        }
    };
    /**
     * Dismisses any open dialog; pause and destroy call it so the window is not leaked.
     */
    protected void closeDialog() {
        if (dialog != null)try{dialog.dismiss(); dialog = null;}catch(Exception e){}
    }
    public void openPreferences()
    {
        openIapPreferences(false);
    }

    /**
     * A null request counts as handled. Actions 10222 and 10271 are consumed here, and any other
     * action returns false so that a subclass can handle it.
     */
    protected boolean handleCallback(final ActionRequest res)
    {
        if (res == null) return true;
        int id = res.action;
        if (id == 10222) {
            ShelfUiHelper.requestPermission(this, res.intArg, res.text);
            return true;
        }
        if (id == 10271) {
            // The help action's dialog is stored so that closeDialog can dismiss it later.
            runOnUiThread(new Runnable() { public void run() {dialog = ShelfUiHelper.runHelpAction(activity, callbackHandler, res, screenId);}});
            return true;
        }
        return false;
    }
    @Override
    protected void onDrawerItemChosen(MenuItem item)
    {
        int id = item.getItemId();
        // Settings and help do not leave the screen, so selectPrevious is called after them.
        if(id==ViewIds.menu_drawer_home) navigateTo(activity, ShelfAppHome.class);
        else if(id==ViewIds.menu_drawer_shelf_list) navigateTo(activity, ShelfList.class);
        else if(id==ViewIds.menu_drawer_search) navigateTo(activity, ShelfItemSearch.class);
        else if(id==ViewIds.menu_drawer_connect) navigateTo(activity, ShelfShare.class);
        else if(id==ViewIds.menu_settings) {
            ShelfUiHelper.openPreferences(this);
            selectPrevious();
        }    
        else if(id==ViewIds.menu_help) {
            ShelfUiHelper.createHelpDialog(activity, callbackHandler);
            selectPrevious();
        }    
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppBootstrap.initAll(activity);
        AppSettings.reinitSettings(activity);

        super.onCreate(savedInstanceState);
        activeHandler = this.callbackHandler;
        AppSettings.initStorageAndScanner(this);
        // Window features must be requested before content is set, and subclasses call
        // setContentView only after this onCreate returns.
        super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setProgressBarIndeterminate(true);
        if (PreferenceStore.keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        closeDialog();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == ViewIds.menu_help) {
                // The help dialog is stored here so that onPause and onDestroy dismiss it.
                dialog = ShelfUiHelper.createHelpDialog(this, callbackHandler);
                return true;
        }
        else if(id==ViewIds.menu_connect_options) {
            ShelfUiHelper.openPreferences(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        closeDialog();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Restart and resume reclaim the shared handler and reload settings for the screen that is
        // coming back.
        activeHandler = this.callbackHandler;
        AppSettings.reinitSettings(activity);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        activeHandler = this.callbackHandler;
        AppSettings.reinitSettings(activity);
    }

    /**
     * Inflates one action button with no parent and then appends it to the parent. The tag
     * identifies the button. An empty text hides the label, and visible=false uses GONE, so the
     * button takes no space.
     */
    protected void addActionButton(LinearLayout parent, String tag, int textId, int iconId, boolean visible)
    {
        LayoutInflater inflater = getLayoutInflater();
        View btnLayout = inflater.inflate(LayoutIds.action_button_single, null);
        btnLayout.setTag(tag);
        String txt = ResourceText.getString(this, textId);
        TextView lb = (TextView)btnLayout.findViewById(ViewIds.action_text);
        if (txt.length() == 0) lb.setVisibility(View.GONE);
        lb.setText(txt);
        ImageView img = (ImageView)btnLayout.findViewById(ViewIds.action_image);
        img.setImageResource(iconId);
        btnLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        parent.addView(btnLayout);
    }
    public void openIapPreferences(boolean isSync)
    {
        final ShelfBaseActivity self = this;
        // The activity starts only when updateAdverts runs the callback, and request code 10104
        // marks its result.
        CloudSync.updateAdverts(self, isSync, premium, new Runnable() {
            public void run () {
                Intent i = new Intent(self,  ShelfPreferencesIAP.class);
                self.startActivityForResult(i, 10104);
            }
        });
    }
}
