package fr.evdaro.sourateyassen;

import android.view.View;

/**
 * Toggles the visibility of the blinking view each time it runs.
 * 
 *
 */
final class Audio23802_BlinkRunnable implements Runnable {
	
	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------	

	final Audio23802 audio; // The Activity
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------	
	
	/**
	 * Creates the Runnable.
	 * 
	 * @param audio The Activity.
	 */	
	Audio23802_BlinkRunnable(final Audio23802 audio) {
		this.audio = audio;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public final void run() {
		// Does nothing until the blink view exists, and in that case the flag is not toggled
		// either.
		if (audio.timeCurrentView != null) {
			// The view takes the flag's current value, then the flag is flipped, so each run shows
			// the opposite of the last one.
			if (audio.showCurrentTime) {
				audio.timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the view's space, so the layout does not shift while it blinks.
				audio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			
			// The runnable never reposts itself, so the blink continues only while something keeps
			// posting it. After an odd number of runs the view is left invisible.
			audio.showCurrentTime = !audio.showCurrentTime;
		}
	}
}
