/*
 * Settings screen for a lock-screen service, backed by one SharedPreferences file. onCreate either
 * hands off to the Permission screen, or builds the layout, adds an adaptive banner ad, looks up
 * the views in init and then, in bindView, loads the stored settings into the switches and theme
 * icons and starts or stops the lock service to match. After that, each switch change goes through
 * onCheckedChanged and each tapped row through onClick, and both write their keys back with
 * apply() through the shared editor. The simple-passcode switch works with onActivityResult so
 * that it can only end up on once a password is stored.
 */
package com.garvobex.iphonelockscreen.activity;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garvobex.iphonelockscreen.lock_service.IosLockActive;
import com.garvobex.iphonelockscreen.utils.IosServiceUtil;
import com.garvobex.iphonelockscreen.utils.LockConstant;
import com.kyleduo.switchbutton.SwitchButton;
import com.zenneto.garvobex.R;

public class Main extends Base implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Holds the dialog most recently created in onClick; the Done and Cancel handlers of both
     * dialogs dismiss through this field, not through a local, so they close whichever dialog was
     * created last.
     */
    public AlertDialog alertDialog;
    /**
     * A single Editor created in bindView and reused by every handler; each apply() writes
     * whatever has been put on it so far.
     */
    public SharedPreferences.Editor editor;
    /**
     * While true, the simple-passcode branch of onCheckedChanged returns at once, so setChecked
     * calls made by this class do not run the password check again.
     */
    public boolean isIgnorCheckLinerer = false;
    public SharedPreferences preferences;
    /**
     * Static flag that is true from onCreate until onDestroy, including when onCreate redirects
     * and finishes right away.
     */
    public static boolean isSettingActivityOpenning = false;
    private AdView adView;
    private static final String TAG = "MainActivity";

    protected RelativeLayout rl_change_passcode, rl_disable_lockscreen, rl_edit_carrier_name, rl_edit_text, rl_theme8, rl_themex;
    private SwitchButton sw_battery_per;
    private SwitchButton sw_enable_lock;
    private SwitchButton sw_music_control;
    private SwitchButton sw_notification_content;
    private SwitchButton sw_notification_unlock;
    private SwitchButton sw_simple_passcode;
    private SwitchButton sw_time_format;
    private SwitchButton sw_unlock_sound;
    private SwitchButton sw_vibration;
    private ImageView iv_themex, iv_theme8;
    private boolean mIsFirstOpenApp = false;
    protected boolean needShowRatePopup = false;
    /**
     * A value of -1 switches the launch counter off; bindView reads the stored value with a
     * default of 0.
     */
    protected int opentime = -1;
    /**
     * Request code for the image picker started from onRequestPermissionsResult.
     */
    private int requestMode = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isSettingActivityOpenning = true;

        // When this returns true, the Permission screen replaces this one. The return skips
        // setContentView, init and bindView, so adView stays null.
        if (isPermissionAllowed()) {
            startActivity(new Intent(this, Permission.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);


        // The banner is created in code and placed in the banner_ad_layout container; its size is
        // left unset here because loadBanner sets it just before loadAd.
        adView = new AdView(this);
        String banner = getString(R.string.banner_id);
        adView.setAdUnitId(banner);

        FrameLayout adViewLayoutBanner = findViewById(R.id.banner_ad_layout);
        adViewLayoutBanner.addView(adView);
        // Posting defers loadBanner to a later pass of the UI thread, after onCreate has returned.
        adViewLayoutBanner.post(new Runnable() {
            @Override
            public void run() {
                loadBanner();
            }
        });

        // init must run first, because bindView calls methods on every view it looks up.
        init();
        bindView();
    }

    /**
     * Looks up the views that bindView and the handlers use; no listeners are attached here.
     */
    private void init() {
        sw_enable_lock = findViewById(R.id.sw_enable_lock);
        rl_disable_lockscreen = findViewById(R.id.rl_disable_lockscreen);
        rl_themex = findViewById(R.id.rl_themex);
        iv_themex = findViewById(R.id.iv_themex);
        rl_theme8 = findViewById(R.id.rl_theme8);
        iv_theme8 = findViewById(R.id.iv_theme8);
        sw_simple_passcode = findViewById(R.id.sw_simple_passcode);
        rl_change_passcode = findViewById(R.id.rl_change_passcode);
        sw_notification_unlock = findViewById(R.id.sw_notification_unlock);
        sw_notification_content = findViewById(R.id.sw_notification_content);
        sw_music_control = findViewById(R.id.sw_music_control);
        rl_edit_text = findViewById(R.id.rl_edit_text);
        rl_edit_carrier_name = findViewById(R.id.rl_edit_carrier_name);
        sw_vibration = findViewById(R.id.sw_vibration);
        sw_unlock_sound = findViewById(R.id.sw_unlock_sound);
        sw_time_format = findViewById(R.id.sw_time_format);
        sw_battery_per = findViewById(R.id.sw_battery_per);
    }

    /**
     * Reads every setting from the preferences file, updates the launch counter and first-open
     * flag, starts or stops the lock service, and shows the stored states before wiring up the
     * switch listeners.
     */
    private void bindView() {
        preferences = getSharedPreferences(LockConstant.mypref, MODE_PRIVATE);
        editor = preferences.edit();
        mIsFirstOpenApp = preferences.getBoolean(LockConstant.first_open_app, true);
        opentime = preferences.getInt(LockConstant.open_app_time, 0);
        // Launch counter example: a stored 4 becomes 5, 5 % 5 == 0 so it resets to 0 and
        // needShowRatePopup is set, and 0 is saved; a stored 2 simply becomes and is saved as 3.
        if (opentime != -1) {
            opentime += 1;
            Log.i(TAG, "open time " + opentime);
            if (opentime % 5 == 0) {
                opentime = 0;
                needShowRatePopup = true;
                Log.i(TAG, "will show rate");
            }
            editor.putInt(LockConstant.open_app_time, opentime);
            editor.apply();
        }

        // Only the stored flag is cleared here; the field stays true until onResume shows the
        // guide toast.
        if (mIsFirstOpenApp) {
            editor.putBoolean(LockConstant.first_open_app, false);
            editor.apply();
        }


        // The key defaults to true, so with no saved setting the lock service is started.
        boolean isLockEnabled = preferences.getBoolean(LockConstant.sb_enable_screen_lock, true);
        if (isLockEnabled) {
            IosServiceUtil.startLockService(this);
        } else {
            stopService(new Intent(this, IosLockActive.class));
        }
        // The switches get their stored states before any listener is attached at the end of this
        // method, so these setChecked calls do not write the keys back or start or stop the
        // service a second time.
        sw_enable_lock.setChecked(isLockEnabled);
        // themeX defaults to selected and theme8 to not selected; each icon is tinted from its own
        // key alone.
        if (preferences.getBoolean(LockConstant.sb_themeX, true)) {
            iv_themex.setColorFilter(getResources().getColor(R.color.selected_color));
        } else {
            iv_themex.setColorFilter(getResources().getColor(R.color.white));
        }

        if (preferences.getBoolean(LockConstant.sb_theme8, false)) {
            iv_theme8.setColorFilter(getResources().getColor(R.color.selected_color));
        } else {
            iv_theme8.setColorFilter(getResources().getColor(R.color.white));
        }

        sw_simple_passcode.setChecked(preferences.getBoolean(LockConstant.sb_simple_password, false));
        sw_notification_unlock.setChecked(preferences.getBoolean(LockConstant.sb_unlock_password, false));
        sw_notification_content.setChecked(preferences.getBoolean(LockConstant.sb_hide_content, false));
        sw_music_control.setChecked(preferences.getBoolean(LockConstant.sb_music_control, true));
        sw_vibration.setChecked(preferences.getBoolean(LockConstant.sb_vibration, false));
        sw_unlock_sound.setChecked(preferences.getBoolean(LockConstant.sb_unlock_sound, false));
        sw_time_format.setChecked(preferences.getBoolean(LockConstant.sb_24h_time, true));
        sw_battery_per.setChecked(preferences.getBoolean(LockConstant.sb_battery_percentage, true));

        sw_enable_lock.setOnCheckedChangeListener(this);
        sw_simple_passcode.setOnCheckedChangeListener(this);
        sw_notification_unlock.setOnCheckedChangeListener(this);
        sw_notification_content.setOnCheckedChangeListener(this);
        sw_music_control.setOnCheckedChangeListener(this);
        sw_vibration.setOnCheckedChangeListener(this);
        sw_unlock_sound.setOnCheckedChangeListener(this);
        sw_time_format.setOnCheckedChangeListener(this);
        sw_battery_per.setOnCheckedChangeListener(this);
    }

    /**
     * Dispatches on the tapped view's id; each case returns after its work and unknown ids do
     * nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Both theme keys are written on each tap, so after any tap exactly one is true, and
            // both icons are re-tinted to match.
            case R.id.rl_theme8:
                editor.putBoolean(LockConstant.sb_themeX, false).apply();
                editor.putBoolean(LockConstant.sb_theme8, true).apply();
                iv_themex.setColorFilter(getResources().getColor(R.color.white));
                iv_theme8.setColorFilter(getResources().getColor(R.color.selected_color));
                return;
            case R.id.rl_themex:
                editor.putBoolean(LockConstant.sb_themeX, true).apply();
                editor.putBoolean(LockConstant.sb_theme8, false).apply();
                iv_themex.setColorFilter(getResources().getColor(R.color.selected_color));
                iv_theme8.setColorFilter(getResources().getColor(R.color.white));
                return;
            case R.id.rl_edit_carrier_name:
                // Inflated with a null parent; the dialog supplies the window the view ends up in.
                final View dialogView = LayoutInflater.from(this).inflate(R.layout.edit_carrier_name_dialog, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogStyle);
                builder.setView(dialogView);
                alertDialog = builder.create();
                // The window size and keyboard mode are set after show().
                alertDialog.show();

                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText editText = dialogView.findViewById(R.id.et_carrier_name);
                // Falls back to the carrier string resource when no name has been saved.
                editText.setText(preferences.getString(LockConstant.sim_name, getString(R.string.carrier)));
                // Selects the whole current name, so typing replaces it.
                editText.setSelection(0, editText.getText().toString().length());

                dialogView.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Saves the text exactly as typed, an empty string included.
                        editor.putString(LockConstant.sim_name, editText.getText().toString()).apply();
                        alertDialog.dismiss();
                    }
                });
                dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Cancel dismisses without writing anything.
                        alertDialog.dismiss();
                    }
                });
                return;
            case R.id.rl_edit_text:
                final View textDialogView = LayoutInflater.from(this).inflate(R.layout.edit_text_dialog, null);
                AlertDialog.Builder textDialogBuilder = new AlertDialog.Builder(this,R.style.DialogStyle);
                textDialogBuilder.setView(textDialogView);
                alertDialog = textDialogBuilder.create();
                alertDialog.show();

                alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                final EditText swipeEditText = textDialogView.findViewById(R.id.et_themeX);
                // Default texts are used when the keys have never been saved.
                swipeEditText.setText(preferences.getString(LockConstant.swipe_unlock_text, "Swipe to Unlock"));
                // Places the cursor at the end of the swipe text; the slide field gets no
                // selection.
                swipeEditText.setSelection(swipeEditText.getText().toString().length());

                final EditText slideEditText = textDialogView.findViewById(R.id.et_theme8);
                slideEditText.setText(preferences.getString(LockConstant.slide_unlock_text, "> Slide to Unlock"));

                textDialogView.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Done saves both texts together; Cancel saves neither.
                        editor.putString(LockConstant.swipe_unlock_text, swipeEditText.getText().toString()).apply();
                        editor.putString(LockConstant.slide_unlock_text, slideEditText.getText().toString()).apply();
                        alertDialog.dismiss();
                    }
                });
                textDialogView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
                return;
            case R.id.rl_change_passcode:
                startActivity(new Intent(this, SetPassword.class));
                return;
            case R.id.rl_wallpaper:
                startActivity(new Intent(this, Wallpaper.class));
                return;
            case R.id.rl_disable_lockscreen:
                // Opens the system screen for choosing a new device lock, through the
                // DevicePolicyManager action.
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                return;
            default:
                return;
        }
    }

    /**
     * Dispatches on the switch's id; most cases store the new state under the matching key.
     */
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (button.getId()) {
            case R.id.sw_enable_lock:

                // The new state is stored before the service is started or stopped.
                editor.putBoolean(LockConstant.sb_enable_screen_lock, isChecked).apply();
                if (isChecked) {
                    IosServiceUtil.startLockService(this);
                    return;
                } else  {
                    stopService(new Intent(this, IosLockActive.class));
                    return;
                }
            case R.id.sw_simple_passcode:
                if (isIgnorCheckLinerer) return;
                // Turning the switch off is always saved. Turning it on with no stored password
                // flips it back and opens SetPassword with request code 111 for onActivityResult
                // to finish; with a password already stored, true is saved directly.
                if (!isChecked) {
                    editor.putBoolean(LockConstant.sb_simple_password, isChecked).apply();
                    return;
                } else if (preferences.getString(LockConstant.password, "").equals("")) {
                    // With the guard set, the nested callback fired by setChecked(false) returns
                    // at the guard check, so nothing is written for it.
                    isIgnorCheckLinerer = true;
                    button.setChecked(false);
                    isIgnorCheckLinerer = false;
                    startActivityForResult(new Intent(this, SetPassword.class), 111);
                    return;
                } else {
                    editor.putBoolean(LockConstant.sb_simple_password, isChecked).apply();
                    return;
                }
            case R.id.sw_notification_content:
                // Only shows a toast; nothing is written, so the sb_hide_content value loaded in
                // bindView is never changed here.
                if(isChecked){
                    Toast.makeText(this,"Coming soon...",Toast.LENGTH_SHORT).show();
                }
                return;
            case R.id.sw_notification_unlock:
                // Likewise only a toast; the sb_unlock_password key is not written.
                if(isChecked){
                    Toast.makeText(this,"Coming soon...",Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "onCheckedChanged: ");
                }
                return;
            case R.id.sw_music_control:
                if(isChecked){
                    Log.e(TAG, "onCheckedChanged: "+isChecked);
                }
                // The state is stored whether the switch was turned on or off.
                editor.putBoolean(LockConstant.sb_music_control, isChecked).apply();
                return;
            case R.id.sw_vibration:
                editor.putBoolean(LockConstant.sb_vibration, isChecked).apply();
                return;
            case R.id.sw_unlock_sound:
                editor.putBoolean(LockConstant.sb_unlock_sound, isChecked).apply();
                return;
            case R.id.sw_time_format:
                editor.putBoolean(LockConstant.sb_24h_time, isChecked).apply();
                return;
            case R.id.sw_battery_per:
                editor.putBoolean(LockConstant.sb_battery_percentage, isChecked).apply();
                return;
            default:
                return;
        }
    }
    /**
     * Acts only on request 111 and only if a password is now stored; resultCode is not checked, so
     * the outcome depends on the stored password alone. The guard keeps the setChecked(true) call
     * from running the check in onCheckedChanged again.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 111 && !preferences.getString(LockConstant.password, "").equals("")) {
            editor.putBoolean(LockConstant.sb_simple_password, true).apply();
            isIgnorCheckLinerer = true;
            sw_simple_passcode.setChecked(true);
            isIgnorCheckLinerer = false;
        }
    }


    /**
     * On request 101, when the first permission was granted, opens a chooser for picking an image;
     * its result comes back with requestMode as the request code.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), requestMode);
        }
    }

    public void onDestroy() {
        // adView is still null when onCreate redirected to the Permission screen.
        if (adView != null)
            adView.destroy();
        super.onDestroy();

        isSettingActivityOpenning = false;
    }

    public void onResume() {
        super.onResume();

        // Shows the guide toast once, on the first resume of the first launch, 200 ms later
        // through the switch's message queue; clearing the field stops later resumes from showing
        // it again.
        if (mIsFirstOpenApp) {
            mIsFirstOpenApp = false;
            sw_simple_passcode.postDelayed(new Runnable() {
                public void run() {
                    Toast.makeText(Main.this, Main.this.getResources().getString(R.string.app_guide), Toast.LENGTH_LONG).show();
                }
            }, 200);
        }
        if (adView != null)
            adView.resume();
    }

    @Override
    public void onPause() {
        // The ad is paused before the activity's own pause runs.
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * The adaptive size must be set on the view before loadAd is called.
     */
    private void loadBanner() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the screen width to dp for the anchored adaptive banner; for example, 1080 px at
     * density 2.625 gives 1080 / 2.625 = 411.4, cast down to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(Main.this, adWidth);
    }
}
