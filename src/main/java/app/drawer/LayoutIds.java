package app.drawer;

/** Layout resource ids used by the drawer activities. */
public final class LayoutIds {
	public static final int activity_navigation_drawer = R.layout.activity_navigation_drawer;
}
