package com.evvinia.lib.shelfapps;

/**
 * Preference screen backed by the language XML.
 */
public class ShelfPreferencesLang extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return PreferenceResIds.preferences_lang;
	}
	
}
