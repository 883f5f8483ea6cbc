package fr.evdaro.sourateyassen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * The share item's provider: its submenu lists the activities that take the share intent, most
 * chosen first, and a choice starts that activity and is kept in the share history.
 */
public class ShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

	private final Context context;
	/**
	 * Every call looks the model up again by this name, so set it before setShareIntent and before
	 * the submenu is first prepared; a model set up under another name is not the one used.
	 */
	private String historyFileName = "share_history.xml";

	public ShareActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * No view of its own: the item shows its title and opens the submenu.
	 */
	@Override
	public View onCreateActionView() {
		return null;
	}

	@Override
	public boolean hasSubMenu() {
		return true;
	}

	/**
	 * Each item's id is the activity's position in the model.
	 */
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		// Cleared first, so preparing the submenu again does not list each activity twice.
		subMenu.clear();
		ActivityChooserModel model = ActivityChooserModel.getInstance(context, historyFileName);
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < model.getActivityCount(); i++) {
			ResolveInfo activity = model.getActivity(i);
			subMenu.add(0, i, i, activity.loadLabel(pm)).setIcon(activity.loadIcon(pm))
					.setOnMenuItemClickListener(this);
		}
	}

	public boolean onMenuItemClick(MenuItem item) {
		// The item id is the model position given in onPrepareSubMenu. A null intent starts
		// nothing.
		Intent intent = ActivityChooserModel.getInstance(context, historyFileName).chooseActivity(item.getItemId());
		if (intent != null) {
			context.startActivity(intent);
		}
		// Returns true even when nothing was started, so the click always counts as handled.
		return true;
	}

	/**
	 * Sets the history file name.
	 */
	public void setShareHistoryFileName(String historyFileName) {
		this.historyFileName = historyFileName;
	}

	/**
	 * Sets the intent to share.
	 */
	public void setShareIntent(Intent shareIntent) {
		ActivityChooserModel.getInstance(context, historyFileName).setIntent(shareIntent);
	}
}
