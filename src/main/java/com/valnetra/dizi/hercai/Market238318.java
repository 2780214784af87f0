/*
 * Opens the store page named by the Market238318_sublink string resource, trying an Amazon app
 * link, then a link resolved for a market handler, then a market URI with a Play web fallback.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;
import android.widget.Toast;

public class Market238318 {
    public void runIntent(Context context) {
        Context ctx = context.getApplicationContext();
        String sublink = ctx.getResources().getString(R.string.Market238318_sublink);

        if (MarketLinks.isAmazon()) {
            String amazonId = MarketLinks.amazonAppId(sublink);
            // An empty Amazon id shows a toast instead of opening anything.
            if (amazonId.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + amazonId,
                        "http://www.amazon.com/gp/mas/dl/" + amazonId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            return;
        } else {
            if (MarketLinks.hasMarketHandler(context)) {
                String link = MarketLinks.resolveMarketPackage(context, sublink);
                if (link != null && !link.equals("")) {
                    MarketLinks.openLink(context, link, link);
                }
                // With a market handler present, the method returns even when no link resolved, so
                // it never reaches the fallback below.
                return;
            }
        }

        String link = "market://" + sublink;
        String web = "http://play.google.com/store/";

        // For example, "details?id=x" gets the apps/ path segment, "dev?" also moves the fallback
        // to https, and any other sublink is appended straight after store/.
        if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
            web += "apps/";
        } else if (sublink.startsWith("dev?")) {
            web = "https://play.google.com/store/apps/";
        }

        web += sublink;

        MarketLinks.openLink(context, link, web);
    }
}
