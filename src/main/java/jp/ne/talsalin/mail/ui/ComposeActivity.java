/*
 * Runs the screen for writing a mail (type 1) or an SMS (type 2). onCreate wires the views, then
 * fills a WorkingMessage from the launching intent; that object holds recipients, subject, body
 * and attachments and reports back through the MessageListener callbacks. Two text watchers copy
 * editor text into it on every change, and syncWorkingMessage copies everything in before a send,
 * a save or a type switch. Numbered dialogs and activity requests route choices into helper
 * listener classes that call back into the package-level methods here, and messageType decides
 * what is shown, counted and allowed.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.MessageListener;
import jp.ne.talsalin.mail.draft.WorkingMessage;
import jp.ne.talsalin.mail.html.RichTextEditor;
import jp.ne.talsalin.mail.html.StyledTextConverter;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.template.TemplateFile;
import jp.ne.talsalin.mail.util.CidImageGetter;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.PhoneUtils;
import jp.ne.talsalin.mail.util.TemplateUtil;

/**
 * メール・SMS の作成画面です。
 */
public class ComposeActivity extends CustomTitleActivity implements MessageListener {

    /**
     * Ids for showDialog; onCreateDialog builds one dialog for each id.
     */
    private static final int DIALOG_PRIORITY = 1;
    private static final int DIALOG_DELETE_DECORATION = 2;
    private static final int DIALOG_RAKUDEKO = 3;
    private static final int DIALOG_RAKUDEKO_DOWNLOAD = 4;
    private static final int DIALOG_DELIVERY_REPORT = 5;
    private static final int DIALOG_RECIPIENT_TYPE = 6;
    private static final int DIALOG_PRESET_TEXT = 7;
    private static final int DIALOG_ATTACH = 8;
    private static final int DIALOG_SWITCH_TO_SMS = 9;
    private static final int DIALOG_SEND_CONFIRM = 10;
    private static final int DIALOG_DISCARD = 11;
    private static final int DIALOG_SAVE_CONFIRM = 13;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them.
     */
    private static final int REQUEST_PICTOGRAM = 1;
    private static final int REQUEST_IMAGE = 10;
    private static final int REQUEST_VIDEO = 11;
    private static final int REQUEST_AUDIO = 12;
    private static final int REQUEST_CAMERA = 13;
    private static final int REQUEST_FILE = 14;
    private static final int REQUEST_DECORE_PICTURE = 15;
    private static final int REQUEST_TEMPLATE = 16;
    private static final int REQUEST_ADD_RECIPIENTS = 17;
    private static final int REQUEST_EDIT_RECIPIENT = 18;

    /**
     * Fixed scratch path: pickMedia tells the camera to write here, and onActivityResult attaches
     * the same file.
     */
    private static final String CAMERA_FILE = "/sdcard/decoremail/scrapSpace/.temp.jpg";

    /**
     * Scratch file that invokeRakudeko writes the current message into when it is given no URI.
     */
    private static final String RAKUDEKO_FILE = "/sdcard/decoremail/scrapSpace/.rakudeko.eml";

    static Uri helpUri = Uri.parse("market://search?q=" + Uri.encode("らくデコ"));

    WorkingMessage workingMessage;
    RichTextEditor bodyEditor;
    RichTextEditor subjectEditor;
    RecipientsListEditor recipientsList;
    EditRecipientsEditor recipientsEditor;
    ScrollView scrollView;
    ViewAnimator toolbarSwitcher;
    /**
     * Starts at 3, which the priority dialog shows as its middle entry; menu item 5 reloads it
     * from the message.
     */
    int priority = 3;
    boolean deliveryReportEnabled;
    /**
     * 1 for mail and 2 for SMS; set from defaultMessageType and afterwards changed only through
     * setMessageType.
     */
    int messageType;
    /**
     * Cleared when sendMessage stops early and when a send result arrives.
     */
    boolean sendInProgress;
    /**
     * Created in onCreate and dismissed in onDestroy.
     */
    Dialog insertingDialog;
    Handler uiHandler;
    Map attachmentMap = new HashMap();
    String composeCharset;
    SizeLimitChecker sizeMonitor;
    AttachmentEditor attachmentEditor;
    Button sendButton;
    /**
     * Read by updateToolbarVisibility to enable or disable the pictogram button.
     */
    boolean pictogramsEnabled = true;
    /**
     * When true, setMessageType shows a toast naming the new send type.
     */
    boolean toastOnTypeChange = true;
    View editorView;

    private Dialog sendingDialog;
    private DecorationMenu decorationMenu;
    private View pictogramButton;
    private TextView counterView;
    /**
     * Kind passed to recipientsList.addRecipient for addresses that are typed in or picked; set
     * through setDefaultRecipientType.
     */
    private int defaultRecipientType;
    /**
     * Text for the discard dialog, or null to use its default message; set by showDiscardConfirm.
     */
    private String discardMessage;
    private final TextWatcher bodyWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each change copies the whole body into the message, then refreshes the SMS counter and
        // the send button.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            workingMessage.setBody(bodyEditor.getText());
            onBodyChanged(s);
            updateSendButtonState();
        }

        public void afterTextChanged(Editable s) {
        }
    };
    private final TextWatcher subjectWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Only the subject is copied; the counter and the send button do not depend on it.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            workingMessage.setSubject(s);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 起動時のメッセージ種別 (1: メール, 2: SMS) を返却します。
     */
    protected int defaultMessageType() {
        return getIntent().getIntExtra("message_type", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        composeCharset = new MailSettings(this).getComposeCharset();
        sizeMonitor = new ComposeSizeLimitChecker(this);
        uiHandler = new ComposeShowHandler(this);
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.wait_for_composing));
        progress.setCancelable(false);
        insertingDialog = progress;
        // Views must be found before initComposer, which hangs listeners on them and builds
        // workingMessage.
        findViews();
        editorView = subjectEditor;
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_SEND_CONFIRM);
            }
        });
        // The order matters: workingMessage must exist before loadMessageFromIntent fills it, and
        // populateEditors copies that content into the editors before the recipient list, text
        // sizes and send label are set.
        initComposer(savedInstanceState);
        loadMessageFromIntent();
        populateEditors();
        initRecipientsList();
        applyTextSize();
        updateSendLabel();
    }

    @Override
    protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.compose_message_activity, (ViewGroup) null);
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    protected void findViews() {
        scrollView = (ScrollView) findViewById(R.id.compose_scroll);
        recipientsList = (RecipientsListEditor) findViewById(R.id.recipient_list);
        recipientsEditor = (EditRecipientsEditor) findViewById(R.id.recipients_editor);
        subjectEditor = (RichTextEditor) findViewById(R.id.subject);
        // The subject takes pasted text without rich formatting.
        subjectEditor.setRichPaste(false);
        bodyEditor = (RichTextEditor) findViewById(R.id.embedded_text_editor);
        attachmentEditor = (AttachmentEditor) findViewById(R.id.attachment_editor);
        sendButton = (Button) findViewById(R.id.send_button);
        counterView = (TextView) findViewById(R.id.text_counter);
        toolbarSwitcher = (ViewAnimator) findViewById(R.id.toolbar_switcher);
        decorationMenu = (DecorationMenu) findViewById(R.id.decoration_menu);
        pictogramButton = findViewById(R.id.insert_pictogram_button);
        MessageUtil.allowEmojiInput(bodyEditor);
        MessageUtil.allowEmojiInput(subjectEditor);
    }

    /**
     * サブクラスの初期化を行います (findViews の後に呼び出されます)。
     */
    protected void initComposer(Bundle savedInstanceState) {
        // The message gets this activity as its listener, the body editor and the simple-mode
        // flag.
        workingMessage = new WorkingMessage(this, this, bodyEditor, isSimpleMode());
        bodyEditor.setMessageSizeMonitor(sizeMonitor);
        bodyEditor.initProgressDialog(this);
        attachmentEditor.setWorkingMessage(workingMessage);
        decorationMenu.listener = new ComposeEditorController(this);
        decorationMenu.listener.setStyleListener(new DecorationMenuStateListener(decorationMenu));
        bodyEditor.setOnFocusChangeListener(new ComposeBodyFocusListener(this));
        subjectEditor.setOnFocusChangeListener(new ComposeSubjectFocusListener(this));
        recipientsEditor.setOnFocusChangeListener(new ComposeSubjectFocusListener(this));
        recipientsEditor.setOnCommitListener(new ComposeSizeListener(this));
        // Long-pressing the address field opens the To/Cc/Bcc choice.
        recipientsEditor.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                showDialog(DIALOG_RECIPIENT_TYPE);
                return true;
            }
        });
        findViewById(R.id.decorate_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The decorate button moves the toolbar switcher on to its next child.
                toolbarSwitcher.showNext();
            }
        });
        pictogramButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Null opens the picker with no preset text.
                insertPictogram(null);
            }
        });
    }

    /**
     * 起動 Intent に従って作成中メッセージを読み込みます。
     */
    protected void loadMessageFromIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        int actionType = intent.getIntExtra("action_type", -1);
        // Preferences load before any draft content, whatever the action type.
        workingMessage.loadPreferences();
        switch (actionType) {
        // Types 0 and 3 load the message at the data URI with all three flags on.
        case 0:
        case 3:
            workingMessage.loadDraft(uri, true, true, true);
            break;
        case 1:
            // Type 1 keeps only the subject unless quote_type is set, adds "Re:" unless
            // subject_prefix is false, and takes To and Cc from the intent lists after
            // copyValidRecipients filters them.
            boolean quote = intent.getBooleanExtra("quote_type", false);
            workingMessage.loadDraft(uri, false, false, quote);
            if (!quote) {
                // the subject only: no text or pictures of the original
                workingMessage.setBody("");
                workingMessage.getAttachments().clear();
            }
            if (intent.getBooleanExtra("subject_prefix", true)) {
                workingMessage.prependSubject("Re:");
            }
            workingMessage.setToRecipients(MessageUtil.copyValidRecipients(
                    intent.getStringArrayListExtra("toRecipient")));
            workingMessage.setCcRecipients(MessageUtil.copyValidRecipients(
                    intent.getStringArrayListExtra("ccRecipient")));
            break;
        case 2:
            // Type 2 loads with quoting on, adds "Fw:" and copies pending attachments.
            workingMessage.loadDraft(uri, false, false, true);
            workingMessage.prependSubject("Fw:");
            workingMessage.copyPendingAttachments();
            break;
        case 4:
            // Type 4 starts from the single address in toRecipient, added through addAddressIfNew
            // to an empty list.
            ArrayList to = new ArrayList();
            MessageUtil.addAddressIfNew(to, intent.getStringExtra("toRecipient"));
            workingMessage.setToRecipients(to);
            break;
        default:
            break;
        }
        // The type is read after loading, and only mail is marked edited here.
        messageType = defaultMessageType();
        if (messageType == 1) {
            workingMessage.markEdited();
        }
        // Type 6 loads a template file on top of what was loaded; a missing path only gives a
        // toast.
        if (actionType == 6) {
            loadTemplate(intent.getStringExtra("templatePath"));
        }
    }

    /**
     * 読み込んだ内容を画面へ反映します。
     */
    protected void populateEditors() {
        // The editors are filled before the watchers are attached, so these setText calls do not
        // echo back into workingMessage.
        subjectEditor.setText(workingMessage.getSubject());
        bodyEditor.setText(workingMessage.getBody());
        attachTextWatchers();
        updateComposeState();
    }

    protected void initRecipientsList() {
        recipientsList.setSimpleMode(isSimpleMode());
        recipientsList.setMessageType(messageType);
        recipientsList.setScrollViewContainer(scrollView);
        recipientsList.setEditorFocusListener(new ComposeFocusListener(this));
        recipientsList.setRecipients(workingMessage);
        recipientsList.setRecipientEventListener(new ComposeRecipientListener(this));
        recipientsEditor.setMessageType(messageType);
        // For SMS the address field is shown only while the list has no recipient yet.
        if (messageType == 2) {
            setRecipientsVisible(recipientsList.getRecipientCount() == 0);
        }
    }

    protected void applyTextSize() {
        // Simple mode keeps the default sizes; otherwise all four text views take the font size
        // setting.
        if (!isSimpleMode()) {
            int size = new MailSettings(this).getFontSize();
            bodyEditor.setTextSize((float) size);
            subjectEditor.setTextSize((float) size);
            recipientsEditor.setTextSize((float) size);
            recipientsList.setTextSize((float) size);
        }
    }

    protected void updateSendLabel() {
        sendButton.setText(messageType == 1 ? R.string.btn_send_mail : R.string.btn_send_sms);
    }

    /**
     * Pairs with attachTextWatchers around edits that must not reach workingMessage; calls must
     * alternate, since a TextView that is given the same watcher twice runs it twice.
     */
    void detachTextWatchers() {
        bodyEditor.removeTextChangedListener(bodyWatcher);
        subjectEditor.removeTextChangedListener(subjectWatcher);
    }

    void attachTextWatchers() {
        bodyEditor.addTextChangedListener(bodyWatcher);
        subjectEditor.addTextChangedListener(subjectWatcher);
    }

    /**
     * Commits text still in the address field and ends list editing first, so half-typed addresses
     * are counted before subject and body are copied.
     */
    void syncWorkingMessage() {
        if (recipientsEditor != null) {
            recipientsEditor.commitText();
        }
        if (recipientsList != null) {
            recipientsList.stopEditing();
        }
        workingMessage.setSubject(subjectEditor.getText());
        workingMessage.setBody(bodyEditor.getText());
    }

    void updateComposeState() {
        // SMS hides the subject field.
        subjectEditor.setVisibility(messageType == 2 ? View.GONE : View.VISIBLE);
        onBodyChanged(bodyEditor.getText());
        updateToolbarVisibility();
        updateSendButtonState();
    }

    protected boolean hasUnsavedContent() {
        // True with any content or any recipient; it drives the back-key prompt and the save menu
        // item.
        return workingMessage.hasContent() || workingMessage.getAllRecipients().size() > 0;
    }

    protected void onBodyChanged(CharSequence body) {
        if (counterView != null) {
            if (messageType == 2) {
                // calculateLength gives units used in [1] and units left in the current part in
                // [2]; the counter shows left over part size, so 10 GSM characters give "150/160".
                int[] length = SmsMessage.calculateLength(body, false);
                counterView.setText(length[2] + "/" + (length[1] + length[2]));
                counterView.setVisibility(View.VISIBLE);
            } else {
                counterView.setVisibility(View.GONE);
            }
        }
    }

    public void onMessageStateChanged() {
        updateComposeState();
    }

    /**
     * 1 is Cc, 2 is Bcc and any other value is To; sendMessage walks 0 to 2 through this.
     */
    ArrayList getRecipientList(int type) {
        switch (type) {
        case 1:
            return workingMessage.getCcRecipients();
        case 2:
            return workingMessage.getBccRecipients();
        default:
            return workingMessage.getToRecipients();
        }
    }

    void updateSendButtonState() {
        // Mail needs at least one recipient, and SMS also needs body text.
        boolean enabled = workingMessage.getAllRecipients().size() > 0;
        if (messageType == 2) {
            enabled = enabled && workingMessage.hasBody();
        }
        sendButton.setEnabled(enabled);
    }

    void onSmsTypeChanged(boolean toMail) {
        // Only a switch to mail is made; false does nothing.
        if (toMail && messageType != 1) {
            setMessageType(1);
        }
    }

    void setRecipientsVisible(boolean visible) {
        if (recipientsEditor != null) {
            recipientsEditor.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void setDefaultRecipientType(int type) {
        defaultRecipientType = type;
    }

    void applyRecipientInput(CharSequence text) {
        String[] addresses = TextUtils.split(text.toString(), "[,;]");
        for (String address : addresses) {
            recipientsList.addRecipient(defaultRecipientType, address.trim());
        }
    }

    void updateToolbarVisibility() {
        // The decoration toolbar appears only for mail while the body has focus.
        boolean show = messageType == 1 && bodyEditor.hasFocus();
        if (toolbarSwitcher != null) {
            toolbarSwitcher.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (pictogramButton != null) {
            pictogramButton.setEnabled(pictogramsEnabled);
        }
    }

    void showKeyboardFor(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    void setMessageType(int type) {
        // The same type returns at once: no reset, no toast, no refresh.
        if (messageType == type) {
            return;
        }
        messageType = type;
        // Any value other than 1 is treated as SMS.
        if (type == 1) {
            switchToMailMode();
        } else {
            switchToSmsMode();
        }
        if (recipientsList != null) {
            recipientsList.setMessageType(type);
        }
        if (recipientsEditor != null) {
            recipientsEditor.setMessageType(type);
        }
        if (toastOnTypeChange) {
            Toast.makeText(this, type == 1 ? R.string.btn_send_mail : R.string.btn_send_sms,
                    Toast.LENGTH_SHORT).show();
        }
        updateSendLabel();
        updateComposeState();
    }

    protected void switchToMailMode() {
        workingMessage.markEdited();
    }

    protected void switchToSmsMode() {
        // Syncs first so typed text and addresses are in the message before its To list is copied.
        syncWorkingMessage();
        // A copy is taken so the To addresses survive whatever reset does to the list; only To
        // recipients are put back.
        ArrayList to = new ArrayList(workingMessage.getToRecipients());
        // Watchers are off while the message is reset, so no editor callback fires until the To
        // list is restored.
        detachTextWatchers();
        workingMessage.reset();
        workingMessage.setToRecipients(to);
        attachTextWatchers();
        // After invalid entries are removed, the address field reappears only if the list is
        // empty.
        recipientsList.removeInvalidRecipients();
        setRecipientsVisible(recipientsList.getRecipientCount() == 0);
    }

    /**
     * 送信前に宛先とサイズを確かめるメールかを返却します (SMS はそのまま送信します)。
     */
    boolean isMailMessage() {
        return messageType == 1;
    }

    void sendMessage() {
        // Invalid addresses are removed in place from To, Cc and Bcc; one toast covers both a
        // removal and an empty result.
        syncWorkingMessage();
        boolean removed = false;
        for (int type = 0; type < 3; type++) {
            Iterator iterator = getRecipientList(type).iterator();
            while (iterator.hasNext()) {
                if (!PhoneUtils.isValidRecipient((String) iterator.next(), true)) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        if (removed || workingMessage.getAllRecipients().isEmpty()) {
            MessageUtil.showInvalidRecipientsToast(this);
        }
        // With nothing left the send stops and sendInProgress is cleared so the flag does not stay
        // set.
        if (workingMessage.getAllRecipients().isEmpty()) {
            sendInProgress = false;
            return;
        }
        // An oversized message stops the same way, with its own toast.
        if (workingMessage.exceedsSizeLimit()) {
            Toast.makeText(this, R.string.exceed_mail_size_limitation, Toast.LENGTH_LONG).show();
            sendInProgress = false;
            return;
        }
        sendMessageNow();
    }

    void sendMessageNow() {
        // Syncs again so a direct caller also sends the current editor content.
        syncWorkingMessage();
        // The progress dialog gets a ComposeTaskRunnable for the same message.
        sendingDialog = MessageUtil.createSendingProgressDialog(this, true, isSimpleMode(),
                R.string.sending_message, new ComposeTaskRunnable(this, workingMessage));
        sendingDialog.show();
        workingMessage.sendMessage(true);
    }

    protected void finishSending() {
        updateSendButtonState();
    }

    protected void onSent() {
        finish();
    }

    public void onSendResult(boolean success, boolean sendRequested, boolean isSms) {
        // A final copy lets the anonymous Runnable read the result.
        final boolean sent = success;
        // Posted to the UI thread, where the dialog is dismissed, finishSending refreshes the
        // button, and success closes the screen while failure shows a toast.
        runOnUiThread(new Runnable() {
            public void run() {
                sendInProgress = false;
                if (sendingDialog != null) {
                    sendingDialog.dismiss();
                }
                finishSending();
                if (sent) {
                    onSent();
                } else {
                    Toast.makeText(ComposeActivity.this, R.string.failed, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void onAttachmentsChanged() {
        onMessageStateChanged();
    }

    public void onConversionNeeded(boolean toMail) {
        // An SMS with recipients asks before it turns into mail, in a dialog that cannot be
        // cancelled; otherwise the switch is immediate. onMessageStateChanged below runs at once,
        // before any answer.
        if (messageType == 2 && workingMessage.getAllRecipients().size() > 0) {
            new AlertDialog.Builder(this)
                    .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"))
                    .setTitle(R.string.sms_full_title).setMessage(R.string.switch_to_mail)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeModeOneListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel,
                            new ComposeTextSignListener(this, bodyEditor.getText()))
                    .setCancelable(false).show();
        } else {
            setMessageType(1);
        }
        onMessageStateChanged();
    }

    public void onDraftSaved() {
        Toast.makeText(this, R.string.draft_saved, Toast.LENGTH_SHORT).show();
    }

    void saveDraft() {
        // Saves and then closes; true asks for the saved toast.
        commitDraft(true);
        finish();
    }

    protected void commitDraft(boolean toast) {
        syncWorkingMessage();
        workingMessage.saveDraft(toast);
    }

    void cancelAndClose() {
        // Pending attachments are discarded before closing without saving.
        workingMessage.discardPendingAttachments();
        finish();
    }

    void showDiscardConfirm(int messageId) {
        // ComposeDialogClickListener passes a button index, not a string resource id.
        discardMessage = (messageId >>> 24) == 0x7f ? getString(messageId) : null;
        showDialog(DIALOG_DISCARD);
    }

    void insertPresetText(CharSequence text) {
        // The selection is -1 when there is no cursor, and start can follow end when the selection
        // runs backwards; clamping and min/max make replace work in both cases, inserting at the
        // cursor when nothing is selected.
        int start = Math.max(bodyEditor.getSelectionStart(), 0);
        int end = Math.max(bodyEditor.getSelectionEnd(), 0);
        bodyEditor.getText().replace(Math.min(start, end), Math.max(start, end), text);
    }

    void invokeRakudeko(Uri uri) {
        syncWorkingMessage();
        // With no URI, the current message is saved as EML to the scratch file and that file is
        // passed on.
        if (uri == null) {
            new File(RAKUDEKO_FILE).getParentFile().mkdirs();
            workingMessage.saveAsEml(RAKUDEKO_FILE);
            uri = Uri.fromFile(new File(RAKUDEKO_FILE));
        }
        try {
            // Opened with ACTION_EDIT as message/rfc822; when no app handles it, the download
            // prompt opens instead.
            startActivity(new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "message/rfc822"));
        } catch (ActivityNotFoundException e) {
            showDialog(DIALOG_RAKUDEKO_DOWNLOAD);
        }
    }

    void pickMedia(int which) {
        Intent intent;
        // 0 image, 1 camera, 2 video, 3 audio, 4 file browser, and any other value the picture
        // viewer.
        switch (which) {
        case 0:
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(intent, REQUEST_IMAGE);
            break;
        case 1:
            File file = new File(CAMERA_FILE);
            file.getParentFile().mkdirs();
            // The camera writes to the fixed file instead of returning data; onActivityResult
            // reads it back from there.
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            startActivityForResult(intent, REQUEST_CAMERA);
            break;
        case 2:
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
            startActivityForResult(intent, REQUEST_VIDEO);
            break;
        case 3:
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
            startActivityForResult(intent, REQUEST_AUDIO);
            break;
        case 4:
            startActivityForResult(new Intent(this, SelectFileActivity.class), REQUEST_FILE);
            break;
        default:
            startActivityForResult(new Intent(this, DecorePictureViewerActivity.class),
                    REQUEST_DECORE_PICTURE);
            break;
        }
    }

    void addAttachment(Uri uri) {
        // A null URI opens the type chooser, which is how menu item 1 starts.
        if (uri == null) {
            showDialog(DIALOG_ATTACH);
            return;
        }
        String type = getContentResolver().getType(uri);
        // Images and unknown types are converted by a background task within the size still
        // available; other types are copied to cache right here, with a toast on failure.
        if (type == null || type.startsWith("image/")) {
            new ConvertAttachmentTask(attachmentEditor).execute(new ImageAttachmentBuilder(this, uri,
                    workingMessage.getAvailableSize(null)), null);
        } else {
            Attachment attachment = new UriAttachmentLoader(this, uri).copyToCache(type);
            if (attachment == null) {
                Toast.makeText(this, R.string.attach_file_failed, Toast.LENGTH_LONG).show();
            } else {
                attachmentEditor.handleAddResult(attachment, null);
            }
        }
    }

    void insertPictogram(String text) {
        Intent intent = new Intent(this, InsertPictogramsActivity.class);
        if (text != null) {
            intent.putExtra("pictogram_text", text);
        }
        startActivityForResult(intent, REQUEST_PICTOGRAM);
    }

    void loadTemplate(String path) {
        // A null path and a failed load give the same toast.
        TemplateFile template = path == null ? null : TemplateUtil.loadTemplate(this, path);
        if (template == null) {
            Toast.makeText(this, R.string.template_error_msg, Toast.LENGTH_LONG).show();
            return;
        }
        // Inline image parts are attached first so the converter's CidImageGetter can resolve the
        // body's references against them.
        List parts = TemplateUtil.buildInlineImageParts(this, template.getEntries(),
                MailConfig.getMaxImageWidth());
        for (Object part : parts) {
            workingMessage.addAttachment((Attachment) part);
        }
        StyledTextConverter converter = new StyledTextConverter(bodyEditor, 0L,
                new CidImageGetter(template.getEntries(), parts, true), true);
        // Emoticons are replaced after conversion, and the result goes to both the message and the
        // editor.
        CharSequence text = EmoticonReplacer.getInstance(this).replaceEmoticons(
                converter.convert(template.getBody()), true);
        workingMessage.setBody(text);
        bodyEditor.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK are ignored for every request.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUEST_PICTOGRAM:
            bodyEditor.requestFocus();
            // A pictogram pick comes back as text, a file list and a key list, inserted by a task
            // after the body regains focus.
            new PictogramInsertTask(this, data.getStringExtra("pictogram_text"),
                    data.getStringArrayListExtra("pictogram_files"),
                    data.getIntegerArrayListExtra("pictogram_keys")).execute();
            break;
        case REQUEST_IMAGE:
        case REQUEST_VIDEO:
        case REQUEST_AUDIO:
        case REQUEST_FILE:
            addAttachment(data.getData());
            break;
        case REQUEST_CAMERA:
            // The camera returns no URI, so the fixed file it was told to write is attached.
            addAttachment(Uri.fromFile(new File(CAMERA_FILE)));
            break;
        case REQUEST_DECORE_PICTURE:
            bodyEditor.requestFocus();
            new PictogramInsertTask(this, data.getData()).execute();
            break;
        case REQUEST_TEMPLATE:
            // A picked template replaces the content only after the user confirms.
            new AlertDialog.Builder(this).setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"))
                    .setTitle(R.string.template_title).setMessage(R.string.confirm)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeSubjectResetListener(this,
                            data.getStringExtra("templatePath")))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).show();
            break;
        case REQUEST_ADD_RECIPIENTS:
            // Each returned address is added with the current default kind.
            ArrayList added = data.getStringArrayListExtra("recipient_info");
            if (added != null) {
                for (Object address : added) {
                    recipientsList.addRecipient(defaultRecipientType, (String) address);
                }
            }
            break;
        case REQUEST_EDIT_RECIPIENT:
            ArrayList edited = data.getStringArrayListExtra("recipient_info");
            if (edited != null && !edited.isEmpty()) {
                // Only the first entry is used, committed at recipient_index, or -1 when that
                // extra is absent.
                recipientsList.commitTextAt((String) edited.get(0), data.getIntExtra("recipient_index", -1));
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // With content, a storage status of 2 offers only discarding, and any other status opens
        // the save, don't save or cancel dialog; without content the screen closes at once.
        if (hasUnsavedContent()) {
            if (MessageUtil.getStorageStatus(this) == 2) {
                showDiscardConfirm(R.string.discard_draft_when_storage_full);
            } else {
                showDialog(DIALOG_SAVE_CONFIRM);
            }
        } else {
            cancelAndClose();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 9 are matched again in onPrepareOptionsMenu and onOptionsItemSelected.
        menu.add(0, 1, 0, R.string.menu_attach);
        menu.add(0, 2, 1, R.string.template_title);
        menu.add(0, 3, 2, R.string.preset_message_title);
        menu.add(0, 4, 3, R.string.to_contact_list_label);
        menu.add(0, 5, 4, R.string.sort_by_priority);
        menu.add(0, 6, 5, R.string.delivery_reports);
        menu.add(0, 7, 6, R.string.menu_save_draft);
        menu.add(0, 8, 7, R.string.alert_dialog_delete);
        menu.add(0, 9, 8, R.string.menu_compose_new_sms);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Attach, template and priority are for mail only; save needs content; switching to SMS
        // needs mail with at most one recipient.
        menu.findItem(1).setVisible(messageType == 1);
        menu.findItem(2).setVisible(messageType == 1);
        menu.findItem(5).setVisible(messageType == 1);
        menu.findItem(7).setEnabled(hasUnsavedContent());
        menu.findItem(9).setVisible(messageType == 1 && workingMessage.getAllRecipients().size() <= 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 1:
            addAttachment(null);
            break;
        case 2:
            startActivityForResult(new Intent(this, TemplateActivity.class).putExtra("action_type", 2),
                    REQUEST_TEMPLATE);
            break;
        case 3:
            showDialog(DIALOG_PRESET_TEXT);
            break;
        case 4:
            startActivityForResult(new Intent(this, SelectRecipientTabsActivity.class)
                    .putExtra("message_type", messageType)
                    .putExtra("selected_recipients_num", recipientsList.getRecipientCount()),
                    REQUEST_ADD_RECIPIENTS);
            break;
        case 5:
            // The current priority and delivery-report setting are copied into the fields that
            // onCreateDialog reads when it builds these dialogs.
            priority = workingMessage.getPriority();
            showDialog(DIALOG_PRIORITY);
            break;
        case 6:
            deliveryReportEnabled = workingMessage.getDeliveryReport();
            showDialog(DIALOG_DELIVERY_REPORT);
            break;
        case 7:
            // Same storage rule as the back key.
            if (MessageUtil.getStorageStatus(this) == 2) {
                showDiscardConfirm(R.string.discard_draft_when_storage_full);
            } else {
                saveDraft();
            }
            break;
        case 8:
            // 0 has no 0x7f top byte, so the default discard text is used.
            showDiscardConfirm(0);
            break;
        case 9:
            showDialog(DIALOG_SWITCH_TO_SMS);
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, so text that must change is set
        // in onPrepareDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"));
        switch (id) {
        case DIALOG_PRIORITY:
            return builder.setTitle(R.string.sort_by_priority)
                    .setSingleChoiceItems(R.array.priority_entries, priority == 1 ? 0 : priority == 5 ? 2 : 1,
                            new ComposePriorityChoiceListener(this))
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposePriorityListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_DELETE_DECORATION:
            return builder.setTitle(R.string.confirm).setMessage(R.string.delete_decoration_confirm)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeTextResetListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_RAKUDEKO:
            return builder.setTitle(R.string.confirm).setMessage(R.string.launch_rakudeko_confirm)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeInvokeListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_RAKUDEKO_DOWNLOAD:
            return builder.setTitle(R.string.confirm).setMessage(R.string.download_rakudeko_confirm)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeViewIntentListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_DELIVERY_REPORT:
            return builder.setTitle(R.string.delivery_reports)
                    .setMultiChoiceItems(new CharSequence[] {getString(R.string.delivery_reports)},
                            new boolean[] {deliveryReportEnabled}, new ComposeReceiptToggleListener(this))
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeReceiptListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_RECIPIENT_TYPE:
            return builder.setTitle(R.string.select_link_title)
                    .setItems(new CharSequence[] {getString(R.string.change_type_To),
                            getString(R.string.change_type_Cc), getString(R.string.change_type_Bcc)},
                            new ComposeRecipientTypeListener(this)).create();
        case DIALOG_PRESET_TEXT:
            // The listener gets the same array that the dialog shows.
            CharSequence[] items = getResources().getTextArray(R.array.preset_texts);
            return builder.setTitle(R.string.preset_message_title)
                    .setItems(items, new ComposeChoiceListener(this, items)).create();
        case DIALOG_ATTACH:
            return builder.setTitle(R.string.menu_attach)
                    .setItems(R.array.attach_type_entries, new ComposeOptionListener(this)).create();
        case DIALOG_SWITCH_TO_SMS:
            return builder.setTitle(R.string.alert_dialog_title).setMessage(R.string.switch_to_sms)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeModeTwoListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_SEND_CONFIRM:
            return builder.setTitle(R.string.confirm).setMessage(R.string.menu_send_message)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeSendListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_DISCARD:
            return builder.setTitle(R.string.confirm).setMessage(R.string.discard_message_confirm)
                    .setPositiveButton(R.string.alert_dialog_ok, new ComposeDiscardListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, null).create();
        case DIALOG_SAVE_CONFIRM:
            // Offers save, don't save (neutral) and cancel, and cannot be dismissed by back.
            return builder.setTitle(R.string.confirm).setMessage(R.string.save_editing_message_confirm_message)
                    .setPositiveButton(R.string.save_message_yes, new ComposeActionListener(this))
                    .setNeutralButton(R.string.save_message_no, new ComposeResetListener(this))
                    .setNegativeButton(R.string.save_message_cancel, null).setCancelable(false).create();
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Runs before every show: the discard text comes from showDiscardConfirm or the default,
        // and the send confirmation lists all recipients joined by ", ".
        if (id == DIALOG_DISCARD) {
            ((AlertDialog) dialog).setMessage(discardMessage != null ? discardMessage
                    : getString(R.string.discard_message_confirm));
        } else if (id == DIALOG_SEND_CONFIRM) {
            ((AlertDialog) dialog).setMessage(getString(R.string.menu_send_message,
                    TextUtils.join(", ", workingMessage.getAllRecipients())));
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh is posted, so it runs after onResume returns.
        uiHandler.post(new ComposeRefreshRunnable(this));
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed so that none outlives the activity window.
        insertingDialog.dismiss();
        if (sendingDialog != null) {
            sendingDialog.dismiss();
        }
        super.onDestroy();
    }
}
