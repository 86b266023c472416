package com.pritetix.mihrajanatecha3if;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where to find it, what to show for it and what kind of media it is. */
public class AudioItem implements Parcelable {

    /** The kinds of entry a screen's track arrays hold, named by their type word in lower case. */
    public enum MediaType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on a server, played from its uri and cacheable. */
        REMOTE,
        /** A live stream, whose status page tells what is on. */
        STREAM,
        /** A podcast feed, which the playlist manager expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static MediaType fromWord(String word) {
            return valueOf(word.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public MediaType type;

    public AudioItem(String uri, String title, String description, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no item" placeholder. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", MediaType.REMOTE);
    }

    /** True when both are null, or both name the same track. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** Same uri, title and kind. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public boolean isCacheable() {
        return type == MediaType.REMOTE;
    }

    /** A uri on the network is worth sharing; a bundled file's path is not. */
    public boolean shouldShareUri() {
        return type != MediaType.ASSET;
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = MediaType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
