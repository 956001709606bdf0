package quavonix.islamic.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor, String[]> {
    private final Callback callback;

    public AssetTrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
