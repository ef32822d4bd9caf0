/*
 * Reacts to rule list changes by refreshing the activity's add button and its rule counter.
 */
package jp.ne.talsalin.mail.ui;

final class RuleChangeCallback implements OnDataChangedListener {
    final RuleListActivity activity;

    RuleChangeCallback(RuleListActivity activity) {
        this.activity = activity;
    }

    public void onDataChanged() {
        activity.updateAddButton();
        activity.updateCounter();
    }
}
