/*
 * Base for folder-list screens that switch between a simple and a normal layout and skin. onCreate
 * registers a storage broadcast receiver and runs processIntent, which builds views, refreshes
 * cursors and handles any retrieval request in that order; onNewIntent repeats it for later
 * intents. onResume refreshes data, states and the low-storage banner. Settings and templates open
 * for a result. A changed simple-mode setting can update a per-task flag in WcmMailApp and clear
 * the MessageUtil cache.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.transaction.NotificationHelper;
import jp.ne.talsalin.mail.util.MessageUtil;
import jp.ne.talsalin.mail.util.SdCardUtils;

abstract public class BaseModeActivity extends BaseMailOperateListActivity {
    /**
     * Captured just before settings open; onActivityResult compares against it to detect a change
     * made there.
     */
    private boolean simpleMode;
    TextView lowStorageWarning;
    private static final int REQUEST_TEMPLATE = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private BroadcastReceiver storageReceiver = new StorageReceiver(this);

    @Override
    protected View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is picked once from isSimpleMode when the content view is created.
        return inflater.inflate((isSimpleMode() ? R.layout.message_folder_list_layout_simple
                : R.layout.message_folder_list_layout), null);
    }

    protected void processIntent(Intent intent) {
        // Views are initialised before the cursors are refreshed and the retrieval request is
        // handled.
        initViews();

        refreshCursors(intent);

        handleRetrieveIntent(intent);
    }

    @Override
    protected void initDrawables() {
        super.initDrawables();

        // All these views are looked up without null checks except the back button, which only
        // some layouts contain.
        MessageUtil.styleToolbar((LinearLayout) findViewById(R.id.toolbar_normal),
                isSimpleMode());
        MessageUtil.styleToolbar(
                (LinearLayout) findViewById(R.id.toolbar_back), isSimpleMode());

        TextView lowStatus = (TextView) findViewById(R.id.warning_low_storage);
        lowStatus.setCompoundDrawablesWithIntrinsicBounds(SkinResourceManager
                .getDrawable("ic_alert_failed", isSimpleMode()), null, null, null);
        lowStatus
                .setBackgroundColor(SkinResourceManager.getColor("warning_low_storage_pink_background",
                        isSimpleMode()));

        Button compose = (Button) findViewById(R.id.compose_mail_button);
        compose.setCompoundDrawablesWithIntrinsicBounds(null, SkinResourceManager
                .getDrawable("ic_toolbar_compose_smail", isSimpleMode()), null, null);

        Button sms = (Button) findViewById(R.id.compose_sms_button);
        sms.setCompoundDrawablesWithIntrinsicBounds(null, SkinResourceManager
                .getDrawable("ic_toolbar_compose_sms", isSimpleMode()), null, null);

        Button checkMail = (Button) findViewById(R.id.new_mail_button);
        checkMail.setCompoundDrawablesWithIntrinsicBounds(null, SkinResourceManager
                .getDrawable("ic_toolbar_check_new_mail", isSimpleMode()), null, null);

        Button setting = (Button) findViewById(R.id.show_setting_button);
        setting.setCompoundDrawablesWithIntrinsicBounds(null, SkinResourceManager
                .getDrawable("ic_toolbar_preferences", isSimpleMode()), null,
                null);

        Button b = (Button) findViewById(R.id.back_button);
        if (b != null) {
            b.setCompoundDrawablesWithIntrinsicBounds(null, SkinResourceManager
                    .getDrawable("ic_toolbar_back", isSimpleMode()), null, null);
        }
    }

    protected abstract void initViews();

    @Override
    protected void initColors() {
    }

    public void onStroageLowHelp(View v) {
    }

    protected void openTemplates() {
        // Without an SD card, dialog 10, the SD card error dialog, shows instead of the template
        // screen.
        if (SdCardUtils.isSdCardAvailable()) {
            Intent intent = new Intent(this, TemplateActivity.class);
            intent.putExtra("action_type", 1);
            startActivityForResult(intent, REQUEST_TEMPLATE);
        } else {
            showDialog(10);
        }
    }

    public void showTemplates(View view) {
        openTemplates();
    }

    protected abstract void refreshData();

    public void showSetting(View view) {
        Intent i = new Intent(this, SettingTabsActivity.class);
        simpleMode = new MailSettings(this).isSimpleMode();

        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            case REQUEST_TEMPLATE:
                // A result of 1 from the template screen ends in the same SD card error dialog.
                if (resultCode == 1) {
                    showDialog(10);
                }
                break;
            case 1:
                MailSettings status = new MailSettings(this);
                boolean isSimple = status.isSimpleMode();
                // Acts only when the setting differs from what showSetting captured. Example:
                // normal mode, the user turns simple on, and shouldShowSimpleUi returns true while
                // isSimpleMode is false, so the task flag becomes true and the cache is cleared.
                // If the two already agree, nothing beyond the field update happens.
                if (simpleMode != isSimple) {
                    simpleMode = isSimple;
                    boolean needSimple = MessageUtil.shouldShowSimpleUi(this);
                    if (needSimple != isSimpleMode()) {
                        WcmMailApp.setFlag(getTaskId(), needSimple);
                        MessageUtil.clearCache();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lowStorageWarning = (TextView) findViewById(R.id.warning_low_storage);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);

        // With no permission and no scheduler Handler, broadcasts are delivered on the main
        // thread.
        registerReceiver(storageReceiver, filter, null, null);
        // Handles the launch intent here; onNewIntent covers intents that arrive later.
        processIntent(getIntent());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 10:
                dialog = MessageUtil.createSdcardErrorDialog(this, isSimpleMode());
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(storageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is reloaded before refreshAllStates, which in turn posts the new-mail retrieve
        // status.
        refreshData();

        refreshAllStates();

        updateStorageWarning();

        // clear old notification
        NotificationHelper.cancelNotification(this, 123);
    }

    public void updateStorageWarning() {
        // Any non-zero storage status shows the banner, including 2, which retrieveNewMail treats
        // as full storage; only 0 hides it.
        if (MessageUtil.getStorageStatus(this) != 0) {
            lowStorageWarning.setVisibility(View.VISIBLE);
        } else {
            lowStorageWarning.setVisibility(View.GONE);
        }
    }
}
