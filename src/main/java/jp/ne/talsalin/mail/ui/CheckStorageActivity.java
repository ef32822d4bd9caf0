/*
 * Shows how much server storage is used and how many server mails are stored, each against its
 * limit, with a progress bar for each. On creation it starts an asynchronous query of
 * ServerStorageContract through StorageQueryHandler. The refresh button instead opens a cursor on
 * the type=7 status row with an observer, disables itself, shows the loading dialog and asks
 * MailService to acquire the capacity. finishStorageQuery ends that cycle by closing the cursor,
 * sending the END action and re-enabling the button. Bar and text values are carried across
 * recreation through the saved instance state.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.ServerStorageContract;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.transaction.MailService;

public class CheckStorageActivity extends CustomDialogActivity {
	TextView storageText;
	TextView mailCountText;
	ProgressBar storageBar;
	ProgressBar mailCountBar;
	Button refreshButton;
	Cursor storageCursor;
	private AsyncQueryHandler queryHandler;
	private static final String TAG = "CheckStorageActivity";
	boolean loaded;
	private ContentObserver storageObserver = new StorageStatusObserver(this, new Handler());

	/**
	 * Rounds a positive value up to one decimal place, and maps zero or a negative value to 0.
	 * Example: 1.23 becomes ceil(12.3) = 13, then 13 / 10 = 1.3.
	 */
	final float ceilToTenth(float x) {
		if (x <= 0.0F) {
			return 0.0F;
		}

		return (float) Math.ceil(x * 10.0F) / 10.0F;
	}

	/**
	 * Fills in zero placeholders, so the screen reads 0 of 0 until the asynchronous query result
	 * arrives.
	 */
	private void initStorageViews() {
		this.refreshButton = ((Button) findViewById(R.id.btn_refresh));
		this.storageText = ((TextView) findViewById(R.id.storage_used_and_total));
		this.mailCountText = ((TextView) findViewById(R.id.server_mails_and_max));
		this.storageBar = ((ProgressBar) findViewById(R.id.storage_used_percentage_of_total));
		this.mailCountBar = ((ProgressBar) findViewById(R.id.server_mails_percentage_of_max));
		this.storageText.setText(getString(R.string.storage_space, new Object[] {
						Double.valueOf(0.0), Double.valueOf(0.0) }));
		this.mailCountText.setText(getString(R.string.mail_stored, new Object[] {
						Integer.valueOf(0), Integer.valueOf(0) }));
		if (this.storageBar != null)
			this.storageBar.setProgress(0);
		if (this.mailCountBar != null)
			this.mailCountBar.setProgress(0);
	}

	/**
	 * Unregisters the observer before closing, so it stops receiving changes. An
	 * IllegalStateException from either call is logged rather than rethrown.
	 */
	final void closeStorageCursor() {
		try {
			this.storageCursor
					.unregisterContentObserver(this.storageObserver);
			this.storageCursor.close();
		} catch (IllegalStateException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * A plain resolver query, not a managed one, so this activity owns the cursor and
	 * closeStorageCursor closes it. The observer is registered only when the query returns a
	 * cursor.
	 */
	private void queryStorageStatus() {
		this.storageCursor = getContentResolver().query(
				MailUris.CONTENT_URI,
				new String[] { "status" }, "type=7", null, null);
		if (this.storageCursor != null)
			this.storageCursor.registerContentObserver(this.storageObserver);
	}

	final void refreshStorageUi() {
		runOnUiThread(new StorageUiUpdater(this));
	}

	/**
	 * Order: the cursor and observer are released first, then the service is told the acquisition
	 * has ended, then the refresh button becomes usable again.
	 */
	final void finishStorageQuery() {
		closeStorageCursor();
		endAcquireCapacity();
		this.refreshButton.setEnabled(true);
	}

	private void startAcquireCapacity() {
		Intent intent = new Intent(getApplicationContext(), MailService.class);
		intent.setAction("jp.ne.talsalin.decoremail.ACQUIRE_SERVER_MAIL_CAPACITY");
		startService(intent);
	}

	final void cancelAcquireCapacity() {
		Intent intent = new Intent(getApplicationContext(), MailService.class);
		intent.setAction("jp.ne.talsalin.decoremail.CANCEL_ACQUIRE_SERVER_MAIL_CAPACITY");
		startService(intent);
	}

	private void endAcquireCapacity() {
		Intent intent = new Intent(getApplicationContext(), MailService.class);
		intent.setAction("jp.ne.talsalin.decoremail.END_ACQUIRE_SERVER_MAIL_CAPACITY");
		startService(intent);
	}

	/**
	 * Token 0 and a null cookie tag the query. The result is not returned here but comes back
	 * through StorageQueryHandler.
	 */
	final void updateStorageSpace() {
		Log.v(TAG, "updateStorageSpace");
		this.queryHandler.startQuery(0, null,
				ServerStorageContract.serverStorageUri,
				ServerStorageContract.serverStorageColumns, null, null, null);
	}

	@Override
	protected View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		return inflater.inflate(R.layout.check_storage_space, null);
	}

	public void closeCheckStorage(View view) {
		finish();
	}

	@Override
	protected void initDrawables() {
		// Sets the window's feature drawable to the skin's generic dialog menu icon for the
		// current mode.
		getWindow().setFeatureDrawable(3, SkinResourceManager.getDrawable(
						"ic_dialog_menu_generic", isSimpleMode()));
	}

	@Override
	protected void initColors() {
		TextView views = (TextView) findViewById(R.id.storage_used_and_total);
		views.setTextColor(SkinResourceManager.getColor(
						"check_storage_space_used_and_total_text_color", isSimpleMode())
						.intValue());
		views = (TextView) findViewById(R.id.server_mails_and_max);
		views.setTextColor(SkinResourceManager.getColor(
						"check_storage_space_server_max_mails_text_color",
						isSimpleMode()).intValue());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.server_storage);
		// Must exist before updateStorageSpace, which uses it. AsyncQueryHandler delivers results
		// on the thread that created it, which here is the UI thread.
		this.queryHandler = new StorageQueryHandler(this, getContentResolver());
		initStorageViews();
		updateStorageSpace();
		// Because the completion is delivered on this same thread only after onCreate returns, the
		// handler sees this assignment.
		this.loaded = false;
	}

	/**
	 * Id 2 is the loading spinner shown by refreshStorage; the back key cannot dismiss it, so
	 * cancelling goes through StorageCancelListener. Id 1 reports a failed check, id 3 shows the
	 * Wi-Fi account message, and any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:
			String message = getString(R.string.template_loading);
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setIcon(SkinResourceManager.getDrawable(
							"alert_dialog_icon", isSimpleMode()));
			progressDialog.setTitle(R.string.server_storage);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(0);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							getText(R.string.alert_dialog_Cancel),
							new StorageCancelListener(this));
			progressDialog.setCancelable(false);
			break;
		case 1:
			dialog = new AlertDialog.Builder(this).setIcon(SkinResourceManager
							.getDrawable("alert_dialog_icon", isSimpleMode())).setTitle(
							R.string.server_storage).setMessage(
							R.string.check_storage_failed).setPositiveButton(
							R.string.button_close, null).create();
			break;
		case 3:
			dialog = new AlertDialog.Builder(this)
					.setIcon(
							SkinResourceManager
									.getDrawable("alert_dialog_icon"))
					.setTitle(R.string.wifi_account_not_acquire_dialog_title)
					.setMessage(
							R.string.wifi_account_not_acquire_dialog_message)
					.setPositiveButton(R.string.alert_dialog_ok, null).create();
			break;
		}

		return dialog;
	}

	/**
	 * Puts back the maxima, progress values and texts saved under the same keys in
	 * onSaveInstanceState. A missing int key reads as 0.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (this.storageBar != null) {
				this.storageBar.setMax(savedInstanceState
						.getInt("storage_space_bar_max_id"));
				this.storageBar.setProgress(savedInstanceState
						.getInt("storage_space_bar_id"));
			}
			if (this.storageText != null) {
				this.storageText.setText(savedInstanceState
						.getString("storage_space_bar_string_id"));
			}
			if (this.mailCountBar != null) {
				this.mailCountBar.setMax(savedInstanceState
						.getInt("mail_stored_bar_id_max_id"));
				this.mailCountBar.setProgress(savedInstanceState
						.getInt("mail_stored_bar_id"));
			}
			if (this.mailCountText != null)
				this.mailCountText.setText(savedInstanceState
						.getString("mail_stored_bar_id_string_id"));
		}
	}

	/**
	 * Each bar's maximum is saved along with its progress, because restoring the progress against
	 * a default maximum would show a different fill.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("storage_space_bar_max_id",
				this.storageBar.getMax());
		outState.putInt("storage_space_bar_id",
				this.storageBar.getProgress());
		outState.putString("storage_space_bar_string_id", this.storageText
				.getText().toString());
		outState.putInt("mail_stored_bar_id_max_id",
				this.mailCountBar.getMax());
		outState.putInt("mail_stored_bar_id",
				this.mailCountBar.getProgress());
		outState.putString("mail_stored_bar_id_string_id", this.mailCountText
				.getText().toString());
	}

	/**
	 * The observer is registered before MailService is started, so status changes caused by this
	 * request are seen. The button stays disabled until finishStorageQuery re-enables it.
	 */
	public void refreshStorage(View view) {
		queryStorageStatus();
		this.refreshButton.setEnabled(false);
		showDialog(2);
		startAcquireCapacity();
	}
}
