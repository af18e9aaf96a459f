package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the user XML.
 */
public class ShelfPreferencesUser extends ShelfPreferences {
	
	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_user;
	}
	
}
