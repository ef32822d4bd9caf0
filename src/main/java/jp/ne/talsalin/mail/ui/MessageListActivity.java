/*
 * Shows the messages of one mail folder as a list and drives sorting, multi-select delete, move
 * and lock/unlock, and per-row actions such as forward, lock toggle and contact lookup. The folder
 * id comes from the launching intent, and startListQuery runs an asynchronous query through
 * queryHandler whose where clause and sort order follow folderId and sortMode. Deleting is a
 * chain: the ids are gathered into selectedMessageIds and selectedServerIds, then either
 * DeleteServerMailDialogActivity (request code 2) or the confirm dialog is shown. A confirmed
 * result reaches confirmDeleteSelected, which starts the asynchronous delete behind a progress
 * dialog. A separate status cursor on MailUris.queryUri, watched by contentObserver, tells
 * isAnyTaskRunning whether background work is pending. The adapter's mode (none, delete, move,
 * lock/unlock) decides what a tap does and which toolbar buttons are shown or enabled.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

public abstract class MessageListActivity extends
        BaseMailOperateListActivity {

    /**
     * Dialog ids for showDialog; onCreateDialog maps each one to the dialog it builds.
     */
    private static final int DIALOG_SORT = 10;

    private static final int WIFI_ALERT_DIALOG = 11;

    private static final int ASYNC_QUERY_PROGRESS = 12;

    private static final int DRAFT_DELETE = 13;

    private static final int MESSAGE_DELETE_FAILED = 14;

    /**
     * Tokens passed to queryHandler.startUpdate so the handler can tell which lock/unlock update
     * has finished; 0 is used for an update that is not the last one issued.
     */
    protected static final int LOCK_UNLOCK = 1;

    protected static final int LOCK_LOCK = 2;

    /**
     * Registered on the status cursor in onCreate, so changes to that cursor's data reach this
     * activity through the observer.
     */
    private final ContentObserver contentObserver = new MessageListContentObserver(
            this, new Handler());

    protected Button selectAllButton;

    protected Button deleteSelectButton;

    protected Button lockUnlockSelectButton;

    protected Button moveSelectButton;

    protected Button sortButton;
    
    protected Button moveInInboxButton;

    protected MessageListAdapter adapter;

    protected AsyncQueryHandler queryHandler;

    private TextView sortOrderTextView;

    private int sortMode;

    /**
     * Status cursor over MailUris.queryUri; column 0 is the "status" value that firstRowType
     * reads.
     */
    Cursor listCursor;

    private int folderId;

    /**
     * Message ids (Long) chosen for deletion; refilled by selectItem or loadSelectedIds before
     * each delete.
     */
    ArrayList selectedMessageIds;

    /**
     * Sync server ids, stored as Strings, of the chosen messages that also exist on the server; a
     * non-empty list sends the delete through DeleteServerMailDialogActivity.
     */
    ArrayList selectedServerIds;

    /**
     * Set to true when a delete starts and cleared whenever the list enters or leaves delete mode.
     */
    boolean deleting;

    Uri focusMessageUri;
    
    Uri currentMessageUri;

    private Button deleteInInboxButton;

    private Button deleteInSentboxButton;

    private Button deleteInDraftboxButton;

    /**
     * Weak reference to the delete progress dialog, assigned only when onCreateDialog first builds
     * it.
     */
    WeakReference progressDialogRef;

    /**
     * Choice returned by DeleteServerMailDialogActivity in the "delete_server_mail" extra, kept
     * for the rest of the delete.
     */
    boolean confirmDelete;

    private View emptyView;

    private static final String[] STATUS_PROJECTION = new String[] {
        "status"
    };

    private boolean hasItems(ArrayList arrayList) {
        return!arrayList.isEmpty();
    }

    /**
     * Runs a managed query for the first time, or whenever the old cursor is null or closed, and
     * attaches the observer only to that new cursor; an open cursor is just requeried, so the
     * observer is not registered twice.
     */
    private Cursor queryCursor(Cursor cursor, int folderId,
            ContentObserver contentObserver) {
        if (cursor == null || cursor.isClosed()) {
            cursor = managedQuery(MailUris.queryUri, STATUS_PROJECTION,
                    "type=?", new String[] {
                        String.valueOf(folderId)
                    }, null);
            cursor.registerContentObserver(contentObserver);
        } else {
            cursor.requery();
        }
        return cursor;
    }

    /**
     * Reports whether selectedServerIds has any entries; the argument is not read.
     */
    private boolean hasServerIds(ArrayList arrayList) {
        return!selectedServerIds.isEmpty();
    }

    /**
     * Returns the status of the first row of the status cursor, or -1 when there is no cursor or
     * it has no rows; moveToFirst also resets the cursor position each call.
     */
    int firstRowType() {
        return ((listCursor != null) && listCursor.moveToFirst()) ? listCursor
                .getInt(0) : -1;
    }

    /**
     * Starts an asynchronous delete of the given ids and shows the delete progress dialog; an
     * empty list does nothing and leaves deleting unchanged.
     */
    void deleteSelectedMessages(ArrayList arrayList) {
        if (!arrayList.isEmpty()) {
            deleting = true;
            showDialog(DRAFT_DELETE);
            if (arrayList.size() == 1) {
                // One id is deleted by its own URI. remove(0) runs while the arguments are built,
                // so the list passed as the cookie is already empty when the handler gets it.
                queryHandler.startDelete(0, arrayList,
                        ContentUris.withAppendedId(MessageContract.messageUri,
                                (Long) arrayList.remove(0)), null, null);
            } else {
                // Two or more ids go into one where clause against the message table URI, so a
                // single delete covers them all.
                String whereClause = MessageUtil.buildIdInClause(arrayList);
                queryHandler.startDelete(0, arrayList,
                        MessageContract.messageUri, whereClause, null);
            }
        }
    }

    /**
     * Choosing the mode that is already active does not re-run the list query.
     */
    void setSortModeInternal(int id) {
        if (sortMode != id) {
            sortMode = id;
            startListQuery();
        }
    }

    /**
     * Makes the single row at position the whole selection, for a delete from the row menu.
     */
    private void selectItem(int position) {
        selectedMessageIds.clear();
        selectedServerIds.clear();

        long messageId = adapter.getItemId(position);
        // The message id is always added, even for a locked row; only the server id depends on the
        // checks below.
        selectedMessageIds.add(Long.valueOf(messageId));
        // A server id is added only when the row may be deleted (locked rows count only if config
        // allows), is selectable and is a server mail. Example: an unlocked, selectable server row
        // gives one message id and one server id.
        if ((MailConfig.isLockedMessageDeletable() || !adapter.isLocked(position))
                && adapter.isSelectable(position) && isServerItem(position)) {
            Cursor cursor = (Cursor) adapter.getItem(position);
            // syncServerId is read as a long and kept as its decimal String form.
            long serverId = cursor
                    .getLong(cursor.getColumnIndexOrThrow("syncServerId"));
            selectedServerIds.add(String.valueOf(serverId));
        }
    }

    boolean isServerItem(int position) {
        Cursor cursor = (Cursor) adapter.getItem(position);
        return MessageUtil.isServerMail(cursor);
    }

    /**
     * Posts the update to the UI thread, so it can be called from the query handler or the
     * observer callback.
     */
    void refreshDeleteStatus() {
        runOnUiThread(new MessageListStatusUpdater(this));
    }

    /**
     * Issues one asynchronous update that applies contentValues to every id in the list; an empty
     * list issues nothing. The token and the list come back to the handler as the operation token
     * and cookie.
     */
    final void lockUnlockSelectedMessages(ContentValues contentValues,
            int operationLock, ArrayList contentLockUnlock) {
        if (!contentLockUnlock.isEmpty()) {
            String whereClause = MessageUtil
                    .buildIdInClause(contentLockUnlock);
            queryHandler.startUpdate(operationLock, contentLockUnlock,
                    MessageContract.messageUri, contentValues, whereClause,
                    null);
        }
    }

    /**
     * Confirmation shown when no server copy has to be deleted or the network is not available;
     * the buttons go to RetryDialogClickListener and EmptyDialogClickListener.
     */
    private AlertDialog createDeleteConfirmDialog() {
        return new AlertDialog.Builder(this)
                .setIcon(SkinResourceManager.getDrawable(
                        "alert_dialog_icon", isSimpleMode()))
                .setTitle(R.string.alert_dialog_delete_title)
                .setMessage(R.string.alert_dialog_delete_msg)
                .setPositiveButton(R.string.alert_dialog_delete,
                        new RetryDialogClickListener(this))
                .setNegativeButton(R.string.alert_dialog_Cancel,
                        new EmptyDialogClickListener(this)).create();
    }

    /**
     * Rebuilds both selection lists from the URIs the user checked in the adapter. With nothing
     * checked it leaves selection mode and both lists stay empty.
     */
    private void loadSelectedIds() {
        selectedMessageIds.clear();
        selectedServerIds.clear();

        // handle preselected items
        ArrayList preselectedItems = adapter.getSelectedUris();

        if (preselectedItems.size() == 0) {
            updateDeleteStateView();
        } else {
            int count = adapter.getCount();

            // Walks every row and keeps the ones whose URI is in the checked set. Example: 3
            // checked rows, one locked with locked deletion turned off, give 2 message ids.
            for (int i = 0; i < count; i++) {
                if (preselectedItems.contains(adapter.getItemUri(i))) {
                    // Unlike selectItem, a row that fails these checks adds neither its message id
                    // nor its server id.
                    if ((MailConfig.isLockedMessageDeletable() || !adapter.isLocked(i))
                            && adapter.isSelectable(i)) {
                        selectedMessageIds.add(Long.valueOf(adapter.getItemId(i)));

                        if (isServerItem(i)) {
                            Cursor cursor = (Cursor) adapter.getItem(i);

                            long serverId = cursor
                                    .getLong(cursor.getColumnIndexOrThrow("syncServerId"));
                            selectedServerIds.add(String.valueOf(serverId));
                        }
                    }
                }
            }
        }
    }

    private AlertDialog createSortDialog() {
        // Item order must match the sortMode values 0 to 5 used in showSortOrder and getSortOrder,
        // since the chosen index is taken as the mode.
        CharSequence[] items = {
                getString(R.string.sort_by_receipt_descending),
                getString(R.string.sort_by_receipt_ascending),
                getString(R.string.sort_by_unread_read),
                getString(R.string.sort_by_sender),
                getString(R.string.sort_by_subject),
                getString(R.string.sort_by_priority)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_title_sort_message_by);

        // Index 0 is always the item shown checked, whatever sortMode is.
        builder.setSingleChoiceItems(items, 0, new ConfirmDialogClickListener(
                this));

        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    /**
     * Shows "prefix label" for the current sortMode; a mode outside 0 to 5 shows only the prefix
     * and a space.
     */
    final void showSortOrder() {
        sortOrderTextView.setVisibility(View.VISIBLE);
        SpannableStringBuilder textBuilder = new SpannableStringBuilder();
        String prefix = getString(R.string.sort_by);
        int prefixLen = prefix.length();
        textBuilder.append(prefix);
        textBuilder.append(" ");

        switch (sortMode) {
            case 0:
                textBuilder.append(getString(R.string.sort_by_receipt_descending));
                break;
            case 1:
                textBuilder.append(getString(R.string.sort_by_receipt_ascending));
                break;
            case 2:
                textBuilder.append(getString(R.string.sort_by_unread_read));
                break;
            case 3:
                textBuilder.append(getString(R.string.sort_by_sender));
                break;
            case 4:
                textBuilder.append(getString(R.string.sort_by_subject));
                break;
            case 5:
                textBuilder.append(getString(R.string.sort_by_priority));
                break;
        }
        // Bolds only the prefix (characters 0 to prefixLen); the size -1 and null colours keep the
        // view's own size and colours.
        textBuilder.setSpan(new TextAppearanceSpan(null, Typeface.BOLD, -1,
                null, null), 0, prefixLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sortOrderTextView.setText(textBuilder);
    }

    /**
     * Looks up the contacts of the message at position for one kind of recipient (chipMode) and
     * returns their addresses in lookup order.
     */
    protected ArrayList getContacts(int position, int chipMode) {
        ContactInfo[] contactInfoList = ContactInfo.lookup(this,
                adapter.getItemId(position), chipMode);
        ArrayList matchedAddresses = new ArrayList();
        for (ContactInfo c : contactInfoList) {
            matchedAddresses.add(c.address);
        }

        return matchedAddresses;
    }
    
    @Override
    protected View createContentView() {
        // The simple-mode layout is used when isSimpleMode is true, the regular one otherwise.
        return LayoutInflater.from(this).inflate(
                isSimpleMode() ? R.layout.message_list_layout_simple
                        : R.layout.message_list_layout, null);
    }

    /**
     * -1 when the intent has no "folderId" extra.
     */
    protected int getFolderIdExtra() {
        return getIntent().getIntExtra("folderId", -1);
    }

    /**
     * Only records the row's URI in currentMessageUri; nothing is opened here.
     */
    protected void openMessage(int position) {
        currentMessageUri = adapter.getItemUri(position);
    }

    /**
     * Hook with no body; called with true when delete mode starts and with false when selection
     * mode ends.
     */
    protected void setFolderToolbarHidden(boolean hide) {
    }

    /**
     * Keeps the server-delete choice, then deletes every id in selectedMessageIds.
     */
    protected void confirmDeleteSelected(boolean deleteMessageMode) {
        confirmDelete = deleteMessageMode;
        
        deleteSelectedMessages(selectedMessageIds);
    }

    /**
     * State 0 disables the delete and sort buttons with their disabled icons and shows the empty
     * view. Any other state enables them and hides it.
     */
    protected void updateToolbarState(int state) {
        if (state == 0) {
            deleteInInboxButton.setEnabled(false);
            deleteInSentboxButton.setEnabled(false);
            deleteInDraftboxButton.setEnabled(false);
            sortButton.setEnabled(false);
            deleteInInboxButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_delete_disable", isSimpleMode()),
                    null, null);
            deleteInSentboxButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_delete_disable", isSimpleMode()),
                    null, null);
            deleteInDraftboxButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_delete_disable", isSimpleMode()),
                    null, null);
            sortButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager
                            .getDrawable("ic_toolbar_sort_disable"),
                    null, null);
            
            emptyView.setVisibility(View.VISIBLE);
        } else {
            // In folder -3 the delete button stays disabled while the adapter has no selectable
            // row, even though the list has rows.
            if (folderId == -3 && (!adapter.hasSelectableItem())) {
                deleteInDraftboxButton.setEnabled(false);
                        deleteInDraftboxButton.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                SkinResourceManager.getDrawable(
                                        "ic_toolbar_delete_disable", isSimpleMode()),
                                        null, null);
            } else {
                deleteInDraftboxButton.setEnabled(true);
                deleteInDraftboxButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_delete", isSimpleMode()),
                                null, null);
            }
            deleteInInboxButton.setEnabled(true);
            deleteInSentboxButton.setEnabled(true);
            sortButton.setEnabled(true);
            deleteInInboxButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_delete", isSimpleMode()),
                    null, null);
            deleteInSentboxButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_delete", isSimpleMode()),
                    null, null);
            // The sort icon uses the getDrawable overload without the theme flag, unlike the
            // delete icons.
            sortButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager
                            .getDrawable("ic_toolbar_sort"),
                    null, null);
            
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the to, cc and bcc addresses (chip modes 0, 1 and 2) and shows them in one dialog
     * list with no click handler.
     */
    protected void showContactsDialog(int position) {
        ArrayList toAddresses = getContacts(position, 0);
        ArrayList ccAddresses = getContacts(position, 1);
        ArrayList bccAddresses = getContacts(position, 2);
        ContactListAdapter contactListAdapter = new ContactListAdapter(this,
                toAddresses, ccAddresses, bccAddresses, isSimpleMode());
        new AlertDialog.Builder(this)
                .setIcon(
                        SkinResourceManager.getDrawable(
                                "ic_dialog_menu_generic", isSimpleMode()))
                .setTitle(R.string.show_contacts)
                .setAdapter(contactListAdapter, null).show();
    }

    @Override
    protected boolean isAnyTaskRunning() {
        // -1 means no status row, which counts as no pending task.
        int firstRowType = firstRowType();

        boolean hasPending = firstRowType != -1 && !MessageUtil.isFinishedStatus(firstRowType);

        return hasPending;
    }

    /**
     * Deletes one row: selectItem fills the selection lists first, then the same choice as the
     * toolbar delete is made.
     */
    protected void deleteMessage(int position) {
        selectItem(position);

        // Server mail with a working network goes to the server-delete dialog. Otherwise,
        // including server mail with no network, the local confirm dialog is shown.
        if (hasServerIds(selectedServerIds) && MessageUtil.isNetworkAvailable(this)) {
            startActivityForResult(new Intent(this,
                    DeleteServerMailDialogActivity.class), 2);
        } else {
            showDialog(WIFI_ALERT_DIALOG);
        }
    }

    /**
     * Toolbar delete; does nothing unless the adapter is in delete mode, and leaves delete mode
     * when no deletable row was checked.
     */
    public void deleteSelectedMessages(View button) {
        if (adapter.isDeleteMode()) {
            loadSelectedIds();
            if (hasItems(selectedMessageIds)) {
                if (hasServerIds(selectedServerIds) && MessageUtil.isNetworkAvailable(this)) {
                    startActivityForResult(new Intent(this,
                            DeleteServerMailDialogActivity.class), 2);
                } else {
                    showDialog(WIFI_ALERT_DIALOG);
                }
            } else {
                updateDeleteStateView();
            }
        }
    }

    @Override
    protected void initDrawables() {
        super.initDrawables();

        // The simple-mode flag picks the dark icon and toolbar set.
        boolean isDarkTheme = isSimpleMode();

        MessageUtil.styleToolbar((LinearLayout) findViewById(R.id.edit_options), isDarkTheme);

        MessageUtil.styleToolbar(
                (LinearLayout) findViewById(R.id.inbox_toolbar_layout),
                isDarkTheme);
        MessageUtil.styleToolbar(
                (LinearLayout) findViewById(R.id.sentbox_toolbar_layout),
                isDarkTheme);
        MessageUtil.styleToolbar(
                (LinearLayout) findViewById(R.id.draftbox_toolbar_layout),
                isDarkTheme);

        ((Button) findViewById(R.id.cancel_edit)).setCompoundDrawablesWithIntrinsicBounds(
                null,
                SkinResourceManager.getDrawable(
                        "ic_toolbar_back", isDarkTheme),
                null, null);
        ((Button) findViewById(R.id.sort_message)).setCompoundDrawablesWithIntrinsicBounds(
                null,
                SkinResourceManager.getDrawable(
                        "ic_toolbar_sort", isDarkTheme),
                null, null);

        // Toolbar drawables
        ((Button) findViewById(R.id.move_in_inbox))
                .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager
                                .getDrawable(
                                        "ic_toolbar_move_to_folder",
                                        isDarkTheme), null, null);
        ((Button) findViewById(R.id.delete_in_inbox))
                .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_delete",
                                isDarkTheme), null, null);
        ((Button) findViewById(R.id.delete_in_sentbox))
                .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_delete",
                                isDarkTheme), null, null);
        ((Button) findViewById(R.id.delete_in_draftbox))
                .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_delete", isSimpleMode()),
                        null, null);
    }

    /**
     * Flips the row's "locked" value (1 becomes 0, 0 becomes 1) with a synchronous update on the
     * calling thread, not through queryHandler.
     */
    protected void toggleLock(int position) {
        ContentValues contentValues = new ContentValues(1);
        if (getAdapter().isLocked(position)) {
            contentValues.put("locked", Integer.valueOf(0));
        } else {
            contentValues.put("locked", Integer.valueOf(1));
        }
        Uri uri = getAdapter().getItemUri(position);
        getContentResolver().update(uri,
                contentValues, null, null);
    }

    @Override
    protected void initColors() {
        ((View) findViewById(R.id.divide_view)).setBackgroundColor(SkinResourceManager.getColor(
                "sort_order_text_divide_color", isSimpleMode()));
    }

    protected void forwardMessage(int position) {
        Intent intent = new Intent(this, ComposeActivity.class);
        // SMS rows are sent as message type 2, others as 1; action type 2 is passed with them to
        // ComposeActivity.
        int type = adapter.isSmsItem(position) ? 2 : 1;
        intent.putExtra("message_type", type);
        intent.putExtra("action_type", 2);

        intent.setData(adapter.getItemUri(position));
        startActivity(intent);
    }

    /**
     * Opens SpamMessageListActivity with folderId -5.
     */
    public void gotoSpamFolder(View button) {
        Intent intent = new Intent(this, SpamMessageListActivity.class);
        intent.putExtra("folderId", -5);
        startActivity(intent);
    }

    protected void startListQuery() {
        // Folder -4 lists every folder except -2, -3 and -5; any other id lists only that folder.
        String whereClause = folderId == -4 ? "folderId not in (-2, -3, -5)" : "folderId = " + folderId;
        // The progress indicator is shown here; the result arrives later through queryHandler.
        setProgressVisible(true);
        // Sort mode 3 (sender) queries messageUri instead of messageListUri; all other modes use
        // messageListUri.
        if (sortMode != 3) {
            queryHandler.startQuery(0, null,
                    MessageContract.messageListUri, MessageContract.PROJECTION,
                    whereClause, null, getSortOrder());
        } else {
            queryHandler.startQuery(0, null, MessageContract.messageUri,
                    MessageContract.PROJECTION, whereClause, null, getSortOrder());
        }
    }

    /**
     * Checked rows are locked and every unchecked row is unlocked. Example: 5 rows with 2 checked
     * give a lock update for 2 ids and an unlock update for 3.
     */
    protected void lockUnlockSelectedMessages() {
        ArrayList preselectedItems = adapter.getSelectedUris();
        ArrayList contentLock = new ArrayList();
        ArrayList contentUnlock = new ArrayList();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (preselectedItems.contains(adapter.getItemUri(i))) {
                contentLock.add(Long.valueOf(adapter.getItemId(i)));
            } else {
                contentUnlock.add(Long.valueOf(adapter.getItemId(i)));
            }
        }

        // Both lists are empty only when the adapter has no rows; then the list just leaves
        // selection mode.
        if (!contentLock.isEmpty() || !contentUnlock.isEmpty()) {
            showDialog(ASYNC_QUERY_PROGRESS);
            ContentValues contentValues = new ContentValues(1);
            if (!contentLock.isEmpty()) {
                contentValues.put("locked", Integer.valueOf(1));
                // The lock update gets LOCK_LOCK only when no unlock update follows it, so just
                // the last update issued carries a non-zero token.
                lockUnlockSelectedMessages(contentValues,
                        contentUnlock.isEmpty() ? LOCK_LOCK : 0,
                        contentLock);
            }
            if (!contentUnlock.isEmpty()) {
                contentValues = new ContentValues(1); // the lock's update may not have run yet
                contentValues.put("locked", Integer.valueOf(0));
                lockUnlockSelectedMessages(contentValues, LOCK_UNLOCK,
                        contentUnlock);
            }
        } else {
            updateDeleteStateView();
        }
    }

    /**
     * Click handler wrapper so the toolbar button can call the lock/unlock pass.
     */
    public void lockUnlockSelectedMessages(View button) {
        lockUnlockSelectedMessages();
    }

    protected long getFolderId() {
        return folderId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped, and the superclass is not told about them.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2:
                    // Result of DeleteServerMailDialogActivity; a missing extra means the server
                    // copies are not deleted.
                    confirmDeleteSelected(data.getBooleanExtra("delete_server_mail", false));
                    break;
                case 268435456:
                    focusMessageUri = (Uri) data.getParcelableExtra(
                            "need_focuse_message_uri");
                    break;
            }
            // Reached only for RESULT_OK results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a selection mode; only a second press outside it finishes the
        // activity.
        if (adapter.isSelectionMode()) {
            updateDeleteStateView();
        } else {
            finish();
        }
    }

    public void onCancelEditSelectedMessages(View button) {
        updateDeleteStateView();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Read before super.onCreate so folderId is already set while the base class's creation
        // runs.
        folderId = getFolderIdExtra();

        super.onCreate(bundle);

        getListView().setOnCreateContextMenuListener(this);

        emptyView = findViewById(R.id.empty_view);
        
        adapter = new MessageListAdapter(this);
        adapter.setDarkTheme(isSimpleMode());
        setListAdapter(adapter);

        queryHandler = new MessageListQueryHandler(this,
                getContentResolver());

        // Set without a query; the first query comes from onResume.
        sortMode = 0;

        // Register the context menu for this list
        registerForContextMenu(getListView());

        // The adapter reports counts to ActivityFolderCallback and selection changes to
        // ToolbarSelectAllListener.
        adapter.setCountListener(new ActivityFolderCallback(this));

        adapter.setSelectionListener(new ToolbarSelectAllListener(this));

        sortOrderTextView = (TextView) findViewById(R.id.sort_order_text_view);
        MessageUtil.styleSortOrderText(sortOrderTextView, isSimpleMode());

        deleteSelectButton = (Button) findViewById(R.id.delete_select);
        lockUnlockSelectButton = (Button) findViewById(R.id.lock_unlock_select);
        moveSelectButton = (Button) findViewById(R.id.move_select);
        sortButton = (Button) findViewById(R.id.sort_message);

        selectedMessageIds = new ArrayList();
        selectedServerIds = new ArrayList();
        // Status rows of type 5; with listCursor still null this always runs a new managed query
        // and registers contentObserver on it.
        listCursor = queryCursor(listCursor, 5,
                contentObserver);
        deleteInInboxButton = (Button) findViewById(R.id.delete_in_inbox);
        moveInInboxButton = (Button) findViewById(R.id.move_in_inbox);
        deleteInSentboxButton = (Button) findViewById(R.id.delete_in_sentbox);
        deleteInDraftboxButton = (Button) findViewById(R.id.delete_in_draftbox);

        deleting = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id for managed dialogs, so these dialogs and
        // progressDialogRef are built only the first time each id is shown.
        switch (id) {
            case WIFI_ALERT_DIALOG:
                return createDeleteConfirmDialog();
            case DIALOG_SORT:
                return createSortDialog();
            case ASYNC_QUERY_PROGRESS:
                return new ProgressDialog(this);
            case DRAFT_DELETE:
                ProgressDialog dialog = new ProgressDialog(this);
                progressDialogRef = new WeakReference(dialog);
                dialog.setIcon(SkinResourceManager.getDrawable(
                        "alert_dialog_icon", isSimpleMode()));
                dialog.setTitle(R.string.delete);
                dialog.setMessage(getString(R.string.delete_progressbar_info));
                // Not cancelable, so it stays until the code dismisses it.
                dialog.setCancelable(false);
                return dialog;
            case MESSAGE_DELETE_FAILED:
                return new AlertDialog.Builder(this)
                        .setIcon(
                                SkinResourceManager.getDrawable(
                                        "alert_dialog_icon",
                                        isSimpleMode()))
                        .setTitle(R.string.delete)
                        .setMessage(getString(R.string.delete_server_mails_failed))
                        .setNeutralButton(R.string.alert_dialog_ok,
                                null)
                        .create();
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onListItemClick(final ListView listView, final View view,
            final int position, final long id) {
        // In selection mode a tap toggles the row's check box; otherwise it opens the message.
        if (getAdapter().isSelectionMode()) {
            CheckBox check = (CheckBox) view.findViewById(R.id.edit_check_box);
            // In delete mode locked or unselectable rows ignore taps. This check does not consult
            // MailConfig.isLockedMessageDeletable.
            if (getAdapter().isDeleteMode()
                    && (getAdapter().isLocked(position) || !adapter
                            .isSelectable(position))) {
                return;
            }
            check.performClick();
        } else {
            openMessage(position);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off content-change notifications while paused; onResume turns them back on after
        // re-running the list query.
        adapter.setNotifyContentChanges(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startListQuery();
        adapter.setNotifyContentChanges(true);
    }

    @Override
    public boolean onSearchRequested() {
        // The folder id goes to the search as its app data under "folder_id".
        Bundle searchBundle = new Bundle();
        searchBundle.putInt("folder_id", folderId);
        startSearch(null, false, searchBundle, false);
        return true;
    }

    /**
     * Which action runs depends on the button's current label: "select all" selects every item,
     * anything else clears the selection. selectAllButton is set only in startDeleteMode, so this
     * needs delete mode to have been entered.
     */
    public void onSelectButtonClick(View button) {
        if (getResources().getText(R.string.select_all).equals(
                (selectAllButton.getText()))) {
            adapter.selectAllItems();
            selectAllButton.setText(R.string.unselect_all);
            selectAllButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_unselect_all", isSimpleMode()),
                    null, null);
        } else {
            adapter.clearSelectionIfAny();
            selectAllButton.setText(R.string.select_all);
            selectAllButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_select_all", isSimpleMode()),
                    null, null);
        }

        updateDeleteButton();
    }

    protected MessageListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Mode 0 and any value outside 1 to 5 use newest first. Modes 2 to 5 fall back to the same
     * newest-first order to break ties, while mode 1 has no tiebreak.
     */
    protected String getSortOrder() {
        String sortString = "timeStamp desc, Message._id desc";
        switch (sortMode) {
            case 1:
                sortString = "Message.timeStamp asc";
                break;
            case 2:
                sortString = "flagRead asc, " + "timeStamp desc, Message._id desc";
                break;
            case 3:
                sortString = "CanonicalAddress.display_name asc, " + "timeStamp desc, Message._id desc";
                break;
            case 4:
                sortString = "subject asc, " + "timeStamp desc, Message._id desc";
                break;
            case 5:
                sortString = "flagPriority asc, " + "timeStamp desc, Message._id desc";
                break;
        }
        return sortString;
    }

    /**
     * Delete and move are enabled only while at least one item is checked; lock/unlock stays
     * enabled with none, since that pass also unlocks the unchecked rows.
     */
    protected void updateDeleteButton() {
        boolean enableDelete = false;
        if (adapter.getSelectedUris().size() > 0) {
            enableDelete = true;
        }
        if (adapter.isDeleteMode()) {
            deleteSelectButton.setEnabled(enableDelete);
            if (enableDelete) {
                deleteSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_delete", isSimpleMode()),
                        null, null);
            } else {
                deleteSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_delete_disable", isSimpleMode()),
                        null, null);
            }
        } else if (adapter.isMoveMode()) {
            moveSelectButton.setEnabled(enableDelete);
            if (enableDelete) {
                moveSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_move_to_folder", isSimpleMode()),
                        null, null);
            } else {
                moveSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable(
                                "ic_toolbar_move_to_folder_disable", isSimpleMode()),
                        null, null);
            }
        } else if (adapter.isLockUnlockMode()) {
            lockUnlockSelectButton.setEnabled(true);
            lockUnlockSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    SkinResourceManager.getDrawable(
                            "ic_toolbar_lock", isSimpleMode()),
                    null, null);
        }
    }

    /**
     * Leaves any selection mode: hides the edit toolbar, resets the adapter mode, shows the folder
     * toolbar and clears deleting.
     */
    public void updateDeleteStateView() {
        findViewById(R.id.edit_options).setVisibility(View.GONE);
        adapter.setMode(ListMode.NONE);
        setFolderToolbarHidden(false);
        deleting = false;
    }

    /**
     * Button handlers with no body here.
     */
    public void showMoreOptions(View button) {
    }

    public void showTemplates(View button) {
    }

    public void sort(View button) {
    }

    /**
     * Enters delete mode with the delete button disabled until a row is checked. Only the delete
     * button is shown, and selectAllButton is bound here for onSelectButtonClick.
     */
    protected void startDeleteMode() {
        findViewById(R.id.edit_options).setVisibility(View.VISIBLE);
        selectAllButton = ((Button) findViewById(R.id.select_unselect_all));
        selectAllButton.setText(R.string.select_all);
        selectAllButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                SkinResourceManager.getDrawable(
                        "ic_toolbar_select_all", isSimpleMode()),
                null, null);
        deleteSelectButton.setEnabled(false);
        deleteSelectButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                SkinResourceManager.getDrawable(
                        "ic_toolbar_delete_disable", isSimpleMode()),
                null, null);
        deleteSelectButton.setVisibility(View.VISIBLE);
        lockUnlockSelectButton.setVisibility(View.GONE);
        moveSelectButton.setVisibility(View.GONE);

        adapter.setMode(ListMode.DELETE_MODE);
        setFolderToolbarHidden(true);
        deleting = false;
    }

    /**
     * Public entry point that runs the same search as onSearchRequested.
     */
    public void requestSearch() {
        onSearchRequested();
    }

}
