/*
 * Activity that runs at launch before the mail lists open and walks the user through whatever
 * start-up work is still pending. onCreate compares the stored version name with the installed one
 * and picks a path: an upgrade notice, a thread-regroup confirmation, a database migration
 * confirmation or low-storage warning, or, when nothing is pending, Wi-Fi setup or a direct jump
 * to the folder or thread list. Each step is a managed dialog built by id in onCreateDialog; its
 * button listeners receive this activity and call back into the package-visible methods here.
 * Flags such as pendingDialogId, pendingAirplaneCheck and pendingRegroupConfirm are read and
 * cleared in onResume, so a step can carry on after the user returns from system settings.
 * Receivers registered for the regroup and copy work are all unregistered in onDestroy, and preset
 * messages are imported from assets.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import jp.ne.talsalin.mail.MailConfig;
import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinConfig;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.model.ContactInfo;
import jp.ne.talsalin.mail.model.MailMessage;
import jp.ne.talsalin.mail.model.MessageBody;
import jp.ne.talsalin.mail.preinstall.PreinstallService;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.provider.ThreadRegroupUris;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.transaction.MailService;
import jp.ne.talsalin.mail.util.MailPrefs;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.MimeMessageWriter;
import jp.ne.talsalin.mail.util.SdCardUtils;
import mail.library.core.api.internal.TempFiles;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MessageMainActivity extends CustomTitleActivity {
	private static final String TAG = "MessageMainActivity";
	/**
	 * Asset folder listed by listPresetMessages and prefixed to every file name opened in
	 * importPresetMessages.
	 */
	private static final String PRESET_MESSAGE_DIR = "preset_messages";
	/**
	 * Name filter used by importPresetMessagesOnStart for devices other than the P model; only
	 * assets whose names start with it are imported.
	 */
	private static final String ALL_MESSAGE_PREFIX = "all_";

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; pendingDialogId holds one of
	 * them, or -1 for none.
	 */
	private static final int DIALOG_UPGRADE_NOTIFY = 1;
	private static final int DIALOG_WIFI_SETUP = 2;
	private static final int DIALOG_WIFI_SETUP_ONGOING = 3;
	private static final int DIALOG_NO_SSL_ALERT = 4;
	private static final int DIALOG_MIGRATE_DATABASE_CONFIRM = 5;
	private static final int DIALOG_MIGRATE_DATABASE_LOW_STORAGE = 6;
	private static final int DIALOG_SKIP_MIGRATE_CONFIRM = 7;
	private static final int DIALOG_ENSURE_MIGRATION_CONFIRM = 8;
	private static final int DIALOG_AIRPLANE_MODE_CONFIRM_FOR_MIGRATION = 9;
	private static final int DIALOG_REGROUP_THREAD_CONFIRM = 10;
	private static final int DIALOG_ENSURE_REGROUP_THREAD_CONFIRM = 11;
	private static final int DIALOG_AIRPLANE_MODE_CONFIRM_FOR_REGROUP_THREAD = 12;
	private static final int DIALOG_WIFI_SETUP_FAILED = 13;
	
	/**
	 * True when the installed version name parses to a larger number than the stored one; it
	 * decides whether LoadTask or PostLoadTask runs and whether a migration timestamp is inserted
	 * instead.
	 */
	private boolean upgraded;
	/**
	 * Read once in onResume and then cleared: if airplane mode is on the regroup flow starts,
	 * otherwise the regroup ensure dialog is shown.
	 */
	boolean pendingAirplaneCheck = false;
	/**
	 * Read once in onResume and then cleared: if airplane mode is on the old-data copy starts,
	 * otherwise the migration ensure dialog is shown.
	 */
	boolean pendingRegroupConfirm = false;
	
	/**
	 * Set to false in onCreate and to the negation of firstLaunch in onStart.
	 */
	boolean shouldRedirect;
	
	/* dialog id to show again on resume */
	int pendingDialogId = -1;
	
	private String savedVersionName;
	private SharedPreferences prefs;
	
	ProgressDialog progressDialogMigrate;
	ProgressDialog progressDialogRegroup;
	private ActivityQueryHandler queryHandler;
	/**
	 * Holds whether airplane mode was on when onCreate ran.
	 */
	private boolean firstLaunch;
	/**
	 * Byte count computed once in onCreate; hasEnoughSpace compares free storage against it, and
	 * the low-storage dialog shows it in megabytes.
	 */
	private long requiredSize;
	/**
	 * Kept by onCreateDialog so showWifiSetupDialog can reach the message view of the dialog it
	 * built.
	 */
	private Dialog wifiSetupDialog;
	/**
	 * Watches MailUris.contentUri while Wi-Fi setup is ongoing; registered in onResume and
	 * unregistered in onPause and when checkWifiSetupResult sees a final status.
	 */
	final ContentObserver wifiSetupObserver = new ActivityRefreshObserver(this, new Handler());

	@Override
	protected void initDrawables() {
	}

	@Override
	protected void initColors() {
	}

	@Override
	protected View createContentView() {
        return LayoutInflater.from(this).inflate(R.layout.message_main_activity, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On this path only the alert is shown: prefs, queryHandler and requiredSize stay unset,
		// and nothing below runs, including the new-mail request.
		if (!MailConfig.isSslEnabled() && MessageUtil.isShModel()) {
			showDialog(DIALOG_NO_SSL_ALERT);
			return;
		}
		
		setResult(RESULT_OK);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With no stored value the default "0.0" is used, so a first install whose version name
		// parses above zero counts as an upgrade; for example, stored "1.1" against installed
		// "1.2w" gives 1.2 > 1.1, so upgraded is true.
		savedVersionName = prefs.getString("application_version_name", "0.0");
		upgraded = isUpgradeFrom(savedVersionName);
		
		shouldRedirect = false;
		firstLaunch = MessageUtil.isAirplaneModeOn(getApplicationContext());

		queryHandler = new ActivityQueryHandler(this, getContentResolver());
		// Computed before any dialog can be shown, because the low-storage dialog formats this
		// value into its message.
		requiredSize = computeRequiredStorage();

		// On upgrade, preinstall is checked first; then either the upgrade notice is shown or
		// updateVersionAndContinue records the new version and chooses the next step itself.
		if (upgraded) {
			if (needsPreinstall()) {
				startPreinstallOrNotify();
			}

			if (shouldShowUpgradeNotice()) {
				showDialog(DIALOG_UPGRADE_NOTIFY);
			} else {
				updateVersionAndContinue();
			}
		} else {
			// Without an upgrade, a pending regroup takes priority over migration.
			if (needsRegroupThread()) {
				showDialog(DIALOG_REGROUP_THREAD_CONFIRM);
			} else {
				beginMigration();
			}
		}
		
		// Runs after whichever branch was chosen; the dialogs above are shown but do not block
		// this call.
		requestNewMailIfNeeded();
	}

	/**
	 * 
	 * Shows regroup thread progress dialog.
	 * 
	 */
	private void showRegroupProgress() {
		// A spinner that cannot be cancelled; it stays on screen until code holding
		// progressDialogRegroup dismisses it.
		progressDialogRegroup = new KeyIgnoringProgressDialog(this);
		progressDialogRegroup.setIcon(android.R.drawable.ic_dialog_info);
		progressDialogRegroup.setTitle(R.string.regroup_thread_progesss_title);
		progressDialogRegroup.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogRegroup.setCancelable(false);
		progressDialogRegroup.show();
	}

	/**
	 * 
	 * Choose to show migrate database confirm dialog, or low storage dialog, or
	 * continue to launch UI procedure
	 * 
	 */
	final void beginMigration() {
		// Migration is offered only when no regroup is pending and mmssms.db exists; otherwise the
		// upgrade task (if any) runs and start-up goes straight on.
		if (needsRegroupThread() || !hasMmsDatabase()) {
			runUpgradeTask();
			continueAfterMigration();
		} else {
			if (hasEnoughSpace()) {
				showDialog(DIALOG_MIGRATE_DATABASE_CONFIRM);
			} else {

				// The id is remembered so that onResume dismisses and shows this warning again
				// when the user comes back.
				showDialog(DIALOG_MIGRATE_DATABASE_LOW_STORAGE);
				pendingDialogId = DIALOG_MIGRATE_DATABASE_LOW_STORAGE;
			}
		}
	}

	private void runUpgradeTask() {
		if (upgraded) {
			// Started only after an upgrade; on a plain launch this method does nothing.
			new LoadTask(this).execute();
		}
	}

	final void startRegroupFlow() {
		// Both receivers are registered before the insert is queued, so broadcasts sent while the
		// regroup runs can reach them.
		registerRegroupReceiver();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(airplaneModeReceiver, filter);
		showRegroupProgress();
		insertRegroupTimestamp();
	}

	private void insertRegroupTimestamp() {
		ContentValues values = new ContentValues(1);
		// Insert token 1 here versus 0 in insertMigrateTimestamp lets the query handler tell the
		// regroup insert from the migration insert when results come back.
		values.put("timeStamp", 1);
		queryHandler.startInsert(1, null, ThreadRegroupUris.regroupUri, values);
	}

	private BroadcastReceiver airplaneModeReceiver = new StopOnPermissionReceiver(
			this);
	
	/**
	 * 
	 * Return the required storage size used during migrate all the files.
	 * 
	 * @return The required storage size
	 */
	private long computeRequiredStorage() {
		// Sum of the upload limit, the size of the private "parts" directory and the length of
		// mmssms.db; for example 2 MB + 10 MB + 5 MB needs 17 MB. File.length gives 0 when the
		// database file is absent.
		return MailConfig.getMaxUploadBytes()
				+ FileUtils.sizeOf(getDir("parts",
						Context.MODE_PRIVATE))
				+ getDatabasePath("mmssms.db").length();
	}

	/**
	 * Registered by registerPreinstallReceiver for the copy-progress and copy-low-storage actions.
	 */
	BroadcastReceiver preinstallReceiver = new CopyProgressReceiver(this);

	/**
	 * 
	 * Inserts a time stamp to start copying the old database.
	 * 
	 */
	final void insertMigrateTimestamp() {
		ContentValues values = new ContentValues(1);
		values.put("timeStamp", 1);
		queryHandler.startInsert(0, null, MessageContract.migrateDatabaseUri,
				values);
	}

	private void showWifiSetupDialog() {
		showDialog(DIALOG_WIFI_SETUP);
		// showDialog builds the dialog on its first call, which sets wifiSetupDialog; the link
		// movement method makes links in the text from getText clickable.
		if (wifiSetupDialog != null) {
			((TextView) wifiSetupDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Builds one unread message from string resources and saves it; the thread id is looked up by
	 * the sender address, so the message joins that sender's thread.
	 */
	private void initPresetMessages() {
		MessageBody messageBody = new MessageBody();
		messageBody.text = getString(R.string.preset_message_body);
		
		ContactInfo contact = new ContactInfo();
		contact.address = getString(R.string.preset_message_sender);
		contact.type = 0;
		
		MailMessage message = new MailMessage();
		message.date = System.currentTimeMillis();
		message.subject = getString(R.string.preset_message_title);
		message.snippet = message.subject; 
		message.read = false;
		message.locked = false;
		message.priority = 1;
		message.status = 3;
		message.hasAttachments = false;
		// Charset, status and priority values match those set on imported presets in
		// importPresetMessages.
		message.charset = "12";
		//12h
		message.sortTime = message.date - 43200000L;
		message.id = -1L;
		message.messageType = 1;
		message.from = contact;
		message.textContent = messageBody.text;
		message.threadId = EmailProvider.getThreadId(this, message.from.address);
		message.save(this);
	}
	
	/**
	 * Creates a separate AssetManager by reflection and adds the apk at a fixed system path
	 * through the hidden addAssetPath method, so that apk's preset_messages assets can be listed
	 * and imported without a prefix filter.
	 */
	private void loadSoftbankPresets() {
		try {
			Class<?> assetsClass = Class.forName(AssetManager.class.getName());
			Object assetsObj = assetsClass.getConstructor((Class[]) null).newInstance((Object[]) null);

			Method addAssetPathMethod = assetsClass.getDeclaredMethod("addAssetPath", String.class);
			String sbmailpath = "/system/app/softbankmail.apk";
			// When the apk is absent nothing is imported; reflection failures in the catches below
			// are only logged.
			if (new File(sbmailpath).exists()) {
				addAssetPathMethod.invoke(assetsObj, sbmailpath);
				String[] files = listPresetMessages((AssetManager) assetsObj);
				if (files == null || files.length == 0) {
					Log.d(TAG, "No preset messages.");
					return;
				}
				importPresetMessages((AssetManager) assetsObj, null, files);
			}
		} catch (ClassNotFoundException e1) {
			Log.d(TAG, "", e1);
		} catch (SecurityException e) {
			Log.d(TAG, "", e);
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "", e);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "", e);
		} catch (InstantiationException e) {
			Log.d(TAG, "", e);
		} catch (IllegalAccessException e) {
			Log.d(TAG, "", e);
		} catch (InvocationTargetException e) {
			Log.d(TAG, "", e);
		}
	}

	/**
	 * Does nothing unless all three hold: the auto-request preference is on, the activity was
	 * started from the launcher, and a network is available.
	 */
	private void requestNewMailIfNeeded() {
		if (!prefs.getBoolean("pref_key_auto_request_new_mail", false)
				|| !isLauncherIntent() || !MessageUtil.isNetworkAvailable(this)) {
			return;
		}

		MailSettings settings = new MailSettings(this);

		boolean autoMode = false;
		// While roaming, auto retrieval counts only if retrieval during roaming is also allowed;
		// for example, with roaming on and roaming retrieval off, autoMode stays false.
		if (MessageUtil.isNetworkRoaming(this)) {
			if (settings.isRetrievalDuringRoaming()) {
				autoMode = settings.isMailAutoRetrieval();
			}
		} else {
			autoMode = settings.isMailAutoRetrieval();
		}

		// A non-zero receive scope still starts the service when auto mode is off; only the
		// combination of auto mode off and scope 0 stops here.
		if (!autoMode && settings.getReceiveScope() == 0) {
			return;
		}

		Intent service = new Intent(this, MailService.class);
		service.putExtra("auto_request_new_mail_background", true);
		service.setAction("jp.ne.talsalin.decoremail.AUTO_RETRIEVE_NEW_MAILS");
		this.startService(service);
	}

	private boolean isLauncherIntent() {
		Intent intent = getIntent();
		Set<String> categories = intent.getCategories();
		if (categories != null) {
			// Returns true only when the launcher category is present; an intent without
			// categories gives false.
			for (String category : categories) {
				if (Intent.CATEGORY_LAUNCHER.equals(category)) {
					return true;
				}
			}
		}
		return false;
	}

	private Dialog createWifiSetupFailedDialog(Bundle args) {
		AlertDialog alertDialog = new ConfirmDialog(MessageMainActivity.this);

		boolean isNetworkException = false;

		if (args != null) {
			// A missing state defaults to 3, which falls through to the generic or
			// acknowledgement-error message; only state 5 selects the network-error text.
			int setUpState = args.getInt("wifi_account_set_up_state", 3);
			if (setUpState == 5) {
				isNetworkException = true;
			}
		}

		int ackerr = MailPrefs.getAuthAckError(MessageMainActivity.this);

		alertDialog.setIcon(SkinResourceManager.getDrawable("alert_dialog_icon"));
		alertDialog.setTitle(R.string.wifi_setup_failure_dlg_title);

		if (isNetworkException) {
			alertDialog.setMessage(getString(R.string.wifi_setup_failed_for_network_err));
		} else {
			// A positive stored acknowledgement error code is formatted into the message; zero or
			// below uses the generic text.
			if (ackerr > 0) {
				alertDialog.setMessage(getString(R.string.wifi_setup_failed_for_error_ack, ackerr));
			} else {
				alertDialog.setMessage(getString(R.string.wifi_setup_failed));
			}
		}
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alert_dialog_ok),
				new ClickCancelListener(this));
		alertDialog.setCancelable(true);
		// Both the OK button and cancelling go to listeners that hold this activity.
		alertDialog.setOnCancelListener(new CancelListener(this));
		return alertDialog;
	}

	BroadcastReceiver regroupReceiver = new RegroupProgressReceiver(this);

	private void registerRegroupReceiver() {
		// Unregistering first keeps repeated calls from registering the same receiver twice.
		unregisterQuietly(regroupReceiver);
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.ne.talsalin.mail.provider.ACTION_REGROUP_THREAD_PROCESS");
		registerReceiver(regroupReceiver, filter, null, null);
	}

	private void registerPreinstallReceiver() {
		unregisterQuietly(preinstallReceiver);
		IntentFilter filter = new IntentFilter();
		filter.addAction("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_PROCESS");
		filter.addAction("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_LOW_STORAGE");
		registerReceiver(preinstallReceiver, filter, null, null);
	}

	private boolean shouldShowUpgradeNotice() {
		ApplicationInfo info = getApplicationInfo();
		// The notice is shown for upgraded apps that are not system apps, or are system apps that
		// have received an update; an unupdated system-image app gets none.
		boolean isSystemApp = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		boolean isSystemAppUpdated = (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
		return upgraded && (!isSystemApp || isSystemAppUpdated);
	}

	private void startPreinstallOrNotify() {
		// With an SD card, the copy service is started and any pending low-storage dialog is
		// dropped; without one, only a notification is posted and its content intent is empty.
		if (SdCardUtils.isSdCardMounted()) {
			Intent service = new Intent(this, PreinstallService.class);
			service.setAction("jp.ne.talsalin.mail.preinstall.PREINSTALL");
			service.putExtra("preinstall_anyaway", true);
			startService(service);
			// drop the pending low storage dialog
			pendingDialogId = -1;
		} else {
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_alert_failed;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.tickerText = getString(
					R.string.no_sdcard_notification_content_title)
					+ "\n"
					+ getString(R.string.no_sdcard_notification_content_text);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent(), PendingIntent.FLAG_ONE_SHOT);
			notification.setLatestEventInfo(this,
					getString(R.string.no_sdcard_notification_content_title),
					getString(R.string.no_sdcard_notification_content_text),
					contentIntent);
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(127, notification);
		}
	}

	/**
	 * Returns true only while the finish flag is unset, the provider database file exists and the
	 * regroup URI returns at least one row.
	 */
	private boolean needsRegroupThread() {
		boolean needsRegroup = false;
		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		needsRegroup = !defaultPrefs.getBoolean("finish_regroup_thread", false);
		if (needsRegroup) {
			if (getDatabasePath("DecoreMailProvider.db").exists()) {
				Cursor cursor = getContentResolver()
						.query(ThreadRegroupUris.contentUri,
								new String[] { "_id" },
								null,
								null,
								null);
				try {
					// A null cursor counts as nothing to regroup.
					needsRegroup = cursor != null
							&& cursor.getCount() > 0;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				needsRegroup = false;
			}
			// Once no regroup is needed the finish flag is stored, so later calls skip the
			// database query entirely.
			if (!needsRegroup) {
				defaultPrefs.edit().putBoolean("finish_regroup_thread", true).commit();
			}
		}
		return needsRegroup;
	}

	void unregisterQuietly(BroadcastReceiver receiver) {
		if (receiver != null) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; it is swallowed, so this can be called for receivers that were never
				// registered.
				unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private void importPresetMessages(AssetManager asset, String prefix, String[] files) {
		for (String file : files) {
			// A null prefix imports every listed file; otherwise names not starting with the
			// prefix are skipped.
			if(prefix != null && !file.startsWith(prefix)){
				continue;
			}
			InputStream input = null;
			try {
				input = asset.open(PRESET_MESSAGE_DIR + "/" + file);
				// The temp directory is pointed at the cache dir before each MIME parse.
				TempFiles.setDirectory(getCacheDir());
				MailMessage message = MimeMessageWriter.bindMimeMessage(this,
						MimeMessageWriter.parseMimeStream(this, input));
				message.date = System.currentTimeMillis();
				message.read = false;
				message.locked = false;
				message.priority = 1;
				message.status = 3;
				message.charset = "12";
				//12h
				message.sortTime = message.date - 43200000L;
				message.id = -1L;
				message.messageType = 1;

				// Messages parsed without a sender get the same preset sender as
				// initPresetMessages, so message.from is never null when the thread id is looked
				// up.
				if (message.from == null) {
					ContactInfo contact = new ContactInfo();
					contact.address = getString(R.string.preset_message_sender);
					contact.type = 0;
					message.from = contact;
				}

				// Attachments and To/Cc recipients are emptied, so only the sender, subject and
				// body are kept.
				if (message.attachments != null) {
					message.attachments.clear();
				}

				if (message.toAddresses != null) {
					message.toAddresses.clear();
				}

				if (message.ccAddresses != null) {
					message.ccAddresses.clear();
				}

				message.threadId = EmailProvider.getThreadId(this, message.from.address);
				message.save(this);
			} catch (IOException e) {
				Log.e(TAG, "IOException caught", e);
			} finally {
				IOUtils.closeQuietly(input);
			}

		}
	}

	/**
	 * Returns true when preinstall is not finished. After an upgrade, a finished flag is reset
	 * when the current skin's own finish key is false, so a new skin repeats preinstall.
	 */
	boolean needsPreinstall() {
		MailSettings settings = new MailSettings(this);
		boolean finishPreinstall = settings.isFinishPreinstall();
		if (finishPreinstall && upgraded) {
			SkinConfig skin = SkinResourceManager.getCurrentSkin();

			if (skin != null) {
				if (!settings.getBooleanPref(skin.getPreinstallFinishKey())) {
					settings.setFinishPreinstall(false);
					finishPreinstall = false;
				}
			}
		}

		return !finishPreinstall;
	}

	boolean hasMmsDatabase() {
		return getDatabasePath("mmssms.db").exists();
	}

	/**
	 * Strictly greater: free space equal to requiredSize counts as too little.
	 */
	boolean hasEnoughSpace() {
		return MessageUtil.getAvailableStorage() > requiredSize;
	}

	/**
	 * Strips "w" from the installed name and compares both names as floats; for example "2.0w"
	 * against "1.5" gives true, and equal names give false. If the package lookup fails the result
	 * stays true.
	 */
	private boolean isUpgradeFrom(String oldVersionName) {
		boolean upgraded = true;

		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			if (!(Float.valueOf(packageInfo.versionName.replace("w", "")) > Float.valueOf(oldVersionName))) {
				upgraded = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return upgraded;
	}

	void migrateLegacyPreferences() {
		SharedPreferences.Editor editor = prefs.edit();
		// Each legacy key is copied to its new key and then removed, so later launches find
		// nothing left to migrate.
		if (prefs.contains("pref_key_mms_auto_retrieval")) {
			boolean autoRetrieval = prefs.getBoolean(
					"pref_key_mms_auto_retrieval", true);
			editor.putBoolean("pref_key_mail_auto_retrieval",
					autoRetrieval);
			editor.remove("pref_key_mms_auto_retrieval");
			// Turning off old auto retrieval also sets the receive scope to "0".
			if (!autoRetrieval) {
			    editor.putString("receive_scope", "0");
			}
		}
		if (prefs.contains("pref_key_mms_retrieval_during_roaming")) {
			boolean retrievalDuringRoaming = prefs.getBoolean("pref_key_mms_retrieval_during_roaming", false);
			editor.putBoolean("pref_key_mail_retrieval_during_roaming", retrievalDuringRoaming);
			editor.remove("pref_key_mms_retrieval_during_roaming");
		}
		if (prefs.contains("pref_key_mms_delivery_reports")
				|| prefs.contains("pref_key_sms_delivery_reports")) {
			// Delivery reports end up on if either legacy MMS or SMS reports were on.
			boolean dr = prefs.getBoolean("pref_key_mms_delivery_reports", false);
			boolean smsReport = prefs.getBoolean("pref_key_sms_delivery_reports", false);
			editor.putBoolean("pref_key_smail_delivery_report", dr || smsReport);
			editor.remove("pref_key_mms_delivery_reports");
			editor.remove("pref_key_sms_delivery_reports");
		}
		try {
			// turn auto delete off when upgrading from a version below 1.2
			if (Float.valueOf(savedVersionName) < 1.2) {
				editor.putBoolean("pref_key_auto_delete", false);
			}
		} catch (NumberFormatException e) {
			// An unparsable saved version is treated like an old version.
			editor.putBoolean("pref_key_auto_delete", false);
		}
		// All edits are written in one commit at the end.
		editor.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		MailSettings settings = new MailSettings(this);
		// The preparing flag is set each time a dialog is built here; finishToMainList clears it.
		settings.setPreparingApp(true);
		if (id == DIALOG_UPGRADE_NOTIFY) {
			ConfirmDialog mlAlertDialog = new ConfirmDialog(MessageMainActivity.this);
			mlAlertDialog.setTitle(R.string.upgrade_notification_dialog_title);
			mlAlertDialog.setMessage(getString(R.string.upgrade_notification_dialog_message));
			mlAlertDialog.setCancelable(false);
			mlAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.alert_dialog_ok), (DialogInterface.OnClickListener) null);
			mlAlertDialog.setOnDismissListener(new DismissListener(this));
			return mlAlertDialog;
		} else if (id == DIALOG_WIFI_SETUP) {
			ConfirmDialog alertDialog = new ConfirmDialog(MessageMainActivity.this);
			alertDialog.setTitle(R.string.wifi_setup_dlg_title);
			alertDialog.setMessage(getText(R.string.wifi_setup_dlg_info));
			alertDialog.setCancelable(false);
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
					getString(R.string.alert_dialog_ok), new WifiSetupClickListener(this));
			// Stored for showWifiSetupDialog, which runs after showDialog has built this dialog.
			wifiSetupDialog = alertDialog;
			return alertDialog;
		} else if (id == DIALOG_NO_SSL_ALERT) {
			ConfirmDialog alertDialog = new ConfirmDialog(MessageMainActivity.this);
			alertDialog.setMessage(getString(R.string.sharp_device_info));
			alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.yes),
					new FinishClickListener(this));
			return alertDialog;
		}else if (id == DIALOG_MIGRATE_DATABASE_CONFIRM) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.migrate_database_info));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ConfirmDialogClickListener2(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickRefreshListener(this));
            return alertDialog;
		} else if (id == DIALOG_MIGRATE_DATABASE_LOW_STORAGE) {
			// Integer division rounds down to whole megabytes; for example 17,825,792 bytes shows
			// as 17.
			long size = requiredSize / (1024 * 1024);
            ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.migrate_database_low_storage, size));
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(android.R.string.yes), new ClickResetListener(this));
            return alertDialog;
		} else if (id == DIALOG_SKIP_MIGRATE_CONFIRM) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.confirm_skip_migration));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ClickStopCopyListener(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickDismiss7Listener(this));
            return alertDialog;
		} else if (id == DIALOG_ENSURE_MIGRATION_CONFIRM) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.ensure_migration_message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ClickDismiss8StartListener(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickDismiss8RefreshListener(this));
            return alertDialog;
		} else if (id == DIALOG_AIRPLANE_MODE_CONFIRM_FOR_MIGRATION) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.turn_off_airplane_mode));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ClickDismiss9RefreshListener(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickDismiss9Listener(this));
            return alertDialog;
		} else if (id == DIALOG_REGROUP_THREAD_CONFIRM) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.regroup_thread_message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ClickPermissionCheckListener(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickStartListener(this));
            return alertDialog;
		} else if (id == DIALOG_ENSURE_REGROUP_THREAD_CONFIRM) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.ensure_regroup_thread_message));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ClickDismiss11Listener(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickDismiss11StartListener(this));
            return alertDialog;
		} else if (id == DIALOG_AIRPLANE_MODE_CONFIRM_FOR_REGROUP_THREAD) {
			ConfirmDialog alertDialog = new ConfirmDialog(this);
            alertDialog.setMessage(getString(R.string.turn_off_airplane_mode_for_regroup_thread));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes), new ClickDismiss12ResetListener(this));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no), new ClickDismiss12StartListener(this));
            return alertDialog;
		} else if (id == DIALOG_WIFI_SETUP_ONGOING) {
			KeyIgnoringProgressDialog wifiSetupOngoingDialog = new KeyIgnoringProgressDialog(this);
			wifiSetupOngoingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wifiSetupOngoingDialog.setMessage(getString(R.string.wifi_setup_ongoing));
			wifiSetupOngoingDialog.setCancelable(false);
			return wifiSetupOngoingDialog;
		} else if (id == DIALOG_WIFI_SETUP_FAILED) {
			Dialog dialog = createWifiSetupFailedDialog(args);
			return dialog;
		}
		// Unknown ids fall through to the default handling.
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		unregisterQuietly(regroupReceiver);
		unregisterQuietly(preinstallReceiver);
		unregisterQuietly(airplaneModeReceiver);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the observer is active only while the
		// activity is in the foreground.
		getContentResolver().unregisterContentObserver(wifiSetupObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingAirplaneCheck) {
			if (MessageUtil.isAirplaneModeOn(getApplicationContext())) {
				startRegroupFlow();
			} else {
				showDialog(DIALOG_ENSURE_REGROUP_THREAD_CONFIRM);
			}
			pendingAirplaneCheck = false;
		}

		if (pendingRegroupConfirm) {
			if (MessageUtil.isAirplaneModeOn(getApplicationContext())) {
				// Although the flag is named for regroup, this path leads to the old-data copy or
				// the migration ensure dialog.
				startPreinstallCopy();
			} else {
				showDialog(DIALOG_ENSURE_MIGRATION_CONFIRM);
			}
			pendingRegroupConfirm = false;
		}

		// check if low_storage dialog exist or not.
		if (pendingDialogId != -1) {
			// dismiss and show the low storage dialog again
			dismissDialog(pendingDialogId);
			showDialog(pendingDialogId);
			pendingDialogId = -1;
		}
		
		// The ongoing flag lives in preferences, so this is checked again on every resume, not
		// only after onCreate.
		if( MailPrefs.isWifiUserSetUpOngoing( this ) ) {
			// wifiパスワードを登録中であることを表すダイアログを表示。
			showDialog( DIALOG_WIFI_SETUP_ONGOING) ;
			// DB監視を開始
			this.getContentResolver().registerContentObserver(
					MailUris.contentUri, true, wifiSetupObserver );
			// 結果確認処理実行
			checkWifiSetupResult() ;
		}
	}

	/**
	 * 
	 * 帳アカ連携処理終了処理
	 *
	 */
	final void checkWifiSetupResult() {
		boolean isAuth = MailPrefs.isWifiUserSetUpOngoing( this ) ;
		if(isAuth) {
			int authStatus = MailPrefs.getSubscriberAuthStatus( this );
			// Status 2 counts as success, 3 and 5 as failure; any other status leaves the dialog
			// and observer in place for the next check.
			if( authStatus == 2 || authStatus == 5 || authStatus == 3) {
			// 成功, 失敗などの終了処理を行う
			// いずれにしてもダイアログはクリアする。
				dismissDialog( DIALOG_WIFI_SETUP_ONGOING );
			// 認証終了
				MailPrefs.setWifiUserSetUpOngoing( this, false );
			// Contetn監視停止
				this.getContentResolver().unregisterContentObserver( wifiSetupObserver );
			// 終了
				MailPrefs.endSubscriberAuth( this ) ;
			
				// A failure passes its status to the failed dialog, where 5 selects the
				// network-error message; success shows a toast and leaves for the main list.
				if( authStatus != 2 ) {
					Bundle args = new Bundle();
					args.putInt( "wifi_account_set_up_state"
							, authStatus);
					showDialog( DIALOG_WIFI_SETUP_FAILED, args );
				} else {
					Toast.makeText( this,
						R.string.wifi_setup_complete, Toast.LENGTH_LONG ).show();
					finishToMainList();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Dropped after the state is saved; onResume shows it again while setup is still marked
		// ongoing.
		removeDialog( DIALOG_WIFI_SETUP_ONGOING );
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Recomputed on every start from the airplane-mode state captured in onCreate.
		shouldRedirect = !firstLaunch;
	}

	void showMigrateProgress() {
		// Same non-cancellable spinner style as the regroup progress, kept in
		// progressDialogMigrate for later dismissal.
		progressDialogMigrate = new KeyIgnoringProgressDialog(this);
		progressDialogMigrate.setIcon(android.R.drawable.ic_dialog_info);
		progressDialogMigrate.setTitle(R.string.migrate_progressbar_info);
		progressDialogMigrate.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialogMigrate.setCancelable(false);
		progressDialogMigrate.show();
	}

	void openAirplaneModeSettings() {
		Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		startActivity(intent);
	}

	/**
	 * 
	 * Registers the receivers, shows the migration progress and starts
	 * copying the old data.
	 * 
	 */
	void startPreinstallCopy() {
		// Receivers are registered before the copy work starts; after an upgrade PostLoadTask
		// runs, otherwise only the migration timestamp is inserted.
		registerPreinstallReceiver();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_AIRPLANE_MODE_CHANGED);
		registerReceiver(airplaneModeReceiver, filter);
		showMigrateProgress();
		if (upgraded) {
			new PostLoadTask(this).execute();
		} else {
			insertMigrateTimestamp();
		}
	}

	void continueAfterMigration() {
		// Goes straight to the main list unless a Wi-Fi key store is still needed, in which case
		// the setup dialog is shown instead.
		if (!MailPrefs.needsWifiKeyStore(this)) {
			finishToMainList();
		} else {
			showWifiSetupDialog();
		}
	}

	private void importPresetMessagesWithPrefix(String prefix) {
		AssetManager asset = getAssets();
		String[] files = listPresetMessages(asset);
		if (files == null || files.length == 0) {
			Log.d(TAG, "No preset messages.");
			return;
		}
		importPresetMessages(asset, prefix, files);
	}
	
	void finishToMainList() {
		// When started with not_launch_from_main_entry set, no list is opened and the activity
		// just finishes.
		if (!getIntent().getBooleanExtra("not_launch_from_main_entry", false)) {
			Intent intent = new Intent();
			// Folder mode defaults to true, so the folder list is chosen unless the preference is
			// explicitly false.
			boolean ffp = prefs.getBoolean("message_folder_mode", true);
			if (ffp) {
				intent.setClass(this, MessageFolderListActivity.class);
			} else {
				intent.setClass(this, ThreadListActivity.class);
			}
			startActivity(intent);
		}
        MailSettings settings = new MailSettings(this);
        settings.setPreparingApp(false);
        this.finish();
	}
	
	void updateVersionAndContinue() {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			SharedPreferences.Editor editor = prefs.edit();
			// The version is stored without "w", so the next isUpgradeFrom compares against the
			// stripped name.
			editor.putString("application_version_name", packageInfo.versionName.replace("w", ""));
			editor.putBoolean("pref_key_disable_preinstalled_message", true);
			editor.commit();
			// Legacy migration runs after the commit above but before the new version name could
			// be re-read; savedVersionName still holds the old name.
			migrateLegacyPreferences();
		} catch (PackageManager.NameNotFoundException e) {
		}

		// Same choice as beginMigration, except that a pending regroup shows its confirmation here
		// instead of skipping to the upgrade task.
		if (needsRegroupThread()) {
			showDialog(DIALOG_REGROUP_THREAD_CONFIRM);
		} else if (hasMmsDatabase()) {
			if (hasEnoughSpace()) {
				showDialog(DIALOG_MIGRATE_DATABASE_CONFIRM);
			} else {
				showDialog(DIALOG_MIGRATE_DATABASE_LOW_STORAGE);
				pendingDialogId = DIALOG_MIGRATE_DATABASE_LOW_STORAGE;
			}
		} else {
			runUpgradeTask();
			continueAfterMigration();
		}
	}

	private String[] listPresetMessages(AssetManager asset) {
		String[] files = null;
		try {
			files = asset.list(PRESET_MESSAGE_DIR);
		} catch (IOException e) {
			Log.e(TAG, "List preset messages exception.", e);
		}
		// Null on failure; callers treat null and an empty list alike.
		return files;
	}

	void importPresetMessagesOnStart() {
		// The P model imports every bundled preset; other devices import only the "all_" presets,
		// and the WX06K model with no stored version also loads presets from the system apk first.
		if(MessageUtil.isPModel()){
			importPresetMessagesWithPrefix(null);
		} else {
	        if (MessageUtil.isWX06KModel()) {
	            if ("0.0".equals(savedVersionName)) {
	                loadSoftbankPresets();
	            }
	        }
			importPresetMessagesWithPrefix(ALL_MESSAGE_PREFIX);
		}
		// The resource-built preset message is added on every path after any asset imports.
		initPresetMessages();
	}
}
