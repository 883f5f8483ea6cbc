package fr.evdaro.sourateyassen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in play order, one row per track: its title, its description when it
 * has one, and a mark on the current track.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	/**
	 * Shows another playlist, or the same one after its order or current track changed.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null playlist shows an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they do not follow a track when the order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its old text and visibilities, so every view below is set on each
		// call.
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutId, parent, false);
		AudioItem item = getItem(position);
		TextView title = (TextView) row.findViewById(R.id.list_row_title);
		TextView description = (TextView) row.findViewById(R.id.list_row_description);
		String text = (item != null) ? item.getDescription() : null;
		title.setText((item != null) ? item.getTitle() : "");
		description.setText(text);
		// GONE rather than INVISIBLE, so an empty description takes no space.
		description.setVisibility(((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE);
		// INVISIBLE keeps the mark's space in every row, current or not.
		row.findViewById(R.id.list_row_current).setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
