/*
 * Relays the FileDownloader's broadcasts into the AudioCacheService's cache and on to its
 * listeners. Each broadcast is keyed by its FROM_URI extra and is dropped when that is null, empty
 * or a URI the cache does not know. DOWNLOADING and DOWNLOADED update the entry's status and are
 * rebroadcast with TO_PATH. CANCELLED only records the status. ERROR records it and rebroadcasts
 * the message when there is one.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService_FileDownloaderReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String from = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
            // A download the cache never registered leaves the cache untouched and produces no
            // broadcast.
            if (from != null && from.length() > 0 && service.cache.isKnown(from)) {
                // TO_PATH is not checked and may reach broadcastDownloading as null.
                final String to = intent.getStringExtra("fr.evdaro.sourateyassen.extra.TO_PATH");
                service.cache.setStatus(from, CacheState.DOWNLOADING);
                service.broadcastDownloading(from, to);
            }
        }
        // This check stands apart from the one above. An intent has a single action, so at most
        // one branch runs.
        if ("fr.evdaro.sourateyassen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String from = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.isKnown(from)) {
                final String to = intent.getStringExtra("fr.evdaro.sourateyassen.extra.TO_PATH");
                // The downloaded flag is kept apart from the status, so both are set here.
                service.cache.setDownloaded(from, true);
                service.cache.setStatus(from, CacheState.DOWNLOADED);
                // AUTOPLAY is false when the extra is absent and is passed on as received.
                final boolean autoplay = intent.getBooleanExtra("fr.evdaro.sourateyassen.extra.AUTOPLAY", false);
                service.broadcastDownloaded(from, to, autoplay);
            }
        }
        else if ("fr.evdaro.sourateyassen.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String from = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.isKnown(from)) {
                // A cancel is only recorded in the cache, and no broadcast follows.
                service.cache.setStatus(from, CacheState.CANCELLED);
            }
        }
        else if ("fr.evdaro.sourateyassen.FileDownloader.broadcast.ERROR".equals(action)) {
            final String from = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FROM_URI");
            if (from != null && from.length() > 0 && service.cache.isKnown(from)) {
                service.cache.setStatus(from, CacheState.ERROR);
                final String error = intent.getStringExtra("fr.evdaro.sourateyassen.extra.ERROR_MESSAGE");
                // A null or empty ERROR_MESSAGE falls back to broadcastError, which takes no
                // message.
                if (error != null && error.length() > 0) {
                    service.broadcastErrorFile(error);
                }
                else {
                    service.broadcastError();
                }
            }
        }
    }
}
