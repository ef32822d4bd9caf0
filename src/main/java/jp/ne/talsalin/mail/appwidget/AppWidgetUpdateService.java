package jp.ne.talsalin.mail.appwidget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the provider when messages change, to refresh the home-screen
 * widgets. The application has no widget provider, so there is nothing to
 * refresh: the request is ended at once.
 */
public class AppWidgetUpdateService extends Service {
    public static final String updateAction = "jp.ne.talsalin.mail.appwidget.UPDATE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stops only for this startId, so a start that arrived in the meantime is not cut off.
        stopSelf(startId);
        // The service is not restarted after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
