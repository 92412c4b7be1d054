/*
 * Runs the app in Robolectric and reports what ends up on the display. start chooses between the
 * launcher path and the screen-off path from system properties, and may grant everything first.
 * show then measures and lays out the chosen root view at the display size, prints every visible
 * non-empty text, and writes the drawing to target/screen.png. The choreographer is paused before
 * any view exists, so an endless animation cannot keep the looper busy. grantAll is public and
 * static so other tests can reuse it to reach the fully granted state.
 */
package com.garvobex.iphonelockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvobex.iphonelockscreen.activity.Main;
import com.garvobex.iphonelockscreen.lock_service.IosLockActive;
import com.garvobex.iphonelockscreen.lock_service.IosLockService;
import com.garvobex.iphonelockscreen.lock_service.IosMusicService;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs the app under Robolectric as a phone does and prints what is on the screen.
 * mvn -B -q test -Dtest=Launch                  launches Main, as the launcher icon does
 * mvn -B -q test -Dtest=Launch -Dgranted        the same with every permission granted
 * mvn -B -q test -Dtest=Launch -Dlock           the screen turned off: the lock screen overlay
 * Each run writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // Theme X's unlock hint animates for ever: frames are drawn only when the clock is moved.
        ShadowChoreographer.setPaused(true);
        // -Dlock also triggers the grants, so the lock-screen run never takes the ungranted path.
        boolean lock = System.getProperty("lock") != null;
        if (lock || System.getProperty("granted") != null) {
            grantAll(RuntimeEnvironment.getApplication());
        }
        show(lock ? lockScreen() : settingsScreen());
    }

    /** What a user grants on the Permission screen and in the system settings it opens. */
    public static void grantAll(Application app) {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_NOTIFICATION_POLICY,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        // Listener access lives in this secure setting as colon-separated flattened component
        // names. Both listener services are written, so a check for either one finds it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, IosNotificationService.class).flattenToString() + ":"
                        + new ComponentName(app, IosMusicService.class).flattenToString());
    }

    private View settingsScreen() {
        // If Main finishes during setup and has started another screen, that screen is built and
        // shown instead. This is how an ungranted launch lands on the screen Main forwards to.
        Activity activity = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            activity = startActivity(next);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        return activity.getWindow().getDecorView();
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) {
        try {
            // The intent must name an explicit component; only its class name is used to build the
            // activity.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private View lockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // IosLockActive is running before ACTION_SCREEN_OFF is sent. Idling the main looper then
        // delivers the broadcast and runs whatever it posts before the started services are read.
        Robolectric.buildService(IosLockActive.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains the started-service queue in order, discarding other services. The loop stops at
        // the first IosLockService start, or with null when the queue runs out.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !IosLockService.class.getName().equals(started.getComponent().getClassName())) {
        }
        if (started == null) throw new IllegalStateException("IosLockService was not started");
        // Robolectric does not run a started service by itself, so it is built from the captured
        // intent to keep that intent's extras.
        Robolectric.buildService(IosLockService.class, started).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow records every view added through the window manager, so the last one is the
        // most recently added overlay.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        System.out.println("Screen: lock screen overlay");
        return views.get(views.size() - 1);
    }

    private static void show(View view) throws Exception {
        // The display size follows the w360dp-h640dp qualifier multiplied by the density.
        int w = view.getResources().getDisplayMetrics().widthPixels;
        int h = view.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the root to fill the display whatever its own layout params say.
        // Measure and layout must run before draw, or the canvas gets an unsized view.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        printTexts(view);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree of a hidden view, including children that are
        // themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, parent before children, so texts print in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
