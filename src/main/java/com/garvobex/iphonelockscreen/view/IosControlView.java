/*
 * A control-center panel for a lock screen, inflated from one layout and wired to system services:
 * a brightness slider, a music-volume slider, media keys with track info, and toggle buttons for
 * flashlight, rotation lock, Do Not Disturb and Bluetooth. Several other buttons open the Home
 * activity with a numeric ACTIVITY_CALL extra. Callers use getView() first, which inflates the
 * layout, starts the volume observer and builds the metadata filter. init() then binds every
 * widget and registers one music receiver. startScaleAnim() reveals the panel, and release()
 * undoes both registrations.
 */
package com.garvobex.iphonelockscreen.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvobex.iphonelockscreen.activity.Home;
import com.garvobex.iphonelockscreen.listener.LockScreenServiceListener;
import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.garvobex.iphonelockscreen.lock_service.IosMusicService;
import com.zenneto.garvobex.R;

public class IosControlView {

    /**
     * Log tag, used only by the brightness log line in setBrightnessSeekBar().
     */
    private static final String TAG = "IosControlView";
    /**
     * When true, a tap on the settings label goes through lockScreenThemeListener instead of
     * launching Home directly; set through setPassWordEnable().
     */
    public boolean isPassWordEnable;
    private View view;
    private LinearLayout ly_control_group1, ly_control_group2;
    private ImageView iv_flash, iv_calculator, iv_camera, iv_alarm, iv_dnd, iv_lockrotate, iv_wifi, iv_bluetooth, iv_airplane, iv_cellular;
    private TextView tv_title, tv_sub_title, tv_settings;
    private ImageView iv_play, iv_previous, iv_next;
    private VerticalSeekBar sb_brightness, sb_volume;
    private RelativeLayout rl_brightness, rl_volumeView;
    private NotificationManager notificationManager;
    private WifiManager wifiManager;
    public BluetoothAdapter bluetoothAdapter;
    public AudioManager audioManager;
    /**
     * Created once by getView() and unregistered and nulled by release(), so a later getView()
     * registers a fresh one.
     */
    private VolumeObserver volumeObserver;
    /**
     * Rebuilt on every getView() call; init() registers it only on the pre-21 branch, so getView()
     * must run before init() there.
     */
    private IntentFilter intentFilter;
    /**
     * Guards against registering the same receiver twice when init() runs more than once; cleared
     * by release().
     */
    private boolean isReceiverRegistered = false;

    /**
     * Receiver for IosMusicService.media_update on Android 5.0+: it copies the service's static
     * song, artist and playback state into the panel.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads static fields of the service rather than intent extras, so the text matches
            // whatever the service last stored.
            tv_title.setText(IosMusicService.current_song);
            tv_sub_title.setText(IosMusicService.current_artist);
            // The button shows the pause image only when the service's state is playing. Any other
            // state shows play.
            isMusicPlaying = IosMusicService.currentPlayingState == PlaybackState.STATE_PLAYING;
            setImgResource();
        }
    };

    /**
     * Content observer that keeps the volume slider in step with the music stream when the volume
     * changes outside this panel.
     */
    public class VolumeObserver extends ContentObserver {

        VolumeObserver(Handler handler) {
            super(handler);
        }

        /**
         * Returns the superclass value unchanged.
         */
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Guards against a change arriving before setVolumeSeekBar() has assigned the slider
            // and audio manager. The observer watches all of Settings.System, so a brightness
            // write from this panel also lands here and re-reads the music volume.
            if (sb_volume != null && audioManager != null) {
                // If the value differs, SeekBar fires onVolumeChangeListener, which only sets the
                // stream to the level it already has.
                sb_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /**
     * Pre-5.0 receiver for the player "metachanged" broadcasts listed in getView(); track and
     * artist come from the intent's extras.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String artist = intent.getStringExtra("artist");
            tv_title.setText(intent.getStringExtra("track"));
            tv_sub_title.setText(artist);
            // isMusicPlaying is not updated here, so the icon keeps the state set by init() or the
            // last play tap.
            setImgResource();
        }
    };

    /**
     * Drives the play/pause icon; it is set from the service or audio manager in init(), flipped
     * by play taps and overwritten by each media_update broadcast.
     */
    private boolean isMusicPlaying = false;
    private LockScreenServiceListener lockScreenServiceListener;
    private LockScreenThemeListener lockScreenThemeListener;
    private Context context;

    /**
     * Only stores its arguments; no view exists until getView() is called.
     */
    public IosControlView(Context context, LockScreenServiceListener lockScreenServiceListener, LockScreenThemeListener lockScreenThemeListener) {
        this.context = context;
        this.lockScreenServiceListener = lockScreenServiceListener;
        this.lockScreenThemeListener = lockScreenThemeListener;
    }

    /**
     * Lazily inflates the layout once and returns the same View on later calls; it also registers
     * the volume observer and rebuilds the metadata filter used by init().
     */
    public View getView() {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the layout's root layout params are not applied
            // until the caller attaches the view.
            view = inflater.inflate(R.layout.ios_control_center, null);
        }
        if (volumeObserver == null) {
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // with one (normally the main thread); onChange is delivered there.
            volumeObserver = new VolumeObserver(new Handler());
            // notifyForDescendants is true, so every change under Settings.System triggers
            // onChange, not just volume keys.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        }
        // Each action is a player-specific metadata broadcast; one filter lets metaChangedReceiver
        // catch whichever player is installed.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.music.metachanged");
        intentFilter.addAction("com.htc.music.metachanged");
        intentFilter.addAction("fm.last.android.metachanged");
        intentFilter.addAction("com.sec.android.app.music.metachanged");
        intentFilter.addAction("com.nullsoft.winamp.metachanged");
        intentFilter.addAction("com.amazon.mp3.metachanged");
        intentFilter.addAction("com.zing.mp3.metachanged");
        intentFilter.addAction("com.miui.player.metachanged");
        intentFilter.addAction("com.real.IMP.metachanged");
        intentFilter.addAction("com.sonyericsson.music.metachanged");
        intentFilter.addAction("com.rdio.android.metachanged");
        intentFilter.addAction("com.samsung.sec.android.MusicPlayer.metachanged");
        intentFilter.addAction("com.andrew.apollo.metachanged");
        return view;
    }

    /**
     * Called by the lock-screen code to choose which path the settings tap takes; it can change at
     * any time after init().
     */
    public void setPassWordEnable(boolean passWordEnable) {
        isPassWordEnable = passWordEnable;
    }

    /**
     * Order matters. setVolumeSeekBar() assigns audioManager, which the media buttons and the
     * pre-21 branch below use. setMusicPlayer() assigns tv_title and tv_sub_title, which are
     * written right after. Only the first call registers the music receiver; release() unregisters
     * it.
     */
    public void init() {
        setBrightnessSeekBar();
        setVolumeSeekBar();
        setMusicPlayer();
        setBottomFeatures();
        // Android 5.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A local filter that shadows the field; on 5.0+ only the service's own update action
            // is listened for.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(IosMusicService.media_update);
            // On a repeated init() the receiver is not registered again, but the text and icon
            // below are still refreshed.
            if (!isReceiverRegistered) context.registerReceiver(broadcastReceiver, intentFilter);
            tv_title.setText(IosMusicService.current_song);
            tv_sub_title.setText(IosMusicService.current_artist);
            // Seeds the icon from the service's stored state so it is right before the first
            // broadcast arrives.
            isMusicPlaying = IosMusicService.currentPlayingState == PlaybackState.STATE_PLAYING;
            setImgResource();
        } else {        // Below Android 5.0
            // Uses the field filter built in getView(); if getView() had not run it would still be
            // null.
            if (!isReceiverRegistered) context.registerReceiver(metaChangedReceiver, intentFilter);
            // Below 5.0 the only playback hint is whether any music stream is active, and no track
            // text is set until a metachanged broadcast arrives.
            isMusicPlaying = audioManager.isMusicActive();
            setImgResource();
        }
        isReceiverRegistered = true;
    }

    /**
     * Unregisters the observer from getView() and the receiver from init(). The theme view calls
     * this when the lock screen is discarded, since this panel is never shown again.
     */
    public void release() {
        // Null check makes a second release() a no-op for the observer.
        if (volumeObserver != null) {
            context.getContentResolver().unregisterContentObserver(volumeObserver);
            volumeObserver = null;
        }
        if (isReceiverRegistered) {
            // Picks the receiver by the same SDK test init() used, so the one unregistered is the
            // one that was registered.
            context.unregisterReceiver(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? broadcastReceiver : metaChangedReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Maps isMusicPlaying to the icon: pause while playing, play otherwise.
     */
    private void setImgResource() {
        if (isMusicPlaying) {
            iv_play.setImageResource(R.drawable.ios11_control_center_music_pause);
        } else {
            iv_play.setImageResource(R.drawable.ios11_control_center_music_play);
        }
    }

    /**
     * Binds the media section: play/pause, previous and next send media key presses through
     * audioManager, which setVolumeSeekBar() must already have assigned.
     */
    private void setMusicPlayer() {
        ly_control_group2 = view.findViewById(R.id.ios_control_center_group_2);
        // Pressing the music group grows it to 103% and release or cancel shrinks it back;
        // returning true keeps the following ACTION_UP for this listener.
        ly_control_group2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                }
                return true;
            }
        });
        iv_play = view.findViewById(R.id.iv_control_center_music_play);
        iv_previous = view.findViewById(R.id.iv_control_center_music_previous);
        iv_next = view.findViewById(R.id.iv_control_center_music_next);
        tv_title = view.findViewById(R.id.tv_control_center_music_title);
        tv_sub_title = view.findViewById(R.id.tv_control_center_music_subtitle);
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A full key press needs a down and an up event; the active media session receives
                // them through the audio manager.
                KeyEvent playPauseDn = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                KeyEvent playPauseUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                audioManager.dispatchMediaKeyEvent(playPauseDn);
                audioManager.dispatchMediaKeyEvent(playPauseUp);
                // Flips the icon at once instead of waiting for the player; on 5.0+ the next
                // media_update broadcast replaces it with the service's real state.
                isMusicPlaying = !isMusicPlaying;
                setImgResource();
            }
        });
        iv_previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same down-then-up pair as play/pause, with no icon change.
                KeyEvent prevDn = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                KeyEvent prevUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                audioManager.dispatchMediaKeyEvent(prevDn);
                audioManager.dispatchMediaKeyEvent(prevUp);
            }
        });
        iv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent nextDn = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                KeyEvent nextUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                audioManager.dispatchMediaKeyEvent(nextDn);
                audioManager.dispatchMediaKeyEvent(nextUp);
            }
        });
    }

    /**
     * Seeds the brightness slider from the system setting on a 0–100 scale and attaches the
     * listener that writes it back.
     */
    private void setBrightnessSeekBar() {
        rl_brightness = view.findViewById(R.id.rl_control_center_brightness);
        sb_brightness = view.findViewById(R.id.sb_brightness);
        // The slider works in percent while the setting is 0–255, so both directions convert
        // through 2.55.
        sb_brightness.setMax(100);
        // mutate() gives this slider its own thumb drawable, so hiding the thumb does not alter
        // other widgets sharing that drawable.
        sb_brightness.getThumb().mutate().setAlpha(0);
        // Stays 0 if the setting cannot be read, so the slider then starts empty.
        int defBrightness = 0;
        try {
            defBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Example: a stored brightness of 128 gives 128 / 2.55 = 50.19, cast to 50 percent.
        sb_brightness.setProgress((int) (defBrightness / 2.55));
        Log.e(TAG, "setBrightnessSeekBar: " + sb_brightness.getProgress());
        // The listener is attached after setProgress, so seeding the slider does not write
        // brightness back to the settings.
        sb_brightness.setOnSeekBarChangeListener(onBrightnessChangeListener);
    }

    /**
     * Assigns audioManager, which the media buttons, the volume observer and init()'s pre-5.0
     * branch rely on, then seeds the volume slider in stream units.
     */
    private void setVolumeSeekBar() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        rl_volumeView = view.findViewById(R.id.rl_control_center_volume);
        sb_volume = view.findViewById(R.id.sb_volume);
        // The slider max is the stream's own max, so progress maps to a volume step with no
        // scaling.
        sb_volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sb_volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        sb_volume.getThumb().mutate().setAlpha(0);
        // As with brightness, the listener comes after the seed value so setting the initial
        // progress issues no volume change.
        sb_volume.setOnSeekBarChangeListener(onVolumeChangeListener);
    }

    /**
     * Writes slider progress to the system brightness and animates the slider while it is being
     * dragged.
     */
    SeekBar.OnSeekBarChangeListener onBrightnessChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Example: progress 50 gives f = 0.5, then (int) (0.5 * 255) = 127 for the setting.
            float f = (float) progress / 100;
            try {
                // Manual mode goes first so automatic brightness does not override the value
                // written next.
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (f * 255));
            } catch (Exception e) {
                Toast.makeText(context, "Please add Write Setting Permission", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            scaleView(seekBar, 1.0f, 1.03f, 1.0f, 1.03f);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            scaleView(seekBar, 1.03f, 1.0f, 1.03f, 1.0f);
        }
    };

    /**
     * Sets the music stream to the slider position; drag start and stop give the same press-grow
     * animation as other controls.
     */
    SeekBar.OnSeekBarChangeListener onVolumeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Flags 0 means no system volume panel or sound accompanies the change.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            scaleView(seekBar, 1.0f, 1.03f, 1.0f, 1.03f);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            scaleView(seekBar, 1.03f, 1.0f, 1.03f, 1.0f);
        }
    };

    /**
     * Animates scaleX and scaleY from the given start to end values over 200 ms; the controls use
     * 1.0 to 1.03 on press and 1.03 to 1.0 on release.
     */
    public void scaleView(View v, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", startScaleX, endScaleX),
                PropertyValuesHolder.ofFloat("scaleY", startScaleY, endScaleY)
        );
        anim.setDuration(200);
        anim.start();
    }

    /**
     * Binds every toggle and shortcut button: each reads its current system state for the icon,
     * then attaches a tap handler that changes the state or opens Home with a code.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setBottomFeatures() {
        iv_flash = view.findViewById(R.id.iv_control_center_flash_light);
        // The icon and background start from the listener's report of the flashlight, not from the
        // camera itself.
        if (lockScreenServiceListener.checkFlashLightAction()) {
            iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_on);
            iv_flash.setBackgroundResource(R.drawable.ios_control_center_flash_light_on_shape);
        } else {
            iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_off);
            iv_flash.setBackgroundResource(R.drawable.ios_control_center_group_shape);
        }
        iv_flash.setClickable(true);
        // Without a camera flash the button is disabled and never gets a touch handler.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            iv_flash.setEnabled(false);
        } else {
            iv_flash.setOnTouchListener(new View.OnTouchListener() {

                // Down coordinates kept between ACTION_DOWN and ACTION_UP to tell a tap from a
                // drag.
                private float startX;
                private float startY;

                // Largest movement in pixels on either axis that still counts as a tap.
                private int CLICK_ACTION = 20;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int m_action = event.getAction();
                    if (m_action == MotionEvent.ACTION_CANCEL) {
                        scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    } else if (m_action == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                        startY = event.getY();
                        scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                    } else if (m_action == MotionEvent.ACTION_UP) {
                        scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                        float endX = event.getX();
                        float endY = event.getY();
                        // A tap needs both small movement and a press under 200 ms; a longer hold
                        // only plays the press animation.
                        if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                            // Checks the listener's current state at tap time, so the icon follows
                            // the real flashlight even if it changed elsewhere.
                            if (!lockScreenServiceListener.isFlashLightOn()) {
                                iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_on);
                                iv_flash.setBackgroundResource(R.drawable.ios_control_center_flash_light_on_shape);
                                lockScreenServiceListener.flashLightOn();
                            } else {
                                iv_flash.setImageResource(R.drawable.ios11_control_center_flashlight_off);
                                iv_flash.setBackgroundResource(R.drawable.ios_control_center_group_shape);
                                lockScreenServiceListener.flashLightOff();
                            }
                        }
                    }
                    return true;
                }

                // True when neither axis moved more than CLICK_ACTION. Example: down (10,10), up
                // (25,35) gives dx 15 and dy 25, and 25 > 20 means no tap.
                private boolean isNClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
                }
            });
        }
        iv_camera = view.findViewById(R.id.iv_control_center_camera);
        iv_camera.setClickable(true);
        // Same tap detection as the flashlight; a tap opens Home with code 2.
        iv_camera.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            private int CLICK_ACTION = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int m_action = event.getAction();
                if (m_action == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                } else if (m_action == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (m_action == MotionEvent.ACTION_UP) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    float endX = event.getX();
                    float endY = event.getY();
                    if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                        Intent intent = new Intent(context, Home.class);
                        // Home receives the code in the ACTIVITY_CALL extra; the camera passes 2.
                        intent.putExtra("ACTIVITY_CALL", 2);
                        // NEW_TASK is required when starting an activity from a non-activity
                        // context; CLEAR_TOP reuses an existing Home instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                return true;
            }

            private boolean isNClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
            }
        });
        // Same tap handling; a tap opens Home with code 3.
        iv_calculator = view.findViewById(R.id.iv_control_center_calculator);
        iv_calculator.setClickable(true);
        iv_calculator.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            private int CLICK_ACTION = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int m_action = event.getAction();
                if (m_action == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                } else if (m_action == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (m_action == MotionEvent.ACTION_UP) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    float endX = event.getX();
                    float endY = event.getY();
                    if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                        Intent intent = new Intent(context, Home.class);
                        intent.putExtra("ACTIVITY_CALL", 3);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                return true;
            }

            private boolean isNClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
            }
        });
        // Same tap handling; a tap opens Home with code 4.
        iv_alarm = view.findViewById(R.id.iv_control_center_alarm);
        iv_alarm.setClickable(true);
        iv_alarm.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            private int CLICK_ACTION = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int m_action = event.getAction();
                if (m_action == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                } else if (m_action == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (m_action == MotionEvent.ACTION_UP) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    float endX = event.getX();
                    float endY = event.getY();
                    if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                        Intent intent = new Intent(context, Home.class);
                        intent.putExtra("ACTIVITY_CALL", 4);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                return true;
            }

            private boolean isNClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
            }
        });
        // Icon shows the "on" image when accelerometer rotation is 1; if the setting is missing,
        // the layout's default image stays.
        iv_lockrotate = view.findViewById(R.id.iv_control_center_lock_rotate);
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                iv_lockrotate.setImageResource(R.drawable.ios11_control_center_lock_device_on);
                iv_lockrotate.setBackgroundResource(R.drawable.ios_control_center_group_3_shape);
            } else {
                iv_lockrotate.setImageResource(R.drawable.ios11_control_center_lock_device_off);
                iv_lockrotate.setBackgroundResource(R.drawable.ios_control_center_group_shape);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        iv_lockrotate.setClickable(true);
        // Same tap detection; a tap toggles rotation through setRotationScreen().
        iv_lockrotate.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            private int CLICK_ACTION = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int m_action = event.getAction();
                if (m_action == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                } else if (m_action == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (m_action == MotionEvent.ACTION_UP) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    float endX = event.getX();
                    float endY = event.getY();
                    if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                        setRotationScreen();
                    }
                }
                return true;
            }

            private boolean isNClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
            }
        });
        // Kept in a field because setDoNotDisturbMode() reads and sets the interruption filter
        // through it.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        iv_dnd = view.findViewById(R.id.iv_control_center_dnd);
        // Before 6.0 the state comes from the global "zen_mode" value, which is read only on 5.x;
        // below 5.0 the icon keeps its layout default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0) {
                        iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_off);
                        iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_shape);
                    } else {
                        iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_on);
                        iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_3_shape);
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // From 6.0 on, any filter other than ALL counts as Do Not Disturb on.
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_on);
                iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_3_shape);
            } else {
                iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_off);
                iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_shape);
            }
        }
        iv_dnd.setClickable(true);
        // Same tap detection; a tap toggles through setDoNotDisturbMode().
        iv_dnd.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            private int CLICK_ACTION = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int m_action = event.getAction();
                if (m_action == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                } else if (m_action == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (m_action == MotionEvent.ACTION_UP) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    float endX = event.getX();
                    float endY = event.getY();
                    if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                        setDoNotDisturbMode();
                    }
                }
                return true;
            }

            private boolean isNClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
            }
        });
        // Press animation for the first group, mirroring the one on the music group.
        ly_control_group1 = view.findViewById(R.id.ios_control_center_group_1);
        ly_control_group1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                }
                return true;
            }
        });
        // Taken from the application context, so the manager is not tied to whatever context this
        // panel was built with.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        iv_wifi = view.findViewById(R.id.iv_control_center_wifi);
        // The icon shows the radio's state when the panel is bound; a tap opens Home with code 5
        // rather than toggling Wi-Fi here.
        if (wifiManager.isWifiEnabled()) {
            iv_wifi.setImageResource(R.drawable.ios11_control_center_wifi_on);
            iv_wifi.setBackgroundResource(R.drawable.ios_control_center_wifi_on_shape);
        } else {
            iv_wifi.setImageResource(R.drawable.ios11_control_center_wifi_off);
            iv_wifi.setBackgroundResource(R.drawable.ios_control_center_wifi_off_shape);
        }
        iv_wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Home.class);
                intent.putExtra("ACTIVITY_CALL", 5);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        iv_bluetooth = view.findViewById(R.id.iv_control_center_bluetooth);
        // A device without Bluetooth has no default adapter: the button shows off and does nothing.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            iv_bluetooth.setImageResource(R.drawable.ios11_control_center_bluetooth_on);
            iv_bluetooth.setBackgroundResource(R.drawable.ios_control_center_wifi_on_shape);
        } else {
            iv_bluetooth.setImageResource(R.drawable.ios11_control_center_bluetooth_off);
            iv_bluetooth.setBackgroundResource(R.drawable.ios_control_center_wifi_off_shape);
        }
        // Toggles the adapter and updates the icon at once, without waiting for the adapter to
        // report its new state.
        iv_bluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bluetoothAdapter == null) return;
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    iv_bluetooth.setImageResource(R.drawable.ios11_control_center_bluetooth_off);
                    iv_bluetooth.setBackgroundResource(R.drawable.ios_control_center_wifi_off_shape);
                } else {
                    bluetoothAdapter.enable();

                    iv_bluetooth.setImageResource(R.drawable.ios11_control_center_bluetooth_on);
                    iv_bluetooth.setBackgroundResource(R.drawable.ios_control_center_wifi_on_shape);
                }
            }
        });
        // Cellular passes the same code 5 as the Wi-Fi button.
        iv_cellular = view.findViewById(R.id.iv_control_center_cellular);
        iv_cellular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Home.class);
                intent.putExtra("ACTIVITY_CALL", 5);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // Airplane mode is not read or changed here; a tap opens Home with code 6.
        iv_airplane = view.findViewById(R.id.iv_control_center_airplane);
        iv_airplane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Home.class);
                intent.putExtra("ACTIVITY_CALL", 6);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // Same tap detection as the other buttons, with the destination chosen by
        // isPassWordEnable.
        tv_settings = view.findViewById(R.id.tv_control_center_settings);
        tv_settings.setOnTouchListener(new View.OnTouchListener() {

            private float startX;
            private float startY;

            private int CLICK_ACTION = 20;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int m_action = event.getAction();
                if (m_action == MotionEvent.ACTION_CANCEL) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                } else if (m_action == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    scaleView(v, 1.0f, 1.03f, 1.0f, 1.03f);
                } else if (m_action == MotionEvent.ACTION_UP) {
                    scaleView(v, 1.03f, 1.0f, 1.03f, 1.0f);
                    float endX = event.getX();
                    float endY = event.getY();
                    if (isNClick(startX, endX, startY, endY) && (event.getEventTime() - event.getDownTime() < 200)) {
                        // With a password set, the theme listener decides how settings open;
                        // otherwise Home is started with code 8.
                        if (isPassWordEnable) {
                            lockScreenThemeListener.openSettingActivity();
                        } else {
                            Intent intent = new Intent(context, Home.class);
                            intent.putExtra("ACTIVITY_CALL", 8);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
                return true;
            }

            private boolean isNClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION || differenceY > CLICK_ACTION);
            }
        });
    }

    /**
     * Flips Do Not Disturb and updates the icon; the branch split matches the one used to draw the
     * initial icon in setBottomFeatures().
     */
    private void setDoNotDisturbMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Before 6.0 this reads the global "zen_mode" and writes 1 or 0 under
                    // Settings.System; on versions below 5.0 nothing happens.
                    if (Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0) {
                        Settings.System.putInt(context.getContentResolver(), "zen_mode", 1);
                        iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_on);
                        iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_3_shape);
                    } else {
                        Settings.System.putInt(context.getContentResolver(), "zen_mode", 0);
                        iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_off);
                        iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_shape);
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // From 6.0 on: if any filter is active it is reset to ALL (off); otherwise ALARMS is
            // set, letting only alarms through.
            if (notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_off);
                iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_shape);
            } else {
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                iv_dnd.setImageResource(R.drawable.ios11_control_center_dnd_on);
                iv_dnd.setBackgroundResource(R.drawable.ios_control_center_group_3_shape);
            }
        }
    }

    /**
     * Toggles auto-rotation; when turning it off it first records the current display rotation so
     * the screen stays in its present orientation.
     */
    @SuppressLint("WrongConstant")
    private void setRotationScreen() {
        try {
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                // Display rotation is a Surface.ROTATION_* value from 0 to 3, the form
                // USER_ROTATION expects.
                int defaultDisplayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                // USER_ROTATION is written before auto-rotation is turned off, so the locked
                // orientation is already in place when the lock takes effect.
                Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, defaultDisplayRotation);
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                iv_lockrotate.setImageResource(R.drawable.ios11_control_center_lock_device_off);
                iv_lockrotate.setBackgroundResource(R.drawable.ios_control_center_group_shape);
            } else {
                // Turning auto-rotation back on needs no stored rotation; the accelerometer drives
                // orientation again.
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                iv_lockrotate.setImageResource(R.drawable.ios11_control_center_lock_device_on);
                iv_lockrotate.setBackgroundResource(R.drawable.ios_control_center_group_3_shape);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reveals the panel by growing eleven controls from zero size and transparency; the panel root
     * is shown once all animations have started.
     */
    public void startScaleAnim() {
        scaleAnim(ly_control_group1);
        scaleAnim(ly_control_group2);
        scaleAnim(iv_lockrotate);
        scaleAnim(iv_dnd);
        scaleAnim(tv_settings);
        scaleAnim(rl_brightness);
        scaleAnim(rl_volumeView);
        scaleAnim(iv_flash);
        scaleAnim(iv_alarm);
        scaleAnim(iv_calculator);
        scaleAnim(iv_camera);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Scales one view from 0 to 1 on both axes while fading it in over 200 ms, pivoting on its
     * centre.
     */
    private void scaleAnim(View view) {
        PropertyValuesHolder propertyValuesHolder_scale_x = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder propertyValuesHolder_scale_y = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        PropertyValuesHolder propertyValuesHolder_alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
        // The pivot uses measured size; a view not yet measured reports 0, which puts the pivot at
        // its top-left corner.
        view.setPivotX(view.getMeasuredWidth() / 2);
        view.setPivotY(view.getMeasuredHeight() / 2);
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, propertyValuesHolder_scale_x,
                propertyValuesHolder_scale_y, propertyValuesHolder_alpha);
        objectAnimator.setDuration(200);
        objectAnimator.start();
        // Alpha is set to 0 and the view made visible so it begins hidden and is brought to full
        // opacity by the animator.
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
    }
}
