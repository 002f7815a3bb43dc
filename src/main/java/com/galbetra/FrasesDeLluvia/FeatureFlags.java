/*
 * Holds build-time switches as constants. isDisabled() returns false here, so the gallery
 * wallpaper feature is on.
 */
package com.galbetra.FrasesDeLluvia;

/** Switches for the galleries' optional features, fixed when the app is built. */
public final class FeatureFlags {

    /** The app is built with the "Set as wallpaper" feature of the photo grids on. */
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    /** True when the wallpaper feature must be off. */
    static boolean isDisabled() {
        return WALLPAPER_DISABLED;
    }
}
