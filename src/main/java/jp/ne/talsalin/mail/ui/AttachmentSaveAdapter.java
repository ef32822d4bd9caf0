/*
 * Shows attachments as a check-box list for choosing which ones to save, and keeps the chosen
 * Attachment objects in selectedItems. getView reuses convertView when one is given and colors the
 * name from SkinResourceManager according to darkTheme. It checks the box when selectedItems
 * contains that row's attachment. Each bind attaches a fresh CheckBoxClickListener2 that carries
 * this adapter, the box and the row position.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class AttachmentSaveAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Attachment[] items;
    private boolean darkTheme;

    /**
     * Raw list of chosen Attachment objects. It is package-visible, and getSelectedItems returns
     * it without copying, so changes made through either path show up the next time getView runs.
     */
    ArrayList selectedItems;

    public AttachmentSaveAdapter(Context context, Attachment[] items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        selectedItems = new ArrayList();
    }

    /**
     * Sums the sizes of every attachment, selected or not. For example, sizes 100 and 250 give
     * 350, and an empty array gives 0.
     */
    public long getTotalSize() {
        long totalSize = 0;
        for (Attachment attachment : items) {
            totalSize += attachment.size;
        }
        return totalSize;
    }

    public Attachment getItemAt(int position) {
        return items[position];
    }

    /**
     * @param darkTheme the darkTheme to set
     */
    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public ArrayList getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewToUse = null;

        if (convertView == null) {
            // Inflated without a parent, so the layout params from the item's root XML are not
            // applied.
            viewToUse = inflater.inflate(R.layout.attachment_save_list_item, null);
        } else {
            viewToUse = convertView;
        }

        TextView nameView = (TextView) viewToUse.findViewById(R.id.attachment_name);
        // The color is looked up on every bind, so a setDarkTheme call shows on rows only as they
        // are rebound.
        Integer listItemTextColor = SkinResourceManager.getColor("attachment_save_name", darkTheme);
        nameView.setTextColor(listItemTextColor.intValue());
        
        CheckBox selectCheckBox = (CheckBox) viewToUse.findViewById(R.id.is_save);
        nameView.setText(getItemAt(position).name);
        // The box is restored from selectedItems, not from the recycled view, and the membership
        // test relies on Attachment equality.
        selectCheckBox.setChecked(selectedItems.contains(getItemAt(position)));
        selectCheckBox.setOnClickListener(new CheckBoxClickListener2(this, selectCheckBox, position));
        return viewToUse;
    }
}
