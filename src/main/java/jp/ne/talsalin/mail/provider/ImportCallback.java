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
        if (MessageUtil.indexOfMessage(existingMessages, message) > -1) {
            return null;
        }
        MailDatabaseHelper.access$400(helper, db, message);
        long messageId = MailDatabaseHelper.access$600(helper, db, message);
        MailDatabaseHelper.access$500(helper, db, message, messageId);
        MailDatabaseHelper.access$300(helper, db, message.from, messageId);
        MailDatabaseHelper.access$200(helper, db, message.toAddresses, messageId);
        MailDatabaseHelper.access$200(helper, db, message.ccAddresses, messageId);
        MailDatabaseHelper.access$200(helper, db, message.bccAddresses, messageId);
        MailDatabaseHelper.access$800(helper, db, message.attachments, messageId);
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
