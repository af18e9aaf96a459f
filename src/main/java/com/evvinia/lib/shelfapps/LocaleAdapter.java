/*
 * List adapter over the shared LocaleSettings lists, which it loads on construction; rows placed
 * after a selected "*" entry are shown disabled.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

public class LocaleAdapter extends SelectableAdapter {

	public LocaleAdapter(Context context, int resource) {
		super(context, resource);
		LocaleSettings.load(context);
	}

	@Override
	public boolean isDisabled(int ix) {
		// With "*" selected at position 1, positions 2 and up are disabled; with selectedIndex -1,
		// no row is.
		return LocaleSettings.selectedIndex >= 0
				&& ix > LocaleSettings.selectedIndex;
	}

	@Override
	public int getCount() {
		return LocaleSettings.order.size();
	}

	@Override
	public SortOption getItem(int ix) {
		return LocaleSettings.getItem(ix);
	}

}
