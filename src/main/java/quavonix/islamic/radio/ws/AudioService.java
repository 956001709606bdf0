/*
 * Plays the playlist from a service that holds one MediaPlayer at a time, for the track at the
 * playlist's current index. Commands arrive as start intents and onStartCommand routes them by
 * action. Each play call saves the old track's position, replaces the player and prepares the new
 * one asynchronously; onPrepared seeks to the saved position and starts. Completion and errors
 * come back through the player callbacks, which advance, retry or stop. The playlist and the
 * running instance live in static fields, and the cache service is bound in onCreate.
 */
package quavonix.islamic.radio.ws;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist with MediaPlayer: an asset from the playlist's folder, the
 * cached copy of a downloaded file, else the track's URL (streaming). Reports its state, track
 * and errors on LocalBroadcastManager, and keeps each file's last position in the cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    private static final String ACTION = "quavonix.islamic.radio.ws.audio.action.";
    private static final String EXTRA = "quavonix.islamic.radio.ws.extra.";
    private static final String BROADCAST = "quavonix.islamic.radio.ws.broadcast.";
    /**
     * Tries of one track after its first failure before the service gives up on it.
     */
    static final int MAX_RETRIES = 2;

    /**
     * Static, so the playlist manager can hand a playlist over without an instance.
     */
    private static volatile Playlist playlist;
    /**
     * Set in onCreate and cleared in onDestroy, so static methods can reach the live instance;
     * null while no service exists.
     */
    private static volatile AudioService running;

    /**
     * Counts retries of the current track; reset when a track completes and when its retries run
     * out.
     */
    public int retryCount;
    /**
     * False until a track completes or setAutoAdvance is called; while false, a track that keeps
     * failing stops playback instead of moving on.
     */
    private boolean autoAdvance;
    /**
     * Consecutive tracks given up on; reset when a track prepares, and kept below the playlist
     * size so a list where nothing plays stops after one pass.
     */
    private int skippedTracks;
    /**
     * The track to play once setPlaylist delivers a playlist; -1 means none.
     */
    private int pendingTrack = -1;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Kept from the last command that carried it and echoed in every state broadcast.
     */
    private int playerType;
    private AudioCacheControl cache;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs cache is null, so every non-asset track streams and no positions are
            // saved or restored.
            cache = (AudioCacheControl) ((ServiceBinder) service).serviceRef.get();
        }

        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /**
     * A new copy of the playlist being played keeps the track that plays as its current one.
     */
    public static void setPlaylist(Playlist newPlaylist) {
        final AudioService service = running;
        Playlist old = playlist;
        // Only a different object for the same playlist is adjusted: the new copy's current index
        // moves to the item now playing, matched by URI, so a reloaded list keeps its place.
        if (service != null && service.currentItem != null && old != null && newPlaylist != old && old.isSamePlaylist(newPlaylist)) {
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.isSame(newPlaylist.getItem(i), service.currentItem)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        playlist = newPlaylist;
        // A play waiting for the playlist to load runs now, posted to the service's handler so it
        // runs on the service's thread, whichever thread called setPlaylist.
        if (service != null && newPlaylist != null && service.pendingTrack >= 0) {
            service.handler.post(new Runnable() {
                public void run() {
                    int track = service.pendingTrack;
                    // Cleared before play so that a later setPlaylist doesn't start the track
                    // again.
                    service.pendingTrack = -1;
                    service.play(track);
                }
            });
        }
    }

    /**
     * An expanded copy of the same playlist takes its place, with the shuffle and repeat modes
     * that it had.
     */
    public static void updatePlaylist(Playlist newPlaylist) {
        Playlist current = playlist;
        if (current != null && current.isSamePlaylist(newPlaylist)) {
            // The modes are copied before the swap so the replacement keeps the listener's
            // choices.
            newPlaylist.shuffleMode = current.shuffleMode;
            newPlaylist.repeatMode = current.repeatMode;
            setPlaylist(newPlaylist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Reports false whenever playback is stopped, even if the flag was left set.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    private boolean isPrepared() {
        // Only Playing and Paused have a prepared player; the getters below return -1 rather than
        // query a player that is preparing or released.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return current != null ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Listeners get the requested position rather than the player's, since seekTo finishes
            // asynchronously.
            Intent broadcast = newBroadcast("POSITION_CHANGED");
            broadcast.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed; the reference arrives later through
        // cacheConnection.
        bindService(new Intent("quavonix.islamic.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping first saves the position while the cache is still bound.
        stopPlayback();
        unbindService(cacheConnection);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action does nothing, and START_NOT_STICKY means the system won't
        // recreate the service with a null intent after killing it.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        Playlist current = playlist;
        if (action.equals(getPlayAction())) {
            // Without TRACK_INDEX the playlist's current track plays, or track 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", current == null ? 0 : current.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The load intent is used only when no playlist is held or the request names a
            // different one; otherwise the held playlist plays directly.
            if (loadIntent != null && (current == null || (playlistId != null && !playlistId.equals(current.playlistId)))) {
                // The playlist is loaded first; setPlaylist then plays the track.
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load leaves nothing pending, so a later setPlaylist won't start
                    // a track.
                    pendingTrack = -1;
                }
            } else if (state == PlaybackState.Paused && current != null && current.isCurrentIndex(index) && AudioItem.isSame(currentItem, current.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (action.equals(getPauseAction())) {
            if (state == PlaybackState.Playing) {
                player.pause();
                saveProgress();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getPreviousAction())) {
            // Nothing plays when previous or next returns false.
            if (current != null && current.previous()) {
                play(current.getCurrentIndex());
            }
        } else if (action.equals(getNextAction())) {
            if (current != null && current.next(Playlist.TrackAdvanceReason.MANUAL)) {
                play(current.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private Intent newBroadcast(String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            // The state is written into the current playlist as well as broadcast with the last
            // player type.
            current.playbackState = newState;
        }
        Intent broadcast = newBroadcast("STATE_CHANGED");
        broadcast.putExtra(EXTRA + "STATE", newState.name());
        broadcast.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveProgress() {
        // Live items never get a position saved, and an unprepared player is never asked for one.
        if (cache != null && currentItem != null && !currentItem.type.isLive() && isPrepared()) {
            cache.setItemProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stopPlayback() {
        // The position must be read before release discards the player; the Stopped broadcast is
        // sent only on an actual change.
        saveProgress();
        releasePlayer();
        streaming = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Starts the track at index of the playlist from where it was left.
     */
    void play(int index) {
        Playlist current = playlist;
        if (current == null || !current.isValidIndex(index)) {
            return;
        }
        // The outgoing track's position is saved before its player is released, for the same
        // reason as in stopPlayback.
        saveProgress();
        releasePlayer();
        current.setCurrentIndex(index);
        currentItem = current.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = currentItem.uri;
            streaming = false;
            if (currentItem.isAsset()) {
                // Assets are looked up in the playlist's folder when it has one: folder x and URI
                // 1.mp3 open x/1.mp3.
                String path = current.folder != null && current.folder.length() > 0 ? current.folder + "/" + uri : uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cache != null && !currentItem.type.isLive() && cache.isCached(uri) && new File(cache.getItemPath(uri)).exists()) {
                player.setDataSource(cache.getItemPath(uri));
            } else {
                streaming = true;
                player.setDataSource(uri);
            }
            // These broadcasts go out before prepareAsync, so listeners see Preparing and the new
            // track before onPrepared can report Playing.
            setState(PlaybackState.Preparing);
            Intent nowPlaying = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
            nowPlaying.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(nowPlaying);
            Intent trackChanged = newBroadcast("TRACK_CHANGED");
            trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcastManager.sendBroadcast(trackChanged);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares ends the run of skipped tracks.
        skippedTracks = 0;
        int resumeAt = 0;
        if (cache != null && !currentItem.type.isLive()) {
            resumeAt = cache.getItem(currentItem.uri).progress;
        }
        // A saved position at or past the end, such as 300000 ms for a 240000 ms track, is ignored
        // and the track starts over.
        if (resumeAt > 0 && resumeAt < mp.getDuration()) {
            mp.seekTo(resumeAt);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (cache != null && !currentItem.type.isLive()) {
            // A track played to the end is reset to start from zero next time.
            cache.setItemProgress(currentItem.uri, 0);
        }
        Playlist current = playlist;
        // Tracks reached by themselves are skipped when they can't be played.
        setAutoAdvance(true);
        retryCount = 0;
        if (current != null && current.next(Playlist.TrackAdvanceReason.COMPLETED)) {
            play(current.getCurrentIndex());
        } else {
            // At the end of the playlist the player is released, and currentItem stays so
            // getNowPlayingText still names the last track.
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    /**
     * A track that can't be played is tried again MAX_RETRIES times; then, with auto-advance,
     * the next track is played, else playback stops with an ERROR.
     */
    private void fail() {
        Playlist current = playlist;
        AudioItem failed = currentItem;
        releasePlayer();
        // With MAX_RETRIES at 2, the first two failures replay the same index, so a track gets
        // three attempts before the service gives up on it.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(current.getCurrentIndex());
            return;
        }
        retryCount = 0;
        // With five tracks and auto-advance on, the fifth track given up on in a row makes
        // skippedTracks 5, which is not below 5, so playback stops.
        if (autoAdvance && ++skippedTracks < current.size() && current.next(Playlist.TrackAdvanceReason.MANUAL)) {
            play(current.getCurrentIndex());
            return;
        }
        skippedTracks = 0;
        streaming = false;
        setState(PlaybackState.Stopped);
        Intent broadcast = newBroadcast("ERROR");
        // The message names the failed track by its title, else its URI.
        broadcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, failed.title != null ? failed.title : failed.uri));
        broadcastManager.sendBroadcast(broadcast);
    }
}
