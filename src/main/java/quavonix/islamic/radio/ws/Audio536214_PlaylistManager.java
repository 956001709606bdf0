/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * the volatile field and also in private SharedPreferences, so the static status checks can read
 * progress from any context without a service instance. The static currentPlaylist links the
 * actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read from it. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it sets flags that the worker
 * thread checks after loading or expanding.
 */
package quavonix.islamic.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536214_PlaylistManager extends IntentService {
    /**
     * storage and expander are volatile because onStartCommand and onDestroy change their state on
     * the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.Storage storage;
    private volatile Playlist.Expander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; the STATUS extra of error and not-loaded
     * broadcasts is read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so any LOAD or EXPAND this
     * instance handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which an IntentService destroys once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio536214_PlaylistManager() {
        // The name passed to the superclass names the worker thread.
        super(Audio536214_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age. An intent that lacks this extra
     * gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String inFilename) {
        Intent intent = new Intent("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.LOAD", null, context, Audio536214_PlaylistManager.class);
        intent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", inFilename);
        intent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast strings start with this prefix, for example action.LOAD and
     * broadcast.ERROR. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "quavonix.islamic.radio.ws.Audio536214.PlaylistManager.";
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled. If storage reports
     * cancellation or FAILED without throwing, no status is set here, so the LOADING value set by
     * the caller remains.
     */
    private Playlist loadPlaylist(String inFilename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // The new Storage goes into the field before loading starts, so a CANCEL handled in
        // onStartCommand can mark this load as cancelled while it runs.
        storage = new Playlist.Storage();
        if (storage != null) {
            try {
                // now is read before the load, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
                storage.load(this, inFilename);
                if (!storage.isCancelled() && storage.state != Playlist.Storage.State.FAILED) {
                    long age = now - storage.timestamp;
                    // A max age of 0 or less accepts any timestamp. Otherwise the age must lie in
                    // 0..maxAgeMillis; with a limit of a day, a file saved 1000 ms ago
                    // is FRESH. A timestamp later than now gives a negative age, which counts as
                    // STALE.
                    if ((maxAgeMillis <= 0) || (age >= 0 && age <= maxAgeMillis)) {
                        loadedPlaylist = new Playlist(storage, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist as soon as it is accepted, before
                        // onHandleIntent checks for cancellation and broadcasts.
                        AudioService.setPlaylist(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =context.getSharedPreferences("quavonix.islamic.radio.ws.Audio536214.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status before calling this.
     */
    private void broadcastError(String inFilename, String inPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (inFilename != null) {
            broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", inFilename);
        }
        if (inPlaylistId != null) {
            broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.PLAYLIST_ID", inPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(final Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and opens no file.
     * Otherwise it writes to an app-private file through openFileOutput, replacing any earlier
     * contents.
     */
    private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
        if (inPlaylist == null || inFilename == null || "".equals(inFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.Storage(inPlaylist);
            if (storage != null) {
                try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(Audio536214_PlaylistManager.this.openFileOutput(inFilename, Context.MODE_PRIVATE)))) {
                    // The storage state moves from RUNNING to FINISHED around the write; an
                    // IOException sets it to FAILED instead.
                    storage.state = Playlist.Storage.State.RUNNING;
                    storage.write(dos);
                    storage.state = Playlist.Storage.State.FINISHED;
                    dos.flush();
                    dos.close();
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", inFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // This return skips the error report below, so that report is reached only
                    // after an IOException.
                    return;
                } catch (IOException e) {
                    storage.state = Playlist.Storage.State.FAILED;
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(inFilename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a status is stored before any broadcast sent right after it,
     * and getStatus called from a receiver reads the new value.
     */
    private void setStatus(final PlaylistStatus inStatus) {
        status = inStatus;
        SharedPreferences prefs = getSharedPreferences("quavonix.islamic.radio.ws.Audio536214.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", inStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they answer even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled. Storage used for a load is cancelled only
        // while it is IDLE or RUNNING.
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.state == Playlist.Storage.State.IDLE || storage.state == Playlist.Storage.State.RUNNING) {
                storage.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.State.IDLE || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is one day.
                final long maxAgeMillis = intent.getLongExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING and never creates
                // storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    //Loading or expanding was cancelled
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            //Broadcast PLAYLIST_LOADED
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        //Broadcast PLAYLIST_NOT_LOADED
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status is NOT_FOUND, STALE or ERROR_LOADING, or still
                        // LOADING when storage failed without throwing.
                        broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist, so it needs an earlier successful LOAD or a
                // call to setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.playlistId;
                    Playlist playlistExpanded = null;
                    // The four ids name string-array resources that are read below, so the caller
                    // must supply every one of them.
                    final int filesResId = intent.getIntExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still passes this check,
                    // because the result is true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the playlist id and folder. The title,
                            // author, description and artwork are copied onto it next, so the
                            // expanded playlist keeps that metadata.
                            expander = new Playlist.Expander(playlist.playlistId, playlist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    //Expansion was cancelled
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which currentPlaylist
                        // below becomes too.
                        AudioService.updatePlaylist(playlistExpanded);

                        if (playlistExpanded != null) {
                            //Broadcast PLAYLIST_EXPANDED
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // This branch is reached when there is no current playlist, so the error
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on a valid request, or replaces it with
                // ERROR_SAVING on an invalid one.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is acted on here on the main thread because queued intents reach
            // onHandleIntent only after the running request finishes.
            if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf lets the service be destroyed, and onDestroy then cancels any load or
                // expansion that is still IDLE or RUNNING.
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, so onHandleIntent later
        // receives CANCEL and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
