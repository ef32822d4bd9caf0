/*
 * Lists DeliveryRecipient rows using the delivery_report_list_item layout, whose root must be a
 * DeliveryReportListItem. Each getView recolors the row and both of its text views from the skin,
 * with the highlighted flag choosing the color variant, then binds the recipient.
 * hasExpiredRecipient scans the list passed to the constructor for status 128.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;

public class DeliveryReportAdapter extends ArrayAdapter<DeliveryRecipient> {

    /**
     * The list passed to the constructor, which is also given to the ArrayAdapter superclass;
     * hasExpiredRecipient iterates it directly.
     */
    List<DeliveryRecipient> recipients;
    private boolean highlighted;

    public DeliveryReportAdapter(Context context, List<DeliveryRecipient> objects) {
        super(context, R.layout.delivery_report_list_item, R.id.recipient, objects);

        recipients = objects;
    }

    /**
     * Only affects rows bound after the call, since nothing here calls notifyDataSetChanged.
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Stops at the first recipient with status 128, the code DeliveryRecipient shows as expired;
     * an empty list gives false.
     */
    public boolean hasExpiredRecipient() {
        boolean hasExpiredRecipient = false;
        for (DeliveryRecipient dr : recipients) {
            if (dr.getStatus() == 128) {
                hasExpiredRecipient = true;
                break;
            }
        }

        return hasExpiredRecipient;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeliveryRecipient recipient = getItem(position);

        DeliveryReportListItem view;
        if (convertView == null) {
            view =
                    (DeliveryReportListItem) LayoutInflater.from(getContext()).inflate(
                            R.layout.delivery_report_list_item, parent, false);
        } else {
            view = (DeliveryReportListItem) convertView;
        }

        // The colors are reapplied on every call because a recycled row may still hold the colors
        // of the other highlight state.
        view.setBackgroundColor(
                SkinResourceManager.getColor("delivery_report_item_background_color",
                        highlighted));

        ((TextView) view.findViewById(R.id.recipient)).setTextColor(
                SkinResourceManager.getColor("delivery_report_item_recipients_text_color",
                        highlighted));
        
        ((TextView) view.findViewById(R.id.status)).setTextColor(
                SkinResourceManager.getColor("delivery_report_item_status_text_color",
                        highlighted));

        view.bind(recipient);

        return view;
    }

}
