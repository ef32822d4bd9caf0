/*
 * Runs the activity's importPresetMessagesOnStart on a background thread, with no progress or
 * completion callback.
 */
package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;

/**
 * バックグラウンドでプリセットメッセージを取り込むタスク
 * 
 */
class LoadTask extends AsyncTask<Void, Void, Void> {

	final MessageMainActivity activity;

	LoadTask(MessageMainActivity a) {
		activity = a;
	}

	@Override
	protected Void doInBackground(Void... v) {
		activity.importPresetMessagesOnStart();
		return null;
	}
}
