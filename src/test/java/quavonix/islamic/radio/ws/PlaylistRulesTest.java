/*
 * Checks Playlist's navigation rules without any screen: how next and previous move through the
 * shuffle order, and how the ends of the list behave under each repeat mode. next returns whether
 * it moved. The reason passed to it matters under ONE_TRACK, where a completed track replays and a
 * manual step moves on.
 */
package quavonix.islamic.radio.ws;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private static Playlist fourTracks(Playlist.RepeatMode repeatMode) {
        // A null context works when the tracks come from arrays; titles, descriptions and types
        // are left null.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.path = "Folder/id";
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav", "d.wav"}, null, null, null);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrderBothWays() {
        Playlist playlist = fourTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order 2, 0, 3, 1: from 2, next gives 0 and then 3, and previous goes back to 0;
        // 1 comes last, so a completed next from it fails and stays put.
        playlist.shuffleOrder = Arrays.asList(2, 0, 3, 1);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        assertFalse(playlist.next(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void theEndsWrapOnlyWhenAllTracksRepeat() {
        Playlist off = fourTracks(Playlist.RepeatMode.OFF);
        assertFalse(off.previous());
        off.setCurrentIndex(3);
        assertFalse(off.next(Playlist.TrackAdvanceReason.MANUAL));

        Playlist all = fourTracks(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous from 0 wraps to 3, and next from 3 wraps back to 0.
        assertTrue(all.previous());
        assertEquals(3, all.getCurrentIndex());
        assertTrue(all.next(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        Playlist one = fourTracks(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.TrackAdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.TrackAdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }
}
