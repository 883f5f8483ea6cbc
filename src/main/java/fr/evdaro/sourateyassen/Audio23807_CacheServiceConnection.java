package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 *         {@link ServiceConnection} for the cache service. Supplies the service to the
 *         activity and selects the activity's cache file.
 * 
 */
final class Audio23807_CacheServiceConnection implements ServiceConnection {

    final Audio23807 activity;

    Audio23807_CacheServiceConnection(Audio23807 audioactivity) {
        activity = audioactivity;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // As with the player connection, any binder other than a ServiceBinder throws
        // ClassCastException here.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder)
                .getService();
        // Marks the cache service bound as soon as it is attached, before the cache file
        // is selected.
        activity.cacheBound = true;
        // Every activity class uses its own cache file name, so caches do not mix.
        activity.audioCacheService.selectCache("Audio23807_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // The cache service reference is not nulled here, only the bound flag and the audio cache.
        activity.cacheBound = false;
        // After a disconnect, audioCache reads null while audioCacheService still holds the old
        // reference.
        activity.audioCache = null;
    }

}
