/*
 * Click handler for a search result row. It starts ViewMessageActivity with a content URI made by
 * appending the row's message id to MessageContract.messageUri. The search activity is reached
 * through the adapter's query handler.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.view.View;

import jp.ne.talsalin.mail.provider.MessageContract;

class OpenMessageClickListener implements View.OnClickListener {
    final SearchResultAdapter adapter;
    final long messageId;

    OpenMessageClickListener(SearchResultAdapter adapter, long messageId) {
        this.adapter = adapter;
        this.messageId = messageId;
    }

    public void onClick(View view) {
        Intent intent = new Intent(adapter.handler.activity,
            ViewMessageActivity.class);
        intent.setData(ContentUris.withAppendedId(
            MessageContract.messageUri, messageId));
        adapter.handler.activity.startActivity(intent);
    }
}
