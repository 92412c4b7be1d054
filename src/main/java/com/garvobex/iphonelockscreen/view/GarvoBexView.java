/*
 * Builds and drives a lock screen layout: a clock and date, a music panel that mirrors
 * IosMusicService's static playback fields, and a notification list grouped under day headers. The
 * constructor registers a time receiver and, from API 21, a media update receiver. getView
 * inflates and wires the views lazily, and it must run before anything that touches them: these
 * receivers, setShowNotification, setMusicControlVisibility and setTime24Format all read views
 * that exist only afterwards. Notification broadcasts are handled on worker threads under one
 * shared lock. Each list is sorted newest first, turned into header and item models, and handed to
 * the adapter on the UI thread. release unregisters the receivers and the volume observer.
 */
package com.garvobex.iphonelockscreen.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvobex.iphonelockscreen.adapter.LockScreenItemAdapter;
import com.garvobex.iphonelockscreen.listener.LockScreenThemeListener;
import com.garvobex.iphonelockscreen.lock_service.IosMusicService;
import com.garvobex.iphonelockscreen.lock_service.IosNotificationService;
import com.garvobex.iphonelockscreen.model.LockScreenItemModel;
import com.garvobex.iphonelockscreen.model.LockScreenNotificationItem;
import com.zenneto.garvobex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class GarvoBexView {
    private static final String TAG = "GarvoBexView";
    private Context context;
    private View view;
    private TextView tv_time, tv_date;
    private RecyclerView recyclerView;
    private LockScreenItemAdapter lockScreenItemAdapter;
    /**
     * hasMusicPlaying records whether the service last reported paused or playing, and
     * musicVisibilitySetting records the user's choice. The panel is shown only when both are
     * true. isMusicPlaying picks the play or pause icon.
     */
    private boolean hasMusicPlaying = false, is24HourFormat = true, isMusicPlaying = false, musicVisibilitySetting = true;
    private BroadcastReceiver time_broadcastReceiver, music_broadcastReceiver = null, noti_broadcastReceiver = null;
    private ArrayList<LockScreenItemModel> dataList, viewdataList;
    private LockScreenThemeListener lockScreenThemeListener;
    /**
     * Metadata reference last shown in the panel. updateMusicPanel compares references, not
     * contents, and refreshes art and texts only when the service holds a different object.
     */
    private MediaMetadata mediaMetadata = null;
    private MusicInit musicInit;
    private VolumeObserver volumeObserver;
    /**
     * Each notification worker thread holds this while it rebuilds and publishes the list, so two
     * broadcasts that arrive close together are processed one at a time.
     */
    private Object notifyListLock = new Object();

    public GarvoBexView(Context context, LockScreenThemeListener lockScreenThemeListener) {
        view = null;
        this.context = context;
        this.lockScreenThemeListener = lockScreenThemeListener;
        viewdataList = new ArrayList<>();
        musicInit = new MusicInit();
        // This receiver only refreshes the clock texts, which exist once getView has inflated the
        // layout.
        this.time_broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                updateLayoutForTime();
            }
        };
        registerChangeTimeReceiver();
        // The media update receiver is registered only from API 21, where the PlaybackState
        // constants that updateMusicPanel compares against exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerControlMusicReceiver();
        }
    }

    public View getView() {
        if (view == null) {
            // The layout is inflated once, with no parent, so it is not attached here. Later calls
            // return the same view. Every view field stays null until this block runs.
            view = LayoutInflater.from(context).inflate(R.layout.ios_lockscreen, null);

            tv_time = view.findViewById(R.id.tv_time);
            tv_date = view.findViewById(R.id.tv_date);

            initMusicPanel();

            recyclerView = view.findViewById(R.id.ios_recycleview);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The cast requires the ios_scroll view in the layout to be a ScrollView. The helper
            // adds bounce overscroll to it.
            OverScrollDecoratorHelper.setUpOverScroll((ScrollView) view.findViewById(R.id.ios_scroll));

            recyclerView.setHasFixedSize(true);
            lockScreenItemAdapter = new LockScreenItemAdapter(context, viewdataList, lockScreenThemeListener);
            recyclerView.setAdapter(lockScreenItemAdapter);
            // With nested scrolling off, the list scrolls with the outer ScrollView instead of on
            // its own.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.addItemDecoration(new OffsetItemDecoration(context.getResources()
                    .getDimensionPixelSize(R.dimen.lock_home_margin_recycleitems)));
        }
        return view;
    }

    private void initMusicPanel() {
        musicInit.pannel_view = view.findViewById(R.id.ios_music_panel);
        musicInit.iv_music = view.findViewById(R.id.ios_music_icon);
        musicInit.tv_album = view.findViewById(R.id.ios_music_albumtext);
        musicInit.tv_song = view.findViewById(R.id.ios_music_songtext);
        musicInit.tv_band = view.findViewById(R.id.ios_music_bandtext);

        musicInit.sb_time = view.findViewById(R.id.ios_musictime_seekbar);
        musicInit.tv_start_time = view.findViewById(R.id.ios_music_start_time);
        musicInit.tv_end_time = view.findViewById(R.id.ios_music_end_time);
        setSeekColor(musicInit.sb_time);

        // Seeking uses IosMusicService.transportControls, which is only used from API 21. Below
        // that, the seek bar and both time labels are hidden and the bar gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            musicInit.sb_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags seek. Programmatic setProgress calls from the timer have fromUser
                // false and are not sent back to the player.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Progress is in milliseconds, because updateMusicPanel sets the bar's
                        // maximum to the track duration.
                        IosMusicService.transportControls.seekTo(progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            musicInit.sb_time.setVisibility(View.INVISIBLE);
            musicInit.tv_start_time.setVisibility(View.INVISIBLE);
            musicInit.tv_end_time.setVisibility(View.INVISIBLE);
        }

        musicInit.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        musicInit.iv_music_prev = view.findViewById(R.id.ios_music_previousbtn);
        musicInit.iv_music_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A down event and an up event are sent as a pair so the tap reads as one complete
                // key press. The next and play buttons do the same.
                KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                musicInit.audioManager.dispatchMediaKeyEvent(keyDown);
                musicInit.audioManager.dispatchMediaKeyEvent(keyUp);
            }
        });
        musicInit.iv_music_next = view.findViewById(R.id.ios_music_nextbtn);
        musicInit.iv_music_next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                musicInit.audioManager.dispatchMediaKeyEvent(keyDown);
                musicInit.audioManager.dispatchMediaKeyEvent(keyUp);
            }
        });
        musicInit.iv_music_play = view.findViewById(R.id.ios_music_playbtn);
        musicInit.iv_music_play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                musicInit.audioManager.dispatchMediaKeyEvent(keyDown);
                musicInit.audioManager.dispatchMediaKeyEvent(keyUp);
                // The icon flips as soon as the button is tapped. On API 21 and up, the next media
                // update broadcast sets isMusicPlaying again from the service state in
                // updateMusicPanel.
                isMusicPlaying = !isMusicPlaying;
                setPlayResource();
            }
        });

        musicInit.sb_voice = view.findViewById(R.id.ios_musicvoice_seekbar);
        setSeekColor(musicInit.sb_voice);
        // The bar's range matches the music stream's volume steps, so each progress value is a
        // volume index.
        musicInit.sb_voice.setMax(musicInit.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        musicInit.sb_voice.setProgress(musicInit.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        musicInit.sb_voice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs for programmatic changes, such as VolumeObserver's setProgress,
                // which writes back the volume it read. Flag 0 sets the volume without showing the
                // system volume UI.
                musicInit.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        initMusicVisibility();
        // new Handler() needs a looper on the calling thread, and onChange is delivered on that
        // thread.
        volumeObserver = new VolumeObserver(new Handler());
        // Any change under Settings.System, including its descendants, makes VolumeObserver
        // re-read the music stream volume into the bar.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
    }

    private void initMusicVisibility() {
        // Below API 21 the service state is never read here, so the panel keeps the visibility the
        // layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateMusicPanel();
        }
    }

    /**
     * The paused and playing states show the panel, but only playing drives the progress
     * timer. Any other state hides the panel while keeping the user's visibility setting.
     */
    private void updateMusicPanel() {
        if (IosMusicService.currentPlayingState == PlaybackState.STATE_PAUSED || IosMusicService.currentPlayingState == PlaybackState.STATE_PLAYING) {
            hasMusicPlaying = true;
            if (musicVisibilitySetting) {
                musicInit.pannel_view.setVisibility(View.VISIBLE);
            }
            // Art and the three texts are rewritten only when the service holds a new metadata
            // object. The times below are refreshed on every call.
            if (IosMusicService.mediaMetadata != mediaMetadata) {
                mediaMetadata = IosMusicService.mediaMetadata;
                if (IosMusicService.current_art != null) {
                    musicInit.iv_music.setImageBitmap(IosMusicService.current_art);
                } else {
                    musicInit.iv_music.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_thumb));
                }
                musicInit.tv_album.setText(IosMusicService.current_album);
                musicInit.tv_song.setText(IosMusicService.current_song);
                musicInit.tv_band.setText(IosMusicService.current_artist);
            }

            // Remaining time. With a duration of 200,000 ms and a position of 50,000 ms, the
            // labels read 00:50 and - 02:30, and the bar gets max 200,000 and progress 50,000.
            long dif_time = IosMusicService.duration - IosMusicService.current_pos;
            musicInit.tv_start_time.setText(musicInit.simpleDateFormat.format(IosMusicService.current_pos));
            musicInit.tv_end_time.setText("- " + musicInit.simpleDateFormat.format(dif_time));

            musicInit.sb_time.setMax((int) IosMusicService.duration);
            musicInit.sb_time.setProgress((int) IosMusicService.current_pos);

            // Any earlier timer is cancelled first so that only one timer writes to the labels. In
            // the paused state no timer is restarted, so the bar stays at the reported position.
            if (musicInit.countDownTimer != null) {
                musicInit.countDownTimer.cancel();
            }

            if (IosMusicService.currentPlayingState == PlaybackState.STATE_PLAYING) {
                if (IosMusicService.duration > 0) {
                    // Counts down the remaining time in one-second ticks. Each tick turns the
                    // remaining millis back into a position: duration minus remaining. In the
                    // example above, the timer runs for 150,000 ms and its first tick shows about
                    // 00:50 and - 02:30.
                    musicInit.countDownTimer = new CountDownTimer(IosMusicService.duration - IosMusicService.current_pos, 1000) {
                        public void onFinish() {
                        }

                        public void onTick(long millisUntilFinished) {
                            musicInit.sb_time.setProgress((int) (IosMusicService.duration - millisUntilFinished));
                            musicInit.tv_start_time.setText(musicInit.simpleDateFormat.format(IosMusicService.duration - millisUntilFinished));
                            musicInit.tv_end_time.setText("- " + musicInit.simpleDateFormat.format(millisUntilFinished));
                        }
                    };
                } else {
                    // With no known duration, a one-hour timer advances only the start label. It
                    // counts from 00:00 at this update rather than from current_pos, and leaves
                    // the seek bar and end label alone.
                    musicInit.countDownTimer = new CountDownTimer(DateUtils.HOUR_IN_MILLIS, 1000) {
                        public void onFinish() {
                        }

                        public void onTick(long millisUntilFinished) {
                            musicInit.tv_start_time.setText(musicInit.simpleDateFormat.format(DateUtils.HOUR_IN_MILLIS - millisUntilFinished));
                        }
                    };
                }
                musicInit.countDownTimer.start();
                isMusicPlaying = true;
            } else {
                isMusicPlaying = false;
            }

            setPlayResource();
            return;
        }
        // Stopped, none or any other state. The flag clears, so a later
        // setMusicControlVisibility(true) keeps the panel hidden.
        hasMusicPlaying = false;
        musicInit.pannel_view.setVisibility(View.GONE);
    }

    private void setPlayResource() {
        if (isMusicPlaying) {
            musicInit.iv_music_play.setImageResource(R.drawable.ios11_music_controller_pause);
        } else {
            musicInit.iv_music_play.setImageResource(R.drawable.ios11_music_controller_play);
        }
    }

    /**
     * Reads recyclerView, so getView must have run first. Hiding unregisters the notification
     * receiver so the list is not rebuilt while hidden. Each call with true registers a new
     * receiver and starts the service again.
     */
    public void setShowNotification(boolean isShow) {
        if (!isShow) {
            recyclerView.setVisibility(View.GONE);
            if (this.noti_broadcastReceiver != null) {
                this.context.unregisterReceiver(this.noti_broadcastReceiver);
                this.noti_broadcastReceiver = null;
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            registerNotificationReceiver();
        }
    }

    /**
     * Hiding always takes effect. Showing takes effect only if a paused or playing session was
     * last seen; otherwise updateMusicPanel shows the panel once one appears.
     */
    public void setMusicControlVisibility(boolean isShow) {
        this.musicVisibilitySetting = isShow;
        if (!isShow) {
            musicInit.pannel_view.setVisibility(View.GONE);
        } else if (hasMusicPlaying) {
            musicInit.pannel_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * updateTime writes to tv_time and tv_date, so this must be called after getView.
     */
    public void setTime24Format(boolean is24HourFormat) {
        this.is24HourFormat = is24HourFormat;
        updateTime();
    }

    /**
     * Falls back to the app's own icon when the package is not installed, so every list row has an
     * icon.
     */
    public Drawable getPackageIcon(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return context.getResources().getDrawable(R.drawable.app_icon);
        }
    }

    private String getPackageName(String packageName, PackageManager packageManager) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // A missing package gives (unknown). getApplicationLabel returns a CharSequence; if it
            // is not a String, the cast throws and the empty string is returned instead.
            return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
        } catch (Exception e) {
            return "";
        }
    }

    private void registerChangeTimeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // TIME_TICK arrives once a minute. The other two actions cover manual clock and time zone
        // changes, which would otherwise leave the shown time stale until the next tick.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(time_broadcastReceiver, intentFilter);
    }

    /**
     * Unregisters the receivers and the volume observer. The theme view calls this when the lock
     * screen is discarded, since this view is never shown again.
     */
    public void release() {
        // The constructor always registers the time receiver, so it is unregistered without a null
        // check. The other two receivers may never have been registered.
        context.unregisterReceiver(time_broadcastReceiver);
        if (music_broadcastReceiver != null) context.unregisterReceiver(music_broadcastReceiver);
        if (noti_broadcastReceiver != null) context.unregisterReceiver(noti_broadcastReceiver);
        if (volumeObserver != null) context.getContentResolver().unregisterContentObserver(volumeObserver);
    }

    private void registerNotificationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IosNotificationService.get_notification);
        noti_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // goAsync keeps the broadcast active until the worker thread has updated the list
                // under the shared lock and calls finish.
                final PendingResult goAsync = goAsync();
                // onReceive runs on the main thread, so the work moves to a new thread; it looks
                // up an icon and a label from the PackageManager for every item.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (notifyListLock) {
                            updateNotifyList(intent);
                            if (goAsync != null) {
                                goAsync.finish();
                            }
                        }
                    }
                }).start();
            }
        };
        // The receiver is registered before the service is started, so any list broadcast sent in
        // reply already has a receiver.
        context.registerReceiver(noti_broadcastReceiver, intentFilter);
        Intent serviceIntent = new Intent(context, IosNotificationService.class);
        serviceIntent.putExtra(IosNotificationService.get_list, true);
        context.startService(serviceIntent);
    }

    private void registerControlMusicReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IosMusicService.media_update);
        music_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each media_update broadcast re-reads the service's static fields, which needs
                // the panel views from getView.
                updateMusicPanel();
            }
        };
        context.registerReceiver(music_broadcastReceiver, intentFilter);
    }

    private void updateLayoutForTime() {
        updateTime();
    }

    private void updateTime() {
        Calendar calendar = Calendar.getInstance();
        // For 14:05, the 24-hour pattern gives 14:05 and the 12-hour pattern gives 02:05 PM, with
        // the AM/PM text taken from the default locale. The date line shows the weekday, the full
        // month name and the day of the month.
        SimpleDateFormat simpleDateFormat = this.is24HourFormat ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("hh:mm a");
        this.tv_time.setText(simpleDateFormat.format(calendar.getTime()));
        this.tv_date.setText(new SimpleDateFormat("EEEE, MMMM d").format(calendar.getTime()));
    }

    private void updateNotifyList(Intent intent) {
        Bundle bundleExtra = intent.getBundleExtra(IosNotificationService.bunder_var);
        // The list is read from the bundle as a Serializable ArrayList. A missing list leaves the
        // shown notifications unchanged.
        ArrayList arrayList = (ArrayList) bundleExtra.getSerializable(IosNotificationService.list_var);
        if (arrayList != null) {
            // createAndViewNotificationList needs the list newest first, because it adds each
            // header only once while walking back in time.
            Collections.sort(arrayList, new SortListbyTime());
            createAndViewNotificationList(arrayList);
        }
    }

    /**
     * Builds a flat list of header and item models, grouping items posted today, yesterday and on
     * each earlier weekday. It runs on a notification worker thread and then posts the finished
     * list to the adapter on the UI thread.
     */
    private void createAndViewNotificationList(ArrayList<LockScreenNotificationItem> arrayList) {
        long currentTimeMillis = System.currentTimeMillis();
        dataList = new ArrayList<>();
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gregorianCalendar.set(GregorianCalendar.MINUTE, 0);
        gregorianCalendar.set(GregorianCalendar.SECOND, 0);
        gregorianCalendar.set(GregorianCalendar.MILLISECOND, 0);
        // Midnight at the start of today in the default time zone. Items posted at or after it
        // count as today.
        long time = gregorianCalendar.getTime().getTime();
        boolean needEarlierTodayHeader = true;
        // dayStart is the start of the day whose header was added last. It only ever moves
        // backwards as older items arrive.
        long dayStart = time;
        boolean needYesterdayHeader = true;
        for (LockScreenNotificationItem lockScreenNotificationItem : arrayList) {
            if (time <= lockScreenNotificationItem.post_time) {
                // The "earlier today" header is added once, before the first item older than one
                // minute. Items from the last minute sit above it with no header.
                if (currentTimeMillis - lockScreenNotificationItem.post_time > DateUtils.MINUTE_IN_MILLIS && needEarlierTodayHeader) {
                    dataList.add(new LockScreenItemModel(true, context.getResources().getString(R.string.earlier_today)));
                    needEarlierTodayHeader = false;
                }
                PackageManager packageManager = context.getPackageManager();
                // Today's items get a relative label from getDiffTime, such as now, minutes ago or
                // hours ago.
                dataList.add(new LockScreenItemModel(lockScreenNotificationItem.id, getPackageIcon(lockScreenNotificationItem.package_name, packageManager), getPackageName(lockScreenNotificationItem.package_name, packageManager), getDiffTime(lockScreenNotificationItem.post_time, currentTimeMillis), lockScreenNotificationItem.title, lockScreenNotificationItem.des));
            } else {
                // The "yesterday" branch runs once, and only for an item less than one day before
                // the boundary. After it, every older item walks back day by day.
                if (lockScreenNotificationItem.post_time <= time - DateUtils.DAY_IN_MILLIS || !needYesterdayHeader) {
                    // Step back one day at a time until the item's day is reached; add a day header only on a new day
                    boolean movedBack = false;
                    // Example, with today's midnight T: after the yesterday header, dayStart is T
                    // minus 1 day. An item at T minus 30 h gives previousDayStart T minus 2 days,
                    // which it passes without moving back, and it is not at or after dayStart. So
                    // its weekday header is added and dayStart becomes T minus 2 days. A next item
                    // at T minus 31 h passes the same test but is at or after dayStart, so it
                    // joins that header.
                    while (true) {
                        long previousDayStart = dayStart - DateUtils.DAY_IN_MILLIS;
                        if (lockScreenNotificationItem.post_time >= previousDayStart) {
                            if (!movedBack && lockScreenNotificationItem.post_time >= dayStart) {
                                break;
                            }
                            dataList.add(new LockScreenItemModel(true, new SimpleDateFormat("EEEE").format(lockScreenNotificationItem.post_time)));
                            dayStart = previousDayStart;
                            break;
                        }
                        // The item lies before previousDayStart, so step back one day and test
                        // again. Example: with dayStart at T minus 2 days, an item at T minus 80 h
                        // steps once to T minus 3 days. It then falls in the day before, and
                        // because movedBack is set it gets its weekday header; dayStart ends at T
                        // minus 4 days.
                        dayStart = previousDayStart;
                        movedBack = true;
                    }
                } else {
                    // dayStart now marks the start of yesterday, so the day walk below starts one
                    // day further back.
                    dayStart -= DateUtils.DAY_IN_MILLIS;
                    dataList.add(new LockScreenItemModel(true, context.getResources().getString(R.string.yesterday)));
                    needYesterdayHeader = false;
                }
                PackageManager packageManager = context.getPackageManager();
                // post_time is before today's midnight, so now plus one day is more than a day
                // after it. getDiffTime therefore always takes its clock time branch and shows
                // HH:mm for these items.
                dataList.add(new LockScreenItemModel(lockScreenNotificationItem.id, getPackageIcon(lockScreenNotificationItem.package_name, packageManager), getPackageName(lockScreenNotificationItem.package_name, packageManager), getDiffTime(lockScreenNotificationItem.post_time, currentTimeMillis + DateUtils.DAY_IN_MILLIS), lockScreenNotificationItem.title, lockScreenNotificationItem.des));
            }
        }
        // The new list replaces the old reference. The adapter receives it through
        // recyclerView.post, so the update runs on the UI thread.
        viewdataList = dataList;
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                lockScreenItemAdapter.updateData(viewdataList);
            }
        });
    }

    /**
     * Turns elapsed time into a label. One day or more gives the clock time HH:mm. Otherwise whole
     * hours are used, then whole minutes, and under one minute gives the "now" string. For
     * example, elapsed = 5,400,000 ms (90 min) gives hours = 1, which reads as "1" plus the hour
     * and ago strings. A post_time in the future makes elapsed negative, and that ends in "now".
     */
    private String getDiffTime(long postTime, long now) {
        long elapsed = now - postTime;
        // The days check below returns first, so hours is only used when elapsed is under a day,
        // and the % 24 leaves it unchanged.
        long hours = (elapsed / DateUtils.HOUR_IN_MILLIS) % 24;
        if ((elapsed / DateUtils.DAY_IN_MILLIS) > 0) {
            return new SimpleDateFormat("HH:mm").format(postTime);
        }
        if (hours > 0) {
            return hours + context.getString(R.string.hour) + " " + context.getString(R.string.ago);
        }
        // This is reached only when hours is 0, meaning elapsed is under an hour, so the % 60
        // leaves minutes unchanged. Example: 150,000 ms gives minutes = 2, which reads as 2 plus
        // the minute and ago strings.
        long minutes = (elapsed / DateUtils.MINUTE_IN_MILLIS) % 60;
        if (minutes < 1) {
            return context.getString(R.string.now);
        }
        return minutes + context.getString(R.string.minute) + " " + context.getString(R.string.ago);
    }

    private void setSeekColor(SeekBar seekBar) {
        try {
            // MULTIPLY tints both the track and the thumb with the hint color. A bar without a
            // drawable throws here, and the catch lets the panel still build.
            seekBar.getProgressDrawable().setColorFilter(context.getResources().getColor(R.color.hint_txt_color), PorterDuff.Mode.MULTIPLY);
            seekBar.getThumb().setColorFilter(context.getResources().getColor(R.color.hint_txt_color), PorterDuff.Mode.MULTIPLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders items by post_time, descending. Collections.sort is stable, so items with equal times
     * keep their broadcast order.
     */
    public class SortListbyTime implements Comparator<LockScreenNotificationItem> {
        SortListbyTime() {
        }

        public int compare(LockScreenNotificationItem first, LockScreenNotificationItem second) {
            return Long.compare(second.post_time, first.post_time);
        }
    }

    public class OffsetItemDecoration extends RecyclerView.ItemDecoration {
        private int offset_item;

        public OffsetItemDecoration(int offset) {
            this.offset_item = offset;
        }

        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            super.getItemOffsets(rect, view, recyclerView, state);
            // Overwrites the rect, giving each item only a bottom gap of the configured size and
            // no other offset.
            rect.set(0, 0, 0, offset_item);
        }
    }

    /**
     * Keeps the volume bar in line with the music stream volume when the volume changes somewhere
     * other than the bar.
     */
    public class VolumeObserver extends ContentObserver {

        public VolumeObserver(Handler handler) {
            super(handler);
        }

        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        /**
         * Runs on the Handler's thread. If the stream volume differs from the bar, setProgress
         * calls the bar's listener, which sets that same volume back.
         */
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (musicInit.sb_voice != null && musicInit.audioManager != null) {
                musicInit.sb_voice.setProgress(musicInit.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /**
     * Holds the music panel's views, the single progress timer and an mm:ss formatter.
     * initMusicPanel fills the views after inflation, so they are null before getView.
     */
    public static final class MusicInit {
        public AudioManager audioManager;
        CountDownTimer countDownTimer;
        ImageView iv_music;
        ImageView iv_music_next;
        ImageView iv_music_play;
        ImageView iv_music_prev;

        View pannel_view;
        SimpleDateFormat simpleDateFormat;
        SeekBar sb_time;
        SeekBar sb_voice;
        TextView tv_album;
        TextView tv_band;
        TextView tv_end_time;
        TextView tv_song;
        TextView tv_start_time;

        public MusicInit() {
            countDownTimer = null;
            // The pattern keeps only minutes and seconds: 185,000 ms formats as 03:05.
            simpleDateFormat = new SimpleDateFormat("mm:ss");
            // The labels are lengths of time, not times of day: no zone offset may shift them.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }
}
