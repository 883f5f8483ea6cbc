package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network FallbackManager can hold and fall back to. It hears of the screens' start, stop and
 * destroy through FallbackManager.
 */
abstract class FallbackNetwork {

	/**
	 * Told when this network fails, so the next network can be tried; set when chosen as a fallback.
	 */
	FallbackListener listener;
	/**
	 * Marks a network serving as a fallback; set together with listener.
	 */
	boolean isFallback;

	protected abstract boolean isEnabled();

	protected abstract boolean isAvailableForView(Activity activity, View view);

	protected abstract int getAdViewId();

	public abstract boolean isAvailable(Activity activity);

	public abstract boolean showInGroup(Activity activity, ViewGroup viewGroup, AdSlot adSlot);

	protected abstract int getPriority();

	/**
	 * The lifecycle calls do nothing by default; a network overrides only those it needs.
	 */
	void onActivityStart(Activity activity) {
	}

	void onActivityStop(Activity activity) {
	}

	void onActivityDestroy(Activity activity) {
	}
}
