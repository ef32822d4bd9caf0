/*
 * Shows a notice for newly received mail, driven by the "message_count" and "click_intent" extras
 * of the intent that opened it. updateFromIntent runs on creation and again for each new intent,
 * so the text, button label and stored click intent follow the latest notification. A receiver
 * registered in onCreate for the finish action and unregistered in onDestroy lets a broadcast
 * close the dialog. The read/download button closes the dialog and broadcasts the stored click
 * intent, unless it is in download mode and storage status is 2, in which case a warning toast is
 * shown instead.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

public class NewMessageDialogActivity extends Activity {

    private BroadcastReceiver mFinishReceiver = new NewMessageFinishReceiver(this);

    private boolean mDownloadMode;

    private Intent mClickIntent;

    private void setDialogIcon() {
        ((TextView) findViewById(R.id.newMsgDialogText))
                .setCompoundDrawablesWithIntrinsicBounds(SkinResourceManager.getDrawable(
                        "ic_launcher_mail", true), null, null, null);
    }

    private void updateFromIntent(Intent intent) {
        mClickIntent = (Intent) intent.getParcelableExtra("click_intent");
        int count = intent.getIntExtra("message_count", 1);
        // A count of -1 is the marker for download mode. For example, 1 gives the single-message
        // text and the read button, 4 gives the multiple-messages text with 4 and the read button,
        // and -1 gives the generic text and the download button.
        mDownloadMode = count == -1;
        if (count <= 0 && !mDownloadMode) {
            // finish() only schedules closing, so the views below are still updated for a count of
            // 0 or below.
            finish();
        }
        TextView view = (TextView) findViewById(R.id.newMsgDialogExtraText);
        view.setText(count == -1 ? getString(R.string.new_message_received_description)
                : count == 1 ? getString(R.string.new_one_message_received_description)
                        : getString(R.string.new_multiple_messages_received_description, count));
        Button button = (Button) findViewById(R.id.newMsgDialogReadOrDownloadBtn);
        button.setText(mDownloadMode ? R.string.new_message_dialog_download_button_text
                : R.string.new_message_dialog_read_button_text);

    }

    public void onCancel(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_dialog_activity);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.ne.talsalin.mail.ui.NEW_MESSAGE_DIALOG_FINISH");
        registerReceiver(mFinishReceiver, filter);

        updateFromIntent(getIntent());
        // Set control icon in the dialog.
        setDialogIcon();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mFinishReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Refresh the shown message count and the click intent.
        updateFromIntent(intent);
    }

    public void onReadOrDownload(View view) {

        // The storage check applies only in download mode; with any other status, or in read mode,
        // the click intent is broadcast.
        if (mDownloadMode && MessageUtil.getStorageStatus(this) == 2) {
            Toast.makeText(this, R.string.storage_full_warning, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The dialog is finished before the click intent is broadcast, so it is already
            // closing when the broadcast goes out.
            finish();
            sendBroadcast(mClickIntent);
        }
    }

}
