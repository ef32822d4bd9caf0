/*
 * When a suggestion is tapped, converts its cursor row to text with the editor's adapter and
 * commits that text through notifyCommit. The adapter must be a RecipientFilterAdapter, or the
 * cast fails.
 */
package jp.ne.talsalin.mail.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

class RecipientSuggestionClickListener implements AdapterView.OnItemClickListener {

    final EditRecipientsEditor editor;

    RecipientSuggestionClickListener(EditRecipientsEditor e) {
        editor = e;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RecipientFilterAdapter adapter = (RecipientFilterAdapter) editor.getAdapter();
        Cursor cursor = (Cursor) adapter.getItem(position);
        CharSequence result = adapter.convertToString(cursor);
        editor.notifyCommit(result);
    }

}
