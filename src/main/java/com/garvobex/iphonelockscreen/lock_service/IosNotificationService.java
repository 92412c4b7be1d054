/*
 * Mirrors the status bar notifications into a map, then broadcasts the whole list to this app's
 * own package each time the map changes. Notifications from this package, and those whose title
 * starts with the app name, are left out. Each entry is keyed by tag, id and package joined as
 * strings. onStartCommand reads commands from intent extras: send the list, open a notification,
 * cancel notifications by key, or rebind. hasNotifyList records whether the listener is connected:
 * it is set in onListenerConnected and cleared on disconnect or unbind. onCreate and onUnbind also
 * start the lock service when the screen-lock preference is on, which it is by default.
 */
package com.garvobex.iphonelockscreen.lock_service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.util.Log;

import com.garvobex.iphonelockscreen.activity.Main;
import com.garvobex.iphonelockscreen.activity.Permission;
import com.garvobex.iphonelockscreen.lock_receiver.IosLockActiveReceiver;
import com.garvobex.iphonelockscreen.model.LockScreenNotificationItem;
import com.garvobex.iphonelockscreen.utils.IosServiceUtil;
import com.garvobex.iphonelockscreen.utils.LockConstant;
import com.zenneto.garvobex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class IosNotificationService extends NotificationListenerService {
    /**
     * Boolean start-intent extra asking for a list broadcast. get_notification is the broadcast
     * action. The list travels under list_var inside a Bundle stored under bunder_var.
     */
    public static final String get_list = "com.android.lockscreen.getlist";
    public static final String get_notification = "com.android.lockscreen.updatelist";
    public static final String list_var = "com.android.lockscreen.list";
    public static final String bunder_var = "com.android.lockscreen.bunder";
    /**
     * String extra holding a notification key to open. delete_notification is a string ArrayList
     * extra of keys to cancel.
     */
    public static final String open_notification = "com.android.lockscreen.opennotification";
    public static final String delete_notification = "com.android.lockscreen.deletenotification";
    public static final String rebind_service = "com.android.lockscreen.rebind";
    private static final String TAG = "IosNotificationService";
    /**
     * True only while the listener is connected. onStartCommand checks it before refreshing from
     * getActiveNotifications.
     */
    public static boolean hasNotifyList = false;
    /**
     * A key is tag + id + package as plain string concatenation, so a null tag becomes "null". For
     * example, tag null, id 5 and package "com.x" give "null5com.x". getBarNotification rebuilds
     * keys the same way to find a notification.
     */
    private Map<String, LockScreenNotificationItem> map_notify = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (getSharedPreferences(LockConstant.mypref, MODE_PRIVATE).getBoolean(LockConstant.sb_enable_screen_lock, true)) {
            IosServiceUtil.startLockService(this);

            // Shows the lock screen only when the app was not installed or updated within the last
            // minute, it has not been shown before, and neither the permission nor the settings
            // screen is open. Setting hasLockBefore stops later calls from showing it again.
            if (!isUpdateFromInstall() && !IosLockActiveReceiver.hasLockBefore && !Permission.isStartPermissionActivity && !Main.isSettingActivityOpenning) {
                startGarvoBex(this);
                IosLockActiveReceiver.hasLockBefore = true;
            }

            Log.e(TAG, "onCreate: start service");
        } else {
            Log.e(TAG, "onCreate: setting off");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String pack = sbn.getPackageName();
        int id = sbn.getId();
        String tag = sbn.getTag();
        Long postTime = sbn.getPostTime();
        // A missing title or text is stored as "".
        String NotifyTitle = Objects.toString(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), "");
        String NotifyText = Objects.toString(sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT), "");
        // Applies the same filter as getCurrentNotification. Any change to it must be made in both
        // places, or the map would differ between full refreshes and single posts.
        if (pack != null) {
            if (!pack.equals(getPackageName())) {
                if (!NotifyTitle.startsWith(getString(R.string.app_name))) {
                    // A repost with the same key replaces the old entry.
                    map_notify.put(tag + id + pack, new LockScreenNotificationItem(tag + id + pack, pack, NotifyTitle, NotifyText, postTime));
                    sendBroadCastNotifyList();
                }
            }
        }
    }

    @Override
    public void onListenerConnected() {
        hasNotifyList = true;
        getCurrentNotification();
        // A connection with no notifications sends nothing here.
        if (map_notify.size() > 0) {

            sendBroadCastNotifyList();
        }
    }

    /**
     * Scans the active notifications and returns the first whose rebuilt key matches. When asked,
     * it cancels that notification: by key on Lollipop and later, by package, tag and id before
     * that. Any exception, such as a listener that is not connected, is swallowed and gives null.
     */
    public StatusBarNotification getBarNotification(String key, boolean isbarcancelnoti) {
        try {
            StatusBarNotification[] statusBarNotifications = getActiveNotifications();
            for (final StatusBarNotification item : statusBarNotifications) {
                String pack = item.getPackageName();
                int id = item.getId();
                String tag = item.getTag();
                if ((tag + id + pack).equals(key)) {
                    if (isbarcancelnoti) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cancelNotification(item.getKey());
                        } else {
                            cancelNotification(pack, tag, id);
                        }
                    }
                    return item;
                }

            }
        } catch (Exception ignored) {

        }
        return null;

    }

    /**
     * Rebuilds the map from scratch. Any exception ends the loop; entries added before it are
     * kept.
     */
    public void getCurrentNotification() {
        map_notify.clear();
        try {
            StatusBarNotification[] statusBarNotifications = getActiveNotifications();
            for (final StatusBarNotification item : statusBarNotifications) {
                String pack = item.getPackageName();
                int id = item.getId();
                String tag = item.getTag();
                Long postTime = item.getPostTime();

                // A missing title or text is stored as "", as in onNotificationPosted.
                String NotifyTitle = Objects.toString(item.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE), "");
                String NotifyText = Objects.toString(item.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT), "");

                if (pack != null) {
                    if (!pack.equals(getPackageName())) {
                        if (!NotifyTitle.startsWith(getString(R.string.app_name))) {
                            map_notify.put(tag + id + pack, new LockScreenNotificationItem(tag + id + pack, pack, NotifyTitle, NotifyText, postTime));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Broadcasts only when the key was tracked, so removing a filtered-out notification sends
        // nothing.
        String uuidKey = sbn.getTag() + sbn.getId() + sbn.getPackageName();
        if (map_notify.containsKey(uuidKey)) {
            map_notify.remove(sbn.getTag() + sbn.getId() + sbn.getPackageName());
            sendBroadCastNotifyList();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.getBooleanExtra(get_list, false)) {
                if (hasNotifyList) {
                    getCurrentNotification();
                }
                // An empty map is broadcast only after a refresh; a cached empty map is not, so
                // receivers keep their previous list.
                if (map_notify.size() > 0 || hasNotifyList) {

                    sendBroadCastNotifyList();
                }
            } else if (intent.getStringExtra(open_notification) != null) {
                // Passes false, so opening a notification does not cancel it.
                StatusBarNotification sbnn = getBarNotification(intent.getStringExtra(open_notification), false);
                if (sbnn != null) {
                    openNotification(sbnn);
                }
            } else if (intent.getStringArrayListExtra(delete_notification) != null) {
                ArrayList<String> delkey = intent.getStringArrayListExtra(delete_notification);
                Objects.requireNonNull(delkey);
                for (String key : delkey) {
                    // Passes true to cancel each match. The system then reports the removal
                    // through onNotificationRemoved, which updates the map and broadcasts.
                    StatusBarNotification notification = getBarNotification(key, true);
                    if (notification != null) {
                        Log.e(TAG, "delete");
                    }
                }
            } else if (intent.getBooleanExtra(rebind_service, false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!hasNotifyList) {
                        Log.e(TAG, "rebind");
                    }
                }
            }
        }
        return START_STICKY;


    }

    @Override
    public boolean onUnbind(Intent intent) {
        hasNotifyList = false;
        stopSelf();

        if (getSharedPreferences(LockConstant.mypref, MODE_PRIVATE).getBoolean(LockConstant.sb_enable_screen_lock, true)) {
            IosServiceUtil.startLockService(this);
        } else {
            Log.e(TAG, "onUnbind");
        }
        return super.onUnbind(intent);
    }

    /**
     * Copies the map values into an ArrayList so the list can be stored as a Serializable. HashMap
     * gives no order, so receivers must not rely on it. setPackage restricts delivery to this app.
     */
    private void sendBroadCastNotifyList() {
        Intent intent = new Intent(get_notification);
        intent.setPackage(getPackageName());
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(list_var, new ArrayList<>(map_notify.values()));
        intent.putExtra(bunder_var, mBundle);
        sendBroadcast(intent);
    }

    /**
     * Fires the notification's content intent. A null contentIntent, or a send failure, ends in
     * the catch and only prints a message.
     */
    public void openNotification(StatusBarNotification sbn) {
        try {
            sbn.getNotification().contentIntent.send();
        } catch (Exception ignored) {
            System.out.println("Sending contentIntent failed: ");
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "service destroy");
        super.onDestroy();
    }

    @Override
    public void onListenerDisconnected() {
        hasNotifyList = false;
        super.onListenerDisconnected();
    }


    /**
     * Starts IosLockService with init_ly set to true. On Android M and later without permission to
     * draw overlays, it only logs and starts nothing.
     */
    private void startGarvoBex(Context context) {
        Intent i = new Intent(context, IosLockService.class);
        i.putExtra("init_ly", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Log.e(TAG, "need permission to show lock screen");
        } else {
            context.startService(i);
        }

    }

    /**
     * True when the package was installed or updated less than a minute ago; updated 30 s ago
     * gives true. Also true when the package lookup fails.
     */
    public boolean isUpdateFromInstall() {
        long curTime;
        long updateTime;
        try {
            curTime = System.currentTimeMillis();
            updateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            return curTime - updateTime < DateUtils.MINUTE_IN_MILLIS;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
