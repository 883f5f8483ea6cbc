package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

        final Audio23800 audioActivity;

	CacheServiceConnection(Audio23800 audioActivity) {
		super();
		this.audioActivity = audioActivity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audioActivity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audioActivity.cacheServiceBound = true;
		// Every bind selects the same cache file, "Audio23800_cache.dat".
		audioActivity.cacheService.selectCache("Audio23800_cache.dat");

		Audio23800.getPlaybackOption();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audioActivity.cacheServiceBound = false;
                // Losing the service cancels any pending cache update.
                Audio23800.cancelCacheUpdate(audioActivity);

		Audio23800.getPlaybackOption();
	}
}
