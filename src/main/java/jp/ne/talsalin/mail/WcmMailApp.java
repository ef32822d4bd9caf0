package jp.ne.talsalin.mail;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class WcmMailApp extends Application {
    // simple mode flag of each task
    private static final Map<Integer, Boolean> taskModes = new HashMap<Integer, Boolean>();

    private MailConfig accountConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        SkinResourceManager.init(this);
    }

    public static void setFlag(Integer taskId, Boolean simpleMode) {
        synchronized (taskModes) {
            taskModes.put(taskId, simpleMode);
        }
    }

    public static Boolean getFlag(Integer taskId) {
        synchronized (taskModes) {
            return taskModes.get(taskId);
        }
    }

    public synchronized MailConfig getAccountConfig() {
        if (accountConfig == null) {
            accountConfig = new MailConfig(this);
        }
        return accountConfig;
    }
}
