/*
 * Checks the player screen as a fresh launch shows it, once with the network up and once without.
 * With a network, the track list is expanded, so the station's entry holds its /stream URL, and
 * the result is saved to Audio536214_playlist.json. Without one, the rows are built from resources
 * at once, keep the .pls URL, and the manager is given no playlist.
 */
package quavonix.islamic.radio.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static String rowTitle(RecyclerView list, int row) {
        // Looks up the title view inside a laid-out row; the row number is its child index, which
        // holds here because all rows are laid out.
        return ((TextView) list.getChildAt(row).findViewById(R.id.track_row_title)).getText().toString();
    }

    @Test
    public void opensWithTheExpandedTrackListAndSavesIt() {
        Host host = new Host();
        Audio536214 activity = host.launch().get();

        assertEquals("Islamic Radio", activity.getSupportActionBar().getTitle());
        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        RecyclerView list = activity.recyclerView;
        assertEquals(3, list.getChildCount());
        assertEquals("Welcome", rowTitle(list, 0));
        assertEquals("Quran Radio Live", rowTitle(list, 2));
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        assertEquals("http://localhost:8765/stream", playlist.getItem(2).uri);
        // Status and file are checked right after launch, so the expansion and its save have
        // already finished by the time the activity is returned.
        assertEquals(PlaylistStatus.SAVED, Audio536214_PlaylistManager.getStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Audio536214_playlist.json").exists());
    }

    @Test
    public void withoutNetworkTheRowsComeFromTheResourcesAtOnce() {
        Host host = new Host();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the screen treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Audio536214 activity = host.launch().get();

        Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        assertEquals(3, activity.recyclerView.getChildCount());
        assertEquals("http://localhost:8765/station.pls", playlist.getItem(2).uri);
        // Offline, the manager is never given a playlist, so getCurrentPlaylist stays null.
        assertNull(Audio536214_PlaylistManager.getCurrentPlaylist());
    }
}
