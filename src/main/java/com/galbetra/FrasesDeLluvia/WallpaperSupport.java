/*
 * Tells whether the system crops wallpapers itself and whether a wallpaper picker exists, and
 * opens that picker. Both picker calls build the same ACTION_SET_WALLPAPER intent.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** What the device offers for setting a wallpaper; the application hands it its context at start. */
public final class WallpaperSupport {

    private static Context context;

    private WallpaperSupport() {
    }

    /**
     * Must run before canOpenWallpaperPicker, which reads the package manager from this context.
     */
    static void init(Context applicationContext) {
        context = applicationContext;
    }

    /** The system crops and sets wallpapers itself from KitKat on. */
    static boolean isCropSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** True when an app on the device opens the system wallpaper picker. */
    static boolean canOpenWallpaperPicker() {
        return pickerIntent().resolveActivity(context.getPackageManager()) != null;
    }

    static void openWallpaperPicker(Activity activity) {
        // startActivity throws ActivityNotFoundException when no app resolves the intent;
        // canOpenWallpaperPicker tells that case beforehand.
        activity.startActivity(pickerIntent());
    }

    private static Intent pickerIntent() {
        return new Intent(Intent.ACTION_SET_WALLPAPER);
    }
}
