package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the reset XML.
 */
public class ShelfPreferencesReset extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_reset;
	}
	
}
