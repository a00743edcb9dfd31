/*
 * Finds the theme resource id for a context. An activity asks its manifest entry first. Any other
 * context, or an activity the package manager can't find, falls back to the application's theme.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme a screen runs with.
 */
final class ThemeUtils {

    private ThemeUtils() {}

    /** The activity's own theme from the manifest, else the app's. */
    static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                Activity activity = (Activity) context;
                // getThemeResource already gives the application's theme when the activity sets
                // none.
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: the app's theme
            }
        }
        return context.getApplicationInfo().theme;
    }
}
