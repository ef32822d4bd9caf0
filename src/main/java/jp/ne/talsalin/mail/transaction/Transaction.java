/*
 * Base of the queued jobs: it holds the context, the progress state, the cancel mode and the
 * result code. cancel records a mode and calls the onCancelRequested hook; the is* queries read
 * the mode. checkState throws AppException for any non-zero mode, so a subclass can call it
 * between steps to stop a cancelled job.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.Context;

import jp.ne.talsalin.mail.AppException;

/**
 * A job queued in MailService. mode: 0 running, 1 cancelled by the user,
 * 2 network lost, 3 timed out.
 */
public abstract class Transaction {
    protected Context context;
    String key;
    protected TransactionState state = new TransactionState();
    protected int mode;
    protected int resultCode;

    public Transaction(Context context, int serviceId) {
        this.context = context;
    }

    public abstract void execute();

    public abstract int getType();

    /**
     * By default only the type is compared; contentId is ignored unless a subclass overrides this.
     */
    public boolean matchesRequest(int type, long contentId) {
        return type == getType();
    }

    // the same job for the same content
    public boolean isDuplicate(Transaction transaction) {
        // Two transactions of the same type without a message URI both have content id -1 and so
        // count as duplicates.
        return getType() == transaction.getType()
                && state.getContentId() == transaction.state.getContentId();
    }

    public void cancel(int cancelType) {
        mode = cancelType;
        onCancelRequested();
    }

    protected void onCancelRequested() {
    }

    /**
     * Mode 1 is a user cancel, while 2 and 3 count as aborts; isCancelled covers all three.
     */
    boolean isCancelledByUser() {
        return mode == 1;
    }

    boolean isAborted() {
        return mode == 2 || mode == 3;
    }

    boolean isCancelled() {
        return mode != 0;
    }

    void checkState() {
        if (mode != 0) {
            throw new AppException("Transaction cancelled, mode " + mode);
        }
    }
}
