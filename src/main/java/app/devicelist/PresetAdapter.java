/*
 * Keeps PresetItem rows in memory for a list view, inflating a row only when no recycled view is
 * offered, and shows just each row's description.
 */
package app.devicelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvotro.capsule360.R;

import java.util.ArrayList;

/**
 * Rows of the preset list: one saved preset each, shown by its description.
 */
public class PresetAdapter extends BaseAdapter {

	private final ArrayList<PresetItem> items = new ArrayList<>();

	private final Activity activity;

	public static class PresetItem {
		/** The preset's number in the settings keys, not its list position. */
		public final int number;
		public final String name;
		/**
		 * Read only by getView; the name is not shown.
		 */
		final String description;

		public PresetItem(int number, String name, String description) {
			this.number = number;
			this.name = name;
			this.description = description;
		}
	}

	public PresetAdapter(Activity activity) {
		this.activity = activity;
	}

	public void add(PresetItem item) {
		// Does not notify; call reload() after adding, so that one refresh can follow several
		// adds.
		items.add(item);
	}

	public void remove(int position) {
		// Removes by list position and refreshes at once.
		items.remove(position);
		notifyDataSetChanged();
	}

	public void reload() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PresetItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when an earlier row is removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused, and only its text is replaced.
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.item_preset, parent, false);
		}
		TextView description = (TextView) view.findViewById(R.id.tv_preset_description);
		description.setText(getItem(position).description);
		return view;
	}
}
