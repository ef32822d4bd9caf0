/*
 * Application entry point that sets up app-wide helpers at start, keeps a simple-mode flag for
 * each task in a lock-guarded static map, switches between the folder and thread list screens, and
 * hands out one shared MailConfig.
 */
package jp.ne.talsalin.mail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.ne.talsalin.mail.draft.RecipientAddress;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.ui.MessageFolderListActivity;
import jp.ne.talsalin.mail.ui.ThreadListActivity;
import jp.ne.talsalin.mail.util.MessageLimitManager;
import jp.ne.talsalin.mail.util.NetworkStateMonitor;
import jp.ne.talsalin.mail.util.SslUtils;

public class WcmMailApp extends Application {
    // simple mode flag of each task
    private static final Map<Integer, Boolean> taskModes = new HashMap<Integer, Boolean>();

    private MailConfig accountConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        SkinResourceManager.init(this);
        // RecipientAddress.init stores the application context that its Contacts lookups need, so
        // it runs before any activity can create a recipient.
        RecipientAddress.init(this);
        SslUtils.init(this);
        NetworkStateMonitor.initialize(this);
        MessageLimitManager.initialize(this);
    }

    public static void setFlag(Integer taskId, Boolean simpleMode) {
        synchronized (taskModes) {
            taskModes.put(taskId, simpleMode);
        }
    }

    /**
     * Returns null for a task id that was never set.
     */
    public static Boolean getFlag(Integer taskId) {
        synchronized (taskModes) {
            return taskModes.get(taskId);
        }
    }

    public static void switchListMode(Activity activity, boolean folderMode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stores the opposite of the current mode and commits synchronously before the other
        // screen starts; for example, folderMode true writes false, opens ThreadListActivity and
        // finishes the current activity.
        prefs.edit().putBoolean("message_folder_mode", !folderMode).commit();
        Intent intent = new Intent(activity,
                folderMode ? ThreadListActivity.class : MessageFolderListActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Lazily builds a single MailConfig; synchronized so concurrent first calls get the same
     * instance.
     */
    public synchronized MailConfig getAccountConfig() {
        if (accountConfig == null) {
            accountConfig = new MailConfig(this);
        }
        return accountConfig;
    }
}
