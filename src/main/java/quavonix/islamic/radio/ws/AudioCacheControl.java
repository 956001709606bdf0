/*
 * Every method is keyed by the string the cache stores items under; AudioService binds to the
 * cache service and uses only these calls to read cached state and store positions.
 */
package quavonix.islamic.radio.ws;

/**
 * What players and screens may ask of the download cache.
 */
public interface AudioCacheControl {
    boolean isTracked(String fileName);

    boolean isCached(String fileName);

    String getItemPath(String fileName);

    CacheItem getItem(String fileName);

    boolean enqueueDownload(String fileName);

    boolean deleteItem(String fileName);

    void setItemFlag(String fileName, boolean value);

    void setItemProgress(String fileName, int progress);

    void setItemStatus(String fileName, CacheItem.CacheState status);
}
