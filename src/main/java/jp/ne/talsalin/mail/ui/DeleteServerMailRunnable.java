/*
 * Deletes the message at the given index of the thread adapter: a server mail with network
 * available goes through a confirmation dialog activity, anything else is deleted locally at once.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.database.Cursor;

import jp.ne.talsalin.mail.util.MessageUtil;

class DeleteServerMailRunnable implements Runnable
{
    final MessageContextMenuBuilder adapter;
    final int messageId;

    DeleteServerMailRunnable(MessageContextMenuBuilder messagecontextmenubuilder, int i)
    {
        adapter = messagecontextmenubuilder;
        messageId = i;
    }

    public void run()
    {
        // Stored on the activity before either branch; the local path passes it straight to
        // deleteMessage.
        adapter.activity.deleteUri = adapter.activity.threadAdapter.getItemUri(messageId);
        Cursor cursor = (Cursor)adapter.activity.threadAdapter.getItem(messageId);
        if(MessageUtil.isServerMail(cursor) && MessageUtil.isNetworkAvailable(adapter.activity))
        {
            // The pending list is reset so it holds just this message's syncServerId.
            adapter.activity.pendingDeleteUris.clear();
            adapter.activity.pendingDeleteUris.add(String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("syncServerId"))));
            Intent intent = new Intent(adapter.activity, jp.ne.talsalin.mail.ui.DeleteServerMailDialogActivity.class);
            adapter.activity.startActivityForResult(intent, 12289);
            return;
        } else
        {
            adapter.activity.deleteMessage(adapter.activity.deleteUri);
            return;
        }
    }
}
