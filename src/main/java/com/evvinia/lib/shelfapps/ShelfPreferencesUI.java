/*
 * Returns XmlRes.preferences_ui as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesUI extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_ui;
	}
	
}
