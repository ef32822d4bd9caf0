/*
 * Supplies the rows of the mail address options dialog, one per entry of MailAddressPreference,
 * each a text row styled from the current skin. The row position is what
 * MailAddressOptionsClickListener acts on.
 */
package jp.ne.talsalin.mail.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

class MailAddressOptionsAdapter extends BaseAdapter {
    final MailAddressPreference preference;
    private LayoutInflater inflater;
    private CharSequence[] options;

    public MailAddressOptionsAdapter(MailAddressPreference preference) {
        super();

        this.preference = preference;
        inflater = (LayoutInflater)preference.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Entries are read once, when the adapter is built for each dialog.
        options = preference.getEntries();
    }

    @Override
    public int getCount() {
        return options.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 初回（Viewがまだ無い場合）
        if (convertView == null) {
            // The selector background, which shares its skin key with the font size rows, is set
            // only when a row is first inflated; recycled rows keep it.
            convertView = inflater.inflate(R.layout.mail_address_options_item, null);
            // Itemの背景（選択時に変化する）をセット
            convertView.setBackgroundDrawable(SkinResourceManager.getDrawable(
                    "font_size_list_item_selector", preference.highlighted));
        }
        // Item内のテキスト表示用View
        TextView tv = (TextView)convertView.findViewById(R.id.mail_address_options_textview);
        tv.setText(options[position]);
        // Text and color are set on every call, since a recycled row may have shown another
        // option.
        tv.setTextColor(SkinResourceManager.getColor(
                "setting_mail_address_options_item_text_color", preference.highlighted).intValue());
        return convertView;
    }

}
