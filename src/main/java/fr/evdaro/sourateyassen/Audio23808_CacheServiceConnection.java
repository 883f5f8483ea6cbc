package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * {@link ServiceConnection} for the cache service. Supplies the service to the
 * activity and selects the activity's cache file.
 * 
 */
final class Audio23808_CacheServiceConnection implements ServiceConnection {

    final Audio23808 activity;

    Audio23808_CacheServiceConnection(Audio23808 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast fails if the binder is not a ServiceBinder or the service it holds is not an
        // AudioCacheService.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
                .getService();
        // Marked bound once the cache service is attached, before the cache file is chosen.
        activity.cacheBound = true;
        // The file name is specific to this activity class, so caches stay separate.
        activity.audioCacheService.selectCache("Audio23808_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        activity.cacheBound = false;
        // audioCache is dropped on disconnect, but audioCacheService keeps its last reference.
        activity.audioCache = null;
    }
}
