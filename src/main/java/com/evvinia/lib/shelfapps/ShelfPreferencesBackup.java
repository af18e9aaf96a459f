/*
 * ShelfPreferences screen for XmlRes.preferences_backup that, after the base onCreate has run,
 * starts a restore when the launching intent carries the extra AutoRestoreLatest equal to "1".
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

import android.content.Intent;
import android.os.Bundle;

public class ShelfPreferencesBackup extends ShelfPreferences {

    @Override
    protected int getPreferencesXml() {
        return XmlRes.preferences_backup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before super.onCreate but checked only after it, so the restore
        // begins once the base setup is done.
        Intent intent = getIntent();
        // load preferences first
        super.onCreate(savedInstanceState);
        // then check for a requested restore
        handleAutoRestore(intent);
    }

    private boolean handleAutoRestore(Intent intent) {
        // restore the latest backup when the intent asks for it
        if(intent != null) {
            String autoRestore = intent.getStringExtra("AutoRestoreLatest");
            if((autoRestore != null) && (autoRestore.length() > 0)) {
                if(autoRestore.equals("1")) {
                    // Removing the extra means later reads of this same Intent object no longer
                    // see the request.
                    intent.removeExtra("AutoRestoreLatest");
                    startRestore(true, true, true,0, false,true);
                    return true;
                }
            }
        }
        return false;
    }

}
