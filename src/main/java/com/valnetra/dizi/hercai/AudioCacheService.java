/*
 * Keeps a map of cached audio items keyed by source URI, starts their downloads, and saves or
 * loads that map to named files by starting helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater). Requests go out as service intents. Results come back as
 * local broadcasts to four inner receivers, which are registered in onCreate and unregistered in
 * onDestroy. The receivers update the current map and rebroadcast status under this service's own
 * actions. The methods share the current cacheMap and currentFileName, a static registry of maps
 * by file name, and change/save timestamps that decide whether a save is needed. Each started
 * download adds to pendingUrls and activeDownloadCount; the foreground notification stays up until
 * that count drops back to zero, and then the map is saved if it changed.
 */
package com.valnetra.dizi.hercai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheRequest {
    /**
     * Registry of maps by cache file name. It is static, so it outlives this service instance, and
     * it stays null until the first registerCacheMap call with a valid name; getCacheMap returns
     * null until then.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, so onCreate and
     * onDestroy use the fields as registration flags.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save now running, or "" when none (it is null until onCreate sets it).
     * startSaver refuses a second save to the same name, and the saver receiver ignores results
     * for any other name.
     */
    private String savingFileName;
    /**
     * Time the running save was started. It is copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long savingStartTime;
    /**
     * Name of the load now running, or "" when none. startLoad skips a request for this same name,
     * and the loader receiver clears it when the load ends.
     */
    private String loadingFileName;
    /**
     * Stamped by cacheItemListener and after a load is adopted. Compared with lastSaveTime, it
     * marks the map as unsaved.
     */
    private long lastChangeTime;
    /**
     * Example: a change at 1000 and a save started at 1200 give lastSaveTime 1200, so nothing is
     * pending. A further change at 1300 during that save makes 1300 > 1200, so saveIfChanged saves
     * again.
     */
    private long lastSaveTime;
    /**
     * Name of the file that cacheMap belongs to. Downloads are tagged with it so their results can
     * be matched to this map later, even if the user has switched files since.
     */
    String currentFileName = "";
    /**
     * Load to start once the running save finishes. The saver receiver consumes it, and startLoad
     * clears it when it starts that same name.
     */
    private String pendingLoadFileName = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Optional callback that cacheItemListener calls after broadcasting a status change; while it
     * is null, status changes are only broadcast.
     */
    private CacheRequest.Listener statusListener;

    /**
     * Called by a map when an item is removed. If the item's file was deleted it sends DELETED
     * with the key and path; if not, it sends ERROR with a localized message naming the path. This
     * listener is attached to each map the service adopts.
     */
    private AudioCacheMap.RemovalListener cacheRemovalListener
            = (keyOfRemoved, pathOfRemoved, wasDeleted) -> {
        if (wasDeleted) {
            broadcastDeleted(keyOfRemoved, pathOfRemoved);
        } else {
            broadcastFileError(keyOfRemoved, getString(R.string.unable_to_delete_file, pathOfRemoved));
        }
    };
    /**
     * Initial map. onCreate replaces it when it is null or EMPTY, and onDestroy sets it to null,
     * which is why every accessor checks it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheRemovalListener);

    /**
     * Ignores a null or empty name. A null map removes that name's entry, and a second map for the
     * same name replaces the first.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                audioCaches.put(fileName, cacheMap);
            } else {
                audioCaches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    static public AudioCacheMap getCacheMap(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (audioCaches != null)) {
            return audioCaches.get(fileName);
        } else {
            return null;
        }
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name; returns false when
     * the flag is absent. An empty name returns false without reading preferences. The name must
     * be non-null, since length() is called on it first.
     */
    static boolean isMarkedNotFound(final Context context, final String fileName) {
        boolean isNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return isNotFound;
    }

    /**
     * Set as the current map's listener. Each call stamps lastChangeTime, which marks the map
     * unsaved for saveIfChanged. It then broadcasts STATUS_CHANGE carrying the status enum's name
     * and the key, and finally forwards the change to statusListener.
     */
    private CacheRequest.Listener cacheItemListener
            = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.STATUS", status.name());
        intent.putExtra("com.example.dizi.hercai.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    @Override
    public CacheItem getItem(final String key) {
        // Falls back to CacheItem.empty() once onDestroy has set the map to null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public boolean hasItem(final String key) {
        // True only when the current map knows the key; this says nothing about whether its file
        // is stored.
        return (cacheMap != null) && cacheMap.contains(key);
    }

    @Override
    public boolean isInCache(final String key) {
        // Unlike hasItem, this asks whether the key is recorded as downloaded and saved.
        return (cacheMap != null) && cacheMap.isSaved(key);
    }

    /**
     * Returns false for a null or empty key, when there is no map, or when the key is not recorded
     * as saved. Otherwise it returns true, even though the deletion may run later and fail. If the
     * file exists, a FileDeleteTask removes it. If the file is missing, the map is simply set back
     * to unsaved and READY. If the path is empty, nothing changes.
     */
    @Override
    public boolean deleteCache(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (cacheMap.isSaved(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The map is updated only inside this callback, after the file is really
                        // gone. On failure the item stays marked saved and an ERROR broadcast
                        // names the path.
                        FileDeleteTask task = new FileDeleteTask(wasDeleted -> {
                            if (wasDeleted) {
                                cacheMap.setSaved(key, false);
                                cacheMap.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // The file has already vanished, so the map is reconciled to match. No
                        // DELETED broadcast is sent on this path.
                        cacheMap.setSaved(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        return true;
                    }
                }
                // A saved key with a null or empty path still reports true, although nothing was
                // changed.
                return true;
            }
        }
        return false;
    }

    @Override
    public void setItemSaved(final String key, final boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, saved);
        }
    }

    @Override
    public void setItemStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setItemProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public String getCachePath(String key) {
        // Gives "" instead of null when the service has no map.
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /** The path of a file in the cache folder. */
    String getFilePath(final String fileName) {
        // Joins the static directory that onCreate sets. Example: directory ".../audio_cache" and
        // "a.mp3" give ".../audio_cache/a.mp3".
        return new File(AudioCacheMap.directory, fileName).getPath();
    }

    /** Where playback of the key's track resumes. */
    void setPosition(final String key, final int position) {
        // Does nothing after onDestroy, when there is no map.
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    /**
     * Returns true in three cases: the URI is already pending; it is saved and its file still
     * exists, in which case ALREADY_IN_CACHE is sent; or a download was started. Returns false
     * with no map, an empty URI, or no network. Each started download raises activeDownloadCount
     * by one and is added to pendingUrls. The receivers undo both when the download reports
     * DOWNLOADED, CANCELLED or ERROR.
     */
    @Override
    public boolean download(final String fromUri, final boolean overWrite, final boolean autoPlay,
                            final PendingIntent autoPlayIntent) {
        // Checked first, so repeating a request for a URI already in flight neither starts a
        // second download nor counts it twice.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                // A key that is marked saved but whose file is missing falls through and is
                // downloaded again, as it is with overWrite set.
                if (!overWrite && cacheMap.isSaved(fromUri)) {
                    final String toPath = cacheMap.getPath(fromUri);
                    File f = new File(toPath);
                    if (f.exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        final Intent intent = new Intent();
                        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.example.dizi.hercai.extra.FROM_URI", fromUri);
                        intent.putExtra("com.example.dizi.hercai.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true; // No more processing required
                    }
                }
                // Without a network the method returns false before touching the notification, the
                // counter or the item status.
                if (NetworkUtils.isAvailable(this)) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The count rises before startForeground. The same notification id is later
                    // updated with progress and removed by stopForeground once the count is back
                    // to zero.
                    ++activeDownloadCount;
                    startForeground(R.id.audio_download_notification, notification);
                    // Setting QUEUED goes through cacheItemListener, so starting a download also
                    // marks the map unsaved.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    final File directory = new File(cacheMap.getDirectory());
                    // The result of mkdirs is not checked here.
                    directory.mkdirs();
                    final String tempPath = cacheMap.createTempPath(fromUri);
                    // The temp path is stored in the map before the downloader starts, while
                    // TO_PATH below carries the final cached path from the map.
                    cacheMap.setTempPath(fromUri, tempPath);
                    final Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.dizi.hercai.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.dizi.hercai.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.example.dizi.hercai.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.dizi.hercai.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the current cache file. If the user switches files
                    // before it ends, the receiver sees isCurrent false and hands the result to
                    // the updater for the file named here.
                    intent.putExtra("com.example.dizi.hercai.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.example.dizi.hercai.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        intent.putExtra("com.example.dizi.hercai.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    intent.putExtra("com.example.dizi.hercai.extra.OVERWRITE", false);
                    final ArrayList<String> badMimeTypes = new ArrayList<String>();
                    badMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.dizi.hercai.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(intent);
                    // The URI is recorded as pending after the downloader has been started; the
                    // count was already raised above.
                    trackPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean queueDownload(final String fromUri) {
        // Plain queued download: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    void saveCache(final String filename) {
        // Saves the current map under the given name, subject to startSaver's checks.
        startSaver(filename, cacheMap);
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves under currentFileName. If that name is "", startSaver does nothing.
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name that is already being saved;
     * such a duplicate request is dropped, not queued. The map is registered under the name first,
     * so getCacheMap can find it by name. ContextCompat starts the saver as a foreground service
     * on API 26 and later.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)
                && (cacheMap != null) && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.example.dizi.hercai.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Stamped before the saver starts, so any change made while it runs is later than
            // lastSaveTime and triggers another save.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Skips a null or empty name, or the load already running. The result comes back to
     * AudioCacheLoaderReceiver, which adopts the loaded map only if the name equals
     * currentFileName at that moment.
     */
    void startLoad(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            final Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.example.dizi.hercai.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(i);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * If no map is registered for the name, a fresh empty map becomes current right away and a
     * load of that file is started; the old map is dropped regardless of the flag. If a map is
     * registered, it is adopted, and the old map's items are merged into it only when the flag is
     * set and the two maps differ. The loader receiver calls this again with the flag set, so
     * items added while the load ran are kept.
     */
    void setCurrentFile(final String srcFileName, final boolean copyPreviousCacheToNewCache) {
        AudioCacheMap newCache = getCacheMap(srcFileName);
        if (newCache == null) {
            newCache = new AudioCacheMap(cacheRemovalListener);
            // The new map needs the item listener so its changes stamp lastChangeTime and get
            // broadcast.
            newCache.listener = cacheItemListener;
            cacheMap = newCache;
            registerCacheMap(srcFileName, cacheMap);
            startLoad(srcFileName);
        } else {
            // A map taken from the registry may still hold another service instance's listeners,
            // so both are replaced with this instance's.
            newCache.removalListener = cacheRemovalListener;
            newCache.listener = cacheItemListener;
            if (copyPreviousCacheToNewCache && (cacheMap != null) && (newCache != cacheMap)) {
                newCache.absorb(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFileName = srcFileName;
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, which is how listeners tell it apart
     * from broadcastFileError, which uses the same action.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download, with the key in FROM_URI and the stored file in TO_PATH.
     */
    void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dizi.hercai.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same extras as DOWNLOADED. It is sent both from deleteCache's callback and from
     * cacheRemovalListener.
     */
    void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.dizi.hercai.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but with a message and the affected key or file.
     */
    void broadcastFileError(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.dizi.hercai.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded or merged map has been adopted as the current one.
     */
    void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by load and save cancellations; the FILENAME extra tells which file was involved.
     */
    void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.example.dizi.hercai.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.dizi.hercai.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind gets a new ServiceBinder holding this instance, so clients call its methods
        // directly instead of sending intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Runs once per instance and must finish before any other method runs, since every broadcast
     * depends on broadcastManager. The cache directory goes under the app's external Music folder,
     * or under internal files when getExternalFilesDir returns null because external storage is
     * unavailable. The directory is static, so all maps share it. On API 26 and later,
     * notifications need the channel created here; it is low importance, hidden on the lock
     * screen, and has no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        final File musicDir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.directory = new File((musicDir != null) ? musicDir : getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced by a fresh one, so the service has its own map to write
        // into and attach its listener to.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheRemovalListener);
        }
        // Attaching the listener is what makes item changes count as unsaved and get broadcast.
        cacheMap.listener = cacheItemListener;

        // Subscribes to the downloader's five result actions; the default category matches the one
        // the service's own intents carry.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dizi.hercai.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.dizi.hercai.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.dizi.hercai.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.dizi.hercai.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.dizi.hercai.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dizi.hercai.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.dizi.hercai.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.dizi.hercai.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Reset together with registration, so no stale name can block startSaver or filter
            // out saver results.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dizi.hercai.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.dizi.hercai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.dizi.hercai.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.dizi.hercai.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        // Receives the results of SET_DOWNLOADED requests that FileDownloaderReceiver sends for
        // other cache files.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.example.dizi.hercai.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.dizi.hercai.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.dizi.hercai.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do nothing beyond creating the service if
        // it is not running yet.
        final String action = intent.getAction();

        if (action.equals("com.example.dizi.hercai.AudioCache.action.START")) {
            // Nothing
        } else if (action.equals("com.example.dizi.hercai.AudioCache.action.SAVE_CACHE")) {
            String outputFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
            // With no FILENAME extra, the save falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if (((outputFileName == null) || (outputFileName.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                outputFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than the
            // last successful save; without it, the save always runs.
            if (!intent.getBooleanExtra("com.example.dizi.hercai.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(outputFileName);
            }
        } else if (action.equals("com.example.dizi.hercai.AudioCache.action.LOAD_CACHE")) {
            String inputFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
            if (((inputFileName == null) || (inputFileName.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                inputFileName = currentFileName;
            }
            // Starts the load only. The loaded map becomes current only if this name is still
            // currentFileName when LOADED arrives.
            startLoad(inputFileName);
        } else if (action.equals("com.example.dizi.hercai.AudioCache.action.SET_ITEM")) {
            // Nothing
        } else if (action.equals("com.example.dizi.hercai.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
            final boolean overWrite = intent.getBooleanExtra("com.example.dizi.hercai.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.example.dizi.hercai.extra.AUTOPLAY", false);
            final PendingIntent pendingAutoplayIntent =
                    intent.getParcelableExtra("com.example.dizi.hercai.extra.AUTOPLAY_INTENT");
            // The result of download is ignored for intent requests.
            download(fromUri, overWrite, autoPlay, pendingAutoplayIntent);
        } else if (action.equals("com.example.dizi.hercai.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // If the process is killed, the system does not recreate the service to redeliver these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no results touch the map after it is set to null. A
     * SAVED result for the final save is therefore not received by this instance. saveIfChanged
     * runs before the map is dropped, and startSaver keeps the map reachable through the static
     * registry. The listeners are then cleared so a registered map no longer calls into this
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles the downloader's five actions. Each branch acts only when the result is tagged with
     * currentFileName or the key is in the current map. The branches use separate ifs, but an
     * intent has one action, so at most one runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra("com.example.dizi.hercai.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started for another cache file, or when it carries no
            // tag at all.
            final boolean isCurrent = (audioCacheFileName != null)
                    && audioCacheFileName.equals(currentFileName);
            if ("com.example.dizi.hercai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                            && (isCurrent || cacheMap.contains(fromUri))) {
                    final String filePath = intent.getStringExtra("com.example.dizi.hercai.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the URI pending here too, so isPending is true for it when its final
                    // result arrives.
                    trackPending(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.dizi.hercai.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.dizi.hercai.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.dizi.hercai.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Marks the item saved and DOWNLOADED, then fires the autoplay PendingIntent if one
            // was requested. A CanceledException only means the intent's owner has cancelled it,
            // so it is ignored. After that the pending entry is removed, DOWNLOADED is
            // rebroadcast, and the counter is settled.
            if ("com.example.dizi.hercai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String filePath = intent.getStringExtra("com.example.dizi.hercai.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.example.dizi.hercai.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.example.dizi.hercai.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Ignore
                                }
                            }
                        }
                        // Read before the URI is removed from pendingUrls, because isPending would
                        // be false after the removal.
                        boolean wasPending = (isCurrent || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                // Reset to null when empty; isPending and trackPending both handle
                                // null.
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filePath);
                        if (wasPending) {
                            --activeDownloadCount;
                            // Clamped, so a stray result cannot drive the count below zero.
                            // Example: count 1 and two results give 0, then -1, which is reset to
                            // 0. On reaching zero the map is saved if changed, and
                            // stopForeground(true) also removes the notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the current map held the key and was updated above. In
                    // that case the counter was already settled, so the updater's later SAVED
                    // finds the URI no longer pending and does not count it twice.
                    if (!isCurrent) {
                        // The download belongs to another cache file; let the updater record it there
                        final String filePath = intent.getStringExtra("com.example.dizi.hercai.extra.TO_PATH");
                        if ( (audioCacheFileName != null) && !audioCacheFileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (filePath != null) && !filePath.isEmpty() ) {
                            final Intent updateIntent = new Intent(
                                    "com.example.dizi.hercai.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY_INTENT; the
                                // lines below then override the ones the updater needs.
                                updateIntent.putExtras(intent.getExtras());
                                // Played above already when the current map holds the key too.
                                if (cacheMap.contains(fromUri)) {
                                    updateIntent.putExtra("com.example.dizi.hercai.extra.AUTOPLAY", false);
                                }
                            }
                            updateIntent.putExtra("com.example.dizi.hercai.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.example.dizi.hercai.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.dizi.hercai.extra.PATH", filePath);
                            // Started as a foreground service, so it can run even when the app is
                            // in the background; its outcome arrives at AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the foreground notification in place, using the same id and the shared
            // builder, so the title and icon stay while the text and progress change.
            if ("com.example.dizi.hercai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.example.dizi.hercai.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.example.dizi.hercai.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra("com.example.dizi.hercai.extra.TO_PATH");
                    if (fileName != null) {
                        // Keeps only the file name, so "/x/audio_cache/a.mp3" becomes "a.mp3". It
                        // tries '/' first and then '\'. A path with neither separator stays as it
                        // is, and a null path becomes "".
                        int pos = fileName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fileName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fileName = fileName.substring(pos + 1);
                        }
                    } else {
                        fileName = "";
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets CANCELLED, which the item listener broadcasts. The pending entry and counter
            // are then settled as for a finished download.
            if ("com.example.dizi.hercai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets ERROR, then broadcasts the downloader's message with the key if there is one,
            // or the generic error if not. The pending entry and counter are then settled like the
            // other final results.
            if ("com.example.dizi.hercai.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.example.dizi.hercai.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.dizi.hercai.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.dizi.hercai.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.dizi.hercai.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.dizi.hercai.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles load results. With MERGE_AND_DELETE set, another file's map is folded into the
     * current one. Otherwise, a load of the current file replaces the interim map. Error and
     * cancel results are reported only for the load tracked in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.dizi.hercai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String newCacheFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                if ((newCacheFileName != null) && (newCacheFileName.length() > 0)) {
                    // Merge: the current map is absorbed into the loaded one, which then becomes
                    // current under currentFileName. The source file is deleted from internal
                    // storage and marked not found, and its registry entry is removed. If the
                    // registry holds no map for that name, nothing happens.
                    if (intent.getBooleanExtra("com.example.dizi.hercai.extra.MERGE_AND_DELETE", false)) {
                        if ((newCacheFileName.length() > 0)
                                && !newCacheFileName.equals(currentFileName)) {
                            AudioCacheMap newCache = getCacheMap(newCacheFileName);
                            if (newCache != null) {
                                newCache.removalListener = cacheRemovalListener;
                                newCache.listener = cacheItemListener;
                                if ((newCache != cacheMap) && (cacheMap != null)) {
                                    newCache.absorb(cacheMap);
                                }
                                cacheMap = newCache;
                                // Re-registered under the current name, so later saves of the
                                // current file find the merged map.
                                registerCacheMap(currentFileName, cacheMap);
                                File f = getFileStreamPath(newCacheFileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask pathDeleteTask = new FileDeleteTask(
                                            result -> {
                                            });
                                    // The deletion result is ignored, so a failed delete is not
                                    // reported.
                                    pathDeleteTask.execute(path);
                                }
                                // Afterwards isMarkedNotFound reports true for this name.
                                markNotFound(AudioCacheService.this, newCacheFileName);
                                if (audioCaches != null) {
                                    audioCaches.remove(newCacheFileName);
                                }
                                // Stamped so the merged items count as unsaved and the next
                                // saveIfChanged writes them to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(newCacheFileName);
                            }
                        }
                    } else if (newCacheFileName.equals(currentFileName)) {
                        // Passing true merges items added to the interim map while the load ran
                        // into the loaded map, before it becomes current.
                        setCurrentFile(newCacheFileName, true);
                        if (newCacheFileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(newCacheFileName);
                        loadingFileName = "";
                    } else if (newCacheFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.dizi.hercai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String newCacheFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                // Only the tracked load is reported, so a late cancel for a different file is
                // ignored.
                if ((newCacheFileName != null) && newCacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(newCacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.example.dizi.hercai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String newCacheFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                // A missing merge source is only recorded; no error is broadcast for it.
                if (intent.getBooleanExtra("com.example.dizi.hercai.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, newCacheFileName);
                } else {
                    if ((newCacheFileName != null) && newCacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.dizi.hercai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String newCacheFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                // Merge errors are silent; only a failure of the tracked load is broadcast.
                if (!intent.getBooleanExtra("com.example.dizi.hercai.extra.MERGE_AND_DELETE", false)) {
                    if ((newCacheFileName != null) && newCacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles save results, counting only those for savingFileName. Each outcome clears
     * savingFileName, so that name can be saved again, and then starts any load that was waiting
     * for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.dizi.hercai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                if ((savedFileName != null) && savedFileName.equals(savingFileName)) {
                    // Only SAVED stamps lastSaveTime, with the time the save started, so a change
                    // made while it ran is saved again. After CANCELLED or ERROR the cache still
                    // counts as changed and will be saved again by saveIfChanged.
                    lastSaveTime = savingStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.dizi.hercai.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.dizi.hercai.extra.FILENAME", savedFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        // startLoad clears pendingLoadFileName when it starts it. The reset below
                        // also covers the case where startLoad skips the name because it is
                        // already loading.
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.dizi.hercai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String savedFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                if ((savedFileName != null) && savedFileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    broadcastCancelled(savedFileName);
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.example.dizi.hercai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String savedFileName = intent.getStringExtra("com.example.dizi.hercai.extra.FILENAME");
                if ((savedFileName != null) && savedFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests sent for other cache files. SAVED fires autoplay
     * if it is still requested, rebroadcasts DOWNLOADED, and settles the counter only if
     * FileDownloaderReceiver has not already done so. CANCELLED and ERROR only settle the pending
     * entry and counter, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.dizi.hercai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.dizi.hercai.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.example.dizi.hercai.extra.PATH");
                    // FileDownloaderReceiver forces this false when the current map also held the
                    // key, since autoplay was already fired there.
                    boolean autoPlay = intent.getBooleanExtra("com.example.dizi.hercai.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.example.dizi.hercai.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignore
                            }
                        }
                    }
                    // Read before removal; false here means the download was already settled, so
                    // the counter is left alone.
                    boolean wasPending = isPending(key);
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.dizi.hercai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.dizi.hercai.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Same bookkeeping as SAVED, but with no broadcast or autoplay.
                    boolean wasPending = isPending(key);
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.dizi.hercai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.dizi.hercai.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // The error is not rebroadcast; only the pending entry and counter are
                    // settled.
                    boolean wasPending = isPending(key);
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (wasPending) {
                        --activeDownloadCount;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate and used for progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Keys of downloads in flight. It is null whenever it would be empty: each removal site resets
     * an empty set to null, and trackPending recreates it.
     */
    private Set<String> pendingUrls;
    /**
     * Built once and reused, so each progress update keeps the title, icon and flags and changes
     * only the text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised only in download and lowered on final results for pending downloads, never below
     * zero. Reaching zero triggers saveIfChanged and removes the foreground notification.
     */
    private int activeDownloadCount;

    /**
     * Built lazily on the "audio_cache" channel created in onCreate. It alerts only once, so
     * progress updates stay quiet, and it is ongoing, so the user cannot swipe it away while
     * downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged.
     */
    private void trackPending(final String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    boolean isPending(final String fromUri) {
        // Null-safe for both the set and the URI, so callers need no checks of their own.
        return (pendingUrls != null) && (fromUri != null) && pendingUrls.contains(fromUri);
    }

    /**
     * Ignores a null or empty name. apply updates preferences in memory at once and writes them to
     * disk in the background, so isMarkedNotFound sees the flag right away.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
}
