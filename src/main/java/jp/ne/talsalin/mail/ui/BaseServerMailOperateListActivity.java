/*
 * Provides the shared behaviour of list screens that drive server-side mail work through
 * MailService. retrieveServerMails, deleteAllServerMails and the cancel and end methods each start
 * the service with a string action. The service's progress is read back from rows of
 * MailUris.CONTENT_URI whose type is 2 for retrieval and 5 for deletion. refreshCursors opens or
 * requeries those two cursors and registers an observer on each, the status methods post runnables
 * to the UI thread, and isTaskRunning reads column 0 of the first row as the status. Dialogs are
 * built on demand by id in onCreateDialog, and the downloading and deleting dialogs are also held
 * through weak references.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.transaction.NotificationHelper;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.transaction.NotificationInfo;
import jp.ne.talsalin.mail.util.MessageUtil;

public abstract class BaseServerMailOperateListActivity extends
		CustomTitleListActivity {
	/**
	 * Status rows for retrieval (type 2) and deletion (type 5). Both are null until refreshCursors
	 * first runs, and getFirstColumnInt treats null as no row.
	 */
	Cursor retrieveCursor;
	Cursor deleteCursor;

	/**
	 * Column order matters: getFirstColumnInt reads index 0 as the status, and showNewMailNotice
	 * reads index 2 as max_progress and index 3 as content_id.
	 */
	private static final String[] statusProjection = { "status", "progress",
			"max_progress", "content_id" };
	/**
	 * Set when the downloading and deleting dialogs are created. They are held weakly, so these
	 * fields alone do not keep a dismissed dialog reachable.
	 */
	WeakReference downloadDialogRef;
	WeakReference deleteDialogRef;
	/**
	 * Registered on the retrieve cursor and the delete cursor respectively in queryByType, and
	 * only when that cursor is first opened.
	 */
	private final ContentObserver retrieveObserver = new ServerMailObserver(this, new Handler());
	private final ContentObserver deleteObserver = new ServerMailCountObserver(this, new Handler());

	/**
	 * actionType is passed through unchanged as the retrieve_action_type extra, and MailService
	 * decides what it means.
	 */
	void retrieveServerMails(int actionType) {
		Intent intent = new Intent(getApplicationContext(), MailService.class);
		intent.setAction("jp.ne.talsalin.decoremail.RETRIEVE_SERVER_MAILS");
		intent.putExtra("retrieve_action_type",
				actionType);
		startService(intent);
	}

	private void showOneNewMailToast() {
		Toast.makeText(getApplicationContext(),
				R.string.toast_one_new_mail_received, 0).show();
	}

	private void postServerRetrieveStatus() {
		runOnUiThread(new ReceiveServerMailRunnable(this));
	}

	private void postServerDeleteStatus() {
		runOnUiThread(new ServerMailProgressRunnable(this));
	}

	void updateServerRetrieveStatus() {
		postServerRetrieveStatus();
	}

	void updateServerDeleteStatus() {
		postServerDeleteStatus();
	}

	private Dialog createServerOptionsDialog() {
		return new AlertDialog.Builder(this)
				.setTitle(R.string.server_mail_options)
				.setItems(R.array.server_mail_option_items,
						new ServerMailOptionsListener(this))
				.create();
	}

	/**
	 * The reference is stored before the dialog is returned, so it points at the same dialog the
	 * framework will show.
	 */
	private Dialog createDownloadingDialog() {
		DownloadCancelListener listener = new DownloadCancelListener(this);
		Dialog dialog = MessageUtil.createSendingProgressDialog(this, false, isSimpleMode(),
				R.string.downloading_server_mail, listener);
		downloadDialogRef = new WeakReference(dialog);
		return dialog;
	}

	private Dialog createDeleteConfirmDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(
						SkinResourceManager.getDrawable("alert_dialog_icon",
								isSimpleMode())).setTitle(R.string.alert_dialog_delete)
				.setMessage(getString(R.string.delete_all_sever_mails_warn))
				.setPositiveButton(R.string.alert_dialog_delete,
				new ServerMailDeleteConfirmListener(this))
				.setNegativeButton(R.string.alert_dialog_Cancel, null).create();
	}

	/**
	 * Uses spinner-style progress with back-key cancellation turned off, so while deleting, the
	 * Cancel button and its DeleteCancelListener are the only way out.
	 */
	private Dialog createDeletingProgressDialog() {
		ProgressDialog deletingDialog = new ProgressDialog(this);
		deleteDialogRef = new WeakReference(deletingDialog);
		deletingDialog.setIcon(SkinResourceManager.getDrawable(
				"alert_dialog_icon", isSimpleMode()));
		deletingDialog.setTitle(R.string.alert_dialog_delete);
		deletingDialog.setMessage(getString(R.string.deleting_all_server_mails_warn));
		deletingDialog.setProgressStyle(0);
		deletingDialog.setCancelable(false);
		deletingDialog.setProgress(0);
		deletingDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(R.string.alert_dialog_Cancel),
				new DeleteCancelListener(this));
		return deletingDialog;
	}

	private Dialog createDeleteSucceededDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(
						SkinResourceManager.getDrawable("alert_dialog_icon",
								isSimpleMode())).setTitle(R.string.delete)
				.setMessage(getString(R.string.delete_all_server_mails_succeed))
				.setPositiveButton(R.string.alert_dialog_ok,
				new DeleteSucceededListener(this))
				.create();
	}

	private Dialog createDeleteFailedDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(
						SkinResourceManager.getDrawable("alert_dialog_icon",
								isSimpleMode()))
				.setTitle(R.string.delete)
				.setMessage(getString(R.string.delete_all_server_mails_failed))
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
	}

	private Dialog createWifiAccountDialog() {
		return new AlertDialog.Builder(this)
				.setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"))
				.setTitle(R.string.wifi_account_not_acquire_dialog_title)
				.setMessage(R.string.wifi_account_not_acquire_dialog_message)
				.setPositiveButton(R.string.alert_dialog_ok, null).create();
	}

	/**
	 * Returns early when has_new_mail is already false, so the preference write and the cancel of
	 * notification 123 are skipped when there is nothing to clear.
	 */
	void clearNewMailNotice() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("has_new_mail", false)) {
			return;
		}
		MessageUtil.saveHasNewMail(this, false);
		NotificationHelper.cancelNotification(this,
				123);
	}

	void deleteAllServerMails() {
		Intent intent = new Intent(getApplicationContext(), MailService.class);
		intent.setAction("jp.ne.talsalin.decoremail.DELETE_SERVER_MAILS");
		startService(intent);
	}

	/**
	 * The success toast is shown before the cancel request is sent, without waiting for the
	 * service to respond.
	 */
	void cancelDeleteServerMails() {
		Toast.makeText(this, getString(R.string.cancel_delete_server_mails_success), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent(getApplicationContext(), MailService.class);
		intent.setAction("jp.ne.talsalin.decoremail.CANCEL_DELETE_SERVER_MAILS");
		startService(intent);
	}

	/**
	 * Touches the list only when the skin supplies a list_background drawable, and switches off
	 * the scrolling cache along with it.
	 */
	private void applyListBackground() {
		Drawable listBackground = SkinResourceManager.getDrawable(
				"list_background", isSimpleMode());
		if (listBackground != null) {
			getListView().setBackgroundDrawable(listBackground);
			getListView().setScrollingCacheEnabled(false);
		}
	}

	/**
	 * An open cursor is reused by requerying it, so each cursor gets its observer registered once.
	 * A new managed query is made only when the cursor is null or closed. Example: the first call
	 * with null opens the type=2 rows and registers the observer, and later calls only requery
	 * that same cursor.
	 */
	protected Cursor queryByType(Cursor cursor, int type,
			ContentObserver observer) {
		if ((cursor == null) || (cursor.isClosed())) {
			cursor = managedQuery(MailUris.CONTENT_URI,
					statusProjection, "type=?",
					new String[] { String.valueOf(type) }, null);
			cursor.registerContentObserver(observer);
		} else {
			cursor.requery();
		}
		return cursor;
	}

	/**
	 * Maps service type 1, 2 or 5 to the matching END_ action. Any other value leaves action null,
	 * so no service request is sent.
	 */
	protected void sendEndServiceAction(int serviceType) {
		Intent intent = null;
		String action = null;
		switch (serviceType) {
		case 1:
			action = "jp.ne.talsalin.decoremail.END_MANAULLY_RETRIEVE_NEW_MAILS";
			break;
		case 2:
			action = "jp.ne.talsalin.decoremail.END_RETRIEVE_SERVER_MAILS";
			break;
		case 5:
			action = "jp.ne.talsalin.decoremail.END_DELETE_SERVER_MAILS";
			break;
		}
		if (action != null) {
			intent = new Intent(getApplicationContext(), MailService.class);
			intent.setAction(action);
			startService(intent);
		}
	}

	/**
	 * Must run before isTaskRunning or isAnyTaskRunning can see real rows, because both cursors
	 * start out null.
	 */
	protected void refreshCursors(Intent intent) {
		this.retrieveCursor = queryByType(this.retrieveCursor, 2,
				this.retrieveObserver);
		this.deleteCursor = queryByType(this.deleteCursor, 5,
				this.deleteObserver);
	}

	/**
	 * Reports running only when a row exists (status other than -1) and MessageUtil does not count
	 * that status as finished. A null or empty cursor reads as not running.
	 */
	protected boolean isTaskRunning(Cursor cursor) {
		int status = getFirstColumnInt(cursor);
		if ((status != -1) && (!MessageUtil.isFinishedStatus(status))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 for a null or empty cursor, otherwise the int in column 0 of the first row.
	 */
	protected int getFirstColumnInt(Cursor cursor) {
		int state = -1;
		if ((cursor != null) && (cursor.moveToFirst())) {
			state = cursor.getInt(0);
		}
		return state;
	}

	/**
	 * Posts both status runnables, retrieve first, then delete.
	 */
	protected void refreshAllStates() {
		postServerRetrieveStatus();
		postServerDeleteStatus();
	}

	/**
	 * Works out how many mails arrived. A count of zero or less always gets the no-mail toast,
	 * while the other cases act only when pref_key_enable_new_message_dialog (default true) is
	 * off. Example: content_id null and max_progress 3 give count 3, so the several-mails toast
	 * shows 3 and the inbox folder list opens, or the thread list when message_folder_mode is
	 * false.
	 */
	protected void showNewMailNotice(Cursor cursor) {
		if (cursor.moveToFirst()) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean enabled = prefs.getBoolean("pref_key_enable_new_message_dialog", true);
			// a set content_id stands for exactly one received message
			int count = 1;
			// With no content_id, max_progress holds the received count.
			if (cursor.isNull(3)) {
				count = cursor.getInt(2);
			}
			if (count <= 0) {
				Toast.makeText(getApplicationContext(),
						R.string.toast_no_mail_received, 0).show();
			} else if (count == 1) {
				if (!enabled) {
					// With no message id to open, the new-mail notification info is loaded and its
					// intent is broadcast instead.
					if (cursor.isNull(3)) {
						showOneNewMailToast();
						NotificationInfo notification = NotificationHelper
								.loadNewMailInfo(this,
										new HashSet(4));
						if (notification != null) {
							sendBroadcast(notification.intent);
						}
					} else {
						// The message is opened only when MessageUtil reports it is not already
						// displayed, so a message already on screen is not opened again.
						long originMsgId = cursor.getLong(3);
						if (!MessageUtil.isMessageDisplayed(this, originMsgId)) {
							showOneNewMailToast();
							Intent intent = new Intent(getApplicationContext(),
									ViewMessageActivity.class);
							Uri msgUri = ContentUris.withAppendedId(
									MessageContract.messageUri,
									originMsgId);
							intent.setData(msgUri);
							startActivity(intent);
						}
					}
				}
			} else {
				if (!enabled) {
					Toast.makeText(getApplicationContext(), getString(R.string.toast_several_new_mail_received, new Object[] {Integer.valueOf(count)}), Toast.LENGTH_SHORT).show();
					Intent intent = null;
					// Folder mode is assumed when the preference has never been set.
					if (prefs.getBoolean("message_folder_mode", true)) {
						intent = new Intent(getApplicationContext(),
								InBoxFolderListActivity.class);
					} else {
						intent = new Intent(getApplicationContext(),
								ThreadListActivity.class);
					}
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Both compose entry points open ComposeActivity and differ only in the message_type extra: 1
	 * here and 2 in composeSms.
	 */
	public void composeDecoreMail(View view) {
		startActivity(new Intent(this, ComposeActivity.class).putExtra(
				"message_type",
				1));
	}

	public void composeSms(View view) {
		startActivity(new Intent(this, ComposeActivity.class).putExtra(
				"message_type",
				2));
	}

	/**
	 * Before refreshCursors runs, both cursors are null and each reads as not running, so this
	 * returns false.
	 */
	protected boolean isAnyTaskRunning() {
		return (isTaskRunning(this.deleteCursor))
				|| (isTaskRunning(this.retrieveCursor));
	}

	@Override
	protected void initDrawables() {
		applyListBackground();
	}

	/**
	 * This callback runs only when the activity handles the change itself instead of being
	 * recreated, so the skin background is reapplied here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyListBackground();
	}

	/**
	 * Ids 0 to 7 map in turn to server options, downloading, delete confirm, deleting progress,
	 * delete succeeded, delete failed, the auto-receiving alert and the Wi-Fi account dialog. Any
	 * other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			// When MessageUtil.getStorageStatus returns 2, the storage-full warning toast is shown
			// instead and no dialog is built.
			if (MessageUtil.getStorageStatus(this) == 2) {
				Toast.makeText(this, R.string.storage_full_warning, Toast.LENGTH_LONG)
						.show();
				return dialog;
			}
			dialog = createServerOptionsDialog();
			break;
		case 1:
			dialog = createDownloadingDialog();
			break;
		case 2:
			dialog = createDeleteConfirmDialog();
			break;
		case 3:
			dialog = createDeletingProgressDialog();
			break;
		case 4:
			dialog = createDeleteSucceededDialog();
			break;
		case 5:
			dialog = createDeleteFailedDialog();
			break;
		case 6:
			dialog = MessageUtil.createAutoReceivingAlertDialog(this,
					isSimpleMode());
			break;
		case 7:
			dialog = createWifiAccountDialog();
			break;
		}

		return dialog;
	}
}
