package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the misc XML.
 */
public class ShelfPreferencesMisc extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_misc;
	}
	
}
