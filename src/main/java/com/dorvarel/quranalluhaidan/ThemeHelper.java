/*
 * Two static lookups: the primary colour from the context's current theme attributes, and the
 * app's store page link from MarketUtils.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Colours of the app's theme, and the link that shares the app.
 */
final class ThemeHelper {

    private ThemeHelper() {}

    /** The theme's primary colour, or -1 when it has none. */
    static int getThemeColor(Context context) {
        // Resolved against the context's theme, so an activity context gives that activity's
        // colour; the array is recycled before returning.
        TypedArray colors = context.obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = colors.getColor(0, -1);
        colors.recycle();
        return color;
    }

    /** The app's page in its store; the same whatever the screen's colour. */
    static String getShareLink(Context context, int themeColor) {
        return MarketUtils.getAppPageUrl(context);
    }
}
