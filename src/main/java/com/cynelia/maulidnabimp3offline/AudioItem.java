/*
 * Describes one playlist track and carries it across processes as a Parcelable. The type decides
 * how the uri is read (an asset name or a URL), whether the track can be downloaded, and whether
 * it is live. Identity is uri plus type, so two items with different titles are still the same
 * track.
 */
package com.cynelia.maulidnabimp3offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is (uri), what it is called, and its kind. */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the one word in a playlist's _track_types array names it. */
    public enum TrackType {
        /** A file in the playlist's asset folder; uri is its name there. */
        ASSET("asset"),
        /** A remote audio file; uri is its URL. */
        REMOTE("remote"),
        /** A live stream; uri is its URL. */
        LIVE("live"),
        /** A remote M3U playlist that the playlist builder expands into tracks. */
        PLAYLIST("m3u");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The kind a word names (case-insensitive); an unknown or missing word is an asset. */
        public static TrackType fromWord(String word) {
            for (TrackType type : values()) {
                // A null word is compared as empty, and every word is non-empty, so null falls
                // through to ASSET. " Remote " trims to "Remote" and matches REMOTE
                // case-insensitively, and "m3u" gives PLAYLIST.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Created once and returned by empty(); its artist, album and year are left null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    /**
     * The constructor does not set these; they stay null until assigned, and they are carried
     * through the parcel.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a URL that can be shared or fetched. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** A remote file can be kept in the download cache; a live stream cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** The same track: same uri and kind. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; one null and one item never do.
        return a == null ? b == null : a.isSameAs(b);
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
        // The enum's name, not its word, is written, and createFromParcel reads it back with
        // valueOf. The seven writes and the seven reads must stay in the same order.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
