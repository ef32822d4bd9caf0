/*
 * Holds one SMS or mail message together with its body, addresses and attachments, and reads or
 * writes them across four provider tables. load reads the Message row and then the body and
 * addresses; attachments are read only through loadAttachments. insert writes the Message row
 * first, then uses its new id as the key of the body, address and attachment rows. save updates
 * the row when id is set and inserts the whole message otherwise. Thread ids come from the
 * addresses chosen by getAddresses, and the spam folder gets its own thread.
 */
package jp.ne.talsalin.mail.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.AddressContract;
import jp.ne.talsalin.mail.provider.AttachmentContract;
import jp.ne.talsalin.mail.provider.BodyContract;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.MessageUtil;
import mail.common.lib.core.MailAddress;

/**
 * A message (SMS or mail): its Message row, its Body row, its Address rows and its attachments.
 * folderId: -1 inbox, -2 sent, -3 drafts/outbox, -5 spam, &gt; 0 user folders.
 * messageType (msg_type): 1 mail, 2 SMS.
 */
public class MailMessage {
    /**
     * Zero until the message is stored; save uses id > 0 to choose between update and insert.
     */
    public long id;
    public long date;
    public long sortTime;
    public String subject;
    public String snippet;
    /**
     * Starts as the inbox, so a new message counts as received unless it is moved.
     */
    public long folderId = -1L;
    public long threadId;
    /**
     * Starts as mail; when messageType is 2 (SMS), toContentValues builds the snippet from the
     * text instead of the subject.
     */
    public int messageType = 1;
    public int contentKind;
    public int protocol;
    public boolean read;
    public int loadState;
    public boolean locked;
    public int priority = 3;
    public int flags;
    public int status;
    public boolean hasAttachments;
    public boolean deliveryReport;
    public boolean replyPathPresent;
    public String serviceCenter;
    public String syncServerId;
    public String messageIdHeader;
    public String transactionId;
    public String receiverAddress;

    public ContactInfo from;
    /**
     * Lists of ContactInfo, written on insert with address types 1, 2 and 3, whatever type each
     * entry carried before.
     */
    public ArrayList toAddresses = new ArrayList();
    public ArrayList ccAddresses = new ArrayList();
    public ArrayList bccAddresses = new ArrayList();
    /**
     * Built from the lists only by loadAddresses, so they go stale when the lists are edited
     * afterwards.
     */
    public MailAddress[] to;
    public MailAddress[] cc;
    public MailAddress[] bcc;
    public MailAddress[] replyTo;
    public String recipientNames;

    public String textContent;
    public String htmlContent;
    public String textReply;
    public String htmlReply;
    public String introText;
    public long sourceMessageKey;
    public String htmlResources;
    public String encoding;
    public String charset;
    public boolean flowed;
    public boolean multipart;
    public int partMode;

    /**
     * Attachment objects; insert sets each one's message id and, when the row is created, its id.
     */
    public ArrayList attachments = new ArrayList();
    /** The locations of the attachments, joined with ';'. */
    public String attachmentPartIds;

    public boolean isDraft;
    public int saveType;
    public int sendType;
    public int actionType;

    /** Loads a message with its body and addresses; null when there is no such row. */
    public static MailMessage load(Context context, long id) {
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(),
                ContentUris.withAppendedId(MessageContract.messageUri, id),
                MessageContract.messageColumns, null, null, null);
        // A failed query is treated the same as a missing row.
        if (cursor == null) {
            return null;
        }
        MailMessage message = null;
        try {
            if (cursor.moveToFirst()) {
                message = new MailMessage();
                message.loadFromCursor(cursor);
            }
        } finally {
            cursor.close();
        }
        // Body and addresses are read after the cursor is closed and only when the row exists;
        // attachments are left for loadAttachments.
        if (message != null) {
            message.loadBody(context);
            message.loadAddresses(context);
        }
        return message;
    }

    /**
     * A null contact or address gives an empty address set, which is still passed to the provider.
     */
    public static long resolveThreadId(Context context, long folderId, ContactInfo contact) {
        Set addresses = new HashSet();
        if (contact != null && contact.address != null) {
            addresses.add(contact.address);
        }
        // The spam folder has threads of its own, so the same sender gets a different thread id
        // there.
        return folderId == -5L ? EmailProvider.getSpamThreadId(context, addresses)
                : EmailProvider.getThreadId(context, addresses);
    }

    public static void updateStatus(Context context, Uri uri, int status) {
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        ContentQueryHelper.update(context, context.getContentResolver(), uri, values, null, null);
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(MessageContract.messageUri, id);
    }

    /** The addresses that name this message's thread: the sender of a received message, else the recipients. */
    public Set getAddresses(Context context) {
        Set addresses = new HashSet();
        // Sent (-2) and drafts/outbox (-3) are keyed by the to and cc recipients, with bcc left
        // out; every other folder is keyed by the sender alone.
        if (folderId != -2L && folderId != -3L) {
            if (from != null && from.address != null) {
                addresses.add(from.address);
            }
        } else {
            addAddresses(addresses, toAddresses);
            addAddresses(addresses, ccAddresses);
        }
        return addresses;
    }

    /** Inserts the message, its body, addresses and attachments; sets the ids. */
    public Uri insert(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // The Message row must exist first, because its id becomes the key of the body, address
        // and attachment rows.
        Uri uri = ContentQueryHelper.insert(context, resolver, MessageContract.messageUri, toContentValues());
        // When this insert fails, nothing else is written and id keeps its old value.
        if (uri == null) {
            return null;
        }
        id = ContentUris.parseId(uri);

        ContentValues body = new ContentValues(7);
        body.put("body_messageKey", id);
        body.put("textContent", textContent);
        body.put("htmlContent", htmlContent);
        body.put("textReply", textReply);
        body.put("htmlReply", htmlReply);
        body.put("introText", introText);
        body.put("sourceMessageKey", sourceMessageKey);
        // The result is not checked, so a failed body insert still leaves the message row in
        // place.
        ContentQueryHelper.insert(context, resolver, BodyContract.CONTENT_URI, body);

        // The sender is written as type 0; a null from writes no sender row.
        if (from != null) {
            insertAddress(context, from, 0);
        }
        insertAddresses(context, toAddresses, 1);
        insertAddresses(context, ccAddresses, 2);
        insertAddresses(context, bccAddresses, 3);

        if (attachments != null) {
            for (Object item : attachments) {
                Attachment attachment = (Attachment) item;
                attachment.messageId = id;
                Uri attachmentUri = ContentQueryHelper.insert(context, resolver,
                        AttachmentContract.CONTENT_URI, attachment.toContentValues());
                if (attachmentUri != null) {
                    attachment.id = ContentUris.parseId(attachmentUri);
                }
            }
        }
        return uri;
    }

    /** Updates the message row when it is stored, else inserts the whole message. */
    public Uri save(Context context) {
        // The thread is recomputed before writing, so an update or insert already carries the spam
        // thread.
        if (folderId == -5L) {
            // moved into spam: the spam thread of its sender
            resolveThread(context);
        }
        if (id > 0L) {
            update(context);
            return getUri();
        }
        return insert(context);
    }

    /** Writes the fields into the message row. */
    public void update(Context context) {
        update(context, toContentValues());
    }

    public void update(Context context, ContentValues values) {
        ContentQueryHelper.update(context, context.getContentResolver(), getUri(), values, null, null);
    }

    /** The columns of the Message table. */
    public ContentValues toContentValues() {
        // No _id is put, so the same values serve both insert and update.
        ContentValues values = new ContentValues(21);
        values.put("timeStamp", date);
        values.put("subject", subject);
        // as MailDatabaseHelper.updateMessageSnippets: a mail's subject, an SMS's text, 200 characters
        String text = messageType == 2 ? textContent : subject;
        // An explicit snippet is kept as it is. Otherwise the source text is cut to 200
        // characters, so a 250-character SMS stores its first 200; a null source stores a null
        // snippet.
        values.put("snippet", snippet != null || text == null ? snippet : text.substring(0, Math.min(text.length(), 200)));
        values.put("folderId", folderId);
        values.put("threadId", threadId);
        values.put("msg_type", messageType);
        values.put("protocol", protocol);
        values.put("flagRead", read ? 1 : 0);
        values.put("flagLoaded", loadState);
        values.put("locked", locked ? 1 : 0);
        values.put("flagPriority", priority);
        values.put("msg_flags", flags);
        values.put("status", status);
        values.put("flagAttachment", hasAttachments ? 1 : 0);
        values.put("flagDeliveryReport", deliveryReport ? 1 : 0);
        values.put("replyPathPresent", replyPathPresent ? 1 : 0);
        values.put("serviceCenter", serviceCenter);
        values.put("syncServerId", syncServerId);
        values.put("messageId", messageIdHeader);
        values.put("mmsTransId", transactionId);
        values.put("notifiedNewEmailAddress", receiverAddress);
        return values;
    }

    /** Reads the message columns that the cursor has (MessageContract.messageColumns). */
    public void loadFromCursor(Cursor cursor) {
        // Each column is read only when the cursor has it, so a column that is absent leaves the
        // field's default or earlier value in place.
        int i;
        if ((i = cursor.getColumnIndex("_id")) >= 0) id = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("timeStamp")) >= 0) date = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("subject")) >= 0) subject = cursor.getString(i);
        if ((i = cursor.getColumnIndex("snippet")) >= 0) snippet = cursor.getString(i);
        if ((i = cursor.getColumnIndex("folderId")) >= 0) folderId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("threadId")) >= 0) threadId = cursor.getLong(i);
        if ((i = cursor.getColumnIndex("msg_type")) >= 0) messageType = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("protocol")) >= 0) protocol = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("flagRead")) >= 0) read = cursor.getInt(i) != 0;
        if ((i = cursor.getColumnIndex("flagLoaded")) >= 0) loadState = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("locked")) >= 0) locked = cursor.getInt(i) != 0;
        if ((i = cursor.getColumnIndex("flagPriority")) >= 0) priority = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("msg_flags")) >= 0) flags = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("status")) >= 0) status = cursor.getInt(i);
        if ((i = cursor.getColumnIndex("flagAttachment")) >= 0) hasAttachments = cursor.getInt(i) != 0;
        if ((i = cursor.getColumnIndex("flagDeliveryReport")) >= 0) deliveryReport = cursor.getInt(i) != 0;
        if ((i = cursor.getColumnIndex("replyPathPresent")) >= 0) replyPathPresent = cursor.getInt(i) != 0;
        if ((i = cursor.getColumnIndex("serviceCenter")) >= 0) serviceCenter = cursor.getString(i);
        if ((i = cursor.getColumnIndex("syncServerId")) >= 0) syncServerId = cursor.getString(i);
        if ((i = cursor.getColumnIndex("messageId")) >= 0) messageIdHeader = cursor.getString(i);
        if ((i = cursor.getColumnIndex("mmsTransId")) >= 0) transactionId = cursor.getString(i);
        if ((i = cursor.getColumnIndex("notifiedNewEmailAddress")) >= 0) receiverAddress = cursor.getString(i);
        // Body columns are read here only when the query joined them; load also reads them from
        // the Body table.
        if ((i = cursor.getColumnIndex("textContent")) >= 0) textContent = cursor.getString(i);
        if ((i = cursor.getColumnIndex("htmlContent")) >= 0) htmlContent = cursor.getString(i);
    }

    /** Reads the sender into from and the recipients into toAddresses, ccAddresses and bccAddresses. */
    public void loadAddresses(Context context) {
        // Cleared first, so a second call replaces the earlier addresses instead of adding to
        // them.
        from = null;
        toAddresses = new ArrayList();
        ccAddresses = new ArrayList();
        bccAddresses = new ArrayList();
        ContactInfo[] contacts = ContactInfo.loadForMessage(context, id);
        for (ContactInfo contact : contacts) {
            // With several type-0 rows the last one becomes the sender; types outside 0 to 3 are
            // ignored.
            switch (contact.type) {
                case 0:
                    from = contact;
                    break;
                case 1:
                    toAddresses.add(contact);
                    break;
                case 2:
                    ccAddresses.add(contact);
                    break;
                case 3:
                    bccAddresses.add(contact);
                    break;
                default:
                    break;
            }
        }
        to = toMailAddresses(toAddresses);
        cc = toMailAddresses(ccAddresses);
        bcc = toMailAddresses(bccAddresses);
    }

    /** Reads the attachments and their locations (attachmentPartIds). */
    public void loadAttachments(Context context) {
        // A message with no attachments leaves attachmentPartIds null rather than empty.
        attachments = new ArrayList();
        StringBuilder partIds = new StringBuilder();
        Attachment[] loaded = Attachment.loadForMessage(context, id);
        for (int i = 0; i < loaded.length; i++) {
            attachments.add(loaded[i]);
            // The separator is added even when a location is null, so every attachment keeps its
            // position: locations "1.2", null and "1.3" give "1.2;;1.3".
            if (i > 0) {
                partIds.append(';');
            }
            if (loaded[i].location != null) {
                partIds.append(loaded[i].location);
            }
        }
        attachmentPartIds = loaded.length > 0 ? partIds.toString() : null;
    }

    /**
     * Migration: moves an inbox message by the folder rules or into spam, and sets its thread.
     */
    public void resolveFolder(Context context) {
        // Only inbox messages are filtered; messages in any other folder just get their thread
        // recomputed.
        if (folderId == -1L) {
            // The rules may move the message, and the spam check runs only when it is still in the
            // inbox afterwards.
            RuleManager.getInstance(context).applyRules(this);
            if (folderId == -1L && from != null && from.address != null
                    && new MailSettings(context).isSpamMailFolder()
                    && MessageUtil.isSpamCandidate(context, from.address, from.displayName)) {
                // A message moved into spam is also marked as read.
                folderId = -5L;
                read = true;
            }
        }
        // Runs after the folder is settled, because the spam folder picks a different thread.
        resolveThread(context);
    }

    /** Before a restored message is inserted: sets its thread. */
    public void prepare(Context context) {
        resolveThread(context);
    }

    /** A received mail's defaults: an unread inbox mail dated now if it has no date; then stores it. */
    public void applyDefaults(Context context) {
        // Overwrites the type, folder and read flag whatever they were before, leaving only a
        // nonzero date in place.
        messageType = 1;
        folderId = -1L;
        read = false;
        if (date == 0L) {
            date = System.currentTimeMillis();
        }
        // The thread is set before saving, so an inserted row carries it.
        resolveThread(context);
        save(context);
    }

    /** The configured mail account, or null. */
    public Object getAccount(Context context) {
        // Requires the application context to be a WcmMailApp, or the cast throws.
        return ((WcmMailApp) context.getApplicationContext()).getAccountConfig();
    }

    /**
     * Shared by save, resolveFolder, prepare and applyDefaults, so they all key threads the same
     * way.
     */
    private void resolveThread(Context context) {
        Set addresses = getAddresses(context);
        threadId = folderId == -5L ? EmailProvider.getSpamThreadId(context, addresses)
                : EmailProvider.getThreadId(context, addresses);
    }

    private void loadBody(Context context) {
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(),
                BodyContract.CONTENT_URI, BodyContract.PROJECTION, "body_messageKey=" + id, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    htmlContent = cursor.getString(cursor.getColumnIndexOrThrow("htmlContent"));
                    textContent = cursor.getString(cursor.getColumnIndexOrThrow("textContent"));
                    htmlReply = cursor.getString(cursor.getColumnIndexOrThrow("htmlReply"));
                    textReply = cursor.getString(cursor.getColumnIndexOrThrow("textReply"));
                    sourceMessageKey = cursor.getLong(cursor.getColumnIndexOrThrow("sourceMessageKey"));
                    introText = cursor.getString(cursor.getColumnIndexOrThrow("introText"));
                }
            } finally {
                cursor.close();
            }
        }
    }

    private void insertAddresses(Context context, ArrayList contacts, int type) {
        if (contacts != null) {
            for (Object contact : contacts) {
                insertAddress(context, (ContactInfo) contact, type);
            }
        }
    }

    private void insertAddress(Context context, ContactInfo contact, int type) {
        // An entry with no address is skipped and writes no row; any other entry has its messageId
        // and type overwritten before the insert.
        if (contact.address == null) {
            return;
        }
        contact.messageId = id;
        contact.type = type;
        Uri uri = ContentQueryHelper.insert(context, context.getContentResolver(),
                AddressContract.CONTENT_URI, contact.toContentValues());
        if (uri != null) {
            contact.id = ContentUris.parseId(uri);
        }
    }

    /**
     * The array has the same size and order as the list, one MailAddress per ContactInfo address.
     */
    private static MailAddress[] toMailAddresses(ArrayList contacts) {
        MailAddress[] addresses = new MailAddress[contacts.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = new MailAddress(((ContactInfo) contacts.get(i)).address);
        }
        return addresses;
    }

    /**
     * Null lists and null addresses add nothing, and the set removes duplicates across to and cc.
     */
    private static void addAddresses(Set addresses, ArrayList contacts) {
        if (contacts != null) {
            for (Object contact : contacts) {
                String address = ((ContactInfo) contact).address;
                if (address != null) {
                    addresses.add(address);
                }
            }
        }
    }
}
