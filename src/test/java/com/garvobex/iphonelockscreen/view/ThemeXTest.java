/*
 * Robolectric tests for the single-screen lock layout that these tests get from setUpLock's
 * preferences. That layout has a clock and date, a bottom strip whose upward drag moves the whole
 * lock to unlock it or to open the PIN pad, a status bar that pulls down the control center, flash
 * and camera buttons, and a battery bar. Each test calls screenOff and then reads the lock view
 * from overlay. drag performs whole swipes, while send delivers single touch events, so positions
 * can be checked while the finger is still down. The battery test restarts the same service for
 * each theme.
 */
package com.garvobex.iphonelockscreen.view;

import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.drag;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.homeCall;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.idleFor;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.overlay;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.prefs;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.screenOff;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.send;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.setUpLock;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.tap;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.garvobex.iphonelockscreen.lock_service.IosLockService;
import com.zenneto.garvobex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ThemeXTest {

    @Before
    public void setUp() {
        setUpLock();
    }

    @Test
    public void clockAndDateShowAndDraggingTheBottomStripUpUnlocks() {
        // The time is read once before and once after the lock is built, so crossing a minute
        // boundary in between still matches one of the two.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        screenOff();
        View lock = overlay();
        String after = new SimpleDateFormat("HH:mm").format(new Date());
        assertTrue(Arrays.asList(before, after).contains(text(lock, R.id.tv_time)));
        // Uses the default locale and time zone: the full weekday, the full month and the day
        // without padding.
        assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), text(lock, R.id.tv_date));

        // The strip is tv_bottom's parent, the view that takes the unlock drag.
        View strip = (View) lock.findViewById(R.id.tv_bottom).getParent();
        int h = lock.getHeight();
        // A drag of only 4 px, starting 2 px above the bottom edge.
        drag(strip, 10, h - 2, 10, h - 6);
        idleFor(400);
        assertEquals("a short drag snaps back", View.VISIBLE, lock.getVisibility());
        // Dragging up to a quarter of the height passes the unlock threshold. The lock is already
        // above the screen (negative Y) right after release, and only after the 400 ms wait is it
        // hidden and back at Y 0.
        drag(strip, 10, h - 2, 10, h / 4f);
        assertTrue(lock.getY() < 0);
        idleFor(400);
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals(0f, lock.getY(), 0f);
    }

    @Test
    public void theLockFollowsTheStripUntilLetGoAndADragBackDownKeepsItLocked() {
        screenOff();
        View lock = overlay();
        View strip = (View) lock.findViewById(R.id.tv_bottom).getParent();
        int h = lock.getHeight();
        long t = SystemClock.uptimeMillis();
        send(strip, t, MotionEvent.ACTION_DOWN, 10, h - 2);
        // The lock rises by exactly the finger's travel. On a 2000 px lock, moving from 1998 to
        // 1000 gives Y = 1000 + 2 - 2000 = -998, within 1 px.
        send(strip, t, MotionEvent.ACTION_MOVE, 10, h / 2f);
        idleFor(400);
        assertEquals("held half way up", h / 2f + 2 - h, lock.getY(), 1f);
        // Returning to the start point before release leaves no travel, so the lock stays shown
        // and goes back to Y 0.
        send(strip, t, MotionEvent.ACTION_MOVE, 10, h - 2);
        send(strip, t, MotionEvent.ACTION_UP, 10, h - 2);
        idleFor(400);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(0f, lock.getY(), 0f);
    }

    @Test
    public void withAPinTheBottomStripOpensThePinPad() {
        prefs().edit().putBoolean("sb_simple_password", true).putString("password", "1234").apply();
        screenOff();
        View lock = overlay();
        View strip = (View) lock.findViewById(R.id.tv_bottom).getParent();
        // Uses absolute coordinates, a 150 px drag up from y 400. With a PIN set, this brings up
        // the pad in place of the clock instead of unlocking.
        drag(strip, 10, 400, 10, 250);
        idleFor(20);
        assertTrue(lock.findViewById(R.id.ios_pass_code_gridview).isShown());
        assertFalse(lock.findViewById(R.id.tv_time).isShown());
        assertEquals(View.VISIBLE, lock.getVisibility());
    }

    @Test
    public void pullingTheStatusBarDownOpensTheControlCenter() {
        screenOff();
        View lock = overlay();
        // The status bar is taken as sim_text's parent. The drag starts at its top edge and pulls
        // 200 px down.
        drag((View) lock.findViewById(R.id.sim_text).getParent(), 100, 0, 100, 200);
        idleFor(50);
        assertTrue(lock.findViewById(R.id.iv_control_center_wifi).isShown());
        assertFalse(lock.findViewById(R.id.tv_time).isShown());

        // Taps the container two levels above control center group 1, which closes the control
        // center and brings the clock back.
        tap((View) lock.findViewById(R.id.ios_control_center_group_1).getParent().getParent());
        idleFor(20);
        assertTrue(lock.findViewById(R.id.tv_time).isShown());
        assertFalse(lock.findViewById(R.id.iv_control_center_wifi).isShown());
    }

    @Test
    public void theStatusBarStaysUnderTheFingerUntilLetGo() {
        screenOff();
        View bar = (View) overlay().findViewById(R.id.sim_text).getParent();
        long t = SystemClock.uptimeMillis();
        send(bar, t, MotionEvent.ACTION_DOWN, 100, 0);
        send(bar, t, MotionEvent.ACTION_MOVE, 100, 60);
        idleFor(300);
        // The bar's Y equals the finger's 60 px travel exactly, so it tracks the finger one to
        // one.
        assertEquals(60f, bar.getY(), 0f);
        send(bar, t, MotionEvent.ACTION_UP, 100, 60);
        idleFor(300);
        assertEquals(0f, bar.getY(), 0f);
    }

    @Test
    public void flashButtonTogglesTheTorchAndCameraButtonOpensTheCamera() {
        // The flash feature and a camera with id 0 are registered before screenOff, so the flash
        // button has a torch to switch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        screenOff();
        ViewGroup home = (ViewGroup) overlay().findViewById(R.id.tv_time).getParent();
        // Flash and camera are taken as the clock parent's last two children, so this test depends
        // on their order in that layout.
        View flash = home.getChildAt(home.getChildCount() - 2);
        View camera = home.getChildAt(home.getChildCount() - 1);

        tap(flash);
        // The torch state is read back from the shadow CameraManager for camera id 0.
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tap(flash);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        tap(camera);
        assertEquals(2, homeCall());
    }

    private static int barColor(View lock) {
        // The progress drawable must be a LayerDrawable whose android.R.id.progress layer is a
        // ClipDrawable wrapping a GradientDrawable. The default colour of that gradient is
        // returned, and any other structure fails with ClassCastException.
        LayerDrawable bar = (LayerDrawable) ((ProgressBar) lock.findViewById(R.id.pb_battery)).getProgressDrawable();
        ClipDrawable progress = (ClipDrawable) bar.findDrawableByLayerId(android.R.id.progress);
        return ((GradientDrawable) progress.getDrawable()).getColor().getDefaultColor();
    }

    private static void battery(String action, int level) {
        // The scale is always 100, so the level equals the percent shown. The power broadcasts
        // reuse this helper with a level of 0. The 20 ms wait lets the broadcast be delivered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra("level", level).putExtra("scale", 100));
        idleFor(20);
    }

    @Test
    public void batteryBarOfBothThemesTurnsRedAt15Percent() {
        int red = 0xFFFF3B30, green = 0xFF34C759, white = 0xFFFFFFFF;
        // The controller is kept so the same service can be started again for each theme below.
        ServiceController<IosLockService> service = screenOff();
        for (boolean themeX : new boolean[] {true, false}) {
            prefs().edit().putBoolean("sb_themeX", themeX).apply();
            // Restarting with init_ly makes overlay in this pass return a lock built for the theme
            // just written.
            service.withIntent(new Intent().putExtra("init_ly", true)).startCommand(0, 2);
            View lock = overlay();
            battery(Intent.ACTION_BATTERY_CHANGED, 15);
            assertEquals("15%", text(lock, R.id.tv_battery_per));
            // 15% is the red threshold: a level of 15 gives red and 16 gives white.
            assertEquals(red, barColor(lock));
            battery(Intent.ACTION_BATTERY_CHANGED, 16);
            assertEquals(white, barColor(lock));
            battery(Intent.ACTION_POWER_CONNECTED, 0);
            assertEquals(View.VISIBLE, lock.findViewById(R.id.iv_charging).getVisibility());
            // Charging at 16% shows the plug icon and turns the bar green.
            assertEquals(green, barColor(lock));
            battery(Intent.ACTION_BATTERY_CHANGED, 15);
            battery(Intent.ACTION_POWER_CONNECTED, 0);
            // At 15% the bar is red even while charging, so the low-level colour takes precedence
            // over the charging colour. At 80% and still charging, it is green again.
            assertEquals(red, barColor(lock));
            battery(Intent.ACTION_BATTERY_CHANGED, 80);
            assertEquals(green, barColor(lock));
            battery(Intent.ACTION_POWER_DISCONNECTED, 0);
            // Unplugging hides the icon with GONE, not INVISIBLE, and the 80% bar turns white.
            assertEquals(View.GONE, lock.findViewById(R.id.iv_charging).getVisibility());
            assertEquals(white, barColor(lock));
        }
    }
}
