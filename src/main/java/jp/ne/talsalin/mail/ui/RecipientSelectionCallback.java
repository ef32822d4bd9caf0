/*
 * Filter listener that asks the activity to refresh the people tab's empty state once a filter
 * pass ends, whatever the count.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.Filter;

class RecipientSelectionCallback implements Filter.FilterListener {
    final SelectRecipientTabsActivity activity;

    RecipientSelectionCallback(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    public void onFilterComplete(int count) {
        this.activity.updatePeopleEmptyState();
    }
}
