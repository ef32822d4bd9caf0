/*
 * Receives the results of the message screen's asynchronous queries and deletes and applies each
 * to the activity, choosing the work by the integer token the request was started with. Query
 * results other than token 8 are dropped unless the cookie equals the message URI now shown, so
 * answers for a message no longer shown do nothing. Tokens 3 and 8 and the SMS address path close
 * the cursor here. Delete results carry a PendingDelete cookie holding the deleted URI and server
 * mail IDs.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * ViewMessageActivity specific AsyncQueryHandler.
 */
final class MessageQueryHandler extends AsyncQueryHandler {
    final ViewMessageActivity activity;
    public MessageQueryHandler(ViewMessageActivity activity, ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    /**
     * Shows the address of the SMS query result.
     * @param cursor sms query result, closed by this method
     */
    private void handleAddressCursor(final Cursor cursor) {
        // The progress dialog is closed before reading, so it goes away even when the cursor is
        // empty or has no address column.
        activity.closeProgressDialog();
        try {
            if (cursor.moveToFirst()) {
                final String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
                MessageUtil.bindAddress(activity.senderView, address);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        // The cookie is cast without a check, so every delete started through this handler must
        // pass a PendingDelete.
        final PendingDelete pd = (PendingDelete) cookie;
        switch (token) {
        case 6:
            // Token 6 stores the cursor returned for watching delete task status 5 with the delete
            // observer, then asks for the recorded server mail IDs to be deleted.
            activity.deleteStatusCursor = activity.watchTaskStatus
                (activity.deleteStatusCursor, 5,
                 activity.deleteStatusObserver);
            MessageUtil.sendDeleteServerMails
                (activity.getApplicationContext(), pd.serverMailIds);
            break;
        default:
            // For any other token, the activity finishes only when the deleted URI is the message
            // being shown.
            if ((activity.messageUri).equals(pd.uri)) {
                // Message mail is deleted
                activity.finish();
            }
            break;
        }
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor returns at once, so no branch below has to guard against it.
        if (cursor == null) {
            return;
        }
        // handling only the main text mail
        if (!(activity.messageUri).equals(cookie)
            && token != 8) {
            return;
        }
        switch (token) {
        case 0:
            if (3 == activity.mailboxType) {
                activity.loadSmsMessage(cursor);
            } else {
                activity.loadMailMessage(cursor);
            }
            // Server mails are compared by server mail ID and other mails by local mail ID; a
            // match or a forced refresh clears and requeries the adjacent IDs.
            if (activity.isServerMail) {
                if (activity.isSameServerMessage(activity.message.serverMailId) || activity.forceRefresh) {
                    // The list is cleared under the same lock that token 8 holds while filling it
                    // and setting currentIndex.
                    synchronized (activity.adjacentIds) {
                        activity.adjacentIds.clear();
                    }
                    activity.queryAdjacentIds();
                }
            } else {
                if (activity.isSameMessage(activity.message.mailId) || activity.forceRefresh) {
                    synchronized (activity.adjacentIds) {
                        activity.adjacentIds.clear();
                    }
                    activity.queryAdjacentIds();
                }
            }
            activity.updateHeader();
            activity.showBody(activity.getBodyText());
            activity.updateAttachments();
            activity.updateButtons();
            activity.updateMenu();
            activity.reportShownMessage();
            break;
        // Token 1 applies a freshly loaded message; only the non-SMS path also updates the
        // buttons.
        case 1:
            if (activity.mailboxType == 3) {
                activity.applyLoadedMessage(activity.loadSmsMessage(cursor));
            } else {
                activity.applyLoadedMessage(activity.loadMailMessage(cursor));
                activity.updateButtons();
            }
            activity.reportShownMessage();
            break;
        case 2:
            activity.loadBody(cursor);
            activity.onBodyLoaded();
            break;
        case 3:
            try {
                MessageUtil.setDeliveryReportIcon(activity.deliveryReportIcon, cursor, activity.isSimpleMode());
            } finally {
                cursor.close();
            }
            break;
        // Token 4 shows the single address for mailbox type 3 and loads all recipient addresses
        // otherwise; both paths then update the reply icon and status.
        case 4:
            if (3 == activity.mailboxType) {
                handleAddressCursor(cursor);
            } else {
                activity.loadRecipientAddresses(cursor);
            }
            // show the answer icon
            activity.updateReplyIcon();
            activity.updateStatus();
            break;
        case 5:
            // The server mail confirmation activity opens only for a non-type-3 row that exists,
            // is a server mail and has the network available; otherwise dialog 2 is shown.
            if (3 != activity.mailboxType
                && cursor.moveToFirst()
                && MessageUtil.isServerMail(cursor)
                && MessageUtil.isNetworkAvailable(activity)) {
                // Column 11 is read as the mail ID and becomes the only entry of deleteMailIds,
                // replacing any earlier selection.
                final String mailId = String.valueOf(cursor.getLong(11));
                activity.deleteMailIds.clear();
                activity.deleteMailIds.add(mailId);
                final Intent intent = new Intent(activity.getApplicationContext(),
                                                 DeleteServerMailDialogActivity.class);
                activity.startActivityForResult(intent, 2);
            } else {
                activity.showDialog(2);
            }
            break;
        case 8:
            try {
                // The list is rebuilt from column 0 of each row in cursor order, and indexOf gives
                // -1 when the shown ID is absent. A shift queued while the IDs were loading runs
                // once here, after the index is known.
                synchronized (activity.adjacentIds) {
                    activity.adjacentIds.clear();
                    while (cursor.moveToNext()) {
                        activity.adjacentIds.add(Long.valueOf(cursor.getLong(0)));
                    }
                    // store the displaying id index
                    activity.currentIndex = activity.adjacentIds.indexOf(activity.messageId);
                    if (activity.shiftPending) {
                        activity.shiftPending = false;
                        activity.shiftToAdjacent();
                    }
                }
            } finally {
                cursor.close();
            }
            break;
        default:
            break;
        }
    }
}
