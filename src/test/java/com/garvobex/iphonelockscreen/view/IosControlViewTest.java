/*
 * Robolectric tests for the control center on the lock overlay. openControlCenter drags down from
 * the view holding sim_text and checks that the panel shows. Each test then works the sliders,
 * buttons and toggles and reads the result back from system settings, shadowed system services or
 * IosLockServiceTest.homeCall. setUp gives the device a flash-capable camera with id 0, full
 * brightness and auto-rotation on, so every toggle starts from a known state.
 */
package com.garvobex.iphonelockscreen.view;

import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.drag;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.homeCall;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.idleFor;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.overlay;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.prefs;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.screenOff;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.setUpLock;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenneto.garvobex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IosControlViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver settings = app.getContentResolver();
    private View lock;

    private void openControlCenter() {
        screenOff();
        lock = overlay();
        // Pulls 200 pixels straight down from the top edge of the view holding sim_text, then
        // idles 50 ms for the panel to settle.
        drag((View) lock.findViewById(R.id.sim_text).getParent(), 100, 0, 100, 200);
        idleFor(50);
        assertTrue(lock.findViewById(R.id.iv_control_center_wifi).isShown());
    }

    @Before
    public void setUp() {
        setUpLock();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera "0" is the id whose torch mode the flash test reads.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 255);
        Settings.System.putInt(settings, Settings.System.ACCELEROMETER_ROTATION, 1);
    }

    @Test
    public void slidersSetBrightnessAndMusicVolume() throws Exception {
        openControlCenter();
        View brightness = lock.findViewById(R.id.sb_brightness);
        // A stored brightness of 255 shows as 100, so the slider runs from 0 to 100 over the range
        // 0 to 255.
        assertEquals(100, ((android.widget.SeekBar) brightness).getProgress());
        // Dragging to half the height writes 127, which is half of 255 rounded down, and switches
        // the brightness mode to manual.
        drag(brightness, 5, 0, 5, brightness.getHeight() / 2f);
        assertEquals(127, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE));

        AudioManager audio = app.getSystemService(AudioManager.class);
        View volume = lock.findViewById(R.id.sb_volume);
        // The volume slider is vertical with its top as the maximum: a bottom-to-top drag reaches
        // the music stream's maximum, and a top-to-bottom drag reaches 0.
        drag(volume, 5, volume.getHeight(), 5, 0);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(volume, 5, 0, 5, volume.getHeight());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void musicButtonsSendMediaKeys() {
        openControlCenter();
        ImageView play = lock.findViewById(R.id.iv_control_center_music_play);
        play.performClick();
        // Play swaps its icon to the pause drawable.
        assertEquals(R.drawable.ios11_control_center_music_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        lock.findViewById(R.id.iv_control_center_music_next).performClick();
        lock.findViewById(R.id.iv_control_center_music_previous).performClick();
        List<KeyEvent> keys = shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        // Each button sends a down and an up event, so three buttons give six. codes[i / 2] picks
        // the button (e.g. i = 2 and 3 are both next), and even values of i are the down events.
        assertEquals(6, keys.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(codes[i / 2], keys.get(i).getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keys.get(i).getAction());
        }
    }

    @Test
    public void togglesSwitchFlashRotationLockDoNotDisturbAndBluetooth() throws Exception {
        openControlCenter();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Each tap flips the torch on camera 0.
        tap(lock.findViewById(R.id.iv_control_center_flash_light));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        tap(lock.findViewById(R.id.iv_control_center_flash_light));
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        tap(lock.findViewById(R.id.iv_control_center_lock_rotate));
        // Tapping rotation lock writes 0 to auto-rotation, and a second tap restores 1.
        assertEquals(0, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION));
        tap(lock.findViewById(R.id.iv_control_center_lock_rotate));
        assertEquals(1, Settings.System.getInt(settings, Settings.System.ACCELEROMETER_ROTATION));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        tap(lock.findViewById(R.id.iv_control_center_dnd));
        // Do Not Disturb on means the alarms-only filter; turning it off restores the all filter.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
        tap(lock.findViewById(R.id.iv_control_center_dnd));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Whatever the starting state, one click flips it.
        boolean on = bluetooth.isEnabled();
        lock.findViewById(R.id.iv_control_center_bluetooth).performClick();
        assertEquals(!on, bluetooth.isEnabled());
    }

    @Test
    public void withoutBluetoothTheButtonStaysOff() {
        // With Bluetooth unsupported, a click cannot turn it on and the off icon remains.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openControlCenter();
        ImageView bluetooth = lock.findViewById(R.id.iv_control_center_bluetooth);
        bluetooth.performClick();
        assertEquals(R.drawable.ios11_control_center_bluetooth_off, shadowOf(bluetooth.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reopeningTheControlCenterRegistersNoFurtherReceiver() {
        openControlCenter();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        // Tapping the panel's outer container closes it; it is then dragged open again.
        tap((View) lock.findViewById(R.id.ios_control_center_group_1).getParent().getParent());
        idleFor(20);
        drag((View) lock.findViewById(R.id.sim_text).getParent(), 100, 0, 100, 200);
        idleFor(50);
        assertTrue(lock.findViewById(R.id.iv_control_center_wifi).isShown());
        // Reopening leaves the number of registered receivers unchanged.
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void shortcutsOpenHomeWithTheirAction() {
        openControlCenter();
        tap(lock.findViewById(R.id.iv_control_center_camera));
        // Each shortcut leaves its own value in homeCall: camera 2, calculator 3, alarm 4, Wi-Fi
        // 5, airplane 6 and settings 8. Cellular leaves Wi-Fi's 5 in place.
        assertEquals(2, homeCall());
        tap(lock.findViewById(R.id.iv_control_center_calculator));
        assertEquals(3, homeCall());
        tap(lock.findViewById(R.id.iv_control_center_alarm));
        assertEquals(4, homeCall());
        lock.findViewById(R.id.iv_control_center_wifi).performClick();
        assertEquals(5, homeCall());
        lock.findViewById(R.id.iv_control_center_cellular).performClick();
        assertEquals(5, homeCall());
        lock.findViewById(R.id.iv_control_center_airplane).performClick();
        assertEquals(6, homeCall());
        tap(lock.findViewById(R.id.tv_control_center_settings));
        assertEquals(8, homeCall());
    }

    @Test
    public void settingsWithAPinAsksForThePinFirst() {
        prefs().edit().putBoolean("sb_simple_password", true).putString("password", "1234").apply();
        openControlCenter();
        // With a PIN set, settings first shows the pad and starts no activity.
        tap(lock.findViewById(R.id.tv_control_center_settings));
        idleFor(20);
        assertTrue(lock.findViewById(R.id.ios_pass_code_gridview).isShown());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ViewGroup grid = lock.findViewById(R.id.ios_pass_code_gridview);
        for (int key = 0; key < 4; key++) {
            // Grid children 0 to 3 are the keys 1 to 4, the same mapping PassWordViewTest.keys
            // uses.
            tap(grid.getChildAt(key));
        }
        assertEquals(8, homeCall());
        // The correct PIN carries out the settings request and hides the lock overlay.
        assertEquals(View.INVISIBLE, lock.getVisibility());
    }
}
