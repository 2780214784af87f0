package com.valnetra.dizi.hercai;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What is known of a track beyond its playlist entry: a live stream's status page figures and
 * song title, or what a file's own metadata says.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String streamTitle;
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackInfo(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    /** The one instance that stands for "nothing known". */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a Shoutcast status page (/7.html), whose body holds current listeners, status, peak
     * listeners, max listeners, unique listeners, bitrate and song title, comma separated.
     */
    static TrackInfo fromStatusPage(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return EMPTY;
        }
        try {
            TrackInfo info = new TrackInfo(values[6].trim());
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /** Where a file's metadata is read from. */
    interface MetadataSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * What a file says of itself, its title, artist, album and year, as "Title (Artist, Album,
     * Year)"; TrackInfo.empty() where it says nothing or cannot be read.
     */
    static TrackInfo fromMetadata(MetadataSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            StringBuilder details = new StringBuilder();
            for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
                String value = retriever.extractMetadata(key);
                if (value != null && value.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(value);
                }
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String text = (title != null) ? title : "";
            if (details.length() > 0) {
                text = (text + " (" + details + ")").trim();
            }
            return text.isEmpty() ? EMPTY : new TrackInfo(text);
        } catch (RuntimeException e) {
            return EMPTY;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing left to free.
            }
        }
    }
}
