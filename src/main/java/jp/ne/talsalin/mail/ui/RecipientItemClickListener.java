/*
 * Handles taps on a recipient list entry by toggling that entry's selection in its own adapter. In
 * single-choice mode the activity first clears the other adapters.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;

class RecipientItemClickListener implements
        android.widget.AdapterView.OnItemClickListener {
    final SelectRecipientTabsActivity activity;

    RecipientCursorAdapter adapter;

    int messageType;

    public RecipientItemClickListener(SelectRecipientTabsActivity activity,
            RecipientCursorAdapter adapter, int messageType) {
        this.activity = activity;
        this.adapter = adapter;
        this.messageType = messageType;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        if (this.activity.singleChoice) {
            this.activity.clearOtherAdapters();
        }
        this.adapter.toggleSelection(position);
        // For message type 2, a single tap also confirms the selection straight away, with null
        // passed as the view.
        if (this.messageType == 2) {
            this.activity.selectOkForRecipients(null);
        }
    }
}
