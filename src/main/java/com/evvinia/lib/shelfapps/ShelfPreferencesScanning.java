package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the scanning XML.
 */
public class ShelfPreferencesScanning extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_scanning;
	}
	
}
