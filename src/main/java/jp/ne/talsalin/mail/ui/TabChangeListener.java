/*
 * Records the selected recipient tab in the activity and refreshes whichever of the outgoing,
 * incoming or people tabs became current. Any other tab id only updates currentTab.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.TabHost;

class TabChangeListener implements TabHost.OnTabChangeListener {
    final SelectRecipientTabsActivity activity;

    TabChangeListener(SelectRecipientTabsActivity activity) {
        this.activity = activity;
    }

    public void onTabChanged(String tabId) {
        this.activity.currentTab = tabId;

        if (tabId.equals("tag_outgoing_tab")) {
            this.activity.updateOutgoingTab();
        } else if (tabId.equals("tag_incoming_tab")) {
            this.activity.updateIncomingTab();
        } else if (tabId.equals("tag_people_tab")) {
            this.activity.updatePeopleTab();

            // An index of 0 or more means a phonetic tab was chosen before, so it gets focus
            // again. The request is posted with a 10 ms delay rather than made at once, so it runs
            // after this callback returns.
            if (this.activity.phoneticSelected >= 0) {
                final View phoneticRequestedView = this.activity.phoneticTabs
                        .getChildAt(this.activity.phoneticSelected);
                phoneticRequestedView.postDelayed(new FocusRequestRunnable(
                        this, phoneticRequestedView), 10L);
            }
        }
    }
}
