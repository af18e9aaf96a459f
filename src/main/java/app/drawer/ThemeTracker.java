package app.drawer;

/**
 * Maintains the state of the applied theme.
 */
public class ThemeTracker {
	/** The applied theme. */
	public int appliedTheme = -1;
}
