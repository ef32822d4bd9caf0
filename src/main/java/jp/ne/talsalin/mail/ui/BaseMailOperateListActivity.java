/*
 * Adds manual and intent-triggered retrieval of new mail to a list activity, plus a new-mail
 * indicator on the toolbar button. Each retrieval path sets retrieveAction from the user's receive
 * scope, or to 0, and ends in startRetrieveNewMails. That method sends the action, the value and
 * any pending transaction id to MailService. When the full UI applies and the scope is 0, dialog 8
 * lets the user pick instead. The "has_new_mail" shared preference drives the button icon at
 * onCreate and whenever it changes.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.util.MessageUtil;

public abstract class BaseMailOperateListActivity extends
        BaseServerMailOperateListActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Built in the constructor and passed to queryByType on every cursor refresh.
     */
    private final ContentObserver mailObserver;
    private MailSettings mailSettings;
    Cursor cursor;
    /**
     * Sent as retrieve_action_type; it keeps its last value whenever a scope other than 1 or 2 is
     * applied.
     */
    int retrieveAction;
    /**
     * Taken from the incoming intent and cleared after one service start, so only the next
     * retrieval carries it.
     */
    private String transactionId;
    WeakReference dialogRef;

    /**
     * Scopes 1 and 2 map to the same action numbers; any other scope, 0 included, leaves
     * retrieveAction unchanged before the service is started.
     */
    private void retrieveNewMailsInScope(int receiveScope) {
        switch (receiveScope) {
            case 1:
                retrieveAction = 1;
                break;
            case 2:
                retrieveAction = 2;
                break;
            default:
                break;
        }

        startRetrieveNewMails();
    }

    private void updateNewMailButton(boolean hasNewMail) {
        Button button = (Button) findViewById(R.id.new_mail_button);
        // Does nothing when the current layout has no new mail button.
        if (button != null) {
            if (hasNewMail) {
                button.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        SkinResourceManager.getDrawable("ic_toolbar_check_new_mail_new",
                                isSimpleMode()), null, null);
            } else {
                button.setCompoundDrawablesWithIntrinsicBounds(null, SkinResourceManager
                        .getDrawable("ic_toolbar_check_new_mail", isSimpleMode()), null, null);

            }
        }
    }

    private Dialog createReceiveOptionsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(SkinResourceManager.getDrawable("ic_dialog_menu_generic", isSimpleMode()));
        builder.setTitle(R.string.download_option);
        builder.setItems(R.array.receive_option_items, new ListDialogClickListener(this));
        return builder.create();
    }

    private void startRetrieveNewMails() {
        Intent intent = new Intent(getApplicationContext(), MailService.class);
        intent.setAction("jp.ne.talsalin.decoremail.MANAULLY_RETRIEVE_NEW_MAILS");
        intent.putExtra("retrieve_action_type", retrieveAction);
        intent.putExtra("mms_transaction_id", transactionId);
        startService(intent);
        // Cleared after sending so a later manual retrieval does not repeat the id.
        transactionId = null;
    }

    void sendRetrieveNewMails() {
        startRetrieveNewMails();
    }

    void showNewMailIcon(boolean hasNewMail) {
        updateNewMailButton(hasNewMail);
    }

    void updateNewMailRetrieveStatus() {
        postNewMailRetrieveStatus();
    }

    private Dialog createRetrieveProgressDialog() {
        CancelRetrieveRunnable cancelRunnable = new CancelRetrieveRunnable(this);
        Dialog dialog = MessageUtil.createSendingProgressDialog(this, false, isSimpleMode(),
                R.string.downloading_snippet, cancelRunnable);
        // Held only weakly, so this field alone does not keep the dialog alive.
        dialogRef = new WeakReference(dialog);

        return dialog;
    }

    @Override
    protected void refreshCursors(Intent intent) {
        // Re-queries type 1 with mailObserver before the superclass refreshes its own cursors, so
        // isAnyTaskRunning sees the new cursor.
        cursor = queryByType(cursor, 1, mailObserver);

        super.refreshCursors(intent);
    }

    protected void handleRetrieveIntent(Intent intent) {
        // An intent carrying the 0x00100000 flag bit is ignored entirely, including its
        // transaction id.
        if ((intent.getFlags() & 0x00100000) != 0) {
            return;
        }
        boolean invokeDownload = intent.getBooleanExtra("invoke_download",
                false);
        transactionId = intent.getStringExtra("mms_transaction_id");

        int receiveScope = mailSettings.getReceiveScope();
        // Nothing starts unless invoke_download is true and isAnyTaskRunning is false; without a
        // network, only a toast is shown.
        if (invokeDownload && !isAnyTaskRunning()) {
            if (MessageUtil.isNetworkAvailable(getApplicationContext())) {
                // Full UI with scope 0 shows dialog 8, and full UI with scope 1 or 2 starts that
                // action. Simple mode, or when shouldShowSimpleUi asks for it, always starts with
                // action 0.
                if (!isSimpleMode() && !MessageUtil.shouldShowSimpleUi(this)) {
                    if (receiveScope == 0) {
                        showDialog(8);
                    } else {
                        switch (receiveScope) {
                            case 1:
                                retrieveAction = 1;
                                break;
                            case 2:
                                retrieveAction = 2;
                                break;
                            default:
                                break;
                        }
                        startRetrieveNewMails();
                    }
                } else {
                    retrieveAction = 0;
                    startRetrieveNewMails();
                }
            } else {
                Toast.makeText(this, R.string.download_later, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void refreshAllStates() {
        super.refreshAllStates();

        postNewMailRetrieveStatus();
    }

    @Override
    protected boolean isAnyTaskRunning() {
        // Checks this class's cursor first and falls back to the superclass's own checks.
        return isTaskRunning(cursor) || super.isAnyTaskRunning();
    }

    private void postNewMailRetrieveStatus() {
        // Posted through runOnUiThread so the status can be updated from any thread.
        runOnUiThread(new ReceiveNewMailRunnable(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mailSettings = new MailSettings(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Initialised from the stored flag, false if absent, before the listener is registered;
        // later changes arrive through onSharedPreferenceChanged.
        updateNewMailButton(preferences.getBoolean("has_new_mail", false));
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 8:
                dialog = createReceiveOptionsDialog();
                break;
            case 9:
                dialog = createRetrieveProgressDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; the icon update for this key is posted through runOnUiThread
        // with the changed preferences.
        if (key.equals("has_new_mail")) {
            runOnUiThread(new NewMailPreferenceRunnable(this, sharedPreferences));
        }
    }

    /**
     * No network or storage status 2 shows a toast and stops. A running auto retrieval shows
     * dialog 6. Retrieval mode 1 uses action 0 in simple UI; in full UI it shows dialog 8 when
     * auto retrieval is on or the scope is 0, and otherwise applies the scope. Any other mode
     * applies the saved scope in full UI without auto retrieval, otherwise action 0.
     */
    public void retrieveNewMail(View view) {
        if (!MessageUtil.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, R.string.download_later, Toast.LENGTH_LONG).show();
            return;
        }

        int status = MessageUtil.getStorageStatus(this);
        if (status == 2) {
            Toast.makeText(this, R.string.storage_full_warning, Toast.LENGTH_LONG).show();
            return;
        }

        if (MessageUtil.isAutoRetrievalRunning(getApplicationContext())) {
            showDialog(6);
        } else if (mailSettings.getRetrievalMode() == 1) {
            if (isSimpleMode() || MessageUtil.shouldShowSimpleUi(this)) {
                retrieveAction = 0;
                startRetrieveNewMails();
            } else {
                if (mailSettings.isMailAutoRetrieval()) {
                    showDialog(8);
                } else {
                    int receiveScope = mailSettings.getReceiveScope();
                    if (receiveScope == 0) {
                        showDialog(8);
                    } else {
                        retrieveNewMailsInScope(receiveScope);
                    }
                }
            }
        } else {
            if (!isSimpleMode() && !MessageUtil.shouldShowSimpleUi(this)
                    && !mailSettings.isMailAutoRetrieval()) {
                // Here a scope of 0 is passed straight through, so the previous retrieveAction is
                // sent again.
                retrieveNewMailsInScope(mailSettings.getReceiveScope());
            } else {
                retrieveAction = 0;
                startRetrieveNewMails();
            }
        }
    }

    public BaseMailOperateListActivity() {
        // new Handler() binds to the looper of the thread constructing the activity.
        mailObserver = new MailListObserver(this, new Handler());
    }
}
