/*
 * Lists recently used recipients of one type, newest first. It queries the recent recipient
 * provider and copies into an in-memory cursor only the addresses that pass the activity's e-mail,
 * validity and allowed-recipient checks. Column 1 of each row holds a combined name and address
 * string: binding parses it to show the display name and the address separately, while getItem
 * returns it unparsed. The remaining-count check gates further selection.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * Adapter for displaying the cursor with recent recipients information.
 * 
 */
class RecentRecipientAdapter extends RecipientCursorAdapter {

    /**
     * Supplies the e-mail-only flag, message type, allowed-recipient check, remaining count and
     * inflater.
     */
    final SelectRecipientTabsActivity activity;

    /**
     * The recipient type, used both in the query selection and in isAllowedRecipient.
     */
    private int type;

    /**
     * Constructor.
     * 
     * @param activity
     *            the activity for browsing recipients
     * @param context
     *            the context
     * @param resource
     *            the layout resource
     * @param callback
     *            the filter listener
     * @param type
     *            the recipient type to list
     */
    public RecentRecipientAdapter(SelectRecipientTabsActivity activity,
            Context context, int resource, int flags, Filter.FilterListener callback,
            int type, Uri[] sources) {
        super(context, resource, activity.singleChoice, flags, callback,
                sources, activity.emailOnly);
        this.activity = activity;
        this.type = type;
    }

    @Override
    protected String getRecipientKey(Cursor cursor) {
        return cursor.getString(1);
    }

    @Override
    protected void bindName(final Cursor cursor, TextView name) {
        // The name and the info line each parse the same column 1 string separately, with the flag
        // set to true.
        name.setText(RecipientAddress.parse(getRecipientKey(cursor), true).getDisplayName());
    }

    @Override
    protected void bindInfo(Cursor cursor, TextView info) {
        info.setText(RecipientAddress.parse(getRecipientKey(cursor), true).getAddress());
    }

    @Override
    protected boolean canSelectMore() {
        // Further selection is allowed only while the activity's remaining count is positive.
        return (this.activity.getRemainingRecipientCount() > 0);
    }

    @Override
    public Object getItem(int i) {
        // Moves the adapter's cursor to position i as a side effect, and returns an empty string
        // when there is no cursor.
        Cursor c = getCursor();
        String nameAddress = "";
        if (c != null) {
            c.moveToPosition(i);
            nameAddress = c.getString(1);
        }
        return nameAddress;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return activity.getInflater().inflate(R.layout.recent_recipient_item,
                parent, false);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

        // The selection is built by joining the int type into the text, for example "type = 2",
        // and rows come back ordered by last_used_time with the newest first.
        Cursor cursor = resolver.query(RecentRecipientContract.recentRecipientsUri,
                RecentRecipientContract.recentRecipientColumns,
                "type = " + type, null,
                "last_used_time DESC");

        Cursor result = cursor;
        // A null or empty result is returned as it is, without copying.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                // Sized for the case where every row passes the checks.
                MatrixCursor matrixCursor = new MatrixCursor(
                        cursor.getColumnNames(), cursor.getCount());
                result = matrixCursor;
                do {
                    String address = cursor.getString(1);
                    // A row is kept only if it is an e-mail address (checked only when emailOnly
                    // is set), it is a valid recipient for the message type (true is passed for
                    // message type 1), and the activity allows it for this type.
                    if ((!this.activity.emailOnly || PhoneUtils
                            .isValidEmailAddress(address))
                            && PhoneUtils
                                    .isValidRecipient(
                                            address,
                                            (this.activity.messageType == 1))
                            && this.activity.isAllowedRecipient(this.type,
                                    address)) {
                        // Copies the four columns with their types, in order int, address string,
                        // long and int.
                        matrixCursor
                                .addRow(new Object[] {
                                        cursor.getInt(0),
                                        address,
                                        cursor.getLong(2),
                                        cursor.getInt(3) });
                    }
                } while (cursor.moveToNext());
                // The result starts on its first row, and the source cursor is closed because its
                // rows have been copied.
                matrixCursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }
        return result;
    }

}
