/*
 * Tests IosLockService, which shows the lock screen in an overlay window, and IosLockActive, the
 * foreground service that starts it on screen off and screen on. The static helpers are shared
 * with the music, application and receiver tests. screenOff starts the lock service with "init_ly"
 * true, as on screen off; start sends later commands with one boolean extra to the same instance,
 * where "init_ly" false stands for screen on. overlay idles the looper and returns the single
 * window view, while idleFor, drag, tap and send move the clock and feed touch events. setUpLock
 * runs before each scenario because lock_view and the music state are static and would otherwise
 * carry over.
 */
package com.garvobex.iphonelockscreen.lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garvobex.iphonelockscreen.Launch;
import com.garvobex.iphonelockscreen.activity.Home;
import com.garvobex.iphonelockscreen.provider.FlashProvider;
import com.zenneto.garvobex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IosLockServiceTest {

    /** Every permission granted, no lock screen built yet, no music playing; also used by the view tests. */
    public static void setUpLock() {
        // With the Choreographer paused, frames come only as the main looper's clock moves, which
        // is what idleFor drives.
        ShadowChoreographer.setPaused(true);
        Launch.grantAll(RuntimeEnvironment.getApplication());
        // Clearing the static view makes the next start build a new lock screen.
        IosLockService.lock_view = null;
        IosMusicService.currentPlayingState = PlaybackState.STATE_NONE;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
    }

    /** IosLockService started as IosLockActiveReceiver starts it on screen off. */
    public static ServiceController<IosLockService> screenOff() {
        Application app = RuntimeEnvironment.getApplication();
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(IosLockService.class,
                new Intent(app, IosLockService.class).putExtra("init_ly", true)).create().startCommand(0, 1);
    }

    /** The lock screen in the overlay window, after a frame has attached and laid it out. */
    public static View overlay() {
        // Two 10 ms frames, enough to attach the view and lay it out.
        idleFor(20);
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // A second view here would mean an earlier lock screen was left in the window.
        assertEquals("one lock screen in the window", 1, views.size());
        return views.get(0);
    }

    /** Moves the clock in 10 ms steps, so animations get a frame at each step. */
    public static void idleFor(long ms) {
        // The last step is shortened to fit: idleFor(25) idles 10, 10, then 5 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
        }
    }

    /** A finger dragged over the view from (x0, y0) to (x1, y1), screen pixels, in three moves 10 ms apart. */
    public static void drag(View v, float x0, float y0, float x1, float y1) {
        // All events share this down time, so they form one gesture. Each move goes a further
        // third of the way: a drag from y 0 to 300 moves to 100, 200 and 300, then lifts at 300.
        long down = SystemClock.uptimeMillis();
        send(v, down, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 3; i++) {
            idleFor(10);
            send(v, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
        }
        send(v, down, MotionEvent.ACTION_UP, x1, y1);
    }

    public static void tap(View v) {
        // A down and an up at (1, 1) with no time between them, a tap near the view's corner.
        long down = SystemClock.uptimeMillis();
        send(v, down, MotionEvent.ACTION_DOWN, 1, 1);
        send(v, down, MotionEvent.ACTION_UP, 1, 1);
    }

    public static void send(View v, long down, int action, float x, float y) {
        // Meta state is 0. The event came from the pool, so it is recycled right after dispatch.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The ACTIVITY_CALL of the Home screen the lock screen opened last. */
    public static int homeCall() {
        // Consumes the next started activity, so each call checks a new Home start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        return next.getIntExtra("ACTIVITY_CALL", -1);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void start(ServiceController<IosLockService> service, String extra, boolean value) {
        // Start id 2 with a new intent on the same instance, as a later start of the running
        // service.
        service.withIntent(new Intent(service.get(), IosLockService.class).putExtra(extra, value)).startCommand(0, 2);
    }

    private void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // 20 ms lets the phone-state receiver run and a frame follow.
        idleFor(20);
    }

    /** The clock here is the real one: the unlock is moved back in time instead of waiting. */
    private void unlockedAgo(ServiceController<IosLockService> service, long ms) throws Exception {
        // need_unlock unlocks the screen and records the time. The private field is then moved
        // back, so ms = 100 means the unlock happened 100 ms ago by the wall clock.
        start(service, "need_unlock", true);
        Field time = IosLockService.class.getDeclaredField("last_unlock_time");
        time.setAccessible(true);
        time.setLong(service.get(), System.currentTimeMillis() - ms);
    }

    @Before
    public void setUp() {
        setUpLock();
    }

    @Test
    public void lockActiveRunsInForegroundAndStartsLockServiceOnScreenOffAndOn() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<IosLockActive> active = Robolectric.buildService(IosLockActive.class).create().startCommand(0, 1);
        // Running in the foreground requires a notification.
        assertNotNull(shadowOf(active.get()).getLastForegroundNotification());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IosLockService.class.getName(), started.getComponent().getClassName());
        // Screen off asks for the layout to be built.
        assertTrue(started.getBooleanExtra("init_ly", false));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(app).getNextStartedService();
        assertEquals(IosLockService.class.getName(), started.getComponent().getClassName());
        // The default is true, so this passes only if the screen-on start carries "init_ly" false.
        assertTrue(!started.getBooleanExtra("init_ly", true));

        active.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Once IosLockActive is destroyed, a screen-off no longer starts the lock service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lockScreenShowsOverEverythingWithEverySetting() {
        // 12-hour clock, no battery percentage, a carrier name, an unlock text and no music
        // control.
        prefs().edit().putBoolean("sb_24h_time", false).putBoolean("sb_battery_percentage", false)
                .putString("sim_name", "Carrier A").putString("swipe_unlock_text", "Up to open")
                .putBoolean("sb_music_control", false).apply();
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // Music is playing, so the hidden panel below comes from the setting and not from a
        // stopped player.
        IosMusicService.currentPlayingState = PlaybackState.STATE_PLAYING;

        ServiceController<IosLockService> service = screenOff();
        View lock = overlay();
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("Carrier A", text(lock, R.id.sim_text));
        assertEquals("Up to open", text(lock, R.id.tv_bottom));
        // The 12-hour format gives, for example, "09:05 PM".
        assertTrue(text(lock, R.id.tv_time).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(View.GONE, lock.findViewById(R.id.tv_battery_per).getVisibility());
        assertEquals("music control off", View.GONE, lock.findViewById(R.id.ios_music_panel).getVisibility());
        assertEquals("Wi-Fi off", View.GONE, lock.findViewById(R.id.iv_wifi).getVisibility());

        wifi.setWifiEnabled(true);
        // Wi-Fi state is read again on a screen-off pass, and the same view then shows the icon.
        start(service, "init_ly", true);
        assertEquals("Wi-Fi on", View.VISIBLE, lock.findViewById(R.id.iv_wifi).getVisibility());
    }

    @Test
    public void settingsPassUpdatesTheViewAndRebuildsItOnThemeChange() {
        ServiceController<IosLockService> service = screenOff();
        View themeX = overlay();
        assertEquals(View.VISIBLE, themeX.findViewById(R.id.tv_battery_per).getVisibility());

        prefs().edit().putString("sim_name", "Carrier B").putBoolean("sb_battery_percentage", false).apply();
        start(service, "init_ly", false);
        // A screen-on start leaves the carrier name shown before.
        assertEquals("screen on keeps the settings", "Carrier", text(themeX, R.id.sim_text));
        start(service, "init_ly", true);
        // A screen-off start with theme X still chosen reuses the same view and applies the new
        // settings to it.
        assertSame(themeX, overlay());
        assertEquals("Carrier B", text(themeX, R.id.sim_text));
        assertEquals(View.GONE, themeX.findViewById(R.id.tv_battery_per).getVisibility());

        prefs().edit().putBoolean("sb_themeX", false).putString("slide_unlock_text", "Slide on").apply();
        start(service, "init_ly", true);
        // Turning theme X off builds a different view, theme 8. It shows the slide text and the
        // same carrier and battery settings.
        View theme8 = overlay();
        assertNotSame(themeX, theme8);
        assertEquals("Slide on", text(theme8, R.id.tv_theme));
        assertEquals("Carrier B", text(theme8, R.id.sim_text));
        assertEquals(View.GONE, theme8.findViewById(R.id.tv_battery_per).getVisibility());
    }

    @Test
    public void themeSwitchAndDestroyUnregisterTheDiscardedViewsReceiversAndObservers() {
        Application app = RuntimeEnvironment.getApplication();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        int observers = shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size();
        ServiceController<IosLockService> service = screenOff();
        overlay();
        // Receiver count with theme X's view in place.
        int themeX = shadowOf(app).getRegisteredReceivers().size();
        prefs().edit().putBoolean("sb_themeX", false).apply();
        start(service, "init_ly", true);
        // The theme 8 view's receivers replace theme X's rather than adding to them.
        assertEquals("theme 8 in theme X's place", themeX, shadowOf(app).getRegisteredReceivers().size());
        // While the lock screen is up, two more content observers watch the system settings.
        assertEquals(observers + 2, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());

        service.destroy();
        // Destroying the service returns both counts to what they were before it started.
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
    }

    @Test
    public void screenOnWithin400msOfUnlockKeepsTheScreenUnlocked() throws Exception {
        ServiceController<IosLockService> service = screenOff();
        View lock = overlay();
        unlockedAgo(service, 100);
        // need_unlock hides the lock screen.
        assertEquals(View.INVISIBLE, lock.getVisibility());
        start(service, "init_ly", false);
        // 100 ms is inside the 400 ms window, so a screen-on keeps the lock screen hidden.
        assertEquals("screen on 100 ms after unlock", View.INVISIBLE, lock.getVisibility());
        start(service, "init_ly", true);
        assertEquals("screen off always locks", View.VISIBLE, lock.getVisibility());

        unlockedAgo(service, 500);
        start(service, "init_ly", false);
        // 500 ms is past the 400 ms window, so screen on shows the lock screen again.
        assertEquals("screen on 500 ms after unlock", View.VISIBLE, lock.getVisibility());
    }

    @Test
    public void callsHideTheLockScreenUntilTheyEnd() {
        ServiceController<IosLockService> service = screenOff();
        View lock = overlay();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // A ringing call hides the lock screen.
        assertEquals(View.INVISIBLE, lock.getVisibility());
        start(service, "init_ly", true);
        assertEquals("screen off during a call", View.INVISIBLE, lock.getVisibility());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // When the call ends, the lock screen returns.
        assertEquals(View.VISIBLE, lock.getVisibility());

        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(View.INVISIBLE, lock.getVisibility());
        start(service, "need_unlock", true);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // If the screen was unlocked during an off-hook call, ending the call keeps it hidden.
        assertEquals("unlocked during the call", View.INVISIBLE, lock.getVisibility());
    }

    /** Only phones before Android 6 hold the camera here, so a provider that counts the opens stands in. */
    @Test
    public void screenOnWithin400msOfUnlockLeavesTheCameraReleased() throws Exception {
        ServiceController<IosLockService> service = screenOff();
        int[] opened = {0};
        Field flash = IosLockService.class.getDeclaredField("flashProvider");
        flash.setAccessible(true);
        // The private flashProvider is replaced with a subclass whose openCamera only counts its
        // calls.
        flash.set(service.get(), new FlashProvider(service.get()) {
            @Override
            public void openCamera() {
                opened[0]++;
            }
        });
        unlockedAgo(service, 100);
        start(service, "init_ly", false);
        // A screen-on within 400 ms of the unlock doesn't open the camera; a screen-off then opens
        // it once.
        assertEquals("screen on 100 ms after unlock", 0, opened[0]);
        start(service, "init_ly", true);
        assertEquals("screen off shows the lock screen", 1, opened[0]);
    }
}
