package quavonix.islamic.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Shared by every instance and keyed by cache file name. ConcurrentHashMap accepts no null
	 * keys or values, which is why putCacheMap filters names and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;  // cache maps by file name

	/**
	 * A null or empty name is ignored. A null map removes the entry instead of storing null.
	 */
	public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
	{
		if( fileName != null && fileName.length() > 0 )
		{
			if( cacheMaps == null )
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if( cacheMaps != null )
			{
				if( cacheMap != null )
					cacheMaps.put(fileName, cacheMap);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was stored, or when the name is not
	 * stored.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap cacheMap = null;

		if( fileName != null && fileName.length() > 0 )
		{
			if( cacheMaps != null )
				cacheMap = cacheMaps.get(fileName);
		}

		return cacheMap;
	}

	private StatusListener listener;

	// broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// local broadcast manager
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;

	// notification builder
	private NotificationCompat.Builder notificationBuilder;

	private Set<String> pendingDownloads;

	/**
	 * Name of the file the current cacheMap belongs to. Each download carries it as the parent
	 * file name, so receivers can tell whether a result belongs to the map in memory.
	 */
	String currentFile = "";
	AudioCacheMap cacheMap;

	/**
	 * A load to run after the save in flight finishes; empty means none.
	 */
	private String pendingFile = "";
	/**
	 * Name of the save in flight; empty or null means none. A second save of the same name is
	 * ignored until the saver reports back.
	 */
	private String savingFile;
	/**
	 * Name of the load in flight; a repeated load of the same name is ignored until the loader
	 * reports back.
	 */
	private String loadingFile;

	/**
	 * Counts downloads started through download(). It drops by one on each final result for a
	 * pending item, or at once when download() starts none, and is clamped at 0. When it reaches
	 * 0 after a result, the current map is saved if it changed; the foreground notification is
	 * removed either way.
	 */
	private int activeDownloads;
	/**
	 * Compared against lastActivity: activity at 1000 with the last save at 900 means unsaved
	 * changes. Equal times count as saved.
	 */
	private long lastSave;
	private long lastActivity;
	/**
	 * When the save in flight started; SAVED makes it lastSave, so a change made while the map
	 * was being saved still counts as unsaved.
	 */
	private long savingSince;

	/**
	 * Only the delete listener is set here; the status listener is attached in onCreate.
	 */
	public AudioCacheService()
	{
		super();

		// create an empty cache map
		this.cacheMap = new AudioCacheMap(this.mapListener);
	}

	private boolean hasChangedSinceSave()
	{
		return this.lastActivity > this.lastSave;
	}

	/**
	 * Built once and reused, so later setContentText and setProgress calls change the same
	 * builder. The channel id must match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if( this.notificationBuilder == null )
		{
			this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}

		return this.notificationBuilder;
	}

	/**
	 * ArraySet keeps one entry per URI, so adding twice is harmless. The set is dropped back to
	 * null whenever it empties.
	 */
	private void addPendingDownload(String key)
	{
		if( this.pendingDownloads == null )
			this.pendingDownloads = new ArraySet<String>();

		this.pendingDownloads.add(key);
	}

	/*
	 * broadcasts
	 */

	final void broadcastError()
	{
		// Used for failures tied to no particular file, so FILE is empty.
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILE", "");
		
		this.broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILE", fromUri);
		
		this.broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);
		
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", fromUri);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.TO_PATH", toPath);
		
		this.broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", fromUri);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.TO_PATH", toPath);
		
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * STATUS carries the enum name, so receivers must turn it back with valueOf.
	 */
	private void broadcastStatusChange(String fileName, CacheItem.CacheState status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.STATUS", status.name());
		broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILE", fileName);

		this.broadcastManager.sendBroadcast(broadcast);
	}

	/*
	 * listener for AudioCacheMap
	 */

	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		// Delete results from the map become either a DELETED broadcast or an ERROR carrying a
		// message that names the path.
		@Override
		public final void onDeleteResult(String fromUri, String toPath, boolean success)
		{
			if( success ) // the file was deleted
				broadcastDeleted(fromUri, toPath);
			else // the file could not be deleted
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * lastActivity is set before broadcasting, so any status change marks the map as needing a
	 * save.
	 */
	private StatusListener itemListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState status)
		{
			// time of last change
			lastActivity = System.currentTimeMillis();

			// broadcast change
			broadcastStatusChange(fileName, status);

			// forward change to current listener
			if( listener != null )
				listener.onStatusChanged(fileName, status);
		}
	};

	/*
	 * support methods for control interface
	 */

	public final boolean download(String fileName, boolean overwrite, boolean play, PendingIntent playIntent)
	{
		// already pending
		if( this.isPending(fileName) )
			return true;

		// download notification
		Notification progressNotification = this.getNotificationBuilder()
				.setContentText("")
				.build();

		// count the newly enqueued download
		this.activeDownloads++;

		// run in the foreground while downloading
		this.startForeground(R.id.audio_download_notification, progressNotification);

		// map available and url given
		if( this.cacheMap != null && fileName != null && fileName.length() > 0 )
		{
			// do not overwrite files?
			if( ! overwrite )
			{
				// file already in cache
				if( this.cacheMap.isCached(fileName) )
				{
					// local path in cache
					String pathName = this.cacheMap.getItemPath(fileName);

					// file exists
					if( new File(pathName).exists() )
					{
						// update status
						this.cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
						
						// broadcast status
						Intent broadcast = new Intent();
						// The item is cached and its file exists, so no download starts. Listeners
						// learn the existing path instead.
						broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", fileName);
						broadcast.putExtra("quavonix.islamic.radio.ws.extra.TO_PATH", pathName);

						this.broadcastManager.sendBroadcast(broadcast);

						// nothing to download after all
						this.endUnstartedDownload();

						// good enough!
						return true;
					}
				}
			}

			// download policy permits downloading
			if( NetworkPolicy.isDownloadAllowed() )
			{
				// update status
				this.cacheMap.setStatus(fileName, CacheItem.CacheState.QUEUED);

				// make sure the containing folder exists
				new File(this.cacheMap.getDirectory()).mkdirs();

				// insert a path into the hash if not already inserted
				String pathName = this.cacheMap.createPath(fileName);

				// store the path
				this.cacheMap.setPath(fileName, pathName);
				
				// create an intent
				Intent intent = new Intent(this, FileDownloader.class);

				// from fileName
				intent.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", fileName);

				// to pathName
				intent.putExtra("quavonix.islamic.radio.ws.extra.TO_PATH", this.cacheMap.getItemPath(fileName));

				// accepted mime type
				intent.putExtra("quavonix.islamic.radio.ws.extra.ACCEPT_HEADER", "audio/*");

				// set autoplay
				intent.putExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY", play);
								
				// parent file name, for easy broadcast matching
				intent.putExtra("quavonix.islamic.radio.ws.extra.AUDIO_CACHE_FILENAME", this.currentFile);
				
				// pass a timestamp with the download request
				intent.putExtra("quavonix.islamic.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());

				// broadcast playIntent for autoplay?
				if( playIntent != null )
					intent.putExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY_INTENT", playIntent);

				// overwrite force set to false
				intent.putExtra("quavonix.islamic.radio.ws.extra.OVERWRITE", false);

				// filter out obviously unacceptable mime types
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// An HTML reply is rejected even though the accept header asks for audio.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("quavonix.islamic.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				
				// start the file download
				this.startService(intent);
				
				// keep track of pending downloads
				this.addPendingDownload(fileName);

				// good 
				return true;
			}
		}

		// nothing was started
		this.endUnstartedDownload();

		// fail
		return false;
	}

	/**
	 * Takes back the count and the notification of a download() that started no download.
	 */
	private void endUnstartedDownload()
	{
		this.activeDownloads--;

		if( this.activeDownloads <= 0 )
		{
			this.activeDownloads = 0;
			this.stopForeground(true);
		}
	}

	/**
	 * Ignored while the same file is still being saved.
	 */
	final void saveFile(String fileName)
	{
		this.startSaver(fileName, this.cacheMap);
	}

	/**
	 * Skipped while the same file is already loading. A matching pendingFile is cleared since the
	 * load runs now.
	 */
	final void loadFile(String fileName)
	{
		if( fileName != null && fileName.length() > 0 && ! fileName.equals(this.loadingFile) )
		{
			// service to handle the disk load
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);

			// note loading
			this.loadingFile = fileName;

			// start loading
			this.startService(intent);

			// check if this file was scheduled to fetch
			if( fileName.equals(this.pendingFile) )
				this.pendingFile = "";
		}
	}

	/**
	 * If no map is stored for this name, an empty one is created, registered and filled later by a
	 * disk load. Its LOADED result calls back here with merge true. If a map exists, listeners are
	 * moved onto it, and with merge true it takes items added to the previous map before the load
	 * finished. currentFile is set last in both cases.
	 */
	final void setCurrentFile(String fileName, boolean merge)
	{
		AudioCacheMap cacheMap = getCacheMap(fileName);

		if( cacheMap == null )
		{
			// create an empty map
			cacheMap = new AudioCacheMap(this.mapListener);

			// use status listener
			cacheMap.statusListener = this.itemListener;

			// store the map
			putCacheMap(fileName, cacheMap);

			// current map
			this.cacheMap = cacheMap;

			// load the map from disk
			this.loadFile(fileName);
		}
		else
		{
			// use listeners
			cacheMap.deleteListener = this.mapListener;
			cacheMap.statusListener = this.itemListener;

			// items from current map appear before the file
			// has been loaded. allow them to merge
			if( merge && this.cacheMap != null && cacheMap != this.cacheMap )
				cacheMap.mergeFrom(this.cacheMap);

			this.cacheMap = cacheMap;
		}

		// its set
		this.currentFile = fileName;
	}

	/**
	 * The check compares timestamps, and lastSave only moves when SAVED arrives. So a save that is
	 * still running still counts as changed, and the savingFile check in startSaver keeps it from
	 * starting twice.
	 */
	private void saveCurrentIfChanged()
	{
		if( this.hasChangedSinceSave() )
		{
			// initiate a save for the full map
			this.startSaver(this.currentFile, this.cacheMap);
		}
	}

	/**
	 * A null set means nothing is pending.
	 */
	final boolean isPending(String fileName)
	{
		return this.pendingDownloads != null &&
				fileName != null &&
				this.pendingDownloads.contains(fileName);
	}

	/*
	 * control interface
	 */

	@Override
	public final boolean isTracked(String fileName)
	{
		// Without a map, as after onDestroy, the control methods fall back to false, an empty path
		// or CacheItem.empty().
		boolean tracked = false;

		if( this.cacheMap != null )
			tracked = this.cacheMap.isTracked(fileName);

		return tracked;
	}

	@Override
	public final boolean isCached(String fileName)
	{
		boolean cached = false;

		if( this.cacheMap != null )
			cached = this.cacheMap.isCached(fileName);

		return cached;
	}

	@Override
	public final String getItemPath(String fileName)
	{
		String filePath = "";

		if( this.cacheMap != null )
			filePath = this.cacheMap.getItemPath(fileName);

		return filePath;
	}

	@Override
	public final CacheItem getItem(String fileName)
	{
		CacheItem item;

		if( this.cacheMap != null )
			item = this.cacheMap.getItem(fileName);
		else
			item = CacheItem.empty();

		return item;
	}

	@Override
	public final boolean enqueueDownload(String fileName)
	{
		return this.download(fileName, false, false, null);
	}

	/**
	 * Works only when a map exists, the name is non-empty, the download policy allows it and the
	 * item is cached. True means the delete was queued, the file was already missing (status reset
	 * at once), or no path was stored.
	 */
	@Override
	public final boolean deleteItem(final String fileName)
	{
		boolean deleted = false;

		if( this.cacheMap != null )
		{
			if( fileName != null && fileName.length() > 0 && NetworkPolicy.isDownloadAllowed() && this.cacheMap.isCached(fileName) )
			{
				final String pathName = this.cacheMap.getItemPath(fileName);

				if( pathName != null && pathName.length() > 0 )
				{
					if( new File(pathName).exists() )
					{
						// The delete runs later. Flag and status are reset only when it succeeds,
						// in the map that holds the item now.
						final AudioCacheMap itemMap = this.cacheMap;
						FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
						{
							@Override
							public final void onResult(boolean success)
							{
								// the file was deleted
								if( success )
								{
									// reset pending flag
									itemMap.setFlag(fileName, false);

									// reset status
									itemMap.setStatus(fileName, CacheItem.CacheState.READY);

									// broadcast deletion
									broadcastDeleted(fileName, pathName);
								}
								else // deletion failed
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, pathName));
							}
						});

						// queue deletion
						fileDeleter.execute(pathName);

						// True here means queued, not finished.
						return true;
					}
					else
					{
						// reset pending flag
						this.cacheMap.setFlag(fileName, false);

						// reset status
						this.cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
					}
				}

				// consistency
				deleted = true;
			}
		}

		return deleted;
	}

	@Override
	public final void setItemFlag(String fileName, boolean value)
	{
		if( this.cacheMap != null )
			this.cacheMap.setFlag(fileName, value);
	}

	@Override
	public final void setItemProgress(String fileName, int progress)
	{
		if( this.cacheMap != null )
			this.cacheMap.setProgress(fileName, progress);
	}

	@Override
	public final void setItemStatus(String fileName, CacheItem.CacheState status)
	{
		if( this.cacheMap != null )
			this.cacheMap.setStatus(fileName, status);
	}

	/*
	 * AudioCacheService receives and processes downloads
	 */

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Each downloader broadcast is handled when its parent file name equals currentFile, or
		 * when the current map already tracks the URI; a cancel or an error also while the URI is
		 * still pending here. isCurrentMap is worked out once per broadcast and shared by every
		 * action branch below.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// check parent file name
			String parentFileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.AUDIO_CACHE_FILENAME");

			// parent matches current map
			boolean isCurrentMap = parentFileName != null && parentFileName.equals(currentFile);

			// downloading, receive download progress, broadcast status
 			if( "quavonix.islamic.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action) )
			{
				// get key and track
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

				// has valid key
				if( fileName != null && fileName.length() > 0 )
				{
					// map matches, or map has key
					if( isCurrentMap || cacheMap.isTracked(fileName) )
					{
						// status update
						String pathName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.TO_PATH");

						// set this status only
						cacheMap.setStatus(fileName, CacheItem.CacheState.DOWNLOADING);

						// add this download to the set of pending downloads
						addPendingDownload(fileName);

						// broadcast downloading
						Intent broadcast = new Intent();
						// Relayed under the AudioCache action so clients need only listen to this
						// service.
						broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("quavonix.islamic.radio.ws.extra.FROM_URI", fileName);
						broadcast.putExtra("quavonix.islamic.radio.ws.extra.TO_PATH", pathName);
						
						// broadcast status
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}

 			// downloaded, mark this items ready
 			if( "quavonix.islamic.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action) )
			{
				// get key and track
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

				// has valid key
				if( fileName != null && fileName.length() > 0 )
				{
					// map matches, or map has key
					if( isCurrentMap || cacheMap.isTracked(fileName) )
					{
						// status update
						String pathName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.TO_PATH");

						// ready
						cacheMap.setFlag(fileName, true);
						cacheMap.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
						
						// autoplay?
						boolean isAutoplay = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY", false);
						
						// autoplay and valid playIntent?
						if( isAutoplay )
						{
							// The PendingIntent came through the download extras. A cancelled one
							// is ignored.
							PendingIntent playIntent = intent.getParcelableExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY_INTENT");
						
							// broadcast playIntent for autoplay?
							if( playIntent != null )
							{
								// send broadcast to start service
								try
								{
									// trigger intent
									playIntent.send();
								}
								catch(PendingIntent.CanceledException ce)
								{
									// a cancelled playIntent is ignored
								}
							}
						}

						// check whether this is a pending download
						boolean isPending = isCurrentMap || isPending(fileName);

						// file removed from pending downloads
						if( pendingDownloads != null )
						{
							// Pending state is worked out before removal, because removing first
							// would make isPending always false.
							pendingDownloads.remove(fileName);

							// check
							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						// broadcast download event
						broadcastDownloaded(fileName, pathName);
							
						// if pending
						if( isPending )
						{
							// A result for an item that is neither pending nor in the current map
							// leaves the counter alone.
							activeDownloads--;

							// no active downloads left
							if( activeDownloads <= 0 )
							{
								// reset
								activeDownloads = 0;

								// try to save current state
								saveCurrentIfChanged();
							
								// remove notification
								stopForeground(true);
							}
						}
					}

					// map does not match
					if( ! isCurrentMap )
					{
						// status update
						String pathName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.TO_PATH");

						// A result whose parent map is not current is written into that map by the
						// AudioCacheUpdater service. It needs a non-empty parent name, key and
						// path. When the current map also tracks the URI, both this block and the
						// one above run for the same broadcast.
						if( parentFileName != null && parentFileName.length() > 0 && fileName != null && fileName.length() > 0 && pathName != null && pathName.length() > 0 )
						{
							// start the updater service
							Intent updater = new Intent("quavonix.islamic.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// forward all significant extras
							if( intent != null )
								updater.putExtras(intent.getExtras());

							// the key is the from URI, this is the lookup in this cacheMap
							// parentKey is the file name of the cacheMap to process
							updater.putExtra("quavonix.islamic.radio.ws.extra.AUDIO_CACHE_FILENAME", parentFileName);
							// KEY and PATH repeat FROM_URI and TO_PATH; the updater receiver below
							// reads its results by KEY and PATH.
							updater.putExtra("quavonix.islamic.radio.ws.extra.KEY", fileName);
							updater.putExtra("quavonix.islamic.radio.ws.extra.PATH", pathName);

							// start updater service
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}

			// broadcast progress
			if( "quavonix.islamic.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action) )
			{
				// get file name
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

				// has valid key
				if( fileName != null && fileName.length() > 0 )
				{
					// map matches, or map has key
					if( isCurrentMap || cacheMap.isTracked(fileName) )
					{
						// progress
						long progressBytes = intent.getLongExtra("quavonix.islamic.radio.ws.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("quavonix.islamic.radio.ws.extra.TOTAL_BYTES", 0);
						String pathName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.TO_PATH");

						String fileTitle = "";

						if( pathName != null )
						{
							// find last slash or last backslash
							int slashPos = pathName.lastIndexOf('/');
							// Backslash is tried only when no '/' is found. "/x/y/a.mp3" gives
							// "a.mp3".
							if( slashPos < 0 )
								slashPos = pathName.lastIndexOf('\\');

							// path has slash
							if( slashPos >= 0 )
								fileTitle = pathName.substring(slashPos + 1); // substring after slash
							else // path has no slash? then it is a file name
								fileTitle = pathName;
						}

						Notification progressNotification = getNotificationBuilder()
								.setContentText(fileTitle)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();

						// The same id as startForeground, so this replaces the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, progressNotification);
					}
				}
			}

			// broadcast cancelled status
 			if( "quavonix.islamic.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				// get key
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

				// has valid key
				if( fileName != null && fileName.length() > 0 )
				{
					// map matches, map has key, or the download is pending here
					if( isCurrentMap || cacheMap.isTracked(fileName) || isPending(fileName) )
					{
						// status of this entry
						cacheMap.setStatus(fileName, CacheItem.CacheState.CANCELLED);

						// if pending and result has arrived, finish download
						if( isCurrentMap || isPending(fileName) )
						{
							// file removed from pending downloads
							if( pendingDownloads != null )
							{
								pendingDownloads.remove(fileName);

								// check
								if( pendingDownloads.isEmpty() )
									pendingDownloads = null;
							}

							// one download less
							activeDownloads--;

							// no active downloads left
							if( activeDownloads <= 0 )
							{
								// reset
								activeDownloads = 0;

								// try to save current state
								saveCurrentIfChanged();
							
								// remove notification
								stopForeground(true);
							}
						}
					}
				}
			}
			
			// broadcast error status
 			if( "quavonix.islamic.radio.ws.FileDownloader.broadcast.ERROR".equals(action) )
			{
				// get from URI
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

				// has valid key
				if( fileName != null && fileName.length() > 0 )
				{
					// map matches, map has key, or the download is pending here
					if( isCurrentMap || cacheMap.isTracked(fileName) || isPending(fileName) )
					{
						// status of this entry
						cacheMap.setStatus(fileName, CacheItem.CacheState.ERROR);

						// reported error
						String errorMessage = intent.getStringExtra("quavonix.islamic.radio.ws.extra.ERROR_MESSAGE");

						// broadcast error message
						if( errorMessage != null && errorMessage.length() > 0 )
						{
							// broadcast status
							Intent broadcast = new Intent();
							broadcast.setAction("quavonix.islamic.radio.ws.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("quavonix.islamic.radio.ws.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("quavonix.islamic.radio.ws.extra.FILE", fileName);

							// broadcast 
							broadcastManager.sendBroadcast(broadcast);
						}
						else // broadcast error as generic failure
							broadcastError();

						// if pending and result has arrived, finish download
						if( isCurrentMap || isPending(fileName) )
						{
							// file removed from pending downloads
							if( pendingDownloads != null )
							{
								pendingDownloads.remove(fileName);

								// check
								if( pendingDownloads.isEmpty() )
									pendingDownloads = null;
							}

							// one download less
							activeDownloads--;

							// no active downloads left
							if( activeDownloads <= 0 )
							{
								// reset
								activeDownloads = 0;

								// try to save current state
								saveCurrentIfChanged();
							
								// remove notification
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles results of updater runs for downloads whose parent map was not current. The counter
	 * only drops for keys still in pendingDownloads, so a key already finished by the downloader
	 * receiver is not counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// updater saved
			if( "quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action) )
			{
				// service updates items that match the cacheMap
				// for current items, the downloader receiver takes care of matters
				String key = intent.getStringExtra("quavonix.islamic.radio.ws.extra.KEY");

				// does not have a valid key
				if( key == null || key.length() == 0 )
					return;

				// local path in cache
				String subPath = intent.getStringExtra("quavonix.islamic.radio.ws.extra.PATH");

				// get autoplay 
				boolean autoplay = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY", false);

				// autoplay and valid playIntent
				if( autoplay )
				{
					PendingIntent playIntent = intent.getParcelableExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY_INTENT");

					// broadcast playIntent for autoplay?
					if( playIntent != null )
					{
						// send broadcast to start service
						try
						{
							// trigger intent
							playIntent.send();
						}
						catch(PendingIntent.CanceledException ce)
						{
							// a cancelled playIntent is ignored
						}
					}
				}

				// pending if new map paired with a download of interest
				boolean isPending = isPending(key);

				// if has pending download
				if( isPending )
				{
					if( pendingDownloads != null )
					{
						pendingDownloads.remove(key);

						// null the pending downloads ref
						if( pendingDownloads.isEmpty() )
							pendingDownloads = null;
					}

					// broadcast download event
					broadcastDownloaded(key, subPath);
							
					// one download less
					activeDownloads--;

					// no active downloads left
					if( activeDownloads <= 0 )
					{
						// reset
						activeDownloads = 0;

						// save current state
						saveCurrentIfChanged();
							
						// remove notification
						stopForeground(true);
					}
				}
				else // not pending, only broadcast
					broadcastDownloaded(key, subPath);
			}

			// updater cancelled
			if( "quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
			{
				// A key that is no longer pending is ignored entirely, with no broadcast.
				String key = intent.getStringExtra("quavonix.islamic.radio.ws.extra.KEY");

				// does not have a valid key, is not pending
				if( key == null || key.length() == 0 || ! isPending(key) )
					return;

				// file removed from pending downloads
				if( pendingDownloads != null )
				{
					pendingDownloads.remove(key);

					// null the pending download list?
					if( pendingDownloads.isEmpty() )
						pendingDownloads = null;
				}

				// cancel download
				activeDownloads--;

				// no active downloads left
				if( activeDownloads <= 0 )
				{
					// reset
					activeDownloads = 0;

					// save
					saveCurrentIfChanged();
							
					// remove notification
					stopForeground(true);
				}
			}

			// updater failed
			if( "quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action) )
			{
				String key = intent.getStringExtra("quavonix.islamic.radio.ws.extra.KEY");

				// does not have a valid key, is not pending
				if( key == null || key.length() == 0 || ! isPending(key) )
					return;

				// file removed from pending downloads
				if( pendingDownloads != null )
				{
					pendingDownloads.remove(key);

					// null the pending downloads list?
					if( pendingDownloads.isEmpty() )
						pendingDownloads = null;
				}

				// download failed
				activeDownloads--;

				// no active downloads left
				if( activeDownloads <= 0 )
				{
					// reset
					activeDownloads = 0;

					// save
					saveCurrentIfChanged();
							
					// remove notification
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * The saver intent carries only the file name, so the map is stored in the static registry
	 * under that name before the saver starts. While the same name is still in savingFile, the
	 * request is dropped. A null or empty name, or a null map, is also ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// check for prior save
		if( fileName != null && fileName.length() > 0 && cacheMap != null && ! fileName.equals(this.savingFile) )
		{
			// service to perform the disk commit
			Intent saver = new Intent(this, AudioCacheSaver.class);

			// map to key
			putCacheMap(fileName, cacheMap);

			// current cache 
			saver.putExtra("quavonix.islamic.radio.ws.extra.FILENAME", fileName);

			// new saving 
			this.savingFile = fileName;
			this.savingSince = System.currentTimeMillis();

			// for API level < 26, this is equivalent to startService(saver) 
			ContextCompat.startForegroundService(this, saver);
		}
	}

	/**
	 * Only results for the save in flight (savingFile) count; results for any other name are
	 * dropped. Every outcome clears savingFile and starts a load queued in pendingFile. Only SAVED
	 * moves lastSave, so after a cancelled or failed save the map still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "quavonix.islamic.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action) )
			{
				// saved cacheMap
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

				// saved current
				if( fileName != null && fileName.equals(savingFile) )
				{
					// note the time the save started
					lastSave = savingSince;

					// broadcast that the saving has finished
					broadcastSaved(fileName);

					// clear to allow duplicates
					savingFile = "";

					// if a load is set to follow
					if( pendingFile != null && pendingFile.length() > 0 )
					{
						// follow-up
						loadFile(pendingFile);

						// no longer pending
						pendingFile = "";
					}
				}
			}

			if( "quavonix.islamic.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
			{
				// cancelled saving cacheMap
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

				// cancelled current save
				if( fileName != null && fileName.equals(savingFile) )
				{
					// broadcast event
					broadcastCancelled(fileName);

					// clear to allow duplicates
					savingFile = "";

					// if a load is set to follow
					if( pendingFile != null && pendingFile.length() > 0 )
					{
						// follow-up
						loadFile(pendingFile);

						// no longer pending
						pendingFile = "";
					}
				}
			}

			if( "quavonix.islamic.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action) )
			{
				// failure to save cacheMap with the given key
				String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

				// failure to save current
				if( fileName != null && fileName.equals(savingFile) )
				{
					// broadcast error
					broadcastError();

					// clear to allow duplicates
					savingFile = "";

					// if a load is set to follow
					if( pendingFile != null && pendingFile.length() > 0 )
					{
						// follow-up
						loadFile(pendingFile);

						// no longer pending
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Preference keys are NOT_FOUND_PREFIX plus the cache file name, so file "x" maps to
	 * "notfound_x".
	 */
	private static final String PREFERENCES_KEY = "AudioCacheService";
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * fileName must not be null; an empty name returns false without reading preferences.
	 */
	static boolean wasNotFound(Context context, String fileName)
	{
		boolean notFound = false;

		if( fileName.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

			if( prefs != null )
				notFound = prefs.getBoolean(NOT_FOUND_PREFIX + fileName, false);
		}

		return notFound;
	}

	/**
	 * apply() writes in the background, but the new value is visible to readers at once. Marks are
	 * only ever set to true here.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if( fileName != null && fileName.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);

			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();

				if( editor != null )
				{
					editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);

					// apply updates
					editor.apply();
				}
			}
		}
	}

	/**
	 * Results from the loader service. The local currentFile shadows the field; the field is
	 * always written as AudioCacheService.this.currentFile here.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action) )
			{
				String currentFile = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

				if( currentFile != null && currentFile.length() > 0 )
				{
					// merge cache file into current cache, delete it afterward
					boolean mergeAndDelete = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.MERGE_AND_DELETE", false);

					// With MERGE_AND_DELETE, another cache file is folded into the current map and
					// then removed. Without it, only a load of the current file is applied. A
					// LOADED for any other name is dropped and leaves loadingFile set.
					if( mergeAndDelete )
					{
						// merged successfully
						boolean merged = false;

						// Merging the current file into itself would delete the current cache
						// file, so that case is skipped.
						if( ! currentFile.equals(AudioCacheService.this.currentFile) )
						{
							// fetch this cache
							AudioCacheMap newCache = getCacheMap(currentFile);

							// cache found
							if( newCache != null )
							{
								// listen to delete events
								newCache.deleteListener = mapListener;

								// listen to item events
								newCache.statusListener = itemListener;
							
								// merge items of the current map into the loaded cache
								if( newCache != cacheMap && cacheMap != null )
									newCache.mergeFrom(cacheMap);

								// done with it!
								cacheMap = newCache;

								// update the map
								putCacheMap(AudioCacheService.this.currentFile, cacheMap);

								// fetch absolute filepath of file to delete
								File cacheFile = getFileStreamPath(currentFile);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								String filePath = cacheFile.getAbsolutePath();

								// file exists to delete
								if( cacheFile.exists() )
								{
									// The result is ignored. The file is marked not found and
									// released below whether or not the delete succeeds.
									FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public final void onResult(boolean success)
										{
										}
									});

									// queue deletion
									fileDeleter.execute(filePath);
								}

								// remember that it is no longer there
								markNotFound(AudioCacheService.this, currentFile);

								// release record
								putCacheMap(currentFile, null);

								merged = true;
							}
						}

						if( merged )
						{
							// last activity
							lastActivity = System.currentTimeMillis();

							// broadcast load complete
							broadcastLoaded(currentFile);
						}
					}
					else if( currentFile.equals(AudioCacheService.this.currentFile) )
					{
						// set the current file with merge
						setCurrentFile(currentFile, true);

						// check if this file was scheduled to fetch
						if( currentFile.equals(pendingFile) )
							pendingFile = "";

						// last activity
						lastActivity = System.currentTimeMillis();

						// broadcast load complete
						broadcastLoaded(currentFile);

						// not scheduled for loading now
						loadingFile = "";
					}
				}
			}

			// cancelled loading
			if( "quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
			{
				String currentFile = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");
				
				if( currentFile != null && currentFile.equals(loadingFile) )
				{
					// broadcast cancelled currentFile load
					broadcastCancelled(currentFile);

					// not scheduled for loading
					loadingFile = "";
				}
			}

			// cache file could not be located
			if( "quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
			{
				String currentFile = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

				// A missing merge source is only recorded as not found. No error is broadcast and
				// loadingFile is left as is.
				boolean deleteAfterLoad = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.MERGE_AND_DELETE", false);

				if( deleteAfterLoad )
				{
					// remember that it is no longer there
					markNotFound(AudioCacheService.this, currentFile);
				}
				else if( currentFile != null && currentFile.equals(loadingFile) )
				{
					// broadcast generic error
					broadcastError();

					// not scheduled for loading
					loadingFile = "";
				}
			}

			// generic load error
			if( "quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action) )
			{
				String currentFile = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");
				
				boolean deleteAfterLoad = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.MERGE_AND_DELETE", false);

				if( ! deleteAfterLoad && currentFile != null && currentFile.equals(loadingFile) )
				{
					// broadcast generic error
					broadcastError();

					// not scheduled for loading
					loadingFile = "";
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * The broadcast manager must exist before any receiver registers or any broadcast is sent. On
	 * API 26+ the channel must exist before startForeground uses it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// get the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		// notifications
		this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			// Hidden on the lock screen.
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

			// no badge on the notification icon
			notificationChannel.setShowBadge(false);

			// no lights
			notificationChannel.enableLights(false);

			// no vibrations
			notificationChannel.enableVibration(false);

			// publish the notification channel
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// set a default cacheMap
		if( this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP )
			this.cacheMap = new AudioCacheMap(this.mapListener);

		// set default listener
		this.cacheMap.statusListener = this.itemListener;

		// not running
		if( this.downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("quavonix.islamic.radio.ws.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("quavonix.islamic.radio.ws.FileDownloader.broadcast.PROGRESS");
			filter.addAction("quavonix.islamic.radio.ws.FileDownloader.broadcast.CANCELLED");
			filter.addAction("quavonix.islamic.radio.ws.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			
			if( this.downloaderReceiver != null )
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		// not running
		if( this.saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();

			if( this.saverReceiver != null )
			{
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);

				// Starts with no save in flight, since results sent before registration are never
				// received.
				this.savingFile = "";
			}
		}

		// not running
		if( this.loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();

			if( this.loaderReceiver != null )
			{
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);

				this.loadingFile = "";
			}
		}

		// not running
		if( this.updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter("quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("quavonix.islamic.radio.ws.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			
			if( this.updaterReceiver != null )
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	/**
	 * Receivers are unregistered first so no late result touches cacheMap after it is nulled
	 * below. The save then starts while the map is still set. startSaver also puts the map into
	 * the static registry, so the map outlives this instance. Listeners are detached last because
	 * the map stays in that registry and must not call back into a destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		// stop downloader receiver
		if( this.downloaderReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		// stop saver receiver
		if( this.saverReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;

			// not saving
			this.savingFile = "";
		}

		// stop loader receiver
		if( this.loaderReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;

			// not loading
			this.loadingFile = "";
		}

		// stop updater receiver
		if( this.updaterReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// need to save download state 
		this.saveCurrentIfChanged();

		// disconnect listeners
		if( this.cacheMap != null )
		{
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}

		// ensure dereference
		this.cacheMap = null;

		// finalize
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with an action. START_NOT_STICKY means the system does not restart
	 * the service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// check for calls to explicitly start the service
		String action = intent.getAction();

		if( action.equals("quavonix.islamic.radio.ws.AudioCache.action.START") )
		{
		}
		else if( action.equals("quavonix.islamic.radio.ws.AudioCache.action.SAVE_CACHE") )
		{
			// An empty name falls back to currentFile. If both are empty, startSaver ignores the
			// request.
			String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

			// invalid file name
			if( fileName == null || fileName.length() == 0 )
			{
				// for empty file names, default to current file
				if( this.currentFile != null && this.currentFile.length() > 0 )
					fileName = this.currentFile;
			}

			// save only if changed?
			boolean onlyIfChanged = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.ONLY_IF_CHANGED", false);

			// file name could be current, and optional only if changed is honored
			if( ! onlyIfChanged || this.hasChangedSinceSave() )
				this.saveFile(fileName);
		}
		else if( action.equals("quavonix.islamic.radio.ws.AudioCache.action.LOAD_CACHE") )
		{
			// An empty name falls back to currentFile. If both are empty, loadFile ignores it.
			String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FILENAME");

			// invalid file name
			if( fileName == null || fileName.length() == 0 )
			{
				// for empty file names, default to current file
				if( this.currentFile != null && this.currentFile.length() > 0 )
					fileName = this.currentFile;
			}

			this.loadFile(fileName);
		}
		else if( action.equals("quavonix.islamic.radio.ws.AudioCache.action.SET_ITEM") )
		{
		}
		else if( action.equals("quavonix.islamic.radio.ws.AudioCache.action.DOWNLOAD") )
		{
			String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

			// overwrite item?
			boolean overwrite = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.OVERWRITE", false);

			// autoplay?
			boolean play = intent.getBooleanExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY", false);

			// play intent (optional)
			PendingIntent playIntent = intent.getParcelableExtra("quavonix.islamic.radio.ws.extra.AUTOPLAY_INTENT");

			// enqueue the download
			this.download(fileName, overwrite, play, playIntent);
		}
		else if( action.equals("quavonix.islamic.radio.ws.AudioCache.action.DELETE") )
		{
			// The result is not reported back to the sender.
			String fileName = intent.getStringExtra("quavonix.islamic.radio.ws.extra.FROM_URI");

			this.deleteItem(fileName);
		}

		// do not restart
		return START_NOT_STICKY;
	}
 
	/**
	 * Returning true makes the system call onRebind for later clients.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
