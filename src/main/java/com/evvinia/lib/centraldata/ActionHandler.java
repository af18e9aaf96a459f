/*
 * Callback run by AppActionService for alarm work; its boolean result is ignored there.
 */
package com.evvinia.lib.centraldata;

import android.content.Context;

public interface ActionHandler {
    boolean handle(Context context);
}
