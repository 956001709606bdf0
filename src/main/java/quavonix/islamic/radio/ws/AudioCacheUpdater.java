/*
 * Records a finished download for a cache map file on a worker thread. It takes the map registered
 * under AUDIO_CACHE_FILENAME, else loads it from disk, else starts an empty one when no file
 * exists. It then sets the item's file name, flag and state and writes the map back through
 * AudioCacheSaver.save. The reply carries every extra of the request, so receivers get KEY and
 * PATH back.
 */
package quavonix.islamic.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME, which is
 * not the service's current map, and saves that map. Reports SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and nothing is broadcast.
        if (!"quavonix.islamic.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quavonix.islamic.radio.ws.extra.KEY");
        String path = intent.getStringExtra("quavonix.islamic.radio.ws.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A map loaded here is changed and saved but not put in the registry.
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file means there is no map yet; other read errors go to the outer
                    // catch and report ERROR without saving.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the name is kept because getItemPath joins it to the cache folder; a path
            // ending in /audio_cache/x.mp3 is stored as x.mp3.
            map.setPath(key, new File(path).getName());
            map.setFlag(key, true);
            // On a map loaded here no status listener runs, because read leaves it unset.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
