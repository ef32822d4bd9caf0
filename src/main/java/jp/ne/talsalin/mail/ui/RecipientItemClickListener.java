package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

class RecipientItemClickListener implements
        android.widget.AdapterView.OnItemClickListener {
    final SelectRecipientTabsActivity activity;

    RecipientCursorAdapter adapter;

    int choiceMode;

    public RecipientItemClickListener(SelectRecipientTabsActivity activity,
            RecipientCursorAdapter adapter, int choiceMode) {
        this.activity = activity;
        this.adapter = adapter;
        this.choiceMode = choiceMode;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        if (this.activity.singleChoice) {
            this.activity.clearOtherAdapters();
        }
        this.adapter.toggleSelection(position);
        if (this.choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            this.activity.selectOkForRecipients(null);
        }
    }
}
