/*
 * Builds app store links for the one store fixed in MARKET and opens them. getAppPageUrl gives the
 * web form of the app's page in that store. openMarketLink falls back from a store link to a web
 * link when no activity handles the first, and shows a short message if neither can be opened.
 */
package com.dorvarel.quranalluhaidan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links into the app store this build is published in: Google Play, the Amazon Appstore or an
 * alternate store whose web address is the alternate_market_url string.
 */
final class MarketUtils {

    /** The stores a build can be published in. */
    enum Market { GOOGLE_PLAY, AMAZON, ALTERNATE }

    /** The store of this build. */
    static final Market MARKET = Market.GOOGLE_PLAY;

    private MarketUtils() {}

    static boolean isAmazonMarket() {
        return MARKET == Market.AMAZON;
    }

    static boolean isAlternateMarket() {
        return MARKET == Market.ALTERNATE;
    }

    /** The package of a "details?id=..." link; Amazon has pages for apps only, so others give "". */
    static String getAmazonPackageName(String sublink) {
        // For example, "details?id=com.example.app" is parsed as a market URI and gives
        // "com.example.app"; a link without an id parameter gives "".
        if (!sublink.startsWith("details?"))
            return "";
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return (id != null) ? id : "";
    }

    static String getAlternateMarketUrl(Context context, String sublink) {
        String base = context.getString(R.string.alternate_market_url);
        // An empty alternate_market_url resource yields an empty link rather than the bare
        // sublink.
        return (base.length() > 0) ? base + sublink : "";
    }

    /** The app's own page, as a web address. */
    static String getAppPageUrl(Context context) {
        String sublink = "details?id=" + context.getPackageName();
        if (isAmazonMarket())
            return "http://www.amazon.com/gp/mas/dl/" + context.getPackageName();
        if (isAlternateMarket())
            return getAlternateMarketUrl(context, sublink);
        return "http://play.google.com/store/apps/" + sublink;
    }

    /** Opens url; when nothing on the device handles it, the fallback, usually a web page. */
    static void openMarketLink(Context context, String url, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // resolveActivity is checked before starting, so the fallback is used only when no app
        // handles url; the catch still covers a fallback that nothing handles.
        if (context.getPackageManager().resolveActivity(intent, 0) == null)
            intent.setData(Uri.parse(fallbackUrl));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
