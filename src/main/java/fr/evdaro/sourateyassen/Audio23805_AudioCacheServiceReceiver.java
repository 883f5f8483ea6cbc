package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that keeps its activity field; onReceive takes no action.
 */
public class Audio23805_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio23805 activity;

	/**
	 * Every cache broadcast is accepted and dropped; no activity state changes.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
