/*
 * Starts the IosLockActive service, through startForegroundService on Android O and above, which
 * obliges the service to enter the foreground soon after, and through startService below.
 */
package com.garvobex.iphonelockscreen.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvobex.iphonelockscreen.lock_service.IosLockActive;

public class IosServiceUtil {
    public static void startLockService(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, IosLockActive.class));
        } else {
            context.startService(new Intent(context, IosLockActive.class));
        }
    }
}
