package jp.ne.talsalin.mail.restore;

import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

import jp.ne.talsalin.mail.model.MailMessage;

/**
 * A sink for messages which connects to persistence devices.
 */
public interface MessageSink {
    /**
     * Inserts a message into the persistence device.
     *
     * @param m  The message to be inserted.
     *
     * @return URI for the new message.
     */
    Uri insertMessage(MailMessage m);

    /**
     * Inserts a deliver information into the persistence device.
     *
     * @param values  The information to be inserted.
     */
    void insertDeliveryInfo(ContentValues values);

    /**
     * Called when the restore procedure has completed
     *
     */
    void onRestoreComplete();

    /**
     * 既存メッセージのリストを渡す（内部バックアップからの復元時はnull）
     *
     */
    void setExistingMessages(ArrayList er);
}
