package com.valnetra.dizi.hercai;

import android.content.Context;

/** The app's name. */
final class AppInfo {
    private AppInfo() {
    }

    /** The resource id of the app's label, 0 when the label is plain text. */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        return (nameResId > 0) ? context.getString(nameResId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
