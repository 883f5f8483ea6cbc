/*
 * Receives broadcasts for the Audio23802 screen, keeping a reference to it from construction;
 * onReceive reads the intent action and compares it with the ringtone-set and error actions.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23802_SetRingtoneReceiver extends BroadcastReceiver {
	   final Audio23802 activity;
	   
	   public Audio23802_SetRingtoneReceiver(
	         Audio23802 activity) {
	      super();
	      this.activity = activity;
	   }
	   
	   @Override
	   public void onReceive(Context context, Intent intent) {
	      String action = intent.getAction();
	      if (!"fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
	         "fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action);
	      }
	   }
	   
	}
