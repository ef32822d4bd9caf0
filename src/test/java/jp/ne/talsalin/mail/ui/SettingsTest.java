/*
 * Robolectric tests that open the app's settings activities through a shared Host, drive them by
 * clicking preferences, pressing dialog buttons and picking list rows, then check stored
 * preferences, content provider rows and the intents that were started. Helpers insert messages,
 * folders and recent recipients straight through the ContentResolver, so each test starts from
 * data it built itself. Each click and list choice is followed by host.settle(), and outcomes of
 * background work are polled with host.await. The @Before method resets the message limit store
 * and registers a mounted external storage with free space before any activity opens.
 */
package jp.ne.talsalin.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import jp.ne.talsalin.mail.Host;
import jp.ne.talsalin.mail.MailServer;
import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.appwidget.AppWidgetUpdateService;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.provider.FolderColumns;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.provider.RuleContract;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.rule.SenderRule;
import jp.ne.talsalin.mail.settings.DebugSettings;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.simpleui.SimplePreferenceCommonActivity;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.util.MessageLimitManager;
import jp.ne.talsalin.mail.util.MessageUtil;

/** Settings screens, folder rules, backup and restore, driven through the real preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own Host and its
     * own app.
     */
    private final Host host = new Host();
    /**
     * The default shared preferences of host.app, which the preference screens write to; tests
     * seed settings here before opening a screen and read results back after a click.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * The cast to T is erased at run time, so a class token that does not match what host.start
     * returns fails with ClassCastException at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> cls) {
        return (T) host.start(new Intent(host.app, cls));
    }

    /** Clicks a preference as Android's list does: the preference's own click, then the activity's tree click. */
    private void click(PreferenceActivity activity, String key) {
        // findPreference returns null for an unknown key, so a misspelt key fails here with
        // NullPointerException; the settle afterwards runs before the test looks for whatever
        // dialog or activity the click opened.
        activity.getPreferenceScreen().findPreference(key).performClick(activity.getPreferenceScreen());
        host.settle();
    }

    /**
     * Re-read on every call rather than cached, because most steps open a new dialog; it must be
     * called after the step that opened the wanted dialog, or it returns an older one.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search that returns the first ListView under the given view, or null when the
     * tree has none; used to find the list inside an AlertDialog's decor view.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Simulates a tap on row position of the latest dialog's list, passing the position as the row
     * id too; the row view comes from the adapter because no visible child is laid out. For
     * example, choose(1) in the charset dialog picks the second entry, which the charset test then
     * compares with getEntries()[1]. A dialog with no list makes list null and this fails.
     */
    private void choose(int position) {
        ListView list = listIn(dialog().getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.settle();
    }

    /**
     * Runs before each test, ahead of any activity start, so screens that check storage see a
     * mounted card.
     */
    @Before
    public void sdCard() throws ReflectiveOperationException {
        // the limit store lives as long as the process: one process per test here
        Field limits = MessageLimitManager.class.getDeclaredField("instance");
        limits.setAccessible(true);
        // The field is static, so the target object is null; clearing it makes the next
        // getInstance build a fresh store, so the limit of 10 set by the auto-delete test cannot
        // leak into another test.
        limits.set(null, null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Arguments are block count, free blocks and available blocks; both external storage and
        // the data directory report half their blocks free, which gives the storage-info dialog a
        // non-empty free-space value.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /**
     * Counts all rows matching where, or every row when where is null; try-with-resources closes
     * the cursor even when an assertion later fails.
     */
    private int count(Uri uri, String where) {
        try (Cursor c = host.app.getContentResolver().query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Inserts a message row, then its body row and a sender address row keyed by the new id, so
     * the message is complete for backup, sorting and rules. Sibling URIs are built by replacing
     * "/message" in the message URI: for id 5, the address URI ends in /address/message/5. The id
     * is parsed from the last path segment of the inserted row's URI.
     */
    private long addMessage(String address, long folderId) {
        ContentValues v = new ContentValues();
        v.put("subject", "hello");
        v.put("folderId", folderId);
        v.put("msg_type", 1);
        v.put("locked", 0);
        v.put("timeStamp", System.currentTimeMillis());
        long id = Long.parseLong(host.app.getContentResolver().insert(MessageContract.messageUri, v).getLastPathSegment());
        ContentValues body = new ContentValues();
        body.put("body_messageKey", id);
        body.put("textContent", "hi");
        host.app.getContentResolver().insert(Uri.parse(MessageContract.messageUri.toString().replace("/message", "/body")), body);
        ContentValues from = new ContentValues();
        from.put("address", address);
        from.put("address_type", 0);
        host.app.getContentResolver().insert(Uri.parse(MessageContract.messageUri.toString()
                .replace("/message", "/address/message/" + id)), from);
        return id;
    }

    /**
     * Every folder gets sortOrder 1; the returned row id is what rules and folderId queries refer
     * to.
     */
    private long addFolder(String name) {
        ContentValues v = new ContentValues();
        v.put("folderName", name);
        v.put("sortOrder", 1);
        return Long.parseLong(host.app.getContentResolver().insert(FolderColumns.folderUri, v).getLastPathSegment());
    }

    /**
     * Stores a recipient through update rather than insert, passing the number where a selection
     * usually goes; last_used_time is fixed at 1.
     */
    private void addRecipient(String number) {
        ContentValues v = new ContentValues();
        v.put("phone_number", number);
        v.put("last_used_time", 1L);
        v.put("type", 1);
        host.app.getContentResolver().update(RecentRecipientContract.recentRecipientsUri, v, number, null);
    }

    /**
     * Sets both the Global and the System airplane flag so code reading either sees the same
     * state; the internal backup only proceeds with it on.
     */
    private void airplaneMode(boolean on) {
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    /**
     * Tab contents are checked as intents because embedded activities are not run; the send/recv
     * and address tabs must name their own activity classes.
     */
    @Test
    public void settingTabsHoldCommonSendRecvAndAddressInTheTasksVariant() {
        TabActivity tabs = open(SettingTabsActivity.class);
        assertEquals(PreferenceCommonActivity.class.getName(), tabIntent(tabs, "tag_common_tab").getComponent().getClassName());
        assertEquals(PreferenceSendRecvActivity.class.getName(), tabIntent(tabs, "tag_send_recv_tab").getComponent().getClassName());
        assertEquals(PreferenceMailAddrActivity.class.getName(), tabIntent(tabs, "tag_mail_addr_tab").getComponent().getClassName());

        // Committed before the second open so the new activity reads simple mode: the common tab
        // then switches to the simple activity and the send/recv tab carries the simple_ui extra.
        prefs.edit().putBoolean("pref_key_simple_mode", true).commit();
        TabActivity simple = open(SettingTabsActivity.class);
        assertEquals(SimplePreferenceCommonActivity.class.getName(), tabIntent(simple, "tag_common_tab").getComponent().getClassName());
        assertTrue(tabIntent(simple, "tag_send_recv_tab").getBooleanExtra("simple_ui", false));
    }

    /** The intent a tab shows (Robolectric keeps tabs in its TabHost shadow and does not run embedded activities). */
    private static Intent tabIntent(TabActivity tabs, String tag) {
        // Unwraps two shadows: the TabHost shadow finds the spec by its tag, and the spec's shadow
        // gives back the intent it was given as content.
        return Shadow.<ShadowTabHost.ShadowTabSpec>extract(
                ((ShadowTabHost) Shadow.extract(tabs.getTabHost()))
                        .getSpecByTag(tag)).getContentAsIntent();
    }

    /**
     * Font size is seeded as 20 and must come back as the default 16 after the positive button,
     * while the own mail address seeded alongside must survive the reset.
     */
    @Test
    public void restoreDefaultsClearsSettingsButKeepsTheOwnAddress() {
        prefs.edit().putString("pref_key_font_size", "20").putString("pref_key_local_mail_address", "me@example.jp").commit();
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_restore_default_setting");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("16", prefs.getString("pref_key_font_size", null));
        assertEquals("me@example.jp", prefs.getString("pref_key_local_mail_address", null));
    }

    /**
     * Twelve messages against a limit of 10: the alert must name 12 - 10 = 2 messages to delete,
     * and after confirming, the deletion must leave exactly 10 rows.
     */
    @Test
    public void autoDeleteAsksForTheLimitThenDeletesTheOldestBeyondIt() {
        for (int i = 0; i < 12; i++) {
            addMessage("a@example.jp", -1);
        }
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_auto_delete");
        // The auto-delete click starts the number picker activity rather than a dialog;
        // onSet(null) stands for its set button, which ignores the view argument here.
        NumberPickerDialogActivity picker = (NumberPickerDialogActivity) host.top();
        ((EditText) picker.findViewById(R.id.edit_number)).setText("10");
        picker.onSet(null);
        host.settle();
        assertTrue(host.text().contains(a.getString(R.string.change_mail_limit_alert, 2)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        // Polled because the deletion finishes after the confirm returns; the limit store must
        // then hold 10 and the checkbox must stay ticked.
        assertTrue(host.await(() -> count(MessageContract.messageUri, null) == 10, 10));
        assertEquals(10, MessageLimitManager.getInstance(host.app).getMessageLimit());
        assertTrue(((CheckBoxPreference) a.findPreference("pref_key_auto_delete")).isChecked());
    }

    @Test
    public void resetRecentRecipientsEmptiesTheList() {
        addRecipient("09011112222");
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_reset_recently_used_lists");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(RecentRecipientContract.recentRecipientsUri, null));
    }

    @Test
    public void resetPreinstallRunsWithProgressAndStorageInfoShowsFreeSpace() {
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_reset_preinstall");
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The progress dialog is captured right after the confirm, because any later dialog() call
        // could return a different dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(host.await(() -> !progress.isShowing(), 20));

        click(a, "pref_key_check_storeage_info");
        assertTrue(dialog().isShowing());
        String free = ((TextView) dialog().findViewById(R.id.phone_available_space_value)).getText().toString();
        assertFalse(free.isEmpty());
    }

    /**
     * Answering no in the full settings screen must leave simple mode off; confirming in the
     * simple screen must finish it with result code 1 for the activity that started it.
     */
    @Test
    public void simpleModeSwitchAsksFirstAndUndoesOnNo() {
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_simple_mode");
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new MailSettings(host.app).isSimpleMode());

        Activity simple = host.start(new Intent(host.app, SimplePreferenceCommonActivity.class));
        click((PreferenceActivity) simple, "pref_key_simple_mode");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(simple.isFinishing());
        assertEquals(1, shadowOf(simple).getResultCode());
    }

    /**
     * Each click toggles the checkbox, and MailSettings must follow it both ways, on then off.
     */
    @Test
    public void spamFolderSwitchFollowsTheCheckbox() {
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_spam_mail_folder");
        assertTrue(new MailSettings(host.app).isSpamMailFolder());
        click(a, "pref_key_spam_mail_folder");
        assertFalse(new MailSettings(host.app).isSpamMailFolder());
    }

    @Test
    public void sortFoldersMovesInboxMailByTheRules() {
        long folder = addFolder("Friends");
        host.app.getContentResolver().insert(RuleContract.rulesUri,
                new SenderRule(-1L, 0, folder, "friend@example.jp").toContentValues());
        RuleManager.getInstance(host.app).reload();
        long id = addMessage("friend@example.jp", -1);
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_sort_folder");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> count(MessageContract.messageUri, "folderId=" + folder + " and Message._id=" + id) == 1, 10));
    }

    /**
     * Backs up with airplane mode on, wipes messages and recipients, flips the spam setting, then
     * restores from the same screen.
     */
    @Test
    public void internalBackupWritesAnMbkThatRestoresMessagesFoldersAndRecipients() {
        airplaneMode(true);
        addMessage("friend@example.jp", -1);
        addFolder("Friends");
        addRecipient("09011112222");
        prefs.edit().putBoolean("pref_key_spam_mail_folder", true).commit();
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_internal_bakcup_restore");
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The first argument prints the current dialog message when the wait times out, so a
        // failure shows what the backup reported instead.
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()), host.await(() -> String.valueOf(shadowOf(dialog()).getMessage()).contains(a.getString(R.string.internal_backup_finish_success)), 20));
        // Exactly one backup file with the .mbk ending must exist in the legacy backup directory.
        String[] files = a.getLegacyBackupDir().list();
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith(".mbk"));
        host.press(DialogInterface.BUTTON_POSITIVE);

        host.app.getContentResolver().delete(MessageContract.messageUri, null, null);
        host.app.getContentResolver().delete(RecentRecipientContract.recentRecipientsUri, null, null);
        prefs.edit().putBoolean("pref_key_spam_mail_folder", false).commit();
        // The backup screen finishes itself once the finish dialog is confirmed, so the restore
        // runs in a newly opened activity.
        assertTrue(a.isFinishing());
        PreferenceCommonActivity b = open(PreferenceCommonActivity.class);
        click(b, "pref_key_internal_bakcup_restore");
        // The second row of the backup/restore option list starts the restore; two confirmations
        // follow.
        choose(1);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> count(MessageContract.messageUri, null) == 1, 20));
        assertEquals(1, count(RecentRecipientContract.recentRecipientsUri, null));
        // Folders were never deleted, so a count of 1 also shows the restore did not add a second
        // "Friends" folder; the spam setting coming back true shows settings are restored too.
        assertEquals(1, count(FolderColumns.folderUri, "folderName='Friends'"));
        assertTrue(new MailSettings(host.app).isSpamMailFolder());
    }

    /**
     * Without airplane mode the backup must stop with the airplane-mode error; the external
     * restore then reads a .vmg file written by MessageUtil into getBackupDir(1).
     */
    @Test
    public void backupNeedsAirplaneModeAndExternalRestoreReadsVmgFiles() throws Exception {
        airplaneMode(false);
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_internal_bakcup_restore");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains(a.getString(R.string.err_turn_on_airplane_mode)));

        long id = addMessage("friend@example.jp", -1);
        File dir = a.getBackupDir(1);
        dir.mkdirs();
        // The file is written with UTF-8 and closed by try-with-resources before the message is
        // deleted, so the restore can read it back whole.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "1.vmg")), "UTF-8")) {
            MessageUtil.writeMessage(host.app,
                    MailMessage.load(host.app, id), w);
        }
        host.app.getContentResolver().delete(MessageContract.messageUri, null, null);
        airplaneMode(true);
        PreferenceCommonActivity b = open(PreferenceCommonActivity.class);
        click(b, "pref_key_external_bakcup_restore");
        // Rows are picked by position, then confirmed; the restore must bring the message count
        // from 0 back to 1.
        choose(1);
        host.press(DialogInterface.BUTTON_POSITIVE);
        choose(3);
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> count(MessageContract.messageUri, null) == 1, 20));
    }

    /**
     * When the companion app is absent, the external backup dialog must say so, and its positive
     * button must open a store page for that app's package.
     */
    @Test
    public void externalBackupOffersTheStorePageWhenThePimAppIsMissing() {
        PreferenceCommonActivity a = open(PreferenceCommonActivity.class);
        click(a, "pref_key_external_bakcup_restore");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.text().contains(a.getString(R.string.external_backup_restore_app_not_found)));
        host.press(DialogInterface.BUTTON_POSITIVE);
        // The store intent is the most recently started one, so it is read from the end of
        // host.started.
        Intent store = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("jp.co.softbank.mb.pim"));
    }

    @Test
    public void sendRecvSummariesFollowChoicesAndSimEntryOpensManageSim() {
        PreferenceSendRecvActivity a = open(PreferenceSendRecvActivity.class);
        click(a, "pref_key_compose_charset");
        choose(1);
        ListPreference charset = (ListPreference) a.findPreference("pref_key_compose_charset");
        assertEquals(charset.getEntries()[1], charset.getSummary());
        assertEquals(charset.getEntryValues()[1].toString(), new MailSettings(host.app).getComposeCharset());

        // The SIM entry must start ManageSimMessages; intents without a component are skipped so
        // the class-name check cannot throw.
        click(a, "pref_key_manage_sim_messages");
        assertTrue(host.started.stream().anyMatch(i -> i.getComponent() != null
                && ManageSimMessages.class.getName().equals(i.getComponent().getClassName())));
    }

    /**
     * The click must send the subscriber authentication action; once the completion toast appears,
     * the Wi-Fi account saved in MailSettings must carry Host.SUBSCRIBER_ID.
     */
    @Test
    public void wifiAccountSetUpAuthenticatesThroughMailServiceAndReportsTheResult() {
        PreferenceSendRecvActivity a = open(PreferenceSendRecvActivity.class);
        click(a, "pref_key_wifi_user_set_up");
        assertTrue(host.started.stream().anyMatch(i -> "jp.ne.talsalin.decoremail.SUBSCRIBER_AUTHENTICATION".equals(i.getAction())));
        assertTrue(host.await(() -> a.getString(R.string.wifi_setup_complete).equals(ShadowToast.getTextOfLatestToast()), 30));
        assertEquals(Host.SUBSCRIBER_ID, new MailSettings(host.app).getWifiImsi());
    }

    /**
     * Row 0 of the address dialog must open a view intent; row 1 opens a text dialog whose entry
     * is saved on OK. The phone number is typed into the activity's mAddressEdit field and saved
     * the same way.
     */
    @Test
    public void ownAddressByCarrierPageOrByHandAndOwnNumberByHand() {
        PreferenceMailAddrActivity a = open(PreferenceMailAddrActivity.class);
        click(a, "pref_key_local_mail_address");
        choose(0);
        assertEquals(Intent.ACTION_VIEW, host.started.get(host.started.size() - 1).getAction());
        click(a, "pref_key_local_mail_address");
        choose(1);
        ((EditText) dialog().findViewById(R.id.mail_address_edit_text)).setText("me@example.jp");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("me@example.jp", prefs.getString("pref_key_local_mail_address", null));

        click(a, "pref_key_local_phone_number");
        a.mAddressEdit.setText("09012345678");
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("09012345678", prefs.getString("pref_key_local_phone_number", null));
    }

    @Test
    public void debugServerSettingsAreWhatMailConfigConnectsTo() {
        ServerSettingActivity s = open(ServerSettingActivity.class);
        ((EditText) s.findViewById(R.id.smtp_host)).setText("smtp.test");
        ((EditText) s.findViewById(R.id.smtp_port)).setText("2465");
        ((EditText) s.findViewById(R.id.imap_host)).setText("imap.test");
        ((EditText) s.findViewById(R.id.imap_port)).setText("2993");
        ((CheckBox) s.findViewById(R.id.trust_all)).setChecked(true);
        ((EditText) s.findViewById(R.id.dns_timeout)).setText("");
        // An empty DNS timeout must keep the apply button disabled; filling in 30 lets
        // applyWifiSetting store the values.
        assertFalse(s.findViewById(R.id.apply_btn).isEnabled());
        ((EditText) s.findViewById(R.id.dns_timeout)).setText("30");
        s.applyWifiSetting(null);
        host.settle();
        MailConfig config = new MailConfig(host.app);
        // MailConfig built afresh must build its secure URLs from the host:port pairs just typed,
        // such as imap.test:2993.
        assertTrue(config.getSecureIncomingUrl(), config.getSecureIncomingUrl().contains("imap.test:2993"));
        assertTrue(config.getSecureOutgoingUrl().contains("smtp.test:2465"));
        assertTrue(DebugSettings.getInstance(host.app).isTrustAllCertificates());

        ServerSettingActivity g = open(ServerSettingActivity.class);
        // Menu.FIRST switches the screen to the 3G form; its applied IMAP host must show up in the
        // plain incoming URL.
        shadowOf(g).clickMenuItem(Menu.FIRST);
        ((EditText) g.findViewById(R.id.imap_host)).setText("imap3g.test");
        g.apply3GSetting(null);
        assertTrue(new MailConfig(host.app).getIncomingUrl().contains("imap3g.test"));

        // With the dummy option ticked, the user name entered must be stored in DebugSettings as
        // the Wi-Fi test user.
        WifiAuthServerSettingActivity w = open(WifiAuthServerSettingActivity.class);
        ((CheckBox) w.findViewById(R.id.use_dummy)).setChecked(true);
        w.userNameEdit.setText("tester");
        w.passwordEdit.setText("pw");
        w.applySetting(null);
        assertEquals("tester", DebugSettings.getInstance(host.app).getWifiTestUserName(""));
    }

    @Test
    public void autoRetrieveWithAnotherSimsAccountShowsTheNotAcquiredDialog() {
        MailServer.wifi(host.app);
        // the account saved belongs to another SIM: it is not this subscriber's
        new MailSettings(host.app).saveWifiAccount("440209999999999", "pw");
        // The SIM reports a subscriber id different from the saved account's, so the auto-retrieve
        // service must show the not-acquired dialog activity.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setSubscriberId("440201111111111");
        host.app.startService(new Intent("jp.ne.talsalin.decoremail.AUTO_RETRIEVE_NEW_MAILS")
                .setClass(host.app, MailService.class));
        assertTrue(host.await(() -> host.top() instanceof SetWifiDialogActivity, 30));
        assertTrue(host.text().contains(host.app.getString(R.string.wifi_account_not_acquire_dialog_message)));
        // Confirming must close that dialog activity, so it is no longer on top.
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(host.top() instanceof SetWifiDialogActivity);
    }

    /**
     * A rule added in the dialog is saved only when sortRule runs: 0 rows after OK, 1 row after
     * sorting.
     */
    @Test
    public void ruleEditorAddsSenderRuleSavedOnOkAndStopsAtTwenty() {
        long folder = addFolder("Friends");
        RuleListActivity r = (RuleListActivity) host.start(new Intent(host.app, RuleListActivity.class)
                .putExtra("folder_id", folder).putExtra("sender", "friend@example.jp"));
        r.addRule(null);
        choose(0);
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count(RuleContract.rulesUri, null));
        r.sortRule(null);
        host.settle();
        assertEquals(1, count(RuleContract.rulesUri, "ruler_folderId=" + folder));
        assertTrue(RuleManager.getInstance(host.app).getRuleCount() > 0);

        // This list opens on the same folder that already holds the saved rule, so 1 + 19 added
        // rules reach 20, and the add button must then be disabled.
        RuleListActivity full = (RuleListActivity) host.start(new Intent(host.app, RuleListActivity.class)
                .putExtra("folder_id", folder));
        for (int i = 0; i < 19; i++) {
            full.addRule(null);
            choose(2);
            ((EditText) dialog().findViewById(R.id.sender_editor)).setText("s" + i);
            host.press(DialogInterface.BUTTON_POSITIVE);
        }
        assertFalse(full.findViewById(R.id.add_rule).isEnabled());
    }

    /**
     * Inserting a message must start the widget update action, and the update service must then
     * stop itself.
     */
    @Test
    public void messageChangesStartTheWidgetRefreshWhichEndsAtOnce() {
        addMessage("a@example.jp", -1);
        host.settle();
        assertTrue(host.started.stream().anyMatch(i -> AppWidgetUpdateService.updateAction.equals(i.getAction())));
        assertTrue(shadowOf(host.services.get(AppWidgetUpdateService.class)).isStoppedBySelf());
    }
}
