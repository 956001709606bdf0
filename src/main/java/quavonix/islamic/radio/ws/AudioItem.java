/*
 * Describes one playable entry and carries it between components as a Parcelable. isAsset,
 * hasShareableUrl and isCacheable classify the entry from its URI's scheme and its type. isSame
 * compares two entries by URI after trimming, removing trailing slashes and ignoring case.
 */
package quavonix.islamic.radio.ws;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names an asset in the playlist's folder.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "live" (any case) is a live stream; anything else is a file.
         */
        public static Type fromName(String name) {
            return "live".equalsIgnoreCase(name) ? LIVE : FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        // Any colon counts as a scheme, so a:b.mp3 is not an asset while sura/1.mp3 is; null and
        // empty URIs are neither.
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    public boolean hasShareableUrl() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Files on the web can be downloaded into the cache; assets and live streams can't.
     */
    public boolean isCacheable() {
        return hasShareableUrl() && !type.isLive();
    }

    public static String normalizeUri(String uri) {
        String normalized = uri.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null URI never matches, not even an item with itself.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        // The type is written by enum name; createFromParcel must read the fields in exactly this
        // order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // type starts as null and is set once the remaining strings have been read in write
            // order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
