/*
 * Describes one playable track and carries it between components as a Parcelable. The kind decides
 * how the player opens the uri (asset path or URL) and whether the track may be shared or cached.
 * matches() compares two items by uri and kind only, so the title and tags never affect identity.
 * The parcel holds the kind as its enum name followed by six strings, and CREATOR reads them back
 * in that same order.
 */
package com.wellevex.judikacintakarenacinta;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its kind, its uri (an asset name or a URL) and its descriptive text.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track; the track_types arrays hold these names. */
    public enum TrackType {
        /**
         * createFromParcel rebuilds the kind with valueOf, so renaming a constant makes a parcel
         * holding the old name throw IllegalArgumentException.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null uri makes matches() false against every item, itself included, so a screen holding
     * empty() never sees any track as its own.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public TrackType trackType;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(TrackType trackType, String uri, String title, String description) {
        this.trackType = trackType;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** A shared item that no other item matches. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** A file in the app's assets, opened as folder + "/" + uri. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** The uri is a URL, so it can be shared. */
    public boolean isRemote() {
        // A null kind counts as neither asset nor remote, so empty() is not shareable.
        return trackType != null && trackType != TrackType.ASSET;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** The same track: the same uri and kind. */
    public boolean matches(AudioItem other) {
        // Example: two items with uri "a.mp3", one ASSET and one REMOTE_FILE, do not match, while
        // two items differing only in title do.
        return other != null && uri != null && uri.equals(other.uri) && trackType == other.trackType;
    }

    public static boolean isSameItem(AudioItem item, AudioItem other) {
        // A null on either side gives false.
        return item != null && item.matches(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The enum goes out as its name, or as null when there is no kind, so a null-kind item
        // survives the round trip.
        parcel.writeString(trackType != null ? trackType.name() : null);
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            String type = parcel.readString();
            // Java evaluates arguments left to right, so the three reads land in uri, title and
            // description, matching the write order; the optional tags follow.
            AudioItem item = new AudioItem(type != null ? TrackType.valueOf(type) : null,
                    parcel.readString(), parcel.readString(), parcel.readString());
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
