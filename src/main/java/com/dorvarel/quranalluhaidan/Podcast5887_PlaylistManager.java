/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and shares the
 * result through the static currentPlaylist and through broadcasts. Every step records a
 * PlaylistStatus both in a field and under "STATUS" in SharedPreferences, so that other components
 * can query progress through the static getStatus, isLoading, isSaving and isExpanding without
 * binding. EXPAND and SAVE work on currentPlaylist, so a LOAD or setCurrentPlaylist has to come
 * first. CANCEL is handled in onStartCommand on the main thread: it marks the running file task
 * and expander as cancelled, and the worker checks those marks after the work returns.
 */
package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast5887_PlaylistManager extends IntentService {

	/**
	 * Volatile because they are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistFileTask fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it, SAVE does not.
	 */
	private volatile boolean cancelled;
    /**
     * The last status given to setStatus; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is read and replaced through the
	 * package-level getter and setter.
	 */
	private static Playlist currentPlaylist;

    public Podcast5887_PlaylistManager() {
        super("Podcast5887_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

    	currentPlaylist = playlist;
    }

	/**
	 * Returns null unless the load succeeded and the file age is within maxAgeMillis. Example:
	 * with one day allowed, a file saved 2 hours ago (age 7200000) is FRESH, while one saved 2
	 * days ago or stamped in the future is STALE. A maxAgeMillis of 0 or less turns off the age
	 * check. A cancelled or failed task throws nothing and returns null, with the caller's LOADING
	 * status left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist;
		long file_age;
		long time = 0;

		playlist = null;

		fileTask = new Playlist.PlaylistFileTask();
		if (fileTask != null) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// file's age.
				time = System.currentTimeMillis();
				
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					//Reject a file older than maxAgeMillis or with a future timestamp
					file_age = time - fileTask.timestamp;
					if ( (maxAgeMillis <= 0L) || (file_age >= 0L &&
					    file_age <= maxAgeMillis)) {
						
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Reads the status stored by setStatus, and returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrap) {
    	PlaylistStatus status;
    	SharedPreferences sharedPrefs;
    	
    	status = PlaylistStatus.UNKNOWN;
        sharedPrefs = ctxWrap.getSharedPreferences(
            "com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager", 
            Context.MODE_PRIVATE);
        if ( (sharedPrefs != null) && (sharedPrefs.contains("STATUS")) ) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    @Override
    public void onCreate() {
    	
    	super.onCreate();
    }

    @Override
    public void onDestroy() {

    	// When the service is destroyed, pending or running load and expand work is marked
    	// cancelled; while the status is SAVING the file task is left alone.
    	if ( (status != PlaylistStatus.SAVING) && (fileTask != null) &&
    	    (fileTask.isPending() || fileTask.isRunning())) {
    		
    		fileTask.taskState = Playlist.PlaylistFileTask.TaskState.CANCELLED;
    	}
    	if ( (expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
	static boolean isExpanding(ContextWrapper ctxWrap) {

		return getStatus(ctxWrap) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper ctxWrap) {
		
		PlaylistStatus status;
		
		status = getStatus(ctxWrap);
		return (status == PlaylistStatus.LOADING) ||
		    (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxWrap) {
		
		PlaylistStatus status;
		
		status = getStatus(ctxWrap);
		return (status == PlaylistStatus.SAVING) ||
		    (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * IntentService runs this on one worker thread, one intent at a time, so the actions never
	 * overlap within one instance.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		
		String action;
        String filename;
        String playlistId;
        boolean playlistLoaded;
        int filesResId;
        int trackTypesResId;
        int titlesResId;
        int descriptionsResId;
        long maxAgeMillis;
        Playlist playlistFromFile;
        Playlist playlistToExpand;
        boolean expandCancelled;
        Intent completeIntent;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypeStrings;
        Resources rsrcs;
        boolean saveAfterExpand;
        boolean autoSave;
        
        saveAfterExpand = false;
        autoSave = false;
        
        if (intent != null) {
	        action = intent.getAction();
	        if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.LOAD".equals(action)) {
	        	
	        	setStatus(PlaylistStatus.LOADING);
	            filename = intent.getStringExtra(
	                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME");
	            maxAgeMillis = intent.getLongExtra(
	                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.MAX_AGE_MILLISECS",
	                86400000L);
	            	//1 day
	        	if ( (filename != null) && (!"".equals(filename)) ) {
	        		//Load a playlist previously saved on the file system
	        		playlistFromFile = loadPlaylist(filename, maxAgeMillis);
	        		//If the load was cancelled, report it
	        		if ( (cancelled) || ( (fileTask != null) &&
	        		    (fileTask.isCancelled())) || ( (expander != null) &&
	        		    (expander.isCancelled()))) {
	        			
	        			// The error broadcast names the file but no playlist id.
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else {
	        			playlistLoaded = false;
	        			//If the playlist was loaded from a file
	        			//and user did not cancel, then set it as the
	        			//current playlist
	        			if (playlistFromFile != null) {
	        				playlistLoaded = true;
	        				if (playlistFromFile != null) {
		                        Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction(
		                            "com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        // The playlist is set before the broadcast, so receivers that call
		                        // getCurrentPlaylist see the new playlist.
		                        currentPlaylist = playlistFromFile;
		                        broadcastIntent.putExtra(
		                            "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", filename);
		                        sendBroadcast(broadcastIntent);
	        				}
	        			}
	                    //If the playlist could not be loaded at all, then
	        			//send a broadcast that it could not be loaded
	                    if (!playlistLoaded) {
	                        // The status sent here tells receivers why: STALE, NOT_FOUND,
	                        // ERROR_LOADING, or still LOADING when the task failed without an
	                        // exception.
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction(
	                            "com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        broadcastIntent.putExtra(
	                            "com.dorvarel.quranalluhaidan.PlaylistManager.extra.STATUS",
	                            status.name());
	                        broadcastIntent.putExtra(
	                            "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast(broadcastIntent);
	                    }
	        		}
	            } else { //Bad filename
	            	// Reached for a null or empty filename.
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	            }        	
	        } else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.EXPAND".equals(action)) {
	        	
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expansion starts from the current playlist; with none, ERROR_EXPANDING is
	        	// broadcast with no filename or id.
	        	playlistToExpand = currentPlaylist;
	        	if (playlistToExpand != null) {
	        		playlistId = playlistToExpand.id;
		            filesResId = intent.getIntExtra(
		                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILES_RES_ID", 0);
		            titlesResId = intent.getIntExtra(
		                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.TITLES_RES_ID", 0);
		            descriptionsResId = intent.getIntExtra(
		                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            trackTypesResId = intent.getIntExtra(
		                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            filename = intent.getStringExtra(
		                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME");
		            saveAfterExpand = intent.getBooleanExtra(
		                "com.dorvarel.quranalluhaidan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            // A null filename passes this test, and savePlaylist then reports
		            // ERROR_SAVING.
		            autoSave = (!"".equals(filename) && saveAfterExpand);
		        	// A CANCEL received before this point skips the expand, and with it any save.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	playlistFromFile = null;
		            	broadcastError(null, playlistToExpand.id);
		            	return;
		        	} else {
			        	playlistFromFile = null;
		        		rsrcs = getResources();
		                
		                if (rsrcs != null) {
		                	expander = new Playlist.PlaylistExpander(
		                	    playlistToExpand.id, playlistToExpand.title);
		                	if (expander != null) {
		                		// Four parallel string arrays are read from resources; the
		                		// expander copies the old playlist's metadata and builds a new
		                		// playlist from them.
		                		files = rsrcs.getStringArray(filesResId);
		                		titles = rsrcs.getStringArray(titlesResId);
		                		descriptions = rsrcs
		                		    .getStringArray(descriptionsResId);
		                		trackTypeStrings = rsrcs
		                		    .getStringArray(trackTypesResId);
		                		expander.description = playlistToExpand.description;
		                		expander.author = playlistToExpand.author;
		                		expander.category = playlistToExpand.category;
		                		expander.language = playlistToExpand.language;		                		
		                		playlistFromFile = expander.addTracks(files, titles,
		                		    descriptions, trackTypeStrings).build();			
		                	}
		                }
		        	}
		        	// Checked before the result, so a cancel during the build wins even when a
		        	// playlist was built.
		        	expandCancelled = (expander != null) && (expander.isCancelled());
		        	//Don't save the playlist if the user cancelled the expand
		            if (expandCancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if (playlistFromFile != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
		                if (playlistFromFile != null) {
							//The expand succeeded, so send a completed broadcast
							completeIntent = new Intent();
							completeIntent
							    .setAction("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completeIntent
							    .addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistFromFile;
							completeIntent.putExtra(
							    "com.dorvarel.quranalluhaidan.PlaylistManager.extra.PLAYLIST_ID",
							    playlistFromFile.id);
							sendBroadcast(completeIntent);
		                }
		                // Saving happens after the EXPANDED broadcast, so receivers get that first
		                // and then a SAVED or ERROR broadcast.
		                if (autoSave) {
		                	savePlaylist(playlistFromFile, filename);
		                }
		            } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, playlistId);
		            }
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.SAVE".equals(action)) {
	        	// Setting SAVING here also stops onDestroy from cancelling the file task.
	        	setStatus(PlaylistStatus.SAVING);
			    filename = intent.getStringExtra(
			        "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME");
			    savePlaylist(currentPlaylist, filename);
	        } else if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.CANCEL".equals(action)) {
	        	// CANCEL has already been handled in onStartCommand, so here it only ends the
	        	// call.
	        	return;
	        }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work the worker
	 * is already doing. The intent is still passed to super and later reaches onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.taskState =
					    Playlist.PlaylistFileTask.TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every failure path (null playlist, null or empty filename, IOException) ends in ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        
		boolean saved;

		saved = false;
		
		if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFileTask(playlist);
    		if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					//Send broadcast to indicate playlist has been saved
					Intent intent = new Intent();
					intent.setAction(
					    "com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
					    "com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);			
		}
	}

    /**
     * commit writes synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

    	SharedPreferences sharedPrefs;
    	SharedPreferences.Editor prefsEditor;

    	this.status = status;

		sharedPrefs = getSharedPreferences(
		    "com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}    	
    }

    /**
     * One ERROR action serves every failure; receivers tell the cases apart by the STATUS extra,
     * and the filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.dorvarel.quranalluhaidan.Podcast5887.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.dorvarel.quranalluhaidan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
    }
}
