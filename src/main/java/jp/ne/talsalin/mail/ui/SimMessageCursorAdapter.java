/*
 * Binds each cursor row to a list item for the ManageSimMessages screen. It reuses
 * MessageListAdapter, but bindItemView goes straight to bindTextViews. Colors, the date format and
 * the envelope drawable all depend on the screen's dark-theme flag. Every row gets the same read
 * icon and list selector background.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.PhoneUtils;

class SimMessageCursorAdapter extends MessageListAdapter {

    final ManageSimMessages messages;

    public SimMessageCursorAdapter(ManageSimMessages messages,
        Context context) {
        super(context);
        this.messages = messages;
    }

    private void setReadIcon(View messageView, boolean darkTheme) {
        messageView.setBackgroundResource(android.R.drawable.list_selector_background);
        ((ImageView) messageView.findViewById(R.id.envelope_icon))
            .setImageDrawable(SkinResourceManager.getDrawable("read_sms", darkTheme));
    }

    @Override
    protected void bindItemView(View view, Context context, Cursor cursor,
        int subject_column) {
        bindTextViews(view, context, cursor, subject_column);
    }

    @Override
    protected void bindTextViews(View view, Context context, Cursor cursor,
        int subject_column) {
        TextView fromAddress = (TextView) view.findViewById(R.id.sender);
        boolean darkTheme = this.messages.isDarkTheme();
        fromAddress.setTextColor(SkinResourceManager.getColor("message_list_item_from_address_color", darkTheme));
        TextView subject =
            (TextView) view.findViewById(R.id.subject);
        subject.setTextColor(SkinResourceManager.getColor("inbox_message_item_subject_text_color", darkTheme));
        TextView date = (TextView) view.findViewById(R.id.date);
        date.setTextColor(SkinResourceManager.getColor("inbox_message_item_date_text_color", darkTheme));
        long timestamp =
            cursor.getLong(cursor
                .getColumnIndexOrThrow("date"));
        date.setText(PhoneUtils.formatTimestamp(this.messages, timestamp, !darkTheme));
        setReadIcon(view, darkTheme);
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // cursor must supply date, address, body and status.
        int index = cursor.getColumnIndexOrThrow("address");
        fromAddress.setText(formatAddress(cursor.getString(index)));
        int subjectColumn =
            cursor.getColumnIndexOrThrow("body");
        String subjectContent =
            cursor.getString(subjectColumn);
        // The body goes into the subject view with emoticons replaced. Null or empty text is
        // cleared explicitly, since CursorAdapter reuses row views.
        if (!TextUtils.isEmpty(subjectContent)) {
            subject.setText(EmoticonReplacer
                .getInstance(context).replaceEmoticons(subjectContent));
        }
        else {
            subject.setText("");
        }
        index = cursor.getColumnIndexOrThrow("status");
        int smsStatusId = cursor.getInt(index);
        // Status 3 is shown in bold
        if (smsStatusId != 3) {
            // Both branches set the typeface, so a reused row never keeps bold from an earlier
            // status.
            fromAddress.setTypeface(Typeface.DEFAULT);
        } else {
            fromAddress.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

}
