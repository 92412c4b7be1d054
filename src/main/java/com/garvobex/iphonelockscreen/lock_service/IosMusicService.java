/*
 * Follows the device's active media session and publishes its track in static fields, then sends a
 * broadcast so other components can read them. onCreate and onStartCommand choose a controller
 * with pickMediaController. They register the one callback that init builds, then load its
 * metadata. Later changes to the session set, playback state or metadata all pass through
 * updateMediaMetadata, which fills or clears the track fields and sends the media_update
 * broadcast. init must run before registerCallback, because the callback is only created there.
 * The transportControls that pickMediaController stores let readers control the chosen session.
 */
package com.garvobex.iphonelockscreen.lock_service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Objects;

public class IosMusicService extends NotificationListenerService implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Action of the broadcast that updateMediaMetadata sends. The intent carries no extras, so
     * receivers must read the static fields of this class.
     */
    public static String media_update = "com.lockscreenios.MEDIA_UPDATE";
    private static final String TAG = IosMusicService.class.getSimpleName();
    private MediaSessionManager mediaSessionManager;
    /**
     * The current_* fields and duration are written only by updateMediaMetadata. Being static,
     * they are shared by everything in the process.
     */
    public static String current_song;
    public static Bitmap current_art;
    public static String current_artist;
    public static String current_album;
    /**
     * Playback position taken from PlaybackState.getPosition. It is reset to 0 on session changes,
     * session events and session destruction.
     */
    public static long current_pos;
    /**
     * Read from METADATA_KEY_DURATION. It is not cleared when updateMediaMetadata returns early,
     * so it can still hold the previous track's value.
     */
    public static long duration;
    /**
     * Set only after the listener registration and initial pick finish without a
     * SecurityException. Cleared in onDestroy.
     */
    public static boolean isOnline;
    public static int currentPlayingState = PlaybackState.STATE_NONE;
    /**
     * Set by pickMediaController to the chosen controller's controls. It is null when no
     * controller was chosen or after the session is destroyed.
     */
    public static MediaController.TransportControls transportControls;
    public static MediaMetadata mediaMetadata;
    public MediaController mediaController;
    /**
     * Created once by init and reused for every controller. The same object can therefore be
     * unregistered from the old controller and registered on the new one.
     */
    private MediaController.Callback callback = null;
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener = null;
    private ComponentName componentName;

    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            componentName = new ComponentName(this, IosMusicService.class);
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);

            try {
                sessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                    @Override
                    public void onActiveSessionsChanged(List<MediaController> controllers) {
                        // Re-picks a controller whenever the session set changes. With no session,
                        // the state is cleared and broadcast so readers drop the old track. The
                        // callback leaves the previous controller first, so only the picked one
                        // reaches it.
                        if (mediaController != null) {
                            mediaController.unregisterCallback(callback);
                        }
                        mediaController = pickMediaController(controllers);
                        if (mediaController == null) {
                            currentPlayingState = PlaybackState.STATE_NONE;
                            mediaMetadata = null;
                            updateMediaMetadata();
                            return;
                        }

                        init();
                        mediaController.registerCallback(callback);

                        mediaMetadata = mediaController.getMetadata();
                        current_pos = 0;
                        updateMediaMetadata();

                    }
                };
                // The listener is registered before the initial pick, so session changes from this
                // point on are also tracked. getActiveSessions takes this service's component
                // because the caller must be an enabled notification listener.
                mediaSessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, componentName);
                mediaController = pickMediaController(mediaSessionManager.getActiveSessions(componentName));
                if (mediaController != null) {
                    init();
                    mediaController.registerCallback(callback);

                    mediaMetadata = mediaController.getMetadata();

                    mediaController.getSessionToken();

                    current_pos = 0;
                    updateMediaMetadata();
                }

                // Not reached when a SecurityException is thrown, so isOnline stays unchanged in
                // that case.
                isOnline = true;

            } catch (SecurityException ignored) {
            } finally {
                current_pos = 0;
                updateMediaMetadata();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mediaController != null) {
            return START_STICKY;
        }

        try {
            // Without notification listener access getActiveSessions throws a SecurityException,
            // which is swallowed as in onCreate. The finally block still broadcasts.
            mediaController = pickMediaController(mediaSessionManager.getActiveSessions(componentName));
            if (mediaController != null) {
                init();
                mediaController.registerCallback(callback);

                mediaMetadata = mediaController.getMetadata();
            }

        } catch (SecurityException ignored) {
        } finally {
            current_pos = 0;
            updateMediaMetadata();
        }
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {

    }

    /**
     * Builds the callback only on the first call; later calls do nothing. Call it before any
     * registerCallback, or a null callback would be registered.
     */
    public void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (callback == null) {
                callback = new MediaController.Callback() {
                    @Override
                    public void onSessionDestroyed() {
                        super.onSessionDestroyed();
                        mediaController = null;
                        transportControls = null;
                        mediaMetadata = null;
                        currentPlayingState = PlaybackState.STATE_NONE;
                        current_pos = 0;
                        updateMediaMetadata();
                    }

                    @Override
                    public void onSessionEvent(String event, Bundle extras) {
                        super.onSessionEvent(event, extras);
                        current_pos = 0;
                        updateMediaMetadata();
                    }

                    @Override
                    public void onPlaybackStateChanged(PlaybackState state) {
                        super.onPlaybackStateChanged(state);
                        // A null state counts as no state, at position 0.
                        currentPlayingState = state != null ? state.getState() : PlaybackState.STATE_NONE;
                        current_pos = state != null ? state.getPosition() : 0;
                        updateMediaMetadata();
                    }

                    @Override
                    public void onMetadataChanged(MediaMetadata metadata) {
                        super.onMetadataChanged(metadata);
                        mediaMetadata = metadata;
                        updateMediaMetadata();
                    }

                    @Override
                    public void onQueueChanged(List<MediaSession.QueueItem> queue) {
                        super.onQueueChanged(queue);
                    }

                    @Override
                    public void onQueueTitleChanged(CharSequence title) {
                        super.onQueueTitleChanged(title);
                    }

                    @Override
                    public void onExtrasChanged(Bundle extras) {
                        super.onExtrasChanged(extras);
                    }

                    @Override
                    public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
                        super.onAudioInfoChanged(info);
                    }
                };
            }

        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            currentPlayingState = PlaybackState.STATE_NONE;
            if (mediaController != null) {
                mediaController.unregisterCallback(callback);
            }
            mediaController = null;
            transportControls = null;
            isOnline = false;

            mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
        }
    }

    /**
     * First reads the controller's live playback state, which overrides whatever a callback just
     * stored. It then publishes fields only when a controller, metadata and transport controls
     * exist and the state is not STATE_NONE. For example, a paused track (STATE_PAUSED) with
     * metadata still updates every field.
     */
    private void updateMediaMetadata() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaController != null && mediaController.getPlaybackState() != null) {
                currentPlayingState = Objects.requireNonNull(mediaController.getPlaybackState()).getState();
            }

            if (mediaController == null || mediaMetadata == null || transportControls == null || currentPlayingState == PlaybackState.STATE_NONE) {
                // Fields are cleared only when there is no metadata. If, say, the state is
                // STATE_NONE but metadata is still present, the previous values stay in place and
                // are broadcast unchanged.
                if (mediaMetadata == null) {
                    current_artist = null;
                    current_album = null;
                    current_song = null;
                    current_art = null;
                }
                sendBroadcast(new Intent(media_update));
                return;
            }

            try {
                // If reading the duration throws, the exception is only printed and duration keeps
                // its previous value.
                duration = mediaMetadata.getLong(MediaMetadata.METADATA_KEY_DURATION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Art is tried in a fixed order: ART, then ALBUM_ART, then DISPLAY_ICON. It can stay
            // null.
            current_art = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
            if (current_art == null)
                current_art = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (current_art == null)
                current_art = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);

            // The artist falls back through ALBUM_ARTIST, AUTHOR, DISPLAY_SUBTITLE, WRITER and
            // COMPOSER before ending as "". The title falls back to DISPLAY_TITLE.
            current_artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            current_song = mediaMetadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            if (current_song == null) {
                current_song = mediaMetadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
            }
            current_album = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM);

            if (current_artist == null) {
                current_artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
            }
            if (current_artist == null) {
                current_artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_AUTHOR);
            }
            if (current_artist == null) {
                current_artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
            }
            if (current_artist == null) {
                current_artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_WRITER);
            }
            if (current_artist == null) {
                current_artist = mediaMetadata.getString(MediaMetadata.METADATA_KEY_COMPOSER);
            }
            if (current_artist == null) {
                current_artist = "";
            }

            if (current_song == null) {
                current_song = "";
            }
            if (current_album == null) {
                current_album = "";
            }

            // An album that is missing or empty shows the device model instead. For example,
            // metadata with no ALBUM key gives null, then "", then Build.MODEL.
            if (current_album.equals("")) {
                current_album = Build.MODEL;
            }
            sendBroadcast(new Intent(media_update));
        }
    }

    // Prefers a session that is currently playing, otherwise falls back to the first one.
    private MediaController pickMediaController(List<MediaController> controllers) {
        MediaController controller = null;
        boolean foundPlaying = false;
        for (int i = 0; i < controllers.size(); i++) {
            controller = controllers.get(i);
            if (controller != null && controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING) {
                transportControls = controller.getTransportControls();
                foundPlaying = true;
                break;
            }
        }
        if (!foundPlaying && controllers.size() > 0) {
            controller = controllers.get(0);
            transportControls = controller.getTransportControls();
        }
        // Happens only with an empty list. Controls and state are reset so that
        // updateMediaMetadata takes its early-exit path.
        if (controller == null) {
            transportControls = null;
            currentPlayingState = PlaybackState.STATE_NONE;
        }
        return controller;
    }

}
