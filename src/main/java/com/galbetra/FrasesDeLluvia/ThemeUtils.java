/*
 * Static helpers with no state that read colours and resource ids from themes and derive
 * contrasting or dimmed colours from them.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours for the player controls, taken from the app theme and the toolbar theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points to, or 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed
        // through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour (android:colorBackground) of a theme or theme overlay. */
    static int getBackgroundColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorBackground});
        // White is used when the theme does not define colorBackground.
        int color = values.getColor(0, Color.WHITE);
        // The TypedArray must be recycled once the colour has been read from it.
        values.recycle();
        return color;
    }

    /** White on a dark background, black on a light one. */
    static int getContrastingColor(int background) {
        // This weighted sum of the channels lies between 0 and 255; for example, pure red gives
        // 255*299/1000 = 76, which is below 128, so white is chosen.
        int brightness = (Color.red(background) * 299 + Color.green(background) * 587
                + Color.blue(background) * 114) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }

    /** Half the background and half the active colour, for controls that are off. */
    static int blendColors(int background, int active) {
        // Each channel, alpha included, is averaged with integer division; opaque black and opaque
        // white give alpha 255 and 127 for each of red, green and blue.
        return Color.argb((Color.alpha(background) + Color.alpha(active)) / 2,
                (Color.red(background) + Color.red(active)) / 2,
                (Color.green(background) + Color.green(active)) / 2,
                (Color.blue(background) + Color.blue(active)) / 2);
    }

    /** The colour an attribute of the context's theme holds, or 0 when it is not set. */
    static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
