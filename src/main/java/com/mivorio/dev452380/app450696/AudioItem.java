/*
 * Holds a track's playlist data plus the tag fields a lookup can fill, and travels between
 * components as a Parcelable. isSameTrack decides identity by uri, type and title. isAsset,
 * isDownloadable and hasShareableLink classify the track from its type and uri.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset file name (opened under Playlist.folder), or the URL of
 * a remote file or of a live stream; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; parsed from the *_track_types arrays ("asset", "remote", "live_stream"). */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String name) {
            // Trimmed and upper-cased with Locale.US so that no locale's own case rules change the
            // name; for example " live_stream " gives LIVE_STREAM. An unknown name throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * Its null uri makes isSameTrack return false both when it is the receiver and when it is the
     * argument.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is never the same track as any other. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file or stream, not an asset: what the cache can fetch. */
    public boolean isDownloadable() {
        // LIVE_STREAM items count as well, as long as they have a uri.
        return type != TrackType.ASSET && uri != null;
    }

    public boolean hasShareableLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri, type and title; the empty item (no uri) matches nothing. */
    public boolean isSameTrack(AudioItem other) {
        // Symmetric for two non-null items. Description, artist, album and year are not compared.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false, and a null second item also gives false through
        // isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    /**
     * Takes the artist, album and year a tag lookup read; tags the file lacks leave the item's own.
     * The title stays the playlist's.
     */
    public void generateDescription(Context context, TrackDetails details) {
        artist = tagOr(details.artist, artist);
        album = tagOr(details.album, album);
        year = tagOr(details.year, year);
    }

    private static String tagOr(String tag, String value) {
        // Example: a tag of "" with value "X" keeps "X", while a tag of "Y" replaces it.
        return tag != null && tag.length() > 0 ? tag : value;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in CREATOR, because Parcel fields carry no
        // names.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and set below, after the three tag strings, so the read order
            // stays the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // Reads back the constant name written by writeToParcel.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
