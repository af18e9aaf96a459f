package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the IAP XML.
 */
public class ShelfPreferencesIAP extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_iap;
	}
	
}
