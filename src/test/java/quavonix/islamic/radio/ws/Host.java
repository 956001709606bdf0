/*
 * Test harness that acts as the Android host for the app under Robolectric. Building a Host resets
 * static state and replaces the background-task executor and media shadows. It also starts the
 * shared local station and binds the services the screen connects to. Services live in a map, one
 * per class, created on first use by service(). dispatch feeds them queued start intents with
 * increasing start ids, and destroyStopped removes those that have stopped themselves, so the next
 * start creates a fresh instance. Tests call settle after each step.
 */
package quavonix.islamic.radio.ws;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import station.RadioStation;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android under Robolectric, for the start and the tests: it hands each
 * service intent the app starts to the one instance of that service, connects bindService to the
 * service's own binder, runs the loopers and background tasks, feeds MediaPlayer its sources and
 * runs the station stand-in on this machine.
 */
class Host {
    /**
     * The length MediaPlayer is told every source has.
     */
    static final int TRACK_MILLIS = 30000;
    /**
     * Static, so every Host in the JVM shares one server; startStation and stopStation guard it
     * with the class lock.
     */
    private static RadioStation station;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one live instance per service class; loops over it work on a copy, because destroying
     * a service removes its entry.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Counts background tasks handed to the pool and not yet finished; settle waits until this is
     * zero.
     */
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Holds the start id most recently given to each service, which is compared with the id the
     * service passes to stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
    /**
     * Classes whose instance has a binder registered; destroyStopped never takes these down.
     */
    private final java.util.Set<Class<?>> bound = new java.util.HashSet<Class<?>>();
    /**
     * Increases across all services for the life of this Host, so each start gets a fresh id.
     */
    private int startId;

    Host() {
        startStation();
        // a new app process: the app's static state starts empty
        AudioService.setPlaylist(null);
        Audio536214_PlaylistManager.setCurrentPlaylist(null);
        // Reflection clears private static fields: the cache service's maps and
        // LocalBroadcastManager's singleton. Receivers registered under an earlier Host therefore
        // no longer get broadcasts.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each AsyncTask runs on a pooled thread instead of the default executor and is counted in
        // runningTasks, so settle can wait for it to finish.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a file descriptor's source is the file it is open on, so its tags can be told ahead
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // The descriptor's private int. On Linux the /proc link gives the opened file's path,
            // so a source reads as path@offset; without /proc, the descriptor's own string is
            // used.
            int number = ReflectionHelpers.getField(fd, "fd");
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)) + "@" + offset;
            } catch (IOException e) {
                return fd + "@" + offset;
            }
        });
        // Every source reports TRACK_MILLIS of length and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Services bound through these actions get a binder up front and stay alive for the whole
        // Host.
        bindable("quavonix.islamic.radio.ws.AudioCache.action.START", AudioCacheService.class);
        bindable("quavonix.islamic.radio.ws.audio.action.START", AudioService.class);
        bindable("quavonix.islamic.radio.ws.audio.action.PLAY", AudioService.class);
    }

    static synchronized void startStation() {
        if (station == null) {
            try {
                // A BindException leaves station null, so a later Host tries to start the server
                // again.
                station = RadioStation.start(RadioStation.DEFAULT_PORT);
            } catch (BindException e) {
                // already running in this machine
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void bindable(String action, Class<? extends Service> type) {
        Service service = service(type);
        bound.add(type);
        // onBind is called once here; bindService for an explicit intent with this action and
        // class then gets this binder.
        IBinder binder = service.onBind(new Intent(action));
        ComponentName name = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate; start commands arrive later through dispatch.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Hands the started service intents on, runs the main looper, the services' worker threads
     * and background tasks until none has anything left to do.
     */
    void settle() {
        // The 500 rounds bound the loop; an app that keeps posting work ends in the exception
        // below.
        for (int round = 0; round < 500; round++) {
            // A round counts as busy if the main looper had work, a start was dispatched, a worker
            // looper had work or a task was running.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= dispatch();
            for (Service service : services.values().toArray(new Service[0])) {
                // Only IntentService instances have a worker looper; it is read by reflection and
                // run until idle.
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            // Background tasks run on real threads, so the wait polls every 5 ms.
            while (runningTasks.get() > 0) {
                busy = true;
                sleep(5);
            }
            destroyStopped();
            // The main looper is checked again, because tasks and workers may have posted results
            // to it during the round.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /**
     * Hands each started service intent to its service; true when there was one.
     */
    boolean dispatch() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                // The component's class name picks the service, which service() creates if it
                // isn't live.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = service(type);
                // Records the id passed to onStartCommand; a later stopSelf with an id destroys
                // the service only if that id matches this last one.
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        destroyStopped();
        return any;
    }

    /**
     * A service that is not bound and has stopped itself (stopSelf, or stopSelf with its last
     * start id) is destroyed; the next intent for it creates a new one.
     */
    private void destroyStopped() {
        for (Service service : services.values().toArray(new Service[0])) {
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(service);
            // A stopSelf id of 0 or less means a plain stopSelf, and a service with no recorded
            // start is also taken down. An older id leaves the service running, because a newer
            // start remains.
            if (!bound.contains(service.getClass()) && shadow.isStoppedBySelf() && (shadow.getStopSelfId() <= 0 || last == null || shadow.getStopSelfId() == last)) {
                services.remove(service.getClass());
                lastStartIds.remove(service);
                service.onDestroy();
            }
        }
    }

    /**
     * The groups of the context menu entries of a track row, in their order.
     */
    static List<Integer> contextGroups(Audio536214 activity, int position) {
        List<Integer> groups = new ArrayList<Integer>();
        // A proxy stands in for ContextMenu, and each four-argument add records its first
        // argument, the group id. Every call returns null, so onCreateTrackContextMenu must not
        // use what add returns.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
            if (method.getName().equals("add") && args.length == 4) {
                groups.add((Integer) args[0]);
            }
            return null;
        });
        activity.onCreateTrackContextMenu(menu, position);
        return groups;
    }

    /**
     * Picks the context menu entry of a group for a track row, and lets the app settle.
     */
    void select(Audio536214 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        settle();
    }

    /**
     * Gives MediaMetadataRetriever the tags of a source: title, album, artist, year (null: none).
     */
    static void tag(DataSource source, String... tags) {
        // The keys run in the same order as the tags, and tags needs at least four entries.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            if (tags[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
            }
        }
    }

    void tagAsset(String path, String... tags) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            // Builds the source from the asset's descriptor, start offset and length. With the
            // descriptor transform, it matches the source the app gets when it opens the same
            // asset.
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), tags);
        }
    }

    static synchronized void stopStation() {
        // Clearing the field lets a later startStation start a new server.
        if (station != null) {
            station.stop();
            station = null;
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt is kept as the thread's flag rather than thrown.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Launches the player screen and lets it settle.
     */
    ActivityController<Audio536214> launch() {
        // setup takes the screen through create, start and resume before settling.
        ActivityController<Audio536214> controller = Robolectric.buildActivity(Audio536214.class).setup();
        settle();
        return controller;
    }

    /**
     * What the screen shows, a line per view: class, id, text or description, seek bar values.
     */
    static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // A gone view and all its children are left out.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        String line = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry name throws and is left off the line.
            try {
                line += " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // an id with no name
            }
        }
        // Non-empty text is preferred; the content description shows only when there is none.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        } else if (view.getContentDescription() != null) {
            line += " [" + view.getContentDescription() + "]";
        }
        if (view instanceof SeekBar) {
            line += " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        }
        out.append(indent).append(line).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of children is indented two more spaces.
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
