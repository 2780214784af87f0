package com.valnetra.dizi.hercai;

/**
 * One track's entry in the audio cache: its file, whether the file is saved, and its status.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Whether the track's file is saved in the cache folder. */
    boolean cached;
    /** The file's name inside the cache folder. */
    String filename = "";
    Status status = Status.NONE;
    int progress;
    String tempPath = "";
    /** Where playback of the track resumes, in milliseconds. */
    int position;

    static CacheItem empty() {
        return EMPTY;
    }
}
