/*
 * Holds one cache entry as plain public fields. empty() returns a new entry each call, in state
 * NONE, not downloaded, with a null fileName and zero progress.
 */
package quavonix.islamic.radio.ws;

/**
 * One entry of the download cache: the cached file's name in the cache folder, whether it is
 * downloaded, its state and the last playback position in milliseconds.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
