/*
 * Gates downloads on storage state alone; network connectivity is not consulted here.
 */
package quavonix.islamic.radio.ws;

import android.os.Environment;

public class NetworkPolicy {
    /**
     * Downloads go to the cache folder on external storage, so they need it mounted writable.
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
