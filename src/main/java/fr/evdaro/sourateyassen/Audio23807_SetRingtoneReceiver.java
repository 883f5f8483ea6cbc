/*
 * Receives ringtone-service broadcasts for Audio23807. It matches the RINGTONE_SET and ERROR
 * actions, but both branches take no action, and other actions fall through.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23807_SetRingtoneReceiver    
        extends BroadcastReceiver {
    final Audio23807 activity;

    public Audio23807_SetRingtoneReceiver(
            Audio23807 activity) {
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
