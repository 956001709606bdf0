/*
 * Robolectric tests of the audio cache. Each test builds a Host, which resets the app's static
 * state and delivers service starts. The test then drives the player screen through its track
 * context menu and checks the cache service's items, files, broadcasts and foreground state.
 * Host.settle runs every looper, worker thread and background task until they rest after each
 * step. Pausing a worker's looper holds intents in its queue, so a test can act between enqueueing
 * and running. Tracks come from a local HTTP server at the address in LECTURE.
 */
package quavonix.islamic.radio.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String LECTURE = "http://localhost:8765/audio/lecture.wav";
    private Host host;
    private Audio536214 activity;
    private AudioCacheService cache;
    /**
     * The cache service's broadcasts, as "ACTION" or "ACTION:ERROR_MESSAGE".
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /**
     * The receiver is registered before the cache service is created, so broadcasts sent from its
     * creation on are caught.
     */
    @Before
    public void openScreen() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Listens for every cache broadcast named here; each action is the common prefix plus the
        // name.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("quavonix.islamic.radio.ws.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra("quavonix.islamic.radio.ws.extra.ERROR_MESSAGE");
                // Keeps only the part after the last dot, so an ERROR broadcast with the message
                // "Unable to delete /x" is recorded as "ERROR:Unable to delete /x".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (message != null ? ":" + message : ""));
            }
        }, filter);
        cache = host.service(AudioCacheService.class);
    }

    /**
     * Launching also settles, so the screen's start-up work has finished when this returns.
     */
    private void open() {
        activity = host.launch().get();
    }

    /**
     * The texts of the notifications shown while the downloader reports progress.
     */
    private List<String> watchProgressNotifications() {
        // On every PROGRESS broadcast, the text and progress of each notification then posted are
        // appended. One broadcast with one notification therefore gives one entry, such as "name
        // 24044/24044".
        List<String> shown = new ArrayList<String>();
        IntentFilter progress = new IntentFilter("quavonix.islamic.radio.ws.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                android.app.NotificationManager manager = (android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
                for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
                    shown.add(notification.extras.getString("android.text") + " " + notification.extras.getInt("android.progress") + "/" + notification.extras.getInt("android.progressMax"));
                }
            }
        }, progress);
        return shown;
    }

    private void download() {
        // Picks row 1's group 12 entry; select settles, so the download has finished when this
        // returns.
        host.select(activity, 12, 1);
    }

    private Looper workerLooper(Class<? extends android.app.Service> type) {
        // IntentService keeps its worker looper in this private field; pausing that looper holds
        // queued intents unhandled.
        return ReflectionHelpers.getField(host.service(type), "mServiceLooper");
    }

    @Test
    public void downloadLandsInTheCacheWithItsNotificationAndIsNotFetchedTwice() {
        open();
        // Before the download, row 1 offers groups 11 and 12, and row 0 has no 12.
        assertTrue(Host.contextGroups(activity, 1).containsAll(java.util.Arrays.asList(11, 12)));
        assertFalse(Host.contextGroups(activity, 0).contains(12));
        List<String> notifications = watchProgressNotifications();
        download();
        File file = new File(cache.getItemPath(LECTURE));
        assertTrue(file.getParent().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
        // 44 + 3 * 8000 = 24044 bytes, the same total the progress notification reports.
        assertEquals(44 + 3 * 8000, file.length());
        assertTrue(cache.isCached(LECTURE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(LECTURE).state);
        // Exactly one progress report, already complete, was seen while the notification named
        // after the file was up.
        assertEquals("[" + file.getName() + " 24044/24044]", notifications.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Once the file is cached, row 1 also offers group 19, which the deletion test uses.
        assertTrue(Host.contextGroups(activity, 1).contains(19));

        broadcasts.clear();
        // Asking again for a cached URL sends only ALREADY_IN_CACHE and leaves the service out of
        // the foreground.
        cache.enqueueDownload(LECTURE);
        host.settle();
        assertEquals("[ALREADY_IN_CACHE]", broadcasts.toString());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The download of this URL ends in ERROR and leaves it uncached.
        cache.enqueueDownload("http://localhost:8765/7.html");
        host.settle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8765/7.html").state);
        assertFalse(cache.isCached("http://localhost:8765/7.html"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        open();
        // Group 11 on row 1 leads to playback of the second playlist entry from the cached file's
        // path rather than from the stream.
        host.select(activity, 11, 1);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertFalse(player.isStreaming());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        assertEquals(DataSource.toDataSource(cache.getItemPath(LECTURE)), shadowOf(mediaPlayer).getDataSource());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        open();
        Looper downloader = workerLooper(FileDownloader.class);
        // Holding the downloader's queue keeps the download pending, and that is when row 1 offers
        // group 13.
        shadowOf(downloader).pause();
        // onContextItemSelected is called directly, without settling, so both the download and its
        // cancel reach the service while the download is still held.
        activity.onContextItemSelected(menuItem(12, 1));
        assertTrue(Host.contextGroups(activity, 1).contains(13));
        activity.onContextItemSelected(menuItem(13, 1));
        // dispatch delivers the started service intents, the cancel included, without running the
        // paused worker.
        host.dispatch();
        shadowOf(downloader).unPause();
        host.settle();
        // Once released, the worker leaves the item CANCELLED with no file on disk.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(LECTURE).state);
        assertFalse(new File(cache.getItemPath(LECTURE)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private static org.robolectric.fakes.RoboMenuItem menuItem(int group, int position) {
        // The row position is passed as the item id, as in Host.select.
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void deletingTheDownloadRemovesItsFileOrSaysWhyNot() {
        open();
        download();
        File file = new File(cache.getItemPath(LECTURE));
        host.select(activity, 19, 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(LECTURE));
        assertTrue(broadcasts.contains("DELETED"));

        download();
        // Putting a non-empty directory where the file was makes the deletion fail.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        host.select(activity, 19, 1);
        // A failed delete reports the path in an ERROR broadcast and keeps the cached flag.
        assertTrue(broadcasts.contains("ERROR:Unable to delete " + file.getPath()));
        assertTrue(cache.isCached(LECTURE));
    }

    @Test
    public void aFileTrackResumesWhereItWasLeftUnlessPlayedFromTheStart() {
        open();
        AudioService player = host.service(AudioService.class);
        host.select(activity, 14, 1);
        // Idling the main looper for 2000 ms moves the clock on that far while the track plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.findViewById(R.id.pause).performClick();
        host.settle();
        // Pausing stores the position as the item's progress, to within 100 ms.
        assertEquals(2000, cache.getItem(LECTURE).progress, 100);

        // Group 14 again resumes at the stored 2000 ms, so a stop after 2000 ms more stores about
        // 4000.
        host.select(activity, 14, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(4000, cache.getItem(LECTURE).progress, 200);
        host.select(activity, 14, 1);
        assertEquals(4000, player.getPosition(), 200);

        // Group 18 starts from the beginning and resets the stored progress to 0.
        host.select(activity, 18, 1);
        assertEquals(0, player.getPosition(), 100);
        assertEquals(0, cache.getItem(LECTURE).progress);
    }

    @Test
    public void theCacheMapIsSavedLoadedMergedAndUpdated() throws IOException {
        // A map saved under the screen's own file name before launch stands for data left by an
        // earlier run.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setProgress("http://localhost:8765/audio/talk.wav", 99);
        AudioCacheSaver.save(host.app, "Audio536214_cache.dat", screenMap);
        open();
        // After launch, the service holds the old file's item, the old file is removed, and
        // wasNotFound reports it gone.
        assertEquals(99, cache.getItem("http://localhost:8765/audio/talk.wav").progress);
        assertFalse(new File(host.app.getFilesDir(), "Audio536214_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(host.app, "Audio536214_cache.dat"));

        download();
        assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").exists());
        broadcasts.clear();
        Intent save = new Intent("quavonix.islamic.radio.ws.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        // With ONLY_IF_CHANGED, the save is skipped when nothing has changed since the download's
        // write, so no SAVED arrives.
        save.putExtra("quavonix.islamic.radio.ws.extra.ONLY_IF_CHANGED", true);
        host.app.startService(save);
        host.settle();
        assertFalse(broadcasts.contains("SAVED"));
        // The clock moves on a second before the change; the same save then writes and broadcasts
        // SAVED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        cache.setItemProgress(LECTURE, 1234);
        cache.setItemStatus(LECTURE, CacheItem.CacheState.STOPPED);
        host.app.startService(save);
        host.settle();
        assertTrue(broadcasts.contains("SAVED"));

        // a change made after the saver wrote the map, before its SAVED arrives, is saved next
        cache.saveFile("audio_cache.dat");
        host.dispatch();
        // Only the saver's worker runs here, so the file is written, but its SAVED reply on the
        // main looper is not yet handled when the change below is made.
        shadowOf(workerLooper(AudioCacheSaver.class)).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        cache.setItemStatus(LECTURE, CacheItem.CacheState.PAUSED);
        host.settle();
        host.app.startService(save);
        host.settle();
        // The only-if-changed save still counts that change, so the file on disk holds PAUSED.
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheLoader.load(host.app, "audio_cache.dat").getState(LECTURE));

        // the next process: a new cache service reads the map back
        Host next = new Host();
        // The new Host has reset the static state, while the files and the application stay, so
        // the launched service loads the saved map.
        next.launch();
        AudioCacheService nextCache = next.service(AudioCacheService.class);
        assertTrue(nextCache.isCached(LECTURE));
        assertEquals(1234, nextCache.getItem(LECTURE).progress);
        assertEquals(99, nextCache.getItem("http://localhost:8765/audio/talk.wav").progress);

        // A download started directly with its own cache file name records into other_cache.dat,
        // not into the service's current map.
        Intent download = new Intent(host.app, FileDownloader.class);
        download.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", "http://localhost:8765/audio/other.wav");
        download.putExtra("quavonix.islamic.radio.ws.extra.TO_PATH", nextCache.cacheMap.getDirectory() + "/other.wav");
        download.putExtra("quavonix.islamic.radio.ws.extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        host.app.startService(download);
        // Both hosts share one application, so the second host's settle delivers this start.
        next.settle();
        AudioCacheMap other = AudioCacheLoader.load(host.app, "other_cache.dat");
        assertTrue(other.isCached("http://localhost:8765/audio/other.wav"));
        assertFalse(nextCache.isCached("http://localhost:8765/audio/other.wav"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        nextCache.setItemStatus(LECTURE, CacheItem.CacheState.READY);
        // Destroying the service saves its map, so READY reaches the file without an explicit
        // save.
        nextCache.onDestroy();
        next.settle();
        assertEquals(CacheItem.CacheState.READY, AudioCacheLoader.load(host.app, "audio_cache.dat").getState(LECTURE));
    }

    @Test
    public void atStartAFlagWhoseFileIsGoneIsCleared() {
        open();
        download();
        // The file is removed behind the cache's back; the next launch finds it missing and clears
        // the flag.
        assertTrue(new File(cache.getItemPath(LECTURE)).delete());
        host.launch();
        assertFalse(cache.isCached(LECTURE));
    }

    @Test
    public void theNotificationStaysUntilTheLastOfSeveralDownloadsEnds() {
        open();
        Looper downloader = workerLooper(FileDownloader.class);
        shadowOf(downloader).pause();
        // With the downloader paused, a repeated URL is accepted but starts no second download, so
        // two distinct URLs give two FileDownloader starts.
        assertTrue(cache.enqueueDownload(LECTURE));
        assertTrue(cache.enqueueDownload(LECTURE));
        assertTrue(cache.enqueueDownload("http://localhost:8765/audio/talk.wav"));
        assertEquals(2, shadowOf(host.app).getAllStartedServices().stream()
                .filter(intent -> FileDownloader.class.getName().equals(intent.getComponent().getClassName())).count());
        host.dispatch();
        shadowOf(downloader).unPause();
        host.settle();
        assertTrue(cache.isCached(LECTURE));
        assertTrue(cache.isCached("http://localhost:8765/audio/talk.wav"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The service's private count of active downloads is back to zero once all of them have
        // ended.
        assertEquals(0, (int) ReflectionHelpers.getField(cache, "activeDownloads"));

        // one that fails after the current map has changed ends too
        downloader = workerLooper(FileDownloader.class);
        // This looper belongs to a new downloader instance, since the last one was destroyed after
        // stopping itself.
        shadowOf(downloader).pause();
        assertTrue(cache.enqueueDownload("http://localhost:8765/7.html"));
        // Switching the current map while the failing download is still queued checks that the
        // download's end is still counted and its pending mark cleared.
        cache.setCurrentFile("other_cache.dat", false);
        host.dispatch();
        shadowOf(downloader).unPause();
        host.settle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isPending("http://localhost:8765/7.html"));
    }

    @Test
    public void aSaveOfTheSameFileWaitsForTheOneUnderWay() {
        // A second call while the first save is still queued starts no second saver; after
        // settling, a new call starts one again.
        cache.saveFile("audio_cache.dat");
        cache.saveFile("audio_cache.dat");
        long savers = shadowOf(host.app).getAllStartedServices().stream()
                .filter(intent -> AudioCacheSaver.class.getName().equals(intent.getComponent().getClassName())).count();
        assertEquals(1, savers);
        host.settle();
        cache.saveFile("audio_cache.dat");
        assertNotNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void mergingKeepsOwnItemsAddsTheOthersAndDeletesADuplicateFile() throws IOException {
        List<String> deleted = new ArrayList<String>();
        // The listener records each duplicate-file deletion as its URI and whether the deletion
        // succeeded.
        AudioCacheMap mine = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        mine.setPath("a", "a1.wav");
        mine.setFlag("a", true);
        theirs.setPath("a", "a2.wav");
        theirs.setFlag("a", true);
        theirs.setProgress("b", 5);
        new File(mine.getDirectory()).mkdirs();
        // theirs' file for "a" exists in mine's directory, so merging can delete it.
        assertTrue(new File(mine.getDirectory(), "a2.wav").createNewFile());
        mine.mergeFrom(theirs);
        // For a URI in both maps, mine's file name wins; theirs' other item "b" is added, and
        // theirs' file a2.wav is deleted.
        assertEquals("a1.wav", mine.getItem("a").fileName);
        assertEquals(5, mine.getItem("b").progress);
        assertEquals("[a true]", deleted.toString());
    }
}
