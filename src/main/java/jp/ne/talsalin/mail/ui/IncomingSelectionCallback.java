/*
 * Filter listener that asks the activity to refresh the incoming tab's empty state once a filter
 * pass ends, whatever the count.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.Filter;

class IncomingSelectionCallback implements Filter.FilterListener {
    final SelectRecipientTabsActivity activity;

    IncomingSelectionCallback(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    public void onFilterComplete(int count) {
        this.activity.updateIncomingEmptyState();
    }
}
