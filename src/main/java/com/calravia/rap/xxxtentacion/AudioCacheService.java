/*
 * Keeps one audio cache map and coordinates the separate saver, loader and downloader services
 * that work on it, talking to them through intents and broadcasts. Three receivers registered in
 * onCreate turn those services' replies into state changes here and into AudioCache broadcasts for
 * the rest of the app. Save and load are serialized through savingFile, loadingFile and
 * queuedLoad: load() first saves the cache that is in memory, and a saver reply then starts the
 * waiting load. The AudioCacheStore methods delegate to the map and fall back to defaults once
 * onDestroy has set it to null.
 */
package com.calravia.rap.xxxtentacion;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that keeps the audio file cache and runs its save, load,
 * download and delete jobs.
 */
public class AudioCacheService extends Service 
	implements AudioCacheStore
{
	/**
	 * Stored by setListener; the cache map gets its own listener separately in onCreate and in the
	 * loader receiver.
	 */
	AudioCacheListener listener;
	private final Handler handler = new Handler();
	
	/**
	 * Name of the file the in-memory cache was loaded from. It is set by the loader receiver and
	 * saved back to by load() and onDestroy; "" means no file.
	 */
	String pendingFile = "";
	
	// delayed load actions
	String queuedLoad = "";
	
	// flags and flag-related variables
	boolean saving;
	/**
	 * Set by startSave and cleared by the saver receiver. Saver replies whose file differs from it
	 * are ignored.
	 */
	String savingFile;
	boolean loading;
	/**
	 * Set by startLoad and cleared by the loader receiver. It also stops a second startLoad for
	 * the same file while one is running.
	 */
	String loadingFile;

	/**
	 * Replaced by the map from each LOADED broadcast and set to null in onDestroy, which is why
	 * every accessor below checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binders get a fresh ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	
	@Override
    public void onCreate() {
    	// A missing or shared empty map is swapped for a new one so the listener below is set on a
    	// map owned by this service.
    	if(this.cache == null || this.cache == AudioCacheMap.EMPTY) {
    		this.cache = new AudioCacheMap();
    	}
    	this.cache.setListener(new CacheChangeListener(this));

        // Each receiver is registered only if its field is null, so a repeated onCreate does not
        // register it twice. The matching flags are reset only when the receiver is new.
        if(this.downloaderReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.DOWNLOADED");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.DOWNLOADING");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.CANCELLED");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.FileDownloader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            this.registerAppReceiver(this.downloaderReceiver, intentFilter);
        }
        
        if(this.saverReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.SAVED");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.CANCELLED");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.AudioCacheSaver.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            this.registerAppReceiver(this.saverReceiver, intentFilter);
            this.saving = false;
            this.savingFile = "";
        }

        if(this.loaderReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.LOADED");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.CANCELLED");
        	intentFilter.addAction("com.calravia.rap.xxxtentacion.AudioCacheLoader.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            this.registerAppReceiver(this.loaderReceiver, intentFilter);
            this.loading = false;
            this.loadingFile = "";
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Every start intent is dispatched on its action; START and SET_ITEM only keep the service
    	// running.
    	String action = intent.getAction();
    	
    	if(action.equals("com.calravia.rap.xxxtentacion.AudioCache.action.START")) {
    		// nothing to do
    	} else if(action.equals("com.calravia.rap.xxxtentacion.AudioCache.action.SAVE_CACHE")) {
    		String file = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
    		// A missing or empty FILENAME extra falls back to the default cache file, for both
    		// save and load.
    		if(file == null || file.length() == 0) {
    			file = "com.calravia.rap.xxxtentacion_cache.dat";
    		}
    		this.startSave(file);
    	} else if(action.equals("com.calravia.rap.xxxtentacion.AudioCache.action.LOAD_CACHE")) {
    		String file = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FILENAME");
    		if(file == null || file.length() == 0) {
    			file = "com.calravia.rap.xxxtentacion_cache.dat";
    		}
    		this.startLoad(file);
    	} else if(action.equals("com.calravia.rap.xxxtentacion.AudioCache.action.SET_ITEM")) {
    		// nothing to do
    	} else if(action.equals("com.calravia.rap.xxxtentacion.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.calravia.rap.xxxtentacion.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", false);
			this.download(from, overwrite, autoplay);
    	} else if(action.equals("com.calravia.rap.xxxtentacion.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI");
			this.delete(uri);
    	}
    	// START_NOT_STICKY means the system does not restart the service with a null intent after
    	// killing it.
    	return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
    	// The receivers are unregistered and their flags reset before the final save of
    	// pendingFile is started.
    	if(this.downloaderReceiver != null) {
    		this.unregisterReceiver(this.downloaderReceiver);
    		this.downloaderReceiver = null;
    	}
    	if(this.saverReceiver != null) {
    		this.unregisterReceiver(this.saverReceiver);
    		this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
    	}
    	if(this.loaderReceiver != null) {
    		this.unregisterReceiver(this.loaderReceiver);
    		this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
    	}
    	// startSave ignores an empty pendingFile, so nothing is saved if no cache was ever loaded.
    	this.startSave(this.pendingFile);
    	
    	if(this.cache != null) {
    		this.cache.setListener(null);
    	}
    	// After this every accessor returns its default value.
    	this.cache = null;
    }
    
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	// From API 33 a runtime receiver must declare whether it is exported.
    	// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and older versions take no
    	// flag.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		this.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    	} else {
    		this.registerReceiver(receiver, filter);
    	}
    }

    /**
     * Starts saving the cache to the given file, unless that file
     * is already being saved.
     */
	private void startSave(String filename) {
		// Null, empty, or the file already being saved all return without action. The cast below
		// requires cache to be an AudioCacheMap.
		if(filename != null) {
			if(filename.length() > 0) {
				if(this.cache != null && !filename.equals(this.savingFile)) {
		        	Intent intent = new Intent(this, AudioCacheSaver.class);
		        	// The map is sent as a parcelable extra, so the saver works on the parceled
		        	// copy rather than on this field.
		        	intent.putExtra("com.calravia.rap.xxxtentacion.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
		        	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", filename);
		        	this.saving = true;
		        	this.savingFile = filename;
		            this.startService(intent);
				}
			}
		}
	}

	/**
	 * Each broadcast helper sends a fresh intent with CATEGORY_DEFAULT; listeners tell them apart
	 * by action and extras.
	 */
	final void broadcastSaved(String f) {
    	Intent intent = new Intent();
    	intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.SAVED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", f);
    	this.sendBroadcast(intent);
    }
    
	final void broadcastCancelled(String f) {
    	Intent intent = new Intent();
    	intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", f);
    	this.sendBroadcast(intent);
    }
    
	/**
	 * Receivers get the string under the FILE extra. FileDownloaderReceiver passes the
	 * downloader's error message as this string.
	 */
	final void broadcastFileError(String f) {
    	Intent intent = new Intent();
    	intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILE", f);
    	this.sendBroadcast(intent);
    }
    
	final void broadcastLoaded(String f) {
    	Intent intent = new Intent();
    	intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.LOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", f);
    	this.sendBroadcast(intent);
    }
    
	final void broadcastErrorWithMessage(String f, String m) {
    	Intent intent = new Intent();
    	intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.ERROR_MESSAGE", m);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILE", f);
    	this.sendBroadcast(intent);
    }
    
	/**
	 * The same ERROR action as the two methods above, with FILE set to "" and no message.
	 */
	final void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILE", "");
    	this.sendBroadcast(intent);
    }
    
	/**
	 * Called by load(), by onStartCommand and by the saver receiver for a deferred load. Unlike
	 * startSave it puts no cache in the intent, because the loader sends the map back in its
	 * LOADED broadcast.
	 */
	final void startLoad(String filename) {
		if(filename != null) {
			if(filename.length() > 0) {
				if(this.cache != null && !filename.equals(this.loadingFile)) {
		        	Intent intent = new Intent(this, AudioCacheLoader.class);
		        	intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILENAME", filename);
		        	this.loading = true;
		        	this.loadingFile = filename;
		            this.startService(intent);
		            // The queue is cleared if it named this file, so the saver receiver will not
		            // load it again.
		            if(filename.equals(this.queuedLoad)) {
		            	this.queuedLoad = "";
		            }
				}
			}
		}
	}

	public final void load(String filename) {
		if(filename != null) {
			if(filename.length() > 0) {
				// Example: with pendingFile "" the file loads at once. With pendingFile "a.dat",
				// load("b.dat") queues "b.dat" and saves "a.dat" first. load("a.dat") just clears
				// the queue, since that file is already in memory.
				if(this.pendingFile == null || this.pendingFile.length() == 0) {
					this.startLoad(filename);
				} else if(!filename.equals(this.pendingFile)) {
					this.queuedLoad = filename;
					this.startSave(this.pendingFile);
				} else {
					this.queuedLoad = "";
				}
			}
		}
	}

	public final void cancelDownload(String from) {
		if(this.cache != null && from != null && from.length() > 0) {
			// Only an entry whose status is DOWNLOADING gets a cancel request; QUEUED or other
			// states are left alone.
			if(this.cache.getStatus(from) == DownloadStatus.DOWNLOADING) {
	        	Intent intent = new Intent("com.calravia.rap.xxxtentacion.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
		        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", from);
		        this.startService(intent);
			}
		}
		
	}

    /**
     * Returns false when there is no cache, no URI, no network, or the entry is not marked
     * downloaded. Otherwise it returns true, even when the stored local path is empty and nothing
     * is done.
     */
    public final boolean delete(final String from) {
    	if(this.cache == null || from == null || from.length() == 0) {
    		return false;
    	}
    	if(!NetworkUtil.isAvailable() || !this.cache.isDownloaded(from)) {
    		return false;
    	}
    	String to = this.cache.getLocalPath(from);
    	if(to != null && to.length() > 0) {
    		if(new File(to).exists()) {
    			// An existing file is deleted on a DeleteFileTask, and DeleteFileCallback is given
    			// the URI and path. A missing file instead resets the entry right away below.
    			new DeleteFileTask(new DeleteFileCallback(this,from,to)).execute(new String[] {to});
    		} else {
    			// no file on disk: just mark the entry as not downloaded
    			this.cache.setDownloaded(from, false);
    			// and reset its status
    			this.cache.setStatus(from, DownloadStatus.READY);
    		}
    	}
    	return true;
    }

    @Override
    public final String getDirectory() {
    	// The AudioCacheStore accessors from here on forward to the map. Without a map they return
    	// "", CacheItem.empty(), DownloadStatus.NONE or false, and the setters do nothing.
    	if(this.cache == null) {
    		return "";
    	}
    	return this.cache.getDirectory();
    }

	@Override
	public final CacheItem getItem(String k) {
		if(this.cache == null) {
			return CacheItem.empty();
		}
		return this.cache.getItem(k);
	}

	@Override
	public final void setListener(AudioCacheListener l) {
		this.listener = l;
	}

	@Override
	public final void setLastPosition(String k, int lastPosition) {
		if(this.cache != null) {
			this.cache.setLastPosition(k, lastPosition);
		}
	}

	@Override
	public final void setLastPositionAndStatus(String k, int lastPosition, DownloadStatus ds) {
		if(this.cache != null) {
			this.cache.setLastPositionAndStatus(k, lastPosition, ds);
		}
	}

	@Override
	public final void setStatus(String k, DownloadStatus ds) {
		if(this.cache != null) {
			this.cache.setStatus(k, ds);
		}
	}

	@Override
	public final void setLocalPath(String k, String v) {
		if(this.cache != null) {
			this.cache.setLocalPath(k, v);
		}
	}

	@Override
	public final void setDownloaded(String k, boolean v) {
		if(this.cache != null) {
			this.cache.setDownloaded(k, v);
		}
	}
	
	/**
	 * Returns true when the file is already cached or a download was started. It returns false
	 * without a cache, without a URI, or without a network.
	 */
	public final boolean download(String from, boolean overwrite, boolean autoplay) {
		if(this.cache == null || from == null || from.length() == 0) {
			return false;
		}
        // The overwrite argument only decides whether this shortcut is skipped. Example: overwrite
        // false, entry downloaded and its file on disk gives status READY and an ALREADY_IN_CACHE
        // broadcast without any network use.
        if(!overwrite && this.cache.isDownloaded(from)) {
            String localPath = this.cache.getLocalPath(from);
            if(new File(localPath).exists()) {
            	this.cache.setStatus(from, DownloadStatus.READY);
                final Intent intent = new Intent();
                intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", from);
                intent.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", localPath);
                intent.putExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
		if(NetworkUtil.isAvailable()) {
			this.cache.setStatus(from, DownloadStatus.QUEUED);
			// The cache directory is created first so the downloader can write to the path
			// assigned on the next line.
			new File(this.cache.getDirectory()).mkdirs();
			this.cache.setLocalPath(from, this.cache.makeLocalPath(from));
			Intent i = new Intent(this, FileDownloader.class);
	        i.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", from);
	        i.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", this.cache.getLocalPath(from));
	        i.putExtra("com.calravia.rap.xxxtentacion.extra.ACCEPT_HEADER", "audio/*");
	        i.putExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", autoplay);
	        // The downloader is always told not to overwrite, whatever this method's overwrite
	        // argument is.
	        i.putExtra("com.calravia.rap.xxxtentacion.extra.OVERWRITE", false);
	        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	        unacceptableMimeTypes.add("text/html");
	        i.putStringArrayListExtra("com.calravia.rap.xxxtentacion.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
	        this.startService(i);
		} else {
			return false;
		}
		return true;
	}


	@Override
	public final String getLocalPath(String k) {
		if(this.cache == null) {
			return "";
		}
		return this.cache.getLocalPath(k);
	}

	@Override
	public final DownloadStatus getStatus(String k) {
		if(this.cache == null) {
			return DownloadStatus.NONE;
		}
		return this.cache.getStatus(k);
	}

	@Override
	public final boolean isDownloaded(String k) {
		if(this.cache == null) {
			return false;
		}
		return this.cache.isDownloaded(k);
	}

	@Override
	public final boolean hasItem(String k) {
		if(this.cache == null) {
			return false;
		}
		return this.cache.hasItem(k);
	}

	@Override
	public final String getFileName(String k) {
		if(this.cache == null) {
			return "";
		}
		return this.cache.getFileName(k);
	}

	@Override
	public final String makeLocalPath(String k) {
		if(this.cache == null) {
			return "";
		}
		return this.cache.makeLocalPath(k);
	}

	/**
	 * The download broadcast helpers put the URI under FROM_URI and the path under TO_PATH, the
	 * same extras the downloader sends.
	 */
	final void broadcastDownloading(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", from);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", to);
        sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to, boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", from);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", to);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
        final Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FROM_URI", from);
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.TO_PATH", to);
        sendBroadcast(intent);
	}

	final void broadcastStatusChange(String from, DownloadStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.calravia.rap.xxxtentacion.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string; the URI goes under the FILE extra rather
        // than FROM_URI.
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.STATUS", status.name());
        intent.putExtra("com.calravia.rap.xxxtentacion.extra.FILE", from);
        sendBroadcast(intent);
	}

}
