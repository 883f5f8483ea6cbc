package fr.evdaro.sourateyassen;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The app's start: lists the nine screens by title and opens the one tapped.
 */
public class Launcher extends SherlockListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title order must match the Audio2380 class numbers, because the row position picks
		// the class.
		setListAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
	}

	/**
	 * Row N, counted from 0, opens Audio2380(N+1).
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row 0 opens Audio23801. The title of the tapped row is passed along with the class name.
		ActivityLauncher.launchActivityByName(this, "Audio2380" + (position + 1),
				(String) getListAdapter().getItem(position));
	}
}
