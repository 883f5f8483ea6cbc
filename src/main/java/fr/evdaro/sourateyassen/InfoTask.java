package fr.evdaro.sourateyassen;

/**
 * A running track info load (MetadataLoader, FileInfoTask or StreamMetadataTask). The screens
 * keep it so that they can cancel it when the dialog is cancelled or the screen is destroyed.
 */
interface InfoTask {

	/**
	 * Has the signature of AsyncTask.cancel, so AsyncTask subclasses implement it with no extra
	 * code.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
