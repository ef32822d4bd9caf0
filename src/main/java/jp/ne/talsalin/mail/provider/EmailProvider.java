/*
 * Exposes the mail store as a content provider backed by one SQLite database. Each URI is matched
 * to an integer code whose high bits (code >> 12) select a table name from TABLE_NAMES, and query,
 * insert, update and delete branch on that code. Thread and folder bookkeeping is kept in step
 * with message changes: inserts and deletes adjust the thread message count and the folder unread
 * count, and updates recompute thread read, snippet, attachment, draft and error flags. Addresses
 * are stored once in CanonicalAddress and linked from Address rows, and thread ids are looked up
 * by the sorted set of canonical address ids. SMS held on the SIM card are read through
 * SmsIccReader into in-memory cursors. The database is opened lazily and cached in mDb, and a
 * receiver for restore start and finish broadcasts is registered when the provider is created.
 */
package jp.ne.talsalin.mail.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.ne.talsalin.mail.appwidget.AppWidgetUpdateService;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.util.MessageLimitManager;
import jp.ne.talsalin.mail.util.SmsIccReader;

public class EmailProvider extends ContentProvider {
    private static final String TAG = "EmailProvider";
    /**
     * Shared by URI_MATCHER, CONTENT_URI, ICC_URI and the getThreadID URI built in
     * getThreadIdForRecipients, so every URI this class builds or matches depends on it.
     */
    private static final String AUTHORITY = "decoremail";
    private static final String DATABASE_NAME = "DecoreMailProvider.db";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    // ICC (SIM) card mail box
    public static final Uri ICC_URI = Uri.parse("content://" + AUTHORITY + "/icc");
    /**
     * Base of the icc/address/# pattern; the SIM index is read from path segment 2 and passed to
     * queryIccAddress.
     */
    public static final Uri ICC_ADDRESS_URI = Uri.parse("content://" + AUTHORITY + "/icc/address");

    /**
     * Shared flag set for full recomputation. refreshThread, refreshThreadStats, refreshAllThreads
     * and refreshThreadState all pass it, and each branch in refreshThreads and updateThreadStats
     * also tests info.all, so every recomputation runs.
     */
    static final RefreshFlags REFRESH_ALL = new RefreshFlags(true, null);

    /**
     * The position of each name must equal its *_BASE constant divided by 0x1000, because every
     * CRUD method computes table = uriType >> 12 and indexes this array. Example: TEMPLATE_ID =
     * 0xC001, 0xC001 >> 12 = 12, TABLE_NAMES[12] = "Template". Slot 13 is null because the SMS and
     * ICC codes never index the array: SMS queries build their own join and ICC codes go to the
     * SIM.
     */
    private static final String[] TABLE_NAMES = {"Message", "Attachment", "Body",
            "ServerStorag", "Address", "RecentRecipient", "Folder", "Threads", "recent_pictograms", "CanonicalAddress", "DeliveryReport",
            "Rules", "Template", null /* SMS */, "Task" };

    /**
     * Each base is a multiple of 0x1000, so the low 12 bits number the URI kinds within a table
     * and a right shift by 12 recovers the table index.
     */
    private static final int MESSAGE_BASE = 0x0000;
    private static final int ATTACHMENT_BASE = 0x1000;
    private static final int BODY_BASE = 0x2000;
    private static final int STORAGE_BASE = 0x3000;
    private static final int ADDRESS_BASE = 0x4000;
    private static final int RECENT_RECIPIENT_BASE = 0x5000;
    private static final int FOLDER_BASE = 0x6000;
    private static final int THREAD_BASE = 0x7000;
    private static final int RECENT_PICTOGRAMS_BASE = 0x8000;
    private static final int CANONICALADDRESS_BASE = 0x9000;
    private static final int DELIVERY_REPORT_BASE = 0xA000;
    private static final int RULES_BASE = 0xB000;
    private static final int TEMPLATE_BASE = 0xC000;
    private static final int SMS_BASE = 0xD000;
    private static final int TASK_BASE = 0xE000;

    /**
     * Every code in this group shifts to table index 0, "Message". That includes the action codes
     * such as MIGRATE_DATABASE and MARK_THREAD_ALL_READ; update relies on this when it uses
     * TABLE_NAMES[table] for MARK_THREAD_ALL_READ.
     */
    private static final int MESSAGE = MESSAGE_BASE + 0;
    private static final int MESSAGE_ID = MESSAGE_BASE + 1;
    private static final int MESSAGE_FOLDER = MESSAGE_BASE + 2;
    private static final int MESSAGE_LIST = MESSAGE_BASE + 3;
    /**
     * The extapp codes are served only by query. Their projection maps rename every returned
     * column with a ref_ prefix.
     */
    private static final int EXTAPP_MESSAGE = MESSAGE_BASE + 4;
    private static final int EXTAPP_MESSAGE_ID = MESSAGE_BASE + 5;
    private static final int EXTAPP_ADDRESS_ID = MESSAGE_BASE + 6;
    private static final int EXTAPP_ATTACHMENT_ID = MESSAGE_BASE + 7;
    // --- For decoremail migration
    private static final int MIGRATE_DATABASE = MESSAGE_BASE + 8;
    // --- For thread rules
    private static final int REGROUP_THREADS = MESSAGE_BASE + 9;
    // --- For database backup_restore
    private static final int RESTORE_MESSAGES = MESSAGE_BASE + 10;
    // --- For Mark as read for thread
    private static final int MARK_THREAD_ALL_READ = MESSAGE_BASE + 11;
    /**
     * Used only by query. It joins Message with its type-0 addresses but leaves out Body.
     */
    private static final int MESSAGE_LIST_FOR_RULE = MESSAGE_BASE + 12;
    /**
     * Used only by query. It joins each Message with its Threads row.
     */
    private static final int MESSAGE_THREAD = MESSAGE_BASE + 13;

    private static final int ATTACHMENT = ATTACHMENT_BASE + 0;
    private static final int ATTACHMENT_CACHE = ATTACHMENT_BASE + 1;
    private static final int ATTACHMENT_ID = ATTACHMENT_BASE + 2;
    private static final int ATTACHMENT_MESSAGE = ATTACHMENT_BASE + 3;
    /**
     * Used only by delete. It removes attachment files and rows whose attchment_messageKey no
     * longer matches any Message._id.
     */
    private static final int DELETE_ORPHANS = ATTACHMENT_BASE + 4;

    // Body
    private static final int BODY = BODY_BASE + 0;
    private static final int BODY_ID = BODY_BASE + 1;
    private static final int BODY_MESSAGE = BODY_BASE + 2;
    private static final int BODY_HTML = BODY_BASE + 3;
    private static final int BODY_TEXT = BODY_BASE + 4;

    private static final int SERVER_STORAGE = STORAGE_BASE + 0;

    private static final int ADDRESS = ADDRESS_BASE + 0;
    private static final int ADDRESS_ID = ADDRESS_BASE + 1;
    private static final int ADDRESS_MESSAGE = ADDRESS_BASE + 2;
    private static final int ADDRESS_THREAD = ADDRESS_BASE + 3;

    private static final int RECENT_RECIPIENT = RECENT_RECIPIENT_BASE + 0;

    private static final int FOLDER = FOLDER_BASE + 0;
    private static final int FOLDER_ID = FOLDER_BASE + 1;

    private static final int THREAD = THREAD_BASE + 0;
    private static final int THREAD_ID = THREAD_BASE + 1;
    private static final int THREAD_ID_FROM_ADDRESSES = THREAD_BASE + 2;

    private static final int RECENT_PICTOGRAMS = RECENT_PICTOGRAMS_BASE + 0;

    private static final int CANONICALADDRESS = CANONICALADDRESS_BASE + 0;
    private static final int CANONICALADDRESS_ID = CANONICALADDRESS_BASE + 1;

    private static final int DELIVERY_REPORT = DELIVERY_REPORT_BASE + 0;
    private static final int DELIVERY_REPORT_ID = DELIVERY_REPORT_BASE + 1;
    private static final int DELIVERY_REPORT_MESSAGE = DELIVERY_REPORT_BASE + 2;
    private static final int DELIVERY_REPORT_ADDRESS = DELIVERY_REPORT_BASE + 3;

    // Rules
    private static final int RULES = RULES_BASE + 0;
    private static final int RULES_ID = RULES_BASE + 1;

    // Template
    private static final int TEMPLATE = TEMPLATE_BASE + 0;
    private static final int TEMPLATE_ID = TEMPLATE_BASE + 1;

    // SMS
    private static final int SMS = SMS_BASE + 0;
    /**
     * SMS_QUEUED adds Message.status = 4 to the SMS filter, and SMS_FIRST_QUEUED does the same but
     * limits the result to one row.
     */
    private static final int SMS_QUEUED = SMS_BASE + 1;
    private static final int SMS_FIRST_QUEUED = SMS_BASE + 2;

    // (ICC) SMS
    private static final int ICC = SMS_BASE + 3;
    /**
     * These ICC codes share the SMS base, so they shift to slot 13. They never index TABLE_NAMES
     * and are answered from the SIM through SmsIccReader.
     */
    private static final int ICC_ID = SMS_BASE + 4;
    private static final int ICC_ADDRESS = SMS_BASE + 5;

    // Transaction status records
    private static final int TASK = TASK_BASE + 0;
    /**
     * Task rows are handled by the generic table branches, using TABLE_NAMES[14].
     */
    private static final int TASK_ID = TASK_BASE + 1;

    // Marks a thread or folder id that is not known
    private static final long NO_ID = -268435456L;

    // Kinds of change for updateThreadMessageCount
    private static final int UPDATE_TYPE_INSERT = 1;
    /**
     * Any value other than these two leaves the thread and folder counts untouched, and
     * updateThreadMessageCount still returns the thread id.
     */
    private static final int UPDATE_TYPE_DELETE = 2;

    /**
     * The column order must match the positional add calls in smsToRow: _id is the position in the
     * SIM list, and transport_type, type and locked are constants.
     */
    private static final String[] SMS_COLUMNS = {
            "_id",
            "service_center_address",
            "address",
            "message_class",
            "body",
            "date",
            "status",
            "index_on_icc",
            "is_status_report",
            "transport_type",
            "type",
            "locked"
    };
    /**
     * Columns of the one-row cursor returned by queryIccAddress.
     */
    private static final String[] ADDRESS_COLUMNS = {
            "_id",
            "address"
    };

    /**
     * When a projection map is set on SQLiteQueryBuilder, each requested column is replaced by its
     * mapped expression, and a requested column missing from the map is rejected. Adding a column
     * to a table therefore also needs a map entry before joined queries can return it.
     */
    private static HashMap MESSAGE_PROJECTION_MAP;
    private static HashMap THREAD_PROJECTION_MAP;
    private static HashMap BODY_PROJECTION_MAP;

    private static HashMap EXTAPP_MESSAGE_PROJECTION_MAP;
    private static HashMap EXTAPP_ADDRESS_PROJECTION_MAP;
    private static HashMap ATTACHMENT_PROJECTION_MAP;
    private static HashMap MESSAGE_FOLDER_PROJECTION_MAP;
    private static HashMap FOLDER_PROJECTION_MAP;
    /**
     * Package-visible, unlike the other maps. It is also what queryAddresses uses for every
     * Address query in this class.
     */
    static HashMap ADDRESS_PROJECTION_MAP;

    private static HashMap DELIVERY_REPORT_PROJECTION_MAP;

    /**
     * Filled in the static block below. NO_MATCH (-1) reaches the default branch of each switch,
     * which throws IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER =
            new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set once by getDatabase and reused by every call, including nested calls made from
     * applyBatch.
     */
    private SQLiteDatabase mDb;

    /**
     * When true, notifyWidgetUpdate starts no widget service. It is package-visible so the restore
     * receiver, which is built with this provider, can reach it.
     */
    boolean restoring = false;
    /**
     * Built in the field initializer with this provider. registerRestoreReceiver registers it for
     * the restore start and finish actions when onCreate runs.
     */
    private final BroadcastReceiver restoreReceiver = new RestoreReceiver(this);

    static {
        // In these patterns '#' matches one segment made only of digits and '*' matches any single
        // segment. The position of the id segment in each pattern is the index later passed to
        // uri.getPathSegments().get(...).
        URI_MATCHER.addURI(AUTHORITY, "message", MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, "message_list", MESSAGE_LIST);
        // --- For decoremail migration
        URI_MATCHER.addURI(AUTHORITY, "migrate_database", MIGRATE_DATABASE);
        // --- For thread rules
        URI_MATCHER.addURI(AUTHORITY, "regroup_thread", REGROUP_THREADS);
        // --- For database backup_restore
        URI_MATCHER.addURI(AUTHORITY, "restore_messages", RESTORE_MESSAGES);
        // --- For Mark as read for thread
        URI_MATCHER.addURI(AUTHORITY, "mark_thread_messages_as_read/thread/#", MARK_THREAD_ALL_READ);
        URI_MATCHER.addURI(AUTHORITY, "message_list_for_rule", MESSAGE_LIST_FOR_RULE);
        URI_MATCHER.addURI(AUTHORITY, "message_thread", MESSAGE_THREAD);

        // The numeric id is segment 1, so message/folder cannot match this pattern and falls to
        // MESSAGE_FOLDER.
        URI_MATCHER.addURI(AUTHORITY, "message/#", MESSAGE_ID);
        URI_MATCHER.addURI(AUTHORITY, "message/folder", MESSAGE_FOLDER);
        URI_MATCHER.addURI(AUTHORITY, "extapp/message", EXTAPP_MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, "extapp/message/#", EXTAPP_MESSAGE_ID);
        // Query reads the message id here with getLastPathSegment, and reads it at segment 3 for
        // the attachment pattern below.
        URI_MATCHER.addURI(AUTHORITY, "extapp/address/message/#", EXTAPP_ADDRESS_ID);
        URI_MATCHER.addURI(AUTHORITY, "extapp/attachment/message/#", EXTAPP_ATTACHMENT_ID);

        URI_MATCHER.addURI(AUTHORITY, "attachment", ATTACHMENT);
        URI_MATCHER.addURI(AUTHORITY, "attachment/#", ATTACHMENT_ID);
        // The '*' allows any single segment, such as a file name, after attachment/content.
        URI_MATCHER.addURI(AUTHORITY, "attachment/content/*", ATTACHMENT_CACHE);
        URI_MATCHER.addURI(AUTHORITY, "attachment/message/#", ATTACHMENT_MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, "delete_orphan_att", DELETE_ORPHANS);

        URI_MATCHER.addURI(AUTHORITY, "body", BODY);
        URI_MATCHER.addURI(AUTHORITY, "body/#", BODY_ID);
        URI_MATCHER.addURI(AUTHORITY, "body/message/#", BODY_MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, "body/#/html", BODY_HTML);
        URI_MATCHER.addURI(AUTHORITY, "body/#/text", BODY_TEXT);

        URI_MATCHER.addURI(AUTHORITY, "server_storage", SERVER_STORAGE);
        URI_MATCHER.addURI(AUTHORITY, "address", ADDRESS);
        // The id is segment 1. Under address/message/# and address/thread/# the message or thread
        // id is segment 2.
        URI_MATCHER.addURI(AUTHORITY, "address/#", ADDRESS_ID);
        URI_MATCHER.addURI(AUTHORITY, "address/message/#", ADDRESS_MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, "address/thread/#", ADDRESS_THREAD);
        URI_MATCHER.addURI(AUTHORITY, "recent-recipients", RECENT_RECIPIENT);

        URI_MATCHER.addURI(AUTHORITY, "folder", FOLDER);
        // This uses '*' instead of '#' because default folder ids are negative
        // (insertDefaultFolders creates -1, -2 and -3), and a segment like "-1" holds a minus sign
        // that '#' does not accept.
        URI_MATCHER.addURI(AUTHORITY, "folder/*", FOLDER_ID);

        URI_MATCHER.addURI(AUTHORITY, "thread", THREAD);
        URI_MATCHER.addURI(AUTHORITY, "thread/#", THREAD_ID);

        // Recipients and the spam flag arrive as query parameters rather than path segments. See
        // getThreadIdForRecipients.
        URI_MATCHER.addURI(AUTHORITY, "getThreadID", THREAD_ID_FROM_ADDRESSES);
        URI_MATCHER.addURI(AUTHORITY, "sms", SMS);
        URI_MATCHER.addURI(AUTHORITY, "sms/queued", SMS_QUEUED);
        URI_MATCHER.addURI(AUTHORITY, "sms/queued/first", SMS_FIRST_QUEUED);

        URI_MATCHER.addURI(AUTHORITY, "CanonicalAddress", CANONICALADDRESS);
        URI_MATCHER.addURI(AUTHORITY, "CanonicalAddress/#", CANONICALADDRESS_ID);

        URI_MATCHER.addURI(AUTHORITY, "recent-pictograms", RECENT_PICTOGRAMS);

        URI_MATCHER.addURI(AUTHORITY, "DeliveryReport", DELIVERY_REPORT);
        URI_MATCHER.addURI(AUTHORITY, "DeliveryReport/#", DELIVERY_REPORT_ID);
        URI_MATCHER.addURI(AUTHORITY, "DeliveryReport/message/#", DELIVERY_REPORT_MESSAGE);
        URI_MATCHER.addURI(AUTHORITY, "DeliveryReport/address/#", DELIVERY_REPORT_ADDRESS);

        // Rules
        URI_MATCHER.addURI(AUTHORITY, "rules", RULES);
        URI_MATCHER.addURI(AUTHORITY, "rules/*", RULES_ID);

        // Template
        URI_MATCHER.addURI(AUTHORITY, "template", TEMPLATE);
        URI_MATCHER.addURI(AUTHORITY, "template/*", TEMPLATE_ID);

        // ICC
        URI_MATCHER.addURI(AUTHORITY, "icc", ICC);
        // The number is the message index on the SIM, not a database row id.
        URI_MATCHER.addURI(AUTHORITY, "icc/#", ICC_ID);
        // The SIM index is segment 2, after "icc" and "address".
        URI_MATCHER.addURI(AUTHORITY, "icc/address/#", ICC_ADDRESS);

        // Task
        URI_MATCHER.addURI(AUTHORITY, "task", TASK);
        // Task ids are segment 1 and go through buildIdWhere in delete and update.
        URI_MATCHER.addURI(AUTHORITY, "task/#", TASK_ID);

        // Message Query Projection
        MESSAGE_PROJECTION_MAP = new HashMap();
        // This is qualified as Message._id because the MESSAGE queries join Body, Address and
        // CanonicalAddress, which all have an _id column, and an unqualified _id would be
        // ambiguous.
        MESSAGE_PROJECTION_MAP.put("_id", "Message._id");
        MESSAGE_PROJECTION_MAP.put("displayName", "displayName");
        MESSAGE_PROJECTION_MAP.put("flagAttachment", "flagAttachment");
        MESSAGE_PROJECTION_MAP.put("flagDeliveryReport", "flagDeliveryReport");
        MESSAGE_PROJECTION_MAP.put("flagLoaded", "flagLoaded");
        MESSAGE_PROJECTION_MAP.put("flagPriority", "flagPriority");
        MESSAGE_PROJECTION_MAP.put("flagRead", "flagRead");
        MESSAGE_PROJECTION_MAP.put("msg_flags", "msg_flags");
        MESSAGE_PROJECTION_MAP.put("folderId", "folderId");
        MESSAGE_PROJECTION_MAP.put("locked", "locked");
        MESSAGE_PROJECTION_MAP.put("messageId", "messageId");
        MESSAGE_PROJECTION_MAP.put("protocol", "protocol");
        MESSAGE_PROJECTION_MAP.put("replyPathPresent", "replyPathPresent");
        MESSAGE_PROJECTION_MAP.put("serviceCenter", "serviceCenter");
        MESSAGE_PROJECTION_MAP.put("snippet", "snippet");
        MESSAGE_PROJECTION_MAP.put("status", "status");
        MESSAGE_PROJECTION_MAP.put("mmsTransId", "mmsTransId");
        MESSAGE_PROJECTION_MAP.put("subject", "subject");
        MESSAGE_PROJECTION_MAP.put("threadId", "threadId");
        MESSAGE_PROJECTION_MAP.put("timeStamp", "timeStamp");
        MESSAGE_PROJECTION_MAP.put("msg_type", "Message.msg_type");
        MESSAGE_PROJECTION_MAP.put("syncServerTimeStamp", "syncServerTimeStamp");
        MESSAGE_PROJECTION_MAP.put("notifiedNewEmailAddress", "notifiedNewEmailAddress");
        MESSAGE_PROJECTION_MAP.put("retry_count", "retry_count");
        MESSAGE_PROJECTION_MAP.put("retry_at", "retry_at");
        // Only the first 512000 characters of each body column are returned. Longer content stays
        // complete in the table but is cut short in query results.
        MESSAGE_PROJECTION_MAP.put("textContent", "substr(textContent, 1, 512000) as textContent");
        MESSAGE_PROJECTION_MAP.put("htmlContent", "substr(htmlContent, 1, 512000) as htmlContent");
        MESSAGE_PROJECTION_MAP.put("syncServerId", "syncServerId");
        // Maps to an aggregate. With the folderId grouping used by MESSAGE_FOLDER this gives one
        // count per folder, and without grouping it gives one row for the whole result.
        MESSAGE_PROJECTION_MAP.put("_count", "count(*) as _count");
        MESSAGE_PROJECTION_MAP.put("Address.address_type", "Address.address_type");
        MESSAGE_PROJECTION_MAP.put("Address._id", "Address._id");
        // Both the bare and the qualified spelling map to Address.address_type, so callers can use
        // either one.
        MESSAGE_PROJECTION_MAP.put("address_type", "Address.address_type");
        MESSAGE_PROJECTION_MAP.put("msg_id", "msg_id");
        MESSAGE_PROJECTION_MAP.put("address", "address");
        MESSAGE_PROJECTION_MAP.put("display_name", "display_name");

        THREAD_PROJECTION_MAP = new HashMap();
        // Used by MESSAGE_THREAD. Here _id is the message id, while date and recipient_ids come
        // from the joined Threads row.
        THREAD_PROJECTION_MAP.put("_id", "Message._id");
        THREAD_PROJECTION_MAP.put("date", "date");
        THREAD_PROJECTION_MAP.put("recipient_ids", "recipient_ids");

        // Message Body Query Projection
        BODY_PROJECTION_MAP = new HashMap();
        // Body queries involve no join, so _id is left unqualified here.
        BODY_PROJECTION_MAP.put("_id", "_id");
        BODY_PROJECTION_MAP.put("body_messageKey", "body_messageKey");
        BODY_PROJECTION_MAP.put("textContent", "substr(textContent, 1, 512000) as textContent");
        BODY_PROJECTION_MAP.put("htmlContent", "substr(htmlContent, 1, 512000) as htmlContent");
        BODY_PROJECTION_MAP.put("textReply", "substr(textReply, 1, 512000) as textReply");
        BODY_PROJECTION_MAP.put("htmlReply", "substr(htmlReply, 1, 512000) as htmlReply");
        BODY_PROJECTION_MAP.put("sourceMessageKey", "sourceMessageKey");
        BODY_PROJECTION_MAP.put("introText", "introText");

        // Extapp
        EXTAPP_MESSAGE_PROJECTION_MAP = new HashMap();
        // Each alias keeps the ref_ name on the cursor, so external callers see ref_id and not
        // _id. Message._id is qualified because Body is joined.
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_id", "Message._id AS ref_id");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_folderId", "folderId AS ref_folderId");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_flagRead", "flagRead AS ref_flagRead");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_flagAttachment", "flagAttachment AS ref_flagAttachment");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_flagDeliveryReport", "flagDeliveryReport AS ref_flagDeliveryReport");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_flagLoaded", "flagLoaded AS ref_flagLoaded");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_subject", "subject AS ref_subject");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_threadId", "threadId AS ref_threadId");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_timeStamp", "timeStamp AS ref_timeStamp");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_msgType", "Message.msg_type AS ref_msgType");
        // Unlike MESSAGE_PROJECTION_MAP, the extapp body columns are not passed through substr and
        // come back at full length.
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_htmlContent", "htmlContent AS ref_htmlContent");
        EXTAPP_MESSAGE_PROJECTION_MAP.put("ref_textContent", "textContent AS ref_textContent");
        EXTAPP_ADDRESS_PROJECTION_MAP = new HashMap();
        // Used only with the Address and CanonicalAddress join, where _id must be qualified.
        EXTAPP_ADDRESS_PROJECTION_MAP.put("ref_id", "Address._id AS ref_id");
        EXTAPP_ADDRESS_PROJECTION_MAP.put("ref_displayName", "display_name AS ref_displayName");
        EXTAPP_ADDRESS_PROJECTION_MAP.put("ref_contactId", "contact_id AS ref_contactId");
        EXTAPP_ADDRESS_PROJECTION_MAP.put("ref_addressType", "address_type AS ref_addressType");
        EXTAPP_ADDRESS_PROJECTION_MAP.put("ref_address", "address AS ref_address");
        ATTACHMENT_PROJECTION_MAP = new HashMap();
        // All columns are qualified with Attachment, although EXTAPP_ATTACHMENT_ID queries that
        // table alone.
        ATTACHMENT_PROJECTION_MAP.put("ref_id", "Attachment._id AS ref_id");
        ATTACHMENT_PROJECTION_MAP.put("ref_fileName", "Attachment._display_name AS ref_fileName");
        ATTACHMENT_PROJECTION_MAP.put("ref_mimeType", "Attachment.mime_type AS ref_mimeType");
        ATTACHMENT_PROJECTION_MAP.put("ref_size", "Attachment._size AS ref_size");
        ATTACHMENT_PROJECTION_MAP.put("ref_contentId", "Attachment.contentId AS ref_contentId");
        ATTACHMENT_PROJECTION_MAP.put("ref_data", "Attachment._data AS ref_data");
        ATTACHMENT_PROJECTION_MAP.put("ref_encoding", "Attachment.encoding AS ref_encoding");
        ATTACHMENT_PROJECTION_MAP.put("ref_attachment_flags", "Attachment.attachment_flags AS ref_attachment_flags");
        ATTACHMENT_PROJECTION_MAP.put("ref_attachment_continue_download_status",
                "Attachment.attachment_continue_download_status AS ref_attachment_continue_download_status");

        // Message Folder Query Projection
        MESSAGE_FOLDER_PROJECTION_MAP = new HashMap();
        // Only these three keys are accepted for MESSAGE_FOLDER. The folderId grouping turns
        // _count into a per-folder count.
        MESSAGE_FOLDER_PROJECTION_MAP.put("_id", "_id");
        MESSAGE_FOLDER_PROJECTION_MAP.put("_count", "count(*) as _count");
        MESSAGE_FOLDER_PROJECTION_MAP.put("folderId", "folderId");

        // Folder Query Projection
        FOLDER_PROJECTION_MAP = new HashMap();
        // Used by FOLDER queries. Any column missing from this map, for example a newly added one,
        // is rejected.
        FOLDER_PROJECTION_MAP.put("_count", "count(*) as _count");
        FOLDER_PROJECTION_MAP.put("_id", "_id");
        FOLDER_PROJECTION_MAP.put("unreadCount", "unreadCount");
        FOLDER_PROJECTION_MAP.put("sortOrder", "sortOrder");
        FOLDER_PROJECTION_MAP.put("folderName", "folderName");

        // Address Projection
        ADDRESS_PROJECTION_MAP = new HashMap<String, String>();
        // Address and CanonicalAddress both have _id, so it is qualified. address and display_name
        // come from CanonicalAddress.
        ADDRESS_PROJECTION_MAP.put("_id", "Address._id");
        ADDRESS_PROJECTION_MAP.put("contact_id", "contact_id");
        ADDRESS_PROJECTION_MAP.put("display_name", "display_name");
        ADDRESS_PROJECTION_MAP.put("msg_id", "msg_id");
        ADDRESS_PROJECTION_MAP.put("address_type", "address_type");
        ADDRESS_PROJECTION_MAP.put("address", "address");

        // DeliveryReport Projection
        DELIVERY_REPORT_PROJECTION_MAP = new HashMap<String, String>();
        // DeliveryReport._id and address_id are qualified because the joined Address table also
        // has _id and address_id.
        DELIVERY_REPORT_PROJECTION_MAP.put("_id", "DeliveryReport._id");
        DELIVERY_REPORT_PROJECTION_MAP.put("address_id", "DeliveryReport.address_id");
        DELIVERY_REPORT_PROJECTION_MAP.put("deliveryReportStatus", "deliveryReportStatus");
        DELIVERY_REPORT_PROJECTION_MAP.put("deliveryTime", "deliveryTime");
        DELIVERY_REPORT_PROJECTION_MAP.put("Address.address_id", "Address.address_id");
        DELIVERY_REPORT_PROJECTION_MAP.put("msg_id", "msg_id");
        DELIVERY_REPORT_PROJECTION_MAP.put("address_type", "address_type");
        DELIVERY_REPORT_PROJECTION_MAP.put("contact_id", "contact_id");
        DELIVERY_REPORT_PROJECTION_MAP.put("display_name", "display_name");
        DELIVERY_REPORT_PROJECTION_MAP.put("address", "address");
    }

    /**
     * Selection may refer to columns of the joined CanonicalAddress (through queryAddresses), but
     * SQLiteDatabase.delete cannot take a join. The matching Address ids are therefore collected
     * first and deleted by id list. Example: matches 4 and 9 give the clause "_id in (4,9)". With
     * no match, 0 is returned and no delete runs.
     */
    private int deleteAddresses(SQLiteDatabase db, String where, String[] whereArgs) {
        StringBuilder addrIds = new StringBuilder();
        Cursor addrIdsCursor = queryAddresses(db,
                new String[]{"_id"},
                where, whereArgs, null);
        try {
            int cnt = addrIdsCursor.getCount();
            if (cnt == 0) {
                return 0;
            }
            addrIds.append("_id in (");
            // The first id is written without a leading comma, and the loop adds ",id" for each
            // remaining row, cnt - 1 rows in all.
            if (addrIdsCursor.moveToNext()) {
                addrIds.append(addrIdsCursor.getLong(0));
            }
            for (int i = 1; i < cnt; i++) {
                if (addrIdsCursor.moveToNext()) {
                    addrIds.append(',').append(addrIdsCursor.getLong(0));
                }
            }
            addrIds.append(")");
        } finally {
            if (addrIdsCursor != null) {
                addrIdsCursor.close();
            }
        }

        // getDatabase turns foreign keys on, so DeliveryReport rows that reference these Address
        // rows are removed by their on delete cascade.
        return db.delete("Address", addrIds.toString(), null);
    }

    /**
     * Convenience form for a single recipient. It wraps the address in a one-element set and
     * returns the id of a non-spam thread.
     */
    public static long getThreadId(Context context, String recipient) {
        Set<String> recipients = new HashSet<String>();

        recipients.add(recipient);
        return getThreadId(context, recipients);
    }

    /**
     * Looks up, or creates through the provider, the non-spam thread whose recipient set matches
     * exactly.
     */
    public static long getThreadId(Context context, Set<String> recipients) {
        return getThreadIdForRecipients(context, recipients, false);
    }

    /**
     * Same lookup, but only threads with thread_type 3 match, and a missing one is created with
     * that type.
     */
    public static long getSpamThreadId(Context context, Set<String> recipients) {
        return getThreadIdForRecipients(context, recipients, true);
    }

    /**
     * Asks this provider for the thread through the getThreadID URI. Each recipient becomes one
     * repeated "recipient" parameter, with email addresses first reduced by
     * PhoneUtils.extractAddress. Query then calls queryThreadId, which creates the thread when
     * none matches, so a row is expected. A null cursor or an empty one ends in
     * IllegalArgumentException, never in a sentinel value.
     */
    private static long getThreadIdForRecipients(Context context, Set<String> recipients, boolean isSpam) {
        Uri.Builder uriBuilder = Uri.parse("content://" + AUTHORITY + "/getThreadID").buildUpon();

        for (String recipient : recipients) {
            if (jp.ne.talsalin.mail.util.PhoneUtils.isValidEmailAddress(recipient)) {
                recipient = jp.ne.talsalin.mail.util.PhoneUtils.extractAddress(recipient);
            }

            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        // The flag is always appended because query reads getQueryParameters("isSpam").get(0),
        // which needs at least one value.
        uriBuilder.appendQueryParameter("isSpam", Boolean.valueOf(isSpam).toString());
        Uri uri = uriBuilder.build();

        Log.v(TAG, "getOrCreateThreadId uri: " + uri);

        Cursor cursor =
                ContentQueryHelper.query(context,
                context.getContentResolver(),
                uri,
                new String[]{"_id"},
                null,
                null,
                null);
        if (cursor != null) {
            Log.v(TAG, "getOrCreateThreadId cursor cnt: " + cursor.getCount());

            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                } else {
                    Log.e(TAG, "getOrCreateThreadId returned no rows!");
                }
            } finally {
                cursor.close();
            }
        }

        Log.e(TAG, "getOrCreateThreadId failed with uri " + uri.toString());
        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }

    /**
     * Adjusts the message count of the message's thread and the unread count of its folder.
     * Returns the thread id, or -1 when the message or its thread is gone.
     */
    private long updateThreadMessageCount(
            SQLiteDatabase sqldb,
            long messageId,
            int updateType) {
        // Reads the message row, so on delete it must run before the Message row is removed, and
        // on insert after the row exists. Returns -1 when there is no such message or its Threads
        // row is missing.
        Cursor messageCursor = null;
        long threadId = -1;
        long folderId = -1;
        int flagRead = 0;

        try {
            messageCursor = sqldb.query("Message",
                    new String[]{"threadId", "folderId", "flagRead"},
                    "_id=" + messageId,
                    null,
                    null,
                    null,
                    null);

            if (messageCursor.moveToFirst()) {
                threadId = messageCursor.getLong(0);
                folderId = messageCursor.getLong(1);
                flagRead = messageCursor.getInt(2);
            } else {
                return -1;
            }
        } finally {
            if (messageCursor != null) {
                messageCursor.close();
            }
        }

        Cursor threadCursor = sqldb.query("Threads",
                new String[]{"message_count"},
                "_id=" + threadId,
                null,
                null,
                null,
                null);

        int messageCount = -1;

        try {
            if (threadCursor.moveToFirst()) {
                messageCount = threadCursor.getInt(0);
            } else {
                Log.w(TAG, "The thread(" + threadId + ") of message (" + messageId + ") is not exist.");
                return -1;
            }
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }

        // An unread message being deleted lowers its folder's unread count by one. A thread with
        // exactly one message is removed and -1 returned, so the caller skips refreshThread.
        // Example: message_count 3 becomes 2, and message_count 1 deletes the thread row.
        if (updateType == UPDATE_TYPE_DELETE) {
            if (flagRead == 0) {
                adjustFolderUnread(sqldb, folderId, false);
            }
            if (messageCount == 1) {
                sqldb.delete("Threads", "_id=" + threadId, null);
                return -1;
            }

            ContentValues updateValues = new ContentValues();
            updateValues.put("message_count", --messageCount);
            sqldb.update("Threads", updateValues, "_id=" + threadId, null);
        } else if (updateType == UPDATE_TYPE_INSERT) {
            if (flagRead == 0) {
                adjustFolderUnread(sqldb, folderId, true);
            }

            ContentValues updateValues = new ContentValues();
            updateValues.put("message_count", ++messageCount);
            sqldb.update("Threads", updateValues, "_id=" + threadId, null);
        }

        return threadId;
    }

    /**
     * The display name is stored on the shared CanonicalAddress row, and the Address row keeps
     * only the link, the message id and the address type. Throws IllegalArgumentException when
     * msg_id or address is missing. Returns the new Address row id, or -1 when the insert fails.
     */
    long insertAddress(SQLiteDatabase sqldb, ContentValues address) {
        Long messageId = address.getAsLong("msg_id");

        if (messageId == null) {
            Log.e(TAG, "EmailProvider.insert: the address values must contain message ID");
            throw new IllegalArgumentException("EmailProvider.insert: the address values must contain message ID");
        }

        String addr = address.getAsString("address");
        if (addr == null) {
            Log.e(TAG, "EmailProvider.insert: the address values must contain address");
            throw new IllegalArgumentException("EmailProvider.insert: the address values must contain address");
        }

        // Two addresses that differ only in letter case, or phone numbers that differ only in
        // separators, resolve to the same canonical id.
        long addressId = getOrCreateCanonicalAddress(sqldb, address.getAsString("display_name"), addr);
        long id = address.getAsLong("msg_id");
        ContentValues values = new ContentValues(3);
        values.put("address_id", addressId);
        values.put("msg_id", id);
        values.put("address_type", address.getAsInteger("address_type"));

        // "foo" is only the nullColumnHack, which is used when the values are empty. Here values
        // always holds three keys.
        return sqldb.insert("Address", "foo", values);
    }

    /**
     * @param sqldb
     * @param address the canonical raw address string.
     * @return the canonical address id, or -1
     */
    private long getCanonicalAddressId(SQLiteDatabase sqldb, String address) {
        // Passes a null display name to getOrCreateCanonicalAddress, so a missing address is
        // inserted with no name, and an existing name is never overwritten because an empty name
        // fails the isEmpty check.
        return getOrCreateCanonicalAddress(sqldb, null, address);
    }

    /**
     * Finds the CanonicalAddress row for an address with a case-insensitive match, updates its
     * stored name or spelling when needed, and inserts a new row when none matches. Returns the
     * row id, or -1 when the query returns null or the insert fails.
     */
    private long getOrCreateCanonicalAddress(SQLiteDatabase sqldb, String displayName, String address) {
        // Phone numbers are stored without separators.
        if (jp.ne.talsalin.mail.util.PhoneUtils.isValidPhoneNumber(address)) {
            // Example: a number written with dashes, spaces or parentheses is reduced to its
            // digits (and other dial characters), so every written form of one number shares one
            // canonical row.
            address = PhoneNumberUtils.stripSeparators(address);
        }

        String[] selectionArgs = new String[1];
        selectionArgs[0] = address;
        Cursor cursor = null;

        long id = -1;

        try {
            // Callers that have no database handle pass null and get the cached one.
            if (sqldb == null) {
                sqldb = getDatabase(getContext());
            }

            // When several rows match case-insensitively, only the first one returned is used and
            // updated.
            cursor = sqldb.query(
                    "CanonicalAddress",
                    new String[]{"_id", "display_name", "address"},
                    "address = ? COLLATE NOCASE",
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor != null) {
                ContentValues newValues = new ContentValues(2);

                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                    String oldDisplayName = cursor.getString(1);
                    String oldAddress = cursor.getString(2);

                    // Replace the stored display name when it is missing, is only the address,
                    // or differs from the new one.
                    if (!TextUtils.isEmpty(displayName) &&
                            (TextUtils.isEmpty(oldDisplayName)
                            || oldDisplayName.equalsIgnoreCase(address) && !displayName.equalsIgnoreCase(address)
                            || !displayName.equalsIgnoreCase(address) && !oldDisplayName.equalsIgnoreCase(displayName))) {
                        newValues.put("display_name", displayName);
                    }

                    if (!TextUtils.isEmpty(address) &&
                            !address.equals(oldAddress)) {
                        newValues.put("address", address);
                    }

                    // Update display name and address for canonical address table.
                    if (newValues.size() > 0) {
                        sqldb.update("CanonicalAddress",
                                    newValues,
                                    "_id=" + id,
                                    null);
                    }
                } else {
                    // display_name may be null here, for example when the call comes from
                    // getCanonicalAddressId.
                    newValues.put("display_name", displayName);
                    newValues.put("address", address);
                    // insert returns -1 on failure, and that value is returned unchanged to
                    // callers such as resolveAddressIds, which skip it.
                    id = sqldb.insert("CanonicalAddress", "foo", newValues);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * SIM cursors observe ICC_URI, and deleteIccMessage notifies that URI after every delete
     * attempt.
     */
    private Cursor withNotificationUri(Cursor cursor) {
        cursor.setNotificationUri(getContext().getContentResolver(), ICC_URI);
        return cursor;
    }

    /**
     * Synchronized so that two concurrent lookups on this provider cannot both see no thread and
     * both insert one for the same recipient set. May insert a Threads row, so a query on
     * getThreadID can write to the database.
     */
    synchronized Cursor queryThreadId(SQLiteDatabase qdb, List<String> recipients, boolean isSpam) {
        String recipientIds = joinRecipientIds(qdb, recipients);

        Cursor threadCursor;
        // The string is empty when the list is empty or every entry is the insert-address-token
        // placeholder or could not be resolved.
        if (TextUtils.isEmpty(recipientIds)) {
            // No known recipient: use the shared thread of type 2
            threadCursor = qdb.rawQuery("SELECT _id FROM Threads WHERE thread_type=2", null);
            // The shared thread_type 2 row is created on demand. refreshThreads can delete it once
            // its message_count is 0, and the next lookup creates it again.
            if (threadCursor == null || threadCursor.getCount() == 0) {
                threadCursor.close();
                insertEmptyThread(qdb);
                threadCursor = qdb.rawQuery("SELECT _id FROM Threads WHERE thread_type=2", null);
            }
        } else {
            String THREAD_QUERY;
            // Spam and non-spam threads are kept apart, so the same recipient set can have one
            // thread of type 3 and one of another type.
            if (isSpam) {
                THREAD_QUERY = "SELECT _id FROM Threads WHERE recipient_ids=?" + " AND thread_type=3";
            } else {
                THREAD_QUERY = "SELECT _id FROM Threads WHERE recipient_ids=?" + " AND thread_type!=3";
            }

            Log.v(TAG, "getThreadId THREAD_QUERY: " + THREAD_QUERY + ", recipientIds=" + recipientIds);
            // recipient_ids is compared as an exact string, so the id order must be fixed.
            // joinRecipientIds sorts the ids for this.
            threadCursor = qdb.rawQuery(THREAD_QUERY, new String[]{recipientIds});

            if (threadCursor.getCount() == 0) {
                threadCursor.close();
                Log.v(TAG, "getThreadId cursor zero, creating new threadid");
                // The new row is then found by re-running the same query, which is what the caller
                // reads.
                insertThread(qdb, recipientIds, recipients.size(), isSpam);
                threadCursor = qdb.rawQuery(THREAD_QUERY, new String[]{recipientIds});
            }
            Log.v(TAG, "getThreadId cursor count: " + threadCursor.getCount());
        }
        return threadCursor;
    }

    /**
     * Joins each Address row to its CanonicalAddress row so callers can filter and read address
     * and display_name. The inner join drops Address rows whose canonical row is missing.
     */
    Cursor queryAddresses(SQLiteDatabase db, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
        qb.setProjectionMap(ADDRESS_PROJECTION_MAP);
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Reads every SIM message and returns a one-row cursor for the first one whose index on the
     * ICC equals the argument. Returns null when the reader gives null or no index matches. The
     * _id column is the message's position in the read list, not its ICC index.
     */
    private Cursor queryIccMessage(String indexOnIcc) {
        int index = Integer.parseInt(indexOnIcc);
        SmsIccReader iccReader = new SmsIccReader();
        ArrayList<SmsMessage> messages = iccReader.readAllIccMessages();

        if (messages != null) {
            int msgCount = messages.size();
            for (int i = 0; i < msgCount; i++) {
                SmsMessage message = messages.get(i);
                if (index == message.getIndexOnIcc()) {
                    MatrixCursor cursor;
                    ArrayList<Object> row;
                    cursor = new MatrixCursor(SMS_COLUMNS, 1);
                    row = smsToRow(message, i);
                    cursor.addRow(row);
                    return withNotificationUri(cursor);
                }
            }
        }

        return null;
    }

    /**
     * Example: createIndexSql("Message", "folderId") gives "create index if not exists
     * message_folderId on Message (folderId);". The table part of the index name is lower-cased
     * and the column part is not.
     */
    static String createIndexSql(String table_name, String column_name) {
        return "create index if not exists " + table_name.toLowerCase() + "_" + column_name
                + " on " + table_name + " (" + column_name + ");";
    }

    /**
     * Builds an ALTER TABLE ADD COLUMN statement. column_spec is appended as written, for example
     * "integer default 0".
     */
    static String addColumnSql(String table_name, String column_name, String column_spec) {
        return "alter table " + table_name + " add column " + column_name + " " + column_spec + ";";
    }

    /**
     * Uses the same naming scheme as createIndexSql, so it drops the index that method creates for
     * the same table and column.
     */
    static String dropIndexSql(String table_name, String column_name) {
        return "drop index if exists " + table_name.toLowerCase() + "_" + column_name + ";";
    }

    /**
     * Values are added in SMS_COLUMNS order. id is supplied by the caller, as a list position.
     */
    private ArrayList<Object> smsToRow(SmsMessage message, long id) {
        ArrayList<Object> row = new ArrayList<Object>();
        row.add(id);
        row.add(message.getServiceCenterAddress());
        row.add(message.getDisplayOriginatingAddress());
        row.add(String.valueOf(message.getMessageClass()));
        row.add(message.getDisplayMessageBody());
        row.add(message.getTimestampMillis());
        row.add(message.getStatusOnIcc());
        row.add(message.getIndexOnIcc());
        row.add(message.isStatusReportMessage());
        row.add("sms");
        row.add(0); // type
        row.add(0); // locked

        return row;
    }

    /**
     * The HashSet removes duplicates, so two spellings that resolve to the same canonical id count
     * once. Unknown addresses are inserted into CanonicalAddress as a side effect of
     * getCanonicalAddressId.
     */
    private Set<Long> resolveAddressIds(SQLiteDatabase qdb, List<String> addresses) {
        Set<Long> result = new HashSet<Long>(addresses.size());

        for (String address : addresses) {
            if (address.equals("insert-address-token")) {
                continue;
            }

            long id = getCanonicalAddressId(qdb, address);
            if (id != -1L) {
                result.add(id);
            } else {
                Log.e(TAG, "Address ID not found for: " + address);
            }
        }

        return result;
    }

    /**
     * Recomputes the selected flags for every Threads row with correlated subqueries over Message.
     * This costs one pass per statement over all threads, which is why delete lets a restore skip
     * it with skip_refresh_all.
     */
    private void refreshThreads(SQLiteDatabase qdb, RefreshFlags info) {
        if (info.readChanged || info.all) {
            // read is 1 only when the thread has no message with flagRead 0. A thread with no
            // messages also gets 1.
            qdb.execSQL("update Threads set read=(NOT EXISTS(select 1 from Message where Message.threadId=Threads._id and Message.flagRead=0))");
        }
        if (info.messageAdded || info.messageDeleted || info.all) {
            // The snippet is taken from the newest message by timeStamp. It becomes NULL when the
            // thread has no messages.
            qdb.execSQL("update Threads set snippet=(select snippet from Message where Message.threadId=Threads._id order by Message.timeStamp desc limit 1)");
        }
        if (info.attachmentChanged || info.all) {
            qdb.execSQL("update Threads set has_attachment=(select max(Message.flagAttachment) from Message where Message.threadId=Threads._id)");
        }

        // Update the has draft flag for the thread
        if (info.draftChanged || info.all) {
            // A thread has a draft when any of its messages is in folder -3, one of the default
            // folders made by insertDefaultFolders.
            qdb.execSQL("update Threads set has_draft = (select count(*) from Message where threadId = Threads._id and folderId = -3) > 0");
        }

        // Update the error flag for the thread
        if (info.errorChanged || info.all) {
            // Two statements are used: threads with a status 3 message get error 1, and all others
            // get error 0.
            qdb.execSQL("update Threads set error=1 where 0<(select count(*) from Message where Message.threadId=Threads._id and Message.status=3)");
            qdb.execSQL("update Threads set error=0 where 0=(select count(*) from Message where Message.threadId=Threads._id and Message.status=3)");
        }

        // Recount messages and drop empty threads
        if (info.all) {
            // Only a full refresh recounts messages and removes threads left with none. The empty
            // shared thread of type 2 is removed too, and queryThreadId recreates it when needed.
            qdb.execSQL("update Threads set message_count =(select count(*) from Message where Message.threadId=Threads._id)");
            qdb.execSQL("delete from Threads where message_count=0");
        }
    }

    /**
     * Full per-thread refresh after a message delete. It never recounts messages or deletes the
     * thread.
     */
    private void refreshThread(SQLiteDatabase qdb, long threadId) {
        updateThreadStats(qdb, threadId, REFRESH_ALL);
    }

    /**
     * The files are deleted first because their paths are read from the Attachment rows that the
     * second statement removes.
     */
    private void deleteOrphanAttachments(SQLiteDatabase qdb) {
        deleteAttachmentFiles(qdb, "attchment_messageKey NOT IN (SELECT _id FROM Message)", null);
        qdb.delete("Attachment", "attchment_messageKey NOT IN (SELECT _id FROM Message)", null);
    }

    /**
     * Recomputes folder unread counts and every thread flag, then recounts messages and drops
     * empty threads.
     */
    private void refreshAllThreads(SQLiteDatabase qdb) {
        refreshMessageStats(qdb, REFRESH_ALL);
    }

    /**
     * Package-visible form of the same full recomputation as refreshAllThreads.
     */
    final void refreshThreadState(SQLiteDatabase qdb) {
        refreshMessageStats(qdb, REFRESH_ALL);
    }

    /**
     * Used after a message insert to recompute every flag of the one thread the message joined.
     */
    private void refreshThreadStats(SQLiteDatabase qdb, long threadId) {
        updateThreadStats(qdb, threadId, REFRESH_ALL);
    }

    /**
     * oldThreadId and oldFolderId are read before the update, while the new ids come from the
     * update values or are NO_ID when absent. Folder unread counts are recounted for both folders
     * only when the flags report a read or draft change.
     */
    private void updateThreadsAfterChange(SQLiteDatabase qdb, long oldThreadId, long oldFolderId, long newThreadId, long newFolderId, RefreshFlags info) {
        if (info.readChanged || info.draftChanged) {
            qdb.execSQL("update Folder set unreadCount=(select count(*) from Message where Message.folderId=Folder._id and Message.flagRead=0) where (Folder._id=" + oldFolderId + " or Folder._id=" + newFolderId + ")");
        }

        // The old thread is always refreshed because the changed message may still be in it or may
        // have just left it.
        if (oldThreadId != NO_ID) {
            refreshThreadFlags(qdb, oldThreadId, info);
        }

        // A new thread equal to the old one has already been refreshed above.
        if (newThreadId != NO_ID && newThreadId != oldThreadId) {
            // Only refresh new thread if we actually changed threads
            refreshThreadFlags(qdb, newThreadId, info);

            // Update message counts of both threads
            if (oldThreadId != NO_ID) {
                // Both threads are recounted from Message, and whichever is left with no messages
                // is deleted. This runs only when the message moved between two known threads.
                qdb.execSQL("update Threads set message_count =(select count(*) from Message where Message.threadId=Threads._id) where Threads._id="
                        + oldThreadId + " or Threads._id=" + newThreadId);
                qdb.execSQL("delete from Threads where message_count=0 and (Threads._id=" + oldThreadId + " or Threads._id=" + newThreadId + ")");
            }
        }
    }

    /**
     * Refreshes one thread, limited to the flags selected in info.
     */
    private void refreshThreadFlags(SQLiteDatabase db, long threadId, RefreshFlags info) {
        updateThreadStats(db, threadId, info);
    }

    /**
     * Recounts unread messages for every folder, and only when the flags report a read or draft
     * change.
     */
    private void refreshFolderUnread(SQLiteDatabase qdb, RefreshFlags info) {
        if (info.readChanged || info.draftChanged) {
            qdb.execSQL("update Folder set unreadCount=(select count(*) from Message where " +
                    "Message.folderId=Folder._id and Message.flagRead=0)");
        }
    }

    /**
     * Changes the stored unreadCount by one without counting messages. When the folder row does
     * not exist, nothing is changed. Example: 5 becomes 6 when adjustAdd is true and 4 when it is
     * false.
     */
    private void adjustFolderUnread(SQLiteDatabase qdb, long folderId, boolean adjustAdd) {
        // Query the folder in consideration
        Cursor cursor = qdb.query("Folder", new String[]{"unreadCount"},
                "_id=" + folderId, null, null, null, null);

        int unReadCount = 0;
        try {
            if (cursor.moveToFirst()) {
                unReadCount = cursor.getInt(0);
            } else {
                return;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Now, change the unreadCount on it by one
        ContentValues cv = new ContentValues();
        if (adjustAdd) {
            unReadCount++;
            cv.put("unreadCount", unReadCount);
        } else {
            unReadCount--;
            cv.put("unreadCount", unReadCount);
        }
        qdb.update("Folder", cv, "_id=" + folderId, null);
    }

    /**
     * Folder counts are recounted first, then thread flags, both for the whole database.
     */
    private void refreshMessageStats(SQLiteDatabase qdb, RefreshFlags info) {
        refreshFolderUnread(qdb, info);
        refreshThreads(qdb, info);
    }

    /**
     * Per-thread form of refreshThreads, restricted by _id. Unlike refreshThreads it never
     * recounts message_count or deletes empty threads, even when info selects all.
     */
    private void updateThreadStats(SQLiteDatabase qdb, long threadId, RefreshFlags info) {
        if (info.readChanged || info.all) {
            qdb.execSQL("update Threads set read=0 where 0<(select count(*) from Message where Message.threadId="
                    + threadId + " and Message.flagRead=0) and _id=" + threadId);
            qdb.execSQL("update Threads set read=1 where 0=(select count(*) from Message where Message.threadId="
                    + threadId + " and Message.flagRead=0) and _id=" + threadId);
        }

        if (info.messageAdded || info.messageDeleted || info.all) {
            qdb.execSQL("update Threads set snippet=(select snippet from Message where Message.threadId=" + threadId
                    + " order by Message.timeStamp desc limit 1) where _id=" + threadId);
        }

        if (info.attachmentChanged || info.all) {
            qdb.execSQL("update Threads set has_attachment=(select max(Message.flagAttachment) from Message where Message.threadId="
                    + threadId + ") where _id=" + threadId);
        }

        // Update the has draft flag for the thread
        if (info.draftChanged || info.all) {
            qdb.execSQL("update Threads set has_draft = (select count(*) from Message where threadId = " + threadId
                    + " and folderId = -3) > 0 where _id = " + threadId);
        }

        // Update the error flag for the thread
        if (info.errorChanged || info.all) {
            qdb.execSQL("update Threads set error=1 where 0<(select count(*) from Message where Message.threadId="
                    + threadId + " and Message.status=3) and _id=" + threadId);
            qdb.execSQL("update Threads set error=0 where 0=(select count(*) from Message where Message.threadId="
                    + threadId + " and Message.status=3) and _id=" + threadId);
        }
    }

    /**
     * Example: buildIdWhere("7", "flagRead=0") gives "_id=7 AND (flagRead=0)". The parentheses
     * keep an OR in the caller's selection from widening the match beyond row 7.
     */
    private String buildIdWhere(String id, String selection) {
        return "_id=" + id + (selection == null ? "" : " AND (" + selection + ')');
    }

    /**
     * Turns recipient strings into the canonical recipient_ids key. Example: addresses that
     * resolve to ids 12, 3 and 12 give the set {3, 12}, which is sorted and joined as "3 12". Any
     * order of the same recipients gives the same key.
     */
    private String joinRecipientIds(SQLiteDatabase qdb, List<String> names) {
        long[] ids = toSortedArray(resolveAddressIds(qdb, names));

        int len = ids.length;
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < len; i++) {
            if (i != 0) {
                buffer.append(' ');
            }
            buffer.append(ids[i]);
        }
        return buffer.toString();
    }

    /**
     * Sorting makes the key order-independent for joinRecipientIds.
     */
    private long[] toSortedArray(Set<Long> ids) {
        long[] result = new long[ids.size()];

        int i = 0;
        for (Long id : ids) {
            result[i++] = id;
        }
        Arrays.sort(result);

        return result;
    }

    /**
     * The date is truncated to whole seconds: 1700000001234 becomes 1700000001000. Spam gives type
     * 3, more than one recipient string gives type 1, and otherwise the column default 0 applies.
     * recipientCount is the size of the list passed to queryThreadId, not the number of distinct
     * ids.
     */
    private void insertThread(SQLiteDatabase db, String recipientIds, int recipientCount, boolean isSpam) {
        ContentValues values = new ContentValues(4);
        long date = System.currentTimeMillis();
        values.put("date", date - date % 1000);
        values.put("recipient_ids", recipientIds);
        if (isSpam) {
            values.put("thread_type", 3);
        } else if (recipientCount > 1) {
            values.put("thread_type", 1);
        }
        values.put("message_count", 0);
        db.insert("Threads", null, values);
        // Observers of the message content URI are told that a thread was added, unlike
        // insertEmptyThread, which notifies nobody.
        getContext().getContentResolver().notifyChange(MessageUris.contentUri, null);
    }

    /**
     * Deletes only the files. Callers remove the Attachment rows afterwards. With an id, the
     * clause becomes "attchment_messageKey=<id>", plus the caller's selection in parentheses.
     */
    private void deleteAttachments(SQLiteDatabase qdb, String id, String selection, String[] selectionArgs) {
        deleteAttachmentFiles(qdb, id != null ? appendWhere("attchment_messageKey=" + id, selection) : selection, selectionArgs);
    }

    // Deletes the thumbnail files of the matching templates unless they are the new thumbnail.
    private void deleteOldThumbnails(SQLiteDatabase qdb, String id, String selection, String[] selectionArgs,
            String newThumbnailPath) {
        // Runs only when the update supplies a thumbnail_path. Each matched template's old
        // thumbnail file is removed unless it is the new path, and this happens before the row
        // update, while the old paths can still be read.
        if (newThumbnailPath != null) {
            String where = id != null ? buildIdWhere(id, selection) : selection;
            Cursor c = qdb.query("Template", new String[]{"thumbnail_path"}, where, selectionArgs, null, null, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String thumbPath = c.getString(0);
                        if (!newThumbnailPath.equals(thumbPath) && thumbPath != null) {
                            File f = new File(thumbPath);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Removes the template file and thumbnail file of every row the coming delete will remove. It
     * must run before the delete because the paths come from those rows.
     */
    private void deleteTemplateFiles(SQLiteDatabase qdb, String id, String selection, String[] selectionArgs) {
        String where = id != null ? buildIdWhere(id, selection) : selection;
        Cursor c = qdb.query("Template", new String[]{"file_path", "thumbnail_path"},
                where, selectionArgs, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String filePath = c.getString(0);
                    if (filePath != null) {
                        File f = new File(filePath);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                    String thumbPath = c.getString(1);
                    if (thumbPath != null) {
                        File f = new File(thumbPath);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Builds "SELECT _data FROM Attachment WHERE ..." with the caller's arguments. A null where
     * selects every row and so every file. A row with a null _data is skipped.
     */
    private void deleteAttachmentFiles(SQLiteDatabase qdb, String where, String[] whereArgs) {
        Cursor c = qdb.rawQuery(SQLiteQueryBuilder.buildQueryString(
                false,
                "Attachment",
                new String[]{"_data"},
                where, null, null, null, null),
                whereArgs);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String fileName = c.getString(0);
                    if (fileName != null) {
                        File f = getAttachmentFileFromPath(getContext(), fileName);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Attachments live in a "db_att" entry inside the app's database directory, as resolved by
     * Context.getDatabasePath.
     */
    public static File getAttachmentDir(Context context) {
        return context.getDatabasePath("db_att");
    }

    public static File getAttachmentFile(Context context, String fileName) {
        return new File(getAttachmentDir(context), fileName);
    }

    /**
     * The stored _data value is used as the full path, and context is not used.
     */
    public static File getAttachmentFileFromPath(Context context, String path) {
        return new File(path);
    }

    /**
     * Same result as getAttachmentFileFromPath.
     */
    public static File fileFromPath(Context context, String path) {
        return getAttachmentFileFromPath(context, path);
    }

    /**
     * Resolves the name inside the attachment directory, exactly like getAttachmentFile.
     */
    public static File getCacheFile(Context context, String fileName) {
        return getAttachmentFile(context, fileName);
    }

    /**
     * Verbose logging of every query argument. It is called only by the extapp query branches.
     */
    private void logQuery(String tag, int match, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.v(TAG, "query " + tag + " : uri=" + uri + ", match is " + match);
        Log.v(TAG, "String[] projection :" + Arrays.toString(projection)
                + " String selection: " + selection
                + " String[] selectionArgs : " + Arrays.toString(selectionArgs)
                + " String sortOrder: " + sortOrder);
    }

    // Add WHERE statement from the provided selection
    private String appendWhere(String where, String selection) {
        // Example: appendWhere("msg_id=5", null) gives "msg_id=5", and appendWhere("msg_id=5",
        // "address_type=0") gives "msg_id=5 AND (address_type=0)".
        return selection != null ? new StringBuilder(where).append(" AND (")
                .append(selection).append(')').toString() : where;
    }

    /**
     * Unregisters first so that a second call does not leave the receiver registered twice.
     */
    private void registerRestoreReceiver() {
        unregisterRestoreReceiver();

        IntentFilter restoreFilter = new IntentFilter();
        restoreFilter.addAction("jp.ne.talsalin.mail.RESTORE_MESSAGES_START");
        restoreFilter.addAction("jp.ne.talsalin.mail.RESTORE_MESSAGES_FINISH");
        getContext().registerReceiver(restoreReceiver, restoreFilter);
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. That case is caught, so this can be called safely before any registration.
     */
    private void unregisterRestoreReceiver() {
        if (restoreReceiver != null) {
            try {
                getContext().unregisterReceiver(restoreReceiver);
            } catch (IllegalArgumentException ill) {
                // Ignore if not registered.
            }
        }
    }

    ////////////////////////////////////////////////
    // The following is for creating and managing the database

    static void createServerStorageTable(SQLiteDatabase db) {
        // The table name is spelled "ServerStorag", which matches slot 3 of TABLE_NAMES.
        db.execSQL("CREATE TABLE  ServerStorag (_id INTEGER PRIMARY KEY,used_storage INTEGER,total_storage INTEGER,"
                + "actual_mails INTEGER DEFAULT 0, max_mails INTEGER DEFAULT 0, time_stamp INTEGER);");
    }

    static void createAddressTable(SQLiteDatabase db) {
        // The cascades work only while foreign keys are on, which getDatabase sets. Deleting a
        // Message removes its Address rows, and deleting a CanonicalAddress removes the Address
        // rows that point to it.
        db.execSQL("CREATE TABLE  Address (_id INTEGER PRIMARY KEY,"
                + "msg_id INTEGER references Message ( _id ) on delete cascade ,"
                + "address_id INTEGER references CanonicalAddress ( _id ) on delete cascade ,"
                + "address_type INTEGER);");
        db.execSQL(createIndexSql("Address", "msg_id"));
    }

    static void createDeliveryReportTable(SQLiteDatabase db) {
        // A new report starts with deliveryReportStatus -1 unless a status is given. The cascade
        // removes the report with its Address row.
        db.execSQL("CREATE TABLE  DeliveryReport (_id INTEGER PRIMARY KEY,"
                + "address_id INTEGER references Address ( _id ) on delete cascade ,"
                + "deliveryReportStatus INTEGER default -1,"
                + "deliveryTime INTEGER);");

        db.execSQL(createIndexSql("DeliveryReport", "address_id"));
    }

    static void createRecentRecipientTable(SQLiteDatabase db) {
        // The update branch for RECENT_RECIPIENT keys rows by phone_number (compared
        // case-insensitively) together with type.
        db.execSQL("CREATE TABLE RecentRecipient (_id INTEGER PRIMARY KEY,phone_number TEXT,"
                + "last_used_time INTEGER,type INTEGER DEFAULT 0);");

        db.execSQL(createIndexSql("RecentRecipient", "last_used_time"));
    }

    static void createRecentPictogramsTable(SQLiteDatabase db) {
        // The update branch for RECENT_PICTOGRAMS keys rows by group_id together with icon_text.
        db.execSQL("CREATE TABLE recent_pictograms (_id INTEGER PRIMARY KEY,icon_id INTEGER,"
                + "icon_text TEXT,group_id INTEGER,last_used_time INTEGER);");

        db.execSQL(createIndexSql("recent_pictograms", "last_used_time"));
    }

    static void createThreadsTable(SQLiteDatabase db) {
        // read defaults to 1 and thread_type to 0. Rows from insertThread keep type 0 for a single
        // non-spam recipient.
        db.execSQL("CREATE TABLE Threads (_id INTEGER PRIMARY KEY," +
                "date INTEGER DEFAULT 0," +
                "message_count INTEGER DEFAULT 0," +
                "recipient_ids TEXT," +    // message recipient list
                "snippet TEXT," +
                "read INTEGER DEFAULT 1," +
                "thread_type INTEGER DEFAULT 0," +
                "error INTEGER DEFAULT 0," +
                "has_draft INTEGER DEFAULT 0," +
                "has_attachment INTEGER DEFAULT 0" +
                ");");

        db.execSQL(createIndexSql("Threads", "recipient_ids"));
    }

    static void createAttachmentTable(SQLiteDatabase db) {
        // attchment_messageKey has no foreign key, so attachment rows do not cascade with their
        // message. delete and deleteOrphanAttachments remove them and their files explicitly.
        db.execSQL("create table Attachment"
                + " (_id integer primary key autoincrement"
                + ", _display_name text"
                + ", mime_type text"
                + ", _size integer"
                + ", contentId text"
                + ", _data text"
                + ", attchment_messageKey integer"
                + ", location text"
                + ", encoding text"
                + ", attachment_flags integer"
                + ", datetaken integer"
                + ", attachment_continue_download_status integer DEFAULT 0"
                + ");");
        db.execSQL(createIndexSql("Attachment", "attchment_messageKey"));
    }

    static void createBodyTable(SQLiteDatabase db) {
        // Body rows cascade with their message while foreign keys are on.
        db.execSQL("create table Body"
                + " (_id integer primary key autoincrement"
                + ", body_messageKey integer references Message ( _id ) on delete cascade  "
                + ", htmlContent text"
                + ", textContent text"
                + ", htmlReply text"
                + ", textReply text"
                + ", sourceMessageKey text"
                + ", introText text"
                + ");");
        db.execSQL(createIndexSql("Body", "body_messageKey"));
    }

    static void createMessageTable(SQLiteDatabase db) {
        // folderId and threadId carry no foreign keys. Folder unread counts and thread counts are
        // kept by this class, not by the schema, apart from the date triggers.
        db.execSQL("create table Message"
                + " (_id integer primary key autoincrement"
                + ", syncServerId text"
                + ", syncServerTimeStamp integer"
                + ", displayName text"
                + ", timeStamp integer"
                + ", subject text"
                + ", flagRead integer"
                + ", flagLoaded integer"
                + ", flagPriority integer default 3"
                + ", flagAttachment integer"
                + ", msg_flags integer"
                + ", messageId text"
                + ", folderId integer"
                + ", threadId integer"
                + ", locked integer default 0"
                + ", protocol integer"
                + ", replyPathPresent integer"
                + ", serviceCenter text"
                + ", snippet text"
                + ", msg_type text"
                + ", status integer default 0"
                + ", mmsTransId text"
                + ", flagDeliveryReport integer"
                + ", notifiedNewEmailAddress text"
                + ", retry_count integer default 0"
                + ", retry_at integer default 0 "
                + ");");
        String[] createIndexColumns = new String[]{
                "timeStamp",
                "flagRead",
                "flagLoaded",
                "folderId"
        };
        for (String col : createIndexColumns) {
            db.execSQL(createIndexSql("Message", col));
        }
    }

    static void createFolderTable(SQLiteDatabase db) {
        // sortOrder is NOT NULL, so every folder insert must supply it, as insertFolder does.
        db.execSQL("create table Folder"
                + " (_id integer primary key autoincrement"
                + ", folderName text"
                + ", unreadCount integer"
                + ", sortOrder integer not null"
                + ");");
    }

    static void createCanonicalAddressTable(SQLiteDatabase db) {
        // address is indexed because getOrCreateCanonicalAddress looks rows up by address.
        db.execSQL("CREATE TABLE CanonicalAddress (_id INTEGER PRIMARY KEY," +
                "contact_id INTEGER,display_name TEXT," +
                "address TEXT);");

        db.execSQL(createIndexSql("CanonicalAddress", "address"));
    }

    /**
     * Inserts a folder with an explicit, possibly negative, _id and an unread count of 0.
     */
    private static void insertFolder(SQLiteDatabase db, int id, int sortOrder) {
        ContentValues v = new ContentValues(3);
        v.put("_id", id);
        v.put("unreadCount", 0);
        v.put("sortOrder", sortOrder);
        db.insert("Folder", "foo", v);
    }

    /**
     * Creates the shared type 2 thread with an empty recipient_ids. queryThreadId uses it for
     * lookups that resolve no recipient.
     */
    void insertEmptyThread(SQLiteDatabase db) {
        ContentValues values = new ContentValues(4);
        long date = System.currentTimeMillis();
        values.put("date", date - date % 1000);
        values.put("recipient_ids", "");
        values.put("thread_type", 2);
        values.put("message_count", 0);
        db.insert("Threads", null, values);
    }

    /**
     * The three default folders get ids -1, -2 and -3 with sort orders 0, 10000 and 10001. Folder
     * -3 is the one counted by the has_draft recomputation.
     */
    static void insertDefaultFolders(SQLiteDatabase db) {
        insertFolder(db, -1, 0);
        insertFolder(db, -2, 10000);
        insertFolder(db, -3, 10001);
    }

    static void createRulesTable(SQLiteDatabase db) {
        // ruler_folderId is required and cascades, so deleting a folder also deletes its rules
        // while foreign keys are on.
        db.execSQL("create table Rules"
                + " (_id integer primary key autoincrement"
                + ", rule_recipients_name text"
                + ", rule_recipients_address text"
                + ", ruler_subject text"
                + ", ruler_type integer"
                + ", ruler_folderId integer not null references Folder ( _id ) on delete cascade "
                + ");");
    }

    // Template
    private static final String TEMPLATE_TABLE_NAME = "Template";
    /**
     * Column names of the Template table, used only by createTemplateTable. The rest of the class
     * spells them out literally, for example "thumbnail_path".
     */
    private static final String TEMPLATE__ID = "_id";
    private static final String TEMPLATE_TITLE = "title";
    private static final String TEMPLATE_FILE_PATH = "file_path";
    private static final String TEMPLATE_SIZE = "size";
    private static final String TEMPLATE_CREATE_TIME = "create_time";
    private static final String TEMPLATE_LAST_USED_TIME = "last_used_time";
    private static final String TEMPLATE_FLAG_VIEW = "flag_view";
    private static final String TEMPLATE_THUMBNAIL_PATH = "thumbnail_path";

    static void createTemplateTable(SQLiteDatabase db) {
        db.execSQL("create table " + TEMPLATE_TABLE_NAME
                + " (" + TEMPLATE__ID + " INTEGER PRIMARY KEY"
                + ", " + TEMPLATE_TITLE + " TEXT"
                + ", " + TEMPLATE_FILE_PATH + " TEXT"
                + ", " + TEMPLATE_SIZE + " INTEGER NOT NULL"
                + ", " + TEMPLATE_CREATE_TIME + " INTEGER NOT NULL"
                + ", " + TEMPLATE_LAST_USED_TIME + " INTEGER DEFAULT 0"
                + ", " + TEMPLATE_FLAG_VIEW + " INTEGER DEFAULT 0"
                + ", " + TEMPLATE_THUMBNAIL_PATH + " TEXT"
                + ");");

        String[] createIndexColumns = new String[]{
                TEMPLATE_CREATE_TIME,
                TEMPLATE_LAST_USED_TIME
        };
        for (String col : createIndexColumns) {
            db.execSQL(createIndexSql(TEMPLATE_TABLE_NAME, col));
        }
    }

    static void createTaskTable(SQLiteDatabase db) {
        // Unlike the other creators, this uses IF NOT EXISTS, so running it on a database that
        // already has Task does nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS Task (_id INTEGER PRIMARY KEY,type INTEGER,status INTEGER,"
                + "content_id INTEGER,progress INTEGER DEFAULT 0,max_progress INTEGER DEFAULT 0);");
    }

    // Keeps the thread date at the newest message's time stamp
    static void createThreadTriggers(SQLiteDatabase db) {
        // After every insert, delete or update of a Message row, the affected thread's date is set
        // to its newest message timeStamp. When the last message of a thread is deleted, the
        // subquery is empty and date becomes NULL.
        db.execSQL("CREATE TRIGGER update_thread_on_delete AFTER DELETE ON Message BEGIN "
                + "  UPDATE Threads SET date =    (SELECT timeStamp FROM Message"
                + "     WHERE threadId = OLD.threadId     ORDER BY timeStamp DESC LIMIT 1)"
                + "   WHERE Threads._id = OLD.threadId; END;");
        db.execSQL("CREATE TRIGGER update_thread_on_insert AFTER INSERT ON Message BEGIN "
                + "  UPDATE Threads SET date =    (SELECT timeStamp FROM Message"
                + "     WHERE threadId = NEW.threadId     ORDER BY timeStamp DESC LIMIT 1)"
                + "   WHERE Threads._id = NEW.threadId; END;");
        db.execSQL("CREATE TRIGGER update_thread_on_update AFTER UPDATE ON Message BEGIN "
                + "  UPDATE Threads SET date =    (SELECT timeStamp FROM Message"
                + "     WHERE threadId = NEW.threadId     ORDER BY timeStamp DESC LIMIT 1)"
                + "   WHERE Threads._id = NEW.threadId; END;");
    }

    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDb != null) {
            return mDb;
        }
        MailDatabaseHelper helper = new MailDatabaseHelper(this, context, DATABASE_NAME);
        mDb = helper.getWritableDatabase();
        mDb.execSQL("PRAGMA foreign_keys = ON;");
        return mDb;
    }

    /**
     * Runs the whole batch in one transaction on the shared connection. The insert, update and
     * delete calls made by each operation begin nested transactions on the same database, so an
     * exception in any step rolls back every step.
     */
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The delete method deletes rows based on the selection if it is
     * specified. It returns the number of records affected.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes by URI kind and returns the number of rows removed. The value is -1 for
        // DELETE_ORPHANS, and for ICC_ID it is the SIM result.
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase qdb = getDatabase(getContext());
        // Example: ATTACHMENT_ID = 0x1002 and 0x1002 >> 12 = 1, so the table is "Attachment". For
        // TASK_ID, 0xE001 >> 12 = 14 gives "Task".
        int table = uriType >> 12;
        // Replaced by the id path segment in the id-based cases. Only MESSAGE_ID and the cleanup
        // below read it afterwards.
        String id = "0";
        // True for the kinds that are wrapped in a transaction and get the follow-up cleanup after
        // the main delete.
        boolean notifyOnly = false;
        Log.v(TAG, "EmailProvider.delete: uri=" + uri + ", match is " + uriType);
        int count = -1;
        long oldThreadId = -1;
        boolean skipRefresh = false;

        // Only plain MESSAGE deletes honour skip_refresh_all. A missing parameter gives
        // Boolean.valueOf(null), which is false.
        if (uriType == MESSAGE) {
            // delay refresh operations of all the threads when doing restore
            skipRefresh = Boolean.valueOf(uri.getQueryParameter("skip_refresh_all"));
        }

        // These deletes run in one transaction
        switch (uriType) {
            // These kinds begin a transaction so that the main delete and the cleanup that follows
            // commit or roll back together.
            case MESSAGE:
            case MESSAGE_ID:
            case FOLDER:
            case FOLDER_ID:
            case THREAD_ID:
                notifyOnly = true;
                qdb.beginTransaction();
                break;
            default:
                break;
        }

        try {
            switch (uriType) {
                // The files are found before the rows are deleted because their paths are read
                // from those rows. Control then falls through to the generic table delete.
                case ATTACHMENT:
                    deleteAttachmentFiles(qdb, selection, selectionArgs);
                    // fall through
                case MESSAGE:
                case BODY:
                case FOLDER:
                case CANONICALADDRESS:
                case DELIVERY_REPORT:
                case RULES:
                case TASK:
                    // The generic delete uses the table from the code's high bits. Example: RULES
                    // (0xB000) deletes from TABLE_NAMES[11], "Rules".
                    count = qdb.delete(TABLE_NAMES[table], selection, selectionArgs);
                    break;
                case ATTACHMENT_ID:
                    // Files first, by the same id clause the fall-through delete will use, then
                    // control falls into the id-based delete.
                    deleteAttachmentFiles(qdb, buildIdWhere(uri.getPathSegments().get(1), selection), selectionArgs);
                    // fall through
                case MESSAGE_ID:
                case BODY_ID:
                case FOLDER_ID:
                case THREAD_ID:
                case CANONICALADDRESS_ID:
                case DELIVERY_REPORT_ID:
                case RULES_ID:
                case TASK_ID:
                    id = uri.getPathSegments().get(1);
                    // The thread count must be adjusted before the row is gone, because
                    // updateThreadMessageCount reads the message's thread, folder and read flag.
                    if (uriType == MESSAGE_ID) {
                        oldThreadId = updateThreadMessageCount(qdb, Long.parseLong(id), UPDATE_TYPE_DELETE);
                    }
                    count = qdb.delete(TABLE_NAMES[table], buildIdWhere(id, selection),
                            selectionArgs);
                    break;
                // The message id is segment 2 of attachment/message/#. Files go first, then the
                // rows with that key.
                case ATTACHMENT_MESSAGE: {
                    id = uri.getPathSegments().get(2);
                    deleteAttachments(qdb, id, selection, selectionArgs);
                    count = qdb.delete(TABLE_NAMES[table],
                            appendWhere("attchment_messageKey=" + id, selection),
                            selectionArgs);
                } break;
                // Removes unreferenced attachments. count stays -1 because no row count is kept.
                case DELETE_ORPHANS:
                    deleteOrphanAttachments(qdb);
                    break;
                case SERVER_STORAGE:
                    // The caller's selection is ignored and the whole table is emptied.
                    count = qdb.delete(TABLE_NAMES[table], null, null);
                    break;
                case ADDRESS:
                    // deleteAddresses is used because the selection may name CanonicalAddress
                    // columns.
                    count = deleteAddresses(qdb, selection, selectionArgs);
                    break;
                case ADDRESS_ID:
                    id = uri.getPathSegments().get(1);
                    count = deleteAddresses(qdb,
                            appendWhere("Address._id=" + id, selection),
                            selectionArgs);
                    break;
                // Deletes every Address row of the message in segment 2 with a plain table delete,
                // without the join.
                case ADDRESS_MESSAGE:
                    count = qdb.delete(TABLE_NAMES[table],
                            appendWhere("msg_id=" + uri.getPathSegments().get(2), selection),
                            selectionArgs);
                    break;
                case RECENT_RECIPIENT:
                case RECENT_PICTOGRAMS:
                    count = qdb.delete(TABLE_NAMES[table], selection, selectionArgs);
                    break;
                case TEMPLATE:
                    deleteTemplateFiles(qdb, null, selection, selectionArgs);
                    count = qdb.delete(TABLE_NAMES[table], selection, selectionArgs);
                    break;
                case TEMPLATE_ID:
                    id = uri.getPathSegments().get(1);
                    deleteTemplateFiles(qdb, id, selection, selectionArgs);
                    count = qdb.delete(TABLE_NAMES[table], buildIdWhere(id, selection), selectionArgs);
                    break;
                case ICC_ID:
                    // Returns at once with the SIM result, so neither the generic notify below nor
                    // the widget update runs. deleteIccMessage notifies ICC_URI itself.
                    return deleteIccMessage(uri.getPathSegments().get(1));
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }
            // The follow-up steps run inside the transaction opened above, before it is marked
            // successful.
            if (notifyOnly) {
                switch (uriType) {
                    case MESSAGE:
                        Log.d(TAG, "EmailProvider.delete skip refresh: " + skipRefresh);
                        // The EXCEPT subqueries select Body and Address rows whose message id is
                        // no longer in Message.
                        qdb.execSQL("delete from Body where body_messageKey in (select body_messageKey from Body except select _id from Message)");
                        qdb.execSQL("delete from Address where msg_id in (select msg_id from Address except select _id from Message)");
                        // A full refresh recounts every thread and folder after an arbitrary
                        // multi-row delete. Restores skip it through skip_refresh_all.
                        if (!skipRefresh) {
                            refreshAllThreads(qdb);
                        }
                        break;
                    case MESSAGE_ID:
                        // Removes everything keyed to the deleted message: its body, its
                        // addresses, then its attachment files before the attachment rows, because
                        // the paths come from those rows.
                        qdb.execSQL("delete from Body where body_messageKey=" + id);
                        qdb.execSQL("delete from Address where msg_id=" + id);
                        deleteAttachments(qdb, id, selection, selectionArgs);
                        qdb.execSQL("delete from Attachment where attchment_messageKey=" + id);
                        // oldThreadId is -1 when the message or its thread was missing, or when
                        // updateThreadMessageCount deleted the thread because this was its last
                        // message.
                        if (oldThreadId != -1) {
                            // Refresh thread information
                            refreshThread(qdb, oldThreadId);
                        }
                        break;
                    // The Threads row itself was deleted in the id branch above. This removes the
                    // thread's messages, then the Body and Address rows they leave behind.
                    case THREAD_ID:
                        qdb.execSQL("delete from Message where threadId=" + uri.getLastPathSegment());
                        qdb.execSQL("delete from Body where body_messageKey in (select body_messageKey from Body except select _id from Message)");
                        qdb.execSQL("delete from Address where msg_id in (select msg_id from Address except select _id from Message)");
                        break;
                    default:
                        break;
                }
                // Marks the transaction successful only after every statement above has run
                // without throwing.
                qdb.setTransactionSuccessful();
            }
        } finally {
            if (notifyOnly) {
                // Without the success mark, for example after an exception, ending the transaction
                // rolls back both the main delete and the cleanup.
                qdb.endTransaction();
            }
        }
        // Under skip_refresh_all no observer or widget is notified.
        if (!skipRefresh) {
            getContext().getContentResolver().notifyChange(uri, null);
            notifyWidgetUpdate(uriType);
        }

        return count;
    }

    /**
     * Returns the MIME type for the matched kind. Kinds not listed here, such as THREAD, RULES or
     * ICC, throw IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        String type;
        int uriType = URI_MATCHER.match(uri);
        switch (uriType) {
            case MESSAGE:
                type = "vnd.android-dir/decore-mail-message";
                break;
            case MESSAGE_ID:
                type = "vnd.android/decore-mail-message";
                break;
            case ATTACHMENT:
            case ATTACHMENT_MESSAGE:
                type = "vnd.android-dir/decore-mail-attachment";
                break;
            case ATTACHMENT_ID:
                type = "vnd.android/decore-mail-attachment";
                break;
            case BODY:
                // BODY reports the same type string as MESSAGE, while BODY_ID has its own body
                // type.
                type = "vnd.android-dir/decore-mail-message";
                break;
            case BODY_ID:
                type = "vnd.android/decore-mail-body";
                break;
            case SERVER_STORAGE:
                type = "vnd.android/decore-mail-server-storage";
                break;
            case ADDRESS:
            case ADDRESS_MESSAGE:
                type = "vnd.android-dir/decore-mail-address";
                break;
            case ADDRESS_ID:
                type = "vnd.android/decore-mail-address";
                break;
            case FOLDER:
                type = "vnd.android-dir/decore-mail-folder";
                break;
            case FOLDER_ID:
                type = "vnd.android/decore-mail-folder";
                break;
            case DELIVERY_REPORT:
            case DELIVERY_REPORT_MESSAGE:
                type = "vnd.android-dir/decore-mail-deliveryreport";
                break;
            case DELIVERY_REPORT_ID:
            case DELIVERY_REPORT_ADDRESS:
                type = "vnd.android/decore-mail-deliveryreport";
                break;
            case TEMPLATE:
                type = "vnd.android-dir/decore-mail-template";
                break;
            case TEMPLATE_ID:
                type = "vnd.android/decore-mail-template";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    /**
     * Inserts by URI kind and returns the URI of the new row. The three maintenance actions return
     * null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = URI_MATCHER.match(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int table = uriType >> 12;
        long id;
        Uri target;
        Log.v(TAG, "EmailProvider.insert: uri=" + uri + ", match is " + uriType);

        switch (uriType) {
            case MESSAGE:
            case BODY:
            case SERVER_STORAGE:
            case FOLDER:
            case THREAD:
            case CANONICALADDRESS:
            case DELIVERY_REPORT:
            case RULES:
            case TEMPLATE:
            case TASK:
                // The generic insert uses the table from the code's high bits. When insert fails,
                // id is -1 and the returned URI ends in -1.
                id = db.insert(TABLE_NAMES[table], "foo", values);
                target = ContentUris.withAppendedId(uri, id);
                break;
            // Inserting into message/# creates an attachment of that message: the key is set from
            // segment 1, and the call recurses into insert on the attachment content URI. Because
            // uriType stays MESSAGE_ID, the message thread bookkeeping below does not run.
            case MESSAGE_ID:
                // Insert an attachment of the given message
                id = Long.parseLong(uri.getPathSegments().get(1));
                values.put("attchment_messageKey", id);
                target = insert(AttachmentContract.contentUri, values);
                break;
            // Runs the migration synchronously on the caller's thread. The wake lock is not
            // reference counted, so the single release drops it, and it also times out after two
            // hours if release is never reached.
            case MIGRATE_DATABASE: {
                MailDatabaseHelper helper = new MailDatabaseHelper(this, context, DATABASE_NAME);
                helper.registerCopyStopReceiver();
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Migration Lock");

                if (wl != null) {
                    wl.setReferenceCounted(false);
                    wl.acquire(2 * 60 * 60 * 1000L /*2 hours*/);
                }
                helper.migrateLegacyDatabase(db);

                if (wl != null) {
                    wl.release();
                }
                helper.unregisterCopyStopReceiver();
                return null;
            }
            // Same wake lock and stop-receiver pattern as migration, around regroupThreads.
            case REGROUP_THREADS: {
                MailDatabaseHelper helper = new MailDatabaseHelper(this, context, DATABASE_NAME);
                helper.registerRegroupStopReceiver();
                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Update thread rules Lock");
                if (wakeLock != null) {
                    wakeLock.setReferenceCounted(false);
                    wakeLock.acquire(2 * 60 * 60 * 1000L /*2 hours*/);
                }

                helper.regroupThreads(db);

                if (wakeLock != null) {
                    wakeLock.release();
                }
                helper.unregisterRegroupStopReceiver();
                return null;
            }
            // Both restore_type and restore_file are required. A restore_type of 0 passes true as
            // the third argument of importFromFile.
            case RESTORE_MESSAGES: {
                MailDatabaseHelper helper = new MailDatabaseHelper(this, context, DATABASE_NAME);
                int type = values.getAsInteger("restore_type");
                String path = values.getAsString("restore_file");
                helper.importFromFile(db, new File(path), type == 0);
                return null;
            }
            // datetaken is set to the current time unless the caller supplied one.
            case ATTACHMENT: {
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", System.currentTimeMillis());
                }
                id = db.insert(TABLE_NAMES[table], "foo", values);
                target = ContentUris.withAppendedId(uri, id);
            } break;
            // The values are inserted as given, with the same datetaken default. The returned URI
            // is built on the attachment content URI, not on the request URI.
            case ATTACHMENT_MESSAGE: {
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", System.currentTimeMillis());
                }
                id = db.insert(TABLE_NAMES[table], "foo", values);
                target = ContentUris.withAppendedId(AttachmentContract.contentUri, id);
            } break;
            // insertAddress requires msg_id and address, and throws IllegalArgumentException
            // without them.
            case ADDRESS:
                id = insertAddress(db, values);
                target = ContentUris.withAppendedId(uri, id);
                break;
            // The values are copied so that adding msg_id does not change the caller's object. The
            // id is stored as a string, and getAsLong inside insertAddress converts it.
            case ADDRESS_MESSAGE: {
                ContentValues addressValues = new ContentValues(values);
                addressValues.put("msg_id", uri.getPathSegments().get(2));
                id = insertAddress(db, addressValues);
                target = ContentUris.withAppendedId(AddressContract.contentUri, id);
            } break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // After a message insert, the thread count goes up by one and the folder unread count too
        // when the message is unread. The whole thread is then refreshed, and old messages are
        // pruned over the limit, which may delete other messages.
        if (uriType == MESSAGE) {
            long threadId = updateThreadMessageCount(db, id, UPDATE_TYPE_INSERT);
            if (threadId != -1) {
                refreshThreadStats(db, threadId);
            }

            // Check whether messages over the limited size
            MessageLimitManager.getInstance(getContext()).autoDeleteOldMessages();
        }
        // Observers of the request URI are notified, and message kinds also trigger a widget
        // update.
        getContext().getContentResolver().notifyChange(uri, null);
        notifyWidgetUpdate(uriType);

        return target;
    }

    @Override
    public boolean onCreate() {
        // Only the receiver is set up here. The database is opened on the first call that needs
        // it.
        registerRestoreReceiver();

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.d(TAG, "openFile: uri=" + uri + ", mode=" + mode);
        }
        // openFileHelper queries the URI for its _data column and opens the file at that path, so
        // this works for URIs whose query returns one row with _data, such as attachment/#.
        return openFileHelper(uri, mode);
    }

    /**
     * Runs the query for the matched kind. Apart from the SIM kinds, every cursor observes the
     * message content URI, whatever table it reads.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        Uri notifyUri = MessageUris.contentUri;
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase qdb = getDatabase(getContext());
        int table = uriType >> 12;
        Cursor c;

        Log.v(TAG, "EmailProvider.query: uri=" + uri + ", match is " + uriType);

        switch (uriType) {
            // Left joins keep messages that have no body or no type-0 address. A message with
            // several type-0 addresses appears once per address.
            case MESSAGE: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Message left join Body on Message._id = Body.body_messageKey"
                        + " left join Address on Message._id = Address.msg_id and Address.address_type = 0"
                        + " left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                qb.setProjectionMap(MESSAGE_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case MESSAGE_ID: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                String lastPathSegment = uri.getLastPathSegment();
                qb.setTables("Message left join Body on Message._id = Body.body_messageKey"
                        + " left join Address on Message._id = Address.msg_id and Address.address_type = 0"
                        + " left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                qb.setProjectionMap(MESSAGE_PROJECTION_MAP);
                // The id is added to the builder's WHERE, so a caller's selection is combined with
                // it by AND and cannot replace it.
                qb.appendWhere("Message._id = " + lastPathSegment);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case MESSAGE_FOLDER: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(TABLE_NAMES[table]);
                qb.setProjectionMap(MESSAGE_FOLDER_PROJECTION_MAP);
                // Grouped by folderId, so _count in the projection gives one row per folder with
                // its message count.
                c = qb.query(qdb, projection, selection, selectionArgs, "folderId", null, sortOrder);
            } break;
            // No projection map is set, so raw Message column names pass through and nothing is
            // truncated.
            case MESSAGE_LIST: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(TABLE_NAMES[table]);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case EXTAPP_MESSAGE: {
                logQuery("EXTAPP_MESSAGE", uriType, uri, projection, selection, selectionArgs, sortOrder);
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey)");
                qb.setProjectionMap(EXTAPP_MESSAGE_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case EXTAPP_MESSAGE_ID: {
                logQuery("EXTAPP_MESSAGE_ID", uriType, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Message LEFT JOIN Body ON (Message._id = Body.body_messageKey)");
                qb.appendWhere("Message._id = " + lastPathSegment);
                qb.setProjectionMap(EXTAPP_MESSAGE_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case EXTAPP_ADDRESS_ID: {
                logQuery("EXTAPP_ADDRESS_ID", uriType, uri, projection, selection, selectionArgs, sortOrder);
                String lastPathSegment = uri.getLastPathSegment();
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Address join CanonicalAddress on Address.address_id=CanonicalAddress._id");
                qb.appendWhere("Address.msg_id = " + lastPathSegment);
                qb.setProjectionMap(EXTAPP_ADDRESS_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case EXTAPP_ATTACHMENT_ID: {
                logQuery("EXTAPP_ATTACHMENT_ID", uriType, uri, projection, selection, selectionArgs, sortOrder);
                // The message id is segment 3 of extapp/attachment/message/#.
                String messageId = uri.getPathSegments().get(3);
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Attachment");
                qb.appendWhere("Attachment.attchment_messageKey = " + messageId);
                qb.setProjectionMap(ATTACHMENT_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case MESSAGE_LIST_FOR_RULE: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Message left join Address on Message._id = Address.msg_id and Address.address_type = 0"
                        + " left join CanonicalAddress on Address.address_id = CanonicalAddress._id");
                qb.setProjectionMap(MESSAGE_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case MESSAGE_THREAD: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Message left join Threads on Message.threadId = Threads._id");
                qb.setProjectionMap(THREAD_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case ATTACHMENT:
            case SERVER_STORAGE:
            case RECENT_RECIPIENT:
            case THREAD:
            case RECENT_PICTOGRAMS:
            case CANONICALADDRESS:
            case RULES:
            case TEMPLATE:
            case TASK:
                c = qdb.query(TABLE_NAMES[table], projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            case ATTACHMENT_ID:
            case FOLDER_ID:
            case THREAD_ID:
            case CANONICALADDRESS_ID:
            case RULES_ID:
            case TEMPLATE_ID: {
                // Segment 1 may be non-numeric for FOLDER_ID, RULES_ID and TEMPLATE_ID, because
                // their patterns use '*'.
                String id = uri.getPathSegments().get(1);
                c = qdb.query(TABLE_NAMES[table], projection, buildIdWhere(id, selection), selectionArgs,
                        null, null, sortOrder);
            } break;
            case ATTACHMENT_MESSAGE:
                c = qdb.query("Attachment", projection,
                        appendWhere("attchment_messageKey=" + uri.getPathSegments().get(2), selection),
                        selectionArgs, null, null, sortOrder);
                break;
            case BODY: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("Body");
                qb.setProjectionMap(BODY_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case BODY_ID: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                String lastPathSegment = uri.getLastPathSegment();
                qb.setTables("Body");
                qb.setProjectionMap(BODY_PROJECTION_MAP);
                qb.appendWhere("Body._id = " + lastPathSegment);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            case ADDRESS: {
                c = queryAddresses(qdb, projection, selection, selectionArgs, sortOrder);
            } break;
            case ADDRESS_ID: {
                c = queryAddresses(
                        qdb,
                        projection,
                        appendWhere("Address._id=" + uri.getLastPathSegment(), selection),
                        selectionArgs, sortOrder);
            } break;
            case ADDRESS_MESSAGE: {
                c = queryAddresses(
                        qdb,
                        projection,
                        appendWhere("msg_id=" + uri.getPathSegments().get(2), selection),
                        selectionArgs, sortOrder);
            } break;
            // The caller's selection is dropped and only the thread id in segment 2 is bound as an
            // argument. DISTINCT keeps one row per distinct combination of the selected columns.
            case ADDRESS_THREAD: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                String threadId = uri.getPathSegments().get(2);
                qb.setTables("CanonicalAddress, Address");
                qb.setProjectionMap(MESSAGE_PROJECTION_MAP);
                qb.setDistinct(true);
                qb.appendWhere("CanonicalAddress._id = Address.address_id AND Address.msg_id IN "
                        + "(SELECT _id FROM Message WHERE threadId = ?)");
                c = qb.query(qdb, projection, null, new String[]{threadId}, null, null, sortOrder);
            } break;
            case FOLDER: {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(TABLE_NAMES[table]);
                qb.setProjectionMap(FOLDER_PROJECTION_MAP);
                c = qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
            } break;
            // Can insert a new thread (see queryThreadId). isSpam must be present, because get(0)
            // is read directly.
            case THREAD_ID_FROM_ADDRESSES:
                c = queryThreadId(qdb, uri.getQueryParameters("recipient"),
                        Boolean.valueOf(uri.getQueryParameters("isSpam").get(0)).booleanValue());
                break;
            case DELIVERY_REPORT: {
                c = queryDeliveryReports(qdb, projection, selection, selectionArgs, sortOrder);
            } break;
            case DELIVERY_REPORT_ID: {
                c = queryDeliveryReports(qdb, projection,
                        appendWhere("DeliveryReport._id = " + uri.getLastPathSegment(), selection),
                        selectionArgs, sortOrder);
            } break;
            case DELIVERY_REPORT_MESSAGE: {
                c = queryDeliveryReports(qdb, projection,
                        appendWhere("msg_id=" + uri.getPathSegments().get(2), selection),
                        selectionArgs, sortOrder);
            } break;
            case DELIVERY_REPORT_ADDRESS: {
                c = queryDeliveryReports(qdb, projection,
                        appendWhere("Address._id = " + uri.getLastPathSegment(), selection),
                        selectionArgs, sortOrder);
            } break;
            // The four tables are joined through the WHERE clause, so an SMS message without a
            // body or an address row is not returned.
            case SMS:
            case SMS_QUEUED:
            case SMS_FIRST_QUEUED: {
                SQLiteQueryBuilder sb = new SQLiteQueryBuilder();
                sb.setTables("Message, Body, Address , CanonicalAddress");

                String where = uriType == SMS
                        ? "Message.msg_type = 2 AND Message._id = Body.body_messageKey AND Message._id = Address.msg_id"
                                + " AND Address.address_id = CanonicalAddress._id"
                        : "Message.msg_type = 2 AND Message._id = Body.body_messageKey AND Message._id = Address.msg_id"
                                + " AND Address.address_id = CanonicalAddress._id AND Message.status = 4";
                // buildQuery only writes the SQL text. The arguments are bound by rawQuery below.
                // SMS_FIRST_QUEUED adds LIMIT 1.
                String query = sb.buildQuery(
                        projection,
                        appendWhere(where, selection),
                        selectionArgs,
                        null,
                        null,
                        sortOrder,
                        uriType == SMS_FIRST_QUEUED ? "1" : null);

                c = qdb.rawQuery(query, selectionArgs);
            } break;
            case ICC: {
                c = queryAllIccMessages();
            } break;
            case ICC_ID: {
                // Returned directly, with ICC_URI as the notification URI already set by
                // queryIccMessage. A null cursor means no SIM message has that index.
                return queryIccMessage(uri.getPathSegments().get(1));
            }
            case ICC_ADDRESS: {
                // Returned directly. The address cursor has no notification URI.
                return queryIccAddress(uri.getPathSegments().get(2));
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // isTemporary comes from ContentProvider. ICC cursors are skipped here because they
        // already observe ICC_URI.
        if (c != null && !isTemporary() && uriType != ICC) {
            c.setNotificationUri(getContext().getContentResolver(), notifyUri);
        }
        return c;
    }

    /**
     * Updates by URI kind and returns the number of rows changed, or -1 when nothing ran, for
     * example RECENT_RECIPIENT with a null selection.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = -1;
        int uriType = URI_MATCHER.match(uri);
        SQLiteDatabase qdb = getDatabase(getContext());
        int table = uriType >> 12;
        long threadId, folderId;
        // Both stay NO_ID unless a MESSAGE_ID update finds its row, or MARK_THREAD_ALL_READ parses
        // its thread.
        threadId = folderId = NO_ID;
        Log.v(TAG, "EmailProvider.update: uri=" + uri + ", match is " + uriType);
        RefreshFlags info;

        boolean skipRefresh = false;
        // skip_refresh_all applies to MESSAGE and MESSAGE_ID. With it set, both the refresh and
        // the notification at the end are skipped.
        if (uriType == MESSAGE || uriType == MESSAGE_ID) {
            skipRefresh = Boolean.valueOf(uri.getQueryParameter("skip_refresh_all"));
        }
        switch (uriType) {
            case MESSAGE:
            case BODY:
            case FOLDER:
            case THREAD:
            case CANONICALADDRESS:
            case DELIVERY_REPORT:
            case RULES: {
                count = qdb.update(TABLE_NAMES[table], values, selection, selectionArgs);
            } break;
            case MESSAGE_ID:
            case BODY_ID:
            case SERVER_STORAGE:
            case FOLDER_ID:
            case THREAD_ID:
            case CANONICALADDRESS_ID:
            case DELIVERY_REPORT_ID:
            case RULES_ID:
            case TASK_ID: {
                String id = uri.getPathSegments().get(1);
                // The thread and folder are read before the update, so updateThreadsAfterChange
                // can refresh the place the message leaves as well as the one it joins.
                if (uriType == MESSAGE_ID && !skipRefresh) {
                    Cursor c = qdb.query("Message",
                            new String[]{"threadId", "folderId"},
                            "_id=" + id,
                            null,
                            null, null, null);
                    try {
                        if (c != null && c.moveToFirst()) {
                            threadId = c.getLong(0);
                            folderId = c.getLong(1);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
                count = qdb.update(
                        TABLE_NAMES[table],
                        values,
                        buildIdWhere(id, selection),
                        selectionArgs);
            } break;
            // The caller's values and selection are ignored. Every unread message of the thread in
            // segment 2 is set to read, in table slot 0, "Message". The notification then goes to
            // the message URI instead of the request URI.
            case MARK_THREAD_ALL_READ: {
                String threadValueId;
                Uri tUri = MessageContract.messageUri;
                threadValueId = uri.getPathSegments().get(2);
                threadId = Long.parseLong(threadValueId);
                values = new ContentValues(1);
                values.put("flagRead", 1);
                String where = "threadId = " + threadValueId + " AND flagRead!=1";
                count = qdb.update(TABLE_NAMES[table], values, where, null);
                uri = tUri;
            } break;
            case ATTACHMENT: {
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", System.currentTimeMillis());
                }
                count = qdb.update(
                        TABLE_NAMES[table],
                        values,
                        selection,
                        selectionArgs);
            } break;
            case ATTACHMENT_ID: {
                if (!values.containsKey("datetaken")) {
                    values.put("datetaken", System.currentTimeMillis());
                }
                String id = uri.getPathSegments().get(1);
                count = qdb.update(
                        TABLE_NAMES[table],
                        values,
                        buildIdWhere(id, selection),
                        selectionArgs);
            } break;
            // Upsert keyed by phone number (case-insensitive) and type. The selection argument
            // carries the number itself, not a WHERE clause. values must contain type, or the
            // clause compares with "null".
            case RECENT_RECIPIENT: {
                // The selection holds the phone number; update its row or insert a new one
                if (selection != null) {
                    String whereClause = "phone_number = ? COLLATE NOCASE AND type = " + values.getAsInteger("type");
                    String[] selectionArgs1 = new String[]{selection};
                    Cursor c = qdb.query(TABLE_NAMES[table],
                            null, whereClause, selectionArgs1, null, null, null);
                    try {
                        if (c.getCount() > 0) {
                            count = qdb.update(
                                    TABLE_NAMES[table],
                                    values,
                                    whereClause,
                                    selectionArgs1);
                        } else {
                            // An insert counts as 1 row, or -1 when it fails.
                            count = qdb.insert(TABLE_NAMES[table], null, values) == -1 ? -1 : 1;
                        }
                    } finally {
                        c.close();
                    }
                }
            } break;
            case RECENT_PICTOGRAMS: {
                // Upsert keyed by group_id and icon_text. group_id is required, and getAsInteger
                // returning null makes the call throw. sqlEscapeString quotes the text, and a
                // missing icon_text becomes the string "null".
                String whereClause = "group_id=" + values.getAsInteger("group_id").intValue()
                        + " AND icon_text="
                        + DatabaseUtils.sqlEscapeString(String.valueOf(values.getAsString("icon_text")));

                if (!TextUtils.isEmpty(selection)) {
                    whereClause += " AND " + selection;
                }

                Cursor c = qdb.query("recent_pictograms",
                        null, whereClause, null, null, null, null);
                try {
                    if (c != null) {
                        if (c.getCount() > 0) {
                            count = qdb.update(
                                    "recent_pictograms",
                                    values,
                                    whereClause,
                                    null);
                        } else if (qdb.insert("recent_pictograms", null, values) != -1) {
                            count = 1;
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } break;
            case DELIVERY_REPORT_ADDRESS: {
                // Segment 2 is the Address id. Example: DeliveryReport/address/5 gives
                // "DeliveryReport.address_id = 5", plus any selection.
                String id = uri.getPathSegments().get(2);
                count = qdb.update(
                        TABLE_NAMES[table],
                        values,
                        appendWhere(TABLE_NAMES[table] + ".address_id = " + id, selection),
                        selectionArgs);
            } break;
            case TEMPLATE: {
                // Old thumbnails are removed before the rows change, while their paths can still
                // be read.
                deleteOldThumbnails(qdb, null, selection, selectionArgs,
                        values.getAsString("thumbnail_path"));
                count = qdb.update(TABLE_NAMES[table], values, selection, selectionArgs);
            } break;
            case TEMPLATE_ID: {
                String id = uri.getPathSegments().get(1);
                deleteOldThumbnails(qdb, id, selection, selectionArgs,
                        values.getAsString("thumbnail_path"));
                count = qdb.update(
                        TABLE_NAMES[table],
                        values,
                        buildIdWhere(id, selection),
                        selectionArgs);
            } break;
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Refreshes run only when at least one row changed and values exist. The flags are built
        // from the updated values.
        if (count > 0 && values != null) {
            info = new RefreshFlags(false, values);
            switch (uriType) {
                case MESSAGE:
                    if (!skipRefresh) {
                        // A multi-row message update refreshes all folder counts and all threads,
                        // restricted to the flags the values select.
                        refreshAll(qdb, info);
                    }
                    break;
                case MESSAGE_ID:
                    if (!skipRefresh) {
                        // Example: moving message 10 from thread 5 to thread 8 with values
                        // threadId=8 refreshes both threads, recounts their messages and deletes
                        // either one left empty. Without threadId in the values, only thread 5 is
                        // refreshed.
                        long newThreadId = values.containsKey("threadId") ?
                            values.getAsLong("threadId").longValue() :
                            NO_ID;
                        long newFolderId = values.containsKey("folderId") ?
                            values.getAsLong("folderId").longValue() :
                            NO_ID;
                        updateThreadsAfterChange(qdb, threadId, folderId, newThreadId, newFolderId, info);
                    }
                    break;
                case MARK_THREAD_ALL_READ:
                    // Recounts unread per folder and refreshes the thread that was marked read.
                    refreshFolderUnread(qdb, info);
                    updateThreadStats(qdb, threadId, info);
                    break;
                default:
                    break;
            }
        }

        if (!skipRefresh) {
            getContext().getContentResolver().notifyChange(uri, null);
            notifyWidgetUpdate(uriType);
        }

        return count;
    }

    void refreshAll(SQLiteDatabase qdb, RefreshFlags info) {
        refreshMessageStats(qdb, info);
    }

    /**
     * Only message and thread changes start the widget update service, and none do while a restore
     * is in progress.
     */
    void notifyWidgetUpdate(int uriKind) {
        switch (uriKind) {
            case MESSAGE:
            case MESSAGE_ID:
            case MARK_THREAD_ALL_READ:
            case THREAD_ID:
                if (!restoring) {
                    // Update the widget in the background
                    Context context = getContext();
                    Intent updateWidget = new Intent(context, AppWidgetUpdateService.class);
                    updateWidget.setAction(AppWidgetUpdateService.updateAction);
                    context.startService(updateWidget);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports are left-joined to their Address and CanonicalAddress rows, so a report whose
     * address is gone is still returned, with null address columns.
     */
    private Cursor queryDeliveryReports(SQLiteDatabase qdb, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("DeliveryReport left join Address on DeliveryReport.address_id=Address._id"
                + " left join CanonicalAddress on Address.address_id = CanonicalAddress._id");

        qb.setProjectionMap(DELIVERY_REPORT_PROJECTION_MAP);
        return qb.query(qdb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    ///////////////////////////////////////////
    // ICC (SIM) card SMS
    ///////////////////////////////////////////
    private Cursor queryAllIccMessages() {
        // Builds one row per SIM message, and the _id of each row is its position in the read
        // list, 0 to n - 1.
        SmsIccReader iccReader = new SmsIccReader();
        ArrayList<SmsMessage> messages = iccReader.readAllIccMessages();

        int msgCount = messages.size();
        MatrixCursor cursor;
        cursor = new MatrixCursor(SMS_COLUMNS, msgCount);
        for (int i = 0; i < msgCount; i++) {
            SmsMessage message = messages.get(i);
            ArrayList<Object> row = smsToRow(message, i);
            cursor.addRow(row);
        }

        return withNotificationUri(cursor);
    }

    /**
     * Returns 1 when the reader reports the SIM message deleted and 0 otherwise. A non-numeric
     * index becomes IllegalArgumentException. ICC_URI is notified in every case, including
     * failure.
     */
    private int deleteIccMessage(String indexOnIcc) {
        SmsIccReader iccReader = new SmsIccReader();
        try {
            return iccReader.deleteIccMessage(Integer.parseInt(indexOnIcc)) ? 1 : 0;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad SMS ICC ID: " + indexOnIcc);
        } finally {
            getContext().getContentResolver().notifyChange(ICC_URI, null);
        }
    }

    /**
     * Reuses queryIccMessage and copies its _id and address into a two-column cursor, closing the
     * source. Returns null when no SIM message has the index.
     */
    private Cursor queryIccAddress(String indexOnIcc) {
        Cursor iccCursor = queryIccMessage(indexOnIcc);
        if (iccCursor != null) {
            try {
                if (iccCursor.moveToFirst()) {
                    MatrixCursor cursor;
                    ArrayList<Object> row;

                    cursor = new MatrixCursor(ADDRESS_COLUMNS, 1);
                    row = new ArrayList<Object>();
                    long idIndex = iccCursor.getLong(iccCursor.getColumnIndexOrThrow("_id"));
                    row.add(idIndex);

                    String addressIndex = iccCursor.getString(iccCursor.getColumnIndexOrThrow("address"));
                    row.add(addressIndex);

                    cursor.addRow(row);

                    return cursor;
                }
            } finally {
                iccCursor.close();
            }
        }

        return null;
    }
}
