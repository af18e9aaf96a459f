package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the advanced fields XML.
 */
public class ShelfPreferencesAdvFields extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_advfields;
	}
	
}
