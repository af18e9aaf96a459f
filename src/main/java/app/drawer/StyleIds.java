package app.drawer;

/** Style resource ids of the selectable themes; see ThemeManager. */
public final class StyleIds {
	public static final int MyTheme_Light = R.style.MyTheme_Light;
	public static final int MyTheme_Dark = R.style.MyTheme_Dark;
	public static final int MyTheme_Mono_Light = R.style.MyTheme_Mono_Light;
	public static final int MyTheme_Mono_Dark = R.style.MyTheme_Mono_Dark;
	public static final int MyTheme_AuthTheme_Light = R.style.MyTheme_AuthTheme_Light;
	public static final int MyTheme_AuthTheme_Dark = R.style.MyTheme_AuthTheme_Dark;
	public static final int MyTheme_AuthTheme_Mono_Light = R.style.MyTheme_AuthTheme_Mono_Light;
	public static final int MyTheme_AuthTheme_Mono_Dark = R.style.MyTheme_AuthTheme_Mono_Dark;
}
