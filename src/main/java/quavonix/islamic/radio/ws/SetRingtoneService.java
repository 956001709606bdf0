/*
 * Handles each intent on the IntentService worker thread. The target folder is chosen from the
 * type, the file name from the uri, and the media store flags are built to match. From Q on, the
 * media store row is inserted first and the bytes are written through its uri. Earlier versions
 * write the file directly and then register it by path. The resulting uri becomes the default
 * sound, and any failure turns the broadcast into ERROR.
 */
package quavonix.islamic.radio.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, or a file on the web) to the shared ringtones,
 * notifications or alarms folder, registers it and makes it the default sound of RINGTONE_TYPE.
 * Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "quavonix.islamic.radio.ws.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    /**
     * Copies the track, an asset of the folder or a file on the web, to out and closes both.
     */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // Asset uris are read relative to folder when folder is non-empty; other uris are opened
        // as URLs. Once the input opens, both streams are closed however the copy ends.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream(); OutputStream out = target) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without RINGTONE_TYPE, the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Alarm and notification types get their own folders; any other value, TYPE_RINGTONE
            // included, uses the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The query and fragment are dropped and the last path segment is kept, so
            // "a/b.mp3?x=1" gives "b.mp3".
            String name = item.uri.split("[?#]")[0];
            name = name.substring(name.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // A type outside the three known ones sets all three flags to false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the shared folders are the media store's to write
                String mimeType = URLConnection.guessContentTypeFromName(name);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Only a guess starting with "audio/" is used; anything else, or no guess, becomes
                // "audio/mpeg".
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row is created before any bytes exist, and the copy then writes through the
                // uri it returns.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q the file is written first and then registered by its DATA path.
                file.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // If the pre-Q insert returned null, the file's own uri is set as the default instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
        } catch (IOException | RuntimeException e) {
            // RuntimeExceptions are caught as well, such as a null item or a SecurityException
            // from the writes, so these failures are reported as ERROR rather than ending the
            // service.
            broadcast.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" instead of leaving the
            // extra out.
            broadcast.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
