package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Publishes the bound cache service to the activity and tracks the binding in audioCacheBound.
 */
final class Audio23806_CacheServiceConnection implements ServiceConnection {

        final Audio23806 audioActivity;

	Audio23806_CacheServiceConnection(Audio23806 audioActivity) {
		super();
		this.audioActivity = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder holding an AudioCacheService; anything else throws
		// ClassCastException here.
		audioActivity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audioActivity.audioCacheBound = true;
		// Every bind selects the same cache file, "Audio23806_cache.dat".
		audioActivity.audioCacheService.selectCache("Audio23806_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audioActivity.audioCacheBound = false;
                // Losing the service drops the cache held by the activity.
                audioActivity.audioCache = null;
	}
}
