package fr.evdaro.sourateyassen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * What the screens share around their action bar: the app name for the share text, the theme, the
 * action bar set-up, the parent screen for Up and the default options menu.
 */
final class ActionBarHelper {

	/**
	 * The application name, which the share text falls back on when no track is known.
	 */
	static String getAppName(Context context, int themeId) {
		// themeId does not affect the result; the name comes from the app_name string alone.
		return context.getString(R.string.app_name);
	}

	/**
	 * The resource id of the application's theme.
	 */
	static int getThemeId(Context context) {
		// Zero when the manifest gives the application no theme.
		return context.getApplicationInfo().theme;
	}

	/**
	 * homeAsUp shows the Up affordance, which handleOptionsItem answers through android.R.id.home.
	 */
	static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
		actionBar.setDisplayUseLogoEnabled(useLogo);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		// Passing true lets the style's values overwrite attributes the activity theme already
		// holds.
		activity.getTheme().applyStyle(themeId, true);
	}

	/**
	 * Applies the theme again to the action bar when a screen comes back.
	 */
	static void applyActionBarTheme(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			// The action bar's themed context carries a theme separate from the activity's, so it
			// is restyled on its own.
			actionBar.getThemedContext().getTheme().applyStyle(themeId, true);
		}
	}

	/**
	 * The full class name the manifest gives as the activity's parent, or null.
	 */
	static String getParentActivityName(Activity activity) {
		try {
			Bundle metaData = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
					PackageManager.GET_META_DATA).metaData;
			// This is the key the support library reads for a declared parent activity.
			return (metaData != null) ? metaData.getString("android.support.PARENT_ACTIVITY") : null;
		} catch (PackageManager.NameNotFoundException e) {
			// An activity the package manager cannot find has no parent, so Up falls through to
			// false.
			return null;
		}
	}

	/**
	 * The default options menu: about opens dialog 0, Up goes back to the parent screen. Returns
	 * false for any other item.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			String parent = getParentActivityName(activity);
			if (parent != null) {
				// CLEAR_TOP returns to the parent already in the task, closing the screens above it.
				Intent intent = new Intent().setClassName(activity, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ActivityLauncher.launchIntent(activity, intent);
				// The current screen is finished after the launch, so it does not stay below the
				// parent.
				activity.finish();
				return true;
			}
		}
		// Up with no declared parent also returns false, leaving the item to the caller.
		return false;
	}
}
