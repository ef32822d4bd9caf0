package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class Threads {
	// update of <markThreadReadUri>/<threadId> marks the thread's messages as read
	public static final Uri markThreadReadUri = Uri.parse(MessageUris.baseUri + "/mark_thread_messages_as_read/thread");
}
