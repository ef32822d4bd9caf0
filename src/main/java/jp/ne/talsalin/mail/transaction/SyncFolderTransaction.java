package jp.ne.talsalin.mail.transaction;

import android.content.Context;

import mailstore.core.mime.store.MessageException;

/**
 * Reads the server's mail capacity (the INBOX quota) into the server storage table.
 */
public class SyncFolderTransaction extends AbstractTransaction {

    public SyncFolderTransaction(Context context, int id) {
        super(context, id);
        type = 7;
        insertRecord(7);
    }

    @Override
    protected void doTransaction() throws MessageException {
        connectToStore();
        folder = openInbox(serverUrl);
        // Quota is read from INBOX only.
        saveServerStorage(new StorageStatus(folder.getQuota()));
        closeQuietly(folder);
        // Done only after the storage row was saved.
        resultCode = 2;
    }
}
