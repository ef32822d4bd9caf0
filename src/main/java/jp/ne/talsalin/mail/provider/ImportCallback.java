/*
 * Receives restored messages and writes each one directly through an open SQLiteDatabase using the
 * helper's insert methods. insertMessage skips a message already in the existing-messages list,
 * assigns a thread, then inserts the message row followed by its body, addresses and attachments
 * under the new id. onRestoreComplete refreshes snippets and thread state once after all inserts.
 */
package jp.ne.talsalin.mail.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.restore.MessageSink;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Writes restored messages straight into the provider's database.
 */
class ImportCallback implements MessageSink {
    private final MailDatabaseHelper helper;
    private final SQLiteDatabase db;
    private ArrayList existingMessages;

    ImportCallback(MailDatabaseHelper helper, SQLiteDatabase db) {
        this.helper = helper;
        this.db = db;
    }

    @Override
    public Uri insertMessage(MailMessage message) {
        // Returns null for a duplicate, letting the caller tell a skipped message from an inserted
        // one.
        if (MessageUtil.indexOfMessage(existingMessages, message) > -1) {
            return null;
        }
        helper.assignThreadId(db, message);
        long messageId = helper.insertMessage(db, message);
        helper.insertBody(db, message, messageId);
        helper.insertAddress(db, message.from, messageId);
        helper.insertAddresses(db, message.toAddresses, messageId);
        helper.insertAddresses(db, message.ccAddresses, messageId);
        helper.insertAddresses(db, message.bccAddresses, messageId);
        helper.insertAttachments(db, message.attachments, messageId);
        // Recorded after insertion so a later duplicate within the same restore is skipped too;
        // with no list set, no duplicate check takes place here.
        if (existingMessages != null) {
            existingMessages.add(message);
        }
        return ContentUris.withAppendedId(MessageContract.messageUri, messageId);
    }

    @Override
    public void insertDeliveryInfo(ContentValues values) {
        db.insert("DeliveryReport", "", values);
    }

    @Override
    public void onRestoreComplete() {
        helper.updateMessageSnippets(db);
        helper.provider.refreshThreadState(db);
    }

    @Override
    public void setExistingMessages(ArrayList messages) {
        existingMessages = messages;
    }
}
