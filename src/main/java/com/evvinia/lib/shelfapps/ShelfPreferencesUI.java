package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the UI XML.
 */
public class ShelfPreferencesUI extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_ui;
	}
	
}
