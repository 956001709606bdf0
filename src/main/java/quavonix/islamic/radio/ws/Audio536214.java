/*
 * Shows one fixed audio playlist with playback controls and keeps it in step with a bound playback
 * service and a bound download-cache service. The playlist comes either straight from four
 * parallel string-array resources in onCreate or, when it is expandable, from a playlist manager
 * service that loads, expands and saves it and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. User actions become intents to the audio service, whose state, position
 * and title broadcasts return through AudioServiceReceiver and update the controls only while that
 * service is playing this playlist. The playlist, audioService and audioCacheService fields are
 * shared by the UI callbacks and by CacheSyncTask, which reconciles cache records with files on a
 * background thread. onStart binds both services and registers the receivers, onServiceConnected
 * hands over the playlist and runs any pending auto-play, and onStop saves, cancels the sync task,
 * unbinds and unregisters.
 */
package quavonix.islamic.radio.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport and mode buttons and as the adapter's listener
 * for row clicks and row context menus, so every user action on the list or the controls ends up
 * in a method of this class.
 */
public class Audio536214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Joined with PLAYLIST_ID as "folder/id" to form the playlist path in expandPlaylist; onCreate
	 * builds the same path from literal strings, so the two must be changed together or the loaded
	 * and expanded playlists would not match.
	 */
	private static final String PLAYLIST_FOLDER = "Audio536214";
	/**
	 * The one file name used by the load, save and expand requests and by the reload intent packed
	 * into download-and-play, so all of them read and write the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio536214_playlist.json";
	private static final String PLAYLIST_ID = "playlist_276201_271569_536214";
	/**
	 * When the cache service connects, this file is merged into the current cache and then
	 * deleted, unless the service reports it as not found or it is already the current file.
	 */
	private static final String AUDIO_CACHE_FILENAME = "Audio536214_cache.dat";


	/**
	 * Appended to the lower-cased word "Audio", so getAudioEventName yields "audio_event".
	 */
	private static final String AUDIO_EVENT_SUFFIX = "_event";

	/**
	 * The three request numbers 1, 2 and 3 serve both as permission request codes and as the
	 * pending sound choice; setSoundWithPermission and onRequestPermissionsResult turn each one
	 * into the matching RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;

	private static boolean stateSaveEnabled = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Zero-based position of the activity in the array activity_000_classes, or -1 when it
	 * has not been resolved yet. It is resolved in onCreate.
	 */
	int activityIndex = -1;
	/**
	 * Hold the sound type request and the list position across a permission dialog or the system
	 * settings screen; -1 means nothing is pending, and every outcome path resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Replaced from the stored preference on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Color for the toolbar.
	 */
	private int toolbarColor;
	/**
	 * Accent color for the music controls.
	 */
	private int accentColor = -536870913;
	/**
	 * Color for the shuffle and repeat indicators.
	 */
	private int iconColor = -536870913;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	/**
	 * Flipped by every tick of the blink runnable; the first tick after it starts false hides the
	 * time text, the next shows it again.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument during construction, so it posts to the main thread; loader
	 * callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
	 * at most once, by whichever of onServiceConnected or refreshAdapter first finds both the
	 * playlist and the service ready, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog (id 2). These values are written by the loader callbacks,
	 * saved in onSaveInstanceState and read back in onCreate, so the dialog can be refilled after
	 * the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running info loader; cancelling the progress dialog or destroying the activity cancels
	 * it and drops the reference.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared against a stream address by isHtmlChanged before stream metadata is fetched; it is
	 * also carried through instance state under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Chooses how the playlist is obtained: true sends load, expand and save requests to the
	 * playlist manager, false builds the playlist in place from resources. It also drives the save
	 * in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the playlist and the service are both available; a
	 * set autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again on each onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and stays null when the menu has no refresh action;
	 * progress is shown by expanding its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
	 * once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open; also forces a fresh playlist load after
	 * recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheControl pendingRequest;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether a new title may overwrite it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * At most one sync task is kept; starting a new one or stopping the activity cancels the
	 * previous one.
	 */
	private CacheSyncTask cacheTask;
	private boolean cacheServiceBound;
	/**
	 * Connection for the playback service: on connect it takes the service reference, redraws the
	 * controls, hands over or adopts the playlist, and then runs a pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference whose get() can yield null, so the code below checks
			// audioService before each use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are redrawn before any playlist is exchanged so the seek bar, title and
			// buttons first reflect the service's current state.
			updatePlaybackUi();
			// A service already paused on this playlist makes the elapsed time blink, the same cue
			// AudioServiceReceiver gives on a Paused broadcast.
			if (audioService != null && isPlayingPlaylist()) {
				if (AudioService.PlaybackState.Paused == audioService.getState()) {
					startBlinking();
				}
			}
			// A service with no playlist, or an empty one, adopts this screen's playlist; if it
			// already holds the same playlist, this screen adopts the service's instance instead
			// so both share one object and the adapter is rebound to it. A different playlist in
			// the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Audio536214.this.playlist);
					audioService.retryCount = 0;
					audioService.setAutoAdvance(false);
				} else {
					if (Audio536214.this.playlist.isSamePlaylist(playlist)) {
						Audio536214.this.playlist = playlist;
						audioService.retryCount = 0;
						audioService.setAutoAdvance(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				// An explicit track index wins over autoPlayPending. For example, AutoPlayTrack 3
				// plays track 3 and clears both markers, so refreshAdapter will not start playback
				// a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons follow the stored preferences, not the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Connection for the cache service: it switches the service to the shared cache file, merges
	 * this screen's own cache file into it, and then starts a cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			AudioCacheService cacheService = audioCacheService;
			// Three cases: with no map loaded the shared file is opened directly; with a map under
			// an empty name it is opened with the second argument true; with a map under another
			// name, that map is stored and saved to its own file before switching.
			if ("audio_cache.dat".length() > 0) {
				if (cacheService.cacheMap == null) {
					cacheService.setCurrentFile("audio_cache.dat", false);
				} else if (!"audio_cache.dat".equals(cacheService.currentFile)) {
					if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
						cacheService.setCurrentFile("audio_cache.dat", true);
					} else {
						AudioCacheService.putCacheMap(cacheService.currentFile, cacheService.cacheMap);
						cacheService.saveFile(cacheService.currentFile);
						cacheService.setCurrentFile("audio_cache.dat", false);
					}
				}
			}
			// The loader runs as a separate service with MERGE_AND_DELETE set, so the merge
			// happens off this screen and the per-screen file is removed afterwards.
			if (AUDIO_CACHE_FILENAME.length() > 0 && !AudioCacheService.wasNotFound(cacheService, AUDIO_CACHE_FILENAME)) {
				if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFile)) {
					Intent loaderIntent = new Intent(cacheService, AudioCacheLoader.class);
					loaderIntent.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", AUDIO_CACHE_FILENAME);
					loaderIntent.putExtra("quavonix.islamic.radio.ws.extra.MERGE_AND_DELETE", true);
					cacheService.startService(loaderIntent);
				}
			}
			// Runs after the file switch so the sync reads the records of the file just selected.
			startCacheSync();
		}
		// The pending cache request is dropped because the service that would answer it is gone.
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};


	/**
	 * The blink runnable only toggles the time view; startBlinking posts it after the timer's
	 * interval and stopBlinking removes it and makes the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}

		}
	});

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the
	 * address when the item has a shareable one. For example, title "Talk", artist "Radio" and
	 * year "2010" with no album give "Talk (Radio, 2010)"; an empty title uses the address alone,
	 * and a null item gives empty text. The result is always passed through the listening_to
	 * format string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of the three parts exists, and the
				// parts are joined with ", " in the fixed order artist, album, year.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// The address follows after one space, so shared text carries a playable link when
				// the item allows it.
				if (audioItem.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Accepts RingtoneManager types only: ringtone, notification and alarm.
	 * REQUEST_ALARM_SOUND is 3, which is no type, so passing a request number instead of a type
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Registers a fresh, empty playlist with the manager, then asks it to fill the playlist from
	 * the four parallel resource arrays and save the result; the outcome arrives as a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and progress stays visible until then.
	 */
	private void expandPlaylist()
	{
		Intent msgIntent = new Intent("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536214_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// Same path as the one onCreate builds for the resource playlist, so the expanded playlist
		// counts as the same playlist.
		playlistBuilder.path = PLAYLIST_FOLDER + "/" + PLAYLIST_ID;
		playlistBuilder.sourceType = Playlist.SourceType.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		// The manager's current playlist is set before startService, so it is already in place
		// when the expand request is sent.
		Audio536214_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536214_track_files);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536214_track_titles);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536214_track_descriptions);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536214_track_types);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist itself.
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		showRefreshProgress();
	}

	/**
	 * Runs CacheSyncTask over the playlist once the cache service is connected, again when the
	 * playlist changes.
	 */
	private void startCacheSync() {
		// The loop in the old task checks isCancelled between items, so the old run stops at its
		// next item instead of racing the new one over the same cache records.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheSyncTask();
		// The task reads the activity's fields through this reference, so it is set before
		// execute.
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	/**
	 * Creates or rebinds the list adapter, restarts the cache sync, scrolls to the row saved by
	 * savePlaybackState, and then applies any one-shot auto-play once both the playlist and the
	 * service exist.
	 */
	private void refreshAdapter()
	{
		PlaylistAdapter adapter;
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist, which keeps the
		// adapter's listeners in place.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Without the cache service the sync would find nothing to do, so it only runs once the
		// service is connected.
		if (this.audioCacheService != null) {
			startCacheSync();
		}
		// listIndex is read from the activity's own preferences, where savePlaybackState wrote it;
		// 0 is used when it is absent.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		boolean playlistChanged;
		// playlistChanged actually holds whether the two playlists are the same. Playback starts
		// when the service is stopped, or when it is paused on another playlist; a pause on this
		// same playlist is left as it is.
		if (autoPlayTrack >= 0) {
			playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
				playTrack(autoPlayTrack);
			}
			// The index is cleared even when nothing was played, so a later refresh cannot start
			// the track unexpectedly.
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistChanged)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Reached only from the two auto-play branches; the return above skips it when nothing was
		// pending.
		autoPlayPending = false;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Exactly one of the two buttons is visible at a time; pause shows only when the service is
	 * playing and is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Both buttons are looked up lazily and cached, so the method also works before onCreate
		// has found them.
		boolean playingTrack = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs once per playlist change or cache connection, checking each playlist item's cache
	 * record against the file on storage and against the service's playback. It returns true when
	 * any record changed so onPostExecute redraws the list. It reads the activity's fields from
	 * the background thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio536214 activity;

		/**
		 * No cleanup is needed here; a cancelled task skips onPostExecute, so the list is not
		 * redrawn.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean refreshList = false;
			if (playlist != null && activity.audioCacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only storage counts as available, since the task only tests whether cache
				// files exist.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				AudioItem currentLocal = null;
				// With the service bound, records are also matched against the item being played;
				// without it, only the storage checks in the else branch run.
				if (activity.audioService != null) {
					boolean isLocal = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the placeholder from
					// AudioItem.empty() stands in for the current item, and the uri null checks
					// below decide whether sameItem can be true.
					if (isLocal)
						currentLocal = activity.audioService.getCurrentItem();
					else
						currentLocal = AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean sameItem = false;
							// Addresses are compared after normalizing and ignoring case, so two
							// forms of one address that differ only in letter case count as the
							// same item.
							if (currentLocal != null && item.uri != null && currentLocal.uri != null) {
								sameItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentLocal.uri));
							}
							// Only addresses the cache service already tracks are examined;
							// untracked items still get the playback status below.
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheDataItem = activity.audioCacheService.getItem(url);
								// A record marked downloaded whose file is missing or unreadable
								// loses its flag and forces a redraw.
								if (cacheDataItem.downloaded) {
									boolean cacheReady = false;
									if (storageAvailable && activity.audioCacheService != null && cacheDataItem.fileName != null && cacheDataItem.fileName.length() > 0) {
										File cacheFile = new File(activity.audioCacheService.getItemPath(url));
										if (cacheFile.exists())
											cacheReady = true;
									}
									if (!cacheReady) {
										activity.audioCacheService.setItemFlag(url, false);
										refreshList = true;
									}
								} else if (cacheDataItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheReady = false;
									if (storageAvailable && activity.audioCacheService != null && cacheDataItem.fileName != null && cacheDataItem.fileName.length() > 0) {
										File cacheFile = new File(activity.audioCacheService.getItemPath(url));
										if (cacheFile.exists())
											cacheReady = true;
									}
									if (cacheReady) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									refreshList = true;
								}
								CacheItem.CacheState state = cacheDataItem.state;
								// Queued items are handed to the download queue again only when
								// the network policy allows it and the item is cacheable and not
								// live.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isLocal || !sameItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										refreshList = true;
									}
								}
							}
							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; a stopped service leaves the record
							// unchanged.
							if (isLocal && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									refreshList = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									refreshList = true;
								}
							}
						}
					}
				} else {
					// With no service bound, only the file checks run; nothing is enqueued and no
					// playback status is changed.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheDataItem = activity.audioCacheService.getItem(url);
								if (cacheDataItem.downloaded) {
									boolean cacheReady = false;
									if (storageAvailable && activity.audioCacheService != null && cacheDataItem.fileName != null && cacheDataItem.fileName.length() > 0) {
										File cacheFileName = new File(activity.audioCacheService.getItemPath(url));
										if (cacheFileName.exists())
											cacheReady = true;
									}
									if (!cacheReady) {
										activity.audioCacheService.setItemFlag(url, false);
										refreshList = true;
									}
								} else if (cacheDataItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheReady = false;
									if (storageAvailable && activity.audioCacheService != null && cacheDataItem.fileName != null && cacheDataItem.fileName.length() > 0) {
										File cacheFile = new File(activity.audioCacheService.getItemPath(url));
										if (cacheFile.exists())
											cacheReady = true;
									}
									if (cacheReady) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									refreshList = true;
								}
							}
						}
					}
				}
			}
			// False also when the playlist or the cache service is missing, so nothing is redrawn
			// in that case.
			return refreshList;
		}

		@Override
		protected void onPostExecute(Boolean refreshList) {
			// Cancellation is checked again here because the task may have been cancelled after
			// doInBackground finished.
			if (!isCancelled() && refreshList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager is given the playlist object itself through its static current playlist and
	 * asked to write it to PLAYLIST_FILENAME; the PLAYLIST_SAVED reply triggers nothing here.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.SAVE", null, this, Audio536214_PlaylistManager.class);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio536214_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view cannot be found yet, so later checks and
		// instance state still see the last title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Here ringtoneType is a RingtoneManager type. The checks run in order: writable storage, a
	 * playlist, a valid index, a non-live item, and telephony when the type is ringtone. Each
	 * failure shows a toast and returns; only when all pass is the item, its folder and the type
	 * sent to SetRingtoneService.
	 */
	@SuppressWarnings("deprecation")
	private void startSetRingtoneService(int pos, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		// Setting a sound needs writable storage (MEDIA_MOUNTED), unlike the cache check that also
		// accepts read-only storage.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem currentSound = null;
				if (playlist.isValidIndex(pos)) {
					currentSound = playlist.getItem(pos);
				}
				if (currentSound != null) {
					if (currentSound.type.isLive()) {
						String errMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
						return;
					}
					// A device without a phone radio can still set notification and alarm sounds;
					// only the ringtone is refused.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("quavonix.islamic.radio.ws.SetRingtoneService.AUDIO_ITEM", currentSound);
					intent.putExtra("quavonix.islamic.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("quavonix.islamic.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			String err = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * The view is looked up on first use and kept; onStop does not clear it, unlike the title view
	 * and the seek bar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * SEQUENTIAL restores the plain shuffle drawable in the icon color, SHUFFLE keeps the current
	 * drawable in the accent color, and any other mode falls back to the plain drawable in the
	 * icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int color = 0;
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows the message when it is non-empty. Menu selections pass null, so no
	 * toast appears for them.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The playlist's own shuffle builds the shuffled order that may then be copied to the
			// service below.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copies this screen's order when its list is empty or has as many
				// items as that order, so both lists show the same sequence. For example, an order
				// of 10 entries is copied to a 10-item service playlist, but a 12-item one
				// shuffles on its own.
				boolean generatedShuffle = true;
				if (this.playlist != null) {
					boolean copySequentialPlaylist = false;
					if (this.playlist.shuffleOrder != null) {
						if (servicePlaylist.items == null || servicePlaylist.items.size() == 0) {
							copySequentialPlaylist = true;
						} else {
							copySequentialPlaylist = this.playlist.shuffleOrder.size() == servicePlaylist.items.size();
						}
					}
					if (copySequentialPlaylist) {
						// A new list is made so that later changes to one playlist's order do not
						// alter the other's.
						servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
						generatedShuffle = false;
					}
				}
				if (generatedShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		preferences = getAudioPreferences();
		if (preferences != null) {
			editor = preferences.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode right after this sees the new
				// value.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are drawn in the accent color with their own icons and OFF in the
	 * icon color; an unlisted mode uses the plain repeat icon in the icon color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int color = 0;
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter, while this screen's playlist gets it by direct
	 * assignment; the value is then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * A fixed file name, separate from the per-activity getPreferences file that savePlaybackState
	 * uses, so these modes apply to any screen that opens the same file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("quavonix.islamic.radio.ws.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL when the key is absent; valueOf throws
	 * IllegalArgumentException if a stored value is not a constant name. The fallbacks below run
	 * only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			// The stored name is read on every call, so a change made through setShuffleMode takes
			// effect at once.
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, with OFF as the default when the key is absent.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * One Toast is reused, so repeated mode changes replace the visible text rather than queuing
	 * toasts one after another.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Created on the first non-empty message and reused for the life of the activity.
	 */
	private Toast toast = null;

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Updates the seek bar and elapsed time, then reposts itself every 1000 ms while the service
	 * is playing; once playback stops it simply is not reposted. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormat.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Redraws the controls from the service: when it is bound and on this playlist, the seek bar
	 * is enabled and loaded with duration and position and a seek listener is set; otherwise the
	 * controls are reset to no track, blinking stops and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		int seekPosition;
		// The seek bar is looked up on every call because onStop clears the reference.
		this.seekBar = findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			if ((this.audioService != null) && (isPlayingPlaylist())) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's title replaces the shown one only when the title view has not
					// been looked up yet or still shows no_track; playTrack clears the view
					// reference to force this replacement.
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					} else if ((this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					seekPosition = this.audioService.getPosition();
					if (seekPosition != -1) {
						this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = this.audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormat.format(totalTime));
					else {
						setTotalTimeText("0:00");
					}
					// Progress polling starts only while playing; a paused track shows a fixed
					// position.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only when the service is on this
						// playlist; the time label follows the drag in any case.
						if ((fromUser) && (Audio536214.this.audioService != null)) {
							if (Audio536214.this.isPlayingPlaylist()) {
								Audio536214.this.audioService.seekTo(progress);
							}
							Audio536214.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True when the address is non-null and differs from lastBadHtml; a null address gives false.
	 * onPrepareDialog uses it to decide whether to fetch stream metadata.
	 */
	private boolean isHtmlChanged(String newUrl) {
		if ((newUrl != null) && (!newUrl.equals(this.lastBadHtml))) {
			return true;
		}
		return false;
	}

	/**
	 * The upper-case literal is lower-cased before the suffix is added.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + AUDIO_EVENT_SUFFIX;
	}

	/**
	 * True only when the service is bound, this screen has a playlist, and the service holds the
	 * same playlist; receivers, buttons and menus use it to decide whether service state applies
	 * here.
	 */
	private boolean isPlayingPlaylist() {
		return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * With the menu item present, progress shows at once by expanding its action view; otherwise
	 * the request is stored and onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		boolean showProgress = true;
		if (this.refreshMenuItem != null) {
			showProgress = false;
			this.refreshMenuItem.expandActionView();
		}
		this.startProgressWhenReady = showProgress;
	}

	/**
	 * Also clears any stored request so a later menu rebuild does not show progress again.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.collapseActionView();
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Despite its name, ringtoneType holds a REQUEST_ code here. The choice is stored as pending,
	 * then one of three paths runs: a rationale dialog, a direct permission request, or, when
	 * storage permission is already granted, the sound is set at once.
	 */
	private void setSoundWithPermission(int ringtoneType, int pos) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = pos;
		// The storage permission is needed in addition to the system-settings permission that
		// onContextItemSelected checks first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is a REQUEST_ constant (1, 2 or 3),
								// not a RingtoneManager type. onRequestPermissionsResult switches
								// on it to pick the sound type, so the two sets of constants must
								// stay distinct in meaning.
								ActivityCompat.requestPermissions(Audio536214.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code is the REQUEST_ value itself, so onRequestPermissionsResult
				// knows which sound type was requested.
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, ringtoneType);
			}
		} else {
			// The request code is turned into the RingtoneManager type; for example
			// REQUEST_ALARM_SOUND (3) becomes TYPE_ALARM.
			switch (ringtoneType) {
				case REQUEST_RINGTONE:
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_ALARM_SOUND:
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
			}
			// The pending values are cleared because the request has been handled in place.
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 no separate grant exists, so writing system settings is allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the choice as pending and, after confirmation, opens the system screen for writing
	 * settings with request code 50; onActivityResult picks the flow up again.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int pos) {
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = pos;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings entry of this app instead of the
						// general list.
						manageWriteSettings.setData(Uri.parse("package:quavonix.islamic.radio.ws"));
						startActivityForResult(manageWriteSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * maxAge is in milliseconds; 0 forces a fresh load. The result arrives as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent msgIntent = new Intent("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.action.LOAD", null, this, Audio536214_PlaylistManager.class);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		msgIntent.putExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(msgIntent);
	}

	/**
	 * Called from the metadata loader's callback. The pending task and item are cleared before the
	 * main-thread post, and the posted code closes the progress dialog, fills the dialog fields
	 * from the item and the stream metadata, and opens the track-info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					Audio536214.this.removeDialog(3);
					String shoutcastInfo;
					// The empty-metadata case is detected by comparing with the shared empty
					// instance by reference.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String newLine = System.getProperty("line.separator");
						// A song title from the stream is added after a blank line, for example
						// the item title, two line separators, then the song title.
						if (metadata.getSongTitle().length() > 0)
							Audio536214.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						else {
							Audio536214.this.trackInfoTitle = item.title;
						}
						// The status line reads online when streamStatus is non-zero, followed by
						// one line each for listeners, peak, maximum and bitrate.
						shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners
							) + newLine + getString(R.string.metadata_peak_listeners,
								metadata.peakListeners
							) + newLine + getString(R.string.metadata_max_listeners,
								metadata.maxListeners
							) + newLine + getString(R.string.metadata_bitrate,
								metadata.bitrate
							);
					} else {
						Audio536214.this.trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					Audio536214.this.trackInfoShoutcast = shoutcastInfo;
					Audio536214.this.trackInfoArtist = "";
					Audio536214.this.trackInfoAlbum = "";
					Audio536214.this.trackInfoYear = "";
					Audio536214.this.trackInfoDescription = item.description;
					Audio536214.this.trackInfoScrollY = 0;
					Audio536214.this.showingTrackInfo = true;
					Audio536214.this.showDialog(2);
					Audio536214.this.isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * The result code is ignored; the write-settings grant is queried directly instead, since the
	 * settings screen's result does not state whether access was given.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			// With access granted and a choice still pending, the flow re-enters
			// setSoundWithPermission, which then checks the storage permission.
			case 50:
				if (!canWriteSettings()) {
					this.pendingRingtoneType = -1;
					this.pendingTrackIndex = -1;
				} else if ((this.pendingRingtoneType != -1) && (this.pendingTrackIndex != -1)) {
					setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each REQUEST_ code is turned into its RingtoneManager type and the sound is set only when
	 * the first result is a grant; an empty results array, as when the request is interrupted,
	 * sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			// Request codes outside the three sound requests are passed to the parent class.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending values are cleared on every result, including those handled by the parent class.
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio536214_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * onCreate searches the same array to find this screen's position for activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int textColor) {
		// -1 means no toolbar color was found, so the music controls keep their background.
		if (actionBarColor != -1) {
			this.toolbarColor = actionBarColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(textColor);
	}

	/**
	 * A textColor of -1 takes the accent color from the toolbar theme's primary text color; if
	 * there is no toolbar theme the accent color stays as it was. The icon color is derived from
	 * the theme's secondary text color, then all control views are tinted.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeAttrs.getPrimaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
				this.accentColor = textColor;
			}
		} else {
			this.accentColor = textColor;
		}
		this.iconColor = this.accentColor;
		// The accent color is passed as the fallback when the secondary text color is read.
		int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.iconColor = ThemeAttrs.getSecondaryTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.accentColor);
		}
		ImageView playSymbol = findViewById(R.id.play);
		if (playSymbol != null) {
			playSymbol.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseSymbol = findViewById(R.id.pause);
		if (pauseSymbol != null) {
			pauseSymbol.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.accentColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		ImageView prevSymbol = findViewById(R.id.prev);
		if (prevSymbol != null) {
			prevSymbol.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextSymbol = findViewById(R.id.next);
		if (nextSymbol != null) {
			nextSymbol.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
	}

	/**
	 * Loads audio_main, which supplies the stub, list and ad container that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Nothing happens until the time view has been looked up; afterwards the runnable is removed
	 * and the view is left visible whatever the last tick did.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null) {
			if (this.currentTimeView != null) {
				BlinkTimer timer = this.blinkTimer;
				timer.handler.removeCallbacks(timer.runnable);
				timer.running = false;
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			BlinkTimer timer = this.blinkTimer;
			// The running flag keeps repeated Paused events from posting the runnable more than
			// once.
			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	/**
	 * Moves this screen's current index, takes the item from the adapter's playlist, and, when the
	 * service exists, hands it the playlist with retries reset and auto-advance off before sending
	 * a play intent with the index. The list view must exist because its adapter is read without a
	 * null check.
	 */
	private void playTrack(int pos) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(pos);
		}
		// An index that the adapter's playlist does not know yields no item, and then nothing is
		// played.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null)
			item = adapter.playlist.getItem(pos);
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;
				this.audioService.setAutoAdvance(false);

				Intent msgIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				msgIntent.putExtra("quavonix.islamic.radio.ws.extra.TRACK_INDEX", pos);
				startService(msgIntent);
				// Clearing the cached view makes the next updatePlaybackUi write the service's
				// title.
				this.trackTitleView = null;
				// When not yet bound, the UI refresh is left to onServiceConnected.
				if (!this.serviceBound) {
					this.bindRequested = true;
					bindService(msgIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Runs in a fixed order: inflate the controls and wire the buttons, set up the list, find this
	 * screen's index, restore saved state, read the auto-play extra, and choose how to obtain the
	 * playlist. Loading depends on playlistExpandable, which must be restored first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio536214_activity_title);

		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id given in its own layout instead of taking
			// the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is required; later code such as playTrack and the receivers reads its
		// adapter without a null check.
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Linear search for the entry whose package-qualified name equals this class; for example,
		// entry "Audio536214" matches when the package plus "." plus that entry equals the class
		// name. No match leaves -1.
		if (this.activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

			String className = getClass().getName();
			String packageName = getPackageName() + ".";
			int length = classNames.length;
			int x = 0;
			while (true) {
				if (x < length) {
					String nameActivity = classNames[x];
					if (className.equals(packageName + nameActivity)) {
						break;
					}
					x++;
				} else {
					x = -1;
					break;
				}
			}
			this.activityIndex = x;
		}

		boolean activityRecreated = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay the same as in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved info item means a track-info lookup was running when the activity was
			// destroyed.
			if (this.trackInfoItem != null) {
				activityRecreated = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; a fresh start
		// reads the expandable flag, and progress is shown only for an expand.
		if (Audio536214_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this));
			}
			if (Audio536214_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				boolean forceReload = (this.showingTrackInfo) || (activityRecreated);
				// A restored track-info lookup or an open info dialog forces a fresh load (max age
				// 0). Otherwise a saved playlist up to a day old is reused.
				long maxAge = forceReload ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot be expanded is built here from the resource arrays, so
				// the adapter is filled at once without waiting for a broadcast.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio536214/" + "playlist_276201_271569_536214";
				builder.loadSource = Playlist.PlaylistBuilder.BuilderLoadSource.RESOURCES;
				Resources res = getResources();
				String[] fileUris = res.getStringArray(R.array.Audio536214_track_files);
				String[] titles = res.getStringArray(R.array.Audio536214_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio536214_track_descriptions);
				String[] trackTypes = res.getStringArray(R.array.Audio536214_track_types);
				// The four arrays are read as parallel lists, entry i of each describing track i.
				builder.setTracks(fileUris, titles, descriptions, trackTypes);
				builder.sourceType = Playlist.SourceType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				this.playlist = builder.build();
				refreshAdapter();
			}
		}
		// Volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Colors come from the theme here; onToolbarSwatchReady can replace them later.
		applyColorTheme(-1);
	}

	/**
	 * Play starts the playlist's current track, pause and stop go straight to the service,
	 * previous and next either drive the service or only move the local selection, and the two
	 * indicators cycle shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		Intent intent;
		// Unlike playTrack, this path neither binds the service nor turns off auto-advance.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.retryCount = 0;

				intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Track 0 is sent when there is no playlist.
				int trackIndex = 0;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				}
				intent.putExtra("quavonix.islamic.radio.ws.extra.TRACK_INDEX", trackIndex);
				// The player type extra is the constant 0.
				intent.putExtra("quavonix.islamic.radio.ws.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventCategory = getAudioEventName();
				String eventAction = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist or unbound, only the highlighted row moves
			// and nothing plays.
			if (isPlayingPlaylist()) {
				intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				startService(intent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.TrackAdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, each
			// time with a matching toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				default:
					break;
			}
		}
	}

	/**
	 * Negative positions, such as a row no longer bound to the adapter, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			String eventCategory = getAudioEventName();
			String eventAction = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id carries the list position and its group id carries the action, which
	 * onContextItemSelected reads back. Playback entries depend on whether the row is the
	 * service's current item and whether the service is playing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					// The track-info entry appears for every valid row that has an item.
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
					// Groups 11 to 19 each show only where their handler acts.
					AudioCacheService cacheService = this.audioCacheService;
					boolean cached = cacheService != null && cacheService.isCached(item.uri);
					if (item.isCacheable() && !item.type.isLive() && !cached) {
						contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
					}
					if (cacheService != null && cacheService.cacheMap != null) {
						CacheItem.CacheState cacheState = cacheService.cacheMap.getState(item.uri);
						if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
							contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						}
					}
					// isCurrent is false whenever the service is unbound, so the service is not
					// touched in the checks that follow unless it exists.
					boolean isCurrent = isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
					if (!isCurrent || !this.audioService.isPlaying()) {
						contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent && this.audioService.isPlaying()) {
						contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && !this.audioService.isStopped()) {
						contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					// Play-from-start is offered for non-live items when the row is current, since
					// the service can seek, or when the cache service can reset the stored
					// position.
					if (this.audioService != null && !item.type.isLive() && (isCurrent || cacheService != null)) {
						contextMenu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
					}
					if (cached) {
						contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The sound and share entries are added even when the item is null and the header
				// shows the generic title.
				if (this.ringtoneMenuEnabled) {
					if (hasTelephony()) {
						contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (this.notificationMenuEnabled) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmMenuEnabled) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareMenuEnabled)
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the list position; -1 means the entry did not come from the track menu and is
	 * passed to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		switch (item.getGroupId()) {
			// The write-settings grant is checked before the storage permission, so both grants
			// are needed before a sound is set.
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_RINGTONE, position);
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings())
						setSoundWithPermission(REQUEST_ALARM_SOUND, position);
					else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
					}
				}
				break;
			// Stores the item and opens progress dialog 3; onPrepareDialog then starts the
			// matching info loader.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						this.trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Shares the same text that getNowPlayingText builds for the row; the app-name text is
			// the fallback when that is empty.
			case 4:
				if (this.shareMenuEnabled) {
					if (this.playlist != null) {
						String shareText = null;
						AudioItem currentTrack = this.playlist.getItem(position);
						if (currentTrack != null) {
							shareText = getNowPlayingText(currentTrack);
							if (shareText.length() == 0) {
								String appName = AppNames.getName(this, this.activityIndex);
								shareText = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Builds a PendingIntent that plays this position of this playlist in the audio
			// service, with a second PendingIntent inside it that reloads the playlist file, and
			// hands it to the cache download as the action to run when the download finishes.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive())) {
						// Both PendingIntents get distinct request codes, because the system
						// treats PendingIntents that differ only in their extras as the same one.
						int id = UniqueIdGenerator.next();
						String itemTitle = audioItem.title;
						// The intent targets AudioService directly with its play action and
						// PLAYER_TYPE 0.
						Intent msgIntent = new Intent("quavonix.islamic.radio.ws.audio.action.PLAY", null, this, AudioService.class);
						msgIntent.putExtra("quavonix.islamic.radio.ws.extra.TRACK_INDEX", position);
						msgIntent.putExtra("quavonix.islamic.radio.ws.extra.PLAYER_TYPE", 0);

						if (this.playlist != null) {
							msgIntent.putExtra("quavonix.islamic.radio.ws.extra.PLAYLIST_ID", this.playlist.playlistId);
						}
						msgIntent.putExtra("quavonix.islamic.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Audio536214_PlaylistManager.getActionPrefix());

						if (itemTitle != null) {
							if (!itemTitle.isEmpty()) {
								msgIntent.putExtra("quavonix.islamic.radio.ws.extra.TITLE", itemTitle);
							}
						}

						// create load intent for playlist
						Intent loadIntent = Audio536214_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The reload intent lets the service restore this playlist from
						// PLAYLIST_FILENAME when it starts the download.
						msgIntent.putExtra("quavonix.islamic.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIdGenerator.next(), loadIntent, 0));
						// create plain PendingIntent
						PendingIntent playIntent = PendingIntent.getService(this, id, msgIntent, 0);
						// Without a PendingIntent no download is started.
						if (playIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent with the autoplay extras.
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("quavonix.islamic.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY", true);
							downloadIntent.putExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						logEvent = true;
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLive())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent msgIntent = new Intent("quavonix.islamic.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", audioItem.uri);
							msgIntent.putExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY", false);
							startService(msgIntent);
						}
					}
				}
				break;
			// The cancel is sent only when the record is queued or downloading at the moment of
			// the choice; it goes to FileDownloader with a timestamp and the current cache file
			// name.
			case 13:
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						AudioCacheService cacheService = this.audioCacheService;
						String uri = audioItem.uri;
						if ((cacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
							CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
							if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
								Intent msgIntent = new Intent("quavonix.islamic.radio.ws.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								msgIntent.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", uri);
								msgIntent.putExtra("quavonix.islamic.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
								msgIntent.putExtra("quavonix.islamic.radio.ws.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
								cacheService.startService(msgIntent);
							}
						}
					}
				}
				break;
			// Both groups play the chosen row through playTrack.
			case 15:
			case 14:
				playTrack(position);
				logEvent = true;
				break;
			// Pause and stop act only if the row is still the service's current item, since the
			// menu may have been built before playback moved on.
			case 16:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isCurrentPosition = samePlaylist && this.playlist.isCurrentIndex(position);
					if (isCurrentPosition)
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoAdvance(false);
						intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					boolean isCurrentPosition = samePlaylist && this.playlist.isCurrentIndex(position);
					if (isCurrentPosition)
					{
						this.audioService.retryCount = 0;
						this.audioService.setAutoAdvance(false);
						intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current row the service seeks to 0 and the stored progress is reset; for any
			// other row only the stored progress is reset, which needs the cache service. The list
			// is redrawn only when something changed.
			case 18:
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean positionReset = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoAdvance(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
						}
						positionReset = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getItemUri(position), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// The download is deleted directly through a bound cache service, or through a DELETE
			// intent when it is not bound.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent msgIntent = new Intent("quavonix.islamic.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", audioItem.uri);
							startService(msgIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (logEvent) {
			String eventCategory = getAudioEventName();
			String eventAction = getActivityTitleForAnalytics();
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony() {
		// A device that returns no telephony manager is treated as having telephony.
		TelephonyManager teleMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr == null) {
			return true;
		}
		// A Wi-Fi-only device reports PHONE_TYPE_NONE, which hides the ringtone menu entry and
		// blocks setting a ringtone.
		int phoneType = teleMgr.getPhoneType();
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * The share action is either pinned to the toolbar with an icon or removed, and the refresh
	 * action is kept only for expandable playlists; a progress request stored before the menu
	 * existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is set here, so a later showRefreshProgress acts on the item at once.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Managed dialogs: 2 shows track information and 3 shows indeterminate progress while it
	 * loads. Closing dialog 2 by button or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							Audio536214.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialogInterface) {
							Audio536214.this.showingTrackInfo = false;
						}
					})
					.create();
			// Cancelling the progress dialog cancels the running loader and removes the dialog, so
			// the next showDialog(3) builds a new one; with no loader it does nothing.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (Audio536214.this.trackInfoTask != null) {
							Audio536214.this.trackInfoTask.cancel(true);
							Audio536214.this.trackInfoTask = null;
							Audio536214.this.trackInfoItem = null;
							Audio536214.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	/**
	 * The service reference is dropped here, while unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle entries change the mode but report unhandled so the parent class also receives them;
	 * repeat entries need a playlist. Share builds text from the service's current track or the
	 * playlist's current item, refresh saves state and re-expands, and other ids go to the parent
	 * class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Without a playlist these entries report unhandled and go to the parent class.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				if (isPlayingPlaylist() && (this.audioService.hasTrack())) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			// The service's now-playing text is used unless it is empty or the no_track
			// placeholder, and a shareable address is added after a space.
			case R.id.share:
				String text = "";
				if ((this.audioService != null) && (this.audioService.hasTrack())) {
					String title = this.audioService.getNowPlayingText();
					if (title != null) {
						if (title.length() > 0)
						{
							if (!title.equals(getString(R.string.no_track))) {
								text = getString(R.string.listening_to, title);
							}
						}
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.hasShareableUrl())) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					// With no track in the service, the playlist's current item is described
					// instead.
					AudioItem audioItem = this.playlist.getCurrentItem();
					text = getNowPlayingText(audioItem);
				}
				// The app name found through activityIndex is the last fallback for the share
				// text.
				if (text.length() == 0) {
					String appName = AppNames.getName(this, this.activityIndex);
					text = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			// The scroll position is saved first so the list can return to it once the expanded
			// playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				String eventCategory = getAudioEventName();
				String eventAction = getActivityTitleForAnalytics();
				break;
			default:
				handled = false;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2 each of five sections is shown with its text or hidden completely when empty.
	 * For dialog 3 the matching info loader is started: stream metadata for live items, file tags
	 * for asset or remote items, or a posted removal when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or missing title shows the track_has_no_title string.
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				// The heading, divider and text of each section change visibility together, so an
				// empty field leaves no blank heading.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the restored offset
						// can be applied.
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position saved with the instance state
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, Audio536214.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// The item is read before any loader starts, since the callbacks clear trackInfoItem.
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// A live stream has no file tags, so only stream metadata is looked up.
				if (item.type.isLive()) {
					// When the address equals lastBadHtml no request is made and the dialog opens
					// with empty metadata.
					if (isHtmlChanged(item.uri)) {
						this.trackInfoItem = item;
						StreamMetadataLoader metadataLoader = new StreamMetadataLoader(new StreamMetadataLoader.Callback() {
							public void onMetadataLoaded(StreamMetadata metadata) {
								Audio536214.this.showTrackInfo(item, metadata);
							}
						});
						this.trackInfoTask = metadataLoader;
						metadataLoader.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				// Kept so onSaveInstanceState can record that a lookup is running.
				this.trackInfoItem = item;
				TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						Audio536214.this.trackInfoTask = null;
						Audio536214.this.trackInfoItem = null;
						Audio536214.this.removeDialog(3);
						// A tag title wins when non-empty; otherwise the playlist title is used.
						Audio536214.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						Audio536214.this.trackInfoAlbum = album;
						Audio536214.this.trackInfoArtist = artist;
						Audio536214.this.trackInfoYear = year;
						Audio536214.this.trackInfoShoutcast = "";
						Audio536214.this.trackInfoDescription = item.description;
						Audio536214.this.trackInfoScrollY = 0;
						Audio536214.this.showingTrackInfo = true;
						Audio536214.this.showDialog(2);
					}
				};
				// Asset items are read from the app's assets; any other item is fetched from its
				// address.
				if (item.isAsset()) {
					AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(callback);
					this.trackInfoTask = assetLoader;
					try {
						String uri = item.uri;
						String folder = this.playlist.folder;
						// The playlist folder is prefixed when non-empty; for example folder
						// "sounds" and uri "a.mp3" give "sounds/a.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetLoader.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								public void run() {
									Audio536214.this.removeDialog(3);
								}
							});
						}
						return;
					}
				}
				UrlTrackInfoLoader urlLoader = new UrlTrackInfoLoader(callback);
				this.trackInfoTask = urlLoader;
				urlLoader.execute(item.uri);
				return;
			}
			// With no item to look up, the progress dialog is removed instead of waiting.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					public void run() {
						Audio536214.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
	 * modes are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Marks that the activity is being handed over for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Writes the keys that onCreate reads back; the scroll offset is captured only while the info
	 * dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Present only while a lookup is running; onCreate reads its presence as a recreation
		// during a lookup.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Stores the first fully visible row, which refreshAdapter scrolls back to, along with the
	 * playlist's playback state and current index when there is a playlist.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, 0 is stored instead so the restore scrolls to the top.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// These keys live in the activity's own preferences, separate from the shuffle and
			// repeat modes.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return, an expanded playlist is rebuilt, and a saved one is reloaded if older than
		// a day.
		if (this.playlistExpandable)
		{
			AdManager.refreshAds();

			// Other states, such as loading or errors, start nothing here.
			PlaylistStatus status = Audio536214_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Refreshes the player type, binds the playback and cache services, registers the three local
	 * receivers, and redraws the controls. Each step is guarded, so a repeated onStart without
	 * onStop does not register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still connecting.
		if ((!this.serviceBound) && (!this.bindRequested)) {
			this.bindRequested = true;

			// The START action only binds; BIND_AUTO_CREATE creates the service if it is not
			// running.
			Intent intent = new Intent("quavonix.islamic.radio.ws.audio.action.START", null, this, AudioService.class);
			intent.putExtra("quavonix.islamic.radio.ws.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			bindService(new Intent("quavonix.islamic.radio.ws.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registered with the local broadcast manager, so only broadcasts sent inside this app
		// arrive.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.broadcast.STATE_CHANGED");
			filter.addAction("quavonix.islamic.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("quavonix.islamic.radio.ws.broadcast.POSITION_CHANGED");
			filter.addAction("quavonix.islamic.radio.ws.broadcast.TRACK_CHANGED");
			filter.addAction("quavonix.islamic.radio.ws.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}

		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.SetRingtoneService.RINGTONE_SET");
			filter.addAction("quavonix.islamic.radio.ws.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}

		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before either service connects, so the controls first appear in their reset state.
		updatePlaybackUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
	 * unbinds both services, unregisters the receivers, and drops view references.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving while the manager writes or expands could overwrite its result, so this save is
		// skipped then.
		if ((this.playlistExpandable) && (!Audio536214_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheServiceBound) {
			unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cleared so the next updatePlaybackUi looks the views up again and writes a fresh title.
		this.trackTitleView = null;
		this.seekBar = null;
		// Also discards any stored progress request, so a rebuilt menu will not show progress.
		hideRefreshProgress();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track
	 * selected in the new playlist when the playlists differ.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The two playlists count as equal when they are the same object or when every compared
		// field matches. If they differ and the service's playlist is not the same playlist as the
		// new one, nothing is handed over. Otherwise the service's current item is found again in
		// the new list and the new list is given to the service.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Marks the start of a playlist update before the playlists are compared.
				Playlist.beginUpdate();
				Playlist current = this.playlist;
				boolean samePlaylist = true;
				// The same object skips the field-by-field comparison.
				if (current != servicePlaylist) {
					// A missing local playlist counts as different.
					if (current != null) {
						if (!EqualityUtil.equal(servicePlaylist.sourceType, current.sourceType) || !EqualityUtil.equal(servicePlaylist.playlistId, current.playlistId)
								|| !EqualityUtil.equal(servicePlaylist.title, current.title) || !EqualityUtil.equal(servicePlaylist.folder, current.folder)
								|| !EqualityUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtil.equal(servicePlaylist.updatedAt, current.updatedAt)
								|| !EqualityUtil.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtil.equal(servicePlaylist.version, current.version)
								|| !EqualityUtil.equal(servicePlaylist.items, current.items) || !EqualityUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							samePlaylist = false;
						}
					} else {
						samePlaylist = false;
					}
				}
				if (!samePlaylist) {
					// The service keeps its own playlist when the new one belongs to another
					// playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when it points to the item actually
					// playing; otherwise the item is searched for in the new list, first by
					// equality and then by address ignoring case.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// For example, a track whose entry changed but whose address stayed
							// the same is still found by address, and its new position becomes
							// current.
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one outside the new list leaves the current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so list rows show the
				// actual state.
				newPlaylist.playbackState = this.audioService.getState();
			}
			// Reached also when the service has no playlist, in which case the new one is simply
			// handed over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * Turns the playback service's local broadcasts into control updates; every broadcast is
	 * ignored while the service is not on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// This guard keeps another playlist's playback from moving the seek bar or title here.
			if (!Audio536214.this.isPlayingPlaylist()) {
				return;
			}
			if ("quavonix.islamic.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("quavonix.islamic.radio.ws.extra.STATE");

				// The STATE extra must hold the exact name of a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing:
						Audio536214.this.updatePlaybackUi();
						Audio536214.this.updatePlayPauseButtons(true);
						Audio536214.this.stopBlinking();
						break;
					// While a track is being prepared, its title shows, the pause button appears
					// and the progress resets to zero.
					case Preparing:
						if (Audio536214.this.audioService != null) {
							Audio536214.this.setTrackTitle(Audio536214.this.audioService.getNowPlayingText());
						}
						Audio536214.this.updatePlayPauseButtons(true);
						Audio536214.this.stopBlinking();

						if (Audio536214.this.seekBar != null) {
							Audio536214.this.seekBar.setProgress(0);
						}
						Audio536214.this.setCurrentTimeText("0:00");
						break;
					// A pause shows the play button and makes the elapsed time blink.
					case Paused:
						Audio536214.this.updatePlayPauseButtons(false);
						Audio536214.this.startBlinking();
						break;
					// A stop resets the progress and buttons; the seek bar is looked up again in
					// case onStop cleared it.
					case Stopped:
						if (Audio536214.this.seekBar == null) {
							Audio536214.this.seekBar = Audio536214.this.findViewById(R.id.seekbar);
						}
						if (Audio536214.this.seekBar != null) {
							Audio536214.this.seekBar.setProgress(0);
						}
						Audio536214.this.setCurrentTimeText("0:00");
						Audio536214.this.updatePlayPauseButtons(false);
						Audio536214.this.stopBlinking();
						// The title is blanked only when it shows something other than no_track; a
						// null or no_track title is left as it is.
						if ((Audio536214.this.statusText == null) || (Audio536214.this.statusText.equals(Audio536214.this.getString(R.string.no_track)))) break;
						Audio536214.this.setTrackTitle("");
				}

				// Every state change redraws the list so row indicators follow playback.
				RecyclerView.Adapter adapter = Audio536214.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A missing position extra counts as 0.
			if ("quavonix.islamic.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio536214.this.seekBar != null) {
					int position = intent.getIntExtra("quavonix.islamic.radio.ws.extra.SEEK_POSITION", 0);
					Audio536214.this.seekBar.setProgress(position);
					Audio536214.this.setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			// Empty text becomes no_track. When the service is stopped and a real title is shown,
			// the new text is replaced by an empty string, which keeps the title blank after a
			// stop.
			if ("quavonix.islamic.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("quavonix.islamic.radio.ws.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = Audio536214.this.getString(R.string.no_track);
				} else if ((Audio536214.this.audioService != null) && (Audio536214.this.audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (Audio536214.this.statusText != null) && (!Audio536214.this.statusText.equals(Audio536214.this.getString(R.string.no_track)))) {
					text = "";
				}

				Audio536214.this.setTrackTitle(text);
				return;
			}
			// Track changes need no handling here; the state and title broadcasts that follow
			// update the screen.
			if ("quavonix.islamic.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			// A non-null error message replaces the track title.
			if ("quavonix.islamic.radio.ws.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("quavonix.islamic.radio.ws.extra.ERROR_MESSAGE");
				if (text != null)
					Audio536214.this.setTrackTitle(text);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart for the two results of SetRingtoneService; onReceive changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"quavonix.islamic.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"quavonix.islamic.radio.ws.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces this screen's
	 * playlist and is synced to the service, a missing one triggers an expand, and expand errors
	 * hide the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean serviceUsesPlaylist;
			String action = intent.getAction();
			if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))	{
				// Computed before the playlist is replaced, because the comparison must use the
				// playlist the service was sharing until now.
				serviceUsesPlaylist = (Audio536214.this.audioService != null)
						&& ((Audio536214.this.audioService.getPlaylist() == null)
						|| Audio536214.this.audioService.getPlaylist().isSamePlaylist(Audio536214.this.playlist));

				Playlist.RepeatMode repeatMode = Audio536214.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio536214.this.getShuffleMode();
				// The new playlist takes the stored repeat and shuffle modes, since the
				// preferences, not the stored playlist, define the user's choice.
				Playlist newPlaylist = Audio536214_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio536214.this.playlist = newPlaylist;
					Audio536214.this.playlist.repeatMode = repeatMode;
					Audio536214.this.playlist.shuffleMode = shuffleMode;
					Audio536214.this.syncServicePlaylist(Audio536214.this.playlist);
					Audio536214.this.refreshAdapter();
					Audio536214.this.updateShuffleIcon(Audio536214.this.getShuffleMode());
					Audio536214.this.updateRepeatIcon(Audio536214.this.getRepeatMode());
					// A loaded playlist is saved again at once, while an expanded one was already
					// saved by the manager.
					Audio536214.this.savePlaylist();
					if (serviceUsesPlaylist) {
						Audio536214.this.audioService.setPlaylist(Audio536214.this.playlist);
						Audio536214.this.audioService.retryCount = 0;
					}
					Audio536214.this.updatePlaybackUi();
					if (Audio536214.this.audioService != null) {
						if (Audio536214.this.isPlayingPlaylist()) {
							if (AudioService.PlaybackState.Paused == Audio536214.this.audioService.getState()) {
								Audio536214.this.startBlinking();
							}
						}
					}
				}
			} else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be loaded, so it is rebuilt from the resources.
				Audio536214.this.expandPlaylist();
			} else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceUsesPlaylist = (Audio536214.this.audioService != null)
						&& ((Audio536214.this.audioService.getPlaylist() == null)
						|| Audio536214.this.audioService.getPlaylist().isSamePlaylist(Audio536214.this.playlist));

				Playlist.RepeatMode repeatMode = Audio536214.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio536214.this.getShuffleMode();
				Playlist newPlaylist = Audio536214_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio536214.this.playlist = newPlaylist;
					Audio536214.this.playlist.repeatMode = repeatMode;
					Audio536214.this.playlist.shuffleMode = shuffleMode;
					Audio536214.this.syncServicePlaylist(Audio536214.this.playlist);
					Audio536214.this.refreshAdapter();
					Audio536214.this.updateShuffleIcon(Audio536214.this.getShuffleMode());
					Audio536214.this.updateRepeatIcon(Audio536214.this.getRepeatMode());

					if (serviceUsesPlaylist) {
						Audio536214.this.audioService.setPlaylist(Audio536214.this.playlist);
						Audio536214.this.audioService.retryCount = 0;
					}
				}
				// Progress is hidden even when no playlist arrived, so the refresh action cannot
				// stay expanded.
				Audio536214.this.hideRefreshProgress();
			}	else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("quavonix.islamic.radio.ws.Audio536214.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status extra is ignored; otherwise the text must be the name of a
				// PlaylistStatus constant.
				String statusStr = intent.getStringExtra("quavonix.islamic.radio.ws.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only a failed expand hides progress, since only expand requests show it.
						case ERROR_EXPANDING:
							Audio536214.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
