/*
 * Receives the asynchronous results for MessageLimitManager: query results are trimmed to the
 * stored limit, and delete results either end the sequence or continue deleting.
 */
package jp.ne.talsalin.mail.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;

final class MessageQueryHandler extends AsyncQueryHandler {

	final MessageLimitManager manager;

	public MessageQueryHandler(MessageLimitManager manager, ContentResolver cr) {
		super(cr);
		this.manager = manager;
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		super.onDeleteComplete(token, cookie, result);
		@SuppressWarnings("unchecked")
		final ArrayList<Long> ids = (ArrayList<Long>) cookie;
		// The cookie is the id list passed to startDelete. An empty list ends the sequence and
		// runs the callback once.
		if (ids.isEmpty()) {
			if (manager.callback != null) {
				manager.callback.onMessagesDeleted();
				manager.callback = null;
			}
		} else {
			manager.deleteMessages(ids, true);
		}
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				final int messageLimit = manager.getMessageLimit();
				if (messageLimit < count) {
					final ArrayList<Long> toBeDeleted = new ArrayList<Long>();
					// With a limit of 100 and 130 unlocked rows, rows 0 to 29 are deleted; under
					// the ascending sort these are the oldest.
					final int deleteCount = count - messageLimit;
					for (int i = 0; i < deleteCount; i++) {
						cursor.moveToPosition(i);
						long id = manager.readMessageId(cursor);
						toBeDeleted.add(id);
					}
					manager.deleteMessages(toBeDeleted, false);
				}
			} finally {
				cursor.close();
			}
		}
	}

}
