/*
 * Adapter for an option menu list that shows only visible OptionItems. items holds every entry in
 * insertion order, and visiblePositions maps each list position to its index in items. getCount,
 * getItem and getView all go through that map, so it must be rebuilt after items or their
 * visibility change.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.ne.talsalin.mail.R;

public class OptionMenuAdapter extends BaseAdapter {

	private ArrayList items = new ArrayList();

	private LayoutInflater inflater;
	private HashMap visiblePositions = new HashMap();

	public OptionMenuAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void rebuildVisiblePositions() {
		int i = 0;
		visiblePositions.clear();

		for (int j = 0, count = items.size(); j < count; ++j) {
			OptionItem item = (OptionItem) items.get(j);
			if (item.visible) {
				// Visible entries get consecutive positions. For example, with A hidden and B and
				// C visible, the map is 0→1 and 1→2.
				visiblePositions.put(i++, j);
			}
		}

		// Notifying after the rebuild makes the list re-query getCount and getView against the new
		// mapping.
		notifyDataSetChanged();
	}

	public int getOptionId(int i) {
		OptionItem item = (OptionItem) getItem(i);
		return item.id;
	}

	public void addOption(int id, Drawable icon, int title) {
		OptionItem item = new OptionItem(id, icon, title);
		items.add(item);
		rebuildVisiblePositions();
	}

	@Override
	public int getCount() {
		return visiblePositions.size();
	}

	@Override
	public Object getItem(int i) {
		// A position with no mapping yields null, and unboxing that null throws a
		// NullPointerException.
		int index = (Integer) visiblePositions.get(i);
		return items.get(index);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (view == null) {
			// A row layout is inflated only when no recycled view is passed in; otherwise its icon
			// and title are overwritten.
			view = inflater.inflate(R.layout.more_option_item, null);
		}

		OptionItem item = (OptionItem) getItem(i);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageDrawable(item.icon);

		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(item.title);

		return view;
	}
}
