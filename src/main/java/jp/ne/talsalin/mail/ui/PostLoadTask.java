/*
 * Runs importPresetMessagesOnStart in the background, then calls insertMigrateTimestamp on the UI
 * thread once the import has returned.
 */
package jp.ne.talsalin.mail.ui;

import android.os.AsyncTask;

/**
 * プリセットメッセージ取り込み後に移行時刻を記録するタスク
 * 
 */
class PostLoadTask extends AsyncTask<Void, Void, Void> {

	final MessageMainActivity activity;

	PostLoadTask(MessageMainActivity a) {
		activity = a;
	}

	@Override
	protected Void doInBackground(Void... v) {
		activity.importPresetMessagesOnStart();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.insertMigrateTimestamp();
	}
}
