package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the fields XML.
 */
public class ShelfPreferencesFields extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_fields;
	}
	
}
