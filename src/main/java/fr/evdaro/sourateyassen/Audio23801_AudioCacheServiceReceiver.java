/*
 * Receives broadcasts for the player screen, but its onReceive handles no intent at all.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23801_AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio23801 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
