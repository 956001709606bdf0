/*
 * Holds cache entries keyed by URI in a concurrent map; each entry holds a file name, a downloaded
 * flag, a state and a playback position. Entries are created through track, which every setter
 * uses, so writing any field of an unknown URI creates the entry. Readers never create entries and
 * answer with CacheItem.empty() or "" instead. write and read define the file format that
 * AudioCacheSaver and AudioCacheLoader use, and mergeFrom reconciles a loaded map with one already
 * in use.
 */
package quavonix.islamic.radio.ws;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by URI. Downloaded files live in one cache folder on external storage.
 * Status changes go to statusListener, file deletions to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * One shared instance with no delete listener; anything written to it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * volatile so that a listener set on one thread is seen by callbacks on another; callers copy
     * it to a local before the null check so it can't change between check and call.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;
    /**
     * ConcurrentHashMap throws on null keys, which is why the accessors test uri for null before
     * using it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "quavonix.islamic.radio.ws/audio_cache").getPath();
    }

    public boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // Never null: an unknown URI gets an empty item, so callers such as AudioService can read
        // progress without a check. Writing to that item does not add the URI to this map.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public String getItemPath(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * synchronized because get-then-put is not atomic; two threads tracking the same new URI would
     * otherwise create two items, and one would be lost.
     */
    private synchronized CacheItem track(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The item's file name, made from the URI's hash and extension when it has none yet.
     */
    public synchronized String createPath(String uri) {
        // Tracking comes first, so asking for a path registers the URI even before anything is
        // downloaded.
        CacheItem item = track(uri);
        if (item.fileName == null || item.fileName.length() == 0) {
            String name = uri.split("[?#]")[0];
            int dot = name.lastIndexOf('.');
            String extension = dot > name.lastIndexOf('/') && dot >= 0 ? name.substring(dot) : "";
            // The hash covers the whole URI, query included, so b.mp3?x=1 and b.mp3?x=2 get
            // different file names.
            item.fileName = Integer.toHexString(uri.hashCode()) + extension;
        }
        return item.fileName;
    }

    public void setPath(String uri, String fileName) {
        // uri must not be null here, because track passes it to the map, which throws
        // NullPointerException for a null key.
        track(uri).fileName = fileName;
    }

    public void setFlag(String uri, boolean downloaded) {
        if (uri != null) {
            track(uri).downloaded = downloaded;
        }
    }

    public void setProgress(String uri, int progress) {
        if (uri != null) {
            track(uri).progress = progress;
        }
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        if (uri != null) {
            // The item is updated before the listener runs, so a listener that calls getState sees
            // the new value.
            track(uri).state = status;
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * Takes the other map's items that this map lacks. Where both downloaded one URI to different
     * files, this map's file stays and the other's is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            if (mine == null) {
                // The other map's item object is shared, not copied, so later changes made through
                // either map show in both.
                items.put(entry.getKey(), theirs);
            } else if (theirs.downloaded && theirs.fileName != null && !theirs.fileName.equals(mine.fileName)) {
                File file = new File(getDirectory(), theirs.fileName);
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    /**
     * Format: a count, then for each item the URI, the file name (null written as an empty
     * string), the downloaded flag, the state name and the progress; read must take them in the
     * same order.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName == null ? "" : item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * A count of zero or less gives an empty map. An unknown state name becomes an IOException, so
     * callers handle it like any other unreadable file. File names read back are never null;
     * createPath and getItemPath treat an empty name like a missing one.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.track(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid cache file", e);
            }
            item.progress = in.readInt();
        }
        return map;
    }
}
