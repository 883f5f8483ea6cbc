package fr.evdaro.sourateyassen;

import android.graphics.Color;

/**
 * Parses the colour literals that the screens give their views.
 */
public final class ColorParser {
	private ColorParser() {
	}

	/**
	 * Takes "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException otherwise.
	 */
	public static int parseColor(String colorString) {
		// Bad input is not replaced by a default colour; the exception reaches the caller.
		return Color.parseColor(colorString);
	}
}
