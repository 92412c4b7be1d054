/*
 * When the lock-screen preference is on (it defaults to on), calls
 * IosServiceUtil.startLockService. If no lock broadcast has been handled yet in this process, it
 * also starts IosLockService directly with init_ly true so the overlay shows at once. That direct
 * start follows the same overlay-permission rule as IosLockActiveReceiver.
 */
package com.garvobex.iphonelockscreen.lock_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.garvobex.iphonelockscreen.lock_service.IosLockService;
import com.garvobex.iphonelockscreen.utils.IosServiceUtil;
import com.garvobex.iphonelockscreen.utils.LockConstant;

public class RebootReceiver extends BroadcastReceiver {
    final String TAG = "RebootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(LockConstant.mypref, Context.MODE_PRIVATE);
        boolean isShowLockScreen = sharedPreferences.getBoolean(LockConstant.sb_enable_screen_lock, true);

        if (isShowLockScreen) {
            IosServiceUtil.startLockService(context);
            // hasLockBefore is a static field, so it resets with the process. A fresh process
            // takes this path again, and setting the flag afterwards stops later calls from
            // starting the service twice.
            if (!IosLockActiveReceiver.hasLockBefore) {
                start_lockscreen(context);
                IosLockActiveReceiver.hasLockBefore = true;
            }
        }
    }

    private void start_lockscreen(Context context) {
        Intent intent = new Intent(context, IosLockService.class);
        intent.putExtra("init_ly", true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.canDrawOverlays(context)) {
            context.startService(intent);
        } else {
            Log.i(TAG, " need permission to show lock screen");
        }
    }
}
