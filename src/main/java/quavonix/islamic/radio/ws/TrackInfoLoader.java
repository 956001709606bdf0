package quavonix.islamic.radio.ws;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common type of the tasks that look up a track's info off the main thread.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Callback {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year from a retriever that has its data source.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }
}
