/*
 * Returns XmlRes.preferences_fields as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesFields extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_fields;
	}
	
}
