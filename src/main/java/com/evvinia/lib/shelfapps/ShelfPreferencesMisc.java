/*
 * Returns XmlRes.preferences_misc as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesMisc extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_misc;
	}
	
}
