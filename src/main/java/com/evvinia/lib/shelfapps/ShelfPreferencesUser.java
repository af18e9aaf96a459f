/*
 * Returns XmlRes.preferences_user as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesUser extends ShelfPreferences {
	
	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_user;
	}
	
}
