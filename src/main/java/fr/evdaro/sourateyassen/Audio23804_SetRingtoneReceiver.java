/*
 * Receives the ringtone service's set and error broadcasts for the activity. Both branches are
 * empty, so no intent changes any state.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23804_SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio23804 activity;
	
	public Audio23804_SetRingtoneReceiver(Audio23804 act) {
		activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
