/*
 * Covers the app shell under Robolectric: the launcher list and how it starts screens, a screen's
 * lifecycle reaching the primary ad network, its about and Up menu items, and the share provider.
 * A RecordingNetwork is placed into FallbackManager's static primaryNetwork by reflection to log
 * which lifecycle hooks run. Share targets are fake activities registered with the shadow package
 * manager through target. Two tests wait on background threads, polling for the history file or
 * the loaded records before asserting.
 */
package fr.evdaro.sourateyassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher, a screen's lifecycle hooks and default menu (about, Up), the share provider and
 * its history.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	/**
	 * setup runs the whole launch sequence, so the list adapter is ready when this returns.
	 */
	private static Activity launcher() {
		return Robolectric.buildActivity(Launcher.class).setup().get();
	}

	@Test
	public void launcherListsNineScreensAndATapStartsOne() {
		Launcher launcher = (Launcher) launcher();
		ListAdapter titles = launcher.getListAdapter();
		assertEquals(9, titles.getCount());
		// Nine titles, and index 8 is the ninth, "Recitation 9".
		assertEquals("Recitation 9", titles.getItem(8));

		// Row 2 is the third title and must start Audio23803 with CLEAR_TOP set.
		shadowOf(launcher.getListView()).performItemClick(2);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio23803.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// An unknown screen starts nothing
		ActivityLauncher.launchActivityByName(launcher, "Audio99999", "Unknown");
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}

	/**
	 * Logs the start, stop and destroy hooks in call order; every other hook keeps AdNetworkOne's
	 * behaviour.
	 */
	static class RecordingNetwork extends AdNetworkOne {
		final List<String> calls = new ArrayList<String>();
		@Override void onActivityStart(Activity a) { calls.add("start"); }
		@Override void onActivityStop(Activity a) { calls.add("stop"); }
		@Override void onActivityDestroy(Activity a) { calls.add("destroy"); }
	}

	@Test
	public void screenLifecycleReachesTheAdNetworksAndItsMenuOffersAboutAndUp() throws Exception {
		// primaryNetwork is static, hence the null target in set; the recording network replaces
		// it for this test only.
		Field slot = FallbackManager.class.getDeclaredField("primaryNetwork");
		slot.setAccessible(true);
		RecordingNetwork network = new RecordingNetwork();
		slot.set(null, network);
		// No player or cache is needed here: the screen's binds are refused
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
		ActivityController<Audio23801> controller = Robolectric.buildActivity(Audio23801.class).setup();
		Audio23801 screen = controller.get();
		// setup has started the screen but not stopped it, so only start is logged.
		assertEquals("[start]", network.calls.toString());
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);

		// The about item must be handled and open an AlertDialog with the app's title and version.
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.about)));
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("About Sourate Yassen", shadowOf(about).getTitle().toString());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

		// The manifest names the launcher as the screen's parent
		assertTrue(screen.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "Up")));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Launcher.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Going Up starts the launcher with CLEAR_TOP and also finishes this screen.
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
		// Pause has no hook in RecordingNetwork, so tearing down adds only stop and destroy.
		assertEquals("[start, stop, destroy]", network.calls.toString());
		// Puts the static slot back to null so later tests do not see the recording network.
		slot.set(null, null);
	}

	/**
	 * Makes the package manager resolve the intent to a fake activity com.example.<name>.Share in
	 * package com.example.<name>, labelled with the name.
	 */
	private static ResolveInfo target(Activity activity, Intent intent, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example." + name;
		info.activityInfo.name = "com.example." + name + ".Share";
		info.nonLocalizedLabel = name;
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
		return info;
	}

	@Test
	public void shareSubmenuStartsTheChosenTargetAndKeepsHistory() throws Exception {
		Activity activity = launcher();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		target(activity, share, "mail");
		ShareActionProvider provider = new ShareActionProvider(activity);
		// A history file of its own keeps this test from reading records written by others.
		provider.setShareHistoryFileName("test_history.xml");
		provider.setShareIntent(share);
		SubMenu submenu = new MenuBuilder(activity).addSubMenu("Share");
		provider.onPrepareSubMenu(submenu);
		assertEquals(1, submenu.size());
		assertEquals("mail", submenu.getItem(0).getTitle().toString());

		// Picks the submenu item with id 0, the only target, which must start with the share
		// intent's type and the target's component.
		submenu.performIdentifierAction(0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.mail.Share", started.getComponent().getClassName());
		assertEquals("text/plain", started.getType());
		// The choice is written to the history file in the background
		java.io.File history = activity.getFileStreamPath("test_history.xml");
		// Polls for up to 100 times 20 ms, two seconds in all, for the background write.
		for (int i = 0; i < 100 && !history.exists(); i++) {
			Thread.sleep(20);
		}
		assertTrue(history.exists());
	}

	@Test
	public void historyReadFromFilePutsTheMostChosenFirst() throws Exception {
		Activity activity = launcher();
		FileOutputStream out = activity.openFileOutput("read_history.xml", 0);
		// The only record is for chat, with weight 1.0, so chat has history and mail has none.
		out.write(("<?xml version='1.0' encoding='UTF-8' ?><historical-records>"
				+ "<historical-record activity=\"com.example.chat/com.example.chat.Share\" time=\"1\" weight=\"1.0\" />"
				+ "</historical-records>").getBytes("UTF-8"));
		out.close();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		target(activity, share, "mail");
		target(activity, share, "chat");
		ActivityChooserModel model = ActivityChooserModel.getInstance(activity, "read_history.xml");
		model.setIntent(share);
		// Records load off the main thread; idling the main looper lets anything posted back run,
		// and the loop stops after two seconds at most.
		for (int i = 0; i < 100 && model.historicalRecords.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both targets resolve, and chat must come first because it is the one with a recorded
		// choice.
		assertEquals("com.example.chat", model.getDefaultActivity().activityInfo.packageName);
	}
}
