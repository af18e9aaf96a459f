// Stand-in for the InMobi SDK, for this project's code to run.
// The full-screen ad screen, only as far as the vendored CloseClickListener beside it uses it: TAG,
// onCloseRequested(activity) and adContainer.requestClose(). The stand-in never starts it (it shows no
// full-screen ads); its container closes the screen.
package com.inmobi.ads.rendering;

import android.app.Activity;

public class InMobiAdActivity extends Activity {
    static final String TAG = "InMobiAdActivity";

    boolean closeRequested;
    final Container adContainer = this::finish;

    static void onCloseRequested(InMobiAdActivity activity) {
        activity.closeRequested = true;
    }

    interface Container {
        void requestClose();
    }
}
