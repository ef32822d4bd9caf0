/*
 * Shows a resend confirmation dialog for one or more message URIs and, when the user presses back,
 * updates those messages and the notification. onCreate seeds the pending list with the launching
 * intent's data and shows dialog 0. Further intents delivered to the same instance go through
 * onNewIntent, which appends their URIs. Both onNewIntent and the back handler lock on the list.
 * The OK, cancel-button and dismiss handlers are listener objects that receive this activity.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.transaction.NotificationHelper;

/**
 * <code>ConfirmResend</code>ダイアログを表示するアクティビティです。
 */
public class ConfirmResendDialogActivity extends Activity {

    /** 再送確認の対象となるメッセージUriのリスト */
    List pendingUris;

    boolean confirmed;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // The list is copied so that the MailMessage.updateStatus calls run after the lock is
        // released, not while holding it.
        List list = new ArrayList(pendingUris.size());
        synchronized (pendingUris) {
            for (Object obj : pendingUris) {
                // onCreate adds getData() without a null check, so the first entry can be null; it
                // is skipped here.
                if (obj != null) {
                    list.add(obj);
                }
            }
        }
        for (Object obj : list) {
            Uri uri = (Uri) obj;
            // Each distinct URI gets status 3, in the order the intents arrived.
            MailMessage.updateStatus(this, uri, 3);
        }
        // The notification is refreshed first, and then notification 126 is cancelled, before the
        // activity finishes through the default back behaviour.
        NotificationHelper.updateNotification(this, true, null);
        NotificationHelper.cancelNotification(this, 126);
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingUris = new ArrayList();
        // The list starts with exactly one entry, which may be null if the intent carried no data.
        pendingUris.add(getIntent().getData());
        confirmed = false;
        // As a managed dialog, id 0 is built once by onCreateDialog and reused on later shows.
        showDialog(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            // The positive button, the negative button and a cancel by back or outside touch each
            // get a separate listener, all bound to this activity.
            dialog = new AlertDialog.Builder(this).setTitle(R.string.confirm)
                    .setMessage(R.string.confirm_resend_dialog_text).setPositiveButton(
                            R.string.alert_dialog_ok, new ConfirmResendSendListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, new ConfirmResendOkListener(
                            this))
                    .setOnCancelListener(new ConfirmResendCancelListener(this)).create();
            break;
        default:
            // Unknown ids fall back to the platform behaviour, which yields null.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls return this newest intent.
        super.onNewIntent(intent);
        // 新しいIntentをセット
        setIntent(intent);
        // Intent のデータ Uri を取得
        Uri uri = getIntent().getData();
        synchronized (pendingUris) {
            // contains uses Uri equality, so delivering the same message twice queues it once.
            if ((uri != null) && (!pendingUris.contains(uri))) {
                pendingUris.add(uri);
            }
        }
    }

}
