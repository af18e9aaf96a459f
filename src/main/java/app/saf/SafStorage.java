package app.saf;

/**
 * Container for SAF
 */
public class SafStorage extends DocumentCache {

    /**
     * Single process-wide instance; every SafFile reads its state and cache through it.
     */
    public static final SafStorage shared = new SafStorage();

    /**
     * Takes the folder picker results (handleActivityResult); the same instance.
     */
    public static final SafStorage provider = shared;
}
