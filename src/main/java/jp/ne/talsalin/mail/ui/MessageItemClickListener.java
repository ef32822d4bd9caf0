/*
 * Item click handler for the conversation list. It decides how a tapped message opens from the
 * adapter's draft, selectable and status flags. Afterwards it disables transcript mode so the list
 * no longer auto-scrolls to the bottom.
 */
package jp.ne.talsalin.mail.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class MessageItemClickListener implements AdapterView.OnItemClickListener {
    final ThreadMessageListActivity activity;

    MessageItemClickListener(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        Uri uri = activity.threadAdapter.getItemUri(position);

        if (activity.threadAdapter.isDraftItem(position)) {
            if (activity.threadAdapter.isSelectable(position)) {
                boolean isSent = activity.threadAdapter.isSmsItem(position);
                // The composer is used when the activity has no recipient ids or this item has a
                // non-empty recipient; otherwise openMessage also gets the item's status type.
                if (activity.hasNoRecipientIds() || !TextUtils.isEmpty(activity.threadAdapter.getRecipientAt(position))) {
                    activity.openMessageComposer(uri, isSent);
                } else {
                    activity.openMessage(uri, isSent, activity.threadAdapter.getStatusType(position));
                }
            } else {
                // Non-selectable drafts react only at status type 4: their URI is stored in
                // pendingUri before dialog 4104 is shown. Any other status does nothing.
                if (activity.threadAdapter.getStatusType(position) == 4) {
                    activity.pendingUri = activity.threadAdapter.getItemUri(position);
                    activity.showDialog(4104);
                }
            }
        } else {
            activity.viewMessage(uri);
        }
        activity.historyList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
    }
}
