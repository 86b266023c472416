/*
 * Keeps one MediaPlayer at a time for the current track. play(index) releases the old player,
 * records the index in the playlist, broadcasts the change and prepares the new player
 * asynchronously, and onPrepared then starts it. Every state change passes through setState, which
 * mirrors it into the playlist and broadcasts it together with the player type and the current
 * item. Bound clients use the getters and seekTo directly, while transport commands arrive through
 * onStartCommand. On completion the service advances through the playlist; on an error it stops
 * and broadcasts ERROR.
 */
package com.pritetix.mihrajanatecha3if;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Screens bind to it (action audio.action.START) and start it
 * with the play, pause, stop, previous and next actions; it reports its state, the now-playing
 * text, seeks, track changes and errors in broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the initial state, and stop() and fail() both return to it.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.pritetix.mihrajanatecha3if.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";

    /** Where in the next track playback starts, in ms; used once, then back to 0. */
    public int playlistIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; every call that needs a ready player
     * checks it.
     */
    private boolean prepared;
    /**
     * The last PLAYER_TYPE sent with PLAY, kept across calls and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private String nowPlayingText;
    /**
     * Read only while no playlist is set; setPlaylist does not copy it into a new playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until a track is played, the now-playing text is the no-track string.
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch, and the call only returns.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
            // Resuming the same paused index continues from the paused position; any other index,
            // or any other state, starts that track afresh.
            if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause in any other state, Preparing included, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // PREVIOUS always replays the playlist's current index after previous(), while NEXT
            // plays only when next() returns true.
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service to redeliver a command
        // once it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only stores the reference: it starts nothing and does not copy repeatMode into the
        // playlist.
        this.playlist = playlist;
    }

    /** With true, plays the playlist's current track at once when nothing plays. */
    public void setAutoStart(boolean autoStart) {
        // Acts only from Stopped; a paused or preparing track is left alone, and false does
        // nothing.
        if (autoStart && state == PlaybackState.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** A live stream is loaded or playing. */
    public boolean isStreaming() {
        // Preparing and Paused count too, as long as the item's type is STREAM.
        return state != PlaybackState.Stopped && currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: its duration, position and now-playing text are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms; -1 when no track is loaded. */
    public int getPosition() {
        // The -1 keeps callers away from a released or still-preparing player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms; -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored before onPrepared. Otherwise the POSITION_CHANGED broadcast carries the
        // requested position, not the one the player lands on.
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A set playlist's own mode wins over the local copy.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void play(int index) {
        // With no playlist, or a null item, the method returns before anything is released.
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive, and prepared stays false until the
        // new one is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title;
        // The broadcasts go out in this order: TRACK_CHANGED, then STATE_CHANGED with Preparing,
        // then the new now-playing text, all before the data source is set.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // The listeners are attached before prepareAsync, so no callback is missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder music and uri a.mp3
                // open music/a.mp3, and an empty folder uses the uri alone.
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // openFd throws for a compressed asset, and that exception reaches fail() like any
                // other IOException.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd);
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so toString() at least gives the class name for
            // the ERROR broadcast.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Stopping first means STATE_CHANGED with Stopped is sent before ERROR.
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pending start offset is applied once and then cleared: 30000 seeks 30 s in before
        // start, and the next track starts at 0.
        if (playlistIndex > 0) {
            mp.seekTo(playlistIndex);
            playlistIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the repeat mode says, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // playlist.next with TRACK_ENDED decides whether another track plays; false, or no
        // playlist at all, ends in Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // what and extra are MediaPlayer's error codes, formatted into the message. Returning true
        // marks the error as handled, so MediaPlayer does not call onCompletion afterwards.
        fail(getString(R.string.error_playing_track, what, extra));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", playerType);
        // currentItem is null before the first play and is otherwise parceled as an AudioItem.
        intent.putExtra(P + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        // setPackage keeps delivery inside this app, and a receiver's filter must list the DEFAULT
        // category to match these intents.
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
