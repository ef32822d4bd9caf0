/*
 * Marks messages in the server inbox as deleted and reports progress after each one. The targets
 * are either the given UIDs or every UID the inbox lists.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.Context;

import java.util.ArrayList;

import mailstore.core.mime.store.MessageException;
import mailstore.core.mime.store.RemoteMessage;

/**
 * Deletes the given mails (all mails when none are given) from the server's INBOX.
 */
public class DeleteMessagesTransaction extends AbstractTransaction {

    private final ArrayList<String> uids;

    public DeleteMessagesTransaction(Context context, int id, ArrayList<String> uids) {
        super(context, id);
        type = 6;
        this.uids = uids;
        insertRecord(5);
    }

    @Override
    protected void doTransaction() throws MessageException {
        connectToStore();
        folder = openInbox(serverUrl);
        // A null list means every UID now in the inbox. An empty list deletes nothing but still
        // closes the folder and sets the result.
        String[] targets = uids == null ? folder.getUids() : uids.toArray(new String[uids.size()]);
        state.setTotalCount(targets.length);
        for (int i = 0; i < targets.length; i++) {
            // The state is checked before each message, not once for the whole batch.
            checkState();
            RemoteMessage message = folder.getMessage(targets[i]);
            // A UID no longer on the server is skipped but still counted, so progress always
            // reaches targets.length: two UIDs report 1 of 2, then 2 of 2.
            if (message != null) {
                markDeleted(folder, message);
            }
            onProgressUpdate(i + 1, targets.length);
        }
        closeInbox(folder);
        closeQuietly(folder);
        // Set only after the loop and both closes finish without throwing.
        resultCode = 2;
    }
}
