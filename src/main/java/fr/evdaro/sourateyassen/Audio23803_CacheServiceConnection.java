/*
 * Keeps the Audio23803 cache service reference and bound flag in step with the binding; each
 * connect also selects the screen's cache file, and disconnect clears both fields.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23803_CacheServiceConnection implements ServiceConnection {
	final Audio23803 audio;

	Audio23803_CacheServiceConnection(Audio23803 audio_) {
		this.audio = audio_;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.audio.cacheBound = true;
		this.audio.cacheService.selectCache("Audio23803_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		this.audio.cacheBound = false;
		this.audio.cacheService = null;
	}
}
