/*
 * Creates a mail folder from a name typed into a dialog-style activity, and can move messages into
 * it and add sorting rules. onCreate reads the message_id_array and show_folder_name extras. When
 * both are present, it queries the type, subject and address of the first message. On confirm, a
 * duplicate name opens dialog 1; otherwise a folder row is inserted with the next sort order.
 * Rules come from that cursor if requested, and MoveToFolderTask moves the messages. With no
 * message IDs the dialog simply closes. Pictograms are picked in InsertPictogramsActivity (request
 * code 1) and spliced into the editor at the selection.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.FolderColumns;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.rule.SenderRule;
import jp.ne.talsalin.mail.rule.SubjectRule;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.FolderUtils;
import jp.ne.talsalin.mail.util.MessageUtil;

public class CreateFolderDialogAcitvity extends CustomDialogActivity {

    /**
     * Column order matters, because addFolderRulesFromMessage reads indexes 0, 1 and 2 as type,
     * subject and address.
     */
    private static final String MESSAGE_PROJECTION[] = { "msg_type", "subject", "address", };

    private EditText folderNameEditor;
    /**
     * This is null when the launching intent has no message_id_array extra.
     */
    private long[] messageIds;

    private boolean addFolderRules;

    /**
     * The cursor is only queried when message IDs are present and rules were requested; otherwise
     * it stays null, which addFolderRulesFromMessage checks.
     */
    private Cursor messageCursor;
    /**
     * The button starts disabled in onCreate.
     */
    Button createButton;

    Dialog moveProgressDialog;

    /**
     * フォルダを作成します。
     * 
     * @param name
     *            フォルダ名
     * @return フォルダのID
     */
    private long createFolder(CharSequence name) {
        int sortOrder = FolderUtils.getNextSortOrder(this);
        ContentValues values = new ContentValues(2);
        values.put("folderName", name.toString());
        values.put("sortOrder", Integer.valueOf(sortOrder));
        // The provider's returned URI carries the new row ID as its last segment; for example, a
        // URI ending in /42 yields 42.
        Uri uri = getContentResolver().insert(FolderColumns.CONTENT_URI, values);

        // 作成したフォルダのIDを取得する
        if (uri == null) {
            // A failed insert throws out of onConfirmButtonClick, so no rules are added and no
            // messages are moved.
            throw new IllegalStateException("can not create new folder: " + name);
        }
        // Long.parseLong throws NumberFormatException if the last segment is not numeric.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * 先頭メッセージの件名と差出人アドレスから、フォルダへの振り分けルールを登録します。
     * 
     * @param folderId
     *            フォルダID
     */
    private void addFolderRulesFromMessage(long folderId) {
        // moveToFirst returns false on an empty cursor, for example when the message no longer
        // exists, and then no rules are added.
        if (messageCursor != null && messageCursor.moveToFirst()) {
            int msgType = messageCursor.getInt(0);
            // A subject rule is only made for message type 1 with a non-empty subject. The sender
            // rule below is added for every type.
            if (msgType == 1) {
                String subject = messageCursor.getString(1);
                if (!TextUtils.isEmpty(subject)) {
                    SubjectRule rule = new SubjectRule(-1L, msgType, folderId, subject);
                    RuleManager.getInstance(getApplicationContext()).addRule(rule);
                }
            }
            // Unlike the subject, the address is not checked for emptiness before the sender rule
            // is built. That rule is created with type 0 rather than the message's type.
            String senderAddress = messageCursor.getString(2);
            new ArrayList<String>().add(senderAddress);
            SenderRule rule = new SenderRule(-1L, 0, folderId, senderAddress);
            RuleManager.getInstance(getApplicationContext()).addRule(rule);
        }
    }

    private boolean hasMessageIds(long messageIds[]) {
        // Only null is checked, so an empty array counts as having IDs.
        return messageIds != null;
    }

    /**
     * 作成したフォルダのIDを結果に設定します。
     * 
     * @param folderId
     *            結果に設定するID
     */
    final void setResultFolderId(long folderId) {
        Intent data = new Intent();
        data.putExtra("folder_id", folderId);
        // The new folder ID goes back to the caller under the "folder_id" extra.
        setResult(RESULT_OK, data);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the editor's window token; the flag 0 means no special hide
        // conditions.
        imm.hideSoftInputFromWindow(folderNameEditor.getWindowToken(), 0);
    }

    /**
     * ソフトキーボードを閉じてフォルダ作成ダイアログを終了します。
     */
    final void closeDialog() {
        // The keyboard is hidden before finish() so it does not stay open over the previous
        // screen.
        hideSoftKeyboard();
        finish();
    }

    private void insertPictograms(String pictogramText) {
        if (!TextUtils.isEmpty(pictogramText)) {
            Editable editable = folderNameEditor.getText();
            // The start can exceed the end after a backward selection, hence the min/max below.
            // For example, start 5 and end 2 replace the range 2..5.
            int selectionFrom = folderNameEditor.getSelectionStart();
            int selectionTo = folderNameEditor.getSelectionEnd();
            if (selectionFrom != selectionTo) {
                editable.replace(Math.min(selectionFrom, selectionTo), Math.max(selectionFrom,
                        selectionTo), pictogramText);
            } else {
                // With a collapsed cursor, the text is inserted at the cursor without replacing
                // anything.
                editable.insert(selectionTo, pictogramText);
            }
        }
    }

    private boolean shouldAddFolderRules() {
        return addFolderRules;
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.create_or_edit_folder_dialog_activity,
                null);
    }

    @Override
    protected void initDrawables() {
        // This runs from the base onCreate after setupLayout, so the inflated dialog layout's
        // views already exist.
        ImageButton pictogramButton = (ImageButton) findViewById(R.id.insert_pictogram_button);
        pictogramButton.setImageDrawable(SkinResourceManager
                .getDrawable("ic_toolbar_pictogram"));
        View divider = findViewById(R.id.divider_view_create_folder);
        divider.setBackgroundDrawable(SkinResourceManager.getDrawable("divider_horizontal_bright"));
    }

    @Override
    protected void initColors() {
        // A local lookup is used because the field is only assigned in onCreate after the base
        // onCreate, which calls this method, has returned.
        EditText folderNameEditor = (EditText) findViewById(R.id.folder_name_editor);
        folderNameEditor.setTextColor(SkinResourceManager.getColor(
                "create_folder_dialog_name_editor_text_color").intValue());
    }

    /**
     * 絵文字入力ボタンを押した場合に呼び出されます。
     * 
     * @param view
     *            絵文字入力ボタンのView オブジェクト
     */
    public void insertPictogram(View view) {
        Intent intent = new Intent(this, InsertPictogramsActivity.class);
        // Request code 1 is matched in onActivityResult to route the picked text.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the folder name unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1:
                insertPictograms(data.getStringExtra("pictogram_text"));
                break;
            default:
                break;
            }
        }
    }

    /**
     * キャンセルボタンの場合の処理です。
     * 
     * @param view
     *            キャンセルボタンのView オブジェクト
     */
    public void onCancelButtonClick(View view) {
        closeDialog();
    }

    /**
     * 確定ボタンの場合の処理です。
     * 
     * @param view
     *            確定ボタンのView オブジェクト
     */
    public void onConfirmButtonClick(View view) {
        Editable folderName = folderNameEditor.getText();
        // On a duplicate name, nothing is created and the dialog stays open behind the alert.
        if (FolderUtils.folderNameExists(this, folderName)) {
            showDialog(1);
        } else {
            long folderId = createFolder(folderName);
            if (hasMessageIds(messageIds)) {
                if (shouldAddFolderRules()) {
                    // Rules are added before the move task starts, and they use the cursor
                    // captured in onCreate.
                    addFolderRulesFromMessage(folderId);
                }
                // The dialog is not closed here; the task is handed this activity along with the
                // new folder ID and the message IDs.
                new MoveToFolderTask(this, this, folderId, MessageUtil.toLongArrayList(messageIds))
                        .execute(new Void[0]);
            } else {
                closeDialog();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate builds the layout through createContentView, so the findViewById calls
        // below can succeed.
        super.onCreate(savedInstanceState);
        Drawable drawable = SkinResourceManager.getDrawable("ic_dialog_menu_generic");
        // The left-icon feature is requested by CustomDialogActivity during layout setup; this
        // sets its drawable from the current skin.
        getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, drawable);
        createButton = (Button) findViewById(R.id.create_folder_name_button);
        createButton.setEnabled(false);
        folderNameEditor = (EditText) findViewById(R.id.folder_name_editor);
        // Filters apply in array order, so FolderNameFilter runs first and then a cap of 10
        // characters.
        final int MAX_EDIT_TEXT_LENGTH = 10;
        folderNameEditor.setFilters(new InputFilter[] { FolderNameFilter.create(this),
                new InputFilter.LengthFilter(MAX_EDIT_TEXT_LENGTH) });
        MessageUtil.allowEmojiInput(folderNameEditor);
        Intent intent = getIntent();
        messageIds = intent.getLongArrayExtra("message_id_array");
        // Despite its key name, this extra decides whether sorting rules are added.
        addFolderRules = intent.getBooleanExtra("show_folder_name", false);
        if (hasMessageIds(messageIds) && addFolderRules) {
            Uri messageUri = ContentUris.withAppendedId(MessageContract.MESSAGE_URI,
                    messageIds[0]);
            // managedQuery ties the cursor's lifecycle to this activity.
            messageCursor = managedQuery(messageUri, MESSAGE_PROJECTION, null, null, null);
        }
        folderNameEditor.addTextChangedListener(new FolderNameWatcher(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
        case 1:
            // Dialog 1 is an alert that the folder name already exists.
            dialog = FolderUtils.createAlertDialog(this, getString(R.string.alter_dialog_message_exist_folder_name));
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

}
