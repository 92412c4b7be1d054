/*
 * Tests IosMusicService and the music panel on the lock screen. The service follows one media
 * session from those the system lists and publishes that session's track and state in static
 * fields. session registers players with the MediaSessionManager shadow in the order it is called,
 * so list order decides which one is followed when none is playing. The first test drives the
 * panel's buttons and checks the media keys they send. The second changes and ends sessions and
 * reads the static fields. The last refuses the session list and checks that an update is still
 * broadcast.
 */
package com.garvobex.iphonelockscreen.lock_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenneto.garvobex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class IosMusicServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Saved before setUp changes the default, so tearDown can restore it for later tests in the
     * same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // A zone half an hour off UTC: the panel's lengths of time must not move with it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Clears lock_view and sets the music state to none, so each test builds its own panel.
        IosLockServiceTest.setUpLock();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static PlaybackState state(int state, long position) {
        // Speed 1 is normal playback; the position is in milliseconds.
        return new PlaybackState.Builder().setState(state, position, 1f).build();
    }

    /** A player's media session, as the system lists it to notification listeners. */
    private MediaController session(String tag, int state, MediaMetadata metadata) {
        // The state and metadata are set through the controller's shadow before it is added, so
        // the manager lists the session with that data.
        MediaController controller = new MediaSession(app, tag).getController();
        shadowOf(controller).setPlaybackState(state(state, 0));
        shadowOf(controller).setMetadata(metadata);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        return controller;
    }

    private static int icon(View lock) {
        // The resource id the button's drawable was created from, which tells play from pause.
        return shadowOf(((ImageView) lock.findViewById(R.id.ios_music_playbtn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void lockScreenMusicPanelShowsThePlayingTrackAndDrivesThePlayer() {
        // The paused session is listed first, yet the playing one must be the one shown.
        session("radio", PlaybackState.STATE_PAUSED, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "News").build());
        MediaController player = session("player", PlaybackState.STATE_PLAYING, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Band")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album").putLong(MediaMetadata.METADATA_KEY_DURATION, 120_000).build());
        Robolectric.buildService(IosMusicService.class).create().startCommand(0, 1);
        // Started with no extra, after the music service has read the sessions.
        Robolectric.buildService(IosLockService.class, new Intent(app, IosLockService.class)).create().startCommand(0, 1);
        View lock = IosLockService.lock_view;
        // A 30 s position delivered through the session's callback. The 20 ms idle lets the panel
        // update.
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PLAYING, 30_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        assertEquals(View.VISIBLE, lock.findViewById(R.id.ios_music_panel).getVisibility());
        assertEquals("Song Band Album", IosLockServiceTest.text(lock, R.id.ios_music_songtext) + " " + IosLockServiceTest.text(lock, R.id.ios_music_bandtext)
                + " " + IosLockServiceTest.text(lock, R.id.ios_music_albumtext));
        // Elapsed 30,000 ms shows as 00:30, and the remaining 120,000 − 30,000 = 90,000 ms shows
        // as "- 01:30" in the end-time field. Both hold in a +5:30 zone, so they are formatted as
        // lengths of time, not clock times.
        assertEquals("00:30 - 01:30", IosLockServiceTest.text(lock, R.id.ios_music_start_time) + " " + IosLockServiceTest.text(lock, R.id.ios_music_end_time));
        // While playing, the button shows pause.
        assertEquals(R.drawable.ios11_music_controller_pause, icon(lock));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        lock.findViewById(R.id.ios_music_nextbtn).performClick();
        lock.findViewById(R.id.ios_music_playbtn).performClick();
        // Each click sends a key down and a key up, so two clicks give four events: next first and
        // play-pause last.
        assertEquals(4, shadowOf(audio).getDispatchedMediaKeyEvents().size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, shadowOf(audio).getDispatchedMediaKeyEvents().get(3).getKeyCode());

        // The player reports the pause: the panel shows the play button.
        shadowOf(player).setPlaybackState(state(PlaybackState.STATE_PAUSED, 31_000));
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED, 31_000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(R.drawable.ios11_music_controller_play, icon(lock));
        // A position of 31,000 ms gives 00:31.
        assertEquals("00:31", IosLockServiceTest.text(lock, R.id.ios_music_start_time));
    }

    @Test
    public void followsThePlayingSessionElseTheFirstAndFillsMissingFields() {
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // No session is playing, so the first listed is followed. Its display title and composer
        // are used for title and artist, the device model fills the missing album, and its display
        // icon becomes the art.
        MediaController first = session("first", PlaybackState.STATE_PAUSED, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "First").putString(MediaMetadata.METADATA_KEY_COMPOSER, "Composer")
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, art).build());
        MediaController second = session("second", PlaybackState.STATE_PAUSED, new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Second").build());
        Robolectric.buildService(IosMusicService.class).create();
        assertEquals("First Composer " + Build.MODEL, IosMusicService.current_song + " "
                + IosMusicService.current_artist + " " + IosMusicService.current_album);
        assertSame(art, IosMusicService.current_art);
        assertEquals(PlaybackState.STATE_PAUSED, IosMusicService.currentPlayingState);

        // The second player starts; the session list changes.
        shadowOf(second).setPlaybackState(state(PlaybackState.STATE_PLAYING, 0));
        // Adding a session changes the list, so the service picks again and finds the second
        // session playing.
        session("third", PlaybackState.STATE_PAUSED, new MediaMetadata.Builder().build());
        // With no artist the field is empty, hence the two spaces. The album again falls back to
        // Build.MODEL, and no art is set.
        assertEquals("Second  " + Build.MODEL, IosMusicService.current_song + " "
                + IosMusicService.current_artist + " " + IosMusicService.current_album);
        assertNull(IosMusicService.current_art);
        assertEquals(PlaybackState.STATE_PLAYING, IosMusicService.currentPlayingState);
        // The first player's session ends: it is no longer followed.
        shadowOf(first).executeOnSessionDestroyed();
        shadowOf(Looper.getMainLooper()).idle();
        // Ending a session that isn't followed leaves the followed one in place.
        assertEquals("Second", IosMusicService.current_song);
        assertEquals(PlaybackState.STATE_PLAYING, IosMusicService.currentPlayingState);

        // Its session ends: nothing is left to show or drive.
        shadowOf(second).executeOnSessionDestroyed();
        shadowOf(Looper.getMainLooper()).idle();
        // The paused third session with empty metadata is not taken up in the second's place.
        assertEquals(PlaybackState.STATE_NONE, IosMusicService.currentPlayingState);
        assertNull(IosMusicService.current_song);
        assertNull(IosMusicService.transportControls);
    }

    /** The system refuses the session list to a listener without notification access. */
    @Implements(MediaSessionManager.class)
    public static class NoListenerAccess extends ShadowMediaSessionManager {
        @Implementation
        @Override
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // Thrown for any listener, as the system does for a listener without notification
            // access.
            throw new SecurityException("Missing permission to control media.");
        }
    }

    @Test
    @Config(shadows = NoListenerAccess.class)
    public void startedWithoutNotificationAccessReportsNoTrack() {
        Robolectric.buildService(IosMusicService.class).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the media update, so listeners are still told when no sessions can
        // be read.
        assertEquals(IosMusicService.media_update, sent.get(sent.size() - 1).getAction());
    }
}
