/*
 * Broadcast receiver holding an Audio23803 field; its onReceive does nothing with any incoming
 * intent.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23803_AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio23803 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
