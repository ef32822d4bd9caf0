/*
 * Restores mail messages from a backup file into a MessageSink, using one of two modes chosen by
 * restore. In the internal mode the file starts with a settings node that must pass a version
 * check. In the external mode the file is first counted in a separate pass. Each later parsed
 * folder node becomes a MailMessage through restoreMessage and is handed to the sink, while start,
 * process and finish broadcasts report progress. A stop broadcast sets the shared cancelled flag,
 * which the query and restore loops poll between items, and restore registers that receiver before
 * any work and unregisters it before the finish broadcast.
 */
package jp.ne.talsalin.mail.restore;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.transaction.StorageStatusMonitor;
import jp.ne.talsalin.mail.transaction.TransactionManager;
import jp.ne.talsalin.mail.ui.PreferenceCommonActivity;
import jp.ne.talsalin.mail.util.MessageLimitManager;
import jp.ne.talsalin.mail.util.MimeMessageWriter;
import mailstore.core.mime.store.MimeMessage;

/**
 * Helper class to restore messages from a backup file.<br>
 */
public class RestoreHelper {
    private static final String TAG = "RestoreHelper";

    private Context context;

    /**
     * Set by RestoreStopReceiver when the stop broadcast arrives; the loops here only check it
     * between items, so cancelling takes effect at the next item, not in the middle of one.
     */
    boolean cancelled = false;
    /**
     * Created once per helper and reused; registerStopReceiver unregisters it first, so it is not
     * registered twice.
     */
    private BroadcastReceiver stopReceiver = new RestoreStopReceiver(this) ;

    /**
     * Constructs an instance to be used to perform the restoring operation.
     *
     * @param context The context.
     */
    public RestoreHelper(Context context) {
        this.context = context;
    }

    /**
     * Extracts a field's value from a folder node.
     *
     * @param node  The node whose immediate children are field entries.
     * @param field The field number.
     *
     * @return The field value, or {@code null} if given node is {@code null},
     *         or given field is missing, or the field has multiple values.
     */
    private String getFieldValue(FolderNode node, int field) {
        // A null node yields null instead of throwing, and so does a field id with no entry.
        if (node != null) {
            FolderEntry entry = (FolderEntry) node.getEntries().get(field);
            if (entry == null) {
                return null;
            }

            ArrayList lines = entry.getLines();
            // An entry with zero or several lines also yields null, so multi-line fields such as
            // the SMS recipient list are read from the entry's lines directly instead.
            if (lines != null && lines.size() == 1) {
                return (String) lines.get(0);
            }
        }

        return null;
    }

    /**
     * Extracts a child node from the node which contains a message.
     *
     * @param node  The node which contains a message.
     * @param child The child identifier.
     *
     * @return The extracted child node.
     *
     * @throws MissingFieldException If given node is {@code null}, or a child
     *                               with specified value is missing.
     */
    private FolderNode getChildNode(FolderNode node, int child)
            throws MissingFieldException {
        // Unlike getFieldValue, absence is an error here: the exception reaches restoreMessage,
        // which logs it and reports the whole message as not restored.
        if (node != null) {
            FolderNode subNode = (FolderNode) node.getChildren().get(child);
            if (subNode != null) {
                return subNode;
            }
        }

        throw new MissingFieldException(this);
    }

    /**
     * 既存のメッセージを全部クエリする。
     *
     * @return 既存メッセージのリスト
     */
    private ArrayList queryMessages() {
        // Loads every stored message with its addresses and attachments so the sink can compare
        // backup entries against them; a null cursor gives an empty list.
        Cursor cursor = context.getContentResolver().query(MessageContract.messageUri, MessageContract.messageColumns, null, null, null);
        ArrayList result = new ArrayList();

        try {
            // ずっとループしているとキャンセルできないのでキャンセルフラグを見る。
            if (cursor != null) {
                // If cancelled partway, the list holds only the messages read so far, and restore
                // still passes that partial list to the sink.
                while (cursor.moveToNext() && cancelled != true) {
                    MailMessage message = new MailMessage();
                    message.loadFromCursor(cursor);
                    message.loadAddresses(context);
                    message.loadAttachments(context);
                    result.add(message);
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * PhoneStorageやSD-cardへの復元が始まったら、progresserにRESTORE_MESSAGES_STARTを送信。
     * 上限(progress_max)には、回復待ちの総数を設定する。
     *
     * @param progress_max 戻すべきメッセージ数
     */
    private void sendRestoreStart(int progress_max) {
        // Receivers use progress_max as the upper bound: internal restore passes the value
        // returned by restoreBackupData, external restore the count from MessageScanner.
        Intent intent = new Intent("jp.ne.talsalin.mail.RESTORE_MESSAGES_START");
        intent.putExtra("progress_max", progress_max);
        context.sendBroadcast(intent);
    }

    /**
     * PhoneStorageやSD-cardへの復元が終わったら、progresserにRESTORE_MESSAGES_FINISHを送信。
     * 結果は、エラーメッセージか、成功時はnull。
     *
     * @param returned エラーメッセージ（成功時はnull）
     */
    private void sendRestoreFinish(String returned) {
        // restore_result is null whenever the chosen restore mode returned no error text,
        // otherwise it is a localized error message.
        Intent intent = new Intent("jp.ne.talsalin.mail.RESTORE_MESSAGES_FINISH");
        intent.putExtra("restore_result", returned);
        context.sendBroadcast(intent);
    }

    /**
     * Restores a message into the given message sink.
     *
     * @param sink The sink to insert message into.
     * @param node The folder node which contains information of the message.
     * @param restoreToPhone {@code true} if the original folder id stored in the backup is to be used.
     *
     * @return If the message has been restored successfully.
     */
    private boolean restoreMessage(MessageSink sink, FolderNode node, boolean restoreToPhone) {
        // Returns false without inserting anything; both callers ignore the result and still count
        // the node as processed.
        if (context == null || node == null) {
            return false;
        }

        try {
            // Get necessary information.
            FolderNode headerNode = getChildNode(node, 3);
            FolderNode attachNode = getChildNode(headerNode, 3);
            FolderNode mimeNode = getChildNode(attachNode, 4);
            MimeMessage cis = mimeNode.getItem();

            // 読み込んだデータを適応させる
            // SMSなら2、それ以外なら1、値がなければ0
            String value = getFieldValue(node, 8);
            int protocol;
            if (value != null) {
                protocol = value.equalsIgnoreCase("SMS") ? 2 : 1;
            } else {
                protocol = 0;
            }

            int importance = 1;
            // Integer.parseInt(null) throws NumberFormatException, so an absent field falls back
            // to importance 1 just like non-numeric text.
            value = getFieldValue(node, 19);
            try {
                importance = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                importance = 1;
            }

            // Example: "SentBox" maps to -2 and "OUTBOX" to -3, while MAINBOX, an unknown name or
            // an absent field all keep the inbox value -1.
            long box = -1;
            value = getFieldValue(node, 9);
            if (value != null) {
                if (value.equalsIgnoreCase("SENTBOX")) {
                    box = -2;
                } else if (value.equalsIgnoreCase("INBOX")) {
                    box = -1;
                } else if (value.equalsIgnoreCase("SPAMBOX")) {
                    box = -5;
                } else if (value.equalsIgnoreCase("OUTBOX")) {
                    box = -3;
                } else if (value.equalsIgnoreCase("MAINBOX")) {
                    box = -1;
                }
            }
            long originalId = box;

            // 内部バックアップからの復元の場合には、元のFolderIdを使う。
            // 解析できなければボックス種別から決めたIDのまま。
            if ( restoreToPhone ) {
                try {
                    // Long.parseLong(null) also throws NumberFormatException, so a missing field
                    // 10 keeps the box-derived id.
                    originalId = Long.parseLong(getFieldValue(node, 10));
                } catch (NumberFormatException e) {
                    originalId = box;
                }
            }


            // MimeMessageをMailMessageに変換
            MailMessage message = MimeMessageWriter.bindMimeMessageFlags(context, cis, (protocol == 2), !(originalId == -2 || originalId == -3 || importance != 0));

            // メールだったら
            if (protocol == 1) {
                // Update Attachments status from the backup.
                if (originalId != -2 && originalId != -3
                        && (importance == 0 || importance == 2)
                        && !TextUtils.isEmpty((value = getFieldValue(node, 26))) && message.attachments != null) {
                    // The fourth flag passed to bindMimeMessageFlags is true only outside folders
                    // -2 and -3 with importance 0. Status strings map position by position onto
                    // attachments: "a;;b" gives three entries and leaves the second attachment's
                    // location unchanged. String.split drops trailing empties, so "a;b;" has
                    // length 2.
                    String[] status = value.split(";");
                    // A count mismatch leaves every attachment exactly as bound from the MIME
                    // data.
                    if (message.attachments.size() == status.length) {
                        for (int i = 0; i < status.length; ++i) {
                            if (!TextUtils.isEmpty(status[i])) {
                                Attachment attachment = (Attachment) message.attachments.get(i);
                                attachment.location = status[i];
                            }
                        }
                        // A lone "TEXT" status marks the single attachment as text only: its
                        // content is dropped and the message is flagged as having no attachments.
                        if (status.length == 1 && "TEXT".equals(status[0])) {
                            Attachment first = (Attachment) message.attachments.get(0);
                            first.content = null;
                            message.hasAttachments = false;
                        }
                    }
                }
            }

            // Update message importance and original folder id and protocol.
            message.loadState = importance;
            // Assigned after binding, so the backup's importance, folder id and computed type
            // replace any values the binding produced.
            message.folderId = originalId;
            message.messageType = protocol;

            value = getFieldValue(node, 7);
            if (value != null) {
                // Any value other than READ, compared case-insensitively, marks the message
                // unread; an absent field keeps the bound value.
                message.read = value.equalsIgnoreCase("READ");
            }

            value = getFieldValue(node, 25);
            try {
                // The numeric fields below are optional: a missing or non-numeric value leaves the
                // bound value in place, since the parse methods throw NumberFormatException on
                // null as well.
                message.status = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Do nothing.
            }

            value = getFieldValue(node, 18);
            try {
                message.id = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // Do nothing.
            }

            value = getFieldValue(node, 20);
            if (!TextUtils.isEmpty(value)) {
                message.syncServerId = value;
            }

            value = getFieldValue(node, 21);
            try {
                // Only exactly 1 sets true; any other number sets false.
                message.locked = Integer.parseInt(value) == 1 ? true : false;
            } catch (NumberFormatException e) {
                // Do nothing.
            }


            value = getFieldValue(node, 23);
            try {
                message.deliveryReport = Integer.parseInt(value) == 1 ? true : false;
            } catch (NumberFormatException e) {
                // Do nothing.
            }

            value = getFieldValue(node, 22);
            try {
                message.flags = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // Do nothing...
            }
            // Update additional information.
            if (message.messageType == 2) {
                // The SMS sender comes from field 5 of message child 2, and it is set only when
                // that field has exactly one line.
                ContactInfo c = new ContactInfo();
                c.address = getFieldValue(getChildNode(node, 2), 5);
                c.type = 0;
                if (c.address != null) {
                    message.from = c;
                }

                // Recipients come from the raw lines of header child 2, entry 5, so several
                // addresses are allowed, each added with type 1.
                ArrayList toList = ((FolderEntry) getChildNode(headerNode, 2).getEntries().get(5)).getLines();
                for (String s : (Collection<String>) toList) {
                    ContactInfo info = new ContactInfo();
                    info.address = s;
                    info.type = 1;
                    message.toAddresses.add(info);
                }
                // The SMS text itself becomes the snippet.
                message.snippet = message.textContent;
            } else {
                if (message.from != null) {
                    // A placeholder sender address stored in the backup is replaced with the
                    // localized preset sender string.
                    if ("preset_message_sender".equals(message.from.address)) {
                        message.from.address = context.getString(R.string.preset_message_sender);
                    }
                }
                // Folder -2, which the SENTBOX mapping produces, is stored without a sender.
                if (message.folderId == -2) {
                    message.from = null;
                }
            }

            // Inserts the message into target
            Uri newRecord = sink.insertMessage(message);

            // A null URI means the sink did not store the message, so delivery info and
            // transaction handling are both skipped.
            if (newRecord == null) {
                return false;
            } else {
                // Messages with status 4 are passed to TransactionManager.addTransaction with the
                // new URI and the same protocol.
                if (message.status == 4) {
                    TransactionManager.getInstance(context).addTransaction(newRecord, protocol, false);
                }

                // Inserts the deliver info into sink (if necessary)
                if (message.deliveryReport) {
                    // A missing child 7 throws here after the message is already inserted, so the
                    // method returns false even though the sink holds the message.
                    FolderNode destinationsNode = getChildNode(node, 7);
                    for (FolderEntry destination : (Collection<FolderEntry>) destinationsNode.getEntries().values()) {
                        // Each destination entry holds the address, status and time as its first
                        // three lines.
                        String address = (String) destination.getLines().get(0);
                        long addressId = -1;
                        // The loop does not stop at a match, so with duplicate addresses the last
                        // matching recipient's id wins; no match leaves -1 and the destination is
                        // skipped.
                        for (ContactInfo c : (ArrayList<ContactInfo>) message.toAddresses) {
                            if (!TextUtils.isEmpty(c.address)
                                    && c.address.equalsIgnoreCase(address)) {
                                addressId = c.id;
                            }
                        }
                        if (addressId != -1) {
                            // deliveryStatusはデフォルトで-1、deliveryTimeはデフォルトで0
                            // (状態が解析できなければ時刻も読まない)
                            int deliveryStatus = -1;
                            long deliveryTime = 0;
                            try {
                                // If only the time fails to parse, the already parsed status is
                                // kept with time 0.
                                deliveryStatus = Integer.parseInt((String) destination.getLines().get(1));
                                deliveryTime = Long.parseLong((String) destination.getLines().get(2));
                            } catch (NumberFormatException e) {
                                // Keep the defaults.
                            }

                            ContentValues values = new ContentValues(3);
                            values.put("address_id", addressId) ;
                            values.put("deliveryReportStatus", deliveryStatus) ;
                            values.put("deliveryTime", deliveryTime) ;
                            sink.insertDeliveryInfo(values);
                        }
                    }
                }
            }
        } catch (MissingFieldException e) {
            // Any missing required node ends here, and the message counts as not restored.
            Log.e(TAG, "Missing necessary field for message.");
            return false;
        }

        return true;
    }

    /**
     * Checks if the backup data is valid.
     *
     * @param node folder node to be checked.
     *
     * @return {@code true} if data is valid, vice versa.
     */
    private boolean isCompatibleVersion(FolderNode node) {
        // We need settings folder node.
        if (node == null || node.getId() != 5) {
            // Only a settings node with id 5 is accepted, because it carries the version entry 12.
            return false;
        }

        // The saved version name must not be older than the backup's.
        String versionSaved = PreferenceManager.getDefaultSharedPreferences(
                context).getString("application_version_name", "0.0");
        // Plain lexicographic String comparison against the saved name, which defaults to "0.0".
        // For example, saved "2.0" with backup "1.5" passes, while the default "0.0" fails against
        // "1.5". A missing entry also fails.
        FolderEntry versionEntry = (FolderEntry) node.getEntries().get(12);

        return versionEntry != null
            && versionSaved.compareTo((String) versionEntry.getLines().get(0)) >= 0;
    }

    /**
     * Internal mode applies the first node as settings through restoreBackupData and restores each
     * later node as a message with its stored folder id. It returns null on success or when the
     * file is absent, otherwise error text.
     */
    private String restoreInternal(MessageSink sink, File backup) {
        FileInputStream reader = null;
        int number = 0;
        String returned = null;

        Log.d(TAG, "Begin to restore at " + System.currentTimeMillis());

        if (backup != null && backup.isFile()) {
            try {
                // Clear temporary cache folder.
                mail.library.core.api.internal.TempFiles.setDirectory(context.getCacheDir());

                // Create input reader.
                reader = new FileInputStream(backup);
                // Each parse call yields one node, so the first call consumes the settings section
                // and the loop sees only message nodes.
                VCardParser parser = new VCardParser(reader, context);

                // Parse data section.
                FolderNode data = parser.parse();
                if (null != data) {
                    if (data.getId() == 5) {
                        // Restore messages and settings.
                        if (isCompatibleVersion(data)) {
                            sendRestoreStart(PreferenceCommonActivity.restoreBackupData(context, data));
                            while ((data = parser.parse()) != null) {

                                // Storage is checked before cancellation, so when both hold, the
                                // low-storage message is reported.
                                if (StorageStatusMonitor.isLowStorage()) {
                                    returned = context.getString(R.string.phone_storage_fill)
                                            + "\n" +
                                            context.getString(R.string.internal_restore_finish_failed);
                                    break;
                                }
                                if (cancelled) {
                                    returned = context.getString(R.string.internal_restore_finish_failed);
                                    break;
                                }

                                // The result is ignored: a message that fails to restore still
                                // advances the progress and the count.
                                restoreMessage(sink, data, true);
                                sendRestoreProgress();
                                number++;
                            }
                        } else {
                            return context.getString(R.string.err_app_version);
                        }
                    } else {
                        return context.getString(R.string.err_app_version);
                    }
                } else {
                    // Return error message.
                    return context.getString(R.string.err_miss_backup_file);
                }

            } catch (IOException e) {
                // A read failure keeps the messages restored so far and still reaches
                // onRestoreComplete below.
                returned = context.getString(R.string.internal_restore_finish_failed);
            } finally {
                // Close reader.
                org.apache.commons.io.IOUtils.closeQuietly(reader);
            }

            // Reached only when no early return happened: version errors and a missing data
            // section return before the sink is told the restore completed.
            if (sink != null) {
                sink.onRestoreComplete();
            }

            Log.d(TAG, "Finish restore at " + System.currentTimeMillis());
        }

        return returned;
    }

    /**
     * External mode reads the file twice: MessageScanner.countMessages gives the progress maximum,
     * then a parser restores each node with box-derived folder ids.
     */
    private String restoreMessages(MessageSink sink, File backup) {
        FileInputStream reader = null;
        int number = 0;
        String returned = null;

        Log.d(TAG, "Begin to restore at " + System.currentTimeMillis());

        try {
            // Clear temporary cache folder.
            mail.library.core.api.internal.TempFiles.setDirectory(context.getCacheDir());

            // Make sure backup path exists.
            if (backup == null || !backup.isFile()) {
                return context.getString(R.string.err_miss_backup_file);
            }

            // 途中キャンセル押下によるリストア処理の未実行、抑止
            if (cancelled) {
                return context.getString(R.string.external_restore_finish_failed);
            }

            int count = MessageScanner.countMessages(backup);

            Log.d(TAG, "Finish prepare restore at " + System.currentTimeMillis() + " " + count + " message will be saved");
            // 途中キャンセル押下による無駄な再描画の抑止
            if (cancelled) {
                // Counting can be aborted through MessageScanner by the stop receiver, so the flag
                // is checked again before announcing the start.
                return context.getString(R.string.external_restore_finish_failed);
            }

            // いくつのメッセージを復元するのかを通知します
            sendRestoreStart(count);

            // The start broadcast is sent even for zero messages, so receivers see a maximum of 0
            // before the missing-file error comes back.
            if (0 == count) {
                // Return error message.
                return context.getString(R.string.err_miss_backup_file);
            }

            // Create input reader.
            reader = new FileInputStream(backup);
            VCardParser parser = new VCardParser(reader, context);

            // Parse messages.
            FolderNode node = null;

            while ((node = parser.parse()) != null) {
                // ストレージ残量が不足していれば中断
                if (StorageStatusMonitor.isLowStorage()) {
                    returned = context.getString(R.string.phone_storage_fill)
                        + "\n" +
                        context.getString(R.string.external_restore_finish_failed);
                    break;
                }

                if (cancelled) {
                    returned = context.getString(R.string.external_restore_finish_failed);
                    break;
                } else {
                    restoreMessage(sink, node, false);
                }
                number++;

                sendRestoreProgress();
            }
        } catch (IOException e) {
            // ファイルが見つからない場合など
            returned = context.getString(R.string.external_restore_finish_failed);
        } finally {
            // Close reader.
            org.apache.commons.io.IOUtils.closeQuietly(reader);
        }

        // Early returns inside the try skip this and the pruning below; a read failure or a break
        // out of the loop still reaches it.
        sink.onRestoreComplete();

        // Auto delete old messages.
        MessageLimitManager.getInstance(context).autoDeleteOldMessages();

        Log.d(TAG, "Finish restore at " + System.currentTimeMillis() + " " + number + " messages was saved returned:" + returned);

        return returned;
    }

    /**
     * 復元中の進捗として、RESTORE_MESSAGES_PROCESSをブロードキャストします
     *
     */
    private void sendRestoreProgress() {
        Intent intent = new Intent("jp.ne.talsalin.mail.RESTORE_MESSAGES_PROCESS");
        context.sendBroadcast(intent);
    }

    /**
     * Restores folder node data into database.
     *
     * @param sink Data sink to insert messages into.
     * @param file Path of the backup file.
     * @param isInternalRestore {@code true} to restore from the internal backup.
     */
    public void restore(MessageSink sink, File file, boolean isInternalRestore) {
        // Without a sink nothing happens at all, not even a finish broadcast.
        if (sink == null) {
            return;
        }

        // BroadcastReceiverをセットアップ
        registerStopReceiver();

        // External restores give the sink the current messages, while internal restores pass null.
        ArrayList existings = isInternalRestore ? null : queryMessages();
        sink.setExistingMessages(existings);

        String restoreResult = null ;

        // キャンセル済みならリストア処理を実行しない
        if (cancelled != true) {
            restoreResult = isInternalRestore ? restoreInternal(sink, file) : restoreMessages(sink, file) ;
        } else {
            restoreResult = context.getString(R.string.external_restore_finish_failed);
        }

        // BroadcastReceiverを解除
        unregisterStopReceiver();
        // RESTORE_MESSAGES_FINISHを投げて終わり
        sendRestoreFinish(restoreResult);
    }

    /**
     * リストア処理のキャンセルを受け取るReceiverを登録する。
     *
     */
    private void registerStopReceiver() {
        // Clearing any earlier registration first keeps repeated restore calls from registering
        // the same receiver twice.
        unregisterStopReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ne.talsalin.mail.RESTORE_MESSAGES_STOP");
        context.registerReceiver(stopReceiver, filter, null, null);
    }

    /**
     * Package-private so RestoreStopReceiver can detach itself. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, as on the first register
     * call or after self-removal, so that exception is swallowed.
     */
    final void unregisterStopReceiver() {
        if (stopReceiver != null) {
            try {
                context.unregisterReceiver(stopReceiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }
}
