/*
 * Callback that receives a file name together with its new CacheItem.CacheState.
 */
package quavonix.islamic.radio.ws;

public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
