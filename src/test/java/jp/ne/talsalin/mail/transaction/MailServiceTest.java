/*
 * Drives MailService end to end. Each test starts the service with an intent whose action is
 * ACTION plus a job name, against a GreenMail server set up fresh for that test. Results are
 * checked through the provider, the GreenMail mailbox, shadow notifications and alarms. Each job
 * records a task row whose type and status the tests poll with host.await, and END_ and CANCEL_
 * actions remove that row or drop the queued job. awaitQueueDone relies on the service running
 * queued jobs in order.
 */
package jp.ne.talsalin.mail.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Quota;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.MailServer;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.AttachmentContract;
import jp.ne.talsalin.mail.provider.FolderColumns;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.provider.ServerStorageContract;
import jp.ne.talsalin.mail.provider.ThreadRegroupUris;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.rule.SubjectRule;
import jp.ne.talsalin.mail.util.MailPrefs;

/**
 * The mail jobs of MailService, each started by the intent the app sends, run against GreenMail
 * (JDK TLS: GreenMail's anonymous cipher suites are refused by Conscrypt).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailServiceTest {
    /**
     * Every service action starts with this prefix, followed by a job name such as "SEND_MAIL".
     */
    private static final String ACTION = "jp.ne.talsalin.decoremail.";
    // m-notification-ind (WAP-209): transaction id "T1", version 1.0, class personal, size 100,
    // expiry in 3600 s, content location "http://mms/1"
    private static final byte[] NOTIFICATION_IND = { (byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0,
            (byte) 0x8D, (byte) 0x90, (byte) 0x8A, (byte) 0x80, (byte) 0x8E, 0x01, 0x64,
            (byte) 0x88, 0x05, (byte) 0x81, 0x03, 0x00, 0x0E, 0x10,
            (byte) 0x83, 'h', 't', 't', 'p', ':', '/', '/', 'm', 'm', 's', '/', '1', 0 };
    private Host host;
    private MailServer server;

    @Before
    public void setUp() {
        // A new Host and server are made before each test, and tearDown stops the server.
        host = new Host();
        server = new MailServer().start(host.app);
    }

    @After
    public void tearDown() {
        // server stays null if setUp failed before start returned, so tearDown does not throw on
        // top of that failure.
        if (server != null) {
            server.stop();
        }
    }

    private Intent service(String action) {
        return new Intent(host.app, MailService.class).setAction(ACTION + action);
    }

    private int count(Uri uri, String where) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, where, null, null)) {
            // A null cursor gives -1, which never equals the counts the tests wait for, so await
            // keeps polling.
            return c == null ? -1 : c.getCount();
        }
    }

    private int intValue(Uri uri, String column) {
        try (Cursor c = host.app.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    /** Queues a last short job (the subscriber authentication) and waits for it: the jobs before it are done. */
    private void awaitQueueDone() {
        host.app.startService(service("SUBSCRIBER_AUTHENTICATION"));
        // Waits until the authentication task row reaches status 2; END_SUBSCRIBER_AUTHENTICATION
        // then removes that row so it does not affect later counts.
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=8 AND status=2") == 1, 30));
        host.app.startService(service("END_SUBSCRIBER_AUTHENTICATION"));
        host.settle();
    }

    private void deliver(String subject) {
        // Sends a plain text mail over GreenMail's SMTPS to the account's address, where it stays
        // until the service fetches it.
        GreenMailUtil.sendTextEmail(MailServer.ADDRESS, "friend@localhost", subject, "body of " + subject,
                server.greenMail.getSmtps().getServerSetup());
    }

    private int onServer() {
        // Counts what GreenMail still holds, so tests can see whether the service deleted the
        // server copy.
        return server.greenMail.getReceivedMessages().length;
    }

    private boolean notified(int id) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // True when a notification with this id was posted through the shadow NotificationManager.
        return shadowOf(nm).getNotification(id) != null;
    }

    @Test
    public void autoRetrieveSavesNewMailAppliesRulesRemovesServerCopyAndNotifies() {
        ContentValues folder = new ContentValues();
        folder.put("_id", 7L);
        folder.put("folderName", "bills");
        folder.put("sortOrder", 7);
        host.app.getContentResolver().insert(FolderColumns.folderUri, folder);
        RuleManager rules = RuleManager.getInstance(host.app);
        rules.addRule(new SubjectRule(0, 1, 7L, "invoice"));
        rules.reload();
        deliver("hello");
        deliver("invoice 42");
        Intent intent = service("AUTO_RETRIEVE_NEW_MAILS").putExtra("auto_request_new_mail_background", true);
        host.app.startService(intent);
        assertTrue(host.await(() -> count(MessageContract.messageUri, "subject='hello' AND folderId=-1") == 1, 30));
        assertTrue(host.await(() -> count(MessageContract.messageUri, "subject='invoice 42' AND folderId=7") == 1, 30));
        assertTrue(host.await(() -> onServer() == 0, 10));
        assertTrue(host.await(() -> notified(123), 10));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=6 AND status=2") == 1, 10));
    }

    @Test
    public void mailFromAnUnknownSenderIsFiledInASpamConversation() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_key_spam_mail_folder", true).commit();
        deliver("offer");
        host.app.startService(service("AUTO_RETRIEVE_NEW_MAILS").putExtra("auto_request_new_mail_background", true));
        assertTrue(host.await(() -> count(MessageContract.messageUri, "subject='offer' AND folderId=-5") == 1, 30));
        // as ThreadListActivity lists the spam and the normal conversations
        assertTrue(host.await(() -> count(ThreadRegroupUris.CONTENT_URI, "thread_type=3 AND message_count>0") == 1, 10));
        // No thread of any other type holds messages, so the mail appears only in the spam
        // conversation.
        assertEquals(0, count(ThreadRegroupUris.CONTENT_URI, "thread_type!=3 AND message_count>0"));
    }

    @Test
    public void manualRetrieveHeadersOnlyKeepsServerCopyAndReportsProgress() {
        deliver("first");
        deliver("second");
        host.app.startService(service("MANAULLY_RETRIEVE_NEW_MAILS").putExtra("retrieve_action_type", 2));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=1 AND status=2") == 1, 30));
        assertEquals(2, count(MessageContract.messageUri, "subject IN ('first','second') AND flagLoaded=0"));
        assertEquals(2, onServer());
        try (Cursor c = host.app.getContentResolver().query(MailUris.CONTENT_URI,
                new String[] { "progress", "max_progress" }, "type=1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
        }
        host.app.startService(service("END_MANAULLY_RETRIEVE_NEW_MAILS"));
        host.settle();
        assertEquals(0, count(MailUris.CONTENT_URI, "type=1"));
    }

    @Test
    public void wapPushStartsAutomaticRetrievalOverTheCarrierNetwork() {
        // Wi-Fi is removed and the mobile network made active before the push arrives.
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        deliver("pushed");
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", NOTIFICATION_IND);
        shadowOf(host.app).grantPermissions("android.permission.BROADCAST_WAP_PUSH");
        push.setClass(host.app, PushReceiver.class); // Robolectric matches no mimeType filter; Android resolves it here
        host.app.sendBroadcast(push);
        assertTrue(host.await(() -> count(MessageContract.messageUri, "subject='pushed'") == 1, 30));
        // host.started records the service intents, so this checks that the receiver asked for
        // automatic retrieval with transaction id T1 taken from the push.
        assertTrue(host.started.stream().anyMatch(i -> (ACTION + "AUTO_RETRIEVE_NEW_MAILS").equals(i.getAction())
                && "T1".equals(i.getStringExtra("mms_transaction_id"))));
    }

    @Test
    public void retrieveServerMailsFetchesAllAndCancelStopsAQueuedOne() {
        deliver("kept");
        host.app.startService(service("RETRIEVE_SERVER_MAILS").putExtra("retrieve_action_type", 0));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=2 AND status=2") == 1, 30));
        assertEquals(1, count(MessageContract.messageUri, "subject='kept' AND flagLoaded=1"));
        assertEquals(0, onServer());

        deliver("later");
        host.app.startService(service("ACQUIRE_SERVER_MAIL_CAPACITY"));
        host.app.startService(service("RETRIEVE_SERVER_MAILS"));
        host.app.startService(service("CANCEL_RETRIEVE_SERVER_MAILS"));
        // The job queued after all three has finished, so the retrieve would have run by now had
        // it not been dropped.
        awaitQueueDone();
        assertEquals(0, count(MessageContract.messageUri, "subject='later'"));
        assertEquals(1, onServer());
    }

    @Test
    public void partialRetrieveLeavesAttachmentOnServerAndContinueFetchesIt() throws Exception {
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<font color=\"red\">see the file</font>", "text/html; charset=UTF-8");
        parts.addBodyPart(html);
        MimeBodyPart gif = new MimeBodyPart();
        gif.setContent("GIF89a".getBytes(), "image/gif");
        gif.setFileName("pic.gif");
        parts.addBodyPart(gif);
        MimeMessage mail = new MimeMessage((Session) null);
        mail.setFrom("friend@localhost");
        mail.setSubject("photo");
        mail.setContent(parts);
        mail.saveChanges();
        server.greenMail.getUserManager().getUser(MailServer.USER).deliver(mail);
        host.app.startService(service("MANAULLY_RETRIEVE_NEW_MAILS").putExtra("retrieve_action_type", 1));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=1 AND status=2") == 1, 30));
        assertEquals(1, count(MessageContract.messageUri, "subject='photo' AND flagLoaded=2"));
        assertEquals(1, onServer());
        long id;
        ArrayList<String> locations = new ArrayList<>();
        try (Cursor c = host.app.getContentResolver().query(MessageContract.messageUri,
                new String[] { "_id" }, "subject='photo'", null, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        try (Cursor c = host.app.getContentResolver().query(AttachmentContract.CONTENT_URI,
                new String[] { "location" }, "attchment_messageKey=" + id + " AND _data IS NULL", null, null)) {
            while (c.moveToNext()) {
                locations.add(c.getString(0));
            }
        }
        assertEquals(2, locations.size()); // the HTML body and the picture

        // The continuation names the message and the locations still to fetch; the same intent is
        // used for both the cancelled run and the later real one.
        Intent resume = service("CONTINUE_RETRIEVE_MAIL").putExtra("mail_id", id)
                .putExtra("attachment_locations", locations.toArray(new String[0]));
        // As in the retrieve test, the capacity job ahead of it keeps the continuation queued so
        // the cancel catches it.
        host.app.startService(service("ACQUIRE_SERVER_MAIL_CAPACITY"));
        host.app.startService(resume);
        host.app.startService(service("CANCEL_CONTINUE_RETRIEVE_MAIL").putExtra("mail_id", id));
        awaitQueueDone();
        assertEquals(1, count(MessageContract.messageUri, "subject='photo' AND flagLoaded=2"));

        // The uncancelled run completes the message: flagLoaded becomes 1, the HTML goes into
        // htmlContent, and the GIF becomes the only attachment row and carries data.
        host.app.startService(resume);
        assertTrue(host.await(() -> count(Uri.withAppendedPath(MessageContract.messageUri, String.valueOf(id)),
                "flagLoaded=1") == 1, 30));
        assertEquals(1, count(Uri.withAppendedPath(MessageContract.messageUri, String.valueOf(id)),
                "htmlContent LIKE '%<font color=\"red\">%' AND flagAttachment=1"));
        assertEquals(1, count(AttachmentContract.CONTENT_URI, "attchment_messageKey=" + id
                + " AND _data IS NOT NULL AND _display_name='pic.gif'"));
        assertEquals(1, count(AttachmentContract.CONTENT_URI, null)); // no row of the replaced header copy
    }

    @Test
    public void sendMailGoesOutOverSmtpAndMovesToSent() throws Exception {
        long id = draft();
        host.app.startService(service("SEND_MAIL").putExtra("mail_id", id));
        assertTrue(host.await(() -> server.greenMail.getReceivedMessages().length == 1, 30));
        assertEquals("greeting", server.greenMail.getReceivedMessages()[0].getSubject());
        Uri uri = Uri.withAppendedPath(MessageContract.messageUri, String.valueOf(id));
        assertTrue(host.await(() -> count(uri, "folderId=-2 AND status=1") == 1, 10));
    }

    @Test
    public void refusedSendRetriesOnTheMobileNetworkThenLaterThenMarksFailedAndNotifies() {
        long id = draft();
        server.stop(); // Wi-Fi and the carrier network's server both refuse
        Uri uri = Uri.withAppendedPath(MessageContract.messageUri, String.valueOf(id));
        host.app.startService(service("SEND_MAIL").putExtra("mail_id", id));
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(host.await(() -> shadowOf(am).peekNextScheduledAlarm() != null, 30));
        assertEquals(1, intValue(uri, "retry_count"));
        assertEquals(4, intValue(uri, "status"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        Intent retry = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(retry.getBooleanExtra("is_retrying", false));

        // the alarm fires after the first attempt has left the service
        assertTrue(host.await(() -> shadowOf(host.services.get(MailService.class)).isStoppedBySelf(), 10));
        ContentValues values = new ContentValues();
        values.put("retry_count", 3);
        // retry_count 3 makes the replayed attempt take the failed path instead of scheduling
        // another retry.
        host.app.getContentResolver().update(uri, values, null, null);
        host.app.startService(retry);
        assertTrue(host.await(() -> intValue(uri, "status") == 6, 30));
        assertTrue(host.await(() -> notified(126), 10));
    }

    /**
     * Inserts an outgoing message directly with MailMessage.insert, skipping prepare and save,
     * with one recipient of type 1 at to@localhost, and returns its id.
     */
    private long draft() {
        MailMessage message = new MailMessage();
        message.subject = "greeting";
        message.textContent = "hi there";
        message.folderId = -3L;
        message.status = 2;
        ContactInfo contact = new ContactInfo();
        contact.setAddress("to@localhost");
        contact.type = 1;
        message.toAddresses.add(contact);
        message.insert(host.app);
        return message.id;
    }

    @Test
    public void deleteServerMailsRemovesChosenUidsOrAll() throws Exception {
        deliver("a");
        deliver("b");
        deliver("c");
        String uid = String.valueOf(firstUid());
        ArrayList<String> uids = new ArrayList<>();
        uids.add(uid);
        host.app.startService(service("DELETE_SERVER_MAILS").putStringArrayListExtra("mail_uid", uids));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=5 AND status=2") == 1, 30));
        assertEquals(2, onServer());
        host.app.startService(service("END_DELETE_SERVER_MAILS"));
        host.app.startService(service("DELETE_SERVER_MAILS"));
        assertTrue(host.await(() -> onServer() == 0, 30));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=5 AND status=2") == 1, 10));
    }

    private long firstUid() throws Exception {
        // Reads the IMAP UID of the first INBOX message straight from GreenMail's store for the
        // account user.
        return server.greenMail.getManagers().getImapHostManager()
                .getInbox(server.greenMail.getUserManager().getUser(MailServer.USER)).getMessageUids()[0];
    }

    @Test
    public void serverCapacityIsSavedForTheStorageScreen() {
        Quota quota = new Quota("INBOX");
        quota.setResourceLimit("STORAGE", 2048);
        quota.setResourceLimit("MESSAGES", 500);
        server.greenMail.getManagers().getImapHostManager().getStore().setQuota(quota,
                server.greenMail.getUserManager().getUser(MailServer.USER).getQualifiedMailboxName());
        deliver("x");
        host.app.startService(service("ACQUIRE_SERVER_MAIL_CAPACITY"));
        assertTrue(host.await(() -> count(MailUris.CONTENT_URI, "type=7 AND status=2") == 1, 30));
        try (Cursor c = host.app.getContentResolver().query(ServerStorageContract.serverStorageUri,
                ServerStorageContract.serverStorageColumns, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2048, c.getLong(c.getColumnIndexOrThrow("total_storage")));
            assertEquals(500, c.getInt(c.getColumnIndexOrThrow("max_mails")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("actual_mails")));
        }
    }

    @Test
    public void subscriberAuthenticationWithoutMobileNetworkEndsWithNetworkError() {
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MailPrefs.startSubscriberAuth(host.app);
        assertTrue(host.await(() -> MailPrefs.getSubscriberAuthStatus(host.app) == 5, 30));
        assertFalse(MailPrefs.hasWifiAccount(host.app));
        MailPrefs.endSubscriberAuth(host.app);
        host.settle();
        assertEquals(0, count(MailUris.CONTENT_URI, "type=8"));
    }
}
