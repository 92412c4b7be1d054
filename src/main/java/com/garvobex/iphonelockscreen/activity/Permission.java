/*
 * Shows a checklist of the permissions the lock screen needs and sends the user to the matching
 * settings screen or runtime request when a row is tapped. Every onResume re-checks each
 * permission through the is* helpers, shows a row only while its permission is still missing, and
 * finishes into Main once all checks pass. Two of those helpers are not pure checks: when their
 * permission is absent they also trigger a request or open the app's settings page. A static flag
 * tells other code that this activity exists, and an adaptive banner ad is loaded into a container
 * and follows the activity lifecycle.
 */
package com.garvobex.iphonelockscreen.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garvobex.iphonelockscreen.lock_service.IosMusicService;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;
import com.zenneto.garvobex.R;

public class Permission extends Base implements View.OnClickListener {

    private TextView tv_allow1, tv_allow2, tv_allow3, tv_allow4, tv_allow5;
    private Animation animation;
    private LinearLayout ly_draw_over_other_app, ly_camera_access, ly_modify_system_settings, ly_notification_access, ly_do_not_disturb;
    /**
     * Public and static so it can be read without a reference to this activity; true from the
     * start of onCreate until onDestroy.
     */
    public static boolean isStartPermissionActivity;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Raised before super.onCreate, so the flag is already true while the base class runs its
        // own creation steps.
        isStartPermissionActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        init();
        bindView();

         /*Banner ads*/
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_id));
        FrameLayout adContainer = findViewById(R.id.banner_ad_layout);
        adContainer.addView(adView);
        // Posting defers loadBanner until onCreate has returned and the container has been
        // attached to the window.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });
    }

    /**
     * View Initialization
     */
    private void init() {
        ly_draw_over_other_app = findViewById(R.id.ly_draw_over_other_app);
        ly_camera_access = findViewById(R.id.ly_camera_access);
        ly_modify_system_settings = findViewById(R.id.ly_modify_system_settings);
        ly_notification_access = findViewById(R.id.ly_notification_access);
        ly_do_not_disturb = findViewById(R.id.ly_do_not_disturb);
        tv_allow1 = findViewById(R.id.tv_allow1);
        tv_allow2 = findViewById(R.id.tv_allow2);
        tv_allow3 = findViewById(R.id.tv_allow3);
        tv_allow4 = findViewById(R.id.tv_allow4);
        tv_allow5 = findViewById(R.id.tv_allow5);
    }

    /**
     * Start the "allow" label animation
     */
    private void bindView() {
        // A single Animation instance is shared by all five labels, so the one start call drives
        // them together and the single cancel in onDestroy stops them all.
        animation = AnimationUtils.loadAnimation(this, R.anim.ly_up_down);

        tv_allow1.setAnimation(animation);
        tv_allow2.setAnimation(animation);
        tv_allow3.setAnimation(animation);
        tv_allow4.setAnimation(animation);
        tv_allow5.setAnimation(animation);

        animation.start();
    }

    @Override
    public void onClick(View view) {
        // Each case only opens the place where the user grants that permission. No result is read
        // here; the rows are refreshed by setPermissionVisibility when the activity resumes.
        switch (view.getId()) {
            case R.id.ly_draw_over_other_app: {
                // The package URI points the overlay screen at this app's own toggle rather than
                // at the full app list.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                break;
            }
            case R.id.ly_camera_access:
                // Request code 1 is also used by the storage request in
                // isWriteExternalStoragePermisson.
                ActivityCompat.requestPermissions(Permission.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
                break;
            case R.id.ly_notification_access:
                Intent intentNotificationSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                startActivity(intentNotificationSettings);
                // Both activities are started in sequence, and NotificationPermissionActivity is
                // the later of the two launches.
                Intent intent = new Intent(this, NotificationPermissionActivity.class);
                startActivity(intent);
                break;
            case R.id.ly_do_not_disturb:
                // If the system cannot start the policy-access screen, the exception is swallowed
                // and the row is hidden, so it is no longer offered.
                try {
                    Intent doNotDisturbIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(doNotDisturbIntent);
                } catch (Exception e) {
                    ly_do_not_disturb.setVisibility(View.GONE);
                }
                break;
            case R.id.ly_modify_system_settings: {
                Intent intentModifySystemSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // As with the overlay screen, the package URI opens the write-settings toggle for
                // this app.
                intentModifySystemSettings.setData(Uri.parse("package:" + this.getPackageName()));
                startActivity(intentModifySystemSettings);
                break;
            }
        }
    }

    /**
     * Set permission visibility
     */
    private void setPermissionVisibility() {
        // The rule for every row is that it is visible while its permission is missing.
        // isDrawOverOtherApp reports the missing state directly, so its test is negated here,
        // while the other four report the granted state.
        if (!isDrawOverOtherApp()) {
            ly_draw_over_other_app.setVisibility(View.GONE);
        } else {
            ly_draw_over_other_app.setVisibility(View.VISIBLE);
        }

        if (isCameraAccess()) {
            ly_camera_access.setVisibility(View.GONE);
        } else {
            ly_camera_access.setVisibility(View.VISIBLE);
        }

        if (isModifySetting()) {
            ly_modify_system_settings.setVisibility(View.GONE);
        } else {
            ly_modify_system_settings.setVisibility(View.VISIBLE);
        }

        if (isNotificationAccess()) {
            ly_notification_access.setVisibility(View.GONE);
        } else {
            ly_notification_access.setVisibility(View.VISIBLE);
        }

        if (isChangeDoNotDisturb()) {
            ly_do_not_disturb.setVisibility(View.GONE);
        } else {
            ly_do_not_disturb.setVisibility(View.VISIBLE);
        }

        // && evaluates left to right and stops at the first false result, and the first two checks
        // have side effects. For example, if READ_PHONE_STATE is not granted, its check requests
        // it and returns false, so storage is not checked or requested during this pass.
        if (isReadPhonePermisson() && isWriteExternalStoragePermisson() && isModifySetting() && isNotificationAccess() && isChangeDoNotDisturb() && isCameraAccess() && !isDrawOverOtherApp()) {
            Permission.this.finish();
            startActivity(new Intent(this, Main.class));
        }
    }

    /**
     * Is draw over app permission still missing
     */
    private boolean isDrawOverOtherApp() {
        // A true result means the overlay permission is still needed. Below API 23 this always
        // returns false, because Settings.canDrawOverlays only exists from that level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this);
    }

    /**
     * Is camera access permission
     */
    private boolean isCameraAccess() {
        // Below API 23 the camera counts as granted, because runtime permission checks start at
        // that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Is modify system setting permission
     */
    private boolean isModifySetting() {
        // Same version rule as the camera check: below API 23 the result is always true, otherwise
        // it depends on Settings.System.canWrite.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Is notification access permission
     */
    private boolean isNotificationAccess() {
        //Check notification listener
        ComponentName cnREG = new ComponentName(this, IosNotificationService.class);
        // The secure setting lists the enabled notification listeners. Each service is detected by
        // finding its flattened component name as a substring of that value.
        String enabledListenersREG = Settings.Secure.getString(Permission.this.getContentResolver(),
                "enabled_notification_listeners"); //ENABLED_NOTIFICATION_LISTENERS
        // A null value, meaning the setting is not present, counts as not enabled.
        boolean enablerREG = enabledListenersREG != null && enabledListenersREG.contains(cnREG.flattenToString());

        //Check music listener
        ComponentName cnMu = new ComponentName(this, IosMusicService.class);
        String enabledListenersMu = Settings.Secure.getString(this.getContentResolver(),
                "enabled_notification_listeners"); //ENABLED_NOTIFICATION_LISTENERS

        // Access counts as granted only when both IosNotificationService and IosMusicService
        // appear in the list.
        return (enablerREG && enabledListenersMu != null && enabledListenersMu.contains(cnMu.flattenToString()));
    }

    /**
     * Is change do not disturb permission
     */
    private boolean isChangeDoNotDisturb() {
        // Below API 23 do-not-disturb policy access counts as granted, because
        // isNotificationPolicyAccessGranted is only available from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Is read phone permission
     */
    private boolean isReadPhonePermisson() {
        // The check has side effects when the permission is absent. With a rationale pending, it
        // shows a toast and opens the app details page; otherwise it fires a runtime request with
        // code 0. It always returns false in that branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Permission.this,
                    Manifest.permission.READ_PHONE_STATE)) {
                Toast.makeText(this, "Need Phone Setting Permission", Toast.LENGTH_LONG).show();
                startAppSettingsConfig();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
            return false;
        }
    }

    /**
     * Is write external storage permission
     */
    private boolean isWriteExternalStoragePermisson() {
        // Same pattern as the phone check, but the runtime request reuses request code 1, which is
        // shared with the camera request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Permission.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Need Write External Storage Permission", Toast.LENGTH_LONG).show();
                startAppSettingsConfig();
                return false;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            return false;
        }
    }

    /**
     * Start app Permission intent
     */
    private void startAppSettingsConfig() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        // The three flags start the app details page in its own task, keep it off the back stack
        // and out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Runs before super.onResume and may finish this activity and start Main once every
        // permission is held.
        setPermissionVisibility();
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the shared label animation and clears the static flag before the ad is
        // destroyed.
        animation.cancel();
        isStartPermissionActivity = false;
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Load Admob banner ads
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);

    }

    /**
     * Get Admob banner ads size depending on the device's screen width
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the width from pixels to density-independent pixels, truncating. For example,
        // 1080 px at density 2.75 gives 392.7, which becomes an ad width of 392 dp.
        int adWidth = (int) (widthPixels / density);

        // Adaptive ads.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
