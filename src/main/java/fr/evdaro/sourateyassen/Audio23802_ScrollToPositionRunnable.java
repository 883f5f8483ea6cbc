package fr.evdaro.sourateyassen;

import android.widget.ScrollView;

/**
 * Used to scroll the dialog after it's been shown.
 * 
 *
 */
final class Audio23802_ScrollToPositionRunnable implements Runnable {

	//--------------------------------------------------------------------------------------------
	// Member variables
	//--------------------------------------------------------------------------------------------
	
	final Audio23802 audio; // The Activity
	final ScrollView scrollView; // The ScrollView to configure
	
	//--------------------------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------------------------

	/**
	 * Creates the Runnable.
	 * 
	 * @param audio The Activity.
	 * @param scrollView The view.
	 */
	Audio23802_ScrollToPositionRunnable(final Audio23802 audio, final ScrollView scrollView) {
		// The offset is read from the activity each time run() executes, not when the runnable is
		// built, so the value of trackInfoScrollY at run time is the one applied.
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	//--------------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------------
	
	@Override
	public final void run() {
		// Only the vertical position is restored; the horizontal scroll is always 0.
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
