package fr.evdaro.sourateyassen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts.
 */
public class Audio23806_AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * onReceive does not read this field, so broadcasts never affect the activity.
     */
    Audio23806 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling in this screen
    }
}
