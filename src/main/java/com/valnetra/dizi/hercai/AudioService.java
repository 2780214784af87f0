/*
 * Runs one MediaPlayer at a time for the held Playlist, driven by start intents (PLAY, PAUSE,
 * STOP, NEXT, PREVIOUS) and by the player's prepared, completion and error callbacks. Every state
 * change goes through setState, which mirrors the state into the playlist, broadcasts it and
 * starts or stops a once-a-second idle count. A PLAY for a playlist not yet held sends the
 * request's load intent and parks the index. The playlist manager's static callbacks then reach
 * the running instance and hand the list over on the main thread.
 */
package com.valnetra.dizi.hercai;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the app under the playlist's folder,
 * web files and live streams. It moves on when a track ends by the repeat and shuffle modes and
 * tells its clients through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.example.dizi.hercai.audio.action.";
    private static final String BROADCAST = "com.example.dizi.hercai.broadcast.";
    private static final String EXTRA = "com.example.dizi.hercai.extra.";
    /** Idle seconds after which a player that is not playing stops its service. */
    private static final int IDLE_LIMIT = 30 * 60;

    /** The running service, for the playlist manager's static callbacks. */
    private static AudioService instance;

    /** Seconds the player has been idle; clients reset it when they use the player. */
    int idleSeconds;
    /**
     * Set by a PLAY that must wait for its playlist; a client clearing it through setAutoStart
     * keeps playlistArrived from playing.
     */
    private boolean autoStart;
    /**
     * The id a waiting PLAY is for; null when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * Main-looper handler for the idle ticks and the playlist callbacks, so these run on the same
     * thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * Counts one idle second per run and reposts itself each second, stopping without a repost
     * while playing or preparing; setState restarts it on pause or stop. With IDLE_LIMIT at 1800,
     * about thirty minutes paused or stopped end the service.
     */
    private final Runnable idleTick = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing || state == State.Preparing) {
                return;
            }
            if (++idleSeconds >= IDLE_LIMIT) {
                stopSelf();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Reaches only a created, not yet destroyed service, and posts to the main thread rather than
     * touching its fields from the caller's thread.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(() -> service.playlistArrived(playlist));
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** A PLAY that waited for its playlist plays once the list arrives, unless a client called it off. */
    private void playlistArrived(Playlist list) {
        // Example: a PLAY for id "p1" at index 3 waits; a list "p1" arriving plays track 3, while
        // a list "p2" is ignored but still clears the wait.
        if (autoStart && list != null && list.id != null && list.id.equals(pendingPlaylistId)) {
            setPlaylist(list);
            play(pendingIndex);
        }
        pendingPlaylistId = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(idleTick);
        release();
        // Clears the static reference only if a newer instance has not already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads only when both an id and a load intent came and the held list is missing or
            // has another id; otherwise the held list is used.
            if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The list is not here yet: have it loaded, and play once it arrives.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                autoStart = true;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else if (state == State.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Plays only when the playlist reports that it moved; otherwise nothing changes.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPrevAction() {
        return ACTION + "PREVIOUS";
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the track comes over the network rather than from the app. */
    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.isWebUrl();
    }

    boolean hasTrack() {
        // Excludes Preparing, so position, duration and seeking never touch a player still
        // preparing.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == State.Stopped) {
            return getString(R.string.no_track);
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /** Milliseconds into the track, or -1 with no track. */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 with no track or no known length. */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // Clients hear the requested position at once, not the one the player settles on.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // When isValidIndex rejects the index, the current track is kept, or the first when none
        // is current: index 9 with current -1 picks 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        AudioItem item = playlist.getCurrentItem();
        // The old player is released first, so at most one MediaPlayer exists and its callbacks
        // cannot act on the new track.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist's folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3"; an empty folder opens the uri as is.
                String path = (playlist.folder != null && playlist.folder.length() > 0)
                        ? playlist.folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state and TRACK_CHANGED go out before prepareAsync, so clients learn of the new
            // track before onPrepared starts it.
            setState(State.Preparing);
            Intent changed = broadcast("TRACK_CHANGED");
            changed.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
            broadcastManager.sendBroadcast(changed);
            broadcastNowPlaying();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(State.Stopped);
            broadcastError(getString(R.string.unable_to_play, item.title));
        }
    }

    private void resume() {
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        release();
        setState(State.Stopped);
        broadcastNowPlaying();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Whether a next track exists is the playlist's decision; without one, playback stops and
        // the now-playing text falls back to the no-track string.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        release();
        setState(State.Stopped);
        broadcastError(getString(R.string.unable_to_play, (item != null) ? item.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (newState == State.Playing) {
            idleSeconds = 0;
        }
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Removing before reposting keeps a single tick chain; Playing and Preparing leave none
        // running.
        handler.removeCallbacks(idleTick);
        if (newState == State.Paused || newState == State.Stopped) {
            handler.postDelayed(idleTick, 1000);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // A filter matches only if it lists every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
