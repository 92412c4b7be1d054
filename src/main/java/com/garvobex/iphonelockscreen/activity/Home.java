/*
 * Asks IosLockService to unlock, starts a HomeClock, and then performs one action picked by the
 * ACTIVITY_CALL extra: emergency dialer, camera, calculator, alarm, wireless or airplane settings,
 * a supplied PendingIntent, or Main. A home, recent or long press, a restart, or a resume after a
 * pause calls startLockScreen, which restarts the lock service with need_layout and finishes this
 * activity. need_finish and current_img_path carry state from the launched action to that resume,
 * so a captured photo is registered with the media store before locking again.
 */
package com.garvobex.iphonelockscreen.activity;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garvobex.iphonelockscreen.lock_service.IosLockService;
import com.garvobex.iphonelockscreen.utils.GetIntentUtil;
import com.garvobex.iphonelockscreen.view.HomeClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Home extends Base {
    private static final String TAG = "HomeActivity";
    /**
     * Set in onPause, so the first onResume after onCreate does nothing and the resume after
     * returning from the launched action locks again.
     */
    private boolean need_finish = false;
    /**
     * Non-null only when case 2 launched the camera; onResume reads it to register the photo.
     */
    private String current_img_path;
    private HomeClock homeClock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        bindView();
    }

    /**
     * The unlock request is sent before the clock exists; startLockScreen, which stops the clock,
     * is only reached from bindView or later callbacks.
     */
    private void init() {
        startUnLockScreen();
        homeClock = new HomeClock(Home.this);
    }

    private void bindView() {
        // All three button events lead to the same result: relock and finish.
        homeClock.setOnHomePressedListener(new HomeClock.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                startLockScreen();
            }

            @Override
            public void onHomeLongPressed() {
                startLockScreen();
            }

            @Override
            public void onRecentPressed() {
                startLockScreen();
            }
        });
        homeClock.startClock();
        // Cleared first so that only a successful camera branch leaves a path for onResume.
        current_img_path = null;
        // A missing extra gives 0, which falls to the default branch and locks at once.
        switch (getIntent().getIntExtra("ACTIVITY_CALL", 0)) {
            case 1:
                Intent i = new Intent(Intent.ACTION_MAIN);
                // Both outcomes return without locking; relocking is left to the later
                // onPause/onResume pair.
                i.setComponent(ComponentName.unflattenFromString("com.android.phone/.EmergencyDialer"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(i);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 2:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    // The file name is "JPEG_" plus the yyyyMMdd_HHmmss pattern plus ".jpg", so
                    // names differ per second.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + ".jpg";
                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    photoFile = new File(storageDir, imageFileName);
                    // From API N a content URI from the package's ".provider" FileProvider
                    // authority is passed with read-grant; older releases pass a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Home.this, getPackageName() + ".provider", photoFile));
                    } else {
                        takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    }
                    // Stored before launching the camera so onResume can add the photo to the
                    // gallery and ask the media scanner to index it.
                    current_img_path = photoFile.getAbsolutePath();
                    try {
                        startActivity(takePictureIntent);
                    } catch (Exception e) {
                        Toast.makeText(Home.this, "Please allow storage permission", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // No camera app resolves the intent, so nothing is launched and the activity waits
                // for a later lifecycle event to relock.
                return;
            case 3:
                Intent launchIntent = GetIntentUtil.getIntent(this);
                // With no launch intent, the Play Store app search is tried first. If no activity
                // handles market URIs, the web search is tried, and any other exception relocks.
                if (launchIntent == null) {
                    try {
                        Intent appStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Calculator"));
                        appStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(appStore);
                    } catch (ActivityNotFoundException e) {
                        Intent webStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=Calculator"));
                        webStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(webStore);
                    } catch (Exception e) {
                        startLockScreen();
                        return;
                    }
                }
                // Only reached with a non-null intent from GetIntentUtil; after a store search
                // launch, launchIntent is still null and this is skipped.
                if (launchIntent != null) {
                    try {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                        return;
                    } catch (Exception e) {
                        startLockScreen();
                        return;
                    }
                }
                return;
            case 4:
                // If no app handles setting an alarm, the lock screen is shown again instead.
                Intent it = new Intent(AlarmClock.ACTION_SET_ALARM);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    startLockScreen();
                }
                return;
            case 5:
                Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                wireless.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(wireless);
                return;
            case 6:
                Intent airplane = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                airplane.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(airplane);
                return;
            case 7:
                try {
                    // The PendingIntent comes from the launching intent. send uses code 1 and an
                    // empty finish callback; if the intent was cancelled, the lock screen returns.
                    PendingIntent mIntent = getIntent().getParcelableExtra("pendingIntent");
                    mIntent.send(1, new PendingIntent.OnFinished() {
                        @Override
                        public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
                        }
                    }, null);
                    return;
                } catch (PendingIntent.CanceledException e) {
                    System.out.println("Sending contentIntent failed: ");
                    startLockScreen();
                    return;
                }
            case 8:
                Intent settingsIntent = new Intent(Home.this, Main.class);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(settingsIntent);
                return;
            default:
                startLockScreen();
                return;
        }
    }

    /**
     * Inserts a media-store row with the file path, JPEG type and current time as the date taken;
     * any failure only shows a storage-permission toast.
     */
    private void addImageToGallery(final String filePath) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, filePath);
            ContentResolver contentResolver = getContentResolver();
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (final Exception e) {
            Toast.makeText(this, "Please allow Storage Permission", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops the clock and finishes in every case. From API M the service is started only with
     * overlay permission, otherwise the activity just closes with a log line.
     */
    private void startLockScreen() {
        homeClock.stopClock();
        Intent serviceIntent = new Intent(Home.this, IosLockService.class);
        serviceIntent.putExtra("need_layout", true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(Home.this)) {
            startService(serviceIntent);
        } else {
            Log.i(TAG, "need permission to show lock screen");
        }
        finish();
    }

    /**
     * Same overlay gate as startLockScreen but with the need_unlock extra, and the activity stays
     * open.
     */
    private void startUnLockScreen() {
        Intent serviceIntent = new Intent(Home.this, IosLockService.class);
        serviceIntent.putExtra("need_unlock", true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(Home.this)) {
            startService(serviceIntent);
        } else {
            Log.i(TAG, "need permission to show lock screen");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (need_finish) {
            // onResume runs after the camera returns because onPause set need_finish when the
            // camera covered this activity.
            if (current_img_path != null) {
                // The gallery row is added once the camera has written the photo.
                if (new File(current_img_path).exists()) addImageToGallery(current_img_path);
                // The scan runs even when the file does not exist; the callback only logs the
                // scanned path.
                MediaScannerConnection.scanFile(this,
                        new String[]{current_img_path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.e(TAG, "onScanCompleted: " + path);
                            }
                        });
            }
            startLockScreen();
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back from the stopped state, such as after a launched app, relocks without
        // waiting for onResume.
        startLockScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        need_finish = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stops the clock here; startLockScreen may already have done so before finish.
        homeClock.stopClock();
    }
}
