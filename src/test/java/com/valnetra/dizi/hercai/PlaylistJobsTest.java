package com.valnetra.dizi.hercai;

import static com.valnetra.dizi.hercai.TestSupport.app;
import static com.valnetra.dizi.hercai.TestSupport.idle;
import static com.valnetra.dizi.hercai.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * PM prefixes the manager's actions and broadcasts, PX its extras, and X the player's extras.
     */
    private static final String PM = "com.example.dizi.hercai.Audio284681.PlaylistManager.";
    private static final String PX = "com.example.dizi.hercai.PlaylistManager.extra.";
    private static final String X = "com.example.dizi.hercai.extra.";
    private static final String FILE = "Audio284681_playlist.json";
    private static final String ID = "Audio284681/playlist_771181_622955_284681";
    private TestSupport.Broadcasts seen;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
        Audio284681_PlaylistManager.setCurrentPlaylist(null);
        // Listens for both the manager's broadcasts and the player's state, error and position
        // broadcasts.
        seen = new TestSupport.Broadcasts(PM + "broadcast.PLAYLIST_LOADED", PM + "broadcast.PLAYLIST_NOT_LOADED",
                PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR",
                "com.example.dizi.hercai.broadcast.STATE_CHANGED", "com.example.dizi.hercai.broadcast.ERROR",
                "com.example.dizi.hercai.broadcast.POSITION_CHANGED");
    }

    /**
     * Runs one manager job synchronously and returns the status it stored. Extras come as
     * name/value pairs, and the value's class picks the putExtra overload: Long, then Integer,
     * otherwise Boolean. For example, ("MAX_AGE_MILLISECS", 60000L) becomes a long extra of 60000.
     */
    private PlaylistStatus manage(String action, String file, Object... extras) {
        Intent intent = new Intent(PM + "action." + action);
        if (file != null) intent.putExtra(PX + "FILENAME", file);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra(PX + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) intent.putExtra(PX + extras[i], (Integer) extras[i + 1]);
            else intent.putExtra(PX + extras[i], (Boolean) extras[i + 1]);
        }
        Audio284681_PlaylistManager manager = Robolectric.buildService(Audio284681_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        return Audio284681_PlaylistManager.readStatus(app());
    }

    /**
     * Expands a skeleton whose source is ID from four parallel string arrays, saving it to FILE if
     * asked.
     */
    private PlaylistStatus expand(boolean save) {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app());
        skeleton.source = ID;
        Audio284681_PlaylistManager.setCurrentPlaylist(skeleton.build());
        return manage("EXPAND", FILE, "FILES_RES_ID", R.array.Audio284681_track_files,
                "TITLES_RES_ID", R.array.Audio284681_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio284681_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio284681_track_types, "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void loadReportsEachOutcome() throws Exception {
        // With no file saved yet, loading gives NOT_FOUND and a PLAYLIST_NOT_LOADED broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, manage("LOAD", FILE));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), seen.actions());
        // An empty file name gives ERROR_LOADING, reported as the second broadcast, an ERROR.
        assertEquals(PlaylistStatus.ERROR_LOADING, manage("LOAD", ""));
        assertEquals("ERROR", seen.actions().get(1));

        expand(true);
        Playlist saved = Audio284681_PlaylistManager.getCurrentPlaylist();
        Audio284681_PlaylistManager.setCurrentPlaylist(null);
        // The list was just saved, so it is younger than 60 seconds and loads as FRESH.
        assertEquals(PlaylistStatus.FRESH, manage("LOAD", FILE, "MAX_AGE_MILLISECS", 60000L));
        assertEquals(ID, seen.last("PLAYLIST_LOADED").getStringExtra(PX + "PLAYLIST_ID"));
        Playlist loaded = Audio284681_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertTrue(loaded.matches(saved));
        // The third item's type survives the save and load as a live stream.
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);

        // Sleeping 5 ms makes the saved file older than the 1 ms limit below, so it loads as
        // STALE.
        Thread.sleep(5);
        assertEquals(PlaylistStatus.STALE, manage("LOAD", FILE, "MAX_AGE_MILLISECS", 1L));
    }

    @Test
    public void expandBuildsItemsFromArraysAndSaves() {
        assertEquals(PlaylistStatus.SAVED, expand(true));
        // Expanding with save on sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen.actions());
        Playlist list = Audio284681_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, list.size());
        assertEquals("tone_a440.ogg", list.getItem(0).uri);
        assertEquals("Tone in E", list.getItem(1).title);
        // An index past the end gives null, not an exception.
        assertNull(list.getItem(3));
        assertTrue(app().getFileStreamPath(FILE).exists());

        Audio284681_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist and no array extras, expanding fails with ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, manage("EXPAND", FILE));

        // A play that waits for the list gets it as expanded.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(X + "PLAYLIST_ID", ID);
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app(), 2,
                Audio284681_PlaylistManager.createLoadIntent(app(), FILE), PendingIntent.FLAG_IMMUTABLE));
        // The play names a list that is not loaded yet, so the service waits for it.
        service.onStartCommand(play, 0, 1);
        expand(false);
        // The list expanded afterwards, without saving, reaches the waiting service once the
        // looper runs.
        idle();
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void saveNeedsFileNameAndCancelStopsWork() {
        expand(false);
        assertEquals(PlaylistStatus.SAVED, manage("SAVE", FILE));
        // With no file name, the save fails with ERROR_SAVING, and the ERROR broadcast carries
        // that status.
        assertEquals(PlaylistStatus.ERROR_SAVING, manage("SAVE", null));
        assertEquals("ERROR_SAVING", seen.last("broadcast.ERROR").getStringExtra(PX + "STATUS"));

        Audio284681_PlaylistManager manager = Robolectric.buildService(Audio284681_PlaylistManager.class).create().get();
        // A CANCEL sent before the job runs makes the next EXPAND stop, leaving
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PM + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio284681_PlaylistManager.readStatus(app()));
    }

    private static Playlist webList(String... names) {
        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(ID, "Web");
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = "http://host.test/" + names[i];
            types[i] = "WEB_FILE";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(names[i]), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        return exp.expand(names, names, names, types).build();
    }

    /**
     * Sends one player action. -1 as the index is passed for actions that do not pick a track.
     */
    private static void play(AudioService service, String action, int index) {
        Intent intent = new Intent("com.example.dizi.hercai.audio.action." + action);
        intent.putExtra(X + "TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Advances the main looper's clock; 2500 ms is past the end of each 2000 ms track.
     */
    private static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playbackControls() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(webList("a.ogg", "b.ogg", "c.ogg"));
        play(service, "PLAY", 0);
        // Playing gives two state broadcasts, the first being Preparing.
        assertEquals(Arrays.asList("STATE_CHANGED", "STATE_CHANGED"), seen.actions());
        assertEquals("Preparing", seen.caught.get(0).getStringExtra(X + "STATE"));
        assertEquals(AudioService.State.Playing, service.getState());
        // The now-playing text is the item's title, which webList sets to its URL.
        assertEquals("http://host.test/a.ogg", service.getNowPlayingText());
        play(service, "PAUSE", -1);
        assertEquals(AudioService.State.Paused, service.getState());
        play(service, "PLAY", 0);
        assertEquals(AudioService.State.Playing, service.getState());
        service.seekTo(500);
        // Seeking broadcasts the new position in milliseconds.
        assertEquals(500, seen.last("POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", 0));
        assertEquals(500, service.getCurrentPosition());
        play(service, "NEXT", -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        play(service, "PREVIOUS", -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        play(service, "STOP", -1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(app().getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void trackEndMovesOnByRepeatAndShuffle() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = webList("a.ogg", "b.ogg", "c.ogg");
        service.setPlaylist(list);
        play(service, "PLAY", 2);
        playFor(2500);
        // With the default repeat mode, the end of the last track stops playback.
        assertEquals(AudioService.State.Stopped, service.getState());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(service, "PLAY", 1);
        playFor(2500);
        // ONE_TRACK plays the same track again, so the index stays 1 and playback goes on.
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(service, "PLAY", 2);
        playFor(2500);
        // ALL_TRACKS wraps from the last track (2) back to the first.
        assertEquals(0, list.getCurrentIndex());

        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The shuffle order 0, 2, 1 makes the track after 0 be index 2, which the next track end
        // checks.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        playFor(2500);
        assertEquals(2, list.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void sourceThatFailsReportsError() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist list = webList("a.ogg");
        list.items.add(new AudioItem("http://host.test/unknown.ogg", "Unknown", "", AudioItem.Type.WEB_FILE));
        service.setPlaylist(list);
        play(service, "PLAY", 1);
        // The longer key picks the player's ERROR apart from the manager's, whose action also ends
        // in broadcast.ERROR.
        assertEquals(app().getString(R.string.unable_to_play, "Unknown"),
                seen.last("hercai.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playAfterDownloadLoadsTheListThenPlays() {
        Audio284681_PlaylistManager.setCurrentPlaylist(webList("a.ogg", "b.ogg"));
        // Saves the two-item list so the load intent below can find it.
        manage("SAVE", FILE);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(X + "TRACK_INDEX", 1);
        play.putExtra(X + "PLAYLIST_ID", ID);
        play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app(), 2,
                Audio284681_PlaylistManager.createLoadIntent(app(), FILE), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service has no list until the load it started has run.
        assertNull(service.getPlaylist());
        Robolectric.buildService(Audio284681_PlaylistManager.class).create().get()
                .onHandleIntent(started(Audio284681_PlaylistManager.class));
        idle();
        assertNotNull(service.getPlaylist());
        // Once the list arrives, the track index from the original play intent is applied.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }
}
