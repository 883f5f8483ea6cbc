package fr.evdaro.sourateyassen;

import java.util.List;

/**
 * Orders the activities by the history of choices.
 */
interface HistoryPolicy {

	/**
	 * Returns nothing, so any new order has to be made in the activities list itself.
	 */
	void sort(List activities, List historicalRecords);
}
