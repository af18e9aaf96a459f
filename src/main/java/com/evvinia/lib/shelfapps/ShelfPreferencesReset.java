/*
 * Returns XmlRes.preferences_reset as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesReset extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_reset;
	}
	
}
