/*
 * A TagLoader for a web address: the retriever opens the URL itself, and the inherited task reads
 * its tags.
 */
package quavonix.islamic.radio.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class UrlTrackInfoLoader extends TrackInfoLoader.TagLoader<String> {
    public UrlTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // The empty map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
