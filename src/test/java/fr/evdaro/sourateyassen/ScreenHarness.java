package fr.evdaro.sourateyassen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;

import com.actionbarsherlock.app.SherlockListActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the three screen test classes share: the two services bound to real instances, a screen
 * opened with its playlist manager's requests run, and the waits for the track info dialog.
 */
final class ScreenHarness {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private ScreenHarness() {
	}

	/**
	 * The screens bind both services; each connection gets its own service's binder. Returns the
	 * bound AudioService.
	 */
	static AudioService bindServices() {
		Application app = RuntimeEnvironment.getApplication();
		AudioService audioService = Robolectric.setupService(AudioService.class);
		// The screen's binding is looked up by this intent, so its START action must match the
		// intent the screen binds with, or no binder is handed back.
		bindTo(new Intent("fr.evdaro.sourateyassen.audio.action.START", null, app, AudioService.class), audioService);
		bindTo(new Intent(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class));
		return audioService;
	}

	private static void bindTo(Intent intent, Service service) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a screen and runs its playlist manager's requests (load, expand, save) as the manager's
	 * worker would; an expandable playlist with no saved file is expanded from the arrays.
	 */
	@SuppressWarnings("unchecked")
	static SherlockListActivity open(Class<?> screen) {
		Application app = RuntimeEnvironment.getApplication();
		// setup() runs create, start and resume. The idle then runs what those posted, which
		// includes the manager's start requests.
		SherlockListActivity activity = Robolectric.buildActivity((Class<SherlockListActivity>) screen).setup().get();
		idle();
		Intent intent;
		// Drains every started intent until none is left. Intents for other services are dropped
		// here, and handling a request can queue the next one (load, then expand, then save).
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				try {
					// handleIntent runs onHandleIntent on the test thread in place of the
					// IntentService worker.
					Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent).create().handleIntent();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				// Delivers on the main looper what the manager posted back before the next request
				// is taken.
				idle();
			}
		}
		return activity;
	}

	/**
	 * The next started intent for the given service, skipping the others.
	 */
	static Intent nextStarted(Class<?> service) {
		Intent intent;
		// The empty body discards intents for other services. The result is null once the queue
		// runs out.
		while (((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				&& !intent.getComponent().getClassName().equals(service.getName())) {
		}
		return intent;
	}

	static MenuItem contextItem(int group, int row) {
		// The screens read the group id as the context action and the item id as the row.
		return new RoboMenuItem(RuntimeEnvironment.getApplication()) {
			{
				setGroupId(group);
				setItemId(row);
			}
		};
	}

	/**
	 * Waits for the track info dialog that follows the progress dialog while the info loads.
	 */
	static Dialog awaitTrackInfo() throws InterruptedException {
		Dialog dialog = null;
		// Up to 200 tries of 10 ms, about 2 s. ProgressDialog extends AlertDialog, so it is
		// excluded explicitly. After a timeout the latest dialog is returned as it is, which may
		// be the progress dialog or null.
		for (int i = 0; (i < 200) && (!((dialog = ShadowDialog.getLatestDialog()) instanceof AlertDialog) || (dialog instanceof ProgressDialog)); i++) {
			// The sleep lets the info loading thread run, and the idle then delivers what it
			// posted.
			Thread.sleep(10);
			idle();
		}
		return dialog;
	}

	/**
	 * Recreates a screen from the state that it saved while an asset's info was loading: the
	 * loading dialog 3 is saved as Android saves a showing managed dialog (the shadow's showDialog
	 * keeps it apart), so it is restored before the manager has delivered the new instance's
	 * playlist. Returns the new instance's info dialog 2 once it shows.
	 */
	static Dialog restoreWhileTrackInfoLoads(Class<? extends Activity> screen, Bundle state) throws InterruptedException {
		Bundle dialogs = new Bundle();
		// These keys follow the bundle Activity uses for managed dialogs: the id list, then
		// "android:dialog_" plus each id, all inside "android:savedDialogs".
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		// The latest dialog is taken to be loading dialog 3, shown by the context action just
		// before.
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		Activity second = Robolectric.buildActivity(screen).setup(state).get();
		// Same 2 s budget as awaitTrackInfo. The result is null if dialog 2 never shows.
		for (int i = 0; (i < 200) && (shadowOf(second).getDialogById(2) == null); i++) {
			Thread.sleep(10);
			idle();
		}
		return shadowOf(second).getDialogById(2);
	}
}
