/*
 * Plain holder, with no checks, of a transaction's status, counts and message URI; getProgress and
 * getMaxProgress return the received and total counts under other names.
 */
package jp.ne.talsalin.mail.transaction;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The progress of a transaction as written into its task row:
 * progress = received count, max_progress = total count, content_id = the message.
 */
public class TransactionState {
    private int status;
    private int receivedCount;
    private int totalCount;
    private Uri messageUri;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    public void setReceivedCount(int count) {
        receivedCount = count;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int count) {
        totalCount = count;
    }

    public void setMessageUri(Uri uri) {
        messageUri = uri;
    }

    public Uri getContent() {
        return messageUri;
    }

    public long getContentId() {
        // -1 when no URI is set, otherwise the trailing id: a URI ending in /42 gives 42.
        return messageUri == null ? -1L : ContentUris.parseId(messageUri);
    }

    public int getProgress() {
        return receivedCount;
    }

    public int getMaxProgress() {
        return totalCount;
    }
}
