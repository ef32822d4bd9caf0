/*
 * Binds rows of a message cursor into list items, filling in the sender or recipients, the subject
 * or body text, the date and a group of icons picked from the folder id and numbered cursor
 * columns. SMS rows (where column 20 equals 2) show a single address and the body text. Other rows
 * show a joined recipient list and the subject. Address and body lookups run as synchronous
 * ContentResolver queries on every bind, while delivery status for folder -2 comes back later
 * through DeliveryReportQueryHandler, and pendingLoads drops results for views that were rebound
 * in the meantime. A ListMode decides whether checkboxes appear, and selectedUris holds the
 * message URIs the user has picked; each method that changes it then calls notifyDataSetChanged to
 * redraw.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.AddressList;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.AddressContract;
import jp.ne.talsalin.mail.provider.AddressUris;
import jp.ne.talsalin.mail.provider.BodyContract;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * Many helpers read columns through getCursor() or getItem(position); both use the same shared
 * cursor, and getItem moves it to that position, so callers must not rely on the cursor row
 * staying where it was.
 */
public class MessageListAdapter extends CursorAdapter {
    private Context context;
    protected LayoutInflater inflater;
    /**
     * Raw list of message URIs built by getItemUri; selectUri keeps it free of duplicates, and it
     * is returned by reference from getSelectedUris.
     */
    ArrayList selectedUris;
    /**
     * Runs delivery-report queries off the UI thread and hands each result back with the
     * DeliveryReportTarget passed as the cookie.
     */
    private AsyncQueryHandler queryHandler;
    private ListMode mode;
    /**
     * When false, onContentChanged skips the CursorAdapter refresh but still reports the count.
     */
    private boolean notifyContentChanges;
    private boolean darkTheme;
    private CountListener countListener;
    private SelectionListener2 selectionListener;
    
    /**
     * Maps each delivery icon view to the message id it was last bound to; a recycled view is
     * overwritten on every bind, so only the newest id counts when a late query result comes in.
     */
    protected Map pendingLoads;

    public MessageListAdapter(Context context) {
    	// Starts without a cursor; no rows bind until a cursor is given to the adapter.
    	super(context, null);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectedUris = new ArrayList();
        this.notifyContentChanges = true;
        this.mode = ListMode.NONE;
        // Created with this adapter so that finished queries can call back into
        // applyDeliveryReport.
        this.queryHandler = new DeliveryReportQueryHandler(this, this.context.getContentResolver());
        this.pendingLoads = new HashMap();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The dark theme uses the simple layout; every id looked up later in binding must exist in
        // both layouts.
        View view = this.inflater.inflate(
                darkTheme ? R.layout.inbox_message_list_item_simple : R.layout.inbox_message_list_item, null);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter has already moved the cursor to this row, so the cursor position doubles
        // as the adapter position for the getItem-based helpers.
        int position = cursor.getPosition();
        bindItemView(view, context, cursor, position);
    }

    protected void bindItemView(View view, Context context, Cursor c, int position) {
        bindTextViews(view, context, c, position);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.edit_check_box);
        FrameLayout envelopeLayout = (FrameLayout) view.findViewById(R.id.envelope_layout);
        // The envelope layout is passed in but updateCheckBox only reads the checkbox and the
        // position.
        updateCheckBox(envelopeLayout, checkBox, position);
        // A new listener is attached on each bind so that a recycled view carries the position of
        // the row it shows now.
        checkBox.setOnClickListener(new CheckBoxClickListener(this, checkBox, position));
    }

    protected void bindTextViews(View view, Context context, Cursor cursor, int position) {
        TextView senderTextView = (TextView) view.findViewById(R.id.sender);
        // Colours are fetched from the skin on every bind so that a changed darkTheme takes effect
        // on views that are already inflated.
        Integer fromAddressColor = SkinResourceManager.getColor("message_list_item_from_address_color", darkTheme);
        senderTextView.setTextColor(fromAddressColor.intValue());
        
        TextView bodyTextView = (TextView) view.findViewById(R.id.subject);
        Integer subjectColor = SkinResourceManager.getColor("inbox_message_item_subject_text_color", darkTheme);
        bodyTextView.setTextColor(subjectColor.intValue());
        
        TextView dateTextView = (TextView) view.findViewById(R.id.date);
        Integer dateColor = SkinResourceManager.getColor("inbox_message_item_date_text_color", darkTheme);
        dateTextView.setTextColor(dateColor.intValue());

        ImageView deliveryReportIcon = (ImageView) view.findViewById(R.id.delivery_report_icon);
        // Hidden by default; only a matching delivery-report callback through onDeliveryReport can
        // change it for this message.
        deliveryReportIcon.setVisibility(View.GONE);

        int folderId = cursor.getInt(cursor.getColumnIndexOrThrow("folderId"));
        // Columns 2 and 3 are read by fixed index, so the cursor projection order must keep the
        // timestamp at 2 and the subject at 3.
        long timestamp = cursor.getLong(2);
        long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        DeliveryReportTarget target = new DeliveryReportTarget(this, deliveryReportIcon, messageId);
        // Recorded before the query starts, so a result for an older message on this recycled icon
        // fails the id check in onDeliveryReport.
        pendingLoads.put(deliveryReportIcon, Long.valueOf(messageId));
        
        // The last flag is the inverse of darkTheme, so the two layouts get differently formatted
        // dates.
        dateTextView.setText(PhoneUtils.formatTimestamp(this.context, timestamp, !darkTheme));
        
        // The last argument is whatever MessageUtil.isServerMail returns for the row;
        // bindEnvelopeIcon uses it to choose the partial-download icons.
        bindIcons(view, isSmsItem(position),
                folderId, MessageUtil.isServerMail(cursor));

        if (isSmsItem(position)) {
            // Runs an address query for this message, and formatAddress turns a null or empty
            // result into the no-recipient string.
            senderTextView.setText(formatAddress(getAddressString(position, folderId)));
            
            // A separate body-table query keyed on column 0 of this row.
            String textContent = getTextContent(cursor);
            
            if (!TextUtils.isEmpty(textContent)) {
                bodyTextView.setText(EmoticonReplacer.getInstance(context).replaceEmoticons(textContent));
            } else {
                bodyTextView.setText("");
            }
        } else {            
            // The address type is picked from the folder id, the same way getAddressString picks
            // it, and blank or duplicate addresses are dropped.
            AddressList toAddressList = getRecipientList(position, folderId);
            senderTextView.setText(formatRecipientList(toAddressList));            

            String subject = cursor.getString(3);
            if (!TextUtils.isEmpty(subject)) {
                bodyTextView.setText(EmoticonReplacer.getInstance(context).replaceEmoticons(subject));
            } else {
                // A null or empty subject falls back to the localized no-subject text.
                bodyTextView.setText(context.getString(R.string.thread_list_no_subject));
            }
        }

        // Only folders other than -3 and -2 get a bold or regular sender from the read flag, and
        // only folder -2 starts a delivery-report lookup.
        switch (folderId) {
        case -3:
            break;

        case -2:
            startDeliveryQuery(target, messageId);
            break;

        default:
            senderTextView.setTypeface(isRead(position) ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            break;
        }
    }
    
    protected Drawable getHighPriorityIcon() {
        return SkinResourceManager.getDrawable("high_priority", darkTheme);
    }

    protected Drawable getLowPriorityIcon() {
        return SkinResourceManager.getDrawable("low_priority", darkTheme);
    }
    
    /**
     * Applies the icon only if the view is still mapped to the same message id. For example, if
     * the icon was rebound from message 10 to message 11, a late result for 10 is ignored.
     */
    protected void onDeliveryReport(DeliveryReportTarget target, Cursor cursor) {
        Long messageIdObj = (Long) pendingLoads.get(target.icon);
        if (messageIdObj != null && messageIdObj.longValue() == target.messageId) {
            MessageUtil.setDeliveryReportIcon(target.icon, cursor, darkTheme);
        }
    }

    /**
     * The envelope is bound first because for folder -2 it also shows the status icon, and for the
     * default folders bindReplyIcon later sets that same status view.
     */
    private void bindIcons(View view, boolean thread, int folder, boolean unreadInbox) {
        bindEnvelopeIcon(view, thread, folder, unreadInbox);
        bindPriorityIcon(view, thread);
        bindAttachmentIcon(view, thread);
        bindHtmlIcon(view, thread);
        switch (folder) {
        case -3:
            bindStatusIcon(view);
            break;
            
        case -2:
            bindLockIcon(view);
            break;
            
        default:
            bindReplyIcon(view);
            bindLockIcon(view);
            break;
        }
    }

    /**
     * Folders -2 and -3 always show the unread style of icon; any other folder uses flagRead
     * (column 4), and for non-SMS rows also the unreadInbox flag, to choose both the icon and the
     * row background.
     */
    private void bindEnvelopeIcon(View view, boolean thread, int folder, boolean unreadInbox) {
        ImageView envelopeIcon = (ImageView) view.findViewById(R.id.envelope_icon);

        switch (folder) {
        case -2:
            if (thread) {
                envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("unread_sms", darkTheme));
            } else {
                envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("unread_envelope", darkTheme));
            }
            ImageView statusIcon = (ImageView)view.findViewById(R.id.status_icon);
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageDrawable(SkinResourceManager.getDrawable("ic_message_sent", darkTheme));
            break;
            
        case -3:
            if (thread) {
                envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("unread_sms", darkTheme));
            } else {
                envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("unread_envelope", darkTheme));
            }
            break;
            
        default:
            // The read flag is taken from the adapter's current cursor row, which is the row being
            // bound.
            int isRead = getCursor().getInt(4);
            if (thread) {
                if (isRead == 0) {
                    envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("unread_sms", darkTheme));
                    view.setBackgroundDrawable(SkinResourceManager.getDrawable("unread_inbox_selector_background", darkTheme));
                } else {
                    // The background is set in both branches so that a recycled view never keeps
                    // the unread background of an earlier row.
                    view.setBackgroundResource(android.R.drawable.list_selector_background);
                    envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("read_sms", darkTheme));
                }
            } else {
                if (isRead == 0) {
                    if (unreadInbox) {
                        envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("ic_mail_partial_download", darkTheme));
                    } else {
                        envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("unread_envelope", darkTheme));
                    }
                    view.setBackgroundDrawable(SkinResourceManager.getDrawable("unread_inbox_selector_background", darkTheme));
                } else {
                    if (unreadInbox) {
                        envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("ic_mail_partial_download_read", darkTheme));
                    } else {
                        envelopeIcon.setImageDrawable(SkinResourceManager.getDrawable("read_envelope", darkTheme));
                    }
                    view.setBackgroundResource(android.R.drawable.list_selector_background);
                }
            }
            break;
        }
    }

    private void bindReplyIcon(View view) {
        // Column 8 holds the reply type: 1 shows the reply icon, 2 the forward icon, and any other
        // value hides the status view.
        int replyType = getCursor().getInt(8);
        ImageView iconView = (ImageView) view.findViewById(R.id.status_icon);
        if (1 == replyType) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(SkinResourceManager.getDrawable("ic_reply", darkTheme));
        } else if (2 == replyType) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(SkinResourceManager.getDrawable("ic_forward", darkTheme));
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    protected void bindLockIcon(View view) {
        // The shared cursor sits on the bound row, so its position is passed to isLocked.
        int position = getCursor().getPosition();
        ImageView iconView = (ImageView) view.findViewById(R.id.protection_icon);
        // The lock drawable is always set, but it stays hidden unless column 14 equals 1.
        iconView.setVisibility(isLocked(position) ? View.VISIBLE : View.GONE);
        iconView.setImageDrawable(SkinResourceManager.getDrawable("ic_lock", darkTheme));
    }

    protected void bindPriorityIcon(View view, boolean thread) {
        int priority;
        if (!thread) {
            // Column 6 holds the priority for mail; SMS rows are forced to 3, which falls through
            // to the hidden case.
            priority = getCursor().getInt(6);
        } else {
            priority = 3;
        }

        ImageView iconView = (ImageView) view.findViewById(R.id.priority_icon);
        switch (priority) {
        // Only 1 (high) and 5 (low) show an icon; every other value hides the priority view.
        case 1:
            iconView.setImageDrawable(getHighPriorityIcon());
            iconView.setVisibility(View.VISIBLE);
            break;

        case 5:
            iconView.setImageDrawable(getLowPriorityIcon());
            iconView.setVisibility(View.VISIBLE);
            break;

        default:
            iconView.setVisibility(View.GONE);
            break;
        }
    }

    protected void bindAttachmentIcon(View view, boolean thread) {
        ImageView iconView = (ImageView) view.findViewById(R.id.attachment_icon);
        iconView.setImageDrawable(SkinResourceManager.getDrawable("ic_header_info_attachment_list", darkTheme));

        boolean listVisible = false;

        if (!thread) {
            // The attachment icon shows only for non-SMS rows whose column 7 equals 1.
            listVisible = getCursor().getInt(7) == 1;
        }

        iconView.setVisibility(listVisible ? View.VISIBLE : View.GONE);
    }

    private void bindStatusIcon(View view) {
        // Draft          : 0
        // Sending        : 2
        // Failed         : 3
        // Delivery is in queue: 4
        // Pending message: 6
        int status = getStatusCode();
        // The status code is column 19 of the current cursor row. Unknown codes return early
        // without touching the status view, so it keeps whatever visibility it had before.
        Drawable icon;
        switch (status) {
        case 0:
            icon = SkinResourceManager.getDrawable("ic_draft", darkTheme);
            break;

        case 2:
            icon = SkinResourceManager.getDrawable("message_sending", darkTheme);
            break;

        case 6:
            icon = SkinResourceManager.getDrawable("message_pending", darkTheme);
            break;

        case 4:
            icon = SkinResourceManager.getDrawable("message_to_send", darkTheme);
            break;

        case 3:
            icon = SkinResourceManager.getDrawable("ic_alert_failed", darkTheme);
            break;

        default:
            return;
        }
        ImageView statusView = (ImageView) view.findViewById(R.id.status_icon);
        statusView.setImageDrawable(icon);
        statusView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Outside selection mode the checkbox is hidden. Inside it, the checked state comes from
     * selectedUris, and delete mode may disable the box using the same rules as selectAllItems.
     */
    private void updateCheckBox(FrameLayout layout, CheckBox checkBox, int position) {
        if (!isSelectionMode()) {
            checkBox.setVisibility(View.GONE);
        } else {
            checkBox.setChecked(selectedUris.contains(getItemUri(position)));
            checkBox.setVisibility(View.VISIBLE);
            
            if (isDeleteMode()) {
                // Rows in folder -3 are enabled by status (isSelectable). Other rows are enabled
                // unless locked, but a debug build enables locked rows too.
                boolean trash = isDraftItem(position);
                if (trash) {
                    checkBox.setEnabled(isSelectable(position));
                } else {
                    checkBox.setEnabled(!isLocked(position) || MailConfig.isDebugBuild());
                }
            } else {
                checkBox.setEnabled(true);
            }
        }
    }
    
    /**
     * Uses a linear contains check; URIs compare by value, so the same message is never added
     * twice.
     */
    void selectUri(Uri uri) {
        if (!selectedUris.contains(uri)) {
            selectedUris.add(uri);
        }
    }
    
    /**
     * Package-level entry point through which the delivery query handler passes its cursor and
     * cookie target.
     */
    void applyDeliveryReport(Cursor cursor, DeliveryReportTarget target) {
        onDeliveryReport(target, cursor);
    }
    
    /**
     * Stops at the first row whose status allows selection and returns false for an empty list.
     * Each getItem call moves the shared cursor.
     */
    public boolean hasSelectableItem() {
        boolean has = false;
        for (int i = 0; i < getCount(); i++) {
            if (!isSelectable(i)) {
                continue;
            }
            
            has = true;
            break;
        }
        
        return has;
    }
    
    /**
     * Linear scan over item ids; returns -1 when no row matches.
     */
    public int findPositionByItemId(long itemId) {
        int position = -1;
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) != itemId) {
                continue;
            }
            
            position = i;
            break;
        }
        
        return position;
    }
    
    public void setCountListener(CountListener listener) {
        countListener = listener;
    }

    /** Refresh activity 
     * 
     */
    final void refreshActivity() {
        // Only has an effect when the adapter was created with a MessageListActivity as its
        // context.
        if (context instanceof MessageListActivity) {
            ((MessageListActivity)context).updateDeleteButton();
        }
    }
    
    /**
     * Fires only at the two ends. With 5 rows, 5 selected calls onAllSelected and 0 selected calls
     * onNoneSelected, while 3 selected calls neither.
     */
    final void updateSelectionState() {
        if (selectionListener != null) {
            if (selectedUris.size() == getCount()) {
                selectionListener.onAllSelected();
            } else if (selectedUris.size() == 0) {
                selectionListener.onNoneSelected();
            }
        }
    }
    
    /**
     * Clears the selection and always redraws, even when nothing was selected; clearSelectionIfAny
     * skips the redraw when the list is already empty.
     */
    public void clearSelection() {
        selectedUris.clear();
        notifyDataSetChanged();
    }
    
    private void startDeliveryQuery(DeliveryReportTarget target, long messageId) {
        // Appends the message id to the delivery-report URI, so message 42 queries that URI with
        // id 42 appended. Token 0 is used for every query.
        Uri uri = ContentUris.withAppendedId(AddressUris.deliveryReportUri, messageId);
        queryHandler.startQuery(0, target, uri,
                new String[] { "_id", "deliveryReportStatus" }, null, null, null);
    }
    
    /**
     * Any earlier selection is dropped on each mode change. In lock/unlock mode, rows that are
     * already locked start out selected, so their checkboxes show the current lock state.
     */
    public void setMode(ListMode mode) {
        selectedUris.clear();
        this.mode = mode;
        
        if (this.mode == ListMode.LOCK_UNLOCK_MODE) {
            for (int i = 0; i < getCount(); i++) {
                boolean locked = isLocked(i);
                if (!locked) {
                    continue;
                }
                
                Uri uri = getItemUri(i);
                selectUri(uri);
            }
        }
        
        notifyDataSetChanged();
    }
    
    public ArrayList getSelectedUris() {
        return selectedUris;
    }
    
    /**
     * Unlike most getters here, these read by column name, so they do not depend on projection
     * order.
     */
    public int getMessageTypeAt(int position) {
        Cursor cursor = (Cursor)getItem(position);
        return cursor.getInt(cursor.getColumnIndexOrThrow("msg_type"));
    }
    
    public String getRecipientAt(int position) {
        Cursor cursor = (Cursor)getItem(position);
        return cursor.getString(cursor.getColumnIndexOrThrow("address"));
    }
    
    public int getFolderIdAt(int position) {
        int folder;
        Cursor cursor = (Cursor)getItem(position);
        int folderIndex = cursor.getColumnIndexOrThrow("folderId");
        folder = cursor.getInt(folderIndex);
        return folder;
    }
    
    /**
     * Column 5 is returned raw; isDraft also tests it against 0.
     */
    public int getMessageFlag(int position) {
        Cursor cursor = (Cursor)getItem(position);
        return cursor.getInt(5);
    }
    
    /**
     * Folder -4 marks every message outside folders -2, -3 and -5 as read, and any other id uses
     * equality, such as "folderId=7". The update runs on the calling thread.
     */
    public void markFolderRead(long folderId) {
        String where;
        if (folderId == -4L) {
            where = "(folderId not in (-2, -3, -5))";
        } else {
            where = "folderId=" + folderId;
        }
        
        ContentValues values = new ContentValues(1);
        values.put("flagRead", Integer.valueOf(1));
        context.getContentResolver().update(MessageContract.messageUri, values, where, null);
    }
    
    public void clearSelectionIfAny() {
        // Returns early so that an empty selection causes no redraw.
        int selectedSize = selectedUris.size();
        if (selectedSize == 0) {
            return;
        }

        selectedUris.clear();
        notifyDataSetChanged();        
    }
    
    /**
     * The count listener is told even when the refresh is suppressed, so it may get the count of
     * the cursor that has not been re-queried.
     */
    @Override
    protected void onContentChanged() {
        if (notifyContentChanges) {
            super.onContentChanged();
        }
        
        if (countListener != null) {
            countListener.onCountChanged(getCount());
        }
    }
    
    public boolean isSelectionMode() {
        return mode != ListMode.NONE;
    }
    
    public boolean isDeleteMode() {
        return mode == ListMode.DELETE_MODE;
    }
    
    public boolean isMoveMode() {
        return mode == ListMode.MOVE_MODE;
    }
    
    public boolean isLockUnlockMode() {
        return mode == ListMode.LOCK_UNLOCK_MODE;
    }
    
    /**
     * Column 20 is the data type; 2 marks an SMS row.
     */
    public boolean isSmsItem(int position) {
        Cursor cursor = (Cursor) getItem(position);
        final int dataType = cursor.getInt(20);
        return 2 == dataType;
    }
    
    public boolean isRead(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Column 4 is the read flag; only the value 1 counts as read.
        final int flagRead = cursor.getInt(4);
        return 1 == flagRead;
    }
    
    public boolean isDraftItem(int position) {
        Cursor cursor = (Cursor)getItem(position);
        int folderIndex = cursor.getColumnIndexOrThrow("folderId");
        int folder = cursor.getInt(folderIndex);
        return folder == -3;
    }
    
    public boolean isLocked(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Column 14 is the lock flag; only the value 1 counts as locked.
        final int flagLock = cursor.getInt(14);
        return 1 == flagLock;
    }
    
    /**
     * Statuses 2, 4 and 6 (sending, queued and pending, by the codes listed in bindStatusIcon)
     * cannot be selected; every other status can.
     */
    public boolean isSelectable(int position) {
        boolean enabled = false;
        int statusType = getStatusType(position);
        switch (statusType) {
        case 2:
        case 4:
        case 6:
            break;
            
        default:
            enabled = true;
            break;
        }
        
        return enabled;
    }

    public int getStatusType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getInt(19);
    }
    
    /**
     * Looks up the body row whose body_messageKey equals column 0 of the given cursor and reads
     * the named column from the first match only. It returns null when the query gives no cursor
     * or no rows, and the body cursor is closed in every case.
     */
    private String getBodyColumn(Cursor cursor, String columnKey) {
        final String bodyAttachmentId = String.valueOf(cursor.getLong(0));
        final String whereClause = "body_messageKey = ?";
        String[] selectionArgs = new String[] {
                bodyAttachmentId
        };

        final ContentResolver resolver = context.getContentResolver();
        final Cursor bodyCursor = resolver.query(BodyContract.contentUri, null /* Projection */
                , whereClause, selectionArgs, null /* Sort Order */
        );

        String content = null;
        if (bodyCursor != null) {
            try {
                if (bodyCursor.moveToFirst()) {
                    content = bodyCursor
                            .getString(bodyCursor
                                    .getColumnIndexOrThrow(columnKey));
                }
            } finally {
                bodyCursor.close();
            }
        }
        return content;
    }
    
    /**
     * get text content from Body table
     */
    protected String getTextContent(Cursor c) {
        String result = getBodyColumn(c, "textContent");
        return result;
    }

    /**
     * get html content from Body table
     */
    protected String getHtmlContent(Cursor c) {
        String result = getBodyColumn(c, "htmlContent");
        return result;
    }
    
    /**
     * Empty or null addresses become the no-recipient string; any other address is shown through
     * RecipientAddress's display name.
     */
    public String formatAddress(String address) {
        String result = TextUtils.isEmpty(address) 
                            ? this.context.getString(R.string.no_recipient) 
                            : RecipientAddress.of(address, false).getDisplayName();
        return result;
    }
    
    /**
     * A null or empty list becomes the no-recipient string, and otherwise the entries are joined
     * with ", ".
     */
    public String formatRecipientList(AddressList list) {
        String result = 
                (list == null || list.isEmpty()) ? 
                        this.context.getString(R.string.no_recipient) 
                        : list.join(", ");
        return result;
    }
    
    public String getAddressString(int position, int folderId) {
        String addressColumn = null;
        String selection;        
        // The message id comes from column 0 of the adapter's current cursor row, not from the
        // position argument.
        long msgId = getCursor().getLong(0);
        
        // Folders -3 and -2 query address_type 1, and every other folder queries address_type 0.
        if ((folderId == -3) || 
            (folderId == -2)) {
            selection = "address_type=1 AND msg_id=" + msgId;
        } else {
            selection = "address_type=0 AND msg_id=" + msgId;
        }
                
        ContentResolver resolver = this.context.getContentResolver();
        Cursor toAddressCursor = resolver.query(AddressContract.contentUri, 
                                        AddressContract.projection,
                                        selection,
                                        null ,null);
        
        // Every row is visited and each one overwrites addressColumn, so the last matching address
        // is returned, or null when there are none.
        if (toAddressCursor.getCount() != 0) {
            try {
                toAddressCursor.moveToFirst();                
                do {
                    addressColumn = toAddressCursor
                        .getString(toAddressCursor
                          .getColumnIndexOrThrow("address"));
                    
                } while(toAddressCursor.moveToNext());
            } finally {
                toAddressCursor.close();
            }
        } else {
            toAddressCursor.close();
        }
        
        return addressColumn;
    }
    
    /**
     * Queries the per-message address URI, skips blank or whitespace-only addresses, reads a
     * display name only for valid email addresses, and adds each recipient once.
     */
    public AddressList getRecipientList(int position, int folderId) {
        AddressList addressList = new AddressList();
        
        long msgId = getCursor().getLong(0);

        String selection;        
        if ((folderId == -3)
                || (folderId == -2)) {
            selection = "address_type=1";
        } else {
            selection = "address_type=0";
        }
        
        Uri uri = ContentUris.withAppendedId(AddressContract.messageAddressUri, msgId);
        ContentResolver resolver = this.context.getContentResolver();
        Cursor toAddressCursor = resolver.query(uri, AddressContract.projection,
                selection, null, null);
        
        try {
            if (toAddressCursor.getCount() != 0) {
                // The new cursor starts before the first row, so moveToNext alone walks every row.
                while (toAddressCursor.moveToNext()) {
                    String address = toAddressCursor.getString(toAddressCursor
                            .getColumnIndexOrThrow("address"));
                    
                    if (TextUtils.isEmpty(address) || (address.trim().length() == 0)) {
                        continue;
                    }
                    
                    String displayName = "";
                    
                    if (PhoneUtils.isValidEmailAddress(address)) {
                        displayName = toAddressCursor
                              .getString(toAddressCursor
                                      .getColumnIndexOrThrow("display_name"));
                    }
                    
                    RecipientAddress recipient = RecipientAddress.of(address, displayName, false);
                    if (!addressList.contains(recipient)) {
                        addressList.add(recipient);
                    }
                }
            }
        } finally {
            toAddressCursor.close();
        }
        
        return addressList;
    }
    
    /**
     * A row counts as a draft here when both the status (column 19) and column 5 are 0.
     */
    public boolean isDraft(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getInt(19) == 0 && cursor.getInt(5) == 0;
    }
    
    /**
     * Builds the URI stored in selectedUris from the row's item id, so matching against the
     * selection depends on stable row ids.
     */
    public Uri getItemUri(int position) {
        long id = getItemId(position);
        return ContentUris.withAppendedId(MessageContract.messageUri, id);
    }
    
    /**
     * In delete mode this skips the same rows updateCheckBox disables. Lock/unlock and move modes
     * select every row, other modes select nothing, and the list is redrawn in every case.
     */
    public void selectAllItems() {
        if (mode == ListMode.DELETE_MODE) {
            for (int i = 0; i < getCount(); i++) {
                if (isDraftItem(i)) {
                    boolean selectable = isSelectable(i);
                    if (!selectable) {
                        continue;
                    }
                } else {
                    boolean locked = isLocked(i);
                    if (locked && !MailConfig.isDebugBuild()) {
                        continue;
                    }
                }
                
                Uri uri = getItemUri(i);
                selectUri(uri);
            }
        } else if ( (mode == ListMode.LOCK_UNLOCK_MODE) || (mode == ListMode.MOVE_MODE) ) {
            for (int i = 0; i < getCount(); i++) {
                Uri uri = getItemUri(i);
                selectUri(uri);
            }
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * Reads from the shared cursor, so it is only meaningful while a row is being bound.
     */
    private int getStatusCode() {
        Cursor c = getCursor();
        return c.getInt(19);
    }
    
    /**
     * Returns the HTML body, not the plain text, and returns null when the message has no body
     * row.
     */
    public String getBodyText(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getHtmlContent(cursor);
    }
    
    /**
     * Prefers the plain text body and falls back to HTML with image tags and line breaks removed,
     * and never returns null. For example, "<p>Hi<img src=x></p>" becomes "<p>Hi</p>", then "Hi"
     * after converting and stripping newlines.
     */
    protected String getPreviewText(Cursor cursor) {
        String previewBody = getTextContent(cursor);
        if (TextUtils.isEmpty(previewBody)) {
            final String html = getHtmlContent(cursor);
            if (!TextUtils.isEmpty(html)) {
                // Strip image tags before converting the HTML to plain text
                String contentWithoutImg = html.replaceAll("<[iI][mM][Gg](.|\n)*?>", "");
                previewBody = Html.fromHtml(contentWithoutImg).toString().replaceAll("(\r|\n)", "");
        
                if (TextUtils.isEmpty(previewBody)) {
                    previewBody = "";
                }
            } else {
                previewBody = "";
            }
        }

        return previewBody;
    }

    /**
     * Turning this off stops the list from refreshing on provider changes, but the count listener
     * still fires.
     */
    public void setNotifyContentChanges(boolean notifyContentChanges) {
        this.notifyContentChanges = notifyContentChanges;
    }

    /**
     * @param darkTheme the darkTheme to set
     */
    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    /**
     * @param selectionListener the selectionListener to set
     */
    public void setSelectionListener(SelectionListener2 selectionListener) {
        this.selectionListener = selectionListener;
    }

	/**
	 * Non-SMS rows run another body query on each bind to check for HTML content; SMS rows always
	 * hide the HTML icon.
	 */
	protected void bindHtmlIcon(View view, boolean isThread) {
        ImageView iconView = (ImageView) view.findViewById(R.id.html_icon);
        iconView.setImageDrawable(SkinResourceManager.getDrawable("ic_html", darkTheme));
        
        String html = null;
        if (!isThread) {
            html = getHtmlContent(getCursor());
        }
        iconView.setVisibility(TextUtils.isEmpty(html) ? View.GONE : View.VISIBLE);
	}
}
