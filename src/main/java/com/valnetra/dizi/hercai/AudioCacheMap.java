package com.valnetra.dizi.hercai;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries, keyed by track URI. Every change is reported to listener; the
 * saver writes the map with write and the loader reads it back with read.
 */
public class AudioCacheMap {
    interface RemovalListener {
        /** An entry's file was dropped from the cache; wasDeleted false when it could not be deleted. */
        void onRemoved(String key, String path, boolean wasDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder downloads go to; AudioCacheService sets it. */
    static volatile String directory = "";

    CacheRequest.Listener listener;
    RemovalListener removalListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    boolean contains(String key) {
        return items.containsKey(key);
    }

    boolean isSaved(String key) {
        return getItem(key).cached;
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getDirectory() {
        return directory;
    }

    /** The file the key's download goes to, inside getDirectory(). */
    String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(directory, (item != null) ? item.filename : fileNameFor(key)).getPath();
    }

    /** Where the key's download is written until it is complete. */
    String createTempPath(String key) {
        return getPath(key) + ".part";
    }

    void setSaved(String key, boolean saved) {
        change(key).cached = saved;
        changed(key);
    }

    void setStatus(String key, CacheItem.Status status) {
        change(key).status = status;
        changed(key);
    }

    void setProgress(String key, int progress) {
        change(key).progress = progress;
        changed(key);
    }

    void setTempPath(String key, String tempPath) {
        change(key).tempPath = tempPath;
        changed(key);
    }

    void setPosition(String key, int position) {
        change(key).position = position;
        changed(key);
    }

    /**
     * Takes in the other map's entries; theirs win, except over a saved entry of ours when theirs
     * is not saved. A saved file of ours that theirs replaces with another file is deleted.
     */
    void absorb(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            if (ours != null && ours.cached) {
                if (!theirs.cached) {
                    continue;
                }
                if (!ours.filename.equals(theirs.filename)) {
                    String path = new File(directory, ours.filename).getPath();
                    boolean wasDeleted = new File(path).delete();
                    if (removalListener != null) {
                        removalListener.onRemoved(key, path, wasDeleted);
                    }
                }
            }
            items.put(key, theirs);
            changed(key);
        }
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.tempPath);
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != 1) {
            throw new IOException("Unknown audio cache format");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.filename = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.tempPath = in.readUTF();
            item.position = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem change(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filename = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (listener != null) {
            listener.onStatusChanged(key, items.get(key).status);
        }
    }

    /** A name unique to the key that keeps the track's own file name. */
    private static String fileNameFor(String key) {
        return String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
    }
}
