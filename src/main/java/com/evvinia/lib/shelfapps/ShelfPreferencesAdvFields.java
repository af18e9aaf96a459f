/*
 * Returns XmlRes.preferences_advfields as this ShelfPreferences screen's preferences XML.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.XmlRes;

public class ShelfPreferencesAdvFields extends ShelfPreferences {

	@Override
	protected int getPreferencesXml() {
		return XmlRes.preferences_advfields;
	}
	
}
