/*
 * Builds the whole lock screen inside one FrameLayout and decides which part of it the user sees.
 * The layers, from back to front, are a wallpaper background, the lock view with flashlight and
 * camera buttons, a passcode view, a control center view, a draggable status bar and a bottom
 * swipe strip. Settings that arrive through LockScreenThemeListener are passed on to the child
 * views. Touches on the status bar and the bottom strip call changeView, which uses lockViewMode
 * to show one layer, or they move the service window through lockScreenServiceListener when no
 * passcode is set. Actions that need an unlock, such as opening a notification or the settings
 * screen, are stored in fields until enterPassWord reports the result. A broadcast receiver
 * registered while the view is built keeps the battery and charging icons current, and release()
 * must be called to unregister it.
 */
package com.garvobex.iphonelockscreen.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvobex.iphonelockscreen.activity.Home;
import com.garvobex.iphonelockscreen.listener.IosThemeInterface;
import com.garvobex.iphonelockscreen.listener.LockScreenServiceListener;
import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;
import com.garvobex.iphonelockscreen.utils.SaveImageUtil;
import com.zenneto.garvobex.R;

import java.io.IOException;
import java.io.InputStream;

public class IosThemeXOSView implements LockScreenThemeListener, IosThemeInterface
{
    private static final String TAG = "IosThemeXOSView";
    private Context context;
    private FrameLayout frameLayout;
    private View v_status_bar;
    private View v_bottomTouch;

    private TextView tv_bottom;
    private GarvoBexView garvoBexView;
    private PassWordView passWordView;
    private IosControlView controlCenterView;
    private StatusBarReceiver statusBarReceiver;

    private View v_bottom;
    private TextView tv_battery_per;
    private  ObjectAnimator downBottomView;
    private ObjectAnimator upBottomView;
    private ObjectAnimator hideBottomText;
    private  ObjectAnimator upBottomText;
    private ObjectAnimator repeat_anim;
    private  AnimatorSet animatorSet;

    private ImageView iv_flash, iv_camera;
    /**
     * Pixel Y that the status bar slides to when it is released in control center mode, read from
     * resources in the constructor.
     */
    private int statusbar_top_margin;
    /**
     * Shared threshold in raw pixels for both drag handlers. It is the upward drag distance on the
     * bottom strip that switches to the passcode view, and the status bar finger Y that separates
     * lock mode from control center mode. Both handlers also divide by it to fade the lock view,
     * so a drag of 60 gives alpha 1 - 60/120 = 0.5.
     */
    private int changeview_position = 120;
    /**
     * True while a finger is down on the status bar or the bottom strip. While it is true,
     * changeView(LOCK) leaves the lock view's alpha and the status bar position alone so that it
     * does not fight the drag.
     */
    private boolean isIgnorAlpha = false;
    /**
     * Raw screen Y above which a released bottom-strip drag counts as an unlock when no passcode
     * is set. It is worked out in the constructor as the display height minus the bottom strip
     * height.
     */
    private int unlock_position;
    private boolean isShowNotificationFromActionView = false;
    /**
     * When false, openNotification ignores taps unless they come from the action view.
     */
    private boolean isUnlockAfterClickNotification = true;

    private LockScreenServiceListener lockScreenServiceListener;
    /**
     * Starts as PASSWORD so that the constructor's changeView(LOCK) passes the "mode changed"
     * check and runs the full lock setup, including the first hint animation.
     */
    private LockViewMode lockViewMode = LockViewMode.PASSWORD;
    /**
     * Notification waiting to be opened after a successful unlock. The empty string means none is
     * pending, and enterPassWord clears it after use or on failure.
     */
    private String openNotificationID = "";
    /**
     * Mirrors the passcode setting. It chooses between the two drag behaviours of the bottom strip
     * and between direct unlock and the passcode view in openNotification.
     */
    private boolean password_enable = false;

    /**
     * Posted to the passcode view's message queue rather than run inline, so the scale animation
     * starts after the visibility change in the current call. changeView removes any pending copy
     * first, so at most one is queued.
     */
    private Runnable password_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            passWordView.startScaleAnim();
        }
    };

    /**
     * Posted in the same way as password_runnable, for the control center's scale animation.
     */
    private Runnable control_center_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            controlCenterView.startScaleAnim();
        }
    };

    /**
     * The three screens changeView can show. Only the layer for the current value is visible.
     */
    public enum LockViewMode
    {
        LOCK, PASSWORD, LOCK_CONTROL_CENTER
    }

    /**
     * The order of the steps matters. The wallpaper is set first. The three content views go in
     * next, then the status bar, then the bottom strip, because later FrameLayout children draw on
     * top and receive touches first. The bottom strip's touch handler cancels the animators that
     * initAnimationRepeat creates, and the final changeView(LOCK) creates them before any touch
     * can arrive.
     */
    public IosThemeXOSView(Context context, LockScreenServiceListener lockScreenServiceListener)
    {
        this.lockScreenServiceListener = lockScreenServiceListener;
        this.context = context;
        statusbar_top_margin = context.getResources().getDimensionPixelSize(R.dimen.statusbar_top_margin);
        frameLayout = new FrameLayout(context);
        setWallPaper();

        garvoBexView = new GarvoBexView(context, this);
        passWordView = new PassWordView(context, lockScreenServiceListener, this);
        passWordView.setScreenThemeListener(this);
        controlCenterView = new IosControlView(context, lockScreenServiceListener, this);

        LayoutInflater inflater = LayoutInflater.from(context);

        v_status_bar = inflater.inflate(R.layout.ios_statusbar, null);
        setOnStatusBarTouchAndAnimation(v_status_bar);
        tv_battery_per = v_status_bar.findViewById(R.id.tv_battery_per);

        frameLayout.addView(garvoBexView.getView());
        frameLayout.addView(passWordView.getView());
        frameLayout.addView(controlCenterView.getView());
        //tapping the control center view returns to the lock view
        controlCenterView.getView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_UP:
                        changeView(LockViewMode.LOCK);
                        break;
                }
                return true;
            }
        });
        // Hidden here because changeView only hides layers when the mode actually changes.
        passWordView.setViewVisibility(View.GONE);
        passWordView.getView().setVisibility(View.GONE);
        controlCenterView.getView().setVisibility(View.GONE);
        frameLayout.addView(v_status_bar,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        // Registers the battery receiver and fills in the carrier name. It runs after the status
        // bar is inflated because it writes into that layout.
        init(v_status_bar);
        bindView((RelativeLayout) garvoBexView.getView());
        v_bottomTouch = inflater.inflate(R.layout.ios_bottom_view, null);
        v_bottom = v_bottomTouch.findViewById(R.id.view_bottom);
        tv_bottom = v_bottomTouch.findViewById(R.id.tv_bottom);
        frameLayout.setClipChildren(false);
        // Example: with a 1920 px display and a 150 px bottom height, unlock_position becomes
        // 1770, so releasing the strip anywhere above Y 1770 reports an unlock.
        unlock_position = context.getResources().getDimensionPixelSize(R.dimen.bottom_height);
        unlock_position = Resources.getSystem().getDisplayMetrics().heightPixels - unlock_position;
        FrameLayout.LayoutParams layoutParams_ = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.bottom_height));
        layoutParams_.gravity = Gravity.BOTTOM;
        frameLayout.addView(v_bottomTouch, layoutParams_);
        setBottomTouchViewAndAnimation(v_bottomTouch);
        // Shows the lock layer and starts the repeating swipe hint.
        changeView(LockViewMode.LOCK);
    }

    @Override
    public void setPassCodeValue(boolean isChecked)
    {
        password_enable = isChecked;
        controlCenterView.setPassWordEnable(isChecked);
    }

    @Override
    public void setUnlockAfterClickNotification(boolean isChecked)
    {
        isUnlockAfterClickNotification = isChecked;
    }

    @Override
    public void setNotificationValue(boolean isShow)
    {
        garvoBexView.setShowNotification(isShow);
    }

    @Override
    public void setMusicControlValue(boolean isShow)
    {
        garvoBexView.setMusicControlVisibility(isShow);
    }

    @Override
    public void setVibrationValue(boolean isVibration)
    {
        passWordView.setVibration(isVibration);
    }

    @Override
    public void setUnLockSoundValue(boolean isSound)
    {
        passWordView.setSound(isSound);
    }

    @Override
    public void changeWifiState(Boolean wifiEnabled)
    {
        updateWifi(wifiEnabled);
    }

    @Override
    public void updateWifi(Boolean wifiEnabled)
    {
        // A null argument means the caller does not know the state, so it is read from
        // WifiManager. After that, the Boolean is unboxed by the if.
        if(wifiEnabled == null)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiEnabled = wifiManager.isWifiEnabled();
        }

        // findViewById searches the whole frameLayout tree, so the icon is found in whichever
        // inflated child holds it.
        View iv_wifi = frameLayout.findViewById(R.id.iv_wifi);
        if(wifiEnabled)
        {
            iv_wifi.setVisibility(View.VISIBLE);
        }else
        {
            iv_wifi.setVisibility(View.GONE);
        }
    }

    @Override
    public void set24HourFormat(boolean is24HourFormat)
    {
        garvoBexView.setTime24Format(is24HourFormat);
    }

    @Override
    public void setBatteryPercentage(boolean batteryPercentInPercent)
    {
        // Only shows or hides the percentage text. StatusBarReceiver keeps its value up to date.
        TextView tv_per = frameLayout.findViewById(R.id.tv_battery_per);
        if (batteryPercentInPercent)
            tv_per.setVisibility(View.VISIBLE);
        else
            tv_per.setVisibility(View.GONE);
    }

    @Override
    public void setIOSWallPaper(String wallpaperName, boolean isDefaultWallpaper)
    {
        // Default wallpapers are read from the app assets under "wallpaper/". Any other wallpaper
        // is loaded through SaveImageUtil under the name "wallpaper". The asset stream is closed
        // right after the Drawable is decoded, in a separate try block, so a close error does not
        // stop the background from being set.
        if(isDefaultWallpaper)
        {
            // Default Wallpaper
            InputStream inputStream = null;
            try{
                inputStream = context.getAssets().open("wallpaper/" + wallpaperName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Drawable drawableWallpaper = Drawable.createFromStream(inputStream, null);
            try{
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            frameLayout.setBackground(drawableWallpaper);
        }else{
            // Other Wallpaper
            frameLayout.setBackground(SaveImageUtil.loadDrawable(context,"wallpaper"));
        }
    }

    @Override
    public void setSwipeUnLockText(String swipeUnLockText)
    {
        tv_bottom.setText(swipeUnLockText);
    }

    @Override
    public void setSlideUnLockText(String slideUnLockText)
    {
        //Not implemented for this theme
    }

    @Override
    public void setCurrentPassWord(String password)
    {
        passWordView.setPassWord(password);
    }

    @Override
    public void setSimText(String simText)
    {
        // Overrides the carrier name that init wrote when the view was built.
        TextView tv_simText = frameLayout.findViewById(R.id.sim_text);
        tv_simText.setText(simText);
    }

    /**
     * Adds round flashlight and camera buttons to the bottom corners of the lock view, using the
     * control center item size. Both the left/right margins and the start/end margins are set so
     * that the buttons keep their place in right-to-left layouts.
     */
    private void bindView(RelativeLayout parentView)
    {
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(


                context.getResources().getDimensionPixelSize(R.dimen.ios_control_center_group_1_item_size),
                context.getResources().getDimensionPixelSize(R.dimen.ios_control_center_group_1_item_size));
        param.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.lock_home_button_margin_left_right);
        param.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.lock_home_button_margin_left_right));
        param.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.lock_home_button_margin_bottom);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        iv_flash = new ImageView(context);

        int padding = context.getResources().getDimensionPixelSize(R.dimen.control_center_group_1_image_padding);
        iv_flash.setPadding(padding, padding, padding, padding);
        iv_flash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_off);
        iv_flash.setBackgroundResource(R.drawable.ios_lock_home_button_shape);

        parentView.addView(iv_flash, param);
        // The flashlight button is hidden on devices without a camera flash. Otherwise its icon
        // and background reflect what checkFlashLightAction reports. changeView(LOCK) repeats this
        // check each time the lock screen is shown.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
        {
            iv_flash.setVisibility(View.GONE);
        }else if(lockScreenServiceListener.checkFlashLightAction())
        {
            iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_on);
            iv_flash.setBackgroundResource(R.drawable.ios_lock_home_flashlight_button_shape);
        }else
        {
            iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_off);
            iv_flash.setBackgroundResource(R.drawable.ios_lock_home_button_shape);
        }
        iv_flash.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing grows the button to 1.5x and releasing shrinks it back, each
                        // over 200 ms through scaleView.
                        scaleView(iv_flash, 1f, 1.5f, 1f, 1.5f);
                        break;
                    case  MotionEvent.ACTION_UP:
                        scaleView(iv_flash, 1.5f, 1f, 1.5f, 1f);
                        // The icon is switched before the listener is asked to change the torch,
                        // so the button reflects the new state at once.
                        if(!lockScreenServiceListener.isFlashLightOn())
                        {
                            iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_on);
                            iv_flash.setBackgroundResource(R.drawable.ios_lock_home_flashlight_button_shape);
                            lockScreenServiceListener.flashLightOn();
                        }else
                        {
                            iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_off);
                            iv_flash.setBackgroundResource(R.drawable.ios_lock_home_button_shape);
                            lockScreenServiceListener.flashLightOff();
                        }

                        break;
                }
                // Consuming every event is what makes the view receive the later ACTION_UP for
                // this gesture.
                return true;
            }
        });

        param = new RelativeLayout.LayoutParams(

                context.getResources().getDimensionPixelSize(R.dimen.ios_control_center_group_1_item_size),
                context.getResources().getDimensionPixelSize(R.dimen.ios_control_center_group_1_item_size));
        param.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.lock_home_button_margin_left_right);
        param.setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.lock_home_button_margin_left_right));
        param.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.lock_home_button_margin_bottom);
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param.addRule(RelativeLayout.ALIGN_PARENT_END);
        iv_camera = new ImageView(context);

        iv_camera.setPadding(padding, padding, padding, padding);
        iv_camera.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv_camera.setImageResource(R.drawable.ios11_control_center_camera);
        iv_camera.setBackgroundResource(R.drawable.ios_lock_home_button_shape);

        parentView.addView(iv_camera, param);
        iv_camera.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        scaleView(iv_camera, 1f, 1.5f, 1f, 1.5f);
                        break;
                    case  MotionEvent.ACTION_UP:
                        scaleView(iv_camera, 1.5f, 1f, 1.5f, 1f);
                        // Opens Home with ACTIVITY_CALL set to 2. FLAG_ACTIVITY_NEW_TASK is needed
                        // for startActivity from a context that is not an activity.
                        Intent intent_ = new Intent(context, Home.class);
                        intent_.putExtra("ACTIVITY_CALL", 2);
                        intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        context.startActivity(intent_);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * The passcode hint is refreshed on every call, even when the mode does not change. Only a
     * real change hides all layers and then shows the target, so calling it again with the current
     * mode does nothing else. This is why the drag handlers can call it on every move event.
     */
    @Override
    public void changeView(LockViewMode _lockViewMode)
    {
        passWordView.updatePassWordHint();
        if(lockViewMode != _lockViewMode)
        {
            lockViewMode = _lockViewMode;
            garvoBexView.getView().setVisibility(View.GONE);
            v_bottomTouch.setVisibility(View.GONE);

            passWordView.setViewVisibility(View.GONE);
            passWordView.getView().setVisibility(View.GONE);

            controlCenterView.getView().setVisibility(View.GONE);

            // In lock mode, the flashlight icon is checked again because the torch may have been
            // switched from the control center. The alpha and status bar are reset only when no
            // drag is in progress. initAnimationRepeat then builds a fresh hint loop and replaces
            // the animator fields.
            if(lockViewMode == LockViewMode.LOCK)
            {
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                {
                    iv_flash.setVisibility(View.GONE);
                }else if(lockScreenServiceListener.checkFlashLightAction())
                {
                    iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_on);
                    iv_flash.setBackgroundResource(R.drawable.ios_lock_home_flashlight_button_shape);
                }else
                {
                    iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_off);
                    iv_flash.setBackgroundResource(R.drawable.ios_lock_home_button_shape);
                }
                if(!isIgnorAlpha)
                {
                    garvoBexView.getView().setAlpha(1);

                    v_status_bar.setY(0);
                    View view_left = v_status_bar.findViewById(R.id.view_left);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
                    layoutParams.width = 0;
                    view_left.setLayoutParams(layoutParams);

                    View view_right = v_status_bar.findViewById(R.id.view_right);
                    layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
                    layoutParams.width = 0;
                    view_right.setLayoutParams(layoutParams);
                }
                initAnimationRepeat();
                garvoBexView.getView().setVisibility(View.VISIBLE);
                v_bottomTouch.setVisibility(View.VISIBLE);

            }else if(lockViewMode.equals(LockViewMode.PASSWORD))
            {
                // Resets the status bar to the top only if a drag has left it somewhere else.
                if(v_status_bar.getY() != 0)
                {
                    v_status_bar.setY(0);
                    View view_left = v_status_bar.findViewById(R.id.view_left);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
                    layoutParams.width = 0;
                    view_left.setLayoutParams(layoutParams);

                    View view_right = v_status_bar.findViewById(R.id.view_right);
                    layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
                    layoutParams.width = 0;
                    view_right.setLayoutParams(layoutParams);
                }
                passWordView.getView().setVisibility(View.VISIBLE);
                passWordView.getView().removeCallbacks(password_runnable);
                passWordView.getView().post(password_runnable);
            }else if(lockViewMode.equals(LockViewMode.LOCK_CONTROL_CENTER))
            {

                // Control center mode re-initialises the view and queues its scale animation. The
                // lock, passcode and bottom layers were already hidden above.
                controlCenterView.init();
                controlCenterView.getView().removeCallbacks(control_center_runnable);
                controlCenterView.getView().post(control_center_runnable);
            }
        }
    }


    /**
     * Set by openSettingActivity and cleared by enterPassWord, whether the unlock succeeds or
     * fails.
     */
    private boolean req_openSetting = false;
    /**
     * The settings screen always goes through the passcode view, and Home is opened with
     * ACTIVITY_CALL set to 8 only after enterPassWord(true).
     */
    public void openSettingActivity()
    {
        req_openSetting = true;
        changeView(LockViewMode.PASSWORD);
    }

    /**
     * Acts only in lock mode. It moves the status bar back to Y 0 and collapses the two side views
     * to zero width. After the status bar has settled in control center mode, this leaves it where
     * it is.
     */
    private void checkStatusBarPos()
    {

        if(lockViewMode.equals(LockViewMode.LOCK))
        {
            v_status_bar.setY(0);
            View view_left = v_status_bar.findViewById(R.id.view_left);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
            layoutParams.width = 0;
            view_left.setLayoutParams(layoutParams);

            View view_right = v_status_bar.findViewById(R.id.view_right);
            layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
            layoutParams.width = 0;
            view_right.setLayoutParams(layoutParams);
        }
    }

    /**
     * Acts if the tap came from the action view or if the setting allows unlocking on a
     * notification tap. With a passcode, the ID is kept until the passcode view reports back
     * through enterPassWord. Without one, the screen is unlocked and enterPassWord(true) is called
     * directly to open the notification.
     */
    public void openNotification(final String openNotificationID, boolean isShowNotificationFromActionView)
    {
        if(isShowNotificationFromActionView || isUnlockAfterClickNotification)
        {
            this.isShowNotificationFromActionView = isShowNotificationFromActionView;
            this.openNotificationID = openNotificationID;
            if(password_enable)
                changeView(LockViewMode.PASSWORD);
            else
            {
                lockScreenServiceListener.unLockScreen();
                enterPassWord(true);
            }
        }

    }

    @Override
    public void enterPassWord(boolean openSuccess)
    {
        // A failed or cancelled unlock drops both pending actions, so a later unlock does not
        // carry them out.
        if(!openSuccess)
        {
            openNotificationID = "";
            req_openSetting = false;
            return;
        }
        if(req_openSetting)
        {
            req_openSetting = false;
            Intent in = new Intent(context, Home.class);
            in.putExtra("ACTIVITY_CALL", 8);
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(in);
            lockScreenServiceListener.unLockScreen();
        }
        // The notification is opened by starting IosNotificationService with the stored ID. The ID
        // is then cleared so that a later successful unlock does not open it again.
        if(!"".equals(openNotificationID))
        {
            Intent intent= new Intent(context, IosNotificationService.class);
            intent.putExtra(IosNotificationService.open_notification,openNotificationID);
            context.startService(intent);
            openNotificationID = "";
        }
    }

     /**
      * Builds the bottom hint loop. The set plays upBottomView, moving v_bottom from 0 to -70 over
      * 1500 ms, together with upBottomText, which waits 500 ms and then moves the text from -10 to
      * -55 over 800 ms. downBottomView then brings v_bottom back to 0 over 500 ms. When the set
      * ends, repeat_anim starts, and when that ends, the set starts again, giving a 2000 ms
      * movement plus a 7000 ms pause. Each call creates new animators.
      */
     private  void initAnimationRepeat()
    {

        hideBottomText = ObjectAnimator.ofFloat(tv_bottom, "alpha", 1, 0);
        hideBottomText.setDuration(1000);
        hideBottomText.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Alpha goes back to 1 after the text is hidden, so the next upBottomView start
                // shows it fully opaque.
                tv_bottom.setVisibility(View.GONE);
                tv_bottom.setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                tv_bottom.setVisibility(View.GONE);
                tv_bottom.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        upBottomText = ObjectAnimator.ofFloat(tv_bottom, "translationY", -10, -55);
        upBottomText.setStartDelay(500);
        upBottomText.setDuration(800);

        downBottomView = ObjectAnimator.ofFloat(v_bottom, "translationY", -70, 0);
        downBottomView.setDuration(500);
        // An alpha animation from 1 to 1 changes nothing on screen. It only serves as a 7000 ms
        // pause whose end restarts animatorSet.
        repeat_anim  = ObjectAnimator.ofFloat(v_bottom, "alpha", 1, 1);
        repeat_anim.setDuration(7000);
        repeat_anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
                tv_bottom.setVisibility(View.GONE);
                tv_bottom.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        upBottomView = ObjectAnimator.ofFloat(v_bottom, "translationY", 0, -70);
        upBottomView.setDuration(1500);
        upBottomView.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator) {
                tv_bottom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // The Handler binds to the thread that runs the animation callback, and it starts
                // the 1000 ms text fade one second after the strip has finished rising.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        hideBottomText.start();
                    }
                }, 1000);
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                tv_bottom.setVisibility(View.GONE);
                tv_bottom.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animatorSet = new AnimatorSet();
        animatorSet.play(upBottomView).with(upBottomText);
        animatorSet.play(downBottomView).after(upBottomView);
        // The listener is attached right after start, before the first frame runs, so it still
        // sees this first run end and starts the pause.
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                repeat_anim.start();
            }

            @Override
            public void onAnimationCancel(Animator animator)
            {
                tv_bottom.setVisibility(View.GONE);
                tv_bottom.setAlpha(1);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * The bottom strip has two drag modes. With a passcode, dragging up fades the lock view and
     * the strip until the drag reaches changeview_position, and then it switches to the passcode
     * view. Without a passcode, each move is passed to the service as a window offset, and the
     * release position decides whether the unlock happens.
     */
    private void setBottomTouchViewAndAnimation(final View view)
    {
        view.setOnTouchListener(new View.OnTouchListener()
        {
            float mFirstTouchY;
            float mCurrentTouchY;
            float mLastTouchY;
            // Read once when the listener is created and read again on every ACTION_DOWN, so each
            // drag starts from where the strip actually is.
            float mBottomViewY = view.getY();

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        isIgnorAlpha = true;

                        // Every hint animator is cancelled when the finger goes down. Their cancel
                        // callbacks hide the hint text and reset its alpha.
                        if(downBottomView.isRunning())
                            downBottomView.cancel();

                        if(upBottomView.isRunning())
                            upBottomView.cancel();

                        if(upBottomText.isRunning())
                            upBottomText.cancel();

                        if(hideBottomText.isRunning())
                            hideBottomText.cancel();

                        if(repeat_anim.isRunning())
                            repeat_anim.cancel();

                        if(animatorSet.isRunning())
                            animatorSet.cancel();

                        mBottomViewY = view.getY();

                        mCurrentTouchY = event.getRawY();
                        mLastTouchY = mCurrentTouchY;
                        mFirstTouchY = mCurrentTouchY;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        mCurrentTouchY = event.getRawY();
                        if(password_enable)
                        {
                            // Example: with the first touch at Y 1800 and the current touch at
                            // 1740, diff is 60, so the strip moves up 60 px and the lock view and
                            // strip fade to 1 - 60/120 = 0.5. A diff of 120 or more switches to
                            // the passcode view and puts both back in place.
                            float diff = mFirstTouchY - mCurrentTouchY;
                            if(diff > 0)
                            {
                                if ( diff < changeview_position)
                                {
                                    float finalY = mBottomViewY  - diff;
                                    float finalAlpha = 1 - (diff/changeview_position);
                                    garvoBexView.getView().setAlpha(finalAlpha);
                                    view.setY(finalY);
                                    view.setAlpha(finalAlpha);
                                }else
                                {
                                    changeView(LockViewMode.PASSWORD);
                                    garvoBexView.getView().setAlpha(1);
                                    view.setY(mBottomViewY);
                                    view.setAlpha(1);
                                }
                            }
                        }else
                        {

                            // Passes the change since the last event, not since the first touch,
                            // and the value is negative when the finger moves up.
                            lockScreenServiceListener.moveWindow(mCurrentTouchY - mLastTouchY);
                        }
                        mLastTouchY = mCurrentTouchY;
                        break;
                    // Runs for ACTION_UP and also for ACTION_CANCEL and any other action.
                    default:

                        // Release: isIgnorAlpha is cleared and the strip snaps back or the drag
                        // is reported as ended.
                        isIgnorAlpha = false;
                        mCurrentTouchY = event.getRawY();
                        if(password_enable)
                        {
                            // Snaps the strip back only if the drag ended while still in lock
                            // mode. If the drag already switched to PASSWORD, the strip was reset
                            // at the switch.
                            if(lockViewMode.equals(LockViewMode.LOCK))
                            {
                                float diff = mFirstTouchY - mCurrentTouchY;
                                if(diff > 0)
                                {
                                    view.setY(mBottomViewY  - diff);
                                    // With only an end value given, translationY animates from its
                                    // current value to 0 and alpha to 1 over 400 ms, while the
                                    // lock view fades back in over the same time.
                                    ObjectAnimator bottomViewAnim = ObjectAnimator.ofPropertyValuesHolder(view,
                                            PropertyValuesHolder.ofFloat("translationY", 0),
                                            PropertyValuesHolder.ofFloat("alpha", 1));
                                    bottomViewAnim.setDuration(400);
                                    bottomViewAnim.start();

                                    ObjectAnimator alphalockAnim = ObjectAnimator.ofFloat(garvoBexView.getView(), "alpha", 1);
                                    alphalockAnim.setDuration(400);
                                    alphalockAnim.start();
                                }
                            }

                        }else
                        {
                            // Example: with unlock_position at 1770, a release at Y 1500 reports
                            // endMoveEvent(true) and a release at 1800 reports
                            // endMoveEvent(false).
                            if(mCurrentTouchY < unlock_position)
                            {
                                lockScreenServiceListener.endMoveEvent(true);
                            }else
                            {
                                lockScreenServiceListener.endMoveEvent(false);
                            }
                        }
                        checkStatusBarPos();
                        break;
                }
                return true;
            }
        });
    }


    /**
     * The status bar follows the finger down the screen. Above changeview_position it stays in
     * lock mode, widens the side views to the finger Y and fades the lock view. Below that, it
     * switches to control center mode. On release it either slides to statusbar_top_margin or runs
     * a short timer that brings it back to the top.
     */
    private void setOnStatusBarTouchAndAnimation(final  View view)
    {
        view.setOnTouchListener(new View.OnTouchListener()
        {
            private float last_touchY;

            @Override
            public boolean onTouch(final View v, MotionEvent event)
            {
                int action = event.getAction();
                switch (action)
                {
                    case MotionEvent.ACTION_DOWN:
                        isIgnorAlpha = true;
                        float y = event.getRawY();
                        last_touchY = y;
                        // The side views widen only for a touch in the top 100 px. Their width in
                        // pixels equals the finger Y.
                        if(y<100)
                        {
                            View view_left = v.findViewById(R.id.view_left);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
                            layoutParams.width = (int)y;
                            view_left.setLayoutParams(layoutParams);

                            View view_right = v.findViewById(R.id.view_right);
                            layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
                            layoutParams.width = (int)y;
                            view_right.setLayoutParams(layoutParams);
                        }
                        v.setY(y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float y_ = event.getRawY();
                        // Example: a finger at Y 60 makes each side view 60 px wide and sets the
                        // lock view alpha to 1 - 60/120 = 0.5. Moving back above 120 from control
                        // center returns to lock mode.
                        if( y_<changeview_position)
                        {
                            View view_left = v.findViewById(R.id.view_left);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
                            layoutParams.width = (int)y_;
                            view_left.setLayoutParams(layoutParams);

                            View view_right = v.findViewById(R.id.view_right);
                            layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
                            layoutParams.width = (int)y_;

                            float finalAlpha = 1- y_/changeview_position;
                            garvoBexView.getView().setAlpha(finalAlpha);
                            view_right.setLayoutParams(layoutParams);
                            if(lockViewMode != LockViewMode.LOCK)
                                changeView(LockViewMode.LOCK);
                        }else
                        {
                            if(lockViewMode != LockViewMode.LOCK_CONTROL_CENTER)
                                changeView(LockViewMode.LOCK_CONTROL_CENTER);
                        }
                        v.setY(y_);


                        last_touchY = y_;
                        break;
                    default:
                        isIgnorAlpha = false;
                        final float y_up = event.getRawY();
                        // Released at or below the threshold, the bar slides to
                        // statusbar_top_margin over 400 ms, and checkStatusBarPos then only acts
                        // if the mode has since gone back to LOCK.
                        if(y_up >= changeview_position)
                        {
                            ObjectAnimator statusBarAnim = ObjectAnimator.ofFloat(v, "translationY", statusbar_top_margin);
                            statusBarAnim.setDuration(400);
                            statusBarAnim.addListener(new Animator.AnimatorListener()
                            {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    checkStatusBarPos();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                    checkStatusBarPos();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });
                            statusBarAnim.start();
                        }else
                        {
                            // A 200 ms timer with 4 ms ticks shrinks the bar back toward the top.
                            // Its position is y_up times the fraction of time left. Example:
                            // released at Y 80 with 100 ms left gives 40, side widths of 40 and
                            // alpha 1 - 40/120 ≈ 0.67. onFinish sets the exact end state, because
                            // the last tick may come before zero.
                            new CountDownTimer(200, 4)
                            {
                                public void onTick(long millisUntilFinished)
                                {
                                    float diff = (y_up)*millisUntilFinished/200f;
                                    View view_left = v.findViewById(R.id.view_left);
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
                                    layoutParams.width = (int)diff;
                                    view_left.setLayoutParams(layoutParams);

                                    View view_right = v.findViewById(R.id.view_right);
                                    layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
                                    layoutParams.width = (int)diff;
                                    view_right.setLayoutParams(layoutParams);
                                    v.setY(diff);

                                    float finalAlpha_ = 1- diff/changeview_position;
                                    garvoBexView.getView().setAlpha(finalAlpha_);
                                }
                                public void onFinish()
                                {
                                    View view_left = v.findViewById(R.id.view_left);
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view_left.getLayoutParams();
                                    layoutParams.width = 0;
                                    view_left.setLayoutParams(layoutParams);

                                    View view_right = v.findViewById(R.id.view_right);
                                    layoutParams = (RelativeLayout.LayoutParams) view_right.getLayoutParams();
                                    layoutParams.width = 0;
                                    view_right.setLayoutParams(layoutParams);
                                    v.setY(0);
                                    garvoBexView.getView().setAlpha(1);

                                }
                            }.start();
                        }


                        break;
                }
                return true;
            }
        });
    }

    /**
     * The root view that the lock screen service adds to its window.
     */
    public View getView() {
        return frameLayout;
    }

    /**
     * Shows the lock layer and hides the others without changing lockViewMode, so a later
     * changeView call compares against the previous mode.
     */
    public void initView() {
        garvoBexView.getView().setVisibility(View.VISIBLE);
        v_bottomTouch.setVisibility(View.VISIBLE);

        passWordView.setViewVisibility(View.GONE);
        passWordView.getView().setVisibility(View.GONE);

        controlCenterView.getView().setVisibility(View.GONE);
    }

    /**
     * Sets the default asset wallpaper. It is called from the constructor before any child is
     * added, and setIOSWallPaper can replace it later.
     */
    public void setWallPaper()
    {
        InputStream inputStream = null;
        try{
            inputStream = context.getAssets().open("wallpaper/wallpaper_1.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable drawableWallpaper = Drawable.createFromStream(inputStream, null);
        try{
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        frameLayout.setBackground(drawableWallpaper);

    }

    /**
     * Registers StatusBarReceiver for power, battery level and connectivity changes.
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as soon
     * as it is registered. The carrier name is written only when it is non-null and non-empty, so
     * otherwise the layout text stays.
     */
    private void init(View view)
    {
        statusBarReceiver = new StatusBarReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);

        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(statusBarReceiver, intentFilter);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        if (carrierName != null) {
            if (!carrierName.equals("")) {
                TextView tv_simText = view.findViewById(R.id.sim_text);
                tv_simText.setText(carrierName);
        }
        Log.e(TAG, "init: " + carrierName);
    }
}

    /**
     * Unregisters the status bar receiver and releases the lock view and the control center. The
     * service calls this when it discards this view; it is never shown again.
     */
    @Override
    public void release()
    {
        context.unregisterReceiver(statusBarReceiver);
        garvoBexView.release();
        controlCenterView.release();
    }

    /**
     * Animates both scale axes between the given values over 200 ms and starts from the start
     * values rather than the current scale.
     */
    private void scaleView(final View v, float startScaleX, float endScaleX, float startScaleY, float endScaleY)
    {

        ObjectAnimator bottomViewAnim = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", startScaleX, endScaleX),
                PropertyValuesHolder.ofFloat("scaleY", startScaleY, endScaleY));
        bottomViewAnim.setDuration(200);
        bottomViewAnim.start();
    }

    /**
     * Keeps the status bar battery display current, using 15 percent as the boundary between the
     * normal and the low progress drawable. Battery low, okay and connectivity broadcasts are only
     * logged.
     */
    public class StatusBarReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
            {
                frameLayout.findViewById(R.id.iv_charging).setVisibility(View.VISIBLE);
                ProgressBar pb_battery = frameLayout.findViewById(R.id.pb_battery);
                // Plugging in shows the charging icon and picks the charging drawable when the
                // level is above 15, and the low drawable otherwise.
                if(pb_battery.getProgress() > 15)
                    pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_progress));
                else
                    pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.low_battery_progress));

            }
            else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
            {
                frameLayout.findViewById(R.id.iv_charging).setVisibility(View.GONE);
                ProgressBar pb_battery = frameLayout.findViewById(R.id.pb_battery);
                // Unplugging hides the charging icon and uses the non-charging normal drawable
                // when the level is above 15.
                if(pb_battery.getProgress() > 15)
                    pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_seekbar_progress));
                else
                    pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.low_battery_progress));
            }
            else if(Intent.ACTION_BATTERY_LOW.equals(intent.getAction()))
            {
                Log.e(TAG, "onReceive: battery_low");
            }
            else if(Intent.ACTION_BATTERY_OKAY.equals(intent.getAction()))
            {
                Log.e(TAG, "onReceive: battery_ok");
            }else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                Log.e(TAG, "onReceive: ");
            }else if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is scaled to a percentage using float division. Example: level 45 with
                // scale 50 gives 90, shown as "90%".
                int per = (int) (level * 100 / (float) scale);
                TextView tv_per = frameLayout.findViewById(R.id.tv_battery_per);
                tv_per.setText(per+"%");
                ProgressBar pb_battery = frameLayout.findViewById(R.id.pb_battery);
                // The old progress is read before the update so that the drawable changes only
                // when the level crosses 15. Example: going from 16 to 15 switches to the low
                // drawable, going from 15 to 16 switches to the normal one, and 40 to 39 changes
                // nothing. The normal drawable depends on whether the charging icon is visible.
                int cur_progress = pb_battery.getProgress();
                pb_battery.setProgress(per);
                if(cur_progress <= 15 && per > 15)
                {
                    if(frameLayout.findViewById(R.id.iv_charging).getVisibility() == View.VISIBLE)
                        pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_progress));
                    else
                        pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.normal_battery_seekbar_progress));
                }else if(cur_progress> 15 && per <= 15)
                    pb_battery.setProgressDrawable(context.getResources().getDrawable(R.drawable.low_battery_progress));
            }
        }
    }
}
