/*
 * Cursor adapter for the conversation thread list. Recipients come from column 3, a
 * space-separated list of contact ids that becomes an "_id in (...)" query against the contact
 * provider. One match gives a primary recipient with a photo, while several give a joined address
 * list and the more-recipients icon. bindView also fills subject, time, and attachment, draft,
 * failure and read state from fixed cursor columns, styled with skin colours and drawables. A
 * CountListener, if set, hears the new count after each content change.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.ContactContract;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;

public class ThreadListAdapter extends CursorAdapter {
    Context context;

    /**
     * Columns for getRecipientAddresses, which needs only addresses.
     */
    public static final String[] ADDRESS_PROJECTION = new String[] { "address" };

    /**
     * Columns for loadRecipient: index 0 is the display name and index 1 the address, matching the
     * getString calls there.
     */
    public static final String[] DISPLAY_PROJECTION = new String[] {
            "display_name",
            "address" };

    private LayoutInflater inflater;

    /**
     * Null disables count callbacks.
     */
    private CountListener countListener;

    /**
     * Set from the activity's simple mode; when true, bindView skips the contact photo selector
     * background. ContactsClickListener also passes it to the contact dialog's adapter.
     */
    boolean plainBackground;

    public ThreadListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        // The count is read after the superclass has handled the change, so the listener sees the
        // refreshed row count.
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }

    /**
     * Adds every matched contact's address to allRecipients and returns a recipient only when
     * exactly one contact matches; zero or several matches return null. Example: ids "4 9" become
     * the selection "_id in (4, 9)", two rows come back, both addresses are added, and null is
     * returned. Empty or null ids skip the query entirely.
     */
    private RecipientAddress loadRecipient(Cursor cursor,
            ArrayList allRecipients) {
        RecipientAddress primary = null;
        String ids = cursor.getString(3);
        if (!TextUtils.isEmpty(ids)) {
            String selection = "_id in ("
                    + ids.replace(" ", ", ") + ")";
            ContentResolver cr = context.getContentResolver();
            Cursor pcursor = cr.query(ContactContract.contentUri,
                    DISPLAY_PROJECTION, selection, null, null);
            // A null cursor from the resolver counts as no match and leaves allRecipients empty.
            if (pcursor != null) {
                try {
                    if (pcursor.getCount() == 1) {
                        pcursor.moveToFirst();
                        primary = RecipientAddress.create(pcursor.getString(1),
                                pcursor.getString(0), true);
                        allRecipients.add(primary.getAddress());
                    } else {
                        while (pcursor.moveToNext()) {
                            RecipientAddress r = RecipientAddress.create(pcursor
                                    .getString(1), pcursor.getString(0), true);
                            allRecipients.add(r.getAddress());
                        }
                    }
                } finally {
                    // Closed in finally, so the contact cursor is released even when building an
                    // address throws.
                    pcursor.close();
                }
            }
        }
        return primary;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder keeps each child view and is stored as the view's tag, so bindView avoids
        // repeated lookups. Skin text colours are set once here rather than on each bind.
        ThreadListViewHolder holder = new ThreadListViewHolder();
        View itemView = inflater.inflate(R.layout.message_thread_list_item,
                parent, false);
        holder.contactPhoto = (ImageView) itemView
                .findViewById(R.id.contact_photo);
        holder.recipientList = (TextView) itemView
                .findViewById(R.id.recipient_list);
        holder.recipientList.setTextColor(SkinResourceManager.getColor(
                "thread_message_list_recipient_list_color")
                .intValue());
        holder.draftLabel = (TextView) itemView.findViewById(R.id.draft_label);
        holder.draftLabel.setTextColor(SkinResourceManager.getColor(
                "message_thread_list_item_draft_label_text_color")
                .intValue());
        holder.snippetView = (TextView) itemView.findViewById(R.id.snippet);
        holder.snippetView.setTextColor(SkinResourceManager.getColor(
                "thread_message_list_snippet_color").intValue());
        holder.timeView = (TextView) itemView.findViewById(R.id.time_view);
        holder.timeView.setTextColor(SkinResourceManager.getColor(
                "thread_message_list_time_color").intValue());
        holder.attachmentIcon = (ImageView) itemView
                .findViewById(R.id.attachement_view_in_thread);
        holder.sendFailIcon = (ImageView) itemView
                .findViewById(R.id.send_fail_icon);
        itemView.setTag(holder);

        return itemView;
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        ThreadListViewHolder holder = (ThreadListViewHolder) view.getTag();
        // The position is captured for the photo click listener, which later re-queries recipients
        // at that position.
        final int pos = cursor.getPosition();
        if (!plainBackground) {
            holder.contactPhoto
                    .setBackgroundDrawable(SkinResourceManager
                            .getDrawable("contact_photo_selector_background"));
        }
        // A fresh listener is attached on every bind because recycled views show other rows.
        holder.contactPhoto.setOnClickListener(new ContactsClickListener(this,
                pos));
        ArrayList allRecipients = new ArrayList();
        RecipientAddress primary = loadRecipient(cursor, allRecipients);
        // Both empty means there were no ids or no matching contacts; the photo shows the
        // no-avatar image and stops responding to clicks.
        if (primary == null && allRecipients.isEmpty()) {
            holder.recipientList.setText(R.string.no_recipient);
            holder.contactPhoto.setImageDrawable(SkinResourceManager
                    .getDrawable("ic_thread_no_avatar"));
            holder.contactPhoto.setClickable(false);
        } else {
            String formattedList = PhoneUtils.joinAddresses(allRecipients);
            holder.recipientList.setText(formattedList);

            // Only a single recipient gets a contact photo, bounded to the placeholder's intrinsic
            // height and width; several recipients show the more-recipients icon.
            if (primary != null) {
                // Load contact photo.
                Drawable placeholder = SkinResourceManager
                        .getDrawable("ic_thread_no_avatar");
                Drawable personal = primary.getPhoto(placeholder);
                MessageUtil.setBoundedImage(holder.contactPhoto, personal,
                        placeholder.getIntrinsicHeight(), placeholder
                                .getIntrinsicWidth());
            } else {
                holder.contactPhoto.setImageDrawable(SkinResourceManager
                        .getDrawable("ic_thread_list_more_recipient"));
            }
            holder.contactPhoto.setClickable(true);
        }

        // Load the subject into the snippet view.
        EmoticonReplacer er = EmoticonReplacer.getInstance(context);
        // Column 4 holds the subject; emoticons are replaced only when it is non-null, and a null
        // or empty subject shows the no-subject text.
        CharSequence subject = cursor.getString(4);
        if (subject != null) {
            subject = er.replaceEmoticons(subject);
        }

        holder.snippetView
                .setText(TextUtils.isEmpty(subject) ? context
                        .getString(R.string.thread_list_no_subject) : subject);

        // Column 1 holds the timestamp shown in the time view.
        long timestamp = cursor.getLong(1);
        holder.timeView.setText(PhoneUtils.formatTimestamp(context, timestamp,
                true));

        // Attachment, read, draft and send-failure flags come from columns 5, 6, 7 and 8, each
        // treated as set when non-zero.
        if (hasAttachment(cursor)) {
            holder.attachmentIcon.setVisibility(View.VISIBLE);
            holder.attachmentIcon
                    .setImageDrawable(SkinResourceManager
                            .getDrawable("ic_header_info_attachment_list"));
        } else {
            holder.attachmentIcon.setVisibility(View.GONE);
        }

        if (hasDraft(cursor)) {
            holder.draftLabel.setVisibility(View.VISIBLE);
        } else {
            holder.draftLabel.setVisibility(View.GONE);
        }
        if (hasSendFailed(cursor)) {
            holder.sendFailIcon.setVisibility(View.VISIBLE);
            holder.sendFailIcon
                    .setImageDrawable(SkinResourceManager
                            .getDrawable("ic_alert_failed"));
        } else {
            holder.sendFailIcon.setVisibility(View.GONE);
        }
        // Read rows get the platform list selector; unread rows get the skin's unread selector
        // drawable.
        if (isRead(cursor)) {
            view.setBackgroundResource(android.R.drawable.list_selector_background);
        } else {
            view.setBackgroundDrawable(SkinResourceManager
                    .getDrawable("unread_inbox_selector_background"));
        }
    }

    /**
     * Returns the addresses of the row's contact ids in the order the provider returns them, with
     * no single-match special case; e.g. ids "4 9" give both addresses. A null cursor from the
     * resolver yields an empty list.
     */
    public ArrayList getRecipientAddresses(int position) {
        Cursor cursor = (Cursor) getItem(position);
        ArrayList recipients = new ArrayList();
        String ids = cursor.getString(3);
        String selection = "_id in ("
                + ids.replace(" ", ", ")
                + ")";
        ContentResolver cr = context.getContentResolver();
        Cursor pcursor = cr.query(ContactContract.contentUri,
                ADDRESS_PROJECTION, selection, null, null);
        if (pcursor != null) {
            try {
                while (pcursor.moveToNext()) {
                    String add = pcursor.getString(0);
                    recipients.add(add);
                }
            } finally {
                if (pcursor != null) {
                    pcursor.close();
                }
            }
        }
        return recipients;
    }

    public int getIdAt(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Column 0 holds the thread row id.
        return cursor.getInt(0);
    }

    private boolean hasDraft(Cursor cursor) {
        return cursor.getInt(7) != 0;
    }

    private boolean hasAttachment(Cursor cursor) {
        return cursor.getInt(5) != 0;
    }

    private boolean hasSendFailed(Cursor cursor) {
        return cursor.getInt(8) != 0;
    }

    private boolean isRead(Cursor cursor) {
        return cursor.getInt(6) != 0;
    }

    /**
     * True when column 3 holds a non-empty id list; no contact lookup is done, so ids that match
     * no contact still count.
     */
    public boolean hasRecipients(int position) {
        Cursor cursor = (Cursor) getItem(position);
        String ids = cursor.getString(3);
        return !TextUtils.isEmpty(ids);
    }

    public void setCountListener(CountListener listener) {
        this.countListener = listener;
    }

    public void setPlainBackground(boolean plain) {
        plainBackground = plain;
    }

}
