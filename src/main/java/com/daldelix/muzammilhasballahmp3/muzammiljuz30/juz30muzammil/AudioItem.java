package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, from the track type string ("audio" or "stream").
     */
    public enum TrackType {
        AUDIO, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public String title, description, album, artist, year, uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        album = in.readString();
        artist = in.readString();
        year = in.readString();
    }

    /**
     * The item that stands for no track; it is never the same track as another.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A bundled asset, named relative to the playlist's folder.
     */
    boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    boolean isRemote() {
        String scheme = uri == null ? null : Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    boolean isWebUrl() {
        return isRemote();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a != EMPTY && b != EMPTY && a.type == b.type
                && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    boolean isSameTrack(AudioItem other) {
        return isSameTrack(this, other);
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
