package fr.evdaro.sourateyassen;

/**
 * Returns true when it handles a choice itself, so the model records no history for it.
 */
interface OnChooseActivityListener {

	/**
	 * Takes no arguments, so the listener cannot tell which activity was chosen.
	 */
	boolean onChooseActivity();
}
