package fr.evdaro.sourateyassen;

/**
 * Stand-in for the analytics service, which is not used here: analytics is never enabled.
 */
final class AnalyticsHelper {

	static boolean isEnabled() {
		return false;
	}
}
