/*
 * Runs an Android service that owns an in-memory audio cache. It starts downloads, deletions and
 * the saving or loading of that cache through other services, and reports the results as
 * broadcasts. Intents sent to onStartCommand and direct calls made through the binder reach the
 * same methods. Changes to the cache are relayed to one listener on the handler's thread. The
 * fields loadedFile, loadingFile, savingFile and pendingFile track which cache file is at which
 * stage, so selectCache can save the current file before another one is loaded. The AudioCache
 * methods delegate to the inner cache and return empty defaults once onDestroy has set it to null.
 */
package fr.evdaro.sourateyassen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by wrapping a second AudioCache. A null check is added in front of every
 * delegated call.
 */
public class AudioCacheService extends Service implements AudioCache {
	/**
	 * Starts as an AudioCacheMap and is set to null in onDestroy. saveCache casts it to
	 * AudioCacheMap to put it in an intent, so it must stay that type.
	 */
	AudioCache cache;
	/**
	 * Receives forwarded cache events. It may be null, and every forwarding path checks for that.
	 */
	AudioCacheListener listener;
	/**
	 * An empty string means no cache file is loaded. selectCache and onDestroy both use it to
	 * decide whether to save.
	 */
	String loadedFile;
	/**
	 * loadingFile and savingFile stop the same file from being requested twice in a row. They are
	 * null until onCreate sets them to "".
	 */
	String loadingFile;
	String savingFile;
	/**
	 * Holds the file that selectCache wants loaded after the current one is saved. loadCache
	 * clears it when it starts loading that file.
	 */
	String pendingFile;
	boolean saving;
	boolean loading;
	private AudioCacheService_FileDownloaderReceiver downloaderReceiver;
	private AudioCacheService_AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService_AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * posted events run on that thread.
	 */
	private final Handler handler = new Handler(); 

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this instance, so bound clients call the
		// service's methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	public AudioCacheService() {
		super();
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
	}

	@Override
	public final void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate() {
		// The cache is null after onDestroy, so a service that is created again gets a fresh map.
		// An EMPTY placeholder is also replaced.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		
		// Forward cache events on the handler's thread, or directly if posting fails
		cache.setListener(new AudioCacheListener() {

			@Override
			public void onItemChanged(final String uri, final int progress,	final CacheState status) {
				assert handler != null;
				if (!handler.post(new Runnable() {
					
					@Override
					public void run() {
						// The listener is read when the runnable runs, not when it is posted. A
						// listener that is replaced or cleared in between gets the event, or
						// misses it, accordingly.
						if (AudioCacheService.this.listener != null) {
							AudioCacheService.this.listener.onItemChanged(uri, progress, status);
						}	
					}
				})) {
					if (AudioCacheService.this.listener != null) {
						AudioCacheService.this.listener.onItemChanged(uri, progress, status);
					}					
				}
			}


			@Override
			public void onProgressChanged(final String uri, final int progress) {
				assert handler != null;
				if (!handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (AudioCacheService.this.listener != null) {
							AudioCacheService.this.listener.onProgressChanged(uri, progress);
						}
					}
					
				})) {
					if (AudioCacheService.this.listener != null) {
						AudioCacheService.this.listener.onProgressChanged(uri, progress);
					}
					
				}
				
			}

			@Override
			public void onStatusChanged(final String uri, final CacheState status) {
				assert handler != null;
				if (!handler.post(new Runnable() {
					
					@Override
					public void run() {
						if (AudioCacheService.this.listener != null) {
							AudioCacheService.this.listener.onStatusChanged(uri, status);
						}
					}
					
				})) {
					if (AudioCacheService.this.listener != null) {
						AudioCacheService.this.listener.onStatusChanged(uri, status);
					}
				}
			}
			
		});
		

		// The null checks keep a repeated onCreate from registering a receiver twice. This filter
		// covers the four FileDownloader result actions.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("fr.evdaro.sourateyassen.FileDownloader.broadcast.CANCELLED");
			filter.addAction("fr.evdaro.sourateyassen.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new AudioCacheService_FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheService_AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The saving state is reset only when the receiver is freshly registered, which
				// pairs with the reset in onDestroy.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheService_AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
	 * Older versions only accept the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered and nulled, so a later onCreate registers it again.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
        // The saving state was reset just above, so the savingFile guard cannot skip this save.
        // Because the saver receiver is already unregistered, this service does not hear the
        // result. If no file was loaded, loadedFile is empty and nothing is saved.
        saveCache(loadedFile);
		if (cache != null) {
			// Detaching the listener stops the forwarding closures from reaching the outside after
			// destruction.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, instead of onBind, for clients that bind
		// again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START only brings the service to life, and SET_ITEM below does the same. Neither changes
		// any state.
		if (action.equals("fr.evdaro.sourateyassen.AudioCache.action.START")) {
			// Nothing
		} else if (action.equals("fr.evdaro.sourateyassen.AudioCache.action.SAVE_CACHE")) {
		    // A missing or empty FILENAME extra falls back to the default cache file name. The
		    // LOAD_CACHE branch uses the same fallback.
		    String filename = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
		    if (filename == null || filename.length() == 0) {
		    	filename = "fr.evdaro.sourateyassen_cache.dat";
		    }
		    saveCache(filename);
		} else if (action.equals("fr.evdaro.sourateyassen.AudioCache.action.LOAD_CACHE")) {
		    String filename = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
		    if (filename == null || filename.length() == 0) {
		    	filename = "fr.evdaro.sourateyassen_cache.dat";
		    }
		    loadCache(filename);
		} else if (action.equals("fr.evdaro.sourateyassen.AudioCache.action.SET_ITEM")) {
			// Do nothing
		} else if (action.equals("fr.evdaro.sourateyassen.AudioCache.action.DOWNLOAD")) {
		    String uri = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
		    boolean overwrite = intent.getBooleanExtra("fr.evdaro.sourateyassen.extra.OVERWRITE", false);
		    boolean autoplay = intent.getBooleanExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
		    startDownload(uri, overwrite, autoplay);
		} else if (action.equals("fr.evdaro.sourateyassen.AudioCache.action.DELETE")) {
		    String uri = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
			deleteAudio(uri);
		}
		
		// With START_NOT_STICKY the system does not restart the service after killing it, unless
		// there are pending intents.
		return START_NOT_STICKY;
	}

	
    /**
     * The save is skipped when the name is empty, the cache is gone, or the name equals
     * savingFile. Nothing in this class clears savingFile except onCreate and onDestroy, so
     * saveCache("a.dat") called twice starts the saver only once. The cast below requires the
     * cache to be an AudioCacheMap.
     */
    private void saveCache(String filename) {
    	if (filename != null && filename.length() > 0 && cache != null && !(filename.equals(savingFile))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("fr.evdaro.sourateyassen.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", filename);
			
			saving = true;
			savingFile = filename;
			startService(intent);
    	}

    }
    
    /**
     * Only the file name is sent. AudioCacheLoader does the reading, and this service's loader
     * receiver listens for the result. The loadingFile guard works the same way as savingFile does
     * in saveCache.
     */
    final void loadCache(String filename) {
    	if (filename != null && filename.length() > 0 && cache != null && !(filename.equals(loadingFile))) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", filename);
			
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
    	}
    }
	
	
	/**
	 * Three cases. With nothing loaded, the file is loaded at once. If loadedFile is "a.dat" and
	 * "b.dat" is selected, pendingFile becomes "b.dat" and "a.dat" is saved. If "a.dat" is
	 * selected again, only pendingFile is cleared.
	 */
	public final void selectCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				// No cache loaded yet
				loadCache(filename);
				return;
			}
			
			if (!filename.equals(loadedFile)) {
				// Save the loaded cache first, the requested one is loaded once saving ends
				pendingFile = filename;
				saveCache(loadedFile);
				return;
			}
			
			pendingFile = "";
		}
	}
	
	/**
	 * Returns true if the file is already cached and present on disk, after broadcasting
	 * ALREADY_IN_CACHE, or if a download was started. Returns false for a missing cache or uri, or
	 * when PreferenceFlags is disabled. An item marked as downloaded whose file is gone falls
	 * through and is downloaded again.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay) {
		if (cache == null || uri == null || uri.length() == 0)
			return false;
		
		if (!overwrite && cache.isDownloaded(uri)) {
			String to = cache.getPath(uri);
			File file = new File(to);
			if (file.exists()) {
				cache.setStatus(uri, CacheState.READY);
			    Intent broadcast = new Intent();
			    broadcast.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.ALREADY_IN_CACHE");
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcast.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", uri);
			    broadcast.putExtra("fr.evdaro.sourateyassen.extra.TO_PATH", to);
			    broadcast.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", autoplay);

			    sendBroadcast(broadcast);
			    return true;
			}
		}
		
		// This check comes after the already-cached shortcut, so cached files are still reported
		// when the flag is off.
		if (!PreferenceFlags.isEnabled())
			return false;

		// The item is marked QUEUED before the downloader starts, which is the state
		// cancelDownload leaves alone.
		cache.setStatus(uri, CacheState.QUEUED);

		File folder = new File(cache.getCacheFolder());
		// mkdirs creates any missing parent folders. Its boolean result is not checked.
		folder.mkdirs();


		// The new path is stored in the cache and read back for the intent, so the downloader and
		// the cache agree on the target.
		String to = cache.makePath(uri);
		cache.setPath(uri, to);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", uri);
		intent.putExtra("fr.evdaro.sourateyassen.extra.TO_PATH", cache.getPath(uri));
		intent.putExtra("fr.evdaro.sourateyassen.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", autoplay);
		// The caller's overwrite flag only decides whether the already-cached shortcut is taken.
		// The downloader itself always receives false here.
		intent.putExtra("fr.evdaro.sourateyassen.extra.OVERWRITE", false);
	    // The downloader gets a list of MIME types to reject. Here that list is only text/html.
	    ArrayList<String> unacceptables = new ArrayList<String>();
	    unacceptables.add("text/html");

	    intent.putStringArrayListExtra("fr.evdaro.sourateyassen.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
		startService(intent);
		return true;
	}

	/**
	 * A cancel intent is sent only when the status is DOWNLOADING. QUEUED and all other states
	 * produce no action.
	 */
	public final void cancelDownload(String uri) {
		if (cache == null || uri == null || uri.length() == 0)
			return;
		CacheState status = cache.getStatus(uri);
		if (status != CacheState.QUEUED) {
			if (status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("fr.evdaro.sourateyassen.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", uri);
				startService(intent);
			}
		}
		
	}
	
	/**
	 * Returns true whenever the item is marked as downloaded, even when its path is empty. An
	 * existing file is deleted off the calling thread by FileDeleteTask, whose callback gets this
	 * service, the uri and the path. If the file is already missing, the item is marked as not
	 * downloaded and READY at once.
	 */
	public final boolean deleteAudio(String uri) {
		if (cache == null || uri == null || uri.length() == 0)
			return false;
		
		if (!PreferenceFlags.isEnabled())
			return false;
		if (cache.isDownloaded(uri)) {
			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, uri, path));
					task.execute(path);
				} else {
					cache.setDownloaded(uri, false);
					cache.setStatus(uri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
		
	}
	
	/**
	 * The CANCELLED broadcast carries the cache file name, not a uri.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		
		intent.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.CANCELLED");			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	

	/**
	 * This form sends ERROR with an empty FILE extra, for failures not tied to a file. The two
	 * methods below carry a uri with a message, or only a file.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		
		intent.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.ERROR");			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.evdaro.sourateyassen.extra.FILE", "");
		sendBroadcast(intent);
	}

	
	final void broadcastErrorMessage(String uri, String error) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE", error);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.FILE", uri);

	    sendBroadcast(broadcast);
	}
	
	final void broadcastErrorFile(String file) {
		Intent intent = new Intent();
		
		intent.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.ERROR");			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.evdaro.sourateyassen.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	/**
	 * Carries the same three extras as the ALREADY_IN_CACHE broadcast, so receivers can treat both
	 * the same way.
	 */
	final void broadcastDownloaded(String uri, String to, boolean autoplay) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.DOWNLOADED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", uri);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.TO_PATH", to);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", autoplay);

	    sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String uri, String to) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.DELETED");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", uri);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.TO_PATH", to);

	    sendBroadcast(broadcast);		
	}
	
	
    final void broadcastSaved(String file) {
    	Intent intent = new Intent();
    	
    	intent.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.SAVED");			
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", file);
    	sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String file) {
    	Intent intent = new Intent();
    	
    	intent.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.LOADED");			
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("fr.evdaro.sourateyassen.extra.FILENAME", file);
    	sendBroadcast(intent);
    }
    
    /**
     * The status travels as the enum constant's name, so receivers must map it back with
     * CacheState.valueOf or an equivalent.
     */
    final void broadcastStatus(String uri, CacheState status) {
		Intent intent = new Intent();
		
		intent.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.STATUS_CHANGE");			
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.evdaro.sourateyassen.extra.STATUS", status.name());
		intent.putExtra("fr.evdaro.sourateyassen.extra.FILE", uri);
		sendBroadcast(intent);
	}

    final void broadcastDownloading(String uri, String to) {
	    Intent broadcast = new Intent();
	    broadcast.setAction("fr.evdaro.sourateyassen.AudioCache.broadcast.DOWNLOADING");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.FROM_URI", uri);
	    broadcast.putExtra("fr.evdaro.sourateyassen.extra.TO_PATH", to);
	    sendBroadcast(broadcast);
	}
	
	/**
	 * After onDestroy, getItem returns CacheItem.empty(), and the getters below return "", false
	 * or NONE instead of failing.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		
		return CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		if (cache != null) {
			return cache.getCacheFolder();
		}
		
		return "";
	}

	@Override
	public final boolean isKnown(String uri) {
		if (cache != null) {
			return cache.isKnown(uri);
		}

		return false;
	}

	@Override
	public final boolean isDownloaded(String uri) {
		if (cache != null) {
			return cache.isDownloaded(uri);
		}
		
		return false;
	}

	@Override
	public final CacheState getStatus(String uri) {
		if (cache != null) {
			return cache.getStatus(uri);
		}
		return CacheState.NONE;
	}

	@Override
	public final String getPath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		
		return "";
	}

	@Override
	public final String getTempPath(String uri) {
		if (cache != null) {
			return cache.getTempPath(uri);
		}
		
		return "";
	}

	/**
	 * The setters below do nothing once the cache is gone, so updates that arrive after
	 * destruction are dropped.
	 */
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
		
	}

	@Override
	public final void setStatus(String uri, CacheState status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
		
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
		
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(uri, downloaded);
		}
	}

	@Override
	public final void updateItem(String uri, int progress, CacheState status) {
		if (cache != null) {
			cache.updateItem(uri, progress, status);
		}
	}

	/**
	 * makePath returns "" without a cache. startDownload never reaches its own makePath call in
	 * that case, because it returns false first.
	 */
	@Override
	public final String makePath(String from) {
		if (cache != null) {
			return cache.makePath(from);
		}
		
		return "";
	}

}
