/*
 * Covers the Permission screen, the NotificationPermissionActivity help screen, and two checks in
 * Base. Grants are switched through Robolectric shadows, and the screens are re-read after resume.
 * Permission shows one row per missing grant and opens the matching settings screen or request. It
 * hides rows as grants appear and finishes into Main once none is missing. The help screen closes
 * itself after its finger animation has run for a while. isPermissionAllowed fails if any one of
 * six grants is missing, and getAssetsImages lists an asset folder.
 */
package com.garvobex.iphonelockscreen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.garvobex.iphonelockscreen.Launch;
import com.garvobex.iphonelockscreen.lock_service.IosMusicService;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;
import com.kyleduo.switchbutton.SwitchButton;
import com.zenneto.garvobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Row order is overlay, camera, write settings, notification access and do-not-disturb,
     * matching the visibilities passed to assertRows.
     */
    private static final int[] ROWS = {R.id.ly_draw_over_other_app, R.id.ly_camera_access,
            R.id.ly_modify_system_settings, R.id.ly_notification_access, R.id.ly_do_not_disturb};

    private void allowWriteSettings(boolean allowed) {
        // Modify-system-settings access is an app op rather than a runtime permission;
        // MODE_ERRORED counts as denied.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void assertRows(Permission p, int... visibility) {
        for (int i = 0; i < ROWS.length; i++) {
            assertEquals("row " + i, visibility[i], p.findViewById(ROWS[i]).getVisibility());
        }
    }

    @Test
    public void rowsOpenTheirSettingsAndFinishWhenAllGranted() {
        allowWriteSettings(false);
        // Without grants, Main starts Permission, and that intent is used to build it.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ActivityController<Permission> c = Robolectric.buildActivity(Permission.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Permission p = c.get();
        assertRows(p, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        // All five "allow" labels share this one 500 ms, endlessly repeating Animation object.
        Animation upDown = p.findViewById(R.id.tv_allow1).getAnimation();
        assertEquals(500, upDown.getDuration());
        assertEquals(Animation.INFINITE, upDown.getRepeatCount());
        for (int id : new int[]{R.id.tv_allow2, R.id.tv_allow3, R.id.tv_allow4, R.id.tv_allow5}) {
            assertSame(upDown, p.findViewById(id).getAnimation());
        }

        Uri pkg = Uri.parse("package:" + p.getPackageName());
        // Drops whatever Permission started during setup, so the next reads return the starts
        // caused by the clicks.
        shadowOf(p).clearNextStartedActivities();
        p.findViewById(R.id.ly_draw_over_other_app).performClick();
        Intent next = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertEquals(pkg, next.getData());
        p.findViewById(R.id.ly_modify_system_settings).performClick();
        next = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
        assertEquals(pkg, next.getData());
        p.findViewById(R.id.ly_do_not_disturb).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());
        p.findViewById(R.id.ly_camera_access).performClick();
        // The camera row asks for the runtime permission instead of opening a settings screen.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(p).getLastRequestedPermission().requestedPermissions);
        // The notification row starts two screens: the listener settings and the help screen above
        // it.
        p.findViewById(R.id.ly_notification_access).performClick();
        // The latest start comes first.
        assertEquals(NotificationPermissionActivity.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(p).getNextStartedActivity().getAction());

        // Back from the settings screens with some granted: only the missing rows stay.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Pause and resume model coming back from settings; the rows are checked again on resume.
        c.pause().resume();
        assertRows(p, View.GONE, View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        assertFalse(p.isFinishing());

        Launch.grantAll(app);
        // grantAll does not touch app ops, so write-settings access is allowed separately.
        allowWriteSettings(true);
        c.pause().resume();
        assertRows(p, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        assertTrue(p.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationHelpAnimatesFingersAndCloses() {
        NotificationPermissionActivity a = Robolectric.buildActivity(NotificationPermissionActivity.class).setup().get();
        assertTrue(((SwitchButton) a.findViewById(R.id.sw_notification)).isChecked());
        assertTrue(((SwitchButton) a.findViewById(R.id.sw_music_control)).isChecked());
        Animation finger = a.findViewById(R.id.iv_notification_finger).getAnimation();
        assertNotNull(finger);
        assertSame(finger, a.findViewById(R.id.iv_music_control_finger).getAnimation());
        // Frames are taken between clock advances so the animation sees the elapsed time. The
        // screen must still be open at 1.5 s and finishing by 2.1 s.
        frame(finger);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        frame(finger);
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        frame(finger);
        assertTrue(a.isFinishing());
    }

    /** One drawn frame of a view animation (Robolectric draws none). */
    private static void frame(Animation animation) {
        // getTransformation at the current animation time starts the animation on its first call
        // and advances it afterwards, as a draw would; the resulting Transformation is not used.
        animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
    }

    /** Missing any one of the six grants counts as not allowed. */
    @Test
    public void permissionCheckNeedsEveryGrant() {
        Base base = Robolectric.buildActivity(Base.class).create().get();
        assertTrue(base.isPermissionAllowed());
        String noteListener = new ComponentName(app, IosNotificationService.class).flattenToString();
        String musicListener = new ComponentName(app, IosMusicService.class).flattenToString();
        String[] runtime = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_NOTIFICATION_POLICY};
        // Each pass first restores every grant, then removes exactly one. Pass 0 removes the
        // overlay, 1 the notification listener, 2 the music listener, 3 CAMERA, 4
        // ACCESS_NOTIFICATION_POLICY and 5 write settings. Pass 6 removes none, so only pass 6
        // expects true.
        for (int missing = 0; missing < 7; missing++) {
            ShadowSettings.setCanDrawOverlays(missing != 0);
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    missing == 1 ? musicListener : missing == 2 ? noteListener : noteListener + ":" + musicListener);
            shadowOf(app).grantPermissions(runtime);
            if (missing == 3 || missing == 4) shadowOf(app).denyPermissions(runtime[missing - 3]);
            allowWriteSettings(missing != 5);
            assertEquals("missing " + missing, missing < 6, base.isPermissionAllowed());
        }
    }

    @Test
    public void assetListing() {
        Base base = Robolectric.buildActivity(Base.class).create().get();
        // Paths come back prefixed with the folder name. A folder that does not exist gives an
        // empty list rather than null.
        assertEquals(Arrays.asList("wallpaper/wallpaper_1.jpg", "wallpaper/wallpaper_2.jpg", "wallpaper/wallpaper_3.jpg"),
                base.getAssetsImages(base, "wallpaper"));
        assertEquals(Arrays.asList("fonts/roboto_regular.ttf"), base.getAssetsImages(base, "fonts"));
        assertTrue(base.getAssetsImages(base, "none").isEmpty());
    }
}
