package fr.evdaro.sourateyassen;

import android.content.pm.ResolveInfo;

/**
 * An activity that can handle the model's intent, with the weight its history gives it; heavier
 * activities sort first.
 */
final class ActivityResolveInfo implements Comparable {

	final ResolveInfo resolveInfo;
	float weight;

	ActivityResolveInfo(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	public final int compareTo(Object other) {
		// The arguments are swapped so a larger weight sorts first: 2.0 comes before 0.5.
		return Float.compare(((ActivityResolveInfo) other).weight, weight);
	}
}
