/*
 * Drives the download and audio-cache services under Robolectric against a local web host. Each
 * test sends intents straight to onHandleIntent or onStartCommand, listens for the broadcasts the
 * services send, and runs any follow-up service start by hand: started(...) fetches the intent and
 * a fresh service handles it. idle() then lets main-looper work finish before the checks. Tests
 * share no state except the registered cache maps, which setUp resets for every file name used
 * here.
 */
package com.valnetra.dizi.hercai;

import static com.valnetra.dizi.hercai.TestSupport.app;
import static com.valnetra.dizi.hercai.TestSupport.idle;
import static com.valnetra.dizi.hercai.TestSupport.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Prefixes for extras, FileDownloader broadcasts and audio-cache broadcasts; the checks
     * compare only the part after the prefix.
     */
    private static final String X = "com.example.dizi.hercai.extra.";
    private static final String DL = "com.example.dizi.hercai.FileDownloader.broadcast.";
    private static final String CACHE = "com.example.dizi.hercai.AudioCache.broadcast.";
    private TestSupport.WebHost host;
    private File dir;

    @Before
    public void setUp() throws Exception {
        host = new TestSupport.WebHost();
        dir = Files.createTempDirectory("downloads").toFile();
        TestSupport.freshBroadcasts();
        // AsyncTasks run inline on the calling thread, so their results are in place as soon as
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers null for each cache file name the tests below use, so no test sees a map built
        // by another.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio284681_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Builds a FileDownloader request. A null uri leaves FROM_URI out entirely, OVERWRITE is off,
     * the tag "mine" must come back on the result, and text/html is the one refused type.
     */
    private Intent request(String uri, String to) {
        Intent intent = new Intent();
        if (uri != null) intent.putExtra(X + "FROM_URI", uri);
        intent.putExtra(X + "TO_PATH", to);
        intent.putExtra(X + "OVERWRITE", false);
        intent.putExtra(X + "TAG", "mine");
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private FileDownloader downloader() {
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void fileDownloaderFetchesAndReportsWithRequestExtras() throws Exception {
        // One download is expected to give DOWNLOADING, two PROGRESS reports and DOWNLOADED, with
        // the last PROGRESS carrying the full byte count.
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(DL + "DOWNLOADING", DL + "PROGRESS", DL + "DOWNLOADED");
        File to = new File(dir, "track.ogg");
        downloader().onHandleIntent(request(host.url("/track.ogg"), to.getPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), seen.actions());
        assertEquals("mine", seen.last("DOWNLOADED").getStringExtra(X + "TAG"));
        assertEquals(TestSupport.WebHost.AUDIO.length, seen.last("PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));
        assertArrayEquals(TestSupport.WebHost.AUDIO, Files.readAllBytes(to.toPath()));

        // A folder as the target takes the file's name from the source.
        File folder = new File(dir, "folder");
        assertTrue(folder.mkdir());
        downloader().onHandleIntent(request(host.url("/track.ogg"), folder.getPath()));
        assertArrayEquals(TestSupport.WebHost.AUDIO, Files.readAllBytes(new File(folder, "track.ogg").toPath()));
    }

    @Test
    public void fileDownloaderReportsErrors() {
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(DL + "ERROR", DL + "DOWNLOADED");
        // The three failures are a path the host answers with 404, a page served as text/html, and
        // a request without a source. Each gives one ERROR and no DOWNLOADED.
        downloader().onHandleIntent(request(host.url("/gone.ogg.missing"), new File(dir, "a").getPath()));
        assertTrue(seen.last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        downloader().onHandleIntent(request(host.url("/page.html"), new File(dir, "b").getPath()));
        assertTrue(seen.last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        downloader().onHandleIntent(request(null, new File(dir, "c").getPath()));
        assertEquals(app().getString(R.string.error_invalid_parameters),
                seen.last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(Arrays.asList("ERROR", "ERROR", "ERROR"), seen.actions());
        // Refused downloads leave nothing at their target path.
        assertFalse(new File(dir, "a").exists() || new File(dir, "b").exists());
    }

    @Test
    public void fileDownloaderKeepsExistingFileWithoutFetching() throws Exception {
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(DL + "DOWNLOADING", DL + "DOWNLOADED");
        File to = new File(dir, "kept.ogg");
        // A one-byte file already at the target, with OVERWRITE off, must be kept as it is.
        Files.write(to.toPath(), new byte[] {1});
        downloader().onHandleIntent(request(host.url("/track.ogg"), to.getPath()));
        assertEquals(Arrays.asList("DOWNLOADED"), seen.actions());
        // No request reaches the host: the existing file is reported DOWNLOADED without fetching.
        assertEquals(0, host.requests.get());
        assertEquals(1, to.length());
    }

    @Test
    public void fileDownloaderCancelsMatchingDownload() throws Exception {
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(DL + "CANCELLED", DL + "DOWNLOADED");
        FileDownloader service = downloader();
        File to = new File(dir, "slow.ogg");
        String uri = host.url("/slow.ogg");
        // The download runs on its own thread, because the host holds the slow response back until
        // release is counted down.
        Thread worker = new Thread(() -> service.onHandleIntent(request(uri, to.getPath())));
        worker.start();
        // Waits until half the body has been sent, so the cancel arrives mid-transfer.
        assertTrue(host.halfSent.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Intent cancel = new Intent("com.example.dizi.hercai.FileDownloader.action.CANCEL");
        cancel.putExtra(X + "FROM_URI", uri);
        // The cancel names the same FROM_URI as the running request; only then should that
        // download stop.
        service.onStartCommand(cancel, 0, 2);
        host.release.countDown();
        worker.join(10000);
        assertTrue(seen.actions().contains("CANCELLED"));
        assertFalse(seen.actions().contains("DOWNLOADED"));
        // The partly written file is removed, not left at the target.
        assertFalse(to.exists());

        // A bare cancel, with no extras, stops whatever runs.
        seen.caught.clear();
        service.onStartCommand(new Intent("com.example.dizi.hercai.FileDownloader.action.CANCEL"), 0, 3);
        assertEquals(Arrays.asList("CANCELLED"), seen.actions());
    }

    /**
     * Creates a cache service on the given cache file. started(...) takes the AudioCacheLoader
     * start that follows setCurrentFile, so later started(...) calls see the next start.
     */
    private AudioCacheService cacheService(String file) {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrentFile(file, false);
        started(AudioCacheLoader.class);
        return service;
    }

    /** Runs the FileDownloader request the cache service started. */
    private void runDownload() {
        downloader().onHandleIntent(started(FileDownloader.class));
    }

    @Test
    public void downloadThroughCacheStoresFileAndSendsAutoplay() {
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADED");
        AudioCacheService service = cacheService("audio_cache.dat");
        String uri = host.url("/track.ogg");
        // The autoplay PendingIntent targets AudioCacheLoader with action "autoplay"; the test
        // checks that this start happens once the download is done.
        PendingIntent autoplay = PendingIntent.getService(app(), 1,
                new Intent(app(), AudioCacheLoader.class).setAction("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent("com.example.dizi.hercai.AudioCache.action.DOWNLOAD");
        download.putExtra(X + "FROM_URI", uri);
        download.putExtra(X + "AUTOPLAY", true);
        download.putExtra(X + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(download, 0, 1);
        // The item is QUEUED right after the request, before any byte is fetched.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        runDownload();
        // Lets the main looper deliver the download result to the cache service before statuses
        // are read.
        idle();
        ArrayList<String> statuses = new ArrayList<>();
        for (Intent change : seen.caught) {
            if (change.getAction().endsWith("STATUS_CHANGE")) statuses.add(change.getStringExtra(X + "STATUS"));
        }
        assertTrue(statuses.containsAll(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")));
        assertTrue(service.isInCache(uri));
        assertTrue(new File(service.getCachePath(uri)).exists());
        // The cached copy must lie under the cache map's directory.
        assertTrue(service.getCachePath(uri).startsWith(AudioCacheMap.directory));
        assertEquals("autoplay", started(AudioCacheLoader.class).getAction());

        TestSupport.Broadcasts again = new TestSupport.Broadcasts(CACHE + "ALREADY_IN_CACHE");
        // Asking again for a URL that is already cached still returns true, but sends
        // ALREADY_IN_CACHE instead of queuing a new download.
        assertTrue(service.queueDownload(uri));
        assertEquals(uri, again.last("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nothingIsQueuedWithoutNetwork() {
        AudioCacheService service = cacheService("audio_cache.dat");
        // No active network is set, so a download request is refused before anything is queued.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(host.url("/track.ogg")));
        assertEquals(CacheItem.Status.NONE, service.getItem(host.url("/track.ogg")).status);
        // A refused request never puts the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteFromCacheRemovesFileOrReportsFailure() throws Exception {
        AudioCacheService service = cacheService("audio_cache.dat");
        String uri = host.url("/track.ogg");
        service.queueDownload(uri);
        runDownload();
        idle();
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(CACHE + "DELETED", CACHE + "ERROR");
        Intent delete = new Intent("com.example.dizi.hercai.AudioCache.action.DELETE");
        delete.putExtra(X + "FROM_URI", uri);
        // DELETE goes through onStartCommand, and idle() lets its result arrive.
        service.onStartCommand(delete, 0, 2);
        idle();
        assertEquals(Arrays.asList("DELETED"), seen.actions());
        assertFalse(new File(service.getCachePath(uri)).exists());
        // After deletion the item falls back to READY rather than NONE, and is no longer in the
        // cache.
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.isInCache(uri));

        // A path that can't be deleted (a folder with a file in it) is reported.
        File stuck = new File(service.getCachePath(uri));
        // A folder with content in it at the cache path makes the delete fail.
        assertTrue(new File(stuck, "inside").mkdirs());
        service.setItemSaved(uri, true);
        // deleteCache returns true because the request is accepted; the failure comes back later
        // as an ERROR broadcast naming the path.
        assertTrue(service.deleteCache(uri));
        idle();
        assertEquals(app().getString(R.string.unable_to_delete_file, stuck.getPath()),
                seen.last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        // A failed delete leaves the item counted as cached.
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(CACHE + "SAVED", CACHE + "LOADED", CACHE + "ERROR");
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        first.setCurrentFile("audio_cache.dat", false);
        // No cache file exists yet, so the first load reports ERROR and nothing else.
        Robolectric.buildService(AudioCacheLoader.class).get().onHandleIntent(started(AudioCacheLoader.class));
        assertEquals(Arrays.asList("ERROR"), seen.actions());

        first.setItemStatus("song", CacheItem.Status.DOWNLOADED);
        first.setItemSaved("song", true);
        first.onStartCommand(new Intent("com.example.dizi.hercai.AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver is started by SAVE_CACHE and is run here by hand with the intent it was given.
        Robolectric.buildService(AudioCacheSaver.class).get().onHandleIntent(started(AudioCacheSaver.class));
        // A change after the file was written, before its result came back, is saved next time.
        Thread.sleep(2);
        first.setItemStatus("later", CacheItem.Status.QUEUED);
        assertEquals("audio_cache.dat", seen.last("SAVED").getStringExtra(X + "FILENAME"));
        Intent onlyIfChanged = new Intent("com.example.dizi.hercai.AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra(X + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED, this save goes ahead because "later" changed after the first
        // write.
        first.onStartCommand(onlyIfChanged, 0, 2);
        Robolectric.buildService(AudioCacheSaver.class).get().onHandleIntent(started(AudioCacheSaver.class));
        idle();
        first.onStartCommand(onlyIfChanged, 0, 3);
        // A second ONLY_IF_CHANGED request, with nothing changed since the last save, starts no
        // service at all.
        assertEquals(null, shadowOf(app()).peekNextStartedService());

        // Dropping the registered map makes the second service load the file instead of reusing
        // the first service's map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.setCurrentFile("audio_cache.dat", false);
        Robolectric.buildService(AudioCacheLoader.class).get().onHandleIntent(started(AudioCacheLoader.class));
        assertEquals("audio_cache.dat", seen.last("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(second.isInCache("song"));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem("song").status);
    }

    @Test
    public void mergedCacheFileJoinsCurrentMapAndIsDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("old-song", CacheItem.Status.DOWNLOADED);
        old.setSaved("old-song", true);
        // Writes a separate cache file in the saver's format, holding one saved, downloaded item.
        AudioCacheSaver.write(app(), "Audio284681_cache.dat", old);
        AudioCacheService service = cacheService("audio_cache.dat");
        service.setItemStatus("new-song", CacheItem.Status.QUEUED);

        Intent merge = new Intent(app(), AudioCacheLoader.class);
        merge.putExtra(X + "FILENAME", "Audio284681_cache.dat");
        // MERGE_AND_DELETE makes the loader fold that file into the current map and then remove
        // it.
        merge.putExtra(X + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class).get().onHandleIntent(merge);
        idle();
        assertTrue(service.isInCache("old-song"));
        // Merging keeps items the current map already had, with their own statuses.
        assertEquals(CacheItem.Status.QUEUED, service.getItem("new-song").status);
        assertFalse(app().getFileStreamPath("Audio284681_cache.dat").exists());
        // The merged file is deleted and marked as not found, so it is not looked for again.
        assertTrue(AudioCacheService.isMarkedNotFound(service, "Audio284681_cache.dat"));
    }

    @Test
    public void downloadTaggedWithOtherCacheFileIsRecordedThere() throws Exception {
        TestSupport.Broadcasts seen = new TestSupport.Broadcasts(CACHE + "DOWNLOADED");
        AudioCacheService service = cacheService("other.dat");
        String uri = host.url("/track.ogg");
        service.queueDownload(uri);
        // The download was queued under other.dat; switching the current file before it runs
        // checks where the result goes.
        service.setCurrentFile("audio_cache.dat", false);
        runDownload();
        idle();
        Intent update = started(AudioCacheUpdater.class);
        // The finished download starts AudioCacheUpdater with the cache file the download was
        // queued under, not the current one.
        assertEquals("other.dat", update.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        Robolectric.buildService(AudioCacheUpdater.class).get().onHandleIntent(update);
        assertNotNull(seen.last("DOWNLOADED"));
        assertEquals(uri, seen.last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The item is recorded as saved in other.dat, while the current map (audio_cache.dat) does
        // not hold it.
        AudioCacheMap saved = AudioCacheLoader.read(app(), "other.dat");
        assertTrue(saved.isSaved(uri));
        assertFalse(service.isInCache(uri));
    }
}
