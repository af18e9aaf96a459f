/*
 * Returns XmlRes.preferences_scanning as this ShelfPreferences screen's preferences XML file.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesScanning extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_scanning;
	}
	
}
