/*
 * Drives the Audio536214 player screen in Robolectric and checks how it and AudioService react
 * together to row taps, transport buttons, the menu, the seek bar and track completion. Every case
 * starts from a freshly launched screen and the service that Host returns. Each helper follows its
 * action with host.settle() before any assertion reads state. Time moves only through advance, so
 * positions, blinking and completion are checked at fixed points. Where the test needs the
 * service's private MediaPlayer, it reads it by reflection and asks its Robolectric shadow for the
 * data source.
 */
package quavonix.islamic.radio.ws;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio536214 activity;
    private AudioService service;

    @Before
    public void openScreen() {
        host = new Host();
        activity = host.launch().get();
        service = host.service(AudioService.class);
    }

    private void tapRow(int row) {
        // getChildAt counts laid-out child views, so the row number equals the playlist position
        // only while every row is laid out from the top, as with the three rows here.
        activity.recyclerView.getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void advance(int millis) {
        // Idling the main looper for a span runs everything scheduled within it; the position,
        // blink and completion checks below all depend on this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DataSource playerSource() {
        // player is a private field of AudioService, so renaming it breaks this reflection at run
        // time, not at compile time.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        return shadowOf(player).getDataSource();
    }

    private int playingIndex() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysItsTrackFromWhereItLives() {
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertFalse(service.isStreaming());
        assertEquals("Welcome", text(R.id.track_title));
        // Row 0 is not streamed; its length shows as 0:30, and the seek bar maximum is the same
        // length in milliseconds, TRACK_MILLIS.
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        advance(2500);
        // 2500 ms shows as 0:02 because the time is shown in whole seconds, with the half second
        // dropped.
        assertEquals("0:02", text(R.id.time_current));

        tapRow(1);
        assertTrue(service.isStreaming());
        // Row 1 is not local, so the player is given its http URL directly and isStreaming turns
        // true.
        assertEquals(DataSource.toDataSource("http://localhost:8765/audio/lecture.wav"), playerSource());

        tapRow(2);
        // Row 2 plays /stream, the URL the expanded playlist holds in place of the station's .pls,
        // as PlayerScreenTest shows for both cases.
        assertEquals(DataSource.toDataSource("http://localhost:8765/stream"), playerSource());
        assertEquals("Quran Radio Live", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItPaused() {
        click(R.id.play);
        // Play with nothing selected starts the first track.
        assertEquals(0, playingIndex());
        advance(5000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        advance(500);
        // Only a change of visibility within 500 ms is checked, not its direction, so any blink
        // phase passes as long as one toggle falls within that span.
        assertNotEquals(before, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming keeps the paused position: the window allows it to have moved a little past
        // 5000 ms, but not by a full second.
        assertTrue(service.getPosition() >= 5000 && service.getPosition() < 6000);
        // The time must be left visible on resume, whichever blink phase the pause left it in.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuEndsPlaybackAndResetsTheControls() {
        tapRow(0);
        advance(3000);
        // Stop is reached only through the options menu, so clickMenuItem is followed by an
        // explicit settle.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnlyWhileItPlaysThisPlaylist() {
        tapRow(0);
        click(R.id.next);
        // While the service plays this list, next and previous move the service's own index and
        // keep it playing.
        assertEquals(1, playingIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        click(R.id.prev);
        assertEquals(0, playingIndex());
        assertEquals("Welcome", text(R.id.track_title));

        // the service holding another playlist, only this list's selection moves
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.path = "Other/other_playlist";
        // setPlaylist is static, so the service now holds a playlist other than the one the
        // adapter shows.
        AudioService.setPlaylist(other.build());
        Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        click(R.id.next);
        // The adapter's list goes from 0 to 1, while the service's state stays Playing as it was
        // before the click.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void draggingTheSeekBarMovesPlaybackAndTheTime() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 12000 ms
        // both seeks the service and shows 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12000, service.getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsCycleStoreAndShowTheirMode() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode lands on the adapter's Playlist, not only in the toast.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap, with
        // a toast for each.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The mode is stored by name under REPEAT_MODE in the preferences named after
        // AudioActivity, which a later launch reads back (see PlaylistKeepingTest).
        assertEquals("OFF", activity.getSharedPreferences("quavonix.islamic.radio.ws.AudioActivity", 0).getString("REPEAT_MODE", null));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks are refreshed from the current
        // mode before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        // Shuffle is stored by name under PLAYLIST_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("quavonix.islamic.radio.ws.AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void completedTracksFollowTheRepeatMode() {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(0);
        // Under ONE_TRACK, letting track 0 run its full length starts the same track again.
        advance(Host.TRACK_MILLIS);
        assertEquals(0, playingIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        advance(Host.TRACK_MILLIS);
        // Under ALL_TRACKS, completing the last row (2) wraps to 0.
        assertEquals(0, playingIndex());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        tapRow(2);
        advance(Host.TRACK_MILLIS);
        // Under OFF, completing the last row stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsErrorAfterTheRetries() {
        // Every attempt to open the lecture URL throws IOException, so each retry fails as well.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/lecture.wav"), new IOException("gone"));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Friday Lecture", text(R.id.track_title));
        // Once the retries give up, the counter is back at 0, so the next track starts with a
        // fresh count.
        assertEquals(0, service.retryCount);

        // reached by itself, the track is skipped
        tapRow(0);
        advance(Host.TRACK_MILLIS);
        // Track 0 completes, track 1 fails again and playback moves on, so index 2 is the one
        // playing.
        assertEquals(2, playingIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }
}
