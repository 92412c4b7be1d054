/*
 * Finds a launch intent for an installed calculator app by scanning package names, caches it in a
 * static field and reuses it for as long as it still resolves to an exported activity.
 */
package com.garvobex.iphonelockscreen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GetIntentUtil {
    public static Intent calculatorIntent = null;

    public GetIntentUtil(Context ctx) {

    }

    public static Intent loadIntent(PackageManager packageManager) {
        // Cleared first, so a search with no match returns null rather than a stale intent.
        calculatorIntent = null;
        for (PackageInfo pi : packageManager.getInstalledPackages(0)) {
            // The first package in getInstalledPackages order whose lower-cased name contains
            // "calcul" ends the search, even when it has no launch activity and the intent comes
            // back null.
            if (pi.packageName.toString().toLowerCase().contains("calcul")) {
                calculatorIntent = packageManager.getLaunchIntentForPackage(pi.packageName);
                break;
            }
        }
        return calculatorIntent;
    }

    /**
     * Returns the cached intent only when it resolves to an exported activity; otherwise, or when
     * resolving throws, it searches again, and the result may be null.
     */
    public static Intent getIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (calculatorIntent != null) {
            try {
                // Check if the intent exists or not
                ActivityInfo activityInfo = calculatorIntent.resolveActivityInfo(packageManager, calculatorIntent.getFlags());
                if (activityInfo != null && activityInfo.exported)
                    return calculatorIntent;
            } catch (Exception e) {
                // Intent doesn't exist therefore load new one
            }

        }
        return loadIntent(packageManager);
    }
}
