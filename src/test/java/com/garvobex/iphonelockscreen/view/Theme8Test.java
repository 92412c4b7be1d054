/*
 * Robolectric tests for the lock screen layout used when sb_themeX is false: a three-page
 * ViewPager with indicator dots, a shimmering slide text, a left page that either unlocks or shows
 * the PIN pad, a right page, and a drag up from the dot row that fades the pages and opens the
 * control center. Each test starts from setUpLock, writes the preferences it needs before
 * screenOff, and then takes the lock view from overlay. Gestures go through the shared helpers
 * drag, send and idleFor, and swipe also calls computeScroll to settle the pager.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.romainpiel.shimmer.ShimmerTextView;
import com.zenneto.garvobex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Theme8Test {

    @Before
    public void setUp() {
        setUpLock();
        // Every test here runs with sb_themeX false, the layout that has the ViewPager, while
        // ThemeXTest mostly keeps whatever setUpLock leaves.
        prefs().edit().putBoolean("sb_themeX", false).apply();
    }

    /** Which of the three page dots is lit, 0-2, or -1. */
    private static int dot(View lock) {
        // A dot counts as lit when its background's state set contains state_selected. If several
        // do, the highest index wins, and if none does the result stays -1.
        int[] ids = {R.id.view_first_indicator, R.id.view_second_indicator, R.id.view_third_indicator};
        int lit = -1;
        for (int i = 0; i < 3; i++) {
            for (int state : lock.findViewById(ids[i]).getBackground().getState()) {
                if (state == android.R.attr.state_selected) lit = i;
            }
        }
        return lit;
    }

    private static void swipe(ViewPager pager, boolean toNext) {
        // Drags across 80% of the pager width at a fixed height of 30 px. Right to left moves to
        // the next page and left to right to the previous one, so a forward swipe on a 1000 px
        // pager goes from x 900 to x 100.
        float w = pager.getWidth(), y = 30;
        drag(pager, toNext ? w * 0.9f : w * 0.1f, y, toNext ? w * 0.1f : w * 0.9f, y);
        // Advances time so the release and the page change can run before the caller checks the
        // page.
        idleFor(600);
        pager.computeScroll(); // what the next drawn frame would do: end the page's scroll
        pager.computeScroll();
    }

    @Test
    public void threePagesWithDotsAndShimmeringTextAndTheFirstPageUnlocks() {
        // This custom text is read back from tv_theme below.
        prefs().edit().putString("slide_unlock_text", "Slide me").apply();
        screenOff();
        View lock = overlay();
        idleFor(100);
        // The pager is taken as the lock view's first child, not looked up by id.
        ViewPager pager = (ViewPager) ((ViewGroup) lock).getChildAt(0);
        assertEquals(3, pager.getAdapter().getCount());
        // The lock opens on page 1, the middle page, with page 0 to its left and page 2 to its
        // right.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dot(lock));
        ShimmerTextView slide = lock.findViewById(R.id.tv_theme);
        assertEquals("Slide me", slide.getText().toString());
        assertTrue(slide.isShown() && slide.isShimmering());

        // With no PIN set, going back to page 0 hides the lock with INVISIBLE and returns the
        // pager to page 1.
        swipe(pager, false);
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals("back on the lock page for the next time", 1, pager.getCurrentItem());
    }

    @Test
    public void pinPadFirstCameraLastAndASwipeUpFromTheDotsOpensTheControlCenter() {
        // With sb_simple_password and password 1234, page 0 shows the PIN pad and the lock stays
        // visible.
        prefs().edit().putBoolean("sb_simple_password", true).putString("password", "1234").apply();
        screenOff();
        View lock = overlay();
        idleFor(100);
        ViewPager pager = (ViewPager) ((ViewGroup) lock).getChildAt(0);
        swipe(pager, false);
        assertEquals(0, dot(lock));
        assertTrue(lock.findViewById(R.id.ios_pass_code_gridview).isShown());
        assertEquals(View.VISIBLE, lock.getVisibility());

        // Two forward swipes go from page 0 through page 1 to page 2. With a PIN set, passing the
        // middle page does not hide the lock.
        swipe(pager, true);
        swipe(pager, true);
        assertEquals(2, dot(lock));
        assertEquals(2, homeCall());
        View dots = (View) lock.findViewById(R.id.view_first_indicator).getParent();
        // Drags 240 px up, starting 10 px above the lock's bottom edge, on the row that holds the
        // dots (the parent of the first dot).
        drag(dots, 100, lock.getHeight() - 10, 100, lock.getHeight() - 250);
        idleFor(20);
        assertTrue(lock.findViewById(R.id.iv_control_center_wifi).isShown());
        // While the control center is open, the pager reports that it is not shown.
        assertFalse(pager.isShown());
    }

    @Test
    public void aSwipeUpFromTheDotsKeepsThePagesFadedUntilLetGo() {
        screenOff();
        View lock = overlay();
        idleFor(100);
        View pager = ((ViewGroup) lock).getChildAt(0);
        View dots = (View) lock.findViewById(R.id.view_first_indicator).getParent();
        float y = lock.getHeight() - 10;
        // All three events share one down time because they form one gesture.
        long t = SystemClock.uptimeMillis();
        send(dots, t, MotionEvent.ACTION_DOWN, 100, y);
        send(dots, t, MotionEvent.ACTION_MOVE, 100, y - 110);
        // The finger is still down during this wait, so the fade has to hold at 0.5 and not
        // animate back.
        idleFor(300);
        assertEquals("faded to 1 - 110/220", 0.5f, pager.getAlpha(), 0.01f);
        send(dots, t, MotionEvent.ACTION_UP, 100, y - 110);
        idleFor(500);
        // With a tolerance of 0, the alpha must be exactly 1 again after release.
        assertEquals(1f, pager.getAlpha(), 0f);
    }
}
