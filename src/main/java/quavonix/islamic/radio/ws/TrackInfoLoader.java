/*
 * Base for the app's background lookup tasks. TagLoader fixes the result to four tag strings: a
 * subclass only says how to point MediaMetadataRetriever at its source. doInBackground then reads
 * the title, album, artist and year, and onPostExecute hands them to the callback on the main
 * thread in that order.
 */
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
     * Reads title, album, artist and year through MediaMetadataRetriever; a source it can't read
     * has none.
     */
    abstract static class TagLoader<Params> extends TrackInfoLoader<Params, String[]> {
        private final Callback callback;

        TagLoader(Callback callback) {
            this.callback = callback;
        }

        abstract void setSource(MediaMetadataRetriever retriever, Params source);

        @Override
        protected String[] doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read; a RuntimeException thrown by a subclass's
                // setSource also leads to the four nulls below.
                setSource(retriever, sources[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
                };
            } catch (RuntimeException e) {
                // A source the retriever rejects gives four nulls instead of failing the task, so
                // the callback always gets four arguments.
                return new String[4];
            } finally {
                // release is wrapped on its own, so a failure there can't replace the tags or the
                // nulls already being returned.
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
}
