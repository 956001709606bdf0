/*
 * Looks up single theme attributes of a context. Each lookup builds a one-entry TypedArray, reads
 * index 0 and recycles the array in a finally block, so the array is returned even when reading
 * throws.
 */
package quavonix.islamic.radio.ws;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public class ThemeAttrs {
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Returns 0 when the theme doesn't set the attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The wrapper layers the given theme over the context's own, so lookups through it see that
     * theme's attributes.
     */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * Unlike getPrimaryTextColor, this lets the caller choose the colour used when the theme has
     * none.
     */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
