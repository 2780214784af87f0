/*
 * Robolectric tests of the track-info dialog. Each test launches the app through Host with four
 * tracks: an asset, a web file and a live stream on a loopback WebHost, and an asset named
 * missing.ogg, at positions 0 to 3. The tests select a track, then read the text views of the
 * latest dialog to check the stream's status figures, a file's own metadata, the failure toast, a
 * cancelled lookup and dialogs kept across recreation.
 */
package com.valnetra.dizi.hercai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    private Host host;
    private TestSupport.WebHost web;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        web = new TestSupport.WebHost();
        // Source and type pairs; the positions passed to select follow this order, so 2 is the
        // live stream and 3 is missing.ogg.
        host.launch(host.tracks("tone_a440.ogg", "ASSET", web.url("/track.ogg"), "WEB_FILE",
                web.url("/stream"), "LIVE_STREAM", "missing.ogg", "ASSET"));
    }

    @After
    public void tearDown() {
        // Stops the loopback server so its port and threads do not outlast the test.
        web.stop();
    }

    /**
     * Asserts that the latest dialog is showing, then returns the text of the view with that id,
     * or null when that view is not VISIBLE.
     */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsItsServersFigures() throws Exception {
        host.select(6, 2);
        // The stream's title comes from the last field of WebHost's /7.html body, with its comma
        // kept.
        assertEquals("Track 2\n\nSong, title", shown(R.id.title_text));
        // Traced from the fixed body 3,1,5,32,4,128: 3 and 4 fill the current listeners line, 5
        // the peak, 32 the maximum and 128 the bitrate.
        assertEquals(String.join("\n", host.app.getString(R.string.metadata_status_online),
                host.app.getString(R.string.metadata_current_listeners, 3, 4),
                host.app.getString(R.string.metadata_peak_listeners, 5),
                host.app.getString(R.string.metadata_max_listeners, 32),
                host.app.getString(R.string.metadata_bitrate, 128)), shown(R.id.shoutcast_text));
        assertEquals("About track 2", shown(R.id.description_text));
    }

    @Test
    public void filesShowWhatTheySayOfThemselves() throws Exception {
        String asset = host.source("tone_a440.ogg", AudioItem.Type.ASSET);
        // Robolectric's retriever looks metadata up by data source, so this string must equal what
        // the app passes for track 0; title and artist then give "Tone in A (Hercai)".
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hercai");
        host.select(6, 0);
        assertEquals("Track 0\n\nTone in A (Hercai)", shown(R.id.title_text));
        assertEquals("About track 0", shown(R.id.description_text));
        // The artist view is hidden for this track, so shown returns null.
        assertNull(shown(R.id.artist_text));

        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        host.screen.removeDialog(2);
        host.select(6, 1);
        // No metadata is registered for the web file, so only its name shows.
        assertEquals("Track 1", shown(R.id.title_text));
        assertEquals("About track 1", shown(R.id.description_text));
    }

    @Test
    public void unopenableAssetAndCancelledLookup() throws Exception {
        host.select(6, 3);
        // The missing asset fails at once: a toast, and no lookup task or selected item is left
        // behind.
        assertEquals(host.app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(host.screen.infoTask);
        assertNull(host.screen.trackInfoItem);

        List<Runnable> held = new ArrayList<>();
        // Background work of AsyncTasks is queued in held instead of running, so the progress
        // dialog can be cancelled before the lookup does anything.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        host.select(6, 2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        // Running the lookup after the cancel must leave no task and show no info dialog, so the
        // progress dialog stays the latest one.
        held.forEach(Runnable::run);
        host.run();
        assertNull(host.screen.infoTask);
        assertTrue(!host.screen.showingTrackInfo && ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void openDialogSurvivesRecreation() throws Exception {
        host.select(6, 2);
        // recreate destroys the activity and builds a new one, so host.screen must be read again
        // from the controller.
        host.controller.recreate();
        host.screen = host.controller.get();
        host.run();
        assertEquals("Track 2\n\nSong, title", shown(R.id.title_text));
        assertEquals("About track 2", shown(R.id.description_text));

        // Android prepares a restored lookup dialog again, here before the list has reloaded.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        host.select(6, 0);
        host.controller.recreate();
        host.screen = host.controller.get();
        // Preparing the restored progress dialog by hand must start a new asset lookup even though
        // the list has not reloaded.
        host.screen.onPrepareDialog(3, new ProgressDialog(host.screen));
        assertTrue(host.screen.infoTask instanceof AssetTrackInfoTask);
    }
}
