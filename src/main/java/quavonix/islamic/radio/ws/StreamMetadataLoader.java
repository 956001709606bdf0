/*
 * Runs in the background: from a stream URL it requests the statistics page on the same server,
 * reads the whole body as UTF-8 and hands it to StreamMetadata.parse. The result, or the empty
 * metadata on any HTTP or I/O failure, reaches the callback on the main thread through
 * onPostExecute.
 */
package quavonix.islamic.radio.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the /7.html statistics page of a live stream's server.
 */
public class StreamMetadataLoader extends TrackInfoLoader<String, StreamMetadata> {
    public interface Callback {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Callback callback;

    public StreamMetadataLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Shoutcast servers answer /7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200, redirects included, yields the empty metadata.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until read returns -1 at the end of the body.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return StreamMetadata.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            // The connection is released on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
