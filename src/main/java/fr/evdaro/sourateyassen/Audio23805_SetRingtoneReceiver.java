/*
 * Accepts the ringtone service's set and error broadcasts and takes no action on either one, so
 * neither result changes the screen.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23805_SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio23805 activity;
	
	public Audio23805_SetRingtoneReceiver(Audio23805 activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action))
		{
		}
		else if ("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action))
		{
		}
	}
}
