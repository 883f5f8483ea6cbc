/*
 * Listens for the ringtone service's set and error broadcasts on behalf of the activity, and
 * neither action changes any state.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23803_SetRingtoneReceiver extends BroadcastReceiver {
	final Audio23803 activity;

	public Audio23803_SetRingtoneReceiver(Audio23803 theActivity) {
		activity = theActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Comparing from the constant's side means a null action matches nothing instead of
		// throwing.
		if (!"fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action);
		}
	}
}
