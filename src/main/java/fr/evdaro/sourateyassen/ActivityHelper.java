package fr.evdaro.sourateyassen;

import android.app.Activity;

/**
 * Called by every screen at the end of onCreate. Nothing app-wide needs setting up per screen in
 * this build.
 */
final class ActivityHelper {

	/**
	 * Does nothing, so any screen may call it at any point.
	 */
	static void init(Activity activity) {
	}
}
