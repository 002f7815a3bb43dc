/*
 * Uninstantiable holder of two no-op static calls.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner loader: it loads no ad and leaves the banner layout empty.
 */
public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    static void load(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
