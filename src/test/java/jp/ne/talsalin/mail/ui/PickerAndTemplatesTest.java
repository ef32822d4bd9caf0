/*
 * Robolectric tests for the mail app's template gallery, its preinstall and detector services, and
 * its recipient picker, using a fake contacts provider kept in in-memory SQLite. Each test works
 * through the shared Host: it starts services or activities, then calls settle, or await with a
 * timeout, so that queued work finishes before the asserts run. Template tests first copy the
 * preinstalled template onto mounted external storage, then check the template provider's rows and
 * the file on disk. Picker tests seed contacts, open the picker, and read its lists and its result
 * intent.
 */
package jp.ne.talsalin.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.preinstall.PreinstallService;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.provider.TemplateContract;
import jp.ne.talsalin.mail.util.PreinstallUtil;

/**
 * The shadow config applies the AsyncFilter shadow to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PickerAndTemplatesTest.AsyncFilter.class)
public class PickerAndTemplatesTest {
    /**
     * Action of the preinstall service intent, matched against the actions in host.started.
     */
    private static final String PREINSTALL = "jp.ne.talsalin.mail.preinstall.PREINSTALL";
    /**
     * Detector action, started through service() and also looked for in host.started after a mount
     * broadcast.
     */
    private static final String DETECT = "jp.ne.talsalin.mail.preinstall.TEMPLATE_DETECTOR";
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host.
     */
    private final Host host = new Host();
    /**
     * Its existence shows that a preinstall copy happened; tests wait on it, and delete it to
     * check re-copying and removal detection.
     */
    private final File template = new File(PreinstallUtil.templateDirectory, "simple.hmt");

    /** Android's contacts provider: Phone and Email data rows in SQLite, filter URIs match name or address. */
    public static class Contacts extends ContentProvider {
        /**
         * Set in onCreate; Robolectric.setupContentProvider creates the provider, so each call to
         * contacts() starts from an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that is never written to disk.
            db = SQLiteDatabase.create(null);
            // Column names follow ContactsContract data rows: data1 holds the email address or
            // phone number and data2 its type.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
                    + " data3 TEXT, display_name TEXT, mimetype TEXT, phonetic_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone rows are chosen by path prefix, and any other path gets email rows. For
            // example, a filter URI under /data/phones/filter/ returns only phone rows that match
            // the key.
            boolean phone = uri.getPath().startsWith("/data/phones");
            String where = "mimetype = '" + (phone ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) + "'";
            if (uri.getPath().contains("/filter/")) {
                String key = uri.getLastPathSegment().replace("'", "''");
                where += " AND (display_name LIKE '%" + key + "%' OR data1 LIKE '%" + key + "%')";
            }
            // The caller's selection goes in parentheses so that an OR inside it stays under the
            // mimetype condition; args bind only to its placeholders.
            if (selection != null) {
                where += " AND (" + selection + ")";
            }
            return db.query("data", projection, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI, so the first insert into
            // Data.CONTENT_URI returns that URI followed by /1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Update and delete change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Android's Filter: filters on its own thread and reports on the main looper (Robolectric's runs inline). */
    @Implements(Filter.class)
    public static class AsyncFilter {
    }

    /** Hands a broadcast to the manifest's receivers matching it, data scheme included, as Android does. */
    private void deliver(Intent intent) throws Exception {
        // Each matching receiver class is created by reflection through its no-argument
        // constructor, once per delivery, and onReceive runs at once on the test thread. settle
        // then lets any work those receivers started finish.
        for (ResolveInfo info : host.app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(host.app, intent);
        }
        host.settle();
    }

    @Before
    public void mountCard() {
        // Runs before every test so that code checking the external storage state sees it as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Inserts one data row. Several rows can share a contact id, and data2 is always 1.
     */
    private void contact(long id, String name, String phonetic, String mimetype, String address) {
        ContentValues v = new ContentValues();
        v.put("contact_id", id);
        v.put("display_name", name);
        v.put("phonetic_name", phonetic);
        v.put("mimetype", mimetype);
        v.put("data1", address);
        v.put("data2", 1);
        host.app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private void contacts() {
        // Registers the fake under the contacts authority; this must come before the inserts so
        // the resolver reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String email = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
        // Three rows: two emails and one phone for contact 1 (加藤). The composer's people list
        // shows all three, while the domain rule picker shows only the two emails.
        contact(1, "加藤", "かとう", email, "kato@example.com");
        contact(1, "加藤", "かとう", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "09011112222");
        contact(2, "佐藤", "さとう", email, "sato@example.com");
    }

    /**
     * Starts PreinstallService with the given action and anyway flag, then settles so the copy or
     * scan can run.
     */
    private void service(String action, boolean anyway) {
        host.app.startService(new Intent(host.app, PreinstallService.class).setAction(action)
                .putExtra("preinstall_anyaway", anyway));
        host.settle();
    }

    /**
     * Counts every row of the template provider; the finally block closes the cursor even if
     * getCount throws.
     */
    private int templateRows() {
        Cursor c = host.app.getContentResolver().query(TemplateContract.templateUri,
                TemplateContract.templateColumns, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static ListView list(Activity a, int id) {
        return (ListView) a.findViewById(id);
    }

    /**
     * Matches only adapter items equal to the text, so it finds string items such as addresses and
     * returns false on an empty list.
     */
    private static boolean shows(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a down and an up at point (0,0) with the same timestamp, then settles so that work
     * posted by the click handlers runs.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        host.settle();
    }

    private SelectRecipientTabsActivity picker(Intent intent) {
        SelectRecipientTabsActivity a = (SelectRecipientTabsActivity) host.start(intent);
        // The result of await is ignored, so the activity is returned even if the list stays
        // empty.
        host.await(() -> list(a, R.id.people_list).getCount() > 0, 10);
        return a;
    }

    @Test
    public void firstStartInstallsPreinstalledTemplatesToTheCard() {
        // No service is started here: the test checks that launching alone sends PREINSTALL with
        // anyway set to true.
        host.launch();
        assertTrue(host.await(template::exists, 10));
        // If no such intent was started, get() throws NoSuchElementException and the test fails.
        Intent sent = host.started.stream().filter(i -> PREINSTALL.equals(i.getAction())).findFirst().get();
        assertTrue(sent.getBooleanExtra("preinstall_anyaway", false));
    }

    @Test
    public void reinstallCopiesAgainOnlyWhenAskedAnyway() {
        service(PREINSTALL, false);
        assertTrue(host.await(template::exists, 10));
        // Only the file is deleted. The next run without anyway must not copy, as the assertion
        // message states; its two-unit wait is only there to give it time, so its result is
        // ignored.
        template.delete();
        service(PREINSTALL, false);
        host.await(template::exists, 2);
        assertFalse("existing folder is left alone", template.exists());
        service(PREINSTALL, true);
        assertTrue(host.await(template::exists, 10));
    }

    @Test
    public void galleryDetectsTemplatesAndUsesOneForANewMail() {
        service(PREINSTALL, true);
        assertTrue(host.await(template::exists, 10));
        // action_type 1 opens the gallery mode.
        TemplateActivity gallery = (TemplateActivity) host.start(
                new Intent(host.app, TemplateActivity.class).putExtra("action_type", 1));
        assertTrue(host.await(() -> gallery.loadProgressBar.getVisibility() == View.GONE, 10));
        assertTrue(host.await(() -> gallery.adapter.getCount() == 1, 10));
        assertEquals(1, templateRows());
        // Passing a null view is enough. In gallery mode the last started intent must be
        // ComposeActivity with action_type 6 and a templatePath, and last_used_time becomes
        // positive.
        gallery.applyTemplate(null);
        host.settle();
        Intent compose = host.started.get(host.started.size() - 1);
        assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(6, compose.getIntExtra("action_type", 0));
        assertNotNull(compose.getStringExtra("templatePath"));
        Cursor c = host.app.getContentResolver().query(TemplateContract.templateUri,
                new String[] {"last_used_time"}, null, null, null);
        c.moveToFirst();
        assertTrue(c.getLong(0) > 0);
        c.close();
    }

    private AlertDialog menu(TemplateActivity gallery, int option) {
        // Opens options menu item 1, then clicks list entry option. The dialog returned is the one
        // that entry opened: 0 rename, 1 info, 2 delete, as the next test uses them.
        shadowOf(gallery).clickMenuItem(1);
        host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
        host.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void galleryPreviewsRenamesShowsInfoAndDeletes() {
        service(PREINSTALL, true);
        assertTrue(host.await(template::exists, 10));
        TemplateActivity gallery = (TemplateActivity) host.start(
                new Intent(host.app, TemplateActivity.class).putExtra("action_type", 1));
        assertTrue(host.await(() -> gallery.adapter.getCount() == 1, 10));
        // Path captured before deletion so the file's removal can be checked at the end.
        String path = gallery.adapter.getTemplateKeyAt(0);
        // The preview must hold text other than the error message, and the select button must be
        // visible.
        assertTrue(gallery.templateView.getText().length() > 0);
        assertFalse(gallery.getString(R.string.template_error_msg).equals(gallery.templateView.getText().toString()));
        assertEquals(View.VISIBLE, gallery.selectButton.getVisibility());

        ((EditText) menu(gallery, 0).findViewById(1)).setText("Renamed");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(gallery.infoView.getText().toString().startsWith("Renamed"));
        Cursor c = host.app.getContentResolver().query(TemplateContract.templateUri,
                new String[] {"title"}, null, null, null);
        c.moveToFirst();
        assertEquals("Renamed", c.getString(0));
        c.close();

        menu(gallery, 1);
        // host.text() is passed as the failure message, so a failing run shows the whole dialog
        // text.
        assertTrue(host.text(), host.text().contains("Name: Renamed\nSize: "));
        host.press(DialogInterface.BUTTON_NEGATIVE);

        menu(gallery, 2);
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Deleting removes both the provider row and the file.
        assertTrue(host.await(() -> templateRows() == 0, 10));
        assertFalse(new File(path).exists());
    }

    @Test
    public void insertingReturnsThePathAndCardRemovalCloses() {
        service(PREINSTALL, true);
        assertTrue(host.await(template::exists, 10));
        // The detector scan records the row before insert mode opens.
        service(DETECT, false);
        assertTrue(host.await(() -> templateRows() == 1, 10));
        // action_type 2 is insert mode, which returns RESULT_OK with a templatePath instead of
        // starting the composer.
        TemplateActivity insert = (TemplateActivity) host.start(
                new Intent(host.app, TemplateActivity.class).putExtra("action_type", 2));
        assertTrue(host.await(() -> insert.adapter.getCount() == 1, 10));
        insert.applyTemplate(null);
        assertEquals(Activity.RESULT_OK, shadowOf(insert).getResultCode());
        assertNotNull(shadowOf(insert).getResultIntent().getStringExtra("templatePath"));

        TemplateActivity gallery = (TemplateActivity) host.start(
                new Intent(host.app, TemplateActivity.class).putExtra("action_type", 1));
        // Unmounting the external storage directory must finish the open gallery with result code
        // 1.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        host.settle();
        assertTrue(gallery.isFinishing());
        assertEquals(1, shadowOf(gallery).getResultCode());
    }

    @Test
    public void detectorFollowsFilesAndMountBroadcasts() throws Exception {
        service(PREINSTALL, true);
        assertTrue(host.await(template::exists, 10));
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory()));
        // The refresh_gallery extra marks the app's own remount; no row must appear after a
        // two-unit wait.
        deliver(new Intent(mounted).putExtra("jp.ne.talsalin.mail.util.PreinstallUtil.refresh_gallery", true));
        host.await(() -> templateRows() == 1, 2);
        assertEquals("the app's own remount does not scan", 0, templateRows());
        // A plain mount broadcast starts the detector action and records the template. Deleting
        // the file and scanning again then removes the row.
        deliver(mounted);
        assertTrue(host.await(() -> templateRows() == 1, 10));
        assertTrue(host.started.stream().anyMatch(i -> DETECT.equals(i.getAction())));
        template.delete();
        service(DETECT, false);
        assertTrue(host.await(() -> templateRows() == 0, 10));
    }

    @Test
    public void picksContactsForTheComposerWithSearchAndKanaTabs() {
        contacts();
        ComposeActivity compose = (ComposeActivity) host.start(new Intent(host.app, ComposeActivity.class));
        // Menu item 4 opens the picker on top of the composer; its people list holds all three
        // seeded rows.
        shadowOf(compose).clickMenuItem(4);
        host.settle();
        SelectRecipientTabsActivity a = (SelectRecipientTabsActivity) host.top();
        host.await(() -> list(a, R.id.people_list).getCount() > 0, 10);
        ListView people = list(a, R.id.people_list);
        assertEquals(3, people.getCount());
        ((EditText) a.findViewById(R.id.search_recipients_text)).setText("sato");
        assertTrue(host.await(() -> people.getCount() == 1 && shows(people, "sato@example.com"), 10));
        LinearLayout tabs = (LinearLayout) a.findViewById(R.id.phonetic_tabs);
        tap(tabs.getChildAt(2)); // か
        // The か tab keeps both rows of contact 1 (email and phone), so the count is 2.
        assertTrue(host.await(() -> people.getCount() == 2 && shows(people, "kato@example.com"), 10));
        people.performItemClick(null, 0, 0);
        people.performItemClick(null, 1, 0);
        // Both picks are returned with recipient_index -1, and after settling the composer holds
        // two recipients.
        a.selectOkForRecipients(null);
        assertEquals(-1, shadowOf(a).getResultIntent().getIntExtra("recipient_index", 0));
        host.settle();
        assertEquals(2, compose.recipientsList.getRecipientCount());
    }

    @Test
    public void singleEmailChoiceForRulesAndRecipientIndexForEditing() {
        contacts();
        RuleListActivity editor = (RuleListActivity) host.start(
                new Intent(host.app, RuleListActivity.class).putExtra("folder_id", 1L));
        // Dialog 3 is the domain rule. Its picker lists only email rows, so the phone number is
        // absent.
        editor.showDialog(3); // domain rule
        ShadowDialog.getLatestDialog().findViewById(R.id.select_contacts_button).performClick();
        host.settle();
        SelectRecipientTabsActivity rules = (SelectRecipientTabsActivity) host.top();
        host.await(() -> list(rules, R.id.people_list).getCount() > 0, 10);
        ListView people = list(rules, R.id.people_list);
        assertEquals(2, people.getCount());
        assertFalse(shows(people, "09011112222"));
        people.performItemClick(null, 0, 0);
        people.performItemClick(null, 1, 0);
        rules.selectOkForRecipients(null);
        host.settle();
        // Picking both emails fills the domain editor with the common domain "@example.com".
        assertEquals("@example.com", editor.domainEditor.getText().toString());

        // Single-choice mode with recipient_index 3 passes that index back unchanged in the
        // result.
        SelectRecipientTabsActivity edit = picker(new Intent(host.app, SelectRecipientTabsActivity.class)
                .putExtra("message_type", 1).putExtra("single_choice", true).putExtra("recipient_index", 3));
        list(edit, R.id.people_list).performItemClick(null, 0, 0);
        edit.selectOkForRecipients(null);
        assertEquals(3, shadowOf(edit).getResultIntent().getIntExtra("recipient_index", -1));
    }

    @Test
    public void recentTabsListSentAndReceivedApart() {
        contacts();
        ContentValues v = new ContentValues();
        // Two recent entries, each keyed by its address: type 0 appears in the outgoing list and
        // type 1 in the incoming list.
        v.put("phone_number", "out@example.com");
        v.put("last_used_time", 1L);
        v.put("type", 0);
        ContentQueryHelper.update(host.app, host.app.getContentResolver(), RecentRecipientContract.CONTENT_URI,
                v, "out@example.com", null);
        v.put("phone_number", "in@example.com");
        v.put("type", 1);
        ContentQueryHelper.update(host.app, host.app.getContentResolver(), RecentRecipientContract.CONTENT_URI,
                v, "in@example.com", null);
        SelectRecipientTabsActivity a = picker(new Intent(host.app, SelectRecipientTabsActivity.class)
                .putExtra("message_type", 1));
        ((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTabByTag("tag_outgoing_tab");
        ListView out = list(a, R.id.outgoing_list), in = list(a, R.id.incoming_list);
        assertTrue(host.await(() -> out.getCount() == 1 && in.getCount() == 1, 10));
        assertTrue(shows(out, "out@example.com"));
        assertTrue(shows(in, "in@example.com"));
        out.performItemClick(null, 0, 0);
        a.selectOkForRecipients(null);
        // recipient_info returns the clicked address first.
        assertEquals("out@example.com",
                shadowOf(a).getResultIntent().getStringArrayListExtra("recipient_info").get(0));
    }
}
