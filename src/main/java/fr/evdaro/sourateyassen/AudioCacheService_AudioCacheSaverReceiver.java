/*
 * Listens for the saver's SAVED, CANCELLED and ERROR broadcasts and relays them through the
 * AudioCacheService it was built with. A broadcast matters only when its FILENAME extra equals the
 * service's savingFile. It then clears the saving state and starts loading any pendingFile that
 * waited for the save to end.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService_AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService_AudioCacheSaverReceiver(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String file = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
            // A broadcast with no filename, or for any file other than savingFile, is ignored and
            // changes nothing. For example, with savingFile "b", a SAVED for "a" leaves saving,
            // savingFile and pendingFile as they were.
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastSaved(file);
                // saving and savingFile are cleared before any pending load starts.
                service.saving = false;
                service.savingFile = "";
                // A null or empty pendingFile means nothing is waiting. Otherwise its name is
                // handed to loadCache first and only then reset to empty.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
            // Returning here keeps the later action checks from running.
            return;
        }
        if ("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String file = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                service.broadcastCancelled(file);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
            return;
        }
        if ("fr.evdaro.sourateyassen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String file = intent.getStringExtra("fr.evdaro.sourateyassen.extra.FILENAME");
            if (file != null && file.equals(service.savingFile)) {
                // Unlike the other two branches, this one relays no filename.
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
