/*
 * Loads a saved cache map on a worker thread. The intent names a private file, load parses it with
 * AudioCacheMap.read, and onHandleIntent gives the result to AudioCacheService under the same name
 * before announcing the outcome. The broadcast action ends in the result word, so receivers can
 * filter on each outcome. The request's MERGE_AND_DELETE flag is echoed back unchanged and
 * defaults to false.
 */
package quavonix.islamic.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME into the registry of AudioCacheService and reports LOADED
 * (MERGE_AND_DELETE handed back), FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Also used by AudioCacheUpdater. It throws FileNotFoundException when the private file
     * doesn't exist, and callers treat that differently from a file they can't read.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");
        String result;
        try {
            // The map is registered only on success; a missing or unreadable file leaves the
            // registry as it was.
            AudioCacheService.putCacheMap(fileName, load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("quavonix.islamic.radio.ws.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);
        broadcast.putExtra("quavonix.islamic.radio.ws.extra.MERGE_AND_DELETE", intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
