/*
 * Points a MediaMetadataRetriever at the region an asset takes up inside the package file, so the
 * shared tag loader can read that asset's tags.
 */
package quavonix.islamic.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader.TagLoader<AssetFileDescriptor> {
    public AssetTrackInfoLoader(Callback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        try (AssetFileDescriptor afd = file) {
            // The offset and length matter because an asset descriptor covers the whole package
            // file; try-with-resources then closes the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            // closing failed: the tags are read already
        }
    }
}
