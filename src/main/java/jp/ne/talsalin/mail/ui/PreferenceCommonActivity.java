/*
 * Backs a settings screen for the mail app. Preference clicks open confirmation, progress and
 * picker dialogs, which are built once per integer ID in onCreateDialog and refreshed on every
 * show in onPrepareDialog, often from an "alert_message" Bundle. The auto-delete limit round-trips
 * through a number-picker activity and onActivityResult. Backup serializes selected preferences,
 * recent recipients, folders and their rules into CRLF-separated "key:value" text; restore wipes
 * provider data and preferences and rebuilds them from a parsed FolderNode tree. Listener and task
 * classes receive this activity and share its mutable restore state: restoreMode, restoreSource,
 * folderChoice, selectedIndex, the progress views and the pending dialog.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.preference.FontSizeListPreference;
import jp.ne.talsalin.mail.preference.VibrateListPreference;
import jp.ne.talsalin.mail.provider.AttachmentContract;
import jp.ne.talsalin.mail.provider.FolderColumns;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.provider.RecentRecipientContract;
import jp.ne.talsalin.mail.provider.RuleContract;
import jp.ne.talsalin.mail.restore.FolderEntry;
import jp.ne.talsalin.mail.restore.FolderNode;
import jp.ne.talsalin.mail.rule.DomainRule;
import jp.ne.talsalin.mail.rule.RuleItem;
import jp.ne.talsalin.mail.rule.RuleManager;
import jp.ne.talsalin.mail.rule.SenderRule;
import jp.ne.talsalin.mail.rule.SubjectRule;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.transaction.NotificationHelper;
import jp.ne.talsalin.mail.util.DeleteCallback;
import jp.ne.talsalin.mail.util.MessageLimitManager;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.SdCardUtils;

/**
 * While resumed, the activity is registered as a shared-preference listener, so each change to a
 * key shown on this screen rebroadcasts the sync action to other components.
 */
public class PreferenceCommonActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference keys stored as booleans; buildBackupText writes them as "key:true" or
     * "key:false", and restoreBackupData reads them back with putBoolean. Insertion order in the
     * static block sets their order in the backup text.
     */
    private static final ArrayList backupBooleanKeys;

    /**
     * Preference keys stored as strings. They are written and restored verbatim, with no type
     * conversion, in the order they are added below.
     */
    private static final ArrayList stringPrefKeys;

    /**
     * Fixed inbox backup directory under the external storage root. It is resolved once at class
     * load and handed out by getBackupDir for folder index 0.
     */
    private static final File inboxBackupDir;

    /**
     * Sent-messages backup directory, returned by getBackupDir for index 1.
     */
    private static final File sentBackupDir;

    /**
     * Drafts backup directory, returned by getBackupDir for any index other than 0 or 1.
     */
    private static final File draftsBackupDir;

    /**
     * Managed-dialog IDs passed to showDialog; onCreateDialog and onPrepareDialog switch on them,
     * so each value must stay distinct.
     */
    private static final int DIALOG_RESTORE_DEFAULT = 1;

    private static final int DIALOG_DELETE_LIMIT_ERROR = 2;

    private static final int DIALOG_RESET_RECENT_RECIPIENTS = 3;

    private static final int DIALOG_RESET_PREINSTALL = 4;

    private static final int DIALOG_STORAGE_INFO = 5;

    private static final int DIALOG_SWITCH_MODE = 6;

    private static final int DIALOG_IMPORT_EXPORT_CONFIRM = 8;

    private static final int DIALOG_IMPORT_EXPORT_RETRY_CONFIRM = 9;

    private static final int DIALOG_EXTERNAL_RESTORE_SUCCESSED = 11;

    /**
     * Despite the name, this dialog is also used for "no backup file" and "turn on airplane mode"
     * errors. Its preparation dismisses progress dialogs and resets restoreMode.
     */
    private static final int DIALOG_BACKUP_FINISHED = 12;

    /**
     * The internal and external progress dialogs read "progress_max" from their show arguments to
     * size the bar.
     */
    private static final int DIALOG_INTERNAL_PROGRESSBAR = 13;

    private static final int DIALOG_EXTERNAL_PROGRESSBAR = 14;

    private static final int DIALOG_APP_DOWNLOAD_CONFIRMATION = 15;

    private static final int DIALOG_SORT_FOLDER_CONFIRMATION = 16;

    private static final int DIALOG_APP_UPDATE_CONFIRMATION = 17;

    private static final int DIALOG_SDCARD_NOT_FOUND = 18;

    private static final int DIALOG_DELETE_PROGRESS_BAR = 19;

    /**
     * Shown when backup is blocked by a pending send or receive; onPrepareDialog chooses the title
     * by comparing the message text.
     */
    private static final int DIALOG_PROGRESS_APPROACH_LIMIT = 21;

    /**
     * Request code for the number-picker activity; its result carries the new limit in
     * "result_number_value".
     */
    private static final int REQUEST_CODE_CHANGE_MAILLIMIT = 1;

    /**
     * Request code used when airplane-mode settings are opened before a restore; on return, the
     * restore continues only if airplane mode is on.
     */
    private static final int REQUEST_CODE_ENABLE_RESTORE_WIFI = 2;

    /**
     * Request code used when airplane-mode settings are opened after a restore; on return, the
     * activity finishes through finishOrLaunchList(true).
     */
    private static final int REQUEST_CODE_DISABLE_RESTORE_WIFI = 3;

    /**
     * Preference whose summary shows the current delete limit; updateDeleteLimitSummary rewrites
     * it.
     */
    private Preference deleteLimitPref;

    /**
     * Obtained in bindPreferenceViews. Supplies the current, minimum and maximum limits and the
     * count of unlocked messages.
     */
    MessageLimitManager deleteLimitStore;

    /**
     * Last auto-delete state the user actually confirmed. If the picker is cancelled, the checkbox
     * is set back to this value, undoing the toggle the click already applied.
     */
    boolean confirmedAutoDelete;

    CheckBoxPreference autoDeletePref;

    /**
     * Inflated when the storage dialog is first created and filled again on every show by
     * updateStorageInfo; null until DIALOG_STORAGE_INFO has been shown once.
     */
    private View storageInfoView;

    /**
     * Created lazily and reused. It is registered in onPause and unregistered in onResume and
     * onDestroy, so it only listens while the screen is not in front.
     */
    private BroadcastReceiver syncReceiver;

    File backupFile;

    /**
     * In onActivityResult, a null value here is the condition for starting a fresh internal
     * restore task; renamePartFile reads it.
     */
    File partFile;

    /**
     * Created lazily and not reference-counted, so a single release frees the lock however many
     * times acquire was called.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Dialog to re-show on the next onResume; an id of -1 means there is none.
     */
    private PendingDialog pendingDialog;

    /**
     * Reset to 0 before each single-choice list is shown, so it matches the list's initially
     * checked item.
     */
    int selectedIndex;

    /**
     * Set when the user returns from airplane settings with airplane mode on;
     * shouldAskAirplaneModeOff uses it to decide whether to prompt for turning it off.
     */
    private boolean airplaneModeRequested;

    /**
     * Gates loadPreferenceValues. Once finishLoadingPreferences sets it, it is never cleared, so
     * every later onResume reloads the widgets from storage.
     */
    boolean preferencesChangedExternally = false;

    /**
     * While true, the back key is ignored and the two backup/restore entries do nothing.
     */
    boolean restoreInProgress;

    /**
     * True when any one of the five listed model checks matches.
     */
    final boolean supportsDirectRestore() {
        return MessageUtil.isWX06KModel() || MessageUtil.is101DLModel()
                || MessageUtil.is102PModel() || MessageUtil.is101NModel()
                || MessageUtil.isWX04KModel();
    }

    /**
     * Read from the launch intent. When true, onCreate goes straight to folder choice, and
     * finishOrLaunchList both finishes and starts a list activity.
     */
    private boolean launchToRestore;

    /**
     * Which option list started the flow; startRestore uses it to choose between the internal and
     * external file lists.
     */
    int restoreSource;

    /**
     * Selects which progress view setProgressMax and incrementProgress update. It is set to
     * RESTORE_MODE_INVALID once a finish dialog is prepared.
     */
    int restoreMode;

    /**
     * Index into R.array.restore_folders (0 to 3), reset to 0 whenever the folder list opens and
     * passed to listBackupFiles.
     */
    int folderChoice;

    /**
     * Shared by restoreSource and restoreMode, and passed to RestoreProgressDialog to say which
     * progress view it owns.
     */
    private static final int RESTORE_MODE_INTERNAL = 0;

    private static final int RESTORE_MODE_EXTERNAL = 1;

    private static final int RESTORE_MODE_INVALID = -1;

    /**
     * Stays null until set. dismissProgressDialogs and the progress helpers only act when the
     * matching view is non-null.
     */
    View internalProgressView;

    View externalProgressView;

    /**
     * Set by stopRestore.
     */
    boolean stopRequested;

    /**
     * One shared cancel handler used by every import/export dialog that can be cancelled.
     */
    private DialogInterface.OnCancelListener cancelListener = new ImportExportCancelListener(this);

    /**
     * Yes, no and cancel each get a listener bound to this activity. The checkbox has already
     * toggled by the time this dialog appears.
     */
    private AlertDialog createSwitchModeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(
                        SkinResourceManager.getDrawable("alert_dialog_icon",
                                isSimpleLayout()))
                .setTitle(R.string.swtich_mode_alert_dialog_title)
                .setMessage(R.string.swtich_mode_alert_dialog_message)
                .setPositiveButton(android.R.string.yes,
                        new SwitchModeConfirmListener(this))
                .setNegativeButton(android.R.string.no,
                        new SwitchModeDeclineListener(this))
                .setOnCancelListener(
                        new SwitchModeCancelListener(this))
                .create();
        return dialog;
    }

    /**
     * Only the layout, text colours, icon and title are set here; the sizes are filled on each
     * show by updateStorageInfo from onPrepareDialog, so they stay current.
     */
    private AlertDialog createStorageInfoDialog() {
        storageInfoView = LayoutInflater.from(this).inflate(
                R.layout.storage_info_layout, null);
        // colorStorageLayout is applied to both sections and casts every child to TextView.
        colorStorageLayout((RelativeLayout) storageInfoView
                .findViewById(R.id.sdcard_info));
        colorStorageLayout((RelativeLayout) storageInfoView
                .findViewById(R.id.phone_info));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(SkinResourceManager.getDrawable(
                "ic_dialog_menu_generic", isSimpleLayout()));
        dialogBuilder.setTitle(R.string.storage_title);
        dialogBuilder.setView(storageInfoView);
        // The OK button has no listener and only dismisses the dialog.
        dialogBuilder.setNeutralButton(android.R.string.ok, null);
        return dialogBuilder.create();
    }

    /**
     * A non-cancelable spinner handed to ResetPreinstallTask, which owns showing and dismissing
     * it.
     */
    private ProgressDialog createResetProgressDialog() {
        ProgressDialog resetProgress = new ProgressDialog(this);
        resetProgress.setIcon(SkinResourceManager.getDrawable(
                "alert_dialog_icon", isSimpleLayout()));
        resetProgress.setTitle(R.string.resetting);
        resetProgress.setMessage(getString(R.string.resetting_preinstall));
        resetProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        resetProgress.setCancelable(false);
        return resetProgress;
    }

    /**
     * Each size is the block size times a block count, e.g. 4096-byte blocks × 1,000,000 blocks =
     * 4,096,000,000 bytes, which Formatter renders as a human-readable string.
     */
    private void updateStorageInfo() {

        View sdcardInfo = storageInfoView
                .findViewById(R.id.sdcard_info);
        TextView sdcardAvailableSpace = (TextView) storageInfoView
                .findViewById(R.id.sdcard_available_space_value);
        TextView sdcardTotalSpace = (TextView) storageInfoView
                .findViewById(R.id.sdcard_total_space_value);
        TextView phoneAvailableSpace = (TextView) storageInfoView
                .findViewById(R.id.phone_available_space_value);

        // The card section is only made visible when external storage is mounted; otherwise its
        // visibility is left as the layout set it.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            sdcardInfo.setVisibility(View.VISIBLE);
            File storageDirectory = Environment.getExternalStorageDirectory();
            StatFs sdStorage = new StatFs(storageDirectory.getPath());
            // Both factors are held as long before multiplying, so large cards do not wrap around
            // in int arithmetic.
            long blockSize = sdStorage.getBlockSize();
            long totalBlocks = sdStorage.getBlockCount();
            long availableBlocks = sdStorage.getAvailableBlocks();

            sdcardTotalSpace.setText(Formatter.formatFileSize(this, blockSize
                    * totalBlocks));
            sdcardAvailableSpace.setText(Formatter.formatFileSize(this,
                    blockSize * availableBlocks));
        }

        // For the phone, only the free space on the data partition is shown.
        File phoneDirectory = Environment.getDataDirectory();
        StatFs internalStorage = new StatFs(phoneDirectory.getPath());
        long phoneBlockSize = internalStorage.getBlockSize();
        long availableSpace = phoneBlockSize
                * internalStorage.getAvailableBlocks();

        phoneAvailableSpace.setText(Formatter.formatFileSize(this,
                availableSpace));
    }

    /**
     * A non-null progress view is taken as the sign that the matching managed dialog exists before
     * it is dismissed.
     */
    private void dismissProgressDialogs() {
        if (externalProgressView != null) {
            dismissDialog(DIALOG_EXTERNAL_PROGRESSBAR);
        }
        if (internalProgressView != null) {
            dismissDialog(DIALOG_INTERNAL_PROGRESSBAR);
        }
    }

    /**
     * Used for DIALOG_DELETE_LIMIT_ERROR. The empty message is a placeholder that onPrepareDialog
     * replaces with the number of messages to delete.
     */
    private AlertDialog createErrorDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle(R.string.alert_dialog_title);
        dialogBuilder.setMessage("");
        // The positive button gets no listener here; onPrepareDialog attaches one directly to the
        // button through bindApplyLimitButton, using the current limit.
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel,
                new DeleteLimitCancelListener(this));
        return dialogBuilder.create();
    }

    /**
     * The null selection deletes every recent-recipient row.
     */
    final void deleteRecentRecipients() {
        ContentResolver resolver = getContentResolver();
        Uri deleteUri = RecentRecipientContract.recentRecipientsUri;
        resolver.delete(deleteUri, null, null);
    }

    /**
     * Yes calls into ResetRecentRecipientsListener; No only dismisses.
     */
    private AlertDialog createResetRecentRecipientsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon",
                        isSimpleLayout()))
                .setTitle(R.string.confirm_restore_default_setting_title)
                .setMessage(R.string.confirm_to_reset_recently_used_lists)
                .setPositiveButton(android.R.string.yes,
                        new ResetRecentRecipientsListener(this))
                .setNegativeButton(android.R.string.no, null);
        return dialogBuilder.create();
    }

    /**
     * Without a ready SD card, the user only sees a toast and nothing is reset; otherwise the
     * reset runs in ResetPreinstallTask behind a spinner.
     */
    final void resetPreinstall() {
        boolean mounted = SdCardUtils.isSdCardReady();
        if (!mounted) {
            Toast.makeText(this, R.string.reset_preinstall_failed,
                    Toast.LENGTH_LONG).show();
        } else {
            ProgressDialog resetProgress = createResetProgressDialog();
            ResetPreinstallTask resetTask = new ResetPreinstallTask(this, resetProgress);
            resetTask.execute();
        }
    }

    private AlertDialog createResetPreinstallDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon",
                        isSimpleLayout()))
                .setTitle(R.string.confirm_restore_default_setting_title)
                .setMessage(R.string.confirm_to_reset_preinstall)
                .setPositiveButton(android.R.string.yes,
                        new ResetPreinstallConfirmListener(this))
                .setNegativeButton(android.R.string.no, null);
        return dialogBuilder.create();
    }

    /**
     * Pushes stored values back into the on-screen widgets, which do not reread values that
     * changed while the screen was away. It does nothing until preferencesChangedExternally is
     * set.
     */
    private void loadPreferenceValues() {
        if (preferencesChangedExternally) {
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(PreferenceCommonActivity.this);
            // Each key is looked up and skipped if it is absent from the loaded screen. The
            // defaults used are false, "", true, "2" and true, matching each getter below.
            Preference prefSimpleMode = findPreference("pref_key_simple_mode");
            if (prefSimpleMode != null) {
                ((CheckBoxPreference) prefSimpleMode)
                        .setChecked(sharedPrefs.getBoolean(
                                prefSimpleMode.getKey(), false));
            }
            Preference prefReceiveImage = findPreference("pref_key_double_enlarge_image");
            if (prefReceiveImage != null) {
                ((CheckBoxPreference) prefReceiveImage)
                        .setChecked(sharedPrefs.getBoolean(
                                prefReceiveImage.getKey(), false));
            }
            Preference prefReceiveImageSimple = findPreference("pref_key_simple_double_enlarge_image");
            if (prefReceiveImageSimple != null) {
                ((CheckBoxPreference) prefReceiveImageSimple)
                        .setChecked(sharedPrefs.getBoolean(
                                prefReceiveImageSimple.getKey(), false));
            }
            Preference prefFontSize = findPreference("pref_key_font_size");
            if (prefFontSize != null) {
                ((FontSizeListPreference) prefFontSize).setValue(sharedPrefs
                        .getString(prefFontSize.getKey(), ""));
            }
            Preference prefFontSizeSimple = findPreference("pref_key_simple_font_size");
            if (prefFontSizeSimple != null) {
                ((FontSizeListPreference) prefFontSizeSimple)
                        .setValue(sharedPrefs.getString(
                                prefFontSizeSimple.getKey(), ""));
            }
            Preference prefNotify = findPreference("pref_key_enable_new_message_dialog");
            if (prefNotify != null) {
                ((CheckBoxPreference) prefNotify).setChecked(sharedPrefs
                        .getBoolean(prefNotify.getKey(), true));
            }
            Preference prefVibrate = findPreference("pref_key_vibrate_patterns");
            if (prefVibrate != null) {
                ((VibrateListPreference) prefVibrate).setValue(sharedPrefs
                        .getString(prefVibrate.getKey(), "2"));
            }

            Preference disablePreinstalledMessage = findPreference("pref_key_disable_preinstalled_message");
            if (disablePreinstalledMessage != null) {
                ((CheckBoxPreference) disablePreinstalledMessage)
                        .setChecked(sharedPrefs
                                .getBoolean(
                                        disablePreinstalledMessage.getKey(),
                                        true));
            }

            // This local variable shadows the field of the same name. After syncing the checkbox,
            // the limit summary is refreshed as well.
            Preference autoDeletePref = findPreference("pref_key_auto_delete");
            if (autoDeletePref != null) {
                ((CheckBoxPreference) autoDeletePref).setChecked(sharedPrefs
                        .getBoolean(autoDeletePref.getKey(), false));
                updateDeleteLimitSummary();
            }
        }
    }

    /**
     * A File built from a parent plus a child beginning with "/" still resolves beneath the
     * external storage root.
     */
    final File getLegacyBackupDir() {
        File backuppath = new File(Environment.getExternalStorageDirectory(),
                "/PRIVATE/SBMAIL/MBK");
        return backuppath;
    }

    /**
     * Returns bare file names, not paths, of .mbk files. File.list gives null when the directory
     * is missing, and callers treat null and empty alike.
     */
    final String[] listInternalBackups() {
        File backupPath = getLegacyBackupDir();
        ExtensionFilter backupFilter = new ExtensionFilter(this, ".mbk");
        return backupPath.list(backupFilter);
    }

    /**
     * Restore requires airplane mode. Without it, a confirmation dialog with the instruction text
     * is shown instead, and its listener decides what follows.
     */
    final void startRestore() {
        if (MessageUtil.isAirplaneModeOn(this)) {
            if (restoreSource == RESTORE_MODE_INTERNAL) {
                showInternalRestoreDialog();
            } else if (restoreSource == RESTORE_MODE_EXTERNAL) {
                showExternalRestoreDialog();
            }
        } else {
            showAlertDialog(DIALOG_IMPORT_EXPORT_CONFIRM,
                    getString(R.string.import_export_turn_on_airplane_mode));
        }
    }

    /**
     * The message is left empty at creation; onPrepareDialog fills it from the "alert_message"
     * argument.
     */
    private AlertDialog createImportExportConfirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(
                        this.getString(R.string.import_export_confirm_title))
                .setMessage("")
                .setPositiveButton(R.string.alert_dialog_ok,
                        new ImportExportConfirmListener(this))
                .setNegativeButton(R.string.alert_dialog_Cancel,
                        new ImportExportDeclineListener(this))
                .setOnCancelListener(cancelListener);
        return dialogBuilder.create();
    }

    /**
     * Lists .vmg files for the current folderChoice. The same array goes to the confirm listener,
     * so the checked index maps back to a file name.
     */
    private void showExternalRestoreDialog() {
        if (!SdCardUtils.isSdCardMounted()) {
            showDialog(DIALOG_SDCARD_NOT_FOUND);
        } else {
            String[] files = listBackupFiles(folderChoice);
            // listBackupFiles always returns an array, so in practice only the empty case reaches
            // this message.
            if ((files == null) || (files.length == 0)) {
                showAlertDialog(DIALOG_BACKUP_FINISHED,
                        getString(R.string.err_miss_vmessage_file));
            } else {
                selectedIndex = 0;
                new AlertDialog.Builder(this)
                        .setTitle(R.string.external_restore_title)
                        .setSingleChoiceItems(files, selectedIndex,
                                new ExternalRestoreChoiceListener(this))
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new ExternalRestoreConfirmListener(this, files))
                        .setNegativeButton(R.string.alert_dialog_Cancel,
                                new ExternalRestoreDeclineListener(this))
                        .setOnCancelListener(cancelListener).show();
            }
        }
    }

    /**
     * Same flow for .mbk files in the legacy directory. Unlike the external list, this dialog sets
     * no cancel listener.
     */
    private void showInternalRestoreDialog() {
        if (!SdCardUtils.isSdCardMounted()) {
            showDialog(DIALOG_SDCARD_NOT_FOUND);
        } else {
            String[] files = listInternalBackups();
            if ((files == null) || (files.length == 0)) {
                showAlertDialog(DIALOG_BACKUP_FINISHED,
                        getString(R.string.err_miss_backup_file));
            } else {
                selectedIndex = 0;
                new AlertDialog.Builder(this).setTitle(R.string.internal_restore_title)
                        .setSingleChoiceItems(files, selectedIndex,
                                            new InternalRestoreChoiceListener(this))
                                .setPositiveButton(R.string.alert_dialog_ok,
                                                new InternalRestoreConfirmListener(this,
                                                                files))
                                .setNegativeButton(R.string.alert_dialog_Cancel,
                                                new InternalRestoreDeclineListener(this)).show();
            }
        }
    }

    /**
     * Pending type 1 is reported with the auto-receiving message and type 2 with the sending
     * message. Only when neither applies and airplane mode is on does BackupTask start.
     */
    final void startBackup() {
        int pendingType = MessageUtil.getPendingTransactionType(this);
        if (1 == pendingType) {
            showAlertDialog(DIALOG_PROGRESS_APPROACH_LIMIT,
                    getString(R.string.alert_auto_receiving_message));
        } else if (2 == pendingType) {
            showAlertDialog(DIALOG_PROGRESS_APPROACH_LIMIT,
                    getString(R.string.sending_message));
        } else if (MessageUtil.isAirplaneModeOn(this)) {
            BackupTask backupMessagesTask = new BackupTask(this);
            backupMessagesTask.execute();
        } else {
            showAlertDialog(DIALOG_BACKUP_FINISHED,
                    this.getString(R.string.err_turn_on_airplane_mode));
        }
    }

    /**
     * Called from onResume. The dialog is dismissed before being shown again; if it carries a
     * message, it is re-shown through showAlertDialog so onPrepareDialog receives the text. The
     * pending slot is then cleared.
     */
    private void restoreDialogState() {
        if ((pendingDialog != null) && (pendingDialog.id != -1)) {
            dismissDialog(pendingDialog.id);
            if (pendingDialog.message == null) {
                showDialog(pendingDialog.id);
            } else {
                showAlertDialog(pendingDialog.id, pendingDialog.message);
            }
            setPendingDialog(-1, null);
        }
    }

    /**
     * Yes hands off to SortFolderConfirmListener; No only dismisses.
     */
    private AlertDialog createSortFolderDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder
                .setIcon(
                        SkinResourceManager.getDrawable("alert_dialog_icon",
                                isSimpleLayout()))
                .setTitle(R.string.sort_folder_alert_dialog_title)
                .setMessage(R.string.sort_folder_alert)
                .setPositiveButton(android.R.string.yes,
                        new SortFolderConfirmListener(this))
                .setNegativeButton(android.R.string.no, null);
        return dialogBuilder.create();
    }

    /**
     * Sorting only runs when at least one rule exists or the spam folder is enabled; otherwise the
     * call silently does nothing.
     */
    final void sortFolders() {
        RuleManager manager = RuleManager.getInstance(this);
        int count = manager.getRuleCount();
        if (count > 0
                || (new MailSettings(this).isSpamMailFolder())) {
            ProgressDialog progressDialog = createSortProgressDialog();
            SortFoldersTask sortFoldersTask = new SortFoldersTask(this,
                    this, progressDialog);
            sortFoldersTask.execute();
        }
    }

    /**
     * A non-cancelable spinner owned by SortFoldersTask.
     */
    private ProgressDialog createSortProgressDialog() {
        ProgressDialog sortProgress = new ProgressDialog(this);
        sortProgress.setIcon(SkinResourceManager.getDrawable(
                "alert_dialog_icon", isSimpleLayout()));
        sortProgress.setTitle(R.string.sort_folder_progress_dialog_title);
        sortProgress.setMessage(getString(R.string.sort_folder_wait));
        sortProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sortProgress.setCancelable(false);
        return sortProgress;
    }

    /**
     * Runs in this order: wipe provider data, save the ringtone, clear preferences except kept
     * keys, apply top-level entries, rebuild folders and their rules, reload rules, commit, then
     * broadcast. It returns the backup's message count, or 0 if that entry is missing or not
     * numeric.
     */
    public static int restoreBackupData(Context context, FolderNode rootFolder) {
        int messageCount = 0;
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Everything is deleted before any backup entry is read, so a malformed tree still leaves
        // the data cleared.
        clearAllData(context);

        // the local number and address are kept only when the backup has the current version name
        String savedVersionName = sharedPreferences.getString(
                "application_version_name", "0.0");
        // A missing entry counts as a version mismatch, and readenabled then stays false.
        FolderEntry versionNode = (FolderEntry) rootFolder.getEntries().get(12);
        // The ringtone is read before preferences are cleared and written back through the editor,
        // so it survives the restore.
        String ringtoneString = sharedPreferences.getString("pref_key_ringtone",
                "content://settings/system/notification_sound");
        boolean readenabled = false;

        if ((versionNode == null)
                || !savedVersionName.equals(versionNode.getLines().get(0))) {
            readenabled = false;
        } else {
            readenabled = true;
        }
        // The device flag passed is false, so clearPreferencesExceptKept also keeps the
        // wifi_user_* keys.
        clearPreferencesExceptKept(context, false, readenabled);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pref_key_ringtone", ringtoneString);

        // A value is taken only from single-line entries. Entries with an empty key, or with no
        // value and at most one line, are skipped, so multi-line entries pass through with a null
        // value.
        for (FolderEntry entry : (Collection<FolderEntry>) rootFolder.getEntries().values()) {
            String key = entry.getName();
            String value = null;
            if (entry.getLines().size() == 1) {
                value = (String) entry.getLines().get(0);
            }

            if (TextUtils.isEmpty(key)
                    || (TextUtils.isEmpty(value) && entry.getLines().size() <= 1)) {
                continue;
            }

            // Any text other than "true", ignoring case, becomes false: "TRUE" gives true, "yes"
            // gives false.
            if (backupBooleanKeys.contains(key)) {
                editor.putBoolean(key, value.equalsIgnoreCase("true"));
            } else if (stringPrefKeys.contains(key)) {
                editor.putString(key, value);
            } else if ("pref_key_mail_delete_limit".equals(key)) {
                try {
                    int limit = Integer.parseInt(value);
                    MessageLimitManager.getInstance(context).setMessageLimit(
                            limit);
                } catch (NumberFormatException e) {

                }
            } else if ("backup_key_message_count".equals(key)) {

                try {
                    messageCount = Integer.parseInt(value);
                } catch (NumberFormatException e) {

                }
            } else if ("backup_key_recent_recipient"
                            .equals(key)) {

                ArrayList lines = entry.getLines();
                if (lines.size() == 3) {
                    String phoneNumber = (String) lines.get(0);
                    String lastUsed = (String) lines.get(1);
                    String type = (String) lines.get(2);

                    try {
                        long lastUsedTime = Long.parseLong(lastUsed);
                        int typeValue = Integer.parseInt(type);
                        insertRecipientRecord(context, phoneNumber,
                                lastUsedTime, typeValue);
                    } catch (NumberFormatException e) {

                    }
                }
            }
        }

        // folderId stays null for nodes that are not folder nodes, so their rule entries are not
        // inserted.
        for (FolderNode folder : (Collection<FolderNode>) rootFolder.getChildren().values()) {
            Long folderId = null;
            // a folder node (6) carries its id (13), name (14) and sort order (17)
            if (folder.getId() == 6) {
                int sortOrder;
                // A parse failure skips the whole folder, including its rules.
                try {
                    FolderEntry folderIdEntry = (FolderEntry) folder.getEntries().get(13);
                    folderId = Long.parseLong((String) folderIdEntry.getLines().get(0));

                    FolderEntry sortOrderEntry = (FolderEntry) folder.getEntries().get(17);
                    sortOrder = Integer.parseInt((String) sortOrderEntry.getLines()
                            .get(0));
                } catch (NumberFormatException e) {
                    continue;

                }

                FolderEntry folderNameEntry = (FolderEntry) folder.getEntries().get(14);
                String folderName = (String) folderNameEntry.getLines().get(0);

                // The folder is inserted with the backup's own _id, so the rules inserted below
                // keep pointing at the right folder.
                insertFolderRecord(context, folderName, folderId, sortOrder);
            }

            // Only single-line entries become rules; each key picks the rule class, and all three
            // are given the folder's restored id.
            for (FolderEntry entry : (Collection<FolderEntry>) folder.getEntries().values()) {
                String key = entry.getName();
                String value = null;
                if (entry.getLines().size() == 1) {
                    value = (String) entry.getLines().get(0);
                }

                if (value == null) {
                    continue;
                }

                if ("backup_key_folder_rule_sender".equals(key) && folderId != null) {
                    ContentValues values = new SenderRule(-1L, 0, folderId, value)
                                    .toContentValues();
                    context.getContentResolver().insert(
                                    RuleContract.rulesUri, values);
                } else if ("backup_key_folder_rule_domain".equals(key) && folderId != null) {
                    ContentValues values = new DomainRule(-1L, folderId, value)
                                    .toContentValues();
                    context.getContentResolver().insert(
                                    RuleContract.rulesUri, values);
                } else if ("backup_key_folder_rule_subject"
                                .equals(key) && folderId != null) {
                    ContentValues values = new SubjectRule(-1L, 1, folderId, value)
                                    .toContentValues();
                    context.getContentResolver().insert(
                                    RuleContract.rulesUri, values);
                }
            }
        }

        // Reloads cached rules so they reflect the rows just inserted.
        RuleManager.getInstance(context).reload();

        // The commit comes after all provider writes, so the preference changes land together at
        // the end.
        editor.commit();

        // Sends the same action this activity's sync receiver and onSharedPreferenceChanged use,
        // telling listeners to reread preferences.
        Intent intent = new Intent();
        intent.setAction("jp.ne.talsalin.decoremail.NEED_SYNC_PREFERENCE_COMMON");
        context.sendBroadcast(intent);

        return messageCount;
    }

    /**
     * A negative max shows the "preparing" text with an empty count; otherwise the bar resets to
     * zero, e.g. max 40 shows "0/40" and "0%".
     */
    private void setProgressMax(int max) {
        View progressView = null;
        if (restoreMode == RESTORE_MODE_EXTERNAL) {
            progressView = externalProgressView;
        } else if (restoreMode == RESTORE_MODE_INTERNAL) {
            progressView = internalProgressView;
        }

        if (progressView != null) {
            ProgressBar progressBar = (ProgressBar) progressView
                    .findViewById(R.id.progress_bar);
            TextView textView = (TextView) progressView
                    .findViewById(R.id.progress_percentage);
            TextView fileCount = (TextView) progressView
                            .findViewById(R.id.progress_files);
            progressBar.setMax(max);
            progressBar.setProgress(0);
            if (max < 0) {
                textView.setText(R.string.import_message_preparing);
                fileCount.setText("");
            } else {
                fileCount.setText("0/" + max);
                textView.setText("0%");
            }
        }
    }

    /**
     * The message travels in the show arguments under "alert_message", where onPrepareDialog reads
     * it for the IDs that use it.
     */
    final void showAlertDialog(int dialogId, String message) {
        Bundle args = new Bundle();
        args.putString("alert_message", message);
        showDialog(dialogId, args);
    }

    /**
     * Setting a click listener directly on the button replaces the dialog's default click
     * handling; the listener is given the dialog and the chosen limit.
     */
    private void bindApplyLimitButton(AlertDialog dialog, Button button,
                    final int limit) {

        button.setOnClickListener(new DeleteLimitConfirmListener(this, dialog,
                                limit));
    }

    static {
        // Raw lists with no element type; consumers cast them to ArrayList<String> when iterating.
        backupBooleanKeys = new ArrayList();

        backupBooleanKeys.add("pref_key_simple_mode");
        backupBooleanKeys.add("message_folder_mode");
        backupBooleanKeys.add("pref_key_subfolder_mode");
        backupBooleanKeys.add("pref_key_spam_mail_folder");
        backupBooleanKeys.add("pref_key_spam_confirm_dialog");
        backupBooleanKeys.add("pref_key_double_enlarge_image");
        backupBooleanKeys.add("pref_key_simple_double_enlarge_image");
        backupBooleanKeys.add("pref_key_enable_new_message_dialog");
        backupBooleanKeys.add("pref_key_disable_preinstalled_message");
        backupBooleanKeys.add("pref_key_auto_delete");
        backupBooleanKeys
                .add("pref_key_auto_request_new_mail");
        backupBooleanKeys.add("quote_reply_type");
        backupBooleanKeys.add("pref_key_smail_delivery_report");
        backupBooleanKeys.add("pref_key_smail_send_confirm");
        backupBooleanKeys.add("pref_key_foreground_transmission");
        backupBooleanKeys.add("pref_key_mail_auto_retrieval");
        backupBooleanKeys.add("pref_key_mail_retrieval_during_roaming");

        stringPrefKeys = new ArrayList();
        stringPrefKeys.add("pref_key_font_size");
        stringPrefKeys.add("pref_key_simple_font_size");
        stringPrefKeys.add("pref_key_vibrate_patterns");
        stringPrefKeys.add("pref_key_image_limitation");
        stringPrefKeys.add("receive_scope");
        stringPrefKeys.add("pref_key_compose_charset");
        stringPrefKeys.add("pref_key_local_mail_address");

        // All three directories are fixed at class load from the external storage root as it was
        // then.
        inboxBackupDir = new File(Environment.getExternalStorageDirectory(),
                        "/PRIVATE/MYFOLDER/Mail/Inbox/Inbox.BCK/");

        sentBackupDir = new File(
                        Environment.getExternalStorageDirectory(),
                        "/PRIVATE/MYFOLDER/Mail/Sent Messages/Sent Messages.BCK/");

        draftsBackupDir = new File(Environment
                .getExternalStorageDirectory(),
                "/PRIVATE/MYFOLDER/Mail/Drafts/Drafts.BCK/");
    }

    /**
     * Deletes every message, attachment, rule and recent-recipient row. Folder rows are removed
     * only where _id >= 0, so negative-id folders survive. Notification state is reset afterwards.
     */
    private static void clearAllData(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MessageContract.messageUri;
        resolver.delete(uri, null, null);

        Uri attachmentUri = AttachmentContract.attachmentUri;
        resolver.delete(attachmentUri, null, null);

        Uri ruleUri = RuleContract.rulesUri;
        resolver.delete(ruleUri, null, null);

        Uri folderUri = FolderColumns.folderUri;
        resolver.delete(folderUri, "_id>=0", null);

        Uri reUri = RecentRecipientContract.recentRecipientsUri;
        resolver.delete(reUri, null, null);
        NotificationHelper.reset(context);
    }

    /**
     * The explicit _id value lets restored rules keep referring to the same folder.
     */
    private static void insertFolderRecord(Context context, CharSequence name,
                    Long folderId, Integer sortOrder) {
        ContentValues values = new ContentValues(3);
        values.put("folderName", name.toString());
        values.put("_id", folderId);
        values.put("sortOrder", sortOrder);

        context.getContentResolver().insert(FolderColumns.folderUri, values);
    }

    /**
     * Hands the row values and the number to ContentQueryHelper.update rather than inserting
     * directly.
     */
    private static void insertRecipientRecord(Context context, String number,
                    Long lastUsed, Integer type) {
        ContentValues values = new ContentValues(3);
        values.put("phone_number", number);
        values.put("last_used_time", lastUsed);
        values.put("type", type);
        ContentQueryHelper.update(context, context.getContentResolver(),
                        RecentRecipientContract.recentRecipientsUri, values,
                        number, null);
    }

    /**
     * Every child of the layout is cast to TextView and given the skin's storage text colour.
     */
    private void colorStorageLayout(RelativeLayout layout) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((TextView) layout.getChildAt(i)).setTextColor(SkinResourceManager
                    .getColor("storage_info_text_color", isSimpleLayout()).intValue());
        }
    }

    /**
     * Each line has the form "key:value\r\n", e.g. "pref_key_auto_delete:true". Boolean and string
     * keys are written only if present in preferences, so restoring leaves absent keys cleared,
     * while the delete limit is always written.
     */
    final String buildBackupText(int messageCount) {
        StringBuilder builder = new StringBuilder();
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        builder.append("application_version_name").append(":")
                .append(sharedPrefs.getString("application_version_name", "0.0"))
                .append("\r\n");
        builder.append("backup_key_message_count").append(":").append(messageCount)
                .append("\r\n");
        for (String key : (ArrayList<String>) backupBooleanKeys) {
            if (sharedPrefs.contains(key)) {
                builder.append(key).append(":")
                        .append(sharedPrefs.getBoolean(key, false)).append("\r\n");
            }
        }
        builder.append("pref_key_mail_delete_limit").append(":")
                .append(deleteLimitStore.getMessageLimit()).append("\r\n");
        for (String key : (ArrayList<String>) stringPrefKeys) {
            if (sharedPrefs.contains(key)) {
                builder.append(key).append(":")
                        .append(sharedPrefs.getString(key, null)).append("\r\n");
            }
        }

        // Reads columns 1 to 3 of the projection by position. Each recipient becomes a single line
        // joining number, last-used time and type with semicolons.
        Cursor recipientCursor = getContentResolver().query(
                RecentRecipientContract.recentRecipientsUri,
                RecentRecipientContract.projection, null, null, null);
        if (recipientCursor != null) {
            try {
                while (recipientCursor.moveToNext()) {
                    String number = recipientCursor.getString(1);
                    long lastUsed = recipientCursor.getLong(2);
                    int type = recipientCursor.getInt(3);
                    builder.append("backup_key_recent_recipient").append(":")
                            .append(number).append(";").append(lastUsed)
                            .append(";").append(type).append("\r\n");
                }
            } finally {
                recipientCursor.close();
            }
        }

        // Only folders with _id >= 0 are written, matching the rows clearAllData deletes. Each
        // folder's id, name and order lines are followed by its rules.
        Cursor folderCursor = getContentResolver().query(FolderColumns.folderUri,
                new String[]{"_id", "folderName", "sortOrder"}, null, null, null);
        if (folderCursor != null) {
            try {
                RuleManager manager = RuleManager.getInstance(this);
                while (folderCursor.moveToNext()) {
                    Long folderId = folderCursor.getLong(0);
                    if (folderId >= 0L) {
                        String folderName = folderCursor.getString(1);
                        int sortOrder = folderCursor.getInt(2);
                        builder.append("backup_key_folder_id").append(":")
                                .append(folderId.toString()).append("\r\n");
                        builder.append("backup_key_folder_name").append(":")
                                .append(folderName).append("\r\n");
                        builder.append("backup_key_folder_order").append(":")
                                .append(sortOrder).append("\r\n");
                        for (RuleItem rule : (ArrayList<RuleItem>) manager
                                .getRules(folderId.longValue())) {
                            ContentValues values = rule.toContentValues();
                            // Rule type 1 is written as subject, 2 as domain and 0 as sender; any
                            // other type is left out of the backup.
                            int ruleType = values.getAsInteger("ruler_type");
                            if (ruleType == 1) {
                                builder.append("backup_key_folder_rule_subject").append(":")
                                        .append(values.getAsString("ruler_subject"))
                                        .append("\r\n");
                            } else if (ruleType == 2) {
                                builder.append("backup_key_folder_rule_domain").append(":")
                                        .append(values.getAsString("rule_recipients_address"))
                                        .append("\r\n");
                            } else if (ruleType == 0) {
                                builder.append("backup_key_folder_rule_sender").append(":")
                                        .append(values.getAsString("rule_recipients_address"))
                                        .append("\r\n");
                            }
                        }
                    }
                }
            } finally {
                folderCursor.close();
            }
        }
        return builder.toString();
    }

    /**
     * Subclasses may override this; the result selects skin resources for icons and colours
     * throughout this screen.
     */
    protected boolean isSimpleLayout() {
        return false;
    }

    /**
     * Loads the common preference XML, then lets MessageUtil adjust the screen for the current
     * layout.
     */
    protected void loadPreferencesScreen() {
        addPreferencesFromResource(R.xml.preference_common);
        MessageUtil.applyToPreferences(getPreferenceScreen(),
                        isSimpleLayout());
    }

    /**
     * Must run after the screen is loaded, because it looks up preferences by key;
     * confirmedAutoDelete starts from the checkbox's loaded state.
     */
    protected void bindPreferenceViews() {
        autoDeletePref = (CheckBoxPreference) findPreference("pref_key_auto_delete");
        deleteLimitPref = findPreference("pref_key_mail_delete_limit");
        deleteLimitStore = MessageLimitManager.getInstance(this);
        confirmedAutoDelete = autoDeletePref.isChecked();
        updateDeleteLimitSummary();
    }

    private void initPreferences() {
        loadPreferencesScreen();
        bindPreferenceViews();
    }

    /**
     * Drops the current screen and rebuilds it, re-binding the preference fields to the new
     * objects.
     */
    protected void resetPreferenceScreen() {
        setPreferenceScreen(null);
        initPreferences();
    }

    /**
     * For the limit picker, deleteCount = unlocked messages − new limit. With 120 unlocked and a
     * limit of 100, 20 triggers the error dialog; with a limit of 150, -30 stores the limit at
     * once. Cancelling restores the previous checkbox state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                    Intent data) {
        if (REQUEST_CODE_CHANGE_MAILLIMIT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                int maxLimit = data.getIntExtra("result_number_value",
                                deleteLimitStore.getMessageLimit());
                int deleteCount = remainingDeleteCount(maxLimit);
                if (deleteCount > 0) {
                    Bundle args = new Bundle();
                    args.putInt("to_delete", deleteCount);
                    args.putInt("limit", maxLimit);
                    showDialog(DIALOG_DELETE_LIMIT_ERROR, args);
                } else {
                    deleteLimitStore.setMessageLimit(maxLimit);
                    updateDeleteLimitSummary();
                    confirmedAutoDelete = true;
                }
            } else {
                autoDeletePref.setChecked(confirmedAutoDelete);
            }
        } else {
            // Returning from airplane settings before a restore: an external restore restarts
            // startRestore, while an internal one starts its task only when no part file is
            // pending. If airplane mode is still off, the restore mode is cleared.
            if (REQUEST_CODE_ENABLE_RESTORE_WIFI == requestCode) {
                if (MessageUtil.isAirplaneModeOn(this)) {
                    airplaneModeRequested = true;
                    if (restoreMode == RESTORE_MODE_EXTERNAL) {
                        startRestore();
                    } else if (restoreMode == RESTORE_MODE_INTERNAL
                                    && partFile == null) {
                        new InternalBackupRestoreTask(this).execute();
                    }

                } else {
                    resetRestoreMode();
                }
            } else if (REQUEST_CODE_DISABLE_RESTORE_WIFI == requestCode) {
                finishOrLaunchList(true);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The back key is ignored while a restore is running, so the activity cannot be left midway.
     */
    @Override
    public void onBackPressed() {
        if (!restoreInProgress) {
            super.onBackPressed();
        }
    }

    /**
     * When launched for restore, both the source and the mode are set to external and the folder
     * list opens at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initPreferences();

        getListView().setBackgroundColor(
                        SkinResourceManager.getColor(
                                        "preference_activity_background_color",
                                        isSimpleLayout()));

        launchToRestore = getIntent().getBooleanExtra(
                        "jp.ne.talsalin.mail.launch_to_restore", false);

        if (launchToRestore) {
            restoreMode = RESTORE_MODE_EXTERNAL;
            restoreSource = RESTORE_MODE_EXTERNAL;
            showFolderChoiceDialog();
        }
    }

    /**
     * Called once per ID; text that changes between shows is set in onPrepareDialog rather than
     * here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_RESTORE_DEFAULT:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        this)
                        .setIcon(
                                SkinResourceManager.getDrawable(
                                        "alert_dialog_icon",
                                        isSimpleLayout()))
                        .setTitle(R.string.confirm_restore_default_setting_title)
                        .setMessage(R.string.confirm_to_restore_default)
                        .setPositiveButton(
                                android.R.string.yes,
                                new RestoreDefaultConfirmListener(this))
                        .setNegativeButton(android.R.string.no, null);
                dialog = dialogBuilder.create();
                break;
            case DIALOG_DELETE_LIMIT_ERROR:
                dialog = createErrorDialog();
                break;
            case DIALOG_RESET_RECENT_RECIPIENTS:
                dialog = createResetRecentRecipientsDialog();
                break;
            case DIALOG_RESET_PREINSTALL:
                dialog = createResetPreinstallDialog();
                break;
            case DIALOG_STORAGE_INFO:
                dialog = createStorageInfoDialog();
                break;
            case DIALOG_SWITCH_MODE:
                dialog = createSwitchModeDialog();
                break;
            case DIALOG_IMPORT_EXPORT_CONFIRM:
                dialog = createImportExportConfirmDialog();
                break;
            case DIALOG_IMPORT_EXPORT_RETRY_CONFIRM:
                dialog = createRetryConfirmDialog();
                break;
            case DIALOG_EXTERNAL_RESTORE_SUCCESSED:
                dialog = createRestoreSuccessDialog();
                break;
            case DIALOG_BACKUP_FINISHED:
                dialog = createRestoreDoneDialog();
                break;
            case DIALOG_INTERNAL_PROGRESSBAR:
                dialog = new RestoreProgressDialog(this, this, RESTORE_MODE_INTERNAL);
                break;
            case DIALOG_EXTERNAL_PROGRESSBAR:
                dialog = new RestoreProgressDialog(this, this, RESTORE_MODE_EXTERNAL);
                break;
            // Not cancelable, so the user has to pick OK or Cancel.
            case DIALOG_APP_DOWNLOAD_CONFIRMATION:
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.err_title_confirm_download)
                                .setIcon(
                                        SkinResourceManager
                                                        .getDrawable(
                                                                        "alert_dialog_icon",
                                                                        isSimpleLayout()))
                                .setMessage(
                                        R.string.external_backup_restore_app_not_found)
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.alert_dialog_ok,
                                        new DownloadAppListener(this))
                                .setNegativeButton(
                                        R.string.alert_dialog_Cancel,
                                        null)
                                .create();
                break;
            case DIALOG_SORT_FOLDER_CONFIRMATION:
                dialog = createSortFolderDialog();
                break;
            case DIALOG_APP_UPDATE_CONFIRMATION:
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.err_title_confirm_download)
                                .setIcon(
                                        SkinResourceManager
                                                        .getDrawable(
                                                                        "alert_dialog_icon",
                                                                        isSimpleLayout()))
                                .setMessage(
                                        R.string.external_backup_restore_app_old)
                                .setCancelable(false)
                                .setPositiveButton(
                                        R.string.alert_dialog_ok,
                                        new UpdateAppListener(this))
                                .setNegativeButton(
                                        R.string.alert_dialog_Cancel, null)
                                .create();
                break;
            case DIALOG_SDCARD_NOT_FOUND:
                dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.err_title_error)
                .setMessage(R.string.err_sdcard_not_found)
                .setPositiveButton(R.string.btn_import_export_finish,
                        new SdCardErrorFinishListener(this))
                .setOnCancelListener(cancelListener).create();
                break;
            // A non-cancelable delete progress dialog with no determinate maximum set here.
            case DIALOG_DELETE_PROGRESS_BAR:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setIcon(SkinResourceManager.getDrawable(
                        "alert_dialog_icon", isSimpleLayout()));
                progress.setTitle(R.string.delete);
                progress.setMessage(getString(R.string.delete_progressbar_info));
                progress.setCancelable(false);
                dialog = progress;
                break;
            // The empty title and message are replaced in onPrepareDialog from the show arguments.
            case DIALOG_PROGRESS_APPROACH_LIMIT:
                dialog = new AlertDialog.Builder(this)
                .setIcon(SkinResourceManager.getDrawable("alert_dialog_icon", isSimpleLayout()))
                .setTitle(R.string.alert_auto_receiving_title)
                .setMessage("")
                .setNeutralButton(R.string.alert_dialog_ok, null)
                .create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // onPause always runs before onDestroy, so the receiver is registered at this point.
        unregisterSyncReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops listening to preference changes and starts receiving the sync broadcast in their
        // place.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        registerSyncReceiver();
    }

    /**
     * CheckBoxPreference toggles before this method runs, so isChecked already reflects the new
     * state. Checking auto-delete opens the picker; unchecking it simply records false.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                    Preference preference) {
        String key = preference.getKey();
        if ("pref_key_restore_default_setting".equals(key)) {
            showDialog(DIALOG_RESTORE_DEFAULT);
        } else if ("pref_key_auto_delete".equals(key)) {
            if (autoDeletePref.isChecked()) {
                showNumberPicker();
            } else {
                confirmedAutoDelete = false;
            }
        } else if ("pref_key_mail_delete_limit".equals(key)) {
            // The limit can only be changed while auto-delete is on.
            if (autoDeletePref.isChecked()) {
                showNumberPicker();
            }
        } else if ("pref_key_reset_recently_used_lists".equals(key)) {
            showDialog(DIALOG_RESET_RECENT_RECIPIENTS);
        } else if ("pref_key_reset_preinstall".equals(key)) {
            showDialog(DIALOG_RESET_PREINSTALL);
        } else if ("pref_key_check_storeage_info".equals(key)) {
            showDialog(DIALOG_STORAGE_INFO);
        } else if ("pref_key_simple_mode".equals(key)) {
            showDialog(DIALOG_SWITCH_MODE);
        } else if ("pref_key_spam_mail_folder".equals(key)) {

            // Mirrors the checkbox into MailSettings, which sortFolders and others read.
            MailSettings setting = new MailSettings(this);
            setting.setSpamMailFolder(((CheckBoxPreference) preference)
                                .isChecked());
        } else if ("pref_key_internal_bakcup_restore".equals(key)) {
            // Ignored while a restore is running.
            if (!restoreInProgress) {
                showRestoreSourceDialog(true);
            }
        } else if ("pref_key_external_bakcup_restore".equals(key)) {
            if (!restoreInProgress) {
                showRestoreSourceDialog(false);
            }
        } else if ("pref_key_sort_folder".equals(key)) {
            showDialog(DIALOG_SORT_FOLDER_CONFIRMATION);
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Runs before every show. The dialogs that need arguments are only shown through calls that
     * pass a Bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_DELETE_LIMIT_ERROR:
                // The message is built from a format string containing the number of messages the
                // new limit would remove.
                final int deleteCount = args.getInt("to_delete");
                final int limit = args.getInt("limit");
                final AlertDialog alert2 = (AlertDialog) dialog;
                alert2.setMessage(getString(R.string.change_mail_limit_alert,
                        deleteCount));
                final Button buttonCync = alert2
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                bindApplyLimitButton(alert2, buttonCync, limit);
                break;
            case DIALOG_STORAGE_INFO:
                updateStorageInfo();
                break;
            case DIALOG_BACKUP_FINISHED:
                // Appends a hint to turn airplane mode off when shouldAskAirplaneModeOff holds,
                // and ends the restore mode so progress updates stop.
                dismissProgressDialogs();
                AlertDialog alertBackupFinished = (AlertDialog) dialog;
                String alertMesseageBackupFinished = args.getString("alert_message");
                if (shouldAskAirplaneModeOff()) {
                    alertMesseageBackupFinished = alertMesseageBackupFinished
                            + "\n"
                            + this.getString(R.string.import_export_turn_off_airplane_mode);
                }
                alertBackupFinished.setMessage(alertMesseageBackupFinished);
                resetRestoreMode();
                break;
            case DIALOG_IMPORT_EXPORT_CONFIRM:
            case DIALOG_IMPORT_EXPORT_RETRY_CONFIRM:
                AlertDialog alert = (AlertDialog) dialog;
                alert.setMessage(args.getString("alert_message"));
                break;

            case DIALOG_EXTERNAL_RESTORE_SUCCESSED:
                dismissProgressDialogs();
                resetRestoreMode();
                break;

            case DIALOG_INTERNAL_PROGRESSBAR:
            case DIALOG_EXTERNAL_PROGRESSBAR:
                // Sizes the bar for the progress dialog being shown.
                setProgressMax(args.getInt("progress_max"));
                break;
            case DIALOG_PROGRESS_APPROACH_LIMIT:
                String message = args.getString("alert_message");
                // The title depends on whether the message equals the sending text.
                if (message.equals(getString(R.string.sending_message))) {
                    ((AlertDialog) dialog).setTitle(R.string.sending_title);
                } else {
                    ((AlertDialog) dialog).setTitle(R.string.alert_auto_receiving_title);
                }
                ((AlertDialog) dialog).setMessage(message);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reverses onPause: drops the sync receiver, resumes the change listener, reloads widget
        // values and re-shows any pending dialog.
        unregisterSyncReceiver();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        loadPreferenceValues();
        restoreDialogState();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
        // Only keys present on this screen trigger the broadcast. The activity's own receiver is
        // unregistered while resumed, so it does not receive its own broadcast.
        Preference pref = findPreference(key);
        if (pref != null) {
            Intent intent = new Intent();
            intent.setAction("jp.ne.talsalin.decoremail.NEED_SYNC_PREFERENCE_COMMON");
            sendBroadcast(intent);
        }
    }

    /**
     * The summary format string takes the current limit as its argument.
     */
    final void updateDeleteLimitSummary() {
        deleteLimitPref.setSummary(getString(R.string.pref_summary_delete_limit,
                        deleteLimitStore.getMessageLimit()));
    }

    /**
     * The same receiver object is registered again on each onPause.
     */
    private void registerSyncReceiver() {
        if (syncReceiver == null) {
            syncReceiver = new SyncPreferenceReceiver(this);
        }
        IntentFilter filter = new IntentFilter(
                        "jp.ne.talsalin.decoremail.NEED_SYNC_PREFERENCE_COMMON");
        registerReceiver(syncReceiver, filter);
    }

    /**
     * syncReceiver stays non-null after unregistering, so this relies on being paired with a prior
     * registerSyncReceiver call.
     */
    private void unregisterSyncReceiver() {
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
    }

    /**
     * Passes the allowed range and the current limit; the result comes back in onActivityResult
     * under REQUEST_CODE_CHANGE_MAILLIMIT.
     */
    private void showNumberPicker() {
        Intent intent = new Intent(this, NumberPickerDialogActivity.class);
        intent.putExtra("max_number",
                        deleteLimitStore.getMaxMessageLimit());
        intent.putExtra("min_number",
                        deleteLimitStore.getMinMessageLimit());
        intent.putExtra("init_number",
                        deleteLimitStore.getMessageLimit());
        startActivityForResult(intent, REQUEST_CODE_CHANGE_MAILLIMIT);
    }

    /**
     * Opens a store search for a fixed package name; startActivity throws
     * ActivityNotFoundException if nothing handles the market: scheme.
     */
    final void openMarketForPackage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String url = "market://search?q=pname:jp.co.softbank.mb.pim";
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    final void showFolderChoiceDialog() {
        // Reset to 0 so it matches the initially checked item.
        folderChoice = 0;
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_folder)
                .setSingleChoiceItems(R.array.restore_folders, 0,
                        new FolderChoiceListener(this))
                .setPositiveButton(R.string.alert_dialog_ok,
                        new FolderChoiceConfirmListener(this))
                .setNegativeButton(R.string.btn_import_export_cancel,
                                folderCancelListener)
                                .setOnCancelListener(cancelListener).show();
    }

    /**
     * Created with the activity, so this cancel handler is available before any dialog is shown.
     */
    private DialogInterface.OnClickListener folderCancelListener = new FolderChoiceCancelListener(this);

    final void resetRestoreMode() {
        // No progress view is updated while the mode is invalid.
        restoreMode = RESTORE_MODE_INVALID;
    }

    /**
     * Delete-callback implementation bound to this activity.
     */
    DeleteCallback settingsListener = new PreferenceDeleteCallback(this);

    /**
     * The percentage truncates: 3 of 40 gives 3 / 40 × 100 = 7.5, shown as "7%", alongside "3/40".
     */
    final void incrementProgress() {
        ProgressBar progressBar = null;
        View progressView = null;
        if (restoreMode == RESTORE_MODE_EXTERNAL) {
            progressView = externalProgressView;
        } else if (restoreMode == RESTORE_MODE_INTERNAL) {
            progressView = internalProgressView;
        }

        if (progressView != null) {
            progressBar = (ProgressBar) progressView
                    .findViewById(R.id.progress_bar);
            TextView textView = (TextView) progressView
                    .findViewById(R.id.progress_percentage);
            TextView fileCount = (TextView) progressView
                            .findViewById(R.id.progress_files);
            progressBar.incrementProgressBy(1);
            fileCount.setText(progressBar.getProgress() + "/"
                    + progressBar.getMax());
            int percentage = (int) ((float) progressBar.getProgress()
                    / (float) progressBar.getMax() * 100);
            textView.setText(percentage + "%");
        }
    }

    /**
     * True only while airplane mode is on and either this flow asked for it or the device is
     * special-cased.
     */
    private boolean shouldAskAirplaneModeOff() {
        return (airplaneModeRequested || MessageUtil
                        .isSpecialDevice())
                        && MessageUtil.isAirplaneModeOn(this);
    }

    /**
     * After a restore: when airplane mode should be turned off, a launched-for-restore special
     * device finishes and opens settings directly; otherwise settings open for a result that
     * finishes later. The widgets are reloaded, and if no prompt is needed the activity finishes
     * at once.
     */
    final void finishLoadingPreferences() {
        boolean canProceed = shouldAskAirplaneModeOff();
        if (canProceed) {
            if (launchToRestore && MessageUtil.isSpecialDevice()) {
                finishOrLaunchList(true);
                Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                startActivity(intent);
            } else {
                openAirplaneSettings(false);
            }
        }
        preferencesChangedExternally = true;
        loadPreferenceValues();
        setPendingDialog(-1, null);
        if (!canProceed) {
            finishOrLaunchList(true);
        }
    }

    /**
     * Shows a success image and report; its finish listener is bound to this activity.
     */
    private AlertDialog createRestoreSuccessDialog() {

        View dialogLayout = LayoutInflater.from(this).inflate(
                R.layout.operation_finish, null);
        ImageView finishImage = (ImageView) dialogLayout
                .findViewById(R.id.finish_image);
        finishImage.setImageResource(R.drawable.import_export_success);
        String report = getResources().getString(
                R.string.import_export_finish_success);
        TextView finishReport = (TextView) dialogLayout
                .findViewById(R.id.finish_report);
        finishReport.setText(report);
        return new AlertDialog.Builder(this)
                .setView(dialogLayout)
                .setPositiveButton(R.string.btn_import_export_finish,
                        new RestoreSuccessFinishListener(this))
                .setOnCancelListener(cancelListener).create();
    }

    /**
     * The message is filled in onPrepareDialog under DIALOG_BACKUP_FINISHED, with the optional
     * airplane-mode hint appended.
     */
    private AlertDialog createRestoreDoneDialog() {
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(this.getString(R.string.import_export_confirm_title))
                .setMessage("")
                .setPositiveButton(R.string.btn_import_export_finish,
                        new ImportExportFinishListener(this))
                .setOnCancelListener(cancelListener).create();
    }

    /**
     * The message is filled in onPrepareDialog from the show arguments.
     */
    private AlertDialog createRetryConfirmDialog() {
        return new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(
                        this.getString(R.string.import_export_confirm_title))
                .setMessage("")
                .setPositiveButton(R.string.alert_dialog_ok,
                        new RetryConfirmListener(this))
                .setNegativeButton(R.string.alert_dialog_Cancel,
                        new RetryDeclineListener(this))
                .setOnCancelListener(cancelListener).create();
    }

    /**
     * synchronized so two callers cannot each create a separate lock.
     */
    private synchronized void createWakeLockIfNeeded() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "Mail Connectivity");
            wakeLock.setReferenceCounted(false);
        }
    }

    final void acquireWakeLock() {
        createWakeLockIfNeeded();
        wakeLock.acquire();
    }

    final void releaseWakeLock() {
        // The isHeld check lets this run even when the lock was never acquired.
        if ((wakeLock != null) && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * replaceAll treats its pattern as a regular expression, e.g. "/x/a.mbk.parts" becomes
     * "/x/a.mbk".
     */
    final void renamePartFile() {
        if (partFile != null) {
            String mbkFileName = partFile.getAbsolutePath().replaceAll(
                            ".mbk.parts", ".mbk");
            File mbkFile = new File(mbkFileName);
            if (partFile.renameTo(mbkFile)) {
                partFile.delete();
            }
        }
    }

    /**
     * Free bytes are the block size times the available blocks, multiplied in long arithmetic.
     */
    final long availableExternalBytes() {
        File rootPath = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(rootPath.getPath());
        long blockSize = statFs.getBlockSize();
        long numBlocks = statFs.getAvailableBlocks();
        return blockSize * numBlocks;
    }

    /**
     * Equal sizes count as insufficient: 50 MB free against a 50 MB database returns true.
     */
    final boolean isStorageInsufficient() {
        return (availableExternalBytes() <= getDatabaseSize());
    }

    /**
     * commons-io sizeOf sums a directory recursively or returns a file's length; File.length on
     * the provider database is 0 if the file is missing.
     */
    private long getDatabaseSize() {
        File dbFile = getDatabasePath("db_att");
        long size = dbFile.exists() ? org.apache.commons.io.FileUtils.sizeOf(dbFile) : 0;
        size += getDatabasePath("DecoreMailProvider.db").length();
        return size;
    }

    /**
     * The holder is created lazily and reused; an id of -1 with a null message marks it empty.
     */
    final void setPendingDialog(int id, String message) {
        if (pendingDialog == null) {
            pendingDialog = new PendingDialog();
        }
        pendingDialog.id = id;
        pendingDialog.message = message;
    }

    private int remainingDeleteCount(int maxLimit) {
        return deleteLimitStore.countUnlockedMessages() - maxLimit;
    }

    /**
     * Snapshots the keys to keep, clears all preferences, then writes the snapshot back. The
     * restore flag, version name, regroup flag, next rule message id and finish_preinstall* flags
     * are always kept; local number and address only when the flag is set; wifi_user_* keys when
     * the device flag is false.
     */
    static void clearPreferencesExceptKept(Context context,
            boolean isThisDeviceAndroid, boolean thisIsTwoPointOhReorMore) {
        SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(context);
        String version = sharedPreferences
                        .getString("application_version_name", "0.0");

        String phoneNumber = null;
        String mailAddress = null;

        if (thisIsTwoPointOhReorMore) {
            phoneNumber = sharedPreferences.getString(
                            "pref_key_local_phone_number",
                            context.getString(R.string.pref_mail_address_phone_number_default_value));
            mailAddress = sharedPreferences.getString(
                            "pref_key_local_mail_address",
                            context.getString(R.string.pref_mail_address_phone_number_default_value));
        }

        final SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean finishThreadRegroup = sharedPreferences
                        .getBoolean("finish_regroup_thread", false);
        // After clearing, absent keys are written back with these defaults (false, -1), so they
        // become explicit values.
        long nextUpdateMessageId = sharedPreferences.getLong(
                        "next_update_thread_rule_message_id", -1);
        Map<String, Boolean> attributesMap = new HashMap<String, Boolean>();
        Map<String, ?> oldAttributesMap = sharedPreferences.getAll();

        for (String key : oldAttributesMap.keySet()) {
            if (key.startsWith("finish_preinstall")
                            || key.startsWith("finish_reset_preinstall")) {
                Boolean valueObject = (Boolean) oldAttributesMap.get(key);
                attributesMap.put(key, valueObject);
            }
        }

        boolean isWifiUserSetUp = sharedPreferences.getBoolean(
                        "pref_key_wifi_user_set_up", false);
        String wifiUserIMSI = sharedPreferences.getString("wifi_user_imsi",
                        null);
        String wifiUserMailAddress = sharedPreferences.getString(
                        "wifi_user_mail_address", null);
        String wifiUserPassword = sharedPreferences.getString(
                        "wifi_user_password", null);
        boolean backupRestoreInProgress = sharedPreferences.getBoolean(
                        "is_backup_restore_ongoing", false);

        // Editor.clear is applied before the puts at commit, whatever the call order, so the
        // values written below survive.
        editor.clear();

        editor.putBoolean("is_backup_restore_ongoing", backupRestoreInProgress);

        editor.putString("application_version_name", version);

        // The local address is also a restorable string key, so restoreBackupData may overwrite it
        // afterwards.
        if (thisIsTwoPointOhReorMore) {
            editor.putString("pref_key_local_phone_number", phoneNumber);
            editor.putString("pref_key_local_mail_address", mailAddress);
        }

        editor.putBoolean("finish_regroup_thread", finishThreadRegroup);

        editor.putLong("next_update_thread_rule_message_id",
                        nextUpdateMessageId);

        for (String key : attributesMap.keySet()) {
            editor.putBoolean(key, attributesMap.get(key));
        }

        if (!isThisDeviceAndroid) {

            editor.putBoolean("pref_key_wifi_user_set_up", isWifiUserSetUp);
            editor.putString("wifi_user_imsi", wifiUserIMSI);
            editor.putString("wifi_user_mail_address", wifiUserMailAddress);
            editor.putString("wifi_user_password", wifiUserPassword);
        }

        editor.commit();
    }

    /**
     * true uses the pre-restore request code, false the post-restore one; onActivityResult
     * branches on which was used.
     */
    final void openAirplaneSettings(boolean justOpening) {
        Intent wirelessIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        if (justOpening) {
            startActivityForResult(wirelessIntent, REQUEST_CODE_ENABLE_RESTORE_WIFI);
        } else {
            startActivityForResult(wirelessIntent, REQUEST_CODE_DISABLE_RESTORE_WIFI);
        }
    }

    final void stopRestore() {
        // For an external restore the stop action is also broadcast; an internal restore only gets
        // the flag.
        stopRequested = true;
        if (restoreMode == RESTORE_MODE_EXTERNAL) {
            Intent stopRestoreIntent = new Intent(
                    "jp.ne.talsalin.mail.RESTORE_MESSAGES_STOP");
            sendBroadcast(stopRestoreIntent);
        }
    }

    /**
     * Receiver bound to this activity for restore-stop handling.
     */
    final BroadcastReceiver stopReceiver = new RestoreStopReceiver(this);

    final File getBackupDir(int folder) {
        if (folder == 0) {
            return inboxBackupDir;
        } else if (folder == 1) {
            return sentBackupDir;
        } else {

            return draftsBackupDir;
        }
    }

    // folder choice 0, 1 and 2 select one folder, 3 selects all of them
    final String[] listBackupFiles(int folderChoice) {
        String[] internalFilenames = null;
        String[] sentFilenames = null;
        String[] draftFilenames = null;
        int length = 0;
        ExtensionFilter backupFilter = new ExtensionFilter(this, ".vmg");
        if ((folderChoice == 0)
                || (folderChoice == 3)) {
            internalFilenames = getBackupDir(0)
                            .list(backupFilter);
            length += (internalFilenames == null) ? 0
                            : internalFilenames.length;
        }
        if ((folderChoice == 1)
                || (folderChoice == 3)) {
            sentFilenames = getBackupDir(1).list(
                            backupFilter);
            length += (sentFilenames == null) ? 0 : sentFilenames.length;
        }
        if ((folderChoice == 2)
                || (folderChoice == 3)) {
            draftFilenames = getBackupDir(2)
                            .list(backupFilter);
            length += (draftFilenames == null) ? 0 : draftFilenames.length;
        }
        String[] result = new String[length];
        int currentLength = 0;
        if (internalFilenames != null) {
            System.arraycopy(internalFilenames, 0, result, 0,
                            internalFilenames.length);
            currentLength += internalFilenames.length;
        }
        if (sentFilenames != null) {
            System.arraycopy(sentFilenames, 0, result, currentLength,
                            sentFilenames.length);
            currentLength += sentFilenames.length;
        }
        if (draftFilenames != null) {
            System.arraycopy(draftFilenames, 0, result, currentLength,
                            draftFilenames.length);
        }
        return result;
    }

    private void showRestoreSourceDialog(boolean fromInternal) {
        // restoreMode starts as internal whatever the source; later steps set it as needed.
        restoreSource = (fromInternal) ? RESTORE_MODE_INTERNAL : RESTORE_MODE_EXTERNAL;
        restoreMode = RESTORE_MODE_INTERNAL;
        selectedIndex = 0;
        // The option list differs between the internal and external entry points.
        BackupRestoreOptionAdapter sourceAdapter = new BackupRestoreOptionAdapter(this, fromInternal);
        new AlertDialog.Builder(this).setTitle(
                (fromInternal) ? R.string.internal_option : R.string.external_option)
                .setSingleChoiceItems(sourceAdapter, 0,
                                new RestoreOptionChoiceListener(this, sourceAdapter))
                .setPositiveButton(R.string.alert_dialog_ok,
                                new RestoreOptionConfirmListener(this))
                .setNegativeButton(R.string.btn_import_export_cancel, null).show();
    }

    final void finishOrLaunchList(boolean finish) {
        // Finishes when asked to, or whenever launched for restore, unless the activity is already
        // finishing.
        if ((finish || launchToRestore) && !isFinishing()) {
            finish();
        }
        if (launchToRestore) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Opens the folder list or the thread list depending on message_folder_mode (default
            // true); NEW_TASK is set because this activity may be finishing.
            boolean useMessageFolderMode = sharedPrefs.getBoolean("message_folder_mode", true);
            Class<?> launch = useMessageFolderMode ? MessageFolderListActivity.class
                : ThreadListActivity.class;
            Intent folderList = new Intent(this, launch);
            folderList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(folderList);
        }
    }
}
