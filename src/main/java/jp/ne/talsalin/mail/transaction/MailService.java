/*
 * Runs as a started service that turns action intents into Transaction objects and runs them one
 * at a time on a dedicated HandlerThread. onStartCommand maps each action to a transaction, drops
 * duplicates through isQueued, and enqueues the rest. Cancel and end actions instead cancel a
 * matching transaction or delete its stored records. processNext moves the head of pendingRequests
 * into activeRequests and calls execute() synchronously on the handler thread under a wake lock.
 * It then schedules the next transaction or stops. Both lists are guarded by lock, and lastStartId
 * is the id passed to stopSelfResult.
 */
package jp.ne.talsalin.mail.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import jp.ne.talsalin.mail.WcmMailApp;
import jp.ne.talsalin.mail.provider.MailContract;
import jp.ne.talsalin.mail.settings.MailSettings;
import jp.ne.talsalin.mail.util.Logger;

public class MailService extends Service {
    private WcmMailApp app;

    /**
     * Holds a transaction only while processNext is executing it, so it contains at most one
     * element here.
     */
    private final ArrayList activeRequests = new ArrayList();
    /**
     * Works as a FIFO queue, except that type 9 transactions are inserted at the front.
     */
    private final ArrayList pendingRequests = new ArrayList();
    private MailServiceHandler handler;
    private WakeLock wakeLock;
    /**
     * Android ignores stopSelfResult unless this equals the newest delivered start id. The value
     * is -1 until the first command arrives.
     */
    private int lastStartId;
    private Looper looper;

    private final Object lock = new Object();

    @Override
    public void onCreate() {
        HandlerThread thread;
        // Transactions run on this thread's looper through MailServiceHandler, so execute() never
        // blocks the main thread.
        thread = new HandlerThread("TransactionService");
        thread.start();

        looper = thread.getLooper();
        handler = new MailServiceHandler(this, looper);
        lastStartId = -1;
        app = (WcmMailApp) this.getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Transaction transaction;
        String action;
        // With a null intent only the start id is recorded. stopIfIdle is not called on this path.
        if (null == intent) {
            lastStartId = startId;
            return START_NOT_STICKY;
        }

        Logger.debug("Mail.transaction",
                new StringBuilder().append("onStartCommand, intent ").append(intent)
                        .toString());
        action = intent.getAction();
        transaction = null;
        MailSettings mailSettings;
        mailSettings = new MailSettings(this);
        try {
            // The third constructor argument is a retrieval kind: 1 for auto, 2 for manual, 3 for
            // server mails.
            if ("jp.ne.talsalin.decoremail.MANAULLY_RETRIEVE_NEW_MAILS".equals(action)) {
                int actionType;
                String uuid;
                actionType = intent.getIntExtra("retrieve_action_type", 0);
                uuid = intent.getStringExtra("mms_transaction_id");
                transaction = new RetrieveMailTransaction(this, startId, 2, actionType, uuid);
            } else if ("jp.ne.talsalin.decoremail.AUTO_RETRIEVE_NEW_MAILS".equals(action)) {
                String uuid;
                boolean background;
                uuid = intent.getStringExtra("mms_transaction_id");
                background = intent.getBooleanExtra(
                        "auto_request_new_mail_background", false);
                transaction = new RetrieveMailTransaction(this, startId, 1,
                        mailSettings.getAutoRetrievalMode(), uuid, background);
            } else if ("jp.ne.talsalin.decoremail.RETRIEVE_SERVER_MAILS".equals(action)) {
                int actionType;
                actionType = intent.getIntExtra("retrieve_action_type", 0);
                transaction = new RetrieveMailTransaction(this, startId, 3, actionType);
            } else if ("jp.ne.talsalin.decoremail.SEND_MAIL".equals(action)) {
                boolean resend;
                long messageId;
                resend = intent.getBooleanExtra("is_retrying", false);
                messageId = intent.getLongExtra("mail_id", 0);
                // While a backup or restore is running, nothing is queued. A resend is handed to
                // TransactionManager for a later retry, while a first send is only logged and
                // dropped.
                if (mailSettings.isBackupRestoreRunning()) {
                    if (resend) {
                        Log.v("MailService", "Resend happens when "
                                + "backup or restore is ongoing. Reschedule it. messageId="
                                + messageId);
                        Uri uri = ContentUris.withAppendedId(MailContract.MESSAGES_URI, messageId);
                        TransactionManager.getInstance(this).scheduleRetry(uri);
                    } else {
                        Log.w("MailService",
                                "Try to send mail when backup or restore is ongoing. Abort it. messageId="
                                        + messageId);
                    }
                    lastStartId = startId;
                    stopIfIdle();
                    return START_NOT_STICKY;
                } else {
                    transaction = new SendMailTransaction(this, startId, messageId, resend);
                }
            } else if ("jp.ne.talsalin.decoremail.CONTINUE_RETRIEVE_MAIL".equals(action)) {
                long messageId;
                String[] attachmentLocations;
                messageId = intent.getLongExtra("mail_id", 0);
                attachmentLocations = intent.getStringArrayExtra("attachment_locations");
                transaction = new ContinuousReceiveTransaction(this, startId,
                        messageId, attachmentLocations);
            } else if ("jp.ne.talsalin.decoremail.HANDLE_PUSH_MESSAGE".equals(action)) {
                byte[] data;
                data = intent.getByteArrayExtra("data");
                transaction = new PushRequest(this, startId, data);
            } else if ("jp.ne.talsalin.decoremail.DELETE_SERVER_MAILS".equals(action)) {
                ArrayList<String> mailUids;
                mailUids = intent
                        .getStringArrayListExtra("mail_uid");
                transaction = new DeleteMessagesTransaction(this, startId, mailUids);
            } else if ("jp.ne.talsalin.decoremail.ACQUIRE_SERVER_MAIL_CAPACITY".equals(action)) {
                transaction = new SyncFolderTransaction(this, startId);
            } else if ("jp.ne.talsalin.decoremail.SUBSCRIBER_AUTHENTICATION".equals(action)) {
                transaction = new SubscriberAuthTransaction(this, startId);
            }

            // A duplicate of any pending or active transaction falls through to the cancel and end
            // handling below. START_REDELIVER_INTENT asks Android to redeliver the intent if the
            // process dies before the start id is stopped.
            if ((null != transaction) && !isQueued(transaction)) {
                enqueue(transaction, startId);
                return START_REDELIVER_INTENT;
            }
        } catch (Exception ex) {
            // Any failure while building a transaction is logged, and processing continues as if
            // no transaction had been created.
            Log.e("MailService", "Ignore exception ", ex);
        }

        // Cancel and end codes use their own numbering, separate from each other. For example,
        // cancelling a manual retrieve passes 2 while ending one passes 1, and sending is 5 for
        // cancel but 3 for end. Only the continue-retrieve and send actions pass a message id.
        lastStartId = startId;
        if ("jp.ne.talsalin.decoremail.CANCEL_MANAULLY_RETRIEVE_NEW_MAILS".equals(action)) {
            cancelRequest(2, 0);
        } else if ("jp.ne.talsalin.decoremail.CANCEL_RETRIEVE_SERVER_MAILS".equals(action)) {
            cancelRequest(3, 0);
        } else if ("jp.ne.talsalin.decoremail.CANCEL_CONTINUE_RETRIEVE_MAIL".equals(action)) {
            long messageId;
            messageId = intent.getLongExtra("mail_id", 0);
            cancelRequest(4, messageId);
        } else if ("jp.ne.talsalin.decoremail.CANCEL_SEND_MAIL".equals(action)) {
            long messageId;
            messageId = intent.getLongExtra("mail_id", 0);
            cancelRequest(5, messageId);
        } else if ("jp.ne.talsalin.decoremail.CANCEL_ACQUIRE_SERVER_MAIL_CAPACITY".equals(action)) {
            cancelRequest(7, 0);
        } else if ("jp.ne.talsalin.decoremail.CANCEL_DELETE_SERVER_MAILS".equals(action)) {
            cancelRequest(6, 0);
        } else if ("jp.ne.talsalin.decoremail.END_CONTINUE_RETRIEVE_MAIL".equals(action)) {
            long messageId;
            messageId = intent.getLongExtra("mail_id", 0);
            endRequest(4, messageId);
        } else if ("jp.ne.talsalin.decoremail.END_DELETE_SERVER_MAILS".equals(action)) {
            endRequest(5, 0);
        } else if ("jp.ne.talsalin.decoremail.END_MANAULLY_RETRIEVE_NEW_MAILS".equals(action)) {
            endRequest(1, 0);
        } else if ("jp.ne.talsalin.decoremail.END_RETRIEVE_SERVER_MAILS".equals(action)) {
            endRequest(2, 0);
        } else if ("jp.ne.talsalin.decoremail.END_SEND_MAIL".equals(action)) {
            long messageId;
            messageId = intent.getLongExtra("mail_id", 0);
            endRequest(3, messageId);
        } else if ("jp.ne.talsalin.decoremail.END_ACQUIRE_SERVER_MAIL_CAPACITY".equals(action)) {
            endRequest(7, 0);
        } else if ("jp.ne.talsalin.decoremail.END_SUBSCRIBER_AUTHENTICATION".equals(action)) {
            endRequest(8, 0);
        }

        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * The wake lock is released first. Queued what-1 messages are removed before what-100 is
     * posted, so none of them can run after it.
     */
    @Override
    public void onDestroy() {
        releaseWakeLock();
        this.handler.removeMessages(1);
        this.handler.sendEmptyMessage(100);
    }


    /**
     * Only the first active transaction is checked. If it matches, it is cancelled and the method
     * returns without stopIfIdle, leaving processNext to finish it. Otherwise only the first
     * matching pending transaction is removed and cancelled.
     */
    private void cancelRequest(int type, long id) {
        Transaction armLoop;
        boolean finished;
        armLoop = null;


        synchronized (this.lock) {
            if (this.activeRequests.size() > 0) {
                armLoop = (Transaction) this.activeRequests.get(0);
            }
        }

        if ((null != armLoop) && armLoop.matchesRequest(type, id)) {
            armLoop.cancel(1);
            return;
        }

        synchronized (this.lock) {
            Iterator iter;
            iter = this.pendingRequests.iterator();
            finished = false;
            while (iter.hasNext()) {
                armLoop = (Transaction) iter.next();

                if (!armLoop.matchesRequest(type, id)) {
                    continue;
                }
                finished = this.pendingRequests.remove(armLoop);
                if (finished) {
                    armLoop.cancel(1);
                    break;
                }
            }
        }

        stopIfIdle();
    }

    /**
     * This leaves both queues untouched and only deletes the records stored for this type and id.
     */
    private void endRequest(int type, long id) {
        MailTransaction.deleteRecords(this, type, id);
        stopIfIdle();
    }

    /**
     * For example, pending [A, B] plus a type 9 transaction C becomes [C, A, B]. Scheduling
     * happens outside the lock.
     */
    private void enqueue(Transaction transaction, int startId) {
        synchronized (this.lock) {
            if (transaction.getType() == 9) {
                this.pendingRequests.add(0, transaction);
            } else {
                this.pendingRequests.add(transaction);
            }

            this.lastStartId = startId;
        }

        handler.scheduleProcessNext();
    }

    /**
     * Each queued transaction is asked isDuplicate with the new one as argument. Pending
     * transactions are checked before active ones.
     */
    private boolean isQueued(Transaction transaction) {
        synchronized (this.lock) {
            Iterator iterator;
            iterator = this.pendingRequests.iterator();
            while (iterator.hasNext()) {
                Transaction armLoop;
                armLoop = (Transaction) iterator.next();
                if (armLoop.isDuplicate(transaction)) {
                    return true;
                }
            }

            iterator = this.activeRequests.iterator();
            while (iterator.hasNext()) {
                Transaction armLoop;
                armLoop = (Transaction) iterator.next();
                if (armLoop.isDuplicate(transaction)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Because the lock is not reference counted, one release undoes any number of acquire calls.
     * In this class the lock is released only from onDestroy.
     */
    private void releaseWakeLock() {
        if ((null != this.wakeLock) && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * This synchronizes on the service itself, not on lock. Level 1 is a partial wake lock,
     * created lazily and reused for every transaction.
     */
    private synchronized void acquireWakeLock() {
        if (null == this.wakeLock) {
            PowerManager manager;
            manager = (PowerManager) getSystemService("power");
            String threadName;
            threadName = "Mail Connectivity";
            this.wakeLock = manager.newWakeLock(1, threadName);
            this.wakeLock.setReferenceCounted(false);
        }

        this.wakeLock.acquire();
    }

    /**
     * Runs on the handler thread. The head is read without the lock and then removed under it.
     * execute() runs outside the lock so cancelRequest can find the transaction in activeRequests.
     */
    final void processNext() {
        if (!this.pendingRequests.isEmpty()) {
            Transaction request;

            request = (Transaction) this.pendingRequests.get(0);

            acquireWakeLock();


            synchronized (this.lock) {
                // This fails when cancelRequest removed the transaction after get(0). In that case
                // nothing runs and nothing is rescheduled.
                if (!this.pendingRequests.remove(request)) {
                    return;
                }

                this.activeRequests.add(request);
            }
            try {
                request.execute();
            } catch (Exception ex) {
                Log.w("MailService", ex.getMessage(), ex);
            }


            synchronized (this.lock) {
                this.activeRequests.remove(request);
            }

            if (this.pendingRequests.size() > 0) {
                handler.scheduleProcessNext();
            } else {
                stopIfIdle();
            }
        } else {
            stopIfIdle();
        }
    }

    /**
     * For example, if start id 4 is delivered while lastStartId is still 3, stopSelfResult(3)
     * returns false and the service keeps running.
     */
    private void stopIfIdle() {
        synchronized (this.lock) {
            if (this.activeRequests.isEmpty() && this.pendingRequests.isEmpty()) {
                stopSelfResult(this.lastStartId);
            }
            return;
        }
    }

}
