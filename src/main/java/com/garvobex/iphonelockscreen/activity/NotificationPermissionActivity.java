/*
 * Short guide screen that shows a notification switch and a music-control switch as turned on,
 * while a finger image slides beside each. One animation instance drives both fingers, and its end
 * listener closes the activity, so the screen goes away on its own about two seconds after
 * opening.
 */
package com.garvobex.iphonelockscreen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.kyleduo.switchbutton.SwitchButton;
import com.zenneto.garvobex.R;

public class NotificationPermissionActivity extends Activity {
    private ImageView iv_music_control_finger;
    private ImageView iv_notification_finger;
    private SwitchButton sw_music_control;
    private SwitchButton sw_notification;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_notification);
        init();
        bindView();
    }

    private void init() {
        sw_notification = findViewById(R.id.sw_notification);
        iv_notification_finger = findViewById(R.id.iv_notification_finger);
        sw_music_control = findViewById(R.id.sw_music_control);
        iv_music_control_finger = findViewById(R.id.iv_music_control_finger);
    }

    private void bindView() {
        // Moves 32 px to the right and not vertically; setFillAfter keeps each finger at the end
        // position.
        Animation translateAnimation = new TranslateAnimation(0.0f, 32.0f, 0.0f, 0.0f);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // The activity closes itself when the animation finishes, with no user input needed.
            public void onAnimationEnd(Animation animation) {
                NotificationPermissionActivity.this.finish();
            }
        });
        translateAnimation.setDuration(1000);
        translateAnimation.setFillAfter(true);
        // A 1000 ms delay plus a 1000 ms run means the fingers start moving after one second and
        // stop after two.
        translateAnimation.setStartOffset(1000);
        iv_notification_finger.startAnimation(translateAnimation);
        iv_music_control_finger.startAnimation(translateAnimation);

        // The switches are only shown as checked; nothing is read or saved here.
        sw_notification.setChecked(true);
        sw_music_control.setChecked(true);
    }
}
