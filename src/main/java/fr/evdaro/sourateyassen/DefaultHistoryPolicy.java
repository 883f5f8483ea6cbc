package fr.evdaro.sourateyassen;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the records of its package, the newest counting most (each older record
 * counts 0.95 times the one after it), and sorts the heaviest first.
 */
final class DefaultHistoryPolicy implements HistoryPolicy {

	public final void sort(List activities, List historicalRecords) {
		Map packageToActivity = new HashMap();
		for (int i = 0; i < activities.size(); i++) {
			ActivityResolveInfo activity = (ActivityResolveInfo) activities.get(i);
			// Reset on every call, so weights never carry over between sorts.
			activity.weight = 0.0F;
			packageToActivity.put(activity.resolveInfo.activityInfo.packageName, activity);
		}
		float recordWeight = 1.0F;
		// Records run oldest to newest, so the walk starts from the newest. Example: records A, B,
		// A of weight 1 give A 1 + 0.9025 = 1.9025 and B 0.95.
		for (int i = historicalRecords.size() - 1; i >= 0; i--) {
			HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
			ActivityResolveInfo activity = (ActivityResolveInfo) packageToActivity.get(record.activity.getPackageName());
			if (activity != null) {
				activity.weight += record.weight * recordWeight;
				// The factor decays only on records of a listed package; records of other packages
				// change nothing.
				recordWeight *= 0.95F;
			}
		}
		Collections.sort(activities);
	}
}
