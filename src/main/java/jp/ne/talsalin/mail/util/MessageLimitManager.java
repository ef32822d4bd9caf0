/*
 * Keeps the number of unlocked messages within a limit stored in default shared preferences. The
 * single instance stores the application context in a static field and starts RecyclerThread,
 * which builds the shared MessageQueryHandler on its own looper; the asynchronous calls here need
 * that handler to exist. Changing the limit triggers autoDeleteOldMessages. Its query result comes
 * back in MessageQueryHandler, which picks the oldest surplus ids and hands them to
 * deleteMessages.
 */
package jp.ne.talsalin.mail.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.MessageContract;

public class MessageLimitManager {
	static Context appContext;
	static MessageQueryHandler queryHandler;
	/**
	 * Notified after the next delete sequence ends; MessageQueryHandler clears it once it has been
	 * called.
	 */
	DeleteCallback callback;

	private MessageLimitManager(Context context) {
		appContext = context;
		RecyclerThread thread = new RecyclerThread(this, "RecyclerThread");
		thread.start();
	}

	// the message id is the first column of the query
	long readMessageId(final Cursor cursor) {
		return cursor.getLong(0);
	}

	// batch deletes skip the full refresh of the provider
	private Uri buildMessageUri(ArrayList<Long> toBeDeleted) {
		Uri ret = MessageContract.messageUri;
		if (toBeDeleted != null && !toBeDeleted.isEmpty()) {
			Uri.Builder builder = ret.buildUpon();
			builder.appendQueryParameter("skip_refresh_all", "true");
			ret = builder.build();
		}
		return ret;
	}

	private static MessageLimitManager instance;

	public static void initialize(Context context) {
		if (instance == null) {
			instance = new MessageLimitManager(context);
		}
	}

	/**
	 * The context is only used when the instance is first created. Later calls return the existing
	 * instance and ignore it.
	 */
	public static MessageLimitManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageLimitManager(context);
		}
		return instance;
	}

	public int getMinMessageLimit() {
		return MailConfig.getMinMessageLimit();
	}

	public synchronized void setMessageLimit(int limit) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("message_limit", limit);
		editor.commit();
		autoDeleteOldMessages();
	}

	void deleteMessages(ArrayList<Long> toBeDeleted, boolean showMessage) {
		if (toBeDeleted != null && !toBeDeleted.isEmpty()) {
			// Removing the single id from the list leaves an empty cookie, so onDeleteComplete
			// treats this delete as the last and fires the callback. Larger batches, and any batch
			// with showMessage true, delete through an IN clause on the batch URI and pass the
			// list itself as the cookie.
			if (toBeDeleted.size() == 1 && !showMessage) {
				Uri uri = ContentUris.withAppendedId(MessageContract.messageUri,
						toBeDeleted.remove(0));
				queryHandler.startDelete(0, toBeDeleted, uri, null, null);
			} else {
				final String where = MessageUtil.buildIdInClause(toBeDeleted);
				queryHandler.startDelete(0, toBeDeleted,
						buildMessageUri(toBeDeleted), where, null);
			}
		}
	}

	public void setCallback(DeleteCallback callback) {
		this.callback = callback;
	}

	public int getMaxMessageLimit() {
		return MailConfig.getMaxMessageLimit();
	}

	public synchronized int getMessageLimit() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(appContext);
		final int ret = prefs.getInt("message_limit",
				MailConfig.getDefaultMessageLimit());
		return ret;
	}

	public synchronized void autoDeleteOldMessages() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(MessageLimitManager.appContext);
		boolean autoDelete = prefs.getBoolean(
				"pref_key_auto_delete", false);
		// Does nothing unless auto delete is enabled. The query lists unlocked messages oldest
		// first, so the first rows are the ones to remove.
		if (autoDelete) {
			queryHandler.startQuery(0, null,
					MessageContract.messageListUri,
					MessageContract.idColumns,
					"locked=0", null,
					"Message.timeStamp asc");
		}
	}

	/**
	 * Runs synchronously on the calling thread with the same selection as the auto-delete query. A
	 * null cursor counts as zero.
	 */
	public synchronized int countUnlockedMessages() {
		Cursor c = ContentQueryHelper
				.query(appContext,
						appContext.getContentResolver(),
						MessageContract.messageListUri,
						MessageContract.idColumns,
						"locked=0", null,
						"Message.timeStamp asc");
		if (c != null) {
			try {
				return c.getCount();
			} finally {
				c.close();
			}
		}
		return 0;
	}

}
