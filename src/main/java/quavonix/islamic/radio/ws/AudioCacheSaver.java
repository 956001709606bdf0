/*
 * Saves a cache map on a worker thread. The intent carries only a file name, and the map is
 * fetched from AudioCacheService's registry under that name. save writes it with
 * AudioCacheMap.write into app-private storage, and the outcome goes out as a local broadcast
 * whose action ends in the result word.
 */
package quavonix.islamic.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and reports
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Also used by AudioCacheUpdater. MODE_PRIVATE replaces the file's contents instead of
     * appending, so each save is a full snapshot of the map.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Starts as ERROR, so a name with no registered map is reported as a failure without any
        // attempt to write.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("quavonix.islamic.radio.ws.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
