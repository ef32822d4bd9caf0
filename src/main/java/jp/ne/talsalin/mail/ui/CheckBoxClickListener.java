/*
 * Updates the adapter's selection when a row's check box is clicked. A checked box adds the row's
 * URI through selectUri and an unchecked one removes it. Then the activity's delete button and the
 * all/none selection callbacks are refreshed.
 */
package jp.ne.talsalin.mail.ui;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

class CheckBoxClickListener implements View.OnClickListener {
    final MessageListAdapter adapter;
    final CheckBox checkBox;
    final int position;

    CheckBoxClickListener(MessageListAdapter adapter, CheckBox checkBox, int position) {
        this.adapter = adapter;
        this.checkBox = checkBox;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // By the time onClick runs, the box already shows its new state.
        boolean checked = checkBox.isChecked();

        Uri uri = adapter.getItemUri(position);
        
        if (checked) {
            adapter.selectUri(uri);
        } else {
            adapter.selectedUris.remove(uri);
        }
        
        adapter.refreshActivity();
        adapter.updateSelectionState();
    }
}
