/*
 * Supplies the rows of a two-choice list, each row showing a title, a description and a radio
 * button. The title and description arrays come from string resources picked by the internal flag.
 * A caller moves the check mark by passing a new position to setSelectedIndex, which redraws the
 * list.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;

/**
 *
 * Adapter for BackupRestoreOption dialog
 */
public class BackupRestoreOptionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private String[] items;
    private String[] descriptions;
    /**
     * Position whose radio button is checked; it starts at the first row.
     */
    private int selectedIndex = 0;

    public BackupRestoreOptionAdapter(Context context, boolean internal) {
        inflater = LayoutInflater.from(context);

        // Titles and descriptions are read as parallel arrays, so entry i of each belongs to row
        // i.
        items = context.getResources().getStringArray(internal
                ? R.array.internal_backup_restore_items : R.array.external_backup_restore_items);
        descriptions = context.getResources().getStringArray(internal
                ? R.array.internal_backup_restore_items_desc
                        : R.array.external_backup_restore_items_desc);
    }

    public void setSelectedIndex(int index) {
        if (selectedIndex != index) {
            selectedIndex = index;
            // The list is redrawn only when the index actually changes, so repeated calls with the
            // same index do nothing.
            notifyDataSetChanged();
        }
    }

    public int getCount() {
        // The count is fixed at two rows, so only the first two entries of each array are ever
        // shown.
        return 2;
    }

    public Object getItem(int position) {
        return items[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.backup_restore_option_item, null);
        }
        ((TextView)view.findViewById(R.id.text1)).setText(items[position]);
        ((TextView)view.findViewById(R.id.text2)).setText(descriptions[position]);
        ((RadioButton)view.findViewById(R.id.radioButton))
                .setChecked(position == selectedIndex);
        return view;
    }
 }
