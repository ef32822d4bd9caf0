/*
 * Background looper thread that creates MessageLimitManager's shared MessageQueryHandler once its
 * looper is ready, so that handler's callbacks run on this thread.
 */
package jp.ne.talsalin.mail.util;

import android.os.HandlerThread;

class RecyclerThread extends HandlerThread {

	final MessageLimitManager manager;

	RecyclerThread(MessageLimitManager manager, String name) {
		super(name);
		this.manager = manager;
	}

	@Override
	protected void onLooperPrepared() {
		MessageLimitManager.queryHandler = new MessageQueryHandler(manager,
				manager.appContext.getContentResolver());
	}

}
