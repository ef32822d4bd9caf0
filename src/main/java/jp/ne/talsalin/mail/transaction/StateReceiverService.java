/*
 * Serializes state work on a background HandlerThread through a StateEventHandler. Each start
 * command is queued as what 1 carrying its intent. Resend requests are queued as delayed messages
 * whose what, going by the log text, means all messages (2), mails (3) or SMS (4). stopIfIdle
 * stops the service only when none of these four kinds is still pending.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.MessageContract;
import jp.ne.talsalin.mail.util.Logger;

public class StateReceiverService extends Service {

    StateEventHandler stateHandler;
    /**
     * Overwritten by each start, so stopSelf(startId) in stopIfIdle has no effect once a newer
     * start has arrived.
     */
    private int startId;
    private Looper looper;

    final void stopIfIdle() {
        if ((!stateHandler.hasMessages(2))
                && (!stateHandler.hasMessages(3))
                && (!stateHandler.hasMessages(4))
                && (!stateHandler.hasMessages(1)))
            stopSelf(startId);
    }

    /**
     * Avoids duplicate pending resends. With 2 queued, or both 3 and 4, nothing is added; with
     * only 3 queued it adds 4, with only 4 it adds 3, and with none it adds 2. Messages already
     * queued keep their original delay.
     */
    void scheduleResend(long delayMills) {
        if (stateHandler.hasMessages(2)) {
            Logger.log("Mail.app",
                    "All queued messages have been scheduled to resend. Ingore current request.");
        } else if (stateHandler.hasMessages(3)
                && stateHandler.hasMessages(4)) {
            Logger.log("Mail.app",
                    "All queued messages have been scheduled to resend. Ingore current request.");
        } else if (stateHandler.hasMessages(3)) {
            Logger.log("Mail.app",
                    "All queued mails have been scheduled to resend. Just schedule to resend all queued SMS.");
            scheduleResendFor(delayMills, 4);
        } else if (stateHandler.hasMessages(4)) {
            Logger.log("Mail.app",
                    "All queued SMS have been scheduled to resend. Just schedule to resend all queued mails.");
            scheduleResendFor(delayMills, 3);
        } else {
            Logger.log("Mail.app", "Schedule to resend all queued messages.");
            scheduleResendFor(delayMills, 2);
        }
    }

    /**
     * The delay is logged in whole seconds, so 90500 ms prints 90; any type other than 2 or 3 is
     * described as SMS.
     */
    void scheduleResendFor(long delayMills, int type) {
        Logger.log("Mail.app",
                new StringBuilder().append("Delay ").append(delayMills / 1000L)
                        .append(" seconds to resend all ")
                        .append(type == 2 ? "messages." : type == 3 ? "mails." : "SMS.")
                        .toString());
        Message msg = stateHandler.obtainMessage();
        msg.obj = null;
        msg.what = type;
        stateHandler.sendMessageDelayed(msg, delayMills);
    }

    void moveOngoingToDraft(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("status", Integer.valueOf(0));
        // One update resets every row with status 2, 4 or 6 to status 0, and the notification
        // state is refreshed afterwards.
        ContentQueryHelper.update(context, context.getContentResolver(), MessageContract.messageUri, values,
                "status IN (2,4,6)", null);
        NotificationHelper.updateNotificationState(this, 126);
    }

    private void enqueueStartRequest(Intent intent, int startId) {
        // The start id is recorded before queuing, so stopIfIdle stops against the latest start.
        this.startId = startId;
        Message msg = stateHandler.obtainMessage();
        msg.obj = intent;
        msg.what = 1;
        stateHandler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("StateReceiverService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        thread.start();

        this.looper = thread.getLooper();
        this.stateHandler = new StateEventHandler(this, this.looper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enqueueStartRequest(intent, startId);
        return 2;
    }
}
