/*
 * Stores the cache service when the binder arrives, marks it bound and selects the cache file
 * Audio23805_cache.dat. On disconnect it clears the bound flag and audioCache, while cacheService
 * keeps its old reference.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23805_CacheServiceConnection implements ServiceConnection {
  final Audio23805 activity;

  Audio23805_CacheServiceConnection(final Audio23805 theActivity) {
    activity = theActivity;
  }

  public final void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
  {
    // get the service object
    activity.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    activity.cacheBound = true;

    // select the main cache
    activity.cacheService.selectCache("Audio23805_cache.dat");
  }

  public final void onServiceDisconnected(final ComponentName className)
  {
    activity.cacheBound = false;
    activity.audioCache = null;
  }
}
