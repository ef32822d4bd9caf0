/*
 * Draft box variant of the message list that shows the drafts toolbar and handles drafts its own
 * way when they are opened. openMessage opens a selectable message in the editor. For a message
 * that is not selectable, it remembers draftUri, registers draftObserver on it and asks, through
 * the dialog built in onCreateDialog, whether to stop sending. queryDraftStatus reads the status
 * column of a single message.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Lists the drafts and the messages waiting to be sent.
 */
public class DraftMessageListActivity extends MessageListActivity {

    private static final int DIALOG_STOP_SENDING = 1;

    private LinearLayout toolbarLayout;

    /**
     * The Handler is made while the activity is constructed, which ties observer callbacks to that
     * thread's looper.
     */
    ContentObserver draftObserver = new DraftObserver(this, new Handler());

    Uri draftUri;

    /**
     * Returns the status of the given message, -1 if it no longer exists.
     */
    int queryDraftStatus(Context context, Uri uri) {
        // Stays -1 when the cursor is null or has no row; otherwise the first row's status is
        // returned.
        int status = -1;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { "status" },
                null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return status;
    }

    @Override
    protected CharSequence getDefaultTitle() {
        return getString(R.string.draftbox_label);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarLayout = (LinearLayout) findViewById(R.id.draftbox_toolbar_layout);
        // The drafts toolbar is shown from the start; setFolderToolbarHidden switches it
        // afterwards.
        toolbarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_STOP_SENDING:
            // Built only for DIALOG_STOP_SENDING, and every other id goes to the parent list
            // activity; Android keeps the returned dialog for later showDialog calls.
            return new AlertDialog.Builder(this)
                    .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isSimpleMode()))
                    .setTitle(R.string.confirm_unlock_queued_title)
                    .setMessage(R.string.confirm_unlock_queued_text)
                    .setPositiveButton(R.string.confirm_unlock_queued_positive_button,
                            new DraftSendListener(this))
                    .setNegativeButton(R.string.alert_dialog_Cancel, new DraftDismissListener(this))
                    .setOnCancelListener(new DraftCancelListener(this)).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void setFolderToolbarHidden(boolean hidden) {
        // GONE also frees the space the toolbar took, unlike INVISIBLE.
        toolbarLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void sort(View view) {
        showDialog(10);
    }

    @Override
    protected void openMessage(int position) {
        // The parent's handling runs first, then the draft-specific step.
        super.openMessage(position);
        Uri uri = adapter.getItemUri(position);
        if (adapter.isSelectable(position)) {
            MessageUtil.editMessage(this, uri, adapter.getMessageTypeAt(position), true);
        } else {
            // being sent: offer to stop sending
            draftUri = uri;
            // Passing false means only changes to this exact message Uri reach draftObserver, not
            // changes to Uris below it.
            getContentResolver().registerContentObserver(draftUri, false, draftObserver);
            showDialog(DIALOG_STOP_SENDING);
        }
    }

    /**
     * Delete button of the drafts toolbar.
     */
    public void deleteMessage(View view) {
        // Public with a View parameter so that a layout onClick attribute can call it; it switches
        // the list into delete mode.
        startDeleteMode();
    }

}
