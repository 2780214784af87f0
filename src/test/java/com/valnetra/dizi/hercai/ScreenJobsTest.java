/*
 * Drives the Audio284681 screen end to end through Host. Tests cover loading and saving the
 * playlist, playback from the list and the transport buttons, shuffle and repeat modes surviving a
 * relaunch, sharing, refreshing, scroll restore and the cache context items. A local WebHost
 * serves web tracks for the cache test and is stopped after every test. Helpers lay out the
 * RecyclerView before rows are read, and they send menu items by id, then let Host.run finish the
 * work those clicks start.
 */
package com.valnetra.dizi.hercai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private Host host;
    private TestSupport.WebHost web;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        web = new TestSupport.WebHost();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /**
     * Three tracks of different kinds: a bundled asset, a file on the local web host and a live
     * stream, given as title or path and kind pairs.
     */
    private Playlist webTracks() throws Exception {
        return host.tracks("tone_a440.ogg", "ASSET", web.url("/track.ogg"), "WEB_FILE", web.url("/stream"), "LIVE_STREAM");
    }

    private RecyclerView list() {
        return host.screen.findViewById(R.id.recycler);
    }

    /**
     * The list is measured and laid out at 480x800 first, because findViewHolderForAdapterPosition
     * finds only holders that are laid out. The row text is prefixed with "> " when the row's
     * current-track marker is visible.
     */
    private String row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        String marker = item.findViewById(R.id.item_current).getVisibility() == View.VISIBLE ? "> " : "";
        return marker + ((android.widget.TextView) item.findViewById(R.id.item_title)).getText();
    }

    /**
     * A RoboMenuItem carries only the id, which is all onOptionsItemSelected needs here; host.run
     * lets any work it started finish.
     */
    private void menu(int id) throws Exception {
        host.screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    @Test
    public void openingLoadsExpandsAndSavesTheList() throws Exception {
        host.launch(null);
        // Opening with no playlist given yields three rows, and the list is saved with status
        // SAVED.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone in A", row(0));
        assertEquals("Tone radio", row(2));
        assertEquals(PlaylistStatus.SAVED, Audio284681_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio284681_playlist.json").exists());
        // Nothing plays yet, so the track title shows the no_track text.
        assertEquals(host.app.getString(R.string.no_track), host.text(R.id.track_title));
    }

    /** The screen built where the playlist resource says the list is not expandable. */
    public static class NotExpandable extends Audio284681 {
        /**
         * True only while onCreate runs, so the overridden resources affect only the screen's
         * setup.
         */
        private boolean creating;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            creating = true;
            super.onCreate(savedInstanceState);
            creating = false;
        }

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // During onCreate this returns a Resources over the same assets, metrics and
            // configuration whose only change is the expandable flag.
            return !creating ? base : new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // For the expandable flag this returns false without a lookup; every other id
                    // uses the real value.
                    return id != R.bool.playlist_is_expandable && super.getBoolean(id);
                }
            };
        }
    }

    @Test
    public void notExpandableListIsBuiltInline() throws Exception {
        // Built directly rather than through Host so that the subclass's resources are used.
        NotExpandable screen = Robolectric.buildActivity(NotExpandable.class).setup().get();
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tone in E", ((PlaylistAdapter) list.getAdapter()).playlist.getItem(1).title);
        // The inline list still has three items, but unlike the expandable path it writes no
        // playlist file.
        assertFalse(host.app.getFileStreamPath("Audio284681_playlist.json").exists());
    }

    @Test
    public void playingFromTheListAndTheControls() throws Exception {
        host.launch(null);
        // Called only to lay out the list so that row 0 has a view to click.
        row(0);
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        assertEquals(AudioService.State.Playing, host.player.getState());
        assertEquals("Tone in A", host.text(R.id.track_title));
        // The asset tone is three seconds long, shown as 0:03.
        assertEquals("0:03", host.text(R.id.time_total));
        assertEquals("> Tone in A", row(0));
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, host.screen.findViewById(R.id.play).getVisibility());

        host.click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.player.getState());
        assertEquals(View.VISIBLE, host.screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = host.screen.findViewById(R.id.seekbar);
        // A user-driven progress of 1000 seeks the player to 1000 ms, so the current time reads
        // 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, host.player.getCurrentPosition());
        assertEquals("0:01", host.text(R.id.time_current));
        host.click(R.id.play);
        assertEquals(AudioService.State.Playing, host.player.getState());
        host.click(R.id.next);
        assertEquals("Tone in E", host.player.getNowPlayingText());
        host.click(R.id.prev);
        assertEquals("Tone in A", host.player.getNowPlayingText());
        host.click(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.player.getState());
        // Restarting play before the menu stop shows that the menu item stops playback as well as
        // the button.
        host.click(R.id.play);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, host.player.getState());
    }

    private boolean checked(Menu menu, int id) {
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() throws Exception {
        host.launch(null);
        host.click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves one step: current song, then all songs, then off,
        // with a toast at each step.
        host.click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        host.click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Leaves repeat on single and shuffle on so that the relaunch below can check both were
        // kept.
        menu(R.id.repeat_mode_single);

        host.controller.pause().stop().destroy();
        host.launch(null);
        Menu menu = shadowOf(host.screen).getOptionsMenu();
        // onPrepareOptionsMenu must run before reading checked states, since it sets them from the
        // stored modes.
        host.screen.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_single));
        menu(R.id.shuffle_mode_off);
        host.screen.onPrepareOptionsMenu(menu);
        assertTrue(checked(menu, R.id.shuffle_mode_off));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppName() throws Exception {
        host.launch(null);
        menu(R.id.share);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // With nothing playing, the share text names the app.
        assertEquals(host.app.getString(R.string.listening_to, "Hercai"), share.getStringExtra(Intent.EXTRA_TEXT));
        host.select(4, 1);
        // Once a track has been chosen, its title fills the text and its address follows after a
        // space.
        assertEquals(host.app.getString(R.string.listening_to, "Tone in E") + " http://localhost:8800/tone_e330.ogg",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshShowsProgressUntilExpanded() throws Exception {
        host.launch(null);
        Menu menu = shadowOf(host.screen).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh));
        host.screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        shadowOf(Looper.getMainLooper()).idle();
        // While the refresh is pending, its menu item shows an expanded action view as the
        // progress indicator.
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        host.run();
        // Once the work has run, the view collapses and the list is saved.
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        assertEquals(PlaylistStatus.SAVED, Audio284681_PlaylistManager.readStatus(host.app));
    }

    @Test
    @Config(qualifiers = "w360dp-h330dp")
    public void leavingSavesAndComingBackLoadsAndScrolls() throws Exception {
        host.launch(null);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        list().scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int first = layout.findFirstCompletelyVisibleItemPosition();
        // A first fully visible row above 0 proves the scroll took effect.
        assertTrue(first > 0);
        // The file is deleted so that its return proves stopping the screen saves the list again.
        host.app.deleteFile("Audio284681_playlist.json");
        host.controller.pause().stop();
        host.run();
        assertTrue(host.app.getFileStreamPath("Audio284681_playlist.json").exists());
        host.controller.restart().resume();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, list().getAdapter().getItemCount());
        // After restart the same first row is fully visible, so the scroll position came back with
        // the list.
        assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void cacheItemsReachCacheAndPlayer() throws Exception {
        host.launch(webTracks());
        String uri = web.url("/track.ogg");
        host.select(12, 1);
        // The web file's address is the cache key; the cache must both record it and hold a file
        // at its path.
        assertTrue(host.cache.isInCache(uri));
        assertTrue(new File(host.cache.getCachePath(uri)).exists());
        host.select(19, 1);
        // The file is removed but the cache item stays READY.
        assertFalse(new File(host.cache.getCachePath(uri)).exists());
        assertEquals(CacheItem.Status.READY, host.cache.getItem(uri).status);

        host.select(11, 1);
        assertTrue(host.cache.isInCache(uri));
        assertEquals(AudioService.State.Playing, host.player.getState());
        assertEquals("Track 1", host.player.getNowPlayingText());
        host.select(16, 1);
        assertEquals(AudioService.State.Paused, host.player.getState());
        host.select(15, 1);
        assertEquals(AudioService.State.Playing, host.player.getState());
        host.player.seekTo(1500);
        host.select(18, 1);
        assertEquals(0, host.player.getCurrentPosition());
        host.select(17, 1);
        assertEquals(AudioService.State.Stopped, host.player.getState());
        host.select(14, 0);
        assertEquals("Track 0", host.player.getNowPlayingText());

        // Marking the item DOWNLOADING is needed for a context item in group 13 to act as a
        // cancel.
        host.cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
        RoboMenuItem cancel = new RoboMenuItem(1);
        cancel.setGroupId(13);
        host.screen.onContextItemSelected(cancel);
        Intent sent = TestSupport.started(FileDownloader.class);
        assertEquals("com.example.dizi.hercai.FileDownloader.action.CANCEL", sent.getAction());
        // Cancelling goes to FileDownloader as a CANCEL action that carries the track address.
        assertEquals(uri, sent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI"));
    }

    @Test
    public void goToCurrentTrackToasts() throws Exception {
        host.launch(null);
        menu(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
