/*
 * Row view that fills its recipient and status text views from a DeliveryRecipient and puts a
 * status icon to the left of the status text.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;

/**
 * One recipient row of the delivery report.
 */
public class DeliveryReportListItem extends LinearLayout {
    public DeliveryReportListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(DeliveryRecipient recipient) {
        ((TextView) findViewById(R.id.recipient)).setText(recipient.address);
        TextView status = (TextView) findViewById(R.id.status);
        status.setText(recipient.getStatusText());
        // Pending recipients take their icon by status code and others by resource mapping; -1
        // from either becomes 0, which leaves no icon.
        int icon = recipient.isPending ? DeliveryRecipient.statusIconForCode(recipient.status)
                : DeliveryRecipient.statusIconResource(recipient.status);
        status.setCompoundDrawablesWithIntrinsicBounds(icon != -1 ? icon : 0, 0, 0, 0);
    }
}
