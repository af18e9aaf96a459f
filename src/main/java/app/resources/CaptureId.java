/*
 * Holds one compile-time int constant, capture, which is inlined into callers.
 */
package app.resources;

public final class CaptureId {
    public static final int capture = 2131492900;
}
