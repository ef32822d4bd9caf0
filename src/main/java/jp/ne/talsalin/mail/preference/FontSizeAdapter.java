/*
 * Supplies the rows of the font size picker dialog from the entries and entry values cached by
 * FontSizeListPreference. Each row shows its label in the font size named by its entry value, and
 * its radio button is checked when that value is the preference's current value. Text color and
 * row background come from the current skin.
 */
package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

class FontSizeAdapter extends BaseAdapter {
    final FontSizeListPreference preference;
    private LayoutInflater inflater;

    public FontSizeAdapter(FontSizeListPreference preference) {
        super();

        this.preference = preference;
        inflater = (LayoutInflater)preference.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // One row per entry value; entries is read at the same positions, so both arrays must be
        // the same length.
        return preference.entryValues.length;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Items are identified only by their position; the click listener maps the position back
        // to an entry value.
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 初回（Viewがまだ無い場合）
        if (convertView == null) {
            // The row background is set only when a row is first inflated; a recycled row keeps
            // it.
            convertView = inflater.inflate(R.layout.font_size_list_item, null);
            // Itemの背景（選択時に変化する）をセット
            convertView.setBackgroundDrawable(SkinResourceManager.getDrawable(
                    "font_size_list_item_selector", preference.highlighted));
        }
        // Item内のテキスト表示用View
        TextView tv = (TextView)convertView.findViewById(R.id.font_size_label);
        tv.setTextColor(SkinResourceManager.getColor("font_size_item_label_text_color",
                preference.highlighted).intValue());
        // Item内の選択状態表示用RadioButton
        RadioButton rb = (RadioButton)convertView.findViewById(R.id.font_size_radio_button);
        // 返値となるViewにテキスト、テキストサイズをセット
        tv.setText(preference.entries[position]);
        // Entry values must be numeric strings: a value of "18" draws the label at 18 scaled
        // pixels, while a non-numeric value makes parseFloat throw.
        tv.setTextSize(Float.parseFloat(preference.entryValues[position].toString()));
        // 選択中のエントリか否かに従って、RadioButtonをチェック状態にする
        boolean checked = preference.entryValues[position].equals(preference.getValue());
        // Set on every call, because a recycled row may still be checked from the position it
        // showed before.
        rb.setChecked(checked);

        return convertView;
    }
}
