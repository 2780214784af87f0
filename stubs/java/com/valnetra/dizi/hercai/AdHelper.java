/*
 * Stand-in for the ad service: it is not rebuilt here. It loads no ad and leaves the banner
 * area empty; refresh does nothing.
 */
package com.valnetra.dizi.hercai;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /** Leaves the banner area empty and out of the way. */
    static void loadBanner(Activity activity, LinearLayout bannerArea) {
        if (bannerArea != null) {
            bannerArea.removeAllViews();
            bannerArea.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
