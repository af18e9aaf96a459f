/*
 * Runs the popup search as a full standalone screen, setting standalone before its onCreate and
 * premium after.
 */
package com.evvinia.lib.shelfapps;

import android.os.Bundle;

public class ShelfItemSearch extends ShelfItemSearchPopup {
		
	/////////////////////////////////
	//Activity lifecycle & restore
	/////////////////////////////////
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
		standalone = true;
		super.onCreate(savedInstanceState);
		premium = true;
    }
}
