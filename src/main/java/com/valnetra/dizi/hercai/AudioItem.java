package com.valnetra.dizi.hercai;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is (an asset in the app, a web file or a live stream) and
 * what it is called.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, WEB_FILE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    final String uri;
    final String title;
    final String description;
    String album = "";
    String artist = "";
    String year = "";
    final Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A web file can be saved in the audio cache; a live stream never ends, and an asset is here. */
    boolean isDownloadable() {
        return type == Type.WEB_FILE && isWebUrl();
    }

    /** The URI with its scheme and host in lower case and no surrounding blanks. */
    static String normalizeUri(String uri) {
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /** Whether two items are the same track: the same URI, whatever their other fields. */
    static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            String album = in.readString(), artist = in.readString(), year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    static class Builder {
        String uri;
        String title;
        String description;
        Type type;

        AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }
}
