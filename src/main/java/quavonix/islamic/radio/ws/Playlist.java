/*
 * Models a playlist and the play position within it. A playlist is made in one of two ways.
 * PlaylistBuilder.build works from track arrays, and Expander.expand fills such a builder after
 * resolving .pls station files over the network. Or Storage.load reads the saved JSON, and the
 * Playlist(Storage) constructor turns it into a playlist; Storage(Playlist).write produces that
 * JSON. next and previous move currentIndex through the order that getOrder gives for the shuffle
 * mode, applying the repeat mode at the ends. The static updateVersion is shared by all builds:
 * beginUpdate raises it, and each build stamps its value into version.
 */
package quavonix.islamic.radio.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, play order (shuffle) and repeat mode. Its path is
 * "folder/playlistId"; assets of the playlist live in that folder.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum SourceType { AUTOMATIC }

    public enum TrackAdvanceReason { MANUAL, COMPLETED }

    /**
     * Playlists built after a beginUpdate carry a newer version.
     */
    private static int updateVersion;

    public String playlistId;
    public String folder;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String activityClassName;
    public SourceType sourceType = SourceType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long updatedAt;
    public int version;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Holds indices into items; it is null until shuffled or loaded, and getOrder replaces it
     * whenever its length differs from items.
     */
    public List<Integer> shuffleOrder;
    /**
     * Not saved by Storage.write, so a loaded playlist always starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Starts at 0 and is only ever set to an index that was valid at the time. Since items can
     * change later, readers go through getCurrentIndex, which gives -1 when the value is out of
     * range, for example on an empty list.
     */
    private int currentIndex;

    /**
     * Only PlaylistBuilder.build uses this blank form.
     */
    private Playlist() {
    }

    /**
     * The playlist a Storage has loaded.
     */
    public Playlist(Storage storage, Context context) throws IOException {
        // storage.json is set only by a successful Storage.load, so the storage must be loaded
        // before calling this constructor.
        try {
            JSONObject json = storage.json;
            // playlistId, folder, the three mode names, updatedAt, version, items and currentIndex
            // are required keys. The text fields are optional and default to null.
            playlistId = json.getString("playlistId");
            folder = json.getString("folder");
            title = json.optString("title", null);
            author = json.optString("author", null);
            description = json.optString("description", null);
            artwork = json.optString("artwork", null);
            activityClassName = json.optString("activityClassName", null);
            // An unknown enum name makes valueOf throw IllegalArgumentException, which is reported
            // the same way as bad JSON.
            sourceType = SourceType.valueOf(json.getString("sourceType"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            updatedAt = json.getLong("updatedAt");
            version = json.getInt("version");
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each item requires uri and type; its other text fields fall back to null when
                // absent.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null), o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            // shuffleOrder is optional. When it is absent the field stays null, and getOrder
            // builds one on the first move in shuffle mode.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // A saved index outside the items is ignored and currentIndex stays 0; write saves -1
            // for an empty list, for example.
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            // Both parse failures surface as a single IOException that keeps the original as its
            // cause.
            throw new IOException("Invalid playlist file", e);
        }
    }

    /**
     * The count starts at 0 in each process and is not persisted; a loaded playlist keeps the
     * version it was saved with.
     */
    public static void beginUpdate() {
        synchronized (Playlist.class) {
            updateVersion++;
        }
    }

    /**
     * Expansion fetches station playlists, so it can run only while the network is up.
     */
    public static boolean isExpandable(Context context) {
        // Any connected network counts, and a missing connectivity service reads as disconnected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Two playlists are the same when they have one path, whatever their tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && EqualityUtil.equal(playlistId, other.playlistId) && EqualityUtil.equal(folder, other.folder);
    }

    /**
     * A new random play order of all tracks.
     */
    public void shuffle() {
        // Every index appears exactly once, so the order is a permutation of items; each call
        // replaces the previous order.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The play order: the shuffle order while shuffling, else the list's own order.
     */
    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A stale order, such as one made before tracks were added or loaded with another
            // length, is replaced by a new shuffle.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential mode builds a fresh identity order on every call; any stored shuffleOrder is
        // kept but not used.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order. A completed track is played again with ONE_TRACK;
     * past the last track it wraps to the first with ALL_TRACKS, otherwise it stays and this
     * returns false.
     */
    public boolean next(TrackAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK only a completed track repeats; a MANUAL next still moves on.
        if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> order = getOrder();
        // With no current track, indexOf(-1) gives -1, so pos is 0 and the first track in play
        // order is chosen. For example, with order [2,0,1] and current 0, pos is 2 and current
        // becomes 1. From 1, pos 3 is past the end and wraps to 2 only with ALL_TRACKS.
        int pos = order.indexOf(getCurrentIndex()) + 1;
        if (pos >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = 0;
        }
        currentIndex = order.get(pos);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps to the last with
     * ALL_TRACKS, otherwise it stays and this returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = getOrder();
        // With no current track, pos is -2 and takes the wrap path: the last track with
        // ALL_TRACKS, otherwise false. ONE_TRACK has no effect here. For example, with order
        // [2,0,1] and current 2, pos is -1 and wraps to 1 with ALL_TRACKS.
        int pos = order.indexOf(getCurrentIndex()) - 1;
        if (pos < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            pos = order.size() - 1;
        }
        currentIndex = order.get(pos);
        return true;
    }

    /**
     * Collects the fields for a new playlist; build later splits path into folder and playlistId.
     */
    public static class PlaylistBuilder {
        public enum BuilderLoadSource { NONE, RESOURCES }

        /**
         * "folder/playlistId".
         */
        public String path;
        public SourceType sourceType = SourceType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public BuilderLoadSource loadSource = BuilderLoadSource.NONE;
        String title;
        String author;
        String description;
        String artwork;
        final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Set when the tracks could not all be had; build then gives null.
         */
        boolean failed;

        public PlaylistBuilder(Context context) {
        }

        /**
         * One track per entry of files; the other arrays may be shorter.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Replaces any earlier tracks. A missing type name is passed to
            // AudioItem.Type.fromName as null.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(trackTypes, i))));
            }
        }

        static String at(String[] values, int index) {
            // Returns null for a null array or an index past its end, so shorter parallel arrays
            // leave the later tracks' fields null.
            return values != null && index < values.length ? values[index] : null;
        }

        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // path is split at the first slash. "radio/main" gives folder "radio" and id "main",
            // and "a/b/c" gives folder "a" and id "b/c". With no slash, indexOf gives -1, so the
            // folder is "" and the whole path becomes the id.
            int slash = path.indexOf('/');
            playlist.folder = slash < 0 ? "" : path.substring(0, slash);
            playlist.playlistId = path.substring(slash + 1);
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // The item list is copied, but the AudioItem objects are shared with the builder.
            playlist.items.addAll(items);
            playlist.updatedAt = System.currentTimeMillis();
            // Stamps the current update count, so playlists built after a beginUpdate carry a
            // higher version than those built before it.
            playlist.version = updateVersion;
            // Shuffle mode gets its order now. currentIndex stays 0, so play starts at items[0]
            // wherever that falls in the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Writes a playlist as JSON with the time it was written, and reads it back.
     */
    public static class Storage {
        public enum State { IDLE, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because load reads it on each chunk, so another thread can set CANCELLED to
         * stop the read.
         */
        public volatile State state = State.IDLE;
        /**
         * Holds the write time that load reads from the file; write stamps each save with the
         * current time.
         */
        public long timestamp;
        JSONObject json;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // The whole file is read, with a cancel check between 8 KiB chunks. A cancelled load
            // returns without parsing, leaving json unchanged and state CANCELLED.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0 && state != State.CANCELLED) {
                    bytes.write(buffer, 0, n);
                }
                if (state == State.CANCELLED) {
                    return;
                }
                // Decoding waits until all bytes are in because a UTF-8 character can span two
                // chunks.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp fails here as a JSON error and leaves state FAILED.
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Invalid playlist file", e);
            } catch (IOException e) {
                // Read errors, a missing file among them, also set FAILED and are rethrown
                // unchanged.
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Needs the Storage(Playlist) form, since the no-argument Storage holds no playlist to
         * write.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("playlistId", playlist.playlistId);
                o.put("folder", playlist.folder);
                // JSONObject.put with a null value removes the key, so null text fields are left
                // out of the file and read back as null through optString.
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("artwork", playlist.artwork);
                o.put("activityClassName", playlist.activityClassName);
                o.put("sourceType", playlist.sourceType.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("updatedAt", playlist.updatedAt);
                o.put("version", playlist.version);
                // This is -1 for an empty list or a stale index; the loading constructor then
                // ignores it and keeps 0.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                o.put("items", array);
                if (playlist.shuffleOrder != null) {
                    // The shuffle order is saved even in sequential mode, so a later switch to
                    // shuffle can reuse it if the length still matches.
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                // Only the UTF-8 JSON bytes are written, with no length prefix; load reads the
                // file to its end.
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays. An entry that is a station's playlist file (.pls)
     * is fetched, and its track lists the stream that file names.
     */
    public static class Expander {
        public enum State { IDLE, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because cancel may come from another thread; expand checks the state before
         * each track and after a failed fetch.
         */
        public volatile State state = State.IDLE;
        public String title;
        public String author;
        public String description;
        public String artwork;
        private final String playlistId;
        private final String folder;

        public Expander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The station fetches run on the calling thread, which Android does not allow to be the
         * main thread.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // The builder ignores its context, so null is passed.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.path = folder + "/" + playlistId;
            builder.title = title;
            builder.author = author;
            builder.description = description;
            builder.artwork = artwork;
            // A cancel ends the loop before the next track. The builder then holds only the tracks
            // done so far and is not marked failed, so only isCancelled tells the partial result
            // apart.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String uri = files[i];
                String trackTitle = PlaylistBuilder.at(titles, i);
                if (isStationPlaylist(uri)) {
                    try {
                        String[] stream = fetchStation(uri);
                        uri = stream[0];
                        // The station's Title1 is used only when the entry has no title of its
                        // own.
                        if (trackTitle == null || trackTitle.length() == 0) {
                            trackTitle = stream[1];
                        }
                    } catch (IOException e) {
                        // A fetch error that follows a cancel is treated as the cancel, not as a
                        // failure.
                        if (isCancelled()) {
                            return builder;
                        }
                        e.printStackTrace();
                        // Any other fetch error fails the whole playlist, so build returns null.
                        builder.failed = true;
                        state = State.FAILED;
                        return builder;
                    }
                }
                // Tracks that are not .pls files pass through with their uri unchanged.
                builder.items.add(new AudioItem(uri, trackTitle, PlaylistBuilder.at(descriptions, i), AudioItem.Type.fromName(PlaylistBuilder.at(trackTypes, i))));
            }
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return builder;
        }

        static boolean isStationPlaylist(String uri) {
            // The query and fragment are cut before testing, so "x.pls?id=1" matches. Case is
            // ignored, and any uri starting with "http", https included, qualifies.
            String path = uri.split("[?#]")[0].toLowerCase();
            return path.startsWith("http") && path.endsWith(".pls");
        }

        /**
         * The first stream (File1) and its title (Title1) of a .pls file.
         */
        private String[] fetchStation(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                String[] stream = new String[2];
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // Keys are matched case-insensitively and only the first File1 and Title1 are
                // kept; all other lines are ignored. For example, "FILE1= stream/x " gives
                // "stream/x".
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (stream[0] == null && line.regionMatches(true, 0, "File1=", 0, 6)) {
                        stream[0] = line.substring(6).trim();
                    } else if (stream[1] == null && line.regionMatches(true, 0, "Title1=", 0, 7)) {
                        stream[1] = line.substring(7).trim();
                    }
                }
                // A file whose File1 is missing or empty fails the fetch.
                if (stream[0] == null || stream[0].length() == 0) {
                    throw new IOException("No stream in " + uri);
                }
                return stream;
            } finally {
                connection.disconnect();
            }
        }
    }
}
