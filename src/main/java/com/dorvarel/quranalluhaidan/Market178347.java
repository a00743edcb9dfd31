/*
 * Opens the store page named by the string resource Market178347_sublink in whichever store
 * MarketUtils reports: Amazon Appstore, an alternate market, or Google Play. Each branch passes a
 * store URI together with a fallback web URL to MarketUtils.openMarketLink.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.widget.Toast;

/**
 * Class to run a market link.
 */
public class Market178347 {
    public void runIntent(Context ctx) {
        String sublink = ctx.getApplicationContext().getResources().getString(R.string.Market178347_sublink);

        if (MarketUtils.isAmazonMarket()) {
            // use the Amazon Appstore
            String amazonPkgName = MarketUtils.getAmazonPackageName(sublink);
            // An empty package name means the sublink could not be mapped to Amazon, so a toast is
            // shown instead.
            if (amazonPkgName.length() > 0) {
	            String _url = "amzn://apps/" + amazonPkgName;
	            String _altUrl = "http://www.amazon.com/gp/mas/dl/" + amazonPkgName;
	            MarketUtils.openMarketLink(ctx, _url, _altUrl);
            } else {
            	Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (MarketUtils.isAlternateMarket()) {
                String url = MarketUtils.getAlternateMarketUrl(ctx, sublink);
                // A null or empty URL from the alternate market opens nothing and shows no
                // message.
                if ((url != null) && (!url.equals(""))) {
                    MarketUtils.openMarketLink(ctx, url, url);
                }
            } else {
                // use the Android Market
                String _url = "market://" + sublink;
                String _altUrl;
                if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                    _altUrl = "http://play.google.com/store/apps/" + sublink;
                } else if (sublink.startsWith("dev?")) {
                    _altUrl = "https://play.google.com/store/apps/" + sublink;
                } else {
                    _altUrl = "http://play.google.com/store/" + sublink;
                }
                MarketUtils.openMarketLink(ctx, _url, _altUrl);
            }
        }
    }
}
