/*
 * Opens ViewMessageActivity for a tapped row. It reads the row's index_on_icc string from the
 * adapter item, appends it as a path segment to EmailProvider.ICC_URI, and starts the activity
 * with that URI and message_type 3.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import jp.ne.talsalin.mail.provider.EmailProvider;

class SimMessageItemClickListener implements AdapterView.OnItemClickListener {

    final ManageSimMessages messages;

    SimMessageItemClickListener(ManageSimMessages messages) {
        this.messages = messages;
    }

    public void onItemClick(AdapterView parent, View view, int position,
        long id) {
        Cursor cursor = (Cursor) this.messages.listAdapter.getItem(position);
        String index = cursor.getString(cursor
            .getColumnIndexOrThrow("index_on_icc"));

        // An index of "7" gives ICC_URI with a last path segment of 7.
        Uri messageUri =
            EmailProvider.ICC_URI.buildUpon().appendPath(index).build();

        Intent viewMessageIntent = new Intent(this.messages, ViewMessageActivity.class);
        viewMessageIntent.setData(messageUri);
        viewMessageIntent.putExtra("message_type", 3);
        this.messages.startActivity(viewMessageIntent);
    }

}
