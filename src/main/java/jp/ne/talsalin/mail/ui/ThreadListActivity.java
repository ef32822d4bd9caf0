/*
 * Lists mail threads from ThreadRegroupUris through an asynchronous query handler, switching
 * between normal and spam threads with the spamMode flag. Changing modes re-runs the query with a
 * selection on thread_type and updates the title and both toolbars together; in spam mode the back
 * key returns to the normal list. Deletions go through the same handler as deletes on
 * MessageContract.messageUri, either for the thread chosen in the context menu, kept in
 * selectedThreadId for the confirm dialog, or for all messages. The activity listens for recipient
 * changes from onCreate to onDestroy and refreshes the adapter when they arrive.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.provider.ThreadRegroupUris;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Shows the mail threads, either the normal ones or the spam threads.
 */
public class ThreadListActivity extends BaseModeActivity implements OnDataChangedListener {
    /**
     * Column order matters: onListItemClick reads recipient_ids by index 3 rather than by name.
     */
    public final static String[] PROJECTION = new String[] {
    		"_id",
            "date",
            "message_count",
            "recipient_ids",
            "snippet",
            "has_attachment",
            "read",
            "has_draft",
            "error"
     };
    private static final int MESSAGE_CONTEXT_MENU_ID_DELETE_THREAD = 1;
    private static final int MESSAGE_CONTEXT_MENU_ID_SHOW_CONTACTS = 2;
    private static final int DIALOG_SERVER_MAIL_OPTIONS_ID = 0;
    private static final int DIALOG_DELETE_THREAD_ID = 11;
    private static final int DIALOG_DELETE_ALL_THREADS_ID = 12;
    private static final int DIALOG_WAITING_DELETE_THREAD_ID = 13;
    private static final int DIALOG_SPAM_CONFIRM_ID = 14;
    private static final int MENU_SWITCH_LIST_MODE = 1;
    private static final int MENU_SERVER_MAIL_OPTIONS = 2;
    private static final int MENU_SHOW_SPAM_MODE = 3;
    private static final int MENU_SHOW_ABOUT = 4;
    private static final int MENU_DELETE_THREADS = 5;
    /**
     * True while spam threads are shown; it drives the query selection, title, toolbars, visible
     * menu items, back key and the delete-all dialog text.
     */
    private boolean spamMode;
    private View normalToolbar;
    private View backToolbar;
    private TextView emptyView;
    private ThreadListQueryHandler threadQueryHandler;
    private MailSettings mailSettings;
    ThreadListAdapter threadAdapter;
    /**
     * Thread chosen from the context menu, set before the delete dialog is shown so the dialog's
     * listener can read it later.
     */
    int selectedThreadId;

    private AlertDialog createConfirmDialog(int resId, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_dialog_delete_title).setCancelable(true)
                .setPositiveButton(R.string.alert_dialog_delete, listener)
                .setNegativeButton(R.string.no, null).setMessage(resId).create();
    }

    /**
     * Simple mode leaves both views untouched. Otherwise a count of zero hides the list and shows
     * emptyView, and any other count does the reverse.
     */
    void updateEmptyView(int count) {
    	if (isSimpleMode()) {
    		return;
    	}
        if (count == 0) {
            getListView().setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the spam threads.
     */
    final void showSpamThreads() {
        spamMode = true;
        startThreadQuery();
        updateTitle();
        updateToolbar();
    }

    /**
     * Switches back to the normal threads.
     */
    private void showNormalThreads() {
        spamMode = false;
        startThreadQuery();
        updateTitle();
        updateToolbar();
    }

    /**
     * Starts querying the threads of the current mode.
     */
    private void startThreadQuery() {
        // Spam mode gives "thread_type=3 AND message_count>0" and normal mode "thread_type!=3 AND
        // message_count>0", so threads with no messages appear in neither list.
        String query = (spamMode ? "thread_type=3"
                : "thread_type!=3") + " AND message_count>0";
        // Created on the first query and reused afterwards; deleteThread and deleteAllMessages use
        // it without a null check, so a query must have run before any delete.
        if (threadQueryHandler == null) {
            threadQueryHandler = new ThreadListQueryHandler(this, getContentResolver());
        }
        setProgressVisible(true);
        // Token 256 with no cookie; newest threads come first.
        threadQueryHandler.startQuery(256,
                null, ThreadRegroupUris.CONTENT_URI, PROJECTION, query, null,
                "date desc");
    }

    /**
     * Shows the toolbar that fits the current mode.
     */
    private void updateToolbar() {
        normalToolbar.setVisibility(spamMode ? View.GONE : View.VISIBLE);
        backToolbar.setVisibility(spamMode ? View.VISIBLE : View.GONE);

    }

    /**
     * Sets the title that fits the current mode.
     */
    private void updateTitle() {
        setTitleText(spamMode ? getString(R.string.spam_mail_threads) : getString(R.string.app_label));
    }

    /**
     * Deletes the messages of the given thread, except those in a transfer state.
     */
    protected void deleteThread(int id) {
    	// For id 42 in a non-debug build the selection becomes "threadId = 42 AND status != 2 AND
    	// status != 4 AND status != 6 AND locked != 1". Debug builds leave off the locked clause,
    	// so locked messages are deleted as well.
    	String selection = "threadId = " + id;
    	selection += " AND status != 2";
    	selection += " AND status != 4";
    	selection += " AND status != 6";

        if (!MailConfig.isDebugBuild()) {
        	selection += " AND locked != 1";
        }
        // The delete runs asynchronously through the query handler with token 0 and no cookie.
        threadQueryHandler.startDelete(0, null, MessageContract.messageUri, selection, null);
    }

    public void backToTopScreen(View view) {
        showNormalThreads();
    }

    @Override
    protected void processIntent(Intent intent) {
        super.processIntent(intent);
        registerForContextMenu(getListView());
        // mailSettings is created here and read by the spam menu item in onOptionsItemSelected.
        mailSettings = new MailSettings(this);
    }

    @Override
    public void onDataChanged() {
        // The null check covers change notifications that arrive before an adapter has been set.
        if (threadAdapter != null) {
            threadAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void initViews() {
        startThreadQuery();
    }

    @Override
    protected void refreshData() {
    	// Nothing is started while the activity is already finishing.
    	if (isFinishing()) {
    		return;
    	}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stays on the thread list only when folder mode is off and simple mode is inactive;
        // otherwise, including when the preference was never set, it opens the folder list and
        // finishes this screen.
        if (!prefs.getBoolean("message_folder_mode", true) && !isSimpleMode()) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(this, MessageFolderListActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Deletes all messages, or only the spam folder's messages in spam mode.
     */
    protected void deleteAllMessages() {

    	// Clauses are joined with " AND " only when one already exists: a non-debug spam delete
    	// gives "locked != 1 AND folderId = -5", a debug spam delete only "folderId = -5".
    	String selection = "";
    	if (!MailConfig.isDebugBuild()) {
    		selection += "locked != 1";
    	}
    	if (spamMode) {
    		if (selection.length() > 0) {
    			selection += " AND ";
    		}
    		selection += "folderId = -5";
    	}
        threadQueryHandler.startDelete(0, null, MessageContract.messageUri, selection, null);
    }

    @Override
    public void onBackPressed() {
        // In spam mode back returns to the normal list instead of closing the screen.
        if (spamMode) {
            showNormalThreads();
        } else {
            finish();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        // The thread id is stored before the switch so the delete confirm dialog's listener can
        // use it after this menu has closed.
        selectedThreadId = threadAdapter.getIdAt(info.position);
        boolean isShowSuper = true;
        ContactListAdapter contactsListAdapter;
        Builder builder = null;
        switch (item.getItemId()) {
        case MESSAGE_CONTEXT_MENU_ID_DELETE_THREAD:
            showDialog(DIALOG_DELETE_THREAD_ID);
            isShowSuper = false;
            break;
        case MESSAGE_CONTEXT_MENU_ID_SHOW_CONTACTS:
            ArrayList<String> addresses = threadAdapter.getRecipientAddresses(info.position);
            contactsListAdapter = new ContactListAdapter(this, addresses, null, null, isSimpleMode());
            // Duplicate addresses among the thread's recipients are dropped and no row starts
            // selected before the list is shown.
            contactsListAdapter.removeDuplicates();
            contactsListAdapter.clearSelection();
            builder = new Builder(this);
            builder.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic"));
            // This dialog is built and shown directly, not through showDialog, so a new one with
            // the current thread's recipients is made each time.
            builder.setTitle(R.string.show_contacts).setAdapter(contactsListAdapter, null).show();
            isShowSuper = false;
            break;
        default:
            break;
        }
        if (!isShowSuper) {
        	return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy; recipient changes arrive through onDataChanged.
        RecipientAddress.addListener(this);
        normalToolbar = findViewById(R.id.toolbar_normal);
        backToolbar = findViewById(R.id.toolbar_back);
        emptyView = (TextView) findViewById(R.id.empty_thread);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(R.string.message_context_menu_title);
        menu.add(0, MESSAGE_CONTEXT_MENU_ID_DELETE_THREAD, 0, R.string.menu_delete_thread);
        // The show contacts entry is added only for threads that have recipients.
        if (threadAdapter.hasRecipients(info.position)) {
            menu.add(0, MESSAGE_CONTEXT_MENU_ID_SHOW_CONTACTS, 0, R.string.show_contacts);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog confirmDialog;
        switch (id) {
        case DIALOG_DELETE_THREAD_ID:
            confirmDialog = createConfirmDialog(R.string.confirm_delete_conversation,
                    new ThreadListDeleteListener(this));
            return confirmDialog;
        case DIALOG_DELETE_ALL_THREADS_ID:
            // The text chosen here reflects spamMode when the dialog is first created; because the
            // dialog is cached, onPrepareDialog sets it again on each show.
            confirmDialog = createConfirmDialog(spamMode ? R.string.confirm_delete_all_spam_conversations
                    : R.string.confirm_delete_all_conversations, new ThreadListConfirmListener(
                    this));
            return confirmDialog;
        case DIALOG_WAITING_DELETE_THREAD_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"));
            progressDialog.setTitle(R.string.delete);
            progressDialog.setMessage(getString(R.string.delete_progressbar_info));
            return progressDialog;
        case DIALOG_SPAM_CONFIRM_ID:
            // The spam confirm dialog comes from MessageUtil, with the refresh task built with
            // this activity as its confirm action.
            return MessageUtil.createSpamFolderConfirmDialog(this, new ThreadListRefreshTask(this),
                    null);
        default:
            break;
        }
        // Ids not handled here, including DIALOG_SERVER_MAIL_OPTIONS_ID, go to the superclass.
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SWITCH_LIST_MODE, 0, R.string.menu_switch_mode).setIcon(
                SkinResourceManager.getDrawable("ic_menu_switch_mode"));

        menu.add(0, MENU_SERVER_MAIL_OPTIONS, 1, R.string.server_mail).setIcon(
                SkinResourceManager.getDrawable("ic_menu_server_mail"));
        menu.add(0, MENU_SHOW_SPAM_MODE, 2, R.string.spam_mail_threads).setIcon(
                SkinResourceManager.getDrawable("ic_menu_spam_mail"));
        menu.add(0, MENU_DELETE_THREADS, 3, R.string.menu_delete_all_thread).setIcon(
                SkinResourceManager.getDrawable("ic_menu_delete"));

        menu.add(0, MENU_SHOW_ABOUT, 4, R.string.menu_about).setIcon(
                SkinResourceManager.getDrawable("ic_menu_info_details"));
        return true;
    }

    @Override
    protected void onDestroy() {
        RecipientAddress.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, ThreadMessageListActivity.class);
        intent.putExtra(BaseColumns._ID, id);
        intent.putExtra("is_spam_thread", spamMode);
        Cursor c = (Cursor) threadAdapter.getItem(position);
        // Column 3 of PROJECTION is recipient_ids, passed on together with the thread id and the
        // spam flag.
        intent.putExtra("recipient_ids", c.getString(3));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isShowSuper = false;
        Intent intent = new Intent();
        switch (item.getItemId()) {
        case MENU_SWITCH_LIST_MODE:
            switchMode(null);
            break;
        case MENU_SERVER_MAIL_OPTIONS:
            showDialog(DIALOG_SERVER_MAIL_OPTIONS_ID);
            break;
        case MENU_SHOW_ABOUT:
            startActivity(new Intent(this, ViewAboutActivity.class));
            break;
        case MENU_DELETE_THREADS:
            showDialog(DIALOG_DELETE_ALL_THREADS_ID);
            break;
        case MENU_SHOW_SPAM_MODE:
            // When the setting asks for confirmation, the spam list is reached through the confirm
            // dialog; otherwise it switches straight away.
            if (mailSettings.isSpamConfirmDialog()) {
                showDialog(DIALOG_SPAM_CONFIRM_ID);
            } else {
                showSpamThreads();
            }
            break;
        default:
            isShowSuper = true;
        }
        // Returns false for the items handled above and true for any other, without calling the
        // superclass.
        return isShowSuper;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DIALOG_DELETE_ALL_THREADS_ID:
            ((AlertDialog) dialog).setMessage(getText(spamMode ? R.string.confirm_delete_all_spam_conversations
                    : R.string.confirm_delete_all_conversations));
            break;
        default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In spam mode only the delete-all item stays visible, and its dialog then asks about spam
        // threads.
        menu.findItem(MENU_SWITCH_LIST_MODE).setVisible(!spamMode);
        menu.findItem(MENU_SERVER_MAIL_OPTIONS).setVisible(!spamMode);
        menu.findItem(MENU_SHOW_SPAM_MODE).setVisible(!spamMode);
        menu.findItem(MENU_SHOW_ABOUT).setVisible(!spamMode);
        return true;
    }

    /**
     * Switches the list display mode.
     */
    public void switchMode(View view) {
        WcmMailApp.switchListMode(this, false);
    }

}
