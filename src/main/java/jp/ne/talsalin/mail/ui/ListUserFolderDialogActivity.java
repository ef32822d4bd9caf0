/*
 * Loads the folders with _id of at least -1, ordered by sortOrder, into a list, and moves the
 * messages whose ids came in the intent to the tapped folder. With exactly one message whose
 * sender is found, a tap first asks a question instead: whether to add the sender as a contact
 * when moving spam, otherwise whether to add a folder rule. onActivityResult runs the move once
 * request code 1 or 2 returns. The move itself runs in a FolderMoveTask that is given this
 * activity.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.provider.FolderColumns;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Lets the user choose the folder the given messages are moved to.
 * <p>
 * In: "message_id_array" (long[]), "move_spam_message" (boolean).
 * Out: RESULT_OK with "clear_check_status", "move_spam_message" and "folderId".
 * </p>
 */
public class ListUserFolderDialogActivity extends CustomDialogListActivity {

    private static final String[] FOLDER_PROJECTION = { "_id", "folderName" };

    private static final int DIALOG_MOVING = 0;

    private static final int DIALOG_ADD_RULE = 1;

    private static final int DIALOG_ADD_CONTACT = 2;

    /**
     * Set only when exactly one message is moved and its sender is found. While it is null, a list
     * tap moves at once without asking.
     */
    RecipientAddress address;

    /**
     * Row id of the tapped folder, stored before any dialog so it is still there when runMoveTask
     * is reached later.
     */
    long selectedId;

    boolean moveSpamMessage;

    long[] messageIds;

    FolderListAdapter2 folderAdapter;

    /**
     * An AsyncTask instance can execute only once, so each move creates a new one.
     */
    final void runMoveTask() {
        new FolderMoveTask(this).execute(new Void[0]);
    }

    /**
     * The spam folder's messages from the senders of the selected messages.
     */
    final ArrayList collectSpamMessagesFromSenders() {
        // Builds the msg_id condition from messageIds. The subquery takes the address of each
        // Address row with address_type 0 for those messages, and the outer filter keeps messages
        // in folderId -5 sent from any of those addresses.
        String senders = MessageUtil.buildInClause("msg_id", MessageUtil.toLongArrayList(messageIds));
        Cursor cursor = getContentResolver().query(MessageContract.messageUri,
                new String[] { "_id" },
                "folderId = -5 AND address in (select address from Address"
                        + " join CanonicalAddress on Address.address_id = CanonicalAddress._id"
                        + " where address_type = 0 and " + senders + ")", null, null);
        ArrayList messages = new ArrayList();
        // A null cursor gives an empty list. The cursor is closed in finally even if reading a row
        // throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messages.add(Long.valueOf(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    final void showMoveResult(long folderId, int count) {
        Toast.makeText(this, getString(R.string.move_result, Integer.valueOf(count)),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.list_user_folder_dialog_activity, null);
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes share one path, and resultCode is not checked, so the move runs
        // however the contact or rule screen returned.
        switch (requestCode) {
        case 1: // contact added
        case 2: // rules edited
            runMoveTask();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choose_folder);
        Intent intent = getIntent();
        // getLongArrayExtra returns null when the extra is absent, so the length check below
        // requires callers to pass message_id_array.
        messageIds = intent.getLongArrayExtra("message_id_array");
        moveSpamMessage = intent.getBooleanExtra("move_spam_message", false);
        // With several messages, address stays null and no confirmation dialog appears.
        if (messageIds.length == 1) {
            ContactInfo sender = ContactInfo.findByMessageId(this, messageIds[0]);
            if (sender != null) {
                address = RecipientAddress.create(sender.address, false);
            }
        }
        folderAdapter = new FolderListAdapter2(this);
        setListAdapter(folderAdapter);
        setProgressBarIndeterminateVisibility(true);
        // The query runs asynchronously with token 0 and its result goes to FolderQueryHandler2.
        // The _id >= -1 filter leaves out lower ids, such as the -5 folder used above.
        new FolderQueryHandler2(this, getContentResolver()).startQuery(0, null,
                FolderColumns.CONTENT_URI, FOLDER_PROJECTION, "_id >= -1", null, "sortOrder");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_MOVING:
            // Not cancelable, so the back key cannot close it while the move runs.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.message_move_wait));
            dialog.setCancelable(false);
            return dialog;
        case DIALOG_ADD_RULE:
            // Neither question can be cancelled with back, so the user must answer yes or no.
            return new AlertDialog.Builder(this).setTitle(R.string.edit_folder_rules_title)
                    .setMessage(R.string.move_folder_rule_confirm)
                    .setPositiveButton(R.string.save_message_yes, new FolderRuleClickListener(this))
                    .setNegativeButton(R.string.save_message_no,
                            new FolderDialogDismissListener(this))
                    .setCancelable(false).create();
        case DIALOG_ADD_CONTACT:
            return new AlertDialog.Builder(this).setTitle(R.string.confirm)
                    .setMessage(R.string.move_spam_add_contact_confirm)
                    .setPositiveButton(R.string.save_message_yes, new FolderMoveConfirmListener(this))
                    .setNegativeButton(R.string.save_message_no,
                            new FolderDialogCancelListener(this))
                    .setCancelable(false).create();
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        selectedId = id;
        if (address == null) {
            runMoveTask();
        } else {
            // showDialog keeps managed dialogs per id, so onCreateDialog builds each of these once
            // and reuses it.
            showDialog(moveSpamMessage ? DIALOG_ADD_CONTACT : DIALOG_ADD_RULE);
        }
    }

}
