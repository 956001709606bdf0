/*
 * Drives the player activity under Robolectric, with the station server answering on
 * localhost:8765, and checks the track info dialog, share intents, the go-to-current-track menu
 * item, the now-playing text and the parsing of the station's statistics page. Each test gets a
 * new Host and launched activity from openScreen. Context menu choices are fed in as menu items
 * built from a group id and a position. The helpers read results back from dialogs, from the
 * adapter's playlist and from the intents the application started.
 */
package quavonix.islamic.radio.ws;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The lecture's address on the station server, which serves any /audio/NAME.wav; the share
     * tests expect this address at the end of the lecture's text.
     */
    private static final String LECTURE = "http://localhost:8765/audio/lecture.wav";
    private Host host;
    private ActivityController<Audio536214> controller;
    private Audio536214 activity;

    @Before
    public void openScreen() {
        host = new Host();
        controller = host.launch();
        activity = controller.get();
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a dialog only when it makes it,
     * where Android prepares it at each show: the next show makes it anew.
     */
    private void close(Dialog info) {
        info.dismiss();
        // Without removing dialog 2, the next show would reuse the already prepared dialog, and
        // shown would still read the previous track's values.
        activity.removeDialog(2);
    }

    /**
     * Gives null for a view that is not VISIBLE, so one assertion checks both that an empty tag is
     * hidden and, when it is shown, its text.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Playlist playlist() {
        // Tests edit items of this playlist in place and expect the next info dialog or share to
        // show the change.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
    }

    private String shareText() {
        Intent send = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void infoOfAFileTrackShowsItsTagsAndHidesWhatIsEmpty() throws IOException {
        host.tagAsset("Audio536214/welcome.wav", "Welcome Chime", null, "The Station", "2024");
        Host.tag(DataSource.toDataSource(LECTURE), null, "Fridays", null, null);
        // Called directly rather than through host.select, so the ProgressDialog can be seen
        // before settle lets the lookup finish and the info dialog appear.
        activity.onContextItemSelected(menuItem(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Welcome Chime", shown(info, R.id.title_text));
        assertEquals("The Station", shown(info, R.id.artist_text));
        assertEquals(null, shown(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2024", shown(info, R.id.year_text));
        assertEquals("A short welcome that ships with the app.", shown(info, R.id.description_text));

        close(info);
        host.select(activity, 6, 1);
        info = ShadowDialog.getLatestDialog();
        // The lecture's tags give no title, yet "Friday Lecture" is shown, the same title the
        // share tests expect for this playlist item.
        assertEquals("Friday Lecture", shown(info, R.id.title_text));
        assertEquals("Fridays", shown(info, R.id.album_text));
        assertEquals(null, shown(info, R.id.artist_text));

        close(info);
        playlist().getItem(1).title = "";
        host.select(activity, 6, 1);
        assertEquals("This track has no title", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        List<Runnable> held = new ArrayList<Runnable>();
        // Background tasks are held instead of run, so the cancel comes before the lookup does;
        // running them afterwards checks that a lookup finishing for a cancelled dialog shows
        // nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity.onContextItemSelected(menuItem(6, 1));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        held.forEach(Runnable::run);
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void infoOfTheStationShowsItsStatisticsOrJustTheTrack() throws IOException {
        // Holding a stream open keeps one listener connected while the dialog reads the
        // statistics, which gives 1 listener, 1 unique and a peak of 1; the stream closes after
        // select.
        try (InputStream listener = new URL("http://localhost:8765/stream").openStream()) {
            assertTrue(listener.read() >= 0);
            host.select(activity, 6, 2);
        }
        Dialog info = ShadowDialog.getLatestDialog();
        String newLine = System.getProperty("line.separator");
        // The station's title and the song title from the statistics are joined with an empty line
        // between them.
        assertEquals("Quran Radio Live" + newLine + newLine + "Morning recitation", shown(info, R.id.title_text));
        // 32 is the server's MAX_LISTENERS, and 64 comes from 8000 samples a second times 8 bits,
        // over 1000.
        assertEquals("Station is online" + newLine + "Listeners: 1 (1 unique)" + newLine + "Peak listeners: 1" + newLine
                + "Max listeners: 32" + newLine + "Bitrate: 64 kbps", shown(info, R.id.shoutcast_text));
        assertEquals("The station, live.", shown(info, R.id.description_text));

        close(info);
        // With the station down there are no statistics, so only the title shows. stopStation and
        // startStation are static, so the restart sits in finally to leave the station up even if
        // select throws.
        Host.stopStation();
        try {
            host.select(activity, 6, 2);
        } finally {
            Host.startStation();
        }
        info = ShadowDialog.getLatestDialog();
        assertEquals("Quran Radio Live", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void theInfoDialogSurvivesARotation() {
        StringBuilder description = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            description.append("A long description line ").append(i).append('\n');
        }
        playlist().getItem(2).description = description.toString();
        Host.stopStation();
        try {
            host.select(activity, 6, 2);
        } finally {
            Host.startStation();
        }
        ScrollView scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        // recreate builds a new activity instance, as a rotation does; the dialog must come back
        // showing, at the same scroll offset.
        controller.recreate();
        host.settle();
        Audio536214 rotated = controller.get();
        assertNotEquals(activity, rotated);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quran Radio Live", shown(info, R.id.title_text));
        // Compared with the view's actual offset rather than 40, since ScrollView.scrollTo clamps
        // to what the content allows.
        assertEquals(scroll.getScrollY(), rotated.trackInfoScrollY);
        assertEquals(scroll.getScrollY(), ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void sharingATrackSendsItsNowPlayingTextAndWebAddress() {
        // The first track's text carries no address, while the lecture's ends with its http URL;
        // setting an artist adds it in parentheses.
        host.select(activity, 4, 0);
        assertEquals("Listening to Welcome", shareText());
        playlist().getItem(1).artist = "Imam Ali";
        host.select(activity, 4, 1);
        assertEquals("Listening to Friday Lecture (Imam Ali) " + LECTURE, shareText());
    }

    @Test
    public void shareFromTheMenuSendsWhatPlaysElseTheCurrentTrackElseTheAppName() {
        // With nothing playing, share falls back to the current track, which on a fresh screen is
        // Welcome.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Welcome", shareText());
        // Clicking row 1 starts the lecture, so share now names what plays.
        activity.recyclerView.getChildAt(1).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Friday Lecture " + LECTURE, shareText());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        // Stopping, clearing the playlist field and releasing the service's player leave neither a
        // playing item nor a current track, so only the app name remains.
        ReflectionHelpers.setField(activity, "playlist", null);
        ReflectionHelpers.callInstanceMethod(host.service(AudioService.class), "releasePlayer");
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Islamic Radio", shareText());
    }

    @Test
    public void goToCurrentTrackSaysNoneIsPlaying() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Landscape leaves room for fewer rows, so row 2 can be scrolled out of view; the assertion
     * after scrolling to 0 checks that it is.
     */
    @Test
    @Config(qualifiers = "land")
    public void goToCurrentTrackTakesTheListToTheRowThatPlays() {
        host.select(activity, 14, 2);
        activity.recyclerView.scrollToPosition(0);
        host.settle();
        assertTrue(activity.layoutManager.findLastVisibleItemPosition() < 2);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        host.settle();
        // Going to the playing row scrolls just far enough to bring row 2 fully into view as the
        // last such row.
        assertEquals(2, activity.layoutManager.findLastCompletelyVisibleItemPosition());
    }

    @Test
    public void theNowPlayingTextJoinsTheTagsThereAre() {
        // The tags that are present are joined by commas in artist, album, year order, inside
        // parentheses after the title; a null title falls back to the uri.
        AudioItem item = new AudioItem("a.wav", "T", null, AudioItem.Type.FILE);
        item.album = "B";
        item.year = "2001";
        assertEquals("Listening to T (B, 2001)", nowPlayingText(item));
        item.album = null;
        assertEquals("Listening to T (2001)", nowPlayingText(item));
        item.artist = "A";
        item.album = "B";
        assertEquals("Listening to T (A, B, 2001)", nowPlayingText(item));
        item.title = null;
        item.uri = "http://x/y.wav";
        assertEquals("Listening to http://x/y.wav", nowPlayingText(item));
    }

    private String nowPlayingText(AudioItem item) {
        return ReflectionHelpers.callInstanceMethod(activity, "getNowPlayingText", ClassParameter.from(AudioItem.class, item));
    }

    @Test
    public void theStatisticsPageIsReadOrItsBadPageIsEmpty() {
        // The fields follow the order given in RadioStation.statistics. The song title keeps its
        // comma, so the seventh field takes the rest of the body.
        StreamMetadata metadata = StreamMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,50,2,128,Talk, then news</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Talk, then news", metadata.getSongTitle());
        // A page without the seven fields, or with a field that is not a number, gives the very
        // same empty instance, which assertSame checks.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>Not Found</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>1,x,2,3,4,5,t</body></html>"));
    }

    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }
}
