/*
 * Reads colours and resource ids from a context's theme attributes, and wraps a context in another
 * theme. Each TypedArray it obtains is recycled in a finally block, so it goes back to the
 * framework even when reading it throws.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources a theme gives. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // An attribute the theme does not set yields 0, which is a fully transparent colour.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource an attribute points at, 0 when it points at none. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is not followed and its resource id stays in data
        // with type TYPE_REFERENCE. A literal value such as a colour gives 0 instead.
        boolean found = context.getTheme().resolveAttribute(attr, value, false);
        return (found && value.type == TypedValue.TYPE_REFERENCE) ? value.data : 0;
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context context) {
        // Falls back to opaque black when the theme has no primary text colour.
        return getTextColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    static int getSecondaryTextColor(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
