/*
 * Accepts broadcasts and ignores every intent, because onReceive has an empty body, so no cache
 * event changes the activity.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23802_AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio23802 activity;
   
   @Override
   public void onReceive(Context context, Intent intent) {
      // Cache broadcasts need no handling here.
   }

}
