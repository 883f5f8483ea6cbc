package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.view.View;

/**
 * Told by a network that it could not place an ad, so the next one is tried.
 */
interface FallbackListener {

	void resetFallbackIndex();

	/**
	 * Gets the activity and the view the failed network was to fill.
	 */
	void getNextFallbackNetwork(Activity activity, View adView);
}
