/*
 * Drives the SetPassword screen through Robolectric and checks the PIN flow against what the
 * screen stores under "password" in the "mypref" preferences. Each test opens the activity and
 * feeds digits through type, which appends one character at a time so each keystroke is a separate
 * edit. It then reads the outcome from the hint text, the continue button's visibility, toasts and
 * the stored value. A PIN written to the preferences before open makes the screen ask for the old
 * PIN first.
 */
package com.garvobex.iphonelockscreen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenneto.garvobex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetPasswordTest {
    /**
     * Created before any activity exists, this reads the same store the screen saves to.
     * Robolectric gives each test a fresh application, so no PIN is stored unless a test writes
     * one.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0);
    private SetPassword screen;

    private SetPassword open() {
        // setup() runs the lifecycle through resume, so the layout and its listeners are live
        // before any typing.
        screen = Robolectric.buildActivity(SetPassword.class).setup().get();
        return screen;
    }

    /** Types the digits one key at a time. */
    private void type(String digits) {
        EditText pin = screen.findViewById(R.id.et_enter_pswrd);
        // One append per digit means a listener on the field sees the lengths 1, 2, 3… in turn.
        // That is what lets a full-length entry move the flow on without a click.
        for (char c : digits.toCharArray()) pin.append(String.valueOf(c));
    }

    private String hint() {
        return ((TextView) screen.findViewById(R.id.tv_hint)).getText().toString();
    }

    private View continueButton() {
        return screen.findViewById(R.id.tv_continue);
    }

    @Test
    public void newPinTypedTwiceIsSaved() {
        open();
        type("1234");
        continueButton().performClick();
        assertEquals("Confirm your PIN", hint());
        type("1234");
        // The matching four-digit confirmation is saved without pressing continue, and saving also
        // finishes the screen.
        assertEquals("1234", prefs.getString("password", ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tooShortPinCannotGoOn() {
        open();
        assertEquals("Enter 4-6 digits", hint());
        type("123");
        // Three digits keep continue hidden; the fourth makes it visible.
        assertEquals(View.GONE, continueButton().getVisibility());
        type("4");
        assertEquals(View.VISIBLE, continueButton().getVisibility());
        type("56");
        // Reaching six digits, "123456", moves to the confirmation step by itself.
        assertEquals("Confirm your PIN", hint());
        type("1234");
        // A four-digit confirmation of the six-digit PIN neither saves anything nor closes the
        // screen.
        assertFalse(prefs.contains("password"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void mismatchIsRefusedAndStartsOver() {
        open();
        type("1234");
        continueButton().performClick();
        type("4321");
        // A wrong confirmation shows a toast, clears the field and goes back to the new-PIN step.
        assertEquals("No match PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter your new PIN", hint());
        assertEquals("", ((EditText) screen.findViewById(R.id.et_enter_pswrd)).getText().toString());
        assertFalse(prefs.contains("password"));
        // The hint asks for a new PIN: a different one, typed twice, is taken.
        type("567890");
        assertEquals("Confirm your PIN", hint());
        type("567890");
        assertEquals("567890", prefs.getString("password", ""));
    }

    @Test
    public void storedPinMustBeEnteredFirst() {
        prefs.edit().putString("password", "2468").commit();
        open();
        assertEquals("Enter your old PIN", hint());
        // "2469", one digit off the stored "2468", is refused and the screen stays on the old-PIN
        // step.
        type("2469");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter your old PIN", hint());
        assertEquals(View.GONE, continueButton().getVisibility());
        type("2468");
        assertEquals("Enter your new PIN", hint());
        // The right old PIN leads to the new-PIN step without a click, and the stored value is
        // kept until a new PIN is confirmed.
        assertEquals("2468", prefs.getString("password", ""));
        type("1357");
        continueButton().performClick();
        type("1357");
        assertEquals("1357", prefs.getString("password", ""));
        assertTrue(screen.isFinishing());
    }
}
