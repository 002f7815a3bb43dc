/*
 * getThemeId gives the resource id of the application label from the manifest, and getThemeName
 * resolves any string resource id to its text.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;

/** The app's name resource, used as the fallback text of a screen. */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    static int getThemeId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getThemeName(Context context, int resId) {
        return context.getString(resId);
    }
}
