/*
 * Drives AudioService directly, without a screen, by passing it intents through onStartCommand and
 * then idling the main looper so that queued work finishes before each check. The shadow media
 * player gives every source a length of one second, so a test ends a track by moving the looper
 * past that length. Results are read from three places: the service's getters, the shared Playlist
 * that set-up hands to the service, and the STATE_CHANGED broadcasts the application has recorded
 * in order. Set-up runs before each test. It installs the media info provider, builds a fresh
 * service and attaches a three-track playlist.
 */
package com.pritetix.mihrajanatecha3if;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package prefix on which every action, broadcast and extra name in these tests is built. If
     * it does not match the app's names, states() finds no matching broadcasts and returns an
     * empty list.
     */
    private static final String P = "com.pritetix.mihrajanatecha3if.";
    /**
     * Length in milliseconds that each shadowed source reports. Both endTrack and the duration
     * check depend on it.
     */
    private static final int TRACK_MS = 1000;

    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // host set-up: every data source plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // create() runs the service's onCreate, so setPlaylist below acts on a service that has
        // already been set up.
        service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio171503/test", "Test");
        // Three tracks are built from four parallel arrays, with one entry per track: two assets
        // at indexes 0 and 1, then a stream at index 2. The tests rely on these positions.
        playlist = builder.addTracks(new String[] {"intro.wav", "outro.wav", "http://127.0.0.1:18765/live"},
                new String[] {"Intro", "Outro", "Live"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "stream"}).build();
        service.setPlaylist(playlist);
    }

    /**
     * Idling the main looper after the command lets posted preparation and broadcasts finish
     * before the caller asserts anything.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void endTrack() {
        // Moving the clock 1010 ms takes it just past the one-second track, so the shadow player
        // completes and the service's end-of-track handling runs.
        ShadowLooper.idleMainLooper(TRACK_MS + 10, TimeUnit.MILLISECONDS);
    }

    /** The states broadcast so far, in order. */
    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Other broadcasts, such as position and now-playing changes, are skipped, so the list
            // holds only state names, in the order they were sent.
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playPauseResumeAndStop() {
        // Index 1 is Outro. The playlist's current index moves with it, which shows that the test
        // and the service hold the same Playlist.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Outro", service.getNowPlayingText());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        // After stop, the position reads -1, not 0.
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        // Each command adds one state, except the first play, which passes through Preparing
        // before it reaches Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        List<Intent> sent = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> (P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(i.getAction())
                && "Outro".equals(i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"))));
    }

    @Test
    public void liveStreamIsStreamingAndSeekIsBroadcast() {
        send(service.getPlayAction(), 0);
        // seekTo is called directly, not through an intent. Its broadcast must be the newest one,
        // and it must carry the requested 500 in the seek extra.
        service.seekTo(500);
        List<Intent> sent = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(P + "broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(500, last.getIntExtra(P + "extra.SEEK_POSITION", 0));
        // Index 0 is an asset and does not count as streaming. Two next commands then reach index
        // 2, the stream.
        assertFalse(service.isStreaming());

        send(service.getNextAction(), 0);
        send(service.getNextAction(), 0);
        assertTrue(service.isStreaming());
        assertEquals("Live", service.getCurrentItem().title);
        // Previous moves from index 2 back to index 1.
        send(service.getPreviousAction(), 0);
        assertEquals("Outro", service.getCurrentItem().title);
    }

    @Test
    public void trackEndMovesOnAsTheRepeatModeSays() {
        // With repeat off, one track end moves from index 1 to 2. The end of that last track then
        // stops playback instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        endTrack();
        assertEquals(2, playlist.getCurrentIndex());
        endTrack();
        assertTrue(service.isStopped());

        // Repeat one replays the same index after the track ends and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Repeat all wraps from the last index, 2, back to 0, and the now-playing text follows it.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        endTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Intro", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void interstitialHelperRemembersTheItemPausedOnceAsked() {
        // The helper listens on the application for state broadcasts. It records the paused item
        // only once capturePausedItem is set, and it clears the flag after one capture.
        // Unregistering at the end keeps its receiver from staying on the application after this
        // test.
        InterstitialHelperBase.registerStateReceiver(RuntimeEnvironment.getApplication());
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertEquals(null, InterstitialHelperBase.pausedItem);

        InterstitialHelperBase.capturePausedItem = true;
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), 0);
        assertEquals("Outro", InterstitialHelperBase.pausedItem.title);
        assertFalse(InterstitialHelperBase.capturePausedItem);
        InterstitialHelperBase.unregisterStateReceiver(RuntimeEnvironment.getApplication());
    }
}
