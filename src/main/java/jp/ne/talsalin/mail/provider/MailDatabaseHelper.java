/*
 * Opens, creates and upgrades the mail provider's SQLite store at schema version 43, and copies a
 * legacy SMS/MMS database file, mmssms.db, into it. migrateLegacyDatabase runs the copy in a fixed
 * order: recent recipients, pictograms, folders (which fill folderIds for the later message
 * steps), then MMS and SMS messages, then snippets and thread state. The per-row migration loops
 * call checkStorage, stop when copyAborted is set, and broadcast a progress string per row.
 * Messages already in the new store are loaded first and matched one-for-one, so a repeated copy
 * skips them. regroupThreads separately recomputes every message's thread id, resuming from a
 * message id kept in shared preferences and stopping when regroupStopped is set.
 */
package jp.ne.talsalin.mail.provider;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.restore.RestoreHelper;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.shiftjis.ShiftJisCharsetProvider;
import jp.ne.talsalin.mail.ui.AssetFileChecker;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;
import mailstore.core.mime.MimePartLoader;
import mailstore.core.mime.store.MessageException;

class MailDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Owning provider: supplies the context used for database and file paths, and performs address
     * inserts, thread lookups and thread-state refreshes for this helper.
     */
    final EmailProvider provider;
    /**
     * Maps a legacy folder _id to the new Folder _id, both as Long. migrateFolders fills it and
     * migrateSms and migrateMms read it, so folders must be migrated first; otherwise every
     * received message falls back to folder -1.
     */
    private HashMap folderIds;
    /**
     * Read before each row in regroupThreads. When true the loop ends and finish_regroup_thread is
     * not written, so the next run resumes from the saved message id.
     */
    boolean regroupStopped;
    /**
     * Read after checkStorage in every migration loop and set here on low storage. While it is
     * true, migrateLegacyDatabase keeps the legacy database file and the parts directory.
     */
    boolean copyAborted;
    /**
     * Each receiver is built once, with this helper passed in, and reused by the register and
     * unregister methods below, so an unregister call targets the same instance that was
     * registered.
     */
    private BroadcastReceiver copyStopReceiver;
    private BroadcastReceiver regroupStopReceiver;
    Context context;
    
    /**
     * Passes schema version 43 and no cursor factory to SQLiteOpenHelper. A store with no tables
     * triggers onCreate, and an older version triggers onUpgrade.
     */
    MailDatabaseHelper(EmailProvider emailProvider, Context context, String name) {
        super(context, name, null, 43);
        folderIds = new HashMap();
        regroupStopped = false;
        copyAborted = false;
        copyStopReceiver = new CopyStopReceiver(this);
        regroupStopReceiver = new RegroupStopReceiver(this);
        provider = emailProvider;
        this.context = context;
    }

    /**
     * Finds the Address row id for one address on one message by joining Address to
     * CanonicalAddress, excluding address_type 0 (the type loadMessageDetails reads as the
     * sender). Returns the first match, or -1 when nothing matches or the cursor is null.
     * insertDeliveryReport stores that -1 unchanged.
     */
    private long findAddressId(SQLiteDatabase sqlitedatabase, long msgId, String address)
    {
        String selection = "msg_id=? AND address=? AND address_type!=0";
        String selectionArgs[] = {
            String.valueOf(msgId), address
        };
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
        qb.setProjectionMap(EmailProvider.ADDRESS_PROJECTION_MAP);
        Cursor cursor = qb.query(sqlitedatabase, new String[] {
            "_id"
        }, selection, selectionArgs, null, null, null);
        if(cursor != null)
            try
            {
                if(cursor.moveToFirst())
                    return cursor.getLong(0);
            }
            finally
            {
                // Runs on the early return too, so the cursor is closed whether or not a row was
                // found.
                cursor.close();
            }
        return -1L;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row. Callers use the id directly as the
     * key for body, attachment and address rows.
     */
    long insertMessage(SQLiteDatabase db, MailMessage mailMessage) {
        return db.insert("Message", "", mailMessage.toContentValues());
    }

    /**
     * Removes only an unmatched opening quote: a name starting with a quote but not ending with
     * one loses the first character. A name quoted at both ends, and a single quote character on
     * its own, are returned unchanged.
     */
    private String stripLeadingQuote(String displayName) {
        if(displayName.startsWith("\"") && !displayName.endsWith("\""))
            displayName = displayName.substring(1);
        return displayName;
    }

    /**
     * Uses the localized default_folder_name string filled with the index when the legacy name is
     * null or empty. For example, an unnamed folder with index 3 gets that string formatted with
     * 3. migrateFolders uses this same result for both lookup and insert, so the two stay in step.
     */
    private String defaultFolderName(String folderName, int folder_index) {
        folderName = !TextUtils.isEmpty(folderName) ? folderName : context.getString(R.string.default_folder_name, new Object[] {
            Integer.valueOf(folder_index)
        });
        return folderName;
    }

    /**
     * Turns part bytes into text with CRLF reduced to LF. Null or empty input gives an empty
     * string, and charset id 0 uses the platform default charset. Id 17 is decoded through the
     * bundled ShiftJisCharsetProvider, and other ids are decoded by the MIME name that
     * CharacterSets returns. If looking up or using the charset name throws
     * UnsupportedEncodingException, the bytes fall back to the platform default.
     */
    private String decodeText(byte text[], int charsetId) {
        String decodedString = "";
        String textString;
        if(text == null || text.length == 0)
            textString = decodedString;
        else
            if(charsetId == 0)
            {
                textString = new String(text);
                textString = textString.replaceAll("\r\n", "\n");
            }
            else
            try
            {
                String canonicalName = CharacterSets.getMimeName(charsetId);
                // Id 17 goes through the bundled provider rather than String(byte[], String), so
                // this decode does not depend on the runtime's own charset list.
                if(17 == charsetId)
                {
                    Charset charset = (new ShiftJisCharsetProvider()).charsetForName(canonicalName);
                    textString = charset.decode(ByteBuffer.wrap(text)).toString();
                    textString = textString.replaceAll("\r\n", "\n");
                } else
                {
                	textString = (new String(text, canonicalName)).replaceAll("\r\n", "\n");
                }
            }
            catch(UnsupportedEncodingException e)
            {
                textString = (new String(text)).replaceAll("\r\n", "\n");
            }
        return textString;
    }

    /**
     * Broadcasts a localized "current of total" message in the regroup_thread extra.
     * regroupThreads sends (0, total) once, then position+1 after every row.
     */
    private void sendRegroupProgress(int currentIndex, int totalCount) {
        Intent intent = new Intent("jp.ne.talsalin.mail.provider.ACTION_REGROUP_THREAD_PROCESS");
        String message = context.getString(R.string.regroup_thread_progesss_message, new Object[] {
            Integer.valueOf(currentIndex), Integer.valueOf(totalCount)
        });
        intent.putExtra("regroup_thread", message);
        context.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the resume point is on disk before the message is
     * regrouped. A run interrupted mid-message restarts at that same message.
     */
    private void saveNextUpdateMessageId(SharedPreferences preferences, long messageId) {
        preferences.edit().putLong("next_update_thread_rule_message_id", messageId).commit();
    }

    /**
     * Links a delivery status to the matching recipient row of the new message, so the message's
     * addresses must be inserted before this call. If no Address row matches, address_id is stored
     * as -1.
     */
    private void insertDeliveryReport(SQLiteDatabase db, long messageId, String address, int status) {
        long addressId = findAddressId(db, messageId, address);
        ContentValues values = new ContentValues(2);
        values.put("address_id", Long.valueOf(addressId));
        values.put("deliveryReportStatus", Integer.valueOf(status));
        db.insert("DeliveryReport", "", values);
    }

    /**
     * Copies legacy folders whose folder_index is non-zero into Folder. A target folder with the
     * same name is reused instead of inserting a duplicate. Every copied folder's old-to-new id
     * pair goes into folderIds, and its rules are copied with it. If the legacy folder table
     * cannot be queried, the SQLiteException is swallowed and no folders are copied.
     */
    private void migrateFolders(SQLiteDatabase targetDb, SQLiteDatabase sourceDb) throws LowStorageException {
        HashMap inserted = new HashMap();
        Cursor cursor = targetDb.query("Folder", new String[] {
            "_id", "folderName"
        }, null, null, null, null, null);
        if(cursor != null)
            try
            {
                // Indexes the target's existing folders by name. If two rows share a name, the
                // later one's id wins.
                for(; cursor.moveToNext(); inserted.put(cursor.getString(1), Long.valueOf(cursor.getLong(0)))){ }
            }
            finally
            {
                cursor.close();
            }
        cursor = null;
        try
        {
            cursor = sourceDb.query("folder", null, null, null, null, null, null);
        }
        catch(SQLiteException e) { }
        if(cursor != null)
            try
            {
                // Progress is counted over all legacy rows, skipped ones included, so the last
                // broadcast reads total of total.
                int total = cursor.getCount();
                int index = 1;
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    checkStorage();
                    if(copyAborted)
                        break;
                    long folderId = cursor.getLong(cursor.getColumnIndex("_id"));
                    String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                    int folderIndex = cursor.getInt(cursor.getColumnIndex("folder_index"));
                    // Rows with folder_index 0 get no Folder row and no folderIds entry. Messages
                    // that pointed at them later fall back to folder -1.
                    if(folderIndex != 0)
                    {
                        // The lookup uses the same defaulted name as the insert. For example, two
                        // unnamed legacy folders both with index 2 map to one new folder, and both
                        // old ids point at it in folderIds.
                        Long newFolderId = (Long)inserted.get(defaultFolderName(folderName, folderIndex));
                        if(newFolderId == null)
                        {
                            ContentValues values = new ContentValues(2);
                            values.put("folderName", defaultFolderName(folderName, folderIndex));
                            values.put("sortOrder", Integer.valueOf(folderIndex));
                            newFolderId = Long.valueOf(targetDb.insert("Folder", "", values));
                            folderIds.put(Long.valueOf(folderId), newFolderId);
                        } else
                        {
                            folderIds.put(Long.valueOf(folderId), newFolderId);
                        }
                        // Runs for both new and reused folders, so rules from every legacy folder
                        // land on the mapped target folder.
                        migrateRules(targetDb, sourceDb, newFolderId.longValue(), folderId);
                    }
                    sendMigrateProgress(context.getString(R.string.user_folder), index, total);
                    index++;
                } while(true);
            }
            finally
            {
                cursor.close();
            }
    }

    /**
     * Copies each legacy rule of one folder as a Rules row of type 0 that points at the new folder
     * id and keeps only the recipient address. RuleManager is reloaded once at the end, and only
     * if at least one insert returned a row id.
     */
    private void migrateRules(SQLiteDatabase targetDb, SQLiteDatabase sourceDb, long folderId, long legacyFolderId) {
        Cursor cursor = sourceDb.query("rule", null, (new StringBuilder("rule_folder_id = ")).append(legacyFolderId).toString(), null, null, null, null);
        if(cursor != null)
        {
            boolean needReload = false;
            try
            {
            while(cursor.moveToNext())
            {
                String address = cursor.getString(cursor.getColumnIndex("rule_recipients_address"));
                ContentValues values = new ContentValues(3);
                values.put("ruler_folderId", Long.valueOf(folderId));
                values.put("ruler_type", Integer.valueOf(0));
                values.put("rule_recipients_address", address);
                if(targetDb.insert("Rules", "", values) != -1L)
                    needReload = true;
            }
            }
            finally
            {
                cursor.close();
            }
            if (needReload)
                RuleManager.getInstance(context).reload();
        }
    }

    /**
     * Finds legacy pdu rows with the same m_id and m_type 134 and uses each row's st value as a
     * status. For each row it takes the first addr row of type 151 and attaches a DeliveryReport
     * to the new message's matching recipient. Rows with no such address are skipped.
     */
    private void migrateDeliveryReports(SQLiteDatabase targetDb, SQLiteDatabase sourceDb, long messageId, String serverMessageId)
    {
        // A null server id is replaced because SQLiteDatabase rejects null entries in
        // selectionArgs.
        String selectionArgs[] = {
            serverMessageId == null ? "" : serverMessageId, Integer.toString(134)
        };
        Cursor cursor = sourceDb.query("pdu", new String[] {
            "_id", "st"
        }, "m_id = ? AND m_type = ?", selectionArgs, null, null, null);
        try
        {
            while(cursor.moveToNext()) 
            {
                long partId = cursor.getLong(0);
                int deliveryReportStatus = cursor.getInt(1);
                String address = getAddressOfMessage(sourceDb, partId);
                if(!TextUtils.isEmpty(address))
                    insertDeliveryReport(targetDb, messageId, address, deliveryReportStatus);
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Copies each legacy sms row as a MailMessage of messageType 2. The sms type picks folder,
     * addressing and status: type 1 uses the folderIds mapping (or -1) with the address as sender,
     * type 2 goes to folder -2 with the address as recipient and status 1, and all other types go
     * to folder -3 with the thread's recipients. A row matching a message already in the target is
     * not inserted.
     */
    private void migrateSms(SQLiteDatabase targetDb, SQLiteDatabase sourceDb, ArrayList mailMessages) throws LowStorageException {
        Cursor cursor = sourceDb.query("sms", null, null, null, null, null, null);
        if(cursor == null)
            return;
        try
        {
            // The order of columnNames fixes what each columns[i] means. For example, columns[7]
            // is type and columns[10] is body, so inserting a name into the array shifts every
            // later index read below. A missing column yields -1.
            int columns[] = new int[15];
            String columnNames[] = {
                "thread_id", "address", "person", "date", "protocol", "read", "status", "type", "reply_path_present", "subject", 
                "body", "service_center", "locked", "sender", "action_type"
            };
            for(int i = 0; i < columnNames.length; i++)
                columns[i] = cursor.getColumnIndex(columnNames[i]);

            int total = cursor.getCount();
            int index = 1;
            do
            {
                if(!cursor.moveToNext())
                    break;
                checkStorage();
                if(copyAborted)
                    break;
                MailMessage mailMessage = new MailMessage();
                mailMessage.messageType = 2;
                mailMessage.date = cursor.getLong(columns[3]);
                mailMessage.read = cursor.getInt(columns[5]) > 0;
                String address = cursor.getString(columns[1]);
                mailMessage.toAddresses = new ArrayList();
                int smsType = cursor.getInt(columns[7]);
                switch(smsType)
                {
                case 1:
                {
                    // A type 1 row with no address is dropped but still counted in the progress
                    // numbering.
                    if(address == null)
                    {
                        sendMigrateProgress(context.getString(R.string.menu_compose_new_sms), index, total);
                        index++;
                        continue;
                    }
                    try
                    {
                        // Missing folder_id columns make getColumnIndexOrThrow throw
                        // IllegalArgumentException. That case and an unmapped legacy id both fall
                        // back to folder -1.
                        long folderId = cursor.getLong(cursor.getColumnIndexOrThrow("folder_id"));
                        Long newFolderId = (Long)folderIds.get(Long.valueOf(folderId));
                        if(newFolderId == null)
                            mailMessage.folderId = -1L;
                        else
                            mailMessage.folderId = newFolderId.longValue();
                    }
                    catch(IllegalArgumentException e)
                    {
                        mailMessage.folderId = -1L;
                    }
                    ContactInfo contact = new ContactInfo();
                    contact.type = 0;
                    contact.setAddress(address);
                    mailMessage.from = contact;
                    // resolveFolder runs after folderId and the addresses are set, because the
                    // addressing chosen in each branch is in place before it is called.
                    mailMessage.resolveFolder(context);
                    mailMessage.status = 0;
                }
                    break;

                case 2:
                {
                    mailMessage.folderId = -2L;
                    ContactInfo contact = new ContactInfo();
                    contact.type = 1;
                    contact.setAddress(address);
                    mailMessage.toAddresses.add(contact);
                    mailMessage.resolveFolder(context);
                    mailMessage.status = 1;
                }
                    break;

                case 3:
                case 4:
                case 5:
                case 6:
                {
                    mailMessage.folderId = -3L;
                    // Recipients come from the legacy thread's recipient_ids, resolved through
                    // canonical_addresses. The row's own address column is not used in this
                    // branch.
                    addThreadRecipients(mailMessage, sourceDb, cursor.getLong(columns[0]));
                    mailMessage.resolveFolder(context);
                    // Among types 3 to 6, only type 4 gets status 3; the others get 0.
                    if(smsType == 4)
                        mailMessage.status = 3;
                    else
                        mailMessage.status = 0;
                }
                    break;

                default:
                {
                    // Unknown types are handled like types 3 to 6, except the status is always 0.
                    Log.e("EmailProvider", "Integrate SMS with unknown type!");
                    mailMessage.folderId = -3L;
                    addThreadRecipients(mailMessage, sourceDb, cursor.getLong(columns[0]));
                    mailMessage.resolveFolder(context);
                    mailMessage.status = 0;
                }
                    break;
                }

                mailMessage.replyPathPresent = cursor.getInt(columns[8]) > 0;
                mailMessage.subject = cursor.getString(columns[9]);
                mailMessage.serviceCenter = cursor.getString(columns[11]);
                // locked and action_type are optional in the legacy table. Each is read only when
                // its column exists, otherwise the MailMessage default stays.
                if(columns[12] != -1)
                    mailMessage.locked = cursor.getInt(columns[12]) > 0;
                if(columns[14] != -1)
                    mailMessage.actionType = cursor.getInt(columns[14]);
                mailMessage.textContent = cursor.getString(columns[10]);
                // The list holds messages that were in the target before the copy began. Removing
                // a match means it cannot absorb a second identical legacy row, which is then
                // inserted unless the list holds another match.
                int existingIndex = MessageUtil.indexOfMessage(mailMessages, mailMessage);
                if(existingIndex > -1)
                {
                	mailMessages.remove(existingIndex);
                    sendMigrateProgress(context.getString(R.string.menu_compose_new_sms), index, total);
                    index++;
                    continue;
                }
                // The message is inserted first because its row id keys the body and address rows.
                // Addresses go in before the delivery report because insertDeliveryReport looks
                // the recipient up by message id.
                long messageId = insertMessage(targetDb, mailMessage);
                insertTextBody(targetDb, cursor.getString(columns[10]), messageId);
                // from is null for every type except 1. insertAddress ignores null, so only
                // received rows store a sender.
                insertAddress(targetDb, mailMessage.from, messageId);
                
                insertAddresses(targetDb, mailMessage.toAddresses, messageId);
                
                // Only type 2 rows carry a delivery report, and a status column value of -1 means
                // none is written.
                if(smsType == 2)
                {
                	int status = cursor.getInt(columns[6]);
                    if(status != -1)
                        insertDeliveryReport(targetDb, messageId, address, status);
                }
                sendMigrateProgress(context.getString(R.string.menu_compose_new_sms), index, total);
                index++;
            } while(true);
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Writes no Body row when text is null, so such a message has no body row at all.
     */
    private void insertTextBody(SQLiteDatabase targetDb, String text, long messageId)
    {
        if(text != null)
        {
            ContentValues values = new ContentValues(2);
            values.put("body_messageKey", Long.valueOf(messageId));
            values.put("textContent", text);
            targetDb.insert("Body", "", values);
        }
    }

    /**
     * Inserts one Attachment row per list element, with the message id added under the
     * attchment_messageKey column to each element's own values. An empty list inserts nothing.
     */
    void insertAttachments(SQLiteDatabase targetDb, ArrayList attachments, long messageId)
    {
        Iterator iterator = attachments.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Attachment attachment = (Attachment)iterator.next();
            ContentValues values = attachment.toContentValues();
            values.put("attchment_messageKey", Long.valueOf(messageId));
            targetDb.insert("Attachment", "", values);
        } while(true);
    }

    /**
     * Does nothing for a null contact. Otherwise it sets the contact's messageId and then its id
     * from the provider's insert, so the caller's ContactInfo object is changed.
     */
    void insertAddress(SQLiteDatabase targetDb, ContactInfo contact, long messageId)
    {
        if(contact != null)
        {
            contact.messageId = messageId;
            ContentValues insertValues = contact.toContentValues();
            contact.id = provider.insertAddress(targetDb, insertValues);
        }
    }

    /**
     * Writes only non-null fields, so absent parts keep the column default, and a sourceMessageKey
     * of 0 counts as unset. Unlike insertTextBody, a Body row is always inserted, even when every
     * content field is null.
     */
    void insertBody(SQLiteDatabase targetDb, MailMessage mailMessage, long messageId)
    {
        ContentValues values = new ContentValues();
        if(mailMessage.textContent != null)
            values.put("textContent", mailMessage.textContent);
        if(mailMessage.htmlContent != null)
            values.put("htmlContent", mailMessage.htmlContent);
        if(mailMessage.textReply != null)
            values.put("textReply", mailMessage.textReply);
        if(mailMessage.htmlReply != null)
            values.put("htmlReply", mailMessage.htmlReply);
        if(mailMessage.sourceMessageKey != 0L)
            values.put("sourceMessageKey", Long.valueOf(mailMessage.sourceMessageKey));
        if(mailMessage.introText != null)
            values.put("introText", mailMessage.introText);
        values.put("body_messageKey", Long.valueOf(messageId));
        targetDb.insert("Body", "", values);
    }

    /**
     * Broadcasts the localized migrate_database_message, built from the section label, the current
     * index and the total, in the migrate_message extra.
     */
    private void sendMigrateProgress(String targetFolder, int currentIndex, int totalCount)
    {
        Intent intent = new Intent("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_PROCESS");
        String message = context.getString(R.string.migrate_database_message, new Object[] {
            targetFolder, Integer.valueOf(currentIndex), Integer.valueOf(totalCount)
        });
        intent.putExtra("migrate_message", message);
        context.sendBroadcast(intent);
    }

    /**
     * Adds every non-empty address of the legacy thread as a recipient of type 1. Nothing is added
     * when the thread row is missing. The caller must already have created toAddresses.
     */
    private void addThreadRecipients(MailMessage mailMessage, SQLiteDatabase sourceDb, long threadId)
    {
        String addresses[] = getRecipientAddresses(sourceDb, threadId);
        if(addresses != null)
        {
            int length = addresses.length;
            for(int addressIndex = 0; addressIndex < length; addressIndex++)
            {
                String address = addresses[addressIndex];
                if(!TextUtils.isEmpty(address))
                {
                    ContactInfo contact = new ContactInfo();
                    contact.type = 1;
                    contact.setAddress(address);
                    mailMessage.toAddresses.add(contact);
                }
            }
        }
    }

    /**
     * Builds text and attachments for one legacy MMS from its part rows, leaving out SMIL parts.
     * For related and mixed messages the first text/plain part becomes textContent instead of an
     * attachment. Parts that AddressUtils.isDirectPartType accepts are parsed from their file by
     * loadPartFile. Other parts become attachments named from fn, then name, then cl, or else a
     * generated name. A part that fails to load is logged and skipped without stopping the rest.
     */
    private void loadMmsParts(MailMessage mailMessage, SQLiteDatabase sourceDb, long messageId, String contentType) {
        mailMessage.attachments = new ArrayList();
        // This local shadows the field; MimePartLoader below receives the provider's context.
        Context context = provider.getContext();
        Cursor c = sourceDb.query("part", null, "mid=" + messageId + " AND ct!='" + "application/smil" + "'", null, null, null, null);
        if(c == null)
            return;
        try
        {
            while(c.moveToNext()) {
                Attachment attachment = new Attachment();
                String ctype = c.getString(c.getColumnIndex("ct"));
                // The null check makes the first text/plain part the body. Later text/plain parts
                // fall through and become attachments.
                if("application/vnd.wap.multipart.related".equals(contentType) && "text/plain".equals(ctype) && mailMessage.textContent == null)
                {
                    mailMessage.textContent = c.getString(c.getColumnIndex("text"));
                    continue;
                }
                else if("application/vnd.wap.multipart.mixed".equals(contentType) && "text/plain".equals(ctype) && mailMessage.textContent == null)
                {
                    mailMessage.textContent = c.getString(c.getColumnIndex("text"));
                    continue;
                }
                InputStream bodyIn = null;
                try {
                    String dataPath = c.getString(c.getColumnIndex("_data"));
                    // The content of these parts comes only from loadPartFile, which may set text
                    // and html or add its own attachments. The Attachment built in this iteration
                    // is discarded.
                    if(AddressUtils.isDirectPartType(ctype))
                    {
                        loadPartFile(mailMessage, ctype, dataPath);
                        continue;
                    }
                    attachment.mimeType = ctype;
                    String fileName = c.getString(c.getColumnIndex("fn"));
                    if(TextUtils.isEmpty(fileName))
                        fileName = c.getString(c.getColumnIndex("name"));
                    if(TextUtils.isEmpty(fileName))
                        fileName = c.getString(c.getColumnIndex("cl"));
                    if(TextUtils.isEmpty(fileName)) {
                        fileName = MessageUtil.createUnnamedFileName(ctype);
                    } else {
                        // A name without an extension gets one from its MIME type. For example,
                        // "photo" with type image/jpeg becomes "photo" plus the extension
                        // MessageUtil maps to image/jpeg, and the result is then truncated.
                        fileName = stripLeadingQuote(fileName);
                        if(TextUtils.isEmpty(MessageUtil.getFileExtension(fileName))) {
                            fileName = (new StringBuilder(String.valueOf(fileName))).append(MessageUtil.getExtensionForMimeType(ctype)).toString();
                        }
                    }
                    attachment.name = MessageUtil.truncateFileName(fileName);
                    // Text parts are read from the text column and re-encoded with the platform
                    // default charset. A part with null text is dropped.
                    if("text/plain".equals(ctype))
                    {
                        String text = c.getString(c.getColumnIndex("text"));
                        if(text == null)
                            continue;
                        text = text.replaceAll("\r\n", "\n");
                        bodyIn = new ByteArrayInputStream(text.getBytes());
                    } else
                    if(!TextUtils.isEmpty(dataPath))
                    {
                        File dataFile = new File(dataPath);
                        bodyIn = new FileInputStream(dataFile);
                    } else
                    {
                        // A non-text part with no stored file has no content to load and is
                        // skipped.
                        continue;
                    }
                    MimePartLoader.load(context, bodyIn, attachment);
                    mailMessage.attachments.add(attachment);
                    mailMessage.hasAttachments = true;
                } catch(MessageException e) {
                    Log.e("EmailProvider", "Failed to save the attachment data");
                } catch(FileNotFoundException e) {
                    Log.e("EmailProvider", "Failed to read the part data");
                } catch(IOException e) {
                    Log.e("EmailProvider", "Failed to save the attachment data");
                } finally {
                    // Runs on every exit from the try, including each continue above, so a stream
                    // opened for a part is closed before the next part.
                    if(bodyIn != null)
                        try {
                            bodyIn.close();
                        }
                        catch(IOException ex) {}
                }
            }
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Reads a stored part file whole and parses it as a multipart body. For alternative content,
     * text/plain and text/html subparts set textContent and htmlContent. For related content, a
     * nested alternative subpart is parsed by loadMultipartBody, and any other subpart with data
     * becomes an attachment. Other content types produce nothing. A missing file or any
     * IOException leaves the message as it was.
     */
    private void loadPartFile(MailMessage mailMessage, String contentType, String dataPath) {
        if(!TextUtils.isEmpty(dataPath)) {
            ByteArrayInputStream in = null;
            FileInputStream bodyIn = null;
            try {
                File dataFile = new File(dataPath);
                bodyIn = new FileInputStream(dataFile);
                byte orgData[] = new byte[bodyIn.available()];
                int readBytes;
                do
                {
                    readBytes = bodyIn.read(orgData);
                } while(readBytes > 0);
                in = new ByteArrayInputStream(orgData);
                PduBody mime = new PartParser().parseParts(in);
                
                for(int i = 0; i < mime.getPartsNum(); i++) {
                    PduPart part = mime.getPart(i);
                    if(part == null)
                        continue;
                    // The subpart type is compared as an exact string, so a type with different
                    // case or extra text matches none of the branches and, under related content,
                    // becomes an attachment.
                    String ctype = new String(part.getContentType());
                    int charset = part.getCharset();
                    
                    // In alternative content, a later part of the same type overwrites the earlier
                    // one, and no subpart becomes an attachment.
                    if("application/vnd.wap.multipart.alternative".equals(contentType))
                    {
                        if("text/plain".equals(ctype))
                        {
                            mailMessage.textContent = decodeText(part.getData(), charset);
                        } else
                        if("text/html".equals(ctype))
                        {
                            mailMessage.htmlContent = decodeText(part.getData(), charset);
                        }
                        continue;
                    }
                    if(!"application/vnd.wap.multipart.related".equals(contentType))
                        continue;
                    if("text/plain".equals(ctype))
                    {
                        mailMessage.textContent = decodeText(part.getData(), charset);
                        continue;
                    }
                    if("text/html".equals(ctype))
                    {
                        mailMessage.htmlContent = decodeText(part.getData(), charset);
                        continue;
                    }
                    if("application/vnd.wap.multipart.alternative".equals(ctype))
                    {
                        loadMultipartBody(mailMessage, part.getData());
                        continue;
                    }
                    Attachment attachment = new Attachment();
                    attachment.mimeType = ctype;
                    // The name falls back from filename to name to content location, and then to
                    // the fixed "default_file_name". Unlike loadMmsParts, no quote stripping,
                    // extension or truncation is applied here.
                    byte source[] = part.getFilename();
                    if(source == null)
                        source = part.getName();
                    if(source == null)
                        source = part.getContentLocation();
                    if(source == null)
                        attachment.name = "default_file_name";
                    else
                        attachment.name = new String(source);
                    // Parts with null or empty data are dropped after naming, so they never reach
                    // MimePartLoader.
                    if(part.getData() == null)
                        continue;
                    if(part.getData().length == 0)
                        continue;
                    ByteArrayInputStream bis = new ByteArrayInputStream(part.getData());
                    try {
                        MimePartLoader.load(provider.getContext(), bis, attachment);
                        // Relies on loadMmsParts having created the attachments list before
                        // calling loadPartFile.
                        mailMessage.attachments.add(attachment);
                        mailMessage.hasAttachments = true;
                    } catch(MessageException e) {
                    } finally {
                        try {
                            bis.close();
                        }
                        catch(IOException e) { }
                    }
                }
            } catch(FileNotFoundException e) {
            } catch(IOException e) {
            } finally {
                if(in != null)
                    try {
                        in.close();
                    }
                    catch(IOException e) { }
                if(bodyIn != null)
                    try {
                        bodyIn.close();
                    }
                    catch(IOException e) { }
            }
        }
    }

    /**
     * Parses a nested alternative body and keeps the last text/plain and last text/html subparts
     * as textContent and htmlContent. Other subpart types are ignored. A null or empty body leaves
     * the message unchanged.
     */
    private void loadMultipartBody(MailMessage mailMessage, byte body[]) {
        if(body != null && body.length != 0) {
            ByteArrayInputStream in = null;
            try {
                in = new ByteArrayInputStream(body);
                PduBody mime = new PartParser().parseParts(in);
                for(int i = 0; i < mime.getPartsNum(); i++)
                {
                    PduPart part = mime.getPart(i);
                    String ctype = new String(part.getContentType());
                    int charset = part.getCharset();
                    if("text/plain".equals(ctype))
                    {
                        mailMessage.textContent = decodeText(part.getData(), charset);
                    } else
                    if("text/html".equals(ctype))
                    {
                        mailMessage.htmlContent = decodeText(part.getData(), charset);
                    }
                }
                
            } finally {
                if(in != null)
                    try {
                        in.close();
                    }
                    catch(IOException e) { }
            }
        }
    }

    /**
     * Turns a legacy thread's space-separated recipient_ids into addresses. For example, "3 7"
     * becomes the selection "_id = 3 OR _id = 7" against canonical_addresses. Returns null when
     * the thread row is missing or the cursor is null.
     */
    private String[] getRecipientAddresses(SQLiteDatabase db, long threadId)
    {
        String selection = "_id = " + threadId;
        Cursor threadCursor = db.query("threads", new String[] {
            "recipient_ids"
        }, selection, null, null, null, null);
        String addresses[] = null;
        if(threadCursor != null)
            try
            {
                if(threadCursor.moveToFirst())
                {
                    String recipientIdsText = threadCursor.getString(0);
                    String recipientIds[] = recipientIdsText.split(" ");
                    StringBuilder recipientSelection = new StringBuilder();
                    int idCount = recipientIds.length;
                    for(int idIndex = 0; idIndex < idCount; idIndex++)
                    {
                        String recipientId = recipientIds[idIndex];
                        try
                        {
                            // The separator goes before every id after the first, so a single id
                            // produces a selection with no OR.
                            if(recipientSelection.length() > 0)
                                recipientSelection.append(" OR ");
                            recipientSelection.append("_id = " + Long.parseLong(recipientId));
                        } catch(NumberFormatException nfe) { }
                    }

                    addresses = queryCanonicalAddresses(db, recipientSelection.toString());
                }
            }
            finally
            {
                threadCursor.close();
            }
        return addresses;
    }

    /**
     * Returns an array sized to the row count and filled in cursor order. An empty result gives an
     * empty array; null is returned only when the cursor itself is null.
     */
    private String[] queryCanonicalAddresses(SQLiteDatabase db, String selection)
    {
        Cursor cursor = db.query("canonical_addresses", new String[] {
            "address"
        }, selection, null, null, null, null);
        String addresses[] = null;
        if(cursor != null)
            try
            {
                addresses = new String[cursor.getCount()];
                int i = 0;
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    addresses[i] = cursor.getString(0);
                    i++;
                } while(true);
            }
            finally
            {
                cursor.close();
            }
        return addresses;
    }

    /**
     * Returns the first legacy addr entry of type 151 for a pdu (the type loadAddresses files as a
     * To recipient), or null when there is none.
     */
    private String getAddressOfMessage(SQLiteDatabase db, long messageId)
    {
        String selection = "msg_id = " + messageId + " AND " + "type" + " = " + 151;
        Cursor cursor = db.query("addr", new String[] {
            "address"
        }, selection, null, null, null, null);
        String address = null;
        if(cursor != null)
            try
            {
                if(cursor.moveToFirst())
                    address = cursor.getString(0);
            }
            finally
            {
                cursor.close();
            }
        return address;
    }

    /**
     * Loads every Message already in the new store, with body text, html and sender filled in, as
     * the duplicate list for migrateMms and migrateSms. Returns an empty list when the cursor is
     * null.
     */
    private ArrayList loadMessages(SQLiteDatabase db)
    {
        Cursor cursor = db.query("Message", MessageContract.messageColumns, null, null, null, null, null);
        ArrayList arraylist = new ArrayList();
        if(cursor != null)
            try
            {
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    MailMessage mailmessage = new MailMessage();
                    mailmessage.loadFromCursor(cursor);
                    loadMessageDetails(db, mailmessage);
                    arraylist.add(mailmessage);
                } while(true);
            }
            finally
            {
                cursor.close();
            }
        return arraylist;
    }

    /**
     * Copies legacy recent recipients whose phone number is not already in RecentRecipient. The
     * existing numbers are gathered before the loop, and progress is broadcast for every legacy
     * row.
     */
    private void migrateRecentRecipients(SQLiteDatabase targetDb, SQLiteDatabase sourceDb)
        throws LowStorageException
    {
        HashSet hashset = new HashSet();
        Cursor cursor = targetDb.query("RecentRecipient", new String[] {
            "phone_number"
        }, null, null, null, null, null);
        if(cursor != null)
            try
            {
                for(; cursor.moveToNext(); hashset.add(cursor.getString(0))) { }
            }
            finally
            {
                cursor.close();
            }
        cursor = sourceDb.query("recent_recipients", new String[] {
            "phone_number", "last_used_time"
        }, null, null, null, null, null);
        if(cursor != null)
            try
            {
                int i = cursor.getCount();
                int j = 1;
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    checkStorage();
                    if(copyAborted)
                        break;
                    String s = cursor.getString(0);
                    if(!hashset.contains(s))
                    {
                        ContentValues contentvalues = new ContentValues(2);
                        contentvalues.put("phone_number", s);
                        contentvalues.put("last_used_time", Integer.valueOf(cursor.getInt(1)));
                        targetDb.insert("RecentRecipient", "", contentvalues);
                    }
                    sendMigrateProgress(context.getString(R.string.recent_used_recipients), j, i);
                    j++;
                } while(true);
            }
            finally
            {
                cursor.close();
            }
    }

    /**
     * Walks every legacy pdu row. m_type 128 and 132 rows become messages of messageType 1 and
     * contentKind 1. A 130 row only sets the has-new-mail flag, and every other type is passed
     * over. Progress is broadcast for every row, so the counter reaches total even when rows are
     * skipped.
     */
    private void migrateMms(SQLiteDatabase targetDb, SQLiteDatabase sourceDb, ArrayList mailMessages) throws LowStorageException {
        
        Cursor pduCursor = sourceDb.query("pdu", null, null, null, null, null, null);
        if(pduCursor == null)
            return;
        try {
            int total = pduCursor.getCount();
            int index = 1;
            
            do {
                if(!pduCursor.moveToNext())
                    break;
                checkStorage();
                if(copyAborted)
                    break;
                MailMessage mailMessage = new MailMessage();
                long pduId = pduCursor.getLong(pduCursor.getColumnIndex("_id"));
                int pduType = pduCursor.getInt(pduCursor.getColumnIndex("m_type"));
                String serverMessageId = pduCursor.getString(pduCursor.getColumnIndex("m_id"));
                if(pduType != 132 && pduType != 128) {
                    if(pduType == 130)
                        MessageUtil.saveHasNewMail(context, true);
                } else {
                    mailMessage.contentKind = 1;
                    loadAddresses(mailMessage, sourceDb, pduId);
                    // A msg_box 1 row with no sender is dropped after its addresses are read but
                    // before its parts are loaded.
                    if(pduCursor.getInt(pduCursor.getColumnIndex("msg_box")) == 1 && mailMessage.from == null) {
                        sendMigrateProgress(context.getString(R.string.menu_compose_new_email), index, total);
                        index++;
                        continue;
                    }
                    
                    String ctype = pduCursor.getString(pduCursor.getColumnIndex("ct_t"));
                    loadMmsParts(mailMessage, sourceDb, pduId, ctype);
                    // The legacy date is multiplied by 1000 to get milliseconds; for example, a
                    // stored 5 becomes 5000.
                    mailMessage.date = pduCursor.getLong(pduCursor.getColumnIndex("date")) * 1000L;
                    mailMessage.messageType = 1;
                    mailMessage.read = pduCursor.getInt(pduCursor.getColumnIndex("read")) > 0;
                    mailMessage.subject = pduCursor.getString(pduCursor.getColumnIndex("sub"));
                    mailMessage.messageIdHeader = serverMessageId;
                    // msg_box 1 maps through folderIds (or -1), msg_box 2 goes to folder -2 with
                    // status 1, and msg_box 3, 4 and any other value go to folder -3.
                    switch(pduCursor.getInt(pduCursor.getColumnIndex("msg_box"))) {
                    case 1:
                    {
                    try
                    {
                        long folderId = pduCursor.getLong(pduCursor.getColumnIndexOrThrow("folder_id"));
                        Long newFolderId = (Long)folderIds.get(Long.valueOf(folderId));
                        if(newFolderId == null)
                            mailMessage.folderId = -1L;
                        else
                            mailMessage.folderId = newFolderId.longValue();
                    }
                    catch(IllegalArgumentException e)
                    {
                        mailMessage.folderId = -1L;
                    }
                    mailMessage.resolveFolder(context);
                    mailMessage.status = 0;
                    }
                    break;

                    case 2:
                    {
                    mailMessage.folderId = -2L;
                    mailMessage.resolveFolder(context);
                    mailMessage.status = 1;
                    }
                    break;
                    
                    case 3:
                    case 4:
                    {
                    mailMessage.folderId = -3L;
                    mailMessage.resolveFolder(context);
                    // When send_status exists, status 3 is set only for a value of 4. Otherwise
                    // the st column decides, and any value of 224 or more gives status 3.
                    if(pduCursor.getColumnIndex("send_status") != -1)
                    {
                        if(pduCursor.getInt(pduCursor.getColumnIndex("send_status")) == 4)
                            mailMessage.status = 3;
                        else
                            mailMessage.status = 0;
                    } else
                    if(pduCursor.getInt(pduCursor.getColumnIndex("st")) >= 224)
                        mailMessage.status = 3;
                    else
                        mailMessage.status = 0;
                    }
                    break;

                    default:
                    {
                        Log.e("EmailProvider", "Integrate MMS with unknown box!");
                        mailMessage.folderId = -3L;
                        mailMessage.resolveFolder(context);
                        mailMessage.status = 0;
                    }
                        break;
                    }
                    // Maps legacy priority 128 to 5, 129 to 3 and 130 to 1; any other value also
                    // gives 3.
                    int priority = pduCursor.getInt(pduCursor.getColumnIndex("pri"));
                    switch(priority) {
                    case 128:
                        mailMessage.priority = 5;
                        break;

                    case 129:
                        mailMessage.priority = 3;
                        break;
                        
                    case 130:
                        mailMessage.priority = 1;
                        break;
                        
                    default:
                        mailMessage.priority = 3;
                        break;
                    }
                    
                    if(pduCursor.getColumnIndex("locked") != -1)
                        mailMessage.locked = pduCursor.getInt(pduCursor.getColumnIndex("locked")) > 0;
                    if(pduCursor.getColumnIndex("action_type") != -1)
                        mailMessage.actionType = pduCursor.getInt(pduCursor.getColumnIndex("action_type"));
                    // A non-empty retr_txt replaces any body text taken from the parts.
                    String retrieveText = pduCursor.getString(pduCursor.getColumnIndex("retr_txt"));
                    if(!TextUtils.isEmpty(retrieveText))
                        mailMessage.textContent = retrieveText;
                    // Duplicate matching happens after every field is set, so it compares against
                    // a fully built message. A matched row is counted and skipped.
                    int existingIndex = MessageUtil.indexOfMessage(mailMessages, mailMessage);
                    if(existingIndex > -1)
                    {
                        mailMessages.remove(existingIndex);
                        sendMigrateProgress(context.getString(R.string.menu_compose_new_email), index, total);
                        index++;
                        continue;
                    }
                    long messageId = insertMessage(targetDb, mailMessage);
                    insertTextBody(targetDb, mailMessage.textContent, messageId);
                    if(mailMessage.hasAttachments)
                        insertAttachments(targetDb, mailMessage.attachments, messageId);
                    // Messages in folder -3 are stored without a sender row, even if loadAddresses
                    // set one.
                    if(mailMessage.folderId != -3L)
                        insertAddress(targetDb, mailMessage.from, messageId);
                    
                    insertAddresses(targetDb, mailMessage.toAddresses, messageId);
                    insertAddresses(targetDb, mailMessage.ccAddresses, messageId);
                    insertAddresses(targetDb, mailMessage.bccAddresses, messageId);
                    
                    // Delivery reports are copied only for folder -2, and only after the
                    // recipients exist, because insertDeliveryReport looks them up.
                    if(mailMessage.folderId == -2L)
                        migrateDeliveryReports(targetDb, sourceDb, messageId, serverMessageId);
                }
                // Reached by rows of any m_type apart from the continue paths, which broadcast
                // their own progress.
                sendMigrateProgress(context.getString(R.string.menu_compose_new_email), index, total);
                index++;
            } while(true);
        } finally {
            pduCursor.close();
        }
    }

    /**
     * Gives each contact the message id, inserts it through the provider, and stores the returned
     * id back on the contact. The list must not be null; an empty list inserts nothing.
     */
    void insertAddresses(SQLiteDatabase targetDb, ArrayList addresses, long messageId)
    {
        Iterator iterator = addresses.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            ContactInfo to = (ContactInfo)iterator.next();
            to.messageId = messageId;
            ContentValues insertValues = to.toContentValues();
            to.id = provider.insertAddress(targetDb, insertValues);
        } while(true);
    }

    /**
     * Copies the message's address set into a list and asks the provider for a matching thread,
     * passing whether the message is in folder -5. threadId is set from the first row and stays
     * unchanged when no row is returned.
     */
    void assignThreadId(SQLiteDatabase db, MailMessage mailMessage)
    {
        Set addresses = mailMessage.getAddresses(context);
        ArrayList addressList = new ArrayList();
        String address;
        for(Iterator iterator = addresses.iterator(); iterator.hasNext(); addressList.add(address))
            address = (String)iterator.next();

        Cursor cursor = provider.queryThreadId(db, addressList, mailMessage.folderId == -5L);
        if(cursor != null)
            try
            {
                if(cursor.moveToFirst())
                    mailMessage.threadId = cursor.getLong(0);
            }
            finally
            {
                cursor.close();
            }
    }

    /**
     * Fills sender, To, Cc and Bcc from the legacy addr rows of one pdu, starting from fresh
     * lists. Type 129 goes to Bcc, 130 to Cc, 137 to sender and 151 to To; other types are logged
     * and dropped. A later sender row overwrites an earlier one.
     */
    private void loadAddresses(MailMessage mailMessage, SQLiteDatabase sourceDb, long messageId) {
        mailMessage.toAddresses = new ArrayList();
        mailMessage.ccAddresses = new ArrayList();
        mailMessage.bccAddresses = new ArrayList();
        Cursor cursor = sourceDb.query("addr", null, "msg_id=" + messageId, null, null, null, null);
        if(cursor != null) {
            try
            {
                while(cursor.moveToNext()) {
                    String s;
                    ContactInfo address;
                    s = cursor.getString(cursor.getColumnIndex("address"));
                    // This marker row stands for the device's own number: the sender becomes the
                    // phone number from PhoneUtils, or the localized "me" string when none is
                    // available.
                    if(s.equals("insert-address-token")) {
                        address = new ContactInfo();
                        address.type = 0;
                        String phoneNumber = PhoneUtils.getPhoneNumber(context);
                        if(TextUtils.isEmpty(phoneNumber))
                            phoneNumber = context.getString(R.string.me);
                        address.setAddress(phoneNumber);
                        mailMessage.from = address;
                        continue;
                    }
                    // Only the first token is used. For a value of the form display-name
                    // <mailbox>, getName gives the display name and getAddress the mailbox; a bare
                    // number has no name.
                    Rfc822Token addresses[] = Rfc822Tokenizer.tokenize(s);
                    String displayName = addresses[0].getName();
                    String emailAddress = addresses[0].getAddress();
                    switch(cursor.getInt(cursor.getColumnIndex("type"))) {
                    case 129:
                    {
                        address = new ContactInfo();
                        address.type = 3;
                        address.setAddress(emailAddress);
                        address.displayName = displayName;
                        mailMessage.bccAddresses.add(address);
                    }
                        continue;

                    case 130:
                    {
                        address = new ContactInfo();
                        address.type = 2;
                        address.setAddress(emailAddress);
                        address.displayName = displayName;
                        mailMessage.ccAddresses.add(address);
                    }
                        continue;

                    case 137:
                    {
                        address = new ContactInfo();
                        address.type = 0;
                        address.setAddress(emailAddress);
                        address.displayName = displayName;
                        mailMessage.from = address;
                    }
                        continue;

                    case 151:
                    {
                        address = new ContactInfo();
                        address.type = 1;
                        address.setAddress(emailAddress);
                        address.displayName = displayName;
                        mailMessage.toAddresses.add(address);
                    }
                        continue;

                    default:
                        Log.e("EmailProvider", "Unknown address type!");
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
    }

    /**
     * Runs only when mmssms.db exists in the app's database directory. Folders are copied before
     * messages so folderIds is filled, and the existing messages are loaded before MMS and SMS so
     * duplicates can be matched. Snippets and thread state are rebuilt last. Low storage
     * broadcasts a notice and sets copyAborted, and the legacy database is closed in every case.
     */
    final void migrateLegacyDatabase(SQLiteDatabase newDatabase)
    {
        File legacyFile = provider.getContext().getDatabasePath("mmssms.db");
        if(legacyFile.exists())
        {
            SQLiteDatabase oldDatabase;
            oldDatabase = SQLiteDatabase.openDatabase(provider.getContext().getDatabasePath("mmssms.db").getPath(), null, 1);
            
            try
            {

                migrateRecentRecipients(newDatabase, oldDatabase);
                migratePictograms(newDatabase, oldDatabase);
                migrateFolders(newDatabase, oldDatabase);
                
                // One list serves both message steps, so an existing message matched by an MMS row
                // can no longer match an SMS row.
                ArrayList mailMessages = loadMessages(newDatabase);
                migrateMms(newDatabase, oldDatabase, mailMessages);
                migrateSms(newDatabase, oldDatabase, mailMessages);
                
                updateMessageSnippets(newDatabase);
                provider.refreshThreadState(newDatabase);
            }
            catch(LowStorageException e)
            {
                Intent intent = new Intent("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_LOW_STORAGE");
                provider.getContext().sendBroadcast(intent);
                copyAborted = true;
            }
            finally
            {
                if(oldDatabase != null && oldDatabase.isOpen())
                    oldDatabase.close();
            }
            
            // The legacy file and the parts directory are deleted only when no abort was recorded,
            // so an interrupted copy can be run again from the same source.
            if(!copyAborted)
            {
                legacyFile.delete();
                deleteParts();
            }
            
        }
    }

    /**
     * Copies legacy recent pictograms whose icon_text is not yet in the target. icon_id is looked
     * up by icon_text in the AssetFileChecker map, and text missing from that map is stored with a
     * null icon_id.
     */
    private void migratePictograms(SQLiteDatabase targetDb, SQLiteDatabase sourceDb)
        throws LowStorageException
    {
        HashMap pictogramIds = AssetFileChecker.getPictogramIds();
        HashSet pictograms = new HashSet();
        Cursor cursor = targetDb.query("recent_pictograms", new String[] {
            "icon_text"
        }, null, null, null, null, null);
        if(cursor != null)
            try
            {
                for(; cursor.moveToNext(); pictograms.add(cursor.getString(0))) { }
            }
            finally
            {
                cursor.close();
            }
        cursor = sourceDb.query("recent_pictograms", new String[] {
            "icon_text", "group_id", "last_used_time"
        }, null, null, null, null, null);
        if(cursor != null)
            try
            {
                int i = cursor.getCount();
                int j = 1;
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    checkStorage();
                    if(copyAborted)
                        break;
                    String s = cursor.getString(0);
                    if(!pictograms.contains(s))
                    {
                        ContentValues contentvalues = new ContentValues(4);
                        contentvalues.put("icon_id", (Integer)pictogramIds.get(s));
                        contentvalues.put("icon_text", s);
                        contentvalues.put("group_id", Integer.valueOf(cursor.getInt(1)));
                        contentvalues.put("last_used_time", Long.valueOf(cursor.getLong(2)));
                        targetDb.insert("recent_pictograms", "", contentvalues);
                    }
                    sendMigrateProgress(context.getString(R.string.recent_used_pictograms), j, i);
                    j++;
                } while(true);
            }
            finally
            {
                cursor.close();
            }
    }

    /**
     * Fills textContent and htmlContent from the first Body row, read at positions 3 and 2 of
     * BodyContract.PROJECTION. The sender comes from the first address of type 0; with no such
     * row, from stays as loadFromCursor left it.
     */
    private void loadMessageDetails(SQLiteDatabase db, MailMessage mailmessage)
    {
        Cursor cursor = db.query("Body", BodyContract.PROJECTION, "body_messageKey=" + mailmessage.id, null, null, null, null);
        if(cursor != null)
            try
            {
                if(cursor.moveToNext())
                {
                    mailmessage.textContent = cursor.getString(3);
                    mailmessage.htmlContent = cursor.getString(2);
                }
            }
            finally
            {
                cursor.close();
            }
        cursor = provider.queryAddresses(db, AddressContract.PROJECTION, "msg_id=" + mailmessage.id + " AND " + "address_type" + "=" + 0, null, null);
        if(cursor != null)
            try
            {
                if(cursor.moveToNext())
                {
                    mailmessage.from = new ContactInfo();
                    mailmessage.from.loadFromCursor(cursor);
                }
            }
            finally
            {
                cursor.close();
            }
    }

    /**
     * Upgrade step from version 38: drops two indexes and creates four, on Address,
     * DeliveryReport, RecentRecipient and recent_pictograms.
     */
    private void createIndexes(SQLiteDatabase db)
    {
        db.execSQL(EmailProvider.dropIndexSql("Message", "syncServerId"));
        db.execSQL(EmailProvider.dropIndexSql("Threads", "_id"));
        db.execSQL(EmailProvider.createIndexSql("Address", "msg_id"));
        db.execSQL(EmailProvider.createIndexSql("DeliveryReport", "address_id"));
        db.execSQL(EmailProvider.createIndexSql("RecentRecipient", "last_used_time"));
        db.execSQL(EmailProvider.createIndexSql("recent_pictograms", "last_used_time"));
    }

    // Aborts the migration when the storage status reports low space.
    private void checkStorage()
        throws LowStorageException
    {
        if(MessageUtil.getStorageStatus(provider.getContext()) == 2L)
            throw new LowStorageException();
        else
            return;
    }

    /**
     * Upgrade step from version 39: adds has_draft to Threads, then refreshes every thread with
     * all set so the new column is filled for existing rows.
     */
    private void addHasDraftColumn(SQLiteDatabase db) {
        db.execSQL(EmailProvider.addColumnSql("Threads", "has_draft", "INTEGER"));
        RefreshFlags flags = new RefreshFlags(false, null);
        flags.all = true;
        provider.refreshAll(db, flags);
    }

    /**
     * Deletes each entry directly under the app's parts directory and then the directory itself.
     * File.delete removes only files and empty directories, so any entry that still has contents
     * stays, along with the root.
     */
    private void deleteParts() {
        File rootDir = context.getDir("parts", 0);
        if(rootDir != null) {
            File subDirs[] = rootDir.listFiles();
            if(subDirs != null) {
                int length = subDirs.length;
                for(int index = 0; index < length; index++) {
                    File subDir = subDirs[index];
                    subDir.delete();
                }

            }
            rootDir.delete();
        }
    }

    /**
     * Upgrade step from version 40: moves messages with folderId 0 to -1, and refreshes all
     * threads only if at least one row changed.
     */
    private void resetFolderIds(SQLiteDatabase db) {
        ContentValues values = new ContentValues(1);
        values.put("folderId", Integer.valueOf(-1));
        int updated = db.update("Message", values, "folderId=0", null);
        if(updated > 0) {
            RefreshFlags flags = new RefreshFlags(false, null);
            flags.all = true;
            provider.refreshAll(db, flags);
        }
    }

    /**
     * Sets message snippets first, then gives each thread the snippet of its newest message by
     * timeStamp. A thread with no messages gets NULL.
     */
    private void updateSnippets(SQLiteDatabase db) {
        updateMessageSnippets(db);
        db.execSQL(   "update Threads set snippet=(select snippet from Message where Message.threadId=Threads._id order by Message.timeStamp desc limit 1)");
    }

    /**
     * Recomputes the thread of every message from its folder and the contact
     * ContactInfo.findByMessageId finds, and writes threadId only when it differs. Rows below the
     * saved resume id only report progress; for example, with 120 saved, messages 1 to 119 are
     * passed over. Each processed id is saved before it is worked on. The finally block always
     * refreshes thread state and marks the regroup finished unless it was stopped.
     */
    final void regroupThreads(SQLiteDatabase db)
    {
        Cursor cursor = db.query("Message", new String[] {
            "_id", "folderId", "threadId"
        }, null, null, null, null, null);
        
        try
        {
            int totalCount = 0;
            if(cursor != null)
                totalCount = cursor.getCount();
            sendRegroupProgress(0, totalCount);
            if(totalCount >= 1)
            {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // -1 is the default when nothing is saved, so a first run processes every message.
                long nextUpdateThreadRuleMessageId = sharedPreferences.getLong("next_update_thread_rule_message_id", -1L);
                
                while(cursor.moveToNext())
                {
                    if(regroupStopped)
                        break;
                    long messageId = cursor.getLong(0);
                    if(messageId >= nextUpdateThreadRuleMessageId)
                    {
                        saveNextUpdateMessageId(sharedPreferences, messageId);
                        // folderId is read with getInt and widened to long before resolveThreadId
                        // uses it.
                        long folderId = cursor.getInt(1);
                        ContactInfo contact = ContactInfo.findByMessageId(context, messageId);
                        long newThreadId = MailMessage.resolveThreadId(context, folderId, contact);
                        if(newThreadId != cursor.getLong(2))
                        {
                            ContentValues values = new ContentValues(1);
                            values.put("threadId", Long.valueOf(newThreadId));
                            db.update("Message", values, "_id=" + messageId, null);
                        }
                    }
                    // Sent for every row, skipped or stopped-before rows included, so the counter
                    // tracks cursor position rather than work done.
                    sendRegroupProgress(cursor.getPosition() + 1, totalCount);
                }
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
            // Runs even when the loop ends early or throws, so thread rows reflect whatever
            // threadId updates were already written.
            provider.refreshThreadState(db);
            if(!regroupStopped)
            {
                SharedPreferences sharedpreferences1 = PreferenceManager.getDefaultSharedPreferences(context);
                android.content.SharedPreferences.Editor editor = sharedpreferences1.edit().putBoolean("finish_regroup_thread", true);
                editor.commit();
            }
        }
    }

    /**
     * Used only by onUpgrade's default branch, right before onCreate rebuilds the schema. IF
     * EXISTS keeps missing tables from failing the drop.
     */
    private void dropAllTables(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS Mailbox");
        db.execSQL("DROP TABLE IF EXISTS Attachment");
        db.execSQL("DROP TABLE IF EXISTS Message");
        db.execSQL("DROP TABLE IF EXISTS Body");
        db.execSQL("DROP TABLE IF EXISTS ServerStorag");
        db.execSQL("DROP TABLE IF EXISTS Address");
        db.execSQL("DROP TABLE IF EXISTS RecentRecipient");
        db.execSQL("DROP TABLE IF EXISTS Folder");
        db.execSQL("DROP TABLE IF EXISTS Threads");
        db.execSQL("DROP TABLE IF EXISTS CanonicalAddress");
        db.execSQL("DROP TABLE IF EXISTS recent_pictograms");
        db.execSQL("DROP TABLE IF EXISTS DeliveryReport");
        db.execSQL("DROP TABLE IF EXISTS Rules");
        db.execSQL("DROP TABLE IF EXISTS Template");
        db.execSQL("DROP TABLE IF EXISTS Task");
    }

    /**
     * Unregisters first so repeated calls do not register the same receiver instance twice.
     */
    void registerCopyStopReceiver() {
        unregisterCopyStopReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP");
        context.registerReceiver(copyStopReceiver, filter, null, null);
    }

    /**
     * For msg_type 2 rows the snippet is the first 200 characters of the Body text; for msg_type 1
     * rows it is the first 200 characters of the subject. For example, a 500-character body yields
     * its first 200 characters. Any other type, or a type 2 row with no Body row, gets NULL.
     */
    void updateMessageSnippets(SQLiteDatabase db) {
        db.execSQL("update Message set snippet= (select snippet from   (select substr(textContent, 1, 200) as snippet from Body join Message as A       on body_messageKey=A._id where A.msg_type=2 and Message._id=A._id    union select substr(subject, 1, 200) as snippet from Message as B       where B.msg_type=1 and Message._id=B._id))");
    }

    /**
     * Delegates to RestoreHelper with an ImportCallback bound to this helper and this database;
     * the boolean is passed through unchanged.
     */
    public void importFromFile(SQLiteDatabase db, File file, boolean flag) {
        RestoreHelper restorehelper;
        ImportCallback importcallback;
        restorehelper = new RestoreHelper(context);
        importcallback = new ImportCallback(this, db);
        restorehelper.restore(importcallback, file, flag);
    }

    /**
     * The IllegalArgumentException thrown for a receiver that is not registered is swallowed, so
     * this can be called whether or not a registration exists.
     */
    void unregisterCopyStopReceiver() {
        if(copyStopReceiver != null)
            try
            {
                context.unregisterReceiver(copyStopReceiver);
            }catch(IllegalArgumentException e)
            {
                return;
            }
    }

    void registerRegroupStopReceiver() {
        unregisterRegroupStopReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ne.talsalin.mail.provider.PREINSTALL_REGROUP_THREAD_STOP");
        context.registerReceiver(regroupStopReceiver, filter, null, null);
    }

    void unregisterRegroupStopReceiver() {
        if(regroupStopReceiver != null)
            try
            {
                context.unregisterReceiver(regroupStopReceiver);
            }
            catch(IllegalArgumentException e) { }
    }

    /**
     * Creates every table. Default folders are inserted right after the Folder table exists, and
     * thread triggers come after the Threads table. The widget is notified with 0 at the end.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
          
        EmailProvider.createMessageTable(db);
        EmailProvider.createBodyTable(db);
        EmailProvider.createAttachmentTable(db);
        EmailProvider.createServerStorageTable(db);
        EmailProvider.createAddressTable(db);
        EmailProvider.createRecentRecipientTable(db);
        EmailProvider.createRecentPictogramsTable(db);
        EmailProvider.createFolderTable(db);
        EmailProvider.insertDefaultFolders(db);
        EmailProvider.createRulesTable(db);
        EmailProvider.createThreadsTable(db);
        EmailProvider.createCanonicalAddressTable(db);
        EmailProvider.createDeliveryReportTable(db);
        EmailProvider.createTemplateTable(db);
        EmailProvider.createThreadTriggers(db);
        EmailProvider.createTaskTable(db);
        provider.notifyWidgetUpdate(0);
    }

    /**
     * Does no work on open; schema changes happen only in onCreate and onUpgrade.
     */
    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }

    /**
     * The steps are chained by hand. Each case runs its own step and then every later step up to
     * newversion. For example, 38 to 43 runs createIndexes, addHasDraftColumn, resetFolderIds and
     * updateSnippets, then createTaskTable. Any starting version other than 38 to 42 drops every
     * table and recreates the schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int preversion, int newversion)
    {
        
        Log.w("EmailProvider", (new StringBuilder("Upgrading database from version ")).append(preversion).append(" to ").append(newversion).append(".").toString());
        switch(preversion)
        {
        default:
            Log.e("EmailProvider", "Destroying all old data.");
            dropAllTables(db);
            onCreate(db);
            break;

        // Version 42 needs nothing beyond the task table call after the switch.
        case 42:
            break;

        case 41:
            if(newversion > 41)
                updateSnippets(db);
            break;

        case 40:
            if(newversion <= 40)
                break;
            resetFolderIds(db);
            if(newversion <= 41)
                break;
            updateSnippets(db);
            break;

        case 39:
            if(newversion <= 39)
                break;
            addHasDraftColumn(db);
            if(newversion <= 40)
                break;
            resetFolderIds(db);
            if(newversion <= 41)
                break;
            updateSnippets(db);
            break;

        case 38:
            if(newversion <= 38)
                break;
            createIndexes(db);
            if(newversion <= 39)
                break;
            addHasDraftColumn(db);
            if(newversion <= 40)
                break;
            resetFolderIds(db);
            if(newversion <= 41)
                break;
            updateSnippets(db);
            break;
        }
        // Runs after every branch, including the default branch where onCreate has already created
        // the task table.
        EmailProvider.createTaskTable(db);
    }

    // Exposes PduParser's protected parseParts.
    private static final class PartParser extends PduParser {
        PartParser() {
            super(new byte[0], false);
        }

        @Override
        protected PduBody parseParts(ByteArrayInputStream in) {
            return super.parseParts(in);
        }
    }
}
