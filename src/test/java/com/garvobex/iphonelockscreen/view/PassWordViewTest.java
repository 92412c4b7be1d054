/*
 * Robolectric tests for the lock screen PIN pad with PIN 1234 and vibration on. setUp drags the
 * bottom strip up to reveal the pad, keys() presses digits by touching grid cells, and
 * filledDots() counts entered digits by reading the four dot views. The tests cover a right and a
 * wrong PIN, the shake that blocks input after a wrong one, and the handle button that deletes a
 * digit or cancels back to the lock page.
 */
package com.garvobex.iphonelockscreen.view;

import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.drag;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.homeCall;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.idleFor;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.overlay;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.prefs;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.screenOff;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.setUpLock;
import static com.garvobex.iphonelockscreen.lock_service.IosLockServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenneto.garvobex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassWordViewTest {

    private View lock;

    /** Theme X with PIN 1234, the bottom strip dragged up to the PIN pad. */
    @Before
    public void setUp() {
        setUpLock();
        prefs().edit().putBoolean("sb_simple_password", true).putString("password", "1234")
                .putBoolean("sb_vibration", true).apply();
        screenOff();
        lock = overlay();
        // Drags 150 pixels up from y 400 on the view holding tv_bottom, then idles 20 ms.
        drag((View) lock.findViewById(R.id.tv_bottom).getParent(), 10, 400, 10, 250);
        idleFor(20);
    }

    private void keys(int... digits) {
        ViewGroup grid = lock.findViewById(R.id.ios_pass_code_gridview);
        for (int d : digits) {
            long t = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0);
            // Digits 1 to 9 are grid children 0 to 8 and 0 is child 10; a single ACTION_DOWN is
            // enough to press a key.
            grid.getChildAt(d == 0 ? 10 : d - 1).dispatchTouchEvent(down);
            down.recycle();
        }
    }

    private int filledDots() {
        int n = 0;
        for (int id : new int[] {R.id.ios_pass_code_dots_0, R.id.ios_pass_code_dots_1, R.id.ios_pass_code_dots_2,
                R.id.ios_pass_code_dots_3}) {
            // A filled dot is a disabled dot view, so the disabled ones are counted.
            if (!lock.findViewById(id).isEnabled()) n++;
        }
        return n;
    }

    @Test
    public void pinPadUnlocksOnTheRightPinAndSaysTryAgainOnAWrongOne() {
        keys(1, 2, 3, 5);
        // Waits 400 ms so the wrong-PIN handling finishes before the hint is read.
        idleFor(400);
        assertEquals("Try Again", text(lock, R.id.ios_pass_code_hint_text));
        assertEquals(View.VISIBLE, lock.getVisibility());

        keys(7);
        // With a digit entered, the handle reads Delete; deleting the only digit turns it back to
        // Cancel.
        assertEquals("Delete", text(lock, R.id.tv_pass_code_handle));
        lock.findViewById(R.id.tv_pass_code_handle).performClick();
        assertEquals("Cancel", text(lock, R.id.tv_pass_code_handle));
        lock.findViewById(R.id.tv_pass_code_emergency).performClick();
        // The emergency button goes through homeCall, leaving the value 1.
        assertEquals(1, homeCall());

        keys(1, 2, 3, 4);
        assertEquals(View.INVISIBLE, lock.getVisibility());
        Vibrator vibrator = RuntimeEnvironment.getApplication().getSystemService(Vibrator.class);
        // The correct PIN hides the overlay and, with vibration on, vibrates for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void cancelWithNoDigitsGoesBackToTheLockPage() {
        lock.findViewById(R.id.tv_pass_code_handle).performClick();
        idleFor(20);
        assertTrue(lock.findViewById(R.id.tv_time).isShown());
        assertFalse(lock.findViewById(R.id.ios_pass_code_gridview).isShown());
        assertEquals(View.VISIBLE, lock.getVisibility());
    }

    @Test
    public void wrongPinShakesAndIgnoresKeysUntilTheShakeEnds() {
        View icon = lock.findViewById(R.id.ios_pass_code_lock_icon);
        keys(4, 3, 2, 1);
        // 60 ms in, the lock icon is mid-shake.
        idleFor(60);
        assertNotEquals("shaking", 0f, icon.getTranslationX(), 0f);
        keys(1, 2, 3, 4);
        // Keys pressed during the shake are ignored, so the four dots from the wrong PIN stay
        // filled and nothing unlocks.
        assertEquals("keys during the shake are dropped", 4, filledDots());
        assertEquals(View.VISIBLE, lock.getVisibility());
        // When the shake ends, the icon is back at 0, the dots are cleared and the hint reads Try
        // Again.
        idleFor(300);
        assertEquals(0f, icon.getTranslationX(), 0f);
        assertEquals(0, filledDots());
        assertEquals("Try Again", text(lock, R.id.ios_pass_code_hint_text));
        keys(1, 2, 3, 4);
        assertEquals(View.INVISIBLE, lock.getVisibility());
    }

    @Test
    public void deleteDropsTheLastDigit() {
        keys(1, 2, 9);
        lock.findViewById(R.id.tv_pass_code_handle).performClick();
        // 1, 2, 9 followed by one delete leaves two dots, and then 3, 4 complete 1234.
        assertEquals(2, filledDots());
        keys(3, 4);
        assertEquals(View.INVISIBLE, lock.getVisibility());
    }
}
