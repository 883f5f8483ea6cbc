/*
 * Completes a cache load started by AudioCacheService when the loader's broadcast arrives. Each
 * action is handled only if its file name matches the service's loadingFile, so replies for any
 * other file are ignored. Every matched action ends the load by clearing loading and loadingFile.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService_AudioCacheLoaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String file = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
            // On LOADED, the received map becomes the service's cache, and a pending request for
            // the same file is dropped.
            if (file != null && file.equals(service.loadingFile)) {
                service.loadedFile = file;
                service.cache = (AudioCacheMap)intent.getParcelableExtra("fr.evdaro.sourateyassen.extra.AUDIO_CACHE");
                if (file.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // A parcelled map arrives without a listener, so one is attached before the load
                // is announced.
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(file);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String file = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastCancelled(file);
                service.loading = false;
                service.loadingFile = "";
            }
        }
        else if ("fr.evdaro.sourateyassen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String file = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
            if (file != null && file.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
