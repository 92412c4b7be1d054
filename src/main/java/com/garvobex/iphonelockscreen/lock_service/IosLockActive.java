/*
 * Runs as a foreground service that holds an IosLockActiveReceiver for screen-on and screen-off
 * broadcasts, so each screen state change starts IosLockService. The receiver lives exactly as
 * long as the service: it is registered in onCreate and unregistered in onDestroy. onStartCommand
 * returns START_STICKY, so a service the system kills is recreated, and that recreation registers
 * the receiver again. From Android O the foreground notification uses a channel created here;
 * older versions pass an empty Notification.
 */
package com.garvobex.iphonelockscreen.lock_service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garvobex.iphonelockscreen.lock_receiver.IosLockActiveReceiver;

public class IosLockActive extends Service {

    private static final String TAG = "IosLockActive";
    private BroadcastReceiver broadcastReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentFilter.setPriority(999);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        broadcastReceiver = new IosLockActiveReceiver();
        // Screen on and off broadcasts are delivered only to receivers registered in code, so this
        // receiver cannot be declared statically.
        registerReceiver(broadcastReceiver, intentFilter);

        /*
        * ForegroundService on Android 8.0
        * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If startForeground fails here, the stack trace is printed and the service keeps
            // running without foreground status.
            try {
                startMyForeground();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            startForeground(
                    1,
                    new Notification());
        }
    }

    private void startMyForeground() {
        // Use NotificationManager to creat Notification Channel
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_NONE keeps this channel's notifications out of sight.
        NotificationChannel channel = new NotificationChannel("com.android.lockscreen", "My Background Service", NotificationManager.IMPORTANCE_NONE);
        notificationManager.createNotificationChannel(channel);

        // The channel id must match the one created just above, or the notification has no channel
        // to post to.
        startForeground(2, new NotificationCompat.Builder(this, "com.android.lockscreen")
                .setCategory(Notification.CATEGORY_SERVICE).build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }
}
