package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that only reads its activity field.
 */
public class Audio23805_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio23805 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Audio23805 activity = this.activity;
	}
}
