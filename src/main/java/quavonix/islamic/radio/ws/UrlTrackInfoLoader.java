package quavonix.islamic.radio.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class UrlTrackInfoLoader extends TrackInfoLoader<String, String[]> {
    private final Callback callback;

    public UrlTrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
