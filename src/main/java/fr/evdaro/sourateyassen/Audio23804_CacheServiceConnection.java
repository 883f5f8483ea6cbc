/*
 * Tracks the binding to the audio cache service. On connect it stores the service, marks it bound
 * and selects the activity's cache file. On disconnect it clears the bound flag and calls
 * Audio23804.clearAudioCache.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23804_CacheServiceConnection implements ServiceConnection {
  final Audio23804 activity;

  Audio23804_CacheServiceConnection(final Audio23804 theActivity) {
    activity = theActivity;
  }

  @Override
  public final void onServiceConnected(final ComponentName className,
                                       final IBinder binder)
  {
    // get the service object
    activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    activity.cacheBound = true;

    // select the main cache
    activity.audioCacheService.selectCache("Audio23804_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className)
  {
    activity.cacheBound = false;
    Audio23804.clearAudioCache(activity);
  }
}
