package jp.ne.talsalin.mail.transaction;

import android.content.Intent;

/**
 * The new-message notification: its click broadcast and the count of unread messages.
 */
public class NotificationInfo {
    /**
     * This is the broadcast to NotificationClickIntentReceiver, carrying target type 4, the count
     * and the click intent.
     */
    public Intent intent;
    /**
     * This is the number of unread rows, at least 1 whenever an info is returned.
     */
    public int count;
}
