// Stand-in for the support library's EmojiCompat (com.android.support:support-emoji), which no
// registry here serves. Only the members this project calls. The emoji font comes from the
// device's downloadable-fonts provider, which a host run does not have, so processed text is
// returned as it is; before init() the processor is unavailable, as with the library.
package android.support.text.emoji;

public class EmojiCompat {
    private static volatile EmojiCompat instance;
    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        // A second init replaces the instance here; the library keeps the first one it made.
        instance = new EmojiCompat(config);
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) throw new IllegalStateException("EmojiCompat is not initialized.");
        return instance;
    }

    public CharSequence process(CharSequence text) {
        return text;
    }

    public abstract static class Config {
        boolean replaceAll;

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
