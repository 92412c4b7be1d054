/*
 * Runs the wallpaper screens under Robolectric: the grid reached from Main, the gallery pick that
 * goes through UCropActivity, and the preview that sets an image as lock screen, home screen or
 * both. wallpaper() reaches the grid the way a user does, by tapping Main's wallpaper row and
 * building the activity that tap starts. The preview tests install SystemWallpaper, a
 * WallpaperManager shadow that keeps a copy of each bitmap set or throws a chosen exception. They
 * also override the AsyncTask executor so the background set has run before the test checks it.
 * SystemWallpaper's two static fields carry over between tests, so each test sets them first.
 */
package com.garvobex.iphonelockscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvobex.iphonelockscreen.Launch;
import com.garvobex.iphonelockscreen.utils.SaveImageUtil;
import com.yalantis.ucrop.UCropActivity;
import com.zenneto.garvobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("mypref", 0);

    private Wallpaper wallpaper() {
        // Permissions are granted before Main is built. The Wallpaper activity is then built from
        // the exact intent Main started on the tap, so it receives whatever extras Main passes.
        Launch.grantAll(app);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.rl_wallpaper).performClick();
        return Robolectric.buildActivity(Wallpaper.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void gridTapOpensPreview() {
        Wallpaper w = wallpaper();
        RecyclerView grid = w.findViewById(R.id.rv_wallpaper);
        // Three columns holding three images.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(3, grid.getAdapter().getItemCount());
        ImageView cell = (ImageView) grid.findViewHolderForAdapterPosition(1).itemView;
        assertNotNull(cell.getDrawable());
        cell.performClick();
        Intent preview = shadowOf(w).getNextStartedActivity();
        assertEquals(WallpaperPreview.class.getName(), preview.getComponent().getClassName());
        // Adapter position 1 maps to the asset "wallpaper/wallpaper_2.jpg": file names count from
        // 1 while positions count from 0.
        assertEquals("wallpaper/wallpaper_2.jpg", preview.getStringExtra("img"));
        assertEquals(1, preview.getIntExtra("img_pos", -1));
    }

    @Test
    public void galleryImageIsCroppedSavedAndUsed() throws Exception {
        Wallpaper w = wallpaper();
        w.findViewById(R.id.fab_open_gallery).performClick();
        Intent chooser = shadowOf(w).getNextStartedActivity();
        // The FAB starts a chooser. The real request, a GET_CONTENT for any image type, is wrapped
        // in the chooser's EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The user picks a 400x400 blue image.
        Bitmap image = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // The pick is written to the cache dir as a PNG and returned as a file Uri, as the answer
        // to the chooser intent, which is the request the activity started.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(w).receiveResult(chooser, Wallpaper.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked image goes straight to UCrop. Building UCropActivity with setup() finishes it
        // at once, and its result code and intent are handed back to Wallpaper as the crop result.
        Intent cropRequest = shadowOf(w).getNextStartedActivity();
        assertEquals(UCropActivity.class.getName(), cropRequest.getComponent().getClassName());
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropRequest).setup().get();
        assertTrue(crop.isFinishing());
        shadowOf(w).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        // 45:80 crop of 400x400 is 225x400, saved at half size.
        Bitmap saved = ((BitmapDrawable) SaveImageUtil.loadDrawable(app, "wallpaper")).getBitmap();
        // 400 halved gives a height of 200. 225 halved is 112.5, so the width is checked as 112
        // with a tolerance of 1.
        assertEquals(200, saved.getHeight());
        assertEquals(112, saved.getWidth(), 1);
        // A pixel inside the saved image must still be nearly pure blue, so the crop kept the
        // picked image's content.
        assertTrue(Color.blue(saved.getPixel(50, 100)) > 240 && Color.red(saved.getPixel(50, 100)) < 16);
        // A gallery wallpaper clears the built-in-wallpaper flag and sets the gallery flag.
        assertFalse(prefs.getBoolean("is_apple_wallpaper", true));
        assertTrue(prefs.getBoolean("is_change_gallery_img", false));
        assertEquals("Wallpaper Applied Successfully!", ShadowToast.getTextOfLatestToast());
    }

    /** Robolectric's own WallpaperManager shadow fails to load on SDK 35 (it names an SDK 36 class). */
    @Implements(WallpaperManager.class)
    public static class SystemWallpaper {
        static Bitmap bitmap;
        static IOException failure;

        /**
         * Only this four-argument setBitmap is replaced, and it returns 1 as the wallpaper id.
         * When a failure is set, nothing is recorded. The immutable copy stays readable even if
         * the caller recycles the bitmap it passed.
         */
        @Implementation
        protected int setBitmap(Bitmap set, Rect crop, boolean allowBackup, int which) throws IOException {
            if (failure != null) throw failure;
            bitmap = set.copy(set.getConfig(), false);
            return 1;
        }
    }

    /**
     * Resets the recorded bitmap and all preferences, then opens the preview for the image that
     * grid position 1 opens. It checks that the preview shows a bitmap and an HH:MM clock, then
     * taps Set and the given dialog button. Every choice must finish the preview.
     */
    private WallpaperPreview setFromPreview(int button) {
        SystemWallpaper.bitmap = null;
        prefs.edit().clear().commit();
        Intent intent = new Intent(app, WallpaperPreview.class).putExtra("img", "wallpaper/wallpaper_2.jpg").putExtra("img_pos", 1);
        WallpaperPreview p = Robolectric.buildActivity(WallpaperPreview.class, intent).setup().get();
        assertTrue(((ImageView) p.findViewById(R.id.iv_preview)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((TextView) p.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        p.findViewById(R.id.ly_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertTrue(p.isFinishing());
        return p;
    }

    @Test
    @Config(shadows = SystemWallpaper.class)
    public void previewSetsLockHomeOrBoth() {
        // Background work runs inline on the thread that submits it, so the set is complete when
        // the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SystemWallpaper.failure = null;
        setFromPreview(R.id.tv_set_lockscreen);
        // Lock screen only: the image name and the built-in flag are saved, and the system
        // wallpaper is left untouched.
        assertEquals("wallpaper_2.jpg", prefs.getString("wallpaper_name", null));
        assertTrue(prefs.getBoolean("is_apple_wallpaper", false));
        assertNull(SystemWallpaper.bitmap);

        WallpaperPreview home = setFromPreview(R.id.tv_set_homescreen);
        // Home screen only: no name is saved, but the system wallpaper receives the bitmap.
        assertFalse(prefs.contains("wallpaper_name"));
        assertNotNull(SystemWallpaper.bitmap);
        // Idling runs whatever the task posted back to the main thread. Afterwards the preview
        // must not be left drawing a recycled bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        Drawable shown = ((ImageView) home.findViewById(R.id.iv_preview)).getDrawable();
        assertTrue("no recycled bitmap left in the preview", shown == null || !((BitmapDrawable) shown).getBitmap().isRecycled());

        setFromPreview(R.id.tv_set_both);
        // Both: the name is saved and the system wallpaper is set.
        assertEquals("wallpaper_2.jpg", prefs.getString("wallpaper_name", null));
        assertTrue(prefs.getBoolean("is_apple_wallpaper", false));
        assertNotNull(SystemWallpaper.bitmap);
    }

    @Test
    @Config(shadows = SystemWallpaper.class)
    public void failedHomeScreenSetIsShownFromTheBackgroundTask() {
        // The task runs on a thread of its own, as on a phone.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Each task runs on its own thread and is joined, so the failure happens off the main
            // thread yet is over before the click returns. An interrupt fails the test.
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Every setBitmap call now throws this IOException.
        SystemWallpaper.failure = new IOException("wallpaper service refused");
        setFromPreview(R.id.tv_set_homescreen);
        // The failure's toast reaches the screen only after the main looper runs what the
        // background thread posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to set Image", ShadowToast.getTextOfLatestToast());
    }
}
