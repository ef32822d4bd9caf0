/*
 * Binds rows of the message search cursor. Each row shows a mail icon, a title built from
 * addresses by the search activity's helpers, and a snippet that highlights the handler's query.
 * It also gets a click listener that opens the message with the id in column 0. Column 20 chooses
 * between the text-content layout and the address-list layout, and column 11 goes to the address
 * helpers as the message type.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

class SearchResultAdapter extends CursorAdapter {

    final SearchQueryHandler handler;

    SearchResultAdapter(SearchQueryHandler handler, Context context,
        Cursor cursor) {
        super(context, cursor);
        this.handler = handler;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Read once because both branches pass it to the activity's address helpers.
        int messageType = cursor.getInt(11);
        ((ImageView) view.findViewById(R.id.stat_icon)).setImageDrawable(
            SkinResourceManager.getDrawable("stat_notify_email"));

        TextView title = (TextView) view.findViewById(R.id.title);
        SearchActivity.TextViewSnippet snippet = (SearchActivity.TextViewSnippet) view.findViewById(R.id.subtitle);

        // view type 2 shows the address and the text content
        if (2 == cursor.getInt(20)) {
            // A single address is loaded and shown as a display name.
            title.setText(
                handler.activity.toDisplayName(
                    handler.activity.loadAddress(cursor, messageType)));
            String subtitle = handler.activity.readColumn(cursor, "textContent");
            if (!TextUtils.isEmpty(subtitle)) {
                snippet.setText(subtitle, handler.query);
            } else {
                // Empty or null text still resets the snippet, so a recycled row does not keep the
                // previous row's text.
                snippet.setText("", handler.query);
            }
        } else {
            // Other view types show all addresses joined together, with column 3 as the snippet
            // text.
            title.setText(handler.activity.joinAddresses(
                handler.activity.readAddresses(cursor, messageType)));

            String subtitle = cursor.getString(3);
            if (!TextUtils.isEmpty(subtitle)) {
                snippet.setText(subtitle, handler.query);
            } else {
                snippet.setText("", handler.query);
            }
        }

        long messageId = cursor.getLong(0);
        // A new listener on each bind, since a recycled view may now show a different message.
        view.setOnClickListener(new OpenMessageClickListener(this, messageId));
    }

    /**
     * Skin colours are applied once at inflation because they do not depend on the row; bindView
     * sets only the content.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.search_item, parent, false);
        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setTextColor(
            SkinResourceManager.getColor("search_result_title_text_color")
            .intValue());
        title.setHighlightColor(
            SkinResourceManager.getColor("search_result_text_highlight_color"));
        title.setLinkTextColor(
            SkinResourceManager.getColor("search_result_text_link_color")
            .intValue());
        final TextView subtitle = (TextView) view
                .findViewById(R.id.subtitle);
        subtitle.setHighlightColor(
            SkinResourceManager.getColor("search_result_text_highlight_color"));
        subtitle.setLinkTextColor(
            SkinResourceManager.getColor("search_result_text_link_color")
            .intValue());
        return view;
    }
}
