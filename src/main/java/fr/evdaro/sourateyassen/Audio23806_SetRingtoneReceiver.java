/*
 * Receives ringtone-service broadcasts. The RINGTONE_SET and ERROR actions are matched but change
 * nothing, and other actions are ignored.
 */
package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio23806_SetRingtoneReceiver extends BroadcastReceiver {

    final Audio23806 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("fr.evdaro.sourateyassen.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("fr.evdaro.sourateyassen.SetRingtoneService.ERROR".equals(action)) {
        }
    }

    public Audio23806_SetRingtoneReceiver(final Audio23806 activity) {
        this.activity = activity;
    }
}
