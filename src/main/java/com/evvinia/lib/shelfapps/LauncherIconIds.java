/*
 * Holds three fixed integer ids for the launcher icons; ic_launcher gets its value in the static
 * initializer rather than at its declaration.
 */
package com.evvinia.lib.shelfapps;

public final class LauncherIconIds {
	public static final int ic_launcher;
	public static final int ic_launcher_foreground = 2131623937;
	public static final int ic_launcher_round = 2131623938;

	static {
		ic_launcher = 2131623936;
	}
}
