/*
 * Tests how Audio536214_PlaylistManager keeps the playlist across launches: saving on stop,
 * loading a saved file, expanding from resources and the station, cancelling, and failing. A local
 * receiver registered before each test records every manager broadcast in arrival order, so the
 * tests can check which steps ran and in what order. Some steps finish off the main thread, so
 * waitFor polls a condition while idling the main looper. Tests that stop the station on port 8765
 * restart it in finally so later tests find it again.
 */
package quavonix.islamic.radio.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MenuItem;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistKeepingTest {
    /**
     * Action and broadcast names are built from this prefix plus action. or broadcast. and the
     * name.
     */
    private static final String PREFIX = "quavonix.islamic.radio.ws.Audio536214.PlaylistManager.";
    private Host host;
    /**
     * The manager's broadcasts, as "ACTION" or "ERROR:STATUS".
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void listen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter matches only if it lists every category the intent carries, so CATEGORY_DEFAULT
        // is added for broadcasts that set it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common prefix so entries read as PLAYLIST_LOADED; the STATUS extra
                // uses its own key prefix, without Audio536214.
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                broadcasts.add(name.equals("ERROR") ? "ERROR:" + intent.getStringExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.STATUS") : name);
            }
        }, filter);
    }

    private File playlistFile() {
        return new File(host.app.getFilesDir(), "Audio536214_playlist.json");
    }

    private PlaylistStatus status() {
        return Audio536214_PlaylistManager.getStatus(host.app);
    }

    private Playlist shownPlaylist(Audio536214 activity) {
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    /**
     * Waits for what a worker that has gone from the host's view still does.
     */
    private static MenuItem refreshItem(Audio536214 activity) {
        // refreshMenuItem is private; its expanded action view is the refresh spinner the tests
        // watch.
        return ReflectionHelpers.getField(activity, "refreshMenuItem");
    }

    private void waitFor(BooleanSupplier condition) {
        // Runs at most 2000 rounds of Host.sleep(5) plus a main-looper idle, so results posted by
        // the worker get delivered; the assertion then fails the test if the condition never held.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Host.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void startManager(String action, String filename) {
        // Starts the manager directly with an action and a filename extra, without going through
        // the screen; a null filename leaves the extra null.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio536214_PlaylistManager.class);
        intent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", filename);
        host.app.startService(intent);
    }

    @Test
    public void stoppingSavesAndTheNextStartAdoptsTheSavedPlaylistKeepingTheServiceTrack() throws IOException {
        ActivityController<Audio536214> first = host.launch();
        first.get().recyclerView.getChildAt(1).performClick();
        host.settle();
        // Pausing and stopping the screen is what triggers the save.
        first.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(playlistFile().exists());
        first.destroy();

        // Between launches, the service moves to track 2 and REPEAT_MODE is changed, so the next
        // launch has to take up both.
        host.service(AudioService.class).play(2);
        host.app.getSharedPreferences("quavonix.islamic.radio.ws.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        broadcasts.clear();
        Audio536214 second = host.launch().get();
        // A fresh save file is loaded, not expanded, and is then saved again, in that order.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts.toString());
        assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
        Playlist loaded = shownPlaylist(second);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The index comes from the service's current track, not from the file.
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("http://localhost:8765/stream", loaded.getItem(2).uri);
        // The screen and the service end up on equal playlists.
        assertEquals(loaded, host.service(AudioService.class).getPlaylist());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedInstead() throws IOException {
        ActivityController<Audio536214> first = host.launch();
        first.pause().stop().destroy();
        host.settle();
        String json = new String(Files.readAllBytes(playlistFile().toPath()), StandardCharsets.UTF_8);
        // 25 hours back is 25 × 3600 × 1000 = 90,000,000 ms, which is past a one-day limit.
        long dayAndAnHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        // Only the first timestamp field in the JSON is rewritten; the rest of the file stays as
        // it was saved.
        Files.write(playlistFile().toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + dayAndAnHourAgo).getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();

        host.launch();
        // The stale file is refused first; then the list is expanded and saved afresh.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.get(0));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshShowsTheSpinnerWhileItExpandsAndARestartLoadsOrExpandsAgain() {
        ActivityController<Audio536214> controller = host.launch();
        Audio536214 activity = controller.get();
        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The spinner shows as soon as refresh is clicked, before anything settles.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0));
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());

        controller.pause().stop();
        host.settle();
        broadcasts.clear();
        controller.restart().resume();
        host.settle();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));

        controller.pause().stop();
        host.settle();
        // Forcing the stored STATUS to EXPANDED makes the next restart include an expansion
        // instead of only a load.
        host.app.getSharedPreferences("quavonix.islamic.radio.ws.Audio536214.PlaylistManager", 0).edit().putString("STATUS", "EXPANDED").commit();
        broadcasts.clear();
        controller.restart().resume();
        host.settle();
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));

        // a refresh that ends after the screen has stopped still reaches the player
        shadowOf(activity).clickMenuItem(R.id.refresh);
        controller.pause().stop();
        host.settle();
        // Even with the screen stopped, the refreshed playlist reaches the service as the very
        // object the manager holds.
        assertSame(Audio536214_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void cancelEndsARunningLoadOrExpand() throws Exception {
        File fifo = playlistFile();
        fifo.getParentFile().mkdirs();
        // This needs the mkfifo command; opening a FIFO for reading blocks until a writer opens
        // it, which holds the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.app.startService(Audio536214_PlaylistManager.createLoadIntent(host.app, fifo.getName()));
        host.dispatch();
        waitFor(() -> status() == PlaylistStatus.LOADING);
        // CANCEL arrives while the load is still blocked on the FIFO.
        startManager("CANCEL", null);
        host.dispatch();
        // Writing unblocks the reader; the only broadcast must then be the cancellation, not a
        // loaded playlist.
        try (FileOutputStream out = new FileOutputStream(fifo)) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts.toString());

        // a station that takes its time: its .pls is still on the way when CANCEL comes
        Host.stopStation();
        try (ServerSocket silent = new ServerSocket(8765, 8, InetAddress.getLoopbackAddress())) {
            // accept gives up after 10 s, so the test cannot hang if the fetch never comes.
            silent.setSoTimeout(10000);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
            builder.path = "Audio536214/playlist_276201_271569_536214";
            // The expansion works on this builder's playlist, which is set as the manager's
            // current one before the intent is sent.
            Audio536214_PlaylistManager.setCurrentPlaylist(builder.build());
            Intent expand = new Intent(PREFIX + "action.EXPAND", null, host.app, Audio536214_PlaylistManager.class);
            expand.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536214_track_files);
            expand.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536214_track_titles);
            expand.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536214_track_descriptions);
            expand.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536214_track_types);
            host.app.startService(expand);
            host.dispatch();
            // accept returns once the expansion has connected to fetch the .pls; CANCEL is sent
            // while that request is left unanswered.
            try (Socket fetch = silent.accept()) {
                startManager("CANCEL", null);
                host.dispatch();
            }
            silent.close();
            // Two broadcasts are expected: the earlier load's cancellation and this one.
            waitFor(() -> broadcasts.size() == 2);
        } finally {
            Host.startStation();
        }
        assertEquals("ERROR:CANCELLED_EXPANDING", broadcasts.get(1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void failuresEndInTheirErrorStatus() throws IOException {
        // An empty filename makes the load fail.
        startManager("LOAD", "");
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // A file that is not playlist JSON makes the load fail as well.
        Files.write(playlistFile().toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        startManager("LOAD", playlistFile().getName());
        host.settle();
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        startManager("SAVE", "");
        host.settle();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        // Each failure sends exactly one broadcast.
        assertEquals(3, broadcasts.size());

        Host.stopStation();
        try {
            // With the station down, the launch's own expansion fails, and the spinner must not be
            // left showing.
            Audio536214 activity = host.launch().get();
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
            assertEquals("ERROR:ERROR_EXPANDING", broadcasts.get(broadcasts.size() - 1));
            assertFalse(refreshItem(activity).isActionViewExpanded());
        } finally {
            Host.startStation();
        }
    }
}
