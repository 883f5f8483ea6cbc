package fr.evdaro.sourateyassen;

import android.app.Activity;

/**
 * Lifecycle hooks the screens call. Start, stop and destroy are handed on to FallbackManager, which
 * tells the ad networks; the other hooks have nothing to hand on.
 */
final class ActivityLifecycleHelper {

	/**
	 * Runs just before every launch.
	 */
	static void prepare() {
	}

	/**
	 * Starts the wrapped intent from the wrapped activity.
	 */
	static void launch(Activity caller, ActivityIntentWrapper wrapper) {
		// The start uses the wrapper's activity, so caller may be any activity, or even null.
		wrapper.activity.startActivity(wrapper.intent);
	}

	static void onCreate(Activity activity) {
	}

	static void onStart(Activity activity) {
		FallbackManager.dispatchActivityStart(activity);
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
		FallbackManager.dispatchActivityStop(activity);
	}

	/**
	 * Called only by screens whose playlist is expandable.
	 */
	static void onRestart() {
	}

	/**
	 * No finishing check is made, so every destroy is passed on.
	 */
	static void onDestroy(Activity activity) {
		FallbackManager.dispatchActivityDestroy(activity);
	}

	static void onBackPressed(Activity activity) {
	}
}
