/*
 * Query cookie that pairs a row's delivery-report icon with the message id that row was bound for.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.ImageView;

class DeliveryReportTarget {
    final MessageListAdapter adapter;
    ImageView icon;
    long messageId;

    public DeliveryReportTarget(MessageListAdapter adapter, ImageView icon, long messageId) {
        this.adapter = adapter;
        this.icon = icon;
        this.messageId = messageId;
    }
}
