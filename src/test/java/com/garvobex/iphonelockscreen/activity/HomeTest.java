/*
 * Checks Home, the screen that runs an action chosen on the lock screen. Each test builds Home
 * with an ACTIVITY_CALL code, plus an optional pendingIntent. It then reads which activity Home
 * started and which IosLockService calls it made. The started-activity and started-service queues
 * belong to the application and each read removes one entry, so the assertions follow the order of
 * the calls. The expected flow: a known code opens its screen and sends need_unlock, and coming
 * back sends need_layout.
 */
package com.garvobex.iphonelockscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Settings;

import com.garvobex.iphonelockscreen.lock_service.IosLockService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test runs with the draw-over-other-apps setting granted.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The lock screen starts Home as PassWordView and the themes do, with ACTIVITY_CALL. */
    private ActivityController<Home> home(int action, Intent extra) {
        Intent intent = new Intent(app, Home.class).putExtra("ACTIVITY_CALL", action);
        // The extra intent is wrapped in an immutable PendingIntent under "pendingIntent"; only
        // code 7 is tested with one.
        if (extra != null) intent.putExtra("pendingIntent",
                PendingIntent.getActivity(app, 0, extra, PendingIntent.FLAG_IMMUTABLE));
        return Robolectric.buildActivity(Home.class, intent).setup();
    }

    private void install(ComponentName activity, String action, String category) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The shadow resolves an implicit intent only to a registered activity with a matching
        // filter, so both the activity and a filter with the action and category are added.
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        pm.addIntentFilterForActivity(activity, filter);
    }

    private Intent lockServiceCall() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(IosLockService.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void runsTheChosenActionThenShowsTheLockScreenAgain() {
        ActivityController<Home> c = home(5, null);
        assertTrue(lockServiceCall().getBooleanExtra("need_unlock", false));
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Pause, stop, restart and resume model the user returning from the opened screen; Home
        // then sends need_layout and finishes.
        c.pause().stop().restart().resume();
        assertTrue(lockServiceCall().getBooleanExtra("need_layout", false));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void eachActionOpensItsScreen() throws Exception {
        // Indexed by action code. Entry 1 holds a short component name, entry 8 a class name, and
        // the rest intent actions. Codes 0 and 3 are null because they are checked elsewhere.
        String[] expected = {null, "com.android.phone/.EmergencyDialer", MediaStore.ACTION_IMAGE_CAPTURE, null,
                AlarmClock.ACTION_SET_ALARM, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                Intent.ACTION_VIEW, Main.class.getName()};
        // Robolectric keeps public folders apart from the external storage root; a phone has them under it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Gives code 2's capture intent an activity to resolve to.
        install(new ComponentName("org.camera", "org.camera.Shoot"), MediaStore.ACTION_IMAGE_CAPTURE, Intent.CATEGORY_DEFAULT);
        for (int action = 1; action <= 8; action++) {
            if (action == 3) continue;
            // Built on every pass but passed only for code 7, whose started intent must carry the
            // same data URI.
            Intent notification = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/mail"));
            ActivityController<Home> c = home(action, action == 7 ? notification : null);
            Intent started = shadowOf(app).getNextStartedActivity();
            // Picks the field to compare; for example, code 5 compares the started action with
            // Settings.ACTION_WIRELESS_SETTINGS.
            String got = action == 1 ? started.getComponent().flattenToShortString()
                    : action == 8 ? started.getComponent().getClassName() : started.getAction();
            assertEquals("action " + action, expected[action], got);
            assertTrue(lockServiceCall().getBooleanExtra("need_unlock", false));
            // While the chosen screen is open, Home stays alive; it finishes only after the user
            // returns.
            assertTrue("stays until the user returns", !c.get().isFinishing());
            if (action == 2) {
                // Code 2 passes an output URI under the app's ".provider" authority with a path
                // starting "/pictures/JPEG_". The test creates that file in public Pictures as the
                // camera would. It then expects need_layout on resume and a MediaStore insert
                // whose DATA column is the file's absolute path.
                Uri out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                assertEquals(app.getPackageName() + ".provider", out.getAuthority());
                assertTrue(out.getLastPathSegment(), out.getPath().startsWith("/pictures/JPEG_"));
                File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
                photo.getParentFile().mkdirs();
                assertTrue(photo.createNewFile());
                c.pause().resume();
                assertTrue(lockServiceCall().getBooleanExtra("need_layout", false));
                String saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                        .getContentValues().getAsString(MediaStore.MediaColumns.DATA);
                assertEquals(photo.getAbsolutePath(), saved);
            }
            if (action == 7) assertEquals(notification.getData(), started.getData());
        }
        // 0 or an unknown value goes straight back to the lock screen.
        for (int action : new int[]{0, 9}) {
            ActivityController<Home> c = home(action, null);
            lockServiceCall();
            assertTrue(lockServiceCall().getBooleanExtra("need_layout", false));
            assertNull(shadowOf(app).getNextStartedActivity());
            assertTrue(c.get().isFinishing());
        }
    }

    @Test
    public void calculatorActionFindsAnInstalledCalculatorElseTheStore() {
        // With no calculator installed, the store search URI is opened.
        home(3, null);
        assertEquals(Uri.parse("market://search?q=Calculator"), shadowOf(app).getNextStartedActivity().getData());

        install(new ComponentName("org.notes", "org.notes.Main"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        ComponentName calc = new ComponentName("com.vendor.MyCALCULATOR", "com.vendor.MyCALCULATOR.Main");
        // A launcher activity whose package name contains CALCULATOR in upper case is chosen; the
        // org.notes app is not.
        install(calc, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        home(3, null);
        assertEquals(calc, shadowOf(app).getNextStartedActivity().getComponent());

        // Uninstalled: searched again and the store is offered.
        shadowOf(app.getPackageManager()).removePackage(calc.getPackageName());
        home(3, null);
        assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
    }
}
