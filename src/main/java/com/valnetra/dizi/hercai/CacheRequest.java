package com.valnetra.dizi.hercai;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: item lookups and changes, downloads and deletes.
 */
public interface CacheRequest {
    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isInCache(String key);

    boolean deleteCache(String key);

    void setItemSaved(String key, boolean saved);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    String getCachePath(String key);

    boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean queueDownload(String fromUri);

    /** Told of every change to an item, with the item's status after it. */
    interface Listener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
