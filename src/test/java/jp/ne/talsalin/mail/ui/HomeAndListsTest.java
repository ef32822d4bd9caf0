/*
 * Robolectric tests that drive the mail app's start-up flow, its two home screens (folder list and
 * thread list) and its message, draft, sent and spam lists through a Host helper, then check the
 * resulting activity stack, dialog text, started intents and provider rows. Every test shares the
 * app's default SharedPreferences and content provider, which the helpers seed (installed,
 * saveMail) and read back (count, status). After each click or button press a test calls
 * host.settle, or polls with host.await, before it asserts. forgetQueryWorker runs before each
 * test because AsyncQueryHandler keeps its worker looper in a static field.
 */
package jp.ne.talsalin.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.MailServer;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.MessageContract;

/**
 * The empty RealAsyncQueryHandler shadow takes the place of Robolectric's default
 * AsyncQueryHandler shadow, so the framework's own query code runs and answers on a later looper
 * turn; that is why list contents are polled with host.await rather than asserted right after
 * start.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the app's TLS to the mail server (MailServer)
@Config(shadows = HomeAndListsTest.RealAsyncQueryHandler.class)
public class HomeAndListsTest {
    /** Android's AsyncQueryHandler answers on a later turn of the looper, not inside startQuery. */
    @Implements(AsyncQueryHandler.class)
    public static class RealAsyncQueryHandler {
    }

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Host. The
     * field order matters: prefs below is read from host.app, so host must be initialised first.
     */
    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * AsyncQueryHandler stores its worker looper in the private static sLooper, shared by every
     * handler in the process. An earlier test stops that looper, and a handler that reused it
     * would post queries nobody handles. Clearing the field makes the next handler start a fresh
     * worker thread.
     */
    @Before
    public void forgetQueryWorker() throws Exception {
        // the query worker thread of an earlier test has been stopped with its looper
        java.lang.reflect.Field f = AsyncQueryHandler.class.getDeclaredField("sLooper");
        // sLooper is private, so reflection has to lift the access check before the write.
        f.setAccessible(true);
        // A null target is allowed because the field is static.
        f.set(null, null);
    }

    /** A launch that is neither an upgrade nor a first Wi-Fi set-up. */
    private void installed() {
        // Stores a version name of "1.0", which is the value the upgrade test sees after its
        // notice, so no upgrade notice appears. It also records a finished Wi-Fi set-up for
        // Host.SUBSCRIBER_ID and a finished thread regroup, so neither prompt appears. commit()
        // writes synchronously, so the values are in place before the next launch.
        prefs.edit().putString("application_version_name", "1.0").putBoolean("pref_key_wifi_user_set_up", true)
                .putString("wifi_user_imsi", Host.SUBSCRIBER_ID).putBoolean("finish_regroup_thread", true).commit();
    }

    /**
     * Saves an incoming-style mail with a fixed sender into the given folder id and returns the
     * provider Uri from save. The tests use -1 for the inbox, -2 for sent, -3 for drafts and -5
     * for spam, matching the folderId extras they pass to the list activities.
     */
    private Uri saveMail(String subject, long folder) {
        MailMessage m = new MailMessage();
        m.subject = subject;
        m.textContent = "text of " + subject;
        m.folderId = folder;
        m.date = System.currentTimeMillis();
        m.from = new ContactInfo();
        m.from.setAddress("alice@example.com");
        // The thread id is resolved from the folder and the sender before save, so the stored row
        // already belongs to a thread when the thread list queries it.
        m.threadId = MailMessage.resolveThreadId(host.app, folder, m.from);
        return m.save(host.app);
    }

    /**
     * Returns -1 when the resolver gives back no cursor, so a failed query is not mistaken for an
     * empty one. The finally block closes the cursor even if getCount throws.
     */
    private int count(Uri uri, String where) {
        Cursor c = host.app.getContentResolver().query(uri, null, where, null, null);
        try {
            return c == null ? -1 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the most recent dialog only while it is showing and is an AlertDialog, otherwise
     * null. chooseItem and contextMenu dereference the result at once, so calling them after the
     * dialog is dismissed fails with a NullPointerException.
     */
    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d instanceof AlertDialog ? (AlertDialog) d : null;
    }

    private String message(int id) {
        return host.app.getString(id);
    }

    /**
     * Matches any recorded intent with that action, wherever it sits in host.started, not only the
     * last one started.
     */
    private boolean started(String action) {
        for (Intent i : host.started) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void upgradeNoticeUpdatesVersionAndImportsPresets() {
        // No version name is stored before this launch, so the app shows the upgrade notice
        // instead of a home screen.
        host.launch();
        assertTrue(host.text(), host.text().contains(message(R.string.upgrade_notification_dialog_title)));
        host.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("1.0", prefs.getString("application_version_name", null));
        // Both preset mails are imported in the background after the neutral button, so their rows
        // are polled for rather than counted once.
        assertTrue(host.await(() -> count(MessageContract.messageUri, "subject='First mail'") == 1, 10));
        assertTrue(host.await(() -> count(MessageContract.messageUri,
                "subject='" + message(R.string.preset_message_title) + "'") == 1, 10));
    }

    @Test
    public void plainLaunchGoesToThreadHomeInThreadMode() {
        // With folder mode turned off, the plain launch has to end on the thread list instead of
        // the folder list.
        installed();
        prefs.edit().putBoolean("message_folder_mode", false).commit();
        host.launch();
        assertEquals(ThreadListActivity.class, host.top().getClass());
    }

    @Test
    public void autoRequestOfNewMailStartsTheService() {
        installed();
        // The Wi-Fi connection and both preferences are set up before launch. The assertion only
        // checks that the auto-retrieve action was started, not what that retrieval did.
        MailServer.wifi(host.app);
        prefs.edit().putBoolean("pref_key_auto_request_new_mail", true).putBoolean("pref_key_mail_auto_retrieval", true)
                .commit();
        host.launch();
        assertTrue(started("jp.ne.talsalin.decoremail.AUTO_RETRIEVE_NEW_MAILS"));
    }

    @Test
    public void wifiSetUpPromptAsksForTheAccount() {
        // pref_key_wifi_user_set_up is left unset here, unlike in installed(), so the launch asks
        // for Wi-Fi account set-up. The mobile network is removed below, and with it the set-up
        // fails.
        prefs.edit().putString("application_version_name", "1.0").putBoolean("finish_regroup_thread", true).commit();
        MailServer.wifi(host.app);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        host.launch();
        assertTrue(host.text(), host.text().contains(message(R.string.wifi_setup_dlg_title)));
        host.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(host.text(), host.text().contains(message(R.string.wifi_setup_failure_dlg_title)));
        host.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MessageFolderListActivity.class, host.top().getClass());
    }

    /**
     * Starts a home activity directly, skipping the launch checks that host.launch goes through.
     */
    private Activity home(Class<? extends Activity> cls) {
        return host.start(new Intent(host.app, cls));
    }

    /**
     * settle follows every click so that the activity starts and dialogs the click queued have
     * happened before the caller asserts.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.settle();
    }

    /**
     * getChildAt indexes the views that are laid out, so the list must have gone through layout()
     * first and be scrolled to the top for the child index to equal the adapter position;
     * otherwise the child is null.
     */
    private void clickRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        host.settle();
    }

    private ListView list() {
        return ((android.app.ListActivity) host.top()).getListView();
    }

    /**
     * A ListView creates no row views until it is measured and laid out. A fixed 480 by 800 pixel
     * frame is enough for the few rows these tests create.
     */
    private void layout() {
        ListView l = list();
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 800);
    }

    @Test
    public void folderHomeOpensTheBoxes() {
        installed();
        home(MessageFolderListActivity.class);
        layout();
        // Row 1 of the folder home is the sent box. Its list is opened with folderId -2, the same
        // id saveMail uses for sent mail.
        clickRow(list(), 1);
        assertEquals(SentMessageListActivity.class, host.top().getClass());
        assertEquals(-2, host.top().getIntent().getIntExtra("folderId", 0));
        host.top().finish();
        host.settle();
        // The home activity comes back to the top after the sent list finishes, and it is laid out
        // again before its rows are clicked once more.
        layout();
        clickRow(list(), 0);
        assertEquals(InBoxFolderListActivity.class, host.top().getClass());
    }

    @Test
    public void folderHomeToolbarOpensSettings() {
        installed();
        Activity home = home(MessageFolderListActivity.class);
        click(home, R.id.show_setting_button);
        assertEquals(SettingTabsActivity.class, host.top().getClass());
    }

    @Test
    public void folderHomeSwitchesToThreadMode() {
        installed();
        Activity home = home(MessageFolderListActivity.class);
        // Menu item 1 switches to thread mode. It must both store false in message_folder_mode and
        // replace the screen with the thread list.
        shadowOf(home).clickMenuItem(1);
        host.settle();
        assertFalse(prefs.getBoolean("message_folder_mode", true));
        assertEquals(ThreadListActivity.class, host.top().getClass());
    }

    @Test
    public void threadHomeListsThreadsShowsAboutAndDeletesAll() {
        installed();
        prefs.edit().putBoolean("message_folder_mode", false).commit();
        saveMail("First", -1);
        ThreadListActivity home = (ThreadListActivity) home(ThreadListActivity.class);
        // The thread adapter exists only after the asynchronous query answers, so it is
        // null-checked inside the poll.
        assertTrue(host.await(() -> home.threadAdapter != null && home.threadAdapter.getCount() == 1, 10));
        assertTrue(host.text(), host.text().contains("First")); // the thread's snippet: its mail's subject
        // Menu item 4 opens the about screen. Menu item 5, used after it, deletes all mail once
        // the positive button of its confirmation dialog is pressed.
        shadowOf(home).clickMenuItem(4);
        host.settle();
        assertEquals(ViewAboutActivity.class, host.top().getClass());
        host.top().finish();
        host.settle();
        shadowOf(home).clickMenuItem(5);
        host.settle();
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> count(MessageContract.messageUri, null) == 0, 10));
    }

    @Test
    public void inboxFoldersCreateOneFromTheMenuAndOpenIt() {
        installed();
        Activity folders = home(InBoxFolderListActivity.class);
        // Menu item 1 opens the folder-name dialog as its own activity. Pressing create must
        // finish that activity and bring the folder list back to the top.
        shadowOf(folders).clickMenuItem(1);
        host.settle();
        Activity dialog = host.top();
        ((android.widget.EditText) dialog.findViewById(R.id.folder_name_editor)).setText("Work");
        click(dialog, R.id.create_folder_name_button);
        assertTrue(dialog.isFinishing());
        assertEquals(folders, host.top());
        // Two rows are expected after the folder is created: the new Work folder at position 1
        // plus the one row that was already there.
        assertTrue(host.await(() -> list().getAdapter().getCount() == 2, 10));
        layout();
        clickRow(list(), 1);
        assertEquals(InboxMessageListActivity.class, host.top().getClass());
        // Checks that the folderId extra of the opened list names the Work row. The default of -9
        // means a missing extra matches no folder and the count is 0.
        assertEquals(count(jp.ne.talsalin.mail.provider.FolderColumns.CONTENT_URI, "folderName='Work' AND _id="
                + host.top().getIntent().getIntExtra("folderId", -9)), 1);
    }

    @Test
    public void inboxListSelectsAllAndDeletes() {
        installed();
        saveMail("One", -1);
        saveMail("Two", -1);
        InboxMessageListActivity inbox = (InboxMessageListActivity) host.start(
                new Intent(host.app, InboxMessageListActivity.class).putExtra("folderId", -1));
        assertTrue(host.await(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 2, 10));
        // The delete button turns on delete mode, select/unselect all checks both rows, and
        // delete_select hands the two Uris to DeleteServerMailDialogActivity. The message text in
        // the assertion shows the adapter state if the selection count is wrong.
        click(inbox, R.id.delete_in_inbox);
        click(inbox, R.id.select_unselect_all);
        assertTrue("delete mode " + inbox.getAdapter().isDeleteMode() + " selected "
                + inbox.getAdapter().getSelectedUris(), inbox.getAdapter().getSelectedUris().size() == 2);
        click(inbox, R.id.delete_select);
        assertEquals(DeleteServerMailDialogActivity.class, host.top().getClass());
        // The dialog activity's delete button is found by its visible text, because this test
        // reads no id for it.
        button(message(R.string.alert_dialog_delete)).performClick();
        host.settle();
        assertTrue(host.await(() -> count(MessageContract.messageUri, null) == 0, 10));
    }

    @Test
    public void retrieveEntryOpensTheInbox() {
        installed();
        // The entry activity is expected not to stay on top: once it is started, some other
        // activity must be the top one.
        host.start(new Intent(host.app, jp.ne.talsalin.mail.hwentryui.InBoxEntryActivity.class));
        assertNotNull(host.top());
        assertFalse(host.top() instanceof jp.ne.talsalin.mail.hwentryui.InBoxEntryActivity);
    }

    /**
     * findViewsWithText matches views whose text contains the string, ignoring case, so the loop
     * keeps only a Button whose text equals it exactly. A miss raises AssertionError so the test
     * fails with the button's text.
     */
    private View button(String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText())) {
                return v;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Clicks a row of the latest alert dialog's list. There is no row view, so null is passed and
     * the position doubles as the item id.
     */
    private void chooseItem(int position) {
        ListView items = dialog().getListView();
        items.performItemClick(null, position, position);
        host.settle();
    }

    /**
     * Reads the status column of the first row the Uri returns, or -1 when there is none. Unlike
     * count, it assumes the query returns a cursor.
     */
    private int status(Uri uri) {
        Cursor c = host.app.getContentResolver().query(uri, new String[] { "status" }, null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * An empty file named mmssms.db in the database directory is enough for the launch to see a
     * legacy database. mkdirs is called because that directory need not exist yet in a fresh test
     * app.
     */
    private void legacyDatabase() throws Exception {
        installed();
        File legacy = host.app.getDatabasePath("mmssms.db");
        legacy.getParentFile().mkdirs();
        legacy.createNewFile();
    }

    /**
     * Registers a large block count for the data directory, so the migration's free-space check
     * passes. Without it, the launch takes the low-storage path tested below.
     */
    private void freeStorage() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    @Test
    public void legacyDatabaseOnLowStorageIsLeftAlone() throws Exception {
        legacyDatabase();
        host.launch();
        // Only the part of the message before its first % format specifier is compared, because
        // the shown text has the specifier filled in.
        assertTrue(host.text(), host.text().contains(message(R.string.migrate_database_low_storage).split("%")[0]));
        host.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(MessageFolderListActivity.class, host.top().getClass());
    }

    @Test
    public void legacyDatabaseMigrationAsksForAirplaneModeThenGoesOn() throws Exception {
        legacyDatabase();
        freeStorage();
        host.launch();
        assertTrue(host.text(), host.text().contains(message(R.string.migrate_database_info)));
        // The first positive button accepts the migration. The second asks the app to open the
        // airplane-mode settings, which is checked on the last intent started.
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.text(), host.text().contains(message(R.string.ensure_migration_message)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, host.started.get(host.started.size() - 1).getAction());
        // Pausing and resuming the bottom activity stands for coming back from the settings
        // screen. Airplane mode is still off, so the same prompt must appear again. The negative
        // button then skips the migration and goes to the folder home.
        host.stack.get(0).pause().resume(); // back from the airplane mode settings, still off
        host.settle();
        assertTrue(host.text(), host.text().contains(message(R.string.ensure_migration_message)));
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MessageFolderListActivity.class, host.top().getClass());
    }

    @Test
    public void threadRegroupRunsInAirplaneModeAndIsDoneOnce() {
        // finish_regroup_thread is left unset, so the launch offers to regroup the existing "Old"
        // mail into threads. Airplane mode is already on when the regroup is accepted.
        prefs.edit().putString("application_version_name", "1.0").putBoolean("pref_key_wifi_user_set_up", true).commit();
        saveMail("Old", -1);
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        host.launch();
        assertTrue(host.text(), host.text().contains(message(R.string.regroup_thread_message)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Either outcome is accepted: the folder home or the message asking to turn airplane mode
        // off. In both cases the regroup flag must end up true.
        assertTrue(host.await(() -> host.top() instanceof MessageFolderListActivity
                || host.text().contains(message(R.string.turn_off_airplane_mode_for_regroup_thread)), 10));
        assertTrue(prefs.getBoolean("finish_regroup_thread", false));
    }

    @Test
    public void lowStorageBannerFollowsTheDevice() {
        installed();
        Activity home = home(MessageFolderListActivity.class);
        View banner = home.findViewById(R.id.warning_low_storage);
        assertEquals(View.GONE, banner.getVisibility());
        // The finally block sends the storage-OK broadcast even if the visible-banner assertion
        // fails, and the final assertion checks that the banner hides again.
        try {
            host.app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
            host.settle();
            home.findViewById(R.id.warning_low_storage);
            assertEquals(View.VISIBLE, banner.getVisibility());
        } finally {
            host.app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
            host.settle();
        }
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void serverMailMenuRetrievesAndDeletesAllServerMails() {
        installed();
        Activity home = home(MessageFolderListActivity.class);
        // Menu item 2 opens a list dialog. Item 0 starts server retrieval at once, while item 1
        // shows a warning first and starts the delete only after the positive button.
        shadowOf(home).clickMenuItem(2);
        host.settle();
        chooseItem(0);
        assertTrue(started("jp.ne.talsalin.decoremail.RETRIEVE_SERVER_MAILS"));
        shadowOf(home).clickMenuItem(2);
        host.settle();
        chooseItem(1);
        assertTrue(host.text(), host.text().contains(message(R.string.delete_all_sever_mails_warn)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(started("jp.ne.talsalin.decoremail.DELETE_SERVER_MAILS"));
    }

    @Test
    public void draftListEditsADraftAndStopsAQueuedSend() {
        installed();
        // Folder id -3 is the drafts folder, and its list is opened with the same id.
        Uri draft = saveMail("Draft", -3);
        DraftMessageListActivity drafts = (DraftMessageListActivity) host.start(
                new Intent(host.app, DraftMessageListActivity.class).putExtra("folderId", -3));
        assertTrue(host.await(() -> drafts.getAdapter() != null && drafts.getAdapter().getCount() == 1, 10));
        layout();
        clickRow(list(), 0);
        // Clicking a draft must start an editor whose data is that draft's Uri. The loop below
        // then finishes every activity above the draft list.
        assertEquals(draft, host.started.get(host.started.size() - 1).getData());
        while (host.top() != drafts) {
            host.top().finish();
            host.settle();
        }
        // Status 2 makes the row unselectable in the adapter. Clicking it then asks whether to
        // unlock the queued send, and the positive answer must set the stored status back to 0.
        jp.ne.talsalin.mail.model.MailMessage.updateStatus(host.app, draft, 2);
        assertTrue(host.await(() -> drafts.getAdapter().getCount() == 1 && !drafts.getAdapter().isSelectable(0), 10));
        layout();
        clickRow(list(), 0);
        assertTrue(host.text(), host.text().contains(message(R.string.confirm_unlock_queued_text)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, status(draft));
    }

    @Test
    public void inboxSortsBySubject() {
        installed();
        saveMail("Bravo", -1);
        saveMail("Alpha", -1);
        InboxMessageListActivity inbox = (InboxMessageListActivity) host.start(
                new Intent(host.app, InboxMessageListActivity.class).putExtra("folderId", -1));
        assertTrue(host.await(() -> inbox.getAdapter().getCount() == 2, 10));
        click(inbox, R.id.sort_message);
        // Item 4 of the sort dialog sorts by subject. "Alpha" was saved after "Bravo", so it
        // reaches row 0 only through that sort, and the screen must then name the sort.
        chooseItem(4);
        assertTrue(host.await(() -> {
            Cursor c = (Cursor) inbox.getAdapter().getItem(0);
            return "Alpha".equals(c.getString(c.getColumnIndexOrThrow("subject")));
        }, 10));
        assertTrue(host.text(), host.text().contains(message(R.string.sort_by_subject)));
    }

    @Test
    public void simpleInboxMarksItsTaskSimpleAndPassesTheStartScreen() {
        installed();
        Activity simple = host.start(new Intent(host.app,
                jp.ne.talsalin.mail.simpleui.SimpleInboxAllMessageListActivity.class));
        assertEquals(simple, host.top());
        // The simple inbox must report simple mode, store TRUE under its task id in WcmMailApp's
        // flags, and start MessageMainActivity with not_launch_from_main_entry set.
        assertTrue(((CustomTitleListActivity) simple).isSimpleMode());
        assertEquals(Boolean.TRUE, jp.ne.talsalin.mail.WcmMailApp.getFlag(simple.getTaskId()));
        assertTrue(host.started.stream().anyMatch(i -> i.getComponent() != null
                && MessageMainActivity.class.getName().equals(i.getComponent().getClassName())
                && i.getBooleanExtra("not_launch_from_main_entry", false)));
    }

    @Test
    public void inboxMovesAMessageToAUserFolder() {
        installed();
        android.content.ContentValues folder = new android.content.ContentValues();
        folder.put("folderName", "Work");
        folder.put("sortOrder", 1);
        // The folder is inserted straight through the provider. Its row id is taken from the last
        // path segment of the returned Uri so it can be compared with the folder_id extra later.
        long work = Long.parseLong(host.app.getContentResolver()
                .insert(jp.ne.talsalin.mail.provider.FolderColumns.CONTENT_URI, folder).getLastPathSegment());
        Uri mail = saveMail("One", -1);
        InboxMessageListActivity inbox = (InboxMessageListActivity) host.start(
                new Intent(host.app, InboxMessageListActivity.class).putExtra("folderId", -1));
        assertTrue(host.await(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 1, 10));
        // Move mode, select all and move_select open ListUserFolderDialogActivity. Row 1 of that
        // list is the Work folder inserted above.
        click(inbox, R.id.move_in_inbox);
        click(inbox, R.id.select_unselect_all);
        click(inbox, R.id.move_select);
        assertEquals(ListUserFolderDialogActivity.class, host.top().getClass());
        assertTrue(host.await(() -> list().getAdapter().getCount() == 2, 10));
        layout();
        clickRow(list(), 1);
        assertTrue(host.text(), host.text().contains(message(R.string.move_folder_rule_confirm)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RuleListActivity.class, host.top().getClass());
        assertEquals(work, host.top().getIntent().getLongExtra("folder_id", 0));
        assertEquals("alice@example.com", host.top().getIntent().getStringExtra("sender"));
        host.top().finish();
        host.settle();
        assertTrue(host.await(() -> count(mail, "folderId=" + work) == 1, 10));
    }

    @Test
    public void inboxLockModeLocksTheCheckedMessagesAndUnlocksTheOthers() {
        installed();
        Uri open = saveMail("Open", -1);
        Uri locked = saveMail("Locked", -1);
        android.content.ContentValues lock = new android.content.ContentValues();
        lock.put("locked", 1);
        host.app.getContentResolver().update(locked, lock, null, null);
        InboxMessageListActivity inbox = (InboxMessageListActivity) host.start(
                new Intent(host.app, InboxMessageListActivity.class).putExtra("folderId", -1));
        assertTrue(host.await(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 2, 10));
        // The lock button enters lock mode with the already locked messages pre-checked, which is
        // why exactly the Locked Uri is selected.
        button(message(R.string.message_context_menu_lock)).performClick();
        host.settle();
        assertEquals(java.util.Arrays.asList(locked), inbox.getAdapter().getSelectedUris());
        layout();
        // Clicking each of the two rows once toggles both of them, so a selection of {Locked}
        // becomes {Open}. Applying it must lock Open, unlock Locked, and leave selection mode.
        clickRow(list(), 0);
        layout();
        clickRow(list(), 1); // checks the open one, unchecks the locked one
        click(inbox, R.id.lock_unlock_select);
        assertTrue(host.await(() -> count(open, "locked=1") == 1 && count(locked, "locked=0") == 1, 10));
        assertFalse(inbox.getAdapter().isSelectionMode());
    }

    @Test
    public void folderHomeShowsUnreadCountsComposesAndOpensTemplates() {
        installed();
        // Two mails in folders -1 and 0 make the main folder count (2), and the one in -5 makes
        // the spam count (1).
        saveMail("One", -1);
        saveMail("Two", 0);
        saveMail("Junk", -5);
        Activity home = home(MessageFolderListActivity.class);
        assertTrue(host.text(), host.text().contains(message(R.string.main_folder) + " (2)"));
        assertTrue(host.text(), host.text().contains(message(R.string.spam_box_folder) + " (1)"));
        click(home, R.id.compose_mail_button);
        assertEquals(ComposeActivity.class, host.top().getClass());
        assertEquals(1, host.top().getIntent().getIntExtra("message_type", 0));
        host.top().finish();
        host.settle();
        // With external storage removed, the templates button shows the SD-card dialog instead of
        // opening TemplateActivity. The state is set back to mounted before the second click.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(home, R.id.show_templates_button);
        assertTrue(host.text(), host.text().contains(message(R.string.sdcard_not_found_for_template)));
        dialog().dismiss();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(home, R.id.show_templates_button);
        assertEquals(TemplateActivity.class, host.top().getClass());
        assertEquals(1, host.top().getIntent().getIntExtra("action_type", 0));
    }

    /** Long-presses a row of the list on top; the ids of its context menu items. */
    private java.util.List<Integer> contextMenu(int position) {
        // Rows exist only after layout. The long press opens the context menu as an alert dialog
        // whose list adapter holds the MenuItems, so ids are returned in display order and indexOf
        // gives a position.
        layout();
        list().getChildAt(position).performLongClick();
        host.settle();
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (int i = 0; i < dialog().getListView().getAdapter().getCount(); i++) {
            ids.add(((android.view.MenuItem) dialog().getListView().getAdapter().getItem(i)).getItemId());
        }
        return ids;
    }

    private void contextItem(int position, int id) {
        // An absent id fails the test here rather than clicking position -1.
        int i = contextMenu(position).indexOf(id);
        assertTrue("no context menu item " + id, i >= 0);
        dialog().getListView().performItemClick(null, i, i);
        host.settle();
    }

    /**
     * Finishes activities from the top until the given one is on top. With null, it keeps
     * finishing until host.top() reports none.
     */
    private void back(Activity to) {
        while (host.top() != to) {
            host.top().finish();
            host.settle();
        }
    }

    @Test
    public void inboxContextMenuRepliesForwardsListsAddressesAndReportsSpam() {
        installed();
        MailServer.wifi(host.app);
        // Registers the contacts provider from PickerAndTemplatesTest under the platform contacts
        // authority, so the compose screen's contact lookups have a provider to answer them.
        org.robolectric.Robolectric.setupContentProvider(PickerAndTemplatesTest.Contacts.class,
                android.provider.ContactsContract.AUTHORITY); // Android's contacts, which compose asks
        Uri mail = saveMail("Hi", -1);
        InboxMessageListActivity inbox = (InboxMessageListActivity) host.start(
                new Intent(host.app, InboxMessageListActivity.class).putExtra("folderId", -1));
        assertTrue(host.await(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 1, 10));
        // Context item 1 must open compose for this mail with its sender in toRecipient. Item 3
        // must start an activity with action_type 2 for the same mail. Item 7 shows a contacts
        // dialog, and item 9 asks before reporting spam.
        contextItem(0, 1);
        assertEquals(ComposeActivity.class, host.top().getClass());
        assertEquals(mail, host.top().getIntent().getData());
        assertEquals(java.util.Arrays.asList("alice@example.com"),
                host.top().getIntent().getStringArrayListExtra("toRecipient"));
        back(inbox);
        contextItem(0, 3);
        assertEquals(2, host.top().getIntent().getIntExtra("action_type", 0));
        assertEquals(mail, host.top().getIntent().getData());
        back(inbox);
        contextItem(0, 7);
        assertTrue(host.text(), host.text().contains(message(R.string.show_contacts)));
        dialog().dismiss();
        contextItem(0, 9);
        assertTrue(host.text(), host.text().contains(message(R.string.declare_spam_message_warning)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> count(MessageContract.messageUri, null) == 2, 10));
    }

    @Test
    public void sentListLocksAMessageAgainstDeleteAndSpamListShowsSpam() {
        installed();
        Uri sent = saveMail("Out", -2);
        saveMail("Junk", -5);
        SentMessageListActivity box = (SentMessageListActivity) host.start(
                new Intent(host.app, SentMessageListActivity.class).putExtra("folderId", -2));
        assertTrue(host.await(() -> box.getAdapter() != null && box.getAdapter().getCount() == 1, 10));
        // Context item 1 locks the sent mail. A locked row's menu must then lack item 4.
        contextItem(0, 1);
        assertEquals(1, count(sent, "locked=1"));
        assertTrue(host.await(() -> box.getAdapter().isLocked(0), 10));
        assertFalse(contextMenu(0).contains(4));
        dialog().dismiss();
        // Passing null finishes every activity, so the spam list starts on an empty stack.
        back(null);
        // SpamMessageListActivity is started but cast to InboxMessageListActivity; the cast only
        // succeeds if it is an InboxMessageListActivity.
        InboxMessageListActivity spam = (InboxMessageListActivity) host.start(
                new Intent(host.app, SpamMessageListActivity.class).putExtra("folderId", -5));
        assertTrue(host.await(() -> spam.getAdapter() != null && spam.getAdapter().getCount() == 1, 10));
    }

    @Test
    public void threadHomeListsContactsShowsSpamThreadsAndDeletesOne() {
        installed();
        // Turning off the spam confirmation dialog is part of this test's setup. With the spam
        // mail present, the thread list must still show only one thread.
        prefs.edit().putBoolean("message_folder_mode", false).putBoolean("pref_key_spam_confirm_dialog", false).commit();
        saveMail("First", -1);
        saveMail("Junk", -5);
        ThreadListActivity home = (ThreadListActivity) home(ThreadListActivity.class);
        assertTrue(host.await(() -> home.threadAdapter != null && home.threadAdapter.getCount() == 1, 10));
        contextItem(0, 2);
        assertTrue(host.text(), host.text().contains("alice@example.com"));
        dialog().dismiss();
        // Menu item 3 switches the list to spam threads. Context item 1 then deletes the one spam
        // thread, leaving only the inbox mail, and back_button returns to the normal threads.
        shadowOf(home).clickMenuItem(3);
        host.settle();
        assertTrue(host.text(), host.text().contains(message(R.string.spam_mail_threads)));
        assertTrue(host.await(() -> home.threadAdapter.getCount() == 1, 10));
        contextItem(0, 1);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> count(MessageContract.messageUri, "folderId=-5") == 0, 10));
        assertEquals(1, count(MessageContract.messageUri, null));
        click(home, R.id.back_button);
        assertTrue(host.await(() -> home.threadAdapter.getCount() == 1, 10));
        assertFalse(host.text().contains(message(R.string.spam_mail_threads)));
    }

    @Test
    public void smsThreadFromThreadHomeAnswersBySms() {
        installed();
        prefs.edit().putBoolean("message_folder_mode", false).commit();
        MailMessage in = new MailMessage();
        in.textContent = "from the number";
        in.date = System.currentTimeMillis();
        in.from = new ContactInfo();
        // A sender made only of digits, with no @, is what the thread's messageType == 2 check
        // below is waiting for; replies then go through SmsManager.
        in.from.setAddress("09012345678");
        in.applyDefaults(host.app);
        ThreadListActivity home = (ThreadListActivity) home(ThreadListActivity.class);
        assertTrue(host.await(() -> home.threadAdapter != null && home.threadAdapter.getCount() == 1, 10));
        layout();
        clickRow(list(), 0);
        ThreadMessageListActivity thread = (ThreadMessageListActivity) host.top();
        assertTrue(host.await(() -> thread.messageType == 2, 10));
        thread.bodyEditor.setText("sms back");
        assertTrue(thread.sendButton.isEnabled());
        click(thread, R.id.send_button);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Sending runs in the background, so the shadow SmsManager is polled until its last
        // multipart send contains the typed text.
        assertTrue(host.await(() -> shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null
                && shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().contains("sms back"), 20));
    }

    @Test
    public void legacyDatabaseIsCopiedWhenAirplaneModeIsOnFromTheStart() {
        installed();
        // Unlike legacyDatabase(), this builds a legacy database with content through
        // DataLayerTest. Airplane mode is on from the start, so the launch goes straight to the
        // copy once the migration is accepted.
        jp.ne.talsalin.mail.provider.DataLayerTest.makeLegacyDatabase(host.app).close();
        freeStorage();
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        host.launch();
        assertTrue(host.text(), host.text().contains(message(R.string.migrate_database_info)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.text(), host.await(() -> host.top() instanceof MessageFolderListActivity, 20));
        // the copy runs on the query handler's thread: its end removes the old database
        assertTrue(host.await(() -> !host.app.getDatabasePath("mmssms.db").exists(), 20));
        // Exactly one migrated row must carry the legacy text.
        assertEquals(1, count(MessageContract.messageUri, "textContent='old sms'"));
    }

    @Test
    public void checkNewMailRetrievesFromTheServerAndGivesTheNotice() {
        installed();
        // The new-message dialog is turned off here. The GreenMail server below receives the mail
        // over SMTPS at MailServer.ADDRESS before the app checks for new mail.
        prefs.edit().putBoolean("pref_key_enable_new_message_dialog", false).commit();
        jp.ne.talsalin.mail.MailServer server = new jp.ne.talsalin.mail.MailServer().start(host.app);
        try {
            com.icegreen.greenmail.util.GreenMailUtil.sendTextEmail(jp.ne.talsalin.mail.MailServer.ADDRESS,
                    "friend@localhost", "hello", "body", server.greenMail.getSmtps().getServerSetup());
            Activity home = home(MessageFolderListActivity.class);
            click(home, R.id.new_mail_button);
            assertTrue(started("jp.ne.talsalin.decoremail.MANAULLY_RETRIEVE_NEW_MAILS"));
            // Retrieval reports through a toast, so the latest toast text is polled. Afterwards
            // the row must be in the inbox (-1), the end action must have been sent, and the
            // folder label must read (1).
            assertTrue(host.await(() -> message(R.string.toast_one_new_mail_received)
                    .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 30));
            assertEquals(1, count(MessageContract.messageUri, "subject='hello' AND folderId=-1"));
            assertTrue(started("jp.ne.talsalin.decoremail.END_MANAULLY_RETRIEVE_NEW_MAILS"));
            assertEquals(message(R.string.main_folder) + " (1)",
                    ((android.app.ListActivity) home).getListAdapter().getItem(0));
            assertEquals(ViewMessageActivity.class, host.top().getClass()); // the one new mail is shown
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it running
            // into later tests.
            server.stop();
        }
    }

    @Test
    public void checkNewMailShowsItsProgressAndCancels() throws Exception {
        installed();
        jp.ne.talsalin.mail.MailServer server = new jp.ne.talsalin.mail.MailServer().start(host.app);
        // Port 0 makes the socket bind to a free port. Connections to it are never answered, so
        // retrieval stays in progress long enough for its dialog to be cancelled.
        // try-with-resources closes the socket.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // a server that never answers
            jp.ne.talsalin.mail.settings.DebugSettings.getInstance(host.app).setWifiImapServer("127.0.0.1",
                    String.valueOf(silent.getLocalPort()));
            Activity home = home(MessageFolderListActivity.class);
            click(home, R.id.new_mail_button);
            assertTrue(host.await(() -> host.text().contains(message(R.string.downloading_snippet)), 20));
            // The cancel button lives in the progress dialog, which is reached through
            // ShadowDialog rather than the top activity.
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel_sending_or_receiving).performClick();
            assertTrue(host.await(() -> message(R.string.toast_receive_new_mail_canceled)
                    .equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 30));
            assertTrue(started("jp.ne.talsalin.decoremail.CANCEL_MANAULLY_RETRIEVE_NEW_MAILS"));
        } finally {
            server.stop();
        }
    }
}
