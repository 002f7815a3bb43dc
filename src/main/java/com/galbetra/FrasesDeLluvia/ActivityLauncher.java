/*
 * Holds one static helper that starts another screen by handing the intent to the given activity's
 * startActivity.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.Activity;
import android.content.Intent;

/** Starts a screen of the app from another one. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
