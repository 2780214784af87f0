package com.valnetra.dizi.hercai;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links for Market238318: which store the device has and how a link form opens there.
 */
final class MarketLinks {
    private MarketLinks() {
    }

    /** Amazon's devices carry its app store instead of Google Play. */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon form of a "details?id=package" link, "android?p=package"; empty for the other
     * link forms, which have no Amazon counterpart.
     */
    static String amazonAppId(String sublink) {
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        return "";
    }

    /** Whether an installed app opens market:// links. */
    static boolean hasMarketHandler(Context context) {
        return canOpen(context, "market://details?id=" + context.getPackageName());
    }

    /** The market:// link of the sublink when an installed app opens it, else null. */
    static String resolveMarketPackage(Context context, String sublink) {
        String link = "market://" + sublink;
        return canOpen(context, link) ? link : null;
    }

    /** Opens the link, or the fallback when nothing installed opens the link. */
    static void openLink(Context context, String link, String fallback) {
        String target = canOpen(context, link) ? link : fallback;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean canOpen(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
