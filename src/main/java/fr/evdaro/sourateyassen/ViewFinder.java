package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Finds the view with the given id within a view, or null.
 */
final class ViewFinder {

	/**
	 * The view must not be null. The search covers the view itself and its descendants.
	 */
	static View findView(View view, int id) {
		return view.findViewById(id);
	}
}
