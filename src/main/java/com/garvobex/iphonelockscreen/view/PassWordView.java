/*
 * Builds and drives a numeric passcode screen for the lock screen. getView inflates the layout
 * once and wires the keypad, cancel and emergency controls. setPassWord must follow it, because it
 * sizes the digit buffer and shows only as many dots as the password has digits. Each keypad touch
 * stores a digit and fills a dot; the last digit triggers a compare against the stored password. A
 * match plays feedback and reports the unlock to both listeners; a mismatch shakes the header and
 * then clears the entry.
 */
package com.garvobex.iphonelockscreen.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvobex.iphonelockscreen.activity.Home;
import com.garvobex.iphonelockscreen.adapter.PasswordAdapter;
import com.garvobex.iphonelockscreen.listener.LockScreenServiceListener;
import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.zenneto.garvobex.R;

import java.util.Arrays;

public class PassWordView {
    public Context context;
    /**
     * The six dot views from the layout, indexed by digit slot; a dot is disabled while its slot
     * holds a digit.
     */
    private View[] array_password_dots;
    /**
     * Digits typed so far, sized to the password length by setMaxPassWordLength.
     */
    private Integer[] array_number;
    /**
     * Count of digits entered, which is also the next slot to fill; 0 means nothing has been
     * typed.
     */
    private Integer current_position = 0;
    private LinearLayout ly_password_dots;
    private TextView tv_emergency, tv_cancel, tv_passwod_hint;
    private ImageView iv_lock;
    private LockScreenServiceListener lockScreenServiceListener;
    private LockScreenThemeListener lockScreenThemeListener;
    private GridView gridView;
    private View view;
    private PasswordAdapter passwordAdapter;
    private boolean isSound = false, isVibration = false;

    /**
     * Either theme view can be passed because each is stored as a LockScreenThemeListener.
     */
    public PassWordView(Context context, LockScreenServiceListener lockScreenServiceListener, IosTheme8OSView lockScreenThemeListener) {
        this.context = context;
        this.lockScreenServiceListener = lockScreenServiceListener;
        this.lockScreenThemeListener = lockScreenThemeListener;
    }

    public PassWordView(Context context, LockScreenServiceListener lockScreenServiceListener, IosThemeXOSView lockScreenThemeListener) {
        this.context = context;
        this.lockScreenServiceListener = lockScreenServiceListener;
        this.lockScreenThemeListener = lockScreenThemeListener;
    }

    /**
     * Requires getView to have run first, since setMaxPassWordLength writes to views that init
     * looks up.
     */
    public void setPassWord(String passWord) {
        this.passWord = passWord;
        setMaxPassWordLength(passWord.length());
    }

    public void setVibration(boolean isVibration) {
        this.isVibration = isVibration;
    }

    public void setSound(boolean isSound) {
        this.isSound = isSound;
    }

    /**
     * Gives unlock feedback: a 100 ms vibration and/or a one-shot sound, each only if its flag was
     * set.
     */
    private void setVibrationWithSound() {
        //Vibrate
        if (isVibration) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // VibrationEffect exists from API 26; older devices use the plain duration
                // overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
        }

        //Sound
        if (isSound) {
            MediaPlayer player = MediaPlayer.create(context, R.raw.unlock_sound_play);
            // MediaPlayer.create returns null when the player cannot be prepared, so sound is
            // skipped then.
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Each unlock creates a new player, so it is released once playback ends.
                        mp.release();
                    }
                });
                player.start();
            }
        }
    }

    public void setScreenThemeListener(LockScreenThemeListener lockScreenThemeListener) {
        this.lockScreenThemeListener = lockScreenThemeListener;
    }

    /**
     * Default of 4 digits until setPassWord replaces it with the password's length.
     */
    private Integer pswrd_limit = 4;
    private String passWord = "";

    /**
     * Inflates the layout only on the first call and reuses the same view afterwards, so init runs
     * once.
     */
    public View getView() {
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.ios_pass_code, null);
            init();
        }
        return view;
    }

    private void init() {
        /* init array */
        array_password_dots = new View[6];
        array_password_dots[0] = view.findViewById(R.id.ios_pass_code_dots_0);
        array_password_dots[1] = view.findViewById(R.id.ios_pass_code_dots_1);
        array_password_dots[2] = view.findViewById(R.id.ios_pass_code_dots_2);
        array_password_dots[3] = view.findViewById(R.id.ios_pass_code_dots_3);
        array_password_dots[4] = view.findViewById(R.id.ios_pass_code_dots_4);
        array_password_dots[5] = view.findViewById(R.id.ios_pass_code_dots_5);

        tv_passwod_hint = view.findViewById(R.id.ios_pass_code_hint_text);
        iv_lock = view.findViewById(R.id.ios_pass_code_lock_icon);
        ly_password_dots = view.findViewById(R.id.ios_pass_code_dots_container);

        tv_emergency = view.findViewById(R.id.tv_pass_code_emergency);
        tv_cancel = view.findViewById(R.id.tv_pass_code_handle);
        gridView = view.findViewById(R.id.ios_pass_code_gridview);

        passwordAdapter = new PasswordAdapter(context, onTouchListener);
        gridView.setAdapter(passwordAdapter);

        // With digits typed the button deletes the last one; with none it leaves passcode entry
        // and returns the theme to lock mode.
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!current_position.equals(0)) {
                    updateBack();
                } else {
                    if (lockScreenThemeListener != null) {
                        lockScreenThemeListener.changeView(IosThemeXOSView.LockViewMode.LOCK);
                        lockScreenThemeListener.enterPassWord(false);
                    }
                }
            }
        });
        updateCancelText();
        //Emergency
        tv_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Home.class);
                intent.putExtra("ACTIVITY_CALL", 1);
                // NEW_TASK lets startActivity work from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Keypad cells carry their adapter position as the tag: positions 0 to 8 map to digits 1 to 9,
     * and every later position maps to 0. Only ACTION_DOWN enters a digit; returning false leaves
     * further handling to the cell.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int position = (int) v.getTag();
                if (position < 9) {
                    updateNext(position + 1);
                } else {
                    updateNext(0);
                }
            }
            return false;
        }
    };

    /**
     * Resets entry state for a new password length, then updates which dots are shown.
     */
    private void setMaxPassWordLength(int length) {
        pswrd_limit = length;
        array_number = new Integer[length];
        current_position = 0;
        initPassWordDotsLy();
        tv_passwod_hint.setText("Enter Password");
    }

    public void updatePassWordHint() {
        tv_passwod_hint.setText("Enter Password");
    }

    private void checkPassWord() {

        // Joins the digits into a plain string before comparing, e.g. [1, 2, 3, 4] becomes "[1, 2,
        // 3, 4]" and, with brackets, commas and spaces removed, "1234".
        if (Arrays.toString(array_number).replaceAll("\\[|]|,|\\s", "").equals(passWord)) {
            updateWrong();
            setVibrationWithSound();
            lockScreenThemeListener.enterPassWord(true);
            lockScreenServiceListener.unLockScreen();
            if (lockScreenThemeListener != null) {
                lockScreenThemeListener.changeView(IosThemeXOSView.LockViewMode.LOCK);
            }
        } else {
            // Wrong entry: the lock icon, hint and dots move together 50 px right, then 50 px
            // left, then back to 0, with 50 ms per step.
            ObjectAnimator translationX1 = ObjectAnimator.ofFloat(iv_lock, "translationX", 50f);
            translationX1.setDuration(50);

            ObjectAnimator translationX2 = ObjectAnimator.ofFloat(tv_passwod_hint, "translationX", 50f);
            translationX2.setDuration(50);

            ObjectAnimator translationX3 = ObjectAnimator.ofFloat(ly_password_dots, "translationX", 50f);
            translationX3.setDuration(50);

            ObjectAnimator translationX4 = ObjectAnimator.ofFloat(iv_lock, "translationX", -50f);
            translationX4.setDuration(50);

            ObjectAnimator translationX5 = ObjectAnimator.ofFloat(tv_passwod_hint, "translationX", -50f);
            translationX5.setDuration(50);

            ObjectAnimator translationX6 = ObjectAnimator.ofFloat(ly_password_dots, "translationX", -50f);
            translationX6.setDuration(50);

            ObjectAnimator translationX7 = ObjectAnimator.ofFloat(iv_lock, "translationX", 0f);
            translationX7.setDuration(50);

            ObjectAnimator translationX8 = ObjectAnimator.ofFloat(tv_passwod_hint, "translationX", 0f);
            translationX8.setDuration(50);

            ObjectAnimator translationX9 = ObjectAnimator.ofFloat(ly_password_dots, "translationX", 0f);
            translationX9.setDuration(50);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.play(translationX1).with(translationX2).with(translationX3);
            animatorSet.play(translationX4).with(translationX5).with(translationX6);
            animatorSet.play(translationX7).with(translationX8).with(translationX9);
            // Chains the three simultaneous groups into sequence: right, then left, then rest.
            animatorSet.play(translationX4).after(translationX1).before(translationX7);
            animatorSet.start();

            translationX7.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears the entry 50 ms after the shake returns to rest.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateWrong();
                        }
                    }, 50);
                    super.onAnimationEnd(animation);
                }
            });

        }

    }

    /**
     * Empties the entry: resets the count, re-enables every dot and sets the hint to "Try Again".
     */
    private void updateWrong() {
        current_position = 0;
        updateCancelText();
        for (View view : array_password_dots) {
            view.setEnabled(true);
        }
        tv_passwod_hint.setText("Try Again");
    }

    /**
     * Ignores digits once the buffer is full, and checks the password as soon as the last slot is
     * filled.
     */
    private void updateNext(int number) {
        if (current_position < pswrd_limit) {
            array_number[current_position] = number;
            array_password_dots[current_position].setEnabled(false);
            current_position++;
            updateCancelText();
            if (current_position.equals(pswrd_limit)) {
                checkPassWord();
            }
        }

    }

    /**
     * Only reached when at least one digit is typed, so the count never drops below 0.
     */
    private void updateBack() {
        current_position--;
        array_password_dots[current_position].setEnabled(true);
        updateCancelText();
    }

    /**
     * Dots 0 to 3 are always shown. A length of 4 hides dots 4 and 5, a length of 5 hides only dot
     * 5, and any other length shows all six.
     */
    private void initPassWordDotsLy() {
        array_password_dots[0].setVisibility(View.VISIBLE);
        array_password_dots[1].setVisibility(View.VISIBLE);
        array_password_dots[2].setVisibility(View.VISIBLE);
        array_password_dots[3].setVisibility(View.VISIBLE);

        if (pswrd_limit == 4) {
            array_password_dots[4].setVisibility(View.GONE);
            array_password_dots[5].setVisibility(View.GONE);
        } else if (pswrd_limit == 5) {
            array_password_dots[4].setVisibility(View.VISIBLE);
            array_password_dots[5].setVisibility(View.GONE);
        } else {
            array_password_dots[4].setVisibility(View.VISIBLE);
            array_password_dots[5].setVisibility(View.VISIBLE);
        }
    }

    /**
     * The button reads "cancel" while nothing is typed and "delete" once a digit is entered.
     */
    private void updateCancelText() {
        if (current_position == 0) {
            tv_cancel.setText(R.string.cancel);
        } else {
            tv_cancel.setText(R.string.delete);
        }
    }

    /**
     * Applies one visibility to the active dots and to the visible keypad cells; cells at
     * positions 9 and 11 keep their own visibility.
     */
    public void setViewVisibility(int visibility) {
        for (int i = 0; i < pswrd_limit; i++) {
            array_password_dots[i].setVisibility(visibility);
        }
        int end = gridView.getLastVisiblePosition();
        for (int index = gridView.getFirstVisiblePosition(); index <= end; index++) {
            if (index != 9 && index != 11) {
                gridView.getChildAt(index).setVisibility(visibility);
            }
        }
    }

    /**
     * Pops in the active dots and keypad cells, scaling each from 0 to 1 and fading it in over 200
     * ms.
     */
    public void startScaleAnim() {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
        // Integer division happens before the float conversion, e.g. a 45 px width gives a pivot
        // of 22. The same value is used for both axes, so the scale centres only on square dots.
        float pivot = array_password_dots[0].getMeasuredWidth() / 2;
        for (int i = 0; i < pswrd_limit; i++) {
            array_password_dots[i].setPivotX(pivot);
            array_password_dots[i].setPivotY(pivot);
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(array_password_dots[i], pvhX, pvhY, pvhAlpha);
            objectAnimator.setDuration(200);
            objectAnimator.start();
            array_password_dots[i].setAlpha(0);
            array_password_dots[i].setVisibility(View.VISIBLE);
        }

        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();

        // If the grid has no child at the first visible position, the keypad part is skipped.
        View view = gridView.getChildAt(start);
        if (view != null) {
            pivot = view.getMeasuredWidth() / 2;
            while (start <= end) {
                if (start != 9 && start != 11) {
                    gridView.getChildAt(start).setPivotX(pivot);
                    gridView.getChildAt(start).setPivotY(pivot);

                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(gridView.getChildAt(start), pvhX, pvhY, pvhAlpha);
                    objectAnimator.setDuration(200);
                    objectAnimator.start();
                    gridView.getChildAt(start).setAlpha(0);
                    gridView.getChildAt(start).setVisibility(View.VISIBLE);
                }
                start++;
            }
        }
    }

}
