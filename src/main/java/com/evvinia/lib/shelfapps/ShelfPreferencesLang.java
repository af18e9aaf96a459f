/*
 * Returns XmlRes.preferences_lang as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesLang extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_lang;
	}
	
}
