// Stand-in for the support library's FontRequestEmojiCompatConfig (see EmojiCompat.java).
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        // The context is ignored here; the library uses it to fetch the font.
        this.request = request;
    }
}
