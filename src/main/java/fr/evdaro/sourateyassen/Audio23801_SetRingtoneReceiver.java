package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle intents sent when a ringtone has been set.
 */
public class Audio23801_SetRingtoneReceiver extends BroadcastReceiver {
	
	final Audio23801 activity;

	public Audio23801_SetRingtoneReceiver(Audio23801 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches neither name and is ignored, just as the two known results are.
		final String action = intent.getAction();
		
		// Both ringtone results are received and ignored; no UI changes follow either one.
		if ("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Do nothing
		} else if ("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action)) {
			// Do nothing
		}
	}
}
