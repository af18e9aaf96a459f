package app.drawer;

/** An empty object kept across configuration changes by the start screen. */
public class DummyRetainedFragment {
}
