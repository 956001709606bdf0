/*
 * Downloads files in a background IntentService. onStartCommand runs on the main thread and
 * records cancels as soon as they arrive, even while earlier intents are still queued.
 * onHandleIntent then takes the download requests one by one on the worker thread. Each download
 * is written to path plus ".part" and renamed into place only when complete. Cancels are checked
 * before the connection opens and between chunks.
 */
package quavonix.islamic.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast (DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED, ERROR) hands back the request's extras. CANCEL stops the download of
 * FROM_URI that was asked for before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "quavonix.islamic.radio.ws.FileDownloader.";
    private static final String EXTRA = "quavonix.islamic.radio.ws.extra.";
    /**
     * Holds the latest cancel TIMESTAMP for each FROM_URI. It is written on the main thread and
     * read on the worker thread, which is why a concurrent map is used. The shown code only puts
     * entries and never removes them.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, rather than in the queue, lets it stop a download that is
        // already running. Without a TIMESTAMP the current time is used, so every request stamped
        // up to now is cancelled.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request counts as cancelled when its stamp is at or before the latest cancel for its
        // uri. For example, a cancel at 150 stops a request stamped 100, but a request stamped 200
        // still runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent broadcast = new Intent(PREFIX + "broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied onto the broadcast so receivers can match each result to
        // its request.
        broadcast.putExtras(request.getExtras());
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent was already handled in onStartCommand; it still arrives here through the
        // queue but has nothing to download.
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP reads as 0, so any cancel ever recorded for this uri cancels the
        // request.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(path);
        // An existing file counts as already downloaded unless OVERWRITE is set.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // Bytes go to the part file and are moved to path only when complete, so an unfinished
        // download never appears at path.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg", and a
            // missing header gives "". It is lowercased before the lookup, so the refused list
            // must hold lowercase entries to match.
            String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType.toLowerCase())) {
                throw new IOException("Unacceptable type " + mimeType + " for " + uri);
            }
            broadcast(intent, "DOWNLOADING", null);
            // getContentLength returns -1 when the length is unknown. In that case done never
            // equals total, and progress is reported only at 64 KiB steps.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checking between chunks means a cancel takes effect within one 16 KiB read.
                    if (isCancelled(uri, timestamp)) {
                        partial.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported after at least 64 KiB more, and once at the exact end
                    // when the length is known. For example, a 100000-byte file reports at the
                    // first chunk reaching 65536, then at 100000.
                    if (done - lastReport >= 65536 || done == total) {
                        lastReport = done;
                        // The request is copied so that the progress extras do not appear in its
                        // later broadcasts.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            // renameTo returns false instead of throwing, for example across file systems, so
            // failure is turned into an IOException here.
            if (!partial.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Every I/O failure, including the HTTP status and refused-type checks above, removes
            // the part file and reports ERROR with the exception message.
            partial.delete();
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
