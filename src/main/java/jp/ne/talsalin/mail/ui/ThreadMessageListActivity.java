/*
 * Shows one conversation as a list of its messages with a composer under it that sends either mail
 * or SMS. Setup runs in initComposer, which builds the query handler, adapter and working message
 * and then loads recipients. Every onResume re-queries the thread's messages. Recipients arrive
 * asynchronously from the contacts query and are bound into the header by bindRecipients.
 * refreshMessageType then picks type 2 (SMS counter shown) or type 1 (subject shown) from the
 * recipients and the composer contents. Tapping a stored message restores it into the composer and
 * sets its status to 5, which hides it from the list query; commitDraft writes the earlier status
 * back.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.draft.WorkingMessage;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.html.RichTextEditor;
import jp.ne.talsalin.mail.provider.Messages;
import jp.ne.talsalin.mail.provider.Recipients;
import jp.ne.talsalin.mail.provider.Tasks;
import jp.ne.talsalin.mail.provider.Threads;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;

/** Shows the messages of one thread together with an inline composer. */
public class ThreadMessageListActivity extends ComposeActivity implements OnDataChangedListener {

    /**
     * Runs the asynchronous work with tokens: 0 for the message list query and the thread-read
     * update, 1 for the recipient lookup in loadRecipients.
     */
    private AsyncQueryHandler queryHandler;
    MessageListAdapter threadAdapter;
    ListView historyList;
    ProgressBar progressBar2;
    MessageContextMenuBuilder syncHelper;
    Uri pendingUri;
    /**
     * Target of the delete that runs when request 12289 returns RESULT_OK.
     */
    Uri deleteUri;
    Uri viewMessageUri;
    /**
     * Set from the need_focuse_message_uri extra returned by request 12291.
     */
    Uri needFocusUri;
    boolean isSpamThread;
    /**
     * Cursor over the Tasks rows of type 5, holding only the status column; getTaskStatus reads
     * its first row.
     */
    Cursor draftCursor;
    private ImageView contactsIcon;
    TextView emptyView;
    private TextView counterView;
    private static final String[] STATUS_PROJECTION = new String[]{"status"};
    private ContactListAdapter contactsAdapter;
    /**
     * Raw addresses from the recipient query. The same list object is handed to the working
     * message in resetComposer and to the contacts dialog adapter. bindRecipients clears and
     * refills it in place, so both see the update.
     */
    ArrayList recipients = new ArrayList();
    /**
     * Makes onResume load recipients and register the data listener only on the first resume.
     */
    private boolean initialized;
    /**
     * True unless there are several recipients or the single address is not a valid phone number.
     * It gates SMS mode in hasPendingRecipient. With no recipients it keeps its previous value.
     */
    private boolean singleRecipient = true;
    Dialog dialog;
    /**
     * Status the restored message had before restoreDraft set it to 5; commitDraft writes it back.
     */
    private int currentStatus;
    private Uri currentMessageUri;
    ArrayList pendingDeleteUris;
    private long threadId;
    /**
     * Weak reference to the progress dialog built for id 4100, so holding it does not keep a
     * dismissed dialog alive.
     */
    WeakReference progressDialogRef;
    AsyncTask asyncTask;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    LinkOptionListener editorListener;
    /**
     * Registered on draftCursor when that cursor is first created.
     */
    private final ContentObserver contentObserver;

    /**
     * Each listener gets a back reference to this activity. new Handler() binds to the looper of
     * the thread that constructs the activity.
     */
    public ThreadMessageListActivity() {
        this.itemClickListener = new MessageItemClickListener(this);
        this.itemLongClickListener = new MessageLongClickListener(this);
        this.editorListener = new MessageDialogCloser(this);
        this.contentObserver = new ConversationContentObserver(this, new Handler());
    }

    /**
     * Reads isSpamThread, so it must run after findViews has read the is_spam_thread extra.
     */
    private void updateTitle() {
        if(this.isSpamThread) {
            this.setTitleText(this.getString(R.string.spam_mail_threads));
        } else {
            this.setTitleText(this.getString(R.string.app_label));
        }

    }

    /**
     * Shows the progress dialog (id 4100) before asking MessageUtil to delete the URIs collected
     * in pendingDeleteUris on the server.
     */
    private void startDeleteServerMails() {
        this.showDialog(4100);
        MessageUtil.sendDeleteServerMails(this.getApplicationContext(), this.pendingDeleteUris);
    }

    private String getSortOrder() {
        return "Message.timeStamp asc";
    }

    /**
     * For threadId 42 the selection is "threadId = 42 AND status != 5". Status 5 is what
     * restoreDraft writes on a message opened in the composer, so that message drops out of the
     * list while it is being edited. Messages are sorted by timestamp ascending, so the oldest
     * come first.
     */
    private void startMessageQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("threadId");
        sb.append(" = ");
        sb.append(this.threadId);
        sb.append(" AND ");
        sb.append("status");
        sb.append(" != ");
        sb.append(5);
        String selection = sb.toString();
        this.setProgressVisible(true);
        this.queryHandler.startQuery(0, null, Messages.messageUri, ThreadMessageAdapter.PROJECTION, selection, null, this.getSortOrder());
    }

    /**
     * The recipient_ids extra holds space-separated contact ids. For "3 7" the selection becomes
     * "_id in (?, ?)" with arguments {"3","7"}. An empty extra binds no recipients at once and
     * refreshes the type here. Otherwise binding happens later when the token 1 result arrives.
     */
    private void loadRecipients() {
        String recipientIds = this.getIntent().getStringExtra("recipient_ids");
        if(TextUtils.isEmpty(recipientIds)) {
            this.bindRecipients(null);
            this.refreshMessageType();
        } else {
            // The ids are passed as query arguments so the extra cannot alter the selection.
            String[] ids = TextUtils.split(recipientIds, " ");
            StringBuilder placeholders = new StringBuilder();
            for(int index = 0; index < ids.length; index++) {
                if(index > 0) {
                    placeholders.append(", ");
                }
                placeholders.append('?');
            }
            this.queryHandler.startQuery(1, null, Recipients.contactUri, new String[]{"address", "display_name"}, "_id in (" + placeholders + ")", ids, null);
        }

    }

    private Dialog createSwitchToMailDialog() {
        return (new Builder(this)).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(R.string.alert_dialog_title).setMessage(R.string.switch_to_mail).setPositiveButton(R.string.alert_dialog_ok, new MessageListDialogClickListener(this)).setNegativeButton(R.string.alert_dialog_Cancel, null).create();
    }

    private Dialog createSaveConfirmDialog() {
        return (new Builder(this)).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(R.string.confirm).setMessage(R.string.save_editing_message_confirm_message).setPositiveButton(R.string.save_message_yes, null).setNeutralButton(R.string.save_message_no, null).setNegativeButton(R.string.save_message_cancel, null).setCancelable(false).create();
    }

    /**
     * Saves the current composer contents as a draft and opens it in ComposeActivity as mail (type
     * 1). It then clears the inline composer so this screen no longer holds that draft.
     */
    final void switchToMailComposer() {
        this.workingMessage.saveDraft(false);
        Uri uri = this.workingMessage.getDraftUri();
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("message_type", 1);
        intent.putExtra("action_type", 0);
        intent.setData(uri);
        this.startActivity(intent);
        this.resetComposer();
        this.refreshMessageType();
    }

    /**
     * Text watchers are detached while the working message is replaced and both editors are
     * cleared, so the resets are not handled as edits. messageType is set to 0 here and gets its
     * real value when callers run refreshMessageType.
     */
    private void resetComposer() {
        this.detachTextWatchers();
        this.workingMessage = new WorkingMessage(this, this, this.bodyEditor, this.isSimpleMode());
        this.messageType = 0;
        this.workingMessage.setToRecipients(this.recipients);
        this.bodyEditor.setText("");
        this.subjectEditor.setText("");
        this.subjectEditor.setVisibility(View.GONE);
        ((JointAttachmentEditor)this.attachmentEditor).reset(this.workingMessage);
        this.attachTextWatchers();
        this.resetCounter();
    }

    /**
     * Sends an update with no values to the thread-read URI with the thread id appended, for
     * example .../42 for thread 42. Its result comes back through token 0.
     */
    final void markThreadRead() {
        Uri uri = ContentUris.withAppendedId(Threads.markThreadReadUri, this.threadId);
        this.queryHandler.startUpdate(0, null, uri, null, null, null);
    }

    /**
     * Chooses SMS (2) when hasPendingRecipient holds, otherwise mail (1). It then shows the
     * subject only for mail and the character counter only for SMS.
     */
    final void refreshMessageType() {
        if(this.hasPendingRecipient()) {
            this.setMessageType(2);
        } else {
            this.setMessageType(1);
        }

        this.updateSubjectVisibility();
        this.syncWorkingMessage();
        this.updateCounterVisibility();
    }

    private void updateSubjectVisibility() {
        this.subjectEditor.setVisibility(this.messageType == 1 ? View.VISIBLE : View.GONE);
    }

    private void resetCounter() {
        this.counterView.setText("0/160");
    }

    private void updateCounterVisibility() {
        this.counterView.setVisibility(this.messageType == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * SMS is allowed only if all four hold: a single phone-number recipient, the subject editor
     * not on screen, no attachments, and a body within the SMS limit. Once restoreDraft or
     * switchToMailMode makes the subject visible, the type stays mail.
     */
    private boolean hasPendingRecipient() {
        return this.singleRecipient && !this.subjectEditor.isShown() && this.workingMessage.getAttachments().size() == 0 && !WorkingMessage.exceedsSmsLimit(this.workingMessage.getBody());
    }

    final boolean hasNoRecipientIds() {
        String recipientIds = this.getIntent().getStringExtra("recipient_ids");
        return TextUtils.isEmpty(recipientIds);
    }

    /**
     * Posts the dialog update to the UI thread, so it can be called from a background thread.
     */
    final void postProgressUpdate() {
        this.runOnUiThread(new ProgressDialogUpdater(this));
    }

    /**
     * -1 means the task cursor has no row. The method is true only when a row exists and
     * MessageUtil does not treat its status as finished.
     */
    final boolean isTaskRunning() {
        int status = this.getTaskStatus();
        return status != -1 && !MessageUtil.isFinishedStatus(status);
    }

    final int getTaskStatus() {
        int status = -1;
        if(this.draftCursor != null && this.draftCursor.moveToFirst()) {
            status = this.draftCursor.getInt(0);
        }

        return status;
    }

    /**
     * Reuses an open cursor by requerying it. Otherwise it creates a managed query, filtered by
     * the status argument as the type value, and registers the observer only on that new cursor so
     * it is not added twice.
     */
    private Cursor queryDraftCursor(Cursor draftCursor, int status, ContentObserver contentObserver) {
        if(draftCursor != null && !draftCursor.isClosed()) {
            draftCursor.requery();
        } else {
            draftCursor = this.managedQuery(Tasks.contentUri, STATUS_PROJECTION, "type=?", new String[]{String.valueOf(status)}, null);
            draftCursor.registerContentObserver(contentObserver);
        }

        return draftCursor;
    }

    /**
     * Cursor columns follow the projection in loadRecipients: 0 is the address and 1 is
     * display_name. Every row adds an address, but only the first row's name is used. The cursor
     * is closed in finally even if reading fails.
     */
    private void bindRecipients(Cursor contact) {
        String contactName = null;
        this.recipients.clear();
        String displayText;
        if(contact != null) {
            try {
                if(contact.getCount() > 0) {
                    while(contact.moveToNext()) {
                        this.recipients.add(contact.getString(0));
                    }

                    if(contact.moveToFirst()) {
                        contactName = contact.getString(1);
                    }
                }
            } finally {
                contact.close();
            }
        }

        if(this.recipients.size() > 0) {
            boolean isAvatar = true;
            RecipientAddress contact1 = RecipientAddress.create((String)this.recipients.get(0), contactName, isAvatar);
            if(this.recipients.size() > 1) {
                // With three recipients the header formats the first name together with 2, the
                // count of the others.
                displayText = this.getString(R.string.contacts_info, new Object[]{contact1.getDisplayName(), Integer.valueOf(this.recipients.size() - 1)});
                this.contactsIcon.setImageDrawable(SkinResourceManager.getDrawable("ic_thread_list_more_recipient"));
            } else {
                displayText = contact1.getDisplayName();
                Drawable drawable = SkinResourceManager.getDrawable("ic_thread_no_avatar");
                Drawable avatar = contact1.getAvatar(drawable);
                // The avatar is drawn at the size of the placeholder drawable, which is also used
                // when the contact has no avatar.
                MessageUtil.setBoundedImage(this.contactsIcon, avatar, drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth());
            }

            if(this.recipients.size() > 1) {
                this.singleRecipient = false;
            } else {
                this.singleRecipient = PhoneUtils.isValidPhoneNumber((String)this.recipients.get(0));
            }
        } else {
            displayText = null;
        }

        // A null displayText means no recipients were found, and the header shows the no-recipient
        // text and placeholder icon.
        TextView contactsInfo = (TextView)this.findViewById(R.id.contacts_info);
        if(displayText == null) {
            contactsInfo.setText(R.string.no_recipient);
            this.contactsIcon.setImageDrawable(SkinResourceManager.getDrawable("ic_thread_no_avatar"));
        } else {
            contactsInfo.setText(displayText);
        }

        if(this.contactsAdapter != null) {
            this.contactsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Nothing is deleted here; DeleteMessageClickListener acts on the URI only when the positive
     * button is pressed.
     */
    private void confirmDeleteMessage(Uri uri) {
        (new Builder(this)).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(R.string.alert_dialog_delete_title).setMessage(R.string.alert_dialog_delete_current_msg).setPositiveButton(R.string.alert_dialog_delete, new DeleteMessageClickListener(this, uri)).setNegativeButton(R.string.alert_dialog_Cancel, null).show();
    }

    /**
     * Writes only the status column of the given message through ContentQueryHelper.
     */
    private void updateMessageStatus(Uri uri, int updateStatus) {
        String DRAFT_DATA_COLUMN_STATUS = "status";
        ContentValues values = new ContentValues(1);
        values.put(DRAFT_DATA_COLUMN_STATUS, Integer.valueOf(updateStatus));
        ContentQueryHelper.update(this, this.getContentResolver(), uri, values, null, null);
    }

    /**
     * A true flag opens the message as type 2, false as type 1. With no recipient ids, the
     * activity starts it for result 12290, and onActivityResult finishes this screen when it
     * returns RESULT_OK.
     */
    void openMessageComposer(Uri uri, boolean message_type) {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("message_type", message_type ? 2 : 1);
        intent.putExtra("action_type", 0);
        intent.setData(uri);
        if(this.hasNoRecipientIds()) {
            this.startActivityForResult(intent, 12290);
        } else {
            this.startActivity(intent);
        }

    }

    /**
     * If the composer already holds a draft or unsaved text, the target is packed into a bundle
     * for dialog 4098. onPrepareDialog reads back the same three keys to bind its buttons.
     */
    void openMessage(Uri uri, boolean isMms, int status) {
        if(this.workingMessage.getDraftUri() != null || this.hasUnsavedContent()) {
            Bundle bundle = new Bundle();
            bundle.putString("message_uri", uri.toString());
            bundle.putBoolean("message_type", isMms);
            bundle.putInt("message_status", status);
            this.showDialog(4098, bundle);
        } else {
            this.restoreDraft(uri, isMms, status);
        }

    }

    /**
     * The spam flag is passed on. Request 12291 returns the message that should get focus.
     */
    void viewMessage(Uri uri) {
        Intent intent = new Intent(this, ViewMessageActivity.class);
        if(this.isSpamThread) {
            intent.putExtra("from_spam_thread", true);
        }

        intent.setData(uri);
        this.viewMessageUri = uri;
        this.startActivityForResult(intent, 12291);
    }

    /**
     * Recipients are emptied before loading so the draft's own addresses replace the thread's.
     * When skipText is false, the subject editor is shown and filled, which keeps the composer in
     * mail mode. The old status is kept, and the message is then marked 5 so the list query hides
     * it. refreshMessageType runs last, after the body is set.
     */
    final void restoreDraft(Uri uri, boolean skipText, int status) {
        this.resetComposer();
        this.workingMessage.setToRecipients(new ArrayList());
        this.workingMessage.loadDraft(uri, true, true, true);
        if(!skipText) {
            this.subjectEditor.setVisibility(View.VISIBLE);
            this.subjectEditor.setText(this.workingMessage.getSubject());
            this.updateComposeState();
            this.workingMessage.markEdited();
        }

        this.currentStatus = status;
        this.currentMessageUri = uri;
        this.updateMessageStatus(this.currentMessageUri, 5);
        this.bodyEditor.setText(this.workingMessage.getBody());
        this.refreshMessageType();
    }

    /**
     * Flips the locked column between 0 and 1 based on the adapter's current value. The update
     * runs synchronously on the content resolver.
     */
    private void toggleLock(int position) {
        ContentValues values = new ContentValues(1);
        if(this.threadAdapter.isLocked(position)) {
            values.put("locked", Integer.valueOf(0));
        } else {
            values.put("locked", Integer.valueOf(1));
        }

        Uri uri = this.threadAdapter.getItemUri(position);
        this.getContentResolver().update(uri, values, null, null);
    }

    final void deleteMessage(Uri uri) {
        this.getContentResolver().delete(uri, null, null);
    }

    private void replyMessage() {
        MessageUtil.replyMessage(this, null, this.recipients, (ArrayList)null, 1, false, false);
    }

    @Override
    protected View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        return inflater.inflate(R.layout.thread_message_list_layout, (ViewGroup)null);
    }

    @Override
    protected void initComposer(Bundle savedInstanceState) {
        this.pendingDeleteUris = new ArrayList();
        this.draftCursor = this.queryDraftCursor(this.draftCursor, 5, this.contentObserver);
        this.bodyEditor.setMessageSizeMonitor(this.sizeMonitor);
        this.attachTextWatchers();
        this.pictogramsEnabled = false;
        this.toastOnTypeChange = false;
        // Defaults to -1 when the _id extra is missing.
        this.threadId = this.getIntent().getLongExtra("_id", -1L);
        this.queryHandler = new ThreadListQueryHandler2(this, this.getContentResolver());
        this.threadAdapter = new ThreadMessageAdapter(this);
        this.threadAdapter.setDarkTheme(this.isSimpleMode());
        this.threadAdapter.registerDataSetObserver(new MessageListEmptyObserver(this));
        this.historyList.setAdapter(this.threadAdapter);
        this.historyList.setOnItemLongClickListener(this.itemLongClickListener);
        this.historyList.setOnItemClickListener(this.itemClickListener);
        this.workingMessage = new WorkingMessage(this, this, this.bodyEditor, this.isSimpleMode());
        this.loadRecipients();
        this.attachmentEditor.setWorkingMessage(this.workingMessage);
    }

    @Override
    protected void onBodyChanged(CharSequence body) {
        if(this.messageType != 2) {
            this.counterView.setVisibility(View.GONE);
        } else {
            int[] data = SmsMessage.calculateLength(body, false);
            int remaining = data[1];
            int allowed = data[2];
            allowed += remaining;
            this.counterView.setText(remaining + "/" + allowed);
            this.counterView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onMessageStateChanged() {
        this.refreshMessageType();
    }

    @Override
    protected void commitDraft(boolean toastError) {
        super.commitDraft(toastError);
        if(this.currentMessageUri != null && this.currentMessageUri.equals(this.workingMessage.getDraftUri())) {
            this.updateMessageStatus(this.currentMessageUri, this.currentStatus);
        }

    }

    @Override
    protected void initDrawables() {
        ImageView v = (ImageView)this.findViewById(R.id.contacts_icon);
        v.setImageDrawable(SkinResourceManager.getDrawable("ic_thread_no_avatar"));
        this.findViewById(R.id.bottom_panel).setBackgroundDrawable(SkinResourceManager.getDrawable("bottombar_landscape_565"));
        this.findViewById(R.id.contacts_icon_and_info).setBackgroundDrawable(SkinResourceManager.getDrawable("thread_message_list_header_background"));
    }

    @Override
    protected void initColors() {
    }

    @Override
    protected void loadMessageFromIntent() {
    }

    @Override
    protected void populateEditors() {
    }

    @Override
    public void onDataChanged() {
        this.loadRecipients();
    }

    @Override
    protected View createTitleBar() {
        LayoutInflater inflater = LayoutInflater.from(this);
        return (View)(this.isSimpleMode()?inflater.inflate(R.layout.message_folder_list_titlebar_simple, (ViewGroup)null):inflater.inflate(R.layout.message_folder_list_titlebar, (ViewGroup)null));
    }

    @Override
    protected CharSequence getDefaultTitle() {
        return this.getString(R.string.app_label);
    }

    @Override
    protected boolean hasUnsavedContent() {
        return this.workingMessage.hasContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == -1) {
            switch(requestCode) {
                case 12289:
                    // The delete_server_mail flag decides whether the server copies are removed
                    // after the local delete.
                    boolean deleteServerMail = data.getBooleanExtra("delete_server_mail", false);
                    this.deleteMessage(this.deleteUri);
                    if(deleteServerMail) {
                        this.startDeleteServerMails();
                    }
                    break;
                case 12290:
                    this.finish();
                    break;
                case 12291:
                    Uri e = (Uri)data.getParcelableExtra("need_focuse_message_uri");
                    this.needFocusUri = e;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onBackPressed() {
        if(this.hasUnsavedContent()) {
            if(MessageUtil.getStorageStatus(this) == 2) {
                this.showDiscardConfirm(R.string.discard_draft_when_storage_full);
            } else {
                this.showDialog(13);
            }
        } else {
            if(this.workingMessage.getDraftUri() != null) {
                this.workingMessage.discardDraft();
            }

            this.finish();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
        int position = menuInfo.position;
        switch(item.getItemId()) {
            case 1:
                this.toggleLock(position);
                return true;
            case 2:
                this.confirmDeleteMessage(this.threadAdapter.getItemUri(position));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Object dialog = null;
        Builder adapter;
        switch(id) {
            case 4096:
                // The contacts adapter is created once over the shared recipients list, and its
                // selection is cleared every time the dialog is built.
                if(this.contactsAdapter == null) {
                    this.contactsAdapter = new ContactListAdapter(this, this.recipients, null, null, this.isSimpleMode());
                }

                this.contactsAdapter.clearSelection();
                dialog = (new Builder(this)).setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic")).setTitle(R.string.show_contacts).setAdapter(this.contactsAdapter, null).create();
                break;
            case 4097:
                dialog = this.createSwitchToMailDialog();
                break;
            case 4098:
                // The buttons get null listeners here; onPrepareDialog replaces them for each
                // message.
                dialog = this.createSaveConfirmDialog();
                break;
            case 4099:
                dialog = MessageUtil.createDeclareSpamDialog(this, args);
                break;
            case 4100:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // The weak reference lets the progress updater reach this dialog without keeping
                // it alive.
                this.progressDialogRef = new WeakReference(dialog);
                progressDialog.setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"));
                progressDialog.setTitle(R.string.delete);
                progressDialog.setMessage(this.getString(R.string.delete_progressbar_info));
                break;
            case 4101:
                adapter = new Builder(this);
                ((Builder)adapter).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(R.string.delete).setMessage(this.getString(R.string.delete_server_mails_failed)).setNeutralButton(R.string.alert_dialog_ok, null);
                dialog = ((Builder)adapter).create();
                break;
            case 4102:
                dialog = (new Builder(this)).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(R.string.alert_dialog_title).setMessage(R.string.switch_to_mail_message).setPositiveButton(R.string.alert_dialog_ok, new ShowComposerClickListener(this)).setNegativeButton(R.string.alert_dialog_Cancel, null).create();
                break;
            case 4103:
                dialog = (new Builder(this)).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon")).setTitle(R.string.alert_dialog_title).setMessage(R.string.switch_to_mail_message).setPositiveButton(R.string.alert_dialog_ok, new AddAttachmentClickListener(this)).setNegativeButton(R.string.alert_dialog_Cancel, null).create();
                break;
            case 4104:
                adapter = new Builder(this);
                adapter.setIcon(R.drawable.alert_dialog_icon).setTitle(this.getString(R.string.confirm_unlock_queued_title)).setMessage(this.getString(R.string.confirm_unlock_queued_text)).setPositiveButton(R.string.confirm_unlock_queued_positive_button, new ThreadMessageClickListener(this)).setNegativeButton(R.string.alert_dialog_Cancel, null);
                dialog = adapter.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog)dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(this.hasNoRecipientIds()) {
            return false;
        } else {
            menu.add(0, 1, 0, R.string.menu_add_subject).setIcon(SkinResourceManager.getDrawable("ic_menu_subject_mail"));
            menu.add(0, 2, 1, R.string.menu_joint_composer).setIcon(SkinResourceManager.getDrawable("ic_toolbar_decore_action"));
            menu.add(0, 3, 2, R.string.button_pictogram).setIcon(SkinResourceManager.getDrawable("ic_toolbar_pictogram"));
            menu.add(0, 4, 3, R.string.menu_attach).setIcon(SkinResourceManager.getDrawable("ic_toolbar_add_attachment"));
            menu.add(0, 5, 4, R.string.menu_save_draft).setIcon(SkinResourceManager.getDrawable("ic_menu_save_as_draft"));
            menu.add(0, 6, 5, R.string.menu_list_address).setIcon(SkinResourceManager.getDrawable("ic_menu_contact_list"));
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        RecipientAddress.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 1:
                this.showDialog(4102);
                break;
            case 2:
                if(this.workingMessage.getAllRecipients().size() > 0 && !this.hasUnsavedContent()) {
                    if(this.workingMessage.getDraftUri() != null) {
                        this.workingMessage.discardDraft();
                    }

                    this.replyMessage();
                } else {
                    this.showDialog(4097);
                }
                break;
            case 3:
                this.insertPictogram(null);
                break;
            case 4:
                if(this.messageType == 2) {
                    this.showDialog(4103);
                } else {
                    this.addAttachment(null);
                }
                break;
            case 5:
                if(MessageUtil.getStorageStatus(this) == 2) {
                    this.showDiscardConfirm(R.string.discard_draft_when_storage_full);
                    return true;
                }

                this.saveDraft();
                break;
            case 6:
                this.showContacts((View)null);
                break;
            default:
                return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.threadAdapter.setNotifyContentChanges(false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        Uri uri;
        int status;
        boolean isMms;
        switch(id) {
            case 4098:
                uri = Uri.parse(bundle.getString("message_uri"));
                status = bundle.getInt("message_status");
                isMms = bundle.getBoolean("message_type");
                ((AlertDialog)dialog).setButton(-1, this.getString(R.string.alert_dialog_ok), new ThreadOpenClickListener(this, uri, isMms, status));
                ((AlertDialog)dialog).setButton(-3, this.getString(R.string.save_message_no), new ConfirmOpenClickListener(this, uri, isMms, status));
                break;
            default:
                super.onPrepareDialog(id, dialog, bundle);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(5).setEnabled(this.hasUnsavedContent());
        menu.findItem(1).setVisible(this.messageType == 2);
        if(this.isSpamThread) {
            menu.findItem(1).setVisible(false);
            menu.findItem(2).setVisible(false);
            menu.findItem(3).setVisible(false);
            menu.findItem(4).setVisible(false);
            menu.findItem(5).setVisible(false);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.startMessageQuery();
        this.threadAdapter.setNotifyContentChanges(true);
        MessageUtil.setTwillBackground((View)this.findViewById(R.id.twill_background_panel));
        if(!this.initialized) {
            this.initialized = true;
            this.loadRecipients();
            RecipientAddress.addListener((OnDataChangedListener)this);
        }

    }

    @Override
    protected void findViews() {
        this.contactsIcon = (ImageView)this.findViewById(R.id.contacts_icon);
        this.historyList = (ListView)this.findViewById(R.id.history);
        this.historyList.setDivider((Drawable)null);
        this.emptyView = (TextView)this.findViewById(R.id.empty);
        this.bodyEditor = (RichTextEditor)this.findViewById(R.id.embedded_text_editor);
        InputFilter[] inputFilters = new InputFilter[]{FolderNameFilter.create(this, true)};
        this.bodyEditor.setFilters(inputFilters);
        MessageUtil.allowEmojiInput(this.bodyEditor);
        this.counterView = (TextView)this.findViewById(R.id.text_counter);
        this.counterView.setTextColor(SkinResourceManager.getColor("thread_message_character_counter_color").intValue());
        this.subjectEditor = (RichTextEditor)this.findViewById(R.id.subject);
        inputFilters = new InputFilter[]{FolderNameFilter.create(this, true), new LengthFilter(MailConfig.getMaxSubjectLength())};
        this.subjectEditor.setFilters(inputFilters);
        this.subjectEditor.setRichPaste(false);
        MessageUtil.allowEmojiInput(this.subjectEditor);
        this.sendButton = (Button)this.findViewById(R.id.send_button);
        this.attachmentEditor = (AttachmentEditor)this.findViewById(R.id.attachment_editor);
        this.isSpamThread = this.getIntent().getBooleanExtra("is_spam_thread", false);
        this.findViewById(R.id.joint_composer).setVisibility(this.hasNoRecipientIds() || this.isSpamThread ? View.GONE : View.VISIBLE);
        this.updateTitle();
    }

    @Override
    protected void initRecipientsList() {
    }

    @Override
    protected void applyTextSize() {
        if(!this.isSimpleMode()) {
            int size = (new MailSettings(this)).getFontSize();
            this.bodyEditor.setTextSize((float)size);
            this.subjectEditor.setTextSize((float)size);
        }

    }

    @Override
    protected void updateSendLabel() {
        this.sendButton.setText(this.messageType == 1?R.string.btn_send_mail:R.string.btn_send_sms);
    }

    public void showContacts(View v) {
        this.showDialog(4096);
    }

    @Override
    protected void switchToSmsMode() {
        this.detachTextWatchers();
        this.workingMessage.reset();
        this.attachTextWatchers();
        this.bodyEditor.setText(this.workingMessage.getBody());
    }

    @Override
    protected void switchToMailMode() {
        this.subjectEditor.setVisibility(View.VISIBLE);
        this.detachTextWatchers();
        this.workingMessage.markEdited();
        this.attachTextWatchers();
        this.updateSubjectVisibility();
    }

    @Override
    protected void finishSending() {
    }

    @Override
    protected void onSent() {
        this.resetComposer();
        this.refreshMessageType();
        this.historyList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    }

    // Accessors used by the listener classes of this screen.
    static void toggleLock(ThreadMessageListActivity activity, int position) {
        activity.toggleLock(position);
    }

    static void bindRecipients(ThreadMessageListActivity activity, Cursor cursor) {
        activity.bindRecipients(cursor);
    }

}
