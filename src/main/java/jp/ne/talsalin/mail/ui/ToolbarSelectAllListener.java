/*
 * Selection listener that switches the message list's select all button between two states: with
 * everything selected it shows unselect all, and with nothing selected it shows select all.
 */
package jp.ne.talsalin.mail.ui;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

/**
 * Keeps the select all button in step with the selection.
 */
class ToolbarSelectAllListener implements SelectionListener2 {
    final MessageListActivity activity;

    ToolbarSelectAllListener(MessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAllSelected() {
        activity.selectAllButton.setText(R.string.unselect_all);
        // The icon goes in the top drawable slot, and the skin drawable is looked up with the
        // list's simple mode flag, so the icon follows the current mode.
        activity.selectAllButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                SkinResourceManager.getDrawable(
                        "ic_toolbar_unselect_all", activity.isSimpleMode()),
                null, null);
    }

    @Override
    public void onNoneSelected() {
        activity.selectAllButton.setText(R.string.select_all);
        activity.selectAllButton.setCompoundDrawablesWithIntrinsicBounds(
                null,
                SkinResourceManager.getDrawable(
                        "ic_toolbar_select_all", activity.isSimpleMode()),
                null, null);
    }
}
