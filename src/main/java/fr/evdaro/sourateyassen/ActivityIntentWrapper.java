package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity and the intent it is to start, handed to ActivityLifecycleHelper.launch.
 */
final class ActivityIntentWrapper {

	/**
	 * launch starts the intent from this activity, not from its caller argument.
	 */
	final Activity activity;
	final Intent intent;

	ActivityIntentWrapper(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}
}
