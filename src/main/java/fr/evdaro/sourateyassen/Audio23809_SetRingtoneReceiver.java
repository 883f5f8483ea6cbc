/*
 * Checks incoming broadcasts against the ringtone service's RINGTONE_SET and ERROR actions for the
 * Audio23809 activity it holds. Other actions fall through with no effect.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for updates from the SetRingtoneService. */
public class Audio23809_SetRingtoneReceiver extends BroadcastReceiver {
	final Audio23809 activity;
	
    public Audio23809_SetRingtoneReceiver(Audio23809 audio23809) {
    	activity = audio23809;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		if ("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
