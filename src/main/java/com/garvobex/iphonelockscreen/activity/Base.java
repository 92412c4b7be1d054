/*
 * Shared helpers for activities, with no state between calls. One method reads the enabled
 * notification listeners from secure settings and then checks runtime and special-access grants.
 * The other turns an asset directory's entries into relative paths.
 */
package com.garvobex.iphonelockscreen.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.garvobex.iphonelockscreen.lock_service.IosMusicService;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;

import java.io.IOException;
import java.util.ArrayList;

public class Base extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true as soon as either listener component is missing from the enabled list.
     * Otherwise it returns false below API M, and from M up it returns true if write-settings,
     * overlay, camera or notification-policy access is missing, so false means all four are
     * granted.
     */
    public boolean isPermissionAllowed() {
        ComponentName cn = new ComponentName(this, IosNotificationService.class);
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        // A substring match on the flattened component name; a null setting counts as not enabled.
        boolean enabled = flat != null && flat.contains(cn.flattenToString());

        ComponentName cns = new ComponentName(this, IosMusicService.class);
        String flats = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        boolean musicEnabled = flats != null && flats.contains(cns.flattenToString());

        if (!enabled || !musicEnabled) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (!Settings.System.canWrite(this) || !Settings.canDrawOverlays(this) || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Returns each asset entry as dir_path + "/" + name, so "frames" with entry "a.png" gives
     * "frames/a.png". On an IOException the list is returned as filled so far, which may be empty.
     */
    public ArrayList<String> getAssetsImages(Context context, String dir_path) {
            ArrayList<String> pathList = new ArrayList<>();
        try {
            String[] list = context.getAssets().list(dir_path);
            int index = 0;
            if (list != null) {
                for (String str : list) {
                    pathList.add(dir_path + "/" + list[index]);
                    Log.e("pathList item", list[index]);
                    index++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pathList;
    }
}
