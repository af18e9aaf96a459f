/*
 * Returns XmlRes.preferences_iap as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesIAP extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_iap;
	}
	
}
