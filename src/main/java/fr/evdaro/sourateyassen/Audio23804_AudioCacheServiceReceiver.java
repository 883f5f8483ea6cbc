/*
 * Broadcast receiver for cache service events, and onReceive takes no action for any intent.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23804_AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio23804 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
