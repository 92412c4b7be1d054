/*
 * Starts IosLockService for each broadcast this receiver gets, with init_ly set to true only for
 * screen-off. The service is started only when the overlay permission is held, or below Android M.
 * The static hasLockBefore is shared with RebootReceiver, which uses it to skip its own direct
 * start once this receiver has run.
 */
package com.garvobex.iphonelockscreen.lock_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garvobex.iphonelockscreen.lock_service.IosLockService;

public class IosLockActiveReceiver extends BroadcastReceiver {
    private static final String TAG = "IosLockActiveReceiver";
    public static boolean hasLockBefore = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        startGarvoBex(context, Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
        hasLockBefore = true;
    }

    private void startGarvoBex(Context context, boolean isOffScreen) {
        Intent intent = new Intent(context, IosLockService.class);
        intent.putExtra("init_ly", isOffScreen);
        // Below Android M the overlay permission is granted at install time, so only newer
        // versions check canDrawOverlays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(context)) {
            context.startService(intent);
        } else {
            Log.i(TAG, "need permission to show lock screen");
        }
    }
}
