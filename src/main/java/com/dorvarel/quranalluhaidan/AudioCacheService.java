/*
 * Keeps a store of audio download records and answers every CacheStore call by forwarding it to
 * that store, falling back to empty defaults when the store is null. Downloads, cache saves and
 * cache loads are handed off to the FileDownloader, AudioCacheSaver and AudioCacheLoader services
 * through startService intents. Their outcomes come back as broadcasts that three inner receivers,
 * registered in onCreate, turn into status changes and into this service's own broadcasts.
 * Switching caches is a two-step sequence: queueCache saves the loaded cache and records the
 * wanted one as pending, and the saver receiver starts the pending load once the save ends. The
 * file-name fields loadedFileName, loadingFileName, savingFileName and pendingFileName carry that
 * state between calls and broadcasts.
 */
package com.dorvarel.quranalluhaidan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.dorvarel.quranalluhaidan.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as a started service that reacts to intent actions and as a CacheStore facade for
 * bound clients. Every store method checks the current cache for null, because onDestroy drops it.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Actions handled in onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted there but
	 * trigger no work.
	 */
	public static final String ACTION_DOWNLOAD = "com.dorvarel.quranalluhaidan.AudioCache.action.DOWNLOAD";
	
	public static final String ACTION_SAVE_CACHE = "com.dorvarel.quranalluhaidan.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "com.dorvarel.quranalluhaidan.AudioCache.action.LOAD_CACHE";
	
	public static final String ACTION_SET_ITEM = "com.dorvarel.quranalluhaidan.AudioCache.action.SET_ITEM";

	public static final String ACTION_DELETE = "com.dorvarel.quranalluhaidan.AudioCache.action.DELETE";

	public static final String ACTION_START = "com.dorvarel.quranalluhaidan.AudioCache.action.START";
	
	/**
	 * Extra keys shared by the intents sent to the helper services and by the broadcasts this
	 * service sends out.
	 */
	public static final String EXTRA_FROM_URI = "com.dorvarel.quranalluhaidan.extra.FROM_URI";
	
	public static final String EXTRA_TO_PATH = "com.dorvarel.quranalluhaidan.extra.TO_PATH";

	public static final String EXTRA_ACCEPT_HEADER = "com.dorvarel.quranalluhaidan.extra.ACCEPT_HEADER";

	public static final String EXTRA_ERROR_MESSAGE = "com.dorvarel.quranalluhaidan.extra.ERROR_MESSAGE";

	public static final String EXTRA_FILENAME = "com.dorvarel.quranalluhaidan.extra.FILENAME";

	public static final String EXTRA_FILE = "com.dorvarel.quranalluhaidan.extra.FILE";

	public static final String EXTRA_STATUS = "com.dorvarel.quranalluhaidan.extra.STATUS";

	public static final String EXTRA_AUDIO_CACHE = "com.dorvarel.quranalluhaidan.extra.AUDIO_CACHE"; 
	
	public static final String EXTRA_AUTOPLAY = "com.dorvarel.quranalluhaidan.extra.AUTOPLAY"; 
	
	public static final String EXTRA_OVERWRITE = "com.dorvarel.quranalluhaidan.extra.OVERWRITE";

	/**
	 * Broadcast actions this service sends. Each one is sent with CATEGORY_DEFAULT, so a
	 * receiver's filter must include that category.
	 */
	public static final String BROADCAST_ITEM_ERROR = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.ERROR"; 

	public static final String BROADCAST_STATUS_CHANGE = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.STATUS_CHANGE"; 

	public static final String BROADCAST_ITEM_CANCELLED = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.CANCELLED"; 

	public static final String BROADCAST_ITEM_DOWNLOADING = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.DOWNLOADING"; 

	public static final String BROADCAST_ITEM_DOWNLOADED = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.DOWNLOADED"; 

	public static final String BROADCAST_ITEM_ALREADY_IN_CACHE = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.ALREADY_IN_CACHE"; 

	public static final String BROADCAST_SAVED = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.SAVED"; 

	public static final String BROADCAST_LOADED = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.LOADED"; 

	public static final String BROADCAST_DELETED = "com.dorvarel.quranalluhaidan.AudioCache.broadcast.DELETED"; 

	
	/**
	 * Name of the cache file whose contents are held in cache. It is set only when a LOADED result
	 * arrives. While it is empty, queueCache loads directly instead of saving first.
	 */
	private String loadedFileName = "";
	
	/**
	 * Name of the load in progress. startLoad refuses to start a second load of the same name, and
	 * loader results for any other name are ignored. It is reset to empty once a result arrives.
	 */
	private String loadingFileName;
	
	private boolean loading;
	
	private String savingFileName;
	
	private boolean saving;
	
	/**
	 * Cache file queued by queueCache to be loaded after the current save ends. An empty value
	 * means nothing is waiting.
	 */
	private String pendingFileName = "";
	
	/**
	 * Starts as a fresh map and is later replaced by the map that a load returns. It is null after
	 * onDestroy.
	 */
	private CacheStore cache = new AudioCacheMap();
	
    @Override
    public final CacheItem getItem(String fileName) {
    	if (cache != null) {
    		return cache.getItem(fileName);
    	} else {
    		return CacheItem.empty();
    	}
    }
    
    @Override
    public final String getCacheDirectory() {
    	if (cache != null) {
    		return cache.getCacheDirectory();
    	} else {
    		return "";
    	}
    }
	
	/**
	 * External listener. It is never attached to the cache itself; the wrapper listeners installed
	 * in onCreate and after each load call it after broadcasting.
	 */
	private CacheListener listener;
	
    private final Handler handler = new Handler();
    
	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(final String fileName, final int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
	}

	@Override
	public final void setItemStatusWithProgress(final String fileName,
			final int progress, final CacheStatus status) {
		if (cache != null) {
			cache.setItemStatusWithProgress(fileName, progress, status);
		}
	}

	@Override
	public final void setStatus(final String fileName, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	@Override
	public final void setPath(final String fileName, final String localPath) {
		if (cache != null) {
			cache.setPath(fileName, localPath);
		}
	}

	
	@Override
	public final void setDownloaded(final String fileName, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fileName, downloaded);
		}
	}

    /**
	 * Downloads a file from a given uri using the file downloader.
	 * 
	 * @param fromUri	Url to fetch the data from.
	 * @param overwrite If the file is already in the cache do we overwrite it anyway?
	 * @param autoplay trigger a player to play the file as soon as it is finished downloading?
	 * @return true if the file is already in the cache or the downloading has started. False otherwise.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// file already available
		if (!overwrite) {
			if (cache.isDownloaded(fromUri)) {
				String toPath = cache.getFilePath(fromUri);
				if ((new File(toPath)).exists()) {
					// The item is set READY and BROADCAST_ITEM_ALREADY_IN_CACHE is sent with the
					// local path. No download is started in this case.
					cache.setStatus(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ITEM_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, toPath);
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
		}

		// Start the file downloader
		if (CachePrefs.isMounted()) {

			// QUEUED is set here. FileDownloaderReceiver later moves the item to DOWNLOADING,
			// DOWNLOADED, CANCELLED or ERROR.
			cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

			final File path = new File(cache.getCacheDirectory());
			// Creates the cache directory and any missing parents before the downloader is told to
			// write there.
			path.mkdirs();
			
			// The new path is stored in the item first, and EXTRA_TO_PATH reads it back through
			// getFilePath, so the downloader writes to exactly the path the item records.
			String toPath = cache.createPath(fromUri);
			cache.setPath(fromUri, toPath);
			
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI, fromUri);
			intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
			intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			intent.putExtra(EXTRA_AUTOPLAY, autoplay);
			// The downloader is always sent overwrite false. The overwrite argument only decides
			// whether the already-in-cache shortcut above is skipped.
			intent.putExtra(EXTRA_OVERWRITE, false);
			
			final List<String> unacceptable = new ArrayList<String>();
			unacceptable.add("text/html");
			intent.putStringArrayListExtra("com.dorvarel.quranalluhaidan.extra.UNACCEPTABLE_MIME_TYPES", (ArrayList<String>)unacceptable);
			
			startService(intent);

			// True here only means the download was requested. Completion is reported later
			// through FileDownloaderReceiver.
			return true;
		}
		return false;
	}

	/**
	 * Generic error with an empty file extra and no message. It is used for save and load
	 * failures, and for downloader errors that carry no message.
	 */
	final void broadcastError() {
		// broadcast changes
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ITEM_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status travels as its enum name, so a receiver can rebuild it with CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(String fileName, CacheItem.CacheStatus newStatus) {
		// broadcast changes
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, newStatus.name());
		intent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(intent);
	}
	
    @Override
	public final boolean contains(String fileName) {
		return (cache != null) ? cache.contains(fileName) : false;
	}

	@Override
	public final boolean isDownloaded(final String fileName) {
		return (cache != null) ? cache.isDownloaded(fileName) : false;
	}

	@Override
	public final int getProgress(final String fileName) {
		// Returns -1 when there is no cache.
		return (cache != null) ? cache.getProgress(fileName) : -1;
	}

    @Override
	public final CacheStatus getStatus(final String fileName) {
		return (cache != null) ? cache.getStatus(fileName) : CacheItem.CacheStatus.NONE;
	}

	@Override
	public final String getFilePath(final String fileName) {
		return (cache != null) ? cache.getFilePath(fileName) : "";
	}

	@Override
	public final String getFileName(final String uri) {
		return (cache != null) ? cache.getFileName(uri) : "";
	}
	
	@Override
	public final String createPath(final String fileName) {
		return (cache != null) ? cache.createPath(fileName) : "";
	}
	
	/**
	 * The whole cache map is parceled into the saver intent, so the cast requires the current
	 * cache to be an AudioCacheMap. A second request for the file already being saved is dropped.
	 * savingFileName is recorded so that AudioCacheSaverReceiver can match the result to this
	 * request.
	 */
	final void startSave(String fileName) {
		if (fileName != null && fileName.length() > 0 
				&& cache != null && !fileName.equals(savingFileName)) {
				Intent saver = new Intent(this, AudioCacheSaver.class);
				saver.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
				saver.putExtra(EXTRA_FILENAME, fileName);
				saving = true;
				savingFileName = fileName;
				startService(saver);
		} 
	}
	
	/**
	 * The loader gets only the file name; the loaded map comes back inside the LOADED broadcast.
	 * If this file was the pending one, the pending entry is cleared so it is not loaded a second
	 * time.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0 
				&& cache != null && !fileName.equals(loadingFileName)) {
				Intent loader = new Intent(this, AudioCacheLoader.class);
				loader.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				loading = true;
				loadingFileName = fileName;
				startService(loader);
				if (fileName.equals(pendingFileName)) {
					pendingFileName = "";
				}
		} 
	}
	
	/**
	 * Switches to the audio cache of the given name.
	 * 
	 * If no cache is loaded yet, it is loaded right away.
	 * Otherwise the loaded cache is saved first and the
	 * new one is queued to be loaded as soon as the save
	 * process finishes.
	 */
	public final void queueCache(String fileName) {
		if (fileName.length() <= 0) {
			return;
		}
		if (loadedFileName == null || loadedFileName.length() == 0) {
			startLoad(fileName);
		} else {
			// Example: with "a.dat" loaded, queueCache("b.dat") sets pendingFileName to "b.dat"
			// and saves "a.dat". When the saver reports on "a.dat", startLoad("b.dat") runs. If a
			// save of "a.dat" is already running, startSave does nothing, but the pending name is
			// still picked up when that save ends.
			if (!fileName.equals(loadedFileName)) {
				pendingFileName = fileName;
				startSave(loadedFileName);
			} else {
				// Asking for the cache that is already loaded cancels any earlier pending switch.
				pendingFileName = "";
			}
		}
	}
    
    /**
     * Asks the file downloader service to cancel the download of a file.
     * Only files that are currently downloading are cancelled.
     * @param remoteFileName	The remote file name whose download is cancelled.
     */
    public final void cancelDownload(final String remoteFileName) {
    	if (cache == null || remoteFileName == null || remoteFileName.length() <= 0) {
    		return;
    	}
    	final CacheStatus status = cache.getStatus(remoteFileName);
    	if (status == CacheStatus.DOWNLOADING) {
    		final Intent intent = new Intent("com.dorvarel.quranalluhaidan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
    		intent.putExtra(EXTRA_FROM_URI, remoteFileName);
    		startService(intent);
    	}
    }
    
	/**
	 * Used for both save and load cancellations. It carries the cache file name in EXTRA_FILENAME,
	 * not a uri.
	 */
	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ITEM_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Deletes the cached file of the given uri.
	 * @param fromUri	The remote file name whose local copy is deleted.
	 * @return true if the item is downloaded and its deletion was handled. False otherwise.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}

		if (CachePrefs.isMounted()) {

			if (cache.isDownloaded(fromUri)) {
				
				// Delete the actual file
				
				final String filePath = cache.getFilePath(fromUri);
				// An empty path returns true without changing the item's flags.
				if (filePath == null || filePath.length() <= 0) { 
					// nothing to delete
					return true;
				}
				if ((new File(filePath)).exists()) {
					// Deletion runs in a task, so the return value below only means the deletion
					// was started. The cache flags change later, in onResult, and only on success,
					// in the cache that holds the item even if the service has let it go by then.
					final CacheStore itemCache = cache;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean deleted) {
							if (deleted) {
								itemCache.setDownloaded(fromUri, false);
		    					itemCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
		    					// Broadcast a deleted event
								broadcastDeleted(fromUri, filePath);
							} else {
								// On failure, the item stays flagged as downloaded and an error
								// broadcast carries a message built from the unable_to_delete_file
								// resource with the path.
								final String message = getString(R.string.unable_to_delete_file, filePath);
								final Intent intent = new Intent();
								intent.setAction(BROADCAST_ITEM_ERROR);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(EXTRA_ERROR_MESSAGE, message);
								intent.putExtra(EXTRA_FILE, fromUri);
								sendBroadcast(intent);
							}
						}
					}).execute(filePath);
				} else {
					// The file is already missing, so only the flags are reset. No
					// BROADCAST_DELETED is sent in this case.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				}

				return true;
			}
		}
		return false;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		// broadcast changes
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

    
	/**
	 * Each saver outcome (saved, cancelled or error) clears the saving state and then starts the
	 * pending load, so a cache switch goes ahead even when the save fails. Results for a file
	 * other than savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					AudioCacheService.this.broadcastSaved(fileName);
					savingFileName = "";
					saving = false;
					// if there is a pending cache not yet loaded, load it now
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.startLoad(pendingFileName);
						// startLoad clears the pending name itself only when it actually starts a
						// load. Clearing it here as well covers the case where startLoad refuses
						// because that file is already loading.
						pendingFileName = "";
					}
				}
			} else if ("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {	
					AudioCacheService.this.broadcastCancelled(fileName);
					savingFileName = "";
					saving = false;
					// if there is a pending cache not yet loaded, load it now
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFileName)) {
					AudioCacheService.this.broadcastError();
					savingFileName = "";
					saving = false;
					// if there is a pending cache not yet loaded, load it now
					if (pendingFileName != null && pendingFileName.length() > 0) {
						AudioCacheService.this.startLoad(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}

	}
	
	/**
	 * Only LOADED changes which cache is active. Cancelled or failed loads leave the previous
	 * cache and loadedFileName in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					loadedFileName = fileName;
					// The map delivered in the broadcast replaces the current cache object
					// outright; the previous one was saved by queueCache before this load began.
					cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
					// the pending cache is the one just loaded
					if (fileName.equals(pendingFileName)) {
						pendingFileName = "";
					}
					// Listen to changes to this audio cache from now on
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String fileName, CacheStatus newStatus) {
							// Wraps the local onStatusChanged to also broadcast
							AudioCacheService.this.broadcastStatusChange(fileName, newStatus);
							// Then forwards to the listener
							if (listener != null) {
								listener.onStatusChanged(fileName, newStatus);
							}
						}
					});
					// broadcast changes
					final Intent brIntent = new Intent();
					brIntent.setAction(AudioCacheService.BROADCAST_LOADED);
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					brIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(brIntent);
					// Loading state is cleared only after BROADCAST_LOADED is sent.
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {					
					AudioCacheService.this.broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {	
					AudioCacheService.this.broadcastError();				
					loading = false;
					loadingFileName = "";
				}
			}
		}

	}
		
	/**
	 * Every branch ignores uris that the current cache does not contain, so results for items
	 * missing from it after a cache switch are dropped. Each return ends the whole onReceive.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.cache.contains(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				// Status moves from QUEUED to DOWNLOADING, and BROADCAST_ITEM_DOWNLOADING then
				// passes on the target path.
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

				// broadcast changes
				final Intent brIntent = new Intent();
				brIntent.setAction(AudioCacheService.BROADCAST_ITEM_DOWNLOADING);
				brIntent.addCategory(Intent.CATEGORY_DEFAULT);
				brIntent.putExtra(EXTRA_FROM_URI, fromUri);
				brIntent.putExtra(EXTRA_TO_PATH, toPath);
				sendBroadcast(brIntent);

			}

			if ("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.cache.contains(fromUri)) {
					return;
				}
				final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				// The downloaded flag is what download() and deleteItem() test later; the
				// DOWNLOADED status is what status listeners are told.
				AudioCacheService.this.cache.setDownloaded(fromUri, true);
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

				// Autoplay makes a round trip from download() through the downloader, so whoever
				// receives BROADCAST_ITEM_DOWNLOADED knows whether playback was requested.
				final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				
				// broadcast changes
				final Intent brIntent = new Intent();
				brIntent.setAction(AudioCacheService.BROADCAST_ITEM_DOWNLOADED);
				brIntent.addCategory(Intent.CATEGORY_DEFAULT);
				brIntent.putExtra(EXTRA_FROM_URI, fromUri);
				brIntent.putExtra(EXTRA_TO_PATH, toPath);
				brIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(brIntent);

			} else if ("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.cache.contains(fromUri)) {
					return;
				}
				// Only the status is changed; no item-specific broadcast is sent from this branch.
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

			} else if ("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.ERROR".equals(action)) {

				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || !AudioCacheService.this.cache.contains(fromUri)) {
					return;
				}
				AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
				final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// With a message, the error broadcast names the failing uri. Without one, the
				// generic empty error is sent.
				if (message != null && message.length() > 0) {
					AudioCacheService.this.broadcastError(fromUri, message);
				} else {
					AudioCacheService.this.broadcastError();
				}
			}
		}
	}
	
	final void broadcastSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}

	/**
	 * Item-specific variant of broadcastError, matching the extras used by deleteItem's failure
	 * broadcast.
	 */
	private void broadcastError(String fromUri, String message) {
		// the message travels in the error message extra, the failing item in the file extra
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ITEM_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, fromUri);
		sendBroadcast(intent);
	}

    @Override
    public IBinder onBind(Intent intent) {
        return new WeakServiceBinder<AudioCacheService>(this);
    }

	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Initializes CachePrefs, ensures a usable cache (replacing a null or AudioCacheMap.EMPTY
	 * one), installs the broadcasting wrapper listener and registers the three receivers. Each
	 * registration is guarded by a null check, so a receiver is never registered twice.
	 */
	@Override
	public void onCreate() {
		CachePrefs.init(this);
		if (cache == null || cache == AudioCacheMap.EMPTY) {	
			cache = new AudioCacheMap();
		}
		// Each status change is first broadcast as BROADCAST_STATUS_CHANGE and then passed to the
		// external listener, if one is set.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String fileName, CacheStatus newStatus) {
				// Broadcast the new changes
				AudioCacheService.this.broadcastStatusChange(fileName, newStatus);
				// Forward to the external listener
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(fileName, newStatus);
				}
			}
		});
		
		// The filters list the same actions the matching receivers test and require
		// CATEGORY_DEFAULT.
		if (downloaderReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.DOWNLOADED");
			iFilter.addAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.DOWNLOADING");
			iFilter.addAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.CANCELLED");
			iFilter.addAction("com.dorvarel.quranalluhaidan.FileDownloader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, iFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.SAVED");
			iFilter.addAction("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.CANCELLED");
			iFilter.addAction("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerReceiver(saverReceiver, iFilter);
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.LOADED");
			iFilter.addAction("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.CANCELLED");
			iFilter.addAction("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerReceiver(loaderReceiver, iFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Saving state is cleared before startSave, so the duplicate check against savingFileName
	 * cannot block the final save of loadedFileName. The receivers are already unregistered, so
	 * this instance never hears that save's result. cache is set to null only afterwards, because
	 * startSave needs it to build the saver intent.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Try saving the cache right away
		startSave(loadedFileName);
		// Remove listener and release the cache
		if (AudioCacheService.this.cache != null) {
			AudioCacheService.this.cache.setListener(null);
		}
		cache = null;
	}

	// call this to start the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.dorvarel.quranalluhaidan_cache.dat";
			}
			startSave(fileName);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.dorvarel.quranalluhaidan_cache.dat";
			}
			startLoad(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(intent.getStringExtra(EXTRA_FROM_URI), overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
}
