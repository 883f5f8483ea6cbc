/*
 * Tracks the screen's link to the cache service. On connect it stores the service, sets
 * cacheServiceBound and selects this screen's cache file. On disconnect it clears the flag and
 * drops the service.
 */
package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio23801_CacheServiceConnection implements ServiceConnection {
     final Audio23801 audio;

     Audio23801_CacheServiceConnection(Audio23801 audio_) {
          this.audio = audio_;
     }

     @Override
     public final void onServiceConnected(ComponentName name, IBinder service) {
          this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
          this.audio.cacheServiceBound = true;
          // The cache file is selected as soon as the service is bound, so later lookups such as
          // isKnown and getItem use this screen's file.
          this.audio.cacheService.selectCache("Audio23801_cache.dat");
     }

     @Override
     public final void onServiceDisconnected(ComponentName name) {
          this.audio.cacheServiceBound = false;
          // The bound flag is cleared, then the lost service is dropped.
          this.audio.cacheService = null;
     }
}
