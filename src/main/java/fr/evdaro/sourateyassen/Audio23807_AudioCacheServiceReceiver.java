/*
 * BroadcastReceiver holding an Audio23807 reference; its onReceive leaves every received intent
 * without effect.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23807_AudioCacheServiceReceiver
		extends BroadcastReceiver {
	Audio23807 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
