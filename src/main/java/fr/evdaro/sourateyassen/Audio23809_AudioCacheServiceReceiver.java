/*
 * Receives broadcasts without acting on them: onReceive returns at once and reads neither the
 * intent nor the activity field.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for updates from the AudioCacheService. */
public class Audio23809_AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio23809 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
