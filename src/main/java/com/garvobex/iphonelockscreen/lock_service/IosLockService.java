/*
 * Owns the full-screen lock overlay. It adds a theme view to the WindowManager, either
 * IosThemeXOSView or IosTheme8OSView as chosen by a preference. It also acts as the
 * LockScreenServiceListener the view calls to drag, unlock and use the flashlight. Each start
 * command runs setSettingChange when needed, which rebuilds the theme or pushes only changed
 * preferences into it. The view's visibility is then set from the call state and the time since
 * the last unlock. Unlocking only hides the view; the overlay stays attached until the theme
 * changes or the service is destroyed.
 */
package com.garvobex.iphonelockscreen.lock_service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.garvobex.iphonelockscreen.listener.IosThemeInterface;
import com.garvobex.iphonelockscreen.listener.LockScreenServiceListener;
import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.garvobex.iphonelockscreen.provider.FlashProvider;
import com.garvobex.iphonelockscreen.utils.LockConstant;
import com.garvobex.iphonelockscreen.view.IosTheme8OSView;
import com.garvobex.iphonelockscreen.view.IosThemeXOSView;
import com.zenneto.garvobex.R;

import java.util.Objects;

public class IosLockService extends Service implements LockScreenServiceListener {
    String TAG = "IosLockService";

    /**
     * Static so that hideSystemUI can reach it. It stays null until the first settings pass builds
     * a theme, and is null again once the service is destroyed.
     */
    public static View lock_view;
    private WindowManager windowManager;

    /**
     * These fields cache the values last pushed to the theme. setSettingChange compares
     * preferences against them so only changes are sent.
     */
    boolean isShowBatteryPercentage = true;
    boolean isPasswordEnable = false;
    boolean isAfterClickUnlockNotification = true;
    boolean isShowNotification = false;
    boolean isMusicControlEnable = true;
    boolean isVibrationEnable = false;
    boolean isSoundUnlockEnable = false;
    boolean is24HourFormat = true;
    boolean isUseAppleWallPaper = true;
    /**
     * True while the phone is ringing or off-hook, as set by PhoneStateReceiver. While it is true,
     * onStartCommand keeps the view hidden.
     */
    boolean is_calling = false;

    private String sim_name = "";
    private String current_pswrd = "";
    /**
     * Time of the last unlockPhone call, in milliseconds. onStartCommand uses it to keep the view
     * hidden for non-init starts that come within 400 ms of an unlock.
     */
    private long last_unlock_time = 0;

    /**
     * Hides the status and navigation bars in sticky immersive mode with a stable layout. The
     * flags are applied to each new view and applied again on every system UI visibility change.
     */
    public static final int ui_options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LOW_PROFILE;

    private BroadcastReceiver broadcastReceiver;
    private FlashProvider flashProvider;
    /**
     * Built once in onCreate and used for every addView.
     */
    protected WindowManager.LayoutParams windowAttributes;

    private IosThemeXOSView iosThemeXOSView;
    private IosTheme8OSView iosTheme8OSView;
    /**
     * The active theme seen through its common interface. It always points at whichever of the two
     * views was built last.
     */
    private IosThemeInterface theme;
    private SharedPreferences preferences;

    /**
     * The visibility the view should have when no call is active: VISIBLE normally, INVISIBLE
     * after an unlock. At call end, PhoneStateReceiver restores the view only when this is
     * VISIBLE.
     */
    public int visible_lock_status = View.VISIBLE;
    String wallpaperpath = "";
    String swipeUnLockText = "";
    String slideUnLockText = "";
    /**
     * Null until the first setSettingChange. While it is null, a theme build is forced, and
     * onStartCommand runs setSettingChange even when init_ly is false.
     */
    Boolean isCurrentUseThemeX = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Applies the service style so views inflated with this context pick it up.
        setTheme(R.style.ServiceLockTheme);

        preferences = getSharedPreferences(LockConstant.mypref, Context.MODE_PRIVATE);

        // Phone-state broadcasts drive is_calling and hide or restore the overlay around calls.
        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.setPriority(999);
        broadcastReceiver = new PhoneStateReceiver();
        registerReceiver(broadcastReceiver, intentFilter);
        flashProvider = new FlashProvider(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The layout params are built before any view exists; setSettingChange adds each new view
        // with them.
        windowAttributes = createLayoutParams();
    }

    class PhoneStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws if the broadcast carries no extras, while a missing state
            // string is simply ignored.
            String state = Objects.requireNonNull(intent.getExtras()).getString(TelephonyManager.EXTRA_STATE);
            if (state == null) return;
            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                is_calling = false;
                // At call end the view returns only if it was showing before the call. After an
                // unlock it stays hidden.
                if (lock_view != null && visible_lock_status == View.VISIBLE) {
                    lock_view.setVisibility(View.VISIBLE);
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                is_calling = true;
                if (lock_view != null) {
                    lock_view.setVisibility(View.INVISIBLE);
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                is_calling = true;
                if (lock_view != null) {
                    lock_view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent, and in that case nothing is
        // changed.
        if (intent == null) {
            return Service.START_STICKY;
        }
        // A need_unlock start only unlocks. It skips the settings pass and the visibility logic.
        if (intent.getBooleanExtra("need_unlock", false)) {
            unlockPhone();
            return Service.START_STICKY;
        }
        // init_ly defaults to true, so an intent without the extra counts as a fresh lock.
        boolean is_init = intent.getBooleanExtra("init_ly", true);
        if (is_init || isCurrentUseThemeX == null) {
            setSettingChange();
        }
        // Example: a start with init_ly false that arrives 250 ms after unlockPhone sets
        // INVISIBLE, so the view stays hidden. At 500 ms, or with init_ly true, the view is set to
        // VISIBLE.
        if ((System.currentTimeMillis() - last_unlock_time) > 400 || is_init) {
            visible_lock_status = View.VISIBLE;
        } else {
            visible_lock_status = View.INVISIBLE;
        }
        // During a call the view stays hidden whatever visible_lock_status says, and
        // PhoneStateReceiver consults that status when the call ends.
        if (is_calling) {
            lock_view.setVisibility(View.INVISIBLE);
        } else {
            // Reopened on each show, since unlockPhone releases the flash provider. A view kept
            // hidden after an unlock leaves it released.
            if (visible_lock_status == View.VISIBLE) {
                flashProvider.openCamera();
            }
            lock_view.setVisibility(visible_lock_status);
        }

        // IosTheme8OSView is reset on every start; the X view gets no such step here.
        if (iosTheme8OSView != null) {
            iosTheme8OSView.resetView();
        }

        if (is_init) {
            showStatusBar();
        }
        // The immersive flags are applied again on each start so the system bars stay hidden.
        hideSystemUI();
        return Service.START_STICKY;
    }

    /**
     * Reads every lock preference and syncs it to the theme. When the theme choice is new or has
     * changed, all values are cached and a new view is built, configured and added. Otherwise each
     * value is compared with its cache and only the differences reach the theme. Both paths end
     * with changeWifiState(null).
     */
    public void setSettingChange() {
        boolean newPasswordEnable = preferences.getBoolean(LockConstant.sb_simple_password, false);
        boolean newAfterClickUnlockNotification = preferences.getBoolean(LockConstant.sb_unlock_password, false);
        // The preference stores "hide content", so showing notifications is its negation.
        boolean newShowNotification = !preferences.getBoolean(LockConstant.sb_hide_content, false);
        boolean newMusicControlEnable = preferences.getBoolean(LockConstant.sb_music_control, true);
        boolean newVibrationEnable = preferences.getBoolean(LockConstant.sb_vibration, false);
        boolean newSoundUnlockEnable = preferences.getBoolean(LockConstant.sb_unlock_sound, false);
        boolean new24HourFormat = preferences.getBoolean(LockConstant.sb_24h_time, true);
        boolean newShowBatteryPercentage = preferences.getBoolean(LockConstant.sb_battery_percentage, true);
        boolean newIsUseAppleWallPaper = preferences.getBoolean(LockConstant.is_apple_wallpaper, true);
        // is_change_gallery_img is a one-shot flag. It is cleared at once, but the value read here
        // still forces a wallpaper reload below even when the path is unchanged.
        boolean isChangeGalleryImg = preferences.getBoolean(LockConstant.is_change_gallery_img, false);

        if (isChangeGalleryImg) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(LockConstant.is_change_gallery_img, false);
            editor.apply();
        }

        String newWallPaperPath = preferences.getString(LockConstant.wallpaper_name, "wallpaper_1.jpg");
        String newPassWord = preferences.getString(LockConstant.password, "");
        String newSwipeUnLockText = preferences.getString(LockConstant.swipe_unlock_text, getString(R.string.swipe_to_unlock));
        String newSlideUnLockText = preferences.getString(LockConstant.slide_unlock_text, getString(R.string.slide_to_unlock));
        String newSimText = preferences.getString(LockConstant.sim_name, getString(R.string.carrier));

        boolean isChangeLockScreenTheme = false;
        // On the first call no theme exists yet, so the choice counts as a change.
        if (isCurrentUseThemeX == null) {
            isChangeLockScreenTheme = true;
            isCurrentUseThemeX = preferences.getBoolean(LockConstant.sb_themeX, true);
        } else {
            boolean isNewUseThemeX = preferences.getBoolean(LockConstant.sb_themeX, true);
            if (isNewUseThemeX != isCurrentUseThemeX) {
                isChangeLockScreenTheme = true;
            }
            isCurrentUseThemeX = isNewUseThemeX;
        }

        if (isChangeLockScreenTheme) {
            isPasswordEnable = newPasswordEnable;
            isAfterClickUnlockNotification = newAfterClickUnlockNotification;
            isShowNotification = newShowNotification;
            isMusicControlEnable = newMusicControlEnable;
            isVibrationEnable = newVibrationEnable;
            isSoundUnlockEnable = newSoundUnlockEnable;
            is24HourFormat = new24HourFormat;
            isShowBatteryPercentage = newShowBatteryPercentage;
            isUseAppleWallPaper = newIsUseAppleWallPaper;

            wallpaperpath = newWallPaperPath;
            current_pswrd = newPassWord;
            swipeUnLockText = newSwipeUnLockText;
            slideUnLockText = newSlideUnLockText;
            sim_name = newSimText;

            // The old view is removed first so the window never holds two lock views. It is never
            // shown again, so its receivers and observers are released.
            if (lock_view != null) {
                windowManager.removeView(lock_view);
            }
            if (theme != null) theme.release();

            // Only one theme view is kept: the other field is cleared so the unused view is no
            // longer referenced.
            if (isCurrentUseThemeX) {
                iosThemeXOSView = new IosThemeXOSView(this, this);
                theme = iosThemeXOSView;
                lock_view = iosThemeXOSView.getView();
                if (iosTheme8OSView != null) {
                    iosTheme8OSView = null;
                }
            } else {
                if (iosThemeXOSView != null) {
                    iosThemeXOSView = null;
                }
                iosTheme8OSView = new IosTheme8OSView(this, this);
                theme = iosTheme8OSView;
                lock_view = iosTheme8OSView.getView();
            }

            // A new view starts without any settings, so it receives every cached value, not just
            // the changed ones.
            theme.setPassCodeValue(isPasswordEnable);
            theme.setUnlockAfterClickNotification(isAfterClickUnlockNotification);
            theme.setNotificationValue(isShowNotification);
            theme.setMusicControlValue(isMusicControlEnable);
            theme.setVibrationValue(isVibrationEnable);
            theme.setUnLockSoundValue(isSoundUnlockEnable);
            theme.set24HourFormat(is24HourFormat);
            theme.setBatteryPercentage(isShowBatteryPercentage);
            theme.setIOSWallPaper(wallpaperpath, isUseAppleWallPaper);
            theme.setCurrentPassWord(current_pswrd);
            theme.setSwipeUnLockText(swipeUnLockText);
            theme.setSlideUnLockText(slideUnLockText);
            theme.setSimText(sim_name);
            windowManager.addView(lock_view, windowAttributes);

            // The listener applies the immersive flags again whenever the system changes them, for
            // example when the bars are swiped into view.
            lock_view.setSystemUiVisibility(ui_options);
            lock_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    hideSystemUI();
                }
            });
        } else {
            if (isPasswordEnable != newPasswordEnable) {
                isPasswordEnable = newPasswordEnable;
                theme.setPassCodeValue(isPasswordEnable);
            }

            if (isAfterClickUnlockNotification != newAfterClickUnlockNotification) {
                isAfterClickUnlockNotification = newAfterClickUnlockNotification;
                theme.setUnlockAfterClickNotification(isAfterClickUnlockNotification);
            }

            if (isShowNotification != newShowNotification) {
                isShowNotification = newShowNotification;
                theme.setNotificationValue(isShowNotification);
            }

            if (isMusicControlEnable != newMusicControlEnable) {
                isMusicControlEnable = newMusicControlEnable;
                theme.setMusicControlValue(isMusicControlEnable);
            }

            if (isVibrationEnable != newVibrationEnable) {
                isVibrationEnable = newVibrationEnable;
                theme.setVibrationValue(isVibrationEnable);
            }

            if (isSoundUnlockEnable != newSoundUnlockEnable) {
                isSoundUnlockEnable = newSoundUnlockEnable;
                theme.setUnLockSoundValue(isSoundUnlockEnable);
            }

            if (is24HourFormat != new24HourFormat) {
                is24HourFormat = new24HourFormat;
                theme.set24HourFormat(is24HourFormat);
            }

            if (isShowBatteryPercentage != newShowBatteryPercentage) {
                isShowBatteryPercentage = newShowBatteryPercentage;
                theme.setBatteryPercentage(isShowBatteryPercentage);
            }

            // The wallpaper reloads on a change of source, a change of path, or the one-shot
            // gallery flag. The gallery flag lets a reload happen even when the path is the same.
            if (isUseAppleWallPaper != newIsUseAppleWallPaper || !wallpaperpath.equals(newWallPaperPath) || isChangeGalleryImg) {
                isUseAppleWallPaper = newIsUseAppleWallPaper;
                wallpaperpath = newWallPaperPath;
                theme.setIOSWallPaper(wallpaperpath, isUseAppleWallPaper);
            }

            if (!current_pswrd.equals(newPassWord)) {
                current_pswrd = newPassWord;
                theme.setCurrentPassWord(current_pswrd);
            }

            if (!swipeUnLockText.equals(newSwipeUnLockText)) {
                swipeUnLockText = newSwipeUnLockText;
                theme.setSwipeUnLockText(swipeUnLockText);
            }

            if (!slideUnLockText.equals(newSlideUnLockText)) {
                slideUnLockText = newSlideUnLockText;
                theme.setSlideUnLockText(slideUnLockText);
            }

            if (!sim_name.equals(newSimText)) {
                sim_name = newSimText;
                theme.setSimText(sim_name);
            }
        }
        // Runs on both paths, after the theme is built or updated, and passes a null state.
        theme.changeWifiState(null);
    }

    public void showStatusBar() {
    }

    /**
     * Static so the visibility listener and onStartCommand can share it. It needs lock_view to
     * have been set by an earlier setSettingChange.
     */
    public static void hideSystemUI() {
        lock_view.setSystemUiVisibility(ui_options);
    }

    /**
     * From Android O, apps must use TYPE_APPLICATION_OVERLAY for overlays; older versions use
     * TYPE_SYSTEM_ERROR. TRANSLUCENT lets the theme draw partly transparent areas.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams localLayoutParams;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
        } else {
            localLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
        }
        // The overlay fills the screen.
        localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        localLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The overlay stays in portrait while it is shown.
        localLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        return localLayoutParams;
    }

    @Override
    public void onDestroy() {
        // unlockPhone runs first: it releases the flash provider and hides the view. The receiver,
        // the overlay and the theme are removed after that.
        super.onDestroy();
        unlockPhone();
        unregisterReceiver(broadcastReceiver);
        // The overlay and the theme's receivers and observers go with the service.
        if (lock_view != null) {
            windowManager.removeView(lock_view);
            lock_view = null;
        }
        if (theme != null) theme.release();
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    private void hideStatusBar() {
    }

    @Override
    public void unLockScreen() {
        unlockPhone();
    }

    /**
     * Moves the overlay by y relative to its current offset, clamped at 0 so it can only go up.
     * Example: at -100, a move of +150 gives 50, which is clamped to 0; a move of -30 gives -130.
     */
    @Override
    public void moveWindow(float y) {
        final int lock_y = (int) (lock_view.getY() + y);
        if (lock_view.getY() == 0f) {
            hideStatusBar();
        }

        final int last_y = lock_y > 0 ? 0 : lock_y;
        lock_view.setY(last_y);
    }

    /**
     * Finishes a drag with a CountDownTimer animation that ticks about every millisecond. On
     * unlock the view slides up off the screen and is then unlocked. Otherwise it eases back to an
     * offset of 0.
     */
    @Override
    public void endMoveEvent(boolean needUnlock) {
        if (needUnlock) {
            // The start is at least three quarters of the height up. Example: with a height of
            // 2000 and a drag to -600, max_height is -1500, so last_y is -1500 and target is -500.
            // The view slides from -1500 to -2000 over 300 ms.
            int max_height = -3 * lock_view.getHeight() / 4;
            final int last_y = Math.min((int) lock_view.getY(), max_height);
            final int target = -lock_view.getHeight() - last_y;
            final long animationDuration = 300;
            CountDownTimer countDownTimer = new CountDownTimer(animationDuration, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // millisUntilFinished is the time remaining, so
                    // (duration - millisUntilFinished) / duration rises from 0 toward 1.
                    lock_view.setY(last_y + (int) (target * (1.0f * (animationDuration - millisUntilFinished) / animationDuration)));
                }

                @Override
                public void onFinish() {
                    // unlockPhone hides the view before it is moved back to 0, so the reset is
                    // never seen.
                    unlockPhone();
                    lock_view.setY(0f);
                    windowAttributes.y = 0;
                }
            };
            countDownTimer.start();
        } else {
            final long animationDuration = 200;
            final int target = (int) lock_view.getY();
            CountDownTimer countDownTimer = new CountDownTimer(animationDuration, 1) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Reduces to millisUntilFinished / duration * target: at 100 ms left with an
                    // offset of -600 this gives -300.
                    lock_view.setY((int) ((animationDuration - (animationDuration - millisUntilFinished)) * 1.0f / animationDuration * target));
                }

                @Override
                public void onFinish() {
                    lock_view.setY(0f);
                    // showStatusBar is called once the view is back at offset 0.
                    showStatusBar();
                }
            };
            countDownTimer.start();
        }
    }

    @Override
    public boolean checkFlashLightAction() {
        return flashProvider.checkFlashStatus();
    }

    @Override
    public boolean isFlashLightOn() {
        return flashProvider.isFlashOn();
    }

    @Override
    public void flashLightOn() {
        flashProvider.turnFlashOn();
    }

    @Override
    public void flashLightOff() {
        flashProvider.turnFlashOff();
    }

    /**
     * Unlocking only hides the overlay. It records the time for onStartCommand's 400 ms window and
     * releases the flash provider, which onStartCommand reopens on the next show. It marks
     * visibility INVISIBLE so that the end of a call does not bring the view back. Finally it
     * returns the theme to LOCK mode if the theme implements LockScreenThemeListener.
     */
    public void unlockPhone() {
        hideStatusBar();
        last_unlock_time = System.currentTimeMillis();
        if (flashProvider != null) flashProvider.releaseProvider();

        visible_lock_status = View.INVISIBLE;
        if (lock_view != null) lock_view.setVisibility(View.INVISIBLE);
        if (theme instanceof LockScreenThemeListener) {
            ((LockScreenThemeListener) theme).changeView(IosThemeXOSView.LockViewMode.LOCK);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start commands and offers no binding.
        return null;
    }

}
