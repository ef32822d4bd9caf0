/*
 * Per-row cache of a thread list item's child views, filled once in newView and read back from the
 * view tag in bindView.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.ImageView;
import android.widget.TextView;

class ThreadListViewHolder {
    ImageView attachmentIcon;
    ImageView contactPhoto;
    TextView draftLabel;
    TextView recipientList;
    TextView snippetView;
    TextView timeView;
    ImageView sendFailIcon;
}
