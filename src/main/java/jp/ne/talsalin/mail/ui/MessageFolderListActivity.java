package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.MessageContract;

/**
 * Home screen of the folder mode: inbox, sent, drafts and spam.
 */
public class MessageFolderListActivity extends BaseModeActivity {
    /**
     * Row positions; they must match the order of the folders array in initViews.
     */
    private static final int ROW_INBOX = 0;
    private static final int ROW_SENT = 1;
    private static final int ROW_DRAFT = 2;
    private static final int ROW_SPAM = 3;
    private static final int MENU_SWITCH_LIST_MODE = 1;
    private static final int MENU_SERVER_MAIL_OPTIONS = 2;

    @Override
    protected void initViews() {
        String[] folders = {
                getString(R.string.main_folder),
                getString(isSimpleMode() ? R.string.sentbox_label_simple : R.string.sentbox_label),
                getString(R.string.draftbox_label),
                getString(isSimpleMode() ? R.string.spam_box_folder_simple : R.string.spam_box_folder)
        };
        int[] unread = new int[folders.length];
        // Each row holds a folderId and a count of its unread (flagRead=0) messages.
        Cursor c = getContentResolver().query(MessageContract.folderUri, new String[] { "folderId", "_count" },
                "flagRead=0", null, null);
        while (c.moveToNext()) {
            long folder = c.getLong(0);
            // Ids from -1 up add into the inbox row; -2, -3 and -5 go to sent, drafts and spam;
            // other ids are ignored. For example, rows (0, 3) and (7, 2) give an inbox count of 5.
            int row = folder >= -1 ? ROW_INBOX : folder == -2 ? ROW_SENT : folder == -3 ? ROW_DRAFT
                    : folder == -5 ? ROW_SPAM : -1;
            if (row >= 0) {
                unread[row] += c.getInt(1);
            }
        }
        c.close();
        for (int i = 0; i < folders.length; i++) {
            // A count of 5 appends " (5)"; a count of 0 leaves the label unchanged.
            folders[i] += unread[i] > 0 ? " (" + unread[i] + ")" : "";
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders));
    }

    @Override
    protected void refreshData() {
        if (isFinishing()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Folder mode defaults to on, and simple mode always stays here. Otherwise the thread list
        // replaces this screen.
        if (prefs.getBoolean("message_folder_mode", true) || isSimpleMode()) {
            initViews();
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, ThreadListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void showNewMailNotice(Cursor cursor) {
        super.showNewMailNotice(cursor);
        // Unread counts are rebuilt after a new-mail notice.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SWITCH_LIST_MODE, 0, R.string.menu_switch_mode).setIcon(
                SkinResourceManager.getDrawable("ic_menu_switch_mode"));
        menu.add(0, MENU_SERVER_MAIL_OPTIONS, 1, R.string.server_mail).setIcon(
                SkinResourceManager.getDrawable("ic_menu_server_mail"));
        return true;
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent;
        switch (position) {
        case ROW_INBOX:
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Subfolder mode defaults to on.
            intent = new Intent(this, prefs.getBoolean("pref_key_subfolder_mode", true)
                    ? InBoxFolderListActivity.class : InboxAllMessageListActivity.class);
            break;
        case ROW_SENT:
            intent = new Intent(this, SentMessageListActivity.class);
            intent.putExtra("folderId", -2);
            break;
        case ROW_DRAFT:
            intent = new Intent(this, DraftMessageListActivity.class);
            intent.putExtra("folderId", -3);
            break;
        // The list has only four rows, so any other position falls back to spam.
        case ROW_SPAM:
        default:
            intent = new Intent(this, SpamMessageListActivity.class);
            intent.putExtra("folderId", -5);
            break;
        }
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SWITCH_LIST_MODE:
            switchMode(null);
            return true;
        case MENU_SERVER_MAIL_OPTIONS:
            showDialog(0);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Switches the list display mode.
     */
    public void switchMode(View view) {
        WcmMailApp.switchListMode(this, true);
    }

}
