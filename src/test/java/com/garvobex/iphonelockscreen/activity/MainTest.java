/*
 * Exercises the Main settings screen. main() grants everything through Launch.grantAll before
 * building Main, so Main stays open rather than forwarding to Permission. Each test clicks rows
 * and switches, then checks the "mypref" SharedPreferences, started activities and services,
 * dialogs and toasts. Robolectric gives each test a fresh application, so preferences start empty
 * except where openCount writes the counter before building Main.
 */
package com.garvobex.iphonelockscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garvobex.iphonelockscreen.Launch;
import com.garvobex.iphonelockscreen.lock_service.IosLockActive;
import com.google.android.gms.ads.AdView;
import com.kyleduo.switchbutton.SwitchButton;
import com.zenneto.garvobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file Main writes its settings to; every key asserted below is read from here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mypref", 0);

    private Main main() {
        Launch.grantAll(app);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private static String started(Intent intent) {
        // Explicit intents are compared by class name and implicit ones by action, so one helper
        // covers both kinds.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchOpensPermission() {
        // With no grants, Main finishes at once and opens Permission.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(Permission.class.getName(), started(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void enableSwitchSavesAndStartsOrStopsLockService() {
        Main main = main();
        // With the lock enabled by default, building Main starts IosLockActive. Each click on the
        // switch flips sb_enable_screen_lock and stops or starts that service. Each getBoolean
        // default is the opposite of the expected value, so a missing key fails the check.
        assertEquals(IosLockActive.class.getName(), started(shadowOf(app).getNextStartedService()));
        main.findViewById(R.id.sw_enable_lock).performClick();
        assertFalse(prefs.getBoolean("sb_enable_screen_lock", true));
        assertEquals(IosLockActive.class.getName(), started(shadowOf(app).getNextStoppedService()));
        main.findViewById(R.id.sw_enable_lock).performClick();
        assertTrue(prefs.getBoolean("sb_enable_screen_lock", false));
        assertEquals(IosLockActive.class.getName(), started(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void themeRowsSaveAndTintChosenIcon() {
        Main main = main();
        // PorterDuffColorFilter compares by colour and mode, so filters built here equal those
        // Main applies to the icons.
        PorterDuffColorFilter chosen = new PorterDuffColorFilter(main.getColor(R.color.selected_color), PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter other = new PorterDuffColorFilter(main.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        ImageView x = main.findViewById(R.id.iv_themex), eight = main.findViewById(R.id.iv_theme8);
        // The two theme rows are exclusive: choosing one stores true for its key and false for the
        // other, and tints only its icon.
        main.findViewById(R.id.rl_theme8).performClick();
        assertTrue(prefs.getBoolean("sb_theme8", false));
        assertFalse(prefs.getBoolean("sb_themeX", true));
        assertEquals(chosen, eight.getColorFilter());
        assertEquals(other, x.getColorFilter());
        main.findViewById(R.id.rl_themex).performClick();
        assertTrue(prefs.getBoolean("sb_themeX", false));
        assertFalse(prefs.getBoolean("sb_theme8", true));
        assertEquals(chosen, x.getColorFilter());
        assertEquals(other, eight.getColorFilter());
    }

    /** No PIN opens SetPassword and leaves the switch off; it turns on once a PIN is saved. */
    @Test
    public void passcodeSwitchNeedsAPin() {
        Main main = main();
        SwitchButton sw = main.findViewById(R.id.sw_simple_passcode);
        // With no PIN saved, the click leaves the switch off and starts SetPassword for a result
        // with request code 111.
        sw.performClick();
        assertFalse(sw.isChecked());
        assertFalse(prefs.getBoolean("sb_simple_password", false));
        assertEquals(111, shadowOf(main).getNextStartedActivityForResult().requestCode);
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(SetPassword.class.getName(), started(request));

        SetPassword set = Robolectric.buildActivity(SetPassword.class, request).setup().get();
        EditText pin = set.findViewById(R.id.et_enter_pswrd);
        // Entering the same six digits twice makes SetPassword finish on its own.
        pin.append("123456");
        pin.append("123456");
        assertTrue(set.isFinishing());
        // Hands SetPassword's result code back to Main. That alone must turn the switch on, store
        // the key, and start nothing more.
        shadowOf(main).receiveResult(request, shadowOf(set).getResultCode(), null);
        assertTrue(sw.isChecked());
        assertTrue(prefs.getBoolean("sb_simple_password", false));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once a PIN exists, toggling only flips the preference; SetPassword opens only from the
        // change-passcode row.
        sw.performClick();
        assertFalse(prefs.getBoolean("sb_simple_password", true));
        sw.performClick();
        assertTrue(prefs.getBoolean("sb_simple_password", false));
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.rl_change_passcode).performClick();
        assertEquals(SetPassword.class.getName(), started(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void carrierAndUnlockTextDialogsSaveOnDoneOnly() {
        Main main = main();
        // Main keeps the open dialog in alertDialog. Cancel closes it without writing, and Done
        // stores the field.
        main.findViewById(R.id.rl_edit_carrier_name).performClick();
        ((EditText) main.alertDialog.findViewById(R.id.et_carrier_name)).setText("Cancelled");
        main.alertDialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(main.alertDialog.isShowing());
        assertFalse(prefs.contains("sim_name"));
        main.findViewById(R.id.rl_edit_carrier_name).performClick();
        ((EditText) main.alertDialog.findViewById(R.id.et_carrier_name)).setText("My Net");
        main.alertDialog.findViewById(R.id.tv_done).performClick();
        assertEquals("My Net", prefs.getString("sim_name", null));

        // The unlock-text dialog has two fields: et_themeX is stored as swipe_unlock_text and
        // et_theme8 as slide_unlock_text.
        main.findViewById(R.id.rl_edit_text).performClick();
        ((EditText) main.alertDialog.findViewById(R.id.et_themeX)).setText("Cancelled");
        main.alertDialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(prefs.contains("swipe_unlock_text"));
        main.findViewById(R.id.rl_edit_text).performClick();
        ((EditText) main.alertDialog.findViewById(R.id.et_themeX)).setText("Up");
        ((EditText) main.alertDialog.findViewById(R.id.et_theme8)).setText("Right");
        main.alertDialog.findViewById(R.id.tv_done).performClick();
        assertFalse(main.alertDialog.isShowing());
        assertEquals("Up", prefs.getString("swipe_unlock_text", null));
        assertEquals("Right", prefs.getString("slide_unlock_text", null));
    }

    @Test
    public void otherSwitchesRowAndBanner() {
        Main main = main();
        int[] ids = {R.id.sw_music_control, R.id.sw_vibration, R.id.sw_unlock_sound, R.id.sw_time_format, R.id.sw_battery_per};
        String[] keys = {"sb_music_control", "sb_vibration", "sb_unlock_sound", "sb_24h_time", "sb_battery_percentage"};
        // Expected defaults for each switch, used as the getBoolean fallback. For example,
        // sb_vibration starts false, so one click must store true; a missing key would return
        // false and fail.
        boolean[] before = {true, false, false, true, true};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            assertEquals(keys[i], !before[i], prefs.getBoolean(keys[i], before[i]));
        }
        // These two switches show "Coming soon..." and store nothing, as the check after the loop
        // requires.
        for (int id : new int[]{R.id.sw_notification_unlock, R.id.sw_notification_content}) {
            ShadowToast.reset();
            main.findViewById(id).performClick();
            assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(prefs.contains("sb_unlock_password") || prefs.contains("sb_hide_content"));
        main.findViewById(R.id.rl_disable_lockscreen).performClick();
        // This row hands off to the system screen for setting a new device password.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(main).getNextStartedActivity().getAction());
        FrameLayout banner = main.findViewById(R.id.banner_ad_layout);
        // Main fills the banner container with an AdView as its first child.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    /** Every open counts; the fifth resets to 0 and asks for the rate popup; a stored -1 stops counting. */
    @Test
    public void openCount() {
        // Each pair is the stored count before opening and the count after. 0 goes to 1 and 3 to
        // 4. 4 wraps to 0 on the fifth open and asks for the rate popup. 9 also goes to 0. -1
        // stays -1 with no popup.
        int[][] cases = {{0, 1}, {3, 4}, {4, 0}, {9, 0}, {-1, -1}};
        for (int[] c : cases) {
            // commit writes synchronously, so Main reads the new count when it is built on the
            // next line.
            prefs.edit().putInt("open_app_time", c[0]).commit();
            Main main = main();
            assertEquals("stored " + c[0], c[1], prefs.getInt("open_app_time", 99));
            assertEquals("stored " + c[0], c[1] == 0, main.needShowRatePopup);
        }
    }
}
