/*
 * Holds a track list, the current position and the repeat and shuffle modes, and steps through the
 * tracks in sequential or shuffled order. PlaylistExpander builds a fresh list from parallel
 * string arrays. PlaylistIo saves a list as JSON and reads it back, and the loading constructor
 * copies what a PlaylistIo has already parsed. A load first parses the whole text into a throwaway
 * Playlist to prove it readable, so the later copy into the live list can count on it. A
 * currentIndex of -1 means no track is current, and the index helpers treat out-of-range values as
 * that state.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with the player's place in it and its repeat and shuffle modes. Lists built
 * from the same source share an id, which is what matches compares.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum SourceType { AUTOMATIC }

    /** Why the player moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Compared by matches; it is null when neither the file nor the expander supplied one, and
     * then the list matches nothing.
     */
    String id;
    String name;
    String title;
    String description;
    String category;
    String artwork;
    String options;
    String source;
    /**
     * Empty rather than null, both by default and after loading, unlike the other text fields,
     * which read back as null when absent.
     */
    String folder = "";
    SourceType sourceType = SourceType.AUTOMATIC;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes giving the shuffled play order; it is null until first needed,
     * and order() rebuilds it when its size differs from the item count.
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Either -1 or a valid index while set through setCurrentIndex.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The list a PlaylistIo loaded. */
    Playlist(PlaylistIo loader, Context context) {
        try {
            // Parses the loader's stored JSON a second time, now into this list; readInto needs
            // the json that a finished load kept.
            loader.readInto(this);
        } catch (JSONException e) {
            // load read this very text before it finished.
            throw new IllegalStateException(e);
        }
    }

    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * False for a null other list or a null id here; two lists with equal non-null ids match
     * whatever their items are.
     */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null rather than throwing for an index out of range, including -1.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the audio cache knows the track by. */
    String getItemKey(int index) {
        // An invalid index gives an empty string, not null.
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : "";
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range index, e.g. 5 in a 3-track list, stores -1 and so clears the current
        // track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Excluding -1 means no row counts as current when no track is selected, even if -1 is
        // passed in.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** New random play order. */
    void shuffle() {
        // Builds the identity order 0..n-1 and permutes it; for 3 tracks, [0,1,2] might become
        // [2,0,1], and the current track is not kept first.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private ArrayList<Integer> order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // An order that is missing, or sized for an earlier item count, is replaced before
            // use, so a stale permutation is not used to index the list.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential mode builds a fresh identity list on each call, so it matches the current
        // item count.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ends repeats with ONE_TRACK; past the
     * last track the list wraps with ALL_TRACKS. False when there is no next track.
     */
    boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track replays under ONE_TRACK because currentIndex is left unchanged; a
        // manual skip still moves on, and this rule needs a valid current track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = order();
        // With no current track, indexOf returns -1, so the first track in play order comes next.
        // Example: with order [2,0,1] and current 0, the track sits at place 1, so the next index
        // is order[2] = 1.
        int at = order.indexOf(currentIndex) + 1;
        // Past the end, e.g. 3 tracks with the current one at place 2 gives 3: OFF and ONE_TRACK
        // return false and leave currentIndex as is, while ALL_TRACKS wraps to place 0.
        if (at >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            at = 0;
        }
        currentIndex = order.get(at);
        return true;
    }

    /** Moves to the track before in play order, wrapping with ALL_TRACKS. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        ArrayList<Integer> order = order();
        // With no current track, indexOf gives -1, so at is -2 and the wrap branch runs: the last
        // track under ALL_TRACKS, otherwise false. ONE_TRACK has no effect when moving back.
        int at = order.indexOf(currentIndex) - 1;
        if (at < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            at = order.size() - 1;
        }
        currentIndex = order.get(at);
        return true;
    }

    /** Reads and writes a playlist file (JSON) in the app's files folder. */
    static class PlaylistIo {
        /**
         * PENDING until load starts, then FINISHED or FAILED when it ends; load itself never sets
         * CANCELLED, which comes from outside.
         */
        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because another thread may set CANCELLED while load is reading.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * load sets this from the file, and write sets it to the time of writing.
         */
        long savedTimeMillis;
        /** The list to write, or the text load read. */
        private Playlist playlist;
        /**
         * The parsed text that load keeps for readInto; it stays null until a load parses
         * successfully.
         */
        private JSONObject json;

        PlaylistIo() {
        }

        PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // The read comes before the cancel check, so a cancel stops the loop within one
                // 8192-byte buffer, and that last buffer is dropped.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns without error and leaves json unset, so callers must check
            // isCancelled.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // savedTimeMillis is required, so a file without it fails the load.
                savedTimeMillis = json.getLong("savedTimeMillis");
                // Trial parse into a throwaway Playlist: every required key and enum name is
                // checked here, so a bad file fails now rather than in the Playlist constructor.
                readInto(new Playlist());
                state = LoadState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** Gives the playlist what load read. */
        void readInto(Playlist p) throws JSONException {
            // optString with a null fallback returns null for a missing key, and org.json's put
            // drops keys whose value is null, so these fields round-trip as null.
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.artwork = json.optString("artwork", null);
            p.options = json.optString("options", null);
            p.source = json.optString("source", null);
            p.folder = json.optString("folder", "");
            // These use getString and valueOf, so each key must be present and must name an
            // existing constant.
            p.sourceType = SourceType.valueOf(json.getString("sourceType"));
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.timestamp = json.getLong("timestamp");
            p.playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                // Each item must carry uri, title, description, type, album, artist and year; any
                // missing key throws JSONException.
                AudioItem item = new AudioItem(it.getString("uri"), it.getString("title"),
                        it.getString("description"), AudioItem.Type.valueOf(it.getString("type")));
                item.album = it.getString("album");
                item.artist = it.getString("artist");
                item.year = it.getString("year");
                p.items.add(item);
            }
            // Optional, because write omits it when null; its indexes are not checked here, but
            // order() replaces a list of the wrong size.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Assigned directly rather than through setCurrentIndex, so the saved value is kept as
            // written.
            p.currentIndex = json.getInt("currentIndex");
        }

        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                savedTimeMillis = System.currentTimeMillis();
                json.put("savedTimeMillis", savedTimeMillis);
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title);
                json.put("description", playlist.description).put("category", playlist.category);
                json.put("artwork", playlist.artwork).put("options", playlist.options);
                json.put("source", playlist.source).put("folder", playlist.folder);
                json.put("sourceType", playlist.sourceType.name()).put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name()).put("timestamp", playlist.timestamp);
                json.put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", items);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // The document is written as bare UTF-8 bytes, and load parses the whole file as
                // one JSON object, so the file must hold only this document.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Rewrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's items from the track arrays, the files and their titles, descriptions and types. */
    static class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * Volatile because cancel may run on another thread while expand loops, and each loop pass
         * rereads it.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String id;
        String title;
        String description;
        String category;
        String artwork;
        String options;
        String source;
        String ownerClassName;
        SourceType sourceType = SourceType.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        ArrayList<AudioItem> items;

        /** A list of the app's own tracks, titled with the app's name; its id is its source. */
        PlaylistExpander(Context context) {
            // id stays null here, so build falls back to source for the playlist id.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** The arrays must all be the same length, or the list gets no items. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Setting EXPANDING overwrites any cancel made before expand began; only a cancel
            // during the loop stops it.
            state = ExpandState.EXPANDING;
            // A new list is made on each call, so a second expand replaces the items rather than
            // appending.
            items = new ArrayList<>();
            // Mismatched lengths, e.g. 3 files and 2 titles, leave items empty, yet expand still
            // ends EXPANDED.
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand and
                    // leaves the state at EXPANDING.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // After a cancel, timestamp and state are left alone, so build then returns null.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /** The playlist, or null when expanding was cancelled. */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : source;
            playlist.name = ownerClassName;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.options = options;
            playlist.source = source;
            playlist.sourceType = sourceType;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            // items is null only if expand never ran, and the playlist then keeps its own empty
            // list; otherwise the expander's list is handed over by reference.
            if (items != null) {
                playlist.items = items;
            }
            return playlist;
        }
    }
}
