/*
 * Binds the Audio23809 activity to the AudioCacheService. On connect it stores the service, marks
 * it bound and selects the activity's own cache file. On disconnect it clears the bound flag and
 * the activity's audio cache reference.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23809_CacheServiceConnection
    implements ServiceConnection
{

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        activity.cacheBound = true;
        activity.audioCacheService.selectCache("Audio23809_cache.dat");
    }

    /**
     * A lost connection clears the flag and drops the audio cache.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
        activity.cacheBound = false;
        activity.audioCache = null;
    }

    final Audio23809 activity;

    Audio23809_CacheServiceConnection(Audio23809 audio)
    {
        activity = audio;
    }
}
