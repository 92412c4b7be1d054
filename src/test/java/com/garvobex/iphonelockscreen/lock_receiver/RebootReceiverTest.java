/*
 * Sends BOOT_COMPLETED to the app, checks which services its receiver starts, and checks that the
 * lock screen reaches the window manager. boot() resets the receiver's static flag, broadcasts,
 * and idles the main looper so delivery happens before the checks. With "sb_enable_screen_lock"
 * turned off in "mypref", the next boot must start nothing.
 */
package com.garvobex.iphonelockscreen.lock_receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.garvobex.iphonelockscreen.lock_service.IosLockActive;
import com.garvobex.iphonelockscreen.lock_service.IosLockService;
import com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void boot() {
        // The flag is static, so without this it would keep its value from the previous boot in
        // the same test.
        IosLockActiveReceiver.hasLockBefore = false;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterBootWithTheLockOnStartsTheServicesAndShowsTheLockScreen() {
        IosLockServiceTest.setUpLock();
        boot();
        // Services are read in start order: IosLockActive first, then IosLockService asked to
        // build its layout.
        assertEquals(IosLockActive.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals(IosLockService.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("init_ly", false));
        // Started services are only recorded, so the lock service is built and run here with the
        // same intent.
        Robolectric.buildService(IosLockService.class, lock).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The built lock_view is attached as a window and is visible.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(IosLockService.lock_view));
        assertEquals(View.VISIBLE, IosLockService.lock_view.getVisibility());

        // Lock screen turned off in Main: nothing starts after the next boot.
        app.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit().putBoolean("sb_enable_screen_lock", false).commit();
        // Clears the record of the first boot's starts, so a null next service means the second
        // boot started none.
        shadowOf(app).clearStartedServices();
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
