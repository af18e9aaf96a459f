package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import com.evvinia.lib.centraldata.CloudSync;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.centraldata.UrlConstants;
import com.evvinia.lib.utility.ResourceText;
import com.evvinia.lib.utility.UiHelper;

/**
 * This screen locks the app behind a password. It returns RESULT_OK to the caller only when no
 * password is set or the entered text matches.
 */
public class AppPassword extends Activity {

    // check password
    public void checkpassword_clicked(View v) {
        // The boolean result is ignored here. On a mismatch, the toast inside verifyPassword is
        // the only feedback.
        verifyPassword();
    }

    // if no password or valid password, finish activity with RESULT_OK
    private boolean verifyPassword() {
        // if no password finish and set result to OK
        if (finishIfNoPassword()) { return true; }

        // if password is set, finish only if matching
        String enteredPassword = ((TextView) findViewById(ViewIds.enter_password)).getText().toString();
        // Either the stored password or the stored emergency contact value unlocks the screen. The
        // comparison is exact and case-sensitive.
        if (enteredPassword.equals(AppSettings.password) || enteredPassword.equals(AppSettings.emergencyContact)) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        else {
            UiHelper.showToast(this, ResourceText.getString(this, StringResourceIds.error_password));
            return false;
        }
    }

    // if password is not set, finish activity with RESULT_OK
    private boolean finishIfNoPassword() {
        boolean finish = false;
        // The result is set to canceled first, so leaving the screen any other way, such as
        // pressing back, reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        // if no password finish and set result to OK
        if (AppSettings.password.length() == 0) {
            setResult(RESULT_OK);
            finish();
            finish = true;
        }
        return finish;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Settings are loaded before the content view is built and before the keep-screen-on flag
        // is read.
        AppSettings.reinitSettings(this);
        if (PreferenceStore.keepScreenOn) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }

        setContentView(LayoutIds.app_password);

        TextView passwordHelp = (TextView) findViewById(ViewIds.password_help);
        // The help text gets the cloud help URL appended after a colon, for example "Help: "
        // followed by the URL. The existing text from the layout is kept in front.
        passwordHelp.setText(passwordHelp.getText().toString() + ": " + CloudSync.buildCloudUrl(0, UrlConstants.helpUrlTemplate));
    }

    /**
     * This runs again each time the screen returns to the foreground.
     */
    @Override protected void onResume() {
        super.onResume();

        // ensure settings loaded
        AppSettings.reinitSettings(this);

        // if no password, finish
        if (finishIfNoPassword()) { return; }

        // show keyboard
        UiHelper.showKeyboard(this, findViewById(ViewIds.enter_password), true);
    }

}
