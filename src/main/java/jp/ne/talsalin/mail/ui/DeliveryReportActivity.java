/*
 * Lists the delivery state of each recipient of one sent message. onCreate queries the delivery
 * report provider for the message id given in the intent. It builds one DeliveryRecipient per row
 * from the row's address and status and shows the recipients through DeliveryReportAdapter.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.provider.AddressUris;

/**
 * Delivery report of a sent message: one row per recipient.
 * Extras: message_id (long), message_type (int, 2 = SMS).
 */
public class DeliveryReportActivity extends CustomTitleListActivity {

    @Override
    protected View createContentView() {
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    protected void initDrawables() {
    }

    @Override
    protected void initColors() {
    }

    @Override
    protected CharSequence getDefaultTitle() {
        return getString(R.string.delivery_reports);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id becomes -1, which is still appended to the query Uri.
        long messageId = getIntent().getLongExtra("message_id", -1L);
        // A missing type counts as 1, so only an explicit 2 marks the rows as SMS.
        boolean sms = getIntent().getIntExtra("message_type", 1) == 2;
        ArrayList<DeliveryRecipient> recipients = new ArrayList<DeliveryRecipient>();
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(AddressUris.deliveryReportUri, messageId),
                new String[] { "address", "deliveryReportStatus" }, null, null, null);
        // A null cursor leaves the list empty, but the adapter is still set, so an empty list is
        // shown; finally closes the cursor even if building a row throws.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    recipients.add(new DeliveryRecipient(cursor.getString(0), cursor.getInt(1), sms));
                }
            } finally {
                cursor.close();
            }
        }
        DeliveryReportAdapter adapter = new DeliveryReportAdapter(this, recipients);
        // Simple mode turns on the adapter's highlighting.
        adapter.setHighlighted(isSimpleMode());
        setListAdapter(adapter);
    }
}
