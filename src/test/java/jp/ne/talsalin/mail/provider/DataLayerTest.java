/*
 * Exercises the mail content provider through the app's ContentResolver under Robolectric. Each
 * test builds state with MailMessage or direct inserts and then reads it back through provider
 * URIs. The helpers count and one are the shared reads, and provider reaches the EmailProvider
 * instance so a test can write its SQLite database directly. Long provider jobs such as migration,
 * regrouping and restore are started by inserting into special URIs. insertStoppedBy holds the
 * database in a transaction so that a stop broadcast can arrive while such a job waits.
 */
package jp.ne.talsalin.mail.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.rule.DomainRule;
import jp.ne.talsalin.mail.rule.RuleItem;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.rule.SenderRule;
import jp.ne.talsalin.mail.rule.SubjectRule;
import jp.ne.talsalin.mail.util.MessageUtil;

/** The data layer (EmailProvider, its database, migration, regrouping, restore, rules, task records). */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Each test instance gets its own Host, and the app context and resolver are taken from it
     * once, so every helper and test talks to the same provider.
     */
    private final Host host = new Host();
    private final Context app = host.app;
    private final ContentResolver resolver = app.getContentResolver();

    private static ContactInfo contact(String address) {
        ContactInfo c = new ContactInfo();
        c.setAddress(address);
        return c;
    }

    /**
     * Builds an unsaved message with a fixed date and a body derived from the subject, so subject
     * 'hello' gets textContent 'body of hello', which later assertions compare against.
     */
    private static MailMessage mail(String from, String subject) {
        MailMessage m = new MailMessage();
        m.from = contact(from);
        m.subject = subject;
        m.textContent = "body of " + subject;
        m.date = 1700000000000L;
        return m;
    }

    /**
     * Passes no projection, so the provider's default columns are used, and the cursor is closed
     * in finally.
     */
    private int count(Uri uri, String where) {
        Cursor c = resolver.query(uri, null, where, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Reads one column of the first matching row with getString, so numeric columns come back as
     * text (a count of 1 reads as "1"); null means no row matched.
     */
    private String one(Uri uri, String column, String where) {
        Cursor c = resolver.query(uri, new String[] {column}, where, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Finds the provider by its authority and casts the in-process instance; tests use it to reach
     * getDatabase and write rows without going through the provider's own insert or update logic.
     */
    private EmailProvider provider() {
        return (EmailProvider) resolver.acquireContentProviderClient("decoremail").getLocalContentProvider();
    }

    /**
     * Saving is prepare followed by save, which returns the row URI and assigns a thread id; the
     * delivery report is then inserted separately, keyed by the recipient's stored address id.
     */
    @Test
    public void mailIsSavedAndReadBackWithBodyAttachmentAddressesThreadAndDeliveryReport() {
        MailMessage m = mail("alice@example.jp", "hello");
        ContactInfo bob = new ContactInfo();
        bob.parse("Bob <bob@example.jp>");
        m.toAddresses.add(bob);
        m.deliveryReport = true;
        Attachment a = new Attachment();
        a.name = "photo.jpg";
        a.mimeType = "image/jpeg";
        a.location = "2";
        m.attachments.add(a);
        m.prepare(app);
        Uri uri = m.save(app);
        assertNotNull(uri);
        assertTrue(m.threadId > 0);

        // save filled in the id of the ContactInfo held in toAddresses, so that object's id names
        // the address row the report attaches to.
        ContactInfo to = (ContactInfo) m.toAddresses.get(0);
        ContentValues report = new ContentValues();
        report.put("address_id", to.id);
        report.put("deliveryReportStatus", 0);
        report.put("deliveryTime", 5L);
        resolver.insert(AddressUris.CONTENT_URI, report);

        MailMessage back = MailMessage.load(app, ContentUris.parseId(uri));
        back.loadAttachments(app);
        assertEquals("hello", back.subject);
        assertEquals("body of hello", back.textContent);
        assertEquals("alice@example.jp", back.from.address);
        assertEquals("bob@example.jp", ((ContactInfo) back.toAddresses.get(0)).address);
        assertEquals("Bob", ((ContactInfo) back.toAddresses.get(0)).displayName);
        assertEquals("photo.jpg", ((Attachment) back.attachments.get(0)).name);
        // attachmentPartIds reflects the attachment's location '2', and the thread row counts
        // exactly this one message.
        assertEquals("2", back.attachmentPartIds);
        assertEquals(m.threadId, back.threadId);
        assertEquals("1", one(ThreadRegroupUris.CONTENT_URI, "message_count", "_id=" + m.threadId));
        // The per-message address URI yields the report inserted above, so status 0 is read back
        // for message back.id.
        assertEquals("0", one(ContentUris.withAppendedId(AddressUris.MESSAGE_URI, back.id),
                "deliveryReportStatus", null));
    }

    /**
     * Two messages of type 2 from the same number must share a thread; both start unread, so
     * folder -1 reports 2, and marking one read drops it to 1.
     */
    @Test
    public void smsJoinsTheSenderThreadAndFolderUnreadCountsFollowReadState() {
        MailMessage first = mail("09012345678", "s1");
        first.messageType = 2;
        first.prepare(app);
        first.save(app);
        MailMessage second = mail("09012345678", "s2");
        second.messageType = 2;
        second.prepare(app);
        second.save(app);
        assertEquals(first.threadId, second.threadId);
        assertEquals("2", one(FolderColumns.CONTENT_URI, "unreadCount", "_id=-1"));

        ContentValues read = new ContentValues();
        read.put("flagRead", 1);
        // The update goes through the provider URI rather than the raw database, so the folder's
        // unread count follows the change.
        resolver.update(first.getUri(), read, null, null);
        assertEquals("1", one(FolderColumns.CONTENT_URI, "unreadCount", "_id=-1"));
        // The second message was not part of the update and still loads with messageType 2.
        assertEquals(2, MailMessage.load(app, second.id).messageType);
    }

    @Test
    public void rulesTemplatesRecentListsAndServerStorageAreStored() {
        ContentValues t = new ContentValues();
        t.put("title", "greeting");
        t.put("size", 10);
        t.put("create_time", 1L);
        assertNotNull(resolver.insert(TemplateContract.templateUri, t));
        assertEquals("greeting", one(TemplateContract.templateUri, "title", null));

        ContentValues r = new ContentValues();
        r.put("phone_number", "09011112222");
        r.put("type", 1);
        r.put("last_used_time", 1L);
        // The selection passed here is the bare phone number rather than an SQL expression; two
        // updates for the same number leave one row carrying the newer last_used_time of 2.
        resolver.update(RecentRecipientContract.recentRecipientsUri, r, "09011112222", null);
        r.put("last_used_time", 2L);
        resolver.update(RecentRecipientContract.recentRecipientsUri, r, "09011112222", null);
        assertEquals(1, count(RecentRecipientContract.recentRecipientsUri, null));
        assertEquals("2", one(RecentRecipientContract.recentRecipientsUri, "last_used_time", null));

        ContentValues p = new ContentValues();
        p.put("icon_text", "[smile]");
        p.put("group_id", 1);
        p.put("last_used_time", 3L);
        // Pictogram updates pass no selection; two identical updates still leave a single row.
        resolver.update(RecentPictogramContract.recentPictogramsUri, p, null, null);
        resolver.update(RecentPictogramContract.recentPictogramsUri, p, null, null);
        assertEquals(1, count(RecentPictogramContract.recentPictogramsUri, null));

        ContentValues s = new ContentValues();
        s.put("used_storage", 100L);
        s.put("total_storage", 1000L);
        resolver.insert(ServerStorageContract.serverStorageUri, s);
        assertEquals("1000", one(ServerStorageContract.serverStorageUri, "total_storage", null));
    }

    /**
     * Builds a schema with the provider's own table creators, stamps it version 40 and closes it,
     * so the next resolver access opens the file through the provider and upgrades it.
     */
    @Test
    public void upgradingAVersion40DatabaseKeepsMessagesAndAddsTheTaskTable() {
        // Uses the same file name the provider opens, so the pre-built file is the one that gets
        // upgraded.
        File path = app.getDatabasePath("DecoreMailProvider.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        EmailProvider.createMessageTable(old);
        EmailProvider.createBodyTable(old);
        EmailProvider.createAttachmentTable(old);
        EmailProvider.createServerStorageTable(old);
        EmailProvider.createAddressTable(old);
        EmailProvider.createRecentRecipientTable(old);
        EmailProvider.createRecentPictogramsTable(old);
        EmailProvider.createFolderTable(old);
        EmailProvider.insertDefaultFolders(old);
        EmailProvider.createRulesTable(old);
        EmailProvider.createThreadsTable(old);
        EmailProvider.createCanonicalAddressTable(old);
        EmailProvider.createDeliveryReportTable(old);
        EmailProvider.createTemplateTable(old);
        // This raw row has folderId 0 and no snippet; the assertions below expect folderId -1 and
        // the subject as snippet once the upgrade has run.
        old.execSQL("insert into Message (_id, subject, folderId, msg_type, flagRead) values (7, 'kept', 0, 1, 0)");
        // Version 40 is what makes the provider treat the file as existing and upgrade it instead
        // of creating it.
        old.setVersion(40);
        old.close();

        assertEquals("-1", one(ContentUris.withAppendedId(MessageContract.messageUri, 7), "folderId", null));
        assertEquals("kept", one(MessageContract.messageUri, "snippet", "Message._id=7"));
        // The insert into the task URI returns a row only if the upgrade created the task table.
        assertNotNull(resolver.insert(MailUris.CONTENT_URI, new ContentValues()));
    }

    /**
     * Writes a database in the legacy layout named mmssms.db: two SMS, one MMS with a text part
     * and an address, folder 5, a rule sending 09099998888 to that folder, and one recent
     * recipient. The caller must close the returned handle before the provider opens the file.
     */
    public static SQLiteDatabase makeLegacyDatabase(android.content.Context app) {
        File path = app.getDatabasePath("mmssms.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("create table sms (_id integer primary key, thread_id integer, address text, person integer,"
                + " date integer, protocol integer, read integer, status integer, type integer,"
                + " reply_path_present integer, subject text, body text, service_center text, locked integer,"
                + " folder_id integer)");
        db.execSQL("create table pdu (_id integer primary key, m_type integer, m_id text, msg_box integer,"
                + " ct_t text, date integer, read integer, sub text, pri integer, st integer, retr_txt text,"
                + " folder_id integer)");
        db.execSQL("create table part (_id integer primary key, mid integer, ct text, text text, _data text)");
        db.execSQL("create table addr (_id integer primary key, msg_id integer, address text, type integer)");
        db.execSQL("create table folder (_id integer primary key, folder_name text, folder_index integer)");
        db.execSQL("create table rule (_id integer primary key, rule_folder_id integer, rule_recipients_address text)");
        db.execSQL("create table recent_recipients (phone_number text, last_used_time integer)");
        db.execSQL("create table recent_pictograms (icon_text text, group_id integer, last_used_time integer)");
        db.execSQL("insert into folder values (5, 'Family', 1)");
        db.execSQL("insert into rule values (1, 5, '09099998888')");
        db.execSQL("insert into recent_recipients values ('09077776666', 3)");
        // This second SMS comes from the rule's number, so migration should place it in the
        // migrated Family folder.
        db.execSQL("insert into sms (address, date, read, type, body, folder_id)"
                + " values ('09011112222', 1000, 0, 1, 'old sms', 0)");
        db.execSQL("insert into sms (address, date, read, type, body, folder_id)"
                + " values ('09099998888', 2000, 1, 1, 'from family', 0)");
        db.execSQL("insert into pdu values (1, 132, 'mid1', 1, 'application/vnd.wap.multipart.mixed', 3, 1,"
                + " 'old mms', 129, 0, null, 0)");
        db.execSQL("insert into part (mid, ct, text) values (1, 'text/plain', 'mms text')");
        db.execSQL("insert into addr (msg_id, address, type) values (1, 'carol@example.jp', 137)");
        return db;
    }

    @Test
    public void migrationCopiesLegacySmsMmsFoldersRulesAndRecentLists() {
        makeLegacyDatabase(app).close();
        // The assertions follow the insert directly, so the copy has finished by the time insert
        // returns.
        resolver.insert(MessageContract.migrateDatabaseUri, new ContentValues());

        assertEquals("old sms", one(MessageContract.messageUri, "textContent", "subject is null and folderId=-1"));
        assertEquals("mms text", one(MessageContract.messageUri, "textContent", "subject='old mms'"));
        String family = one(FolderColumns.CONTENT_URI, "_id", "folderName='Family'");
        assertNotNull(family);
        // The migrated rule must point to the Family folder's new id, not the legacy 5; both sides
        // are compared as text.
        assertEquals(family, one(RuleContract.rulesUri, "ruler_folderId", null));
        assertEquals("from family", one(MessageContract.messageUri, "textContent", "folderId=" + family));
        assertEquals(1, count(RecentRecipientContract.recentRecipientsUri, "phone_number='09077776666'"));
        // After a completed migration the legacy file is deleted.
        assertFalse(app.getDatabasePath("mmssms.db").exists());
    }

    /**
     * Runs an insert on a worker as the app's query handler does, while this thread holds the provider's database,
     * sends the stop broadcast once the worker is registered and waiting, then lets it go on.
     */
    private void insertStoppedBy(Uri uri, String stopAction) {
        SQLiteDatabase db = provider().getDatabase(app);
        // The open transaction makes the worker's insert wait for a database connection, so the
        // job cannot proceed before the stop broadcast is sent.
        db.beginTransaction();
        Thread worker = new Thread(() -> resolver.insert(uri, new ContentValues()));
        worker.start();
        try {
            // Polls the worker's stack until it is parked in waitForConnection, which shows it has
            // reached the database.
            assertTrue(host.await(() -> {
                for (StackTraceElement e : worker.getStackTrace()) {
                    if (e.getMethodName().equals("waitForConnection")) {
                        return true;
                    }
                }
                return false;
            }, 10));
            app.sendBroadcast(new Intent(stopAction));
            // settle lets the broadcast reach the provider's receiver while the worker is still
            // blocked.
            host.settle();
        } finally {
            // Ending the transaction without marking it successful releases the worker, which then
            // sees the stop.
            db.endTransaction();
        }
        // Waits for the worker to finish so the test's assertions read the final state.
        assertTrue(host.await(() -> !worker.isAlive(), 20));
    }

    @Test
    public void migrationStopBroadcastKeepsTheLegacyDatabase() {
        makeLegacyDatabase(app).close();
        insertStoppedBy(MessageContract.migrateDatabaseUri, "jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP");
        // A stopped migration copies no message and leaves the legacy file in place.
        assertEquals(0, count(MessageContract.messageUri, null));
        assertTrue(app.getDatabasePath("mmssms.db").exists());
    }

    /**
     * Saves a message normally, then overwrites its threadId with 999 straight in the database,
     * bypassing the provider, so regrouping has a stale thread to repair; returns the message id.
     */
    private long insertWithStaleThread(String from) {
        MailMessage m = mail(from, from);
        m.prepare(app);
        m.save(app);
        ContentValues v = new ContentValues();
        v.put("threadId", 999L);
        provider().getDatabase(app).update("Message", v, "_id=" + m.id, null);
        return m.id;
    }

    @Test
    public void regroupPutsMessagesBackIntoTheirSendersThreadsAndReportsProgress() {
        long id = insertWithStaleThread("dave@example.jp");
        List<String> progress = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getStringExtra("regroup_thread"));
            }
        }, new IntentFilter("jp.ne.talsalin.mail.provider.ACTION_REGROUP_THREAD_PROCESS"));

        ContentValues v = new ContentValues();
        v.put("timeStamp", 1);
        resolver.insert(ThreadRegroupUris.regroupUri, v);
        host.settle();

        // getThreadId gives the thread the sender maps to, and the message must carry it again
        // instead of 999.
        assertEquals(String.valueOf(EmailProvider.getThreadId(app, "dave@example.jp")),
                one(MessageContract.messageUri, "threadId", "Message._id=" + id));
        assertEquals(2, progress.size());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("finish_regroup_thread", false));
    }

    @Test
    public void regroupStopBroadcastLeavesThreadsAndTheFinishFlag() {
        long id = insertWithStaleThread("erin@example.jp");
        insertStoppedBy(ThreadRegroupUris.regroupUri, "jp.ne.talsalin.mail.provider.PREINSTALL_REGROUP_THREAD_STOP");
        // A stopped regroup leaves the stale 999 and does not set the finish flag.
        assertEquals("999", one(MessageContract.messageUri, "threadId", "Message._id=" + id));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("finish_regroup_thread", false));
    }

    /**
     * Round trip through the vmg format: both messages are written with MessageUtil.writeMessage,
     * every message is deleted, and an insert of restore_type 1 with the file path into
     * restoreMessagesUri reads them back. Restored rows get new ids, so they are found by
     * msg_type.
     */
    @Test
    public void messagesWrittenToAVmgBackupAreRestoredByTheProvider() throws Exception {
        MailMessage sms = mail("09033334444", "ignored");
        sms.messageType = 2;
        sms.subject = null;
        sms.textContent = "see you at 7";
        sms.prepare(app);
        sms.save(app);
        MailMessage email = mail("frank@example.jp", "minutes");
        email.toAddresses.add(contact("me@example.jp"));
        email.read = true;
        email.prepare(app);
        email.save(app);

        File backup = new File(app.getCacheDir(), "backup.vmg");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(backup), "UTF-8")) {
            MessageUtil.writeMessage(app, MailMessage.load(app, sms.id), w);
            MessageUtil.writeMessage(app, MailMessage.load(app, email.id), w);
        }
        // Clearing every message means the rows found below can only be the restored ones.
        resolver.delete(MessageContract.messageUri, null, null);

        ContentValues v = new ContentValues();
        v.put("restore_type", 1);
        v.put("restore_file", backup.toString());
        resolver.insert(MessageContract.restoreMessagesUri, v);

        String smsId = one(MessageContract.messageUri, "_id", "Message.msg_type=2");
        MailMessage back = MailMessage.load(app, Long.parseLong(smsId));
        assertEquals("see you at 7", back.textContent);
        assertEquals("09033334444", back.from.address);
        // The restored SMS lands in folder -1, and the mail keeps its read flag, sender, recipient
        // and status 0.
        assertEquals(-1L, back.folderId);
        String mailId = one(MessageContract.messageUri, "_id", "Message.msg_type=1");
        MailMessage mailBack = MailMessage.load(app, Long.parseLong(mailId));
        assertEquals("minutes", mailBack.subject);
        assertTrue(mailBack.read);
        assertEquals("frank@example.jp", mailBack.from.address);
        assertEquals("me@example.jp", ((ContactInfo) mailBack.toAddresses.get(0)).address);
        assertEquals(0, mailBack.status);
    }

    @Test
    public void folderRulesSortIncomingMessagesBySenderDomainAndSubject() {
        for (int i = 11; i <= 13; i++) {
            ContentValues f = new ContentValues();
            f.put("_id", i);
            f.put("folderName", "f" + i);
            f.put("sortOrder", i);
            resolver.insert(FolderColumns.CONTENT_URI, f);
        }
        RuleManager rules = RuleManager.getInstance(app);
        rules.addRule(new SenderRule(-1L, 0, 11L, "09012340000"));
        // Kept in a variable so the same object can be passed to removeRule.
        RuleItem domain = new DomainRule(-1L, 12L, "@corp.example.jp");
        rules.addRule(domain);
        rules.addRule(new SubjectRule(-1L, 0, 13L, "invoice"));
        rules.reload();
        assertEquals(3, rules.getRuleCount());

        MailMessage bySender = mail("09012340000", "hi");
        MailMessage byDomain = mail("boss@corp.example.jp", "hi");
        // The subject rule matches 'invoice' inside 'Your invoice for May', sending this message
        // to folder 13.
        MailMessage bySubject = mail("x@other.jp", "Your invoice for May");
        MailMessage none = mail("x@other.jp", "hi");
        MailMessage sent = mail("boss@corp.example.jp", "hi");
        // A message already in folder -2 stays there even though its domain matches the rule for
        // folder 12.
        sent.folderId = -2L;
        for (MailMessage m : new MailMessage[] {bySender, byDomain, bySubject, none, sent}) {
            rules.applyRules(m);
        }
        assertEquals(11L, bySender.folderId);
        assertEquals(12L, byDomain.folderId);
        assertEquals(13L, bySubject.folderId);
        assertEquals(-1L, none.folderId);
        assertEquals(-2L, sent.folderId);

        rules.removeRule(domain);
        // Once the domain rule is removed and the rules reloaded, the same sender falls through to
        // folder -1.
        rules.reload();
        assertEquals(2, rules.getRuleCount());
        MailMessage again = mail("boss@corp.example.jp", "hi");
        rules.applyRules(again);
        assertEquals(-1L, again.folderId);
    }

    @Test
    public void taskStatusRowsAreRecordedAndObserved() {
        List<Uri> changes = new ArrayList<>();
        resolver.registerContentObserver(MailUris.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        ContentValues v = new ContentValues();
        v.put("type", 3);
        v.put("status", 0);
        v.put("content_id", 42L);
        Uri task = resolver.insert(MailUris.CONTENT_URI, v);
        ContentValues u = new ContentValues();
        u.put("status", 2);
        u.put("progress", 3);
        u.put("max_progress", 5);
        assertEquals(1, resolver.update(task, u, null, null));
        host.settle();
        assertEquals(2, changes.size());

        // The selection arguments bind as '3' and '2', and column indexes follow the projection,
        // so index 2 is content_id.
        Cursor c = resolver.query(Tasks.contentUri, new String[] {"type", "status", "content_id", "progress", "max_progress"},
                "type=? AND status=?", new String[] {"3", "2"}, null);
        try {
            assertTrue(c.moveToFirst());
            assertEquals(42L, c.getLong(2));
            assertEquals(3, c.getInt(3));
            assertEquals(5, c.getInt(4));
        } finally {
            c.close();
        }
        // Deleting by type removes the only task row, leaving the table empty.
        resolver.delete(MailUris.CONTENT_URI, "type=3", null);
        assertEquals(0, count(MailUris.CONTENT_URI, null));
    }
}
